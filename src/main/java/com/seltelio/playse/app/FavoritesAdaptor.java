/*
 * Supplies favorite names to a ListView. Its data list has one entry per favorite, and each entry
 * is a map read with the keys "name" and "url" plus the row index. FavoritesActivity reads and
 * edits that list directly when a row is clicked or deleted.
 */
package com.seltelio.playse.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltelio.playse.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavoritesAdaptor extends BaseAdapter{

	 public ArrayList<Map<String, Object>> mData;
	 public Context mcontext;
	 
	 /**
	  * Adds the same map once per favorite, filling "name"+i and "url"+i for favorite i. Two
	  * favorites therefore give a list of two references to one map holding name0, url0, name1 and
	  * url1.
	  */
	 public ArrayList<Map<String, Object>> getData(ArrayList<FavoriteParcelable> favorites) { 
		 
		 ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		 int i;
		  
		 Map<String, Object> map = new HashMap<String, Object>();
		 for(i = 0 ; i < favorites.size();i++){
		   map.put("name"+String.valueOf(i), favorites.get(i).getName());
		   map.put("url"+String.valueOf(i), favorites.get(i).getUrl());
		   list.add(map);
		  }
		 return list;
		  
		 }
	 
	public FavoritesAdaptor(Context context, ArrayList<FavoriteParcelable> favorites){
		 mcontext = context;
		 mData = getData(favorites);
		 }
		 @Override
		 public int getCount() {
		    return mData.size();
		 }

		@Override
		 public Object getItem(int position) {
		   // The position itself stands in for the row object.
		   return position;
		 }

		 @Override
		 public long getItemId(int position) {
		   return position;
		 }

		 public class ViewHolder {

			 public TextView favorite;
		 } 
		 
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 ViewHolder holder;
			  // A row view is inflated only when no recycled view is passed in. The holder kept in
			  // its tag saves a findViewById lookup on every reuse.
			  if(convertView==null){	
				  holder = new ViewHolder();
			    convertView = LayoutInflater.from(mcontext).inflate(R.layout.itemfavorites, null);
			    holder.favorite = (TextView) convertView.findViewById(R.id.itemname);
			    convertView.setTag(holder);
			   }else{
			    holder= (ViewHolder) convertView.getTag();
			   }
			  holder.favorite.setText((String) mData.get(position).get("name"+position));
			  
			  return convertView;
			  }
			 
}
