package com.torletro.PowerDirectorMobile.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;

public class CLNoPhysicalTouchProgressDialog extends ProgressDialog {

    private final String TAG = "CLNoPhysicalTouchProgressDialog";

    public CLNoPhysicalTouchProgressDialog(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Starts true, so events never passed to the dialog still report as handled.
        boolean isTouchEvent_FromPhysicalScreen = true;
        int action = ev.getAction();

        int deviceId = ev.getDeviceId();

        // A cancel coming from device 0 is turned into an up event
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
                if (deviceId == 0) {
                    // This changes the caller's event object itself, so later handlers see an up,
                    // not a cancel.
                    ev.setAction(MotionEvent.ACTION_UP);
                }
                break;
        }

        // Events from devices with an id above 0 are consumed without reaching the dialog
        if (deviceId <= 0) {
            isTouchEvent_FromPhysicalScreen = super.dispatchTouchEvent(ev);
        }

        return isTouchEvent_FromPhysicalScreen;
    }
}
