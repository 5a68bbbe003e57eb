/*
 * Checks the level rules by reaching into Game's private fields and methods through Play's
 * reflection helpers, on levels started from MainActivity. Each test puts the board into a known
 * state directly, such as fruit layouts, target needs, star progress or gameState. It then either
 * calls Game's own clearing and scoring methods or runs Robolectric's clock so that the engine's
 * updates apply the result. One test reads a level file from assets and compares it with the board
 * that was built from it.
 */
package com.melravan.fruitcrush;

import static org.junit.Assert.*;

import com.melravan.fruitcrush.util.CombSprite;
import com.melravan.fruitcrush.util.Constant;
import com.melravan.fruitcrush.util.FruitSprite;
import com.melravan.fruitcrush.util.SingleSprite;
import com.ralvator.util.TextSpriteVShow;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.andengine.entity.sprite.Sprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the level jobs rest on, each group on a level started from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Returns the first quoted value of the named attribute; the leading space stops a short name
	 * such as r from matching the end of a longer attribute name.
	 */
	private static String attribute(String level, String name) {
		Matcher matcher = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(level);
		return matcher.find() ? matcher.group(1) : "";
	}

	@Test
	public void levelFileIsTurnedIntoTheBoardWithHolesPiecesAndBubbles() throws IOException {
		String level;
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("level/levels150.odx")) {
			// The \A delimiter makes next() return the whole stream as a single token.
			level = new Scanner(in).useDelimiter("\\A").next();
		}
		Play play = Play.level(150);
		// The file is stored turned, so attribute c gives the board's rows and r gives its
		// columns.
		int rows = Integer.parseInt(attribute(level, "c")), columns = Integer.parseInt(attribute(level, "r"));
		assertEquals(rows, play.game.ROWS);
		assertEquals(columns, play.game.COLUMNS);
		String[] data = attribute(level, "data").split(" ");
		int[][] grids = play.grids();
		Object[][] bubbles = (Object[][]) Play.get(play.game, "bubbleSprites");
		int bubbleCount = 0;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				// The file's rows become the board's columns, the last file row column 0.
				int cell = Integer.parseInt(data[(columns - column - 1) * rows + row]);
				// A 0 is a hole (-1 on the board), a 1 is any plain fruit of kind 1 to 6, and any
				// other number is a piece that keeps its own type.
				if (cell == 0) {
					assertEquals(-1, grids[row][column]);
				} else if (cell == 1) {
					assertTrue(grids[row][column] >= 1 && grids[row][column] <= 6);
				} else {
					assertEquals(cell, grids[row][column]);
					assertEquals(cell, play.fruit(row, column).getType());
				}
				bubbleCount += bubbles[row][column] == null ? 0 : 1;
			}
		}
		String[] pairs = attribute(level, "bubble").split(",");
		// Matching counts, together with every listed cell holding a bubble, leave no room for an
		// unlisted bubble unless a pair repeats.
		assertEquals(pairs.length, bubbleCount);
		for (String pair : pairs) {
			String[] rowColumn = pair.split(" ");
			// Each pair is "fileRow fileColumn"; the board row is fileColumn - 1 and the board
			// column is columns - fileRow, so "1 1" with 9 columns lands at (0, 8).
			assertNotNull(bubbles[Integer.parseInt(rowColumn[1]) - 1][columns - Integer.parseInt(rowColumn[0])]);
		}
	}

	@Test
	public void runsOfFourFiveAndCrossesGetTheirSpecialKinds() throws InterruptedException {
		Play play = Play.level(1);
		// The 2x2 background of kinds 1 to 4 never has three alike in a row or column, so only the
		// four placed shapes can match.
		play.layOut(0, 0, 5, 0, 1, 5, 0, 2, 5, 0, 3, 5, 0, 4, 5, // five across
				2, 0, 6, 2, 1, 6, 2, 2, 6, 2, 3, 6, // four across
				4, 7, 5, 5, 7, 5, 6, 7, 5, 7, 7, 5, // four down
				5, 2, 6, 6, 2, 6, 7, 2, 6, 7, 3, 6, 7, 4, 6); // three down meeting three across
		Play.call(play.game, "getAllCanRemoveFruit");
		// The 18 cells are 5 + 4 + 4 + 5, where the L shape is (5,2), (6,2), (7,2), (7,3) and
		// (7,4).
		assertEquals(18, ((Map<?, ?>) Play.get(play.game, "fruitClears")).size());
		assertEquals(Constant.FRUIT_ALL, play.fruit(0, 0).getFruitCate());
		assertEquals(-1, play.fruit(0, 1).getFruitCate());
		assertEquals(Constant.FRUIT_V, play.fruit(2, 0).getFruitCate());
		assertEquals(-1, play.fruit(2, 1).getFruitCate());
		assertEquals(Constant.FRUIT_H, play.fruit(4, 7).getFruitCate());
		assertEquals(-1, play.fruit(5, 7).getFruitCate());
		assertEquals(Constant.FRUIT_CROSS, play.fruit(7, 2).getFruitCate());
		assertEquals(-1, play.fruit(7, 3).getFruitCate());

		// Cleared, the five hits every fruit of the target kind (4) and the cross fires its beams.
		Play.call(play.game, "fruitClearBombs", false);
		int hit = 0;
		for (int row = 0; row < 8; row++) {
			for (int column = 0; column < 8; column++) {
				// The layout left 13 cells of kind 4: the 16 at odd rows and odd columns, less
				// (5,7), (7,7) and (7,3).
				if (play.grids()[row][column] == 4) {
					assertEquals(1, play.fruit(row, column).getMultiple());
					hit++;
				}
			}
		}
		assertEquals(13, hit);
		int beams = 0;
		for (SingleSprite sprite : Play.find(play.game.gameScene, SingleSprite.class)) {
			// A sprite with a side of 300 is counted as a beam.
			beams += sprite.getWidth() == 300 || sprite.getHeight() == 300 ? 1 : 0;
		}
		assertEquals(2, beams);

		// With only pieces as targets, a five that fires has no fruit kind to pick.
		((FruitSprite[]) Play.get(play.game, "targetFruits"))[0].setType(18);
		FruitSprite five = play.fruit(3, 5);
		// The five is made by hand on a plain cell, so clearing it fires the five's effect.
		five.setFruitCate(Constant.FRUIT_ALL);
		// Fired on its own thread, so that a pick that never ends fails instead of hanging.
		Thread firing = new Thread(() -> play.clear(3, 5));
		firing.setDaemon(true);
		firing.start();
		// join waits at most 10 s; the thread is a daemon, so if it is stuck it does not keep the
		// JVM alive.
		firing.join(10000);
		assertFalse(firing.isAlive());
		assertEquals(-1, five.getFruitCate());
	}

	@Test
	public void specialPieceStepsUpBesideAClearAndIsCollectedAtItsTargetType() {
		Play play = Play.level(30);
		// Two of the level's 16 pieces, each with a plain fruit above it or, on row 0, below.
		int[][] pieces = new int[2][];
		// The inner loop stops once two pieces are found; the third entry is the neighbouring row
		// that gets cleared.
		for (int i = 0, row = 0; row < play.game.ROWS; row++) {
			for (int column = 0; column < play.game.COLUMNS && i < 2; column++) {
				if (play.grids()[row][column] == 16) {
					pieces[i++] = new int[] { row, column, row > 0 ? row - 1 : row + 1 };
				}
			}
		}
		FruitSprite stepping = play.fruit(pieces[0][0], pieces[0][1]);
		FruitSprite collected = play.fruit(pieces[1][0], pieces[1][1]);
		// "18 3" is the level's third target.
		collected.setType(18);
		// The type is set on both the sprite and the grid, in the same way Play.put does.
		play.grids()[pieces[1][0]][pieces[1][1]] = 18;
		play.clear(pieces[0][2], pieces[0][1]);
		play.clear(pieces[1][2], pieces[1][1]);
		// Clearing beside a 16 steps it up to 17 in place, keeping the same sprite in the same
		// cell, while the 18 is collected and its cell becomes 0.
		assertEquals(17, stepping.getType());
		assertEquals(17, play.grids()[pieces[0][0]][pieces[0][1]]);
		assertSame(stepping, play.fruit(pieces[0][0], pieces[0][1]));
		assertEquals(0, play.grids()[pieces[1][0]][pieces[1][1]]);
		play.run(1);
		// The third target needed 3, and it drops to 2 once the clock runs.
		assertEquals(2, play.need(2));
	}

	@Test
	public void targetIsMetOnlyAtExactlyZeroAndMultipliersCountExtra() {
		Play play = Play.level(1);
		TextSpriteVShow need = play.needs()[0];
		Sprite ok = ((Sprite[]) Play.get(play.game, "targetOks"))[0];
		need.setNumber(5);
		// Starting at 5, the first call leaves 2 and the second leaves 0; the tick and a true
		// winGame come only at 0.
		Play.call(play.game, "recalculateTarget", 0, 2);
		assertEquals(2, need.getNumber());
		assertFalse(ok.isVisible());
		assertEquals(false, Play.call(play.game, "winGame"));
		Play.call(play.game, "recalculateTarget", 0, 2);
		assertEquals(0, need.getNumber());
		assertTrue(ok.isVisible());
		assertEquals(true, Play.call(play.game, "winGame"));
	}

	@Test
	public void starMarksSavedStarsOnlyRiseAndNextWrapsAfterTheLastLevel() {
		// A saved 3 stars for level 180 must still be there after the level is finished with only
		// 2.
		Play.prefs().edit().putInt("starnum180", 3).commit();
		Play play = Play.level(180);
		// targets "4 36,3 29": 65 fruits, then 65 / 4 * 7 and 65 / 4 * 10
		assertArrayEquals(new int[] { 65, 112, 160 }, (int[]) Play.get(play.game, "threeStars"));
		// 112 is exactly the second threshold, so this progress earns two stars but not three.
		Play.set(play.game, "starProgress", 112);
		play.game.gameState = 10;
		play.run(3);
		assertTrue(play.activity.star2Sprite.isVisible());
		assertFalse(play.activity.star3Sprite.isVisible());
		assertEquals(3, Play.prefs().getInt("starnum180", 0));
		// toplevel rises past the last level to 181, while Next wraps play around to level 1.
		assertEquals(181, Play.prefs().getInt("toplevel", 0));
		play.tap(play.activity.nextButton);
		play.run(0.3);
		// The 0.3 s let the next level load before currLevel and its label are read.
		assertEquals(1, play.activity.currLevel);
		assertEquals(1, play.number("levelString"));
	}

	@Test
	public void combosClearTheFruitItsColumnItsRowAndColumnOrItsKind() {
		// 5000 coins cover all four combos, whose costs by type add up to 3200.
		Play.prefs().edit().putInt("coin", 5000).commit();
		Play play = Play.level(1);
		CombSprite[] combos = play.combos();
		// Kind 4 is the target: a need this high keeps the clears from winning the level.
		play.needs()[0].setNumber(999);
		// The fruits cleared by each combo at cell (3,3) on the 8x8 board: 1 for the fruit itself,
		// 8 for its column, 15 for its row and column (8 + 8 - 1 shared), and 16 for its kind 4.
		int[] cleared = { 1, 8, 15, 16 };
		for (int type = 0; type < 4; type++) {
			// settle waits for gameState 3 so that the previous combo's cascade has ended before
			// the next one.
			assertTrue(play.settle());
			// One move, away from row and column 3 and from kind 4, keeps the board from a shuffle.
			play.layOut(6, 0, 5, 6, 1, 5, 7, 2, 5);
			int before = (Integer) Play.get(play.game, "starProgress");
			play.tap(combos[type]);
			play.tapCell(3, 3);
			assertEquals(cleared[type], (Integer) Play.get(play.game, "starProgress") - before);
		}
		assertEquals(5000 - 200 - 500 - 1000 - 1500, play.number("coinString"));
	}
}
