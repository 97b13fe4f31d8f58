/*
 * Lets the user build the clip list of the current project from photos and videos, showing them as
 * thumbnails in a horizontal list and writing every change back to the application-wide
 * ProjectList. Loading and adding run in AsyncTasks: the background half reads media and builds
 * 200-pixel-high thumbnails, and the onPostExecute half updates mMediaItems, refreshes the adapter
 * and saves the project on the UI thread. After each accepted add, CheckProjectTimeLine saves the
 * list and rebuilds the project thumbnail, either directly or by posting to a HandlerThread.
 * Selection, trimming through the VideoTrim activity, drag reordering and deletion change
 * mMediaItems first and are then mirrored into ProjectList by position, so the two lists must stay
 * aligned. Native libraries are loaded once per class load in a static block, and a failure there
 * makes onCreate show an unsupported dialog.
 */
package com.torletro.PowerDirectorMobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torletro.PowerDirectorMobile.Navigator.NavigationBar;
import com.torletro.pdr.DRA131008_01.R;
import com.torletro.projectlist.ProjectList;
import com.torletro.utility.CLMediaStore;
import com.torletro.utility.DeviceFilter;
import com.torletro.utility.ErrorCaseCheckUtility;
import com.torletro.utility.ImageFormatChecker;
import com.torletro.utility.SourceType;
import com.torletro.utility.ThumbnailSnapshot;
import com.torletro.utility.Utility;
import com.torletro.utility.VideoFormatChecker;
import com.torletro.view.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaPicker extends ActivityBase implements View.OnClickListener {
	private static final String TAG = "MediaPicker";

	/**
	 * Image limits applied in RunAddMedia: 4 MiB is 4 × 1024 × 1024 = 4,194,304 bytes, and 12
	 * megapixels is 12 × 1000 × 1000 = 12,000,000 pixels.
	 */
	private static final int MAX_IMAGE_FILE_SIZE_MB = 4;
	private static final int MAX_IMAGE_RESOLUTION_MP = 12; // #pixels = MAX* 10^6
	/**
	 * Video limits used by RunAddMedia: 500 MiB is 524,288,000 bytes, and the 2 s to 7200 s range
	 * is multiplied by US_PER_SECOND, a long, so 7200 s becomes 7,200,000,000 µs without int
	 * overflow.
	 */
	private static final int MAX_VIDEO_FILE_SIZE_MB = 500;
	private static final int MIN_VIDEO_DURATION = 2; // Secs
	private static final int MAX_VIDEO_DURATION = 7200; // Secs
	/**
	 * Whole-project limit checked by checkProjectHealth: 1,800,000,000 µs is 1800 s, or 30
	 * minutes; going over it asks the user before moving on.
	 */
	private static final long MAX_PRODUCTION_DURATION_US = 1800000000L; // Micro
																		// Secs
	private static final int MAX_SIDE_LENGTH= 1920;
	/**
	 * Cap on clips per project; mRemainingSlots is recomputed from it whenever the list changes,
	 * and onAddMedia opens no picker once no slots remain.
	 */
	private static final int MAX_SOURCE_ITEMS= 50;

	private static final long US_PER_SECOND = 1000000;
	/**
	 * Set by the static initializer; it stays false when any native library fails to link, and
	 * onCreate then shows the unsupported dialog.
	 */
	private static boolean mLoadDLLSuccess = false;

	// UI Component
	private ViewGroup mTopLayout;
	private HorizontalListView mContentView;
	private NavigationBar mNavigationBar;

	private Button mBtnNext, mBtnReset, mBtnAdd, mBtnDelete, mBtnTrim, mBtnNoContentAdd;
	private LinearLayout mNoContentLayout;

	private ProgressDialog mLoadingDialog;
	private ProjectList mProjectList;
	/**
	 * Shown clip list in project order; deletes and reorders are passed to ProjectList by
	 * position, so its indexes must match the stored clip indexes.
	 */
	private List<MediaItem> mMediaItems;

	public static final String TITLE_IMAGE = Utility.getRootFolder() + "Temp/title.png";
	/**
	 * Directory for project thumbnails; each project's thumbnail is written here as its name plus
	 * ".jpg".
	 */
	public static final String THUMB_IMAGE = Utility.getRootFolder() + "Project/thumb/";
	private HandlerThread mCreateThumbThread;
	/**
	 * Created on the thumbnail thread in onLooperPrepared, so it stays null until that thread has
	 * prepared its looper.
	 */
	private Handler mCreateThumbHandler;

	private MediaItemsAdapter mAdapter = new MediaItemsAdapter();

	private Dialog mCurDialog;
	private String mFirstMediaPath;
	private String mTitle;
	private int mThemeID;

	/**
	 * Index of the one selected item while exactly one is selected, reset to -1 after removal; the
	 * Trim button and the trim result use it.
	 */
	private int mSingleSelectedItem = -1;
	/**
	 * Position being dragged, or -1 when none; getView highlights the matching row.
	 */
	private int mDraggedItem = -1;

	/**
	 * Count of items whose mSelected is true; changed only through setSelectedItems so that the
	 * button states follow it.
	 */
	private int mSelectedItems;
	private int mCurrentProjectIndex;
	/**
	 * Becomes true only when GenerateThumb runs through to its end.
	 */
	private boolean mGenThumbSuccess = false;
	/**
	 * Cleared at the start of each add; once a save has failed and raised the storage-full dialog,
	 * later saves in that round are skipped.
	 */
	private boolean mHasStorageFullDialog = false;

	/**
	 * Duration in microseconds of the file being added, written by RunAddMedia in the background
	 * and copied into the new item in onPostExecute.
	 */
	private long mDuration = -1;
	/**
	 * Starts at -1 and rises only when a file added under a request code other than Action_onAdd
	 * passes validation; when it reaches 1, CheckProjectTimeLine hands thumbnail work to
	 * ThumbnailChecker.
	 */
	private int mInsertIndex = -1;
	/**
	 * Action values; Action_onClickIcon, Action_onAdd, Action_onTrim and Action_onExpansionFile
	 * also serve as the request codes that onActivityResult switches on.
	 */
	public static final int Action_onClickRemove = 0;
	public static final int Action_onDragRemove = 1;
	public static final int Action_Select_Project = 2;
	public static final int Action_Preview = 1;
	public static final int Action_onClickIcon = 3;
	public static final int Action_onAdd = 4;
	public static final int Action_onTrim = 5;
	public static final int Action_onExpansionFile = 6;
	public static final int CheckTimeLine_Add = 0;
	public static final int CheckTimeLine_SelectTheme = 1;
	private static final int MSG_CREATE_THUMBNAILS = 1;
	/**
	 * Free clip slots, 50 minus the list size; for example, 47 items leave 3.
	 */
	private int mRemainingSlots = MAX_SOURCE_ITEMS;
	private int mNewAddIconSize = -1;
	private int mCountReject = 0;
	private static final String COM_GOOGLE_ANDROID_GALLERY3D = "com.google.android.gallery3d";
	private static final String EXTERNAL_PICKER_PACKAGE = "com.android.gallery3d";
	/**
	 * Thumbnail height in pixels; the width follows from the aspect ratio passed to
	 * createThumbnail.
	 */
	private int mImageSize = 200;
	protected boolean mIsOpeningPreviewPage = false;

	/**
	 * Rejects a negative count with IllegalArgumentException, then refreshes Trim and Delete
	 * through onSelectionChanged.
	 */
	private void setSelectedItems(int selectedItems) {
		if (selectedItems < 0) {
			throw new IllegalArgumentException("selectedItems must >= 0");
		}
		mSelectedItems = selectedItems;
		onSelectionChanged();
	}

	/**
	 * Returns the position of the first item with mSelected set, or -1 when nothing is selected.
	 */
	private int getFirstSelectedItemIndex() {
		int i = 0;
		for (MediaItem item : mMediaItems) {
			if (item.mSelected) {
				return i;
			}
			++i;
		}
		return -1;
	}

	static {
		// Picks the native library set by exact API level (17, 18, 19, or the default set for any
		// other level) and then calls VideoEditor.nativeInit; an UnsatisfiedLinkError from any
		// load leaves mLoadDLLSuccess false.
		try {
			if (Build.VERSION.SDK_INT == 17) {
				System.loadLibrary("orion_jellybeanmr1");
				System.loadLibrary("clrenderer");
				System.loadLibrary("rawaudiorenderer_jellybeanmr1");
				System.loadLibrary("mediaencoder_jellybeanmr1");
				System.loadLibrary("clvideoeditor_jni_jellybeanmr1");
			} else if (Build.VERSION.SDK_INT == 18) {
				System.loadLibrary("orion_jellybeanmr2");
				System.loadLibrary("clrenderer");
				System.loadLibrary("rawaudiorenderer_jellybeanmr2");
				System.loadLibrary("mediaencoder_jellybeanmr2");
				System.loadLibrary("clvideoeditor_jni_jellybeanmr2");
			} else if (Build.VERSION.SDK_INT == 19) {
				System.loadLibrary("orion_kitkat");
				System.loadLibrary("clrenderer");
				System.loadLibrary("rawaudiorenderer_kitkat");
				System.loadLibrary("mediaencoder_kitkat");
				System.loadLibrary("clvideoeditor_jni_kitkat");
			} else {
				System.loadLibrary("orion");
				System.loadLibrary("clrenderer");
				System.loadLibrary("rawaudiorenderer");
				System.loadLibrary("mediaencoder");
				System.loadLibrary("clvideoeditor_jni");
			}

			VideoEditor.nativeInit();
			mLoadDLLSuccess = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Load shared objects failed!");
			mLoadDLLSuccess = false;
		}
	}

	/**
	 * Sets up the picker in order: device and library checks, the theme package check, project
	 * creation when there is no stage, the thumbnail directory, the layout, the thumbnail thread,
	 * and last the project load. On an unsupported device it returns right after super.onCreate
	 * and no layout is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "MediaPicker onCreate()!");
		super.onCreate(savedInstanceState);
		if (!DeviceFilter.isSupportedDevice(this)) {
			Log.e(TAG, "Unsupported devices!");
			return;
		}

		// A library load failure only shows a dialog; setup goes on.
		if (!mLoadDLLSuccess) {
			Utility.createErrorUnsupportDialog(this);
		}

		derieveThemePackage();

		mProjectList = (ProjectList) getApplication();
		mCurrentProjectIndex = mProjectList.getCurrentProjectIndex();

		mMediaItems = new ArrayList<MediaItem>();

		// No stage means no open project, so one is created; the list was just made empty, so
		// clear() returns false without touching views that _initLayout has not yet bound.
		if (mProjectList.getStage() == null) {
			Utility.createProject(this, mProjectList);
			clear();
		}

		// The .nomedia file keeps the media scanner from indexing the thumbnail folder; failures
		// creating either the folder or the file are ignored.
		try {
			File locPathFile = new File(THUMB_IMAGE);
			if (!locPathFile.exists())
				locPathFile.mkdirs();
			File noMedia = new File(THUMB_IMAGE + ".nomedia");
			if (!noMedia.exists())
				noMedia.createNewFile();
		} catch (Exception e) {
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// requestFeature has to run before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.view_source);
		mTopLayout = (ViewGroup) findViewById(R.id.view_source);
		_initLayout();
		_initProgressDialog();
		mNavigationBar.setStage();
		_initThumbnailThread();

		// Needs the buttons bound by _initLayout; with nothing selected it disables Trim and
		// Delete.
		onSelectionChanged();
		// Loading comes last so that the progress dialog and views exist when RunLoading reports
		// back.
		checkAndLoadCurrentProject();
		Log.i(TAG, "MediaPicker onCreate() leaves");
	}

	@Override
	protected void onDestroy() {
		// Recycles each thumbnail bitmap, stops the thumbnail thread's looper and empties the list
		// before the activity goes away.
		if (mMediaItems != null) {
			for (MediaItem item : mMediaItems) {
				if (item.mImage != null) {
					item.mImage.recycle();
					item.mImage = null;
				}
			}
		}
		if (mCreateThumbThread != null) {
			mCreateThumbThread.quit();
			mCreateThumbThread = null;
		}
		if (mMediaItems != null) {
			clearMediaItems();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume!!!");
		mIsOpeningPreviewPage = false;
	}

	@Override
	public void onBackPressed() {
		ProjectList projectList = (ProjectList) getApplication();
		// With the stage cleared, the next MediaPicker onCreate creates a new project.
		projectList.setStage(null);
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.media_picker_action_bar, menu);
		return true;
	}

	private void _initProgressDialog() {
		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.setMessage(getResources().getString(R.string.Loading___));
	}

	@Override
	public void onClick(View v) {
		// Trim reads mSingleSelectedItem, which is valid because Trim is enabled only while
		// exactly one video is selected; Reset empties the list and then saves the empty clip
		// list.
		switch (v.getId()) {
		case R.id.btn_next:
			onSelectTheme();
			break;
		case R.id.btn_add:
		case R.id.no_content_add:
			onAddMedia(Action_onAdd);
			break;
		case R.id.btn_delete:
			removeSelectedItems();
			break;
		case R.id.btn_trim:
			MediaItem item = mMediaItems.get(mSingleSelectedItem);
			launchTrimer(item.mPath, item.getMarkInTimeInMS(), item.getMarkOutTimeInMS());
			break;
		case R.id.btn_reset:
			clear();
			saveProject();
		default:
			break;
		}
	}

	/**
	 * Removes selected items from the list and from ProjectList by position. The index i counts
	 * only kept items, so it is the current item's position after earlier removals: for A
	 * (selected), B, C (selected) it removes A at 0, keeps B at 0, then removes C at 1. The
	 * selection is then reset.
	 */
	private void removeSelectedItems() {
		int i = 0;
		for (Iterator<MediaItem> it = mMediaItems.iterator(); it.hasNext();) {
			MediaItem item = it.next();
			if (item.mSelected) {
				it.remove();
				removeMedia(i);
			} else {
				++i;
			}
		}
		setSelectedItems(0);
		mSingleSelectedItem = -1;
		onMediaItemsChanged();
	}

	/**
	 * Delete is enabled for one or more selected items and Trim only for exactly one selected
	 * video. The one-item case also refreshes mSingleSelectedItem, which is why reordering calls
	 * this method.
	 */
	private void onSelectionChanged() {
		if (mSelectedItems == 0) {
			setViewEnabled(mBtnTrim, false);
			setViewEnabled(mBtnDelete, false);
		} else if (mSelectedItems == 1) {
			mSingleSelectedItem = getFirstSelectedItemIndex();
			boolean isVideo = (mMediaItems.get(mSingleSelectedItem).mType == SourceType.SOURCE_TYPE_VIDEO);
			setViewEnabled(mBtnTrim, isVideo);
			setViewEnabled(mBtnDelete, true);
		} else {
			setViewEnabled(mBtnTrim, false);
			setViewEnabled(mBtnDelete, true);
		}
	}

	private void onSelectTheme() {
		// Goes on to ThemePicker only when checkProjectHealth passes; on failure the check has
		// already shown any dialog it needs.
		if (checkProjectHealth()) {
			selectTheme();
		}
	}

	private void selectTheme() {
		Intent intent = new Intent();
		// Starts ThemePicker by class name in this activity's package.
		intent.setClassName(getPackageName(), this.getClass().getPackage().getName() + ".ThemePicker");
		startActivity(intent);
	}

	public void onAddMedia(int type) {
		// When all 50 slots are used, shows the limit dialog unless a dialog is already showing.
		// Otherwise it opens an ACTION_GET_CONTENT picker for any openable local content, trying
		// one gallery package, then the other, then a chooser; the action is passed as the request
		// code so onActivityResult knows how to add the result.
		if (mRemainingSlots == 0) {
			if (mCurDialog == null || mCurDialog.isShowing() == false) {
				mCurDialog = Utility.createSimpleDialog(this, R.string.Unable_to_add_content, R.string.You_cannot_add_more_than_50_media_files_to_a_single_project_, R.string.OK, null);
				mCurDialog.show();
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
			
			try {
				intent.setPackage(EXTERNAL_PICKER_PACKAGE);
				startActivityForResult(intent, type);
			}catch (ActivityNotFoundException e) {
				try {
					intent.setPackage(COM_GOOGLE_ANDROID_GALLERY3D);
					startActivityForResult(intent, type);
				} catch (ActivityNotFoundException notFound) {
					// Neither gallery is installed: any app that gives content is offered.
					intent.setPackage(null);
					startActivityForResult(Intent.createChooser(intent, getString(R.string.Add_media_files)), type);
				}
			}catch (Exception e) {
				Intent i = Intent.createChooser(intent, getString(R.string.Add_media_files));
				startActivityForResult(i, type);
			}
		}
	}

	public void onStorageFull(final int errorCode) {
		// May be called from any thread; it moves to the UI thread and shows one storage-full
		// dialog unless the dialog in mCurDialog is still showing. The code only reaches the log:
		// 1 thumbnail path, 2 clip list, 3 remove, 4 reorder, 5 JPEG write.
		Log.i(TAG, "onStorageFull: " + errorCode);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mCurDialog == null || mCurDialog.isShowing() == false) {
					mCurDialog = Utility.createSimpleDialog(MediaPicker.this, R.string.Storage_full, R.string.Unable_to_save_your_editing_because_your_storage_is_full__Please_delete_some_files_to_make_space_and_try_again_,
							R.string.OK, new DialogInterface.OnClickListener() {
						
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mCurDialog.dismiss();
									Log.i(TAG, "onStorageFull onClick button!");
								}
							}
					);
					mCurDialog.show();
				}
			}
		});
	}

	protected void _initLayout() {
		{
			// Choosing the Style stage in the navigation bar runs the same checks as the Next
			// button.
			RelativeLayout navigationBarView = (RelativeLayout) findViewById(R.id.navigation_bar_wrap);
			mNavigationBar = new NavigationBar(this, navigationBarView);
			mNavigationBar.setOnStageChagnedListener(new NavigationBar.OnStageChagnedListener() {
				@Override
				public void onStageChanged(NavigationBar.NavigationStage stage) {
					switch (stage) {
					case Style:
						onSelectTheme();
						break;
					}
				}
			});
		}
		mBtnNext = (Button) findViewById(R.id.btn_next);
		mBtnNext.setOnClickListener(this);
		// Next and Reset start disabled until onMediaItemsChanged sees items.
		setViewEnabled(mBtnNext, false);
		mBtnReset = (Button) findViewById(R.id.btn_reset);
		mBtnReset.setOnClickListener(this);
		setViewEnabled(mBtnReset, false);
		mBtnAdd = (Button) findViewById(R.id.btn_add);
		mBtnAdd.setOnClickListener(this);
		mBtnDelete = (Button) findViewById(R.id.btn_delete);
		mBtnDelete.setOnClickListener(this);
		mBtnTrim = (Button) findViewById(R.id.btn_trim);
		mBtnTrim.setOnClickListener(this);
		mNoContentLayout = (LinearLayout) findViewById(R.id.no_content_view);
		mBtnNoContentAdd = (Button) mNoContentLayout.findViewById(R.id.no_content_add);
		mBtnNoContentAdd.setOnClickListener(this);
		mContentView = (HorizontalListView) findViewById(R.id.sources);
		// The adapter serves as list adapter, click listener and reorder listener at once.
		mContentView.setAdapter(mAdapter);
		mContentView.setOnItemClickListener(mAdapter);
		mContentView.setOnReorderListener(mAdapter);
	}

	private void clearMediaItems() {
		// Also resets the selection count to zero, which disables Trim and Delete; callers that
		// need the views refreshed call onMediaItemsChanged.
		mMediaItems.clear();
		setSelectedItems(0);
	}

	private String getMovieTitle() {
		String movieTitle = mProjectList.getTitle(mCurrentProjectIndex);
		Log.i(TAG, "getMovieTitle(): " + movieTitle);
		// Falls back to the localized default title when the project title is null or empty.
		if (movieTitle == null || movieTitle.isEmpty()) {
			movieTitle = getResources().getString(R.string.My_Movie);
		}
		return movieTitle;
	}

	private boolean saveProjectThumbnailPath(String thumbnailPath) {
		// The four save helpers below each forward one change to ProjectList and, when it reports
		// failure, raise the storage-full dialog with their own code before returning the result.
		boolean isSaved = mProjectList.setThumbnailPath(mCurrentProjectIndex, thumbnailPath);
		if (!isSaved)
			onStorageFull(1);
		return isSaved;
	}

	private boolean saveProjectVideoClip(ArrayList<ProjectList.ClipElement> clipList) {
		boolean isSaved = mProjectList.updateVideoClip(mCurrentProjectIndex, clipList);
		if (!isSaved)
			onStorageFull(2);
		return isSaved;
	}

	private boolean removeMedia(int index) {
		// The index is the clip's position in ProjectList, which matches its position in
		// mMediaItems after earlier removals.
		boolean isSaved = mProjectList.removeVideoClip(mCurrentProjectIndex, index);
		if (!isSaved)
			onStorageFull(3);
		return isSaved;
	}

	private boolean reorderMedia(int indexFrom, int indexTo) {
		boolean isSaved = mProjectList.reorderVideoClip(mCurrentProjectIndex, indexFrom, indexTo);
		if (!isSaved)
			onStorageFull(4);
		return isSaved;
	}

	private void loadCurrentProject() {
		// Shows the blocking progress dialog; RunLoading dismisses it when done.
		mLoadingDialog.show();
		new RunLoading().execute();
	}

	/**
	 * Check the all input files in current project exist, and prompt dialog if
	 * needed.
	 */
	private void checkAndLoadCurrentProject() {
		// If any stored input file is missing, loading is skipped and the project is reset through
		// onMediaFileMissing.
		if (!Utility.isAllInputFileExist((ProjectList) getApplication())) {
			onMediaFileMissing();
		} else {
			loadCurrentProject();
		}
	}

	/**
	 * Storage ejected; reports missing media if the project uses files on it.
	 */
	@Override
	public void onMediaEject(final Uri ejectUri) {
		// Moves to the UI thread before any dialog is shown, and reports only when the project
		// uses files under the ejected mount.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Utility.isInputFileInMountPoint((ProjectList) getApplication(), ejectUri)) {
					onMediaFileMissing();
				}
			}
		});
	}

	private void onMediaFileMissing() {
		// Drops the current stage and creates a fresh project, then shows an error that cannot be
		// cancelled and whose OK button clears the shown list.
		Log.w(TAG, "onMediaFileMissing");
		ProjectList projectList = (ProjectList) getApplication();
		projectList.setStage(null);
		Utility.createProject(this, projectList);
		new AlertDialog.Builder(this).setTitle(R.string.Preview_video_error).setMessage(R.string.Unable_to_preview_video_because_there_is_a_problem_with_the_original_media_files_)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clear();
					}
				}).setCancelable(false).show();
	}

	private void derieveThemePackage() {
		// Themes count as present when the "Theme" asset folder lists at least one entry or the
		// theme root folder exists; an IOException counts as no asset themes. With neither
		// present, ExpansionFileHandler is launched, and cancelling it calls finishAll from
		// onActivityResult.
		boolean hasInternalTheme = false;
		try {
			String[] themelist = getApplicationContext().getAssets().list("Theme");
			if (themelist.length > 0)
				hasInternalTheme = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		File themeFolder = new File(Utility.getThemeRootFolder());
		if (!themeFolder.exists() && !hasInternalTheme) {
			launchExpansionFileHandler();
		}
	}

	private Bitmap createThumbnail(Bitmap bitmap, int orientationDegree, double ratio) {
		// Rotates when the orientation is nonzero, then scales to mImageSize pixels high and
		// round(mImageSize × ratio) wide: 16:9 gives 356 × 200 and 4:3 gives 267 × 200. Only the
		// rotated intermediate is recycled here; the caller still owns the input bitmap and
		// recycles it.
		if (orientationDegree != 0) {
			Matrix mat = new Matrix();
			mat.preTranslate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			mat.setRotate(orientationDegree);
			mat.postTranslate(bitmap.getWidth() * -1 / 2, bitmap.getHeight() * -1 / 2);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
		}
		Bitmap result = Bitmap.createScaledBitmap(bitmap, (int) Math.round(mImageSize * ratio), mImageSize, false);
		if (orientationDegree != 0) {
			bitmap.recycle();
		}
		return result;
	}

	private boolean saveProject() {
		// Rebuilds the whole clip list from mMediaItems, so position i becomes clip index i with
		// the item's path, offset, duration and type, and it replaces the project's clips with it.
		// A failed save raises the storage-full dialog and returns false.
		int i = 0;
		ArrayList<ProjectList.ClipElement> clipList = new ArrayList<ProjectList.ClipElement>();
		for (MediaItem item : mMediaItems) {
			clipList.add(new ProjectList.ClipElement(i, item.mPath, 0L, item.mOffset, item.mDuration, 0, 1, item.mType));
			++i;
		}
		return saveProjectVideoClip(clipList);
	}

	/**
	 * @return The duration in microseconds.
	 */
	public long getVideoDurationUS(Context context, Uri selectedVideo) {
		// Reads the MediaStore duration column in milliseconds and multiplies it by 1000, so
		// 12,345 ms gives 12,345,000 µs; with no cursor or no row the -1 default is multiplied as
		// well, giving -1000.
		Cursor cursor;
		long ret = -1;
		ContentResolver cr = context.getContentResolver();
		String[] cursorCols = { MediaStore.Video.Media.DURATION };
		cursor = cr.query(selectedVideo, cursorCols, null, null, null);
		Log.i(TAG, "getVideoDurationMS(): mCursor is " + (cursor != null) + ", uri = " + selectedVideo);
		if (cursor != null && cursor.moveToFirst()) {
			int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
			Log.i(TAG, "getVideoDurationMS(): duration = " + duration);
			ret = duration;
		}
		if (cursor != null)
			cursor.close();
		return ret * 1000;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are used, except that a cancelled ExpansionFileHandler calls
		// finishAll. Trim marks arrive in milliseconds and become microseconds, so 2000 ms is
		// passed on as 2,000,000 µs.
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "requestCode" + requestCode);
		Log.i(TAG, "resultCode" + resultCode);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Action_onClickIcon:
				addMedia(data, Action_onClickIcon);
				break;
			case Action_onAdd:
				addMedia(data, Action_onAdd);
				break;
			case Action_onTrim:
				long msIn = data.getIntExtra(VideoTrim.KEY_TIME_MARK_IN, 0);
				long msOut = data.getIntExtra(VideoTrim.KEY_TIME_MARK_OUT, 0);
				Log.d(TAG, ">>> TRIM: " + msIn + " " + msOut);
				onTrimVideo(mSingleSelectedItem, msIn * 1000, msOut * 1000);
				break;
			}
		} else if (resultCode == RESULT_CANCELED && requestCode == Action_onExpansionFile) {
			int errorCode = data.getIntExtra(ExpansionFileHandler.KEY_ERROR_CODE, 0);
			Log.d(TAG, String.format("Action_onDownload Error: %d", errorCode));
			finishAll();
		}
	}

	public void addMedia(Intent data, int type) {
		// Starts one add round: it clears the storage-full flag and the reject count, shows the
		// progress dialog and validates the returned URI in RunAddMedia.
		mHasStorageFullDialog = false;
		mLoadingDialog.show();
		mCountReject = 0;
		mNewAddIconSize = 1;
		new RunAddMedia(type, data.getData()).execute();
	}

	/**
	 * The thumbnail of a project without a theme: the first item alone, a photo or the video's
	 * frame at the clip's offset, in 16:9. It is written where GenerateThumb writes.
	 */
	private void GenerateFirstMediaThumb(String filePath, int fileType) {
		Bitmap bitmap;
		int orientationDegree = 0;
		if (fileType == SourceType.SOURCE_TYPE_VIDEO) {
			bitmap = CLMediaStore.getThumbVideoAtTime(this, filePath, mProjectList.getVideoClipOffset(mCurrentProjectIndex, 0));
		} else {
			bitmap = CLMediaStore.getThumbImage(this, CLMediaStore.getImageData(this, filePath).id, filePath);
			// Only photos carry a rotation; video frames are used as they are.
			orientationDegree = CLMediaStore.getImageOrientationDegree(filePath);
		}
		if (bitmap == null) {
			// A missing thumbnail is replaced by the broken-image bitmap so that a file is still
			// written.
			bitmap = CLMediaStore.getDefaultBrokenImage(this);
		}
		Bitmap thumbnail = createThumbnail(bitmap, orientationDegree, 16.0 / 9);
		bitmap.recycle();
		// Thumbnail info is recorded only when the JPEG was written.
		if (saveBitmapToJpg(THUMB_IMAGE + mProjectList.getName(mCurrentProjectIndex) + ".jpg", thumbnail)) {
			SaveThumbnailInfo();
		}
		thumbnail.recycle();
	}

	public void GenerateThumb(String mediapath, int filetype) {
		// Renders a themed snapshot of the first clip through ThumbnailSnapshot for the current
		// project and theme, writes it as the project JPEG and records the thumbnail info.
		// mGenThumbSuccess becomes true only if every step returns; an exception leaves it false
		// and reaches the caller.
		mGenThumbSuccess = false;
		long start = System.currentTimeMillis();
		Log.i(TAG, "GenerateThumb");
		Log.i(TAG, "GenerateThumb getApplication");
		ProjectList projectList = (ProjectList) getApplication();
		Log.i(TAG, "GenerateThumb ThumbnailBmp");
		int nCurPrjIdx = projectList.getCurrentProjectIndex();
		int themeId = projectList.getThemeId(nCurPrjIdx);

		ThumbnailSnapshot thumbnailSnapshot = new ThumbnailSnapshot(this, projectList, themeId, nCurPrjIdx, mediapath, filetype);

		/**************************** Save image thumbnail ************************/

		Log.i(TAG, "GenerateThumb saveBitmapToJpg");
		saveBitmapToJpg(THUMB_IMAGE + projectList.getName(mCurrentProjectIndex) + ".jpg", thumbnailSnapshot.getBitmap());
		Log.i(TAG, "GenerateThumb SaveThumbnailInfo");
		SaveThumbnailInfo();
		thumbnailSnapshot.recycle();
		mGenThumbSuccess = true;
		long end = System.currentTimeMillis() - start;
		Log.i(TAG, "GenerateThumb End - Time: " + end);
	}

	private boolean saveBitmapToJpg(String OutputFilePath, Bitmap bitmap) {
		// Any failed write raises the storage-full dialog with code 5.
		boolean isSaved = isSaveBitmapToJpgSuccess(OutputFilePath, bitmap);
		if (!isSaved) {
			onStorageFull(5);
		}
		return isSaved;
	}

	public boolean isSaveBitmapToJpgSuccess(String OutputFilePath, Bitmap bitmap) {
		// Writes a quality-100 JPEG only when at least 1 MiB (1,048,576 bytes) of internal storage
		// is free; with less, it returns false without touching the file. Any Throwable is logged
		// and gives false, and the stream is closed in finally even when compress fails.
		boolean ret = false;
		long minLimitFreeSpace = 1 * 1024 * 1024;
		try {
			long SDFreeSpace = Utility.getInternalStorageFreeSpaceSizeByte();
			if (SDFreeSpace >= minLimitFreeSpace) {
				File f = new File(OutputFilePath);
				f.createNewFile();

				// write the bytes in file
				FileOutputStream fOut = new FileOutputStream(f);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

					Log.i(TAG, "saveBitmapToJpg: size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
					fOut.flush();
				} finally {
					fOut.close();
				}
				ret = true;
			}
		} catch (Throwable t) {
			Log.e(TAG, "saveBitmapToJpg: Cannot save bitmap to " + OutputFilePath);
		}
		return ret;
	}
	
	private boolean checkProjectHealth() {
		// Checks in order and stops at the first failure: an empty list fails with no dialog,
		// missing or broken files reset the project through onMediaFileMissing, and a timeline
		// over 30 minutes shows a confirm dialog whose Proceed button still starts ThemePicker.
		// Returns true only when every check passes.
		boolean res = true;

		if (mMediaItems.isEmpty()) {
			res = false;
		} else if (!Utility.isAllInputFileExist((ProjectList) getApplication())) {
			onMediaFileMissing();
			res = false;
		} else if (ErrorCaseCheckUtility.HasBrokenFile(mProjectList)) {
			onMediaFileMissing();
			res = false;
		} else if (Utility.getProjectTimeLine(getBaseContext(),	mProjectList, mCurrentProjectIndex).prjDuraitonUS > MAX_PRODUCTION_DURATION_US) {
			mCurDialog = new AlertDialog.Builder(this).setTitle(R.string.video_length_exceeded_title)
							.setMessage(R.string.video_length_exceeded)
							.setPositiveButton(R.string.proceed,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											selectTheme();
										}
									}).setNegativeButton(R.string.Cancel, null).show();
			res = false;
		}
		return res;
	}

	private void CheckProjectTimeLine(int mediaNum, int add, int reject, int calledBy) {
		/*** SAVE memory data to projectList **/
		if (!mHasStorageFullDialog) {
			boolean isSaved = saveProject();
			if (!isSaved) {
				mHasStorageFullDialog = true;
				return;
			}
		}

		if (mInsertIndex == 1) {
			ThumbnailChecker();
		} else if (mProjectList.getThemeId(mCurrentProjectIndex) >= 0 && mMediaItems.size() > 0) {
			notifyCreateThumbThread();
		} else if (mMediaItems.size() > 0) {
			GenerateFirstMediaThumb(mProjectList.getVideoClipPath(mCurrentProjectIndex, 0), mProjectList.getVideoClipSourceMediaType(mCurrentProjectIndex, 0));
		}
	}

	private void EndOfLoading() {
		// Dismisses the dialog shown by loadCurrentProject or addMedia.
		mLoadingDialog.dismiss();
	}

	/******** Create Thumbnails Thread *************/
	private void _initThumbnailThread() {
		// The handler is made inside onLooperPrepared so that it is bound to the new thread's
		// looper; notifyCreateThumbThread must not run before then, because the handler is null
		// until that point.
		mCreateThumbThread = new HandlerThread("MediaPickerBackground") {
			@Override
			protected void onLooperPrepared() {
				super.onLooperPrepared();
				mCreateThumbHandler = new BackgroundHandler(getLooper());
			}
		};
		mCreateThumbThread.start();
	}

	private void createThumbnails() {
		// Runs on the thumbnail thread. It records empty thumbnail info for a broken first file,
		// builds the first-media thumbnail when the theme id is negative, and builds a themed
		// thumbnail otherwise. Any Throwable also falls back to empty thumbnail info, so the
		// project still records a thumbnail state.
		try {
			mFirstMediaPath = mProjectList.getVideoClipPath(mCurrentProjectIndex, 0);
			mThemeID = mProjectList.getThemeId(mCurrentProjectIndex);
			mTitle = mProjectList.getTitle(mCurrentProjectIndex);
			if (ErrorCaseCheckUtility.isBrokenImage(
					mProjectList.getVideoClipPath(mCurrentProjectIndex, 0),
					mProjectList.getVideoClipSourceMediaType(mCurrentProjectIndex, 0))) {
					SaveThumbnailInfo("", "", mProjectList.getThemeId(mCurrentProjectIndex), getMovieTitle());
			} else {
				if (mProjectList.getThemeId(mCurrentProjectIndex) < 0) {// No
																		// theme
																		// selected
					GenerateFirstMediaThumb(mProjectList.getVideoClipPath(mCurrentProjectIndex, 0), mProjectList.getVideoClipSourceMediaType(mCurrentProjectIndex, 0));
				} else {
					GenerateThumb(mProjectList.getVideoClipPath(mCurrentProjectIndex, 0), mProjectList.getVideoClipSourceMediaType(mCurrentProjectIndex, 0));
					if (mGenThumbSuccess) {
						SaveThumbnailInfo(THUMB_IMAGE + mProjectList.getName(mCurrentProjectIndex) + ".jpg", mFirstMediaPath, mThemeID, mTitle);
					} else {
						Log.e(TAG, "GenerateThumb FAIL! Get first media thumb!");
						if (mProjectList.getVideoClipCount(mCurrentProjectIndex) > 0) {
							GenerateFirstMediaThumb(mProjectList.getVideoClipPath(mCurrentProjectIndex, 0), mProjectList.getVideoClipSourceMediaType(mCurrentProjectIndex, 0));
						} else {
							SaveThumbnailInfo("", "", mProjectList.getThemeId(mCurrentProjectIndex), getMovieTitle());
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "thumbnail thread", t);
			SaveThumbnailInfo("", "", mProjectList.getThemeId(mCurrentProjectIndex), getMovieTitle());
		}
	}

	@SuppressLint("HandlerLeak")
	private class BackgroundHandler extends Handler {
		BackgroundHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CREATE_THUMBNAILS:
				createThumbnails();
				break;
			}
		}
	}

	private void notifyCreateThumbThread() {
		// Queues one thumbnail build; repeated calls queue repeated builds, which the single
		// thread runs one after another.
		mCreateThumbHandler.sendEmptyMessage(MSG_CREATE_THUMBNAILS);
	}

	private void ThumbnailChecker() {
		// Rebuilds the thumbnail only when item 0 is the single selection and items exist, and
		// records empty info when the list is empty; in every other case nothing changes.
		Log.i(TAG, "ThumbnailChecker() start");
		if (mSingleSelectedItem == 0 && mMediaItems.size() > 0) {
			if (mProjectList.getThemeId(mCurrentProjectIndex) >= 0) {
				notifyCreateThumbThread();
			} else {
				GenerateFirstMediaThumb(mProjectList.getVideoClipPath(mCurrentProjectIndex, 0), mProjectList.getVideoClipSourceMediaType(mCurrentProjectIndex, 0));
			}
		} else if (mMediaItems.size() == 0) {
			SaveThumbnailInfo("", "", mProjectList.getThemeId(mCurrentProjectIndex), getMovieTitle());
		}
	}

	private void SaveThumbnailInfo() {
		// Records the standard thumbnail path together with the clip 0 path, theme id and title it
		// was made from, all read fresh from ProjectList.
		String firstMediaPath = mProjectList.getVideoClipPath(mCurrentProjectIndex, 0);
		int themeID = mProjectList.getThemeId(mCurrentProjectIndex);
		String title = mProjectList.getTitle(mCurrentProjectIndex);
		saveProjectThumbnailPath(THUMB_IMAGE + mProjectList.getName(mCurrentProjectIndex) + ".jpg");
		mProjectList.setThumbnailSrcClip(mCurrentProjectIndex, firstMediaPath);
		mProjectList.setThumbnailSrcThemeId(mCurrentProjectIndex, themeID);
		mProjectList.setThumbnailSrcTitle(mCurrentProjectIndex, title);
	}

	private void SaveThumbnailInfo(String outputThumbPath, String firstMediaPath, int themeID, String title) {
		// Stores the given values as they are; callers pass empty strings when no thumbnail file
		// was made.
		saveProjectThumbnailPath(outputThumbPath);
		mProjectList.setThumbnailSrcClip(mCurrentProjectIndex, firstMediaPath);
		mProjectList.setThumbnailSrcThemeId(mCurrentProjectIndex, themeID);
		mProjectList.setThumbnailSrcTitle(mCurrentProjectIndex, title);
		Log.i(TAG, "@@@ SaveThumbnailInfo() firstMediaPath: " + firstMediaPath);
		Log.i(TAG, "@@@ SaveThumbnailInfo() themeID: " + themeID);
		Log.i(TAG, "@@@ SaveThumbnailInfo() title: " + title);
	}

	private boolean clear() {
		// Recycles every thumbnail, empties the list and returns true; a null or empty list
		// returns false and leaves the views alone. It does not save, so callers that need the
		// project changed call saveProject.
		if (mMediaItems != null && !mMediaItems.isEmpty()) {
			for (MediaItem item : mMediaItems) {
				if (item.mImage != null) {
					item.mImage.recycle();
				}
			}
			clearMediaItems();
			onMediaItemsChanged();
			return true;
		}
		return false;
	}

	private void updateThumbnail(MediaItem item) {
		// Replaces the item's thumbnail with the 16:9 frame at its trim offset; at offset 0 the
		// old thumbnail stays. The grabbed frame is recycled in finally even if scaling throws.
		if (item.mOffset > 0) {
			Bitmap bitmap = CLMediaStore.getThumbVideoAtTime(this, item.mPath, item.mOffset);
			try {
				Bitmap thumbnail = createThumbnail(bitmap, 0, 16.0 / 9);
				if (item.mImage != null) {
					item.mImage.recycle();
				}
				item.mImage = thumbnail;
			} finally {
				bitmap.recycle();
			}
		}
	}

	private void onMediaItemsChanged() {
		// Enables Next and Reset only when there are items, shows the empty-state view when there
		// are none, and recomputes the free slots.
		mAdapter.notifyDataSetChanged();
		boolean isEmpty = mMediaItems.isEmpty();
		setViewEnabled(mBtnNext, !isEmpty);
		setViewEnabled(mBtnReset, !isEmpty);
		mNoContentLayout.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
		mRemainingSlots = MAX_SOURCE_ITEMS - mMediaItems.size();
	}

	private void onTrimVideo(int trimmedVideoIndex, long markIn, long markOut) {
		// Takes microsecond marks; the offset becomes markIn and the duration markOut − markIn, so
		// 2,000,000 and 5,000,000 give an offset of 2 s and a duration of 3 s. A markIn after
		// markOut is ignored, and equal marks give a zero duration.
		if (markIn <= markOut) {
			MediaItem item = mMediaItems.get(trimmedVideoIndex);
			item.mOffset = markIn;
			item.mDuration = (markOut - markIn);
			updateThumbnail(item);
			mAdapter.notifyDataSetChanged();
			saveProject();
		}
	}

	private void launchTrimer(String path, int msIn, int msOut) {
		Intent intent = new Intent();
		// Passes the current marks in milliseconds; the result returns to onActivityResult under
		// Action_onTrim.
		intent.setClassName(getPackageName(), this.getClass().getPackage().getName() + ".VideoTrim");
		intent.putExtra(VideoTrim.KEY_FILE_PATH, path);
		intent.putExtra(VideoTrim.KEY_TIME_MARK_IN, msIn);
		intent.putExtra(VideoTrim.KEY_TIME_MARK_OUT, msOut);
		startActivityForResult(intent, Action_onTrim);
	}

	private void launchExpansionFileHandler() {
		Intent intent = new Intent();
		// The result returns under Action_onExpansionFile, where a cancel ends the app.
		intent.setClassName(getPackageName(), this.getClass().getPackage().getName() + ".ExpansionFileHandler");
		startActivityForResult(intent, Action_onExpansionFile);
	}

	/**
	 * Validates one picked URI off the UI thread and builds its thumbnail. On rejection
	 * doInBackground returns null after storing an error title and text, which onPostExecute
	 * shows; on success onPostExecute fills in path, duration and type.
	 */
	private class RunAddMedia extends AsyncTask<Void, Void, MediaItem> {
		CharSequence mErrorTitle;
		CharSequence mErrorText;
		Uri targetUri;
		int type;

		public RunAddMedia(int action, Uri data) {
			this.type = action;
			this.targetUri = data;
		}

		@Override
		protected MediaItem doInBackground(Void... params) {
			Bitmap bmpTmp = null;
			// Photos switch to 4:3 below; videos keep 16:9.
			double aspectRatio = 16.0 / 9;
			int orientationDegree = 0;

			try {
				if (CLMediaStore.isImage(MediaPicker.this, targetUri)) {
					try {
						// Image checks in order: a readable nonzero size, a JPEG, PNG or BMP type,
						// then file size and pixel count; the first failure stops with its own
						// message.
						ImageFormatChecker checker = new ImageFormatChecker(MediaPicker.this, targetUri);
						if (checker.getWidth() <= 0 || checker.getHeight() <= 0) {
							alertUnsupportedFile(R.string.unsupported_source_title, R.string.broken_image_file);
							return null;
						}

						if (!checker.isPassed(new ImageFormatChecker.Filter()
								.allowType("image/jpeg", "image/png", "image/bmp", "image/x-bmp", "image/x-ms-bmp"))) {
							alertUnsupportedFile(R.string.unsupported_source_title, R.string.unsupported_source_image_format);
							return null;
						}
						if (!checker.isPassed(new ImageFormatChecker.Filter().maxFileSize(MAX_IMAGE_FILE_SIZE_MB * 1024 * 1024).maxResolution(MAX_IMAGE_RESOLUTION_MP * 1000 * 1000))) {
							alertUnsupportedFile(getString(R.string.unsupported_source_title), getString(R.string.image_too_big, MAX_IMAGE_FILE_SIZE_MB, MAX_IMAGE_RESOLUTION_MP));
							return null;
						}
					} catch (Throwable t) {
						Log.e(TAG, "Cannot create ImageFormatChecker.", t);
						alertUnsupportedFile(R.string.unsupported_source_title, R.string.broken_image_file);
						return null;
					}
					
					CLMediaStore.CLMediaData mediaData = CLMediaStore.getImageData(MediaPicker.this, targetUri);
					bmpTmp = CLMediaStore.getThumbImage(MediaPicker.this, mediaData.id, getRealPathFromURI(targetUri));
					// The photo's media duration is kept and copied into the item in
					// onPostExecute.
					mDuration = mediaData.duration;
					orientationDegree = CLMediaStore.getImageOrientationDegree(getRealPathFromURI(targetUri));
					aspectRatio = 4.0 / 3;
				} else if (CLMediaStore.isVideo(MediaPicker.this, targetUri)) {
					try {
						// Video checks in order: MP4 or 3GPP with AVC video and AAC audio, then
						// size, the duration range and a largest side of 1920 pixels. The duration
						// is read first, before any check can return.
						VideoFormatChecker checker = new VideoFormatChecker(MediaPicker.this, targetUri);
						mDuration = checker.getDurationUS();

						if (!checker.isPassed(new VideoFormatChecker.Filter().allowContainer("video/mp4", "video/3gpp").allowVideoCodec("video/avc")
								.allowAudioCodec("audio/mp4a-latm"))) {
							alertUnsupportedFile(R.string.unsupported_source_title, R.string.unsupported_source_video_format);
							return null;
						}
						if (!checker.isPassed(new VideoFormatChecker.Filter().maxFileSize(MAX_VIDEO_FILE_SIZE_MB * 1024 * 1024))) {
							alertUnsupportedFile(getString(R.string.unsupported_source_title), getString(R.string.video_too_big, MAX_VIDEO_FILE_SIZE_MB));
							return null;
						}
						if (!checker.isPassed(new VideoFormatChecker.Filter().minDuration(MIN_VIDEO_DURATION * US_PER_SECOND))) {
							alertUnsupportedFile(getString(R.string.unsupported_source_title), getString(R.string.video_too_short, MIN_VIDEO_DURATION));
							return null;
						}
						if (!checker.isPassed(new VideoFormatChecker.Filter().maxDuration(MAX_VIDEO_DURATION * US_PER_SECOND))) {
							// The message gives minutes: 7200 / 60 = 120.
							alertUnsupportedFile(getString(R.string.unsupported_source_title), getString(R.string.video_too_long, MAX_VIDEO_DURATION / 60));
							return null;
						}
						if (!checker.isPassed(new VideoFormatChecker.Filter().maxSideLength(MAX_SIDE_LENGTH))) {
							alertUnsupportedFile(R.string.unsupported_source_title, R.string.unsupported_source_video_format);
							return null;
						}
					} catch (Throwable t) {
						Log.e(TAG, "Cannot create VideoFormatChecker.", t);
						alertUnsupportedFile(R.string.unsupported_source_title, R.string.broken_video_file);
						return null;
					}

					CLMediaStore.CLMediaData mediaData = CLMediaStore.getVideoData(MediaPicker.this, targetUri);
					bmpTmp = CLMediaStore.getThumbVideo(MediaPicker.this, mediaData.id, getRealPathFromURI(targetUri));
				} else {
					// A file that is neither image nor video gets the video-format message.
					alertUnsupportedFile(R.string.unsupported_source_title, R.string.unsupported_source_video_format);
					return null;
				}
			} catch (Exception e) {
				// An exception after the thumbnail was fetched does not reject the file; the item
				// is built from that thumbnail below.
				Log.d(TAG, "", e);
				// Without its thumbnail the file cannot be shown, so it is rejected.
				if (bmpTmp == null) {
					alertUnsupportedFile(R.string.unsupported_source_title, CLMediaStore.isImage(MediaPicker.this, targetUri) ? R.string.broken_image_file : R.string.broken_video_file);
					return null;
				}
			}

			MediaItem item = new MediaItem();
			// The thumbnail is made here in the background, and the picked bitmap is recycled
			// right after.
			item.mImage = createThumbnail(bmpTmp, orientationDegree, aspectRatio);
			bmpTmp.recycle();
			return item;
		}

		private void alertUnsupportedFile(CharSequence title, CharSequence text) {
			mErrorTitle = title;
			mErrorText = text;
		}

		private void alertUnsupportedFile(int title, int text) {
			mErrorTitle = getString(title);
			mErrorText = getString(text);
		}

		@Override
		protected void onPostExecute(MediaItem item) {
			EndOfLoading();
			if (item == null) {
				mCurDialog = new AlertDialog.Builder(MediaPicker.this).setTitle(mErrorTitle).setMessage(mErrorText).setPositiveButton(R.string.OK, null).show();
				mCountReject++;
			} else {
				String path = getRealPathFromURI(targetUri);
				if (type == Action_onAdd) {
					mMediaItems.add(item);
				} else {
					++mInsertIndex;
				}
				item.mPath = path != null ? path : "";
				item.mOffset = 0;
				item.mDuration = mDuration;
				item.mType = Utility.getSourceMediaType(path);
				onMediaItemsChanged();
				mTopLayout.invalidate();
				CheckProjectTimeLine(mMediaItems.size() - 1, mNewAddIconSize, mCountReject, CheckTimeLine_Add);
			}
		}
	}

	private class RunLoading extends AsyncTask<Void, Void, Void> {
		// Built off the UI thread; the shown list takes them in onPostExecute.
		private final List<MediaItem> mLoadedItems = new ArrayList<MediaItem>();

		@Override
		protected Void doInBackground(Void... params) {
			mProjectList = (ProjectList) getApplication();
			mCurrentProjectIndex = mProjectList.getCurrentProjectIndex();
			for (int i = 0; i < mProjectList.getVideoClipCount(mCurrentProjectIndex); i++) {
				Log.i(TAG, "Media number: " + i);
				MediaItem item = new MediaItem();
				mLoadedItems.add(item);

				item.mPath = mProjectList.getVideoClipPath(mCurrentProjectIndex, i);
				int sourceType = mProjectList.getVideoClipSourceMediaType(mCurrentProjectIndex, i);
				// An invalid type means none was stored, so it is derived from the path.
				if (sourceType == SourceType.SOURCE_TYPE_INVALID) {
					sourceType = Utility.getSourceMediaType(item.mPath);
				}
				item.mType = sourceType;
				item.mOffset = mProjectList.getVideoClipOffset(mCurrentProjectIndex, i);
				item.mDuration = mProjectList.getVideoClipDuration(mCurrentProjectIndex, i);
				long libDuration = 0;
				if (item.mType == SourceType.SOURCE_TYPE_VIDEO) {
					libDuration = _addVideo(item);
					if (libDuration <= 0) {
						try {
							MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
							metaDataRetriever.setDataSource(mProjectList.getVideoClipPath(mCurrentProjectIndex, i));
							libDuration = Integer.valueOf(metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000l;
							Log.i(TAG, "loadVideoPath new duration: " + libDuration);
							metaDataRetriever.release();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					libDuration = _addImage(item);
				}
				if (item.mDuration == 0) {
					if (libDuration <= 0)
						libDuration = 0;
					item.mDuration = libDuration;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mMediaItems.addAll(mLoadedItems);
			onMediaItemsChanged();
			saveProject();
			EndOfLoading();
		}

		/**
		 * Builds the thumbnail and recycles the source bitmap, which this method now owns.
		 */
		private void _addToList(MediaItem item, Bitmap bm, int orientationDegree, double ratio) {
			item.mImage = createThumbnail(bm, orientationDegree, ratio);
			bm.recycle();
		}

		/**
		 * Uses the frame at the trim offset when there is one and the media thumbnail otherwise,
		 * always in 16:9; it returns the MediaStore duration.
		 */
		private long _addVideo(MediaItem item) {
			CLMediaStore.CLMediaData mediaData = CLMediaStore.getVideoData(MediaPicker.this, item.mPath);
			Bitmap bitmap;
			if (item.mOffset > 0) {
				bitmap = CLMediaStore.getThumbVideoAtTime(MediaPicker.this, item.mPath, item.mOffset);
			} else {
				bitmap = CLMediaStore.getThumbVideo(MediaPicker.this, mediaData.id, item.mPath);
			}
			_addToList(item, bitmap, 0, 16.0 / 9);
			return mediaData.duration;
		}

		private long _addImage(MediaItem item) {
			// Photos use 4:3 and their stored orientation.
			CLMediaStore.CLMediaData mediaData = CLMediaStore.getImageData(MediaPicker.this, item.mPath);
			Bitmap bitmap = CLMediaStore.getThumbImage(MediaPicker.this, mediaData.id, item.mPath);
			// In our design, images are always shown.
			if (bitmap == null) {
				bitmap = CLMediaStore.getDefaultBrokenImage(MediaPicker.this);
			}

			int orientationDegree = CLMediaStore.getImageOrientationDegree(item.mPath);
			_addToList(item, bitmap, orientationDegree, 4.0 / 3);
			return mediaData.duration;
		}
	}

	public static void DirtyCallback() {
	}

	/**
	 * One clip entry; offset and duration are in microseconds, and mark-out is offset plus
	 * duration.
	 */
	private static class MediaItem {
		Bitmap mImage;
		String mPath;
		boolean mSelected;
		long mOffset;
		long mDuration;
		int mType;

		long getMarkInTimeInUS() {
			return mOffset;
		}

		long getMarkOutTimeInUS() {
			return mOffset + mDuration;
		}

		/**
		 * The millisecond forms divide by 1000 and truncate: an offset of 1,500,000 with a
		 * duration of 3,000,000 gives 1500 and 4500.
		 */
		int getMarkInTimeInMS() {
			return (int) (getMarkInTimeInUS() / 1000);
		}

		int getMarkOutTimeInMS() {
			return (int) (getMarkOutTimeInUS() / 1000);
		}
	}

	/**
	 * Serves mMediaItems to the list, toggles selection on click and moves items on drag.
	 */
	private class MediaItemsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, HorizontalListView.OnReorderListener {

		@Override
		public int getCount() {
			return mMediaItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mMediaItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.source_item, mContentView, false);
			}

			MediaItem item = mMediaItems.get(position);

			// Show the image
			ImageView imageView = (ImageView) convertView.findViewById(R.id.thumbnail);
			imageView.setImageBitmap(item.mImage);

			// Adjust layout width to keep aspect ratio
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			final int width = item.mType == SourceType.SOURCE_TYPE_VIDEO ? (lp.height * 16 / 9) : (lp.height * 4 / 3);
			if (lp.width != width) {
				lp.width = width;
				imageView.requestLayout();
			}

			// Update selection marker
			View selectionMarker = convertView.findViewById(R.id.selection_marker);
			selectionMarker.setVisibility(item.mSelected ? View.VISIBLE : View.INVISIBLE);

			// Update dragging appearance
			setItemDragging(convertView, position == mDraggedItem);

			convertView.setTag(position);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MediaItem item = mMediaItems.get(position);
			if (item.mSelected) {
				item.mSelected = false;
				setSelectedItems(mSelectedItems - 1);
			} else {
				item.mSelected = true;
				setSelectedItems(mSelectedItems + 1);
			}
			View selectionMarker = view.findViewById(R.id.selection_marker);
			selectionMarker.setVisibility(item.mSelected ? View.VISIBLE : View.INVISIBLE);
		}

		@Override
		public void onReorderStart(View vfg, int position, View vbg) {
			mDraggedItem = position;
			setItemDragging(vbg, true);
		}

		@Override
		public void onReorderTo(View vfg, int fromPosition, int toPosition, View vbg) {
			stopReordering(vbg);

			if (fromPosition != toPosition) {
				MediaItem item = mMediaItems.get(fromPosition);
				mMediaItems.remove(fromPosition);
				mMediaItems.add(toPosition, item);
				reorderMedia(fromPosition, toPosition);
				// The single selection follows its item.
				onSelectionChanged();
				notifyDataSetChanged();
			}
		}

		private void setItemDragging(View vbg, boolean dragging) {
			// A dragged row shows its highlight marker at 60% opacity; otherwise the marker is
			// hidden and opacity is full.
			View dragState = vbg.findViewById(R.id.highlight_marker);
			if (dragging) {
				dragState.setVisibility(View.VISIBLE);
				vbg.setAlpha(0.6f);
			} else {
				dragState.setVisibility(View.INVISIBLE);
				vbg.setAlpha(1.0f);
			}
		}

		private void stopReordering(View vbg) {
			// Clears the drag position so that rebound rows lose the highlight.
			mDraggedItem = -1;
			setItemDragging(vbg, false);
		}
	}
}
