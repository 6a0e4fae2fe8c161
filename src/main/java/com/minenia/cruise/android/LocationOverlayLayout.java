/*
 * Shows location overlays on top of the activity: a picker when geocoding returns several
 * addresses, a prompt or waiting screen when location is unavailable, and a jump to the system
 * location settings. Each screen is built through OverlayLayout's chained clear()...show() setters
 * using the inherited mActivity for strings. Outcomes go back only through listener callbacks:
 * onSelectLocation receives the chosen address or null, and onMyLocationCancel ends a location
 * wait. The settings screen is reached from both waiting overlays.
 */
package com.minenia.cruise.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class LocationOverlayLayout extends OverlayLayout {

    /**
     * Last address chosen; the empty-list and cancel paths report null but leave this value as it
     * was.
     */
    private Address address;

    @SuppressWarnings("unused")
	public LocationOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
	public LocationOverlayLayout(Context context) {
        super(context);
    }

    /**
     * Receives the chosen Address, or null when the list is empty or the user cancels.
     */
    public interface LocationSearchListener {
        public void onSelectLocation(Address address);
    }

    public void showLocationSelectScreen(final List<Address> addressList,
                                         final LocationSearchListener listener) {
        // Several geocoded addresses are offered as a list; a single one is selected directly.
        if (addressList == null || addressList.isEmpty()) {
            if (listener != null)
                listener.onSelectLocation(null);
            hide();
            return;
        } else if (addressList.size() == 1) {
            // With exactly one result no list is shown; the overlay is hidden and that address is
            // reported right away.
            this.address = addressList.get(0);

            hide();

            if (listener != null)
                listener.onSelectLocation(this.address);
            return;

        }

        List<String> strAddressList = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        int idx;
        for (Address address : addressList) {
            // Labels join address lines 1 through the max index, so line 0 is left out unless it
            // is the only line. An address with no line still gets an empty label, keeping list
            // positions aligned with addressList.
            idx = address.getMaxAddressLineIndex();
            for (int k = 1; k <= idx; k++) {
                sb.append(address.getAddressLine(k));
            }
            if (idx == 0) {
                sb.append(address.getAddressLine(0));
            }
            strAddressList.add(sb.toString());
            // Clears the builder so each address gets its own label.
            sb.setLength(0);
        }

        clear()
                .setType(3)
                .setTitle(
                        mActivity
                                .getString(R.string.title_select_location))
                .setListStrings(strAddressList)
                .setListListener(new OverlayListListener() {

                    @Override
                    public void onClickList(int position) {
                        hide();

                        // Uses the clicked position as an index into addressList, which works
                        // because each address added exactly one label.
                        address = addressList.get(position);

                        if (listener != null)
                            listener.onSelectLocation(address);
                    }
                })
                .setCancelBtn(
                        mActivity
                                .getString(android.R.string.cancel))
                .setCancelListener(new OverlayCancelListener() {

                    @Override
                    public void onClickCancelBtn(int id) {
                        hide();

                        if (listener != null)
                            listener.onSelectLocation(null);
                    }
                }).show();
    }

    /**
     * Status 0 shows a prompt with a settings button and returns false; 1 and 2 show a waiting
     * screen with a Wi-Fi or GPS hint and return true. Any other status also shows the waiting
     * screen, with a null message.
     */
    public boolean showLocationWaitScreen(int status,
                                          final GPSLib.MyLocationChangeListener listener) {
        String explain = null;
        switch (status) {
            case 0:
                explain = null;
                clear()
                        .setTitle(
                                mActivity.getString(R.string.title_no_location))
                        .setMessage(
                                mActivity
                                        .getString(R.string.msg_location_all_off))
                        .setOKBtn(
                                mActivity
                                        .getString(R.string.label_location_setting))
                        .setCancelBtn(
                                mActivity
                                        .getString(R.string.label_location_cancel))
                        .setOkListener(new OverlayOkListener() {

                            @Override
                            public void onClickOkBtn(int id) {
                                // Unlike the waiting screen's message tap, this button opens
                                // settings without calling hide() first.
                                showSetupLocationService(listener);
                            }
                        }).setCancelListener(new OverlayCancelListener() {

                    @Override
                    public void onClickCancelBtn(int id) {
                        if (listener != null)
                            listener.onMyLocationCancel();
                    }
                }).show();
                return false;
            case 1:
                explain = mActivity
                        .getString(R.string.msg_location_wifi_off);
                break;
            case 2:
                explain = mActivity
                        .getString(R.string.msg_location_gps_off);
                break;
        }

        clear()
                .setType(1)
                .setTitle(
                        mActivity.getString(R.string.title_wait_location))
                .setMessage(explain)
                .setCancelBtn(
                        mActivity
                                .getString(R.string.label_location_cancel))
                .setKeepOnScreen(true)
                .setMsgListener(new OverlayMsgListener() {

                    @Override
                    public void onClickMsg(int id) {
                        hide();
                        showSetupLocationService(listener);
                    }
                }).setCancelListener(new OverlayCancelListener() {

            @Override
            public void onClickCancelBtn(int id) {
                if (listener != null)
                    listener.onMyLocationCancel();
            }
        }).show();

        return true;
    }

    /**
     * Once the settings screen opens, the wait is cancelled at once through onMyLocationCancel, so
     * the caller must start a new location request after the user returns.
     */
    private void showSetupLocationService(
            final GPSLib.MyLocationChangeListener listener) {
        try {
            mActivity.startActivity(new Intent(
                    "android.settings.LOCATION_SOURCE_SETTINGS"));
            if (listener != null)
                listener.onMyLocationCancel();
        } catch (ActivityNotFoundException e) {
            clear()
                    .setMessage(
                            mActivity
                                    .getString(R.string.msg_location_setting_no_exist))
                    .setOKBtn(
                            mActivity.getString(android.R.string.ok))
                    .setOkListener(new OverlayOkListener() {

                        @Override
                        public void onClickOkBtn(int id) {
                            if (listener != null)
                                listener.onMyLocationCancel();
                        }
                    }).show();
        }
    }
}
