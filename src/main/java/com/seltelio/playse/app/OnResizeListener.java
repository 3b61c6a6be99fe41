package com.seltelio.playse.app;

public interface OnResizeListener {
	/**
	 * Called when the view is resized.
	 */
	void OnResize(int width, int height, int left, int top, int time);
}
