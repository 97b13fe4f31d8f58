/*
 * Integer codes for a media source kind: one video, three still-image formats, and -1 for invalid.
 */
package com.torletro.utility;

public class SourceType
{
	public static final int	SOURCE_TYPE_INVALID     = -1;
	public static final int	SOURCE_TYPE_VIDEO		= 0;
	public static final int	SOURCE_TYPE_IMAGE_PNG	= 1;
	public static final int	SOURCE_TYPE_IMAGE_JPEG	= 2;
	public static final int	SOURCE_TYPE_IMAGE_BMP	= 3;
};
