/*
 * Runs one project through preview and production. onCreate checks the project, and loadProject
 * hands its clips, theme, title, soundtrack and balance to VideoEditor before the GL view switches
 * to playback. mStage records Stop, Play, Pause or Production; the play button, the lifecycle
 * methods and the production dialog change it, and setStage copies it to the storage monitor and
 * the button icon. Two Runnables on mHandler poll the engine every 100 ms, one for the seek bar
 * during playback and one for the progress dialog during encoding, and each stops reposting once
 * the position reaches mFullDuration. Production writes into the public Movies folder and ends
 * with a media scan and a completion dialog.
 */
package com.torletro.PowerDirectorMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.PowerDirectorMobile.Navigator.NavigationBar;
import com.torletro.PowerDirectorMobile.dialog.CLNoPhysicalTouchProgressDialog;
import com.torletro.media.CLGLSurfaceView;
import com.torletro.pdr.DRA131008_01.R;
import com.torletro.projectlist.ProjectList;
import com.torletro.projectlist.ProjectList.ClipElement;
import com.torletro.utility.ErrorCaseCheckUtility;
import com.torletro.utility.GLController;
import com.torletro.utility.MediaScannerWrapper;
import com.torletro.utility.ThemeLoader;
import com.torletro.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The Preview and Production stages: feeds the project to the engine, plays it in the GL view and
 * produces the movie file. All engine times are microseconds; the views show milliseconds.
 */
