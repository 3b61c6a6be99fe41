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
	public PlayItem(String discription, String u, String t){
		url = u;
		title = t;
		discription = discription.substring(discription.indexOf("BANDWIDTH=")+ 10);
		// BANDWIDTH may be the last attribute, with no comma after it.
		String diff = discription.contains(",") ? discription.substring(0, discription.indexOf(",")) : discription;
		bandwidth = Integer.valueOf(diff);
		resolution = "";
	}
}
