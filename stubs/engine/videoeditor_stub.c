/*
 * Stand-in for the native editing engine behind VideoEditor (its renderer and encoder are not
 * rebuilt). The build compiles this one file into every library that MediaPicker loads. It keeps
 * the sound balance, encode resolution, full duration and the play and encode positions, and
 * ignores sources, theme, title and surfaces. It answers plainly: the preview position follows
 * the clock while playing, and an encode creates its output file and advances a step towards the
 * full duration on each position query. No frame is decoded, drawn or encoded.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

#define FN(name) Java_com_torletro_PowerDirectorMobile_VideoEditor_##name
#define ENCODE_STEPS 20

static jlong full_duration = 0;
static jdouble video_balance = 1.0, audio_balance = 0.0;
static jint encode_width = 0, encode_height = 0;
static int playing = 0;
static jlong play_pos = 0, play_start = 0;
static FILE *encode_file = NULL;
static int encode_paused = 0;
static jlong encode_pos = 0;

static jlong now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

static jlong current_pos(void) {
    if (playing) {
        play_pos = now_us() - play_start;
        if (play_pos > full_duration) play_pos = full_duration;
    }
    return play_pos;
}

static void close_encode(void) {
    if (encode_file != NULL) {
        fclose(encode_file);
        encode_file = NULL;
    }
}

JNIEXPORT void JNICALL FN(nativeInit)(JNIEnv *env, jclass cls) {
    playing = 0;
    play_pos = 0;
    close_encode();
}

JNIEXPORT jint JNICALL FN(getMaxFullPath)(JNIEnv *env, jclass cls) { return 4096; }
JNIEXPORT jint JNICALL FN(getMaxFileName)(JNIEnv *env, jclass cls) { return 255; }

JNIEXPORT void JNICALL FN(setAssetManager)(JNIEnv *env, jclass cls, jobject mgr) {}
JNIEXPORT void JNICALL FN(setThemeXML)(JNIEnv *env, jclass cls, jstring path) {}
JNIEXPORT void JNICALL FN(setIntroTitleImage)(JNIEnv *env, jclass cls, jstring path) {}
JNIEXPORT void JNICALL FN(setAudioSource)(JNIEnv *env, jclass cls, jstring path, jlong trimStart,
        jlong trimEnd, jlong offset) {}
JNIEXPORT void JNICALL FN(setVideoSource)(JNIEnv *env, jclass cls, jstring path, jstring pathAlt,
        jlong trimStart, jlong trimEnd, jlong offset, jlong initStart, jint speed, jint mute,
        jint flags, jint fixedFrame) {}
JNIEXPORT void JNICALL FN(initVideoPanel)(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL FN(setSoundBalance)(JNIEnv *env, jclass cls, jdouble video, jdouble audio) {
    video_balance = video;
    audio_balance = audio;
}
JNIEXPORT jdouble JNICALL FN(getVideoSoundBalance)(JNIEnv *env, jclass cls) { return video_balance; }
JNIEXPORT jdouble JNICALL FN(getBackgroundSoundBalance)(JNIEnv *env, jclass cls) { return audio_balance; }

JNIEXPORT void JNICALL FN(setFullDuration)(JNIEnv *env, jclass cls, jlong duration) { full_duration = duration; }
JNIEXPORT jlong JNICALL FN(getFullDuration)(JNIEnv *env, jclass cls) { return full_duration; }

JNIEXPORT void JNICALL FN(previewCreate)(JNIEnv *env, jclass cls) { playing = 0; play_pos = 0; }
JNIEXPORT void JNICALL FN(previewInit)(JNIEnv *env, jclass cls) { playing = 0; play_pos = 0; }
JNIEXPORT void JNICALL FN(previewUninit)(JNIEnv *env, jclass cls) { playing = 0; }
JNIEXPORT void JNICALL FN(previewDestroy)(JNIEnv *env, jclass cls) { playing = 0; }

JNIEXPORT void JNICALL FN(previewStart)(JNIEnv *env, jclass cls, jobject s1, jobject s2, jobject s3, jobject s4) {
    play_start = now_us() - play_pos;
    playing = 1;
}
JNIEXPORT void JNICALL FN(previewStop)(JNIEnv *env, jclass cls) { playing = 0; play_pos = 0; }
JNIEXPORT void JNICALL FN(previewPause)(JNIEnv *env, jclass cls) { current_pos(); playing = 0; }
JNIEXPORT void JNICALL FN(previewResume)(JNIEnv *env, jclass cls) {
    play_start = now_us() - play_pos;
    playing = 1;
}
JNIEXPORT void JNICALL FN(previewSeek)(JNIEnv *env, jclass cls, jlong pos, jboolean needFrame) {
    play_pos = pos;
    play_start = now_us() - pos;
}
JNIEXPORT jlong JNICALL FN(previewGetCurrPos)(JNIEnv *env, jclass cls) { return current_pos(); }

JNIEXPORT void JNICALL FN(setEncodeResolution)(JNIEnv *env, jclass cls, jint width, jint height) {
    encode_width = width;
    encode_height = height;
}
JNIEXPORT jint JNICALL FN(getEncodeWidth)(JNIEnv *env, jclass cls) { return encode_width; }
JNIEXPORT jint JNICALL FN(getEncodeHeight)(JNIEnv *env, jclass cls) { return encode_height; }

JNIEXPORT void JNICALL FN(encodeStart)(JNIEnv *env, jclass cls, jstring path, jint width, jint height) {
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    close_encode();
    encode_file = fopen(cpath, "wb");
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    encode_pos = 0;
    encode_paused = 0;
}
JNIEXPORT void JNICALL FN(encodePause)(JNIEnv *env, jclass cls) { encode_paused = 1; }
JNIEXPORT void JNICALL FN(encodeResume)(JNIEnv *env, jclass cls) { encode_paused = 0; }
JNIEXPORT void JNICALL FN(encodeCancel)(JNIEnv *env, jclass cls) { close_encode(); }
JNIEXPORT jlong JNICALL FN(encodeGetFrameCurPos)(JNIEnv *env, jclass cls) {
    if (encode_file != NULL && !encode_paused) {
        encode_pos += full_duration / ENCODE_STEPS + 1;
        if (encode_pos >= full_duration) {
            encode_pos = full_duration;
            close_encode();
        }
    }
    return encode_pos;
}
