/*
 * Runs one level of a tile-matching game as an AndEngine activity: it loads sounds, packs all
 * textures into one atlas, reads level XML, and builds the scene that a Game object drives each
 * frame. Game calls back in here to read the current level's grid, targets and bubbles after
 * loadLevel has filled the parsed fields, and to borrow pooled sprites. Touches on the board are
 * turned into grid cells and passed to Game. The win, lose and pause panels are MenuScenes built
 * once and shown as child scenes. A Handler on the main thread shows or loads an interstitial ad
 * on request.
 */
package com.melravan.fruitcrush;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melravan.fruitcrush.util.FruitSprite;
import com.melravan.fruitcrush.util.MultiSprite;
import com.melravan.fruitcrush.util.SingleSprite;
import com.ralvator.util.ShakeCamera;
import com.ralvator.util.TextSpriteVShow;

import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.menu.MenuScene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.LayoutGameActivity;
import org.andengine.util.SAXUtils;
import org.andengine.util.level.IEntityLoader;
import org.andengine.util.level.LevelLoader;
import org.xml.sax.Attributes;

public class FruitCrush extends LayoutGameActivity implements IOnSceneTouchListener{

	/**
	 * Camera created in onCreateEngineOptions and shared by the engine and all three overlay
	 * MenuScenes.
	 */
	public ShakeCamera mCamera;
	/**
	 * Static and overwritten in onCreateEngineOptions with MainActivity's dimensions swapped, so
	 * these initial values hold only until the engine is configured.
	 */
	public static int CAMERA_WIDTH = 480;
	public  static int CAMERA_HEIGHT = 720;
		
	/**
	 * Read from the "data" preferences in loadSounds; the button handlers below check
	 * MainActivity's flags rather than these.
	 */
	public boolean musicState;
	public boolean effectState;
	public Sound itemSound,buttonDisSound;
	public Sprite star1Sprite,star2Sprite,star3Sprite,winSprite,loseSprite;
	public MultiSprite star1Effect,star2Effect,star3Effect;
	public AnimatedSprite resetButton,menuButton,nextButton;
	public MenuScene winScene,loseScene,pauseScene;
	public Sound[] fruitSounds,starOKSounds;
	public Sound bubbleSound,crossSound,loseSound,winSound,shuffleSound,swapBackSound,swapSound;
	public Game game;
	
