package com.torletro.PowerDirectorMobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.Surface;

import java.lang.ref.WeakReference;

/**
 * Java entry points to the native editing engine. Every method is static, so any state lives on
 * the native side rather than in this activity instance.
 */
public class VideoEditor extends ActivityBase
{
    /**
     * Receives the ticket of a frame request once that frame is complete.
     */
    static interface VideoTrimCallback {
        void VideoTrimGetFrameComplete(int ticket);
    }

    /**
     * The listener is held weakly, so registering it does not keep it alive. It starts empty, so
     * completions before registration are dropped.
     */
    private static WeakReference<VideoTrimCallback> mVideoTrimCallback_ref = new WeakReference<VideoTrimCallback>(null);
    /**
     * Replaces any earlier listener; passing null clears it.
     */
    static public void setVideoTrimCallback(VideoTrimCallback cb) {
        mVideoTrimCallback_ref = new WeakReference<VideoTrimCallback>(cb);
    }

    /**
     * Forwards the ticket to the registered listener. If none is registered, or it has been
     * collected, nothing happens.
     */
    static public void VideoTrimGetFrameComplete(int ticket) {
    	VideoTrimCallback cb = mVideoTrimCallback_ref.get();
    	if(cb != null) {
    		cb.VideoTrimGetFrameComplete(ticket);
    	}
    }
    
    /** get max. number of path length */
    public static native int getMaxFullPath();
    
    /** get max. number of file name length */
    public static native int getMaxFileName();
    
    /**
    *  set theme xml while player is at stopped state.
    * 
    *  @param xmlFileName The string indicates the theme configure filename.
    */
   public static native void setThemeXML(String xmlFileName);

    /** Initialize internal parameters */
    public static native void initVideoPanel();
    
    /**
    *  set audio source while player is at stopped state.
    * 
    *  @param fullPath The string indicates the full path of the audio source
    *  @param clipTrimStart Start position (start time) of trim for the audio source
    *  @param clipTrimEnd End position (stop time) of trim for the audio source
    *  @param muxerOffset Start position in the player timeline for the audio source
    */
   public static native void setAudioSource(String fullPath, long clipTrimStart, long clipTrimEnd, long muxerOffset);

   /**
   *  set intro image while player is at stopped state.
   * 
   *  @param fullPath The string indicates the full path of the intro image
   */
  public static native void setIntroTitleImage(String fullPath);

   
   /**
    * Reads back the video-source side of the balance set by setSoundBalance.
    */
   public static native double getVideoSoundBalance();
   
   public static native double getBackgroundSoundBalance();
   
   /**
    * Sets the video and audio source balances together in one call.
    */
   public  static native void setSoundBalance(double dBVideoSrcBalance, double dBAudioSrcBalance);
   
	/**
	 *  set total duration of all videos
	 *   
	 *  @param fullduration The total duration of the videos
	 */
	public static native void setFullDuration(long fullduration);
	
	public static native long getFullDuration();
	
    /**
    *  set video source while player is at stopped state.
     * 
     *  @param fullPath full path string
     *  @param fullPathAlt another video source full path string
     *  @param clipTrimStart start time of the video clip
     *  @param clipTrimEnd end time of the video clip
     */
    public static native void setVideoSource(String fullPath, String fullPathAlt, long clipTrimStart, long clipTrimEnd, long muxerOffset, long initStartTime,
    									     int speed, int mute, int flags, int fixedFrame);
    
   /** Call to create preview engine */
  public static native void previewCreate();
	
  /** Call to init preview engine */
  public static native void previewInit();

  /** Call to destroy preview engine */
  public static native void previewDestroy();
    
  /**  call to start playing video */
	public static native void previewStart(Surface surfFullView,
											Surface surfPIP,
										    Surface surfPIP_FR,
										    Surface surfOPV);
	   
  /**  call to stop playing video */
  public static native void previewStop();    
    
    /**
     *  call to pause playing video 
     */
    public static native void previewPause();


    /** resume the player engine from pause mode to play mode.
     */
    public static native void previewResume();
    
    /** destroy the player engine.
     */
   public static native void previewUninit();

   public static native void nativeInit();

   /**
    * Read back through getEncodeWidth and getEncodeHeight.
    */
   public static native void setEncodeResolution(int width, int height);

   public static native int getEncodeWidth();
   public static native int getEncodeHeight();

   public static native void setVideoClip(String filename);
      
   public static native void setAssetManager(AssetManager mgr);

   
   /**
    * Paired with videoTrimDestroy.
    */
   public static native void videoTrimNativeInit();
   public static native void videoTrimDestroy();
    
   /**
    * The encode calls below act on the encode started here.
    */
   public static native void encodeStart(String filepath, int originalWidth, int originalHeight);
   public static native void encodePause();
   public static native void encodeResume();
   public static native void encodeCancel();
   public static native long encodeGetFrameCurPos();

   /**
    * Moves the preview to pos; needFrame selects whether a frame is wanted at the new position.
    */
   public static native void previewSeek(long pos, boolean needFrame);

   /**
    * Draws into the caller's bitmap, so bmp must already exist at the given width.
    */
   public static native void GetFrameByTime(long time,
           int index,
            Bitmap bmp,
            int width, boolean highlight);

 /** generate a thumb jpg from a video 
  *
  *@param inputPath Input video file path
  *@param outputPath Output jpg file path
  *@param outputTempName Output file name of jpg
  *@param outputTempExt Output file extension of jpg
  *@param startTrim Start Time of the video clip to generate jpg file  
  *@param endTrim End Time of the video clip to generate jpg file  
  *@param thumbWidth Width of the output jpg
  *@param thumbHeight Height of the output jpg
  *@return status code
  */
  public static native int generateThumbJPG(String inputPath, String outputPath, String outputTempName, String outputTempExt, 
								long pos, 
								long startTrim,
								long endTrim,
								int thumbWidth, 
								int thumbHeight,
								int fixedFrame);
  

  /** 
   * Get current preview position.
   *
   * @return Preview position.
   */
  public static native long previewGetCurrPos();

  /**
   * The function is used for exiting the singleton instance, and its cache is released.
   */
  public static native void nativeRelease();
}
