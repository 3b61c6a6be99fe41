/*
 * Fetches one page off the main thread and extracts what the player needs: the body, its charset,
 * a page title, a video title, and whether the page holds a player and a live broadcast.
 * doInBackground performs the HTTP GET and the parsing. onPostExecute then reports to the callback
 * on the UI thread, calling pageLoaded on success or pageError if any step threw.
 */
package com.seltelio.playse.app;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.webkit.WebView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PageLoader extends AsyncTask<String, String, Boolean> {
	String data;
	String encoding;
	String url;
	String pageTitle;
	String title;
	WebView view;
	boolean hasPlaylist = false;
	int timeInt = 0;
	boolean isLive = false;

	private TaskCompleteCallback callback;

	public PageLoader(TaskCompleteCallback _callback, WebView view) {
		callback = _callback;
		this.view = view;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		url = params[0];

		Log.w("myApp", "loading" + url);

		HttpClient httpclient = new DefaultHttpClient();
		boolean result = false;

		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));

			publishProgress("3");
			HttpEntity entity = response.getEntity();
			data = EntityUtils.toString(entity);
			publishProgress("5");
			encoding = EntityUtils.getContentCharSet(entity);

			// Outside video pages, the title is the alt text just before "playTitleLogo". The code
			// starts after the last "alt=", skipping five characters for alt= and its opening
			// quote, reads up to the next quote, then HTML-decodes the result.
			if (!url.contains("/video/") && data.contains("playTitleLogo")) {
				pageTitle = data.substring(0, data.indexOf("playTitleLogo"));
				pageTitle = pageTitle.substring(pageTitle.lastIndexOf("alt=") + 5);
				pageTitle = Html.fromHtml(pageTitle.substring(0, pageTitle.indexOf("\""))).toString();
			}

			String marker = "<a id=\"player\" class=\"svtplayer";
			// A player anchor, or any url containing "kanaler", marks the page as holding a
			// playlist. data-livestart additionally marks it live.
			if (data.contains(marker) || url.contains("kanaler")) {
				hasPlaylist = true;
				// if live :
				if(data.contains("data-livestart")){
					isLive = true;
				}

				marker = "data-title=\"";
				if (data.contains(marker)) {
					title = data.substring(data.indexOf(marker) + marker.length());
					title = Html.fromHtml(title.substring(0, title.indexOf("\""))).toString();
				}
			}

			// Fallback order for pageTitle: the logo alt text, then the player's data-title, then
			// the text of the HTML title element.
			if (pageTitle == null && title != null) {
				pageTitle = title;
			} else if (pageTitle == null) {
				 pageTitle = Html.fromHtml(data.substring(data.indexOf("<title>") + 7, data.indexOf("</title>"))).toString();
			 }

			result = true;
		} catch (Exception e) {
			result = false;
		} finally {
			// Runs in finally, so the client's connections are released on both success and
			// failure.
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}

	protected void onProgressUpdate(String... s) {
	}

	protected void onPostExecute(Boolean result) {

		if (result) {
			callback.pageLoaded(url, encoding, data, view, hasPlaylist, timeInt, title, pageTitle, isLive);

		} else {
			callback.pageError(view, url);
		}
	}
}
