/*
 * Base activity for the app's screens that replaces the normal back stack with a chain of parent
 * screens. Each instance records its class name in a shared static list on create and removes it
 * on destroy. startActivity for a component in this package refuses a target that is still in that
 * list; otherwise it tags the intent with the caller's class name and finishes the caller. Back
 * and finish reopen the recorded parent, and only a screen with no parent really closes. It also
 * hooks the application's storage monitor and, in auto-select mode, filters simulated touch
 * events.
 */
package com.torletro.PowerDirectorMobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.pdr.DRA131008_01.R;
import com.torletro.projectlist.ProjectList;
import com.torletro.service.TouchSimulationService;
import com.torletro.utility.StorageMonitor;
import com.torletro.utility.Utility;

import java.util.ArrayList;

public class ActivityBase extends Activity {
	
	private static final String TAG = "ActivityBase";
	/**
	 * Extra key under which startActivity passes the launching activity's fully qualified class
	 * name to the next screen.
	 */
	private static final String INTENT_PARENT = "parent";
	
	/**
	 * Fully qualified class name of the screen to reopen on back or finish; null means this screen
	 * really closes.
	 */
	protected String mParentActivity = null;
		
	protected int miDisplayWidth = 0;
	protected int miDisplayHeight = 0;
	protected int miFooterBarHeight = 58;
	
	private String mMainActivity = "MediaPicker";
	/**
	 * Parallel to mDefaultParent by index: MediaPicker has no fixed parent, PreviewPage returns to
	 * ThemePicker, and ThemePicker returns to MediaPicker.
	 */
	private String[] mAllActivity = {"MediaPicker", "PreviewPage", "ThemePicker"};
	private String[] mDefaultParent = {null, "ThemePicker", "MediaPicker"};
	
	/**
	 * Shared by all instances, with one entry per live activity; if one class has two live
	 * instances, remove drops only one of its entries.
	 */
	private static ArrayList<String> mCreatedActivity = new ArrayList<String>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	mCreatedActivity.add(this.getClass().getName());
    	
        super.onCreate(savedInstanceState);
        
        _initStorageMonitor();
        
        
		Display display = getWindowManager().getDefaultDisplay();
        miDisplayWidth = display.getWidth();
        miDisplayHeight = display.getHeight();
        
