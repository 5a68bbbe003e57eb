package org.andengine.engine.handler.timer;

/**
 * Stand-in for AndEngine's ITimerCallback: called by a {@link TimerHandler} when its time is up.
 */
public interface ITimerCallback {

	void onTimePassed(TimerHandler pTimerHandler);
}
