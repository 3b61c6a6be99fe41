/*
 * Receives loaded segments, their total length, a name and a success flag.
 */
package com.seltelio.playse.app;

import java.util.ArrayList;

public interface PlayerCallback {
	void segmentsLoaded(ArrayList<Segment> segments, long totalLength, String cryptName, Boolean result);
}
