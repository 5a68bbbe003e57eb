/*
 * Builds MainActivity through its lifecycle and prints a text picture of the menu: camera size and
 * music state, the two switches, the level grid ten to a line and the games list.
 */
package com.melravan.fruitcrush;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric, and prints what MainActivity shows. Run by the
 * README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		// setup runs create, start and resume, so onResume has loaded toplevel before the cells
		// are read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs whatever is still queued on the main looper before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Fruit Crush: camera " + MainActivity.CAMERA_WIDTH + "x" + MainActivity.CAMERA_HEIGHT
				+ ", music " + (MainActivity.backMusic.isPlaying() ? "playing" : "stopped"));
		for (int id : new int[] { R.id.music, R.id.effect }) {
			CheckBox box = main.findViewById(id);
			System.out.println("[" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
		}
		GridView levels = main.findViewById(R.id.levels);
		StringBuilder line = new StringBuilder("Levels:");
		for (int i = 0; i < levels.getAdapter().getCount(); i++) {
			// A new line starts at every tenth level and a cell's line break becomes a space, so
			// an open level 1 without stars prints "1 ---".
			line.append(i % 10 == 0 ? "\n" : "  ").append(((TextView) levels.getAdapter().getView(i, null, levels)).getText().toString().replace('\n', ' '));
		}
		System.out.println(line);
		ListView games = main.findViewById(R.id.games);
		System.out.println("More games:");
		for (int i = 0; i < games.getAdapter().getCount(); i++) {
			System.out.println("  " + ((TextView) games.getAdapter().getView(i, null, games)).getText().toString().replace("\n", " - "));
		}
	}
}
