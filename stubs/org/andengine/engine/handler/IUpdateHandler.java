package org.andengine.engine.handler;

/**
 * Stand-in for AndEngine's IUpdateHandler: something called on every engine update with the
 * seconds passed.
 */
public interface IUpdateHandler {

	void onUpdate(float pSecondsElapsed);

	void reset();
}
