/*
 * Receives the outcome and progress of a DownloadFile task: completion, failure, or progress
 * updates.
 */
package com.seltelio.playse.app;

/**
 * The Interface DownloadFileCallback.
 */
public interface DownloadFileCallback {
	
	void downloadComplete();
	
	void downloadError();
	
	/**
	 * total is the running byte count; percent is of the reported content length, and no updates
	 * arrive when that length is unknown.
	 */
	void downloadProgress( long total, int percent );
}
