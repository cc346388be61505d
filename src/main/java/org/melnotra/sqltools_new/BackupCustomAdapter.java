/*
 * Renders each Backup as a list row showing its database name, a line with its size and date-time,
 * and an icon chosen from the backup file name. getView reuses recycled rows through a ViewHolder
 * kept in the view's tag. The static getFileSize turns the byte count into the short readable size
 * shown in that line.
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

public class BackupCustomAdapter extends ArrayAdapter<Backup> {
	/**
	 * Kept so the layout inflater service can be fetched on every getView call.
	 */
	Context mycontext;

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder {
		TextView txtBackupname;
		TextView txtSize;
		ImageView imgBackup;
	}

	public BackupCustomAdapter(Context context, int textViewResourceId,
			List<Backup> backupList) {
		super(context, textViewResourceId, backupList);
		mycontext = context;
	};

	public View getView(int position, View convertView, ViewGroup parent) {

		Backup rowModel = getItem(position);

		ViewHolder holder;

		LayoutInflater mInflater = (LayoutInflater) mycontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A null convertView means there is no row to recycle, so a fresh layout is inflated and
		// its holder attached as the tag; otherwise the tag set here is read back.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.itembackup, null);
			holder = new ViewHolder();
			holder.txtBackupname = (TextView) convertView
					.findViewById(R.id.txtBackupname);
			holder.txtSize = (TextView) convertView.findViewById(R.id.txtSize);
			holder.imgBackup = (ImageView) convertView
					.findViewById(R.id.imgBackup);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtBackupname.setText(rowModel.getDBname());
		holder.txtSize.setText("Size: "
				+ BackupCustomAdapter.getFileSize(rowModel.getSize())
				+ "; Datetime: "
				+ rowModel.getDatetime());

		// The dots are unescaped, so these match any name ending in "tar", any character, then
		// "gz". Any other name shows no icon.
		if (rowModel.getBackupname().matches(".*tar.gz$")) {
			holder.imgBackup.setImageResource(R.drawable.backup_data);
		} else if (rowModel.getBackupname().matches(".*sql.gz$")) {
			holder.imgBackup.setImageResource(R.drawable.backup_sql);
		} else {
			holder.imgBackup.setImageDrawable(null);
		}

		return convertView;
	}

	/**
	 * Picks the unit from the base-1024 logarithm, truncated to an int: 1536 gives 1.058, so unit
	 * 1, and 1536/1024 = 1.5 prints as "1.5 KB". Zero or negative input returns "0" with no unit.
	 * A value below 1, such as 0.5, gives a negative ratio that truncates to 0, so the result is
	 * "0.5 B".
	 */
	public static String getFileSize(float bytes) {
		String result = "0";
		if (bytes > 0) {
			String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			float mod = 1024;
			int unit = (int) (Math.log10(bytes) / Math.log10(mod));
			double val = bytes / (Math.pow(mod, unit));
			// Keeps at most one decimal digit and adds grouping separators; a whole value such as
			// 2.0 prints as "2".
			String format = "#,##0.#";
			DecimalFormat formatter = new DecimalFormat(format);
			result = formatter.format(val) + " " + units[unit];
		}
		return result;
	}
}