        // A fixed parent from the table wins, so PreviewPage always gets ThemePicker; only a
        // non-main screen with no table parent uses the name passed in the intent.
        mParentActivity = _getDefaultParentActivity();
        if(mParentActivity == null && !_isMainActivity())
        {
        	mParentActivity = getIntent().getStringExtra(INTENT_PARENT);
        }
        Log.i(TAG, "parent: " + mParentActivity + " current: " + this.getClass().getName());
        
    }

    /**
     * Ensures the logo click listener is wired only on the first onStart of this instance.
     */
    private boolean mStarted;

    @Override
    protected void onStart() {
        super.onStart();
        if (!mStarted) {
            mStarted = true;
            View v = findViewById(R.id.logo);
            if (v != null) {
            	v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showAboutDialog();
					}
				});
            }
        }
    }

	@Override
	protected void onDestroy() {	
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
		mCreatedActivity.remove(this.getClass().getName());
	}
	
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		// With a parent, back reopens it and returns without calling super; if the parent class
		// cannot be found, it falls through to the default back behaviour.
		if(mParentActivity != null){
			try{
				_backToParent();
				return;
			}catch(ActivityNotFoundException e){
				e.printStackTrace();
			}
		}else{
			// Only a screen with no parent stops the touch simulation service before closing.
			Intent stopTouchSimulateService = new Intent(getBaseContext(), TouchSimulationService.class);
			stopService(stopTouchSimulateService);
		}
		Log.d(TAG, "Cannot start parent activity, calling super.onBackPressed() ");
		super.onBackPressed();
	}
	
	@Override
	public void finish(){
		Log.d(TAG, "finish");
		// _backToParent goes through the overridden startActivity, which calls super.finish, so
		// this screen still closes on that path, but without releasing the storage monitor.
		if(mParentActivity != null){
			try{
				_backToParent();
				return;
			}catch(ActivityNotFoundException e){
				e.printStackTrace();
			}
		}else{
			Intent stopTouchSimulateService = new Intent(getBaseContext(), TouchSimulationService.class);
			stopService(stopTouchSimulateService);
		}
		Log.d(TAG, "Cannot start parent activity, calling super.finish() ");
		_uninitStorageMonitor();
		super.finish();
	}
	
	@Override 
	public void startActivity(Intent intent){
		Log.i(TAG, "startActivity: ");
		// Only explicit intents for this package get the parent chain; implicit or external
		// intents go straight to the framework.
		if( intent != null
			&& (intent.getComponent() != null
				&& intent.getComponent().getPackageName().equals(this.getPackageName())) ){
			// A target class that is still live is not started again; the call is logged and
			// dropped, and this activity stays open.
			if(mCreatedActivity.contains(intent.getComponent().getClassName())){
				Log.w(TAG, "startActivity: target component " + intent.getComponent().getClassName() + "was created but still not destoryed");
			}else{
				super.startActivity(_addExtra(intent));
				// super.finish bypasses the overridden finish, so the caller closes instead of
				// being redirected to its own parent.
				super.finish();
			}
		} else {
			super.startActivity(intent);
		}
	}
	
	protected static void setViewEnabled(View view, boolean enabled)
    {
    	view.setEnabled(enabled);
    	view.setAlpha(enabled?1:0.3f);
    }
	
	/**
	 * Clearing the parent first makes finish take the real closing path instead of reopening a
	 * parent.
	 */
	public void finishAll(){
		Log.i(TAG, "finishAll");
		mParentActivity = null;
		finish();
	}
	
	/**
	 * Clears the application's stage and opens MediaPicker through startActivity, which also
	 * finishes this screen, unless a MediaPicker is still recorded as live.
	 */
	public void _doNewProject(){
		mParentActivity = null;
		((ProjectList)(this.getApplication())).setStage(null);
		Intent intent = new Intent();
	 	intent.setClassName(getPackageName(), this.getClass().getPackage().getName() + ".MediaPicker");
	 	startActivity(intent);
	}
	
	/**
	 * The mount check and the restart run on the UI thread, and only when
	 * Utility.isInputFileInMountPoint returns true for the ejected uri.
	 */
	public void onMediaEject(final Uri ejectUri){
		runOnUiThread(new Runnable(){
			public void run() {
				if(Utility.isInputFileInMountPoint((ProjectList)getApplication(),ejectUri))
					_doNewProject();
			}
		});
	}
	
	/**
	 * Uses a case-insensitive substring match on the full class name and stops at the first table
	 * entry that matches; the parent is built in this class's package, e.g. ...PreviewPage yields
	 * ...ThemePicker. Returns null for MediaPicker and for classes not in the table.
	 */
	private String _getDefaultParentActivity(){
		String res = null;
		String curClassName = this.getClass().getName().toUpperCase();
		for(int i=0; i<mAllActivity.length; i++)
		{
			if( curClassName.indexOf(mAllActivity[i].toUpperCase()) != -1)
			{
				if(mDefaultParent[i] == null){
    				res = null;
                }else{
                	res = this.getClass().getPackage().getName() + "." + mDefaultParent[i];
                }
				break;
			}
		}
		return res;
	}
	
	/**
	 * Also a substring test, so any class name containing MediaPicker counts as the main screen.
	 */
	private boolean _isMainActivity(){
		String curClassName = this.getClass().getName().toUpperCase();
		if(curClassName.indexOf(mMainActivity.toUpperCase()) != -1)
			return true;
		else
			return false;
	}
	
	/**
	 * setFlags replaces any flags already on the intent; reorder-to-front brings a running
	 * instance forward rather than stacking a new one.
	 */
	protected Intent _addExtra(Intent intent){
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(INTENT_PARENT, this.getClass().getName());
		return intent;
	}
	
	protected void _backToParent(){
		if(mParentActivity != null){
			Log.i(TAG, "_backToParent");
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setClassName(getPackageName(), mParentActivity);
			startActivity(intent);
		}
	}
	
	/**
	 * Resolves a content uri to a file path through the DATA column; an empty result or any thrown
	 * failure yields null.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String res = null;
	    String[] proj = { MediaStore.Video.Media.DATA };
	    try {
	    	Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		    if ( cursor.moveToFirst() ) {
		        res = cursor.getString(column_index);
		    }
	    }
	    catch (Throwable tr) {
	    }
	    return res;
	}
    
	private void _initStorageMonitor() {
		ProjectList projectList = (ProjectList)getApplication();
		StorageMonitor storageMonitor = projectList.getStorageMonitor();
		storageMonitor.setHost(this);
		storageMonitor.setErrorMessageResId(R.string.Unable_to_edit_video_because_there_is_a_problem_with_your_storage);
	} // _initStorageMonitor()
	
	private void _uninitStorageMonitor() {
		ProjectList projectList = (ProjectList)getApplication();
		StorageMonitor storageMonitor = projectList.getStorageMonitor();
		storageMonitor.unInit();
	}
	
	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		ProjectList projectList = (ProjectList) this.getApplication();
		boolean ret;
		// Normal dispatch unless the application's auto-select mode is on.
		if (projectList.isAutoSelectModeEnabled == false) {
			ret = super.dispatchTouchEvent(ev);
		} else {
			final int action = ev.getAction();
			// Device id 0 or below goes through normal dispatch; any positive id is consumed as
			// handled without reaching the views.
			final int id = ev.getDeviceId();
			switch (action) {
			case MotionEvent.ACTION_CANCEL:
				// the activity received an event with ACTION_CANCEL
				// change the action in order to be able to use it
				// in the simulation
				if (id == 0) {
					ev.setAction(MotionEvent.ACTION_UP);
				}
				break;
			}

			if (id > 0) {
				// this is a simulation of touch event
				// in order to select every media in album screen 
				// PowerDirector should calls its onTouchEvent() with
				// all touch events either SW or HW
				ret = true;
			} else {
				ret = super.dispatchTouchEvent(ev);
			}
		}
		
		return ret;
	}

	protected void showAboutDialog() {
		try {
			// If the package lookup for the version name fails, no dialog is shown.
			new AlertDialog.Builder(this)
					.setTitle(R.string.about)
					.setMessage(
							getString(
									R.string.about_message,
									getPackageManager().getPackageInfo(
											getPackageName(), 0).versionName))
					.setPositiveButton(R.string.OK, null).show();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
