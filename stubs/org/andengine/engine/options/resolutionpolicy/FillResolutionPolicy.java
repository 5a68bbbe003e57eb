package org.andengine.engine.options.resolutionpolicy;

/**
 * Stand-in for AndEngine's FillResolutionPolicy: the surface fills its view and the camera is
 * stretched over it (see RenderSurfaceView).
 */
public class FillResolutionPolicy {
}
