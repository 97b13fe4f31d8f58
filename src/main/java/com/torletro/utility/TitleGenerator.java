/*
 * Renders a text string into a bitmap and saves it as a PNG. createTitlePng rejects zero sizes and
 * then calls createTextBitmap, which lays the text out in an off-screen TextView and captures it
 * as a bitmap. createTitlePng then writes that bitmap next to a .nomedia marker file.
 * createTextBitmapOld draws text straight onto a canvas with its own line wrapping, and the other
 * methods here do not call it.
 */
package com.torletro.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torletro.projectlist.ProjectList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TitleGenerator {
    private static final String TAG = "TitleGenerator";

    /**
     * Private constructor: the class only has static methods.
     */
    private TitleGenerator() {
    }
    /**
    * Create a PNG image with text and save to a file.
    *@param filePath 		    path of the image file
    *@param imgWidth            width of image
    *@param imgHeight          height of image 
    *@param textRegionWidth  width of text region
    *@param textRegionHeight height of text region
    *@param strText           context of the text which should be added to image
    *@param fontFilePath      file path of font
    *@param fontSize          font size
    *@param fontColor         font color
    *@param textAlign         align of the text in the image, includes left,right and center.
    *@return          indicate whether this function was executed with succssful
    */
    public static boolean createTitlePng(String filePath, int imgWidth, int imgHeight,
                int textRegionWidth, int textRegionHeight, String strText,
                String fontFilePath, int    fontSize, int fontColor, Paint.Align textAlign)
    {
        if( imgWidth == 0 || imgHeight == 0 ) {
            Log.e(TAG, "TitleGenerator The resolution of output file can not be zero.");
            return false;
        }
        
        if( textRegionWidth == 0 || textRegionHeight == 0 ) {
            Log.e(TAG, "TitleGenerator The resolution of text region can not be zero.");
            return false;
        }
        
        // Underline is off.
        Bitmap bitmap = createTextBitmap(imgWidth, imgHeight, textRegionWidth, textRegionHeight, 
                    Bitmap.Config.ARGB_8888, strText, fontFilePath, Typeface.NORMAL, false, fontSize, fontColor, textAlign);
        
        // Holds the result of the PNG compression, or false if a file or stream step throws.
        boolean bSuccess;
        
        try {
            File f = new File(filePath);
            File dir = f.getParentFile();
            if (!dir.exists())
                dir.mkdirs();
            if (!f.exists())
                f.createNewFile();
            //add no media file
            File nomedia = new File(dir.getAbsoluteFile() + "/" + ".nomedia");
            if(!nomedia.exists())
                nomedia.createNewFile();
            OutputStream outputStream = new FileOutputStream(f);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            bitmap.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bSuccess = false;
        } catch (IOException e) {
            e.printStackTrace();
            bSuccess = false;
        }
        return bSuccess;
    }

    public static Bitmap createTextBitmapOld(int imgWidth, int imgHeight,
            int textRegionWidth, int textRegionHeight, Bitmap.Config pixelFormat,
            String strContext, String fontFilePath, int fontStyle,
            boolean bUnderline, int fontSize, int fontColor, Paint.Align textAlign){
        
        Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(bitmap);
        
        TextPaint textPaint = new TextPaint();
        textPaint.setUnderlineText(bUnderline);
        
        // Loads the font from a file path, whereas createTextBitmap loads it from app assets.
        Typeface fontFromSdCard = Typeface.createFromFile(fontFilePath);
        Typeface fontType = Typeface.create(fontFromSdCard, fontStyle);
        textPaint.setTypeface(fontType);
        textPaint.setTextSize(fontSize);
        
        textPaint.setAntiAlias(true);
        textPaint.setColor(fontColor);
        textPaint.setTextAlign(textAlign);
        
        // get the height of which will be add to canvas        
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Line pitch is 1.2 times the font's ascent-to-descent span, and linespacing is the extra
        // gap. Adding one gap counts the lines that fit, since the last line needs no gap below
        // it. For example, a span of 50 gives a pitch of 60 and a gap of 10, and a region 170 high
        // fits (10 + 170) / 60 = 3 lines.
        float interline = fontMetrics.descent - fontMetrics.ascent;
        int fontHeight = Math.round(interline*1.2f); 
        int linespacing = (fontHeight - Math.round(interline));
        int nLine = (linespacing + textRegionHeight)/fontHeight;
                    
        float x = 0;
        // Puts the first baseline at minus the ascent, so the tops of the glyphs start at y = 0.
        float y = 0 - fontMetrics.ascent;
        
        int i = 0, c = 0;
        while(i<nLine && c < strContext.length()){
            
            int next = strContext.length();
            int j = c + 1;
            // Greedy wrap: the substring grows one character at a time until it is wider than the
            // region, so lines can break inside words.
            for(;j<=strContext.length();++j){
                float width = textPaint.measureText(strContext, c, j);
                if( width > textRegionWidth ){
                    next = j-1;
                    break;
                }
            }
            
            // If even one character is wider than the region, drawing stops and the partly drawn
            // bitmap is returned.
            if( next == c ) // can't create text
                return bitmap;
                
            // x is the anchor point for the paint's alignment, measured within the text region,
            // which starts at x = 0.
            if( textAlign == Paint.Align.LEFT )            
                x = 0;
            else if( textAlign == Paint.Align.CENTER )
                x = (textRegionWidth/2);
            else if( textAlign == Paint.Align.RIGHT )
                x = (textRegionWidth);
            canvas.drawText(strContext, c, next, x, y, textPaint);
            y = y + fontHeight;
            c = next;
            ++i;
        }
        
        return bitmap;
    }
    
    public static Bitmap createTextBitmap(int imgWidth, int imgHeight,
            int textRegionWidth, int textRegionHeight, Bitmap.Config pixelFormat,
            String strContext, String fontFilePath, int fontStyle,
            boolean bUnderline, int fontSize, int fontColor, Paint.Align textAlign){
        
        // Uses the application context from ProjectList, so that context must be available before
        // this is called.
        TextView tv = new TextView(ProjectList.getAppContext());
        tv.setLayerType(TextView.LAYER_TYPE_SOFTWARE, null);
        tv.setText(strContext);        
        Typeface fontFamily = Typeface.DEFAULT;
        try {
            // The font path is read as an asset path. If loading fails, the default typeface is
            // kept.
            fontFamily = Typeface.createFromAsset(ProjectList.getAppContext().getAssets(), fontFilePath);
        } catch(Exception e){
            // keep the default typeface
        }
        
        Typeface fontType = Typeface.create(fontFamily, fontStyle);
        tv.setTypeface(fontType);
        
        tv.setTextColor(fontColor);
        // TextView treats this value as scaled pixels (sp), so the pixel size depends on the
        // device's density and font scale.
        tv.setTextSize(fontSize); // in sp
        
        int flags = Paint.ANTI_ALIAS_FLAG;
        if( bUnderline ){            
            flags = flags | Paint.UNDERLINE_TEXT_FLAG;
        }
        
        tv.setPaintFlags(flags);

        if( textAlign == Paint.Align.LEFT )
            tv.setGravity(Gravity.TOP | Gravity.LEFT); 
        else if( textAlign == Paint.Align.CENTER )
            tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        else if( textAlign == Paint.Align.RIGHT )
            tv.setGravity(Gravity.TOP | Gravity.RIGHT);
        
        tv.setDrawingCacheEnabled(true);
        
        // Both measure specs are EXACTLY, so the view, and the captured bitmap, take the full
        // image size.
        tv.measure(View.MeasureSpec.makeMeasureSpec(imgWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(imgHeight, View.MeasureSpec.EXACTLY));
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        
        // pad the view so the text region is centered in the image
        tv.setPadding((imgWidth-textRegionWidth)/2, (imgHeight-textRegionHeight)/2, (imgWidth-textRegionWidth)/2, (imgHeight-textRegionHeight)/2);        
        
        tv.getDrawingCache();
        
        Rect bounds = new Rect();
        tv.getLineBounds(0, bounds);
        int lineHeight = tv.getLineHeight();
        // Estimates how many lines fit in the region: subtract the first line's extra height over
        // the line height, divide by the line height, round, and use at least 1. For example, a
        // region 200 high with a line height of 50 and first-line bounds of 60 gives (200 - 10) /
        // 50 = 3.8, so 4 lines.
        int nLine = Math.max(1, Math.round( (float)(textRegionHeight-(bounds.height() - lineHeight ))/lineHeight) );
        tv.setMaxLines(nLine);
        
        // The bitmap is taken from the drawing cache before the next line turns the cache off.
        Bitmap bmp = Bitmap.createBitmap(tv.getDrawingCache());
        tv.setDrawingCacheEnabled(false);
        return bmp;
    }
}
