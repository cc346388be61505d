/*
 * Renders each Server as a list row with its name, its hostname and an icon chosen by its type.
 * getView reuses recycled rows through a ViewHolder kept in the view's tag, and inflates the item
 * layout only when no row is passed in.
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

/*
 * the controller is the glue that translates between the "Rows" objects and the "listView" object.
 * It makes sure that each Row is properly converted into a View.
 */
public class CustomAdapter extends ArrayAdapter<Server> {
	/**
	 * Used to fetch the layout inflater on each getView call.
	 */
	Context mycontext;

	/**
	 * Holds the row's child views so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		TextView txtServername;
		TextView txtHostname;
		ImageView imgServer;
	}

	public CustomAdapter(Context context, int textViewResourceId,
			List<Server> serversList) {
		super(context, textViewResourceId, serversList);
		mycontext = context;
	};

	public View getView(int position, View convertView, ViewGroup parent) {

		Server rowModel = getItem(position);

		ViewHolder holder;

		LayoutInflater mInflater = (LayoutInflater) mycontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item, null);
			holder = new ViewHolder();
			holder.txtServername = (TextView) convertView
					.findViewById(R.id.txtServername);
			holder.txtHostname = (TextView) convertView
					.findViewById(R.id.txtHostname);
			holder.imgServer = (ImageView) convertView
					.findViewById(R.id.imgServer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtServername.setText(rowModel.getServername());
		holder.txtHostname.setText(rowModel.getHostname());

		// The type comparison ignores case, so "MySQL" and "mysql" both get the mysql icon; only
		// these two types set an icon.
		if (rowModel.getType().equalsIgnoreCase("mysql")) {
			holder.imgServer.setImageResource(R.drawable.mysql);
		} else if (rowModel.getType().equalsIgnoreCase("postgresql")) {
			holder.imgServer.setImageResource(R.drawable.postgresql);
		}

		return convertView;
	}
}
