/*
 * Builds one thumbnail bitmap for a project by reading a theme's list of thumbnail layers and
 * drawing each layer onto a single canvas. The constructor runs three steps in order. First,
 * _parseTheme loads the media thumbnail and queues each layer through the _add helpers. Second,
 * _generateCanvas sizes the result from the background image. Third, _drawBitmap paints the queued
 * layers in queue order, so later layers cover earlier ones. getBitmap hands out the result, and
 * recycle frees it together with every queued bitmap.
 */
package com.torletro.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.torletro.PowerDirectorMobile.PreviewPage;
import com.torletro.projectlist.ProjectList;

import java.io.InputStream;
import java.util.ArrayList;

public class ThumbnailSnapshot {
    protected final static String TAG = "ThumbnailSnapshot";
    protected String mMediaPath = "";
    protected int    mType = -1; // 1 = Image, 0 = Video
    protected Activity mContext = null;
    protected Canvas    mCanvas = null;
    protected Bitmap    mResult = null;
    /**
     * Parallel lists: mArrBitmap at index i is drawn with mArrMatrix at index i, in queue order.
     * _addBitmap appends to both together, and _drawBitmap refuses to draw if their sizes differ.
     */
    protected ArrayList<Bitmap> mArrBitmap = null;
    protected ArrayList<Matrix> mArrMatrix = null;
    /**
     * Frame bitmap picked by _addTrackFrame and later queued by _addTrack. _addTrack replaces it
     * with a scaled copy, so a Frame entry must come before the Track entry in the theme list.
     */
    protected Bitmap mFrameBitmap = null;
    protected float[] mFramePos = null;
    protected float[] mFrameSize = null;
    /**
     * Output size, taken from the decoded background image. While it stays 0, no canvas is made
     * and getBitmap returns null.
     */
    protected int    mWidth = 0;
    protected int    mHeight = 0;
    protected ProjectList mProjectList     = null;
    protected int    mThemeIdx             = -1;
    protected int    mProjectIdx           = -1;
    /**
     * The call order matters. _parseTheme sets mWidth and mHeight, which _generateCanvas needs,
     * and it fills the lists that _drawBitmap reads.
     */
    public ThumbnailSnapshot(Activity context, ProjectList projectlist, int themeIdx, int projectIdx, String mediapath, int type) {
        Log.d(TAG, "ThumbnailSnapshot: Construction");
        mContext = context;
        mThemeIdx = themeIdx;
        mProjectIdx = projectIdx;
        mProjectList = projectlist;
        mMediaPath = mediapath;
        mType = type;
        mArrBitmap = new ArrayList<Bitmap>();
        mArrMatrix = new ArrayList<Matrix>();
        _parseTheme();
        _generateCanvas();
        _drawBitmap();
    }
    
    protected void _generateCanvas() {
        if(mWidth > 0 && mHeight > 0) {
            // RGB_565 has no alpha channel, so the finished thumbnail is always opaque.
            mResult = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
            mCanvas = new Canvas(mResult);
        }
        else
            Log.e(TAG, "Cannot _generateCanvas. Check size");
    }
    
    protected void _drawBitmap() {
        if(mCanvas == null)
            Log.e(TAG, "Canvas not created");
        else
        if(mArrBitmap.size() != mArrMatrix.size())
            Log.e(TAG, "Bitmap size != Matrix size");
        else {
            // Fills the canvas with opaque black first, so any area no layer covers comes out
            // black.
            mCanvas.drawColor(0xFF000000);
            Paint p = new Paint();
            p.setAntiAlias(true);           
            for (int i=0; i < mArrBitmap.size(); i++) {
                mCanvas.drawBitmap(mArrBitmap.get(i), mArrMatrix.get(i), p);
            }
        }
    }
    
    public Bitmap getBitmap() {
        return mResult;
    }
    
    /**
     * Recycles the result and every queued bitmap. Afterwards, a bitmap already returned by
     * getBitmap can no longer be drawn.
     */
    public void recycle() {
            mResult.recycle();
            for (int i=0; i < mArrBitmap.size(); i++) {
                mArrBitmap.get(i).recycle();
            }
            mArrBitmap.clear();
            mArrMatrix.clear();
    }
    
    protected void _addBitmap(Bitmap bitmap, Matrix matrix){
        if(bitmap == null)
            Log.e(TAG, "bitmap == null");
        else {
            mArrBitmap.add(bitmap);
            // A null matrix becomes the identity, which draws the bitmap at its own pixel size
            // from the canvas origin.
            if(matrix == null) {
                matrix = new Matrix();
            }
            mArrMatrix.add(matrix);
        }
    }
    
