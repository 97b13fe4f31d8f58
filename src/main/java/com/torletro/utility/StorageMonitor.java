/*
 * Listens for media-eject broadcasts on file URIs and forwards every eject to the host activity.
 * It also shows a toast when the ejected mount holds an input file or the audio path. Registration
 * goes through the application context and is guarded by m_inited, so init, unInit and setHost can
 * be called repeatedly without registering twice.
 */
package com.torletro.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.torletro.PowerDirectorMobile.ActivityBase;
import com.torletro.PowerDirectorMobile.PreviewPage;
import com.torletro.projectlist.ProjectList;

public class StorageMonitor extends BroadcastReceiver
{
	private static final String TAG = "ExternalStorageMonitor";

	// The host will be notified about media change.
	private ActivityBase m_host = null;
	private boolean m_inited = false;
	private int m_errorMessageResId;
	private PreviewPage.PlaybackStage m_Stage = PreviewPage.PlaybackStage.Stop;
	private int m_storageOption = 0;
	private String audioPath = "";	

	public void init() {
		startWatchingExternalStorage();
	}

	public void unInit() {
		stopWatchingExternalStorage();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// Every exception is caught and logged here, including a null action or a null host.
			if (action.compareTo(Intent.ACTION_MEDIA_EJECT) == 0) {
				Log.w(TAG, action);
				Uri ejectUri = intent.getData();

				// setHost resets the id to -1, so no toast appears until setErrorMessageResId
				// supplies a positive resource id.
				if(m_errorMessageResId > 0)
				{
					if (isInputFileInMountPoint(ejectUri))
					{
						Log.w(TAG, "SD removed! Need to restart AP!");

						Toast toast = Toast.makeText(context, context.getString(m_errorMessageResId), Toast.LENGTH_LONG);
						toast.show();
					}
				}
				m_host.onMediaEject(intent.getData());
			}
		}
		catch (Exception e) {
			Log.e(TAG, "onReceive", e);
		}
	}
	
	public void setErrorMessageResId(int errorMessageResId) {
		m_errorMessageResId = errorMessageResId;
	}

	public void setStage(PreviewPage.PlaybackStage stage, int storageOption) {
		m_Stage = stage;
		m_storageOption = storageOption;
	}
	
	/**
	 * Unregisters before swapping the host and registers again afterwards, clearing the error id
	 * and stage so a new host starts with no toast.
	 */
	public void setHost(ActivityBase host) {
		stopWatchingExternalStorage();
		m_host = host;
		m_errorMessageResId = -1;
		m_Stage = PreviewPage.PlaybackStage.Stop;
		startWatchingExternalStorage();
	}
	
	public void setAudioPath(String path) {
		audioPath = path;
	}	
	
	private void startWatchingExternalStorage() {
		if (!m_inited) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addDataScheme("file");
			ProjectList.getAppContext().registerReceiver(this, filter);
			m_inited = true;
		}
	}

	private void stopWatchingExternalStorage() {
		if (m_inited) {
			ProjectList.getAppContext().unregisterReceiver(this);
			m_inited = false;
		}
	}
	
	/**
	 * True if Utility finds an input file under the ejected mount, or if the eject path is a
	 * substring of audioPath; for example, ejecting /mnt/sdcard matches audioPath
	 * /mnt/sdcard/music/a.mp3 at index 0.
	 */
	private boolean isInputFileInMountPoint(Uri ejectUri) {
		return Utility.isInputFileInMountPoint((ProjectList)ProjectList.getAppContext(), ejectUri)
						|| audioPath.indexOf(ejectUri.getPath()) != -1;
	}
}
