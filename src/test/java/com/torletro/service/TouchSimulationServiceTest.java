/*
 * Drives TouchSimulationService with stage and command extras and reads back the script file it is
 * expected to write in the app's files directory: a fixed header, then pointer lines with a
 * one-second wait between them. The last test runs the app with auto-select mode on and checks
 * three things. The Style screen starts the service with a command, touches from a device id above
 * 0 are swallowed, and backing out of the media picker stops the service and clears the stage.
 */
package com.torletro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.AppHost;
import com.torletro.PowerDirectorMobile.MediaPicker;
import com.torletro.PowerDirectorMobile.ThemePicker;
import com.torletro.pdr.DRA131008_01.R;
import com.torletro.projectlist.ProjectList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchSimulationServiceTest {
    /**
     * Every expected script starts with this header, and the first test expects the tap lines to
     * follow it directly.
     */
    private static final String HEADER = "type= raw events\ncount= 1\nspeed= 1.0\nstart data >>\n";

    /**
     * send deletes this file before each command, so a file left by an earlier command is never
     * read as the new one.
     */
    private File script() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "PowerDirector_Mobile_script.txt");
    }

    /**
     * Polls up to 50 times at 20 ms, about one second, for the script to appear, then waits 100 ms
     * more before reading. Null means no script was written, so every call that writes nothing
     * costs about 1.1 s.
     */
    private String send(ServiceController<TouchSimulationService> service, String stage, String command) throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TouchSimulationService.class);
        // A null stage leaves the extra out entirely, which is how the tests send a command with
        // no stage.
        if (stage != null) {
            intent.putExtra(pkg + ".STAGE", stage);
        }
        intent.putExtra(pkg + ".COMMAND", command);
        script().delete();
        // The service is expected to have been created before this call, which is why each test
        // calls create() first.
        service.withIntent(intent).startCommand(0, 1);
        for (int i = 0; i < 50 && !script().exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        return script().exists() ? new String(Files.readAllBytes(script().toPath())) : null;
    }

    @Test
    public void aCommandWritesItsTapsAfterTheScriptHeader() throws Exception {
        ServiceController<TouchSimulationService> service = Robolectric.buildService(TouchSimulationService.class).create();
        // SELECT_CONTENT on the Style stage is expected to give two pointer lines at the same
        // point, 487,495, differing only in their third value, with a 1000 ms wait between them.
        assertEquals(HEADER
                + "captureDispatchPointer(0,0,0,487.0,495.0,0,0,0,0,0,0,0)\nUserWait(1000)\n"
                + "captureDispatchPointer(0,0,1,487.0,495.0,0,0,0,0,0,0,0)", send(service, "Style", "SELECT_CONTENT"));
        // Without a stage the previous one is used.
        assertTrue(send(service, null, "GOTO_NEXT_STEP").endsWith("captureDispatchPointer(0,0,1,1173.0,673.0,0,0,0,0,0,0,0)"));
    }

    @Test
    public void anUnknownStageOrCommandSendsNoTap() throws Exception {
        ServiceController<TouchSimulationService> service = Robolectric.buildService(TouchSimulationService.class).create();
        // Nowhere is not a known stage and Source has no SELECT_CONTENT. The stageless call that
        // follows must also write nothing, so this test takes at least about 3.3 s.
        assertEquals(null, send(service, "Nowhere", "SELECT_CONTENT"));
        assertEquals(null, send(service, "Source", "SELECT_CONTENT"));
        assertEquals(null, send(service, null, "GOTO_NEXT_STEP"));
    }

    @Test
    public void autoSelectModeDrivesTheStyleScreenAndBackOnSourceStopsTheService() throws Exception {
        MediaPicker picker = AppHost.start().get();
        ProjectList projectList = (ProjectList) picker.getApplication();
        // The flag is set before the picker moves on, so reaching the Style screen is expected to
        // start the service without any call from the test.
        projectList.isAutoSelectModeEnabled = true;
        AppHost.pick(picker, R.id.btn_add, AppHost.addMedia("photo.jpg", "a.jpg"));
        picker.findViewById(R.id.btn_next).performClick();
        ThemePicker style = AppHost.follow(picker, ThemePicker.class);

        // Gives the Style screen 2.3 s of real time before its service start is looked for.
        Thread.sleep(2300);
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        String pkg = style.getPackageName();
        assertEquals(TouchSimulationService.class.getName(), command.getComponent().getClassName());
        assertEquals("Style", command.getStringExtra(pkg + ".STAGE"));
        assertEquals("SELECT_CONTENT", command.getStringExtra(pkg + ".COMMAND"));

        // A touch from a simulated device (id above 0) is consumed before the views see it.
        View next = style.findViewById(R.id.btn_next);
        int[] at = new int[2];
        next.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // This 13-argument obtain takes pointer count 1, pressure, size, meta state and
            // precisions, then device id 1 as its twelfth argument. x and y lie 5 px inside
            // btn_next's top-left corner, so an ordinary tap there would hit the button; true
            // means the event was consumed.
            assertTrue(style.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, at[0] + 5, at[1] + 5, 1, 1, 0, 1, 1, 1, 0)));
        }
        AppHost.idle();
        // After the main looper is idled no activity has been started, which shows the button's
        // click never ran.
        assertEquals(null, AppHost.lastStarted(style));

        style.findViewById(R.id.btn_prev).performClick();
        AppHost.destroy(style);
        picker = AppHost.launch(MediaPicker.class).get();
        // Back from Style and a fresh MediaPicker put the test on the source screen again; backing
        // out there is expected to finish it and stop the service.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(TouchSimulationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The project's stage is expected to be null once the source screen has been left.
        assertFalse(projectList.getStage() != null);
    }
}
