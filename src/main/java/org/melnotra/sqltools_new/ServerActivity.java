package org.melnotra.sqltools_new;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * One server's pages: Databases (0), Data (1), Fine tune (2) and Backups (3). Each page gets the
 * intent's extras as its arguments.
 */
public class ServerActivity extends FragmentActivity {

	/**
	 * The tag the backups page was added under, so that a finished backup can be shown there.
	 */
	String backupTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ServerPagerAdapter(getSupportFragmentManager()));
	}

	public String getBackupTag() {
		return backupTag;
	}

	public void setBackupTag(String backupTag) {
		this.backupTag = backupTag;
	}

	private class ServerPagerAdapter extends FragmentPagerAdapter {

		private final int[] titles = { R.string.title_databases, R.string.title_data,
				R.string.title_finetune, R.string.title_backups };

		public ServerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
			case 0:
				fragment = new DatabasesFragment();
				break;
			case 1:
				fragment = new DataFragment();
				break;
			case 2:
				fragment = new FineTuneFragment();
				break;
			default:
				fragment = new BackupsFragment();
				break;
			}
			fragment.setArguments(new Bundle(getIntent().getExtras()));
			return fragment;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titles[position]);
		}
	}
}
