/*
 * The three kinds of error a playlist load can report.
 */
package com.seltelio.playse.app;

public enum PlaylistError {
	NOTMOBILE, FORBIDDEN, CONNECTIONLOST;
}
