/*
 * Stand-in for the watch SDK's ExtensionService, which no registry serves. The host app starts the
 * service with its control messages; the service keeps one control a host and hands it each event.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import java.util.HashMap;
import java.util.Map;

public abstract class ExtensionService extends Service {

    private static final String CONTROL = "com.sonyericsson.extras.aef.control.";

    private final Map<String, ControlExtension> mControls = new HashMap<String, ControlExtension>();

    /**
     * Creates the control for the host app's watch.
     *
     * @param hostAppPackageName Package name of host application.
     * @return The control.
     */
    public abstract ControlExtension createControlExtension(String hostAppPackageName);

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String hostAppPackageName = intent.getStringExtra("aha_package_name");
        String action = intent.getAction();
        if ((CONTROL + "START").equals(action)) {
            ControlExtension control = createControlExtension(hostAppPackageName);
            mControls.put(hostAppPackageName, control);
            control.onStart();
            return START_NOT_STICKY;
        }
        ControlExtension control = mControls.get(hostAppPackageName);
        if (control == null) {
            return START_NOT_STICKY;
        }
        if ((CONTROL + "RESUME").equals(action)) {
            control.onResume();
        } else if ((CONTROL + "PAUSE").equals(action)) {
            control.onPause();
        } else if ((CONTROL + "TOUCH_EVENT").equals(action)) {
            control.onTouch(new ControlTouchEvent(intent.getIntExtra("action", 0)));
        } else if ((CONTROL + "SWIPE_EVENT").equals(action)) {
            control.onSwipe(intent.getIntExtra("direction", 0));
        } else if ((CONTROL + "STOP").equals(action)) {
            control.onStop();
            control.onDestroy();
            mControls.remove(hostAppPackageName);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
