package se.velvodor.tetris;

import android.os.Handler;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;

/**
 * The extension service, which the host app starts. It creates the control that fits the host's
 * watch.
 */
public class SampleExtensionService extends ExtensionService {

    /** Package name of the SmartWatch 2's host application. */
    private static final String SMART_WATCH_2_HOST = "com.sonymobile.smartconnect.smartwatch2";

    /** {@inheritDoc} */
    @Override
    public ControlExtension createControlExtension(final String hostAppPackageName) {
        if (SMART_WATCH_2_HOST.equals(hostAppPackageName)) {
            return new SampleControlSmartWatch2(hostAppPackageName, this, new Handler());
        }
        return new SampleControlSmartWatch(hostAppPackageName, this, new Handler());
    }
}
