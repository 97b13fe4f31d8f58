/*
 * Tests the video trim screen opened from the Source screen for one selected 10 s clip. setUp
 * builds VideoTrim from the intent the picker started and fires the VideoView's prepared listener
 * with mPlayer; after that the slider spans 0 to 10000 ms. Tests move the range by dispatching
 * touch events at positions computed by x(). They then pass the trim's result back to the picker
 * with receiveResult and check the saved offset and duration, both in microseconds.
 */
package com.torletro.PowerDirectorMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.torletro.AppHost;
import com.torletro.pdr.DRA131008_01.R;
import com.torletro.view.HorizontalListView;
import com.torletro.view.RangeSlider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.w3c.dom.Element;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTrimTest {
    private MediaPicker mPicker;
    private ShadowActivity.IntentForResult mTrimRequest;
    private VideoTrim mTrim;
    private MediaPlayer mPlayer;

    /** Adds a 10 s video on the Source screen, selects it, presses Trim and prepares the video. */
    @Before
    public void setUp() throws Exception {
        mPicker = AppHost.start().get();
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("clip10s.mp4", "clip.mp4"));
        HorizontalListView list = (HorizontalListView) mPicker.findViewById(R.id.sources);
        // Tapping the middle of the only item selects it, which enables Trim.
        AppHost.tap(list, list.getChildAt(0).getWidth() / 2f, list.getChildAt(0).getHeight() / 2f);
        mPicker.findViewById(R.id.btn_trim).performClick();
        mTrimRequest = shadowOf(mPicker).getNextStartedActivityForResult();
        // The trim screen is built from the same intent the picker asked to start.
        mTrim = Robolectric.buildActivity(VideoTrim.class, mTrimRequest.intent).setup().get();
        // The host's player prepares the 10 s video.
        VideoView video = (VideoView) mTrim.findViewById(R.id.videoView);
        ShadowVideoView shadowVideo = shadowOf(video);
        // The prepared video reports this duration in milliseconds.
        shadowVideo.setDuration(10000);
        mPlayer = new MediaPlayer();
        // Calling the registered listener directly takes the place of real preparation; mPlayer is
        // kept so tests can read its volume.
        shadowVideo.getOnPreparedListener().onPrepared(mPlayer);
        AppHost.idle();
    }

    private String text(int id) {
        return ((TextView) mTrim.findViewById(id)).getText().toString();
    }

    private void drag(RangeSlider slider, int fromValue, int toValue) {
        float y = slider.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sends a down at fromValue's position, then a move and an up at toValue 10 ms apart, so
        // the thumb under the down point follows to toValue.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x(slider, fromValue), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x(slider, toValue), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x(slider, toValue), y, 0));
        AppHost.idle();
    }

    private static float x(RangeSlider slider, int value) {
        float padding = 6; // half the indicator's width
        // Maps a value to an x across the slider width minus padding on both sides; for a 612 px
        // slider with a range of 10000, value 2000 gives 6 + 2000 × 600 / 10000 = 126.
        return padding + value * (slider.getWidth() - 2 * padding) / slider.getRange();
    }

    private Element clip() throws Exception {
        // Returns the only VideoClip in the project.
        return AppHost.projectElements(mPicker, "VideoClip").get(0);
    }

    @Test
    public void trimmingSavesTheMarksInTheProject() throws Exception {
        // The request carries the clip's path and a mark in of 0 for an untrimmed clip.
        assertEquals(mTrimRequest.intent.getStringExtra(VideoTrim.KEY_FILE_PATH), clip().getAttribute("src"));
        assertEquals(0, mTrimRequest.intent.getIntExtra(VideoTrim.KEY_TIME_MARK_IN, -1));
        RangeSlider slider = (RangeSlider) mTrim.findViewById(R.id.seekbar);
        assertEquals(10000, slider.getRangeMax());
        assertEquals("00:00:00", text(R.id.textViewTimeLeft));
        assertEquals("clip.mp4", text(R.id.textFileName));
        // Done stays disabled until the range changes.
        assertFalse(mTrim.findViewById(R.id.buttonDone).isEnabled());

        // Moves the left thumb from 0 to 2000 ms.
        drag(slider, 0, 2000);
        assertTrue(mTrim.findViewById(R.id.buttonDone).isEnabled());
        // Moves the right thumb from the end to 7500 ms.
        drag(slider, 10000, 7500);
        assertEquals("00:00:02", text(R.id.textViewTimeLeft));
        // Times are shown in whole seconds, so 7500 ms appears as 00:00:08 and the 5500 ms length
        // below as 00:00:06.
        assertEquals("00:00:08", text(R.id.textViewTimeRight));
        assertEquals("00:00:06", text(R.id.textTimeDuration));
        // Dragging the right thumb seeks the video to its new position.
        assertEquals(7500, ((VideoView) mTrim.findViewById(R.id.videoView)).getCurrentPosition());

        mTrim.findViewById(R.id.buttonDone).performClick();
        assertTrue(mTrim.isFinishing());
        // The host's decoder has a frame at the new mark in for the thumbnail.
        ShadowMediaMetadataRetriever.addFrame(clip().getAttribute("src"), 2000000, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        // Passes the trim's result code and intent to the picker as its activity result.
        shadowOf(mPicker).receiveResult(mTrimRequest.intent, shadowOf(mTrim).getResultCode(), shadowOf(mTrim).getResultIntent());
        AppHost.idle();
        assertEquals("2000000", clip().getAttribute("offset"));
        // The duration is (mark out - mark in) × 1000, so (7500 - 2000) × 1000 = 5,500,000.
        assertEquals("5500000", clip().getAttribute("duration"));
    }

    @Test
    public void cancelLeavesTheProjectAsItWas() throws Exception {
        String duration = clip().getAttribute("duration");
        drag((RangeSlider) mTrim.findViewById(R.id.seekbar), 0, 3000);
        mTrim.findViewById(R.id.buttonCancel).performClick();
        // Cancel finishes with RESULT_CANCELED even though the range was moved.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mTrim).getResultCode());
        shadowOf(mPicker).receiveResult(mTrimRequest.intent, shadowOf(mTrim).getResultCode(), shadowOf(mTrim).getResultIntent());
        AppHost.idle();
        // The dragged mark in of 3000 ms is not saved.
        assertEquals("0", clip().getAttribute("offset"));
        assertEquals(duration, clip().getAttribute("duration"));
    }

    @Test
    public void playPauseAndMuteSwapTheirButtonsAndPlaybackStopsAtTheMarkOut() {
        ViewSwitcher playPause = (ViewSwitcher) mTrim.findViewById(R.id.buttonPlayPause);
        ViewSwitcher mute = (ViewSwitcher) mTrim.findViewById(R.id.buttonMuteToggle);
        VideoView video = (VideoView) mTrim.findViewById(R.id.videoView);
        // Moves the mark out to 6000 ms; the mark in stays at 0.
        drag((RangeSlider) mTrim.findViewById(R.id.seekbar), 10000, 6000);

        // Pressing buttonUnmute sets the player's left volume to 0 and switches the toggle to
        // buttonMute; pressing buttonMute sets it back to 1.
        mTrim.findViewById(R.id.buttonUnmute).performClick();
        assertEquals(R.id.buttonMute, mute.getCurrentView().getId());
        ShadowMediaPlayer player = shadowOf(mPlayer);
        assertEquals(0f, player.getLeftVolume(), 0f);
        mTrim.findViewById(R.id.buttonMute).performClick();
        assertEquals(R.id.buttonUnmute, mute.getCurrentView().getId());
        assertEquals(1f, player.getLeftVolume(), 0f);

        video.seekTo(1000);
        // Play starts from the sought 1000 ms and swaps in the pause button.
        mTrim.findViewById(R.id.buttonPlay).performClick();
        assertEquals(R.id.buttonPause, playPause.getCurrentView().getId());
        assertTrue(video.isPlaying());
        // The host's player reaches the mark out.
        video.seekTo(6000);
        // 100 ms of looper time lets the screen see that the position has reached the mark out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(video.isPlaying());
        assertEquals(R.id.buttonPlay, playPause.getCurrentView().getId());
        // Stopping rewinds to the mark in, which is 0 here.
        assertEquals(0, video.getCurrentPosition());

        mTrim.findViewById(R.id.buttonPlay).performClick();
        mTrim.findViewById(R.id.buttonPause).performClick();
        // Pause stops playback and shows the play button again.
        assertFalse(video.isPlaying());
        assertEquals(R.id.buttonPlay, playPause.getCurrentView().getId());
    }

    @Test
    public void aVideoGivenAsDataIsOpenedAndNoVideoClosesTheScreen() throws Exception {
        // The file can also arrive as a file Uri in the intent's data instead of the path extra.
        Intent byData = new Intent().setData(android.net.Uri.fromFile(new java.io.File(clip().getAttribute("src"))))
                .putExtra(VideoTrim.KEY_TIME_MARK_IN, 1000);
        VideoTrim trim = Robolectric.buildActivity(VideoTrim.class, byData).setup().get();
        assertEquals("clip.mp4", ((TextView) trim.findViewById(R.id.textFileName)).getText().toString());

        // An intent with neither a path nor data makes the screen finish during create, so only
        // create() runs before it is destroyed.
        VideoTrim none = Robolectric.buildActivity(VideoTrim.class, new Intent()).create().get();
        assertTrue(none.isFinishing());
        AppHost.destroy(none);
    }

    @Test
    public void rangeSliderTestActivityShowsOneSlider() {
        // Starts RangeSlider's own TestActivity.
        Activity activity = Robolectric.buildActivity(RangeSlider.TestActivity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        // Its content layout holds exactly one slider, with a maximum of 60000.
        assertEquals(1, layout.getChildCount());
        RangeSlider slider = (RangeSlider) layout.getChildAt(0);
        assertEquals(60000, slider.getRangeMax());
        assertEquals(View.VISIBLE, slider.getVisibility());
    }
}
