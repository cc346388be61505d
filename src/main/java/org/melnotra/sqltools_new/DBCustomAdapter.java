/*
 * Shows each database in a list row with its name, a fixed icon and a readable size. getView
 * reuses recycled row views through a ViewHolder kept in the view tag, and getFileSize turns a
 * byte count into a short text with a unit.
 */
package org.melnotra.sqltools_new;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The context passed to the constructor is kept so getView can get a LayoutInflater from it.
 */
public class DBCustomAdapter extends ArrayAdapter<DB> {
	Context mycontext;
	public DBCustomAdapter(Context context, int textViewResourceId,
	List<DB> objects) {
			super(context, textViewResourceId, objects);
			mycontext = context;
	}

	public class ViewHolder {
		TextView txtDBName;  //nama database
		TextView txtDBSize; 	//ukuran database
		ImageView imgDB;
	}

	@Override
		public View getView(int position, View convertView, ViewGroup parent) {

		DB rowItem = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) mycontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;

		// Only a new row is inflated and searched with findViewById; a recycled row gets its
		// holder back from the tag set here.
		if (convertView == null) {
				convertView = mInflater.inflate(R.layout.itemdb, null);
				holder = new ViewHolder();
				holder.txtDBName = (TextView) convertView.findViewById(R.id.txtDBName);
				holder.txtDBSize = (TextView) convertView.findViewById(R.id.txtDBSize);
				holder.imgDB = (ImageView) convertView.findViewById(R.id.imgDB);
				convertView.setTag(holder);
		} else {
				holder = (ViewHolder) convertView.getTag();
		}
		holder.txtDBName.setText(rowItem.getDBName());
		// getDBSize must hold a number text, because Float.parseFloat throws NumberFormatException
		// on anything else.
		holder.txtDBSize.setText(getFileSize(Float.parseFloat(rowItem.getDBSize())));
		holder.imgDB.setImageResource(R.drawable.db);
		return convertView;
	}
	
	/**
	 * A size of 0 or less gives "0". Otherwise the power of 1024 is found with logarithms and the
	 * size is scaled to it: 500 gives 0 groups and "500 B", and 1536 gives 1 group, 1.5 and "1.5
	 * KB". The pattern keeps one decimal at most and groups thousands.
	 */
	public static String getFileSize(float size) {
	    if(size <= 0)
	        return "0";

	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
