/*
 * Makes sure the expansion archive for fixed main and patch versions is present and unpacked, then
 * returns a result to the caller. If the archive exists, unpacking starts at once. Otherwise, a
 * non-cancelable dialog asks the user first; on OK the download service starts, and its state and
 * progress callbacks drive a shared progress dialog. A completed download starts the same
 * background unzip into the SD card root. The screen finishes with RESULT_OK, or with
 * RESULT_CANCELED and an error code under KEY_ERROR_CODE.
 */
package com.torletro.PowerDirectorMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.torletro.APKExpansion.APKExpansionHelper;
import com.torletro.APKExpansion.ExpansionFileDownloaderService;
import com.torletro.pdr.DRA131008_01.R;
import com.torletro.utility.Utility;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ExpansionFileHandler extends ActivityBase implements IDownloaderClient{
	
	/**
	 * Error codes placed under KEY_ERROR_CODE in a cancelled result.
	 */
	public final static int ERROR_UNKNOWN_FAILED = 0;
	public final static int ERROR_STORAGE_FULL = 1;
	public final static int ERROR_INTERNET_NOT_AVAILABLE = 2;
	public final static int ERROR_DOWNLOAD_FAILED = 3;
	public final static int ERROR_FULL = 4;
	public final static int ERROR_VALIDATE_ZIP_FILE_FAILED = 5;
	
	/**
	 * Prefixing the key with the class name keeps the extra apart from other extras the caller may
	 * use.
	 */
	private final static String KEY_PREFIX = ExpansionFileHandler.class.getName(); 
	public final static String KEY_ERROR_CODE = KEY_PREFIX + ".ERROR_CODE";
	
	private final static String TAG = "APKExpansionDownload";	
	/**
	 * Version codes passed to APKExpansionHelper to locate the main and patch archives.
	 */
	private final static int mMainVersion = 22149;
	private final static int mPatchVersion = 0;
	
	/**
	 * Set only when a download is actually running; while it is null, the connect and disconnect
	 * calls in onResume and onStop do nothing.
	 */
	private IStub mDownloaderClientStub;
	
	private Dialog mAskPermission;
	
	private IDownloaderService mRemoteService;
	ProgressDialog mProgressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Must run before the existence check, because both branches use the dialogs it creates.
		initLayout();
		if (!APKExpansionHelper.isFileExist(this, mMainVersion, mPatchVersion)){
			mAskPermission.show();
		}else{
			String[] expansionFiles = APKExpansionHelper.getAPKExpansionFiles(this, mMainVersion, mPatchVersion);
			// Only the first file returned is unpacked.
			startUnZipExpansionFile(expansionFiles[0], Utility.getSDCardRootFolder());
		}
	}
	
    private void startDownloadService(){
        try{
        	 // Build an intent that we will use to start the service
            Intent launchIntent = ExpansionFileHandler.this.getIntent();
            // The notification intent copies this launch's action and categories, so tapping the
            // notification reopens this screen the same way; clear-top reuses a running instance.
            Intent intentToLaunchThisActivityFromNotification =
                new Intent(ExpansionFileHandler.this, getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            // Build PendingIntent used to open this activity when user touches the notification
            PendingIntent pendingIntent = PendingIntent.getActivity(
            		ExpansionFileHandler.this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            // Request to start the download
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
            		ExpansionFileHandler.this, pendingIntent, ExpansionFileDownloaderService.class);

            // The progress dialog and the client stub are set up only when the service reports
            // that a download is needed.
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED){
                // The DownloaderService has started downloading the files, show progress
            	showHorizontalProgressBar(getResources().getString(R.string.Downloading_theme_package));
                // Instantiate a member instance of IStub
            	mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(
            			ExpansionFileHandler.this, ExpansionFileDownloaderService.class);
            	if(mDownloaderClientStub != null){
            		Log.d(TAG, "connect mDownloaderClientStub");
            		mDownloaderClientStub.connect(ExpansionFileHandler.this);
            	}
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    private UnZipTask mUnZipTask;
    private void startUnZipExpansionFile(String expansionFile, String destDir){
    	showHorizontalProgressBar(getResources().getString(R.string.Unpacking_theme_package));
		// A new task is created for each call because an AsyncTask can execute only once; the
		// field lets onDestroy cancel it.
		mUnZipTask = new UnZipTask();
		mUnZipTask.execute(expansionFile, destDir);
    }
    
    private void showHorizontalProgressBar(CharSequence display)
    {
		mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressBar.setMessage(display);
		// Resetting to zero lets the same dialog serve the download and then the unpacking.
		mProgressBar.setProgress(0);
		mProgressBar.show();
    }

    /**
     * Shared by download and unzip progress. The max is updated whenever it changes, and the
     * dialog is dismissed once current reaches max: for example, 500 of 500 dismisses it, while
     * 499 of 500 shows 499.
     */
    private void updateProgressBar(int current, int max)
    {
    	int oldMax = mProgressBar.getMax();
    	if(max != oldMax)
    		mProgressBar.setMax(max);
    	
    	if(current >= max)
    	{
    		mProgressBar.dismiss();
    	}
    	else
    	{
    		mProgressBar.setProgress(current);
    	}
    }

    
    @Override
	protected void onResume() {
    	Log.v(TAG, "onResume");
        if (null != mDownloaderClientStub) {
        	mDownloaderClientStub.connect(ExpansionFileHandler.this);
        }
        super.onResume();
    }

    @Override
	protected void onStop() {
    	Log.v(TAG, "onStop");
        // Disconnects while the screen is stopped, so service callbacks pause until onResume
        // reconnects.
        if (null != mDownloaderClientStub) {
        	mDownloaderClientStub.disconnect(ExpansionFileHandler.this);
        }
        super.onStop();
    }

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		if(mUnZipTask != null)
			mUnZipTask.cancelUnZipTask(true);
		super.onDestroy();
	}

	private void initLayout(){
        setContentView(R.layout.apk_expansion_download);
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setCancelable(false);
        
        // Not cancelable, so the user must choose: OK starts the download, and Cancel finishes
        // with ERROR_UNKNOWN_FAILED.
        mAskPermission = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
        .setTitle(R.string.Theme_Package_Required)
        .setMessage(R.string.Theme_package_is_needed_when_PowerDirector_reproduces_videos)
        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			
        	@Override
			public void onClick(DialogInterface dialog, int which) {
				startDownloadService();
				
			}
		})
        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onFailedFinishActivity(ERROR_UNKNOWN_FAILED);
			}
		})
        .setCancelable(false)
        .create();
	}
 
	@Override
	public void onServiceConnected(Messenger m) {
		// Registers this client's messenger so that state and progress callbacks reach this
		// activity; relies on mDownloaderClientStub, which startDownloadService creates before it
		// connects.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) 
    {
		Log.d(TAG, String.format("onDownloadStateChanged newState: %d", newState));
		switch (newState) {
        case IDownloaderClient.STATE_COMPLETED:
            // If the file list is empty after completion, no unpacking starts.
            String [] expansionFiles = APKExpansionHelper.getAPKExpansionFiles(this, mMainVersion, mPatchVersion);
            if(expansionFiles.length > 0)
            	startUnZipExpansionFile(expansionFiles[0], Utility.getSDCardRootFolder());        
        	break;
        	
        // Both pause reasons map to ERROR_INTERNET_NOT_AVAILABLE; states not listed here are
        // ignored.
        case IDownloaderClient.STATE_PAUSED_ROAMING:
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
        	onFailedFinishActivity(ERROR_INTERNET_NOT_AVAILABLE);
        	break;
        	
        case IDownloaderClient.STATE_FAILED:
        case IDownloaderClient.STATE_FAILED_CANCELED:
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
        	onFailedFinishActivity(ERROR_DOWNLOAD_FAILED);
        	break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Log.d(TAG, String.format("onDownloadProgress mOverallProgress: %d, mOverallTotal:%d", 
				progress.mOverallProgress, progress.mOverallTotal));
		// The long totals are narrowed to int, and the dialog is updated only on the UI thread.
		final int cur = (int)progress.mOverallProgress;
		final int overall = (int)progress.mOverallTotal;	
	    runOnUiThread(new Runnable() {
	            public void run() {
	            	updateProgressBar(cur, overall);  
	            }
	       });
	}
	
	private void onSucceedFinishActivity(){
		Intent returnIntent = new Intent();
        this.setResult(RESULT_OK, returnIntent);
        // finish goes through ActivityBase, which reopens a recorded parent screen when there is
        // one.
        finish();
	}
	
	private void onFailedFinishActivity(int errorCode){
		Intent returnIntent = new Intent();
		this.setResult(RESULT_CANCELED, returnIntent);
		returnIntent.putExtra(KEY_ERROR_CODE, errorCode);
		finish();
	}
	
	/**
	 * Params are the archive path and the destination directory; entry names are appended directly
	 * to the directory, so it must end with a separator. The result is the sum of compressed sizes
	 * of the extracted file entries, or -1 after an IO error.
	 */
	private class UnZipTask extends AsyncTask<String, Integer, Long>
	{
		private final static String TAG = "UnZipTask";
		private String mZipFilePath;
		private String mDestDir;
		
		@Override
		protected Long doInBackground(String... params) {
			mZipFilePath= params[0];
			mDestDir = params[1];
			
			File outputFolder = new File (mDestDir);
			Utility.createFolder(outputFolder);
			
			long completeFileSizeInByte = 0;
			long totalzipFileSizeInByte = 0;
			ZipInputStream zis = null;
			
			try {
				 totalzipFileSizeInByte = new File(mZipFilePath).length();
				
				InputStream is =  new FileInputStream(mZipFilePath);
				zis = new ZipInputStream(new BufferedInputStream(is));          
				ZipEntry ze;
				byte[] buffer = new byte[1024];
				int count;

				while ((ze = zis.getNextEntry()) != null) {
					// zapis do souboru
					String filename = ze.getName();
					// An entry whose path resolves outside the destination, e.g. ../x under
					// /sdcard/, is skipped.
					File fmd = new File(mDestDir + filename);
					if (!isInsideFolder(outputFolder, fmd)) {
						Log.w(TAG, "skip zip entry outside destination: " + filename);
						continue;
					}

					// Need to create directories if not exists, or
					// it will generate an Exception...
					if (ze.isDirectory()) {
						Utility.createFolder(fmd);
						continue;
					}
					
					// Parent folders are created because the archive may not hold directory
					// entries for them, or may list them after their files.
					Utility.createFolder(fmd.getParentFile());
					
					FileOutputStream fout = new FileOutputStream(mDestDir + filename);
					
					// cteni zipu a zapis
					try {
						while ((count = zis.read(buffer)) != -1) {
							fout.write(buffer, 0, count);
						}
					} finally {
						fout.close();
					}
					zis.closeEntry();
					
					// Progress counts compressed entry sizes against the archive's file size,
					// which also includes headers; directory entries and skipped entries add
					// nothing.
					completeFileSizeInByte += ze.getCompressedSize();
					publishProgress((int)completeFileSizeInByte, (int)totalzipFileSizeInByte);
					
					// Cancellation is checked only between entries, so the current entry is
					// written in full first.
					if(isCancelled())
						break;
				}
		
				zis.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				// A negative result tells onPostExecute that the archive could not be unpacked.
				completeFileSizeInByte = -1;
				try {
					if (zis != null)
						zis.close();
				} catch (IOException closeError) {
				}
			}
			
			return completeFileSizeInByte;
		}

		/**
		 * Canonical paths resolve .. segments and links, and the separator-terminated prefix stops
		 * /sdcard/data2 from matching /sdcard/data.
		 */
		private boolean isInsideFolder(File folder, File file) throws IOException {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread with the completed and total byte counts from publishProgress.
			updateProgressBar(progress[0], progress[1]);  
		}

		@Override
		protected void onPostExecute(Long result) {
			Log.d(TAG, "onPostExecute " + result.toString());
			// A run that ends without being cancelled is reported as success, unless reading the
			// archive failed.
			if (result < 0)
				onFailedFinishActivity(ERROR_VALIDATE_ZIP_FILE_FAILED);
			else
				onSucceedFinishActivity();
		}

		protected void onCancel(Long result) {
			Log.d(TAG, "onCancel " + result.toString());
			Utility.deleteFolder(new File(mDestDir));
			onFailedFinishActivity(ERROR_VALIDATE_ZIP_FILE_FAILED);
		}
		
		/**
		 * Returns false without cancelling while the task is pending or already finished.
		 */
		boolean cancelUnZipTask(boolean mayInterruptIfRunning){
			if(getStatus() != Status.RUNNING)
				return false;	
			else
				return super.cancel(mayInterruptIfRunning);
		}
	}
}
