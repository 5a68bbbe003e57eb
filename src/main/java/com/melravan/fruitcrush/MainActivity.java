/*
 * Shows the launcher menu as plain Android views laid over an AndEngine surface that draws only an
 * empty scene. onCreate reads the switch states from the "data" preferences and builds the level
 * grid and the games list. onResume reloads the unlocked level so the grid redraws its locks and
 * stars. onCreateResources loads the two sounds into statics; onResumeGame starts the music only
 * when its switch is on, and onPauseGame pauses it whenever the activity leaves the front.
 */
package com.melravan.fruitcrush;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvator.util.MyApp;

import java.io.IOException;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.ui.activity.LayoutGameActivity;

/**
 * The launcher: the level list (locked above the saved "toplevel", each with its saved stars), the
 * music and effects switches, and the maker's other games. It loads the button sound and the
 * background music that FruitCrush shares through the statics below.
 */
public class MainActivity extends LayoutGameActivity {

	/**
	 * Cell count of the level grid: positions 0 to 179 stand for levels 1 to 180.
	 */
	public static final int LEVEL_NUM = 180;

	/**
	 * A landscape camera: 854 wide on screens at least as long as 854:480, else 720. FruitCrush
	 * swaps the two into its portrait camera.
	 */
	public static int CAMERA_WIDTH = 720;
	public static int CAMERA_HEIGHT = 480;

	/**
	 * Read from the preferences in onCreate and changed by the switches; onResumeGame checks
	 * musicState and a level tap checks effectState.
	 */
	public static boolean musicState, effectState;
	/**
	 * Null until onCreateResources loads them, and left null there if reading an asset fails, so
	 * the music calls check for null first.
	 */
	public static Sound buttonSound;
	public static Music backMusic;

	private SharedPreferences sharedPre;
	/**
	 * Highest unlocked level, reloaded in each onResume; levels above it show as locked and ignore
	 * taps.
	 */
	private int topLevel;
	private BaseAdapter levelAdapter;

