/*
 * The main-thread receiver for load results. PlaylistLoader calls playlistLoaded from
 * onPostExecute, passing null for streamList or subData when they are absent.
 */
package com.seltelio.playse.app;

import android.webkit.WebView;

import java.util.ArrayList;

/**
 * The Interface TaskCompleteCallback. PageLoader and PlaylistLoader report back through it.
 */
public interface TaskCompleteCallback {

	void pageLoaded( String url, String encoding, String data, WebView view,
			boolean playlink, int time, String title, String pageTitle, boolean isLive );

	void pageError( WebView view, String url );

	void playlistLoaded( String url, ArrayList<PlayItem> streamList, PlaylistError error, String subData );
}