public class PreviewPage extends ActivityBase implements CLGLSurfaceView.Callback, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "PreviewPage";

    /**
     * The intro title, the same file as the thumbnail's title layer.
     */
    public static final String TITLE_IMAGE = MediaPicker.TITLE_IMAGE;

    /**
     * Transitions made here: Stop to Play through previewStart, Play and Pause back and forth
     * through previewPause and previewResume, Production through startProduction, and back to Stop
     * when playback reaches the end, stopPlayback runs or production ends.
     */
    public enum PlaybackStage {
        Stop, Play, Pause, Production
    }

    /**
     * Request code that onActivityResult matches to the music chooser opened in onSelectMusic.
     */
    private static final int Action_onPickMusic = 1;
    /**
     * The limit onActivityResult applies to a picked track, compared with its duration after
     * conversion to microseconds: 10 × 60 × 1,000,000 = 600,000,000.
     */
    private static final long MAX_MUSIC_DURATION_US = 10 * 60 * 1000000L;
    private static final int UPDATE_INTERVAL = 100; // ms
    /**
     * Rows follow the order of the items in onProduce's resolution dialog, so the picked index
     * selects the row: 0 is 640×360, 1 is 960×540 and 2 is 1280×720.
     */
    private static final int[][] RESOLUTIONS = { { 640, 360 }, { 960, 540 }, { 1280, 720 } };

    /**
     * The application object serves as the project store shared by the stages; mProjectIndex is
     * read once in onCreate and every project read and write here uses it.
     */
    private ProjectList mProjectList;
    private int mProjectIndex;
    private NavigationBar mNavigationBar;
    private GLController mGLController;
    private ImageButton mBtnPlayPause;
    private SeekBar mSeekBar;
    private SeekBar mVolumeBar;
    private TextView mTextCurrTime;
    private TextView mTextFullTime;
    private TextView mTextFps;
    private TextView mTextMusicTrack;
    /**
     * Holds whichever dialog was shown last; each new dialog replaces the reference.
     */
    private Dialog mCurDialog;
    /**
     * Created only in startProduction, so the production updater, endProduction and
     * cancelProduction depend on a production having started.
     */
    private CLNoPhysicalTouchProgressDialog mProgressDialog;

    private PlaybackStage mStage = PlaybackStage.Stop;
    /**
     * Project length in microseconds from the timeline in loadProject. Both updaters stop at it,
     * and the seek bar and progress dialog use it divided by 1000.
     */
    private long mFullDuration = 0;
    /**
     * Set in startProduction; cancelProduction deletes this file, and onProductionDone scans it
     * and shows it to the user.
     */
    private String mOutputPath = null;
    /**
     * Created while the activity is built on the main thread, so it posts to the main looper and
     * both updaters may touch views.
     */
    private final Handler mHandler = new Handler();

    /**
     * Shows the engine's preview position and reposts itself every UPDATE_INTERVAL. Once the
     * position reaches the full length it stops the engine, sets Stop and rewinds the views
     * instead of reposting. For example, with mFullDuration at 30,000,000 µs, a reading of
     * 30,050,000 ends the loop.
     */
    private final Runnable mPlaybackUpdater = new Runnable() {
        @Override
        public void run() {
            long pos = VideoEditor.previewGetCurrPos();
            showPosition(pos);
            // The FPS view is hidden in onCreate unless showFPS is set, so it is only written in
            // that case.
            if (mProjectList.showFPS) {
                mTextFps.setText(mGLController.getFPS() + " fps");
            }
            if (pos >= mFullDuration) {
                VideoEditor.previewStop();
                setStage(PlaybackStage.Stop);
                showPosition(0);
            } else {
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    /**
     * Moves the progress dialog to the encoder's position in milliseconds and reposts until that
     * position reaches the full length, then finishes production. For example, 12,345,678 µs shows
     * as 12345 against a maximum set to mFullDuration / 1000.
     */
    private final Runnable mProductionUpdater = new Runnable() {
        @Override
        public void run() {
            long pos = VideoEditor.encodeGetFrameCurPos();
            mProgressDialog.setProgress((int) (pos / 1000));
            if (pos >= mFullDuration) {
                onProductionDone();
            } else {
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_preview);
        mProjectList = (ProjectList) getApplication();
        mProjectIndex = mProjectList.getCurrentProjectIndex();

        mNavigationBar = new NavigationBar(this, findViewById(R.id.navigation_bar_wrap));
        // Source opens the media picker on top of this activity, Style finishes back to the
        // previous stage, and Production starts the same flow as the next button.
        mNavigationBar.setOnStageChagnedListener(new NavigationBar.OnStageChagnedListener() {
            @Override
            public void onStageChanged(NavigationBar.NavigationStage stage) {
                switch (stage) {
                case Source:
                    _backToSource();
                    break;
                case Style:
                    finish();
                    break;
                case Production:
                    onProduce();
                    break;
                }
            }
        });
        mNavigationBar.setStage();

        mBtnPlayPause = (ImageButton) findViewById(R.id.btn_play_pause);
        mSeekBar = (SeekBar) findViewById(R.id.button_seekbar);
        mVolumeBar = (SeekBar) findViewById(R.id.btn_volume_seekbar);
        mTextCurrTime = (TextView) findViewById(R.id.text_currtime);
        mTextFullTime = (TextView) findViewById(R.id.text_fulltime);
        mTextFps = (TextView) findViewById(R.id.text_fps);
        mTextMusicTrack = (TextView) findViewById(R.id.text_music_track);
        // Hides the FPS line unless the project store asks for it, which matches the check in the
        // playback updater.
        mTextFps.setVisibility(mProjectList.showFPS ? View.VISIBLE : View.GONE);
        mBtnPlayPause.setOnClickListener(this);
        findViewById(R.id.btn_music).setOnClickListener(this);
        findViewById(R.id.btn_prev).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        mVolumeBar.setOnSeekBarChangeListener(this);

        ViewGroup glWrap = (ViewGroup) findViewById(R.id.glsurface_wrap);
        mGLController = new GLController(this, glWrap);
        mGLController.setPlaybackCallback(this);
        // Takes the sizes from the layout params rather than from measurement, because in onCreate
        // the views have not been measured yet.
        mGLController.setPlaybackSizePos(glWrap.getLayoutParams().width, glWrap.getLayoutParams().height, 0, 0);

        // When the check fails it has already shown a dialog, and that dialog's buttons decide
        // what happens next, so nothing is loaded here.
        if (checkProject()) {
            loadProject();
        }
    }

    @Override
    protected void onPause() {
        // Playback pauses through the same path as the button, which also removes its updater. A
        // production only pauses the encoder, and mProductionUpdater stays posted.
        if (mStage == PlaybackStage.Play) {
            onClick(mBtnPlayPause);
        } else if (mStage == PlaybackStage.Production) {
            VideoEditor.encodePause();
        }
        // The GL view pauses after the engine calls and before super.onPause.
        mGLController.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLController.onResume();
        // Only encoding resumes automatically; a paused preview stays paused until the user
        // presses play.
        if (mStage == PlaybackStage.Production) {
            VideoEditor.encodeResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Both updaters are removed first so that neither runs against the engine after teardown.
        // A running production is cancelled, which also deletes its partial file.
        mHandler.removeCallbacksAndMessages(null);
        if (mStage == PlaybackStage.Production) {
            cancelProduction();
        }
        // Teardown runs stop, uninit and destroy, the reverse of previewCreate and previewInit in
        // loadProject, whether or not loadProject ran.
        VideoEditor.previewStop();
        VideoEditor.previewUninit();
        VideoEditor.previewDestroy();
        super.onDestroy();
    }

    /**
     * A project without content or theme, or with missing media, gets its dialog instead of the
     * preview.
     */
    private boolean checkProject() {
        if (ErrorCaseCheckUtility.isNoContent(mProjectList) || ErrorCaseCheckUtility.isNoTheme(mProjectList)) {
            mCurDialog = new AlertDialog.Builder(this).setTitle(R.string.Cannot_preview)
                    .setMessage(R.string.Unable_to_preview_video_because_no_theme_or_content_has_been_selected__Do_you_want_to_edit_video)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no content the user goes back to the source picker; otherwise
                            // the missing theme is the cause and finishing returns to the previous
                            // stage.
                            if (ErrorCaseCheckUtility.isNoContent(mProjectList)) {
                                _backToSource();
                            } else {
                                finish();
                            }
                        }
                    }).setCancelable(false).show();
            return false;
        }
        // The missing clip indexes are collected before the dialog and captured for its OK button.
        // That button removes those clips and runs the whole check again, so a project emptied by
        // the removal reaches the first dialog.
        final ArrayList<Integer> missedVideoClips = ErrorCaseCheckUtility.getMissingVideoFilesIndex(mProjectList);
        final ArrayList<Integer> missedAudioClips = ErrorCaseCheckUtility.getMissingAudioFilesIndex(mProjectList);
        if (missedVideoClips.size() > 0 || missedAudioClips.size() > 0) {
            mCurDialog = new AlertDialog.Builder(this).setTitle(R.string.Media_files_missing)
                    .setMessage(R.string.Some_media_files_are_missing__Would_you_like_to_continue_editing_this_project)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utility.removeMissedVideoClips(mProjectList, mProjectIndex, missedVideoClips);
                            Utility.removeMissedAudioClips(mProjectList, mProjectIndex, missedAudioClips);
                            if (checkProject()) {
                                loadProject();
                            }
                        }
                    }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false).show();
            return false;
        }
        return true;
    }

    private void _backToSource() {
        Intent intent = new Intent();
        // Builds the picker's class name from this class's package, so MediaPicker must be in the
        // same package. This activity is not finished and stays on the back stack.
        intent.setClassName(getPackageName(), this.getClass().getPackage().getName() + ".MediaPicker");
        startActivity(intent);
    }

    /**
     * Hands the project's timeline, theme, title, soundtrack and balance to the engine, then shows
     * the playback view.
     */
    private void loadProject() {
        Utility.ProjectTimeLine timeLine = Utility.getProjectTimeLine(this, mProjectList, mProjectIndex);
        mFullDuration = timeLine.prjDuraitonUS;
        VideoEditor.previewCreate();
        VideoEditor.previewInit();
        // Each clip plays its source from offset to offset + duration and is placed at its
        // timeline position. The last argument is 1 for any media type other than video, so such
        // clips go to the engine as images.
        for (ClipElement clip : timeLine.clipList) {
            boolean isImage = clip.getSourceMediaType() != Utility.TYPE_VIDEO;
            VideoEditor.setVideoSource(clip.getPath(), "", clip.getOffset(), clip.getOffset() + clip.getDuration(),
                    clip.getPosition(), 0, 1, 0, 0, isImage ? 1 : 0);
        }

        int themeID = mProjectList.getThemeId(mProjectIndex);
        String themeXML = "Theme/" + ThemeLoader.defaultThemePath[themeID];
        // Opening and closing the asset stream only tests whether the theme XML exists in the APK.
        // If it does, the engine gets the AssetManager to read it; if not, the path is rebuilt
        // under the theme folder on storage.
        try {
            getAssets().open(themeXML).close();
            VideoEditor.setAssetManager(getAssets());
        } catch (IOException e) {
            themeXML = Utility.getThemeRootFolder() + ThemeLoader.defaultThemePath[themeID];
        }
        VideoEditor.setThemeXML(themeXML);

        // The title layer is passed to the engine only when the PNG was actually created.
        if (Utility.createTitlePng(this, mProjectList, mProjectIndex, TITLE_IMAGE)) {
            VideoEditor.setIntroTitleImage(TITLE_IMAGE);
        }
        setAudioSource();

        // A balance in 0..1 goes to the engine as the pair (balance, 1 − balance) and to the
        // volume bar scaled to its maximum. With a maximum of 100 and a balance of 0.7, the engine
        // gets about 0.7 and 0.3 and the bar shows 70.
        double balance = mProjectList.getVideoSoundBalance(mProjectIndex);
        VideoEditor.setSoundBalance(balance, 1 - balance);
        mVolumeBar.setProgress((int) Math.round(balance * mVolumeBar.getMax()));

        VideoEditor.setFullDuration(mFullDuration);
        // Seek bar units are milliseconds: 45,500,000 µs gives a maximum of 45500.
        mSeekBar.setMax((int) (mFullDuration / 1000));
        mTextFullTime.setText(Utility.formatTime((int) (mFullDuration / 1000)));
        showPosition(0);

        // The GL view switches to playback only after the engine has been fully configured.
        mGLController.changeGL(GLController.PreviewGLType.Playback);
    }

    /**
     * The project's own track, or else the theme's soundtrack.
     */
    private void setAudioSource() {
        String path;
        // Only the first audio clip, index 0, is used. It plays from offset to offset + duration
        // at its timeline position, and the label shows its file name.
        if (mProjectList.getAudioClipCount(mProjectIndex) > 0) {
            path = mProjectList.getAudioClipPath(mProjectIndex, 0);
            long offset = mProjectList.getAudioClipOffset(mProjectIndex, 0);
            VideoEditor.setAudioSource(path, offset, offset + mProjectList.getAudioClipDuration(mProjectIndex, 0),
                    mProjectList.getAudioClipPosition(mProjectIndex, 0));
            mTextMusicTrack.setText(new File(path).getName());
        } else {
            // The theme's music runs from 0 to mFullDuration, so mFullDuration must be set before
            // this method runs, as loadProject does. The label shows the track's localized name.
            ThemeLoader themeLoader = new ThemeLoader(Utility.getThemeXML(this, mProjectList.getThemeId(mProjectIndex)));
            path = themeLoader.getBackgroundMusic();
            VideoEditor.setAudioSource(path, 0, mFullDuration, 0);
            mTextMusicTrack.setText(Utility.getLocalizedStringByString(this, themeLoader.getBackgroundMusicName()));
        }
        // The storage monitor is told whichever path either branch chose.
        mProjectList.getStorageMonitor().setAudioPath(path);
    }

    /**
     * Keeps mStage, the storage monitor and the play button icon in step. The button shows pause
     * only while playing.
     */
    private void setStage(PlaybackStage stage) {
        mStage = stage;
        mProjectList.getStorageMonitor().setStage(stage, 0);
        mBtnPlayPause.setImageResource(stage == PlaybackStage.Play ? R.drawable.btn_pause : R.drawable.btn_play);
    }

    /**
     * Converts µs to ms for both views: 2,345,678 µs shows as 2345 ms. The seek bar's change
     * arrives with fromUser false, so onProgressChanged ignores it.
     */
    private void showPosition(long posUS) {
        mSeekBar.setProgress((int) (posUS / 1000));
        mTextCurrTime.setText(Utility.formatTime((int) (posUS / 1000)));
    }

    /**
     * The updater is removed before the engine stops, so no late tick can overwrite the rewound
     * position.
     */
    private void stopPlayback() {
        mHandler.removeCallbacks(mPlaybackUpdater);
        VideoEditor.previewStop();
        setStage(PlaybackStage.Stop);
        showPosition(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_play_pause:
            // Play pauses and removes the updater, Pause resumes and starts the updater at once,
            // and Stop starts from the beginning. During Production none of these branches match,
            // so the button does nothing.
            if (mStage == PlaybackStage.Play) {
                mHandler.removeCallbacks(mPlaybackUpdater);
                VideoEditor.previewPause();
                setStage(PlaybackStage.Pause);
            } else if (mStage == PlaybackStage.Pause) {
                VideoEditor.previewResume();
                setStage(PlaybackStage.Play);
                mHandler.post(mPlaybackUpdater);
            } else if (mStage == PlaybackStage.Stop) {
                VideoEditor.previewStart(null, null, null, null);
                setStage(PlaybackStage.Play);
                mHandler.post(mPlaybackUpdater);
            }
            break;
        case R.id.btn_music:
            onSelectMusic();
            break;
        case R.id.btn_prev:
            finish();
            break;
        case R.id.btn_next:
            onProduce();
            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made from code, such as showPosition or loadProject setting the volume bar, are
        // ignored, so only the user's drags reach the engine and the project.
        if (!fromUser) {
            return;
        }
        if (seekBar == mVolumeBar) {
            // Turns the bar back into a 0..1 balance: progress 70 of 100 gives 0.7. The value is
            // saved in the project so that loadProject restores it.
            double balance = (double) progress / mVolumeBar.getMax();
            VideoEditor.setSoundBalance(balance, 1 - balance);
            mProjectList.setVideoSoundBalance(mProjectIndex, balance);
        } else {
            // Every other bar is the seek bar. Its milliseconds become microseconds for the
            // engine, so 12,000 becomes 12,000,000. While playing, the updater's next tick
            // overwrites the text with the engine's position.
            VideoEditor.previewSeek(progress * 1000L, true);
            mTextCurrTime.setText(Utility.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void onSelectMusic() {
        String[] items = { getString(R.string.Use_theme_soundtrack), getString(R.string.Select_music_track) };
        mCurDialog = new AlertDialog.Builder(this).setTitle(R.string.Set_soundtrack)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 stops playback, writes an empty path and a zero range into audio
                        // clip 0, and applies the soundtrack again. Item 1 opens a system chooser
                        // for any openable audio file, and its result arrives in onActivityResult.
                        if (which == 0) {
                            stopPlayback();
                            mProjectList.updateAudioClip(mProjectIndex, 0, "", 0, 0, 0);
                            setAudioSource();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("audio/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.Select_music_track)), Action_onPickMusic);
                        }
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, cancelled picks and results that carry no data.
        if (requestCode != Action_onPickMusic || resultCode != RESULT_OK || data == null) {
            return;
        }
        String path = getRealPathFromURI(data.getData());
        long duration = 0;
        // Reads the duration from the returned URI. The value in milliseconds is multiplied by
        // 1000, so a 210,000 ms track becomes 210,000,000 µs.
        Cursor cursor = getContentResolver().query(data.getData(), new String[] { MediaStore.Audio.Media.DURATION }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                duration = cursor.getLong(0) * 1000;
            }
            cursor.close();
        }
        // A pick whose path cannot be resolved, or whose duration is missing or zero, is dropped
        // without a message.
        if (path == null || duration <= 0) {
            return;
        }
        // Only a track longer than the limit is refused; a track of exactly ten minutes passes.
        if (duration > MAX_MUSIC_DURATION_US) {
            mCurDialog = Utility.createSimpleDialog(this, R.string.Soundtrack_too_long, R.string.Soundtracks_cannot_be_longer_than_10_minutes_, R.string.OK, null);
            mCurDialog.show();
            return;
        }
        stopPlayback();
        // The new track replaces audio clip 0. It plays from source offset 0, starts at timeline 0
        // and covers its full duration.
        mProjectList.updateAudioClip(mProjectIndex, 0, path, 0, 0, duration);
        setAudioSource();
    }

    private void onProduce() {
        // A second request while producing is ignored. Projects longer than five minutes are
        // refused before the resolution prompt appears.
        if (mStage == PlaybackStage.Production) {
            return;
        }
        if (ErrorCaseCheckUtility.isTimeLineOverThan5Min(mProjectList)) {
            mCurDialog = Utility.createSimpleDialog(this, R.string.Unable_to_save_video, R.string.Unable_to_save_videos_longer_than_5_minutes_, R.string.OK, null);
            mCurDialog.show();
            return;
        }
        String[] items = { getString(R.string.Small_360p_640x360), getString(R.string.Medium_540p_960x540), getString(R.string.High_720p_1280x720) };
        mCurDialog = new AlertDialog.Builder(this).setTitle(R.string.Video_resolution)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The three items line up with the three rows of RESOLUTIONS.
                        startProduction(RESOLUTIONS[which][0], RESOLUTIONS[which][1]);
                    }
                }).show();
    }

    private void startProduction(int width, int height) {
        // Playback stops first so the engine is not previewing while it encodes. The file name
        // comes from queryOutputFileName, given the folder, the project title and the engine's
        // getMaxFileName value.
        stopPlayback();
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        String title = mProjectList.getTitle(mProjectIndex);
        mOutputPath = folder + "/" + Utility.queryOutputFileName(folder, title, VideoEditor.getMaxFileName());

        // The GL view takes the production size and mode before the engine starts encoding.
        mGLController.setProductionSize(width, height);
        mGLController.changeGL(GLController.PreviewGLType.Production);
        VideoEditor.setEncodeResolution(width, height);
        VideoEditor.encodeStart(mOutputPath, width, height);
        setStage(PlaybackStage.Production);
        mNavigationBar.setStage(NavigationBar.NavigationStage.Production);

        mProgressDialog = new CLNoPhysicalTouchProgressDialog(this);
        mProgressDialog.setTitle(R.string.Creating_video);
        mProgressDialog.setProgressStyle(CLNoPhysicalTouchProgressDialog.STYLE_HORIZONTAL);
        // The maximum is in milliseconds, to match the updater's pos / 1000.
        mProgressDialog.setMax((int) (mFullDuration / 1000));
        // The dialog cannot be dismissed with back, so the Cancel button is the only way to end
        // early.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelProduction();
            }
        });
        mProgressDialog.show();
        mHandler.post(mProductionUpdater);
    }

    private void cancelProduction() {
        // The updater is removed before the cancel so it cannot reach onProductionDone for this
        // job; the partial output is then deleted.
        mHandler.removeCallbacks(mProductionUpdater);
        VideoEditor.encodeCancel();
        Utility.deleteFile(new File(mOutputPath));
        endProduction();
    }

    /**
     * Shared by cancel and completion: dismisses the dialog, returns the GL view to playback and
     * sets Stop.
     */
    private void endProduction() {
        mProgressDialog.dismiss();
        mGLController.changeGL(GLController.PreviewGLType.Playback);
        setStage(PlaybackStage.Stop);
    }

    private void onProductionDone() {
        endProduction();
        // The scanner's connection arrives on the main thread, so the wrapper waits on another.
        final String outputPath = mOutputPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerWrapper scanner = new MediaScannerWrapper(PreviewPage.this);
                scanner.scan(outputPath, "video/mp4");
                scanner.release();
            }
        }).start();
        // The completion dialog shows the full path of the saved file.
        mCurDialog = new AlertDialog.Builder(this).setTitle(R.string.Movie_complete)
                .setMessage(getString(R.string.Your_movie_is_done_and_has_been_saved_to_your_storage) + "\n" + mOutputPath)
                .setPositiveButton(R.string.OK, null).show();
    }

    /**
     * GL thread: the engine's panel is set up on the new surface; the engine draws the frames.
     */
    @Override
    public void onSurfaceCreated() {
        VideoEditor.initVideoPanel();
    }

    @Override
    public void onDrawFrame() {
        // Logs at verbose level for every frame the renderer draws.
        Log.v(TAG, "onDrawFrame");
    }
}
