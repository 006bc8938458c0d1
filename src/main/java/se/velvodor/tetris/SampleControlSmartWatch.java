/*
 * Runs a falling-block puzzle game on a watch control screen. Touch, swipe and lifecycle callbacks
 * from the host change the piece's position, rotation and speed, while an Animation runnable
 * posted on a Handler moves the piece down one row per tick. The board is two column-major int
 * grids: gameCell holds what is on screen, including the falling piece, and gameCellORG holds only
 * locked blocks. A cell is 0 when empty, 999 when just vacated, 998 while its row is being
 * removed, or else an opaque color int. Each tick lifts the piece out of gameCell, moves it, tests
 * it against gameCellORG and redraws a small window. When the piece lands it is copied into
 * gameCellORG, full rows are removed and scored, and the preview piece takes over.
 */
package se.velvodor.tetris;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

class SampleControlSmartWatch extends ControlExtension {

    // Screen color depth (RGB 565)
    private static final Config BITMAP_CONFIG = Config.RGB_565;

    
    // Animation variables
    private static int ANIMATION_Y_START = 0;
	/**
	 * Position and timing are static, so every instance of the class shares them and they outlive
	 * any one instance. The piece is drawn with origin (X_POS - 1, Y_POS - 1), in grid cells.
	 */
	private static int ANIMATION_X_START = 7;
	private static int ANIMATION_X_POS = ANIMATION_X_START;
	private static int ANIMATION_Y_POS = ANIMATION_Y_START;
	private static int ANIMATION_X_POS_Last = ANIMATION_X_START;
	private static int ANIMATION_Y_POS_Last = ANIMATION_Y_START;
    /**
     * Delay in ms before the next tick. A swipe down sets it to 80; the other swipes, a landing
     * and onResume restore it from ANIMATION_DELTA_MS_Normal.
     */
    private static int ANIMATION_DELTA_MS = 400; // 400 default
    /**
     * Base delay that shrinks with play: 4 ms less every 21 locked pieces and 1 ms less per
     * cleared row. updateAnimation keeps it at 150 or more, and ResetImage puts it back to 400.
     */
    private static int ANIMATION_DELTA_MS_Normal = 400;

    // Animation settings
    public int cellWidth = 14;

    public int cellHeight = 18;
    /**
     * Pixel size of one square cell. Every drawing method recomputes it as (height - 16) /
     * cellHeight before use, and the 16 px at the top hold the score line.
     */
    public int cellSize = 5; 
    
    /**
     * Board indexed [column][row], with row 0 at the top. It holds the falling piece as well as
     * locked blocks and is what drawPlayImage paints.
     */
    public int[][] gameCell = new int[cellWidth][cellHeight];
    /**
     * Locked blocks only, indexed the same way. Collision tests read this grid, so the moving
     * piece never blocks itself, and redrawGame repaints the whole screen from it.
     */
    public int[][] gameCellORG = new int[cellWidth][cellHeight]; 

    /**
     * Every tick is posted here. onDestroy sets it to null, after which the runnable no longer
     * reposts itself.
     */
    private Handler mHandler;
    /**
     * Control size in pixels, read from resources in the constructor; full-screen bitmaps are
     * created at this size.
     */
    private final int width;
    private final int height;

    // Bitmap to show on display
    private Bitmap playImage = null;

    // Shows if we're currently running an animation or not
    private boolean mIsShowingAnimation = false;

    // Shows if we're currently accepted to show the animation screen
    private boolean mIsVisible = false;

    // Animation runnable
    private Animation mAnimation = null;

    /**
     * Guards updateAnimation against running again while a tick is in progress. It is cleared at
     * the end of each update, and by the landing path before it calls run.
     */
    public boolean isDrawing = false;
    public int activeScore = 0;
    /**
     * Bonus added to the 3 points each locked piece earns. It grows by one each time rows are
     * cleared and every 21 locked pieces.
     */
    public int xtraScore = 0;
    
    private boolean bLongPress = false;
    /**
     * Set by a swipe just before it calls run, so that update skips the drop; updateAnimation
     * clears it.
     */
    public boolean isSwipe = false;
    /**
     * True during the grace tick after the piece first finds something directly below it. The
     * piece locks only if it is still blocked on the next tick.
     */
    public boolean isCollision = false;
    /**
     * Counts swipe-triggered updates since the last drop. Once it exceeds 2, the next swipe update
     * drops the piece anyway and the count resets to 0.
     */
    public int SwipeCount = 0;

    public int purple = Color.rgb(128,0,200);
    public int orange = Color.rgb(255,200,0);

    int[] intArray = {1, 2, 3, 4};
    /**
     * Each piece array holds four rotation masks followed by its color as a decimal string. A mask
     * has four hex digits, one per row from top to bottom; in each digit the bits 8, 4, 2 and 1
     * select column offsets -1, 0, 1 and 2 from the piece origin. The Color constants and
     * Color.rgb give opaque colors, which are negative ints, so a stored color never equals 0, 998
     * or 999.
     */
    String[] item1 = {"0F00","2222","00F0","4444",String.valueOf(Color.CYAN)};
    String[] item2 = {"44C0","8E00","6440","0E20",String.valueOf(Color.BLUE)};
    String[] item3 = {"4460","0E80","C440","2E00",String.valueOf(orange)};
    String[] item4 = {"CC00","CC00","CC00","CC00",String.valueOf(Color.YELLOW)};
    String[] item5 = {"06C0","8C40","6C00","4620",String.valueOf(Color.GREEN)};
    String[] item6 = {"0E40","4C40","4E00","4640",String.valueOf(purple)};
    String[] item7 = {"0C60","4C80","C600","2640",String.valueOf(Color.RED)};
    public int[] activeItemPieces = new int[28];
    /**
     * The falling piece: index activeDirection_NR gives its current mask and index 4 its color.
     */
    public String[] activeItem = null;
    /**
     * Piece shown in the Next preview; randomItem promotes it to activeItem.
     */
    public String[] nextItem = null;
    /**
     * Index of the current rotation. randomItem resets it to 0, and a rotate swipe advances it,
     * wrapping from 3 to 0.
     */
    public int activeDirection_NR = 0; // 0-3
    /**
     * Locked pieces since the last speed-up; it returns to 0 after passing 20.
     */
    public int LevelCount = 0;
	/**
	 * Best score as last read from the default shared preferences under key tetrisHighscore.
	 */
	public int Highscore = 0;
	
