/*
 * Shows remote folder and file entries in a list row with name, date and an icon chosen by type.
 * getView reuses recycled row views through a ViewHolder stored in the view tag.
 */
package org.melnotra.sqltools_new;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DataCustomAdapter extends ArrayAdapter<Data> {
	Context mycontext;
	public DataCustomAdapter(Context context, int textViewResourceId,
	List<Data> objects) {
			super(context, textViewResourceId, objects);
			mycontext = context;
	}

	public class ViewHolder {
		TextView txtName;
		TextView txtDatetime;
		ImageView imgData;
	}

	@Override
		public View getView(int position, View convertView, ViewGroup parent) {

		Data rowItem = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) mycontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;

		// A row is inflated and its views looked up only when no recycled view is given; later
		// calls take the holder from the tag.
		if (convertView == null) {
				convertView = mInflater.inflate(R.layout.itemdata, null);
				holder = new ViewHolder();
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.txtDatetime = (TextView) convertView.findViewById(R.id.txtDatetime);
				holder.imgData = (ImageView) convertView.findViewById(R.id.imgData);
	
				convertView.setTag(holder);
		} else {
	
				holder = (ViewHolder) convertView.getTag();
		}
		holder.txtName.setText(rowItem.getName());
		holder.txtDatetime.setText(rowItem.getDatetime());
	
		// The type is compared ignoring case, so "Folder" and "FOLDER" both get the folder icon.
		// Types other than folder and file set no image here.
		if (rowItem.getType().equalsIgnoreCase("folder")){
			holder.imgData.setImageResource(R.drawable.folder);
		} else if (rowItem.getType().equalsIgnoreCase("file")){
			holder.imgData.setImageResource(R.drawable.file);
		}
		return convertView;
	}
}
