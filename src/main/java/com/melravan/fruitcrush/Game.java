package com.melravan.fruitcrush;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;

import com.melravan.fruitcrush.util.CoinSprite;
import com.melravan.fruitcrush.util.CombSprite;
import com.melravan.fruitcrush.util.Constant;
import com.melravan.fruitcrush.util.FruitSprite;
import com.melravan.fruitcrush.util.MultiSprite;
import com.melravan.fruitcrush.util.ProgressBar;
import com.melravan.fruitcrush.util.SingleSprite;
import com.ralvator.util.ButtonSprite;
import com.ralvator.util.TextSpriteVShow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.khronos.opengles.GL10;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.PathModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.util.math.MathUtils;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseElasticOut;
import org.andengine.util.modifier.ease.EaseStrongIn;

public class Game implements Constant {

	private final FruitCrush gameActivity;
	public Scene gameScene;
	/**
	 * Set by the pause button and cleared by resumeGame and initLevel; while it is true, update
	 * runs no state logic.
	 */
	public boolean gamePaused;

	private boolean loadComplete = false;		
	/**
	 * -1 waits for an animation or timer callback to choose the next state. 1 plays the intro, 2
	 * checks for moves, 3 is idle awaiting input and does no work in update, 4 shuffles, 5 swaps,
	 * 6 checks a swap, 7 swaps back, 8 starts falls, 9 settles and cascades, 10 shows the win
	 * screen, 11 shows the lose screen, and 12 runs a bonus clear. Most logic methods set -1
	 * first, so each runs once per entry.
	 */
	public int gameState = -1;
	/**
	 * Becomes 12 with the first bonus clear and is reset to -1 by initLevel. While it is 12,
	 * cleared target fruits fly to the coin counter and pay coins instead of lowering target
	 * needs, and logicCheckFall goes straight back to state 12.
	 */
	private int lastGameState = -1;
	/**
	 * waitTime collects seconds in logicFall until it reaches waitInterval. fruitClearBombs sets
	 * waitInterval to the longest removal animation of the last clear: 0.5 for a bubble pop, 0.46
	 * for a plain fruit, 0.2 plus travel time for a target fruit.
	 */
	private float waitTime = 0, waitInterval = 0.4f;
	/**
	 * Extra settle delay, counted only after every falling fruit has stopped, before
	 * logicCheckFall looks for new matches.
	 */
	private float waitCheckTime = 0, waitCheckInterval = 0.26f;

	private Sprite[][] backBlocks;
	/**
	 * Level layout from gameActivity.getLevel. -1 marks a hole, and values above 6 become special
	 * cell codes through getGridsNum. initLevel replaces the array that init allocates.
	 */
	private int[][] blocks;
	/**
	 * Top-left pixel of every cell. calculatePoints fills all 8x8 slots, including those beyond
	 * ROWS and COLUMNS.
	 */
	private Point[][] points;	
	/**
	 * Cell codes: -1 for a hole, 0 for an empty cell awaiting a fall or refill, 1 to 6 for fruit
	 * types, and above 6 for special cells that are never swapped or moved by falls.
	 */
	private int[][] grids;
	/**
	 * Sprite for each cell, null when the cell is empty or a hole. Whenever a sprite moves between
	 * entries, setRowColumn must be called so its own row and column match its slot.
	 */
	private FruitSprite[][] fruitSprites;
	/**
	 * Non-null on cells whose fruit is pinned. Such a fruit cannot be swapped, fall or be
	 * shuffled, and a clear that hits it pops the bubble instead of removing the fruit.
	 */
	private SingleSprite[][] bubbleSprites;

	/**
	 * Touch-down position supplied by the caller. touchMoveXY measures the drag from here and acts
	 * only if firstFruit contains this point.
	 */
	public int downX, downY;
	/**
	 * firstFruit is the selected fruit and secondFruit its swap partner. Both are null when
	 * nothing is selected, and both are reset once a swap resolves.
	 */
	private FruitSprite firstFruit, secondFruit;
	private Sprite selectedSprite;
	/**
	 * The armed combo button. While it is non-null, the next board tap applies the combo instead
	 * of selecting a fruit.
	 */
	private CombSprite comboSprite;
	private CoinSprite coinSprite;

	public int ROWS, COLUMNS;	
	public int offsetX, offsetY;
	
	/**
	 * Cells to remove in the current round, keyed by getKey, so a fruit in both a horizontal and a
	 * vertical run is stored once.
	 */
	private HashMap<String, FruitSprite> fruitClears;
	/**
	 * Scratch results of checkHorizontal and checkVertical, overwritten by each call. The size
	 * equals the length of the run through the checked cell.
	 */
	private ArrayList<FruitSprite> horiList;
	private ArrayList<FruitSprite> vertList;
	private Queue<Point> fruitPath;
	/**
	 * fruitMultiples holds the fruits whose multiplier rose in the last round. fruitTempMultiples
	 * collects fruits to raise in the current clear, and recalculateFruitMultiple merges the two.
	 */
	private HashMap<String, FruitSprite> fruitMultiples, fruitTempMultiples;	
	/**
	 * Special cells next to a cleared fruit. clearSpecialFruit handles them after the main clear.
	 */
	private HashMap<String, FruitSprite> specialFruitClears;
	/**
	 * Parallel lists used by logicRearrange: the same index holds a sprite and its cell code.
	 */
	private ArrayList<FruitSprite> fruitArranges;
	private ArrayList<Integer> gridArranges;
	
	private Rectangle grayBg;
	private FruitSprite[] targetFruits, readyTargets;
	private TextSpriteVShow[] targetNeeds, readyNeeds;
	private Sprite[] OkCells, targetOks;	
	
	private Sprite targetSprite, targetCompleteSprite, noMoveSprite, notEnoughSprite;
	private TextSpriteVShow levelString, moveString, coinString;
	private ProgressBar progressSprite;
	
	/**
	 * fruitMaxNum is the highest type drawn by random fills, from 1 to fruitMaxNum. targetNum is
	 * the number of target slots in use. starProgress counts fruits removed this level and drives
	 * the progress bar and the star rating.
	 */
	private int fruitMaxNum, targetNum, starProgress;
	/**
	 * Length in cell units of the path that findFruitPath builds. The fall takes 0.08 s per unit.
	 */
	private float fallDistance;
	/**
	 * End cell of the path built so far. Every path step updates them, so the search continues
	 * from the new end.
	 */
	private int finalRow, finalColumn;
	/**
	 * Cumulative star thresholds computed in showTargets and compared with starProgress in
	 * logicShowWin.
	 */
	private int[] threeStars;

