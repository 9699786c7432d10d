package com.sybase.base.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sybase.base.R;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Dialog_Calendar;
import com.sybase.base.common.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The DateRange_Fragment handles the date range screen.
 */
public class DateRange_Fragment extends BaseFragment {
	static final int FROMDATE_DIALOG_ID = 2;
	static final int TODATE_DIALOG_ID = 3;

	protected LayoutInflater inflater;
	protected ViewGroup container = null;

    private int fromDay = 0;
	private int fromMonth = 0;
	private int fromYear = 0;
    private int toDay = 0;
	private int toMonth = 0;
	private int toYear = 0;
	/**
	 * fromDate and toDate hold the chosen dates as yyyymmdd numbers, or -1 until the user picks
	 * one. The day, month and year fields may hold a default while these stay -1.
	 */
	private long fromDate = -1;
	private long toDate = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleId = R.string.dateRangeTitle;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;
        this.container = container;
        View view = inflater.inflate(R.layout.daterange, container, false);
        return view;

    }

    // setup buttons for date range screen.
	protected void setViewData() {
		// container is only set in onCreateView, so nothing is updated before the view exists.
		if (container != null) {
            Resources res = fragmentActivity.getResources();
			String s;

			// The fields may already hold a default here, but the button shows the placeholder
			// until a date has really been picked.
			if (fromDate != -1) {
				s = Util.getDateString(fromYear, fromMonth, fromDay);
			} else {
				s = res.getString(R.string.dateRange_selectDate);
			}
            Button fromDateBtn = (Button)container.findViewById(R.id.fromDateBtn);
            if (fromDateBtn != null) {
                fromDateBtn.setText(s);
            }

			if (toDate != -1) {
				s = Util.getDateString(toYear, toMonth, toDay);
			} else {
				s = res.getString(R.string.dateRange_selectDate);
			}
            Button toDateBtn = (Button)container.findViewById(R.id.toDateBtn);
            if (toDateBtn != null) {
                toDateBtn.setText(s);
            }
						
			// Submit stays disabled and dimmed until both ends of the range are picked.
			boolean enable = (toDate != -1 && fromDate != -1) ? true : false;
            Button submit = (Button)container.findViewById(R.id.okBtn);
            if (submit != null) {
                submit.setTextColor((enable == true) ? res.getColor(R.color.textColorInverse) : res.getColor(R.color.textColorLight) );
                submit.setEnabled(enable);
            }
		}
	}

    // handler for button events
	@Override
	public void clickHandler(View v) {
        if(v.getId() == R.id.okBtn) {                           // if the user hit the okBtn and we have both dates
			if (fromDate != -1 && toDate != -1) {
                // Both dates are stored as yyyymmdd longs, and onResume reads them back from the
                // same keys.
                Session.setVal("from_date", getLongFromDate());
                Session.setVal("to_date",   getLongToDate());
				fragmentActivity.popFragment();
			}
		} else if(v.getId() == R.id.fromDateBtn) {              // else if the user hit the fromDate button, create
                                                                // a calendar dialog for picking the fromDate and
                                                                // setup the default boundary for calendar selection
			// MAKE A CALENDAR VIEW.
			Dialog_Calendar dlgFromDate = new Dialog_Calendar(fragmentActivity){
				@Override
				public boolean onSelect() {
					Calendar cal = getSelectedDate();
					fromYear = cal.get(Calendar.YEAR);
					fromMonth = cal.get(Calendar.MONTH);
					fromDay = cal.get(Calendar.DAY_OF_MONTH);
					fromDate = getLongFromDate();
					setViewData();
					return true;
				}
			};
			dlgFromDate.setSelectedDate(new GregorianCalendar(fromYear, fromMonth, fromDay));
			dlgFromDate.setCalendarMonth(fromMonth, fromYear);
			// The start date may not be later than a chosen end date, or today if none, nor
			// earlier than 548 days back.
			dlgFromDate.setMaxDate(getMaxDateLimit(true));
			dlgFromDate.setMinDate(getMinDateLimit(false));
			dlgFromDate.show();
		} else if(v.getId() == R.id.toDateBtn) {             // else if the user hit the toDate button, create
                                                             // a calendar dialog for picking the toDate and
                                                             // setup the default boundary for calendar selection
			// MAKE A CALENDAR VIEW.
			Dialog_Calendar dlgToDate = new Dialog_Calendar(fragmentActivity){
				@Override
				public boolean onSelect() {
					Calendar cal = getSelectedDate();
					toYear = cal.get(Calendar.YEAR);
					toMonth = cal.get(Calendar.MONTH);
					toDay = cal.get(Calendar.DAY_OF_MONTH);
					toDate = getLongToDate();
					setViewData();
					return true;
				}
			};
			dlgToDate.setSelectedDate(new GregorianCalendar(toYear, toMonth, toDay));
			dlgToDate.setCalendarMonth(toMonth, toYear);
			// The end date may not be earlier than a chosen start date, nor later than today.
			dlgToDate.setMaxDate(getMaxDateLimit(false));
			dlgToDate.setMinDate(getMinDateLimit(true));
			dlgToDate.show();
		}
	}

	private Calendar getMinDateLimit(boolean useFromDate) { // create the earliest date that the user can select
		Calendar date = null;
		// The > 0 test also excludes the -1 "not chosen" value.
		if (useFromDate && fromDate > 0) {
			date = Util.longToCalendar(fromDate);
		} else {
            // 548 days back, roughly 18 months.
			date = new GregorianCalendar();
			date.add(Calendar.DAY_OF_YEAR, -548);
		}
		return date;
	}

	private Calendar getMaxDateLimit(boolean useToDate) { // create the latest date that the user can select
		return (toDate > 0 && useToDate) ? Util.longToCalendar(toDate) : new GregorianCalendar();
	}

	@Override
	public void onResume() {
        setSubTabNavBtn(0);
		super.onResume();
        // will bring back a null instead of -1 if no value is set
        Long fromDateLong = (Long)Session.getVal("from_date");
        // A missing value becomes -1, so setFromDateValues falls back to its default.
        fromDate = (fromDateLong != null) ? fromDateLong.longValue() : -1;

        // will bring back a null instead of -1 if no value is set
        Long toDateLong = (Long)Session.getVal("to_date");
        toDate = (toDateLong != null) ? toDateLong.longValue() : -1;

		setFromDateValues(fromDate);
		setToDateValues(toDate);
		setViewData();
	}

    @Override
    public void onReactivate() {
    }


	private void setFromDateValues(long date) { // initialize the from dates
		if (date == -1) {
			// default to 90 days back, roughly 3 months.
			GregorianCalendar cal = new GregorianCalendar();
			cal.add(Calendar.DATE, -90);
			date = Util.calendarToLong(cal);
		}
		// Decode yyyymmdd. The -1 turns the stored 1-based month back into Calendar's 0-based
		// month, so with date % 10000 = 307 the month index is 2 and the day 7.
		fromMonth = date != -1 ? (int)((date / 100) % 100) - 1 : 0;
		fromDay = date != -1 ? (int)(date % 100) : -1;
		fromYear = date != -1 ? (int)(date / 10000) : 0;
	}

	private void setToDateValues(long date) { // initialize the to dates
		if (date == -1) {
			date = Util.calendarToLong(new GregorianCalendar());
		}
		toMonth = date != -1 ? (int)((date / 100) % 100) - 1 : 0;
		toDay = date != -1 ? (int)(date % 100) : -1;
		toYear = date != -1 ? (int)(date / 10000) : 0; 
	}
	
	private long getLongFromDate() { // convert the from date to a single data item 
		// Encode as yyyymmdd. Calendar.MONTH is 0-based, hence the +1, so month index 2 and day 7
		// add 300 + 7 = 307, and the year times 10000 fills the leading digits.
		return (fromDay + (fromMonth + 1) * 100 + fromYear * 10000);
	}
	
	private long getLongToDate() { // convert the to date to a single data item 
		return (toDay + (toMonth + 1) * 100 + toYear * 10000);
	}

}
