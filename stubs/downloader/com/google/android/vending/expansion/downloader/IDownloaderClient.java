/*
 * Stand-in for Google's APK expansion downloader library (not served by the registries here):
 * what the downloader reports to the screen that started it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_DOWNLOADING = 2;
    int STATE_COMPLETED = 3;
    int STATE_PAUSED_ROAMING = 4;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 5;
    int STATE_FAILED = 6;
    int STATE_FAILED_CANCELED = 7;
    int STATE_FAILED_FETCHING_URL = 8;
    int STATE_FAILED_UNLICENSED = 9;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
