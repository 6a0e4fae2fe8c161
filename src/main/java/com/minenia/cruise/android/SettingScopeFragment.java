/*
 * Shows the scope preferences: three lists whose values are parsed as floats into the initial,
 * standard and long-tap scope fields of the application object, plus a checkbox copied into its
 * save-scope flag. All listeners and starting summaries are set in onCreate. The listeners use the
 * application reference only when a value changes. By then onAttach has run, since a fragment is
 * attached before it is created.
 */
package com.minenia.cruise.android;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingScopeFragment extends PreferenceFragment {

    private CruiseApp app;
    private ListPreference mLstPfsScopeIni;
    private ListPreference mLstPfsScopeStd;
    private ListPreference mLstPfsScopeLongTap;
    private CheckBoxPreference mCkPfsSaveScope;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_scope);

        mLstPfsScopeIni = (ListPreference) findPreference("scope_ini");
        mLstPfsScopeIni.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Looks up the new value by index in the parallel value and entry arrays and puts
                // the matching label in the summary; a value with no match leaves the summary as
                // it was.
                CharSequence[] entries = ((ListPreference) preference).getEntries();
                CharSequence[] values = ((ListPreference) preference).getEntryValues();
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(newValue))
                        preference.setSummary(entries[i]);
                }
                // The value must be a numeric string, or parseFloat throws before true is returned
                // and the change is not kept.
                app.scopeIni = Float.parseFloat((String) newValue);
                return true;
            }
        });
        // Fills in the saved choice's label; getEntry gives null when the stored value is not
        // among the entry values, so the summary is then empty.
        mLstPfsScopeIni.setSummary(mLstPfsScopeIni.getEntry());

        mLstPfsScopeStd = (ListPreference) findPreference("scope_std");
        mLstPfsScopeStd.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CharSequence[] entries = ((ListPreference) preference).getEntries();
                CharSequence[] values = ((ListPreference) preference).getEntryValues();
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(newValue))
                        preference.setSummary(entries[i]);
                }
                // Same lookup as the initial-scope list, but it sets the standard scope.
                app.scopeStd = Float.parseFloat((String) newValue);
                return true;
            }
        });
        mLstPfsScopeStd.setSummary(mLstPfsScopeStd.getEntry());

        mLstPfsScopeLongTap = (ListPreference) findPreference("scope_longtap");
        mLstPfsScopeLongTap.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CharSequence[] entries = ((ListPreference) preference).getEntries();
                CharSequence[] values = ((ListPreference) preference).getEntryValues();
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(newValue))
                        preference.setSummary(entries[i]);
                }
                // Same lookup again, feeding the long-tap scope.
                app.scopeLongTap = Float.parseFloat((String) newValue);
                return true;
            }
        });
        mLstPfsScopeLongTap.setSummary(mLstPfsScopeLongTap.getEntry());

        mCkPfsSaveScope = (CheckBoxPreference) findPreference("setting_save_scope");
        mCkPfsSaveScope.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true accepts the change, so the checkbox saves it too.
                app.saveScope = (boolean) newValue;
                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (CruiseApp) activity.getApplication();
    }
}
