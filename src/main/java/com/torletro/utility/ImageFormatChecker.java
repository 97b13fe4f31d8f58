/*
 * Reads an image's byte size, pixel width and height, and MIME type, then tests those values
 * against a Filter. The content-Uri constructor takes them from a MediaStore row, and the path
 * constructor decodes only the file header. Both constructors fill the same four fields, which the
 * getters and isPassed read back. When the MediaStore row has a size but lacks a dimension, the
 * header of the row's DATA path is decoded instead.
 */
package com.torletro.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ImageFormatChecker
{
	private static final String TAG	  = "ImageFormatChecker";
	private static final boolean DEBUG = false;

	/**
	 * Holds the limits for isPassed. Each setter returns this so calls chain, a negative limit
	 * disables that check, and an empty type set accepts any MIME type.
	 */
	public static class Filter
	{
		// unit: byte
		private long maxFileSize;
		// unit: pixel
		private long maxResolution;
		private Set<String> mTypes;

		public Filter()
		{
			maxResolution = -1;
			maxFileSize = -1;
			mTypes = new HashSet<String>();
		}

		public Filter maxResolution(long val)
		{
			maxResolution = val;
			return this;
		}

		public Filter maxFileSize(long val)
		{
			maxFileSize = val;
			return this;
		}

		public Filter allowType(String... types)
		{
			mTypes.addAll(Arrays.asList(types));
			return this;
		}
	}

	private long mWidth = 0;
	private long mHeight = 0;
	private long mFileSize = -1;
	private String mMIMEContainer = null;

	public ImageFormatChecker(Context targetContext, Uri targetUri) throws IOException
	{
		if(targetContext == null || targetUri == null)
			throw new IOException();
		//=== BEGIN: Query image file type in content
		ContentResolver cr = targetContext.getContentResolver();
		String selectFields[] = { MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.MIME_TYPE };
		// If the query yields no row, the fields keep their defaults: size -1, width and height 0,
		// and MIME null.
		Cursor cursor = cr.query(targetUri, selectFields, null, null, null);
		try {
			if(cursor != null && cursor.moveToFirst())
			{
				mFileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
				mWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH));
				mHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT));
				mMIMEContainer = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
				// Decodes the file header only when the row reports a nonzero size but a zero
				// width or height; that decode also replaces mFileSize with the file's length on
				// disk.
				if(mFileSize > 0 && (mWidth == 0 || mHeight == 0))
				{
					BitmapFactory.Options opts = getImageInfo(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
					mWidth = opts.outWidth;
					mHeight = opts.outHeight;
				}
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		//=== END: Query image file type in content
		dumpMeta();
	}

	public ImageFormatChecker(String targetFilePath) throws IOException
	{
		BitmapFactory.Options opts = getImageInfo(targetFilePath);
		mWidth = opts.outWidth;
		mHeight = opts.outHeight;
		mMIMEContainer = opts.outMimeType;
		dumpMeta();
	}

	/**
	 * Sets mFileSize from the file length and returns options carrying only outWidth, outHeight
	 * and outMimeType, because inJustDecodeBounds stops the pixels from being allocated; a missing
	 * file throws IOException with the path as its message.
	 */
	private BitmapFactory.Options getImageInfo(String targetFilePath) throws IOException
	{
		File targetFile = new File(targetFilePath);
		if(!targetFile.exists())
			throw new IOException(targetFilePath);

		mFileSize = targetFile.length();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		//Do not load the bitmap into memory
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(targetFilePath, opts);
		return opts;
	}

	private void dumpMeta()
	{
	}

	/**
	 * All three checks must pass. For example, maxResolution 2000000 rejects a 1920x1080 image
	 * because 1920*1080 = 2073600, while a size left at -1 passes any nonnegative maxFileSize.
	 */
	public boolean isPassed(Filter filter)
	{
		return	(filter.maxFileSize < 0 || mFileSize <= filter.maxFileSize) &&
				(filter.maxResolution < 0 || mWidth*mHeight <= filter.maxResolution) &&
				(filter.mTypes.isEmpty() || filter.mTypes.contains(mMIMEContainer));
	}

	public final long getFileSize()			{return mFileSize;}

	public final long getWidth()				{return mWidth;}

	public final long getHeight()			{return mHeight;}

	public final String getContainerMIME()	{return mMIMEContainer;}
}
