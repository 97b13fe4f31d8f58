/*
 * Shows a scrollable grid of theme tiles built from the folders under themepicker/themes, lets the
 * user pick one, and animates the picked tile by cycling the PNG frames in that theme's
 * png_sequence folder. onCreate counts the themes whose theme XML can be found; when at least one
 * exists it builds the grid in _initLayout and marks the selection in _resetFocused, which also
 * loads that theme's frame list. onResume starts a Timer whose AnimTask posts frame changes to the
 * UI thread, caching decoded bitmaps in mBitmapSeq, and onPause cancels it. The chosen theme index
 * is written to the current project on Done, on Next, or when the navigation bar changes stage.
 */
package com.torletro.PowerDirectorMobile;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torletro.PowerDirectorMobile.Navigator.NavigationBar;
import com.torletro.pdr.DRA131008_01.R;
import com.torletro.projectlist.ProjectList;
import com.torletro.utility.ThemeLoader;
import com.torletro.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ThemePicker extends ActivityBase {	
    
    public static final String TAG = "ThemePicker";
    
    /**
     * View IDs are built as base plus theme index: highlight button 100+i, image 1000+i, text
     * 10000+i; _resetFocused, the click handler and AnimTask find views by these sums, so the
     * highlight and image ranges stay apart only while there are fewer than 900 themes.
     */
    public static final int IMAGE_ID_BEGIN = 1000;
    public static final int TEXT_ID_BEGIN = 10000;

    public static final int BUTTONHIGHLIGHT_ID_BEGIN = 100;


    public static final String ASSET_IMAGE_PATH   = "themepicker";
    public static final String ASSET_THEME_PATH   = ASSET_IMAGE_PATH + "/themes";

    public static final String ASSET_PNG_SEQUENCE_NAME = "png_sequence";
    
    /**
     * Static, so the selection outlives this activity instance; while miLastSelectedButtonID is
     * still -1, onCreate seeds both fields with the first existing theme.
     */
    protected static int miLastSelectedButtonID = -1;
    protected static int miSelectedButtonID = -1;
    /**
     * Index into mAnimFileSeq of the next frame to show; static, so onCreate and _resetFocused
     * reset it to 0.
     */
    protected static int mAnimCurFile = 0;

    private RelativeLayout mTopLayout = null;
    protected TableLayout mLayout = null;
    
	protected String[] mArrThemeName = null;   
    
    /**
     * With fewer than 4 per row, each row also gets a fixed 33 px top and bottom padding.
     */
    protected int miButtonCountEachRow = 4;
    
    protected int miButtonCount = 0;
    
    protected int miTextSize = 20;
	
	protected Drawable mDrawBorder = null;
	protected Drawable mDrawBorderFocused = null;

	protected Timer mAnimTimer = null;
	protected int mAnimTimerRate = 100; // ms
	protected String mAnimCurFolderPath = null;
	protected String[] mAnimFileSeq = null;
	/**
	 * One frame cache per placed tile, in placement order: slot 0 is the thumbnail decoded during
	 * layout, and AnimTask appends later frames as it first decodes them.
	 */
	protected ArrayList<ArrayList<Bitmap>> mBitmapSeq = null;
	
	protected AnimTask mAnimTimerTask = null;
	
	/**
	 * Looks for Theme/<defaultThemePath[id]> in the assets first and, if opening throws
	 * IOException, falls back to the same path under the theme root folder; returns false only
	 * when neither is found. The id indexes defaultThemePath by position in the themes asset list,
	 * so both lists must be in the same order.
	 */
	private boolean themeExists(int themeID) {
		boolean ret = true;
		try {
			InputStream themeXML = this.getApplicationContext().getAssets().open(
					"Theme/" + ThemeLoader.defaultThemePath[themeID]);
			if (themeXML == null) {
				//in case open file doesn't throw exception
				throw new RuntimeException("caught below");
			}
			// The stream is opened only to prove the asset exists, so it is closed at once.
			themeXML.close();
		} catch (IOException e) {
			File f = new File(Utility.getThemeRootFolder()
					+ ThemeLoader.defaultThemePath[themeID]);
			if (!f.exists()) {
				ret = false;
			} 
		}
		return ret;
	}
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate");
		
		mAnimCurFile = 0;
		miButtonCount = 0;
		mBitmapSeq = new ArrayList<ArrayList<Bitmap>>();

		try {
			// The order of this listing fixes each theme's index, which is used for view IDs, the
			// saved theme ID and the frame paths.
			mArrThemeName = getAssets().list(ASSET_THEME_PATH);

			for (int i = 0; i < mArrThemeName.length; i++) {
				if (!themeExists(i)) {
					continue;
				}
				if (miLastSelectedButtonID < 0) {
					miSelectedButtonID = i;
					miLastSelectedButtonID = i;
				}
				Log.i(TAG,mArrThemeName[i]);
				miButtonCount++;
			}
            
        } catch (IOException e) {
        	Log.e(TAG,e.getMessage());
        }				
		Log.i(TAG,"Button Count: " + Integer.toString(miButtonCount));
		
		// With no existing theme, no content view is set and onResume starts no timer, so the
		// screen stays empty.
		if(miButtonCount > 0)
		{
	        setContentView(R.layout.view_style);
	        mTopLayout = (RelativeLayout)findViewById(R.id.view_style);
	        
	        _initLayout();
	        _resetFocused();
			Utility.sendCommandToTouchSimulationService((ProjectList)getApplication(), "Style", "SELECT_CONTENT");
		}
	}

    @Override
    protected void onPause() {
		super.onPause();
		Log.i(TAG,"onPause");
		// The frames stop cycling while the screen is hidden.
		if (mAnimTimer != null) {
			mAnimTimer.cancel();
			mAnimTimer = null;
		}
	}

	@Override
    protected void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");
		if (miButtonCount > 0) {
			// A fresh Timer is needed on each resume because a cancelled java.util.Timer cannot
			// schedule again; the first tick comes after 100 ms, then every 100 ms.
			mAnimTimer = new Timer();
			mAnimTimerTask = new AnimTask();
			mAnimTimer.schedule(mAnimTimerTask, mAnimTimerRate, mAnimTimerRate);
		}
	}
    
	@Override
	protected void onDestroy()
	{
		Log.i(TAG,"onDestroy");
		// Recycling frees the decoded frames' pixel memory; mBitmapSeq is then set to null, which
		// AnimTask checks before touching it, in case a posted tick still runs.
		for (ArrayList<Bitmap> cur : mBitmapSeq) {
			for (Bitmap bmp : cur) {
				bmp.recycle();
			}
			cur.clear();
		}
		mBitmapSeq.clear();
		mBitmapSeq = null;
		getResources().flushLayoutCache();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG,"onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.theme_picker_action_bar, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i(TAG,"onPrepareOptionsMenu");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.cancel_theme:
			_doCancel();
			break;
		case R.id.done:
			_doDone();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

    protected String _getPNGSequencePath(int themeID) {
    	// For example, a theme folder named X gives "themepicker/themes/X/png_sequence".
    	return ASSET_THEME_PATH + "/" + mArrThemeName[themeID] + "/" + ASSET_PNG_SEQUENCE_NAME;
    }
	
    protected void _initLayout()
    { 	
    	Log.i(TAG,"_loadLayout");

		// Initialize attribute
		NavigationBar navigationBar = new NavigationBar(this, mTopLayout.findViewById(R.id.navigation_bar_wrap));
		// Register OnStageChagnedListener.
		navigationBar.setOnStageChagnedListener(new NavigationBar.OnStageChagnedListener() {
			@Override
			public void onStageChanged(NavigationBar.NavigationStage stage) {
				switch (stage) {
					case Source:
						_doDone();
						break;
					case Preview:
						_doNext();
						break;
				}
			}
		});
		
    	Button btnPrevious = (Button)findViewById(R.id.btn_prev);
    	btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	Button btnNext = (Button)findViewById(R.id.btn_next);
    	btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_doNext();
			}
		});

        mLayout = new TableLayout(this);

        ProjectList projectList = (ProjectList)getApplication();
        // A stored non-negative theme ID for the current project overrides the static selection,
        // so reopening the screen shows the project's own theme.
        int nThemeID = projectList.getThemeId(projectList.getCurrentProjectIndex());
        if(nThemeID >= 0)
        {
			miSelectedButtonID = nThemeID;
        }
        
        AssetManager assetMgrForMainThread = getAssets();
        Resources res = getResources();

		try {
			float scale = getResources().getDisplayMetrics().density;

			// calculate how many rows I need
			double frownum = (double) miButtonCount / miButtonCountEachRow;
			if(Math.ceil(frownum) > 0.0)
			{
				frownum = Math.ceil(frownum);
			}
			else
			{
				frownum = 1.0f;
			}
			
        	// curID walks every asset index, including missing themes, while count only tracks
        	// placed tiles, so the loop stops after miButtonCount tiles however many themes are
        	// skipped.
        	int curID = 0;
        	// Counts the themes placed so far, across all rows.
        	int count = 0;
        	int r = 0;
        	int c = 0;
        	
			for (r = 0; r < frownum; r++) {
				TableRow tablerow = new TableRow(this);
				tablerow.setGravity(Gravity.CENTER_HORIZONTAL);
				tablerow.setBackgroundColor(Color.TRANSPARENT);
				if(r == 0)
					tablerow.setPadding(0, 
							(int) (res.getInteger(R.integer.themepicker_firstrow_padding_top)*scale), 
							0, 0);
				else
					tablerow.setPadding(0, 
							(int) (res.getInteger(R.integer.themepicker_row_padding_top)*scale), 
							0, 0);
				
				c = 0;
				// count only advances for themes that exist
				for (; count < miButtonCount; c++, curID++) {
					// Breaking here skips the loop's increment, so the next row resumes at the
					// same curID.
					if (c >= miButtonCountEachRow) {
						break;
					}
					if (!themeExists(curID)) {
						// Undoes the c++ of the loop update, so a missing theme takes no column;
						// for example, with theme 2 missing, a row of 4 gets themes 0, 1, 3 and 4.
						c--;
						continue;
					}
					count++;

					RelativeLayout eachButton = new RelativeLayout(this);

					String curPath =  _getPNGSequencePath(curID);
					String [] allimgs = getAssets().list(curPath);
					// The first file in the frame folder serves as the tile's still image until it
					// is selected.
					InputStream istr = assetMgrForMainThread.open(curPath + "/" + allimgs[0]);

					Bitmap bMap = BitmapFactory.decodeStream(istr);
					

					// Sizes are integer resources in dp scaled by density; for example, width 100,
					// extra 10 and density 2 give sizeW 200 and parentW 220, so offsetW 20 puts
					// the image at a left margin of 10, centred in the frame.
					int sizeW = (int)(res.getInteger(R.integer.themepicker_item_width)*scale); 
					int sizeH = (int)(res.getInteger(R.integer.themepicker_item_height)*scale); 
					int parentW = sizeW + 
							(int)(res.getInteger(R.integer.themepicker_item_width_extra)*scale);
					int parentH = sizeH + 
							(int)(res.getInteger(R.integer.themepicker_item_height_extra)*scale);
					int offsetW = parentW-sizeW;
					int offsetH = parentH-sizeH;
					int posX = 0;
					int posY = 0;

	                ImageButton curhighlight = new ImageButton(this);
					curhighlight.setId(BUTTONHIGHLIGHT_ID_BEGIN + curID);
					Log.i(TAG,"BUTTONHIGHLIGHT_ID_BEGIN+curID: " + BUTTONHIGHLIGHT_ID_BEGIN + curID);
					curhighlight.setBackgroundResource(R.drawable.style_n);
					curhighlight.setPadding(0, 0, 0, 0);
					curhighlight.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (miSelectedButtonID >= 0)
								miLastSelectedButtonID = miSelectedButtonID;

							// The highlight button's ID carries its theme index, so subtracting
							// the base recovers which theme was tapped.
							miSelectedButtonID = v.getId() - BUTTONHIGHLIGHT_ID_BEGIN;
							
							Log.i(TAG,"miSelectedButtonID: " + miSelectedButtonID);
							
							_resetFocused();
							Utility.sendCommandToTouchSimulationService((ProjectList)getApplication(), "Style", "GOTO_NEXT_STEP");
						}
					});

	                ImageView curi = new ImageView(this);
					curi.setId(IMAGE_ID_BEGIN + curID);
					curi.setBackgroundColor(Color.TRANSPARENT);
					posX += (offsetW/2);
					posY += (offsetH/2);

					curi.setImageBitmap(bMap);
					curi.setPadding(0, 0, 0, 0);

					// The image is added before the highlight button, so the button's frame
					// background is drawn over the image and receives the taps.
					eachButton.addView(curi,sizeW,sizeH);
					((RelativeLayout.LayoutParams) curi.getLayoutParams()).setMargins(posX, posY, 0, 0);
					eachButton.addView(curhighlight,parentW,parentH);
					((RelativeLayout.LayoutParams) curhighlight.getLayoutParams()).setMargins(0, 0, 0, 0);

					//---- Put it into Bitmap Sequence Array----//
					mBitmapSeq.add(new ArrayList<Bitmap>());
					// Appended in placement order, so the cache index matches the tile's position
					// among existing themes.
					mBitmapSeq.get(mBitmapSeq.size() - 1).add(bMap);
					istr.close();

					// Setup Text Item
	                TextView curt = new TextView(this);
					curt.setId(TEXT_ID_BEGIN + curID);
					
					// The label is inset 7 dp (rounded) on each side and sits 26 dp above the
					// image's bottom edge: posY becomes offsetH/2 + sizeH - 26 dp.
					posX = (int) (7*scale + 0.5f);
					posY += (sizeH - (int) (26*scale + 0.5f));
					curt.setWidth(parentW - (int) (7*scale + 0.5f)*2);

					// Shows the folder name after its first '.'; for example, "01.Classic" shows
					// "Classic", and a name without a dot is shown whole because indexOf returns
					// -1.
					String displayStr = mArrThemeName[curID].substring(mArrThemeName[curID].indexOf(".") + 1, mArrThemeName[curID].length());
					curt.setText(Utility.getLocalizedStringByString(this, displayStr));
					
					curt.setTextSize(miTextSize);
					curt.setGravity(Gravity.CENTER);
					// A black label background with alpha 0x99 keeps the image partly visible
					// behind the text.
					curt.setBackgroundColor(0x99000000);
					
					eachButton.addView(curt);
	                ((RelativeLayout.LayoutParams) curt.getLayoutParams()).setMargins(posX, posY, 0, 0);


					TableRow.LayoutParams params = new TableRow.LayoutParams();
					params.gravity = Gravity.CENTER;
					tablerow.addView(eachButton,params);
				}

				if (miButtonCountEachRow < 4) {
					tablerow.setPadding(0,33,0,33);
				}
				mLayout.addView(tablerow);
			}
        }
		catch (Throwable t)
		{
			// Any failure while building tiles is only logged; rows already added to mLayout are
			// still attached below.
			Log.e(TAG, "_initLayout", t);
		}
		
     // Layout _init
		mLayout.setStretchAllColumns(true);
		mLayout.setShrinkAllColumns(true);
		mLayout.setBackgroundColor(0);
        ScrollView sv = new ScrollView(this);
        sv.addView(mLayout, ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        ViewGroup contentWrap = (ViewGroup) findViewById(R.id.content_wrap);
        contentWrap.addView(sv, ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);

        navigationBar.setStage();
    }
    
	/**
	 * Resets the previous tile to the normal frame, marks the selected one, and points the
	 * animation at the selected theme's frames from frame 0. It needs the grid built first, as it
	 * finds the buttons by ID.
	 */
	protected void _resetFocused()
	{
		if(miSelectedButtonID >= 0)
		{
			Log.i(TAG,"_resetFocused");
			
			if(miLastSelectedButtonID >= 0) {
				ImageButton lastButton = (ImageButton)findViewById(miLastSelectedButtonID + BUTTONHIGHLIGHT_ID_BEGIN);
				lastButton.setBackgroundResource(R.drawable.style_n);
			}
			
			// set frame highlight
			ImageButton cur = (ImageButton)findViewById(miSelectedButtonID + BUTTONHIGHLIGHT_ID_BEGIN);
			cur.setBackgroundResource(R.drawable.movie_frame_bg_selected);

			// set animation path 
			mAnimCurFolderPath =  _getPNGSequencePath(miSelectedButtonID);
			mAnimCurFile = 0;
			
			try {
				// If listing fails, mAnimFileSeq keeps its earlier value.
				mAnimFileSeq =  getAssets().list(mAnimCurFolderPath);
			}catch(IOException e) {
	        	Log.e(TAG,e.getMessage());
			}
		}
	}

    protected void _doDone() {
        Log.i(TAG,"_doDone");
        _saveThemeID();
        finish();
    }

    protected void _doNext() {
        _saveThemeID();
		Intent intent = new Intent();
		// Starts PreviewPage in this class's package by name without finishing this screen, so
		// going back returns here.
		intent.setClassName(this.getPackageName(), this.getClass().getPackage().getName() + ".PreviewPage");
		this.startActivity(intent);
    }

    protected void _doCancel() {
        Log.i(TAG,"_doCancel");
        finish();
    }
    
    /**
     * run() is called on the Timer's thread, so all view and field work is posted to the UI
     * thread, where clicks also change the selection.
     */
    class AnimTask extends TimerTask {		 
		 @Override
		 public void run() {
			 // post to UIThread
			 runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                	 	 
                	 try
                	 {
                	 	if((mBitmapSeq != null) && (!mBitmapSeq.isEmpty()))
                	 	{ 
                	 		// set new bitmap to the current image
	                		if(mBitmapSeq.size() <= miSelectedButtonID)
		                	{
	                			mBitmapSeq.add(miSelectedButtonID, new ArrayList<Bitmap>());
		                	}
	                		Bitmap cur;
	    		        	// Frames are decoded lazily: when this tile's cache is shorter than
	    		        	// the frame index, the file is decoded and appended; later cycles
	    		        	// reuse the cached bitmap. For example, with only the thumbnail
	    		        	// cached, frame 0 is reused and frame 1 is decoded.
	    		        	if(mBitmapSeq.get(miSelectedButtonID).size() <= mAnimCurFile)
	    					{
	    		       			// get the bitmap and set it
	    		       			InputStream istr = getAssets().open(mAnimCurFolderPath + "/" + mAnimFileSeq[mAnimCurFile]); 
	    		       			
	    		    			cur = BitmapFactory.decodeStream(istr);
	    		       			mBitmapSeq.get(miSelectedButtonID).add(cur);
	    		       			istr.close();
	    					}
	    		        	else
	    		        	{
	    		        		cur = mBitmapSeq.get(miSelectedButtonID).get(mAnimCurFile);
	    		        	}
		        	 		if(cur != null)
		        	 		{
			        	 		ImageView curIcon = (ImageView)findViewById(miSelectedButtonID + IMAGE_ID_BEGIN);	
			        	 		curIcon.setImageBitmap(cur);
		        	 		}
	    				
		    			// increase current index and check if it arrives at its end 
		    			mAnimCurFile++;
		    			// Wraps the frame index; with 12 files, frame 11 is followed by frame 0.
		    			if(mAnimCurFile >= mAnimFileSeq.length)
		    		     	mAnimCurFile = 0;	
	                	}

                	 }
                	 catch (Throwable t)
                	 {
                		 // A failed tick is only logged; the next tick tries again.
                		 Log.e(TAG,t.getMessage());
                	 }
                 }
			 });
		 }
	};

    private void _saveThemeID() {
        ProjectList projectList = (ProjectList)getApplication();
        int prj_index = projectList.getCurrentProjectIndex();
        int theme_index = miSelectedButtonID;
        // Stores the theme's index in the asset theme list, the same index used for view IDs.
        projectList.setThemeId(prj_index, theme_index);
    }
}
