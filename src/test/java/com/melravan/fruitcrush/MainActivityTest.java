/*
 * Launches MainActivity under Robolectric and checks its level grid, its sound switches and its
 * more-games list against shared preferences that the tests write through Play.prefs(). The first
 * test saves progress before setup and saves it again between pause and resume, so the grid has to
 * reread it on resume. The second test opens a level through Play to see that the saved switches
 * also silence the game.
 */
package com.melravan.fruitcrush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvator.util.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Asks the grid's adapter for the cell view of a 1-based level, so the label is read straight
	 * from the adapter rather than from laid-out children.
	 */
	private static String levelText(MainActivity main, int level) {
		GridView levels = main.findViewById(R.id.levels);
		return ((TextView) levels.getAdapter().getView(level - 1, null, levels)).getText().toString();
	}

	@Test
	public void launchListsLevelsWithLocksAndStarsAndPlaysMusic() {
		// With toplevel 3 and two stars saved for level 2, level 1 shows no stars, level 2 shows
		// two, and level 4 is still locked.
		Play.prefs().edit().putInt("toplevel", 3).putInt("starnum2", 2).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertTrue(MainActivity.backMusic.isPlaying());
		assertEquals(720, MainActivity.CAMERA_WIDTH);
		assertEquals(180, ((GridView) main.findViewById(R.id.levels)).getAdapter().getCount());
		assertEquals("1\n---", levelText(main, 1));
		assertEquals("2\n**-", levelText(main, 2));
		assertEquals("4\nlocked", levelText(main, 4));
		((GridView) main.findViewById(R.id.levels)).performItemClick(null, 3, 4);
		// Clicking the locked level 4, at position 3, must start no activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		// Coming back to the front reads the saved progress again.
		controller.pause();
		assertFalse(MainActivity.backMusic.isPlaying());
		// These values are saved while paused, so the grid can only show level 4 unlocked with
		// three stars by reloading on resume.
		Play.prefs().edit().putInt("toplevel", 5).putInt("starnum4", 3).commit();
		controller.resume();
		assertEquals("4\n***", levelText(main, 4));
		assertTrue(MainActivity.backMusic.isPlaying());
	}

	@Test
	public void soundSwitchesAreSavedAndObeyedByTheLevel() {
		Play play = new Play();
		((CheckBox) play.main.findViewById(R.id.music)).performClick();
		((CheckBox) play.main.findViewById(R.id.effect)).performClick();
		// One click on each box turns music and effects off, both in the static flags and in
		// preferences.
		assertFalse(MainActivity.musicState);
		assertFalse(MainActivity.effectState);
		assertFalse(Play.prefs().getBoolean("music", true));
		assertFalse(Play.prefs().getBoolean("effect", true));
		assertFalse(MainActivity.backMusic.isPlaying());

		play.open(1);
		// The 3.5 s let the level's intro finish before any cell is tapped.
		play.run(3.5);
		assertFalse(play.activity.effectState);
		// This swap makes a run, so it would play fruit and swap sounds if effects were on.
		int[] swap = play.findSwap(true);
		play.tapCell(swap[0], swap[1]);
		play.tapCell(swap[2], swap[3]);
		play.run(2);
		for (int i = 0; i < 6; i++) {
			assertFalse(play.activity.fruitSounds[i].isPlaying());
		}
		assertFalse(play.activity.swapSound.isPlaying());
		assertFalse(MainActivity.buttonSound.isPlaying());
		assertFalse(MainActivity.backMusic.isPlaying());
	}

	@Test
	public void moreGamesListsMyAppAndOpensTheStorePage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView games = main.findViewById(R.id.games);
		// Row 3 shows its name and info on two lines, with an icon as the left compound drawable.
		assertEquals(MyApp.APP_NUM, games.getAdapter().getCount());
		TextView row = (TextView) games.getAdapter().getView(3, null, games);
		assertEquals(MyApp.appName[3] + "\n" + MyApp.appInfo[3], row.getText().toString());
		assertNotNull(row.getCompoundDrawables()[0]);
		games.performItemClick(null, 3, 3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.melravan.fruitmania", intent.getDataString());
	}
}
