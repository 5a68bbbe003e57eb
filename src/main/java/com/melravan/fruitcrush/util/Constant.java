package com.melravan.fruitcrush.util;

/**
 * Values shared by Game and FruitSprite: a fruit's state (fruitState) and its special kind
 * (fruitCate, -1 for none).
 */
public interface Constant {
	/** At rest on its cell. */
	int FRUIT_NORMAL = 0;
	/** Sliding along a fall path; match checks wait until no fruit is moving. */
	int FRUIT_MOVING = 1;
	/** Made by runs both ways: fires beams along its row and column. */
	int FRUIT_CROSS = 2;
	/** Made by a run of 5: hits every fruit of one target type. */
	int FRUIT_ALL = 3;
	/** Made by a vertical run of 4: hits its row. */
	int FRUIT_H = 4;
	/** Made by a horizontal run of 4: hits its column. */
	int FRUIT_V = 5;
}
