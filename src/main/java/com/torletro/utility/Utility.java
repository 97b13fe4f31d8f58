/*
 * Static helpers for a project of video and image clips, centred on building a themed timeline.
 * The timeline code loads a theme description from assets or the external theme folder, places
 * each usable clip after the previous one with an intro, cycling transitions and an outro, and
 * works out the project length in microseconds. Media durations and types come from MediaStore
 * queries, with a metadata-retriever fallback for durations. Other helpers pick a non-colliding
 * output file name, create and recursively delete files and folders, report storage space, build
 * alert dialogs, resolve string resources by name, copy a default project template and post
 * delayed commands to a service. No state is kept between calls; project data is read from or
 * written to the ProjectList each method is given or reaches through ProjectList.getAppContext().
 */
package com.torletro.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import com.torletro.PowerDirectorMobile.ActivityBase;
import com.torletro.pdr.DRA131008_01.R;
import com.torletro.projectlist.ProjectList;
import com.torletro.projectlist.ProjectList.ClipElement;
import com.torletro.service.TouchSimulationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Utility {
    private static final String TAG                 = "Utility";
    /**
     * Appended to the external storage path with its trailing slash, so callers can add sub-paths
     * such as "Project/" directly; the theme folder below lies inside this root.
     */
    private static final String APP_ROOT            = "/TorleTro/MovieEditor/";
    private static final String THEME_PATH          = "/TorleTro/MovieEditor/Theme/";

    /**
     * Passed as the type argument of getMediaContentUri to choose between the MediaStore video and
     * image tables.
     */
    public static final int TYPE_VIDEO              = 0;
    public static final int TYPE_IMAGE              = 1;
    public static final long IMAGE_DURATION_US      = 3000000;  // 3000ms x 1000 = 3000000us
    
    /**
     * Returns null only when a theme id is in range but neither the asset nor the external theme
     * file can be opened. An out-of-range id gives a timeline whose clipList is null and whose
     * duration is the plain sum of clip durations. Otherwise every clip with a positive duration
     * gets a ClipElement. Enter type 0 means intro, -1 as leave type means outro, and values
     * 1..transCount pick a theme transition.
     */
    public static ProjectTimeLine getProjectTimeLine(Context context, ProjectList projectList, int indexProject) {
        
        ProjectTimeLine prjTimeline = null;
        
        int themeID = projectList.getThemeId(indexProject);
        // Negative ids and ids past the table of built-in theme paths both mean the project has no
        // theme.
        if (themeID < 0 || themeID >= ThemeLoader.defaultThemePath.length) {
            // no theme
            prjTimeline = new ProjectTimeLine();
            prjTimeline.clipList = null;
            prjTimeline.prjDuraitonUS = queryTotalDurationWithoutTheme(context, projectList, indexProject);
            return prjTimeline;            
        }
        
        ThemeLoader themeLoader = null;
        try {
            Log.d(TAG, "load theme from assets!");
            // Assets are tried first; only an IOException from them leads to the copy under the
            // external theme folder.
            themeLoader = new ThemeLoader(context.getAssets().open("Theme/" + ThemeLoader.defaultThemePath[themeID]));
        } catch (IOException ioException) {
            Log.d(TAG, "load theme from sdcard!");
            // try to load theme from memory card
            String themePath = getThemeRootFolder() + ThemeLoader.defaultThemePath[themeID];            
            File fp = new File(themePath);
            if (fp.exists() == false) {
                Log.w(TAG, "Theme not found: " + themePath);
            }
            else {          
                InputStream is = null;
                try {
                    is = new FileInputStream(themePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                themeLoader = new ThemeLoader(is);
            }
        }
        
        if (themeLoader == null) {
            return null;
        }
        
        // Transitions are numbered 1..transCount and handed out in turn; with transCount 3,
        // successive added clips get (enter, leave) pairs of (0 intro, 1), (1, 2), (2, 3), (3, 1),
        // and so on.
        int transCount = themeLoader.getTransCount();
        
        int clipCount = projectList.getVideoClipCount(indexProject);          
        long clipInThemePosUS = 0;
        ArrayList<ClipElement> clipList = new ArrayList<ClipElement>();
        int nAddedClipCount = 0;
        
        for (int nClip = 0; nClip < clipCount; nClip++) {
            
            // The modulo is taken on the count of clips actually added, so a skipped clip does not
            // advance the transition cycle; a remainder of 0 is mapped to transCount because 0 is
            // reserved for the intro.
            int nEnterTrans = nAddedClipCount % transCount;
            int nLeaveTrans = (nEnterTrans + 1) % transCount;
            if (nEnterTrans == 0) {
                nEnterTrans = transCount;
            }
            if (nLeaveTrans == 0) {
                nLeaveTrans = transCount;
            }
            
            if (nAddedClipCount == 0) {
                nEnterTrans = 0; // first clip in the theme, need intro          
            }
            
            // The outro marker is set only when the last source clip is being added; if that clip
            // is skipped for a bad duration, the previously added clip keeps a transition as its
            // leave type, and the block after the loop repairs that.
            if (nClip == clipCount-1) {
                nLeaveTrans = -1; // last clip in the theme will have outro
            }          

            // Get clip path, in time
            String sVideoPath = projectList.getVideoClipPath(indexProject, nClip);
            
            int clipSourceMediaType = projectList.getVideoClipSourceMediaType(indexProject, nClip);
            
            // query the clip duration
            long clipDurationUS = projectList.getVideoClipDuration(indexProject, nClip);            

            // if the clip is corrupted, skip it      
            if (clipDurationUS <= 0) {
                continue;
            }
            
            // check min duration            
            long minDurationUS = queryMinDurationUSForClip(nEnterTrans, nLeaveTrans, themeLoader);          
            if (minDurationUS > clipDurationUS) {
                clipDurationUS = minDurationUS;
            }
            
            // Only the first placed clip starts at the intro's clip-in time; later clips start
            // where the previous step left clipInThemePosUS.
            if (nAddedClipCount == 0) {
                // first clip in the theme, need intro
                clipInThemePosUS = themeLoader.getIntroClipInTime();
            }
            
            ClipElement clipElement = new ClipElement(
                    nAddedClipCount,                                            // ID
                    sVideoPath,                                                 // Path
                    clipInThemePosUS,                                           // Position
                    projectList.getVideoClipOffset(indexProject, nClip),        // Offset
                    clipDurationUS,                                             // Duration
                    nEnterTrans,                                                // Enter transition type
                    nLeaveTrans,                                                // Leave transition type
                    clipSourceMediaType);                                       // Source media type
            clipList.add(clipElement);
                        
            // Calculate the position of next clip in the theme
            if (nLeaveTrans == -1) {
                clipInThemePosUS += clipDurationUS - themeLoader.getOutroClipOutTime() + themeLoader.getOutroDuration();
            }
            else {
                clipInThemePosUS += clipDurationUS - themeLoader.getTransClipOutTime(nLeaveTrans) + themeLoader.getTransClipInTime(nLeaveTrans);
            }
            nAddedClipCount++;      
        }
        
        prjTimeline = new ProjectTimeLine();
        prjTimeline.clipList = clipList;
        // With no clip left to place, the timeline is empty and lasts 0.
        if (clipList.isEmpty()) {
            return prjTimeline;
        }
        
        // check if the last clip has outro
        ClipElement lastClip = clipList.get(clipList.size()-1);  
        // Reached when the final source clip was skipped; the last placed clip is rebuilt with an
        // outro leave type and a duration recomputed for intro/transition plus outro, keeping its
        // id, path, position and offset.
        if (lastClip.getLeaveTransType() != -1) {
            long clipDurationUS = 0;
            
            // The result of getSourceMediaType is compared with TYPE_VIDEO; on a match the
            // duration is re-read from MediaStore and raised to the minimum, otherwise the clip
            // simply gets the minimum duration.
            if (getSourceMediaType(lastClip.getPath()) == TYPE_VIDEO) {
                clipDurationUS = getVideoDurationUS(context, lastClip.getPath());

                // check min duration
                long minDurationUS = queryMinDurationUSForClip(lastClip.getEnterTransType(), -1, themeLoader);
                if (minDurationUS > clipDurationUS) {
                    clipDurationUS = minDurationUS;
                }
            } else {
				clipDurationUS = queryMinDurationUSForClip(lastClip.getEnterTransType(), -1, themeLoader);
            }

            
            ClipElement newLastClip = new ClipElement(
                    lastClip.getId(),                    
                    lastClip.getPath(),
                    lastClip.getPosition(),              // same position
                    lastClip.getOffset(),
                    clipDurationUS,                      // update duration
                    lastClip.getEnterTransType(),
                    -1,                                  // leave type = -1, outro
                    lastClip.getSourceMediaType()        // source media type
                    );
            
            // ClipElement values are replaced rather than changed in place, so the old last
            // element is swapped out for the rebuilt one.
            clipList.remove(clipList.size()-1);
            clipList.add(newLastClip);
            lastClip = clipList.get(clipList.size()-1);
        }
        
        final long OFFSET_US = 1; // project duration ends 1us before the end of the last clip
        // The project ends where the outro ends: the last clip's end, minus the outro clip-out
        // time, plus the full outro length, minus 1us. For example, position 4000000, duration
        // 3000000, outro clip-out 1000000 and outro 2000000 give 7999999.
        prjTimeline.prjDuraitonUS = lastClip.getPosition() + lastClip.getDuration() - themeLoader.getOutroClipOutTime() + themeLoader.getOutroDuration() - OFFSET_US;
        
        return prjTimeline;
    }
    
    /**
     * Sums only positive clip durations, so clips whose duration could not be read add nothing; a
     * project with no clips gives 0.
     */
    private static long queryTotalDurationWithoutTheme(Context context, ProjectList projectList, int indexProject) {
        
        long duration = 0;
        int clipCount = projectList.getVideoClipCount(indexProject);
        
        for (int idx = 0; idx < clipCount; idx++) {
            // query video duration
            long durationUS = projectList.getVideoClipDuration(indexProject, idx);            
            if (durationUS > 0) {
                duration += durationUS;
            }
        }
        return duration;
    }
    
    /**
     * Returns 0 when there is no theme or when either type is outside -1..transCount. Otherwise it
     * adds the part of the enter effect after the clip comes in to the leave effect's clip-out
     * time. For example, intro length 2000000 with clip-in 500000, plus outro clip-out 1000000,
     * gives 2500000us.
     */
    private static long queryMinDurationUSForClip(int enterType, int leaveType, ThemeLoader theme) {
        
        long durationUS = 0;
        
        if (theme == null) 
        {
            return durationUS;
        }
        
        final int transCount = theme.getTransCount();
        
        if (enterType < -1 || enterType > transCount) {
            // enter type is not in the range
        }
        else if (leaveType < -1 || leaveType > transCount) {
            // leave type is not in the range
        }
        else {
            
            long trans1 = 0;
            long trans2 = 0;
            
            // Enter type 0 is the intro; any other in-range value, including -1, is read as a
            // transition index.
            if (enterType == 0) // enter type : intro
            {
                trans1 = theme.getIntroDuration() - theme.getIntroClipInTime();
            }
            else // enter type : transition
            {
                trans1 = theme.getTransDuration(enterType) - theme.getTransClipInTime(enterType);
            }
            
            if (leaveType == -1) // leave type : outro
            {
                trans2 = theme.getOutroClipOutTime();
            }
            else // leave type : transition
            {
                trans2 = theme.getTransClipOutTime(leaveType);
            }
            
            durationUS = trans1 + trans2;
        }
        
        return durationUS;
    }
    
    /**
     * Looks up the MediaStore row whose DATA column equals the path and reads its DURATION column
     * in milliseconds. If that is not positive, it asks MediaMetadataRetriever. The result is
     * converted to microseconds, so 2500 ms becomes 2500000. A null cursor or an exception from
     * the query returns -1.
     */
    public static long getVideoDurationUS(Context context, String mediaPath) {
        ContentResolver mediaContentResolver = context.getContentResolver();
        final Uri mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        long mediaDurationMS = 0;
        Cursor mediaCursor;
        try {
            String mediaColumn[] = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION };
            String mediaFilter[] = new String[] { mediaPath };
            mediaCursor = mediaContentResolver.query(mediaContentUri, mediaColumn,
                    MediaStore.Video.Media.DATA + " = ?", mediaFilter, null);
            if (mediaCursor == null) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        mediaCursor.moveToNext();
        // Column 1 is DURATION because the projection lists _ID first.
        if (mediaCursor.getColumnCount() >= 2) {
            mediaDurationMS = mediaCursor.getLong(1);
        }    
        mediaCursor.close();
        
        // check again
        if (mediaDurationMS <= 0) {
            // Fallback for files MediaStore has not indexed or reports with no duration; the
            // metadata string is parsed as an int of milliseconds.
            MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
            metaDataRetriever.setDataSource(mediaPath);
            mediaDurationMS = Integer.parseInt(metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            Log.i(TAG, "getVideoDurationUS(): check again, duration MS = " + mediaDurationMS);
            try {
                metaDataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return (mediaDurationMS*1000);
    }
    
    public static String getFileExtension(String path) {
        return getFileExtension(new File(path));
    }
    
    /**
     * Takes the text after the last dot of the file name only, so "clip.tar.mp4" gives "mp4". A
     * name with no dot, or whose only dot is its first character such as ".nomedia", gives "".
     */
    public static String getFileExtension(File file) {
        int dotIndex = file.getName().lastIndexOf('.');
        return dotIndex > 0 ? file.getName().substring(dotIndex + 1) : "";
    }
    
    /**
     * Writes the project title as a PNG using the theme's title image size, text region and font
     * settings. It returns false when the theme cannot be loaded, any size is 0 or the title is
     * empty, and true once TitleGenerator has been called.
     */
    public static boolean createTitlePng(Context context, ProjectList projectList, int indexProject, String outPngPath) {
        
        int themeID = projectList.getThemeId(indexProject);
        ThemeLoader themeLoader = null;
        
        if (themeID >= 0 && themeID < ThemeLoader.defaultThemePath.length)
        {
            InputStream themeXML = getThemeXML(context, themeID);
            if (themeXML != null) {
                themeLoader = new ThemeLoader(themeXML);
            }
        }
        
        if (themeLoader == null) {
            Log.d(TAG, "themeLoader = null");
            return false;
        }
        
        int width  = themeLoader.getTitleImageWidth();
        int height = themeLoader.getTitleImageHeight();
        int textRegionWidth = themeLoader.getTitleImageTextRegionWidth();
        int textRegionHeight = themeLoader.getTitleImageTextRegionHeight();
        
        if (width == 0  || height == 0 || textRegionWidth == 0 || textRegionHeight == 0) {
            Log.d(TAG, "width == 0 || height == 0");
            return false;
        }
        
        String title = projectList.getTitle(indexProject);
        if (title.length() <= 0) {
            Log.d(TAG, "title.length() <= 0");
            return false;
        }
        
        String fontSrc       = themeLoader.getFontSrc();
        int fontSize         = themeLoader.getFontSize();
        String fontColorStr  = themeLoader.getFontColor();
        String fontAlignStr  = themeLoader.getFontAlign();
        
        // Color.parseColor and Paint.Align.valueOf throw IllegalArgumentException on a colour
        // string or an align name they do not recognise; Align needs the exact enum name, such as
        // "CENTER".
        TitleGenerator.createTitlePng(outPngPath, width, height, textRegionWidth, textRegionHeight, title, fontSrc, fontSize, Color.parseColor(fontColorStr), Paint.Align.valueOf(fontAlignStr));
        
        return true;
    }   
    
    /**
     * Finds the file in MediaStore's video table first and then the image table, and maps the MIME
     * type to a SourceType constant by substring: "video" before "png", "jpeg" and "bmp". A file
     * in neither table, or with another MIME type, gives SOURCE_TYPE_INVALID.
     */
    public static int getSourceMediaType(String srcFilePath) {
        // The one-pass do/while lets the catch block break out to the final INVALID return instead
        // of returning from inside the handler.
        do {
            Context context = ProjectList.getAppContext();        
            ContentResolver contentResolver = ProjectList.getAppContext().getContentResolver();
            Uri uri = null;

            int mediaFileType = SourceType.SOURCE_TYPE_INVALID;
            
            // Check video
            try {                
                uri = getMediaContentUri(context, srcFilePath, TYPE_VIDEO);
                if (uri == null) { // Check image
                    uri = getMediaContentUri(context, srcFilePath, TYPE_IMAGE);
                }
                                
                if (uri != null) {
                    // If the type string is null, contains() throws and the catch turns that into
                    // SOURCE_TYPE_INVALID.
                    String typeString = contentResolver.getType(uri);                                 
                    
                    if (typeString.contains("video")) {
                        mediaFileType = SourceType.SOURCE_TYPE_VIDEO;
                    }
                    else if (typeString.contains("png")) {
                        mediaFileType = SourceType.SOURCE_TYPE_IMAGE_PNG;
                    }
                    else if (typeString.contains("jpeg")) {
                        mediaFileType = SourceType.SOURCE_TYPE_IMAGE_JPEG;
                    }
                    else if (typeString.contains("bmp")) {
                        mediaFileType = SourceType.SOURCE_TYPE_IMAGE_BMP;
                    }
                }
            } catch (Exception e) {
                // content resolver query failed
                break;
            }
            
            return mediaFileType;
        } while (false);
        
        return SourceType.SOURCE_TYPE_INVALID;
    }
    
    /**
     * Returns "" when the theme id is out of range or no theme file opens. Otherwise it returns
     * the theme's name resolved as a string resource, or the raw name when no resource of that
     * name exists.
     */
    public static String getThemeName(Context context, ProjectList projectList, int indexProject) {
        
        int themeID = projectList.getThemeId(indexProject);
        ThemeLoader themeLoader = null;
        
        if (themeID >= 0 && themeID < ThemeLoader.defaultThemePath.length)
        {
            InputStream themeXML = getThemeXML(context, themeID);
            if (themeXML != null) {
                themeLoader = new ThemeLoader(themeXML);
            }
        }
        
        String localizedThemeName    = "";
        
        if (themeLoader == null) {                       
            localizedThemeName = "";
        }
        else {
            localizedThemeName = getLocalizedStringByString(context, themeLoader.getThemeName());
        }        
        return localizedThemeName;
    }
    
    /**
     * Shows a dark error dialog; both the OK button and a cancel, such as the back key, dismiss it
     * and finish the given activity.
     */
    public static void createErrorUnsupportDialog(final Activity activity) {
        String appName = activity.getResources().getString(R.string.PowerDirector_Mobile);
        Log.e(TAG, activity.getResources().getString(R.string.Sorry_your_device_is_not_compatible_with,appName));
        AlertDialog alertdialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
        .setTitle(activity.getResources().getString(R.string.Error))
        .setMessage(activity.getResources().getString(R.string.Sorry_your_device_is_not_compatible_with,appName))
        .setPositiveButton(activity.getResources().getString(R.string.OK),
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                    activity.finish();
                }           
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {           
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                activity.finish();                
            }
        })
        .create();
        alertdialog.show();
    }
    
    /* 
     *  Note: the following dialog functions are deprecated.
    */
    
    @Deprecated
    public static Dialog createSimpleDialog(Context context, int title, int Message, int PosBtnName, DialogInterface.OnClickListener PosBtnLisener)
    {
        // Tapping outside does not cancel these dialogs, so they close only through their buttons
        // or items.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);     
        dialog.setMessage(Message);
        dialog.setPositiveButton(PosBtnName, PosBtnLisener);
        Dialog d = dialog.create();
        d.setCanceledOnTouchOutside(false);
        return d;
    }
    
    
    /**
     * Two-button variant built from string resource ids; each id is paired with the listener
     * passed alongside it.
     */
    @Deprecated
    public static Dialog createSimpleDialog(Context context, int title, int Message, int PosBtnName, DialogInterface.OnClickListener PosBtnLisener, int NegBtnName,DialogInterface.OnClickListener NegBtnLisener)
    {
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);     
        dialog.setMessage(Message);
        dialog.setPositiveButton(NegBtnName, NegBtnLisener);
        dialog.setNegativeButton(PosBtnName, PosBtnLisener);
        Dialog d = dialog.create();
        d.setCanceledOnTouchOutside(false);
        return d;
    }
    
    
    @Deprecated
    public static Dialog createMultipleItemsDialog(Context context, int title, String[] items, DialogInterface.OnClickListener OnClickListener)
    {   
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setItems( items, OnClickListener);
        Dialog d = dialog.create();
        d.setCanceledOnTouchOutside(false);
        return d;
    }
    
    
    @Deprecated
    public static Dialog createSingleChoiceItemsDialog(Context context, int title, String[] items, DialogInterface.OnClickListener OnClickListener, int checkedItem, int posBtnName, DialogInterface.OnClickListener posBtnLisener, int negBtnName, DialogInterface.OnClickListener negBtnLisener)
    {   
        // checkedItem is the initially selected row; OnClickListener fires on each row tap,
        // separately from the two button listeners.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setSingleChoiceItems(items, checkedItem, OnClickListener);
        dialog.setPositiveButton(negBtnName, negBtnLisener);
        dialog.setNegativeButton(posBtnName, posBtnLisener);
        Dialog d = dialog.create();
        d.setCanceledOnTouchOutside(false);
        return d;
    }
    
    
    /**
     * Builds "<title>-<date>-<time>.mp4" in the given folder, creating the folder if needed.
     * Characters from the replacement list become '_'. The date suffix "-yyyyMMdd-hhmm" is 14
     * characters and uses a 12-hour clock.
     */
    public static String queryOutputFileName(String srcOutputFolder, String projectTitle, int strMaxLength) 
    {
        File folder = new File(srcOutputFolder);
        if(!folder.exists()){
           folder.mkdirs();
        }
        
        Date date = new Date();      
        
        String sDateTime = "-" + DateFormat.format("yyyyMMdd-hhmm", date.getTime());
        String sFileExtension = ".mp4";
        char[] cReplaceCandidate = { '/', '*', '?', '"', '<', '>', '|', ':', '\\', '€', '¥' , '£' ,'¡' , '¿', '§', '$', '«', '»', '¦' };
        
        for(int i = 0; i < cReplaceCandidate.length; i++) 
        {           
            projectTitle = projectTitle.replace(cReplaceCandidate[i],'_');
        }
        
        String sOutputfileName = projectTitle + sDateTime + sFileExtension;
        // Only the title is shortened, by exactly the excess. For example, a 20-character title
        // gives 20+14+4 = 38 characters; with a maximum of 30, the title is cut to 12 characters.
        if(sOutputfileName.length() > strMaxLength)
        {           
            projectTitle  = projectTitle.substring(0, projectTitle.length() - (sOutputfileName.length() - strMaxLength));

            sOutputfileName = projectTitle + sDateTime + sFileExtension;
        }
        
        Log.i(TAG, "queryOutputFileName() : folder = " + srcOutputFolder);
        Log.i(TAG, "queryOutputFileName() : default name = " + sOutputfileName);
        
        File f = new File(srcOutputFolder, sOutputfileName);
        int fileNumbering = 0;
        // When the name is taken, "-1", "-2", … is inserted before ".mp4" until a free name is
        // found; each longer suffix may trim the title again, and a trim persists for later tries.
        while(f.exists()) 
        {
            fileNumbering ++;
            String sFileNumbering = "-" + String.valueOf(fileNumbering);
            sOutputfileName = projectTitle + sDateTime + sFileNumbering + sFileExtension;
         
            if(sOutputfileName.length() > strMaxLength)
            { 
                projectTitle = projectTitle.substring(0, projectTitle.length() - (sOutputfileName.length() - strMaxLength));
                sOutputfileName = projectTitle + sDateTime + sFileNumbering + sFileExtension;
            }  
            f = new File(srcOutputFolder, sOutputfileName);            
        }

        Log.i(TAG, "queryOutputFileName() : output file name = " + sOutputfileName);
        return sOutputfileName;
    }  
    
    public static String getRootFolder() {      
        return Environment.getExternalStorageDirectory().getAbsolutePath() + APP_ROOT;
    }
    
    public static String getSDCardRootFolder() {        
    	return getRootFolder();
    }
    
    public static String getThemeRootFolder() {        
        return Environment.getExternalStorageDirectory().getAbsolutePath() + THEME_PATH;
    }
    
    /**
     * Returns a content URI of the form "<table uri>/<_ID>" for the first MediaStore row whose
     * DATA column equals filePath. It returns null for a null cursor, no match, a type other than
     * TYPE_VIDEO or TYPE_IMAGE, or any exception, which is swallowed.
     */
    public static Uri getMediaContentUri(Context context, String filePath, int type) {
        
        String[] args = { filePath };
        ContentResolver contentResolver = context.getContentResolver();    
        
        switch (type) {
            case TYPE_VIDEO:
                try {
                    Uri      videoContentUri      = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;                    
                    
                    String[] videoColumn          = { MediaStore.Video.Media._ID };
                    Cursor   videoCursor          = contentResolver.query(videoContentUri, videoColumn,
                                                    MediaStore.Video.Media.DATA + " = ?", args, null);
                    
                    if ( videoCursor == null ) {
                        return null;
                    }
                    else if ( videoCursor.getCount() > 0 ) {
                        
                        videoCursor.moveToFirst();
                        Uri videoResultUri = Uri.parse( videoContentUri.toString() + "/" + videoCursor.getLong(0));
                        videoCursor.close();
                        
                        return videoResultUri;
                    }
                    videoCursor.close();
                }
                catch (Exception e) {
                }
                
                break;
            case TYPE_IMAGE:
                try {
                    Uri      imageContentUri      = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    
                    String[] imageColumn          = { MediaStore.Images.Media._ID };
                    Cursor   imageCursor          = contentResolver.query(imageContentUri, imageColumn,
                                                    MediaStore.Images.Media.DATA + " = ?", args, null);
                    
                    if ( imageCursor == null ) {
                        return null;
                    }
                    else if ( imageCursor.getCount() > 0 ) {
                        
                        imageCursor.moveToFirst();
                        Uri imageResultUri = Uri.parse(imageContentUri.toString() + "/" + imageCursor.getLong(0));
                        imageCursor.close();
                        
                        return imageResultUri;
                    }
                    imageCursor.close();
                }
                catch (Exception e) {
                }
                
                break;
        }
        
        return null;
    }
    
    public static boolean isFileExist(String filePath) {
        boolean bIsFileExist = true;
        
        if (filePath == null || filePath.isEmpty()) {
        	bIsFileExist = true;
        	return bIsFileExist;
        }
        Log.v(TAG, "isFileExist: " + filePath); 
        
        File extStorage = Environment.getExternalStorageDirectory(); 

        Log.v(TAG, "extStorage: " +extStorage); 
        if (Environment.isExternalStorageRemovable()) {
            	if (filePath.contains(extStorage.getPath())) {        
            		bIsFileExist = false;
            	}
            	else {
            		bIsFileExist = true;
            	}
        }
        else {
        	if (filePath.contains(extStorage.getPath())) {
            	bIsFileExist = true;
        	}
        	else {
        		bIsFileExist = false;
        	}
        }
        return bIsFileExist;
    }
    
    /**
     * Only compares the external storage state with MEDIA_MOUNTED; any exception leaves the result
     * false.
     */
    public static boolean isInternalStorageAvailable() {
        boolean bAvailable = false;
        try {
            bAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception e) {}       
        return bAvailable;
    }
    
    public static boolean isSDCardAvailable() {
        boolean bAvailable = false;       
        
        return bAvailable;        
    }
    
    public static boolean hasSDCardSlot() {
        boolean bHasSDCardSlot = false;       
        
        return bHasSDCardSlot;
        
    }
    
    /**
     * Free space, in bytes, of the external storage directory.
     */
    public static long getInternalStorageFreeSpaceSizeByte() {
        String storageDirectoryPath             = null;       
        storageDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        return getFolderSpaceSizeByte(storageDirectoryPath);
    }
    
    /**
     * Multiplies block size by available blocks as long; the cast before the multiply matters
     * because, for example, 4096 × 1,000,000 = 4,096,000,000 would overflow int. It returns 0 when
     * StatFs fails, such as for a missing path.
     */
    public static long getFolderSpaceSizeByte(String folderPath) {
      
        long availableSpace = 0;
   
        try {
            StatFs stat = new StatFs(folderPath);
            
            int blockSize           = stat.getBlockSize();
            int blockAvailabe       = stat.getAvailableBlocks();
                    
            availableSpace = (long) blockSize*blockAvailabe;
        
            
            Log.i(TAG, "getFolderSpaceSizeByte() : bytesAvailable = " + (availableSpace));
        } catch (Exception e) {
        }
        return availableSpace;
    }
    
    /**
     * Same asset-then-external-folder lookup as the timeline code, but it returns the open stream,
     * or null when both fail. themeID must be a valid index into defaultThemePath, which the
     * callers in this class check first. The caller owns the returned stream.
     */
    public static InputStream getThemeXML(Context context, int themeID) {
        InputStream themeXML = null;
        try {
            themeXML = context.getAssets().open("Theme/" + ThemeLoader.defaultThemePath[themeID]);
        } catch (IOException ioException) {
            try {
                themeXML = new FileInputStream(getThemeRootFolder() + ThemeLoader.defaultThemePath[themeID]);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "getThemeXML: cannot open theme with ID: " + themeID);
            }
        }
        return themeXML;
    }
    
    /**
     * An already existing path counts as success; otherwise the result is that of mkdirs(), and
     * any exception gives false.
     */
    public static boolean createFolder(File filePath) {
        boolean bSuccess = false;   
        do {
            try {
                if (filePath.exists())
                {
                    bSuccess = true;
                    break;
                }
                
                bSuccess = filePath.mkdirs();
                
            } catch (Exception e) {
                break;
            }
            
        } while (false);
        
        return bSuccess;
    }

    /**
     * An existing file counts as success; otherwise the parent folders are created first and the
     * file only after they succeed, and any exception gives false.
     */
    public static boolean createFile(File filePath) {
        boolean bSuccess = false;   
        do {
            File parentFolder = null;         
            
            try {
                
                if (filePath.exists()) {
                    bSuccess = true;
                    break;
                }
                
                parentFolder = filePath.getParentFile();
                if ( createFolder(parentFolder) ) {
                    bSuccess = filePath.createNewFile();
                }
                
            } catch (Exception e) {
                break;
            }
            
        } while (false);
        
        return bSuccess;
    }
    
    /**
     * A missing path counts as success. Children are removed depth first, and the labelled break
     * leaves the whole block on the first child that fails to delete, so bSuccess stays false and
     * later children are not tried. A plain file has no listing and is deleted directly.
     */
    public static boolean deleteFolder(File filePath) {
        boolean bSuccess = false;   
        You_can_not_put_break_in_this_area:
        do {
            try {
                // File or directory doesn't exist
                // But we want to delete this
                // Delete operation success
                if (!filePath.exists()) {
                    bSuccess = true;
                    break;
                }
                
                File[] files = filePath.listFiles();
                
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                       
                       if (file.isDirectory()) {
                           
                           if (deleteFolder(file) == true) {
                               continue;
                           } else {
                            break You_can_not_put_break_in_this_area; //Delete failed
                           }                           
                       }
                       if (deleteFile(file) == false) {
                           break You_can_not_put_break_in_this_area; //Delete failed
                       }                   
                   }
                }
                //  After delete all files and subdirectory in this directory,
                //  we need to delete this directory
                bSuccess = filePath.delete();              
                
            } catch (Exception e) {
                break;
            }
            
        } while (false);
        
        return bSuccess;
    }
    
    /**
     * A missing file counts as success; otherwise the result is that of File.delete(), and any
     * exception gives false.
     */
    public static boolean deleteFile(File filePath) {
        boolean bSuccess = false;    
        do {
            try {
                if (!filePath.exists()) {
                    bSuccess = true;
                    break;
                }
                
                bSuccess = filePath.delete();
                
            } catch (Exception e) {
                break;
            }
            
        } while (false);
        
        return bSuccess;
    }
    
    /**
     * Result of getProjectTimeLine: clipList null means no theme was applied, an empty list means
     * a theme but no usable clip, and prjDuraitonUS is in microseconds.
     */
    public static class ProjectTimeLine {
    	
        public ArrayList<ClipElement> clipList      = null;
        public long prjDuraitonUS                   = 0;
    }

    /**
     * Walks the indices from last to first so earlier removals don't shift the clips still to be
     * removed; with [1, 3], clip 3 goes before clip 1. This needs the list in ascending order, and
     * the method always reports true.
     */
    public static boolean removeMissedVideoClips(ProjectList projectList, int projectIndex, ArrayList<Integer> arrClipIndex)
    {
        for (int i = arrClipIndex.size() - 1; i >= 0 ; i--)
        {
            int nClipIndex = arrClipIndex.get(i);
            projectList.removeVideoClip(projectIndex, nClipIndex);
        }
        return true;
    }
    
    /**
     * Same backward removal as for video clips, applied to audio clip indices; it also always
     * returns true.
     */
    public static boolean removeMissedAudioClips(ProjectList projectList, int projectIndex, ArrayList<Integer> audioClipIndexs)
    {
        for (int i = audioClipIndexs.size() - 1; i >= 0 ; i--)
        {
            int audioClipIndex = audioClipIndexs.get(i);
            projectList.removeAudioClip(projectIndex, audioClipIndex);
        }
        return true;
    }

    
    /**
     * Resolves the key as a string resource name in the app's package. An id of 0 (no such
     * resource) or a lookup failure returns the key unchanged, so callers always get printable
     * text.
     */
    public static String getLocalizedStringByString(Context context, String localStringKey) {
        int strID;
        String localizedString = "";
        try{
            strID = context.getResources().getIdentifier(localStringKey, "string", context.getPackageName());
        }catch(Throwable e){
            Log.e(TAG, "Error: getLocalizedStringByString: " + localStringKey + " " + e.getMessage());
            return localStringKey;
        }

        if(strID == 0)
        {
            localizedString = localStringKey;
            Log.e(TAG, "There is no resID of " + localizedString);
        }
        else{
            localizedString = context.getResources().getString(strID);
        }

        return localizedString;
    }
    
    
    /**
     * Copies the bundled default project XML into "Project/<current millis>.xml" under the root
     * folder in 1 KB chunks, then makes it the current project. The stage is cleared before the
     * copy. An IOException at any step returns false.
     */
    public static boolean createProject(ActivityBase srcActivity, ProjectList projectlist) {
        String ASSET_DEFAULT_PROJECT_XML_PATH  = "ProjectPicker/project_xml/default.xml";
        InputStream is = null;
        try {
            is = ProjectList.getAppContext().getAssets().open(ASSET_DEFAULT_PROJECT_XML_PATH);
            projectlist.setStage(null);
            File projectFile = new File(getRootFolder() + "Project/" + System.currentTimeMillis() + ".xml");
            createFile(projectFile);
            OutputStream os = new FileOutputStream(projectFile);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            os.close();
            is.close();
            projectlist.setCurrentProject(projectFile.getAbsolutePath());

        } catch (IOException e) {
            Log.w(TAG, "Cannot create new project!");
            return false;
        }
        return true;
    }
    
    /**
     * Does nothing unless auto-select mode is on. Otherwise a background thread waits two seconds
     * and then starts the service with the stage and command as extras keyed by the package name,
     * so the caller is never blocked.
     */
    public static void sendCommandToTouchSimulationService(ProjectList projectList, final String stage, final String cmd) {
        if( projectList.isAutoSelectModeEnabled ) {
            
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2*1000);
                        Context context = ProjectList.getAppContext();
                        Intent i = new Intent(context, TouchSimulationService.class);
                        i.putExtra(context.getPackageName() + ".STAGE", stage);                                            
                        i.putExtra(context.getPackageName() + ".COMMAND", cmd);
                        context.startService(i);
                    } catch (InterruptedException ignore) {
                        ignore.printStackTrace();
                    }
                }
            }).start();
        }
    }
    
    /**
     * Rounds to whole seconds, then splits into hours, minutes and seconds. For example, 3725400
     * ms rounds to 3725 s, giving 1 hour, 62 % 60 = 2 minutes and 5 seconds, so "01:02:05". Hours
     * are not wrapped; Locale.US keeps the digits ASCII.
     */
    public static String formatTime(int milisecond) {
        
        int secondTotal     = (int)Math.round(milisecond/1000.0);
        int minitTotal      = secondTotal/60;
        int hourTotal       = secondTotal/60/60;
        
        secondTotal         = secondTotal%60;
        minitTotal          = minitTotal%60;
        
        return String.format(Locale.US, "%02d:%02d:%02d", hourTotal, minitTotal, secondTotal);
    }

    /**
     * True only when neither the missing video list nor the missing audio list has an entry.
     */
    public static boolean isAllInputFileExist(ProjectList projectList) {

        ArrayList<Integer> missedVideoClips = ErrorCaseCheckUtility.getMissingVideoFilesIndex(projectList);
        ArrayList<Integer> missedAudioClips = ErrorCaseCheckUtility.getMissingAudioFilesIndex(projectList);

        if (missedVideoClips.size() > 0 || missedAudioClips.size() > 0) {
            return false;
        }
        return true;     
    } 
    
    /**
     * Returns true as soon as any video clip path of the current project contains the URI's path
     * as a substring, which is how clips stored under that mount point are found; with no clips,
     * or no match, it returns false.
     */
    public static boolean isInputFileInMountPoint(ProjectList projectList, Uri uri) {

        int nIndexPrj = projectList.getCurrentProjectIndex();
        int clipCount = projectList.getVideoClipCount(nIndexPrj); 

        // Get clip path, in time
        String sVideoPath = null;
        final String removableMountpoint = uri.getPath();
        for (int nClip = 0; nClip < clipCount; nClip++) {
            sVideoPath = projectList.getVideoClipPath(nIndexPrj, nClip);    
            if (sVideoPath.indexOf(removableMountpoint) != -1) {
                return true;
            }
            Log.v(TAG, sVideoPath + " is exist");
        }
        Log.v(TAG, "All files exist!");
        return false;     
    } 
}
