/*
 * Lists the saved favorites and lets the user open or delete them. Favorites live as one string
 * under the key "list" in the "Favorites" preferences: a run of item elements, each holding a url
 * element and a title element. onCreate parses that string into FavoriteParcelable objects and
 * hands them to FavoritesAdaptor. A long click asks for confirmation, deletes the row and rewrites
 * the whole string from the adapter's row data. A plain click sends the row's url to MainActivity
 * as a view intent.
 */
package com.seltelio.playse.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seltelio.playse.R;

import java.util.ArrayList;
import java.util.Map;

public class FavoritesActivity extends Activity {
	
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_favorites);

	ArrayList<String> titleArray;
	ArrayList<String> urlArray;
	titleArray = new ArrayList<String>();
	urlArray = new ArrayList<String>();

	ArrayList<FavoriteParcelable> favorites = new ArrayList<FavoriteParcelable>();
	ListView listView = (ListView) findViewById(R.id.mylist);
	
	SharedPreferences preferences = getSharedPreferences("Favorites", MODE_PRIVATE);
	String listString = preferences.getString("list",null);

	// A missing list is stored as the empty string, so the parse loop below finds no items and
	// later reads always get a value.
	if(listString == null){
		SharedPreferences.Editor editor = preferences.edit();
		listString = "";
		editor.putString("list", listString);
		editor.commit();
	}

	String itemStringBegin = "<item>";
	String itemStringEnd = "</item>";
	String urlStringBegin = "<url>";
	String urlStringEnd = "</url>";
	String titleStringBegin = "<title>";
	String titleStringEnd = "</title>";


	// Each pass takes the first item and cuts the string just after the first closing item tag, so
	// the loop ends once no opening item tag remains. For
	// "<item><url>a</url><title>b</title></item>" the url is "a", the title is "b" and the
	// remainder is empty.
	while (true)
	{
		if (!listString.contains(itemStringBegin)){
			break;
		}
		String itemString = listString.substring(listString.indexOf(itemStringBegin) + itemStringBegin.length(), listString.indexOf(itemStringEnd));
		String url = itemString.substring(itemString.indexOf(urlStringBegin) + urlStringBegin.length(), itemString.indexOf(urlStringEnd));
		String title = itemString.substring(itemString.indexOf(titleStringBegin) + titleStringBegin.length(), itemString.indexOf(titleStringEnd));

		FavoriteParcelable favorite = new FavoriteParcelable();
		favorite.setName(title);
		favorite.setUrl(url);
		favorites.add(favorite);

		urlArray.add(url);
		titleArray.add(title);

		listString = listString.substring(listString.indexOf(itemStringEnd) + itemStringEnd.length());
	}
	// Declared final so the listeners below can reach the adapter's row data.
	final FavoritesAdaptor myadapter = new FavoritesAdaptor(getApplicationContext(), favorites);

	listView.setAdapter(myadapter);

	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
		   final int position, long id) {
			new AlertDialog.Builder(FavoritesActivity.this)

					.setTitle("Ta bort favorit")

					.setMessage("är du säker på att du vill ta bort denna favorit?")

					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// all rows share one map keyed by row index, so shift the later entries down
									Map<String, Object> map = myadapter.mData.get(position);
									for (int j = position; j < myadapter.mData.size() - 1; j++) {
										map.put("name" + j, map.get("name" + (j + 1)));
										map.put("url" + j, map.get("url" + (j + 1)));
									}
									// After the shift, removing the row brings the index keys back
									// in line with row positions. For example, deleting row 0 of
									// three copies name1/url1 to index 0 and name2/url2 to index
									// 1, leaving two rows.
									myadapter.mData.remove(position);
									saveList(myadapter.mData);
									myadapter.notifyDataSetChanged();
								}

								// Rebuilds the stored string from scratch in row order, reading
								// each row by its own index key, so the saved order matches the
								// list on screen.
								private void saveList(ArrayList<Map<String, Object>> mData) {
									String listString = "";
									 int i;
								      for (i = 0 ; i < mData.size();i++)
								      {
								    	  listString += "<item>" + "<url>"+mData.get(i).get("url"+ String.valueOf(i))+"</url>"+"<title>"+mData.get(i).get("name"+ String.valueOf(i))+"</title>"+"</item>";
								      }
								      SharedPreferences preferences = getSharedPreferences("Favorites", MODE_PRIVATE);
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("list", listString);
									editor.commit();
								}

							}).setNegativeButton("cancel", null).show();
			// Returning true consumes the long click, so the plain click listener is not also
			// fired.
			return true;
		}

	});

	// event listener
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override 
		public void onItemClick(AdapterView<?> parent, View view,
		   int position, long id) {
		      // Rows are keyed by position, so the url comes from "url" plus the clicked position.
		      // MainActivity's onNewIntent loads the "url" extra of ACTION_VIEW intents.
		      String url = myadapter.mData.get(position).get("url"+position).toString();

		      Intent i = new Intent(Intent.ACTION_VIEW);
		      i.putExtra("url", url);
		      i.setClass(FavoritesActivity.this, MainActivity.class);
		      FavoritesActivity.this.startActivity(i);
		}
	});
}
}
