/*
 * A RelativeLayout that passes every size change on to one optional listener, after the superclass
 * has handled it, together with the layout's own view id.
 */
package com.seltelio.playse.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The player's root layout. It reports each change of its size to its OnResizeListener.
 */
public class PlayerLayout extends RelativeLayout {
	private OnResizeListener mListener;

	public PlayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The id lets one listener tell several layouts apart. Without a listener the change is
		// ignored.
		if (mListener != null) mListener.OnResize(getId(), w, h, oldw, oldh);
	}
}
