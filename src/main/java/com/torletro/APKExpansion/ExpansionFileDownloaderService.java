package com.torletro.APKExpansion;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's download service for its expansion file; the downloader library does the work.
 */
public class ExpansionFileDownloaderService extends DownloaderService {
}
