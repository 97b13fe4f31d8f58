/*
 * Turns start-intent extras that name a stage and a command into one simulated tap. onCreate
 * builds a table from stage and command to an {x, y, holdTime} triple, and onStartCommand looks up
 * the pair and hands a found triple to a new thread. That thread copies a bundled asset template
 * into a script file and appends a pointer down, a wait and a pointer up. It then runs the script
 * with the Android monkey tool and waits for it. The stage of the last tap is reused by intents
 * that omit one.
 */
package com.torletro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class TouchSimulationService extends Service {

    private static final String TAG = "TouchSimulationService";
    /**
     * Formatted with the absolute path of the script file in the app's files directory.
     */
    private static final String MONKEY_CMD = "/system/bin/monkey -f %s 1";
    private static final String SCRIPT_FILE_NAME = "PowerDirector_Mobile_script.txt";
    /**
     * Third entry of each triple, written as the UserWait between pointer down and pointer up.
     */
    private static final int EVENT_TIMER_INTERVAL = 1000;

    /**
     * Values are {x, y, holdTime} in that order, as the tap thread reads them.
     */
    private Map mStageCommandMap; // Map<String,Map<String,int[]>>;
    private String[] mAllStage = { "Source", "Style", "Preview", "Production",
            "Information" };

    private String[] mAllCommand = { "SELECT_CONTENT", "GOTO_NEXT_STEP",
            "GOTO_FIRST_STEP" };

    /**
     * Used when an intent has no STAGE extra; while it is still null it finds no command map, so
     * such intents tap nothing.
     */
    private String mPreviousStage = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // Every stage gets GOTO_FIRST_STEP and GOTO_NEXT_STEP, but only Style, Information and
        // Production also get SELECT_CONTENT, so that command on Source or Preview is logged as
        // missing and ignored.
        mStageCommandMap = new HashMap();
        for (String stage : mAllStage) {
            Log.d(TAG, "onCreate() stage =" + stage);
            Map cmdMap = new HashMap();
            cmdMap.put("GOTO_FIRST_STEP", new int[] { 251, 95, EVENT_TIMER_INTERVAL });

            if (stage == "Production") {
                cmdMap.put("SELECT_CONTENT", new int[] { 570, 340, EVENT_TIMER_INTERVAL });
                cmdMap.put("GOTO_NEXT_STEP", new int[] { 468, 470, EVENT_TIMER_INTERVAL });
            } else {
                if ((stage == "Style") ||
                        (stage == "Information")) {
                    cmdMap.put("SELECT_CONTENT", new int[] { 487, 495, EVENT_TIMER_INTERVAL });
                }
                cmdMap.put("GOTO_NEXT_STEP", new int[] { 1173, 673, EVENT_TIMER_INTERVAL });
            }

            mStageCommandMap.put(stage, cmdMap);
        }
    }

    @Override
    public int onStartCommand(Intent intent,
            int flags,
            int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand()");

        // With START_STICKY the system may restart the service with a null intent, which is
        // skipped here.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            String curStage = mPreviousStage;
            String command = "";
            for (String key : bundle.keySet()) {
                Log.d(TAG, "key() = " + key);
            }
            if (bundle.getString(getPackageName() + ".STAGE") != null) {
                curStage = bundle.getString(getPackageName() + ".STAGE");
                // Keeps the text after the last dot, so "a.b.Preview" becomes "Preview"; with no
                // dot, lastIndexOf gives -1 and the whole string is kept, which must then match a
                // stage key exactly.
                curStage = curStage.substring(curStage.lastIndexOf('.') + 1);
            }
            if (bundle.getString(getPackageName() + ".COMMAND") != null)
                command = bundle.getString(getPackageName() + ".COMMAND");
            Log.d(TAG, "onStartCommand() curStage = " +
                    curStage + ", command = " + command);

            // check command
            @SuppressWarnings("unchecked")
            HashMap<String, int[]> cmdMap = (HashMap<String, int[]>) mStageCommandMap.get(curStage);
            if (cmdMap == null) {
                Log.w(TAG, "onStartCommand() can't find CommandMap ");
            } else {
                int[] cmd = cmdMap.get(command);
                if (cmd == null) {
                    Log.w(TAG, "onStartCommand() can't find touch points ");
                }
            }

            // Null when the stage or the command is unknown, including the empty default command;
            // the method then returns without a tap and leaves mPreviousStage unchanged.
            final int[] cmd = cmdMap == null ? null : cmdMap.get(command);
            if (cmd == null) {
                return START_STICKY;
            }
            // The tap blocks until the monkey process exits, so it runs off the thread that calls
            // onStartCommand.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    simulateTouchEvent(cmd[0], cmd[1], cmd[2]);
                }
            });
            t.start();

            mPreviousStage = curStage;
        }

        return START_STICKY;
    }

    // One tap at a time: each writes the one script file and runs it.
    private synchronized void simulateTouchEvent(float x, float y, int holdTime) {
        Log.d(TAG, "simulateTouchEvent x = " + x + ", y = " + y + ", holdTime = " + holdTime);

        // Example: stage Production with SELECT_CONTENT gives (570, 340, 1000), written as a down
        // at 570.0,340.0, then UserWait(1000), then an up at the same point; the script runs only
        // if it was written.
        if (writeCommandToScriptFile(x, y, holdTime))
            execRuntimeCmd(String.format(MONKEY_CMD, getScriptFile().getAbsolutePath()));

        Log.d(TAG, "simulateTouchEvent() END");
    }

    private File getScriptFile() {
        return new File(getFilesDir(), SCRIPT_FILE_NAME);
    }

    @SuppressWarnings("resource")
    private boolean writeCommandToScriptFile(float x, float y, int holdTime) {
        boolean result = true;
        FileOutputStream fos = null;
        String assetFileName = "MediaPicker/PowerDirector_Mobile_script.txt";
        String targetScriptFile = getScriptFile().getAbsolutePath();

        try {
            InputStream is = getAssets().open(assetFileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            String str = null;
            File file = new File(targetScriptFile);
            if (!file.exists()) {
                file.delete();
            }
            // Opening the stream truncates the file, so each call leaves only the template plus
            // this one tap.
            fos = new FileOutputStream(targetScriptFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fos));

            str = bufferedReader.readLine();
            while (str != null) {
                bufferedWriter.write(str);
                bufferedWriter.newLine();
                str = bufferedReader.readLine();
            }

            // down action
            bufferedWriter
                    .write("captureDispatchPointer(0,0,0," + x + "," + y + ",0,0,0,0,0,0,0)");
            bufferedWriter.newLine();
            bufferedWriter.write("UserWait(" + holdTime + ")");
            bufferedWriter.newLine();
            bufferedWriter
                    .write("captureDispatchPointer(0,0,1," + x + "," + y + ",0,0,0,0,0,0,0)");

            bufferedReader.close();
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (IOException e) {
            Log.w(TAG, "Cannot create file list template!");
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    private void execRuntimeCmd(String cmd) {
        try {

            Process process = Runtime.getRuntime().exec(cmd);
            // Blocking here holds the lock, so later taps wait until this script has run; start
            // and wait failures are only printed.
            process.waitFor();

        } catch (IOException e) {

            e.printStackTrace();

        } catch (InterruptedException e) {

            e.printStackTrace();

        }
        Log.d(TAG, "execRuntimeCmd()");
    }

}
