/*
 * A SurfaceView that registers itself as its own holder callback, keeps a flag telling whether a
 * usable surface exists, and forwards each surface event to one optional external callback. The
 * flag is set on creation or when the size changes to a positive value, and cleared on
 * destruction, before each event is forwarded.
 */
package com.torletro.PowerDirectorMobile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CLSurfaceTexture extends SurfaceView implements SurfaceHolder.Callback {
	
	protected boolean mIsSurfaceCreated = false;
	
	/**
	 * Holds a single listener; addCallback replaces any earlier one instead of adding to a list.
	 */
	SurfaceHolder.Callback mCallback = null;
	public CLSurfaceTexture(Context context) {
		super(context);
		init();
	}
	
	public CLSurfaceTexture(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CLSurfaceTexture(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() { 
		this.getHolder().addCallback(this);
	}
	
	public void addCallback(SurfaceHolder.Callback callback) {
		mCallback = callback;
	}
	
	public boolean IsSurfaceCreated() {
		return mIsSurfaceCreated;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d("CLSurfaceTexture", "surfaceChanged()");
		// A change to zero width or height leaves the flag as it was.
		if (width > 0 && height > 0)
			mIsSurfaceCreated = true;
		
		if (mCallback != null) {
			mCallback.surfaceChanged(holder, format, width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("CLSurfaceTexture", "surfaceCreated()");
		mIsSurfaceCreated = true;
		
		if (mCallback != null) {
			mCallback.surfaceCreated(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mIsSurfaceCreated = false;
		
		if (mCallback != null) {
			mCallback.surfaceDestroyed(holder);
		}
	
	}
			
}
