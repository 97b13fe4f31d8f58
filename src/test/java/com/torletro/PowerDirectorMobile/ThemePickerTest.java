/*
 * Tests the theme screen reached by pressing Next on the Source screen after adding one photo.
 * setUp leaves a ThemePicker in mStyle. Tests find each theme's views by adding the theme index to
 * the ID_BEGIN constants, so theme i's label is TEXT_ID_BEGIN + i. The chosen theme is read back
 * from the Theme element of the saved project: -1 means nothing has been saved yet, and Done or
 * Next store the tapped index.
 */
package com.torletro.PowerDirectorMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.AppHost;
import com.torletro.pdr.DRA131008_01.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDrawable;
import org.w3c.dom.Element;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemePickerTest {
    private MediaPicker mPicker;
    private ThemePicker mStyle;

    /** Adds a photo on the Source screen and presses Next. */
    @Before
    public void setUp() throws Exception {
        mPicker = AppHost.start().get();
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.jpg", "a.jpg"));
        mPicker.findViewById(R.id.btn_next).performClick();
        // follow returns the ThemePicker that the picker's Next started.
        mStyle = AppHost.follow(mPicker, ThemePicker.class);
    }

    private String themeId() throws Exception {
        // Reads the id attribute of the project's first Theme element.
        return AppHost.projectElements(mStyle, "Theme").get(0).getAttribute("id");
    }

    private Bitmap shownFrame(int theme) {
        // Returns the bitmap currently shown by the given theme's preview image.
        return ((BitmapDrawable) ((ImageView) mStyle.findViewById(ThemePicker.IMAGE_ID_BEGIN + theme)).getDrawable()).getBitmap();
    }

    @Test
    public void styleScreenShowsTheThreeThemesAndCyclesTheSelectedOne() throws Exception {
        String[] labels = { "Travel Map", "Memory Field", "Slide Show" };
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) mStyle.findViewById(ThemePicker.TEXT_ID_BEGIN + i)).getText().toString());
        }
        assertTrue(mStyle.findViewById(R.id.step_style).isFocused());
        // Theme 0 starts selected, as its highlight carries the selected frame background.
        assertEquals(R.drawable.movie_frame_bg_selected,
                shadowOf(mStyle.findViewById(ThemePicker.BUTTONHIGHLIGHT_ID_BEGIN).getBackground()).getCreatedFromResId());
        Bitmap first = shownFrame(0);
        // Sleeping lets wall-clock time pass and idle then runs pending main-thread work; a
        // different Bitmap object shows that the preview moved to another frame.
        Thread.sleep(250);
        AppHost.idle();
        assertNotSame(first, shownFrame(0));
    }

    @Test
    public void themesThatFillNoWholeRowStillShow() {
        AppHost.destroy(mStyle);
        org.robolectric.android.controller.ActivityController<ThemePicker> controller = Robolectric.buildActivity(ThemePicker.class);
        // Set before setup so the value is in place when onCreate lays out the buttons; with two
        // per row, the third theme sits alone in the second row.
        controller.get().miButtonCountEachRow = 2;
        mStyle = controller.setup().get();
        assertEquals("Slide Show", ((TextView) mStyle.findViewById(ThemePicker.TEXT_ID_BEGIN + 2)).getText().toString());
    }

    @Test
    public void doneSavesTheTappedThemeAndCancelAndPreviousChangeNothing() throws Exception {
        // Tapping theme 2 moves the selection, so theme 0's highlight falls back to the unselected
        // style_n background.
        mStyle.findViewById(ThemePicker.BUTTONHIGHLIGHT_ID_BEGIN + 2).performClick();
        assertEquals(R.drawable.style_n,
                shadowOf(mStyle.findViewById(ThemePicker.BUTTONHIGHLIGHT_ID_BEGIN).getBackground()).getCreatedFromResId());
        shadowOf(mStyle).clickMenuItem(R.id.cancel_theme);
        // Cancel leaves the theme unsaved at -1 and returns to MediaPicker.
        assertEquals("-1", themeId());
        assertEquals(MediaPicker.class.getName(), AppHost.lastStarted(mStyle).getComponent().getClassName());

        mStyle.findViewById(R.id.btn_prev).performClick();
        // Previous also leaves the theme unsaved.
        assertEquals("-1", themeId());

        shadowOf(mStyle).clickMenuItem(R.id.done);
        // Done saves the tapped index, 2.
        assertEquals("2", themeId());
        assertEquals(MediaPicker.class.getName(), AppHost.lastStarted(mStyle).getComponent().getClassName());
    }

    @Test
    public void nextSavesTheThemeAndOpensPreview() throws Exception {
        mStyle.findViewById(ThemePicker.BUTTONHIGHLIGHT_ID_BEGIN + 1).performClick();
        mStyle.findViewById(R.id.btn_next).performClick();
        // Next saves the tapped index before it opens PreviewPage.
        assertEquals("1", themeId());
        assertEquals(PreviewPage.class.getName(), AppHost.lastStarted(mStyle).getComponent().getClassName());
    }

    @Test
    public void addingMediaToAThemedProjectMakesItsThumbnail() throws Exception {
        // Done saves theme 0, the default, so the project has a theme before the media is added.
        shadowOf(mStyle).clickMenuItem(R.id.done);
        AppHost.destroy(mStyle);
        mPicker = AppHost.launch(MediaPicker.class).get();
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.png", "b.png"));

        String name = AppHost.projectFile(mPicker).getName().replace(".xml", "");
        File thumb = new File(MediaPicker.THUMB_IMAGE + name + ".jpg");
        // The test polls up to 100 × 50 ms, that is 5 s, for the file, then waits 200 ms more and
        // idles before reading it.
        for (int i = 0; i < 100 && !thumb.isFile(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        AppHost.idle();
        Bitmap bitmap = BitmapFactory.decodeFile(thumb.getPath());
        // The thumbnail of a project with a theme is 320 × 180.
        assertEquals(320, bitmap.getWidth());
        assertEquals(180, bitmap.getHeight());
        Element thumbnail = AppHost.projectElements(mPicker, "Thumbnail").get(0);
        assertEquals(thumb.getPath(), thumbnail.getAttribute("src"));
        assertEquals("My Movie", thumbnail.getAttribute("title"));
        assertEquals("0", thumbnail.getAttribute("id"));
        // clip_src still names a.jpg, the project's first clip, and not the newly added b.png.
        assertTrue(thumbnail.getAttribute("clip_src").endsWith("a.jpg"));
        // The title image file is written as well.
        assertTrue(new File(PreviewPage.TITLE_IMAGE).isFile());
    }
}
