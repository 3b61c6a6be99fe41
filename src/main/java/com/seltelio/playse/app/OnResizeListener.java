/*
 * Reports an id with the new and old sizes after a resize.
 */
package com.seltelio.playse.app;

public interface OnResizeListener {
	/**
	 * Called when the view is resized.
	 */
	void OnResize(int id, int xNew, int yNew, int xOld, int yOld);
}
