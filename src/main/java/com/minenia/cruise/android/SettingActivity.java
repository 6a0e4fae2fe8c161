package com.minenia.cruise.android;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

/**
 * Settings: one button per group (location, map, scope, Minenia account) switches the preference
 * fragment shown below them.
 */
public class SettingActivity extends Activity {

	private static final String TAG_SETTING = "SETTING";
	private CruiseApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getActionBar().setHomeButtonEnabled(true);
		app = (CruiseApp) getApplication();

		setGroupButton(R.id.btnSettingLocation, SettingLocationFragment.class);
		setGroupButton(R.id.btnSettingMap, SettingMapFragment.class);
		setGroupButton(R.id.btnSettingScope, SettingScopeFragment.class);
		setGroupButton(R.id.btnSettingMinenia, SettingMineniaFragment.class);

		// a recreated activity gets its fragment back from the fragment manager
		if (savedInstanceState == null) {
			showGroup(new SettingLocationFragment());
		}
	}

	private void setGroupButton(int id, final Class<? extends Fragment> group) {
		Button btn = (Button) findViewById(id);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fg = getFragmentManager().findFragmentByTag(TAG_SETTING);
				if (!group.isInstance(fg)) {
					showGroup(Fragment.instantiate(SettingActivity.this, group.getName()));
				}
			}
		});
	}

	private void showGroup(Fragment fg) {
		getFragmentManager().beginTransaction()
				.replace(R.id.loSettingContainer, fg, TAG_SETTING)
				.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The fragments change some values only in memory (sign-in) and some only in the
		// preferences (continuous positioning): write the first, then read all back.
		app.saveLogin();
		app.load();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}
}
