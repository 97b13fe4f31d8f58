/*
 * Checks how the expansion helper finds OBB files in the package's folder under Android/obb on
 * external storage. A main file named main.<version>.<package>.obb is enough while the patch
 * version is zero. A patch version above zero also needs patch.<patch>.<package>.obb before
 * isFileExist answers true.
 */
package com.torletro.APKExpansion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class APKExpansionHelperTest {
    @Test
    public void aPatchVersionAboveZeroNeedsThePatchFileToo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        folder.mkdirs();
        // Only the main file for version 7 exists at first, so the test alone decides which files
        // are on storage.
        File main = new File(folder, "main.7." + pkg + ".obb");
        main.createNewFile();

        assertTrue(APKExpansionHelper.isFileExist(context, 7, 0));
        assertFalse(APKExpansionHelper.isFileExist(context, 8, 0));
        // The main version matches but patch 3 has no file yet, so the check fails.
        assertFalse(APKExpansionHelper.isFileExist(context, 7, 3));
        // With patch 3 still missing, the file list holds the main path alone, while isFileExist
        // already reports false.
        assertArrayEquals(new String[] { main.getAbsolutePath() }, APKExpansionHelper.getAPKExpansionFiles(context, 7, 3));
        new File(folder, "patch.3." + pkg + ".obb").createNewFile();
        assertTrue(APKExpansionHelper.isFileExist(context, 7, 3));
        assertArrayEquals(new String[] { main.getAbsolutePath(), new File(folder, "patch.3." + pkg + ".obb").getAbsolutePath() },
                APKExpansionHelper.getAPKExpansionFiles(context, 7, 3));
    }
}
