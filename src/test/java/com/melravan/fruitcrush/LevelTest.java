/*
 * Each test opens a level through the Play helper, lays out the board, taps, drags or presses keys
 * and advances time with run. It then checks Game fields fetched by name, the on-screen numbers
 * and the saved preferences. gameState 3 is the state in which the board takes input, and -1 the
 * state seen while it is busy.
 */
package com.melravan.fruitcrush;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melravan.fruitcrush.util.CombSprite;
import com.melravan.fruitcrush.util.FruitSprite;
import com.melravan.fruitcrush.util.ProgressBar;

import java.security.Permission;

import org.andengine.entity.sprite.Sprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * One test a job of a level, each started from MainActivity. Boards are laid out with
 * Play.layOut, which leaves no move but the ones a test puts in.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {

	/**
	 * A run of three 4s in row 0 once (0, 2) and (1, 2) swap, and a spare run of 5s in row 7 once
	 * (6, 2) and (7, 2) swap, which keeps the board from a shuffle.
	 */
	private static final int[] ROW_RUN = { 0, 0, 4, 0, 1, 4, 1, 2, 4, 7, 0, 5, 7, 1, 5, 6, 2, 5 };

	@Test
	public void playLevelLoadsItsFileHidesTheLoadingImageAndWaitsForInput() {
		// With toplevel at 1 the first level is open, so the menu can launch it.
		Play.prefs().edit().putInt("toplevel", 1).commit();
		Play play = new Play();
		play.open(1);
		View loading = play.activity.findViewById(R.id.loadingImage);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// By 0.1 s the loading image is gone while the board is still busy; by 3.5 s the board
		// takes input.
		play.run(0.1);
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(-1, play.game.gameState);
		play.run(3.4);
		assertEquals(3, play.game.gameState);
		// levels1.odx: 8 by 8, 20 moves, target "4 20"
		assertEquals(8, play.game.ROWS);
		assertEquals(8, play.game.COLUMNS);
		assertEquals(20, play.number("moveString"));
		assertEquals(4, ((FruitSprite[]) Play.get(play.game, "targetFruits"))[0].getType());
		assertEquals(20, play.need(0));
	}

	@Test
	public void swapByTappingClearsTheRunCountsTheTargetAndRefills() {
		Play play = Play.level(1);
		play.layOut(ROW_RUN);
		FruitSprite[] rest = { play.fruit(0, 3), play.fruit(0, 4), play.fruit(0, 5), play.fruit(0, 6) };
		// A fruit that is not a neighbour is selected instead.
		play.tapCell(5, 5);
		play.tapCell(0, 2);
		assertSame(play.fruit(0, 2), Play.get(play.game, "firstFruit"));
		play.tapCell(1, 2);
		// The three 4s have landed on their target; a cascade could only clear more later.
		play.run(1);
		assertEquals(17, play.need(0));
		assertTrue(play.settle());
		// Three 4s take the target from 20 to 17, and a swap that makes a run costs one move: 20
		// becomes 19.
		assertEquals(19, play.number("moveString"));
		assertEquals(1, play.fruit(1, 1).getMultiple());
		assertTrue(((ProgressBar) Play.get(play.game, "progressSprite")).getWidth() > 0);
		// The row fell toward column 0 and refilled from the last column.
		for (int i = 0; i < rest.length; i++) {
			// The three cleared cells let the fruits from columns 3 to 6 move down by three to
			// columns 0 to 3, as the same sprite objects.
			assertSame(rest[i], play.fruit(0, i));
		}
		for (int[] row : play.grids()) {
			for (int cell : row) {
				assertTrue(cell > 0);
			}
		}
	}

	@Test
	public void swapByDraggingMoreThanTenPixels() {
		Play play = Play.level(1);
		play.layOut(ROW_RUN);
		// Cells are 58 px apart and +29 reaches a cell's centre; this is the fruit at (0, 2), with
		// the first index along y.
		float x = play.game.offsetX + 2 * 58 + 29, y = play.game.offsetY + 29;
		play.touch(MotionEvent.ACTION_DOWN, x, y);
		// An 8 px move stays under the 10 px threshold, so the board is still waiting (3).
		play.touch(MotionEvent.ACTION_MOVE, x, y + 8);
		assertEquals(3, play.game.gameState);
		// A move of (3, 20) from the press passes it and starts the swap toward (1, 2), state 5.
		play.touch(MotionEvent.ACTION_MOVE, x + 3, y + 20);
		assertEquals(5, play.game.gameState);
		play.run(1);
		assertEquals(19, play.number("moveString"));
		assertEquals(17, play.need(0));
	}

	@Test
	public void swapWithoutRunGoesBackAndCostsNoMove() {
		Play play = Play.level(1);
		play.layOut(ROW_RUN);
		play.tapCell(3, 3);
		play.tapCell(3, 4);
		// At 0.3 s the swap is still going out and back; by 0.8 s the board waits again with the
		// move count unchanged.
		play.run(0.3);
		assertEquals(-1, play.game.gameState);
		play.run(0.5);
		assertEquals(3, play.game.gameState);
		assertEquals(20, play.number("moveString"));
		// The grid keeps 4 at (3, 3) and 3 at (3, 4), and the fruit is back at its cell's origin
		// plus a 1 px inset.
		assertEquals(4, play.grids()[3][3]);
		assertEquals(3, play.grids()[3][4]);
		assertEquals(play.game.offsetX + 3 * 58 + 1, play.fruit(3, 3).getX(), 0.01);
	}

	@Test
	public void runOfFourFiresALineOnTargetFruits() {
		Play play = Play.level(1);
		// Triples of index, index and type: the 4 swapped up from (1, 2) joins (0, 0), (0, 1) and
		// (0, 3) in a run of four, and further 4s stand at (4, 2) and (6, 2).
		play.layOut(0, 0, 4, 0, 1, 4, 0, 3, 4, 1, 2, 4, 4, 2, 4, 6, 2, 4, 7, 0, 5, 7, 1, 5, 6, 3, 5);
		play.tapCell(0, 2);
		play.tapCell(1, 2);
		play.run(0.3);
		// The horizontal four made a vertical line piece that fired at once on column 2.
		assertEquals(1, play.fruit(4, 2).getMultiple());
		assertEquals(1, play.fruit(6, 2).getMultiple());
		// Only fruits of the target type on the line get a marker; (5, 2) has none.
		assertEquals(0, play.fruit(5, 2).getMultiple());
		play.run(0.7);
		// After a second the target has dropped by 4, from 20 to 16.
		assertEquals(16, play.need(0));
	}

	@Test
	public void bubbledFruitCannotBeSwappedAndAClearOnlyPopsIt() {
		Play play = Play.level(133);
		Object[][] bubbles = (Object[][]) Play.get(play.game, "bubbleSprites");
		assertNotNull(bubbles[2][4]);
		play.layOut(2, 2, 4, 2, 4, 4);
		play.tapCell(2, 4);
		assertNull(Play.get(play.game, "firstFruit"));
		FruitSprite bubbled = play.fruit(2, 4);
		play.tapCell(1, 3);
		play.tapCell(2, 3);
		play.run(0.5);
		// The clear removed the bubble but kept the same fruit sprite and its type 4 in the cell,
		// and played the bubble sound.
		assertNull(bubbles[2][4]);
		assertSame(bubbled, play.fruit(2, 4));
		assertEquals(4, play.grids()[2][4]);
		assertTrue(play.activity.bubbleSound.isPlaying());
	}

	@Test
	public void boardWithoutMovesShowsTheNoticeThenShuffles() {
		Play play = Play.level(1);
		play.layOut();
		// layOut with no triples leaves a board with no move at all.
		assertNull(play.findSwap(true));
		play.game.gameState = 2;
		play.run(0.1);
		assertTrue(((Sprite) Play.get(play.game, "noMoveSprite")).isVisible());
		assertFalse(play.activity.shuffleSound.isPlaying());
		// The notice shows for under 1.8 s; the shuffle sound starts once it is hidden.
		play.run(1.7);
		assertFalse(((Sprite) Play.get(play.game, "noMoveSprite")).isVisible());
		assertTrue(play.activity.shuffleSound.isPlaying());
		// A second after the shuffle the board is checked again.
		assertEquals(-1, play.game.gameState);
		play.run(1.1);
		assertNotEquals(-1, play.game.gameState);
	}

	@Test
	public void combosNeedTheirCoinsAndArmOnceThenClearATappedFruit() {
		Play play = Play.level(1);
		CombSprite[] combos = play.combos();
		assertEquals(200, play.number("coinString"));
		// combos[1] costs more than the starting 200 coins: nothing is armed, the notice and the
		// refusal sound come up, and after 2 s the board takes input again.
		play.tap(combos[1]);
		assertNull(Play.get(play.game, "comboSprite"));
		assertTrue(((Sprite) Play.get(play.game, "notEnoughSprite")).isVisible());
		assertTrue(play.activity.buttonDisSound.isPlaying());
		play.run(2);
		assertEquals(3, play.game.gameState);
		// combos[0] arms on one tap and disarms on the next; the third tap arms it again.
		play.tap(combos[0]);
		assertSame(combos[0], Play.get(play.game, "comboSprite"));
		play.tap(combos[0]);
		assertNull(Play.get(play.game, "comboSprite"));
		play.tap(combos[0]);
		// The armed combo spends on the tapped fruit: 200 - 200 leaves 0 coins, starProgress is 1
		// and nothing stays armed.
		play.tapCell(3, 3);
		assertEquals(1, Play.get(play.game, "starProgress"));
		assertEquals(0, play.number("coinString"));
		assertNull(Play.get(play.game, "comboSprite"));
		assertTrue(play.settle());
	}

	@Test
	public void winShowsTargetCompleteSpendsMovesThenStarsAndSaves() {
		Play play = Play.level(1);
		play.layOut(ROW_RUN);
		// Two moves and a need of 3, so the one row run meets the target: 3 - 3 = 0 needed and 2 -
		// 1 = 1 move left.
		play.setNumber("moveString", 2);
		play.needs()[0].setNumber(3);
		play.tapCell(0, 2);
		play.tapCell(1, 2);
		Sprite complete = (Sprite) Play.get(play.game, "targetCompleteSprite");
		assertTrue(play.runUntil(4, complete::isVisible));
		assertEquals(0, play.need(0));
		assertEquals(1, play.number("moveString"));
		// Bonus time spends the last move, then the win scene opens.
		assertTrue(play.runUntil(15, play.game.gameScene::hasChildScene));
		assertEquals(0, play.number("moveString"));
		assertSame(play.activity.winScene, play.game.gameScene.getChildScene());
		// On the win, toplevel opens level 2, level 1 gets at least one star and the coin count on
		// screen is saved.
		assertEquals(2, Play.prefs().getInt("toplevel", 1));
		assertTrue(Play.prefs().getInt("starnum1", 0) >= 1);
		assertEquals(play.number("coinString"), Play.prefs().getInt("coin", 0));
		assertEquals(play.number("coinString"), play.activity.coinString.getNumber());
		play.run(2);
		assertTrue(play.activity.star1Sprite.isVisible());
		// Next opens level 2, which starts with 25 moves.
		play.tap(play.activity.nextButton);
		play.run(0.3);
		assertEquals(2, play.activity.currLevel);
		assertFalse(play.game.gameScene.hasChildScene());
		assertTrue(play.settle());
		assertEquals(25, play.number("moveString"));
	}

	@Test
	public void outOfMovesWithTargetsLeftLosesSavesCoinsAndResetReplays() {
		Play.prefs().edit().putInt("coin", 700).commit();
		Play play = Play.level(1);
		play.layOut(ROW_RUN);
		play.setNumber("moveString", 1);
		// The last move spends on the row-7 run of 5s, which leaves the target of 4s unfinished,
		// so the level is lost.
		play.tapCell(7, 2);
		play.tapCell(6, 2);
		assertTrue(play.runUntil(15, play.game.gameScene::hasChildScene));
		assertSame(play.activity.loseScene, play.game.gameScene.getChildScene());
		// The lose screen shows the saved 700, and neither coins nor toplevel change.
		assertEquals(700, play.activity.loseCoinString.getNumber());
		assertEquals(700, Play.prefs().getInt("coin", 0));
		assertEquals(1, Play.prefs().getInt("toplevel", 1));
		assertTrue(play.activity.loseSound.isPlaying());
		// The first child of the lose panel replays the level: back to level 1 with 20 moves.
		play.tap((Sprite) play.activity.loseSprite.getChildByIndex(0));
		play.run(0.3);
		assertFalse(play.game.gameScene.hasChildScene());
		assertEquals(1, play.activity.currLevel);
		assertEquals(20, play.number("moveString"));
		assertTrue(play.settle());
	}

	@Test
	public void pauseByButtonOrBackKeyStopsTheBoardAndMusicAndShowsTheAd() {
		Play play = Play.level(1);
		// The interstitial is loaded as the level opens; isLoaded going false below shows it was
		// shown.
		InterstitialAd ad = (InterstitialAd) Play.get(play.activity, "interstitial");
		assertTrue(ad.isLoaded());
		Sprite top = (Sprite) play.game.gameScene.getChildByIndex(3).getChildByIndex(0);
		play.tap((Sprite) top.getChildByIndex(0));
		assertTrue(play.game.gamePaused);
		assertFalse(MainActivity.backMusic.isPlaying());
		play.run(0.2);
		assertSame(play.activity.pauseScene, play.game.gameScene.getChildScene());
		assertFalse(ad.isLoaded());
		// Resume
		Sprite panel = (Sprite) play.activity.pauseScene.getChildByIndex(1);
		// Panel children: 0 resumes, 1 goes to the menu and 2 resets.
		play.tap((Sprite) panel.getChildByIndex(0));
		play.run(0.3);
		assertFalse(play.game.gameScene.hasChildScene());
		assertFalse(play.game.gamePaused);
		assertTrue(MainActivity.backMusic.isPlaying());
		assertTrue(ad.isLoaded());

		// Reset drops a selection made before the pause: a tap beside its old cell selects anew.
		FruitSprite selected = play.fruit(3, 3);
		play.tapCell(3, 3);
		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		play.tap((Sprite) panel.getChildByIndex(2));
		play.run(0.3);
		assertTrue(play.settle());
		// Reads the selected fruit's cell after the reset and picks its neighbour on the left, or
		// on the right in column 0; if the old selection were kept, this tap would swap.
		int row = selected.getRow(), column = selected.getColumn() == 0 ? 1 : selected.getColumn() - 1;
		play.tapCell(row, column);
		assertEquals(3, play.game.gameState);
		assertSame(play.fruit(row, column), Play.get(play.game, "firstFruit"));

		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(play.game.gamePaused);
		assertSame(play.activity.pauseScene, play.game.gameScene.getChildScene());
		// Menu goes back to MainActivity with the music on.
		play.tap((Sprite) panel.getChildByIndex(1));
		play.run(0.3);
		assertTrue(play.activity.isFinishing());
		assertTrue(MainActivity.backMusic.isPlaying());
	}

	@Test
	@Config(qualifiers = "w480dp-h854dp")
	public void tallScreenGetsTheBannerAndEachLevelLoadsAnInterstitial() {
		Play play = Play.level(1);
		assertEquals(854, FruitCrush.CAMERA_HEIGHT);
		ViewGroup content = play.activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof AdView);
		InterstitialAd ad = (InterstitialAd) Play.get(play.activity, "interstitial");
		assertTrue(ad.isLoaded());
		play.activity.showIMAd();
		play.run(0.1);
		// showIMAd uses up the loaded ad, and gotoLevel loads a fresh one.
		assertFalse(ad.isLoaded());
		play.game.gotoLevel();
		play.run(0.1);
		assertTrue(ad.isLoaded());
	}

	@Test
	public void tamperCheckOnlyLogsBelowLevelFour() {
		// Below level 4 the check only writes one log line under the "verification" tag within 22
		// s and leaves the activity running.
		Play play = Play.level(3);
		play.run(22);
		assertEquals(1, ShadowLog.getLogsForTag("verification").size());
		assertFalse(play.activity.isFinishing());
	}

	@Test
	public void tamperCheckEndsTheProcessFromLevelFour() {
		Play play = Play.level(4);
		// Allows every permission but turns System.exit into a SecurityException carrying the
		// status, so the test sees "exit 0" instead of the JVM stopping.
		SecurityManager manager = new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(manager);
		try {
			play.run(22);
			fail("the process went on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so no later test runs under it.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void leavingTheAppPausesMusicAndBoardAndComingBackResumes() {
		Play.prefs().edit().putInt("toplevel", 1).commit();
		Play play = new Play();
		play.open(1);
		play.run(0.5);
		play.controller.pause();
		assertFalse(MainActivity.backMusic.isPlaying());
		assertFalse(play.activity.getEngine().isRunning());
		play.run(5);
		// Five seconds with the engine paused leave the board where it stopped, still busy.
		assertEquals(-1, play.game.gameState);
		play.controller.resume();
		assertTrue(MainActivity.backMusic.isPlaying());
		assertTrue(play.settle());
	}
}
