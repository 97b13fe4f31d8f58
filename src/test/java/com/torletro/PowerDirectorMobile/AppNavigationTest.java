/*
 * Drives the Source (MediaPicker), Style (ThemePicker) and Preview (PreviewPage) screens through
 * the AppHost helpers. Each check reads the intent a screen started last to see where Back, Next
 * and the step buttons lead. Other checks cover what the logo shows and how a storage eject is
 * handled. Every test begins on a fresh device on the Source screen with one photo already picked
 * into the project.
 */
package com.torletro.PowerDirectorMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.torletro.AppHost;
import com.torletro.pdr.DRA131008_01.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppNavigationTest {
    private MediaPicker mPicker;

    @Before
    public void setUp() throws Exception {
        mPicker = AppHost.start().get();
        AppHost.pick(mPicker, R.id.btn_add, AppHost.addMedia("photo.jpg", "a.jpg"));
    }

    /**
     * Returns the class name of the screen started most recently, or null when none was started.
     * Earlier starts are drained, so a later call sees only new ones.
     */
    private static String started(Activity activity) {
        Intent intent = AppHost.lastStarted(activity);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Leaves the Source screen with Next and opens the Style screen that it started. */
    private ThemePicker openStyle() {
        mPicker.findViewById(R.id.btn_next).performClick();
        // Next only starts the Style screen; follow then ends the Source screen and builds Style
        // from that same intent.
        return AppHost.follow(mPicker, ThemePicker.class);
    }

    @Test
    public void ejectingTheMediaStorageWarnsAndStartsANewProject() throws Exception {
        String oldProject = AppHost.projectFile(mPicker).getPath();
        // An eject for a path other than external storage must be ignored, with no toast and no
        // dialog.
        mPicker.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/usb")));
        AppHost.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.shownDialog());

        // Ejecting the external storage directory itself shows both the toast and the dialog and
        // moves the app to a different project file.
        mPicker.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
        AppHost.idle();
        assertEquals("Unable to edit video because there is a problem with your storage", ShadowToast.getTextOfLatestToast());
        assertEquals("Unable to preview video because there is a problem with the original media files.", AppHost.shownMessage());
        assertFalse(oldProject.equals(AppHost.projectFile(mPicker).getPath()));
    }

    @Test
    public void theLogoOfEachScreenShowsAboutWithTheVersion() {
        mPicker.findViewById(R.id.logo).performClick();
        assertEquals("Movie Editor\nVersion 1.0", AppHost.shownMessage());
        AppHost.shownDialog().dismiss();
        ThemePicker style = openStyle();
        style.findViewById(R.id.logo).performClick();
        assertEquals("Movie Editor\nVersion 1.0", AppHost.shownMessage());
        AppHost.shownDialog().dismiss();
        style.findViewById(R.id.btn_next).performClick();
        PreviewPage preview = AppHost.follow(style, PreviewPage.class);
        preview.findViewById(R.id.logo).performClick();
        assertEquals("Movie Editor\nVersion 1.0", AppHost.shownMessage());
    }

    @Test
    public void backAndTheNavigationStepsFollowTheParentChain() {
        // A step button also finishes the current screen. So the Source screen is destroyed and
        // relaunched before the test goes on to Style.
        mPicker.findViewById(R.id.step_style).performClick();
        assertEquals(ThemePicker.class.getName(), started(mPicker));
        assertTrue(mPicker.isFinishing());
        AppHost.destroy(mPicker);
        mPicker = AppHost.launch(MediaPicker.class).get();
        ThemePicker style = openStyle();

        style.onBackPressed();
        assertEquals(MediaPicker.class.getName(), started(style));
        style.findViewById(R.id.step_source).performClick();
        assertEquals(MediaPicker.class.getName(), started(style));
        style.findViewById(R.id.step_preview).performClick();
        assertEquals(PreviewPage.class.getName(), started(style));
        // Preview is built from a plain explicit intent with no extras, not from the one Style
        // started.
        Intent toPreview = new Intent(style, PreviewPage.class);
        AppHost.destroy(style);

        PreviewPage preview = Robolectric.buildActivity(PreviewPage.class, toPreview).setup().get();
        AppHost.idle();
        preview.onBackPressed();
        assertEquals(ThemePicker.class.getName(), started(preview));
        // finish() is checked apart from Back, and it too sends the user back to Style.
        preview.finish();
        assertEquals(ThemePicker.class.getName(), started(preview));
        preview.findViewById(R.id.step_source).performClick();
        assertEquals(MediaPicker.class.getName(), started(preview));

        // Back on the Source screen leaves the app.
        AppHost.destroy(preview);
        mPicker = AppHost.launch(MediaPicker.class).get();
        // Drains whatever the relaunched Source screen started while opening, so the null below
        // reflects only what Back did.
        AppHost.lastStarted(mPicker);
        mPicker.onBackPressed();
        assertTrue(mPicker.isFinishing());
        assertNull(started(mPicker));
    }
}
