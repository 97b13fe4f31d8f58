/*
 * Keeps one active GL render target and switches it between an on-screen CLGLSurfaceView for
 * playback, added to the given layout, and an off-screen CLGLPixelBuffer for production. The
 * setters only store values that changeGL reads when it creates a target, so they must be called
 * before the switch. Render, event, pause and resume calls go to whichever target is active and do
 * nothing when none is.
 */
package com.torletro.utility;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.torletro.media.CLGLPixelBuffer;
import com.torletro.media.CLGLSurfaceView;

public class GLController {
    public final static String TAG = "GLController";

    public enum PreviewGLType {
        Playback, Production
    }

    /**
     * Points at mGLPlayback, mGLProduction or nothing; every forwarding method checks it for null.
     */
    protected CLGLSurfaceView    mGLActive = null;
    protected CLGLSurfaceView    mGLPlayback = null;
    protected CLGLPixelBuffer    mGLProduction = null;
    protected Context            mContext = null;
    protected ViewGroup          mLayout = null;
    /**
     * Read only when the pixel buffer is created; changing them later does not affect an existing
     * buffer.
     */
    protected int                mProductionW = 0;
    protected int                mProductionH = 0;
    protected int                mPlaybackW = 0;
    protected int                mPlaybackH = 0;
    protected int                mPlaybackX = 0;
    protected int                mPlaybackY = 0;
    protected CLGLSurfaceView.Callback mPlaybackCallback = null;

    public GLController(Context context, ViewGroup layout) {
        Log.i(TAG, "GLController");
        mContext = context;
        mLayout = layout;
    }

    public boolean changeGL(PreviewGLType type) {
        Log.i(TAG, "changeGL");

        // Cleared first, so a production switch that fails on size leaves no active target rather
        // than the old one.
        mGLActive = null;
        if (type == PreviewGLType.Production) {
            Log.i(TAG, "changeGL to Production");
            if (mProductionW <= 0 || mProductionH <= 0) {
                Log.e(TAG, "Production size error: w:" + mProductionW + " h:" + mProductionH + ". Must call setProductionSize() first.");
                return false;
            }

            // Switching to production takes the playback view out of the layout, and switching
            // back releases the pixel buffer, so at most one of the two exists after a successful
            // switch.
            if (mGLPlayback != null) {
                removePlayback();
            }

            if (mGLProduction == null) {
                mGLProduction = new CLGLPixelBuffer(mContext, mProductionW, mProductionH);
            }
            mGLActive = mGLProduction;
        } else if (type == PreviewGLType.Playback) {
            Log.i(TAG, "changeGL to Playback");
            if (mGLProduction != null) {
                mGLProduction.release();
                mGLProduction = null;
            }

            // An existing view is reused as is, so a new size, position or callback applies only
            // after removePlayback.
            if (mGLPlayback == null) {
                mGLPlayback = new CLGLSurfaceView(mContext, true);
                mGLPlayback.setCallback(mPlaybackCallback);

                mLayout.addView(mGLPlayback, mPlaybackW, mPlaybackH);

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mGLPlayback.getLayoutParams();
                // Uses the stored x and y as the view's left and top margins within the layout.
                layoutParams.setMargins(mPlaybackX, mPlaybackY, 0, 0);
            }
            mGLActive = mGLPlayback;
        }
        return true;
    }

    public void setProductionSize(int w, int h) {
        Log.i(TAG, "setProductionSize: w:" + w + " h:" + h);
        mProductionW = w;
        mProductionH = h;
    }

    public void setPlaybackSizePos(int w, int h, int x, int y) {
        mPlaybackW = w;
        mPlaybackH = h;
        mPlaybackX = x;
        mPlaybackY = y;
    }

    public void setPlaybackCallback(CLGLSurfaceView.Callback pCallback) {
        mPlaybackCallback = pCallback;
    }

    public void requestRender() {
        if (mGLActive != null) {
            Log.i(TAG, "requestRender");
            mGLActive.requestRender();
        }
    }

    public void queueEvent() {
        if (mGLActive != null) {
            Log.i(TAG, "queueEvent");
            mGLActive.queueEventFromCallback();
        }
    }

    public void onPause() {
        if (mGLActive != null) {
            mGLActive.onPause();
        }
    }

    public void onResume() {
        if (mGLActive != null) {
            mGLActive.onResume();
        }
    }

    public void removePlayback() {
        if (mGLPlayback != null) {
            mLayout.removeView(mGLPlayback);
            mGLPlayback = null;
        }
    }

    public int getFPS() {
        int FPS = 0;
        // Returns 0 when no playback view exists, such as while production is active.
        if (mGLPlayback != null) {
            FPS = mGLPlayback.getFPS();
        }
        return FPS;
    }
}
