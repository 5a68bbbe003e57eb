package com.melravan.fruitcrush;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.melravan.fruitcrush.util.CombSprite;
import com.melravan.fruitcrush.util.FruitSprite;
import com.ralvator.util.TextSpriteVShow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.andengine.entity.IEntity;
import org.andengine.entity.shape.RectangularShape;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the app as a person would: MainActivity first, then the level it starts, touched on its
 * surface and driven by Robolectric's clock. Board state is read from Game's fields.
 */
class Play {

	final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
	ActivityController<FruitCrush> controller;
	FruitCrush activity;
	Game game;

	/** Unlocks the level, taps it in MainActivity, starts what it asked for and runs the intro. */
	static Play level(int level) {
		prefs().edit().putInt("toplevel", level).commit();
		Play play = new Play();
		play.open(level);
		play.run(3.5);
		return play;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
	}

	void open(int level) {
		((GridView) main.findViewById(R.id.levels)).performItemClick(null, level - 1, level);
		Intent intent = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(FruitCrush.class, intent).setup();
		activity = controller.get();
		game = activity.game;
	}

	void run(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** Runs the clock in 50 ms steps until the condition holds, for at most the seconds given. */
	boolean runUntil(double seconds, BooleanSupplier condition) {
		for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
			run(0.05);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Runs the clock until the board waits for input again, for at most 15 s (cascades can run
	 * long): levels 1 to 3 only, as the tamper check ends the process from level 4 on.
	 */
	boolean settle() {
		return runUntil(15, () -> game.gameState == 3);
	}

	/** A touch at camera coordinates, sent to the surface view as the screen would. */
	void touch(int action, float x, float y) {
		View view = activity.findViewById(R.id.andengine_surface);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * view.getWidth() / FruitCrush.CAMERA_WIDTH,
				y * view.getHeight() / FruitCrush.CAMERA_HEIGHT, 0));
	}

	void tapAt(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void tapCell(int row, int column) {
		tapAt(game.offsetX + column * 58 + 29, game.offsetY + row * 58 + 29);
	}

	/** Taps the middle of a shape, wherever it sits in the scene. */
	void tap(RectangularShape shape) {
		float[] point = shape.convertLocalToSceneCoordinates(shape.getWidth() / 2, shape.getHeight() / 2);
		tapAt(point[0], point[1]);
	}

	int[][] grids() {
		return (int[][]) get(game, "grids");
	}

	int number(String field) {
		return ((TextSpriteVShow) get(game, field)).getNumber();
	}

	TextSpriteVShow[] needs() {
		return (TextSpriteVShow[]) get(game, "targetNeeds");
	}

	int need(int target) {
		return needs()[target].getNumber();
	}

	void setNumber(String field, int number) {
		((TextSpriteVShow) get(game, field)).setNumber(number);
	}

	/**
	 * Finds two neighbouring plain fruits, free of bubbles, whose swap makes a run of three
	 * (makesRun) or makes none; returns {row1, column1, row2, column2}.
	 */
	int[] findSwap(boolean makesRun) {
		int[][] grids = grids();
		Object[][] bubbles = (Object[][]) get(game, "bubbleSprites");
		for (int row = 0; row < game.ROWS; row++) {
			for (int column = 0; column < game.COLUMNS; column++) {
				for (int[] next : new int[][] { { row, column + 1 }, { row + 1, column } }) {
					if (next[0] >= game.ROWS || next[1] >= game.COLUMNS) {
						continue;
					}
					int a = grids[row][column], b = grids[next[0]][next[1]];
					if (a < 1 || a > 6 || b < 1 || b > 6 || bubbles[row][column] != null || bubbles[next[0]][next[1]] != null) {
						continue;
					}
					grids[row][column] = b;
					grids[next[0]][next[1]] = a;
					boolean run = runAt(grids, row, column) || runAt(grids, next[0], next[1]);
					grids[row][column] = a;
					grids[next[0]][next[1]] = b;
					if (run == makesRun) {
						return new int[] { row, column, next[0], next[1] };
					}
				}
			}
		}
		return null;
	}

	private boolean runAt(int[][] grids, int row, int column) {
		return length(grids, row, column, 0, 1) >= 3 || length(grids, row, column, 1, 0) >= 3;
	}

	private int length(int[][] grids, int row, int column, int dRow, int dColumn) {
		int length = 1;
		for (int sign = -1; sign <= 1; sign += 2) {
			for (int r = row + sign * dRow, c = column + sign * dColumn; r >= 0 && r < game.ROWS && c >= 0 && c < game.COLUMNS
					&& grids[r][c] == grids[row][column]; r += sign * dRow, c += sign * dColumn) {
				length++;
			}
		}
		return length;
	}

	/**
	 * Lays every plain fruit cell out in 2x2 blocks of kinds 1 to 4, a board with no possible move,
	 * then gives the cells in (row, column, type) triples their types.
	 */
	void layOut(int... cells) {
		int[][] grids = grids();
		FruitSprite[][] fruits = (FruitSprite[][]) get(game, "fruitSprites");
		for (int row = 0; row < game.ROWS; row++) {
			for (int column = 0; column < game.COLUMNS; column++) {
				if (grids[row][column] >= 1 && grids[row][column] <= 6) {
					put(grids, fruits, row, column, row % 2 * 2 + column % 2 + 1);
				}
			}
		}
		for (int i = 0; i < cells.length; i += 3) {
			put(grids, fruits, cells[i], cells[i + 1], cells[i + 2]);
		}
	}

	private static void put(int[][] grids, FruitSprite[][] fruits, int row, int column, int type) {
		grids[row][column] = type;
		fruits[row][column].setType(type);
	}

	FruitSprite fruit(int row, int column) {
		return ((FruitSprite[][]) get(game, "fruitSprites"))[row][column];
	}

	/** Clears the fruit at a cell as a run would, then lets the board settle. */
	@SuppressWarnings("unchecked")
	void clear(int row, int column) {
		((Map<String, FruitSprite>) get(game, "fruitClears")).put("" + row + column, fruit(row, column));
		call(game, "fruitClearBombs", true);
	}

	/** The four combo items, by type. */
	CombSprite[] combos() {
		CombSprite[] combos = new CombSprite[4];
		for (CombSprite combo : find(game.gameScene, CombSprite.class)) {
			combos[combo.getType()] = combo;
		}
		return combos;
	}

	/** Every entity of a class in the tree under root. */
	static <T> List<T> find(IEntity root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		for (int i = 0; i < root.getChildCount(); i++) {
			found.addAll(find(root.getChildByIndex(i), type));
		}
		return found;
	}

	static Object call(Object object, String name, Object... arguments) {
		for (Method method : object.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
				try {
					method.setAccessible(true);
					return method.invoke(object, arguments);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError(name);
	}

	static void set(Object object, String name, Object value) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(object, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
