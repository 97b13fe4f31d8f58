/*
 * Stand-in for Google's APK expansion downloader library (not served by the registries here).
 * The Play licensing server that a download needs cannot be had, so this licence check always
 * refuses: every started download ends in STATE_FAILED_UNLICENSED, sent to the client's messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

public class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClientMessenger = null;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only the client-update request is handled; the library's service also answers pause,
            // continue, abort and state requests.
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClientMessenger = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
                notifyClient();
            }
        }
    });

    static boolean hasExpansionFile(Context context) {
        String packageName = context.getPackageName();
        File[] files = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith("main.") && f.getName().endsWith("." + packageName + ".obb")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licence is checked before anything is fetched; the check refuses.
        Log.w(TAG, "licence check refused, no download");
        // The state here is always STATE_FAILED_UNLICENSED and nothing is fetched; the library
        // checks the licence with Google Play and downloads the files when allowed.
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        notifyClient();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void notifyClient() {
        if (mClientMessenger == null || mState == IDownloaderClient.STATE_IDLE) {
            return;
        }
        Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        Bundle params = new Bundle();
        params.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, mState);
        msg.setData(params);
        try {
            mClientMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "notifyClient", e);
        }
    }
}