    /**
     * Builds a matrix that maps four source corners onto the four destination points in pos. When
     * pos is null, the matrix stays null and the bitmap is drawn unscaled at the origin.
     */
    protected void _addBitmap(Bitmap bitmap, float[] src, float[] pos) {
        Matrix mat = null;
        // A missing bitmap gets no matrix; _addBitmap logs it and adds nothing.
        if(pos != null && bitmap != null) {
            mat = new Matrix();
            // By default the source corners are the whole bitmap, listed as top-left, top-right,
            // bottom-right, bottom-left. pos must list the destination corners in that same order.
            if(src == null)
                src = new float[] {0, 0,
                                   bitmap.getWidth(), 0,
                                   bitmap.getWidth(), bitmap.getHeight(),
                                   0, bitmap.getHeight()};
            // src.length / 2 gives the point count: four points for eight values. Four point pairs
            // allow a perspective mapping, so the destination can be any quadrilateral.
            mat.setPolyToPoly(src, 0, pos, 0, src.length / 2);
        }
        
        _addBitmap(bitmap, mat);
    }    
    
    /**
     * Any exception while opening or decoding is swallowed and treated like a null decode. A
     * decoded background sets the output size, so if several Background entries decode, the last
     * one's size wins.
     */
    protected void _addBackground(boolean isAsset, String filePath) {
        Bitmap thememask = null;
        try {
            if(isAsset) {
                InputStream istr = mContext.getAssets().open(filePath);
                thememask = BitmapFactory.decodeStream(istr);
                istr.close();
            }
            else
                thememask = BitmapFactory.decodeFile(filePath);
        } catch (Throwable e) {
        }

        if(thememask == null)
            Log.e(TAG, "Cannot get background image. Stop making thumbnail.");
        else {
            Log.d(TAG, "size: "+thememask.getWidth() + "x" + thememask.getHeight());
            mWidth = thememask.getWidth();
            mHeight = thememask.getHeight();
            _addBitmap(thememask, null);
        }
    }

    protected void _addTitle(String filePath, float[] pos) {
        // The title is rendered to a PNG at filePath and then read back from storage, not from
        // assets.
        boolean bSuccess = Utility.createTitlePng(mContext, mProjectList, mProjectIdx, filePath);
        if(!bSuccess)
            Log.e(TAG, "Utility.createTitlePng failed");
        else
            _addImage(false, filePath, pos);
    }

    protected void _addImage(boolean isAsset, String filePath, float[] pos) {			
        Bitmap bmp = null;
        try {
            if(isAsset) {
                InputStream istr = mContext.getAssets().open(filePath);
                bmp = BitmapFactory.decodeStream(istr);
                istr.close();
            }
            else
                bmp = BitmapFactory.decodeFile(filePath);
        } catch (Throwable e) {
            // Only a thrown exception ends here. A decode that just returns null goes on to
            // _addBitmap, which logs it and queues nothing.
            Log.e(TAG, "Cannot decode image: "+filePath);
            return;
        }

        _addBitmap(bmp, null, pos);
    }
    
    /**
     * Loads every image in the asset folder and keeps the one whose aspect ratio is closest to the
     * track's. For example, a 640x480 track has aspect 1.333; a 1.5 frame differs by 0.167 and a
     * 1.25 frame by 0.083, so the 1.25 frame is kept. Nothing is queued here, because _addTrack
     * queues the frame later using the pos and size stored in mFramePos and mFrameSize.
     */
    protected void _addTrackFrame(int trackWidth, int trackHeight, boolean isAsset, String folderPath, float[] pos, float[] size) {
        if(trackWidth > 0 && trackHeight > 0) {
            mFramePos = pos;
            mFrameSize = size;
            int correctFrameIdx = 0;
            float trackAspect = (float)trackWidth / (float)trackHeight;
            
            try {
                int curf = 0;
                float lastAspectDiff = 0;
                ArrayList<Bitmap> bmp = new ArrayList<Bitmap>();
                String[] allimgs = mContext.getAssets().list(folderPath);
                for(curf = 0; curf < allimgs.length; curf++) {
                    String filename = folderPath + "/" + allimgs[curf];
                    InputStream istr = mContext.getAssets().open(filename);
                    Bitmap curbmp = BitmapFactory.decodeStream(istr);
                    istr.close();
                    bmp.add(curbmp);	
                    
                    float curAspect = (float)curbmp.getWidth() / (float)curbmp.getHeight();
                    float curAspectDiff = Math.abs(curAspect - trackAspect);
                    // The closest aspect so far wins; on a tie the earlier file stays.
                    if(curf == 0 || curAspectDiff < lastAspectDiff) {
                        correctFrameIdx = bmp.size() - 1;
                        lastAspectDiff = curAspectDiff;
                    }
                }
                
                // Release other unused frame bitmap
                int b = 0;
                // Only the chosen frame is kept; every other decoded frame is recycled straight
                // away.
                for(b = 0; b < bmp.size(); b++) {
                    if(b == correctFrameIdx)
                        mFrameBitmap = bmp.get(b);
                    else
                        bmp.get(b).recycle();
                }
            }
            catch(Throwable e) {	
                // On any error, mFrameBitmap keeps its previous value, which is null unless an
                // earlier Frame entry set it.
                Log.e(TAG, "_addTrackFrame: Error when loading track frame: "+e.getMessage());
            }
        }
        else
            Log.e(TAG, "_addTrackFrame: Track size is wrong");
    }
    
