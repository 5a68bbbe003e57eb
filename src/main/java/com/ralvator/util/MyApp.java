/*
 * Holds four parallel static tables describing a list of apps, where the same index in each array
 * refers to the same entry: a drawable icon, a package-style identifier, a display name and a
 * one-line tagline. An index from 0 to APP_NUM - 1 selects one entry across all four arrays.
 */
package com.ralvator.util;

import com.melravan.fruitcrush.R;

public final class MyApp {
	/**
	 * Drawable resource ids from the app's R class. Its length sets APP_NUM, so a new entry here
	 * needs a matching entry at the same position in the other three arrays.
	 */
	public static int[] appId = new int[]{
		R.drawable.buttoncrush,
		R.drawable.fruitbreak,
		R.drawable.fruitcrush,
		R.drawable.fruitmania,
		R.drawable.jewelmatch2,
		R.drawable.jewelmatch3,
		R.drawable.jewelquest2,
		R.drawable.jewelquest3,
		R.drawable.jewelquest4,
		R.drawable.jewelquest5,
		R.drawable.jewelsquest,		
		R.drawable.traffic,
		R.drawable.fruitmania2,
		R.drawable.fruitsplash,
		R.drawable.cookieyummy,
		R.drawable.gemsmission2,
		R.drawable.gemsmission3,
		R.drawable.fruitmission,
		R.drawable.petmania
	};
	
	/**
	 * Package-name-form identifiers, one for each icon at the same index.
	 */
	public static String[] intents = new String[]{
		"com.melravan.buttonscrush",
		"com.melravan.fruitbreak",
		"com.melravan.fruitcrush",
		"com.melravan.fruitmania",
		"com.melravan.jewelmatch2",
		"com.melravan.jewelmatch3",
		"com.melravan.jewelquest2",
		"com.melravan.jewelquest3",
		"com.melravan.jewelquest4",
		"com.melravan.jewelquest5",
		"com.ralvator.jewelsquest",
		"com.melravan.trafficunblock",
		"com.melravan.fruitmania2",
		"com.melravan.fruitsplash",
		"com.melravan.cookieyummy",
		"com.melravan.gemsmission2",
		"com.melravan.gemsmission3",
		"com.melravan.fruitsplash2",
		"com.melravan.petmania"
	};
	
	/**
	 * Display titles, aligned by index with appId.
	 */
	public static String[] appName = new String[]{
		"Buttons Crush",
		"Fruit Break",
		"Fruit Crush",
		"Fruit Mania",
		"Jewel Match 2",
		"Jewel Match 3",
		"Jewel Quest 2",
		"Jewel Quest 3",
		"Jewel Quest 4",
		"Jewel Quest 5",
		"Jewels Quest",
		"Traffic Unblock",
		"Fruit Mania 2",
		"Fruit Splash",
		"Cookie Yummy",
		"Gems Mission2",
		"Gems Mission 3",
		"Fruit Mission",
		"Pet Mania"
	};
	
	/**
	 * Short taglines, aligned by index with appName.
	 */
	public static String[] appInfo = new String[]{
		"Collect all of the coins!",
		"Farm puzzle adventure!",
		"Easy to play,hard to master!", 
		"Collect fruits, Fantastic!",
		"Awesome visual effects !",
		"Match 3,Disppear the jewels!",
		"More than 2 million downloads!",
		"More than 1 million downloads!",
		"More than 1 million downloads!",
		"Everyone loves to play this game!",
		"More than 50w downloads!",
		"Help the red car get out!",
		"Fruit Collect in this little farm!",
		"Wars of fruit and the mud",
		"New Game about Cookie",
		"Collect the jewels",
		"Jewel Match game",
		"The mission of Fruit",
		"Collect pets"
	};
	
	/**
	 * Computed once at class initialization from appId's 19 entries, so reassigning appId later
	 * leaves this count unchanged.
	 */
	public static final int APP_NUM = appId.length;
	
}
