/*
 * Shows the location preferences and copies the wifi-positioning checkbox into a field on the
 * shared application object. On each resume, the checkbox is enabled only when the system's
 * allowed location providers list contains "network".
 */
package com.minenia.cruise.android;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

public class SettingLocationFragment extends PreferenceFragment {

    private CruiseApp app;
    private CheckBoxPreference mCkPfsWifi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_location);

        mCkPfsWifi = (CheckBoxPreference) findPreference("setting_wifi_pos");
        mCkPfsWifi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new checked state goes into the application object at once; returning true
                // lets the preference save it as well.
                app.wifiOnPos = (boolean) newValue;
                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (CruiseApp) activity.getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup the initial values
        String mLsStatus = Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // indexOf returns -1 when the text is absent, so "gps,network" enables the box and "gps"
        // alone disables it.
        mCkPfsWifi.setEnabled(mLsStatus.indexOf("network", 0) >= 0);
    }
}
