/*
 * Shows the details of one branch or ATM from the location array held by Locations_Fragment. The
 * position comes from the session key "locations_selectedindex": onResume treats a missing key as
 * 0, while clickHandler treats it as an error and shows a toast. onResume fills the name, address,
 * distance, type and phone views. It then either reduces the weekly hours to a not-available label
 * for ATMs or fills all seven days, bolding today's row. clickHandler turns taps on the address or
 * phone rows into a navigation or dialer intent. All views are looked up through the host
 * activity, so the layout must be attached before either runs.
 */
package com.sybase.base.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.beans.BranchLocation;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Locations_Detail_Fragment extends BaseFragment {
    /**
     * Static, set in onCreateView, and used only as the log source in clickHandler. It refers to
     * whichever instance created its view most recently.
     */
    protected static Fragment thisFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.titleId = R.string.locationsDetailTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        thisFragment = this;

        View view = inflater.inflate(R.layout.locations_detail, container, false);
        return view;
    }

    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();

        BranchLocation[] locationsArray = Locations_Fragment.getLocationsArray();
        // Defaults to the first entry. A stored value overrides it and must be an Integer for the
        // cast below.
        int locationIdx = 0;

        // Determine which locations information to display
        if (Session.getVal("locations_selectedindex") == null) {
            // If no index specified, use the first one in the list
            locationIdx = 0;
        }
        else {
            // Otherwise use the index that was provided
            locationIdx = (Integer) Session.getVal("locations_selectedindex");
        }

        // Bounds check. With 5 locations, an index of 5 or more skips every view update and only
        // logs.
        if (locationsArray.length > locationIdx) {
            BranchLocation location = locationsArray[locationIdx];

            // Built with the device's default time zone and locale, which decide which day's row
            // is bolded.
            Calendar calendar = new GregorianCalendar();
            int day = calendar.get(Calendar.DAY_OF_WEEK); // This will return Sunday as 1 -> Saturday as 7

            // Location Name
            TextView tv = (TextView) this.fragmentActivity.findViewById(R.id.locationTitle);
            if (tv != null) {
                // The title and street line pass through Util.decode. City, state, zip, distance,
                // type and phone are shown as stored.
                tv.setText(Util.decode(location.title));
            }

            // Location Address
            tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailAddress);
            if (tv != null) {
                // For example, "100 Main St", "Springfield", "IL" and "62701" give "100 Main St,
                // Springfield, IL 62701".
                String address = Util.decode(location.address) + ", " + location.city + ", " + location.state + " "
                    + location.zip;
                tv.setText(address);
            }

            // Distance & Type
            tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailInfo);
            if (tv != null) {
                // For example, distance "1.2 mi" and type "Branch" show as "1.2 mi | Branch".
                String info = location.distance + " | " + location.type;
                tv.setText(info);
            }

            // Phone Number
            tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailPhone);
            if (tv != null) {
                tv.setText(location.phone);
            }

            // The type is compared exactly against the localized ATM string. Any other value,
            // including one that differs only in case, takes the hours branch.
            if (location.type.equals(this.fragmentActivity.getResources().getString(R.string._ATM))) {
                // If the location type is ATM, hide most of the hours of operation.
                tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailMonHoursLabel);
                if (tv != null) {
                    // For ATMs the Monday label is reused to show the not-available text and the
                    // other six day labels are hidden. No hour views are filled in this branch.
                    tv.setText(this.fragmentActivity.getResources().getString(R.string._NotAvailable));
                }

                View v = this.fragmentActivity.findViewById(R.id.locationDetailTuesHoursLabel);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                v = this.fragmentActivity.findViewById(R.id.locationDetailWedHoursLabel);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                v = this.fragmentActivity.findViewById(R.id.locationDetailThurHoursLabel);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                v = this.fragmentActivity.findViewById(R.id.locationDetailFriHoursLabel);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                v = this.fragmentActivity.findViewById(R.id.locationDetailSatHoursLabel);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                v = this.fragmentActivity.findViewById(R.id.locationDetailSunHoursLabel);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
            else {
                // Otherwise, set the appropriate hours.

                // Monday Hours & Label
                tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailMonHours);
                if (tv != null) {
                    tv.setText(location.mon_hours);

                    // If this is today, highlight the hours
                    if (day == Calendar.MONDAY) {
                        tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);

                        // The label is bolded only when the hours view was found, because this
                        // lookup sits inside that null check.
                        tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailMonHoursLabel);
                        if (tv != null) {
                            tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);
                        }
                    }
                }

                // Tuesday Hours & Label
                tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailTuesHours);
                if (tv != null) {
                    tv.setText(location.tues_hours);

                    // If this is today, highlight the hours
                    if (day == Calendar.TUESDAY) {
                        tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);

                        tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailTuesHoursLabel);
                        if (tv != null) {
                            tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);
                        }
                    }
                }

                // Wednesday Hours & Label
                tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailWedHours);
                if (tv != null) {
                    tv.setText(location.wed_hours);

                    // If this is today, highlight the hours
                    if (day == Calendar.WEDNESDAY) {
                        tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);

                        tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailWedHoursLabel);
                        if (tv != null) {
                            tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);
                        }
                    }
                }

                // Thursday Hours & Label
                tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailThurHours);
                if (tv != null) {
                    tv.setText(location.thurs_hours);

                    // If this is today, highlight the hours
                    if (day == Calendar.THURSDAY) {
                        tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);

                        tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailThurHoursLabel);
                        if (tv != null) {
                            tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);
                        }
                    }
                }

                // Friday Hours & Label
                tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailFriHours);
                if (tv != null) {
                    tv.setText(location.fri_hours);

                    // If this is today, highlight the hours
                    if (day == Calendar.FRIDAY) {
                        tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);

                        tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailFriHoursLabel);
                        if (tv != null) {
                            tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);
                        }
                    }
                }

                // Saturday Hours & Label
                tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailSatHours);
                if (tv != null) {
                    tv.setText(location.sat_hours);

                    // If this is today, highlight the hours
                    if (day == Calendar.SATURDAY) {
                        tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);

                        tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailSatHoursLabel);
                        if (tv != null) {
                            tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);
                        }
                    }
                }

                // Sunday Hours & Label
                tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailSunHours);
                if (tv != null) {
                    // Sunday is 1 in DAY_OF_WEEK, so on a Sunday this is the only block that
                    // bolds.
                    tv.setText(location.sun_hours);

                    // If this is today, highlight the hours
                    if (day == Calendar.SUNDAY) {
                        tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);

                        tv = (TextView) this.fragmentActivity.findViewById(R.id.locationDetailSunHoursLabel);
                        if (tv != null) {
                            tv.setTextAppearance(this.fragmentActivity, R.style.textNormalBold);
                        }
                    }
                }
            }
        }
        else {
            LogCat.Log(LogCat.d, this, ".onResume: Specified index was beyond the end of the locations array.");
        }
    }

    @Override
    public void clickHandler(View view) {
        // Reads the same session index as onResume but, unlike onResume, has no fallback to 0 when
        // it is missing.
        BranchLocation[] locationsArray = Locations_Fragment.getLocationsArray();
        BranchLocation location = null;

        // Make sure a selected location index has been specified
        Object locationIdxObject = Session.getVal("locations_selectedindex");
        if (locationIdxObject != null) {
            int locationIdx = (Integer) locationIdxObject;
            if (locationsArray.length > locationIdx) {
                location = locationsArray[locationIdx];

                // The address row starts a navigation intent from the stored coordinates. For
                // example, lat 41.88 and lon -87.63 give "google.navigation:q=41.88,-87.63".
                if (view.getId() == R.id.locationDetailAddressLayout) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + location.lat + "," + location.lon));
                    startActivity(intent);
                }
                else if (view.getId() == R.id.locationDetailPhoneLayout) {
                    String phoneNumber = location.phone;
                    // If the phone number is not blank, open the dialer
                    if (phoneNumber.length() > 0) {
                        String url = "tel:" + phoneNumber;
                        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(phoneIntent);
                    }
                }
            }
            else {
                // Logged with thisFragment as the source rather than this. No intent starts when
                // the index is out of range.
                LogCat.Log(LogCat.d,
                    thisFragment,
                    ".clickHandler (locationDetailAddressLayout): Specified index was beyond the end of the locations array.");
            }
        }
        else {
            // Shouldn't get here, but better safe than sorry.
            LogCat.Log(LogCat.e,
                thisFragment,
                ".clickHandler (locationDetailAddressLayout): No specified index.");
            // A missing index logs an error and shows a long toast to the user. Neither intent
            // starts.
            Toast.makeText(this.fragmentActivity,
                this.fragmentActivity.getResources().getString(R.string.locationsNoLocationId),
                Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onReactivate() {

    }
}
