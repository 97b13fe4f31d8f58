/*
 * Stand-in for Google's APK expansion downloader library (not served by the registries here):
 * the calls a client makes on the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /**
     * Gives the service the messenger it reports state changes to.
     */
    void onClientUpdated(Messenger clientMessenger);
}
