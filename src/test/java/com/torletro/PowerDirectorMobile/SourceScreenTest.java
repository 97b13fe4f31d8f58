/*
 * Drives the Source screen (MediaPicker) under Robolectric and checks both its widgets and the
 * project XML it saves. Each test starts a fresh picker in setUp and feeds media through
 * AppHost.pick or through simulated taps and drags on the HorizontalListView. It then reads the
 * saved VideoClip and Thumbnail elements through AppHost.projectElements. Durations and offsets in
 * the project are in microseconds: a 10 s clip saves about 10,000,000, and a trim mark in of 2000
 * ms saves 2,000,000. reopenWithClips writes clips straight into the ProjectList and relaunches
 * the screen, so limits such as 50 items or 30 minutes are reached without picking each file.
 */
package com.torletro.PowerDirectorMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.torletro.AppHost;
import com.torletro.pdr.DRA131008_01.R;
import com.torletro.projectlist.ProjectList;
import com.torletro.view.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SourceScreenTest {
    private MediaPicker mPicker;

    @Before
    public void setUp() {
        // get() yields the MediaPicker instance that every helper below queries.
        mPicker = AppHost.start().get();
    }

    private HorizontalListView list() {
        return (HorizontalListView) mPicker.findViewById(R.id.sources);
    }

    private void tapItem(int position) {
        // Finds the child at position so its left and right edges, which are in list coordinates,
        // give the tap point.
        View item = list().getChildAt(position);
        // Taps the horizontal middle of the child at half its height; for a child spanning 200 to
        // 400 px, the tap lands at x = 300.
        AppHost.tap(list(), (item.getLeft() + item.getRight()) / 2f, item.getHeight() / 2f);
    }

    private List<String> clipSources() throws Exception {
        List<String> sources = new ArrayList<String>();
        // Keeps the saved order, so index i of the result is the source of the i-th item in the
        // project.
        for (Element clip : AppHost.projectElements(mPicker, "VideoClip")) {
            sources.add(clip.getAttribute("src"));
        }
        return sources;
    }

    @Test
    public void addedPhotosAndVideoBecomeItemsSavedInTheProject() throws Exception {
        // The first pick uses the empty-state add button and the later ones use the toolbar add
        // button, so both entry points are covered.
        AppHost.pick(mPicker, R.id.no_content_add, AppHost.addMedia("photo.jpg", "photo.jpg"));
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.png", "photo.png"));
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("clip10s.mp4", "clip.mp4"));

        // None of the three files may trigger a rejection dialog.
        assertNull(AppHost.shownDialog());
        assertEquals(3, list().getChildCount());
        // With items present, the empty-state view is hidden and Next and Reset become enabled.
        assertEquals(View.INVISIBLE, mPicker.findViewById(R.id.no_content_view).getVisibility());
        assertTrue(mPicker.findViewById(R.id.btn_next).isEnabled());
        assertTrue(mPicker.findViewById(R.id.btn_reset).isEnabled());

        List<Element> clips = AppHost.projectElements(mPicker, "VideoClip");
        assertEquals(3, clips.size());
        assertTrue(clips.get(0).getAttribute("src").endsWith("DCIM/photo.jpg"));
        // A JPEG is saved with source_media_type 2 and a fixed duration of 3,000,000 µs, that is 3
        // s; the PNG gets type 1 and the video gets type 0.
        assertEquals("2", clips.get(0).getAttribute("source_media_type"));
        assertEquals("3000000", clips.get(0).getAttribute("duration"));
        assertEquals("1", clips.get(1).getAttribute("source_media_type"));
        assertTrue(clips.get(2).getAttribute("src").endsWith("DCIM/clip.mp4"));
        assertEquals("0", clips.get(2).getAttribute("source_media_type"));
        long duration = Long.parseLong(clips.get(2).getAttribute("duration"));
        // The video's duration comes from its metadata, so a window of 9.9 to 10.2 s is accepted
        // instead of an exact 10,000,000.
        assertTrue("duration " + duration, duration >= 9900000 && duration <= 10200000);
    }

    /** A black 8-bit grey PNG of the given size. */
    private static File writePng(String name, int width, int height) throws Exception {
        // The file goes under DCIM on the emulated external storage, next to the sample media the
        // other tests add.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        java.io.ByteArrayOutputStream pixels = new java.io.ByteArrayOutputStream();
        // Closing the deflater finishes the zlib stream, so pixels holds complete data before it
        // is read below.
        try (java.util.zip.DeflaterOutputStream deflater = new java.util.zip.DeflaterOutputStream(pixels)) {
            // Each scanline is one filter byte of 0 followed by width grey bytes, all zero, which
            // makes the image black; for width 4000 a row is 4001 bytes.
            byte[] row = new byte[width + 1];
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
        }
        try (OutputStream os = new FileOutputStream(file)) {
            // Writes the PNG file signature, then the IHDR, IDAT and IEND chunks in the order the
            // format requires.
            os.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            // IHDR holds width and height as big-endian ints, then five bytes giving bit depth 8,
            // greyscale colour type, and default compression, filter and interlace.
            writeChunk(os, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] { 8, 0, 0, 0, 0 }).array());
            writeChunk(os, "IDAT", pixels.toByteArray());
            writeChunk(os, "IEND", new byte[0]);
        }
        return file;
    }

    private static void writeChunk(OutputStream os, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        // Under the PNG format, the CRC covers the chunk type and data but not the length field.
        crc.update(type.getBytes());
        crc.update(data);
        // Length and type share one 8-byte buffer, so the type must be exactly four ASCII
        // characters.
        os.write(java.nio.ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes()).array());
        os.write(data);
        // getValue returns the unsigned 32-bit CRC as a long; narrowing it to int keeps the four
        // bytes the chunk stores.
        os.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    @Test
    public void withoutAGalleryAddOffersTheChooser() throws Exception {
        // The device has no gallery app, only the system's chooser.
        shadowOf(mPicker.getApplication()).checkActivities(true);
        android.content.ComponentName chooser = new android.content.ComponentName("android", "ChooserActivity");
        shadowOf(mPicker.getPackageManager()).addActivityIfNotPresent(chooser);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_CHOOSER);
        // Implicit intents resolve only to filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mPicker.getPackageManager()).addIntentFilterForActivity(chooser, filter);

        Uri photo = AppHost.addMedia("photo.jpg", "photo.jpg");
        mPicker.findViewById(R.id.btn_add).performClick();
        // The add button must start the chooser for a result, with an ACTION_GET_CONTENT request
        // wrapped in EXTRA_INTENT.
        ShadowActivity.IntentForResult request = shadowOf(mPicker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returns the photo's Uri as if the user had picked it; idle then runs the work that adds
        // the item.
        shadowOf(mPicker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));
        AppHost.idle();
        assertEquals(1, list().getChildCount());
    }

    @Test
    public void rejectedFilesShowTheirDialogAndAddNothing() throws Exception {
        File bigJpeg = new File(Environment.getExternalStorageDirectory(), "DCIM/big.jpg");
        AppHost.addMedia("photo.jpg", "big.jpg");
        // Opening in append mode adds 4 MiB of zeros after the copied photo, so big.jpg exceeds 4
        // MB whatever the photo's own size.
        try (OutputStream os = new FileOutputStream(bigJpeg, true)) {
            os.write(new byte[4 * 1024 * 1024]);
        }
        // Each case pairs a media Uri with the exact message its rejection dialog must show. 4000
        // × 3001 is 12,004,000 pixels, just over the limit, while the 4000 × 3000 image below has
        // exactly 12,000,000 and is accepted.
        Object[][] cases = {
                { AppHost.addMedia("anim.gif", "anim.gif"), "This image format is not supported." },
                { AppHost.scan(bigJpeg), "Images must be smaller than 4 MB and 12 megapixels." },
                { AppHost.scan(writePng("huge.png", 4000, 3001)), "Images must be smaller than 4 MB and 12 megapixels." },
                { AppHost.addMedia("clip1s.mp4", "short.mp4"), "Videos must be at least 2 seconds long." },
        };
        for (Object[] c : cases) {
            AppHost.pick(mPicker, R.id.btn_add, (Uri) c[0]);
            assertEquals(c[1], AppHost.shownMessage());
            // Dismissing the dialog lets the next case start with no dialog open.
            AppHost.shownDialog().dismiss();
        }
        // A 12 MP image is still accepted.
        AppHost.pick(mPicker, R.id.btn_add, AppHost.scan(writePng("12mp.png", 4000, 3000)));
        assertNull(AppHost.shownDialog());
        // Only the 12 MP image is in the project, so none of the rejected files was added.
        assertEquals(1, clipSources().size());
        assertTrue(clipSources().get(0).endsWith("12mp.png"));
    }

    @Test
    public void tapsSelectItemsForTrimAndDeleteAndDeleteRemovesThem() throws Exception {
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.jpg", "a.jpg"));
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("clip10s.mp4", "b.mp4"));
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.png", "c.png"));
        View trim = mPicker.findViewById(R.id.btn_trim);
        View delete = mPicker.findViewById(R.id.btn_delete);

        // Taps toggle selection. Tapping item 1 (b.mp4) selects a single video, which enables both
        // Trim and Delete.
        tapItem(1);
        assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.selection_marker).getVisibility());
        assertTrue(trim.isEnabled());
        assertTrue(delete.isEnabled());
        tapItem(0);
        // With a photo and a video selected, Trim is disabled.
        assertFalse(trim.isEnabled());
        // A second tap on item 1 deselects it and leaves only a.jpg selected.
        tapItem(1);
        assertEquals(View.INVISIBLE, list().getChildAt(1).findViewById(R.id.selection_marker).getVisibility());
        assertFalse("a single photo cannot be trimmed", trim.isEnabled());
        assertTrue(delete.isEnabled());
        // The selection is now a.jpg and c.png, so Delete must remove both and keep only b.mp4.
        tapItem(2);

        delete.performClick();
        AppHost.idle();
        assertEquals(1, list().getChildCount());
        assertEquals(1, clipSources().size());
        assertTrue(clipSources().get(0).endsWith("b.mp4"));
        // After the delete nothing is selected, so Delete is disabled again.
        assertFalse(delete.isEnabled());
    }

    @Test
    public void resetClearsTheListAndTheProject() throws Exception {
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.png", "map.png"));
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.jpg", "a.jpg"));
        mPicker.findViewById(R.id.btn_reset).performClick();
        AppHost.idle();
        // Reset empties both the list and the saved project and brings back the empty state with
        // Next disabled.
        assertEquals(0, list().getChildCount());
        assertEquals(View.VISIBLE, mPicker.findViewById(R.id.no_content_view).getVisibility());
        assertFalse(mPicker.findViewById(R.id.btn_next).isEnabled());
        assertEquals(0, clipSources().size());
    }

    @Test
    public void aProjectWithoutThemeGetsTheFirstItemAsThumbnail() throws Exception {
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.png", "map.png"));
        // Without a chosen theme, the Thumbnail element already exists after the first item is
        // added.
        Element thumbnail = AppHost.projectElements(mPicker, "Thumbnail").get(0);
        String name = AppHost.projectFile(mPicker).getName().replace(".xml", "");
        // The thumbnail path is THUMB_IMAGE, then the project file name without .xml, then .jpg.
        assertEquals(MediaPicker.THUMB_IMAGE + name + ".jpg", thumbnail.getAttribute("src"));
        assertTrue(thumbnail.getAttribute("clip_src").endsWith("DCIM/map.png"));
        // Decoding the path shows that an image was actually written there, not just named.
        assertNotNull(android.graphics.BitmapFactory.decodeFile(thumbnail.getAttribute("src")));
    }

    /** Long-presses the item on the list, which starts a drag; returns the time of the press. */
    private long longPress(View item) {
        long down = SystemClock.uptimeMillis();
        // The press lands 10 px inside the item's left edge at half its height, in list
        // coordinates.
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, item.getLeft() + 10, item.getHeight() / 2f, 0));
        // Advancing the main looper past the long-press timeout lets the long-press callback run
        // and start the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // dropOn reuses the down time so that its events belong to the same gesture.
        return down;
    }

    /** Drags the pressed item to the right end of the item and drops it there. */
    private void dropOn(long down, View item) {
        // The target x is 5 px inside the target item's right edge, which places the dragged item
        // after it.
        float to = item.getRight() - 5;
        float y = item.getHeight() / 2f;
        // One move at 900 ms and an up at 1000 ms after the press end the drag; idle then lets the
        // list and the project update.
        list().dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_MOVE, to, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, to, y, 0));
        AppHost.idle();
    }

    @Test
    public void draggingAnItemReordersTheListAndTheProject() throws Exception {
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.jpg", "a.jpg"));
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.png", "b.png"));
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("clip10s.mp4", "c.mp4"));
        View first = list().getChildAt(0);
        long down = longPress(first);
        // The long-pressed item shows its highlight marker while it is dragged.
        assertEquals(View.VISIBLE, first.findViewById(R.id.highlight_marker).getVisibility());
        // Dropping a.jpg on the third item moves it to the end, so a, b, c becomes b, c, a in the
        // saved project.
        dropOn(down, list().getChildAt(2));

        List<String> sources = clipSources();
        assertTrue(sources.get(0).endsWith("b.png"));
        assertTrue(sources.get(1).endsWith("c.mp4"));
        assertTrue(sources.get(2).endsWith("a.jpg"));
        // After the drop, the moved item's highlight is cleared.
        assertEquals(View.INVISIBLE, list().getChildAt(2).findViewById(R.id.highlight_marker).getVisibility());
    }

    @Test
    public void trimAfterADragOpensAndTrimsTheSelectedVideo() throws Exception {
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("clip10s.mp4", "beach.mp4"));
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.jpg", "sunset.jpg"));
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("clip10s.mp4", "party.mp4"));
        // Selects party.mp4 at index 2 before the drag.
        tapItem(2);
        // Dropping sunset.jpg on party.mp4 gives the order beach, party, sunset, with party.mp4
        // now at index 1.
        dropOn(longPress(list().getChildAt(1)), list().getChildAt(2));
        assertTrue(clipSources().get(2).endsWith("sunset.jpg"));

        mPicker.findViewById(R.id.btn_trim).performClick();
        ShadowActivity.IntentForResult request = shadowOf(mPicker).getNextStartedActivityForResult();
        String path = request.intent.getStringExtra(VideoTrim.KEY_FILE_PATH);
        // The trim request names party.mp4, which shows that the selection followed the item and
        // not its old position.
        assertTrue(path.endsWith("party.mp4"));
        // The device's decoder gives the frame at the mark in.
        ShadowMediaMetadataRetriever.addFrame(path, 2000000, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        // The marks in the trim result are in milliseconds.
        Intent done = new Intent().putExtra(VideoTrim.KEY_TIME_MARK_IN, 2000).putExtra(VideoTrim.KEY_TIME_MARK_OUT, 7500);
        shadowOf(mPicker).receiveResult(request.intent, Activity.RESULT_OK, done);
        Element party = AppHost.projectElements(mPicker, "VideoClip").get(1);
        assertTrue(party.getAttribute("src").endsWith("party.mp4"));
        // The offset is saved as mark in × 1000, so 2000 ms becomes 2,000,000.
        assertEquals("2000000", party.getAttribute("offset"));
    }

    @Test
    public void nextOpensThemePickerAndALongProjectAsksFirst() throws Exception {
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("clip10s.mp4", "a.mp4"));
        mPicker.findViewById(R.id.btn_next).performClick();
        assertEquals(ThemePicker.class.getName(), AppHost.lastStarted(mPicker).getComponent().getClassName());
        // Next starts ThemePicker and finishes the Source screen.
        assertTrue(mPicker.isFinishing());

        // Back on the Source screen with a project of 4 x 10 minutes.
        MediaPicker picker = reopenWithClips(4, 600000000L);
        picker.findViewById(R.id.btn_next).performClick();
        // Nothing is started until the dialog is answered.
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertEquals("The project is longer than 30 minutes. Do you want to proceed?", AppHost.shownMessage());
        // Confirming the dialog goes on to ThemePicker.
        AppHost.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ThemePicker.class.getName(), AppHost.lastStarted(picker).getComponent().getClassName());
    }

    /** Saves the clips in the project, leaves the Source screen and comes back to it. */
    private MediaPicker reopenWithClips(int count, long duration) throws Exception {
        // The application object is cast to ProjectList so clips can be written without picking
        // files.
        ProjectList projectList = (ProjectList) mPicker.getApplication();
        // Every clip reuses the source path of the first picked clip, so all of them point to a
        // file that exists.
        String path = AppHost.projectElements(mPicker, "VideoClip").get(0).getAttribute("src");
        ArrayList<ProjectList.ClipElement> clips = new ArrayList<ProjectList.ClipElement>();
        for (int i = 0; i < count; i++) {
            // Each ClipElement gets index i and the given duration in microseconds; the other
            // arguments stay fixed.
            clips.add(new ProjectList.ClipElement(i, path, 0, 0, duration, 0, 1, 0));
        }
        projectList.updateVideoClip(0, clips);
        mPicker.finish();
        // A newly launched MediaPicker loads the project from storage, which picks up the clips
        // written above.
        MediaPicker picker = AppHost.launch(MediaPicker.class).get();
        AppHost.lastStarted(picker);
        return picker;
    }

    @Test
    public void comingBackReloadsTheProjectAndAMissingFileStartsANewOne() throws Exception {
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("clip10s.mp4", "a.mp4"));
        MediaPicker picker = reopenWithClips(2, 5000000L);
        HorizontalListView list = (HorizontalListView) picker.findViewById(R.id.sources);
        // Both clips written by reopenWithClips appear as items and enable Next.
        assertEquals(2, list.getChildCount());
        assertTrue(picker.findViewById(R.id.btn_next).isEnabled());

        String oldProject = AppHost.projectFile(picker).getPath();
        // Deleting the first clip's source file leaves the saved project pointing at a missing
        // file.
        new File(AppHost.projectElements(picker, "VideoClip").get(0).getAttribute("src")).delete();
        picker.finish();
        picker = AppHost.launch(MediaPicker.class).get();
        assertEquals("Unable to preview video because there is a problem with the original media files.", AppHost.shownMessage());
        AppHost.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // After the dialog is confirmed, the screen starts a fresh project with an empty list, a
        // different project file and no clips.
        assertEquals(0, ((HorizontalListView) picker.findViewById(R.id.sources)).getChildCount());
        assertFalse(oldProject.equals(AppHost.projectFile(picker).getPath()));
        assertEquals(0, AppHost.projectElements(picker, "VideoClip").size());
    }

    @Test
    public void fiftyItemsAreTheLimit() throws Exception {
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.jpg", "a.jpg"));
        // Fifty 3 s clips bring the project to the item limit.
        MediaPicker picker = reopenWithClips(50, 3000000L);
        picker.findViewById(R.id.btn_add).performClick();
        // At the limit, Add opens no picker and shows the limit message instead.
        assertNull(shadowOf(picker).getNextStartedActivityForResult());
        assertEquals("You cannot add more than 50 media files to a single project.", AppHost.shownMessage());
    }
}
