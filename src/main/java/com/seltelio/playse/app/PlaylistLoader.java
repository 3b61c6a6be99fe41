/*
 * Fetches an HLS master playlist off the UI thread and builds one PlayItem per variant stream.
 * When a subtitles rendition is listed, it also downloads that text as UTF-8. A 403 reply, a body
 * without #EXTM3U, or any exception ends the work with error set. onPostExecute then hands url,
 * streamList, error and subData to the callback on the main thread.
 */
package com.seltelio.playse.app;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * Loads an HLS master playlist: its streams and its subtitle text.
 */
public class PlaylistLoader extends AsyncTask<String, String, Boolean> {
	String url;
	String title;
	ArrayList<PlayItem> streamList;
	PlaylistError error = null;
	String subData = null;

	private TaskCompleteCallback callback;

	public PlaylistLoader(TaskCompleteCallback _callback, String title) {
		callback = _callback;
		this.title = title;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		url = params[0];

		Log.w("myApp", "loading playlist " + url);

		HttpClient httpclient = new DefaultHttpClient();

		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == 403) {
				error = PlaylistError.FORBIDDEN;
				return false;
			}
			String data = EntityUtils.toString(response.getEntity());
			if (!data.contains("#EXTM3U")) {
				error = PlaylistError.NOTMOBILE;
				return false;
			}

			streamList = new ArrayList<PlayItem>();
			String subUrl = null;
			String[] lines = data.split("\n");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				// A variant's URI is on the line after its tag, so a tag on the last line is
				// skipped. For example, 995.m3u8 read from /a/master.m3u8 resolves to /a/995.m3u8.
				if (line.startsWith("#EXT-X-STREAM-INF:") && i + 1 < lines.length) {
					streamList.add(new PlayItem(line, absolute(url, lines[i + 1].trim()), title));
				} else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=SUBTITLES")) {
					// If several subtitle renditions are listed, the last one wins.
					subUrl = absolute(url, uri(line));
				}
			}

			if (subUrl != null) {
				subData = EntityUtils.toString(httpclient.execute(new HttpGet(subUrl)).getEntity(), "UTF-8");
			}
			return true;
		} catch (Exception e) {
			error = PlaylistError.CONNECTIONLOST;
			return false;
		} finally {
			// Runs on every exit, including the early returns, so the client's connections are
			// always shut down.
			httpclient.getConnectionManager().shutdown();
		}
	}

	protected void onPostExecute(Boolean result) {
		// streamList is null when loading failed before parsing, and subData is null when no
		// subtitles were listed.
		callback.playlistLoaded(url, streamList, error, subData);
	}

	/** The address of spec, which may be relative to the playlist at base. */
	static String absolute(String base, String spec) throws Exception {
		return new URL(new URL(base), spec).toString();
	}

	/** The URI="..." attribute of a playlist tag line. */
	static String uri(String line) {
		// Takes the text after the first URI=" up to the next quote. For example,
		// URI="subs.vtt",LANGUAGE="sv" gives subs.vtt.
		String attr = line.substring(line.indexOf("URI=\"") + 5);
		return attr.substring(0, attr.indexOf("\""));
	}
}
