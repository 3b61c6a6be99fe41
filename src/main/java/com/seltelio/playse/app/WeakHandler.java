/*
 * Subclasses reach their owner through getOwner, which returns null once the owner has been
 * collected, so each use must check for null.
 */
package com.seltelio.playse.app;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly, so that a pending message does not keep it alive.
 */
public abstract class WeakHandler<T> extends Handler {
	private final WeakReference<T> mOwner;

	public WeakHandler(T owner) {
		mOwner = new WeakReference<T>(owner);
	}

	public T getOwner() {
		return mOwner.get();
	}
}
