package org.andengine.opengl.vbo;

/**
 * Stand-in for AndEngine's VertexBufferObjectManager: passed to entities' constructors; holds
 * nothing here, as nothing is drawn.
 */
public class VertexBufferObjectManager {
}
