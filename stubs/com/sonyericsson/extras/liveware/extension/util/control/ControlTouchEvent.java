/*
 * Stand-in for the watch SDK's ControlTouchEvent, which no registry serves: a touch from the host
 * app, of which the controls read the action (0 press, 1 long press, 2 release).
 */
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlTouchEvent {

    private final int mAction;

    public ControlTouchEvent(final int action) {
        mAction = action;
    }

    public int getAction() {
        return mAction;
    }
}