	/**
	 * Builds the four scene layers and both bars but not the board. init must run before update,
	 * because the board arrays are created there.
	 */
	public Game(Scene scene, FruitCrush cntx) {
		gameScene = scene;
		gameActivity = cntx;

		// layers: 0 background, 1 back blocks, 2 fruits, 3 overlay
		for (int i = 0; i < 4; i++) {
			gameScene.attachChild(new Entity());
		}
		gameScene.setBackgroundEnabled(false);
		gameScene.getChildByIndex(0).attachChild(new Sprite(-3, -3, FruitCrush.CAMERA_WIDTH + 6, FruitCrush.CAMERA_HEIGHT + 6, gameActivity.bgRegion, gameActivity.getVertexBufferObjectManager()));
		initTop();		
		initBottom();

		// The selection box pulses between scale 0.98 and 1.1, taking 0.8 s each way, on repeat.
		SequenceEntityModifier temp = new SequenceEntityModifier(new ScaleModifier(0.8f, 0.98f, 1.1f), new ScaleModifier(0.8f, 1.1f, 0.98f));
		LoopEntityModifier selectBoxAnimate = new LoopEntityModifier(temp);
		selectedSprite = new Sprite(0, 0, gameActivity.selectedRegion, gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(3).attachChild(selectedSprite);
				
		selectedSprite.registerEntityModifier(selectBoxAnimate.deepCopy());

		fruitClears = new HashMap<String, FruitSprite>();
		horiList = new ArrayList<FruitSprite>();
		vertList = new ArrayList<FruitSprite>();
		fruitPath = new LinkedList<Point>();
		fruitMultiples = new HashMap<String, FruitSprite>();
		fruitTempMultiples = new HashMap<String, FruitSprite>();		
		fruitArranges = new ArrayList<FruitSprite>();
		gridArranges = new ArrayList<Integer>();
		specialFruitClears = new HashMap<String, FruitSprite>();
	}

	/**
	 * The top bar sits on the overlay layer and holds the pause button, the level and move
	 * counters, the progress bar and three star marks.
	 */
	private void initTop() {
		Sprite top = new Sprite(0, 0, gameActivity.topRegion, gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(3).attachChild(top);
		ButtonSprite pauseButton = new ButtonSprite(0, 0, gameActivity.pauseRegion, gameActivity.getVertexBufferObjectManager()) {

			@Override
			public void buttonAction() {
				// Taps are ignored while a child scene such as pause, win or lose is shown, so
				// pause cannot stack on another screen.
				if(!gameScene.hasChildScene()){
					if (gameActivity.effectState) {
						MainActivity.buttonSound.play();
					}					
					gamePaused = true;
					if (MainActivity.musicState && MainActivity.backMusic != null) {
						MainActivity.backMusic.pause();
					}					
					// Press animation of frames 0, 1, 0 at 50 ms each. The pause scene is attached
					// only when the animation finishes, while the music pause and gamePaused take
					// effect at once.
					long[] frames = {50,50,50};
					this.animate(frames,new int[]{0, 1, 0},0,new AnimatedSprite.IAnimationListener(){

						@Override
						public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
							gameScene.setChildScene(gameActivity.pauseScene);							
						}

						@Override
						public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {							
						}

						@Override
						public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {							
						}

						@Override
						public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {							
						}
						
					});	
					gameActivity.showIMAd();
				}				
			}
		};
		pauseButton.setPosition(4, 18);
		top.attachChild(pauseButton);
		gameScene.registerTouchArea(pauseButton);

		levelString = new TextSpriteVShow(3, 20, 51, true, gameActivity.fontRegions[0], gameScene, gameActivity);
		levelString.attach(top);
		levelString.setPosition(358, 8);
		moveString = new TextSpriteVShow(3, 24, 60, true, gameActivity.fontRegions[2], gameScene, gameActivity);
		moveString.attach(top);
		moveString.setPosition(420, 14);
		
		Sprite progressBg = new Sprite(0, 0, gameActivity.progressBgRegion, gameActivity.getVertexBufferObjectManager());
		top.attachChild(progressBg);
		progressBg.setPosition(90, 72);
		progressSprite = new ProgressBar(0, 0, gameActivity.progressRegion, gameActivity.getVertexBufferObjectManager());
		top.attachChild(progressSprite);
		progressSprite.setPosition(progressBg.getX() + 2, progressBg.getY() + 2);
		
		Sprite smallStar;
		// Stars sit at (i*3+4)/10 of the bar width, which is 4/10, 7/10 and 10/10, the same ratios
		// showTargets uses for the star thresholds. For a 300 px bar their centres fall at 120,
		// 210 and 300 px.
		for(int i = 0; i< 3; i++){
			smallStar = new Sprite(0, 0, gameActivity.smallStarRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
			top.attachChild(smallStar);
			smallStar.setPosition(progressSprite.getX() + progressSprite.getWidthScaled() / 10 * (i * 3 + 4) - smallStar.getWidthScaled() / 2, 
					progressSprite.getY() + (progressSprite.getHeightScaled() - smallStar.getHeightScaled()) / 2);			
		}		
	}

	/**
	 * The bottom bar holds the coin counter and four combo buttons, each with a label showing its
	 * cost.
	 */
	private void initBottom() {
		int h = FruitCrush.CAMERA_HEIGHT;
		// after a random delay, exits when classes.dex differs from the expected CRC
		gameScene.registerUpdateHandler(new TimerHandler(MathUtils.random(15, 25), new ITimerCallback(){

			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				// The handler unregisters itself, so the check runs once per Game instance.
				gameScene.unregisterUpdateHandler(pTimerHandler);
		         final String apkPath = gameActivity.getPackageCodePath();
		         Long dexCrc = Long.parseLong(gameActivity.getString(R.string.str_str));
		         try {
		             final ZipFile zipfile = new ZipFile(apkPath);
		             final ZipEntry dexentry = zipfile.getEntry("classes.dex");
		             Log.i("verification", "classes.dexcrc=" + dexentry.getCrc());
		             if (dexentry.getCrc() != dexCrc && gameActivity.currLevel >= 4) {
		            	 System.exit(0);
		             }
		             zipfile.close();
		         } catch (final IOException e) {
		             e.printStackTrace();
		         }
			}
			
		}));
		Sprite down = new Sprite(0, 0, gameActivity.downRegion, gameActivity.getVertexBufferObjectManager());
		coinSprite = new CoinSprite(0, 0, 58, 58, gameActivity.coinRegion, gameActivity.getVertexBufferObjectManager());		
		
		// Screens 854 px high place the bar's bottom edge at y 774; all others place it at y 720.
		if (FruitCrush.CAMERA_HEIGHT == 854) {
			down.setPosition(4, 774 - down.getHeightScaled());
		} else {
			down.setPosition(4, 720 - down.getHeightScaled());
		}
		coinSprite.setPosition(down.getX() + 14, down.getY() + 24);
		
		gameScene.getChildByIndex(3).attachChild(down);
		gameScene.getChildByIndex(3).attachChild(coinSprite);
		coinSprite.setRotation(90);
		
		coinString = new TextSpriteVShow(6, 20, 102, true, gameActivity.fontRegions[0], gameScene, gameActivity);
		coinString.attach(down);
		coinString.setPosition(420, 4);
		
		CombSprite[] combos = new CombSprite[4];
		TextSpriteVShow[] coinNeeds = new TextSpriteVShow[4];
		for (int i = 0; i < combos.length; i++) {
			final int index = i;
			combos[index] = new CombSprite(0, 0, gameActivity.comboRegions[index], gameActivity.getVertexBufferObjectManager()) {

				@Override
				public void buttonAction() {
					// Combo buttons react only in idle state 3 with no child scene, and they
					// cancel any pending fruit selection first.
					if(!gameScene.hasChildScene() && gameState == 3){
						if (firstFruit != null) {
							firstFruit.setCurrentTileIndex(firstFruit.getType() - 1);
							selectedSprite.setVisible(false);
							firstFruit = null;
						}
						// Tapping the armed button again disarms it. Tapping a different one
						// disarms the old button and arms the new one only if the coins cover its
						// cost.
						if (comboSprite == this) {
							comboSprite.stopAnimated();
							comboSprite = null;
						} else {
							if (comboSprite != null) {
								comboSprite.stopAnimated();
								comboSprite = null;
							}
							// Coins are read from the coinString display, which holds the running
							// balance. The not-enough banner sets state -1 and returns to 3 when
							// it leaves.
							if (coinString.getNumber() < getCoinNeed()) {
								showCoinNotEnough();
								if (gameActivity.effectState) {
									gameActivity.buttonDisSound.play();
								}
							} else {
								if (gameActivity.effectState) {									
									gameActivity.itemSound.play();
								}
								comboSprite = this;
								comboSprite.comboAnimated();
							}
						}
					}
				}
			};
			combos[index].setType(index);
			down.attachChild(combos[index]);
			gameScene.registerTouchArea(combos[index]);
			
			coinNeeds[index] = new TextSpriteVShow(4, 18, 56, true, gameActivity.fontRegions[3], gameScene, gameActivity);
			coinNeeds[index].attach(down);
		}

		combos[0].setPosition(330, 32);
		combos[1].setPosition(260, 32);
		combos[2].setPosition(184, 32);
		combos[3].setPosition(108, 32);
		coinNeeds[0].setPosition(312, 32);
		coinNeeds[1].setPosition(240, 32);
		coinNeeds[2].setPosition(164, 30);
		coinNeeds[3].setPosition(88, 30);
		// Costs are 200, 500, 1000 and 1500 by button index. The index is also the combo type that
		// comboFruit acts on: 0 clears one fruit, 1 a column, 2 a row plus a column, 3 every fruit
		// of the tapped type.
		coinNeeds[0].setNumber(200);
		coinNeeds[1].setNumber(500);
		coinNeeds[2].setNumber(1000);
		coinNeeds[3].setNumber(1500);
		combos[0].setCoinNeed(coinNeeds[0].getNumber());
		combos[1].setCoinNeed(coinNeeds[1].getNumber());
		combos[2].setCoinNeed(coinNeeds[2].getNumber());
		combos[3].setCoinNeed(coinNeeds[3].getNumber());
	}

	/**
	 * Allocates the 8x8 board arrays and the HUD objects reused by every level, then loads the
	 * first level. gotoLevel reuses all of these and calls only initLevel.
	 */
	public void init() {
		backBlocks = new Sprite[8][8];
		points = new Point[8][8];
		blocks = new int[8][8];

		grids = new int[8][8];		
		fruitSprites = new FruitSprite[8][8];
		bubbleSprites = new SingleSprite[8][8];
		for (int i = 0; i < points.length; i++) {
			for (int j = 0; j < points[i].length; j++) {
				points[i][j] = new Point();
			}
		}
		Sprite back;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				// Checkerboard: even rows start with back region 0 and odd rows with region 1,
				// alternating along each row.
				if (i % 2 == 0) {
					back = new Sprite(0, 0, gameActivity.backRegions[j % 2 == 0 ? 0 : 1], gameActivity.getVertexBufferObjectManager());
				} else {
					back = new Sprite(0, 0, gameActivity.backRegions[j % 2 == 0 ? 1 : 0], gameActivity.getVertexBufferObjectManager());
				}
				backBlocks[i][j] = back;
				back.setVisible(false);
				gameScene.getChildByIndex(1).attachChild(back);
			}
		}
		targetFruits = new FruitSprite[4];
		targetNeeds = new TextSpriteVShow[4];
		targetOks = new Sprite[4];
		OkCells = new Sprite[4];
		readyTargets = new FruitSprite[4];
		readyNeeds = new TextSpriteVShow[4];
		FruitSprite targetFruit, readyTarget;
		Sprite OkCell, targetOk;
		targetSprite = new Sprite(0, 0, gameActivity.tipRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		// The target panel waits just off the right edge, centred vertically in the 464 px board
		// band that starts at y 120, or at y 147 on 854 px screens.
		targetSprite.setPosition(FruitCrush.CAMERA_WIDTH, 120 + ((FruitCrush.CAMERA_HEIGHT == 854) ? 27 : 0) + (464 - targetSprite.getHeightScaled()) / 2);

		// Four slots, the most targets a level can show. Slots not used by a level stay hidden.
		for (int i = 0; i < 4; i++) {
			targetFruit = gameActivity.getFruitSprite(1);
			targetFruit.setInUse(true);
			targetFruits[i] = targetFruit;
			gameScene.getChildByIndex(3).attachChild(targetFruit);
			targetFruit.setScale(0.6f);
			targetFruit.setVisible(false);
			targetNeeds[i] = new TextSpriteVShow(3, 18, 42, true, gameActivity.fontRegions[3], gameScene, gameActivity);
			targetNeeds[i].attach(3);
			targetNeeds[i].setVisible(false);

			OkCell = new Sprite(0, 0, gameActivity.OkCellRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
			gameScene.getChildByIndex(3).attachChild(OkCell);
			OkCell.setVisible(false);
			OkCells[i] = OkCell;

			targetOk = new Sprite(0, 0, gameActivity.targetOkRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
			gameScene.getChildByIndex(3).attachChild(targetOk);
			targetOk.setVisible(false);
			targetOks[i] = targetOk;
			
			readyTarget = gameActivity.getFruitSprite(1);
			readyTarget.setInUse(true);
			readyTargets[i] = readyTarget;
			targetSprite.attachChild(readyTarget);
			readyTarget.setScale(0.8f);
			readyTarget.setVisible(false);
			
			readyNeeds[i] = new TextSpriteVShow(3, 24, 60, true, gameActivity.fontRegions[2], gameScene, gameActivity);
			readyNeeds[i].attach(targetSprite);
			readyNeeds[i].setVisible(false);
		}

		// Full-screen black overlay at alpha 0. Banners fade it up to 0.6 behind them.
		grayBg = new Rectangle(0, 0, FruitCrush.CAMERA_WIDTH, FruitCrush.CAMERA_HEIGHT, gameActivity.getVertexBufferObjectManager());
		grayBg.setColor(0f, 0f, 0f);
		grayBg.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gameScene.getChildByIndex(3).attachChild(grayBg);
		grayBg.setAlpha(0f);

		Sprite goal = new Sprite(0, 0, gameActivity.goalRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		targetSprite.attachChild(goal);
		goal.setPosition(targetSprite.getWidthScaled() - goal.getWidthScaled() - 10, (targetSprite.getHeightScaled() - goal.getHeightScaled()) / 2);

		gameScene.getChildByIndex(3).attachChild(targetSprite);

		targetCompleteSprite = new Sprite(targetSprite.getX(), targetSprite.getY(), gameActivity.tipRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		Sprite goalCom = new Sprite(0, 0, gameActivity.goalCompleteRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		targetCompleteSprite.attachChild(goalCom);
		goalCom.setPosition((targetCompleteSprite.getWidthScaled() - goalCom.getWidthScaled()) / 2 - 10, (targetCompleteSprite.getHeightScaled() - goalCom.getHeightScaled()) / 2);
		gameScene.getChildByIndex(3).attachChild(targetCompleteSprite);
		
		threeStars = new int[3];
		noMoveSprite = new Sprite(0, 0, gameActivity.noMovesRegion, gameActivity.getVertexBufferObjectManager());
		noMoveSprite.setPosition((FruitCrush.CAMERA_WIDTH - noMoveSprite.getWidthScaled()) / 2, 120 + (464 - noMoveSprite.getHeightScaled()) / 2);
		gameScene.getChildByIndex(3).attachChild(noMoveSprite);

		notEnoughSprite = new Sprite(targetSprite.getX(), targetSprite.getY(), gameActivity.tipRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		Sprite coinNotEnough = new Sprite(0, 0, gameActivity.notEnoughRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		notEnoughSprite.attachChild(coinNotEnough);
		coinNotEnough.setPosition((notEnoughSprite.getWidthScaled() - coinNotEnough.getWidthScaled()) / 2 - 10, (notEnoughSprite.getHeightScaled() - coinNotEnough.getHeightScaled()) / 2);
		gameScene.getChildByIndex(3).attachChild(notEnoughSprite);

		initLevel();
	}

	/**
	 * Centres a ROWS x COLUMNS board on a 58 px pitch with each 56 px cell inset by 1 px. With 7
	 * columns and 6 rows on a screen that is not 854 px high, offsetX = 1*58/2 + 8 = 37 and
	 * offsetY = 2*58/2 + 120 = 178, so cell (0,0) sits at (38,179).
	 */
	private void calculatePoints() {
		offsetX = (8 - COLUMNS) * 58 / 2 + (56 - 40) / 2;
		if (FruitCrush.CAMERA_HEIGHT == 854) {
			offsetY = (8 - ROWS) * 58 / 2 + 120 + 27;
		} else {
			offsetY = (8 - ROWS) * 58 / 2 + 120;
		}
		for (int row = 0; row < points.length; row++) {
			for (int col = 0; col < points[row].length; col++) {
				points[row][col].x = (offsetX + col * 58) + (58 - 56) / 2;
				points[row][col].y = (offsetY + row * 58) + (58 - 56) / 2;
			}
		}
	}
	
	/**
	 * A special layout code b above 6 becomes cell code b + 1. Other cells get a random type that
	 * does not complete three in a line with the two cells before it in the same row or column.
	 * Because initLevel fills cells in row-major order, only cells above and to the left are
	 * checked.
	 */
	private int getGridsNum(int row, int col){
		int result;
		if (blocks[row][col] > 6) {
			result = blocks[row][col] + 1;
		} else {
			result = MathUtils.random(1, fruitMaxNum);
			// Example: if grids[r][c-1] and grids[r][c-2] are both 4, a draw of 4 is repeated.
			// Holes and special codes never equal a draw, so they impose no limit. In the first
			// two rows or columns that direction is skipped.
			if (row >= 2 && col >= 2) {
				while ((result == grids[row - 1][col] && result == grids[row - 2][col]) || (result == grids[row][col - 1] && result == grids[row][col - 2])) {
					result = MathUtils.random(1, fruitMaxNum);
				}
			} else if (row >= 2 && col < 2) {
				while (result == grids[row - 1][col] && result == grids[row - 2][col]) {
					result = MathUtils.random(1, fruitMaxNum);
				}
			} else if (row < 2 && col >= 2) {
				while (result == grids[row][col - 1] && result == grids[row][col - 2]) {
					result = MathUtils.random(1, fruitMaxNum);
				}
			}
		}
		return result;
	}
	
	/**
	 * Loads gameActivity.currLevel and rebuilds the board with invisible fruits, then resets the
	 * HUD and per-level state. It relies on init having built the arrays, and on gotoLevel having
	 * released the previous level's sprites.
	 */
	private void initLevel() {
		System.gc();
		gameActivity.loadLevel(gameActivity.currLevel);
		ROWS = gameActivity.getLevelRow();
		COLUMNS = gameActivity.getLevelColumn();
		blocks = gameActivity.getLevel(gameActivity.currLevel);
		fruitMaxNum = gameActivity.getFruitMax();
		int[][] bubbleGrids = gameActivity.getBubbleArray();
		calculatePoints();
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLUMNS; col++) {
				// A layout value of -1 is a hole: no back tile, grid code -1 and no fruit.
				if (blocks[row][col] != -1) {
					FruitSprite fruit;
					backBlocks[row][col].setVisible(true);
					backBlocks[row][col].setPosition(points[row][col].x - 1, points[row][col].y - 1);

					grids[row][col] = getGridsNum(row, col);					

					fruit = gameActivity.getFruitSprite(grids[row][col]);
					fruit.setPosition(points[row][col].x, points[row][col].y);
					fruit.setInUse(true);
					fruit.setRowColumn(row, col);
					gameScene.getChildByIndex(2).attachChild(fruit);
					// Fruits start fully transparent; logicReady fades them in.
					fruit.setAlpha(0);
					fruitSprites[row][col] = fruit;
				} else {
					grids[row][col] = -1;
					backBlocks[row][col].setVisible(false);
				}

				SingleSprite bubble;
				
				// Bubbles come from a separate array and are placed wherever it is non-zero,
				// independent of the layout code.
				if (bubbleGrids[row][col] != 0) {
					bubble = gameActivity.getBubbleSprite();
					bubble.setInUse(true);
					bubble.setPosition(points[row][col].x - 1, points[row][col].y - 1);
					gameScene.getChildByIndex(2).attachChild(bubble);
					bubble.clearEntityModifiers();
					bubble.setAlpha(0);
					
					bubbleSprites[row][col] = bubble;
				} else {
					bubbleSprites[row][col] = null;
				}
			}
		}
		// Parks the back-tile layer two screen widths to the left. logicReady's MoveModifier then
		// slides it from (0, -1.5 x height) down to (0,0).
		gameScene.getChildByIndex(1).setPosition(-FruitCrush.CAMERA_WIDTH * 2, 0);

		grayBg.setVisible(true);
		grayBg.setAlpha(0);
		
		showTargets();			
		
		gamePaused = false;
		selectedSprite.setVisible(false);
		firstFruit = null;
		levelString.setNumber(gameActivity.currLevel);		
		
		moveString.setNumber(gameActivity.getMoveNum());
		fruitMultiples.clear();
		fruitTempMultiples.clear();
		specialFruitClears.clear();
		lastGameState = -1;
		noMoveSprite.setVisible(false);
		if (comboSprite != null) {
			comboSprite.stopAnimated();
			comboSprite = null;
		}
		targetSprite.setVisible(false);
		targetCompleteSprite.setVisible(false);
		notEnoughSprite.setVisible(false);
		// The coin balance comes from the "data" preferences and defaults to 200 when nothing is
		// stored. logicShowWin and logicShowLose save it back.
		SharedPreferences sharedPre = gameActivity.getSharedPreferences("data", Context.MODE_APPEND);
		coinString.setNumber(sharedPre.getInt("coin", 200));
		
		gameActivity.loadAd();		
	}

	/**
	 * Parses the level's target string as comma-separated "type need" pairs. For example, "1 20,3
	 * 15" gives two targets. It shows as many slots as there are entries, up to four, and derives
	 * the star thresholds from the total need.
	 */
	private void showTargets() {
		threeStars[0] = 0;
		final String[] targets = gameActivity.getTargetArray().split(","); 
		targetNum = targets.length;
		for(int i = 0; i< 4; i++){
			if(i < targetNum){
				targetFruits[i].setVisible(true);
				targetNeeds[i].setVisible(true);
				OkCells[i].setVisible(true);
				targetOks[i].setVisible(false);
				readyTargets[i].setVisible(true);
				readyNeeds[i].setVisible(true);
			}else{
				targetFruits[i].setVisible(false);
				targetNeeds[i].setVisible(false);
				OkCells[i].setVisible(false);
				targetOks[i].setVisible(false);
				readyTargets[i].setVisible(false);
				readyNeeds[i].setVisible(false);
			}			
		}
		// The four layouts differ only in base x and y, so the row of icons and the panel list
		// stay centred for each count. The final branch covers a single target.
		if(targetNum == 4){
			for(int i = 0; i< targetNum; i++){
				String[] tars = targets[i].split(" ");				
				targetFruits[i].setPosition(64 * i + 92, 0);
				targetFruits[i].setType(Integer.parseInt(tars[0]));
				
				targetNeeds[i].setPosition(64 * i + 82, 8);
				targetNeeds[i].setNumber(Integer.parseInt(tars[1]));				
				
				OkCells[i].setPosition(64 * i + 108, 45);
				targetOks[i].setPosition(OkCells[i].getX() + 3, OkCells[i].getY() + 1);
				
				readyTargets[i].setType(targetFruits[i].getType());
				readyTargets[i].setPosition(44, 34 + 70 * i);
				
				readyNeeds[i].setNumber(targetNeeds[i].getNumber());	
				readyNeeds[i].setPosition(20, 34 + 70 * i);
				
				threeStars[0] += targetNeeds[i].getNumber();
			}
		}else if(targetNum == 3){
			for(int i = 0; i< targetNum; i++){
				String[] tars = targets[i].split(" ");
				targetFruits[i].setPosition(64 * i + 130, 0);
				targetFruits[i].setType(Integer.parseInt(tars[0]));
				
				targetNeeds[i].setPosition(64 * i + 120, 8);
				targetNeeds[i].setNumber(Integer.parseInt(tars[1]));
				
				OkCells[i].setPosition(64 * i + 146, 45);
				targetOks[i].setPosition(OkCells[i].getX() + 3, OkCells[i].getY() + 1);
				
				readyTargets[i].setType(targetFruits[i].getType());
				readyTargets[i].setPosition(44, 74 + 70 * i);
				
				readyNeeds[i].setNumber(targetNeeds[i].getNumber());	
				readyNeeds[i].setPosition(20, 74 + 70 * i);
				
				threeStars[0] += targetNeeds[i].getNumber();
			}
		}else if(targetNum == 2){
			for(int i = 0; i< targetNum; i++){
				String[] tars = targets[i].split(" ");
				targetFruits[i].setPosition(64 * i + 170, 0);
				targetFruits[i].setType(Integer.parseInt(tars[0]));
				
				targetNeeds[i].setPosition(64 * i + 160, 8);
				targetNeeds[i].setNumber(Integer.parseInt(tars[1]));				
				
				OkCells[i].setPosition(64 * i + 186, 45);
				targetOks[i].setPosition(OkCells[i].getX() + 3, OkCells[i].getY() + 1);
				
				readyTargets[i].setType(targetFruits[i].getType());
				readyTargets[i].setPosition(44, 110 + 70 * i);
				
				readyNeeds[i].setNumber(targetNeeds[i].getNumber());	
				readyNeeds[i].setPosition(20, 110 + 70 * i);
				
				threeStars[0] += targetNeeds[i].getNumber();
			}
		}else{
			for(int i = 0; i< targetNum; i++){
				String[] tars = targets[i].split(" ");
				targetFruits[i].setPosition(64 * i + 210, 0);
				targetFruits[i].setType(Integer.parseInt(tars[0]));
				
				targetNeeds[i].setPosition(64 * i + 200, 8);
				targetNeeds[i].setNumber(Integer.parseInt(tars[1]));				
				
				OkCells[i].setPosition(64 * i + 226, 45);
				targetOks[i].setPosition(OkCells[i].getX() + 3, OkCells[i].getY() + 1);
				
				readyTargets[i].setType(targetFruits[i].getType());
				readyTargets[i].setPosition(44, 142 + 70 * i);
				
				readyNeeds[i].setNumber(targetNeeds[i].getNumber());	
				readyNeeds[i].setPosition(20, 142 + 70 * i);
				
				threeStars[0] += targetNeeds[i].getNumber();
			}		
		}
		// Example: needs totalling 40 give thresholds 40, 70 and 100, and the bar's maximum is
		// 100. Division truncates first, so a total of 10 gives 2*7 = 14 and 2*10 = 20. A total
		// below 4 gives 0 for both, and the second check lifts the top threshold to 1.
		threeStars[1] = threeStars[0] / 4 * 7;
		if(threeStars[0] == threeStars[1]) threeStars[1]++;
		threeStars[2] = threeStars[0] / 4 * 10;
		if(threeStars[1] == threeStars[2]) threeStars[2] =	threeStars[1] + 1;
		progressSprite.setTotalMax(threeStars[2]);
		starProgress = 0;
		progressSprite.setProgress(starProgress);
	}	
	
	/**
	 * Called with the seconds since the last call. States -1 and 3 have no case, so nothing runs
	 * until a callback or a touch changes gameState.
	 */
	public void update(float secondsElapsed) {
		// The first call hides the loading image and starts the intro. loadComplete is never
		// reset, so this happens once per Game instance.
		if (!loadComplete) {
			loadComplete = true;
			gameActivity.hideLoadingImage();
			gameState = 1;
		}
		if (!gamePaused) {
			switch (gameState) {
			case 1:
				logicReady();
				break;
			case 2:
				logicCheck();
				break;
			case 4:
				logicRearrange();
				break;
			case 5:
				logicSwap();
				break;
			case 6:
				logicCheckSwap();
				break;
			case 7:
				logicSwapBack();
				break;
			case 8:
				logicFall(secondsElapsed);
				break;
			case 9:
				logicCheckFall(secondsElapsed);
				break;
			case 10:
				logicShowWin();
				break;
			case 11:
				logicShowLose();
				break;
			case 12:
			    logicBonusTime();
			    break;
			}
		}
	}

	/**
	 * Intro timeline: the back-tile layer slides in over 0.9 s. Fruits then fade and
	 * overshoot-scale in, bubbles fade in and begin an endless wobble, and the overlay fades to
	 * 0.6. The target panel waits 1.3 s, enters to the centre in 0.6 s, holds 0.5 s and exits left
	 * in 0.6 s. Win-screen stars and buttons left over from the last level are hidden.
	 */
	private void logicReady() {
		gameState = -1;
		
		float delayTime = 0.9f;
		gameScene.getChildByIndex(1).clearEntityModifiers();
		gameScene.getChildByIndex(1).registerEntityModifier(new MoveModifier(delayTime, 0, 0, -FruitCrush.CAMERA_HEIGHT * 1.5f, 0));
		SequenceEntityModifier fruitIn = new SequenceEntityModifier(new DelayModifier(delayTime), new ParallelEntityModifier(new AlphaModifier(0.26f, 0, 1),
				new ScaleModifier(0.3f, 0.2f, 1.14f)), new ScaleModifier(0.11f, 1.14f, 1f));
		
		SequenceEntityModifier bubbleIn = new SequenceEntityModifier(new DelayModifier(delayTime), new ParallelEntityModifier(new AlphaModifier(0.4f, 0, 1),
				new LoopEntityModifier(new SequenceEntityModifier(new ScaleModifier(1.5f, 0.9f, 1.15f, 1.05f, 0.85f), new ScaleModifier(1.5f, 1.15f, 0.9f, 0.85f, 1.05f)), -1)));
		
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLUMNS; col++) {
				if (fruitSprites[row][col] != null) {
					fruitSprites[row][col].clearEntityModifiers();
					fruitSprites[row][col].setScaleCenterY(fruitSprites[row][col].getHeightScaled() / 2);
					fruitSprites[row][col].registerEntityModifier(fruitIn.deepCopy());
				}
				if (bubbleSprites[row][col] != null) {
					bubbleSprites[row][col].clearEntityModifiers();
					bubbleSprites[row][col].registerEntityModifier(bubbleIn.deepCopy());
				}
			}
		}

		grayBg.clearEntityModifiers();
		grayBg.registerEntityModifier(new SequenceEntityModifier(new DelayModifier(delayTime), new AlphaModifier(0.8f, 0,0.6f)));

		targetSprite.setVisible(true);
		targetSprite.clearEntityModifiers();
		float centerX = (FruitCrush.CAMERA_WIDTH - targetSprite.getWidthScaled()) / 2;
		// State 2 is reached only through this listener, so the move check waits about 3.0 s,
		// until the panel has left.
		targetSprite.registerEntityModifier(new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
				grayBg.setVisible(false);
				targetSprite.setVisible(false);
				gameState = 2;
			}
		}, new DelayModifier(0.4f + delayTime), new MoveModifier(0.6f, FruitCrush.CAMERA_WIDTH, centerX, targetSprite.getY(), targetSprite.getY(),
				EaseStrongIn.getInstance()), new DelayModifier(0.5f), new MoveModifier(0.6f, centerX, 0 - targetSprite.getWidthScaled(), targetSprite.getY(),
				targetSprite.getY(), EaseStrongIn.getInstance())));

		gameActivity.star1Sprite.setVisible(false);
		gameActivity.star2Sprite.setVisible(false);
		gameActivity.star3Sprite.setVisible(false);
		gameActivity.star1Sprite.setAlpha(0);
		gameActivity.star2Sprite.setAlpha(0);
		gameActivity.star3Sprite.setAlpha(0);

		gameActivity.menuButton.setVisible(false);
		gameActivity.resetButton.setVisible(false);
		gameActivity.nextButton.setVisible(false);
		
		gameActivity.star1Effect.setVisible(false);
		gameActivity.star2Effect.setVisible(false);
		gameActivity.star3Effect.setVisible(false);
	}

