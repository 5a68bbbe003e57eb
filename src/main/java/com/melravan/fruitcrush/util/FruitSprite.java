package com.melravan.fruitcrush.util;

import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * A fruit or special piece on the board. Its tile is type - 1; row, column, inUse, fruitState,
 * fruitCate and multiple are plain state that Game reads and writes. A badge from the multiple
 * region shows while multiple is above 0. The animations only add scale modifiers and change no
 * state.
 */
public class FruitSprite extends AnimatedSprite implements Constant {

	private final AnimatedSprite multipleSprite;
	private int type, row, column, multiple;
	private int fruitState = FRUIT_NORMAL;
	private int fruitCate = -1;
	private boolean inUse;

	public FruitSprite(float x, float y, float width, float height, TiledTextureRegion fruitRegion,
			TiledTextureRegion multipleRegion, VertexBufferObjectManager vbom) {
		super(x, y, width, height, fruitRegion, vbom);
		multipleSprite = new AnimatedSprite(0, 0, multipleRegion.deepCopy(), vbom);
		multipleSprite.setVisible(false);
		attachChild(multipleSprite);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
		setCurrentTileIndex(type - 1);
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public void setRowColumn(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	public int getFruitState() {
		return fruitState;
	}

	public void setFruitState(int fruitState) {
		this.fruitState = fruitState;
	}

	public int getFruitCate() {
		return fruitCate;
	}

	public void setFruitCate(int fruitCate) {
		this.fruitCate = fruitCate;
	}

	public int getMultiple() {
		return multiple;
	}

	/**
	 * The badge shows tile multiple - 1, the last tile for larger values.
	 */
	public void setMultiple(int multiple) {
		this.multiple = multiple;
		multipleSprite.setVisible(multiple > 0);
		if (multiple > 0) {
			multipleSprite.setCurrentTileIndex(Math.min(multiple, multipleSprite.getTileCount()) - 1);
		}
	}

	private void pulse(float delay, float duration, float scale) {
		registerEntityModifier(new SequenceEntityModifier(new DelayModifier(delay),
				new ScaleModifier(duration, 1f, scale), new ScaleModifier(duration, scale, 1f)));
	}

	public void touchAnimated() {
		pulse(0, 0.1f, 1.2f);
	}

	public void swapBackAnimated() {
		pulse(0, 0.08f, 0.85f);
	}

	public void multipleAnimated() {
		pulse(0, 0.15f, 1.3f);
	}

	public void fallAnimated() {
		registerEntityModifier(new ScaleModifier(0.08f, 1f, 0.9f));
	}

	public void fallDownAnimated() {
		registerEntityModifier(new SequenceEntityModifier(new ScaleModifier(0.08f, 0.9f, 1.1f), new ScaleModifier(0.08f, 1.1f, 1f)));
	}

	public void showAnimated(float delay) {
		pulse(delay, 0.15f, 1.3f);
	}
}
