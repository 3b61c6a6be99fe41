package com.seltelio.playse.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * The Class CustomWeb. 
 */
public class CustomWeb extends WebViewClient implements TaskCompleteCallback{
	
	/** The web history array */
	ArrayList<String> webHistory = new ArrayList<String>();
	
	/** The playlist error */
	PlaylistError plError = null;
	
	/** The current page url */
	String pageUrl;
	
	/** The current page title */
	String pageTitle;
	
	/** The video title */
	String videoTitle;
	
	/** The video length */
	int videoLength = 0;
	
	/** The video live */
	boolean videoLive = false;
	
	/** The hardware acceleration */
	boolean hardwareAcceleration = false;
	
	/** Open streams in the built-in PlayerActivity */
	boolean useDefaultPlayer = true;
	
	boolean useSDPlayer = true;
	
	/** The available streams of the loaded playlist */
	ArrayList<PlayItem> streamList;
	
	/** The subtitle url */
	String subItem;
	
	/** The url of the newest playlist loaded */
	String playlistUrl;
	
	/** Preferred maximum bandwidth */
	int bandwidthSetting = 600000;
	
	/** The progressbar */
	ProgressBar pbar;
	
	/** The progress dialog */
	ProgressDialog pDialog;
	
	/** Parent activity */
    private Activity mActivity;
    
	/**
	 * Instantiates a new custom web.
	 *
	 * @param pbar the progressbar
	 * @param wv the WebView activity
	 * @param firstLoad the first time app is started
	 * @param ma the parent activity
	 */
	public CustomWeb( ProgressBar pbar, WebView wv, boolean firstLoad, Activity ma ){
		// Only the first launch loads the start page here; otherwise the caller has to load or
		// restore a page.
		mActivity = ma;
		this.pbar = pbar;
		
		
		if( firstLoad ){
			loadPage( wv, "http://www.svtplay.se/" );
		}
	}
	
	/**
	 * Go to oppetarkiv.se
	 *
	 * @param wv the web view
	 */
	public void gotoOppetarkiv( WebView wv ){
		loadPage( wv, "http://www.oppetarkiv.se/" );
	}
	
	/**
	 * Go to svtplay.se
	 *
	 * @param wv the web view
	 */
	public void gotoSVTPlay( WebView wv ){
		loadPage( wv, "http://www.svtplay.se/" );
	}
	
	/**
	 * Refresh page.
	 *
	 * @param wv the web view
	 */
	public void refresh(WebView wv){
		// Reloads the newest history entry: the page shown or still loading.
		loadPage(wv, webHistory.get( webHistory.size() - 1 ) );
	}
		
