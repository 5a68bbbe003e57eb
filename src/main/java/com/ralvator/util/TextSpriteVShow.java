package com.ralvator.util;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

/**
 * Holds a whole number and shows it with digit sprites from a 1x10 digit font (tile n is the digit
 * n). The digits are laid along y, digitWidth apart, and each is turned 90 degrees like the
 * board's fruits; centered puts them in the middle of length. The font has no minus sign, so a
 * number below 0 is held as 0; of a number with more than maxDigits digits the last ones show.
 */
public class TextSpriteVShow {

	private final Entity entity = new Entity();
	private final AnimatedSprite[] digits;
	private final int digitWidth, length;
	private final boolean centered;
	private final Scene scene;
	private int number;

	public TextSpriteVShow(int maxDigits, int digitWidth, int length, boolean centered, TiledTextureRegion fontRegion,
			Scene scene, BaseGameActivity activity) {
		this.digitWidth = digitWidth;
		this.length = length;
		this.centered = centered;
		this.scene = scene;
		digits = new AnimatedSprite[maxDigits];
		for (int i = 0; i < maxDigits; i++) {
			digits[i] = new AnimatedSprite(0, 0, fontRegion.deepCopy(), activity.getVertexBufferObjectManager());
			digits[i].setRotation(90);
			entity.attachChild(digits[i]);
		}
		setNumber(0);
	}

	public void attach(IEntity parent) {
		parent.attachChild(entity);
	}

	/**
	 * Attaches to the scene's layer with this index.
	 */
	public void attach(int layer) {
		scene.getChildByIndex(layer).attachChild(entity);
	}

	public void setPosition(float x, float y) {
		entity.setPosition(x, y);
	}

	public void setVisible(boolean visible) {
		entity.setVisible(visible);
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = Math.max(0, number);
		String text = String.valueOf(this.number);
		int count = Math.min(text.length(), digits.length);
		float start = centered ? (length - count * digitWidth) / 2f : 0;
		for (int i = 0; i < digits.length; i++) {
			digits[i].setVisible(i < count);
			if (i < count) {
				digits[i].setCurrentTileIndex(text.charAt(text.length() - count + i) - '0');
				digits[i].setPosition(0, start + i * digitWidth);
			}
		}
	}
}
