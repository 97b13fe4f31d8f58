/*
 * Wraps a MediaScannerConnection so callers can connect and scan a file in a blocking style. The
 * constructor and scan each wait, up to 500 ms, on a condition that the matching connection
 * callback signals. One lock guards both conditions. After release disconnects and drops the
 * connection, scan only logs an error.
 */
package com.torletro.utility;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient
{
	public static final String TAG = "MediaScannerWrapper";
	private final Lock lock = new ReentrantLock();
	private final Condition mNotConnect = lock.newCondition();
	private final Condition mNotScanComplete = lock.newCondition();
	private MediaScannerConnection mConnection = null;

	public MediaScannerWrapper(Context context)
	{
		Log.i(TAG, "MediaScannerWrapper");
		// Because the lock is taken before connect, onMediaScannerConnected cannot signal until
		// await has released it, so the signal is not lost. The await result is ignored, so a
		// timeout still yields a wrapper, and scan checks isConnected before using it.
		lock.lock();
		try
		{
			mConnection = new MediaScannerConnection(context, this);
			mConnection.connect();

			// Wait for connection
			Log.i(TAG, "MediaScannerWrapper wait for MediaScannerConnection connect");
			mNotConnect.await(500, TimeUnit.MILLISECONDS);

		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

    public void release()
    {
    	if (mConnection != null && true == mConnection.isConnected())
    	{
    		mConnection.disconnect();
    	}
    	mConnection = null;
    }

    @Override
	protected void finalize() throws Throwable
	{
	    Log.i(TAG, "MediaScannerWrapper finalize");
		release();
		super.finalize();
	}

	public void scan(String path, String mime)
	{
		if (mConnection != null && true == mConnection.isConnected())
		{
			lock.lock();
			try
			{
				Log.i(TAG, "MediaScannerWrapper start to scan media file scan: " + path);
				mConnection.scanFile(path, mime);

				// Wait for complete
				Log.i(TAG, "MediaScannerWrapper wait for MediaScannerConnection scan");
				// Returns when onScanCompleted signals or after 500 ms, whichever comes first, so
				// a slow scan may still be running when scan returns.
				mNotScanComplete.await(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
		else
		{
			Log.e(TAG, "MediaScannerWrapper scanner is not ready");
		}
	}

	@Override
	public void onMediaScannerConnected()
	{
		Log.i(TAG, "MediaScannerWrapper scanner is ready");

		lock.lock();
		try
		{
			mNotConnect.signal();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		Log.i(TAG, "MediaScannerWrapper complete to scan media file: " + path + ", uri: " + uri);

		lock.lock();
		try
		{
			mNotScanComplete.signal();
		} finally {
			lock.unlock();
		}
	}
}
