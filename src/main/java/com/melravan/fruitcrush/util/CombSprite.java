/*
 * A touchable combo item whose action a subclass supplies, with a looping pulse that marks it as
 * armed.
 */
package com.melravan.fruitcrush.util;

import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * A combo item: a touch calls buttonAction(), and Game decides what it does. type picks the combo's
 * effect and coinNeed is its price; it pulses while armed.
 */
public abstract class CombSprite extends Sprite {

	/**
	 * Both are 0 until the caller sets them.
	 */
	private int type, coinNeed;

	public CombSprite(float x, float y, TextureRegion region, VertexBufferObjectManager vbom) {
		super(x, y, region, vbom);
	}

	public abstract void buttonAction();

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// Only the press fires, and true is returned for every event, so a move or release over
		// the item neither repeats the action nor passes on.
		if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
			buttonAction();
		}
		return true;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCoinNeed() {
		return coinNeed;
	}

	public void setCoinNeed(int coinNeed) {
		this.coinNeed = coinNeed;
	}

	public void comboAnimated() {
		registerEntityModifier(new LoopEntityModifier(new SequenceEntityModifier(new ScaleModifier(0.4f, 1f, 1.15f),
				new ScaleModifier(0.4f, 1.15f, 1f))));
	}

	/**
	 * clearEntityModifiers drops every modifier on the item, not just the pulse, and the scale
	 * reset undoes a stop taken mid-pulse.
	 */
	public void stopAnimated() {
		clearEntityModifiers();
		setScale(1f);
	}
}
