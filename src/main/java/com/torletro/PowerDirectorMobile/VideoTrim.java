/*
 * Plays one video in a VideoView and lets the user choose a mark-in and mark-out range on a
 * RangeSlider; Done returns both values in milliseconds through the result intent, and Cancel
 * returns RESULT_CANCELED. The source comes from the KEY_FILE_PATH extra or, failing that, the
 * intent data, and the initial marks come from extras. Player callbacks and slider callbacks meet
 * in syncStatus, mostly through MainHandler messages. While playing, a message repeated every 40
 * ms refreshes the position and pauses and rewinds to mark-in once mark-out is reached. onPrepared
 * fills in the duration and a default mark-out, then MSG_VIDEO_PREPARED sizes the slider.
 */
package com.torletro.PowerDirectorMobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.torletro.pdr.DRA131008_01.R;
import com.torletro.utility.Utility;
import com.torletro.view.RangeSlider;

import java.lang.ref.WeakReference;
import java.util.List;

public class VideoTrim extends ActivityBase implements
        RangeSlider.OnValueChangedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        View.OnClickListener
{
    /* Constants */
    private static final boolean DEBUG = false;

    private static final String TAG = "VideoTrim";

    /**
     * Delay between position refreshes while playing; it bounds how far playback can overrun
     * mark-out before it is stopped.
     */
    private static final int SYNC_STATUS_INTERVAL              = 40; // in milliseconds
    /**
     * One-shot refresh; arg1 carries a position, or -1 to read it from the video view.
     */
    private static final int MSG_SYNC_STATUS                   = 1;
    /**
     * Posted from onPrepared so the slider range and mark texts are set after the duration is
     * known.
     */
    private static final int MSG_VIDEO_PREPARED                = 2;
    /**
     * Self-reposting refresh that runs only while mIsPlaying is true.
     */
    private static final int MSG_SYNC_STATUS_REPEATED          = 3;

    /* Public Fields */
    private static final String KEY_PREFIX = VideoTrim.class.getName();

    public static final String KEY_TIME_MARK_IN     = KEY_PREFIX + ".TIME_MARK_IN";
    public static final String KEY_TIME_MARK_OUT    = KEY_PREFIX + ".TIME_MARK_OUT";
    public static final String KEY_FILE_PATH        = KEY_PREFIX + ".KEY_FILE_PATH";

    /* Controls */
    private VideoView     mVideoView;
    private RangeSlider   mSeekBar;
    private TextView      mTextViewMarkIn;
    private TextView      mTextViewMarkOut;
    private TextView      mTextViewFileName;
    private TextView      mTextViewCurrent;
    private TextView      mTextViewDuration;

    private ViewSwitcher  mPlayPauseButtons; // Play <-> Pause
    private ViewSwitcher  mMuteButtons; // Mute <-> Unmute
    private Button        mBtnDone;
    private Button        mBtnCancel;

    private ImageButton   mBtnPlay;
    private ImageButton   mBtnPause;
    private ImageButton   mBtnMute;
    private ImageButton   mBtnUnmute;

    /* Members */
    private MainHandler         mHandler;
    /* if the activity is restarted after being stopped, we want to seek to the last position */
    private boolean             mRestarted;

    // Skip updating the seek bar progress while it is being dragged
    private boolean             mDraggingSeekbar;

    private int                 mDuration; // video duration, in milliseconds
    private int                 mPosition; // current playback position, in milliseconds
    private int                 mMarkIn;   // mark in position, in milliseconds
    /**
     * Integer.MIN_VALUE marks an unset mark-out; onPrepared replaces any non-positive value with
     * the video duration.
     */
    private int                 mMarkOut = Integer.MIN_VALUE; // mark out position, in milliseconds

    private boolean             mIsPlaying;
    private boolean             mIsMute;

    /**
     * Stays null until onPrepared, so every use must check both the reference and its referent.
     */
    private WeakReference<MediaPlayer> mMediaPlayer;
    private Uri                 mSourceURI;

    /* Methods */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new MainHandler();
        initLayout();
        initButtons();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // setMarkOut with the MIN_VALUE default skips the text update, because negative
            // positions are not displayed.
            setMarkIn(extras.getInt(KEY_TIME_MARK_IN, 0));
            setMarkOut(extras.getInt(KEY_TIME_MARK_OUT, Integer.MIN_VALUE));
            // An absent path yields an empty Uri, which the check below treats the same as no path
            // at all.
            mSourceURI = Uri.parse(extras.getString(KEY_FILE_PATH, ""));
        }
        // Without the file path extra, the video comes in the data URI.
        if (mSourceURI == null || mSourceURI.toString().isEmpty()) {
            mSourceURI = getIntent().getData();
            if (mSourceURI == null) {
                // With no usable source the activity closes at once; the return keeps
                // initVideoView from running with a null Uri.
                finish();
                return;
            }
        }
        initVideoView();
        {
            // The last path segment is shown as the file name, e.g. /sdcard/clip.mp4 shows
            // clip.mp4.
            List<String> names = mSourceURI.getPathSegments();
            if (names != null && !names.isEmpty()) {
                mTextViewFileName.setText(names.get(names.size() - 1));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Consumed and cleared by onPrepared, which then resumes at the last synced mPosition
        // instead of mark-in.
        mRestarted = true;
    }

    @Override
    protected void onPause() {
        // pause also cancels the repeated refresh, so no timer runs while the activity is not in
        // front.
        pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        mMediaPlayer = null;
        // Pending messages are removed before the handler is nulled, so none can reach views of a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        super.onDestroy();
    }

    private void syncStatus() {
        syncStatus(-1);
    }

    @SuppressWarnings("deprecation")
    private void syncStatus(int playbackPos) {
        // A negative argument means read the live position; e.g. onCompletion passes mDuration to
        // push the thumb to the end.
        mPosition = playbackPos < 0 ? mVideoView.getCurrentPosition() : playbackPos;
        updateCurrentText();
        // While the user drags the thumb, neither the thumb nor the mark-out stop is applied.
        // Otherwise, with mark-out 5000 and a tick at 5040 while playing, playback pauses and
        // returns to mark-in.
        if (!mDraggingSeekbar) {
            mSeekBar.setProgress(mPosition);
            if (mPosition >= mMarkOut && mIsPlaying) {
                Log.d(TAG, "Playback passed the mark out position, stopping ...");
                pause();
                seekTo(mMarkIn);
            }
        }
    }

    private void postSyncStatus() {
        // arg1 of -1 makes the handler read the current position from the video view.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SYNC_STATUS, -1, 0));
    }

    private void resetSeekBar() {
        // Needs mDuration, so it is only called after preparation.
        mSeekBar.setRange(0, mDuration);
        mSeekBar.setSelectionStart(mMarkIn);
        mSeekBar.setSelectionEnd(mMarkOut);
    }

    private void initVideoView() {
        mVideoView.setVideoURI(mSourceURI);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // sync the seekbar thumb
        postSyncStatus();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        /* keep a weak reference to the player */
        mMediaPlayer = new WeakReference<MediaPlayer>(mp);
        mp.setScreenOnWhilePlaying(true);
        // Every seek, including those from the slider, then triggers a refresh that moves the
        // thumb to the new position.
        mp.setOnSeekCompleteListener(this);
        // Reapplies a mute choice that was made before the player existed.
        setPlayerMute(mp, mIsMute);

        // update duration
        mDuration = mVideoView.getDuration();

        // init the mark out If no mark out is set
        if (mMarkOut <= 0) {
            // For example, with no mark-out given and a 12000 ms video, the range defaults to the
            // whole clip, 0 to 12000.
            mMarkOut = mDuration;
        }

        // Resuming after a restart takes priority over jumping to mark-in; a mark-in of 0 needs no
        // seek.
        if (mRestarted && mPosition > 0) {
            seekTo(mPosition);
        }
        else if (mMarkIn > 0) {
            seekTo(mMarkIn);
        }
        mRestarted = false;

        // process to do anything we want after prepared
        mHandler.sendEmptyMessage(MSG_VIDEO_PREPARED);

        // status display
        postSyncStatus();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.seekTo(mMarkIn);
        // update UI according to the media player status
        mVideoView.suspend();
        mVideoView.resume();
        /* currentPosition set to mDuration here is in order to issue SYNC_STATUS to update seekbar */
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SYNC_STATUS, mDuration, 0));
        // Stops the repeated refresh and shows the play button, since playback has ended.
        stopUpdateStatus();
        setPlaying(false);
        seekTo(mMarkIn);
    }

    private void initLayout() {
        setContentView(R.layout.videotrim);

        mVideoView = (VideoView)findViewById(R.id.videoView);
        mSeekBar = (RangeSlider)findViewById(R.id.seekbar);
        // Slider edits arrive through the three RangeSlider callbacks below.
        mSeekBar.setOnValueChangedListener(this);

        mTextViewMarkIn = (TextView)findViewById(R.id.textViewTimeLeft);
        mTextViewMarkOut = (TextView)findViewById(R.id.textViewTimeRight);
        mTextViewFileName = (TextView)findViewById(R.id.textFileName);
        mTextViewCurrent = (TextView)findViewById(R.id.textTimeCurrent);
        mTextViewDuration = (TextView)findViewById(R.id.textTimeDuration);
    }

    private void initButtons() {
        mPlayPauseButtons = (ViewSwitcher)findViewById(R.id.buttonPlayPause);
        mMuteButtons = (ViewSwitcher)findViewById(R.id.buttonMuteToggle);
        mBtnPlay = (ImageButton)findViewById(R.id.buttonPlay);
        mBtnPause = (ImageButton)findViewById(R.id.buttonPause);
        mBtnMute = (ImageButton)findViewById(R.id.buttonMute);
        mBtnUnmute = (ImageButton)findViewById(R.id.buttonUnmute);
        mBtnDone = (Button)findViewById(R.id.buttonDone);
        // Done stays disabled until one of the selection handles is moved.
        setViewEnabled(mBtnDone, false);
        mBtnCancel = (Button)findViewById(R.id.buttonCancel);

        mBtnPlay.setOnClickListener(this);
        mBtnPause.setOnClickListener(this);
        mBtnMute.setOnClickListener(this);
        mBtnUnmute.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
        case R.id.buttonDone:
            onDone();
            break;
        case R.id.buttonCancel:
            onCancel();
            break;
        case R.id.buttonUnmute:
            setMute(true);
            break;
        case R.id.buttonMute:
            setMute(false);
            break;
        case R.id.buttonPlay:
            play();
            break;
        case R.id.buttonPause:
            pause();
            break;
        }
    }

    private void setMute(boolean mute) {
        if (mute != mIsMute) {
            mIsMute = mute;
            // Child 1 of the switcher is shown while muted and child 0 while not.
            mMuteButtons.setDisplayedChild((mute? 1: 0));

            // Before preparation there is no player; the stored flag is applied later in
            // onPrepared.
            if (mMediaPlayer != null) {
                final MediaPlayer mp = mMediaPlayer.get();
                if (mp != null) {
                    setPlayerMute(mp, mute);
                }
            }
        }
    }

    private void setPlayerMute(MediaPlayer mp, boolean mute) {
        if (mute) {
            mp.setVolume(0.0f, 0.0f);
        }
        else {
            mp.setVolume(1.0f, 1.0f);
        }
    }

    private void setMarkIn(int position) {
        mMarkIn = position;
        // Negative positions, such as the MIN_VALUE sentinel, are stored without refreshing the
        // texts.
        if (position >= 0) {
            updateMarkInText();
            updateDurationText();
        }
    }

    private void setMarkOut(int position) {
        mMarkOut = position;
        if (position >= 0) {
            updateMarkOutText();
            updateDurationText();
        }
    }

    @Override
    public void onSelectionStartValueChanged(RangeSlider rangeSlider, int value, boolean done) {
        // Moving a handle pauses playback and previews the frame at the new mark-in.
        if (mIsPlaying) {
            pause();
        }
        seekTo(value);
        setMarkIn(value);
        setViewEnabled(mBtnDone, true);
    }

    @Override
    public void onSelectionEndValueChanged(RangeSlider rangeSlider, int value, boolean done) {
        // Same as for mark-in: pause, preview the frame at the new mark-out, and enable Done.
        if (mIsPlaying) {
            pause();
        }
        seekTo(value);
        setMarkOut(value);
        setViewEnabled(mBtnDone, true);
    }

    @Override
    public void onProgressValueChanged(RangeSlider rangeSlider, int value,
            boolean done) {
        // done is false while the thumb is held, so syncStatus stops moving it until it is
        // released.
        mDraggingSeekbar = !done;
        seekTo(value);
    }

    private void onDone() {
        Intent returnIntent = new Intent();
        // The result uses the same keys as the input extras, so a caller can feed the returned
        // marks back into a later trim.
        returnIntent.putExtra(KEY_TIME_MARK_IN, mMarkIn);
        returnIntent.putExtra(KEY_TIME_MARK_OUT, mMarkOut);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void startUpdateStatus() {
        // The first tick comes 40 ms after play starts; the handler keeps reposting it while
        // mIsPlaying is true.
        mHandler.sendEmptyMessageDelayed(MSG_SYNC_STATUS_REPEATED, SYNC_STATUS_INTERVAL);
    }

    private void stopUpdateStatus() {
        // Only the repeated refresh is cancelled; one-shot MSG_SYNC_STATUS messages still go
        // through.
        mHandler.removeMessages(MSG_SYNC_STATUS_REPEATED);
    }

    private void setPlaying(boolean playing) {
        mIsPlaying = playing;
        // Child 1 is shown while playing and child 0 while paused or stopped.
        mPlayPauseButtons.setDisplayedChild((playing? 1: 0));
    }

    private void play() {
        if (mVideoView != null) {
            Log.v(TAG, "play");
            setPlaying(true);
            startUpdateStatus();
            mVideoView.start();
        }
    }

    private void pause() {
        if (mVideoView != null) {
            Log.v(TAG, "pause");
            setPlaying(false);
            stopUpdateStatus();
            mVideoView.pause();
        }
    }

    private void seekTo(int msecs) {
        if (mVideoView != null) {
            mVideoView.seekTo(msecs);
        }
    }

    private void updateMarkOutText() {
        mTextViewMarkOut.setText(Utility.formatTime(mMarkOut));
    }

    private void updateMarkInText() {
        mTextViewMarkIn.setText(Utility.formatTime(mMarkIn));
    }

    private void updateCurrentText() {
        mTextViewCurrent.setText(Utility.formatTime(mPosition));
    }

    private void updateDurationText() {
        // Shows the selected length, e.g. mark-in 2000 and mark-out 7000 give 5000 ms.
        mTextViewDuration.setText(Utility.formatTime(mMarkOut - mMarkIn));
    }

    @SuppressLint("HandlerLeak")
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_SYNC_STATUS_REPEATED:
                {
                    // The loop also ends on its own once mIsPlaying turns false, even if the
                    // message was not removed.
                    if (mIsPlaying) {
                        syncStatus();
                        sendEmptyMessageDelayed(MSG_SYNC_STATUS_REPEATED, SYNC_STATUS_INTERVAL);
                    }
                    break;
                }
                case MSG_SYNC_STATUS:
                {
                    final int position = msg.arg1;
                    syncStatus(position);
                    break;
                }
                case MSG_VIDEO_PREPARED:
                {
                    // Calling setMarkOut again with the now-resolved mark-out fills in the
                    // mark-out and duration texts that the sentinel had skipped.
                    setMarkOut(mMarkOut);
                    resetSeekBar();
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }
}