	private BuildableBitmapTextureAtlas mBuildableTexture;
	/**
	 * Object pools: each list only grows, and an entry is handed out again once its isInUse flag
	 * is false.
	 */
	private ArrayList<FruitSprite> fruits;
	private ArrayList<SingleSprite> crossHs,crossVs,bonusMultiples,bubbles;
	public TiledTextureRegion fruitRegion,effectRegion,
	resumeRegion,menuRegion,resetRegion,nextRegion,coinRegion,
	multipleRegion,pauseRegion;
	public TiledTextureRegion[] fontRegions;
	public TextureRegion[] comboRegions,backRegions,starRegions;
	public TextureRegion selectedRegion,bonusMultipleRegion,crossHRegion,crossVRegion,bubbleRegion,
	loseBgRegion,winBgRegion,pauseBgRegion,
	bgRegion,topRegion,downRegion,bottomRegion,tipRegion,
	targetOkRegion,goalRegion,goalCompleteRegion,smallStarRegion;
	public TextureRegion progressRegion,progressBgRegion,OkCellRegion,noMovesRegion,notEnoughRegion;
	public TextSpriteVShow coinString,loseCoinString;
	/**
	 * Level being played, first from the launching intent and then advanced by the next button.
	 */
	public int currLevel;
	private LevelLoader levelLoader;
	/**
	 * Grid sizes copied from the r and c attributes of the level's Label element.
	 */
	private int levelRow,levelColumn;
	/**
	 * Raw strings from the Label element: dataArray holds space-separated cell codes and
	 * bubbleString holds comma-separated 1-based "row column" pairs.
	 */
	private String dataArray,targetArray,bubbleString;
	private int maxFruit,moveNum;
	/**
	 * Fixed 8x8 buffers refilled and returned by getLevel and getBubbleArray, so a level larger
	 * than 8 in either direction cannot be stored.
	 */
	private int[][] levelArray,bubbleArray;
	private AdView adView;
	private InterstitialAd interstitial;
	private AdRequest interAdRequest;
	/**
	 * Created on the thread that constructs the activity, so ad calls run there whatever thread
	 * posts the message; what 0 shows a loaded interstitial and any other value starts loading
	 * one.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				// Showing is skipped when nothing has loaded yet; loadAd must have run first for
				// showIMAd to display anything.
				if(interstitial.isLoaded()){
					interstitial.show();
				}
			}
			else {
				interstitial.loadAd(interAdRequest);
			}
		}
		
	};
	
	@Override
	public void onPopulateScene(Scene pScene, OnPopulateSceneCallback pOnPopulateSceneCallback)
			throws Exception {
		// Nothing is attached here; the scene is filled in onCreateScene, and the engine waits for
		// this callback before moving on.
		pOnPopulateSceneCallback.onPopulateSceneFinished();
	}

	@Override
	public EngineOptions onCreateEngineOptions() {
		// Width and height are taken crosswise from MainActivity; since both statics are
		// reassigned here, everything built later reads the swapped values.
		CAMERA_WIDTH = MainActivity.CAMERA_HEIGHT;
		CAMERA_HEIGHT = MainActivity.CAMERA_WIDTH;
		mCamera = new ShakeCamera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		// A wide z range lets entities with nonzero z stay inside the clipping planes.
		mCamera.setZClippingPlanes(-100, 100);
		EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.PORTRAIT_FIXED,
				new FillResolutionPolicy(), mCamera);
		engineOptions.getAudioOptions().setNeedsSound(true).setNeedsMusic(true);
		return engineOptions;
	}

	@Override
	public void onCreateResources(OnCreateResourcesCallback pOnCreateResourcesCallback)
			throws Exception {
		// The buffers and pools exist before anything can ask for them, and textures load before
		// the scene is created because every sprite below needs its region.
		levelArray = new int[8][8];
		bubbleArray = new int[8][8];
		fruits = new ArrayList<FruitSprite>();
		crossHs = new ArrayList<SingleSprite>();
		crossVs = new ArrayList<SingleSprite>();
		bonusMultiples = new ArrayList<SingleSprite>();
		bubbles = new ArrayList<SingleSprite>();
		loadTextures();
		loadSounds();
		loadLevels();
		pOnCreateResourcesCallback.onCreateResourcesFinished();
	}

	private void loadSounds(){
		// Both flags default to true when no preference has been saved.
		SharedPreferences sharedPre = getSharedPreferences("data", MODE_APPEND);
		effectState = sharedPre.getBoolean("effect", true);
		musicState = sharedPre.getBoolean("music", true);
		try {
			
			// All assets below are read from the audio/ folder; file names are built from the loop
			// index, for example fruit0.ogg to fruit5.ogg.
			SoundFactory.setAssetBasePath("audio/");
			fruitSounds = new Sound[6];
			for(int i=0;i<fruitSounds.length;i++){
				fruitSounds[i] = SoundFactory.createSoundFromAsset(getSoundManager(), this, "fruit"+i+".ogg");
			}
			buttonDisSound = SoundFactory.createSoundFromAsset(getSoundManager(), this, "buttoninvalid.ogg");
			itemSound = SoundFactory.createSoundFromAsset(getSoundManager(), this, "item.ogg");
			starOKSounds = new Sound[3];
			for(int i=0;i<starOKSounds.length;i++){
				starOKSounds[i] = SoundFactory.createSoundFromAsset(getSoundManager(), this, "star"+i+".ogg");
			}
			crossSound = SoundFactory.createSoundFromAsset(getSoundManager(), this, "cross.ogg");
			loseSound = SoundFactory.createSoundFromAsset(getSoundManager(), this, "lose.ogg");
			winSound = SoundFactory.createSoundFromAsset(getSoundManager(), this, "win.ogg");
			shuffleSound = SoundFactory.createSoundFromAsset(getSoundManager(), this, "shuffle.ogg");
			bubbleSound = SoundFactory.createSoundFromAsset(getSoundManager(), this, "bubbleblast.ogg");
			swapBackSound = SoundFactory.createSoundFromAsset(getSoundManager(), this, "swapback.ogg");
			swapSound = SoundFactory.createSoundFromAsset(getSoundManager(), this, "swap.ogg");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void loadTextures() {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		// A single 2048x2048 atlas holds every region; adding images beyond that size makes the
		// build below fail.
		mBuildableTexture = new BuildableBitmapTextureAtlas(mEngine.getTextureManager(), 2048,2048, TextureOptions.BILINEAR);

		bgRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "bg.plist");
		topRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "top.plist");
		downRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "down.plist");
		bottomRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "bottom.plist");
		backRegions = new TextureRegion[2];
		for(int i=0;i<backRegions.length;i++){
			backRegions[i] = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "back"+i+".plist");
		}
		// Tiled regions are split by the given column and row counts, here 6 by 3, giving 18
		// tiles.
		fruitRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "fruit.plist",6,3);
		selectedRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "selected.plist");
		fontRegions = new TiledTextureRegion[4];
		for(int i=0;i<fontRegions.length;i++){
			fontRegions[i] = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, 
					this, "font"+i+".plist",1,10);
		}
		targetOkRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "targetok.plist");
		OkCellRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "okcell.plist");
		// Buttons created from the 1x2 and 2x1 regions below have two frames, which the press
		// animation switches between.
		multipleRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "multiple.plist",10,2);
		crossHRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "crossh.plist");
		crossVRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "crossv.plist");
		bonusMultipleRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "bonusmultiple.plist");
		tipRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "tip.plist");
		goalRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "goal.plist");
		goalCompleteRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "goalcomplete.plist");
		coinRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "coin.plist",8,6);
		smallStarRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "smallstar.plist");
		progressRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, 
				this, "progress.plist");
		progressBgRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, 
				this, "progressbg.plist");
		noMovesRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, 
				this, "nomove.plist");
		
		comboRegions = new TextureRegion[4];
		for(int i=0;i<comboRegions.length;i++){
			comboRegions[i] = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, 
					this, "combo"+i+".plist");
		}
		
		notEnoughRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, 
				this, "notenough.plist");
		effectRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, 
				this, "effect.plist",5,4);
		
		bubbleRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "bubble.plist");
		pauseBgRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "pausebg.plist");
		resumeRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, 
				this, "resume.plist",2,1);
		menuRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, 
				this, "menu.plist",1,2);
		resetRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, 
				this, "reset.plist",1,2);
		pauseRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "pause.plist",1,2);
				
		winBgRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "winbg.plist");
		nextRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, 
				this, "next.plist",1,2);
		starRegions = new TextureRegion[3];
		for(int i=0;i<starRegions.length;i++){
			starRegions[i] = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, 
					this, "star"+i+".plist");
		}
		loseBgRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "losebg.plist");
		// Regions have no position in the atlas until build packs them; if packing fails the
		// exception is only printed and load still runs.
		try {
			mBuildableTexture.build(new BlackPawnTextureAtlasBuilder<>(
					0, 1, 1));
		} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			e.printStackTrace();
		}
		mBuildableTexture.load();	
	}
	
	private void loadLevels(){
		// Falls back to level 1 when the intent carries no "level" extra.
		currLevel = getIntent().getIntExtra("level", 1);
		levelLoader = new LevelLoader();
		levelLoader.setAssetBasePath("level/");
		// Returning null means nothing is attached to any scene; the loaders only copy attributes
		// into fields for the getters below.
		levelLoader.registerEntityLoader("level", new IEntityLoader(){

			@Override
			public IEntity onLoadEntity(String pEntityName, Attributes pAttributes) {
				return null;
			}
			
		});
		levelLoader.registerEntityLoader("Label", new IEntityLoader(){

			@Override
			public IEntity onLoadEntity(String pEntityName, Attributes pAttributes) {
				// Missing attributes fall back to "" or 0, and fields keep their previous values
				// if a file has no Label element.
				dataArray =  SAXUtils.getAttribute(pAttributes, "data", "");
				targetArray =  SAXUtils.getAttribute(pAttributes, "target", "");
				levelRow =  SAXUtils.getIntAttribute(pAttributes, "r", 0);
				levelColumn =  SAXUtils.getIntAttribute(pAttributes, "c", 0);
				maxFruit =  SAXUtils.getIntAttribute(pAttributes, "top", 0);
				moveNum =  SAXUtils.getIntAttribute(pAttributes, "m", 0);
				// Bubbles are only read for levels past 131
				if(currLevel > 131){
					bubbleString =  SAXUtils.getAttribute(pAttributes, "bubble", "");
				}
				else {
					bubbleString = "";
				}
				return null;
			}
			
		});
	}
	
	/**
	 * Parses level/levels<n>.odx, which runs the Label loader and refreshes every level field;
	 * call it before the getters below.
	 */
	public void loadLevel(int level){
		try {
			levelLoader.loadLevelFromAsset(getAssets(), "levels" + level + ".odx");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @return Row size
	 */
	public int getLevelRow(){
		return levelColumn;
	}
	
	/**
	 * 
	 * @return Column size
	 */
	public int getLevelColumn(){
		return levelRow;
	}
	
	/**
	 * 
	 * @return Maximum types of crushes in a level
	 */
	public int getFruitMax(){
		return maxFruit;
	}
	
	/**
	 * 
	 * @return Move number
	 */
	public int getMoveNum(){
		return moveNum;
	}
	
	/**
	 * 
	 * @return Target crushes
	 */
	public String getTargetArray(){
		return targetArray;
	}
	
	/**
	 * Clears the buffer, then marks each listed cell with 1 after converting to 0-based indices
	 * and rotating. With COLUMNS 8, "1 2" gives row 0 and column 1 and sets bubbleArray[1][7].
	 * Needs game set by onCreateScene and bubbleString set by loadLevel, and returns the same
	 * shared array each call.
	 */
	public int[][] getBubbleArray(){
		for(int i=0;i<bubbleArray.length;i++){
			for(int j=0;j<bubbleArray[i].length;j++){
				bubbleArray[i][j] = 0;
			}
		}
		// An empty string, which is what levels up to 131 get, leaves every cell at 0.
		if(!bubbleString.equals("")){
			String[] arrayRCS = bubbleString.split(",");
			for(int i=0;i<arrayRCS.length;i++){
				String[] rcS = arrayRCS[i].split(" ");
				int row = Integer.parseInt(rcS[0])-1;
				int column = Integer.parseInt(rcS[1])-1;
				this.bubbleArray[column][game.COLUMNS-row-1] = 1;
			}
		}
		return bubbleArray;
	}
	
	/**
	 * Reads dataArray column-major and rotated: cell [i][j] comes from index (COLUMNS-j-1)*ROWS+i,
	 * so with ROWS and COLUMNS 8 cell [0][0] reads entry 56. The shared levelArray is overwritten
	 * and returned each time, so a caller that keeps it must copy it first.
	 */
	public int[][] getLevel(int level){
		String[] arrayRCS = this.dataArray.split(" ");
		for(int i=0;i<game.ROWS;i++){
			for(int j=0;j<game.COLUMNS;j++){
				levelArray[i][j] = Integer.parseInt(arrayRCS[(game.COLUMNS-j-1)*game.ROWS + i]);
				// Code 0 becomes -1 and any other code n becomes n-1, so "3" is stored as 2.
				levelArray[i][j] = (levelArray[i][j] == 0) ? -1 : (levelArray[i][j]-1);
			}
		}
		return levelArray;
	}
	
	@Override
	public void onCreateScene(OnCreateSceneCallback pOnCreateSceneCallback) throws Exception {
		Scene scene = new Scene();
		// The overlay scenes are built before Game is constructed, while Game receives this
		// activity and can reach them through its public fields.
		initWinScene();
		initLoseScene();
		initPauseScene();
		game = new Game(scene,this);
		game.init();
		// Game logic advances once per engine frame, with the elapsed seconds passed on.
		scene.registerUpdateHandler(new IUpdateHandler() {
			
			@Override
			public void reset() {
			}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				game.update(pSecondsElapsed);
			}
		});
		scene.setOnSceneTouchListener(this);
		// Once a touch area receives ACTION_DOWN, the later events of that gesture stay bound to
		// it.
		scene.setTouchAreaBindingOnActionDownEnabled(true);	
		pOnCreateSceneCallback.onCreateSceneFinished(scene);
	}
	
	private void initWinScene() {
		winScene = new MenuScene(mCamera);
		winScene.setBackgroundEnabled(false);
		// Full-screen black rectangle at 60% alpha that dims the board behind the panel.
		Rectangle grayBg = new Rectangle(0, 0, CAMERA_WIDTH,CAMERA_HEIGHT,getVertexBufferObjectManager());
		grayBg.setPosition(0, 0);
		winScene.attachChild(grayBg);
		grayBg.setColor(0,0,0);
		grayBg.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		grayBg.setAlpha(0.6f);
		winSprite = new Sprite( 0,0, winBgRegion,getVertexBufferObjectManager());
		// The panel is centred in a 464-pixel band starting 120 pixels down, moved 27 more on
		// 854-pixel-high screens; a 400-pixel panel lands at y 152, or 179 there.
		winSprite.setPosition(10+(CAMERA_WIDTH-winSprite.getWidthScaled())/2,
				(CAMERA_HEIGHT==854 ? 27:0)+120+(464-winSprite.getHeightScaled())/2);
		winScene.attachChild(winSprite);
		
		// Each star and effect uses its own deepCopy of the region so each sprite keeps its own
		// tile state.
		star1Effect = new MultiSprite(0, 0, effectRegion.deepCopy(), getVertexBufferObjectManager());
		winSprite.attachChild(star1Effect);
		star1Effect.setPosition(96, -8);
		star1Effect.setScale(2.0f);
		star1Sprite = new Sprite(0, 0, starRegions[0].deepCopy(), getVertexBufferObjectManager());
		winSprite.attachChild(star1Sprite);
		star1Sprite.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		star1Sprite.setPosition(160, 56);
		
		star2Effect = new MultiSprite(0, 0, effectRegion.deepCopy(), getVertexBufferObjectManager());
		winSprite.attachChild(star2Effect);
		star2Effect.setPosition(110, 76);
		star2Effect.setScale(2.0f);
		star2Sprite = new Sprite(0, 0, starRegions[1].deepCopy(), getVertexBufferObjectManager());
		winSprite.attachChild(star2Sprite);
		star2Sprite.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		star2Sprite.setPosition(175, 140);
		
		star3Effect = new MultiSprite(0, 0, effectRegion.deepCopy(), getVertexBufferObjectManager());
		winSprite.attachChild(star3Effect);
		star3Effect.setPosition(96, 166);
		star3Effect.setScale(2.0f);
		star3Sprite = new Sprite(0, 0, starRegions[2].deepCopy(), getVertexBufferObjectManager());
		winSprite.attachChild(star3Sprite);
		star3Sprite.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		star3Sprite.setPosition(162, 235);
		
		// Button positions are relative to winSprite, and registering each one with winScene is
		// what makes its onAreaTouched fire.
		resetButton = initResetButton();
		resetButton.setPosition(10-resetButton.getWidthScaled()/2,50);
		winSprite.attachChild(resetButton);
		winScene.registerTouchArea(resetButton);
		
		menuButton = initBackMenuButton(menuRegion);
		menuButton.setPosition(resetButton.getX(), 150);
		winSprite.attachChild(menuButton);
		winScene.registerTouchArea(menuButton);
		
		nextButton = initNextButton();
		nextButton.setPosition(resetButton.getX(), 250);
		winSprite.attachChild(nextButton);
		winScene.registerTouchArea(nextButton);
		coinString = new TextSpriteVShow(6, 24, 120, true,fontRegions[2], winScene, this);
		coinString.attach(winSprite);
		coinString.setPosition(90, 136);
	}
	
	private void initLoseScene() {
		loseScene = new MenuScene(mCamera);
		loseScene.setBackgroundEnabled(false);
		Rectangle grayBg = new Rectangle(0, 0, CAMERA_WIDTH,CAMERA_HEIGHT,getVertexBufferObjectManager());
		grayBg.setPosition(0, 0);
		loseScene.attachChild(grayBg);
		grayBg.setColor(0,0,0);
		grayBg.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		grayBg.setAlpha(0.6f);
		loseSprite = new Sprite(0,0, loseBgRegion,getVertexBufferObjectManager());
		loseSprite.setPosition(10+(CAMERA_WIDTH-winSprite.getWidthScaled())/2,
				(CAMERA_HEIGHT==854 ? 27:0)+120+(464-loseSprite.getHeightScaled())/2);
		loseScene.attachChild(loseSprite);
		
		// Separate button instances are needed because an entity can have only one parent, so the
		// win panel's buttons cannot be reused here.
		AnimatedSprite resetButton = initResetButton();
		resetButton.setPosition(10-resetButton.getWidthScaled()/2,200);
		loseSprite.attachChild(resetButton);
		loseScene.registerTouchArea(resetButton);
		
		AnimatedSprite menuButton = initBackMenuButton(menuRegion);
		menuButton.setPosition(resetButton.getX(), 100);
		loseSprite.attachChild(menuButton);
		loseScene.registerTouchArea(menuButton);
		loseCoinString = new TextSpriteVShow(6, 24, 120, true,fontRegions[2], loseScene, this);
		loseCoinString.attach(loseSprite);
		loseCoinString.setPosition(90, 136);
	}
	
	private void initPauseScene(){
		pauseScene = new MenuScene(mCamera);
		pauseScene.setBackgroundEnabled(false);
		Rectangle grayBg = new Rectangle(0, 0, CAMERA_WIDTH,CAMERA_HEIGHT,getVertexBufferObjectManager());
		grayBg.setPosition(0, 0);
		pauseScene.attachChild(grayBg);
		grayBg.setColor(0,0,0);
		grayBg.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		grayBg.setAlpha(0.6f);
		
		Sprite backBg = new Sprite(0, 0, pauseBgRegion, getVertexBufferObjectManager());
		// Placed with the same band arithmetic as the win panel, but without the 10-pixel
		// horizontal shift.
		backBg.setPosition((CAMERA_WIDTH-backBg.getWidthScaled())/2,(CAMERA_HEIGHT==854 ? 27:0)+120+(464-backBg.getHeightScaled())/2);
		pauseScene.attachChild(backBg);
		
		AnimatedSprite resume = initResumeButton();
		AnimatedSprite backMenu = initBackMenuButton(menuRegion);
		AnimatedSprite reset = initResetButton();

		backBg.attachChild(resume);
		backBg.attachChild(backMenu);
		backBg.attachChild(reset);
		resume.setPosition(10 - resume.getWidthScaled()/2, (backBg.getHeightScaled()-resume.getHeightScaled())/2);
		backMenu.setPosition(34, 60);
		reset.setPosition(34, 260);
		
		pauseScene.registerTouchArea(resume);
		pauseScene.registerTouchArea(backMenu);
		pauseScene.registerTouchArea(reset);
		// Scaling is applied after the children are placed and registered, and it enlarges them
		// together with the panel.
		backBg.setScale(1.2f);
	}
	
	private AnimatedSprite initResumeButton(){
		AnimatedSprite resumeButton = new AnimatedSprite(0, 0, resumeRegion.deepCopy(), getVertexBufferObjectManager()){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
					float pTouchAreaLocalY) {
				// Only ACTION_DOWN triggers the press; returning true consumes every touch event
				// so it does not reach what lies beneath.
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN){
					if(MainActivity.effectState){
						MainActivity.buttonSound.play();
					}
					// Frames 0, 1, 0 over 50, 100 and 50 ms with loop count 0 give one 200 ms
					// press animation, and the action runs only when it finishes.
					long[] durations = {50,100,50};
					animate(durations,new int[]{0,1,0},0,new IAnimationListener(){

						@Override
						public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
							resumeGame();
						}

						@Override
						public void onAnimationFrameChanged(
								AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
						}

						@Override
						public void onAnimationLoopFinished(
								AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
						}

						@Override
						public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
								int pInitialLoopCount) {
						}});
				}	
				return true;
			}
		};
		return resumeButton;
	}
	
	/**
	 * Posted to the engine update thread so Game's state changes do not run alongside a frame
	 * update.
	 */
	private void resumeGame(){
		runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				game.resumeGame();
			}
		});
	}
	
	private AnimatedSprite initBackMenuButton(final TiledTextureRegion backRegion) {
		AnimatedSprite backMenuButton = new AnimatedSprite(0, 0, backRegion.deepCopy(), getVertexBufferObjectManager()){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
					float pTouchAreaLocalY) {
				// An invisible button ignores presses, so hiding it disables it while it stays
				// registered.
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && isVisible()){
					if(MainActivity.effectState){
						MainActivity.buttonSound.play();
					}
					long[] durations = {50,100,50};
					animate(durations,new int[]{0,1,0},0,new IAnimationListener(){

						@Override
						public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
							// Background music is restarted before the activity closes, so it
							// keeps playing once the menu is back.
							if(MainActivity.musicState ){
								if(MainActivity.backMusic != null){
									if(!MainActivity.backMusic.isPlaying()){
										MainActivity.backMusic.play();
									}
								}
							}
							finish();
						}

						@Override
						public void onAnimationFrameChanged(
								AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
						}

						@Override
						public void onAnimationLoopFinished(
								AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
						}

						@Override
						public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
								int pInitialLoopCount) {
						}});
				}	
				return true;
			}
		};
		return backMenuButton;
	}
	
	private AnimatedSprite initResetButton(){
		AnimatedSprite resetButton = new AnimatedSprite(0, 0, resetRegion.deepCopy(), getVertexBufferObjectManager()){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
					float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && isVisible()){
					if(MainActivity.effectState){
						MainActivity.buttonSound.play();
					}
					long[] durations = {50,100,50};
					animate(durations,new int[]{0,1,0},0,new IAnimationListener(){

						@Override
						public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
							// Restarting goes through the update thread like resume, and gotoLevel
							// reloads currLevel unchanged.
							runOnUpdateThread(new Runnable() {
								
								@Override
								public void run() {
									game.gotoLevel();
								}
							});
						}

						@Override
						public void onAnimationFrameChanged(
								AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
						}

						@Override
						public void onAnimationLoopFinished(
								AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
						}

						@Override
						public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
								int pInitialLoopCount) {
						}});
				
				}	
				return true;
			}
		};
		return resetButton;
	}
	
	private AnimatedSprite initNextButton(){
		AnimatedSprite nextButton = new AnimatedSprite(0, 0, nextRegion.deepCopy(), getVertexBufferObjectManager()){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
					float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && isVisible()){
					if(MainActivity.effectState){
						MainActivity.buttonSound.play();
					}
					long[] durations = {50,100,50};
					animate(durations,new int[]{0,1,0},0,new IAnimationListener(){

						@Override
						public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
							runOnUpdateThread(new Runnable() {
								
								@Override
								public void run() {
									// Wraps around to the first level after the last one
									currLevel++;
									if(currLevel > MainActivity.LEVEL_NUM){
										currLevel = 1;
									}
									game.gotoLevel();
								}
							});
						}

						@Override
						public void onAnimationFrameChanged(
								AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
						}

						@Override
						public void onAnimationLoopFinished(
								AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
						}

						@Override
						public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
								int pInitialLoopCount) {
						}});
				}	
				return true;
			}
		};
		return nextButton;
	}
	
	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		// If game is not paused
		if(game.gameState == 3 && !game.gameScene.hasChildScene()){
			// The gesture's start point is stored for Game to compare later moves against.
			if ( pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
				int x = (int) pSceneTouchEvent.getX();
				int y = (int) pSceneTouchEvent.getY();
				game.downX = x;
				game.downY = y;
				// Points left of or above the board are dropped here because integer division
				// truncates toward zero, so x = offsetX-30 would otherwise give column 0.
				if (x < game.offsetX || y < game.offsetY) {
					return true;
				}
				// Cells are 58 pixels square; a touch at offsetX+130 maps to column 2.
				int row = (y-game.offsetY)/58;
				int column = (x-game.offsetX)/58;
				if(row >=0 && row < game.ROWS && column >=0 && column < game.COLUMNS){
					game.touchDownRowColumn(row, column);
				}
			} 
			else if ( pSceneTouchEvent.getAction() == TouchEvent.ACTION_MOVE) {
				// Moves are forwarded as raw coordinates, and Game decides what a swipe means.
				game.touchMoveXY(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
			}
		}
		return true;
	}
	
	/**
	 * Returns the first idle pooled fruit after resetting its modifiers, alpha, scale, state,
	 * type, multiple and category, or creates one. A new fruit starts not in use, so the caller
	 * must mark it in use or the next call returns the same sprite.
	 */
	public FruitSprite getFruitSprite(int type) {
		for (int i = 0; i < fruits.size(); i++) {
			FruitSprite fruit = fruits.get(i);
			if (!fruit.isInUse()) {
				fruit.clearEntityModifiers();
				fruit.setAlpha(1);
				fruit.setScale(1);
				fruit.setFruitState(FruitSprite.FRUIT_NORMAL);
				fruit.setType(type);
				fruit.setMultiple(0);
				fruit.setFruitCate(-1);
				return fruit;
			}
		}
		
		// Created 56x56, two pixels smaller than the 58-pixel cell pitch used for touches.
		FruitSprite fruit = new FruitSprite(0,0,56 , 56, 
				fruitRegion.deepCopy(),multipleRegion,getVertexBufferObjectManager());
		fruit.setType(type);
		fruit.setInUse(false);
		fruits.add(fruit);
		fruit.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		fruit.setFruitState(FruitSprite.FRUIT_NORMAL);
		fruit.setMultiple(0);
		fruit.setFruitCate(-1);
		// New fruits are rotated 90 degrees; a reused fruit keeps whatever rotation it last had.
		fruit.setRotation(90);
		return fruit;
	}
	
	/**
	 * Same pooling rule as getFruitSprite: the caller marks the sprite in use, and a reused one
	 * only has its scale reset.
	 */
	public SingleSprite getCrossV(){
		for(int i=0;i<crossVs.size();i++){
			SingleSprite crossV = crossVs.get(i);
			if(!crossV.isInUse()){
				crossV.setScale(1);
				return crossV;
			}
		}
		
		SingleSprite crossV = new SingleSprite(0, 0,crossVRegion.deepCopy(), getVertexBufferObjectManager());
		crossV.setInUse(false);
		crossVs.add(crossV);
		return crossV;
	}
	
	public SingleSprite getCrossH(){
		for(int i=0;i<crossHs.size();i++){
			SingleSprite crossH = crossHs.get(i);
			if(!crossH.isInUse()){
				crossH.setScale(1);
				return crossH;
			}
		}
		
		SingleSprite crossH = new SingleSprite(0, 0,crossHRegion.deepCopy(), getVertexBufferObjectManager());
		crossH.setInUse(false);
		crossHs.add(crossH);
		return crossH;
	}
	
	/**
	 * A reused sprite keeps its last scale; only a new one is set to 0.6.
	 */
	public SingleSprite getBonusMultiple(){
		for(int i=0;i<bonusMultiples.size();i++){
			SingleSprite bonusMultiple = bonusMultiples.get(i);
			if(!bonusMultiple.isInUse()){
				return bonusMultiple;
			}
		}
		
		SingleSprite bonusMultiple = new SingleSprite(0, 0,bonusMultipleRegion.deepCopy(), getVertexBufferObjectManager());
		bonusMultiple.setInUse(false);
		bonusMultiples.add(bonusMultiple);
		bonusMultiple.setScale(0.6f);
		return bonusMultiple;
	}
	
	/**
	 * New bubbles get alpha blending and a 90-degree rotation; a reused one only has its scale
	 * reset to 1.
	 */
	public SingleSprite getBubbleSprite(){
		for(int i=0;i<bubbles.size();i++){
			SingleSprite bubble = bubbles.get(i);
			if(!bubble.isInUse()){
				bubble.setScale(1);
				return bubble;
			}
		}
		SingleSprite bubble = new SingleSprite(0, 0, bubbleRegion.deepCopy(), 
				getVertexBufferObjectManager());
		bubble.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		bubble.setInUse(false);
		bubbles.add(bubble);
		bubble.setRotation(90);
		return bubble;
	}
	
	@Override
	protected int getLayoutID() {
		// The layout must contain a view with id andengine_surface for rendering and an ImageView
		// with id loadingImage.
		return R.layout.game;
	}

	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.andengine_surface;
	}

	/**
	 * Views may only be changed on the UI thread; the Thread object is used only as a Runnable and
	 * is never started.
	 */
	public void hideLoadingImage(){
		this.runOnUiThread(new Thread(){

			@Override
			public void run() {
				((ImageView)findViewById(R.id.loadingImage)).setVisibility(View.GONE);
			}
			
		});	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed; when a child scene is already showing, pressing it does
		// nothing.
		boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	if (!game.gameScene.hasChildScene()) {
        		// The game is paused, music stopped, the pause menu shown as a child scene and an
        		// interstitial shown if one is loaded.
        		game.gamePaused = true;
        		if(MainActivity.musicState){
					if(MainActivity.backMusic != null){
						MainActivity.backMusic.pause();
					}
				}
        		game.gameScene.setChildScene(pauseScene);
        		showIMAd();
        	}
        } else {
                res = super.onKeyDown(keyCode, event);
        }
        return res;
	}

	@Override
	public void onResumeGame() {
		super.onResumeGame();
		// Music state and the player are static on MainActivity, so these engine pause and resume
		// hooks keep the shared background track in step with this activity.
		if(MainActivity.musicState ){
			if(MainActivity.backMusic != null){
				if(!MainActivity.backMusic.isPlaying()){
					MainActivity.backMusic.play();
				}
			}
		}
	}

	@Override
	public void onPauseGame() {
		super.onPauseGame();
		if(MainActivity.musicState ){
			if(MainActivity.backMusic != null){
				if(MainActivity.backMusic.isPlaying()){
					MainActivity.backMusic.pause();
				}
			}
		}
	}

	@Override
    public void onPause() {
            // The banner exists only when onCreate created it, so each lifecycle hook checks for
            // null first.
            if (adView != null) {
                    adView.pause();
            }
            super.onPause();
    }


	 @Override
    public void onResume() {
            super.onResume();
            if (adView != null) {
                    adView.resume();
            }
    }

    @Override
    protected void onDestroy() {
            if (adView != null) {
                    adView.destroy();
            }
            super.onDestroy();
    }
    
    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
            // super.onCreate builds the engine through onCreateEngineOptions, so the height tested
            // below already holds the swapped value.
            super.onCreate(pSavedInstanceState);
            
            // The banner is only added when the engine height is not 720.
            if(CAMERA_HEIGHT != 720){
	    		adView = new AdView(this);
	            adView.setAdUnitId("YOUR_AD_UNIT_ID");
	            adView.setAdSize(AdSize.BANNER);
	            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	            params.bottomMargin = 0; //this is in pixels
	            params.gravity = Gravity.CENTER|Gravity.BOTTOM;
	             
	            this.addContentView(this.adView, params);
	            AdRequest adRequest = new AdRequest.Builder().build();
	            adView.loadAd(adRequest);   
            }
            
            // Only configured here; nothing is loaded until loadAd posts message 1.
            interstitial = new InterstitialAd(this);
    		interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
    		interAdRequest = new AdRequest.Builder().build();
    }
    
    /**
     * Posts to the main-thread handler so it can be called from the engine thread.
     */
    public void showIMAd(){
    	handler.sendEmptyMessage(0);
    }
    
    public void loadAd(){
    	handler.sendEmptyMessage(1);
    }
    
}
