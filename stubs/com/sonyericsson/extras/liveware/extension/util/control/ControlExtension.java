/*
 * Stand-in for the watch SDK's ControlExtension, which no registry serves. It holds only what the
 * controls use: their hooks, and the requests they send to the host app as the platform's intents.
 */
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public abstract class ControlExtension {

    protected final Context mContext;

    private final String mHostAppPackageName;

    public ControlExtension(final Context context, final String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onTouch(final ControlTouchEvent event) {
    }

    public void onSwipe(final int direction) {
    }

    protected void setScreenState(final int screenState) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.SET_SCREEN_STATE");
        intent.putExtra("screen_state", screenState);
        sendToHostApp(intent);
    }

    /** Shows the bitmap at the top left corner of the watch display. */
    protected void showBitmap(final Bitmap bitmap) {
        showBitmap(bitmap, 0, 0);
    }

    /** Sends the bitmap as PNG bytes, for the host to draw at (x, y) of the watch display. */
    protected void showBitmap(final Bitmap bitmap, final int x, final int y) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.DISPLAY_DATA");
        intent.putExtra("data", png.toByteArray());
        intent.putExtra("x_offset", x);
        intent.putExtra("y_offset", y);
        sendToHostApp(intent);
    }

    protected void startVibrator(final int onDuration, final int offDuration, final int repeats) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.VIBRATE");
        intent.putExtra("on_duration", onDuration);
        intent.putExtra("off_duration", offDuration);
        intent.putExtra("repeats", repeats);
        sendToHostApp(intent);
    }

    /** Asks the host app to stop this extension. */
    protected void stopRequest() {
        sendToHostApp(new Intent("com.sonyericsson.extras.aef.control.STOP_REQUEST"));
    }

    /** Broadcasts the intent to the host app, naming this extension's package. */
    protected void sendToHostApp(final Intent intent) {
        intent.putExtra("aea_package_name", mContext.getPackageName());
        intent.setPackage(mHostAppPackageName);
        mContext.sendBroadcast(intent);
    }
}
