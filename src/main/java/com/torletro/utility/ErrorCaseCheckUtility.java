/*
 * Runs static checks on the first project (index 0) of a ProjectList. They report whether it lacks
 * a theme, title or clips, whether its timeline exceeds five minutes, and which clips are broken
 * or missing. Each check reads the list only through its getters and returns a flag or a list of
 * clip indexes. The private constructor keeps the class from being instantiated.
 */
package com.torletro.utility;

import android.graphics.BitmapFactory;

import com.torletro.projectlist.ProjectList;

import java.io.File;
import java.util.ArrayList;

public class ErrorCaseCheckUtility {
    private static final String TAG = "ErrorCaseCheckUtility";
    // indicate there is some problems with video clip duration above 00:05:00:00
    // 5 * 60 * 1000 * 1000 = 300000000
    private static final int mVideoMaxDuration = 300000000;

    public static boolean isNoTheme(ProjectList projectList) {
        boolean isNoTheme = false;
        int bufPrjIdx = 0;
        // A negative theme id counts as no theme; 0 and above pass.
        if (0 > projectList.getThemeId(bufPrjIdx)) {
            isNoTheme = true;
        }
        return isNoTheme;
    }

    public static boolean isNoTitle(ProjectList projectList) {
        boolean isNoTitle = false;
        int bufPrjIdx = 0;
        if (0 == projectList.getTitle(bufPrjIdx).length()) {
            isNoTitle = true;
        }
        return isNoTitle;
    }

    public static boolean isNoContent(ProjectList projectList) {
        boolean isNoContent = false;
        int bufPrjIdx = 0;
        if (0 >= projectList.getVideoClipCount(bufPrjIdx)) {
            isNoContent = true;
        }
        return isNoContent;
    }

    /**
     * Strictly greater: a timeline of exactly 300,000,000 microseconds is not too long.
     */
    public static boolean isTimeLineOverThan5Min(ProjectList projectList) {
        boolean isTooLong = false;
        int bufPrjIdx = 0;
        Utility.ProjectTimeLine projectTimeLine = Utility.getProjectTimeLine(ProjectList.getAppContext(),
                projectList, bufPrjIdx);

        // Compared in microseconds, the same unit as mVideoMaxDuration.
        long prjTotalDuration = projectTimeLine.prjDuraitonUS;
        if (prjTotalDuration > mVideoMaxDuration) {
            isTooLong = true;
        }
        return isTooLong;
    }

    public static boolean HasBrokenFile(ProjectList projectList) {
        int clipCount = 0;
        int bufPrjIdx = 0;
        boolean result = false;
        clipCount = projectList.getVideoClipCount(bufPrjIdx);
        for (int item = 0; item < clipCount; item++) {
            // Only non-video clips are decoded.
            if (projectList.getVideoClipSourceMediaType(bufPrjIdx, item) == SourceType.SOURCE_TYPE_VIDEO)    // skip if it is video
                continue;
            result = isBrokenImage(projectList.getVideoClipPath(bufPrjIdx, item),projectList.getVideoClipSourceMediaType(bufPrjIdx, item));

            // Stops at the first broken image: with clips video, good image, broken image it
            // returns true at index 2 without checking further.
            if (result) return  result; //find first broken file
        }
        return result;
    }

    public static boolean isBrokenImage(String inputFilePath, int sourceMediaType) {
        boolean brokenImage = false;
        if (sourceMediaType != SourceType.SOURCE_TYPE_VIDEO) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Reads only the header; a file that is missing or can't be decoded leaves no positive
            // width and height, which marks it broken.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(inputFilePath,opts);
            if(opts.outHeight<=0||opts.outWidth<=0)
            {
                brokenImage=true;
            }
        }
        return brokenImage;
    }
    public static ArrayList<Integer> getMissingVideoFilesIndex(
            ProjectList projectList) {
        ArrayList<Integer> missedFiles = new ArrayList<Integer>();
        int bufPrjIdx = 0;
        int videoClipCnt = projectList.getVideoClipCount(bufPrjIdx);
        String filePath = null;
        long duration = 0;
        int mediaType = -1;

        for (int i = 0; i < videoClipCnt; i++) {
            filePath = projectList.getVideoClipPath(bufPrjIdx, i);
            duration = projectList.getVideoClipDuration(bufPrjIdx, i);
            mediaType = projectList.getVideoClipSourceMediaType(bufPrjIdx, i);
            // Each index is added at most once: for an empty path, an absent file, a non-positive
            // duration or a negative media type. Example: an empty path, an existing file with
            // duration 0, and a valid existing clip give [0, 1].
            if (filePath.length() > 0) {
                File inputFile = new File(filePath);
                if (!inputFile.exists()) {
                    missedFiles.add(i);
                } else {
                    if (duration <= 0) {
                        missedFiles.add(i);
                    } else if(mediaType < 0) {
                        missedFiles.add(i);
                    }
                }
            } else {
                missedFiles.add(i);
            }
        }
        return missedFiles;
    }

    public static ArrayList<Integer> getMissingAudioFilesIndex(
            ProjectList projectList) {
        ArrayList<Integer> missedFiles = new ArrayList<Integer>();
        int bufPrjIdx = 0;
        int audioClipCnt = projectList.getAudioClipCount(bufPrjIdx);

        // Audio clips are checked only for an empty path or an absent file; duration and type are
        // not examined.
        for (int i = 0; i < audioClipCnt; i++) {
            String filePath = projectList.getAudioClipPath(bufPrjIdx, i);
            if (filePath.length() > 0) {
                File inputFile = new File(filePath);
                if (!inputFile.exists()) {
                    missedFiles.add(i);
                }
            } else {
                missedFiles.add(i);
            }
        }
        return missedFiles;
    }

    private ErrorCaseCheckUtility() {
    }

}
