/*
 * Sets up a GLES 2 surface with 8-bit colour, an alpha channel only when translucent, and the
 * given depth and stencil bits. A private renderer then forwards the surface-created and draw
 * events to the single Callback on the GL thread. The renderer also stores the surface size in
 * mWidth and mHeight and keeps a frame count per second that getFPS reads. The protected fields
 * let subclasses choose the render mode before they call _init.
 */
package com.torletro.media;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.torletro.PowerDirectorMobile.grid.FrameRateCounter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView with its own renderer. The renderer hands each GL event to one Callback on the GL
 * thread and counts the frames drawn.
 */
public class CLGLSurfaceView extends GLSurfaceView {
    protected String TAG = "CLGLSurfaceView";

    /**
     * Called on the GL thread.
     */
    public interface Callback {
        void onSurfaceCreated();
        void onDrawFrame();
    }

    /**
     * Read only in _init, so changing it later does not change the render mode.
     */
    protected boolean mDirtyRenderMode = false;
    /**
     * The size last passed to onSurfaceChanged; both stay 0 until the first surface exists.
     */
    protected int mWidth = 0;
    protected int mHeight = 0;
    protected boolean mIsPixelBuffer = false;

    private Callback mCallback = null;
    /**
     * Frames counted since mFrameCountStart, the wall-clock ms when the current window began; mFPS
     * holds the count of the last finished window.
     */
    private int mFrameCount = 0;
    private long mFrameCountStart = 0;
    private int mFPS = 0;
    /**
     * Field initializers run in order, so this uses the value TAG has from its own initializer,
     * not a value a subclass sets later.
     */
    private FrameRateCounter mFrameRateCounter = new FrameRateCounter(TAG);

    /**
     * The caller sets the fields and calls _init itself, as CLGLPixelBuffer does.
     */
    public CLGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * Ready to use at once: opaque, 16-bit depth, no stencil.
     */
    public CLGLSurfaceView(Context context, boolean dirtyRenderMode) {
        super(context);
        mDirtyRenderMode = dirtyRenderMode;
        _init(false, 16, 0);
    }

    protected void _init(boolean translucent, int depth, int stencil) {
        Log.i(TAG, "_init translucent:" + translucent + " depth:" + depth + " stencil:" + stencil);
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        // The client version and config chooser are set before setRenderer, which GLSurfaceView
        // requires. Alpha bits are 8 only when translucent.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, translucent ? 8 : 0, depth, stencil);
        setRenderer(new Renderer());
        // A dirty view draws only on requestRender().
        setRenderMode(mDirtyRenderMode ? RENDERMODE_WHEN_DIRTY : RENDERMODE_CONTINUOUSLY);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Queues the callback's draw on the GL thread.
     */
    public void queueEventFromCallback() {
        // Runs the callback's draw outside a rendered frame, so the frame counter does not count
        // it.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onDrawFrame();
                }
            }
        });
    }

    /**
     * Frames drawn in the last whole second.
     */
    public int getFPS() {
        return mFPS;
    }

    private class Renderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (mCallback != null) {
                mCallback.onSurfaceCreated();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mWidth = width;
            mHeight = height;
            // The viewport covers the whole new surface.
            gl.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (mCallback != null) {
                mCallback.onDrawFrame();
            }
            mFrameRateCounter.count();
            long now = System.currentTimeMillis();
            mFrameCount++;
            // A window closes after 1000 ms. The first window is measured from a start of 0, so it
            // closes on the first frame and reports 0. After that, each report is the number of
            // frames drawn since the last reset, for example 58.
            if (now - mFrameCountStart >= 1000) {
                mFPS = mFrameCountStart == 0 ? 0 : mFrameCount;
                mFrameCount = 0;
                mFrameCountStart = now;
            }
        }
    }
}
