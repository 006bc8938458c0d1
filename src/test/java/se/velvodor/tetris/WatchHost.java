package se.velvodor.tetris;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A stand-in for the watch's host app. It starts SampleExtensionService, sends it the host's
 * control messages, and like the watch draws every image it gets back at its offsets onto a screen
 * of the watch's size. Run as an example with: mvn -B test -Dtest=WatchHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchHost {

    static final String SMART_WATCH = "com.sonyericsson.extras.smartwatch";
    static final String SMART_WATCH_2 = "com.sonymobile.smartconnect.smartwatch2";
    static final String CONTROL = "com.sonyericsson.extras.aef.control.";

    final String host;
    final Service service;
    final Bitmap screen;
    /** Where the board starts, the size of its cells, and its columns and rows. */
    final int top;
    final int cellSize;
    final int columns;
    final int rows;
    private int received;

    /** SampleExtensionService as the host starts it; it keeps the control it creates at hand. */
    public static class Service extends SampleExtensionService {
        ControlExtension control;

        @Override
        public ControlExtension createControlExtension(final String hostAppPackageName) {
            control = super.createControlExtension(hostAppPackageName);
            return control;
        }
    }

    WatchHost(final String host) {
        this.host = host;
        service = Robolectric.setupService(Service.class);
        boolean two = SMART_WATCH_2.equals(host);
        screen = Bitmap.createBitmap(two ? 220 : 128, two ? 176 : 128, Bitmap.Config.ARGB_8888);
        top = two ? 2 : 16;
        cellSize = two ? 8 : 6;
        columns = two ? 16 : 14;
        rows = two ? 21 : 18;
        received = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
    }

    /** JUnit's instance, which runs the example. */
    public WatchHost() {
        this(SMART_WATCH);
    }

    /** Sends the extension one control message, with one int extra where the message has one. */
    void send(final String message, final String extra, final int value) {
        Intent intent = new Intent(CONTROL + message).putExtra("aha_package_name", host);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        service.onStartCommand(intent, 0, 0);
    }

    void send(final String message) {
        send(message, null, 0);
    }

    void tap() {
        send("TOUCH_EVENT", "action", 2);
    }

    void swipe(final int direction) {
        send("SWIPE_EVENT", "direction", direction);
    }

    /** Lets the watch's clock run, so that the ticks due in that time run. */
    void run(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Takes the messages the extension sent since the last call, and draws their images. */
    List<Intent> receive() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<Intent> messages = new ArrayList<Intent>();
        Canvas canvas = new Canvas(screen);
        for (Intent intent : sent.subList(received, sent.size())) {
            if (!host.equals(intent.getPackage())) {
                continue;
            }
            if ((CONTROL + "DISPLAY_DATA").equals(intent.getAction())) {
                canvas.drawBitmap(image(intent), intent.getIntExtra("x_offset", 0),
                        intent.getIntExtra("y_offset", 0), null);
            }
            messages.add(intent);
        }
        received = sent.size();
        return messages;
    }

    static Bitmap image(final Intent displayData) {
        byte[] png = displayData.getByteArrayExtra("data");
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** The messages of one kind among the messages. */
    static List<Intent> only(final String message, final List<Intent> messages) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : messages) {
            if ((CONTROL + message).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The board's cells that the screen shows in a piece's colour, as (column, row). */
    Set<Point> cells() {
        receive();
        Set<Point> cells = new HashSet<Point>();
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                int pixel = screen.getPixel(column * cellSize + cellSize / 2,
                        top + row * cellSize + cellSize / 2);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                if (Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)) > 60) {
                    cells.add(new Point(column, row));
                }
            }
        }
        return cells;
    }

    /** A field of the control, read or written by name: both watches' controls name them alike. */
    Object get(final String field) {
        try {
            Field found = service.control.getClass().getDeclaredField(field);
            found.setAccessible(true);
            return found.get(service.control);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(final String field, final Object value) {
        try {
            service.control.getClass().getDeclaredField(field).set(service.control, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Settles cells in the rows given, in every column but those from freeFrom to freeTo. */
    void fill(final int fromRow, final int toRow, final int freeFrom, final int freeTo) {
        int[][] cells = (int[][]) get("gameCell");
        int[][] settled = (int[][]) get("gameCellORG");
        for (int column = 0; column < columns; column++) {
            for (int row = fromRow; row <= toRow; row++) {
                if (column < freeFrom || column > freeTo) {
                    cells[column][row] = Color.GRAY;
                    settled[column][row] = Color.GRAY;
                }
            }
        }
    }

    /** The part of the screen that shows the score. */
    Bitmap score() {
        receive();
        return SMART_WATCH_2.equals(host) ? Bitmap.createBitmap(screen, 145, 0, 75, 30)
                : Bitmap.createBitmap(screen, 0, 0, 128, 15);
    }

    /** Takes the messages, prints those that are not images and writes the screen as a PNG. */
    void show(final String step) throws IOException {
        for (Intent intent : receive()) {
            if ((CONTROL + "DISPLAY_DATA").equals(intent.getAction())) {
                continue;
            }
            System.out.println(host + " " + step + ": " + intent.getAction().substring(CONTROL.length())
                    + " " + intent.getExtras());
        }
        File file = new File("target/host", (SMART_WATCH_2.equals(host) ? "smartwatch2" : "smartwatch")
                + "-" + step + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The example: plays each watch in turn, as its host app would. */
    @Test
    public void play() throws IOException {
        for (String watch : new String[] {SMART_WATCH, SMART_WATCH_2}) {
            WatchHost host = new WatchHost(watch);
            host.send("START");
            host.send("RESUME");
            host.show("1-start");
            host.tap();
            host.run(2000);
            host.show("2-falling");
            host.swipe(3);
            host.swipe(3);
            host.swipe(2);
            host.swipe(0);
            host.show("3-swiped");
            host.swipe(1);
            host.run(20000);
            host.show("4-played");
            host.send("PAUSE");
            host.send("RESUME");
            host.show("5-paused");
            host.tap();
            host.run(4000);
            host.show("6-playing-on");
            host.send("STOP");
            host.show("7-stopped");
        }
    }
}
