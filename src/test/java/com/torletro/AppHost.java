package com.torletro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.PowerDirectorMobile.ActivityBase;
import com.torletro.PowerDirectorMobile.MediaPicker;
import com.torletro.PowerDirectorMobile.ThemePicker;
import com.torletro.projectlist.ProjectList;
import com.torletro.stubs.MediaStoreProvider;
import com.torletro.utility.Utility;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a start under Robolectric: the device (a Nexus 7 that DeviceFilter lists),
 * its free storage and its media provider, then the launcher activity with its Application.
 */
public class AppHost {
    public static MediaStoreProvider mediaStore;

    public static void setUpDevice(String manufacturer, String model) {
        resetProcess();
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getAbsolutePath(), 1 << 20, 1 << 19, 1 << 19);
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The device's AsyncTask pool is the host's: tasks run in turn on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static ActivityController<MediaPicker> start() {
        setUpDevice("asus", "Nexus 7");
        return launch(MediaPicker.class);
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle();
        return controller;
    }

    /** Ends the screen and opens the screen that it started last. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = lastStarted(from);
        destroy(from);
        T next = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return next;
    }

    /** The host ends a finished screen. */
    public static void destroy(Activity activity) {
        activity.finish();
        try {
            java.lang.reflect.Method performDestroy = Activity.class.getDeclaredMethod("performDestroy");
            performDestroy.setAccessible(true);
            performDestroy.invoke(activity);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    /**
     * Each start is a new process on the device: the screens' static state starts empty.
     */
    private static void resetProcess() {
        try {
            java.lang.reflect.Field created = ActivityBase.class.getDeclaredField("mCreatedActivity");
            created.setAccessible(true);
            ((List<?>) created.get(null)).clear();
            for (String name : new String[] { "miSelectedButtonID", "miLastSelectedButtonID" }) {
                java.lang.reflect.Field field = ThemePicker.class.getDeclaredField(name);
                field.setAccessible(true);
                field.setInt(null, -1);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs what the app posted to its main thread, giving its own threads time to finish. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the add button and picks the item in the gallery (the host's part). */
    public static void pick(Activity picker, int addButton, Uri uri) {
        picker.findViewById(addButton).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        if (!Intent.ACTION_GET_CONTENT.equals(request.intent.getAction())) {
            throw new AssertionError("not a pick: " + request.intent);
        }
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Copies a test file to the device's storage and scans it into the media provider. */
    public static Uri addMedia(String resource, String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        try (InputStream in = AppHost.class.getResourceAsStream("/media/" + resource)) {
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return scan(file);
    }

    public static Uri scan(File file) {
        String name = file.getName().toLowerCase();
        String table = name.endsWith(".mp4") ? "video" : name.endsWith(".m4a") ? "audio" : "images";
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        return mediaStore.insert(Uri.parse("content://media/external/" + table + "/media"), values);
    }

    /** The project XML file of the current project. */
    public static File projectFile(Activity activity) {
        return new File(Utility.getRootFolder() + "Project/" + ((ProjectList) activity.getApplication()).getName(0) + ".xml");
    }

    /** The elements with the tag in the project XML on storage, in document order. */
    public static List<org.w3c.dom.Element> projectElements(Activity activity, String tag) throws Exception {
        org.w3c.dom.NodeList nodes = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(projectFile(activity)).getElementsByTagName(tag);
        List<org.w3c.dom.Element> elements = new ArrayList<org.w3c.dom.Element>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((org.w3c.dom.Element) nodes.item(i));
        }
        return elements;
    }

    /** Presses down and up on the view at (x, y) of its own coordinates. */
    public static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The screen most recently started, with the earlier starts dropped. */
    public static Intent lastStarted(Activity activity) {
        Intent last = shadowOf(activity).getNextStartedActivity();
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        return last;
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the alert dialog on screen. */
    public static void pressDialogButton(int which) {
        ((android.app.AlertDialog) shownDialog()).getButton(which).performClick();
        idle();
    }

    /** The dialog on screen, or null. */
    public static android.app.Dialog shownDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the alert dialog on screen, or null. */
    public static String shownMessage() {
        android.app.Dialog dialog = shownDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/" + name + ".png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
