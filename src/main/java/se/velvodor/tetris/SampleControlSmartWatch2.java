/*
 * Runs a falling-block puzzle game as a control extension that draws into bitmaps pushed to the
 * host's display. The playfield is a 16-column by 21-row int grid. gameCell holds the working
 * picture, including the falling piece. gameCellORG holds only the settled blocks, and collisions
 * are tested against it. The inner Animation runnable drives each tick through the handler: it
 * clears the piece, moves it, tests collision, redraws it and, on landing, commits it, spawns the
 * next piece and clears full rows. Touch and swipe callbacks change the shared position and flag
 * fields and then call the runnable directly, so the screen updates at once.
 */
package se.velvodor.tetris;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

/**
 * Cell values used in both grids: 0 is empty, 999 is a cell the piece has just left, 998 marks a
 * full row awaiting removal, and any other value is the ARGB color of a block. Every check treats
 * 0 and 999 as free.
 */
class SampleControlSmartWatch2 extends ControlExtension {

    /**
     * RGB_565 has no alpha channel, so the "faint" empty cells come from blending onto the canvas
     * and not from bitmap transparency.
     */
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;
    /** The position in the animation.  */
    private static int ANIMATION_Y_START = 0;
    /**
     * Spawn column. The falling piece's anchor is (ANIMATION_X_POS-1, ANIMATION_Y_POS-1), so a
     * start of 7 places the piece's origin column at 6.
     */
    private static int ANIMATION_X_START = 7;
    /**
     * These position and timing fields are static, so they are shared by every instance of this
     * class rather than held per control.
     */
    private static int ANIMATION_X_POS = ANIMATION_X_START;
    private static int ANIMATION_Y_POS = ANIMATION_Y_START;
    /**
     * Assigned once and never changed in the code shown here.
     */
    private static int ANIMATION_X_POS_Last = ANIMATION_X_START;
    private static int ANIMATION_Y_POS_Last = ANIMATION_Y_START;
    /**
     * Delay in milliseconds before the next scheduled tick. A downward swipe sets it to 180, and a
     * landing sets it to 600. updateAnimation, resume and sideways swipes bring it back to
     * ANIMATION_DELTA_MS_Normal.
     */
    private static int ANIMATION_DELTA_MS  = 400;
    /**
     * The current level speed. Each lock-count level-up lowers it by 4 and each cleared row lowers
     * it by 1. updateAnimation keeps it at 180 or more.
     */
    private static int ANIMATION_DELTA_MS_Normal  = 400; //Normal speed
    
    public int cellWidth = 16; //+ 7 @ right side...
    public int cellHeight = 21;
    public int cellSize = 5;

    /**
     * Indexed [column][row]. ResetImage reallocates both grids from the current cellWidth and
     * cellHeight, so changing those fields resizes the board at the next reset.
     */
    public int gameCell[][] = new int[cellWidth][cellHeight];
    /**
     * Committed board. drawPlayImage(true) copies the landed piece's window into it, and checkRows
     * copies the whole working grid back after removing rows. redrawGame paints the full field
     * from this grid only.
     */
    public int gameCellORG[][] = new int[cellWidth][cellHeight];

    /** The play image. */
    private Bitmap playImage = null;
    
    /** Is the animation being shown.  */
    private boolean mIsShowingAnimation = false;
    /** The looping animation is visible. */
    private boolean mIsVisible = false;
    /** The looping animation. */
    private Animation mAnimation = null;
    
    public boolean isDrawing = false;
    public int activeScore = 0;
    public int xtraScore = 0;
    private boolean bLongPress = false;
    public boolean isSwipe = false;
    public boolean isCollision = false;
    public int SwipeCount = 0;

    public int purple = Color.rgb(128,0,200);
    public int orange = Color.rgb(255,200,0);
    //Items
    int intArray[] = {1,2,3,4};
    /**
     * Each of the first four strings is one rotation. It has four hex digits, one per piece row
     * from top to bottom, and bits 8, 4, 2 and 1 of a digit give column offsets -1, 0, 1 and 2.
     * Element 4 is the ARGB color as a signed decimal string, which Integer.parseInt reads back
     * exactly.
     */
    String[] item1 = {"0F00","2222","00F0","4444", String.valueOf(0xFF00FFFF)}; //I
    String[] item2 = {"44C0","8E00","6440","0E20", String.valueOf(0xFF0000FF)}; //J
    String[] item3 = {"4460","0E80","C440","2E00", String.valueOf(0xFFFFC800)}; //L
    String[] item4 = {"CC00","CC00","CC00","CC00", String.valueOf(0xFFFFFF00)}; //O
    String[] item5 = {"06C0","8C40","6C00","4620", String.valueOf(0xFF00FF00)}; //S
    String[] item6 = {"0E40","4C40","4E00","4640", String.valueOf(0xFF8000C8)}; //T
    String[] item7 = {"0C60","4C80","C600","2640", String.valueOf(0xFFFF0000)}; //Z

    public int activeItemPieces[] = new int[28];
    public String[] activeItem = null; //5 params: 4 rotations as nibbles + color
    public String[] nextItem = null;
    public int activeDirection_NR = 0; //Index of the rotation (0-3)

    public int LevelCount = 0;
    public int Highscore = 0;

    public boolean isGameRunning = false;
    public boolean isPause = false;
    public boolean isGameOver = false;
    public boolean isHighscore = true;
    public boolean newHighScore = false;
    
    /** The handler to use for posting delayed events. */
    private Handler mHandler;

    /**
     * Control size in pixels, read from resources once. Every full-screen bitmap and the cellSize
     * calculation use it.
     */
    private final int width;
    private final int height;


    /**
     * Create sample control for SmartWatch2 control extension.
     *
     * @param hostAppPackageName Package name of host application.
     * @param context The context.
     * @param handler The handler to use
     */
    SampleControlSmartWatch2(final String hostAppPackageName, final Context context,
            final Handler handler) {
        super(context, hostAppPackageName);
        if (handler == null) {
            throw new IllegalArgumentException("handler == null");
        }
        mHandler = handler;
        
        // Resolved in the constructor because the Animation field initializer and every drawing
        // method need these final values.
        width = getSupportedControlWidth(context);
        height = getSupportedControlHeight(context);
    }

