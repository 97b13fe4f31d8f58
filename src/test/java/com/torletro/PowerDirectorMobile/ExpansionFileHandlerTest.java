/*
 * Tests the screen that unpacks the main expansion file, a zip written to the obb folder under
 * version 22149, into the app's storage root. Each run is judged by the screen's result code, the
 * error code it puts in its result intent and the files that exist afterwards. Separate cases
 * cover a good zip, a truncated zip, an entry that climbs out of the root, destruction before the
 * unpack runs, a missing file the user declines and a started download that ends in failure.
 */
package com.torletro.PowerDirectorMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.torletro.APKExpansion.ExpansionFileDownloaderService;
import com.torletro.AppHost;
import com.torletro.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpansionFileHandlerTest {
    /**
     * setUp only computes this path and writeObb creates the file. Tests that never call writeObb
     * therefore see no expansion file.
     */
    private File mObb;

    @Before
    public void setUp() {
        AppHost.setUpDevice("asus", "Nexus 7");
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        mObb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + packageName + "/main.22149." + packageName + ".obb");
    }

    /** The theme package as the expansion file holds it, with one entry that points outside. */
    private void writeObb() throws Exception {
        mObb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mObb))) {
            // Each entry's content is its own name, so a file's bytes can be compared with the
            // path it came from. The third name starts with .. to reach the parent of the root.
            for (String name : new String[] { "Theme/Travel/Theme.xml", "Theme/Travel/frame/frame.png", "../outside.txt" }) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
    }

    @Test
    public void theExpansionFileIsUnpackedIntoTheStorageRoot() throws Exception {
        writeObb();
        ExpansionFileHandler handler = AppHost.launch(ExpansionFileHandler.class).get();

        // The dialog is read after the unpack has already run, because AppHost makes AsyncTasks
        // run on the calling thread.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unpacking theme package", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
        // Entries keep their path under the storage root, so Theme/Travel/Theme.xml ends up as
        // Travel/Theme.xml in the theme root folder.
        assertEquals("Theme/Travel/Theme.xml", new String(java.nio.file.Files.readAllBytes(
                new File(Utility.getThemeRootFolder() + "Travel/Theme.xml").toPath())));
        assertTrue(new File(Utility.getThemeRootFolder() + "Travel/frame/frame.png").isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(handler).getResultCode());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void aBrokenExpansionFileIsReportedAsFailed() throws Exception {
        writeObb();
        byte[] whole = java.nio.file.Files.readAllBytes(mObb.toPath());
        // Keeping only the first 60 bytes cuts off the zip's central directory at the end of the
        // file. Validation then fails, and the screen cancels with that error code.
        java.nio.file.Files.write(mObb.toPath(), java.util.Arrays.copyOf(whole, 60));
        ExpansionFileHandler handler = AppHost.launch(ExpansionFileHandler.class).get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(handler).getResultCode());
        assertEquals(ExpansionFileHandler.ERROR_VALIDATE_ZIP_FILE_FAILED, shadowOf(handler).getResultIntent().getIntExtra(ExpansionFileHandler.KEY_ERROR_CODE, -1));
    }

    @Test
    public void entriesThatWouldLandOutsideTheStorageRootAreSkipped() throws Exception {
        writeObb();
        // The third entry would resolve to outside.txt beside the root folder. It must not be
        // written, while the entries inside the root still are.
        AppHost.launch(ExpansionFileHandler.class);
        assertTrue(new File(Utility.getSDCardRootFolder() + "Theme/Travel/Theme.xml").isFile());
        assertFalse(new File(new File(Utility.getSDCardRootFolder()).getParentFile(), "outside.txt").exists());
    }

    @Test
    public void destroyingTheScreenCancelsTheUnpacking() throws Exception {
        writeObb();
        List<Runnable> pending = new ArrayList<Runnable>();
        // Collecting the AsyncTask runnables instead of running them lets the screen be destroyed
        // before the unpack starts. Running them afterwards must then write nothing.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        ActivityController<ExpansionFileHandler> controller = Robolectric.buildActivity(ExpansionFileHandler.class).setup();
        controller.pause().stop().destroy();
        for (Runnable r : pending) {
            r.run();
        }
        AppHost.idle();
        assertFalse(new File(Utility.getThemeRootFolder() + "Travel/Theme.xml").exists());
    }

    @Test
    public void withoutTheFileTheUserIsAskedAndCancelFinishesTheApp() {
        // With no expansion file present, the screen opens a dialog asking for the theme package.
        ExpansionFileHandler handler = AppHost.launch(ExpansionFileHandler.class).get();
        assertEquals("Theme package required", shadowOf((AlertDialog) AppHost.shownDialog()).getTitle().toString());
        AppHost.pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(handler).getResultCode());
        assertEquals(ExpansionFileHandler.ERROR_UNKNOWN_FAILED, shadowOf(handler).getResultIntent().getIntExtra(ExpansionFileHandler.KEY_ERROR_CODE, -1));

        MediaPicker picker = AppHost.launch(MediaPicker.class).get();
        // Hands the handler's cancel result to the Source screen's result callback by hand;
        // receiving it must finish the app.
        shadowOf(picker).callOnActivityResult(MediaPicker.Action_onExpansionFile, shadowOf(handler).getResultCode(), shadowOf(handler).getResultIntent());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aStartedDownloadIsRefusedItsLicenceAndFails() {
        // The host runs the app's download service and binds the screen to it.
        ServiceController<ExpansionFileDownloaderService> service = Robolectric.buildService(ExpansionFileDownloaderService.class).create();
        // Binding is answered with the service's own binder, so the screen talks to the service
        // created above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ExpansionFileDownloaderService.class),
                service.get().onBind(new Intent()));
        ExpansionFileHandler handler = AppHost.launch(ExpansionFileHandler.class).get();

        // The positive button starts the download service, and the screen stays open until the
        // service reports back.
        AppHost.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExpansionFileDownloaderService.class.getName(), started.getComponent().getClassName());
        assertFalse(handler.isFinishing());
        // Running the start command makes the service try the download. The test expects it to
        // fail, after which the screen finishes with the download error code.
        service.withIntent(started).startCommand(0, 1);
        AppHost.idle();

        assertTrue(handler.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(handler).getResultCode());
        assertEquals(ExpansionFileHandler.ERROR_DOWNLOAD_FAILED, shadowOf(handler).getResultIntent().getIntExtra(ExpansionFileHandler.KEY_ERROR_CODE, -1));
    }
}
