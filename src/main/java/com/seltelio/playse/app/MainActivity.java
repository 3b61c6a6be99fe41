/*
 * Hosts the web view that browses the video site and wires it to CustomWeb, which loads pages,
 * keeps the browsing history and holds the chosen bandwidth and player. onCreate restores that
 * history after recreation, writes any missing default preferences and pushes the stored video and
 * player settings into CustomWeb. Later preference changes arrive through
 * onSharedPreferenceChanged. Search intents, favorites sent from FavoritesActivity, options menu
 * items and the back key all end in CustomWeb calls on the same web view. Favorites are appended
 * here to the string that FavoritesActivity parses.
 */
package com.seltelio.playse.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.seltelio.playse.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	WebView mwebview;
	CustomWeb customWeb;
	ProgressBar pbar;
	VideoView mVideoView;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Below Honeycomb the title bar is dropped. From Honeycomb on, the menu carries a
		// SearchView instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
		}

		setContentView(R.layout.activity_main);
		
		final TextView titleTextView1 = (TextView) findViewById(R.id.checkedTextView1);
		final TextView titleTextView = (TextView) findViewById(R.id.textView1);
		final ImageView icon = (ImageView) findViewById(R.id.imageView1);
		
		mwebview = (WebView) findViewById(R.id.webView1);
		// The web view cache is cleared when the WebViewDatabase cannot be obtained, whether
		// getInstance returns null or throws.
		try{
			WebViewDatabase wvb = WebViewDatabase.getInstance(this);
			if(wvb != null){
				
			}else{
				mwebview.clearCache(true);
			}
		}catch(Exception e){
			mwebview.clearCache(true);
		}
		mwebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		pbar = (ProgressBar) findViewById(R.id.progressBar2);
		// Progress runs on a scale of 0 to 10. The bar starts hidden and is passed to CustomWeb
		// below.
		pbar.setMax(10);
		pbar.setVisibility(View.INVISIBLE);
	    
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered so that later edits to the default preferences reach
		// onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this); 
	    
	    // A fresh start hides the web view. After recreation, the history saved in
	    // onSaveInstanceState goes back to CustomWeb and its last entry is reloaded.
	    if (savedInstanceState == null) {
			mwebview.setVisibility(View.INVISIBLE);
			customWeb = new CustomWeb(pbar, mwebview, true, this);
	    }else{
	    	customWeb = new CustomWeb(pbar, mwebview, false, this);
	    	ArrayList<String> sa = savedInstanceState.getStringArrayList("webHistory");
	    	customWeb.setHistory(mwebview, sa);
	    	if(sa.size() > 0){
		    customWeb.loadPage(mwebview, sa.get(sa.size()-1));
	    	}
	    }
		mwebview.getSettings().setJavaScriptEnabled(true);
		mwebview.setWebViewClient(customWeb);
		
		
		// Defaults are written only when a key is missing. The video setting gets the lower entry
		// when the os.arch property contains "armv6" and the higher one otherwise, and the player
		// setting gets in-app playback.
		String videopref = prefs.getString("videopref2", null);
		if(videopref == null){
			SharedPreferences.Editor editor = prefs.edit();
			if(System.getProperty("os.arch").contains("armv6")){
				editor.putString("videopref2",  "512x288 – 560kb/s");
			}else{
				editor.putString("videopref2",  "768x432 – 995kb/s");
			}
			editor.commit();
		}  
		String playerpref = prefs.getString("playerpref", null);
		if(playerpref == null){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("playerpref",  "Uppspelning i denna app (rekommenderat)");
			editor.commit();
		}  
		// Called directly because the listener only reports changes made after registration, so
		// the stored values must be pushed into CustomWeb once at startup.
		onSharedPreferenceChanged(prefs, "videopref2");
		onSharedPreferenceChanged(prefs, "playerpref");
		
	}

	/**
	 * An intent with a data string is treated as a path under the site root. One without a data
	 * string carries a typed query and goes to doMySearch.
	 */
	private void doSearch(Intent intent) {
		String extra = intent.getDataString();
		if(extra == null){
			extra = intent.getStringExtra(SearchManager.QUERY);
			doMySearch(extra);
		}else{
			
			String correct = "http://www.svtplay.se" + extra;
			customWeb.loadPage(mwebview, correct);
		}
	}

	private void doMySearch(String extra) {
		try {
	    	// The query is UTF-8 URL-encoded into the site's search address, so "a b" becomes
	    	// "a+b".
	    	String searchString = "http://www.svtplay.se/sok?q=" + URLEncoder.encode(extra, "utf-8");
	    	
	    	customWeb.loadPage(mwebview, searchString);
		} catch (UnsupportedEncodingException e) {
			
		}
		
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Search intents go to doSearch. View intents, as sent by FavoritesActivity, load the page
		// named in their "url" extra.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			doSearch(intent);
		}else{
			if (Intent.ACTION_VIEW.equals(intent.getAction())){
				String url = intent.getStringExtra("url");
				customWeb.loadPage(mwebview, url);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			// Back first closes an open progress dialog, then steps back through CustomWeb's
			// history, and closes the activity only when there is nothing left to go back to.
			case KeyEvent.KEYCODE_BACK: 
				if (customWeb.showingProgressDialog())	{
					customWeb.hideProgressDialog();
				} else if (customWeb.canGoBack())	{
					customWeb.goBack(mwebview);
				} else	{
					finish();
				}    
				break;	
			case KeyEvent.KEYCODE_SEARCH:
				onSearchRequested();
			break;
			default:	   
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}


	@Override
	protected void onSaveInstanceState(Bundle outState){
		Log.w("myApp", "onSaveInstanceState called");
		super.onSaveInstanceState(outState);
		// Stored under "webHistory", the key onCreate reads to restore the browsing state.
		ArrayList<String> webHistory = customWeb.getHistory();
		outState.putStringArrayList("webHistory", webHistory);
		return;
	}

	/**
	 * Item IDs must match the cases in onOptionsItemSelected. From Honeycomb on, search is the
	 * SearchView from the inflated menu, so ID 2 is added only on older versions, which also lack
	 * IDs 3 and 4.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
			getMenuInflater().inflate(R.menu.options_menu, menu);
			menu.add(0, 1, 0,"Uppdatera sida");
			menu.add(0, 3, 2, "Till SVT Play");
			menu.add(0, 4, 3, "Till öppet Arkiv");
			menu.add(1, 5, 4, "Favoriter");
			menu.add(1, 6, 5, "Inställningar");
			menu.add(2, 7, 6, "Om");
			menu.add(2, 8, 7, "Avsluta");
			SearchManager searchManager =
					(SearchManager)getSystemService(Context.SEARCH_SERVICE);
			// Binds the SearchView to this activity's searchable configuration, so submitted
			// queries come back as search intents.
			SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
			searchView.setSearchableInfo(
					searchManager.getSearchableInfo(getComponentName()));

		}else{
			MenuItem update = menu.add(0, 1, 0, "Uppdatera sida").setIcon(R.drawable.navigationrefresh);
			MenuItem search = menu.add(0, 2, 1, "Sök").setIcon(R.drawable.actionsearch);	
			MenuItem fav = menu.add(1, 5, 2, "Favoriter").setIcon(R.drawable.ratingfavorite);
			MenuItem prefs = menu.add(1, 6, 3, "Inställningar").setIcon(R.drawable.actionsettings);
			MenuItem about = menu.add(2, 7, 4, "Om").setIcon(R.drawable.actionabout);
			MenuItem exit = menu.add(2, 8, 5, "Avsluta").setIcon(R.drawable.navigationcancel);
		}
		return true;
	}

	private void favoritesDialog() {
		new AlertDialog.Builder(this)  
		.setTitle("Favoriter")  

		.setItems(new String[]{"Lägg till favorit","Visa favoriter"}, new DialogInterface.OnClickListener(){  
			public void onClick(DialogInterface dialog, int which){  
				// `which` is the index of the position in the list that is selected  
				if(which==0){
					String title = customWeb.getCurrentPageTitle();
					String url = customWeb.getCurrentPageUrl();
					  preferences = getSharedPreferences("Favorites", MODE_WORLD_READABLE);
					editor = preferences.edit();

					String listString = preferences.getString("list", null);

					// With no stored list, the new item becomes the whole list. FavoritesActivity
					// writes an empty string the first time it opens, so after that the else
					// branch appends.
					if(listString == null){
						listString = "<item>" + "<url>"+url+"</url>"+"<title>"+title+"</title>"+"</item>";
						editor = preferences.edit();
						editor.putString("list", listString);
						editor.commit();
						Toast.makeText(MainActivity.this, "Favorit har lagts till", Toast.LENGTH_LONG).show();
					}else{
						


						// Duplicates are found by matching the whole item text, so the same url
						// saved under a different title is added again.
						if(listString.contains("<item>" + "<url>"+url+"</url>"+"<title>"+title+"</title>"+"</item>")){

							Toast.makeText(MainActivity.this, "Favorit finns redan", Toast.LENGTH_LONG).show(); 

						}else{

							listString += "<item>" + "<url>"+url+"</url>"+"<title>"+title+"</title>"+"</item>";
							editor = preferences.edit();
							editor.putString("list", listString);
							editor.commit();
							Toast.makeText(MainActivity.this, "Favorit har lagts till", Toast.LENGTH_LONG).show();
						}
					}//end else sats

				}//end if sats

				if(which==1){
					Intent i = new Intent();
					i.setClass(MainActivity.this, FavoritesActivity.class);
					MainActivity.this.startActivity(i);

				}

			}
		}).setIcon(R.drawable.ic_launcher)
		.show();              

	}

	private void aboutDialog(){

		String message = "SVT Play erbjuder dig att se de flesta program som visas i Sveriges Televisions tv-kanaler. Målet är att kunna visa så många program som möjligt, så snabbt " +
				"som möjligt och under så lång tid som möjligt. \n\n" + "Play SE är en bättre SVT Play app med följande fördelar jämfört med den officiella SVT Play appen: \n" + 
				"1. Fungerar både på enheter med ARMv6 och ARMv7 processorer \n" + 
				"2. Fungerar i Android 2.2 och uppåt \n" +
				"3. Fungerar helt oberoende av Flash-stöd \n" + 
				"4. Klarar uppspelning av innehåll i både \"HTTP Live Streaming\" och \"Flash Video\" formatet. \n" +
				"5. Klarar uppspelning av livesändningar \n" +
				"6. Har meny för \"Favoriter\", fungerar likadant som i den officiella SVT Play iPhone appen. \n" +
				"7. Inbyggd sökfunktion med rekommendationer. \n" + 
				"8. Inställningsmeny för videokvalitet och bandbredd.";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNegativeButton("OK", null).show();

	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
		{

		case 1: 	
			customWeb.refresh(mwebview);

			break;
		case 2:
			onSearchRequested();
			break;  
		case 3: 
			customWeb.gotoSVTPlay(mwebview);
			break;
		case 4: 
			customWeb.gotoOppetarkiv(mwebview);
			break;

		case 5: 
			favoritesDialog();

			break;

		case 6: 
			Intent i = new Intent();
			i.setClass(this, SettingsActivity.class);
			startActivity(i);
			break;
		case 7: 
			aboutDialog();
			break;
		case 8:
			finish();
			break;
		default:	 
		}
		return false;
	}


	public void onSharedPreferenceChanged(SharedPreferences prefs, String name) {
		
			// A missing value reads as "". Every videores entry contains "", so the last entry's
			// bandwidth is chosen.
			String setting = prefs.getString(name, "");
			// The setting is cut at its first space, so "768x432 – 995kb/s" becomes "768x432". The
			// bandwidth is the videoVal entry at the index of the last videores entry containing
			// that text, or 0 if none matches.
			if (name.equals("videopref2")) {
				if(setting.contains(" ")){
					setting = setting.substring(0, setting.indexOf(" "));
				}
				int bandwidth = 0;
				final String[] videores = getResources().getStringArray(R.array.videores);
				final int[] videoval = getResources().getIntArray(R.array.videoVal);
				for(int i = 0; i < videores.length; i++){
					if (videores[i].contains(setting)){
						bandwidth = videoval[i];
					}
				}
				customWeb.setBandwidth(bandwidth);
			}else{
				// The player index is the position of the last exact match in the player array. An
				// unknown value falls back to 0.
				if (name.equals("playerpref")) {
					final String[] player = getResources().getStringArray(R.array.player);
					int si = 0;
					for(int i = 0; i < player.length; i++){
						if (player[i].equals(setting)){
							si = i;
						}
					}
					customWeb.setPlayer(si);
				}
			}
	}
}
