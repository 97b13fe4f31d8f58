/*
 * Stand-in for the device's media provider (MediaStore, authority "media"), which is the host's
 * and which Robolectric lacks. The start and the tests register it with
 * Robolectric.setupContentProvider. A row is added for an existing file by an insert with _data,
 * as a media scan would; every column is computed from the file itself: the size and MIME type
 * from the file, image bounds from BitmapFactory, and video and audio duration and size from the
 * MP4 itself through metadata-extractor.
 */
package com.torletro.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.drew.imaging.mp4.Mp4MetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = { "_id", "_data", "_size", "mime_type", "width", "height", "duration" };

    /** Rows by id; each row remembers the table (external/images/media, ...) it was added to. */
    private final Map<Long, Map<String, Object>> mRows = new LinkedHashMap<Long, Map<String, Object>>();
    private final Map<Long, String> mTables = new HashMap<Long, String>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 3 ? segments.get(0) + "/" + segments.get(1) + "/" + segments.get(2) : uri.getPath();
    }

    private static String mimeOf(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "bmp":
                return "image/bmp";
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            case "m4a":
                return "audio/mp4";
            default:
                return "application/octet-stream";
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString("_data"));
        if (!file.isFile()) {
            return null;
        }
        Map<String, Object> row = new HashMap<String, Object>();
        long id = mNextId++;
        String mime = mimeOf(file);
        row.put("_id", id);
        row.put("_data", file.getAbsolutePath());
        row.put("_size", file.length());
        row.put("mime_type", mime);
        if (mime.startsWith("image/")) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            row.put("width", opts.outWidth);
            row.put("height", opts.outHeight);
        } else {
            try {
                Metadata metadata = Mp4MetadataReader.readMetadata(file);
                Mp4Directory mp4 = metadata.getFirstDirectoryOfType(Mp4Directory.class);
                if (mp4 != null && mp4.containsTag(Mp4Directory.TAG_DURATION)) {
                    row.put("duration", mp4.getLong(Mp4Directory.TAG_DURATION) * 1000 / mp4.getLong(Mp4Directory.TAG_TIME_SCALE));
                }
                Directory video = metadata.getFirstDirectoryOfType(Mp4VideoDirectory.class);
                if (video != null) {
                    row.put("width", video.getInt(Mp4VideoDirectory.TAG_WIDTH));
                    row.put("height", video.getInt(Mp4VideoDirectory.TAG_HEIGHT));
                }
            } catch (Exception e) {
                // Not an MP4 file: no duration or size is known.
            }
        }
        mRows.put(id, row);
        mTables.put(id, tableOf(uri));
        return ContentUris.withAppendedId(Uri.parse("content://media/" + tableOf(uri)), id);
    }

    private List<Map<String, Object>> find(Uri uri, String selection, String[] selectionArgs) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        String table = tableOf(uri);
        List<String> segments = uri.getPathSegments();
        for (Map.Entry<Long, Map<String, Object>> entry : mRows.entrySet()) {
            if (!table.equals(mTables.get(entry.getKey()))) {
                continue;
            }
            Map<String, Object> row = entry.getValue();
            if (segments.size() > 3 && !segments.get(3).equals(String.valueOf(entry.getKey()))) {
                continue;
            }
            // Only a selection of exactly _data=?, with spaces ignored, filters rows. Any other
            // selection, and query's sortOrder, are ignored, whereas the platform provider applies
            // them in its database.
            if (selection != null && selection.replace(" ", "").equals("_data=?") && !row.get("_data").equals(selectionArgs[0])) {
                continue;
            }
            found.add(row);
        }
        return found;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : find(uri, selection, selectionArgs)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<Map<String, Object>> rows = find(uri, null, null);
        // A table URI without an id gives null here, where the platform provider answers with a
        // directory MIME type.
        return uri.getPathSegments().size() > 3 && rows.size() == 1 ? (String) rows.get(0).get("mime_type") : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports 0 rows, whereas the platform provider removes the matching
        // rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, unlike the platform provider, which updates the
        // matching rows.
        return 0;
    }
}