    /**
     * Rotates the track and then widens its source rectangle so its aspect matches sizeW:sizeH,
     * which fits the track without stretching. For example, a 400x300 track into a 200x100 slot
     * gives aspectX 0.5 and aspectY 0.333. Then correctWSize is 600 and offsetx is 100, so the
     * source spans -100 to 500 by 0 to 300 (2:1), and the track sits centred with empty margins on
     * both sides.
     */
    protected void _addTrack(Bitmap trackBmp, float sizeW, float sizeH, float[] pos, int orientation) {
        if(trackBmp == null)
            Log.e(TAG, "_addTrack: trackBmp == null");
        else {
            Matrix mat = new Matrix();
            mat.preTranslate(trackBmp.getWidth()/2, trackBmp.getHeight()/2);
            mat.setRotate(orientation);
            mat.postTranslate(trackBmp.getWidth()*-1/2, trackBmp.getHeight()*-1/2);
            // createBitmap sizes the result to the rotated bounds, so a 90 or 270 degree rotation
            // swaps width and height. The caller's track bitmap is recycled right after.
            Bitmap bmpOri = Bitmap.createBitmap(trackBmp, 
                    0, 0, trackBmp.getWidth(), trackBmp.getHeight(),
                    mat, true);
            trackBmp.recycle();
            
            int trackWidth = bmpOri.getWidth();
            int trackHeight = bmpOri.getHeight();
            float offsetx = 0;
            float offsety = 0;
            float aspectX = sizeW / (float)trackWidth;
            float aspectY = sizeH / (float)trackHeight;
            if(aspectX != aspectY) {				
                if(aspectX > aspectY) {
                    float correctWSize = sizeW * (float)trackHeight / sizeH;
                    offsetx = (correctWSize - (float)trackWidth) / 2.0f;
                }
                else {
                    float correctHSize = sizeH * (float)trackWidth / sizeW;
                    offsety = (correctHSize - (float)trackHeight) / 2.0f;
                }
            }

            float left = -1.0f * offsetx; float right = (float)trackWidth + offsetx;
            float top = -1.0f * offsety; float bottom = (float)trackHeight + offsety;
            float[] src =  new float[] {left, top,
                                        right, top,
                                        right, bottom,
                                        left, bottom};
            
            if(mFrameBitmap != null) {
                // With no size given for the frame, its slot is 30 units wider and taller than the
                // track slot.
                if(mFrameSize == null)
                    mFrameSize = new float[] {sizeW+30, sizeH+30};
                
                // Resize frame
                float sizeOffsetW = Math.abs(sizeW - mFrameSize[0]);
                float sizeOffsetH = Math.abs(sizeH - mFrameSize[1]);
                // Dividing by the slot-to-pixel ratios turns the size difference into track
                // pixels. With slot 200x100 and frame size 230x130, this gives 30/0.5 = 60 and
                // 30/0.333 = 90.
                sizeOffsetW /= aspectX;
                sizeOffsetH /= aspectY;
                sizeOffsetW = (sizeOffsetW > sizeOffsetH)? sizeOffsetW : sizeOffsetH; //choose large one
                int newSizeW = (int) (trackWidth + sizeOffsetW);
                // Both dimensions grow by the same larger offset, so in the example a 400x300
                // track gets a 490x390 frame.
                int newSizeH = (int) (trackHeight + sizeOffsetW);
                Bitmap resizeFrameBitmap = Bitmap.createScaledBitmap(mFrameBitmap, newSizeW, newSizeH, true);
                mFrameBitmap.recycle();
                mFrameBitmap = resizeFrameBitmap;
                
                // Frame source uses the same trim offsets as the track
                float fleft = -1.0f * offsetx; float fright = (float)mFrameBitmap.getWidth() + offsetx;
                float ftop = -1.0f * offsety; float fbottom = (float)mFrameBitmap.getHeight() + offsety;
                float[] framesrc =  new float[] {fleft, ftop,
                                                 fright, ftop,
                                                 fright, fbottom,
                                                 fleft, fbottom};
                
                // The frame is queued before the track, so the track is drawn on top of it.
                _addBitmap(mFrameBitmap, framesrc, mFramePos);
            }
            _addBitmap(bmpOri, src, pos);
        }
    }
    
