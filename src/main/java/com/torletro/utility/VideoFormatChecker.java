/*
 * Reads a media item's byte size, duration, frame size, container MIME and the MIME of its first
 * video and first audio track, then tests those values against a set of limits. Each constructor
 * fills the fields in a fixed order: first a MediaStore query (URI form) or the file length (path
 * form), then MediaMetadataRetriever on API 10 and later, then MediaExtractor on API 16 and later,
 * with later steps overwriting or completing earlier ones. Filter gathers the limits through
 * chained setters, and isPassed compares them with the stored fields. Fields are written only
 * during construction, so each checker is a fixed snapshot of one item.
 */
package com.torletro.utility;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The MIME constants are plain strings matched by equality in isPassed, so a Filter only accepts
 * values spelled exactly as the platform reports them; "video/3gpp" serves as both the 3GPP
 * container and the H.263 codec value.
 */
public class VideoFormatChecker {
    public static final String MEDIA_MIMETYPE_CONTAINER_3GPP = "video/3gpp";
    public static final String MEDIA_MIMETYPE_CONTAINER_AVI = "video/avi";
    public static final String MEDIA_MIMETYPE_CONTAINER_MATROSKA = "video/x-matroska";
    public static final String MEDIA_MIMETYPE_CONTAINER_MPEG2TS = "video/mp2ts";
    public static final String MEDIA_MIMETYPE_CONTAINER_MPEG2PS = "video/mp2p";
    public static final String MEDIA_MIMETYPE_CONTAINER_WAV = "audio/wav";
    public static final String MEDIA_MIMETYPE_CONTAINER_OGG = "application/ogg";
    public static final String MEDIA_MIMETYPE_CONTAINER_MPEG4 = "video/mp4";

    public static final String MEDIA_MIMETYPE_VIDEO_VPX = "video/x-vnd.on2.vp8";
    public static final String MEDIA_MIMETYPE_VIDEO_AVC = "video/avc";
    public static final String MEDIA_MIMETYPE_VIDEO_MPEG4 = "video/mp4v-es";
    public static final String MEDIA_MIMETYPE_VIDEO_H263 = "video/3gpp";
    public static final String MEDIA_MIMETYPE_VIDEO_MPEG2 = "video/mpeg2";
    public static final String MEDIA_MIMETYPE_VIDEO_RAW = "video/raw";

    public static final String MEDIA_MIMETYPE_AUDIO_AMR_NB = "audio/3gpp";
    public static final String MEDIA_MIMETYPE_AUDIO_AMR_WB = "audio/amr-wb";
    public static final String MEDIA_MIMETYPE_AUDIO_MPEG = "audio/mpeg";
    public static final String MEDIA_MIMETYPE_AUDIO_MPEG_LAYER_I = "audio/mpeg-L1";
    public static final String MEDIA_MIMETYPE_AUDIO_MPEG_LAYER_II = "audio/mpeg-L2";
    public static final String MEDIA_MIMETYPE_AUDIO_AAC = "audio/mp4a-latm";
    public static final String MEDIA_MIMETYPE_AUDIO_AAC_ADTS = "audio/aac-adts";
    public static final String MEDIA_MIMETYPE_AUDIO_QCELP = "audio/qcelp";
    public static final String MEDIA_MIMETYPE_AUDIO_VORBIS = "audio/vorbis";
    public static final String MEDIA_MIMETYPE_AUDIO_G711_ALAW = "audio/g711-alaw";
    public static final String MEDIA_MIMETYPE_AUDIO_G711_MLAW = "audio/g711-mlaw";
    public static final String MEDIA_MIMETYPE_AUDIO_RAW = "audio/raw";
    public static final String MEDIA_MIMETYPE_AUDIO_FLAC = "audio/flac";

    static final String TAG="VideoFormatChecker";

    /**
     * Each setter stores its value and returns this, so limits chain, e.g. new
     * Filter().maxDuration(60000000L).allowContainer(MEDIA_MIMETYPE_CONTAINER_MPEG4).
     */
    public static class Filter {
        /**
         * Duration limits are in microseconds to match mDurationUS, so a 30-second cap is
         * 30000000; the -1 default, or any negative value, turns a limit off.
         */
        private long maxDuration = -1L;
        private long minDuration = -1L;
        private long maxFileSize = -1L;
        /**
         * An empty set means any container, video codec or audio codec is accepted.
         */
        private Set<String> MIMEContainerSet = new HashSet<String>();
        private Set<String> MIMEVideoCodecSet = new HashSet<String>();
        private Set<String> MIMEAudioCodecSet = new HashSet<String>();
        private int maxSideLength = -1;

        public Filter() {
        }

        public Filter maxDuration(long val) {
            maxDuration = val;
            return this;
        }

        public Filter minDuration(long val) {
            minDuration = val;
            return this;
        }

