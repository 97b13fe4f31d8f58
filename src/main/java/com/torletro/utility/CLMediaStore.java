package com.torletro.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.pdr.DRA131008_01.R;

import java.io.IOException;

public class CLMediaStore {
    public final static String TAG = "CLMediaStore";

    /**
     * Target bounds for file decoding; larger images are decoded at a reduced sample size.
     */
    protected static final int FETCH_THUMB_WIDTH  = 512;
    protected static final int FETCH_THUMB_HEIGHT = 384;

    /**
     * The default broken image icon.
     * @param context The context
     * @return The broken image icon
     */
    public static Bitmap getDefaultBrokenImage(Context context) {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_warning);
        // The returned icon is marked as having no alpha channel.
        bmp.setHasAlpha(false);
        return bmp;
    }

	/**
	 * The thumbnail image decoded from a file path.
	 * @param filePath The file path
	 * @return The thumbnail image
	 */
	public static Bitmap getThumbImageByDecodeFile(String filePath)
	{
        Bitmap bmp = null;

		try {
            // A null path, an undecodable file or any exception yields null.
            if(filePath == null) {
                bmp = null;
            }
            else {
                // Resize bitmap to fit the specified thumbnail size
                BitmapFactory.Options op = new BitmapFactory.Options();
                // First pass reads only the dimensions, without allocating pixels.
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, op);
                // Example: a 2048x1536 image gives wRatio 4 and hRatio 4, so it is decoded with
                // inSampleSize 4.
                int wRatio = (int)Math.ceil(op.outWidth/(float)FETCH_THUMB_WIDTH);
                int hRatio = (int)Math.ceil(op.outHeight/(float)FETCH_THUMB_HEIGHT);
                //Only downsample when both sides of the image are larger than the thumbnail size.
                if (wRatio > 1 && hRatio > 1) {
                    op.inSampleSize = Math.max(wRatio, hRatio);
                }
                op.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(filePath, op);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bmp;
	}

    public static Bitmap getThumbImage(Activity activity, long id, String filePath) {
        Bitmap thumb = null;
        try {
            // Tries the MINI thumbnail, then MICRO, then decoding the file, and finally the
            // broken-image icon.
            thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if(thumb == null) {
                thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
            if(thumb == null) {
                thumb = getThumbImageByDecodeFile(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(thumb == null) {
            thumb = getDefaultBrokenImage(activity);
        }
        return thumb;
    }

	/**
	 * Get the thumbnail of the video file specified by the database id
	 * @param context The context
	 * @param id The database id. (Used to query the media database)
	 * @return The thumbnail
	 */
	public static Bitmap getThumbVideo(Context context, long id, String filepath)
	{
		Bitmap thumb = null;
		// Catching Throwable also covers errors such as running out of memory while loading the
		// thumbnail.
		try {
			thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                    id, MediaStore.Video.Thumbnails.MINI_KIND, null);
			if(thumb == null) {
			    thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
                        MediaStore.Video.Thumbnails.MICRO_KIND, null);
            }
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if(thumb == null) {
		    thumb = getDefaultBrokenImage(context);
        }
		return thumb;
	}

    /**
     * Get frame at the specified time
     * @param filepath The file path
     * @param timeUs The time
     * @return The frame bitmap
     */
    public static Bitmap getThumbVideoAtTime(Context context, String filepath, long timeUs) {
        MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
        try {
            metaDataRetriever.setDataSource(filepath);
            // timeUs is in microseconds; the finally block still releases the retriever after this
            // return.
            return metaDataRetriever.getFrameAtTime(timeUs);
        } catch (Throwable e) {
            Log.e(TAG, "Cannot get frame bitmap!", e);
        } finally {
            try {
                metaDataRetriever.release();
            } catch (IOException e) {
                Log.e(TAG, "Cannot release the retriever!", e);
            }
        }
        return getDefaultBrokenImage(context);
    }

    /**
     * The wrapper class to wrap the media data, including the duration and the database id
     */
    public static class CLMediaData {
        public long id = 0;
        public long duration = 0;
    };

    /**
     * Check if the image exists and get it's database id
     * @param activity The activity
     * @param filePath The image file path
     * @return The wrapper class
     */
    public static CLMediaData getImageData(Activity activity, String filePath) {
        CLMediaData out = new CLMediaData();
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] selection = new String[]{ filePath };
        String[] projection = new String[]{ BaseColumns._ID };
        try{
            // The managed cursor is tied to the activity's lifecycle. If no row matches, getLong
            // throws, leaving id and duration at 0.
            Cursor cursor = activity.managedQuery(imageUri, projection, MediaStore.Images.Media.DATA + " = ?", selection, null);
            cursor.moveToFirst();
            out.id = cursor.getLong(0);
            // Still images get a fixed duration of 3,000,000 microseconds.
            out.duration = Utility.IMAGE_DURATION_US;
        } catch (Exception e){
            e.printStackTrace();
        }

        return out;
    }

    public static CLMediaData getImageData(Activity activity, Uri uri) {
        CLMediaData out = new CLMediaData();

        String[] projection = new String[] {BaseColumns._ID, MediaStore.Images.Media.DATA};
        try{
            // Only column 0 (the id) is read; a query failure leaves the defaults in place.
            Cursor c = activity.getContentResolver().query(uri, projection, null, null, null);
            c.moveToFirst();
            out.id = c.getLong(0);
            out.duration = Utility.IMAGE_DURATION_US;
            c.close();
        } catch (Exception e){
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Check if the video exists and get it's database id and duration
     * @param context The context
     * @param filePath The video file path
     * @return The wrapper class
     */
    public static CLMediaData getVideoData(Context context, String filePath) {
        String[] selectionArgs = new String[]{ filePath };
        return getVideoData(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + " = ?", selectionArgs);
    }

    public static CLMediaData getVideoData(Context context, Uri uri) {
        return getVideoData(context, uri, null, null);
    }

    private static CLMediaData getVideoData(Context context, Uri uri, String selection, String[] selectionArgs) {
        CLMediaData out = new CLMediaData();

        String[] projection = new String[]{ BaseColumns._ID, MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            cursor.moveToFirst();
            out.id = cursor.getLong(0);
            // The DURATION column is in milliseconds; 4500 ms becomes 4,500,000 microseconds.
            out.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION)) * 1000;
            // A missing or zero duration is read from the media itself, also in milliseconds.
            if(out.duration <= 0) {
                MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
                try {
                    // A lookup by path queries the whole collection, so the found row's item is read.
                    metaDataRetriever.setDataSource(context, selection == null ? uri : ContentUris.withAppendedId(uri, out.id));
                    // A null metadata value makes valueOf throw, which the outer catch logs,
                    // leaving id set and duration 0.
                    out.duration = Integer.valueOf(metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    out.duration = out.duration * 1000;
                } finally {
                    metaDataRetriever.release();
                }
            }
        } catch (Exception e){
            Log.e(TAG, "getVideoData", e);
        } finally {
            // The cursor is closed on every path, including failed reads.
            if(cursor != null)
                cursor.close();
        }

        return out;
    }

    public static boolean isImage(Context context, Uri uri) {
        boolean isImage = false;
        try {
            ContentResolver cR = context.getContentResolver();
            String type = cR.getType(uri);
            // A null MIME type throws and is caught, giving false; "image/jpeg" matches as a
            // substring.
            isImage = type.contains("image");
        } catch (Exception e) {
        }
        return isImage;
    }

    public static boolean isVideo(Context context, Uri uri) {
        boolean isVideo = false;
        try {
            ContentResolver cR = context.getContentResolver();
            String type = cR.getType(uri);
            isVideo = type.contains("video");
        } catch (Exception e) {
        }
        return isVideo;
    }

    /**
     * Try to get the orientation from a still image.
     */
    public static int getImageOrientationDegree(String filePath) {
        int res = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            res = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            Log.e(TAG, "getImageOrientationDegree", e);
        }
        // Only the three pure rotations map to degrees. Flipped or transposed orientations,
        // unreadable files and missing tags give 0.
        switch(res) {
            case ExifInterface.ORIENTATION_ROTATE_90 :
                res = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180 :
                res = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270 :
                res = 270;
                break;
            default:
                res = 0;
                break;
        }
        return res;
    }

    /**
     * Get the database id of the image file specified by the file path
     * @param context The context
     * @param filePath The file path
     * @return The database id
     */
    public static long getImageID( Activity context, String filePath ) {
        // Stays 0 when the path is not in the media database or the query fails.
        long id = 0;
        String selection[] = new String[] { filePath };
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        //Query the database id by the file path
        String imageProjection[] = new String[]{ BaseColumns._ID };
        try{
            Cursor cursor =
                    context.managedQuery(
                            imageUri,
                            imageProjection,
                            MediaStore.Images.Media.DATA + " = ?",
                            selection, null);
            cursor.moveToFirst();
            id = cursor.getLong(0);
        }catch(Exception e){
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Get the image thumbnail file path specified by the database id and the thumbnail kind.
     * @param context The context
     * @param filePath The image file path
     * @param kind The MICRO KIND or the MINI KIND
     * @return The image thumbnail file path
     */
    public static String getImageThumbPathWithKind( Activity context, String filePath, int kind ) {
        // Returns "" when no thumbnail of the given kind is recorded.
        String res = "";
        try {
            Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(),
                    getImageID(context, filePath), kind, null);
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                res = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            if(cursor != null)
                cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Get the image thumbnail file path specified by the file path
     * @param context The context
     * @param filePath The image file path
     * @return The image thumbnail file path
     */
    public static String getImageThumbPath(Activity context, String filePath) {
        String res = "";
        try {
            res = getImageThumbPathWithKind(context, filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            // An empty result means no thumbnail of that kind was found.
            if (res.length() <= 0) {
                //If MINI KIND didn't work, try MICRO KIND.
                res = getImageThumbPathWithKind(context, filePath, MediaStore.Images.Thumbnails.MICRO_KIND);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to the original image path when neither thumbnail kind exists.
        if(res.length() <= 0)
            res = filePath;
        return res;
    }
}
