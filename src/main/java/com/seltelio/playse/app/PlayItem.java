/*
 * One playlist variant with its bandwidth, url, title and resolution.
 */
package com.seltelio.playse.app;

public class PlayItem{
	public int bandwidth;
	public String url;
	public String title;
	public String resolution;
	
	public PlayItem(int bw, String u, String t){
		bandwidth = bw;	
		url = u;
		title = t;
	}
	public PlayItem(String description, String u, String t){
		url = u;
		title = t;
		// Skips the 10 characters of "BANDWIDTH=", so "BANDWIDTH=995000,RESOLUTION=768x432" yields
		// 995000. Resolution stays empty.
		description = description.substring(description.indexOf("BANDWIDTH=")+ 10);
		// BANDWIDTH may be the last attribute, with no comma after it.
		String bandwidthText = description.contains(",") ? description.substring(0, description.indexOf(",")) : description;
		bandwidth = Integer.valueOf(bandwidthText);
		resolution = "";
	}
}