    /**
     * Splits str on the splitChar regex and parses each piece as an integer. Empty pieces become
     * 0, so "10,20,,40" gives {10, 20, 0, 40}. String.split drops trailing empty pieces, and an
     * empty str returns null. A decimal piece such as "1.5" throws NumberFormatException.
     */
    protected float[] _parseSeqFloat(String str, String splitChar) {
        float[] ret = null;
        if(str.length() > 0) {
            String[] arr = str.split(splitChar);
            ret = new float[arr.length];
            for(int j=0; j < arr.length; j++)
                ret[j] = arr[j] != null && arr[j].length() > 0 ? Integer.parseInt(arr[j]) : 0.0f;
        }
        return ret;
    }
    
    /**
     * Each theme entry holds a type, an asset flag, a file path, a position list and a size list,
     * in that order. Position and size are parsed from comma-separated integers.
     */
    protected void _parseTheme() {
        ThemeLoader themeLoader = null;
        try {
            themeLoader = new ThemeLoader(Utility.getThemeXML(mContext, mThemeIdx));
        }
        catch (Throwable t) {
            // A theme that fails to load queues nothing, so no size is set and no canvas is made.
            Log.e(TAG, "ThemeLoader error: " + t.getMessage());
            return;
        }
        
        Bitmap trackBmp = null;
        // A video type reads a video thumbnail; any other value reads an image thumbnail.
        if (mType == SourceType.SOURCE_TYPE_VIDEO) {
            trackBmp = CLMediaStore.getThumbVideo(mContext,
                                CLMediaStore.getVideoData(mContext, mMediaPath).id, mMediaPath);
        } 
        else {
            trackBmp = CLMediaStore.getThumbImage(mContext,
                        CLMediaStore.getImageData(mContext, mMediaPath).id, mMediaPath);
        }

        if (trackBmp == null)
            Log.e(TAG, "Cannot GetMediaThumb");
        else {			
            // The orientation is read from the media path and applied when the Track entry is
            // drawn.
            int orientation = CLMediaStore.getImageOrientationDegree(mMediaPath);
            ArrayList<String[]> getThemeBitmap = themeLoader.getThumbnailBitmap();
            for (int i = 0; i < getThemeBitmap.size(); i++)
            {
                String[] currThemeBitmap = getThemeBitmap.get(i);
                String stype = currThemeBitmap[0];
                boolean isAsset = Boolean.parseBoolean(currThemeBitmap[1]);
                String filePath = currThemeBitmap[2];
                float[] pos = _parseSeqFloat(currThemeBitmap[3], ","); // dst
                float[] size = _parseSeqFloat(currThemeBitmap[4], ",");
                // Any type other than Background, Title, Track or Frame is drawn as a plain image
                // at pos.
                if(stype.compareTo("Background") == 0) {
                    Log.d(TAG, "Background: " + filePath);
                    _addBackground(isAsset, filePath);
                }
                else
                if(stype.compareTo("Title") == 0) {
                    Log.d(TAG, "Title");
                    // The entry's file path is not used here; the title always goes to
                    // PreviewPage.TITLE_IMAGE.
                    _addTitle(PreviewPage.TITLE_IMAGE, pos);
                }
                else
                if(stype.compareTo("Track") == 0) {
                    Log.d(TAG, "Track");
                    // The Track entry needs a size list with at least two values: slot width, then
                    // slot height.
                    _addTrack(trackBmp, size[0], size[1], pos, orientation);
                }
                else
                if(stype.compareTo("Frame") == 0) {
                    if (trackBmp != null) {
                        Log.d(TAG, "Frame: " + filePath);
                        _addTrackFrame(trackBmp.getWidth(), trackBmp.getHeight(), isAsset, filePath, pos, size);
                    } 
                }
                else {
                    Log.d(TAG, "Image: " + filePath);
                    _addImage(isAsset, filePath, pos);
                }
            }	
        }
    }
}
