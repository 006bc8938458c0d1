package se.velvodor.tetris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.velvodor.tetris.WatchHost.only;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each job, driven as the host app drives it through SampleExtensionService, then the rules the jobs
 * rest on; on both watches.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchExtensionTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> hosts() {
        return Arrays.asList(new Object[][] {
                {WatchHost.SMART_WATCH, 128, 128}, {WatchHost.SMART_WATCH_2, 220, 176}});
    }

    private final String hostName;
    private final int width;
    private final int height;
    private WatchHost host;

    public WatchExtensionTest(final String hostName, final int width, final int height) {
        this.hostName = hostName;
        this.width = width;
        this.height = height;
    }

    @Before
    public void open() {
        host = start();
    }

    private WatchHost start() {
        WatchHost started = new WatchHost(hostName);
        started.send("START");
        started.send("RESUME");
        return started;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void openShowsTheStartScreenWithTheStoredHighScore() {
        List<Intent> messages = host.receive();
        Bitmap first = WatchHost.image(only("DISPLAY_DATA", messages).get(0));
        assertEquals(width, first.getWidth());
        assertEquals(height, first.getHeight());
        assertEquals(2, only("SET_SCREEN_STATE", messages).get(0).getIntExtra("screen_state", 0));
        assertTrue(host.cells().isEmpty());
        assertTrue((Boolean) host.get("isHighscore"));

        preferences().edit().putInt("tetrisHighscore", 1234).commit();
        assertFalse(host.score().sameAs(start().score()));
    }
}