	/**
	 * With no possible swap, the no-moves banner runs and then the board shuffles through state 4.
	 */
	private void logicCheck() {
		if (checkMove()) {
			gameState = 3;
		} else {
			gameState = -1;
			showNoMoveSprite();
		}
	}

	/**
	 * The banner scales from 0.6 to 1.2 with an elastic ease over 1.2 s, then back over 0.4 s. Its
	 * finish hides it and sets state 4.
	 */
	private void showNoMoveSprite() {
		noMoveSprite.setScale(0.6f);
		noMoveSprite.setVisible(true);
		noMoveSprite.clearEntityModifiers();
		noMoveSprite.registerEntityModifier(new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
				noMoveSprite.setVisible(false);
				gameState = 4;
			}
		}, new ScaleModifier(1.2f, 0.6f, 1.2f, EaseElasticOut.getInstance()), new ScaleModifier(0.4f, 1.2f, 0.6f)));
	}
	
	/**
	 * Stops at the first cell that has a matching swap. Because testRowColumn tries only the right
	 * and lower neighbours, scanning every cell still covers every adjacent pair.
	 */
	private boolean checkMove() {
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLUMNS; col++) {
				if (testRowColumn(row, col)) {
					return true;
				}
			}
		}
		return false;
	}
	
	// tries swapping with the right and lower neighbour and reports whether that makes a match
	private boolean testRowColumn(int row, int column) {
		// grids entries are swapped in place and swapped back before either outcome is returned,
		// so the board is unchanged afterwards. fruitSprites is not swapped, so only the list
		// sizes mean anything here.
		boolean result = false;
		// Only a free normal fruit can start a swap. The partner also needs a positive code, no
		// bubble, and a type of 6 or less.
		if(fruitSprites[row][column] != null && fruitSprites[row][column].getType() <= 6 && bubbleSprites[row][column] == null){
			if (column + 1 < COLUMNS && grids[row][column + 1] > 0 && bubbleSprites[row][column + 1] == null && fruitSprites[row][column + 1].getType() <= 6) {
				int tempType = grids[row][column];
				boolean canSwap = false;
				grids[row][column] = grids[row][column + 1];
				grids[row][column + 1] = tempType;
				checkHorizontal(row, column);
				if (horiList.size() >= 3) { 
					canSwap = true;
				}
				if (!canSwap) {
					checkVertical(row, column);
					if (vertList.size() >= 3) {
						canSwap = true;
					}
				}
				if (!canSwap) {
					checkHorizontal(row, column + 1);
					if (horiList.size() >= 3) {
						canSwap = true;
					}
				}
				if (!canSwap) {
					checkVertical(row, column + 1);
					if (vertList.size() >= 3) {
						canSwap = true;
					}
				}
				// Restore the codes before the early return, or a successful test would leave the
				// board swapped.
				tempType = grids[row][column];
				grids[row][column] = grids[row][column + 1];
				grids[row][column + 1] = tempType;
				if (canSwap){
					return true;
				}
			}			
			if (row + 1 < ROWS && grids[row + 1][column] > 0 && bubbleSprites[row + 1][column] == null && fruitSprites[row + 1][column].getType() <= 6){
				int tempType = grids[row][column];
				boolean canSwap = false;
				grids[row][column] = grids[row + 1][column];
				grids[row + 1][column] = tempType;
				checkHorizontal(row, column);
				if (horiList.size() >= 3) { 
					canSwap = true;
				}
				if (!canSwap) {
					checkVertical(row, column);
					if (vertList.size() >= 3) {
						canSwap = true;
					}
				}
				if (!canSwap) {
					checkHorizontal(row + 1, column);
					if (horiList.size() >= 3) {
						canSwap = true;
					}
				}
				if (!canSwap) {
					checkVertical(row + 1, column);
					if (vertList.size() >= 3) {
						canSwap = true;
					}
				}
				tempType = grids[row][column];
				grids[row][column] = grids[row + 1][column];
				grids[row + 1][column] = tempType;
				if (canSwap){
					result = true;
				}
			}
		}		
		return result;
	}	

	/**
	 * Measures the run of equal codes through the cell by walking right and then left until a
	 * different code appears. For a row 2,1,2,2,2,3 checked at column 2, it adds columns 3 and 4,
	 * stops at column 5, stops at column 1, then adds itself: size 3.
	 */
	private void checkHorizontal(int row, int column) {
		horiList.clear();
		// An empty cell, a hole, or a sprite whose type is above 6 gives an empty list, so
		// specials and fruits in mid-removal never start a run.
		if (!(grids[row][column] > 0) || fruitSprites[row][column].getType() > 6) return;
		for (int i = column + 1; i < COLUMNS; i++) {
			if (grids[row][column] == grids[row][i]) {
				horiList.add(fruitSprites[row][i]);
			} else {
				break;
			}
		}
		for (int i = column - 1; i >= 0; i--) {
			if (grids[row][column] == grids[row][i]) {
				horiList.add(fruitSprites[row][i]);
			} else {
				break;
			}
		}
		horiList.add(fruitSprites[row][column]);
	}

	/**
	 * Same walk along the column: first toward higher rows, then toward lower rows, then the cell
	 * itself.
	 */
	private void checkVertical(int row, int column) {
		vertList.clear();
		if (!(grids[row][column] > 0) || fruitSprites[row][column].getType() > 6) return;

		for (int i = row + 1; i < ROWS; i++) {
			if (grids[row][column] == grids[i][column]) {
				vertList.add(fruitSprites[i][column]);
			} else {
				break;
			}
		}
		for (int i = row - 1; i >= 0; i--) {
			if (grids[row][column] == grids[i][column]) {
				vertList.add(fruitSprites[i][column]);
			} else {
				break;
			}
		}
		vertList.add(fruitSprites[row][column]);
	}
	
	/**
	 * The detach and the in-use flag are queued with runOnUpdateThread, so they happen in the
	 * engine's update pass rather than inside the modifier callback that often calls this.
	 */
	private void removeFruitSprite(final FruitSprite fruit){
		gameActivity.runOnUpdateThread(new Runnable(){
			@Override
			public void run() {
				fruit.detachSelf();
				fruit.setInUse(false);
			}			
		});
	}

	/**
	 * Entered from state 5 once a partner is chosen. The state is set to -1 so the swap animation
	 * starts once.
	 */
	private void logicSwap() {
		gameState = -1;
		
		int firstRow = firstFruit.getRow();
		int firstCol = firstFruit.getColumn();
		
		// Gives firstFruit's cell a new sprite of the same code that keeps the multiplier,
		// releases the old sprite, and retargets firstFruit. The tile index is then shifted six
		// frames on; logicCheckSwap sets it back to type - 1.
		fruitSprites[firstRow][firstCol] = gameActivity.getFruitSprite(grids[firstRow][firstCol]);
		fruitSprites[firstRow][firstCol].setPosition(points[firstRow][firstCol].x, points[firstRow][firstCol].y);
		fruitSprites[firstRow][firstCol].setInUse(true);
		fruitSprites[firstRow][firstCol].setRowColumn(firstRow, firstCol);
		fruitSprites[firstRow][firstCol].setMultiple(firstFruit.getMultiple());
		gameScene.getChildByIndex(2).attachChild(fruitSprites[firstRow][firstCol]);
		removeFruitSprite(firstFruit);
		firstFruit = fruitSprites[firstRow][firstCol];
		firstFruit.setCurrentTileIndex(firstFruit.getCurrentTileIndex() + 6);
		
		swapFirstAndSecondFruit(true);
		if (gameActivity.effectState) {
			gameActivity.swapSound.play();
		}
	}

	private void logicSwapBack() {
		gameState = -1;
		swapFirstAndSecondFruit(false);
		if (gameActivity.effectState) {
			gameActivity.swapBackSound.play();
		}
	}

	/**
	 * firstFruit pulses to 1.5 and moves onto secondFruit's spot while secondFruit moves the other
	 * way; both moves last 0.2 s. The model is committed only in secondFruit's listener, once both
	 * have arrived.
	 */
	private void swapFirstAndSecondFruit(final boolean swap) {
		SequenceEntityModifier firstModifier = new SequenceEntityModifier(new ParallelEntityModifier(new SequenceEntityModifier(new ScaleModifier(0.1f, 1f, 1.5f),
				new ScaleModifier(0.1f, 1.5f, 1f)), new MoveModifier(0.2f, firstFruit.getX(), secondFruit.getX(), firstFruit.getY(), secondFruit.getY())));
		// With swap true, the committed layout is checked in state 6. With swap false, the second
		// exchange restores the original layout, the selection is cleared and the game goes back
		// to idle state 3.
		SequenceEntityModifier secondModifier = new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
				swapFruitGrid();
				if (swap) {
					gameState = 6;
				} else {
					firstFruit.swapBackAnimated();
					secondFruit.swapBackAnimated();
					firstFruit = null;
					secondFruit = null;
					gameState = 3;
				}
			}
		}, new MoveModifier(0.2f, secondFruit.getX(), firstFruit.getX(), secondFruit.getY(), firstFruit.getY()));
		// Modifiers still running on either sprite are dropped first so that only the swap moves
		// them.
		firstFruit.clearEntityModifiers();
		firstFruit.registerEntityModifier(firstModifier);
		firstModifier.setAutoUnregisterWhenFinished(true);
		secondFruit.clearEntityModifiers();
		secondFruit.registerEntityModifier(secondModifier);
		secondModifier.setAutoUnregisterWhenFinished(true);
	}

	/**
	 * Reads both cells from the sprites before exchanging anything, then snaps each sprite to its
	 * new cell's exact point, swaps the array slots and codes, and rewrites the sprites' rows and
	 * columns. Running it twice undoes it.
	 */
	private void swapFruitGrid() {
		int firstRow = firstFruit.getRow();
		int firstCol = firstFruit.getColumn();
		int secondRow = secondFruit.getRow();
		int secondCol = secondFruit.getColumn();
		firstFruit.setPosition(points[secondRow][secondCol].x, points[secondRow][secondCol].y);
		secondFruit.setPosition(points[firstRow][firstCol].x, points[firstRow][firstCol].y);
		
		fruitSprites[firstRow][firstCol] = secondFruit;
		fruitSprites[secondRow][secondCol] = firstFruit;
		fruitSprites[firstRow][firstCol].setRowColumn(firstRow, firstCol);
		fruitSprites[secondRow][secondCol].setRowColumn(secondRow, secondCol);
		
		int type = grids[firstRow][firstCol];
		grids[firstRow][firstCol] = grids[secondRow][secondCol];
		grids[secondRow][secondCol] = type;
	}
	
	/**
	 * Joins the two indexes as digits, so (3,5) gives "35". Keys stay unique only while both
	 * indexes are below 10, which the 8x8 board guarantees.
	 */
	private String getKey(int row, int column){
		return String.valueOf(row) + column;
	}

	/**
	 * Runs on the already swapped model and gathers every run of three or more through either
	 * moved fruit.
	 */
	private void logicCheckSwap() {
		firstFruit.setCurrentTileIndex(firstFruit.getType() - 1);
		secondFruit.setCurrentTileIndex(secondFruit.getType() - 1); 
		fruitClears.clear();		
		
		checkHorizontal(firstFruit.getRow(), firstFruit.getColumn());
		checkVertical(firstFruit.getRow(), firstFruit.getColumn());
		if (horiList.size() >= 3) {			
			for (int i = 0; i < horiList.size(); i++) {
				FruitSprite fruit = horiList.get(i);
				fruitClears.put(getKey(fruit.getRow(), fruit.getColumn()), fruit);
			}
		}
		if (vertList.size() >= 3) {
			for (int i = 0; i < vertList.size(); i++) {
				FruitSprite fruit = vertList.get(i);
				fruitClears.put(getKey(fruit.getRow(), fruit.getColumn()), fruit);
			}
		}
		// The first matching rule sets the moved fruit's category: runs of three or more in both
		// directions give CROSS, a run of five or more gives ALL, a horizontal four gives V, and a
		// vertical four gives H. For example, completing a row of four gives FRUIT_V, which
		// fruitClearBombs handles with spatterFruitVertical down the column.
		if (horiList.size() >= 3 && vertList.size() >= 3) {
			firstFruit.setFruitCate(FruitSprite.FRUIT_CROSS);
		}else if (horiList.size() >= 5 || vertList.size() >= 5){
			firstFruit.setFruitCate(FruitSprite.FRUIT_ALL);
		}else if(horiList.size() >= 4){
			firstFruit.setFruitCate(FruitSprite.FRUIT_V);
		}else if(vertList.size() >= 4){
			firstFruit.setFruitCate(FruitSprite.FRUIT_H);
		}		

		checkHorizontal(secondFruit.getRow(), secondFruit.getColumn());
		checkVertical(secondFruit.getRow(), secondFruit.getColumn());
		if (horiList.size() >= 3) {
			for (int i = 0; i < horiList.size(); i++) {
				FruitSprite fruit = horiList.get(i);
				fruitClears.put(getKey(fruit.getRow(), fruit.getColumn()), fruit);
			}
		}
		if (vertList.size() >= 3) {
			for (int i = 0; i < vertList.size(); i++) {
				FruitSprite fruit = vertList.get(i);
				fruitClears.put(getKey(fruit.getRow(), fruit.getColumn()), fruit);
			}
		}
		if (horiList.size() >= 3 && vertList.size() >= 3) {
			secondFruit.setFruitCate(FruitSprite.FRUIT_CROSS);
		}else if (horiList.size() >= 5 || vertList.size() >= 5){
			secondFruit.setFruitCate(FruitSprite.FRUIT_ALL);
		}else if(horiList.size() >= 4){
			secondFruit.setFruitCate(FruitSprite.FRUIT_V);
		}else if(vertList.size() >= 4){
			secondFruit.setFruitCate(FruitSprite.FRUIT_H);
		}	

		// No run means the swap is undone in state 7 and no move is spent.
		if (fruitClears.size() == 0) {
			gameState = 7;
		} else {
			// A moved fruit that is not part of any run plays the swap-back animation but stays in
			// its new cell.
			if (!fruitClears.containsKey(getKey(firstFruit.getRow(), firstFruit.getColumn()))) {
				firstFruit.swapBackAnimated();
			}
			if (!fruitClears.containsKey(getKey(secondFruit.getRow(), secondFruit.getColumn()))) {
				secondFruit.swapBackAnimated();
			}
			fruitClearBombs(true);
			// A move is spent only after a swap that clears. The remaining count is stored in the
			// moveString display.
			moveString.setNumber(moveString.getNumber() - 1);
			firstFruit = null;
			secondFruit = null;
		}
	}
	
	/**
	 * The cleared cell drops out of both multiplier maps, because its fruit is leaving, and each
	 * of its four neighbours is offered to addAroundFruit.
	 */
	private void addAroundFruitMultiple(int row, int column, boolean recalculate){
		fruitMultiples.remove(getKey(row, column));
		fruitTempMultiples.remove(getKey(row, column));
		addAroundFruit(row + 1, column);
		addAroundFruit(row - 1, column);		
		addAroundFruit(row, column + 1);
		addAroundFruit(row, column - 1);
	}	
	
	/**
	 * Skips cells that are off the board, empty, pinned by a bubble or being cleared in this
	 * round. A special neighbour is queued for clearSpecialFruit; a normal neighbour is queued for
	 * a multiplier only if its type matches a target.
	 */
	private void addAroundFruit(int row, int column){
		if (row < ROWS && row >= 0 && 
			column < COLUMNS && column >= 0 &&
			fruitSprites[row][column] != null && 
			bubbleSprites[row][column] == null &&
			!fruitClears.containsKey(getKey(row, column))) {
			if (fruitSprites[row][column].getType() > 6) {
				specialFruitClears.put(getKey(row, column), fruitSprites[row][column]);
				return;
			}
			for (int i = 0; i < targetNum; i++) {
				if (targetFruits[i].getType() == fruitSprites[row][column].getType()) {
					fruitTempMultiples.put(getKey(row, column), fruitSprites[row][column]);
					break;
				}
			}
		} 
	}
	
	/**
	 * With recalculate, multipliers on fruits that are neither hit again nor cleared this round
	 * drop to 0. Each queued fruit still on the board then gains 1. A fruit with multiplier 2
	 * later counts 3 toward its target, or gives 3 coins.
	 */
	private void recalculateFruitMultiple(boolean recalculate){
		Iterator<Map.Entry<String, FruitSprite>> iter = fruitMultiples.entrySet().iterator();
		// Cascade clears from logicCheckFall pass false, so multipliers keep stacking; swaps,
		// combos and bonus clears pass true.
		if(recalculate){
			while (iter.hasNext()) {
				Map.Entry<String, FruitSprite> entry = iter.next();
				FruitSprite fruit = fruitMultiples.get(entry.getKey());
				if (fruit != null) {
					int i = fruit.getRow();
					int j = fruit.getColumn();
					if (!fruitTempMultiples.containsKey(getKey(i, j)) && !fruitClears.containsKey(getKey(i, j))) {
						fruit.setMultiple(0);
					}
				}
			}
			// After the reset, the map is rebuilt from this round's queued fruits only.
			fruitMultiples.clear();
		}
		Iterator<Map.Entry<String, FruitSprite>> tempIter = fruitTempMultiples.entrySet().iterator();
		while(tempIter.hasNext()){
			Map.Entry<String, FruitSprite> entry = tempIter.next();
			FruitSprite fruit = fruitTempMultiples.get(entry.getKey());
			int i = fruit.getRow();
			int j = fruit.getColumn();
			// A queued fruit that is itself being cleared in this round gets no increase.
			if (!fruitClears.containsKey(getKey(i, j))) {
				fruit.setMultiple(fruit.getMultiple() + 1);
				fruit.multipleAnimated();
				fruitMultiples.put(getKey(i, j), fruit);
			}
		}
		fruitTempMultiples.clear();
	}	

	/**
	 * Removes every fruit in fruitClears, applies multipliers and special cells, and hands over to
	 * logicFall through state 8. waitInterval is reset to 0 and then raised to the longest removal
	 * animation.
	 */
	private void fruitClearBombs(boolean recalculate) {
		fruitTempMultiples.clear();
		specialFruitClears.clear();
		Iterator<Map.Entry<String, FruitSprite>> iter = fruitClears.entrySet().iterator();
		
		waitInterval = 0;
		while (iter.hasNext()) {
			float time;
			Map.Entry<String, FruitSprite> entry = iter.next();
			FruitSprite fruit = fruitClears.get(entry.getKey());
			int i = fruit.getRow();
			int j = fruit.getColumn();
			// Entries whose sprite type is above 6 are left alone.
			if(fruit.getType() > 6){
				continue;
			}
			// A fruit's category effect fires before the fruit itself is handled. The effects only
			// queue multipliers and markers; they remove nothing.
			if(fruit.getFruitCate() == FruitSprite.FRUIT_CROSS){
				crossFruit(fruit);			
			}else if(fruit.getFruitCate() == FruitSprite.FRUIT_ALL){
				spatterFruit(fruit);
			}else if(fruit.getFruitCate() == FruitSprite.FRUIT_H){
				spatterFruitHorizontal(fruit);
			}else if(fruit.getFruitCate() == FruitSprite.FRUIT_V){
				spatterFruitVertical(fruit);
			}
			
			// A bubble cell loses only its bubble: the fruit, its code and starProgress stay
			// unchanged, which frees the fruit for later moves. The pop animation uses a separate
			// sprite on the overlay layer with the bubble's current scale, and the original bubble
			// is released.
			if (bubbleSprites[i][j] != null) {
				if (gameActivity.effectState) {
					gameActivity.bubbleSound.stop();
					gameActivity.bubbleSound.play();
				}
				SingleSprite bubblePop = gameActivity.getBubbleSprite();
				bubblePop.setInUse(true);
				bubblePop.setPosition(points[i][j].x - 1, points[i][j].y - 1);				
				bubblePop.setScale(bubbleSprites[i][j].getScaleX(), bubbleSprites[i][j].getScaleY());
				gameScene.getChildByIndex(3).attachChild(bubblePop);
				
				time = removeBubbleSpriteAnimated(bubblePop);
				removeBubbleSprite(bubbleSprites[i][j]);
				bubbleSprites[i][j] = null;
			} else {
				if (gameActivity.effectState) {
					gameActivity.fruitSounds[fruit.getType() - 1].stop();
					gameActivity.fruitSounds[fruit.getType() - 1].play();
				}
				// Neighbours are queued and the removal started before the cell is emptied,
				// because removeFruitSpriteAnimated reads grids[i][j] to build a target fruit's
				// flying copy.
				addAroundFruitMultiple(i , j, recalculate);
				time = removeFruitSpriteAnimated(fruit);
				grids[i][j] = 0;
				fruitSprites[i][j] = null;
				starProgress++;
				progressSprite.setProgress(starProgress);
			}
			// Keeps the slowest removal, so logicFall waits for all of them. A bubble pop at 0.5 s
			// and a plain fruit at 0.46 s give 0.5.
			if(waitInterval < time){
				waitInterval = time;
			}
		}
		// Multipliers are applied only after every cleared fruit has queued its neighbours.
		// Special cells come next and may extend waitInterval.
		recalculateFruitMultiple(recalculate);
		clearSpecialFruit();
		fruitClears.clear();
		waitTime = 0;
		gameState = 8;
	}
	
	/**
	 * Shows a horizontal beam along the fruit's row and a vertical beam along its column; each
	 * grows for 0.3 s and is then released. It queues every free, unpinned target-type fruit in
	 * that row and column for a multiplier increase.
	 */
	private void crossFruit(final FruitSprite fruit){
		final SingleSprite crossH = gameActivity.getCrossH();
		crossH.setPosition(offsetX + (COLUMNS * 58 - crossH.getWidthScaled()) / 2, 
				points[fruit.getRow()][0].y + (56 - crossH.getHeightScaled()) / 2);
		crossH.setInUse(true);
		gameScene.getChildByIndex(3).attachChild(crossH);
		crossH.clearEntityModifiers();
		crossH.setScale(0.4f, 0.3f);
		crossH.registerEntityModifier(new ScaleModifier(0.3f, 0.4f, 1.6f, 0.3f, 1.1f, 
				new IEntityModifier.IEntityModifierListener(){
			public void onModifierStarted(final IModifier<IEntity> pModifier, IEntity pItem) {
			}

			public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
				removeSingleSprite(crossH);
			}						
		}));
		
		// The same filter as addAroundFruit: skip cells being cleared, specials and bubbles, and
		// queue only types that match a target slot.
		for (int i = 0 ; i < COLUMNS; i++) {
			int row = fruit.getRow();
			if (fruitSprites[row][i] != null && 
				!fruitClears.containsKey(getKey(row, i)) &&
				fruitSprites[row][i].getType() <= 6 &&
				bubbleSprites[row][i] == null) {
				for (int j = 0; j < targetNum; j++) {
					if (targetFruits[j].getType() == fruitSprites[row][i].getType()) {
						fruitTempMultiples.put(getKey(row, i), fruitSprites[row][i]);
						break;
					}
				}
			} 
		}
		final SingleSprite crossV = gameActivity.getCrossV();
		crossV.setPosition(points[0][fruit.getColumn()].x + (56 - crossV.getWidthScaled()) / 2, 
				offsetY + (ROWS * 58 - crossV.getHeightScaled()) / 2);
		crossV.setInUse(true);
		gameScene.getChildByIndex(3).attachChild(crossV);
		crossV.clearEntityModifiers();
		crossV.setScale(0.3f, 0.4f);
		crossV.registerEntityModifier(new ScaleModifier(0.3f, 0.3f, 1.1f, 0.4f, 1.6f, 
				new IEntityModifier.IEntityModifierListener(){
			public void onModifierStarted(final IModifier<IEntity> pModifier, IEntity pItem) {
			}

			public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
				removeSingleSprite(crossV);
			}						
		}));
		
		for (int i = 0 ; i < ROWS; i++) {
			int column = fruit.getColumn();
			if (fruitSprites[i][column] != null && 
				!fruitClears.containsKey(getKey(i, column)) &&
				fruitSprites[i][column].getType() <= 6 &&
				bubbleSprites[i][column] == null) {
				for (int j = 0; j < targetNum; j++) {
					if (targetFruits[j].getType() == fruitSprites[i][column].getType()) {
						fruitTempMultiples.put(getKey(i, column), fruitSprites[i][column]);
						break;
					}
				}
			} 
		}
		// Resetting the category to -1 makes the effect fire only once.
		fruit.setFruitCate(-1);
		if(gameActivity.effectState){
			gameActivity.crossSound.play();
		}
	}
	
	/**
	 * Release is deferred to the engine's update pass, just as removeFruitSprite does.
	 */
	private void removeSingleSprite(final SingleSprite sprite){
		gameActivity.runOnUpdateThread(new Runnable(){
			@Override
			public void run() {
				sprite.detachSelf();
				sprite.setInUse(false);
			}			
		});
	}
	
	/**
	 * Picks one random target type and queues every fruit of that type on the board for a
	 * multiplier, each shown by a flying marker. With no target of type 6 or below it queues
	 * nothing.
	 */
	private void spatterFruit(FruitSprite fruit){		
		// If every target is a special code, this returns before the retry loop below, which would
		// otherwise never find a normal target type.
		int fruitTargets = 0;
		for (int i = 0; i < targetNum; i++) {
			if (targetFruits[i].getType() <= 6) fruitTargets++;
		}
		if (fruitTargets == 0) {
			fruit.setFruitCate(-1);
			return;
		}
		// Draws a random slot and redraws until the slot holds a normal fruit type.
		int target = MathUtils.random(0, targetNum - 1);
		while (targetFruits[target].getType() > 6) {
			target = MathUtils.random(0, targetNum - 1);
		}
		for (int i = 0 ; i < ROWS; i++) {
			for(int j = 0; j < COLUMNS; j++){
				if (fruitSprites[i][j] != null && 
					!fruitClears.containsKey(getKey(i, j)) &&
					bubbleSprites[i][j] == null &&
					targetFruits[target].getType() == fruitSprites[i][j].getType()) {														
					fruitTempMultiples.put(getKey(i, j), fruitSprites[i][j]);
					spatterMultiple(fruit.getRow(), fruit.getColumn(), i, j);
				}
			}
		}
		// Clearing the category keeps a second pass from firing the effect again.
		fruit.setFruitCate(-1);
	}
	
	/**
	 * Queues every free, unpinned target-type fruit across the fruit's own row for a multiplier
	 * increase, with a flying marker to each one. The source fruit is in fruitClears, so it is
	 * skipped.
	 */
	private void spatterFruitHorizontal(FruitSprite fruit){
		int i = fruit.getRow();
		for(int j = 0; j < COLUMNS; j++){
			if (fruitSprites[i][j] != null && 
				!fruitClears.containsKey(getKey(i, j)) &&
				fruitSprites[i][j].getType() <= 6 &&
				bubbleSprites[i][j] == null) {													
				for (int m = 0; m < targetNum; m++) {
					if (targetFruits[m].getType() == fruitSprites[i][j].getType()) {
						fruitTempMultiples.put(getKey(i, j), fruitSprites[i][j]);
						spatterMultiple(fruit.getRow(), fruit.getColumn(), i, j);
						break;
					}
				}
			}
		}
		fruit.setFruitCate(-1);
	}
	
	/**
	 * Same as spatterFruitHorizontal, but down the fruit's column.
	 */
	private void spatterFruitVertical(FruitSprite fruit){
		int j = fruit.getColumn();
		for(int i = 0; i < ROWS; i++){
			if (fruitSprites[i][j] != null && 
				!fruitClears.containsKey(getKey(i, j)) &&
				fruitSprites[i][j].getType() <= 6 &&
				bubbleSprites[i][j] == null) {													
				for (int m = 0; m < targetNum; m++) {
					if (targetFruits[m].getType() == fruitSprites[i][j].getType()) {
						fruitTempMultiples.put(getKey(i, j), fruitSprites[i][j]);
						spatterMultiple(fruit.getRow(), fruit.getColumn(), i, j);
						break;
					}
				}
			}
		}
		fruit.setFruitCate(-1);
	}
	
	/**
	 * Visual only: a marker flies from the centre of (row, column) to the centre of the receiving
	 * cell in 0.24 s, growing from 0.4 to 0.7, and is then released. The multiplier itself rises
	 * later in recalculateFruitMultiple.
	 */
	private void spatterMultiple(int row, int column, int finalRow, int finalColumn){
		final SingleSprite bonusMultiple = gameActivity.getBonusMultiple();		
		bonusMultiple.setPosition(points[row][column].x + (56 - bonusMultiple.getWidthScaled()) / 2, 
				points[row][column].y + (56 - bonusMultiple.getHeightScaled()) / 2);
		bonusMultiple.setInUse(true);
		gameScene.getChildByIndex(3).attachChild(bonusMultiple);
		PathModifier.Path path = new PathModifier.Path(2);
		path.to(bonusMultiple.getX(), bonusMultiple.getY());		
		path.to(points[finalRow][finalColumn].x + (56 - bonusMultiple.getWidthScaled()) / 2, 
				points[finalRow][finalColumn].y + (56 - bonusMultiple.getHeightScaled()) / 2);
		bonusMultiple.clearEntityModifiers();
		bonusMultiple.registerEntityModifier(new ParallelEntityModifier(new IEntityModifier.IEntityModifierListener(){
			public void onModifierStarted(final IModifier<IEntity> pModifier, IEntity pItem) {
			}

			public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
				removeSingleSprite(bonusMultiple);								
			}						
		}, new ScaleModifier(0.24f, 0.4f, 0.7f),
		new PathModifier(0.24f, path)));
	}

	/**
	 * Returns the first slot whose type equals the fruit's type, or -1. With targets of type 3 and
	 * 5, a type 5 fruit gives 1.
	 */
	private int compareWithTarget(FruitSprite fruit){
		int targetIndex = -1;		
		for (int i = 0; i < targetNum; i++) {
			if (targetFruits[i].getType() == fruit.getType()) {
				targetIndex = i;
				break;
			}
		}
		return targetIndex;
	}
	
	/**
	 * Animates a fruit's removal and returns how long it takes, for waitInterval. The caller
	 * empties the board cell afterwards.
	 */
	private float removeFruitSpriteAnimated(final FruitSprite fruit) {
		float time;
		final int targetIndex = compareWithTarget(fruit);
		// Not a target: the type is raised by 6 so matching and falling ignore the sprite while it
		// pops. The pop sequence takes 0.42 s and then releases the sprite; 0.46 is returned.
		if (targetIndex == -1) {
			fruit.setType(fruit.getType() + 6);
			fruit.setScaleCenterY(fruit.getHeightScaled() / 2);
			fruit.clearEntityModifiers();
			fruit.registerEntityModifier(new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				}

				public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
					removeFruitSprite(fruit);
				}
			}, new DelayModifier(0.2f), new ScaleModifier(0.08f, 1.0f, 1.4f), new ScaleModifier(0.14f, 1.4f, 0.3f)));
			time = 0.46f;
		} else {
			// Target fruit: the cell gets a new sprite of the cell's code that keeps the
			// multiplier. It is placed on the overlay layer so it flies above the board, and the
			// old sprite is released. The caller must then null the cell and zero its code, or the
			// flying copy would stay in the board model.
			int row = fruit.getRow();
			int col = fruit.getColumn();
			fruitSprites[row][col] = gameActivity.getFruitSprite(grids[row][col]);
			fruitSprites[row][col].setPosition(points[row][col].x, points[row][col].y);
			fruitSprites[row][col].setInUse(true);
			fruitSprites[row][col].setRowColumn(row, col);
			fruitSprites[row][col].setMultiple(fruit.getMultiple());
			gameScene.getChildByIndex(3).attachChild(fruitSprites[row][col]);
			removeFruitSprite(fruit);

			final FruitSprite tempFruit = fruitSprites[row][col];
			// Special codes are already above 6 and are not raised again.
			if(tempFruit.getType() <= 6){
				tempFruit.setType(tempFruit.getType() + 6);
			}
			tempFruit.setScaleCenterY(tempFruit.getHeightScaled() / 2);
			tempFruit.clearEntityModifiers();
			float moveTime;
			// During bonus time, target fruits fly to the coin counter and pay coins instead of
			// lowering a need.
			if(lastGameState == 12){
				moveTime = MathUtils.distance(tempFruit.getX(), tempFruit.getY(), coinSprite.getX(), coinSprite.getY()) / 800;
				tempFruit.registerEntityModifier(new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					}

					public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {				
						recalculateCoin(tempFruit.getMultiple());
						removeFruitSprite(tempFruit);
					}
				}, new DelayModifier(0.2f), new ScaleModifier(0.08f, 1.0f, 1.4f), 
				new ParallelEntityModifier(
						new ScaleModifier(moveTime, 1.4f, 0.6f),
						new MoveModifier(moveTime, tempFruit.getX(), coinSprite.getX(), tempFruit.getY(), coinSprite.getY()))));
			}else{
				// Travel time is distance / 800, that is 800 px per second. A 400 px flight takes
				// 0.5 s.
				moveTime = MathUtils.distance(tempFruit.getX(), tempFruit.getY(), targetFruits[targetIndex].getX(), targetFruits[targetIndex].getY()) / 800;
				tempFruit.registerEntityModifier(new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					}
	
					public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {				
						recalculateTarget(targetIndex, tempFruit.getMultiple());
						removeFruitSprite(tempFruit);
					}
				}, new DelayModifier(0.2f), new ScaleModifier(0.08f, 1.0f, 1.4f), 
				new ParallelEntityModifier(
						new ScaleModifier(moveTime, 1.4f, 0.6f),
						new MoveModifier(moveTime, tempFruit.getX(), targetFruits[targetIndex].getX(), tempFruit.getY(), targetFruits[targetIndex].getY()))));
			}
			// The returned time counts the 0.2 s delay plus travel but not the 0.08 s pop, so a
			// 400 px flight reports 0.7 s.
			time = 0.2f + moveTime;
		}
		return time;
	}

	/**
	 * Lowers slot i's need by 1 plus the multiplier, so a fruit with multiplier 2 counts 3. The
	 * tick appears once, when the need reads exactly 0. Both this and recalculateCoin run from
	 * modifier callbacks and synchronize on this Game.
	 */
	private void recalculateTarget(int i, int multiple) {
		synchronized (this) {
			targetNeeds[i].setNumber(targetNeeds[i].getNumber() - 1 - multiple);
			if (targetNeeds[i].getNumber() == 0 && !targetOks[i].isVisible()) {
				targetOks[i].setVisible(true);
				targetOks[i].clearEntityModifiers();
				targetOks[i].registerEntityModifier(new SequenceEntityModifier(new ScaleModifier(0.1f, 1.0f, 1.8f), new ScaleModifier(0.1f, 1.8f, 1.0f)));
			}
			targetFruits[i].clearEntityModifiers();
			targetFruits[i].registerEntityModifier(new SequenceEntityModifier(new ScaleModifier(0.1f, 0.6f, 0.8f), new ScaleModifier(0.1f, 0.8f, 0.6f)));
		}
	}
	
	/**
	 * Adds the multiplier plus 1 to the coin display, so a fruit with multiplier 2 pays 3 coins.
	 */
	private void recalculateCoin(int multiple){
		synchronized (this) {
			coinSprite.animate();
			coinString.setNumber(coinString.getNumber() + multiple + 1);
		}
	}

	/**
	 * The bubble grows sixfold and fades out over 0.5 s, then is released; 0.5 is returned for
	 * waitInterval.
	 */
	private float removeBubbleSpriteAnimated(final SingleSprite bubbleSprite) {
		bubbleSprite.clearEntityModifiers();
		bubbleSprite.registerEntityModifier(new ParallelEntityModifier(new IEntityModifier.IEntityModifierListener() {
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
				removeBubbleSprite(bubbleSprite);
			}
		}, new ScaleModifier(0.5f, bubbleSprite.getScaleX(), bubbleSprite.getScaleX() * 6, bubbleSprite.getScaleY(), bubbleSprite.getScaleY() * 6), new AlphaModifier(0.5f, 1, 0)));
		return 0.5f;
	}

	/**
	 * Release is deferred to the engine's update pass, as for fruits.
	 */
	private void removeBubbleSprite(final SingleSprite bubbleSprite) {
		gameActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				bubbleSprite.detachSelf();
				bubbleSprite.setInUse(false);
			}
		});			
	}	
	
	/**
	 * Each special cell next to a cleared fruit is handled once per clear, because the map is
	 * keyed by cell.
	 */
	private void clearSpecialFruit(){
		Iterator<Map.Entry<String, FruitSprite>> iter = specialFruitClears.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, FruitSprite> entry = iter.next();
			FruitSprite fruit = specialFruitClears.get(entry.getKey());
			int i = fruit.getRow();
			int j = fruit.getColumn();
			int targetIndex = compareWithTarget(fruit);
			// A non-target special steps its code and type up by one, with an animation, and stays
			// on the board.
			if(targetIndex == -1){
				fruit.multipleAnimated();
				grids[i][j]++;
				fruit.setType(fruit.getType() + 1);
			}else{
				// A target special flies to its counter like a target fruit, and its cell is
				// emptied only after the removal has read its code.
				float time = removeFruitSpriteAnimated(fruit);
				if(waitInterval < time){
					waitInterval = time;
				}
				grids[i][j] = 0;
				fruitSprites[i][j] = null;
			}
		}	
		specialFruitClears.clear();
	}
	
	/**
	 * Waits until the slowest removal animation of the last clear has finished, then moves every
	 * loose fruit and refills the last column.
	 */
	private void logicFall(float secondsElapsed) {
		waitTime += secondsElapsed;
		if (waitTime < waitInterval) {
			return;
		}
		waitTime = 0;
		int row, column;
		
		// Walks column by column from column 0, so cells nearer column 0 settle first. The second
		// identical pass lets fruits move into cells that the first pass emptied.
		for (column = 0; column < COLUMNS; column++) {
			for (row = 0; row < ROWS; row++) {
				fallFruitSprite(fruitSprites[row][column], false);
			}
		}
		for (column = 0; column < COLUMNS; column++) {
			for (row = 0; row < ROWS; row++) {
				fallFruitSprite(fruitSprites[row][column], false);
			}
		}
		// refill empty cells from the last column
		column = COLUMNS - 1;
		// Each new fruit falls at once and updates the model, so the while loop keeps spawning
		// until the last-column cell is no longer empty. num offsets each new fruit a further 116
		// px out, so queued fruits line up: the first at +116 px, the second at +232 px.
		for (row = 0; row < ROWS; row++) {
			int num = 0;
			while(grids[row][column] == 0){
				num++;
				grids[row][column] = MathUtils.random(1, fruitMaxNum);
				FruitSprite newFruit = gameActivity.getFruitSprite(grids[row][column]);
				newFruit.setPosition(points[row][column].x + num * 58 * 2, points[row][column].y);
				newFruit.setInUse(true);
				newFruit.setRowColumn(row, column);
				gameScene.getChildByIndex(2).attachChild(newFruit);
				fruitSprites[row][column] = newFruit;
				fruitSprites[row][column].clearEntityModifiers();
				// True makes the path start at this row's last-column cell.
				fallFruitSprite(fruitSprites[row][column], true);
			}
		}
		waitCheckTime = 0;
		gameState = 9;
	}

	/**
	 * Builds a fruit's path toward column 0 and starts its animated fall.
	 */
	private void fallFruitSprite(FruitSprite fruit, boolean isNewFruit) {
		// Empty cells, specials, fruits in mid-removal and fruits pinned by a bubble do not move.
		if (fruit == null || fruit.getType() > 6 || bubbleSprites[fruit.getRow()][fruit.getColumn()] != null) {
			return;
		}
		fruitPath.clear();
		fallDistance = 0;
		// A new fruit's path starts at the last-column cell. Its distance counts the offscreen gap
		// plus 10 px in cell units: a spawn 116 px out gives (116 + 10) / 58, about 2.17 units,
		// which is 0.17 s if nothing follows.
		if (isNewFruit) {
			fruitPath.add(points[fruit.getRow()][COLUMNS - 1]);
			finalRow = fruit.getRow();
			finalColumn = COLUMNS - 1;
			fallDistance += (fruit.getX() - points[fruit.getRow()][COLUMNS - 1].x + 10) / 58.0f;
		}
		findFruitPath(fruit.getRow(), fruit.getColumn());
		fallFruitByPath(fruit, isNewFruit);
	}

	/**
	 * Tries a straight run toward column 0, then a diagonal to row - 1, then one to row + 1, and
	 * continues from the new end until none applies. Each step lowers the column by at least one,
	 * so the recursion ends within COLUMNS steps.
	 */
	private void findFruitPath(int row, int column) {
		if (downPath(row, column)) {
			findFruitPath(finalRow, finalColumn);
		} else if (leftPath(row, column)) {
			findFruitPath(finalRow, finalColumn);
		} else if (rightPath(row, column)) {
			findFruitPath(finalRow, finalColumn);
		}
	}

	/**
	 * Example: from column 5, with columns 4 and 3 empty and column 2 filled, the loop accepts 4
	 * and 3 and stops with column 2. column++ gives 3, and fallDistance grows by 2.
	 */
	private boolean downPath(int rowNow, int columnNow) {
		boolean blank = false;
		int row = rowNow;
		int column = columnNow - 1;
		// The bubble check runs on the cell just accepted, so an empty bubble cell is the last
		// cell a straight run can reach.
		while (column >= 0 && grids[row][column] == 0) {
			blank = true;
			column--;
			if(bubbleSprites[row][column + 1] != null) break;
		}
		if (blank) {
			column++;
			fruitPath.add(points[row][column]);
			finalRow = row;
			finalColumn = column;
			fallDistance += (columnNow - finalColumn);
		}
		return blank;
	}

	/**
	 * True for an empty cell whose straight supply along its row is blocked, which allows a
	 * diagonal fill. Scanning from the cell toward the last column: a special cell, a bubble or a
	 * hole reached first gives true; a fruit reached first gives false, since that fruit will
	 * slide in; empty all the way to the last column gives false, since refills arrive straight.
	 */
	private boolean isBlankNoTop(int row, int column) {
		boolean result = false;
		if (grids[row][column] == 0) {
			// Example: in row 2, column 3 empty, column 4 empty and column 5 a hole gives true.
			for (int i = column; i < COLUMNS; i++) {
				if(grids[row][i] > 6){
					return true;
				}
				if(bubbleSprites[row][i] != null) return true;
				if (grids[row][i] > 0) {
					return result;
				}else if(grids[row][i] < 0){
					return true;
				}else if(grids[row][i] == 0 && i == COLUMNS - 1){
					return result;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * Diagonal step to (row - 1, column - 1), allowed only onto an empty cell with no straight
	 * supply. It adds one unit.
	 */
	private boolean leftPath(int rowNow, int columnNow) {
		boolean blank = false;
		int row = rowNow - 1;
		int column = columnNow - 1;
		if (row >= 0 && column >= 0) {
			if (isBlankNoTop(row, column)) {
				fruitPath.add(points[row][column]);
				finalRow = row;
				finalColumn = column;
				fallDistance += 1;
				blank = true;
			}
		}
		return blank;
	}

	/**
	 * Diagonal step to (row + 1, column - 1), with the same rule as leftPath.
	 */
	private boolean rightPath(int rowNow, int columnNow) {
		boolean blank = false;
		int row = rowNow + 1;
		int column = columnNow - 1;
		if (row < ROWS && column >= 0) {
			if (isBlankNoTop(row, column)) {
				fruitPath.add(points[row][column]);
				finalRow = row;
				finalColumn = column;
				fallDistance += 1;
				blank = true;
			}
		}
		return blank;
	}

	/**
	 * With an empty path the fruit stays where it is. Otherwise the path runs from the sprite's
	 * current spot through each queued point.
	 */
	private void fallFruitByPath(final FruitSprite fruit, boolean isNewFruit) {
		if (fruitPath.size() == 0) {
			return;
		}
		final int row = fruit.getRow();
		final int column = fruit.getColumn();
		final PathModifier.Path path = new PathModifier.Path(fruitPath.size() + 1);
		path.to(fruit.getX(), fruit.getY());
		while (fruitPath.size() != 0) {
			Point point = fruitPath.remove();
			path.to(point.x, point.y);
		}
		fruit.clearEntityModifiers();
		fruit.setFruitState(FruitSprite.FRUIT_MOVING);
		// Duration is 0.08 s per unit, so a 3-unit path takes 0.24 s. The fruit is marked moving
		// until it lands, and logicCheckFall waits on that flag.
		fruit.registerEntityModifier(new PathModifier(0.08f * fallDistance, path, new IEntityModifier.IEntityModifierListener() {
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			    fruit.fallAnimated();
			}

			public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
			    fruit.setFruitState(FruitSprite.FRUIT_NORMAL);
			    fruit.fallDownAnimated();
			}
		}));
		// The model changes when the animation starts. The end cell, which is empty unless a new
		// fruit found no further path so that end and start coincide, trades code and sprite with
		// the start cell. Later fruits in the same pass see the new layout.
		int type = grids[finalRow][finalColumn];
		grids[finalRow][finalColumn] = grids[row][column];
		grids[row][column] = type;

		final FruitSprite tempFruit = fruitSprites[finalRow][finalColumn];
		fruitSprites[finalRow][finalColumn] = fruitSprites[row][column];
		if (fruitSprites[finalRow][finalColumn] != null) {
			fruitSprites[finalRow][finalColumn].setRowColumn(finalRow, finalColumn);
		}
		fruitSprites[row][column] = tempFruit;
		if (fruitSprites[row][column] != null) {
			fruitSprites[row][column].setRowColumn(row, column);
		}
	}

	/**
	 * True once no board sprite is marked as moving.
	 */
	private boolean isAllNormal() {
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < COLUMNS; column++) {
				if (fruitSprites[row][column] != null && fruitSprites[row][column].getFruitState() == FruitSprite.FRUIT_MOVING) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Finds every run of three or more on the settled board. A category is given only to the first
	 * cell of a long run: the cell in column 0 or row 0, or one whose previous neighbour is empty
	 * or of another type.
	 */
	private void getAllCanRemoveFruit() {
		fruitClears.clear();
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < COLUMNS; column++) {
				checkHorizontal(row, column);
				checkVertical(row, column);
				if (horiList.size() >= 3) {
					for (int i = 0; i < horiList.size(); i++) {
						FruitSprite fruit = horiList.get(i);
						fruitClears.put(getKey(fruit.getRow(), fruit.getColumn()), fruit);
					}
				}
				if (vertList.size() >= 3) {
					for (int i = 0; i < vertList.size(); i++) {
						FruitSprite fruit = vertList.get(i);
						fruitClears.put(getKey(fruit.getRow(), fruit.getColumn()), fruit);
					}
				}
				if (horiList.size() >= 3 && vertList.size() >= 3) {
					fruitSprites[row][column].setFruitCate(FruitSprite.FRUIT_CROSS);
				}else if (horiList.size() >= 5) {
					// Example: a horizontal five at columns 2 to 6 gives FRUIT_ALL to column 2,
					// whose left neighbour differs. Columns 3 to 6 have a same-type left neighbour
					// and get nothing.
					if(column == 0 || (column > 0 && (fruitSprites[row][column-1] == null || 
							(fruitSprites[row][column-1] != null && 
							fruitSprites[row][column-1].getType() != fruitSprites[row][column].getType())))){
						fruitSprites[row][column].setFruitCate(FruitSprite.FRUIT_ALL);
					}
				}else if(vertList.size() >= 5){
					if(row == 0 || (row > 0 && (fruitSprites[row-1][column] == null || 
							(fruitSprites[row-1][column] != null && 
							fruitSprites[row-1][column].getType() != fruitSprites[row][column].getType())))){
						fruitSprites[row][column].setFruitCate(FruitSprite.FRUIT_ALL);
					}
				}else if (horiList.size() >= 4) {
					if(column == 0 || (column > 0 && (fruitSprites[row][column-1] == null || 
							(fruitSprites[row][column-1] != null && 
							fruitSprites[row][column-1].getType() != fruitSprites[row][column].getType())))){
						fruitSprites[row][column].setFruitCate(FruitSprite.FRUIT_V);
					}
				}else if(vertList.size() >= 4){
					if(row == 0 || (row > 0 && (fruitSprites[row-1][column] == null || 
							(fruitSprites[row-1][column] != null && 
							fruitSprites[row-1][column].getType() != fruitSprites[row][column].getType())))){
						fruitSprites[row][column].setFruitCate(FruitSprite.FRUIT_H);
					}
				}
			}
		}
	} 

	/**
	 * True only when every slot's need reads exactly 0.
	 */
	private boolean winGame() {
		boolean won = true;
		for (int i = 0; i < targetNum; i++) {
			if (targetNeeds[i].getNumber() != 0) {
				won = false;
				break;
			}
		}
		return won;
	}
	
	/**
	 * Polls until every fall has finished, then waits 0.26 s more before looking for cascades.
	 */
	private void logicCheckFall(float secondsElapsed) {
		if (!isAllNormal()) {
			return;
		}
		waitCheckTime += secondsElapsed;
		if (waitCheckTime < waitCheckInterval) {
			return;
		}
		waitCheckTime = 0;		
		getAllCanRemoveFruit();
		// Cascades pass false, so multipliers from the triggering move carry on stacking.
		if (fruitClears.size() != 0) {
			fruitClearBombs(false);
		} else {
			if (winGame()){
				// A win with no moves left goes straight to the win screen. With moves left it
				// first plays the banner and then turns each move into a bonus clear.
				if(moveString.getNumber() == 0){
					gameState = 10;
				}else{
					// Already in bonus time: go on to the next bonus clear without replaying the
					// banner.
					if(lastGameState == 12){
						gameState = 12;
						return;
					}
					if (gameActivity.effectState) {
						gameActivity.winSound.play();
					}
					gameState = -1;
					
					// A wave runs from the last column toward column 0, 0.06 s per column; with 8
					// columns, column 0 starts at 0.42 s.
					for(int column = COLUMNS - 1 ; column >= 0; column--){
						for(int row = 0; row < ROWS; row++){						 
							if(fruitSprites[row][column] != null){
								fruitSprites[row][column].showAnimated((COLUMNS - column - 1) * 0.06f);
							}
						}
					}
					grayBg.clearEntityModifiers();
					grayBg.setAlpha(0);
					grayBg.setVisible(true);
					grayBg.registerEntityModifier(new AlphaModifier(0.8f, 0,0.6f));
					
					targetCompleteSprite.setVisible(true);
					targetCompleteSprite.clearEntityModifiers();
					float centerX = (FruitCrush.CAMERA_WIDTH - targetCompleteSprite.getWidthScaled()) / 2;
					targetCompleteSprite.registerEntityModifier(new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
						}

						public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
							grayBg.setVisible(false);
							targetCompleteSprite.setVisible(false);
							gameState = 12;
						}
					}, new MoveModifier(0.6f, FruitCrush.CAMERA_WIDTH, centerX, targetCompleteSprite.getY(), targetCompleteSprite.getY(), EaseStrongIn.getInstance()),
					new DelayModifier(0.5f), 
					new MoveModifier(0.6f, centerX, 0 - targetCompleteSprite.getWidthScaled(), targetCompleteSprite.getY(), targetCompleteSprite.getY(), EaseStrongIn.getInstance())));									
				}
			} else {		
				// Lose only when targets are unmet and no moves remain. Otherwise a stuck board is
				// shuffled through the banner, and a playable board returns to idle.
				if (moveString.getNumber() <= 0) {
					gameState = 11;
				} else if (!checkMove()) {
					gameState = -1;
					showNoMoveSprite();
				} else {
					gameState = 3;
				}
			}
		}
	}
	
	/**
	 * Spends one move and picks a random normal fruit; bubble-pinned fruits count too. A marker
	 * flies from (404,10) to it in 0.3 s, and on arrival bonus mode is marked and the clear runs.
	 * With 40 normal fruits and a draw of 17, the 17th in row-major order is chosen.
	 */
	private void logicBonusTime(){
		gameState = -1;
		moveString.setNumber(moveString.getNumber() - 1);
		int totalFruit = getFruitNum();
		int index = MathUtils.random(1, totalFruit);
		final FruitSprite fruit = getFruitByIndex(index);
		final SingleSprite bonusMultiple = gameActivity.getBonusMultiple();
		bonusMultiple.setPosition(404, 10);
		bonusMultiple.setInUse(true);
		gameScene.getChildByIndex(3).attachChild(bonusMultiple);
		PathModifier.Path path = new PathModifier.Path(2);
		path.to(bonusMultiple.getX(), bonusMultiple.getY());		
		path.to(points[fruit.getRow()][fruit.getColumn()].x + (56 - bonusMultiple.getWidthScaled()) / 2, 
				points[fruit.getRow()][fruit.getColumn()].y + (56 - bonusMultiple.getHeightScaled()) / 2);
		bonusMultiple.clearEntityModifiers();
		bonusMultiple.registerEntityModifier(new ParallelEntityModifier(new IEntityModifier.IEntityModifierListener(){
			public void onModifierStarted(final IModifier<IEntity> pModifier, IEntity pItem) {
			}

			public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
				lastGameState = 12;
				bonusFruit(fruit);
				removeSingleSprite(bonusMultiple);								
			}						
		}, new ScaleModifier(0.24f, 0.6f, 1f),
		new PathModifier(0.3f, path)));		
	}
	
	/**
	 * Draws 1, 2 or 3 with equal odds: 1 clears the fruit's row, 2 its column, 3 both. Bubble
	 * cells on those lines only lose their bubble, as in any clear.
	 */
	private void bonusFruit(FruitSprite fruit){		
		int type = MathUtils.random(1,3);
		int row;
		if(type == 1 || type == 3){
			final SingleSprite crossH = gameActivity.getCrossH();
			crossH.setPosition(offsetX + (COLUMNS * 58 - crossH.getWidthScaled()) / 2, 
					points[fruit.getRow()][0].y + (56 - crossH.getHeightScaled()) / 2);
			crossH.setInUse(true);
			gameScene.getChildByIndex(3).attachChild(crossH);
			crossH.clearEntityModifiers();
			crossH.setScale(0.4f, 0.3f);
			crossH.registerEntityModifier(new ScaleModifier(0.3f, 0.4f, 1.6f, 0.3f, 1.1f, 
					new IEntityModifier.IEntityModifierListener(){
				public void onModifierStarted(final IModifier<IEntity> pModifier, IEntity pItem) {
				}

				public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
					removeSingleSprite(crossH);
				}						
			}));
			for (int i = 0 ; i < COLUMNS; i++) {
				row = fruit.getRow();
				if (fruitSprites[row][i] != null && fruitSprites[row][i].getType() <= 6) {
					fruitClears.put(getKey(row, i), fruitSprites[row][i]);
				} 
			}
		}
		if(type == 2 || type == 3){
			final SingleSprite crossV = gameActivity.getCrossV();
			crossV.setPosition(points[0][fruit.getColumn()].x + (56 - crossV.getWidthScaled()) / 2, 
					offsetY + (ROWS * 58 - crossV.getHeightScaled()) / 2);
			crossV.setInUse(true);
			gameScene.getChildByIndex(3).attachChild(crossV);
			crossV.clearEntityModifiers();
			crossV.setScale(0.3f, 0.4f);
			crossV.registerEntityModifier(new ScaleModifier(0.3f, 0.3f, 1.1f, 0.4f, 1.6f, 
					new IEntityModifier.IEntityModifierListener(){
				public void onModifierStarted(final IModifier<IEntity> pModifier, IEntity pItem) {
				}

				public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
					removeSingleSprite(crossV);
				}						
			}));

			for (int i = 0 ; i < ROWS; i++) {
				int column = fruit.getColumn();
				if (fruitSprites[i][column] != null && fruitSprites[i][column].getType() <= 6) {
					fruitClears.put(getKey(i, column), fruitSprites[i][column]);
				} 
			}
		}
		fruitClearBombs(true);
		if(gameActivity.effectState){
			gameActivity.crossSound.pause();
		}
	}
	
	/**
	 * Counts normal fruits, bubble-pinned ones included; this is the range logicBonusTime draws
	 * from.
	 */
	private int getFruitNum(){
		int num = 0;
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < COLUMNS; column++) {
				if(fruitSprites[row][column] != null && fruitSprites[row][column].getType() <= 6){
					num++;
				}
			}
		}
		return num;
	}
	
	/**
	 * Returns the index-th normal fruit in row-major order, counting from 1. If index is larger
	 * than the count it returns the last one found, and null if there is none.
	 */
	private FruitSprite getFruitByIndex(int index){
		int num = 0;
		FruitSprite fruit = null;
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < COLUMNS; column++) {
				if(fruitSprites[row][column] != null && fruitSprites[row][column].getType() <= 6){
					num++;
					fruit = fruitSprites[row][column];
					if(num == index){
						return fruit;
					}
				}
			}
		}
		return fruit;
	}

	/**
	 * Shows the win scene, rates the level, saves progress and coins, and plays the stars one
	 * after another.
	 */
	private void logicShowWin() {
		gameState = -1;
		
		gameActivity.winSprite.setScale(0.4f);
		gameActivity.winSprite.clearEntityModifiers();
		gameActivity.winSprite.registerEntityModifier(new ScaleModifier(0.4f, 0.4f, 1.05f));
		gameScene.setChildScene(gameActivity.winScene);
		gameActivity.coinString.setNumber(coinString.getNumber());
		int star_num;
		// With thresholds 40, 70 and 100 and 75 fruits removed, the rating is 2 stars. At least 1
		// star is always given.
		if (starProgress >= threeStars[2]) {
			star_num = 3;
		} else if (starProgress >= threeStars[1]) {
			star_num = 2;
		} else {
			star_num = 1;
		}
		SharedPreferences sharedPre = gameActivity.getSharedPreferences("data", Context.MODE_APPEND);
		SharedPreferences.Editor edit = sharedPre.edit();
		// The unlocked level only rises: it defaults to 1, and finishing level 5 while 5 is stored
		// saves 6. Best stars per level are kept under "starnum" plus the level number.
		if (gameActivity.currLevel >= sharedPre.getInt("toplevel", 1)) {
			edit.putInt("toplevel", gameActivity.currLevel + 1);
		}
		int stars = sharedPre.getInt("starnum" + gameActivity.currLevel, 0);
		if (star_num > stars) {
			edit.putInt("starnum" + gameActivity.currLevel, star_num);
		}
		edit.putInt("coin", coinString.getNumber());
		edit.commit();
		showStar(star_num, 1);
		if (star_num >= 2){
			showStar(star_num, 2);
		}
		if (star_num >= 3) {
			showStar(star_num, 3);
		}
		if (MainActivity.musicState && MainActivity.backMusic != null) {
			MainActivity.backMusic.pause();
		}
	}
	
	/**
	 * Star 1, 2 or 3 starts after 0.2, 0.8 or 1.4 s and shrinks from scale 20 to 1 while fading in
	 * over 0.6 s. Its finish plays the star sound and effect.
	 */
	private void showStar(final int starNum, final int index){
		Sprite starSprite;
		MultiSprite starEffect;
		float delayTime;
		if(index == 1){
			starSprite = gameActivity.star1Sprite;
			starEffect = gameActivity.star1Effect;
			delayTime = 0.2f;
		}else if(index == 2){
			starSprite = gameActivity.star2Sprite;
			starEffect = gameActivity.star2Effect;
			delayTime = 0.8f;
		}else{
			starSprite = gameActivity.star3Sprite;
			starEffect = gameActivity.star3Effect;
			delayTime = 1.4f;
		}
		starSprite.clearEntityModifiers();
		starSprite.setVisible(true);
		starSprite.registerEntityModifier(new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				
			}

			public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
				// Stars are shown for indexes 1 to starNum, so only the final star's finish
				// reveals the menu, retry and next buttons.
				if(index == starNum){
					gameActivity.menuButton.setVisible(true);
					gameActivity.resetButton.setVisible(true);
					gameActivity.nextButton.setVisible(true);
					gameActivity.showIMAd();
				}
				if (gameActivity.effectState) {
					gameActivity.starOKSounds[index - 1].play();
				}
				starEffect.setVisible(true);
				starEffect.effectAnimated(50);
			}
		}, new DelayModifier(delayTime), new ParallelEntityModifier(new ScaleModifier(0.6f, 20, 1f), new AlphaModifier(0.6f, 0, 1))));		
	}

	/**
	 * Shows the lose scene and saves the current coin balance.
	 */
	private void logicShowLose() {
		gameState = -1;
		
		gameActivity.loseSprite.setScale(0.4f);
		gameActivity.loseSprite.clearEntityModifiers();
		gameActivity.loseSprite.registerEntityModifier(new ScaleModifier(0.4f, 0.4f, 1.05f));
		gameScene.setChildScene(gameActivity.loseScene);
		gameActivity.loseCoinString.setNumber(coinString.getNumber());
		SharedPreferences sharedPre = gameActivity.getSharedPreferences("data", Context.MODE_APPEND);
		SharedPreferences.Editor edit = sharedPre.edit();
		edit.putInt("coin", coinString.getNumber());
		edit.commit();
		if (gameActivity.effectState) {
			gameActivity.loseSound.play();
		}
		if (MainActivity.musicState && MainActivity.backMusic != null) {
			MainActivity.backMusic.pause();
		}		
		gameActivity.showIMAd();
	}

	/**
	 * Shuffles only free normal fruits: specials, holes, empty cells and bubble-pinned fruits stay
	 * in place, and the same cells hold the same set of fruits. Each fruit glides to its new cell
	 * over 1 s.
	 */
	private void logicRearrange() {
		gameState = -1;
		fruitArranges.clear();
		gridArranges.clear();
		int row, column;
		for (row = 0; row < ROWS; row++) {
			for (column = 0; column < COLUMNS; column++) {
				if (fruitSprites[row][column] == null || fruitSprites[row][column].getType() > 6 || bubbleSprites[row][column] != null) continue;
				fruitArranges.add(fruitSprites[row][column]);
				gridArranges.add(grids[row][column]);
			}
		}
		// Each cell takes a random remaining index from both lists, so every sprite keeps its own
		// code.
		for (row = 0; row < ROWS; row++) {
			for (column = 0; column < COLUMNS; column++) {
				if (fruitSprites[row][column] == null || fruitSprites[row][column].getType() > 6 || bubbleSprites[row][column] != null) continue;
				int index = MathUtils.random(0, fruitArranges.size() - 1);
				fruitSprites[row][column] = fruitArranges.remove(index);
				grids[row][column] = gridArranges.remove(index);
				fruitSprites[row][column].setRowColumn(row, column);
				fruitSprites[row][column].clearEntityModifiers();
				fruitSprites[row][column].registerEntityModifier(new MoveModifier(1f, fruitSprites[row][column].getX(), points[row][column].x, fruitSprites[row][column].getY(), points[row][column].y));
			}
		}
		// After 1 s the timer removes itself and sets state 9. logicCheckFall then clears any runs
		// the shuffle made, or shuffles again if the board is still stuck.
		gameScene.registerUpdateHandler(new TimerHandler(1f, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				gameScene.unregisterUpdateHandler(pTimerHandler);
				gameState = 9;
			}
		}));	
		if(gameActivity.effectState){
			gameActivity.shuffleSound.play();
		}
	}

	/**
	 * Handles a tap on a board cell given by the caller. Empty cells and specials are ignored.
	 */
	public void touchDownRowColumn(int row, int column) {
		if (fruitSprites[row][column] == null || fruitSprites[row][column].getType() > 6) return;
		// An armed combo skips the bubble check, so combos can target pinned fruits.
		if (comboSprite != null) {
			comboFruit(fruitSprites[row][column]);
		} else {
			if (bubbleSprites[row][column] != null) return;
			if (firstFruit == null) {
				firstFruit = fruitSprites[row][column];
				selectedSprite.setVisible(true);
				selectedSprite.setScale(1f);
				selectedSprite.setPosition(firstFruit.getX() + (firstFruit.getWidthScaled() - selectedSprite.getWidthScaled()) / 2, firstFruit.getY()
						+ (firstFruit.getHeightScaled() - selectedSprite.getHeightScaled()) / 2);
				firstFruit.touchAnimated();
			} else {
				secondFruit = fruitSprites[row][column];
				int firstRow = firstFruit.getRow();
				int firstCol = firstFruit.getColumn();
				int secondRow = secondFruit.getRow();
				int secondCol = secondFruit.getColumn();
				selectedSprite.setVisible(false);
				// Only orthogonal neighbours swap; for example (2,3) with (2,4), or (2,3) with
				// (3,3).
				if ((firstRow == secondRow) && (firstCol == secondCol + 1 || firstCol == secondCol - 1)) {
					gameState = 5;
				} else if (firstCol == secondCol && (firstRow == secondRow + 1 || firstRow == secondRow - 1)) {
					gameState = 5;
				} else {
					// A tap that is not adjacent, including one on the selected fruit itself,
					// restores the old fruit's tile and selects the tapped fruit.
					firstFruit.setCurrentTileIndex(firstFruit.getType() - 1);
					firstFruit = fruitSprites[row][column];
					selectedSprite.setVisible(true);
					selectedSprite.setScale(1f);
					selectedSprite.setPosition(firstFruit.getX() + (firstFruit.getWidthScaled() - selectedSprite.getWidthScaled()) / 2, firstFruit.getY()
							+ (firstFruit.getHeightScaled() - selectedSprite.getHeightScaled()) / 2);
					secondFruit = null;
					firstFruit.touchAnimated();
				}
			}
		}
	}

	/**
	 * Builds fruitClears for the armed combo type, runs the clear, pays the cost and disarms the
	 * button.
	 */
	private void comboFruit(FruitSprite fruit) {
		gameState = -1;
		int i, j, row, column;
		// Type 0 clears only the tapped cell; on a bubble cell that pops the bubble. Type 3
		// gathers every fruit whose type equals the tapped one.
		if (comboSprite.getType() == 0) {
			fruitClears.put(getKey(fruit.getRow(), fruit.getColumn()), fruit);
		} else if (comboSprite.getType() == 1) {
			for (i = 0 ; i < ROWS; i++) {
				column = fruit.getColumn();
				if (fruitSprites[i][column] != null && fruitSprites[i][column].getType() <= 6) {
					fruitClears.put(getKey(i, column), fruitSprites[i][column]);
				} 
			}
			comboV(fruit);
			if(gameActivity.effectState){
				gameActivity.crossSound.pause();
			}
		} else if (comboSprite.getType() == 3) {
			for (i = 0; i < ROWS; i++) {
				for (j = 0; j < COLUMNS; j++) {
					if (fruitSprites[i][j] != null && fruitSprites[i][j].getType() == fruit.getType()) {
						fruitClears.put(getKey(i, j), fruitSprites[i][j]);
					}
				}
			}
			if(gameActivity.effectState){
				gameActivity.crossSound.pause();
			}
		} else {
			for (column = 0 ; column < COLUMNS; column++) {
				row = fruit.getRow();
				if (fruitSprites[row][column] != null && fruitSprites[row][column].getType() <= 6) {
					fruitClears.put(getKey(row, column), fruitSprites[row][column]);
				} 
			}
			for (row = 0 ; row < ROWS; row++) {
				column = fruit.getColumn();
				if (fruitSprites[row][column] != null && fruitSprites[row][column].getType() <= 6) {
					fruitClears.put(getKey(row, column), fruitSprites[row][column]);
				} 
			}
			comboH(fruit);
			comboV(fruit);
		}	
		fruitClearBombs(true);
		// The cost is taken after the clear starts. Affordability was checked when the button was
		// armed.
		coinString.setNumber(coinString.getNumber() - comboSprite.getCoinNeed());
		comboSprite.stopAnimated();
		comboSprite = null;
	}
	
	/**
	 * Creates the row beam on the update thread and releases it after its 0.3 s grow.
	 */
	private void comboH(final FruitSprite fruit){
		gameActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				final SingleSprite crossH = gameActivity.getCrossH();
				crossH.setPosition(offsetX + (COLUMNS * 58 - crossH.getWidthScaled()) / 2, 
						points[fruit.getRow()][0].y + (56 - crossH.getHeightScaled()) / 2);
				crossH.setInUse(true);
				gameScene.getChildByIndex(3).attachChild(crossH);
				crossH.clearEntityModifiers();
				crossH.setScale(0.4f, 0.3f);
				crossH.registerEntityModifier(new ScaleModifier(0.3f, 0.4f, 1.6f, 0.3f, 1.1f, 
						new IEntityModifier.IEntityModifierListener(){
					public void onModifierStarted(final IModifier<IEntity> pModifier, IEntity pItem) {
					}

					public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
						removeSingleSprite(crossH);
					}						
				}));
			}
			
		});
	}
	
	/**
	 * Column counterpart of comboH.
	 */
	private void comboV(final FruitSprite fruit){
		gameActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
		 		final SingleSprite crossV = gameActivity.getCrossV();
				crossV.setPosition(points[0][fruit.getColumn()].x + (56 - crossV.getWidthScaled()) / 2, 
						offsetY + (ROWS * 58 - crossV.getHeightScaled()) / 2);
				crossV.setInUse(true);
				gameScene.getChildByIndex(3).attachChild(crossV);
				crossV.clearEntityModifiers();
				crossV.setScale(0.3f, 0.4f);
				crossV.registerEntityModifier(new ScaleModifier(0.3f, 0.3f, 1.1f, 0.4f, 1.6f, 
						new IEntityModifier.IEntityModifierListener(){
					public void onModifierStarted(final IModifier<IEntity> pModifier, IEntity pItem) {
					}

					public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
						removeSingleSprite(crossV);
					}						
				}));
			}
			
		});
	}		
	
	/**
	 * Blocks input with state -1 while the banner enters in 0.6 s, holds 0.6 s and exits in 0.6 s.
	 * The game then returns to idle.
	 */
	private void showCoinNotEnough() {
		gameState = -1;		
		
		grayBg.clearEntityModifiers();
		grayBg.setAlpha(0);
		grayBg.setVisible(true);
		grayBg.registerEntityModifier(new AlphaModifier(0.8f, 0,0.6f));
		
		notEnoughSprite.setVisible(true);
		notEnoughSprite.clearEntityModifiers();
		float centerX = (FruitCrush.CAMERA_WIDTH - notEnoughSprite.getWidthScaled()) / 2;
		notEnoughSprite.registerEntityModifier(new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			public void onModifierFinished(final IModifier<IEntity> pModifier, IEntity pItem) {
				grayBg.setVisible(false);
				notEnoughSprite.setVisible(false);
				gameState = 3;
			}
		}, new MoveModifier(0.6f, FruitCrush.CAMERA_WIDTH, centerX, notEnoughSprite.getY(), notEnoughSprite.getY(), EaseStrongIn.getInstance()),
		new DelayModifier(0.6f), 
		new MoveModifier(0.6f, centerX, 0 - notEnoughSprite.getWidthScaled(), notEnoughSprite.getY(), notEnoughSprite.getY(), EaseStrongIn.getInstance())));									
	}	

	/**
	 * Turns a drag that starts on the selected fruit into a swap with the neighbour in the drag
	 * direction.
	 */
	public void touchMoveXY(float x, float y) {
		if (firstFruit != null && firstFruit.contains(downX, downY)) {
			int dx = (int) Math.abs(x - downX);
			int dy = (int) Math.abs(y - downY);
			// A 10 px dead zone on both axes keeps small jitters from counting as drags.
			if (dx <= 10 && dy <= 10) {
				return;
			}
			int row = firstFruit.getRow();
			int column = firstFruit.getColumn();
			// The larger axis wins, and a tie counts as vertical. For example, dx 25 and dy 8 with
			// x below downX picks the neighbour at column - 1. A neighbour that is empty, pinned,
			// a hole or special starts no swap.
			if (dx > dy) {
				if (x < downX) { 
					if (column > 0 && grids[row][column - 1] > 0 && bubbleSprites[row][column - 1] == null) {
						secondFruit = fruitSprites[row][column - 1];
						if(secondFruit.getType() > 6) return;
						selectedSprite.setVisible(false);
						gameState = 5;
					}
				} else { 
					if (column < COLUMNS - 1 && grids[row][column + 1] > 0 && bubbleSprites[row][column + 1] == null) {
						secondFruit = fruitSprites[row][column + 1];
						if(secondFruit.getType() > 6) return;
						selectedSprite.setVisible(false);
						gameState = 5;
					}
				}
			} else {
				if (y < downY) {
					if (row > 0 && grids[row - 1][column] > 0 && bubbleSprites[row - 1][column] == null) {
						secondFruit = fruitSprites[row - 1][column];
						if(secondFruit.getType() > 6) return;
						selectedSprite.setVisible(false);
						gameState = 5;
					}
				} else {
					if (row < ROWS - 1 && grids[row + 1][column] > 0 && bubbleSprites[row + 1][column] == null) {
						secondFruit = fruitSprites[row + 1][column];
						if(secondFruit.getType() > 6) return;
						selectedSprite.setVisible(false);
						gameState = 5;
					}					
				}
			}
		}
	}
	
	/**
	 * Clears the pause scene, resumes music if it is enabled, unpauses and reloads the ad.
	 */
	public void resumeGame(){
		gameScene.clearChildScene();
		if (MainActivity.musicState && MainActivity.backMusic != null) {
			MainActivity.backMusic.play();
		}		
		gamePaused = false;
		
		gameActivity.loadAd();
	}	
	
	/**
	 * Releases the current level's fruits and bubbles using the old ROWS and COLUMNS, then loads
	 * gameActivity.currLevel. HUD and target objects are reused.
	 */
	public void gotoLevel(){
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < COLUMNS; column++) {
				backBlocks[row][column].setVisible(false);
				if (fruitSprites[row][column] != null) {
					fruitSprites[row][column].detachSelf();
					fruitSprites[row][column].setInUse(false);
					fruitSprites[row][column] = null;
				}
				if (bubbleSprites[row][column] != null) {
					bubbleSprites[row][column].detachSelf();
					bubbleSprites[row][column].setInUse(false);
					bubbleSprites[row][column] = null;
				}								
			}
		}
		
		// Order matters: the sprites must be released before initLevel rebuilds the board, and
		// state 1 then replays the intro for the new level.
		initLevel();
		gameScene.clearChildScene();

		gameState = 1;
				
		if (MainActivity.musicState && MainActivity.backMusic != null && !MainActivity.backMusic.isPlaying()) {
			MainActivity.backMusic.play();
		}		
	}
}