        public Filter maxFileSize(long val) {
            maxFileSize = val;
            return this;
        }

        /**
         * Values are added to what earlier calls added, so repeated calls widen the allowed set;
         * duplicates collapse in the HashSet and a call with no arguments changes nothing.
         */
        public Filter allowContainer(String ... val) {
            MIMEContainerSet.addAll(Arrays.asList(val));
            return this;
        }

        public Filter allowVideoCodec(String ... val) {
            MIMEVideoCodecSet.addAll(Arrays.asList(val));
            return this;
        }

        public Filter allowAudioCodec(String ... val) {
            MIMEAudioCodecSet.addAll(Arrays.asList(val));
            return this;
        }

        /**
         * One limit covers both width and height: 1920x1080 passes a limit of 1920 but fails a
         * limit of 1080 because of its width.
         */
        public Filter maxSideLength(int val) {
            maxSideLength = val;
            return this;
        }
    }

    /**
     * Defaults mark unknown values: -1 for size and duration, empty string for MIME types, 0 for
     * width and height; isPassed reads -1 duration and empty MIME as "not checked".
     */
    private long mDurationUS = -1;
    private long mFileSize = -1;
    private String mMIMEContainer = "";
    private String mMIMEVideoCodec = "";
    private String mMIMEAudioCodec = "";
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * The annotation only quiets API-level lint; each platform call below is guarded by its own
     * runtime SDK check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public VideoFormatChecker(Context targetContext, Uri targetUri) throws IOException {
        // Both arguments are required; a missing one is reported as an IOException with no
        // message.
        if (targetContext == null || targetUri == null) {
            throw new IOException();
        }

        Log.d(TAG, "targetUri: " + targetUri.toString());

        ContentResolver resolver = targetContext.getContentResolver();
        String[] columns = new String[] { MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DURATION,
                MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT };

        // The query can return null or no rows, in which case every field keeps its default and
        // the retriever and extractor steps below supply what they can.
        Cursor cursor = resolver.query(targetUri, columns, null, null, null);

        // Only the first row is read.
        if (null != cursor && cursor.moveToFirst()) {
            mFileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
            // MediaStore reports duration in milliseconds; multiplying by 1000 gives microseconds,
            // e.g. 12500 ms becomes 12500000.
            mDurationUS = 1000 *
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION));
            // getString can return null here, which the container check further down relies on.
            mMIMEContainer =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));

            mWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.WIDTH));
            mHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT));
        }
        if (null != cursor) {
            cursor.close();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
            try {
                metaDataRetriever.setDataSource(targetContext, targetUri);
                // Duration and frame size come from the retriever only when the MediaStore row
                // gave no positive duration; retriever values are milliseconds and pixels in
                // string form, e.g. "48000" becomes 48000000 microseconds.
                if (mDurationUS <= 0) {
                    metaDataRetriever.setDataSource(targetContext, targetUri);
                    mDurationUS = 1000L * Integer.parseInt(metaDataRetriever.
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                    mWidth = Integer.valueOf(metaDataRetriever.
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    mHeight = Integer.valueOf(metaDataRetriever.
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }

                // The container MIME is refetched only when the cursor read a null value; the
                // empty default left by a missing row is kept as is.
                if (mMIMEContainer == null) {
                    metaDataRetriever.setDataSource(targetContext, targetUri);
                    mMIMEContainer = metaDataRetriever.
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                }
            } finally {
                // Release sits in finally so the retriever's resources are freed even when parsing
                // throws, while the exception still leaves the constructor.
                metaDataRetriever.release();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(targetContext, targetUri, null);
                // The first track with a width key is taken as video and the first with a channel
                // count as audio; the track's own width and height replace earlier values, and the
                // loop stops once both MIME types are found.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat fmt = extractor.getTrackFormat(i);
                    if (mMIMEVideoCodec.isEmpty() && fmt.containsKey(MediaFormat.KEY_WIDTH)) {
                        mMIMEVideoCodec = fmt.getString(MediaFormat.KEY_MIME);
                        mWidth = fmt.getInteger(MediaFormat.KEY_WIDTH);
                        mHeight = fmt.getInteger(MediaFormat.KEY_HEIGHT);
                    } else if (mMIMEAudioCodec.isEmpty() &&
                            fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        mMIMEAudioCodec = fmt.getString(MediaFormat.KEY_MIME);
                    }
                    if (!mMIMEVideoCodec.isEmpty() && !mMIMEAudioCodec.isEmpty()) {
                        break;
                    }
                }
            } catch (IOException e) {
                // A failing extractor is only logged, so construction still completes with the
                // codec MIME types left empty, which isPassed then skips.
                e.printStackTrace();
            } finally {
                extractor.release();
            }
        }

        // Logs the final values so the result of all three sources can be checked in logcat.
        dumpMeta();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public VideoFormatChecker(String targetFilePath) throws IOException {
        File f = new File(targetFilePath);
        // A missing file fails at once; otherwise its length in bytes becomes the size, with no
        // MediaStore lookup in this form.
        if (f.exists()) {
            mFileSize = f.length();
        } else {
            throw new IOException(targetFilePath);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
            try {
                metaDataRetriever.setDataSource(targetFilePath);
                // Here the retriever's duration is always used, converted from milliseconds to
                // microseconds as above.
                mDurationUS = 1000L * Integer.parseInt(metaDataRetriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                mMIMEContainer = metaDataRetriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

                // A file without a video track has no width or height; both stay 0.
                if (metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) != null) {
                    mWidth = Integer.valueOf(metaDataRetriever.
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    mHeight = Integer.valueOf(metaDataRetriever.
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }
            } finally {
                metaDataRetriever.release();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                // Unlike the URI form, an IOException here is not caught and leaves the
                // constructor after finally releases the extractor; width and height also keep the
                // retriever's values, since this loop reads only MIME types.
                extractor.setDataSource(targetFilePath);
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat fmt = extractor.getTrackFormat(i);
                    if (mMIMEVideoCodec.isEmpty() && fmt.containsKey(MediaFormat.KEY_WIDTH)) {
                        mMIMEVideoCodec = fmt.getString(MediaFormat.KEY_MIME);
                    } else if (mMIMEAudioCodec.isEmpty() &&
                            fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        mMIMEAudioCodec = fmt.getString(MediaFormat.KEY_MIME);
                    }
                    if (!mMIMEVideoCodec.isEmpty() && !mMIMEAudioCodec.isEmpty()) {
                        break;
                    }
                }
            } finally {
                extractor.release();
            }
        }

        dumpMeta();
    }

    private void dumpMeta() {
        Log.d(TAG, "mFileSize: " + Long.toString(mFileSize));
        Log.d(TAG, "mDurationUS: " + Long.toString(mDurationUS));
        Log.d(TAG, "mWidth: " + Integer.toString(mWidth));
        Log.d(TAG, "mHeight: " + Integer.toString(mHeight));
        Log.d(TAG, "mMIMEContainer: " + mMIMEContainer);
        Log.d(TAG, "mMIMEVideoCodec: " + mMIMEVideoCodec);
        Log.d(TAG, "mMIMEAudioCodec: " + mMIMEAudioCodec);
    }

    /**
     * Each clause passes when its limit is disabled: a negative size or duration limit, or an
     * empty allow-set. A negative duration or a missing or empty detected MIME skips its check, so
     * metadata that could not be read never rejects a file. Durations are compared in microseconds.
     */
    public boolean isPassed(Filter filter) {
        // Worked case: a 1280x720, 40-second clip (40000000 microseconds) checked against
        // maxSideLength 1080 and maxDuration 60000000 fails on width alone, because 1280 > 1080
        // while the duration clause holds.
        return ((filter.maxSideLength < 0) ||
                    (mWidth <= filter.maxSideLength && mHeight <= filter.maxSideLength)) &&
               ((filter.maxFileSize  < 0L) || (mFileSize <= filter.maxFileSize)) &&
               ((mDurationUS < 0) || ((filter.maxDuration < 0 || mDurationUS <= filter.maxDuration) &&
                                      (filter.minDuration < 0 || mDurationUS >= filter.minDuration))) &&
               (filter.MIMEContainerSet.isEmpty() || mMIMEContainer == null || mMIMEContainer.isEmpty() ||
                                    filter.MIMEContainerSet.contains(mMIMEContainer)) &&
               (filter.MIMEVideoCodecSet.isEmpty() || mMIMEVideoCodec.isEmpty() ||
                                    filter.MIMEVideoCodecSet.contains(mMIMEVideoCodec)) &&
               (filter.MIMEAudioCodecSet.isEmpty() || mMIMEAudioCodec.isEmpty() ||
                                    filter.MIMEAudioCodecSet.contains(mMIMEAudioCodec));
    }

    /**
     * Returns the byte count read at construction, or -1 when the URI query returned no row.
     */
    public final long getFileSize() {
        return mFileSize;
    }

    /**
     * Microseconds, or -1 when no source supplied a duration.
     */
    public final long getDurationUS() {
        return mDurationUS;
    }

    /**
     * May be null when the MediaStore MIME column was null and the retriever reported none, or
     * empty when the query found no row.
     */
    public final String getContainerMIME() {
        return mMIMEContainer;
    }

    /**
     * Empty when no track carried a width key or the extractor step did not run.
     */
    public final String getVideoCodecMIME() {
        return mMIMEVideoCodec;
    }

    public final String getAudioCodecMIME() {
        return mMIMEAudioCodec;
    }
}
