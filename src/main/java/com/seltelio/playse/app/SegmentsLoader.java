/*
 * Reads an HLS media playlist off the UI thread and turns each #EXTINF entry into a Segment with
 * an estimated size and a running byte offset. It also adds each length to totalLength. A key tag
 * with a URI makes it download the key bytes into dir. onPostExecute reports the segments, the
 * total length, the key name and success.
 */
package com.seltelio.playse.app;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Loads an HLS media playlist into its segments, and saves its AES-128 key as crypt.key in dir.
 */
public class SegmentsLoader extends AsyncTask<String, String, Boolean> {
	ArrayList<Segment> segments = new ArrayList<Segment>();
	long totalLength = 0;
	String cryptName = "";
	int bandwidth;
	File dir;

	private PlayerCallback callback;

	public SegmentsLoader(PlayerCallback _callback, int bandwidth, File dir) {
		callback = _callback;
		this.bandwidth = bandwidth;
		this.dir = dir;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String url = params[0];

		Log.w("myApp", "loading segments " + url);

		HttpClient httpclient = new DefaultHttpClient();
		long position = 0;

		try {
			String[] lines = EntityUtils.toString(httpclient.execute(new HttpGet(url)).getEntity()).split("\n");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				if (line.startsWith("#EXTINF:") && i + 1 < lines.length) {
					// "#EXTINF:<seconds>," sizes the segment: seconds * bandwidth / 8 bytes.
					double seconds = Double.parseDouble(line.substring(8, line.indexOf(",")));
					Segment s = new Segment(segments.size());
					s.length = (int) (seconds * 1000);
					// For example, 4.5 s at 800000 b/s gives 4500 ms and 4.5 * 800000 / 8 = 450000
					// bytes.
					s.size = (int) (seconds * bandwidth / 8);
					s.startPosition = position;
					s.url = PlaylistLoader.absolute(url, lines[i + 1].trim());
					// position advances only after startPosition is taken, so each segment starts
					// where the previous one ended.
					position += s.size;
					totalLength += s.length;
					segments.add(s);
				} else if (line.startsWith("#EXT-X-KEY:") && line.contains("URI=\"")) {
					byte[] key = EntityUtils.toByteArray(httpclient.execute(
							new HttpGet(PlaylistLoader.absolute(url, PlaylistLoader.uri(line)))).getEntity());
					// Every key tag writes the same file, so the last key wins. cryptName stays
					// empty when the playlist has no key.
					FileOutputStream output = new FileOutputStream(new File(dir, "crypt.key"));
					output.write(key);
					output.close();
					cryptName = "crypt.key";
				}
			}
			return true;
		} catch (Exception e) {
			// Segments parsed before the failure stay in the list and are still reported, with
			// result false.
			return false;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	protected void onPostExecute(Boolean result) {
		callback.segmentsLoaded(segments, totalLength, cryptName, result);
	}
}