	/**
	 * Set by the first Animation. From then on, a new Animation redraws the existing board instead
	 * of resetting it.
	 */
	public boolean isGameRunning = false;
	/**
	 * While set, ticks neither update nor repost. onPause sets it and a touch release clears it.
	 */
	public boolean isPause = false;
	public boolean isGameOver = false;
	/**
	 * True while the START screen is shown. It starts true so the first screen is START, and while
	 * it is set DrawScore shows the stored best score.
	 */
	public boolean isHighscore = true;
	public boolean newHighScore = false;
    /**
     * Create sample extension.
     * 
     * @param hostAppPackageName Package name of host application.
     * @param context The context.
     * @param handler The handler to use
     */
    SampleControlSmartWatch(final String hostAppPackageName, final Context context,
            final Handler handler) {
        super(context, hostAppPackageName);
        // The handler is required because every tick is posted on it.
        if (handler == null) {
            throw new IllegalArgumentException("handler == null");
        }
        mHandler = handler;
        // ResetImage, redrawGame and the Animation size their full-screen bitmaps from these two
        // values.
        width = getSupportedControlWidth(context);
        height = getSupportedControlHeight(context);
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        // Nothing to do.
    }

    /**
     * Returns the control width in whole pixels from the app's dimension resource; the height
     * getter below works the same way.
     */
    public static int getSupportedControlWidth(Context context) {
        return context.getResources().getDimensionPixelSize(
                R.dimen.smart_watch_control_width);
    }

    public static int getSupportedControlHeight(Context context) {
        return context.getResources().getDimensionPixelSize(
                R.dimen.smart_watch_control_height);
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
 
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        Log.d("SampleControlExtension", "SampleControlSmartWatch onDestroy");
        // Stopping first removes any pending tick while the handler is still set. The handler is
        // then dropped, so a run already in progress cannot post again.
        stopAnimation();
        mHandler = null;
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        mIsVisible = true;
        // Drops any fast-fall delay left over from a swipe down.
        ANIMATION_DELTA_MS = ANIMATION_DELTA_MS_Normal;
        // The START and Game Over screens have nothing to resume, so the pause flag is cleared. In
        // those states a game that has already run therefore takes the reset branch below.
        if(isHighscore || isGameOver)
        	isPause = false;
        
        // screen on
        setScreenState(2);

        // Before the first game, the START screen is shown. Highscore is read before ResetImage so
        // its DrawScore shows it, and randomItem runs first so the preview has a nextItem to draw.
        if(!isGameRunning) {
        	isHighscore = true;
        	SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);
        	Highscore = SP.getInt("tetrisHighscore", 0);
        	
        	randomItem();
    		ResetImage();

    		ANIMATION_Y_POS = ANIMATION_Y_START;
    		ANIMATION_X_POS = ANIMATION_X_START;
    		
    	} else { // the game was alredy started
        	// A paused game is repainted from gameCellORG with the PAUSE overlay. The piece keeps
        	// its position because the position fields are left alone in this branch.
        	if(isPause) {
        		redrawGame();
        	} else {
        		// reset the level field
               	randomItem();
               	ResetImage();	
        	}
    	}
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        Log.e("SampleControlExtension", "Stopping animation");
        // isPause is set first so a tick in flight does not repost. mIsVisible is cleared before
        // stopAnimation runs, so that call does not also send stopRequest.
        isPause = true;
        mIsVisible = false;
        
        // Marks the falling piece's cells 999 in gameCell so the board holds only locked blocks
        // while paused.
        clearItem(ANIMATION_X_POS - 1, ANIMATION_Y_POS - 1);
        
