/*
 * Opens MainActivity under Robolectric and waits, by pumping the main looper, until HTML has been
 * loaded into its WebView with a base URL. It then calls the client's onPageFinished itself and
 * prints the WebView's URL and the title customWeb reports.
 */
package com.seltelio.playse.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host: opens MainActivity against the site stand-in
 * (README), lets PageLoader deliver the start page, finishes the page as the WebView would and
 * prints what the WebView then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = main.mwebview;
		Site.await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// The client is invoked directly because Robolectric's shadow WebView does not fire page
		// callbacks on its own.
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
		System.out.println("Page:  " + web.getUrl());
		System.out.println("Title: " + main.customWeb.getCurrentPageTitle());
	}
}
