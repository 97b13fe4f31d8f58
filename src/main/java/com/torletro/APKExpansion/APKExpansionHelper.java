package com.torletro.APKExpansion;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the app's expansion files: main.<mainVersion>.<package>.obb and, for a patch version above
 * 0, patch.<patchVersion>.<package>.obb, in <external storage>/Android/obb/<package>/.
 */
public class APKExpansionHelper {

    private static String[] getExpectedFiles(Context context, int mainVersion, int patchVersion) {
        String packageName = context.getPackageName();
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + packageName + "/";
        ArrayList<String> files = new ArrayList<String>();
        files.add(folder + "main." + mainVersion + "." + packageName + ".obb");
        if (patchVersion > 0) {
            files.add(folder + "patch." + patchVersion + "." + packageName + ".obb");
        }
        return files.toArray(new String[files.size()]);
    }

    /**
     * True when every expected expansion file is on storage.
     */
    public static boolean isFileExist(Context context, int mainVersion, int patchVersion) {
        for (String path : getExpectedFiles(context, mainVersion, patchVersion)) {
            if (!new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The paths of the expected expansion files that are on storage, main first.
     */
    public static String[] getAPKExpansionFiles(Context context, int mainVersion, int patchVersion) {
        ArrayList<String> found = new ArrayList<String>();
        for (String path : getExpectedFiles(context, mainVersion, patchVersion)) {
            if (new File(path).exists()) {
                found.add(path);
            }
        }
        return found.toArray(new String[found.size()]);
    }
}
