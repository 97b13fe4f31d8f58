/*
 * Checks what the app shows on first launch: the empty Source screen with only the add buttons
 * enabled, and a new project saved on external storage. It also checks that a device the app does
 * not recognise gets a not-compatible dialog and no layout.
 */
package com.torletro.PowerDirectorMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import com.torletro.AppHost;
import com.torletro.pdr.DRA131008_01.R;
import com.torletro.projectlist.ProjectList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsTheSourceScreenWithANewProjectOnStorage() {
        MediaPicker picker = AppHost.start().get();

        assertNull(AppHost.shownDialog());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.no_content_view).getVisibility());
        assertTrue(picker.findViewById(R.id.btn_add).isEnabled());
        assertTrue(picker.findViewById(R.id.no_content_add).isEnabled());
        // With no items, Next, Reset, Delete and Trim all start disabled.
        for (int id : new int[] { R.id.btn_next, R.id.btn_reset, R.id.btn_delete, R.id.btn_trim }) {
            assertFalse(picker.findViewById(id).isEnabled());
        }
        // The Source step indicator has focus and the Preview step is disabled.
        assertTrue(picker.findViewById(R.id.step_source).isFocused());
        assertFalse(picker.findViewById(R.id.step_preview).isEnabled());

        ProjectList projectList = (ProjectList) picker.getApplication();
        // The project file is named after entry 0 of the ProjectList and must already exist when
        // start returns.
        File project = new File(Environment.getExternalStorageDirectory(),
                "TorleTro/MovieEditor/Project/" + projectList.getName(0) + ".xml");
        assertTrue(project.isFile());
        assertEquals("My Movie", projectList.getTitle(0));
    }

    @Test
    public void unlistedDeviceGetsTheNotCompatibleDialogAndNoLayout() {
        AppHost.setUpDevice("unknown", "robolectric");
        MediaPicker picker = AppHost.launch(MediaPicker.class).get();

        assertTrue(AppHost.shownMessage().contains("not compatible with Movie Editor"));
        // No layout was set, so view_source is not found.
        assertNull(picker.findViewById(R.id.view_source));
    }
}