	/**
	 * Show alert forbidden.
	 */
	private void showAlertForbidden(){

    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
    	
    	alertDialogBuilder.setTitle("Videon är inte tillgänglig.");
    	
    	alertDialogBuilder
    		.setMessage("Denna videon är inte tillgänglig utanför Sverige.")
    		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				dialog.cancel();
    			}
    		  })
    	;
    	
    	AlertDialog alertDialog = alertDialogBuilder.create();
   
    	alertDialog.show();
	}

	/**
	 * Show alert mobile.
	 */
	private void showAlertMobile() {
		
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
    	
    	alertDialogBuilder.setTitle("Videon är inte tillgänglig.");
    	
    	alertDialogBuilder
    		.setMessage("Denna videon är inte tillgänglig på mobiltelefoner.")
    		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				dialog.cancel();
    			}
    		  })
    	;
    	
    	AlertDialog alertDialog = alertDialogBuilder.create();
   
    	alertDialog.show();
	}	
	
	/**
	 * Show alert page disconnect.
	 *
	 * @param url the url
	 * @param view the web view
	 */
	private void showAlertPageDisconnect( final String url, final WebView view ){

    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
    	
    	alertDialogBuilder.setTitle("Anslutningen misslyckades");
    	
    	alertDialogBuilder
    		.setMessage("SVT Play går för tillfället inte att nå. Sidan kan inte visas.")
    		.setPositiveButton("Försök igen",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				// Retries the same URL through loadPage, so it is added to the history again
    				// only if it is not already the newest entry.
    				loadPage( view, url );
    				dialog.cancel();
    			}
    		  })
    		.setNegativeButton("Avbryt",new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,int id) {
    					dialog.cancel();
    			}
    		})
    	;
    	
    	AlertDialog alertDialog = alertDialogBuilder.create();
   
    	alertDialog.show();
	}
	
	/**
	 * Show alert playlist disconnect.
	 *
	 * @param url the url
	 */
	private void showAlertPlaylistDisconnect( final String url ){

    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
    	
    	alertDialogBuilder.setTitle("Videon är inte tillgänglig.");
    	
    	alertDialogBuilder
    		.setMessage("Anslutningen misslyckades. SVT Play går för tillfället inte att nå.")
    		.setPositiveButton("Försök igen",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				// Loads the failed playlist again with the current videoTitle and starts it.
    				loadPlaylist( url, videoTitle );
    				startVideo();
    				dialog.cancel();
    			}
    		  })
    		.setNegativeButton("Avbryt",new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,int id) {
    					dialog.cancel();
    			}
    		})
    	;
    	
    	AlertDialog alertDialog = alertDialogBuilder.create();
   
    	alertDialog.show();
	}
	
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}
	
    /**
     * Receiving an error.
     *
     * @param view the web view
     * @param errorCode the error code
     * @param description the error description
     * @param failingUrl the failing url
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	super.onReceivedError( view,  errorCode, description,  failingUrl);
    }
	
	@Override
	public void onPageFinished(WebView view, String url) {

		super.onPageFinished( view, url );
		// Progress goes 1 in loadPage, 8 in pageLoaded and 10 here.
		pbar.setProgress(10);
		pbar.invalidate();
		pbar.setVisibility(View.INVISIBLE);
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
		// The bar is raised last so it stays above the page.
		pbar.bringToFront();
	
	}
	
    /**
     * Get the correct stream item - the one that meets the bandwidth bandwidthSetting option
     *
     * @return the correct stream
     */
    public PlayItem getCorrectStream(){
    	
    	//One more check if there is no data yet..
    	if( streamList == null && plError == null ){

    		// If the playlist has not arrived yet, this dialog is the marker that a start is
    		// pending: playlistLoaded sees pDialog non-null, dismisses it and calls startVideo again.
    		try{
    			pDialog = ProgressDialog.show( mActivity, "", 
    					"Laddar videoklippet. Vänta...", true);
    		} catch( Exception e ){}
    		
    		return null;
    	} else if( plError == PlaylistError.CONNECTIONLOST ){
    		
    		// The retry loads the same playlist.
    		this.showAlertPlaylistDisconnect( playlistUrl );
    		
    		return null;
    	} else if( plError == PlaylistError.NOTMOBILE ){
    		
    		this.showAlertMobile();
    	
    		return null;
    	} else if( plError == PlaylistError.FORBIDDEN ){
    		
    		this.showAlertForbidden();
    	
    		return null;
    	} else{
    	
    		//Did we get anything? If yes, sort the list fast, then make a choice.
    		if( streamList.size() > 0 ){
	    		// Stable insertion sort, ascending by bandwidth; equal bandwidths keep their
	    		// playlist order because the scan passes entries with equal bandwidth.
	    		ArrayList<PlayItem> sortedList = new ArrayList<PlayItem>();
	    			
	    		for( int i=0; i<streamList.size(); i++ ){
	    			int j;
	    				
	    			for( j=0; ( j<sortedList.size() && sortedList.get(j).bandwidth <= streamList.get(i).bandwidth ); ++j );
	    				
	    			sortedList.add( j, streamList.get(i) );
	    		}
	    			
	    		//Time to choose
	    		int correctIndex = 0;

	    		// Picks the highest bandwidth not above bandwidthSetting, or the lowest stream if
	    		// all exceed it. Example: 1200000, 300000, 600000 with setting 600000 gives
	    		// 600000; with setting 200000 it gives 300000.
	    		for( int i=0; ( i<sortedList.size() && sortedList.get(i).bandwidth <= bandwidthSetting ); ++i ){
	    			correctIndex = i;
	    		}
	    		
	    		Log.w("myApp", sortedList.get( correctIndex ).url );
	    			
	    		return sortedList.get( correctIndex );
	    		
    		}
    	} 
    	
    	//Empty stream list
    	return null;

    }
	
	@Override
    public boolean shouldOverrideUrlLoading( WebView view , String url ) {
		// The text after "android?play=" is the URL-encoded playlist address.
		String playPrefix = "android?play=";
		String kanaler = "kanaler/";
		
		/*
		 * Check if this url is the one to load into the player 
		 * to play a stream
		 */
		if( url.contains( "android?play") ){
			
			//Prepare the url
			String playlist = url.substring( url.indexOf(playPrefix) + playPrefix.length() );
			
			try {
				playlist = URLDecoder.decode( playlist, "UTF-8");
				
				if( playlist.contains( kanaler ) ) {
					// Title is the path segment after "kanaler/" up to "?" or the end, upper-cased.
					// Example: ".../kanaler/svt1?type=x" gives "SVT1". Otherwise videoTitle keeps
					// the value set by pageLoaded.
					String channel = playlist.substring( playlist.indexOf(kanaler) + kanaler.length() );
					if( channel.contains("?") ) channel = channel.substring( 0, channel.indexOf("?") );
					videoTitle = channel.toUpperCase();
				}
			
		    } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
			
			// loadPlaylist clears streamList and plError first, so a list from an earlier video is
			// never played; if nothing has arrived when startVideo runs, it shows the wait dialog
			// instead.
			loadPlaylist( playlist, videoTitle );	
			
			startVideo();

		//If any other link or action is opened.
		} else {
			
				// Every URL is handled here and true is returned, so the WebView never navigates
				// by itself; SVT pages go through PageLoader and everything else goes to an
				// external browser.
				if( url.equals("about:blank") ){	
					//Nothing to load
				} else if( url.contains( "svtplay.se" ) || url.contains( "oppetarkiv.se" ) ){
					loadPage( view , url );
				} else {
					
					/* Open in a browser... */
					Intent webIntent = new Intent(Intent.ACTION_VIEW);
					webIntent.setData(Uri.parse( url ) );
					mActivity.startActivity(webIntent);
				}

			}

        return true;
    }

	/**
	 * Load page in a WebView activity.
	 *
	 * @param view the web view
	 * @param url the url
	 */
	public void loadPage( WebView view, String url ){
		
		PageLoader ploader = new PageLoader( this, view );
		ploader.execute( new String[]{ url } );	
	
		//Keep a history for back function
		if( webHistory.size() > 0 ){
			String newest = webHistory.get( webHistory.size() - 1 );
			
			// Skips the URL when it equals the newest entry, so refresh and retry do not stack
			// duplicates.
			if( !url.equals( newest ) ){
				webHistory.add( url );
			}
		} else {
			webHistory.add( url );
		}
	
		pbar.setVisibility( View.VISIBLE );
		pbar.setProgress( 1 );
		pbar.invalidate();
	}
	
	/**
	 * Start video.
	 */
	private void startVideo(){
		PlayItem pi = getCorrectStream();
		if( pi != null ){ 
			
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( "mp4" );
    	
      		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
      		mediaIntent.setDataAndType(Uri.parse( pi.url ), mimeType);
      		
      		if( useDefaultPlayer ){
      			// Pins the intent to the built-in player; without it the system picks a handler
      			// for the mp4 type.
      			mediaIntent.setClassName( "com.seltelio.playse", "com.seltelio.playse.app.PlayerActivity" );
      		}
      		
      		mediaIntent.putExtra( "itemTitle", videoTitle);
    		mediaIntent.putExtra( "itemLength", videoLength );
    		mediaIntent.putExtra( "itemLive", videoLive );
    		mediaIntent.putExtra( "itemBandwidth", pi.bandwidth );
    		mediaIntent.putExtra( "useHardware",  hardwareAcceleration );
    		 		
    		if( subItem != null ){
    			mediaIntent.putExtra( "itemSub", subItem );
    		} else {
    			// An empty string is sent when there are no subtitles, so itemSub is never null.
    			mediaIntent.putExtra( "itemSub", "" );
    		}
    		
    		mediaIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
    		mActivity.startActivity( mediaIntent );
		}
	}
	
    /**
     * Playlist has been loaded. Check errors, hide dialogs.
     *
     * @param url the url
     * @param streamList the Playlist 
     * @param error the playlist error 
     * @param subData the subtitle
     */
    @Override
    public void playlistLoaded( String url, ArrayList<PlayItem> streamList, PlaylistError error, String subData ){
    	
		if( error == null ){
			// Stream list and subtitle are taken only on success; on error the list is cleared, so
			// getCorrectStream reports the error instead of playing an old list.
			this.streamList = streamList;
			subItem = subData;
			Log.w("myApp", "cw playlist loaded " + streamList);
		} else {
			this.streamList = null;
		}
		plError = error;
		// A non-null pDialog means getCorrectStream is waiting for this list; the start is retried
		// only in that case.
		if( pDialog != null ){ 
			pDialog.dismiss();
			pDialog = null;
			
			startVideo();
		}
    }
	
	/**
     * Page has been loaded.
     *
     * @param url the url
     * @param encoding the encoding
     * @param data the data
     * @param view the web view
     * @param playlink does the page include stream link?
     * @param time the video length
     * @param title the video title
     * @param pageTitle the page title
     * @param isLive is the video a live stream
     */
    @Override
    public void pageLoaded( String url, String encoding, String data, WebView view, 
    		boolean playlink, int time, String title, String pageTitle, boolean isLive ){
        
    	this.pageUrl = url;
    	this.pageTitle = pageTitle;
    	
        // The page URL is the base URL, so relative links in the fetched data resolve against it,
        // and it is also the history URL.
        view.loadDataWithBaseURL( url, data, null, encoding, url);
   
        pbar.setProgress(8);
		pbar.invalidate();
		
		// Video fields change only for pages with a play link; other pages leave the previous
		// values.
		if( playlink ){
			videoLength  = time;
			videoTitle = title;
			videoLive = isLive;
		}
    	
    }
    
    /**
     * Set the preferred video bandwidth.
     *
     * @param bandwidth the bandwidth
     */
    public void setBandwidth( int bandwidth ){
    	bandwidthSetting = bandwidth;
    }
    
    /**
     * Set the video player.
     *
     * @param setting the player setting (0 = built-in player, otherwise the system's choice)
     */
    public void setPlayer(int setting){
    	if( setting == 0 ) {
    		useDefaultPlayer = true;
    	} else {
    		useDefaultPlayer = false;
    	}
    }
    
    /**
     * Gets the current page title.
     *
     * @return the current page title
     */
    public String getCurrentPageTitle(){
    	return pageTitle;
    }
    
    /**
     * Gets the current page url.
     *
     * @return the current page url
     */
    public String getCurrentPageUrl(){
    	return pageUrl;
    }
    
    /**
     * Load playlist.
     *
     * @param url the playlist url
     * @param title the video title
     */
	private void loadPlaylist( String url, String title ){
		plError = null;
		streamList = null;
		playlistUrl = url;
		// The playlist result comes back through playlistLoaded.
		PlaylistLoader ploader = new PlaylistLoader( this, title );
		ploader.execute( url );
	}
    
    /**
     * Can go back in web history array?
     *
     * @return true, if can go back
     */
    public boolean canGoBack(){
    	
    	return webHistory.size() > 1;
    }
    
    /**
     * Go back in web history array.
     *
     * @param view the web view activity
     */
    public void goBack(WebView view){
    	
    	PageLoader ploader = new PageLoader( this, view );
    	// Needs at least two entries, as canGoBack checks: the current page is dropped and the one
    	// before it is loaded without being added again.
    	webHistory.remove( webHistory.size()-1 );//Remove the current page and load the previous one
    	ploader.execute( new String[]{webHistory.get( webHistory.size() - 1 )} );	
    	pbar.setVisibility( View.VISIBLE );
		pbar.setProgress( 1 );
		pbar.invalidate();
    }
    
    /**
     * Get the history array.
     *
     * @return the history
     */
	public ArrayList<String> getHistory(){
    	// Returns the live list, not a copy.
    	return webHistory;
    }
    
    /**
     * Sets the history.
     *
     * @param wv the WebView activity
     * @param wh the web view history array
     */
    public void setHistory(WebView wv, ArrayList<String> wh){
    	// Takes the given list itself as the history; later changes go into that list.
    	webHistory = wh;
    }
	
	/**
	 * A problem has occurred with a page.
	 *
	 * @param view the web view
	 * @param url the url
	 */
	@Override
	public void pageError( WebView view, String url ){
		try{
			// Any exception while showing the dialog is swallowed.
			showAlertPageDisconnect( url, view );
		} catch(Exception e){
			
		}
	}
	
	/**
	 * Set hardware acceleration.
	 *
	 * @param si the selected index
	 */
	public void setHardwareAcceleration( int si ){
		// Indexes other than 0 and 1 leave the setting unchanged.
		if( si == 0 ){
			hardwareAcceleration = false;
		} else if( si == 1 ){
			hardwareAcceleration = true;
		}
	}

	/**
	 * Does this page show a loading dialog? 
	 *
	 * @return true, if showing progress dialog
	 */
	public boolean showingProgressDialog() {
		return pDialog != null;
	}
	
	/**
	 * Hide the progress dialog.
	 */
	public void hideProgressDialog(){
		if( pDialog != null ){
			// Clearing pDialog also cancels the pending start that playlistLoaded would otherwise
			// trigger.
			pDialog.dismiss();
			pDialog = null;
		}
	}
    
}