	@Override
	public EngineOptions onCreateEngineOptions() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Compares long/short with 854/480 by cross-multiplying in integers: 2160x1080 gives
		// 1036800 >= 922320, so 854; 1920x1080 gives 921600 < 922320, so 720.
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		CAMERA_WIDTH = (longSide * 480 >= shortSide * 854) ? 854 : 720;
		// Full screen and fixed landscape, with the camera stretched to fill the display whatever
		// its ratio.
		EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED,
				new FillResolutionPolicy(), new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT));
		// The sound and music managers used in onCreateResources depend on these flags.
		engineOptions.getAudioOptions().setNeedsSound(true).setNeedsMusic(true);
		return engineOptions;
	}

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		// The base class sets the content view from getLayoutID here, so the findViewById calls
		// below must come after it.
		super.onCreate(pSavedInstanceState);
		// Both switches are on until the player turns one off.
		sharedPre = getSharedPreferences("data", MODE_PRIVATE);
		musicState = sharedPre.getBoolean("music", true);
		effectState = sharedPre.getBoolean("effect", true);
		// initSwitch sets the saved state before adding its listener, so restoring it neither
		// writes the preferences nor touches the music.
		initSwitch(R.id.music, musicState);
		initSwitch(R.id.effect, effectState);

		GridView levels = (GridView) findViewById(R.id.levels);
		levelAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return LEVEL_NUM;
			}

			@Override
			public Object getItem(int position) {
				return position + 1;
			}

			@Override
			public long getItemId(int position) {
				return position + 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int level = position + 1;
				String text;
				if (level > topLevel) {
					text = level + "\nlocked";
				} else {
					// Stars come from the key "starnum" plus the level, 0 when absent; level 5
					// with 2 stars takes "**" and "-" and reads "5" over "**-". The substrings
					// hold only for 0 to 3 stars.
					int stars = sharedPre.getInt("starnum" + level, 0);
					text = level + "\n" + "***".substring(0, stars) + "---".substring(stars);
				}
				return textView(convertView, text);
			}
		};
		levels.setAdapter(levelAdapter);
		levels.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A locked level ignores the tap; an unlocked one opens FruitCrush with its number
				// in the "level" extra.
				if (position + 1 <= topLevel) {
					if (effectState) {
						buttonSound.play();
					}
					startActivity(new Intent(MainActivity.this, FruitCrush.class).putExtra("level", position + 1));
				}
			}
		});

		ListView games = (ListView) findViewById(R.id.games);
		games.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return MyApp.APP_NUM;
			}

			@Override
			public Object getItem(int position) {
				return MyApp.intents[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = textView(convertView, MyApp.appName[position] + "\n" + MyApp.appInfo[position]);
				view.setCompoundDrawablesWithIntrinsicBounds(MyApp.appId[position], 0, 0, 0);
				return view;
			}
		});
		games.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the store page for the package name held in MyApp.intents at the same
				// position.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MyApp.intents[position])));
			}
		});
	}

	/**
	 * Reuses the recycled view when one is passed; both adapters only hand out TextViews, so the
	 * cast holds.
	 */
	private TextView textView(View convertView, String text) {
		TextView view = (convertView != null) ? (TextView) convertView : new TextView(this);
		view.setText(text);
		return view;
	}

	/**
	 * A switch writes its state to the preferences and to the matching static; the music switch
	 * also starts or pauses the background music.
	 */
	private void initSwitch(final int id, boolean state) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setChecked(state);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only two ids come in, so anything other than R.id.music is taken as the effects
				// switch.
				if (id == R.id.music) {
					musicState = isChecked;
					// commit writes the value synchronously before the listener returns.
					sharedPre.edit().putBoolean("music", isChecked).commit();
					if (backMusic != null) {
						if (isChecked) {
							backMusic.play();
						} else {
							backMusic.pause();
						}
					}
				} else {
					effectState = isChecked;
					sharedPre.edit().putBoolean("effect", isChecked).commit();
				}
			}
		});
	}

	/**
	 * Locks and stars are read again each time the list comes back to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The default of 1 means a fresh install shows only level 1 open.
		topLevel = sharedPre.getInt("toplevel", 1);
		levelAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateResources(OnCreateResourcesCallback pOnCreateResourcesCallback) throws Exception {
		SoundFactory.setAssetBasePath("audio/");
		MusicFactory.setAssetBasePath("audio/");
		try {
			buttonSound = SoundFactory.createSoundFromAsset(getSoundManager(), this, "button.ogg");
			backMusic = MusicFactory.createMusicFromAsset(getMusicManager(), this, "music.ogg");
			backMusic.setLooping(true);
		} catch (IOException e) {
			// A failed load is only printed; the callback below still runs so the engine starts,
			// with the failed statics left null.
			e.printStackTrace();
		}
		pOnCreateResourcesCallback.onCreateResourcesFinished();
	}

	@Override
	public void onCreateScene(OnCreateSceneCallback pOnCreateSceneCallback) throws Exception {
		// The menu is made of Android views, so the surface gets an empty scene.
		pOnCreateSceneCallback.onCreateSceneFinished(new Scene());
	}

	@Override
	public void onPopulateScene(Scene pScene, OnPopulateSceneCallback pOnPopulateSceneCallback) throws Exception {
		pOnPopulateSceneCallback.onPopulateSceneFinished();
	}

	@Override
	public void onResumeGame() {
		super.onResumeGame();
		// Skips a second play when the music already runs, and keeps it silent when the switch is
		// off.
		if (musicState && backMusic != null && !backMusic.isPlaying()) {
			backMusic.play();
		}
	}

	@Override
	public void onPauseGame() {
		super.onPauseGame();
		// Pauses whatever the switch says, so the music stops whenever the activity goes to the
		// background.
		if (backMusic != null && backMusic.isPlaying()) {
			backMusic.pause();
		}
	}

	@Override
	protected int getLayoutID() {
		return R.layout.main;
	}

	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.main_surface;
	}
}
