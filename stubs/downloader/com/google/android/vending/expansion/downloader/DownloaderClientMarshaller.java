/*
 * Stand-in for Google's APK expansion downloader library (not served by the registries here):
 * starts the download service when the expansion files are missing, and carries the service's
 * reports back to the client.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 1;

    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    static final String PARAM_NEW_STATE = "newState";
    public static final String EXTRA_PENDING_INTENT = "pendingIntent";

    /**
     * NO_DOWNLOAD_REQUIRED when a main expansion file of this package is already on storage;
     * otherwise starts the service and answers DOWNLOAD_REQUIRED.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) {
        // Any main.*.<package>.obb file counts as present here, unlike the library, which checks
        // the expected file names and sizes it has recorded.
        if (DownloaderService.hasExpansionFile(context)) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only state changes reach the client; unlike the library, progress messages
                    // are never passed to onDownloadProgress.
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(msg.getData().getInt(PARAM_NEW_STATE));
                    }
                }
            });
            private boolean mBound = false;
            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                if (!mBound) {
                    mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
                }
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}