    /**
     * Get supported control width.
     * @param context The context.
     * @return The width.
     */
    public static int getSupportedControlWidth(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_width);
    }

    /**
     * Get supported control height.
     * @param context The context.
     * @return The height.
     */
    public static int getSupportedControlHeight(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_height);
    }

    @Override
    public void onDestroy() {
        Log.d("SampleControlExtension", "SampleControlSmartWatch onDestroy");
        // Stopping first cancels the pending tick while mHandler is still set, because
        // stopAnimation calls removeCallbacks on it.
        stopAnimation();
        mHandler = null;
    }

    @Override
    public void onStart() {
        // Nothing to do. SmartWatch is active from the beginning.
    }
    
    @Override
    public void onStop() {
        // Nothing to do. SmartWatch is active from the beginning.
    }

    @Override
    public void onResume() {
        // Set before any redraw so that stopAnimation, if it is called later while visible, also
        // calls stopRequest.
        mIsVisible = true;

        // Drops a down-swipe speed-up or a post-landing delay that was still pending when the
        // control was paused.
        ANIMATION_DELTA_MS  = ANIMATION_DELTA_MS_Normal; //Clear penalty time...

        // On the START or Game Over screen there is nothing to resume, so the pause overlay is
        // suppressed and a tap is handled by the correct branch in onTouch.
        if(isHighscore || isGameOver)
        	isPause = false;

        setScreenState(2);

        // First showing: load the stored best score, pick the current and next piece, and draw the
        // START screen. The START screen is the isHighscore state, and ResetImage also paints the
        // best score there.
        if(!isGameRunning) {
            isHighscore = true;
            //Get data
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            Highscore = prefs.getInt("tetrisHighscore", 0);
            // activeItem is still null here on first start, so randomItem picks both the active
            // piece and the preview piece.
            randomItem();
            ResetImage();
            ANIMATION_Y_POS = ANIMATION_Y_START;
            ANIMATION_X_POS = ANIMATION_X_START;
        }
        else if(isPause) {
        	// A paused game is repainted from gameCellORG with the PAUSE overlay. The falling
        	// piece appears again on the first tick after the tap.
        	redrawGame();
        }
        else {
            // Running but neither paused nor on a menu: a new piece pair and a reset board are
            // drawn.
            randomItem();
            ResetImage();
        }
    }

    @Override
    public void onPause() {
        Log.e("SampleControlExtension","Stopping animation");
        // Marking the game paused makes both updateAnimation and run return without drawing or
        // rescheduling, even if a tick was already posted.
        isPause = true;
        mIsVisible = false;
        // Writes 999 over the falling piece in gameCell so it does not remain in the working grid
        // while paused.
        clearItem(ANIMATION_X_POS-1, ANIMATION_Y_POS-1); //Clear running item
        if (mIsShowingAnimation) {
            stopAnimation();
        }

    }

    public void stopAnimation() {
        // Because onPause clears mIsVisible first, the stopRequest below is only reached from
        // paths such as onDestroy.
        setScreenState(3);
        if (mAnimation != null) {
            mAnimation.stop();
            // Removing the queued callback, and not only flagging stop, keeps a posted tick from
            // firing after the runnable is dropped.
            mHandler.removeCallbacks(mAnimation);
            mAnimation = null;
        }
        mIsShowingAnimation = false;
        if (mIsVisible) {
            stopRequest();
        }
    }

    
    @Override
    public void onTouch(final ControlTouchEvent event) {
        Log.d("SampleControlExtension", "onTouch() " + event.getAction());
        // Only a release acts on the game state. The three branches are exclusive, and they are
        // checked in the order pause, game over, START screen.
        if (event.getAction() == 2) { //Release

            bLongPress = false;

    		if(isPause) {
                isPause = false;
                isSwipe = false;
                // An existing runnable is reused. Calling run with every blocking flag cleared
                // draws a tick at once and posts the next one.
                if (mIsShowingAnimation && mAnimation != null) {
                    mAnimation.run();
                } else {
                    mIsShowingAnimation = true;
                    mAnimation = new Animation();
                    // Start the animation
                    mAnimation.run();
                }
        	}
    		else if(isGameOver) {
                // Leaving Game Over goes back to the START screen, with a cleared board and the
                // stored best score shown, rather than straight into a new game.
                isGameOver = false;
                isSwipe = false;
                isHighscore = true;
                ResetImage();
    		}
    		else if(isHighscore) {
                // Starting play: the board is cleared first. Then a new Animation calls ResetImage
                // or redrawGame, depending on isGameRunning, before its first run.
                isHighscore = false;
                isSwipe = false;
                ResetImage();
                if (mIsShowingAnimation && mAnimation != null) {
                    mAnimation.run();
                } else {
                    mIsShowingAnimation = true;
                    mAnimation = new Animation();
                    // Start the animation
                    mAnimation.run();
                }
    		}
    	}
        
        // A long press only sets bLongPress. The next release clears it again.
        if (event.getAction() == 1) { //Long press
            Log.d("SampleControlExtension", "LONGPRESS() " + event.getAction());
        	bLongPress = true;
        }
    }
    
    @Override
    public void onSwipe(final int direction) {
        // direction 3 moves the piece right. The piece is erased first so the redraw in run does
        // not leave a copy at the old column.
        if(direction == 3) { //Move item right
            ANIMATION_DELTA_MS  = ANIMATION_DELTA_MS_Normal; //Clear penalty time...

            try {
                clearItem(ANIMATION_X_POS-1,ANIMATION_Y_POS-1); //Clear current...
            }
            catch (Exception e) {}

            try {
                // Passing ANIMATION_X_POS tests the piece one column to the right of its anchor,
                // which is X_POS-1. On a wall or a block the position stays the same, and the
                // piece is still redrawn.
                if(!checkCollision(ANIMATION_X_POS,ANIMATION_Y_POS-1, false))
                    ANIMATION_X_POS++;
                isSwipe = true;
                // isSwipe tells updateAnimation that this is a user-triggered redraw, so the piece
                // does not also fall a row unless this is the fourth such redraw in a row.
                mAnimation.run();
            }
            catch (Exception e) {}
        }
        
        if(direction == 2) { //Move item left
            ANIMATION_DELTA_MS  = ANIMATION_DELTA_MS_Normal; //Clear penalty time...

            try {
                clearItem(ANIMATION_X_POS-1,ANIMATION_Y_POS-1); //Clear current...
            }
            catch (Exception e) {}

            try {
                // X_POS-2 is the anchor minus one, which tests the column to the left.
                if(!checkCollision(ANIMATION_X_POS-2,ANIMATION_Y_POS-1, false))
        	        ANIMATION_X_POS--;
                isSwipe = true;
                mAnimation.run();
            }
            catch (Exception e) {}
        }

        if(direction == 1) { //Accelerate the drop

        	// Only the delay changes here. The piece keeps its position, and the faster rate takes
        	// effect from the next scheduled tick.
        	ANIMATION_DELTA_MS = 180;
        }
        
        if(direction == 0) { //Rotate item

            try {
                clearItem(ANIMATION_X_POS-1,ANIMATION_Y_POS-1); //Clear current...
            }
            catch (Exception e) {}

            try {
                ANIMATION_DELTA_MS  = ANIMATION_DELTA_MS_Normal; //Clear penalty time...

                // Rotation steps 0 to 3 and wraps. If the new rotation overlaps something, the
                // index steps back. For example, from 3 it wraps to 0, and a collision then takes
                // it to -1, which the next check turns back into 3.
                activeDirection_NR++;
                if(activeDirection_NR < 0) activeDirection_NR = 0;
                if(activeDirection_NR > 3) activeDirection_NR = 0;

                // bCallFromDraw is false here, so walls count as collisions and a rotation that
                // would stick out of the side is refused.
                if(checkCollision(ANIMATION_X_POS-1,ANIMATION_Y_POS-1,false)) //Already allocated ... reverse
                    activeDirection_NR--;

                if(activeDirection_NR < 0) activeDirection_NR = 3;
                if(activeDirection_NR > 3) activeDirection_NR = 0;

                // Draws the chosen rotation into gameCell at once, so the following run shows it
                // even if that run does not redraw the piece.
                drawItem(ANIMATION_X_POS-1,ANIMATION_Y_POS-1);
            }
            catch (Exception e) {}

            // If no Animation exists yet, for example on the START screen, the rotation changes
            // the index but nothing is drawn on screen.
            isSwipe = true;
            if (mAnimation != null)
                mAnimation.run();
        }
    }  
    
    /**
     * Set screen state.
     * @param screenState The screen state to send to the host app.
     */
    @Override
    protected void setScreenState(final int screenState) {
        // Sends the requested state to the host as an intent extra. onResume and stopAnimation are
        // the only callers.
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.SET_SCREEN_STATE");
        intent.putExtra("screen_state", screenState);
        sendToHostApp(intent);
    }

    /**
     * Converts the text to a Path at (X, Y) and fills it in white. With bGetBorder it first
     * strokes the same path in black at a width of 2, which gives an outline around the white
     * glyphs.
     */
    public void DrawText(Canvas canvas, int X, int Y, int TextSize, Paint.Align align, String Text, boolean bGetBorder) {
        try {
            Paint BorderColor = new Paint();
            if(bGetBorder) {
                BorderColor.setARGB(255, 0, 0, 0);
                BorderColor.setTextAlign(align);
                BorderColor.setTextSize(TextSize);
                BorderColor.setTypeface(Typeface.DEFAULT_BOLD);
                BorderColor.setStyle(Paint.Style.STROKE);
                BorderColor.setStrokeWidth(2);
                BorderColor.setAntiAlias(true);
            }

            Paint ContentColor = new Paint();
            ContentColor.setARGB(255, 255, 255, 255);
            ContentColor.setTextAlign(align);
            ContentColor.setTextSize(TextSize);
            ContentColor.setTypeface(Typeface.DEFAULT_BOLD);
            ContentColor.setAntiAlias(true);
            Path textPath = new Path();
            ContentColor.getTextPath(Text,  0, Text.length(), X, Y, textPath);
            // The outline goes first so the white fill is painted over its inner half.
            if(bGetBorder) canvas.drawPath(textPath, BorderColor);
            canvas.drawPath(textPath, ContentColor);
        }
        catch(Exception e) {}
    }


    //Init Image
    public void ResetImage() {
        //Clear before use
    	gameCell = new int[cellWidth][cellHeight]; //Create temp memory (2D)
        // Both grids start as all zeros, which means empty, so the first landed piece is committed
        // onto a clear board.
        gameCellORG = new int[cellWidth][cellHeight]; //Create backup memory (2D)

        activeScore = 0;
        xtraScore = 0;
    	// Resets the level speed and the per-landing bonus together with the score, so a new game
    	// starts slow again.
    	ANIMATION_DELTA_MS_Normal  = 400; //Normal speed
        LevelCount = 0;
        isCollision = false;
    	
        // A full-screen bitmap. Each later tick only pushes a small patch over the part of it that
        // changed.
        playImage = Bitmap.createBitmap(width, height, BITMAP_CONFIG);
        playImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(playImage);

        Paint paint = new Paint();
        Paint paint2 = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(30);
        paint2.setColor(Color.BLACK);
        paint2.setStrokeWidth(1);
        paint2.setStyle(Paint.Style.STROKE);

        int StartTop = 2;

        // Integer division fits 21 rows below a 2-pixel top margin. For example, a height of 128
        // would give (128-2)/21 = 6 pixels per cell.
        cellSize = (height-StartTop) / cellHeight;
        for(int i = 0; i < cellHeight; i++) {
            for(int j = 0; j < cellWidth; j++) {
                // Column j and row i map to a cellSize square, offset down by StartTop. Each
                // square is filled faintly and then outlined in black.
                Rect rect = new Rect(cellSize*j, cellSize*i+StartTop, cellSize*j+cellSize, cellSize*i+cellSize+StartTop);
                canvas.drawRect(rect, paint);
                canvas.drawRect(rect, paint2);
            }
        }
        
        // x 145 is the same left edge that DrawScore later overwrites with a bitmap width-145
        // pixels wide.
        DrawText(canvas,145, 16, 14, Paint.Align.LEFT, "0000000", false);
        DrawText(canvas,width-48, 65, 14, Paint.Align.CENTER, "Next", false);
        
        //Draw Item in Preview
        DrawNextItem();
        
        if(isPause)
        	DrawText(canvas,66, height/2, 20, Paint.Align.CENTER, "PAUSE", true);

        if(isGameOver)  {
            DrawText(canvas,66, height/2-10, 20, Paint.Align.CENTER, "Game", true);
            DrawText(canvas,66, height/2+10, 20, Paint.Align.CENTER, "Over", true);
        }

        if(isHighscore) {
			DrawText(canvas,66, height/2, 20, Paint.Align.CENTER, "START", true);
        }
        
        // showBitmap runs before DrawScore so the score patch lands on top of the "0000000"
        // placeholder. The patch shows the stored best score, because isHighscore is true.
        try {
            showBitmap(playImage);
            if(isHighscore)
            	DrawScore();
        }
        catch(Exception e) {}
    }

    //Redraw whole play field
    public void redrawGame() {
        // Same layout as ResetImage, but each cell is colored from gameCellORG, and the current
        // score is drawn instead of a placeholder.
        playImage = Bitmap.createBitmap(width, height, BITMAP_CONFIG);
        playImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(playImage);
        
        Paint paint = new Paint();
        Paint paint2 = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(30);
        paint2.setColor(Color.BLACK);
        paint2.setStrokeWidth(1);
        paint2.setStyle(Paint.Style.STROKE);

        int StartTop = 2;

        cellSize = (height-StartTop) / cellHeight;
        for(int i = 0; i < cellHeight; i++) {
            for(int j = 0; j < cellWidth; j++) {
                Rect rect = new Rect(cellSize*j, cellSize*i+StartTop, cellSize*j+cellSize, cellSize*i+cellSize+StartTop);

                // 998 and 999 are also painted as empty and normalised to 0 in the committed grid,
                // so leftover markers never reach a later collision test.
                if(gameCellORG[j][i] != 0 && gameCellORG[j][i] != 998 && gameCellORG[j][i] != 999) {
                    paint.setColor(gameCellORG[j][i]);
                    paint.setAlpha(255);
                }
                else {
                    gameCellORG[j][i] = 0;
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(30);
                }

                canvas.drawRect(rect, paint);
                canvas.drawRect(rect, paint2);
            }
        }

        String aScore = String.valueOf(activeScore);
        String sScore = "0000000";
        // Left-pads to 7 digits. For example, 256 becomes "000" + "256"... more precisely "0000" +
        // "256" = "0000256".
        aScore = sScore.substring(0, 7-aScore.length()) + aScore;
        DrawText(canvas,145, 16, 14, Paint.Align.LEFT, aScore, false);
        DrawText(canvas,width-48, 65, 14, Paint.Align.CENTER, "Next", false);

        if(isPause)
        	DrawText(canvas,66, height/2, 20, Paint.Align.CENTER, "PAUSE", true);

        if(isGameOver)  {
            DrawText(canvas,66, height/2-10, 20, Paint.Align.CENTER, "Game", true);
            DrawText(canvas,66, height/2+10, 20, Paint.Align.CENTER, "Over", true);
        }

        if(isHighscore) {
			DrawText(canvas,66, height/2, 20, Paint.Align.CENTER, "START", true);
        }
        
        //Draw Item in Preview
        DrawNextItem();
        
        try {
            showBitmap(playImage);
        }
        catch(Exception e) {}
    }

    /**
     * Highlights columns From to To, inclusive, in a 2-pixel strip just below the grid. It shows
     * the horizontal span of the falling piece.
     */
    public void DrawShadow(int From, int To) {
        Paint paint = new Paint();
        Paint paint2 = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(100);
        paint2.setColor(Color.BLACK);
        paint2.setStrokeWidth(1);
        paint2.setStyle(Paint.Style.STROKE);

        int StartTop = 2;

        cellSize = (height-StartTop) / cellHeight;
        // The strip is the full grid width, so sending it repaints every column and removes the
        // previous highlight.
        Bitmap newPlayImage = Bitmap.createBitmap(cellSize*cellWidth, 2, BITMAP_CONFIG);
        newPlayImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(newPlayImage);

            for(int j = From; j < To+1; j++) {

                    Rect rect = new Rect(cellSize*j, 0, cellSize*j+cellSize, 2);
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(150);
                    canvas.drawRect(rect, paint);

                    canvas.drawRect(rect, paint2);

            }

        // y = cellSize*cellHeight+StartTop is the first pixel row below the last grid row.
        showBitmap(newPlayImage, 0, cellSize*cellHeight+StartTop);
    }

    public void DrawNextItem() {
        try {
            int StartTop = 2;
            cellSize = (height-StartTop) / cellHeight;
            Canvas canvas = new Canvas(playImage);

            // Always shows rotation 0 of the next piece. If nextItem or playImage is null, the
            // exception is swallowed and nothing is drawn.
            String nibbleData = nextItem[0];
            int tmpData[][] = new int[4][4]; //(Increase item size... 4x4...)

            for(int i = 0; i < 4; i++) {
                //BROWSE CODE
                String hexString = nibbleData.substring(i, i+1);
                int num = Integer.parseInt( hexString, 16 );
                // The same nibble decoding as the other methods. A set bit stores that column's
                // offset, from -1 to 2, and -10 marks an unset bit.
                if((num & 0x8) > 0) { num = num-8; tmpData[i][0] = -1; } else tmpData[i][0] = -10; //Mark null
                if((num & 0x4) > 0) { num = num-4; tmpData[i][1] = 0;  } else tmpData[i][1] = -10;
                if((num & 0x2) > 0) { num = num-2; tmpData[i][2] = 1;  } else tmpData[i][2] = -10;
                if((num & 0x1) > 0) { num = num-1; tmpData[i][3] = 2;  } else tmpData[i][3] = -10;
            }
            //END DECODE CODE

            Paint paint = new Paint();
            Paint paint2 = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAlpha(30);
            paint2.setColor(Color.BLACK);
            paint2.setStrokeWidth(1);
            paint2.setStyle(Paint.Style.STROKE);

            //4
            for(int i = 0; i < 4; i++) {
                for(int j = 0; j < 4; j++) {
                    if (tmpData[i][j] != -10) {
                        try {
                            // Offsets are shifted by 21 into columns 20 to 23, past the 16 grid
                            // columns. Piece row i goes to grid row 9+i, because 13-(4-i) = 9+i.
                            // For example, "0F00" fills row 10 across columns 20 to 23.
                            Rect rect = new Rect(cellSize * (tmpData[i][j] + 21), cellSize * (13 - (4 - i)) + StartTop, cellSize * ((tmpData[i][j] + 21) + 1), cellSize * (13 - (4 - i)) + cellSize + StartTop);
                            paint.setColor(Integer.parseInt(nextItem[4]));
                            paint.setAlpha(255);
                            canvas.drawRect(rect, paint);
                            canvas.drawRect(rect, paint2);
                        }
                        catch(Exception e) {}
                    }
                }
            }
        }
        catch(Exception e) {}
    }
    
    //DRAW Image
    public void drawPlayImage(boolean SetMem) {

        Paint paint = new Paint();
        Paint paint2 = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(30);
        paint2.setColor(Color.BLACK);
        paint2.setStrokeWidth(1);
        paint2.setStyle(Paint.Style.STROKE);

        int StartTop = 2;

        cellSize = (height-StartTop) / cellHeight;

        // The repaint window starts 5 rows above the anchor row and 2 columns left of the anchor
        // column. This covers the piece, which spans rows Y_POS-5 to Y_POS-2 and columns X_POS-2
        // to X_POS+1, plus the cells it left one step earlier.
        int FromY = ANIMATION_Y_POS-1 -5;
        int FromX = ANIMATION_X_POS-1 -2;

        if(FromY < 0) FromY = 0;
        if(FromX < 0) FromX = 0;

        // The window is 6 by 6 cells, trimmed at the bottom and right edges. For example, Y_POS 10
        // and X_POS 7 give rows 4 to 9 and columns 4 to 9.
        int DeltaY = FromY + 6;
        int DeltaX = FromX + 6;

        if(DeltaY > cellHeight) { DeltaY = cellHeight; }
        if(DeltaX > cellWidth) { DeltaX = cellWidth; }

        // The patch bitmap is only as large as the trimmed window, so less is sent per tick.
        Bitmap newPlayImage = Bitmap.createBitmap(cellSize*(DeltaX-FromX), cellSize*(DeltaY-FromY), BITMAP_CONFIG);
        newPlayImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(newPlayImage);
        for(int i = FromY; i < DeltaY; i++) {
            for(int j = FromX; j < DeltaX; j++) {
                try {
                    Rect rect = new Rect(cellSize * (j - FromX), cellSize * (i - FromY), cellSize * (j - FromX) + cellSize, cellSize * (i - FromY) + cellSize);

                    // 999 cells, which the piece has just left, are painted empty and reset to 0
                    // here. This is the step that actually erases the old position.
                    if (gameCell[j][i] != 0 && gameCell[j][i] != 999) {
                        paint.setColor(gameCell[j][i]);
                        paint.setAlpha(255);
                    } else {
                        gameCell[j][i] = 0;
                        paint.setColor(Color.WHITE);
                        paint.setAlpha(30);
                    }

                    canvas.drawRect(rect, paint);
                    canvas.drawRect(rect, paint2);

                    // With SetMem the window is committed to gameCellORG. This includes the landed
                    // piece, which the lock path draws into gameCell just before this call.
                    if (SetMem)
                        gameCellORG[j][i] = gameCell[j][i];
                }
                catch(Exception e) {}
            }
        }

        try {
            // The patch is placed at its cell position in screen pixels, including the 2-pixel top
            // margin.
            showBitmap(newPlayImage, cellSize * FromX, cellSize * FromY + StartTop);
        }
        catch(Exception e) {}

        // Counts landings. Every 21st commit lowers the normal delay by 4 ms and adds 1 to the
        // per-landing bonus xtraScore.
        if(SetMem) {
            LevelCount++;
            if (LevelCount > 20) {
                LevelCount = 0;
                ANIMATION_DELTA_MS_Normal -= 4;
                xtraScore += 1;
            }
        }

    }

    public void checkRows() {
        int CountRows = 0;
        // First pass: every row whose cells are all colored is overwritten with 998. Because 998
        // is not counted as empty by this test, a marked row cannot be counted twice.
        for(int i = 0; i < cellHeight; i++) { //Row
            int CountCells = 0;
            for(int j = 0; j < cellWidth; j++) { //Col
                if(gameCell[j][i] != 0 && gameCell[j][i] != 999) {
                	CountCells++;

                }
            }
            
            if(CountCells == cellWidth) { //All Cols (On one Row) with color
	        	CountRows++;
	        	for(int j = 0; j < cellWidth; j++) { //Col
	        		gameCell[j][i] = 998; //Mark for later use...
	        		
	        	}	
            }
        }

    	//Remove rows from Last to First (decrease by x)
        if(CountRows > 0) {
        	// Each outer pass scans from the bottom row up to row 1. When a cell is 998, the cell
        	// above moves into it and 998 moves up one row, so it is handled on the next step. One
        	// pass shifts everything above the lowest marked row down by one. CountRows passes
        	// therefore remove every marked row.
        	for(int RowPos = 0; RowPos < CountRows; RowPos++) { //Rows to delete
        		for(int i = 1; i != cellHeight; i++) { //All rows, but not first
        			for(int j = 0; j < cellWidth; j++) { //All colors on selected row
        				try {
	            			        				
	            			if(gameCell[j][cellHeight - i] == 998) { //Set to row + 1
	            				
	            				// When the source row would be row 0, nothing is pulled down and
	            				// row 1 is cleared. Row 0 itself is never shifted.
	            				if((cellHeight - (i + 1)) > 0) {
	            					gameCell[j][cellHeight - i] = gameCell[j][cellHeight - (i + 1)];
	            					gameCell[j][cellHeight - (i + 1)] = 998; //Mark (for next loop)
	            				}
	            				else {
	            					gameCell[j][cellHeight - i] = 0; //Clear...
	            				}
	            			}
        				}
        				catch(Exception e) {}
        			} //End Colors
        			
            	} //End Rows
        	}
        	
        	//Re-Draw Play Field
        	for(int i = 0; i < cellHeight; i++) { //Row
                // The committed grid is replaced wholesale. It must match gameCell before
                // redrawGame paints it and before the next collision test.
                for(int j = 0; j < cellWidth; j++) { //Col
                	gameCellORG[j][i] = gameCell[j][i];
                }
        	}
        	
        	//Re-Calc ScorePoints
        	activeScore += Math.pow(cellWidth,CountRows);

        	//Draw Points
            DrawScore();

            // activeScore has just grown by cellWidth raised to the number of rows: 16 for one
            // row, 256 for two, 4096 for three and 65536 for four. The stored best is reread
            // before writing, so a higher value already on disk is not replaced.
            if(activeScore > Highscore) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                Highscore = prefs.getInt("tetrisHighscore", 0); //Old Level
                if(activeScore > Highscore) {
                    newHighScore = true;
                    SharedPreferences.Editor settings = prefs.edit();
                    settings.putInt("tetrisHighscore", activeScore);
                    settings.commit();
                }
            }

            //Increase speed.. if needed
            ANIMATION_DELTA_MS_Normal -= CountRows;
            // Each clear also speeds the game up by 1 ms per row and raises the per-landing bonus
            // by 1.
            xtraScore += 1;

            startVibrator(200, 500, CountRows);
            redrawGame();
        }

        //End Check Rows - > Check for GameOver
        for(int j = 0; j < cellWidth; j++) { //Colors in Line 0
            // Any settled block left in the top row ends the game. The stored best is updated and
            // Highscore is refreshed, so the START screen shows the new value.
            if(gameCell[j][0] != 0 && gameCell[j][0] != 999) {
                isGameOver = true;
                startVibrator(200, 700, 2); //2 medium

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                Highscore = prefs.getInt("tetrisHighscore", 0); //Old Level
                if(activeScore > Highscore) {
                    newHighScore = true;
                    SharedPreferences.Editor settings = prefs.edit();
                    settings.putInt("tetrisHighscore", activeScore);
                    settings.commit();
                    Highscore = activeScore;
                    startVibrator(200, 500, 2); //2 light
                }

                DrawScore();
                redrawGame();
            }
        }

    }

    /**
     * Repaints only the score area to the right of x 145. While the START screen is showing it
     * displays the stored best score, and otherwise the running score.
     */
    public void DrawScore() {
        Bitmap scoreImage = Bitmap.createBitmap(width-145, 30, BITMAP_CONFIG);
        scoreImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(scoreImage);

        String aScore = "";
        if(isHighscore)
            aScore = String.valueOf(Highscore);
        else
            aScore = String.valueOf(activeScore);

        String sScore = "0000000";
        aScore = sScore.substring(0, 7-aScore.length()) + aScore;
        DrawText(canvas,0, 16, 14, Paint.Align.LEFT, aScore, false);
        try {
            showBitmap(scoreImage, 145, 0);
        }
        catch(Exception e) {}
    }

    public void randomItem() {
        int RND = 0;

        if(activeItem == null) {
            // Gives 1 to 14, since Math.random() is below 1. Each piece appears twice in 1 to 14,
            // so all seven are equally likely.
            RND = (int)(Math.random()*14 + 1);
            activeDirection_NR = 0;
            switch(RND)
            {
                case 1:
                    activeItem = item1;
                    break;
                case 2:
                    activeItem = item2;
                    break;
                case 3:
                    activeItem = item3;
                    break;
                case 4:
                    activeItem = item4;
                    break;
                case 5:
                    activeItem = item5;
                    break;
                case 6:
                    activeItem = item6;
                    break;
                case 7:
                    activeItem = item7;
                    break;
                case 8:
                    activeItem = item1;
                    break;
                case 9:
                    activeItem = item2;
                    break;
                case 10:
                    activeItem = item3;
                    break;
                case 11:
                    activeItem = item4;
                    break;
                case 12:
                    activeItem = item5;
                    break;
                case 13:
                    activeItem = item6;
                    break;
                case 14:
                    activeItem = item7;
                    break;
                default:
                    activeItem = item5;
                    break;
            }
        }
        else {
            // After the first pick, the previewed piece becomes the active one, and a new preview
            // is drawn below.
            activeItem = nextItem;
        }
        // activeDirection_NR is reset here as well, so each promoted piece starts in rotation 0.
        RND = (int)(Math.random()*14 + 1);
        activeDirection_NR = 0;
        switch(RND)
        {
            case 1:
                nextItem = item1;
                break;
            case 2:
                nextItem = item2;
                break;
            case 3:
                nextItem = item3;
                break;
            case 4:
                nextItem = item4;
                break;
            case 5:
                nextItem = item5;
                break;
            case 6:
                nextItem = item6;
                break;
            case 7:
                nextItem = item7;
                break;
            case 8:
                nextItem = item1;
                break;
            case 9:
                nextItem = item2;
                break;
            case 10:
                nextItem = item3;
                break;
            case 11:
                nextItem = item4;
                break;
            case 12:
                nextItem = item5;
                break;
            case 13:
                nextItem = item6;
                break;
            case 14:
                nextItem = item7;
                break;
            default:
                nextItem = item5;
                break;
        }
    }

    public boolean isItemBottom(int FromX, int FromY) {
        String nibbleData = activeItem[activeDirection_NR];
        int tmpData[][] = new int[4][4]; //(Increase item size... 4x4...)

        for(int i = 0; i < 4; i++) {
            //BROWSE CODE
            String hexString = nibbleData.substring(i, i+1);
            int num = Integer.parseInt( hexString, 16 );
            if((num & 0x8) > 0) { num = num-8; tmpData[i][0] = -1; } else tmpData[i][0] = -10; //Mark null
            if((num & 0x4) > 0) { num = num-4; tmpData[i][1] = 0;  } else tmpData[i][1] = -10;
            if((num & 0x2) > 0) { num = num-2; tmpData[i][2] = 1;  } else tmpData[i][2] = -10;
            if((num & 0x1) > 0) { num = num-1; tmpData[i][3] = 2;  } else tmpData[i][3] = -10;
        }
        //END DECODE CODE

        //Check Colision 4 x 4 (Discard unused numbers)

        //4
        for(int i = 0; i < 4; i++) { //Nibbles
            for (int j = 0; j < 4; j++) { //Hex Data

                if(tmpData[i][j] != -10) { //Remove numbers

                        if ((FromY - (4-i)) < 0)
                        continue;
                    if ((FromY - (4-i)) > cellHeight)
                        return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Returns true if the active rotation, placed at anchor (FromX, FromY), overlaps a settled
     * block or goes past the bottom. When bCallFromDraw is false it also returns true past either
     * side. It reads gameCellORG, so the falling piece in gameCell never counts against itself.
     */
    public boolean checkCollision(int FromX, int FromY, boolean bCallFromDraw) {
        String nibbleData = activeItem[activeDirection_NR];
        int tmpData[][] = new int[4][4]; //(Increase item size... 4x4...)
        
        for(int i = 0; i < 4; i++) {
    		//BROWSE CODE
    		String hexString = nibbleData.substring(i, i+1);
    		int num = Integer.parseInt( hexString, 16 );
    		// Piece row i maps to board row FromY-(4-i), so the four rows occupy FromY-4 to
    		// FromY-1, and offset bits map to columns FromX-1 to FromX+2.
    		if((num & 0x8) > 0) { num = num-8; tmpData[i][0] = -1; } else tmpData[i][0] = -10; //Mark null
    		if((num & 0x4) > 0) { num = num-4; tmpData[i][1] = 0;  } else tmpData[i][1] = -10;
    		if((num & 0x2) > 0) { num = num-2; tmpData[i][2] = 1;  } else tmpData[i][2] = -10;
    		if((num & 0x1) > 0) { num = num-1; tmpData[i][3] = 2;  } else tmpData[i][3] = -10;
    	}
    	//END DECODE CODE
        
    	//Check Colision 4 x 4 (Discard unused numbers)
        
    	//4
        for(int i = 0; i < 4; i++) { //Nibbles
        	for (int j = 0; j < 4; j++) { //Hex Data
        		
        		if(tmpData[i][j] != -10) { //Remove numbers
        			
        			// Rows above the top of the board are skipped. This lets a new piece enter
        			// partly off-screen, which happens on the spawn row, where every row is
        			// negative.
        			if((FromY - (4-i)) < 0)
        				continue;
        			
        			try {
            			// Falling ticks skip the wall test. A column outside the array then throws
            			// inside this try, and that cell counts as free.
            			if(!bCallFromDraw) {
				        	if((tmpData[i][j]+FromX) < 0) {
				        		return true;
				        	}
				        	
				        	if((tmpData[i][j]+FromX) > cellWidth-1) {
				        		return true;
				        	}
            			}
	        		
		        	// Any piece cell below the last row counts as a collision. This is how landing
		        	// on the floor is detected.
		        	if((FromY - (4-i)) > cellHeight-1) {
		        		return true;
		        	}
		        	
		        	if(gameCellORG[tmpData[i][j]+FromX][FromY - (4-i)] != 0  && gameCellORG[tmpData[i][j]+FromX][FromY - (4-i)] != 999) {
		        		return true;
		        	}

        			}
        			catch(Exception e) {}
        		}
        	}
        }
    	
    	return false;
    }
    
    //For Colisiondetection
    public void clearItem(int FromX, int FromY) {
    	//Show WHOLE item
        String nibbleData = activeItem[activeDirection_NR];
        // Marks each cell of the active rotation at (FromX, FromY) in gameCell as 999. This is the
        // value drawPlayImage turns back into 0 and paints empty.
        int tmpData[][] = new int[4][4]; //(Increase item size... 4x4...)
        
        for(int i = 0; i < 4; i++) {
    		//BROWSE CODE
    		String hexString = nibbleData.substring(i, i+1);
    		int num = Integer.parseInt( hexString, 16 );
    		if((num & 0x8) > 0) { num = num-8; tmpData[i][0] = -1; } else tmpData[i][0] = -10; //Mark null
    		if((num & 0x4) > 0) { num = num-4; tmpData[i][1] = 0;  } else tmpData[i][1] = -10;
    		if((num & 0x2) > 0) { num = num-2; tmpData[i][2] = 1;  } else tmpData[i][2] = -10;
    		if((num & 0x1) > 0) { num = num-1; tmpData[i][3] = 2;  } else tmpData[i][3] = -10;
    	}
    	//END DECODE CODE
        
    	//4
        for(int i = 0; i < 4; i++) { //Nibbles
        	for (int j = 0; j < 4; j++) { //Hex Data
        		
        		if(tmpData[i][j] != -10) { //Remove numbers

        			if((FromY - (4-i)) < 0)
        				continue;
        			
        			try {
        				// Rows above the top are skipped, and cells outside the array are dropped
        				// by the catch, so a piece near an edge is cleared only where it is on the
        				// board.
        				gameCell[tmpData[i][j]+FromX][FromY - (4-i)] = 999;
        			}
        			catch(Exception e) {}
        		}
        	}
        }
    }
    
    //Draw Active Item
    public void drawItem(int FromX, int FromY) {
    	//Show WHOLE item
        String nibbleData = activeItem[activeDirection_NR];
        int tmpData[][] = new int[4][4]; //(Increase item size... 4x4...)
        
        for(int i = 0; i < 4; i++) {
    		//BROWSE CODE
    		String hexString = nibbleData.substring(i, i+1);
    		int num = Integer.parseInt( hexString, 16 );
    		if((num & 0x8) > 0) { num = num-8; tmpData[i][0] = -1; } else tmpData[i][0] = -10; //Mark null
    		if((num & 0x4) > 0) { num = num-4; tmpData[i][1] = 0;  } else tmpData[i][1] = -10;
    		if((num & 0x2) > 0) { num = num-2; tmpData[i][2] = 1;  } else tmpData[i][2] = -10;
    		if((num & 0x1) > 0) { num = num-1; tmpData[i][3] = 2;  } else tmpData[i][3] = -10;
    	}
    	//END DECODE CODE
        
        //Horizontal extent of the item, used for the shadow
        int FromComplete = 100;
        // Starts at 100 and 0 so that the first occupied column sets both bounds. If no cell is on
        // the board, the values stay 100 and 0 and the shadow loop draws nothing.
        int DeltaComplete = 0;

        //4
        for(int i = 0; i < 4; i++) { //Nibbles
        	for (int j = 0; j < 4; j++) { //Hex Data
        		
        		if(tmpData[i][j] != -10) { //Remove numbers

        			if((FromY - (4-i)) < 0)
        				continue;
        			
        			try {
                        if(FromComplete > (tmpData[i][j]+FromX)) {
                            FromComplete = FromX+tmpData[i][j];
                        }
                        if(DeltaComplete < (tmpData[i][j]+FromX)) {
                            DeltaComplete = FromX+tmpData[i][j];
                        }
                        // The piece is written only to the working grid. It reaches gameCellORG
                        // only when the lock path calls drawPlayImage(true).
                        gameCell[tmpData[i][j]+FromX][FromY - (4-i)] = Integer.parseInt(activeItem[4]); //Color of the active item

        			}
        			catch(Exception e) {}
        		}
        	}
        }

        try {
            // The shadow is sent on its own, apart from the grid patch drawPlayImage sends
            // afterwards.
            DrawShadow(FromComplete, DeltaComplete);
        }
        catch(Exception e) {}
    }

    /**
     * The looping animation.
     */
    private class Animation implements Runnable {
        
        /**
         * Once set, run no longer draws or reschedules, even if the handler still holds a posted
         * copy.
         */
        private boolean mIsStopped = false;
        
        private final Bitmap mBackground =
                Bitmap.createBitmap(width, height, BITMAP_CONFIG);
        
        /**
         * Creating the runnable also prepares the screen: a fresh board on the first game, and
         * otherwise a full repaint from the committed grid.
         */
        Animation() {
            mBackground.setDensity(DisplayMetrics.DENSITY_DEFAULT);

            if(!isGameRunning) {
                ResetImage();
            	isGameRunning = true;
            }
            else
            	redrawGame();
        }
        
        public void stop() {
            mIsStopped = true;
        }

        @Override
        public void run() {
            // Each tick draws first and then decides whether to post itself again with the delay
            // in force at that moment.
            if (!mIsStopped) {
                updateAnimation();
            }
            // Ticks stop while paused, on Game Over or on the START screen. A swipe that left
            // isSwipe set, because its update was skipped while isDrawing was true, also skips
            // rescheduling.
            if(!isSwipe && !isPause && !isGameOver && !isHighscore) {
	            if (mHandler != null && !mIsStopped) {
                    try {
                        // Drops any tick already queued, so calls from swipes and touches restart
                        // the delay and do not add a second loop.
                        mHandler.removeCallbacks(mAnimation);
                    }
                    catch(Exception e) {}
                    mHandler.postDelayed(this, ANIMATION_DELTA_MS);
	            }
            }
        }
        
        private void updateAnimation() {
            // isDrawing blocks a nested update. This includes the mAnimation.run call made from
            // the lock path before isDrawing is cleared.
            if(!isDrawing && !isPause && !isGameOver && !isHighscore) {
        	isDrawing = true;

                try {
                    clearItem(ANIMATION_X_POS-1,ANIMATION_Y_POS-1); //Clear current...
                }
                catch (Exception e) {}

                //KOLLA OM DET FINNS UTRYMME
                if(!isCollision && ANIMATION_DELTA_MS > ANIMATION_DELTA_MS_Normal) {
                    // The 600 ms landing delay is dropped on the first tick without a pending
                    // collision. The 180 ms down-swipe delay stays, because it is below normal.
                    ANIMATION_DELTA_MS = ANIMATION_DELTA_MS_Normal;
                }

                // Redraws caused by swipes do not drop the piece. After three of them in a row,
                // the fourth drops it anyway. A regular tick drops it and resets SwipeCount.
                if(!isSwipe || SwipeCount > 2) {
                    SwipeCount = 0; //Clear
                    //if not collision - Add V-Pos
                    if (!isCollision)
                        ANIMATION_Y_POS++;
                    else {

                        // During the grace tick, the piece only falls if the cell below has become
                        // free, for example after a sideways move. isCollision is then cleared.
                        if(!checkCollision(ANIMATION_X_POS-1,ANIMATION_Y_POS, true)) {
                        	//Really not collision... check it!
                        	if(isCollision) {
                        		ANIMATION_Y_POS++;
                        		isCollision = false;
                        	}
                        }                        
                    }
                }
                else {

                    // Counts consecutive swipe-triggered redraws that did not drop the piece.
                    SwipeCount++;
                }

                // Cleared here so run, which checks isSwipe after this method returns, reschedules
                // the timer after a swipe.
                isSwipe = false;

                // The anchor column is kept within 0 to cellWidth. Any cells still outside the
                // array are dropped by the catch blocks in the grid methods.
                if (ANIMATION_X_POS < 0)
                    ANIMATION_X_POS = 0;

                if (ANIMATION_X_POS > cellWidth)
        	        ANIMATION_X_POS = cellWidth;

				// Lower bound on level speed, so level-ups and row clears cannot push the normal
				// delay below 180 ms.
				if (ANIMATION_DELTA_MS_Normal < 180) {
                    ANIMATION_DELTA_MS_Normal = 180;
				}

                try {
                    // Tests one row below the drawn position (FromY = Y_POS instead of Y_POS-1).
                    // The first hit only sets isCollision as a grace tick in which the piece can
                    // still be moved. A second hit on a later tick locks it.
                    if (checkCollision(ANIMATION_X_POS-1,ANIMATION_Y_POS, true)) { //Collision
                        if(isCollision) {
                            isCollision = false;

                            // Set before the nested run below, so that run posts the next tick
                            // with this longer delay.
                            ANIMATION_DELTA_MS = 600; //LONG TIMEOUT

                            //Draw Item First before shadow-draw
                            try {
                                drawItem(ANIMATION_X_POS-1,ANIMATION_Y_POS-1);
                            }
                            catch(Exception e) {}

                            // Commits the window around the landed piece to gameCellORG and
                            // advances the level counter. This must come before checkRows, which
                            // counts full rows from gameCell.
                            drawPlayImage(true);
                            // The preview piece becomes active and the position returns to the
                            // spawn point, so the next tick starts the new piece from the top.
                            randomItem();
                            ANIMATION_Y_POS = ANIMATION_Y_START;
                            ANIMATION_X_POS = ANIMATION_X_START;
                            // Each landing scores 3 plus the current bonus. For example, with
                            // xtraScore 2 a landing adds 5.
                            activeScore += xtraScore+3;
                            DrawScore();
                            redrawGame();
                            // Row removal and the game-over test run after the new piece is
                            // chosen. A Game Over set here stops the nested run from scheduling
                            // further ticks.
                            checkRows();

                            //abort drawitem()...
                            isDrawing = false;
                            // Runs the next tick at once to draw the new piece. isDrawing was
                            // cleared just before so that this nested update is not blocked.
                            mAnimation.run();
                            // Set again because the nested update may have lowered the delay. The
                            // landing pause still applies after this call returns.
                            ANIMATION_DELTA_MS = 600; //LONG TIMEOUT
                            return;
                        }
                        else {
                            if(!isCollision) {
                                isCollision = true;
                            }
                        }
                    }
                }
                catch(Exception e) {}

                try {
                    // The piece is drawn into gameCell at its new anchor. drawPlayImage(false)
                    // then pushes only the window around it, and does not commit to gameCellORG.
                    drawItem(ANIMATION_X_POS-1,ANIMATION_Y_POS-1);
                }
                catch(Exception e) {}
                
                //Draw NEW position
            	drawPlayImage(false);

                isDrawing = false;
            }
        }
        
    }

}