        if (mIsShowingAnimation) {
            stopAnimation();
        }
    }

    /**
     * Cancels ticks. stop() makes any run call still in progress skip updating and reposting, and
     * removeCallbacks drops the pending post. While still visible, it also calls stopRequest.
     */
    public void stopAnimation() {
        setScreenState(3);
        if (mAnimation != null) {
            mAnimation.stop();
            mHandler.removeCallbacks(mAnimation);
            mAnimation = null;
        }

        mIsShowingAnimation = false;

        if (mIsVisible) {
            stopRequest();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onTouch(final ControlTouchEvent event) {
        Log.d("SampleControlExtension", "onTouch() " + event.getAction());
        // Only release (2) and long press (1) are handled. A release moves between screens: a
        // paused game resumes, Game Over goes to START, and START begins a new game.
        if (event.getAction() == 2) { // release
        	bLongPress = false;
        	if(isPause){
        		isPause = false;
        		isSwipe = false;
        		// Reuses the existing runnable if there is one; otherwise a new Animation is made,
        		// whose constructor resets or redraws the board depending on isGameRunning. Its
        		// run performs one update and posts the next tick.
        		if (mIsShowingAnimation && mAnimation != null) {
        			mAnimation.run();
        		} else {
        			mIsShowingAnimation = true;
        			mAnimation = new Animation();
        			mAnimation.run();
        		}
        	} else if(isGameOver) {
        		// The Game Over board stays until this release. ResetImage then shows the START
        		// screen with the score reset and the stored best score on top.
        		isGameOver = false;
        		isSwipe = false;
        		isHighscore = true;
        		ResetImage();
        	} else if(isHighscore) {
        		// The board is reset before the animation runs, so a new game starts empty with a
        		// score of 0.
        		isHighscore = false;
        		isSwipe = false;
        		ResetImage();
        		if (mIsShowingAnimation && mAnimation != null) {
        			mAnimation.run();
        		} else {
        			mIsShowingAnimation = true;
        			mAnimation = new Animation();
        			mAnimation.run();
        		}
        	}
        }else if (event.getAction() == 1) { // long press
            Log.d("SampleControlExtension", "LONGPRESS() " + event.getAction());
            bLongPress = true;
        } 
    }

    /** {@inheritDoc} */
    @Override
    public void onSwipe(final int direction){
    	// Direction 3 shifts the piece one column right. The piece is first lifted out of
    	// gameCell, then the shifted position is tested; on a clash X stays put. Running the
    	// animation redraws the piece, and since isSwipe is set that update does not drop it and
    	// the pending tick is replaced by a fresh full delay. Exceptions are swallowed.
    	if(direction == 3) {
    		ANIMATION_DELTA_MS = ANIMATION_DELTA_MS_Normal;
     		
    		  try { clearItem(ANIMATION_X_POS - 1, ANIMATION_Y_POS - 1); } catch(Exception e) {}
    		  
    		  try {
    			  // Testing origin X against the drawn origin X - 1 checks one column to the
    			  // right. With bOnlyCollision false, a cell beyond either side wall also counts
    			  // as a clash.
    			  if(!checkCollision(ANIMATION_X_POS, ANIMATION_Y_POS - 1, false)){
    				  ANIMATION_X_POS += 1;   
    			  }
    		 
		         isSwipe = true;
		         mAnimation.run();
	    	  }catch(Exception e) {}
    	}

    	// Direction 2 mirrors the right shift: origin X - 2 is the drawn origin moved one column
    	// left.
    	if(direction == 2) {
    		ANIMATION_DELTA_MS = ANIMATION_DELTA_MS_Normal;

    		  try {clearItem(ANIMATION_X_POS - 1, ANIMATION_Y_POS - 1); } catch(Exception e) {}
		      try {
		    	  if(!checkCollision(ANIMATION_X_POS - 2, ANIMATION_Y_POS - 1, false))
		    		  ANIMATION_X_POS -= 1;
		     
		         isSwipe = true;
		         mAnimation.run();
	    	  }catch(Exception e) {}
    	}
    	
    	if(direction == 1) {
    		// Direction 1 only shortens the delay to 80 ms, so the piece falls fast until a
    		// landing or another swipe restores the normal delay.
    		ANIMATION_DELTA_MS = 80;
    	}
	    
    	// Direction 0 rotates. The piece is cleared with its old rotation before the index
    	// changes, because clearItem must use the mask the piece was drawn with.
    	if(direction == 0) {
    		
    		try { clearItem(ANIMATION_X_POS - 1, ANIMATION_Y_POS - 1); } catch(Exception e) {}
    		try {

    			ANIMATION_DELTA_MS = ANIMATION_DELTA_MS_Normal;
    		  activeDirection_NR +=1;
    		  
    		  if(activeDirection_NR < 0) activeDirection_NR = 0;
    		  if(activeDirection_NR > 3) activeDirection_NR = 0;
    		  // If the new mask clashes at the current origin, the index steps back. Example:
    		  // index 3 wraps to 0, a clash makes it -1, and the check below wraps that to 3, the
    		  // original rotation.
    		  if(checkCollision(ANIMATION_X_POS-1, ANIMATION_Y_POS - 1, false)) activeDirection_NR -= 1;
    		  
    		  if(activeDirection_NR < 0) activeDirection_NR = 3;
    		  if(activeDirection_NR > 3) activeDirection_NR = 0;
		    	  
		         // Rewrites the piece into gameCell at its current origin with the final rotation
		         // and refreshes the shadow strip under the board.
		         drawItem(ANIMATION_X_POS - 1, ANIMATION_Y_POS - 1);
    		  }catch(Exception e) {}
		     
		         isSwipe = true;
		         if (mAnimation != null)
		        	 mAnimation.run();
    	}
    }

    /** Sets screen state of the host application.
     * 
     * @param screenState The screen state.
     */
    @Override
    protected void setScreenState(int screenState) {
        // Sends the state to the host app as an intent extra.
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.SET_SCREEN_STATE");
        intent.putExtra("screen_state", screenState);
        sendToHostApp(intent);
    }

    
    /**
     * Renders text as a path. When bGetBorder is set, the same outline is stroked 2 px wide in
     * black before being filled in white, giving overlay text a border. x, y anchor the baseline
     * according to align, and s is the text size in pixels. Any exception is swallowed, so a
     * failed label does not interrupt a redraw.
     */
    public void DrawText(Canvas cx, int x, int y, int s, Paint.Align align, String text, boolean bGetBorder) {
    	try{
	    	  Paint pt1 = new Paint();
	    	  
		      if (bGetBorder) {
			    	    pt1.setARGB(255, 0, 0, 0); // black
			    	    pt1.setTextAlign(align);
			    	    pt1.setTextSize(s);
			    	    pt1.setTypeface(Typeface.DEFAULT_BOLD);
			    	    pt1.setStyle(Style.STROKE);
			    	    pt1.setStrokeWidth(2);
			    	    pt1.setAntiAlias(true);
		      }
		      
	    	  Paint pt = new Paint();
	    	  
    	    pt.setARGB(255, 255, 255, 255); // WHITE
    	    pt.setTextAlign(align);
    	    pt.setTextSize(s);
    	    pt.setTypeface(Typeface.DEFAULT_BOLD);
    	    pt.setAntiAlias(true);
    	    
    	    Path path = new Path();
    	     pt.getTextPath(text, 0, text.length(), x, y, path);
    	    
    	     // The black stroke goes first so the white fill covers its inner half.
    	     if (bGetBorder) {
    	    	 cx.drawPath(path, pt1);
    	     }
    	    
    	    cx.drawPath(path, pt);
    	} catch(Exception e) {
    	}

		
	} 
   

    /**
     * Advances the game by one tick per run and reposts itself on the handler after
     * ANIMATION_DELTA_MS. Swipes and the landing path also call run directly for an immediate
     * update.
     */
    private class Animation implements Runnable {

        private final Bitmap mBackground;

        private boolean mIsStopped = false;
        /**
         * Create animation.
         */
        Animation() {
            mBackground = Bitmap.createBitmap(width, height, BITMAP_CONFIG);
            mBackground.setDensity(DisplayMetrics.DENSITY_DEFAULT);

            // The first Animation starts a fresh board and marks the game running; any later one
            // redraws the existing board from gameCellORG.
            if(!isGameRunning){
        		ResetImage();
        		isGameRunning = true;
            } else {
            	redrawGame();
            }
        }

        /**
         * Stop animation.
         */
        public void stop() {
            // Only sets a flag; the caller must also remove the pending post from the handler, as
            // stopAnimation does.
            mIsStopped = true;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            
        	// A stopped runnable neither updates nor reposts.
        	if(!mIsStopped) {
                updateAnimation();
                
            }
        	// No repost while paused, on Game Over or on START, or when a swipe's update was
        	// skipped. A swipe update that did run cleared isSwipe, so it does repost.
        	if(!isSwipe && !isPause) {

            	if(isGameOver || isHighscore) {
            		// game is not running, nothing to schedule
            	} else {
		            // Schedule a repaint.
		            if (mHandler != null && mIsStopped == false) {
		            	try {
			            	// Removing the pending post first keeps just one tick queued when a
			            	// swipe or the landing path calls run directly.
			            	mHandler.removeCallbacks(mAnimation);
		            	}catch (Exception e) {}
		            	mHandler.postDelayed(this, ANIMATION_DELTA_MS);
		            }
            	}
        	}
        }

        /**
         * One tick: the piece is lifted out of gameCell, moved, and tested one row below against
         * gameCellORG. It is then either written back and shown by a window repaint, or locked in
         * place when it has been blocked on two ticks in a row.
         */
        private void updateAnimation() {
        	
        	// The landing path clears this flag because it does its own drawing and must skip the
        	// normal redraw at the end.
        	boolean runOK = true;

        	if(isDrawing || isPause || isGameOver || isHighscore) {
        		// nothing to update
            } else {
                isDrawing = true;

		        try{			        	
			        	clearItem(ANIMATION_X_POS - 1, ANIMATION_Y_POS - 1);
		        }catch (Exception e) {}
		
		        // Timer ticks always drop the piece; swipe-triggered updates drop it only after
		        // three of them since the last drop.
		        if(!isSwipe || SwipeCount > 2) {
		        	SwipeCount = 0;
			        // isCollision grants one extra tick after the piece first touches down, during
			        // which it can still be moved. On the following tick it drops only if the
			        // space below is now free.
			        if(isCollision == false) {
			        	ANIMATION_Y_POS = ANIMATION_Y_POS + 1;
			        } else { // check if swipe would lead to collison
			        	if(checkCollision(ANIMATION_X_POS - 1, ANIMATION_Y_POS, true) == false) {
			    			 // no collison detected. we got room to move...
			        		if(isCollision) {
				    			ANIMATION_Y_POS = ANIMATION_Y_POS + 1;
				    			isCollision = false;
			        		}
			        	}
			        }
		        } else {
		        	SwipeCount++;
		        }
		
		        isSwipe = false;
		        
		        // Keeps X_POS within 0..cellWidth, so the drawn origin X_POS - 1 stays within
		        // -1..cellWidth - 1. The side walls themselves are enforced by the swipe collision
		        // tests.
		        if(ANIMATION_X_POS < 0)
		        	ANIMATION_X_POS = 0;
		
		        if(ANIMATION_X_POS > cellWidth)
		        	ANIMATION_X_POS = cellWidth;
		        
		        // Floor on the base delay, so repeated speed-ups never go below 150 ms.
		        if(ANIMATION_DELTA_MS_Normal < 150)
		        	ANIMATION_DELTA_MS_Normal = 150;
		        
		        try{
			        // Passing ANIMATION_Y_POS rather than Y_POS - 1 tests the piece one row below
			        // where it is drawn. The piece locks only when that test fails on a tick after
			        // isCollision was set.
			        if(checkCollision(ANIMATION_X_POS - 1, ANIMATION_Y_POS, true) == true && isCollision == true) {
			        	// we got a collison transfrom our item to a cube...
			        	isCollision = false;

			        	// Restores the normal delay, so a fast fall ends with the landing.
			        	ANIMATION_DELTA_MS = ANIMATION_DELTA_MS_Normal;
			        	
			        	try{
				        // The piece is written at the origin it already occupied.
				        // drawPlayImage(true) then copies that window of gameCell into
				        // gameCellORG, which is what locks it.
				        drawItem(ANIMATION_X_POS - 1, ANIMATION_Y_POS - 1);
			        }catch(Exception e){}
	
				        // Level Done
				        drawPlayImage(true);
				        // The new piece and the spawn position must come after drawPlayImage,
				        // whose window is computed from the old position.
				        randomItem();
				        
				        ANIMATION_Y_POS = ANIMATION_Y_START;
				    	ANIMATION_X_POS = ANIMATION_X_START;
				    	
				    	// Each landed piece scores 3 plus the bonus; with xtraScore at 2, the
				    	// score rises by 5.
				    	activeScore = activeScore + xtraScore + 3;
				    	
				    	DrawScore();
				    	redrawGame();
				    	
				        // Rows are checked only after the piece is in gameCellORG. checkRows may
				        // set isGameOver, which stops the run below from updating or reposting.
				        checkRows();
				        // Must be cleared before calling run, or the nested update would return at
				        // once.
				        isDrawing = false;
				        mAnimation.run();

				        // Skips the normal redraw below, since this tick has already been handled.
				        runOK = false;
			        } else if(checkCollision(ANIMATION_X_POS - 1, ANIMATION_Y_POS, true) == true && isCollision == false) {
				        // The first time the piece finds something below, the grace tick is armed
				        // instead of locking.
				        isCollision = true;
			        }
		        }catch(Exception h){}

		        if(runOK) {
			        try{
			        // Writes the piece at its new origin and repaints the window around it.
			        // drawPlayImage(false) leaves gameCellORG untouched.
			        drawItem(ANIMATION_X_POS - 1, ANIMATION_Y_POS - 1);
					}catch(Exception e){}
		
			        drawPlayImage(false);
			        isDrawing = false;
		        }
        	}
        }
    }
    
    /**
     * Starts a blank game: new empty grids and reset score, bonus, speed and piece counters. It
     * then draws the empty grid, a zero score, the Next label and preview, and whichever overlay
     * the flags call for, and sends the full screen to the host.
     */
    public void ResetImage()
    {
    	gameCell = new int[cellWidth][cellHeight];
    	gameCellORG = new int[cellWidth][cellHeight];
    	
    	activeScore = 0;
    	xtraScore = 0;
    	ANIMATION_DELTA_MS_Normal = 400;
    	LevelCount = 0;
    	isCollision = false;
    	
	   	 playImage = Bitmap.createBitmap(width, height, BITMAP_CONFIG);
	   	 playImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
	   	 
	   	Canvas cx = new Canvas(playImage);
	   	     	 
	   	Paint pt = new Paint();
	   	Paint pt2 = new Paint();
	   	pt.setColor(Color.WHITE);
	     pt.setAlpha(80);
	     
	     pt2.setColor(Color.BLACK);
	     pt2.setStrokeWidth(1.0f);
	     pt2.setStyle(Style.STROKE);
	     
	     int StartTop = 16;
	     // Leaves 16 px for the score line. A 128 px high control, for example, gives (128 - 16) /
	     // 18 = 6 px cells; the 108 px grid ends at y = 124, and DrawShadow's 2 px strip sits in
	     // the rows below.
	     cellSize = (height - StartTop) / cellHeight;
	     for (int y = 0; y < cellHeight; y++) {
	    	 for (int x = 0; x < cellWidth; x++) {
	    		 Rect rect = new Rect(x*cellSize, (y*cellSize) + StartTop, (x*cellSize) + cellSize, (y*cellSize) + cellSize + StartTop);
	        	cx.drawRect(rect, pt);
	        	cx.drawRect(rect, pt2);
	     	}
	     }
	     
	     DrawText(cx, 2, 12, 14, Align.LEFT, "0000000", false); 
	     DrawText(cx, cellWidth + 92, 25, 10, Align.CENTER, "Next", false);
	     // DrawNextItem paints onto playImage, so it must run after the bitmap is created and
	     // before showBitmap below.
	     DrawNextItem();

	     if(isPause)
	     	DrawText(cx, 42, 68, 20, Align.CENTER, "PAUSE", true);
	     
	     if(isGameOver){
	     	DrawText(cx, 42, 58, 20, Align.CENTER, "Game", true);
	     	DrawText(cx, 42, 78, 20, Align.CENTER, "Over", true);
	     }
	     
	     if(isHighscore)
	     	DrawText(cx, 42, 68, 20, Align.CENTER, "START", true);
	     
	     try
	     {
	     	showBitmap(playImage);
	     	// On START the zero score is replaced by the stored best, drawn as a separate patch in
	     	// the top-left corner.
	     	if(isHighscore)
	     		DrawScore();
	     }catch(Exception e){}

    }
    
    /**
     * Repaints the whole screen from gameCellORG: locked blocks in their colors and every other
     * cell empty, plus the padded score, Next preview and any overlay. The falling piece is not
     * drawn; the next tick draws it back through drawPlayImage.
     */
    public void redrawGame()
    {
   	 playImage = Bitmap.createBitmap(width, height, BITMAP_CONFIG);
   	 playImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
   	 
   	Canvas cx = new Canvas(playImage);
   	     	 
   	Paint pt = new Paint();
   	Paint pt2 = new Paint();
   	pt.setColor(Color.WHITE);
     pt.setAlpha(80);
     
     pt2.setColor(Color.BLACK);
     pt2.setStrokeWidth(1.0f);
     pt2.setStyle(Style.STROKE);
     
     int StartTop = 16;
     cellSize = (height - StartTop) / cellHeight;
     for (int y = 0; y < cellHeight; y++) {
    	 for (int x = 0; x < cellWidth; x++) {
    		 
    		 
    		 // checkRows copies gameCell into gameCellORG, so 999 marks can appear here; they are
    		 // treated as empty and reset to 0.
    		 if(gameCellORG[x][y] == 0 || gameCellORG[x][y] == 998 || gameCellORG[x][y] == 999) {
    			 gameCellORG[x][y] = 0;
    			 pt.setColor(Color.WHITE);
    	         pt.setAlpha(80);
    		 } else {
    			 pt.setColor(gameCellORG[x][y]);
        		 pt.setAlpha(255);
    		 }

    		 Rect rect = new Rect(x*cellSize, (y*cellSize) + StartTop, (x*cellSize) + cellSize, (y*cellSize) + cellSize + StartTop);
    		
        	cx.drawRect(rect, pt);
        	cx.drawRect(rect, pt2);
     	}
     }
     
     String aScore = String.valueOf(activeScore);
	 String sScore = "0000000";

	 // Left-pads the score to seven digits, so 42 becomes 0000042; the padding expects a score of
	 // at most seven digits.
	 aScore = sScore.substring(0, 7 - aScore.length()) + aScore;
	 
	 DrawText(cx, 2, 12, 14, Align.LEFT, aScore, false);
	 
	 DrawText(cx, cellWidth + 92, 25, 10, Align.CENTER, "Next", false);

    
     if(isPause)
     	DrawText(cx, 42, 68, 20, Align.CENTER, "PAUSE", true);
     
     if(isGameOver){
     	DrawText(cx, 42, 58, 20, Align.CENTER, "Game", true);
     	DrawText(cx, 42, 78, 20, Align.CENTER, "Over", true);
     }
     
     if(isHighscore)
     	DrawText(cx, 42, 68, 20, Align.CENTER, "START", true);
     
     // The preview is painted before showBitmap, so it is on the bitmap that gets sent.
     DrawNextItem();
     
     try
     {
     	showBitmap(playImage);
     }catch(Exception e){}

    }
    
    /**
     * Shows the piece's horizontal extent as a 2 px strip just below the grid, at y = cellSize *
     * cellHeight + 16. The strip spans the full board width, so each call overwrites the previous
     * one, and columns outside ixStart..ixStop keep the new bitmap's initial pixels. When ixStart
     * exceeds ixStop, nothing is marked.
     */
    public void DrawShadow(int ixStart, int ixStop) {

      Paint pt = new Paint();
   	Paint pt2 = new Paint();
   	pt.setColor(Color.WHITE);
     pt.setAlpha(100);

     pt2.setColor(Color.BLACK);
     pt2.setStrokeWidth(1.0f);
     pt2.setStyle(Style.STROKE);
     
     int StartTop = 16;
     cellSize = (height - StartTop) / cellHeight;
     
 	Bitmap newPlayImage = Bitmap.createBitmap(cellSize*cellWidth, 2, BITMAP_CONFIG);
   	newPlayImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
     Canvas cx = new Canvas(newPlayImage);
	     
     for (int y = 0; y < 1; y++) {
    	 for (int x = ixStart; x < ixStop + 1; x++) {
    		
    		Rect rect = new Rect(x*cellSize, (y*cellSize), (x*cellSize) + cellSize, (y*cellSize) + 2);

    		pt.setColor(Color.WHITE);
            pt.setAlpha(150);
    		
        	cx.drawRect(rect, pt);
        	cx.drawRect(rect, pt2);
     	}
     }
     
     showBitmap(newPlayImage, 0, cellSize*cellHeight + StartTop);
    }
    
    /**
     * Decodes rotation 0 of nextItem and paints it onto playImage in nextItem's color without
     * showing it; both callers create playImage fresh and show it afterwards. Mask rows land on
     * grid rows 3 to 6 and offsets -1..2 on columns 16 to 19, to the right of the 14-column board.
     * Any failure, such as nextItem still being null, is swallowed and leaves the preview empty.
     */
    public void DrawNextItem(){
    	
    	try{
			int StartTop = 16; // toppen pa klockan..
		    cellSize = (height - StartTop) / cellHeight;
	
		    Canvas cx = new Canvas(playImage);
		    
		    String sItem, strData;
		    sItem = nextItem[0];
		    
		    int iSwitchVal;
		    
		    int[][] data = new int[4][4];
		    int iRow = 0;
		    int x =0;
		    
		    for (iRow = 0; iRow < 4; iRow++) {

		    	strData = sItem.substring(iRow, iRow +1);
		    	
		    		// The digit is split by subtracting 8, 4, 2 and 1 in turn; a value of 10 (8 +
		    		// 2) marks offsets -1 and 1, and -10 marks an empty slot. The while body runs
		    		// once, since x is set to 999 at its end.
		    		iSwitchVal = Integer.parseInt(strData, 16);
		    		x = 0;
		    		
		    		while(x < 4){
		    			
		    			if(iSwitchVal > 7){
		    				iSwitchVal = iSwitchVal - 8;
		    				data[iRow][0] = -1;
					   } else data[iRow][0] = -10;

		    			if(iSwitchVal > 3){
		    				iSwitchVal = iSwitchVal - 4;
		    				data[iRow][1] = 0;
					   } else data[iRow][1] = -10;

		    			if(iSwitchVal > 1){
		    				iSwitchVal = iSwitchVal - 2;
		    				data[iRow][2] = 1;
					   } else data[iRow][2] = -10;
		    			

		    			if(iSwitchVal > 0){
		    				iSwitchVal = iSwitchVal - 1;
		    				data[iRow][3] = 2;
					   } else data[iRow][3] = -10;
					   
		    			x = 999;
		    		}
    		}
		    
		    Paint pt = new Paint();
		   	Paint pt2 = new Paint();
		   	
		     pt.setColor(Color.WHITE);
		     pt.setAlpha(80);
		     
		     pt2.setColor(Color.BLACK);
		     pt2.setStrokeWidth(1.0f);
		     pt2.setStyle(Style.STROKE);
		     
		     for (iRow = 0; iRow < 4; iRow++) {
		    	for (x = 0; x < 4; x++) {
		    		if(data[iRow][x] != -10){
		    				try{
		    					pt.setColor(Integer.parseInt(nextItem[4]));
		       		 			pt.setAlpha(255);
		    					Rect rect = new Rect((data[iRow][x]+17) * cellSize, ((7-(4-iRow)) * cellSize) + StartTop, ((data[iRow][x]+17) * cellSize) + cellSize, ((7-(4-iRow)) * cellSize) + cellSize + StartTop);
		    					cx.drawRect(rect, pt);
		    					cx.drawRect(rect, pt2);
		    				}catch(Exception eDraw){}
		        		
		    		}
		    	}
		     }
    	}catch(Exception e){}
    }

    /**
     * Repaints only a window of up to 6 by 6 cells around the piece from gameCell and sends it as
     * a patch at the matching pixel offset. With SetMem, the window's cells are also copied into
     * gameCellORG, locking the piece, and the lock counts toward the next speed-up.
     */
    public void drawPlayImage(boolean SetMem) {
    	Paint pt = new Paint();
   	Paint pt2 = new Paint();
   	pt.setColor(Color.WHITE);
     pt.setAlpha(80);

     pt2.setColor(Color.BLACK);
     pt2.setStrokeWidth(1.0f);
     pt2.setStyle(Style.STROKE);
     
     int StartTop = 16;
     cellSize = (height - StartTop) / cellHeight;

     // The window starts one row above the drawn piece and one column left of its leftmost offset,
     // so it also repaints cells vacated by the last drop or shift. With X_POS 7 and Y_POS 10, the
     // piece has origin (6, 9) and covers rows 5 to 8 and columns 5 to 8, while the window covers
     // rows 4 to 9 and columns 4 to 9.
     int bTop = ANIMATION_Y_POS - 1 - 5;
     int bLeft = ANIMATION_X_POS - 1 - 2;
     
     if(bTop < 0) bTop = 0;
     if(bLeft < 0) bLeft = 0;
     
     int bBottom = bTop + 6;
     int bRight = bLeft + 6;
     // Clipping at the bottom and right edges shrinks the window instead of moving it.
     if(bBottom > cellHeight)
     	bBottom = cellHeight;
     if(bRight > cellWidth)
      	bRight = cellWidth;
     
 	 Bitmap newPlayImage = Bitmap.createBitmap(cellSize*(bRight - bLeft), cellSize*(bBottom - bTop), BITMAP_CONFIG);
    	newPlayImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
     Canvas cx = new Canvas(newPlayImage);
	     
     for (int y = bTop; y < bBottom; y++) {
    	 for (int x = bLeft; x < bRight; x++) {
    		try{
    			 
	    		 
	    		
	    		Rect rect = new Rect((x-bLeft)*cellSize, ((y-bTop)*cellSize), ((x-bLeft)*cellSize) + cellSize, ((y-bTop)*cellSize) + cellSize);
	    		 
	    		 

	    		 // The 999 marks left by clearItem are painted empty and reset to 0; 0 and 999 are
	    		 // the only values treated as empty.
	    		 if(gameCell[x][y] == 0 || gameCell[x][y] == 999) {
	    			 gameCell[x][y] = 0;
	    			 pt.setColor(Color.WHITE);
	    	         pt.setAlpha(80);
	    		 } else {
	    			 pt.setColor(gameCell[x][y]);
	        		 pt.setAlpha(255);
	    		 }
	    		 
	        	cx.drawRect(rect, pt);
	        	cx.drawRect(rect, pt2);
	        	
	        	// The landed piece lies inside the window, so all of its cells reach gameCellORG.
	        	if(SetMem)
	        		gameCellORG[x][y] = gameCell[x][y];
    		}catch(Exception e){}
     	}
     }
     
     try
     {
     	showBitmap(newPlayImage, cellSize*bLeft, cellSize*bTop + StartTop);
     }catch(Exception e){}
     
     if(SetMem) {
    	// Every 21 locks, the base delay drops by 4 ms and the bonus grows by one; 400 ms becomes
    	// 396 ms after the 21st piece.
    	LevelCount +=1; 
	     if(LevelCount > 20) {
	    	 LevelCount = 0;
	    	 ANIMATION_DELTA_MS_Normal = ANIMATION_DELTA_MS_Normal - 4;
	    	 xtraScore +=1;
	     }
     }
    }
    
    /**
     * Finds full rows in gameCell, removes them by shifting the rows above down, and copies the
     * result to gameCellORG. It then updates the score, stored best score, speed and bonus, and
     * finally sets Game Over if any cell in row 0 is occupied.
     */
    public void checkRows() {
        int CountCells = 0;
        
        int CountRows = 0;
        
        for (int y = 0; y < cellHeight; y++) {
        	CountCells = 0;
       	 for (int x = 0; x < cellWidth; x++) {
       		 if(gameCell[x][y] == 0 || gameCell[x][y] == 999) {
       		  	// empty cell
       		 } else {
       		  	CountCells = CountCells + 1;
       		 }
        	}
       	
       	// A full row is marked by setting every one of its cells to 998.
       	if(CountCells == cellWidth) { 
       		// we got a row to delete
       		CountRows = CountRows + 1;
       		
       		for (int x2 = 0; x2 < cellWidth; x2++) {
       			gameCell[x2][y] = 998;
           	}
       	}
        }

        // delete complete rows...
       	if(CountRows > 0) {
	       	// Each pass walks rows from the bottom up. A 998 cell takes the value above it and
	       	// passes the marker up, so within one pass the marker rises to row 1, which is then
	       	// emptied, and the rows between move down one. Row 0 is never moved. One pass runs per
	       	// full row, and each pass takes out one marked row.
	       	for (int x = 0; x < CountRows; x++) {
	           	for (int y = 1; y != cellHeight; y++) {
	           		for (int x2 = 0; x2 < cellWidth; x2++) {
	           			
	           			try {
	           			if(gameCell[x2][cellHeight - y] == 998) {
	           				if(cellHeight-(y+1) > 0) {
	           					gameCell[x2][cellHeight-y] = gameCell[x2][cellHeight-(y+1)];
	           					gameCell[x2][cellHeight-(y+1)] = 998;
	           				} else {
	           					gameCell[x2][cellHeight-y] = 0;
	           				}
	           			}
	           			} catch (Exception g) {}
	           		}
	           	}
	       	}
       	
       	// The shifted board becomes the locked board, so later collision tests and redraws no
       	// longer see the removed rows.
       	for (int y = 0; y < cellHeight; y++) {
 	       	 for (int x = 0; x < cellWidth; x++) {
 	        		gameCellORG[x][y] = gameCell[x][y];
 	        	}
 	        }
       	
       	// Clearing n rows at once scores cellWidth to the power n: 14 for one row, 196 for two,
       	// 2744 for three.
       	activeScore = (int) (activeScore + (Math.pow(cellWidth,CountRows)));
      	DrawScore();
      	
      	// The preference is re-read before writing, so the stored value is replaced only when the
      	// new score beats it.
      	if(activeScore > Highscore) {
   		 	SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);
   		    Highscore = SP.getInt("tetrisHighscore", 0);
   		    
	        if (activeScore > Highscore) {
	        	newHighScore = true;
	        	
	   		    Editor edit = SP.edit();
	   		 
	   		    edit.putInt("tetrisHighscore", activeScore);
	   		    edit.commit();
	        }
      	}
       	
       	// Each cleared row takes 1 ms off the base delay, and any clearing adds one to the bonus.
       	ANIMATION_DELTA_MS_Normal = ANIMATION_DELTA_MS_Normal - CountRows;
    	 xtraScore +=1;
       	
       	startVibrator(200, 500, CountRows);
       	
       	// A full repaint is needed because the shifted rows can span the whole board, beyond
       	// drawPlayImage's window.
       	redrawGame();
       	}
       	
       	// check gameover...
       	for (int x = 0; x < cellWidth; x++) {
       		// An occupied cell in the top row ends the game: the flag stops further ticks, and the
       		// best score is stored if beaten.
       		if(gameCell[x][0] == 0 || gameCell[x][0] == 999) {
       			// free space, continue to game..
       		} else {
       			// we got a pice in top row = gameover..
       			isGameOver = true;

       			startVibrator(200, 700, 2);
       			
       			SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);
       		    Highscore = SP.getInt("tetrisHighscore", 0);
       		    if(activeScore > Highscore) {
       		    	newHighScore = true;
       		    	
	       		    Editor edit = SP.edit();
	       		 
	       		    edit.putInt("tetrisHighscore", activeScore);
	       		    edit.commit();
	       		    // Updating the field lets the START screen after Game Over show the new best
	       		    // score.
	       		    Highscore = activeScore;
       		    
    				startVibrator(200, 500, 2);
    				}
    				
       			DrawScore();
       			// Now that isGameOver is set, redrawGame draws the Game Over overlay.
       			redrawGame();
       		}
       	}
    }
    
    /**
     * Redraws only the score, as a 128 by 15 px patch in the top-left corner, padded to seven
     * digits as in redrawGame. It shows the stored best on the START screen and the current score
     * otherwise.
     */
    public void DrawScore()
    {
     Bitmap scoreImage = Bitmap.createBitmap(128, 15, BITMAP_CONFIG);
   	 scoreImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
   	 
   	Canvas cx = new Canvas(scoreImage);
   	
	 String aScore = "";
   	if(isHighscore)
   		aScore = String.valueOf(Highscore);
   	else aScore = String.valueOf(activeScore);
	   	
   	String sScore = "0000000";
   	aScore = sScore.substring(0, 7 - aScore.length()) + aScore;
   	
   	DrawText(cx, 2, 12, 14, Align.LEFT, aScore, false);
	
   	try
    {
    	showBitmap(scoreImage, 0, 0);
    }catch(Exception e){}
    }

    /**
     * On the first call activeItem is picked at random; after that it takes over the previous
     * preview. A new random nextItem is chosen every time, and the rotation goes back to 0.
     */
    public void randomItem() {    
    	
    	  if(activeItem == null) {
    		  	// (int)(Math.random() * 14) + 1 gives 1 to 14, and each piece array appears under
    		  	// two cases, so all seven are equally likely.
    		  	int iRND = (int)(Math.random()*14)+1;
    		  	activeDirection_NR = 0;
    		     switch (iRND) {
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
	    	  } else {
	    		  activeItem = nextItem;
	    	  }

  		  	 	int iRND = (int)(Math.random()*14)+1;
  		  		
  		  	activeDirection_NR = 0;
  		     switch (iRND) {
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
    
    /**
     * Reports whether any filled cell of the current rotation, placed at origin (x, y), lies at
     * row cellHeight + 1 or lower; rows above the top are ignored.
     */
    public boolean isItemBottom(int x, int y) {

    	String sItem, strData;
    	// Decodes the active piece's current rotation the same way DrawNextItem decodes the
    	// preview.
    	sItem = activeItem[activeDirection_NR];
    	
    	int iSwitchVal;
    	
    	int[][] data = new int[4][4];
    	int iRow = 0;
    	int i =0;

    	for (iRow = 0; iRow < 4; iRow++) {

    		strData = sItem.substring(iRow, iRow +1);

    		iSwitchVal = Integer.parseInt(strData, 16);
    		i = 0;

    		while(i < 4){

    			if(iSwitchVal > 7){
    				iSwitchVal = iSwitchVal - 8;
    				data[iRow][0] = -1;
    			} else data[iRow][0] = -10;

    			if(iSwitchVal > 3){
    				iSwitchVal = iSwitchVal - 4;
    				data[iRow][1] = 0;
    			} else data[iRow][1] = -10;

    			if(iSwitchVal > 1){
    				iSwitchVal = iSwitchVal - 2;
    				data[iRow][2] = 1;
    			} else data[iRow][2] = -10;

    			if(iSwitchVal > 0){
    				iSwitchVal = iSwitchVal - 1;
    				data[iRow][3] = 2;
    			} else data[iRow][3] = -10;

    			i = 999;
    		}
    	}

    	for (iRow = 0; iRow < 4; iRow++) {
    		for (i = 0; i < 4; i++) {
    			
    			if(data[iRow][i] != -10 && y - (4-iRow) >= 0){
    			
    				try{
		    				if(y - (4-iRow) > cellHeight)
		    					return true;
		    				
		    			} catch (Exception e) {}
    			}
    		}
    	}

    	return false;    	
    }
    
    /**
     * Tests the current rotation at origin (x, y) against gameCellORG. A filled cell on row y - (4
     * - iRow) collides when that row is past the bottom, or when the locked cell there is neither
     * 0 nor 999; rows above the top never collide. With bOnlyCollision false, a column outside
     * 0..cellWidth - 1 also collides. With it true, such a column raises an index exception, and
     * the catch treats that cell as free.
     */
    public boolean checkCollision(int x, int y, boolean bOnlyCollision) {

    	String sItem, strData;
    	sItem = activeItem[activeDirection_NR];
    	
    	int iSwitchVal;
    	
    	int[][] data = new int[4][4];
    	int iRow = 0;
    	int i =0;

    	for (iRow = 0; iRow < 4; iRow++) {

    		strData = sItem.substring(iRow, iRow +1);

    		iSwitchVal = Integer.parseInt(strData, 16);
    		i = 0;

    		while(i < 4){

    			if(iSwitchVal > 7){
    				iSwitchVal = iSwitchVal - 8;
    				data[iRow][0] = -1;
    			} else data[iRow][0] = -10;

    			if(iSwitchVal > 3){
    				iSwitchVal = iSwitchVal - 4;
    				data[iRow][1] = 0;
    			} else data[iRow][1] = -10;

    			if(iSwitchVal > 1){
    				iSwitchVal = iSwitchVal - 2;
    				data[iRow][2] = 1;
    			} else data[iRow][2] = -10;

    			if(iSwitchVal > 0){
    				iSwitchVal = iSwitchVal - 1;
    				data[iRow][3] = 2;
    			} else data[iRow][3] = -10;

    			i = 999;
    		}
    	}

    	for (iRow = 0; iRow < 4; iRow++) {
    		for (i = 0; i < 4; i++) {
    			
    			if(data[iRow][i] != -10 && y - (4-iRow) >= 0){
    			
    				try{
    					if((bOnlyCollision) || ((data[iRow][i] + x) >= 0 && (data[iRow][i] + x) <= cellWidth-1)) {
		    				if(y - (4-iRow) > cellHeight-1)
		    					return true;
		    				
		    				if(gameCellORG[data[iRow][i] + x][y - (4-iRow)] == 0 || gameCellORG[data[iRow][i] + x][y - (4-iRow)] == 999) {
		    					// free cell
		    				} else {
		    					return true; 
		    				}
    					} else {
    						return true;
    					}
    				} catch (Exception e) {}
    			}
    		}
    	}

    	return false;    	
    }
    
    /**
     * Overwrites each cell of the current rotation at origin (x, y) in gameCell with the vacated
     * marker 999, leaving gameCellORG alone. Cells above the top are skipped, and cells outside
     * the grid fall into the catch. It must get the origin and rotation the piece was drawn with.
     */
    public void clearItem(int x, int y) {
    	
    	String sItem, strData;
    	sItem = activeItem[activeDirection_NR];
    	
    	int iSwitchVal;
    	
    	int[][] data = new int[4][4];
    	int iRow = 0;
    	int i =0;

    	for (iRow = 0; iRow < 4; iRow++) {

    		strData = sItem.substring(iRow, iRow +1);

    		iSwitchVal = Integer.parseInt(strData, 16);
    		i = 0;

    		while(i < 4){

    			if(iSwitchVal > 7){
    				iSwitchVal = iSwitchVal - 8;
    				data[iRow][0] = -1;
    			} else data[iRow][0] = -10;

    			if(iSwitchVal > 3){
    				iSwitchVal = iSwitchVal - 4;
    				data[iRow][1] = 0;
    			} else data[iRow][1] = -10;

    			if(iSwitchVal > 1){
    				iSwitchVal = iSwitchVal - 2;
    				data[iRow][2] = 1;
    			} else data[iRow][2] = -10;

    			if(iSwitchVal > 0){
    				iSwitchVal = iSwitchVal - 1;
    				data[iRow][3] = 2;
    			} else data[iRow][3] = -10;

    			i = 999;
    		}
    	}

    	for (iRow = 0; iRow < 4; iRow++) {
    		for (i = 0; i < 4; i++) {
    			
    			if(data[iRow][i] != -10 && y - (4-iRow) >= 0){
    				try{
    					
    					gameCell[data[iRow][i] + x][y - (4-iRow)] = 999;

    				} catch (Exception e) {}
    			}
    		}
    	}  	
    }
    
    /**
     * Writes the current rotation at origin (x, y) into gameCell in the piece's color, skipping
     * cells above the top. It tracks the leftmost and rightmost columns touched and passes them to
     * DrawShadow.
     */
    public void drawItem(int x, int y) {
    	
    	String sItem, strData;
    	sItem = activeItem[activeDirection_NR];
    	
    	int iSwitchVal;
    	
    	int[][] data = new int[4][4];
    	int iRow = 0;
    	int i =0;

    	for (iRow = 0; iRow < 4; iRow++) {

    		strData = sItem.substring(iRow, iRow +1);

    		iSwitchVal = Integer.parseInt(strData, 16);
    		i = 0;

    		while(i < 4){

    			if(iSwitchVal > 7){
    				iSwitchVal = iSwitchVal - 8;
    				data[iRow][0] = -1;
    			} else data[iRow][0] = -10;

    			if(iSwitchVal > 3){
    				iSwitchVal = iSwitchVal - 4;
    				data[iRow][1] = 0;
    			} else data[iRow][1] = -10;

    			if(iSwitchVal > 1){
    				iSwitchVal = iSwitchVal - 2;
    				data[iRow][2] = 1;
    			} else data[iRow][2] = -10;

    			if(iSwitchVal > 0){
    				iSwitchVal = iSwitchVal - 1;
    				data[iRow][3] = 2;
    			} else data[iRow][3] = -10;

    			i = 999;
    		}
    	}

    	// With start values 100 and 0, the range stays empty when no cell is on the board, so
    	// DrawShadow then marks nothing.
    	int xMinStart = 100;
    	int xMaxStart = 0;
    	for (iRow = 0; iRow < 4; iRow++) {
    		for (i = 0; i < 4; i++) {
    			
    			if(data[iRow][i] != -10 && y - (4-iRow) >= 0){
    				try{
    					
    					if(xMinStart > x + data[iRow][i])
    						xMinStart = x + data[iRow][i];
    					
    					if(xMaxStart < x + data[iRow][i])
    						xMaxStart = x + data[iRow][i];
    					
    					gameCell[data[iRow][i] + x][y - (4-iRow)] = Integer.parseInt(activeItem[4]);

    				} catch (Exception e) {}
    			}
    		}
    	}
    	
    	try{
    	DrawShadow(xMinStart, xMaxStart);
    	}catch(Exception e){}
    }
    
}
