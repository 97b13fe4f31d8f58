/*
 * Exercises the Preview screen on a project built through the real flow. A photo and a 10 s video
 * are picked on Source, the first theme button is chosen on Style, and then Next is pressed; the
 * intent Next started is kept so each test can open Preview fresh. Checks read the screen's texts,
 * the VideoEditor statics and the project XML on storage. They cover playback and seeking, the
 * balance slider, the soundtrack length limit, producing, pausing and cancelling a movie, the
 * five-minute limit and the dialogs for missing media or theme.
 */
package com.torletro.PowerDirectorMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.AppHost;
import com.torletro.media.CLGLSurfaceView;
import com.torletro.pdr.DRA131008_01.R;
import com.torletro.projectlist.ProjectList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewPageTest {
    /**
     * The intent Style started for Preview, kept so openPreview can build the screen after Style
     * is destroyed, and more than once in one test.
     */
    private Intent mPreviewIntent;
    /**
     * Kept so tests can pause, resume and destroy Preview while it runs.
     */
    private ActivityController<PreviewPage> mController;
    private PreviewPage mPreview;

    /** A photo and a 10 s video on the Source screen, the Travel theme on the Style screen, Next. */
    @Before
    public void setUp() throws Exception {
        MediaPicker picker = AppHost.start().get();
        AppHost.pick(picker, R.id.btn_add, AppHost.addMedia("photo.jpg", "a.jpg"));
        AppHost.pick(picker, R.id.btn_add, AppHost.addMedia("clip10s.mp4", "b.mp4"));
        picker.findViewById(R.id.btn_next).performClick();
        ThemePicker style = AppHost.follow(picker, ThemePicker.class);
        style.findViewById(ThemePicker.BUTTONHIGHLIGHT_ID_BEGIN).performClick();
        style.findViewById(R.id.btn_next).performClick();
        mPreviewIntent = AppHost.lastStarted(style);
        AppHost.destroy(style);
    }

    private void openPreview() {
        mController = Robolectric.buildActivity(PreviewPage.class, mPreviewIntent).setup();
        mPreview = mController.get();
        AppHost.idle();
    }

    private String text(int id) {
        return ((TextView) mPreview.findViewById(id)).getText().toString();
    }

    /**
     * x is the left padding plus the fraction of the inner width. For example, with padding 10 on
     * each side and width 220, 0.5 gives 10 + 0.5 × 200 = 110. y is half the height.
     */
    private void touch(View view, float fraction) {
        long now = SystemClock.uptimeMillis();
        float x = view.getPaddingLeft() + fraction * (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
        AppHost.idle();
    }

    /**
     * Advances the main looper's clock by ms and runs delayed messages that fall due. AppHost.idle
     * runs only what is due now.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ProjectList projectList() {
        return (ProjectList) mPreview.getApplication();
    }

    @Test
    public void previewShowsTheProjectInTheGLViewAndPlaysPausesAndSeeks() throws Exception {
        openPreview();
        assertTrue(mPreview.findViewById(R.id.step_preview).isFocused());
        assertTrue(((ViewGroup) mPreview.findViewById(R.id.glsurface_wrap)).getChildAt(0) instanceof CLGLSurfaceView);
        // The full duration is 15 999 999 µs, one short of 16 s, yet the label reads 00:00:16.
        assertEquals("00:00:16", text(R.id.text_fulltime));
        assertEquals("00:00:00", text(R.id.text_currtime));
        assertEquals(15999999L, VideoEditor.getFullDuration());

        mPreview.findViewById(R.id.btn_play_pause).performClick();
        // Playback moves in wall-clock time, so the test sleeps and then runs the posted UI
        // updates. The bar's progress is in milliseconds, so after 1.2 s it should be past 1000.
        Thread.sleep(1200);
        idleFor(200);
        SeekBar seekBar = (SeekBar) mPreview.findViewById(R.id.button_seekbar);
        int playedTo = seekBar.getProgress();
        assertTrue("played to " + playedTo, playedTo >= 1000);
        assertEquals(com.torletro.utility.Utility.formatTime(playedTo), text(R.id.text_currtime));

        mPreview.findViewById(R.id.btn_play_pause).performClick();
        // Once paused, the bar must not move even as real time and the looper clock both advance.
        int pausedAt = seekBar.getProgress();
        Thread.sleep(300);
        idleFor(300);
        assertEquals(pausedAt, seekBar.getProgress());

        // Halfway along the bar is about 8 s of the 16 s project. The editor's position equals the
        // bar's millisecond progress times 1000.
        touch(seekBar, 0.5f);
        assertEquals("00:00:08", text(R.id.text_currtime));
        assertEquals(seekBar.getProgress() * 1000L, VideoEditor.previewGetCurrPos());
    }

    @Test
    public void theBalanceSliderSavesTheVideoSoundBalance() throws Exception {
        openPreview();
        // A quarter along the slider must save about 0.25 as VideoSoundBalance, within 0.02 to
        // allow for the touch position. The background balance is 1 minus that value.
        touch(mPreview.findViewById(R.id.btn_volume_seekbar), 0.25f);
        double balance = Double.parseDouble(AppHost.projectElements(mPreview, "VideoSoundBalance").get(0).getAttribute("value"));
        assertEquals(0.25, balance, 0.02);
        assertEquals(balance, VideoEditor.getVideoSoundBalance(), 0.0);
        assertEquals(1 - balance, VideoEditor.getBackgroundSoundBalance(), 0.0);
    }

    private void pickMusic(Uri track) {
        mPreview.findViewById(R.id.btn_music).performClick();
        // Item 1 of the music dialog opens a chooser, and its result carries the track's content
        // URI back to Preview.
        shadowOf((AlertDialog) AppHost.shownDialog()).clickOnItem(1);
        AppHost.idle();
        Intent request = AppHost.lastStarted(mPreview);
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        shadowOf(mPreview).receiveResult(request, Activity.RESULT_OK, new Intent().setData(track));
        AppHost.idle();
    }

    /** An MP4 file of the given length that holds only its movie header. */
    private static Uri emptyTrack(String name, int seconds) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        file.getParentFile().mkdirs();
        // The 108-byte mvhd box holds its size, type, version and flags, two zero times, timescale
        // 1000 and duration seconds × 1000. The next fields are rate 1.0 in 16.16 fixed point and
        // volume 1.0 in 8.8, and the rest stays zero. For example, 11 minutes gives 660 000.
        ByteBuffer mvhd = ByteBuffer.allocate(108).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(seconds * 1000).putInt(0x10000).putShort((short) 0x100);
        // The file is a 16-byte ftyp box followed by a moov box of 8 + 108 = 116 bytes that holds
        // only the mvhd.
        ByteBuffer mp4 = ByteBuffer.allocate(16 + 8 + 108).putInt(16).put("ftypM4A ".getBytes()).putInt(0)
                .putInt(116).put("moov".getBytes()).put(mvhd.array());
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(mp4.array());
        }
        return AppHost.scan(file);
    }

    @Test
    public void aPickedTrackBecomesTheProjectsSoundtrackUnlessItIsTooLong() throws Exception {
        openPreview();
        assertEquals("Travel Map", text(R.id.text_music_track));
        // Eleven minutes is over the 10-minute limit, so no AudioClip is written to the project.
        pickMusic(emptyTrack("long.m4a", 11 * 60));
        assertEquals("Soundtracks cannot be longer than 10 minutes.", AppHost.shownMessage());
        assertEquals(0, AppHost.projectElements(mPreview, "AudioClip").size());
        AppHost.shownDialog().dismiss();

        pickMusic(AppHost.addMedia("track.m4a", "track.m4a"));
        Element audio = AppHost.projectElements(mPreview, "AudioClip").get(0);
        assertTrue(audio.getAttribute("src").endsWith("DCIM/track.m4a"));
        long duration = Long.parseLong(audio.getAttribute("duration"));
        // The check uses a range, not an exact value, because the duration comes from reading the
        // media file itself.
        assertTrue("duration " + duration, duration >= 3900000 && duration <= 4200000);
        assertEquals("track.m4a", text(R.id.text_music_track));
    }

    private void produceSmall() {
        mPreview.findViewById(R.id.btn_next).performClick();
        // Item 0 of the production dialog is the small size, which encodes at 640 by 360.
        shadowOf((AlertDialog) AppHost.shownDialog()).clickOnItem(0);
        AppHost.idle();
    }

    private File[] movies() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void productionWritesTheMovieAndNamesItWhenDone() throws Exception {
        openPreview();
        produceSmall();
        assertEquals(640, VideoEditor.getEncodeWidth());
        assertEquals(360, VideoEditor.getEncodeHeight());
        assertTrue(mPreview.findViewById(R.id.step_production).isFocused());
        // The movie file appears in the public Movies folder as soon as production starts, named
        // "My Movie-" followed by eight date digits and four time digits.
        assertEquals(1, movies().length);
        File movie = movies()[0];
        assertTrue(movie.getName(), movie.getName().matches("My Movie-\\d{8}-\\d{4}\\.mp4"));

        android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
        idleFor(500);
        assertTrue(progress.getProgress() > 0);
        // Pausing the screen pauses the production.
        mController.pause();
        // While paused, the progress must stay the same over 500 ms of looper time.
        int pausedAt = progress.getProgress();
        idleFor(500);
        assertEquals(pausedAt, progress.getProgress());
        mController.resume();
        // Three seconds of looper time lets this project finish. The closing message then ends
        // with the movie's path.
        idleFor(3000);
        assertFalse(progress.isShowing());
        assertEquals(progress.getMax(), progress.getProgress());
        assertTrue(AppHost.shownMessage().endsWith(movie.getPath()));
    }

    @Test
    public void cancellingTheProductionRemovesThePartialFile() {
        openPreview();
        produceSmall();
        assertEquals(1, movies().length);
        idleFor(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(0, movies().length);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aProjectOverFiveMinutesCannotBeProduced() throws Exception {
        openPreview();
        ArrayList<ProjectList.ClipElement> clips = new ArrayList<ProjectList.ClipElement>();
        // Replaces the project's video clips with one clip from the video file whose given time
        // value, 360 000 000, makes the project longer than five minutes. Production must refuse
        // before any file is written.
        clips.add(new ProjectList.ClipElement(0, projectList().getVideoClipPath(0, 1), 0, 0, 360000000L, 0, 1, 0));
        projectList().updateVideoClip(0, clips);
        mPreview.findViewById(R.id.btn_next).performClick();
        assertEquals("Unable to save videos longer than 5 minutes.", AppHost.shownMessage());
        assertEquals(0, movies().length);
    }

    @Test
    public void aProjectWithoutThemeOrWithMissingMediaGetsItsDialog() throws Exception {
        ProjectList projectList = (ProjectList) org.robolectric.RuntimeEnvironment.getApplication();
        // Deleting the first clip's file before Preview opens leaves the project with missing
        // media.
        new File(projectList.getVideoClipPath(0, 0)).delete();
        openPreview();
        assertEquals("Some media files are missing. Would you like to continue editing this project?", AppHost.shownMessage());
        AppHost.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, AppHost.projectElements(mPreview, "VideoClip").size());
        // Continuing drops the missing clip, so one VideoClip remains and the full time shrinks to
        // 13 s.
        assertEquals("00:00:13", text(R.id.text_fulltime));

        mController.destroy();
        // Theme id -1 leaves the project without a theme. Reopening Preview then offers to go back
        // to editing, and the positive button starts another screen.
        projectList.setThemeId(0, -1);
        openPreview();
        assertEquals("Unable to preview video because no theme or content has been selected. Do you want to edit video?", AppHost.shownMessage());
        AppHost.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNotEquals(null, AppHost.lastStarted(mPreview));
    }
}
