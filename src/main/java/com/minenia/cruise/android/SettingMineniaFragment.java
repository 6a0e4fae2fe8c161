/*
 * Shows account preferences with one item that launches StartActivity, passing the app id, ids,
 * theme and token held by the application object. The result handler copies the returned login id
 * and token back into the application object and then refreshes the item. Once a login id is
 * present, the summary shows it as a phone number for the SIM country when one can be formatted.
 * The item is then disabled so the flow cannot be started again.
 */
package com.minenia.cruise.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.minenia.lib.StartActivity;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;

import java.util.Locale;

public class SettingMineniaFragment extends PreferenceFragment {

    private CruiseApp app;
    private PreferenceScreen mPfsSetUI;

    /**
     * Request code that lets onActivityResult pick out the result of this launch.
     */
    private static final int REQ_SET_UI = 7100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_minenia);

        mPfsSetUI = (PreferenceScreen) findPreference("setting_set_user_info");
        mPfsSetUI.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                return setui_onPreferenceClick(pref);
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (CruiseApp) activity.getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setSetUISummary();
    }

    private boolean setui_onPreferenceClick(Preference pref) {
        Intent intent = new Intent(app.getApplicationContext(), StartActivity.class);

        intent.putExtra("KEY_APP_ID", CruiseConfig.APP_ID);
        intent.putExtra("KEY_MINENIA_ID", app.mineniaId);
        intent.putExtra("KEY_THEME_ID", app.themeId);
        intent.putExtra("KEY_TOKEN", app.token);

        intent.putExtra("KEY_DEV_FLAG", CruiseConfig.DEV_FLAG);
        intent.putExtra("KEY_MODE", 8);
        intent.putExtra("KEY_PAGE", 8);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent, REQ_SET_UI);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("SettingActivity", "onActivityResult");
        if (requestCode == REQ_SET_UI) {
            Bundle idata = null;
            if (data != null)
                idata = data.getExtras();
            // The login id is taken only on RESULT_OK, but the token is read from any returned
            // extras whatever the result code.
            if (idata != null) {
                if (resultCode == Activity.RESULT_OK)
                    app.loginId = idata.getString("KEY_LOGIN_ID");
                app.token = idata.getString("KEY_TOKEN");
            }
            // Runs even when no data came back; with an empty login id it changes nothing.
            setSetUISummary();
        }
    }

    private void setSetUISummary() {
        if (!TextUtils.isEmpty(app.loginId)) {
            String id = app.loginId;
            String mSimCountryCd = null;
            // Any exception here is logged and leaves mSimCountryCd null, so the raw login id is
            // shown.
            try {
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                mSimCountryCd = tm.getSimCountryIso().toUpperCase(Locale.US);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mSimCountryCd != null) {
                // The library helper formats the login id as a phone number for the SIM country;
                // an empty result keeps the raw id.
                String pn = FormatUtils326.e164toPhoneNo(app.loginId, mSimCountryCd);
                if (!TextUtils.isEmpty(pn))
                    id = pn;
            }
            mPfsSetUI.setSummary(getString(R.string.pref_setui_done) + id);
            // Disabled so the user cannot start the flow again once a login id is set.
            mPfsSetUI.setEnabled(false);
        }
    }
}
