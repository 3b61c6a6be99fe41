package com.seltelio.playse.app;

import java.util.ArrayList;

public interface PlayerCallback {
	void segmentsLoaded(ArrayList<Segment> segments, long contentLength, String filename, Boolean append);
}
