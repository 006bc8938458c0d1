/*
 * Drives the control the way the host app does, through WatchHost: each test sends START and
 * RESUME, then taps, swipes and lets the main looper's clock run. It checks both what the screen
 * shows, decoded from the DISPLAY_DATA images, and the control's own fields, read and written by
 * reflection. Every test runs once per watch, with that watch's screen size. Several tests choose
 * the active piece or plant settled cells before the first tap, so a scenario starts from a known
 * board. High scores are read back from the application's default shared preferences.
 */
package se.velvodor.tetris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.velvodor.tetris.WatchHost.only;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each job, driven as the host app drives it through SampleExtensionService, then the rules the jobs
 * rest on; on both watches.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchExtensionTest {

    /**
     * Each row gives the host package name and the width and height the first full image must
     * have; the name also labels the run.
     */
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

    /**
     * A second host made here shares the application and its preferences, so its score area shows
     * whatever high score is stored at that moment.
     */
    private WatchHost start() {
        WatchHost started = new WatchHost(hostName);
        started.send("START");
        started.send("RESUME");
        return started;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Set<Point> shifted(final Set<Point> cells, final int columns, final int rows) {
        Set<Point> moved = new HashSet<Point>();
        for (Point cell : cells) {
            moved.add(new Point(cell.x + columns, cell.y + rows));
        }
        return moved;
    }

    /**
     * The smallest y is the highest row on screen; an empty set gives Integer.MAX_VALUE.
     */
    private static int topRow(final Set<Point> cells) {
        int top = Integer.MAX_VALUE;
        for (Point cell : cells) {
            top = Math.min(top, cell.y);
        }
        return top;
    }

    /** Lets the clock run until the field says so, for at most a minute. */
    private void runUntil(final String field, final Object value) {
        // The field is checked before each 10 ms step, so a field that already matches costs no
        // clock time; after 6000 steps the loop gives up and the assertion reports the last value.
        for (int ms = 0; !value.equals(host.get(field)) && ms < 60000; ms += 10) {
            host.run(10);
        }
        assertEquals(value, host.get(field));
    }

    /** Starts a game and lets the first piece fall until it shows whole, a few rows down. */
    private Set<Point> play() {
        // A tap sends action 2, a release, which starts a game from the start screen; 1800 ms is
        // the time these tests allow for all four cells to show.
        host.tap();
        host.run(1800);
        return host.cells();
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

        // Storing a different high score and starting a second host must draw a different score
        // area, so the start screen shows the stored value.
        preferences().edit().putInt("tetrisHighscore", 1234).commit();
        assertFalse(host.score().sameAs(start().score()));
    }

    @Test
    public void playDropsThePieceOneRowATickAndRedrawsTheCellsAroundIt() {
        Set<Point> falling = play();
        assertEquals(4, falling.size());

        host.run(400);
        // After 400 ms the last image is a patch six cells square, not the whole screen: a tick
        // redraws only the area around the piece.
        List<Intent> tick = only("DISPLAY_DATA", host.receive());
        Bitmap around = WatchHost.image(tick.get(tick.size() - 1));
        assertEquals(6 * host.cellSize, around.getWidth());
        assertEquals(6 * host.cellSize, around.getHeight());
        assertEquals(shifted(falling, 0, 1), host.cells());
    }

    @Test
    public void swipesMoveThePieceAColumnUnlessAWallOrASettledCellIsThere() {
        Set<Point> falling = play();
        host.swipe(3);
        assertEquals(shifted(falling, 1, 0), host.cells());
        host.swipe(2);
        host.swipe(2);
        assertEquals(shifted(falling, -1, 0), host.cells());

        // Swiping left once per column is enough to reach the wall from any start column, so the
        // extra swipes must leave all four cells with column 0 as the leftmost.
        for (int swipe = 0; swipe < host.columns; swipe++) {
            host.swipe(2);
        }
        Set<Point> atTheWall = host.cells();
        assertEquals(4, atTheWall.size());
        assertEquals(0, atTheWall.stream().mapToInt(p -> p.x).min().getAsInt());

        // The piece first falls a row. A settled cell is then planted in gameCellORG just right of
        // its rightmost cell, and a right swipe must leave it where it is.
        host.run(400);
        Set<Point> beside = host.cells();
        Point right = beside.stream().max((a, b) -> a.x - b.x).get();
        ((int[][]) host.get("gameCellORG"))[right.x + 1][right.y] = Color.RED;
        host.swipe(3);
        assertEquals(beside, host.cells());
    }

    @Test
    public void swipeUpTurnsThePieceUnlessTheTurnWouldCollide() {
        // The piece is chosen before the tap; item1 starts lying flat in one row.
        host.set("activeItem", host.get("item1"));
        Set<Point> lying = play();
        assertEquals(1, lying.stream().map(p -> p.y).distinct().count());
        host.swipe(0);
        Set<Point> standing = host.cells();
        assertEquals(4, standing.size());
        assertEquals(1, standing.stream().map(p -> p.x).distinct().count());

        // The next turn lies across row 2 from column 5: a settled cell there keeps it standing.
        int[][] settled = (int[][]) host.get("gameCellORG");
        settled[5][2] = Color.RED;
        host.swipe(0);
        // A blocked turn keeps the direction at 1.
        assertEquals(1, host.get("activeDirection_NR"));
        assertEquals(standing, host.cells());

        // From the fourth turn, a blocked first turn (across the fourth's second row) steps back.
        settled[5][2] = 0;
        host.swipe(0);
        host.swipe(0);
        Set<Point> fourth = host.cells();
        settled[5][topRow(fourth) + 1] = Color.RED;
        host.swipe(0);
        // The direction stays 3 rather than moving on to the first turn.
        assertEquals(3, host.get("activeDirection_NR"));
        assertEquals(fourth, host.cells());
    }

    @Test
    public void swipeDownDropsFastUntilTheNextMove() {
        int top = topRow(play());
        // Swipe 1 drops fast. The piece falls a row every 400 ms, so more than two rows in 800 ms
        // shows the faster drop. The right swipe at 215 brings back the normal pace, at most two
        // rows in the next 800 ms.
        host.swipe(1);
        host.run(800);
        int dropped = topRow(host.cells());
        assertTrue(dropped - top > 2);

        host.swipe(3);
        host.run(800);
        assertTrue(topRow(host.cells()) - dropped <= 2);
    }

    @Test
    public void aLandedPieceSettlesScoresAndTheNextPieceFalls() {
        // The next piece, read before the game starts, must become the active piece once the first
        // piece settles for 3 points. Exactly four nonzero cells in gameCellORG and at least one
        // full-width image show that settling redraws the whole screen.
        Object next = host.get("nextItem");
        host.tap();
        host.swipe(1);
        runUntil("activeScore", 3);
        assertEquals(next, host.get("activeItem"));
        int[][] settled = (int[][]) host.get("gameCellORG");
        int cells = 0;
        for (int[] column : settled) {
            for (int cell : column) {
                cells += cell == 0 ? 0 : 1;
            }
        }
        assertEquals(4, cells);
        List<Intent> images = only("DISPLAY_DATA", host.receive());
        assertTrue(images.stream().anyMatch(image -> WatchHost.image(image).getWidth() == width));
    }

    @Test
    public void aFullRowIsClearedScoredAndStored() {
        host.set("activeItem", host.get("item1"));
        host.tap();
        // The bottom row is filled except columns 5 to 8, the four cells the flat piece covers.
        // The score is 3 for the piece plus one per column of the cleared row: 3 + 14 = 17 on the
        // first watch. That score is stored, one vibration with one repeat is sent, and the bottom
        // row is empty afterwards.
        host.fill(host.rows - 1, host.rows - 1, 5, 8);
        host.swipe(1);
        runUntil("activeScore", 3 + host.columns);

        assertEquals(3 + host.columns, preferences().getInt("tetrisHighscore", 0));
        Intent vibration = only("VIBRATE", host.receive()).get(0);
        assertEquals(1, vibration.getIntExtra("repeats", 0));
        for (int[] column : (int[][]) host.get("gameCellORG")) {
            assertEquals(0, column[host.rows - 1]);
        }
    }

    @Test
    public void aSettledCellInTheTopRowEndsTheGameAndTheStartScreenShowsTheNewHighScore() {
        // An upright J on a board filled up to row 2 leaves exactly one cell in the top row.
        host.set("activeItem", host.get("item2"));
        host.tap();
        // fill keeps column 0 free, since only columns below 0 or above 0 are filled. After game
        // over, 2000 ms pass without any image. The next tap shows the start screen, whose score
        // area must match a fresh host's, because both show the stored 3. A further tap starts a
        // new game.
        host.fill(2, host.rows - 1, 0, 0);
        runUntil("isGameOver", true);
        assertEquals(3, preferences().getInt("tetrisHighscore", 0));
        List<Intent> vibrations = only("VIBRATE", host.receive());
        assertEquals(700, vibrations.get(0).getIntExtra("off_duration", 0));
        host.run(2000);
        assertTrue(only("DISPLAY_DATA", host.receive()).isEmpty());

        host.tap();
        assertTrue((Boolean) host.get("isHighscore"));
        assertTrue(host.score().sameAs(start().score()));

        host.tap();
        host.run(1800);
        assertEquals(4, host.cells().size());
    }

    @Test
    public void pauseTakesThePieceOffAndATapPlaysOn() {
        Set<Point> falling = play();
        host.send("PAUSE");
        // After the pause no image comes for 2000 ms. RESUME shows no piece, and the tap then
        // draws it one row below where play() saw it.
        assertEquals(3, only("SET_SCREEN_STATE", host.receive()).get(0).getIntExtra("screen_state", 0));
        host.run(2000);
        assertTrue(only("DISPLAY_DATA", host.receive()).isEmpty());

        host.send("RESUME");
        assertTrue(host.cells().isEmpty());
        host.tap();
        assertEquals(shifted(falling, 0, 1), host.cells());
    }

    @Test
    public void stopEndsTheTicksAndLetsTheScreenGo() {
        play();
        host.send("STOP");
        List<Intent> states = only("SET_SCREEN_STATE", host.receive());
        assertEquals(3, states.get(states.size() - 1).getIntExtra("screen_state", 0));
        host.run(2000);
        assertTrue(only("DISPLAY_DATA", host.receive()).isEmpty());
    }

    @Test
    public void aLongPressChangesNothing() {
        // Earlier messages are drained first, so only replies to the long press (action 1) would
        // count. There must be none, and the start screen stays.
        host.receive();
        host.send("TOUCH_EVENT", "action", 1);
        assertTrue(host.receive().isEmpty());
        assertTrue((Boolean) host.get("isHighscore"));
    }

    /** Whether the falling piece placed at (x, y) collides, as the fall tests it. */
    private boolean collides(final int x, final int y) throws Exception {
        // getMethod finds only public methods, so checkCollision must be public on both watches'
        // controls.
        Object control = host.service.control;
        return (Boolean) control.getClass().getMethod("checkCollision", int.class, int.class, boolean.class)
                .invoke(control, x, y, true);
    }

    /**
     * Columns whose settled value in the row is nonzero.
     */
    private Set<Integer> settledColumns(final int row) {
        Set<Integer> columns = new HashSet<Integer>();
        int[][] settled = (int[][]) host.get("gameCellORG");
        for (int column = 0; column < host.columns; column++) {
            if (settled[column][row] != 0) {
                columns.add(column);
            }
        }
        return columns;
    }

    @Test
    public void theFloorAndSettledCellsCollideAndVacatedCellsAreFree() throws Exception {
        // An O placed at (x, y) takes columns x - 1 and x, rows y - 4 and y - 3.
        host.set("activeItem", host.get("item4"));
        // At y = rows + 2 the O takes the bottom two rows and is free; at rows + 3 its lower row
        // would be the row after the last one.
        assertFalse(collides(5, host.rows + 2));
        assertTrue(collides(5, host.rows + 3));

        int[][] settled = (int[][]) host.get("gameCellORG");
        // The O at (5, 10) takes columns 4 and 5, rows 6 and 7, so it covers cell [5][7]. A red
        // cell there collides; the value 999 does not.
        settled[5][7] = Color.RED;
        assertTrue(collides(5, 10));
        settled[5][7] = 999;
        assertFalse(collides(5, 10));
    }

    @Test
    public void aPieceSettlesOneTickAfterTouchingDownAndEvery21PiecesTheGameSpeedsUp() {
        host.tap();
        // With LevelCount at 20, the piece that lands is the 21st. When isCollision turns true,
        // the score is still 0 and the bottom row is empty: the piece settles one tick later. Then
        // xtraScore rises to 3, the score becomes 3 + 3, and the normal tick delay drops by 4 ms.
        host.set("xtraScore", 2);
        host.set("LevelCount", 20);
        int normal = (Integer) host.get("ANIMATION_DELTA_MS_Normal");
        host.swipe(1);
        runUntil("isCollision", true);
        assertEquals(0, host.get("activeScore"));
        assertTrue(settledColumns(host.rows - 1).isEmpty());

        host.run(200);
        assertFalse(settledColumns(host.rows - 1).isEmpty());
        assertEquals(3, host.get("xtraScore"));
        assertEquals(3 + 3, host.get("activeScore"));
        assertEquals(normal - 4, host.get("ANIMATION_DELTA_MS_Normal"));
    }

    @Test
    public void twoRowsApartAreClearedAndABetterStoredHighScoreIsKept() {
        // The stored 1000 beats the new score of 3 + columns squared (199 on the first watch), so
        // it is kept.
        preferences().edit().putInt("tetrisHighscore", 1000).commit();
        host.set("activeItem", host.get("item1"));
        host.set("activeDirection_NR", 1); // standing in column 7
        host.tap();
        int bottom = host.rows - 1;
        // The rows at bottom and bottom - 2 have only column 7 free, and the standing piece fills
        // column 7 from bottom - 3 to bottom, so those two rows clear. The rows above move down:
        // the old bottom - 1, holding {0, 7}, becomes the bottom row; the old bottom - 3, holding
        // {0, 1, 7}, becomes bottom - 1; the old bottom - 4, holding {0, 1, 2}, becomes bottom -
        // 2.
        host.fill(bottom, bottom, 7, 7);
        host.fill(bottom - 1, bottom - 1, 1, host.columns - 1);
        host.fill(bottom - 2, bottom - 2, 7, 7);
        host.fill(bottom - 3, bottom - 3, 2, host.columns - 1);
        host.fill(bottom - 4, bottom - 4, 3, host.columns - 1);
        host.swipe(1);
        runUntil("activeScore", 3 + host.columns * host.columns);

        assertEquals(new HashSet<Integer>(Arrays.asList(0, 7)), settledColumns(bottom));
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 7)), settledColumns(bottom - 1));
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), settledColumns(bottom - 2));
        assertTrue(settledColumns(bottom - 3).isEmpty());
        assertEquals(1000, preferences().getInt("tetrisHighscore", 0));
    }
}
