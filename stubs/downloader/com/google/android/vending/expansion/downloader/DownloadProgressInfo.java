/*
 * Stand-in for Google's APK expansion downloader library (not served by the registries here):
 * the progress of a download, in bytes. This stand-in never downloads, so it
 * never reports progress.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
