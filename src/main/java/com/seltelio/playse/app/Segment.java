/*
 * A mutable record that SegmentsLoader fills for each #EXTINF entry, numbered by its position in
 * the list.
 */
package com.seltelio.playse.app;

/**
 * One segment of a media playlist.
 */
public class Segment {
	public int id;
	/** Length in ms */
	public int length;
	/** Size in bytes, from the length and the bandwidth */
	public int size;
	/** The sizes of the segments before this one */
	public long startPosition;
	public String url;

	public Segment(int id) {
		this.id = id;
	}
}
