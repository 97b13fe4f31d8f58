package com.torletro.media;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

public class CLGLPixelBuffer extends CLGLSurfaceView {
	
    /**
     * Creates an off-screen pixel buffer of the given size and sets up its GL surface right away.
     * @param context
     */
    public CLGLPixelBuffer(Context context, int width, int height) {
        super(context);
        TAG = "CLGLPixelBuffer";
        
        mDirtyRenderMode = true;
        mWidth = width;
        mHeight = height;
        
        mIsPixelBuffer = true;
        
        Log.i(TAG, "Init");
        _init(true, 16, 0);
        
        Log.i(TAG, "surfaceCreated");
        // The surface callbacks are called directly, with no holder, instead of arriving from a
        // window.
        surfaceCreated((SurfaceHolder) null);
        
        Log.i(TAG, "surfaceChanged");
        surfaceChanged(null, 0, width, height);
    }
    
    public void release(){
    	Log.i(TAG, "release and detachedfromwindow (to exit the thread)");
    	// The detach handler is called directly; the log says this is how the thread exits.
    	onDetachedFromWindow();
    }
}
