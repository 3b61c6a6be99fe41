/*
 * Holds two text lines shown between a start and end time.
 */
package com.seltelio.playse.app;

public class Paragraph {
	public String line1;
	public String line2;
	public long startTime;
	public long endTime;
}
