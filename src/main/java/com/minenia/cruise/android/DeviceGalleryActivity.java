/*
 * Shows the device gallery grid fragment in R.id.baselayer under the action bar and closes the
 * screen when the home button is tapped.
 */
package com.minenia.cruise.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

public class DeviceGalleryActivity extends Activity {
	static final String KEY_TYPE = "type";
	//Single Select
	static final int TYPE_SINGLE = 1;
	//Multi Select
	static final int TYPE_MANY = 2;
	
	/**
	 * Tag used to find the grid fragment again after the activity is recreated.
	 */
	static final String TAG_DEVICE_GALLERY = "DEVICE_GALLERY";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_gallery);
		
		ActionBar actionBar = this.getActionBar();
		// Lets the app icon send android.R.id.home, which onOptionsItemSelected handles.
		actionBar.setHomeButtonEnabled(true);
		FragmentManager fm = getFragmentManager();
		
		//Add Fragment to layout
		DeviceGalleryGridFragment fg = (DeviceGalleryGridFragment) fm.findFragmentByTag(TAG_DEVICE_GALLERY);
		// After recreation, such as a rotation, FragmentManager restores the tagged fragment
		// itself; adding one only when none is found avoids a second copy.
		if(fg == null) {
			fg = DeviceGalleryGridFragment.newInstance();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.baselayer, fg, TAG_DEVICE_GALLERY);
			ft.commit();
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();

	}
	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()){
			// Home ends this activity; every other item falls to the superclass, and its result is
			// returned.
			case android.R.id.home:
				finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		
		return ret;
	}
	
}
