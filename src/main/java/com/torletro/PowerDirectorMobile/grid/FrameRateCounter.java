/*
 * Logs the average milliseconds per frame and frames per second after every 50 calls to count(),
 * then starts a new measuring window.
 */
package com.torletro.PowerDirectorMobile.grid;

import android.util.Log;

public class FrameRateCounter {
	private int mFrameCount = 0;
	private String mTag;
	private long mStartTime = System.nanoTime();
	public FrameRateCounter(String tag) {
		mTag = tag;
	}
	public void count() {
		mFrameCount++;
		if ((mFrameCount % 50) == 0) {
			long currentTime = System.nanoTime();
			double secondSpent = (currentTime - mStartTime) / 1e9;
			// For example, 50 frames over 0.5 s gives 10 ms per frame and 100 fps.
			double msPerFrame = 1000*secondSpent / mFrameCount;
			double fps = 1000/msPerFrame;
			Log.i(mTag, "ms / frame: " + msPerFrame + " - fps: " + fps);
			mFrameCount = 0;
			mStartTime = currentTime;
		}
	}
}
