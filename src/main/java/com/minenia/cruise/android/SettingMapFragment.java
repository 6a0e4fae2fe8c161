/*
 * Shows the map preferences: two lists whose chosen values are parsed as floats into the map-view
 * and map-share scale fields of the application object. Listeners are attached in
 * onActivityCreated, after onAttach has set the application reference. Each list's summary is
 * filled from its current entry so the label shows before any change.
 */
package com.minenia.cruise.android;

import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingMapFragment extends PreferenceFragment {

    private CruiseApp app;
    private ListPreference mLstPfsMapView;
    private ListPreference mLstPfsMapShare;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_map);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (CruiseApp) activity.getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLstPfsMapView = (ListPreference) findPreference("map_view");
        mLstPfsMapView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // entries and entryValues are parallel arrays, so a new value found at index 2
                // puts entries[2] in the summary; if no value matches, the old summary stays.
                CharSequence[] entries = ((ListPreference) preference).getEntries();
                CharSequence[] values = ((ListPreference) preference).getEntryValues();
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(newValue))
                        preference.setSummary(entries[i]);
                }
                // The stored values must be numeric strings, or Float.parseFloat throws before the
                // change is accepted.
                app.mapScaleView = Float.parseFloat((String) newValue);
                return true;
            }
        });
        // Shows the label of the saved choice when the screen opens, since the listener only runs
        // on later changes.
        mLstPfsMapView.setSummary(mLstPfsMapView.getEntry());

        mLstPfsMapShare = (ListPreference) findPreference("map_share");
        mLstPfsMapShare.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CharSequence[] entries = ((ListPreference) preference).getEntries();
                CharSequence[] values = ((ListPreference) preference).getEntryValues();
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(newValue))
                        preference.setSummary(entries[i]);
                }
                // Same lookup as the map-view list, but the parsed value sets the share scale.
                app.mapScaleShare = Float.parseFloat((String) newValue);
                return true;
            }
        });
        mLstPfsMapShare.setSummary(mLstPfsMapShare.getEntry());
    }
}
