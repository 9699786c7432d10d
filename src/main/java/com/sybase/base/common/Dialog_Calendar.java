/*
 * Shows a month-grid date picker in a dialog and hands the tapped day to the subclass through
 * onSelect. setCalendar rebuilds the days list for the shown month and year, padding the first and
 * last weeks with days of the neighbouring months. GridAdapter then styles each entry and wires
 * enabled cells back to onClick. Optional minimum and maximum dates, disabled weekends and a
 * holiday set decide which cells can be tapped, and the same limits hide the month buttons and
 * block swipe navigation. Settings such as setSelectedDate, setMinDate or setHolidays take effect
 * on the next rebuild, which show, setCalendarMonth, month changes and day taps trigger.
 */
package com.sybase.base.common;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Subclasses supply onSelect: returning true dismisses the dialog, and returning false keeps it
 * open with the new day highlighted.
 */
public abstract class Dialog_Calendar extends Dialog implements View.OnClickListener {
	
	/**
	 * Holds the most recently constructed or shown dialog until it stops. Enabled day cells
	 * register their own dialog as their click listener.
	 */
	protected static Dialog_Calendar _myInstance = null;

	/**
	 * Stays null until a date is set or tapped, and getSelectedDate returns it as stored.
	 */
	private Calendar selectedDate = null;
	private int year = 0;
	private int month = 0;
	/**
	 * Captured once when the dialog is built and compared against every cell's date.
	 */
	private int todayYear = 0, todayMonth = 0, todayDay = 0;
	/**
	 * Compared field by field with each cell whenever days is rebuilt; the initial zeros match no
	 * real cell because day of month starts at 1.
	 */
	private int selectedYear = 0, selectedMonth = 0, selectedDay = 0;
	/**
	 * A year of zero means no lower limit; setMinDate fills all three fields together.
	 */
	private int minYear = 0, minMonth = 0, minDay = 0;
	/**
	 * A year of zero means no upper limit; setMaxDate fills all three fields together.
	 */
	private int maxYear = 0, maxMonth = 0, maxDay = 0;
	
	private Drawable bgNormal = null, bgToday = null, bgSelectedDay = null, bgHoliday = null;
	private int colorNormal = 0, colorLight = 0, colorWhite = 0;
	
	private boolean bWeekendsDisabled = false;
	/**
	 * Keys come from Util.calendarToLong, and null means no holidays.
	 */
	private HashMap<Long, Boolean> holidayHash = null;
	
	private GridView gridView = null;
	private GridAdapter thisGridAdapter = new GridAdapter();
	/**
	 * Rebuilt by setCalendarData; the adapter's count comes from it and each cell's id is an index
	 * into it.
	 */
	private ArrayList<CalendarDlgDay> days = new ArrayList<CalendarDlgDay>();

	/**
	 * Indexed by the zero-based Calendar.MONTH value held in month.
	 */
	String[] monthNames = new String[] { "January", "February", "March", "April",
			"May", "June", "July", "August", "September", "October", "November",
			"December" };
	
	
	public Dialog_Calendar(Context context) {
		super(context);
		// Set before anything else so getInstance returns this dialog even while it is still being
		// built.
		_myInstance = this;
		Util.sessionCheck();
		
		// Android requires window features to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_calendar);
		
		// Zero min and max years and a null holiday map mean no limits and no holidays until the
		// setters run.
		selectedDate = null;
		minYear = 0; maxYear = 0;
		holidayHash = null;
		
		// The shown month starts at the current month in the default time zone.
		Calendar today = new GregorianCalendar();
		year = today.get(Calendar.YEAR); 
		month = today.get(Calendar.MONTH);
		todayYear = year; todayMonth = month; todayDay = today.get(Calendar.DAY_OF_MONTH);
		
		gridView = (GridView) findViewById(R.id.griddays);
		gridView.setAdapter(thisGridAdapter);
		
		View btnPrevMonth = findViewById(R.id.btnPrevMonth);
		if(btnPrevMonth != null) btnPrevMonth.setOnClickListener(this);
		View btnNextMonth = findViewById(R.id.btnNextMonth);
		if(btnNextMonth != null) btnNextMonth.setOnClickListener(this);
		
		Resources res = context.getResources();
		bgNormal = res.getDrawable(R.drawable.btn_calendar_day_normal);
		bgToday = res.getDrawable(R.drawable.btn_calendar_curday_pressed);
		bgHoliday = res.getDrawable(R.drawable.btn_calendar_holiday);
		bgSelectedDay = res.getDrawable(R.drawable.btn_calendar_day_pressed);
		
		colorNormal = res.getColor(R.color.textColorNormal);
		colorLight = res.getColor(R.color.textColorLight);
		colorWhite = res.getColor(R.color.textColorInverse);
		
		// One handler and listener are shared by the layout, the grid and every day cell (see
		// getView), so a swipe is detected wherever it starts.
		swipeHandler = new CalendarSwipeHandler();        
        swipeListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return swipeHandler.onTouch(event);
            }
        };
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.calendarDlg);
        if (ll != null) {
	        ll.setOnTouchListener(swipeListener);
        }

        gridView.setOnTouchListener(swipeListener);
        
        // Both messages start hidden, and setHeaderMessage and setFooterMessage show them only for
        // non-empty text.
        View headerMessage = findViewById(R.id.headerMessage);
        if (headerMessage != null) {
        	headerMessage.setVisibility(View.GONE);
        }
        View footerMessage = findViewById(R.id.footerMessage);
        if (footerMessage != null) {
        	footerMessage.setVisibility(View.GONE);
        }        	
	}
	
	public static Dialog_Calendar getInstance() {
		return _myInstance;
	}
	
	private class GridAdapter extends BaseAdapter {
		
	    public int getCount() {
	        return days.size();
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    //create a new view for each item referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	View dayView = null;
	    	View gridDay = null;
	    	CalendarDlgDay day = days.get(position);
	    	boolean bEnabled = true;
	    	
	        if (convertView != null) {  // reuse the recycled view, otherwise inflate a new one
	        	gridDay = convertView;
	        } else {
		        LayoutInflater thisInflater = Dialog_Calendar.this.getLayoutInflater();
		        gridDay = thisInflater.inflate(R.layout.dialog_calendar_day, null);
	        }
	        
	        // Styling priority is selected, then today, then holiday, then disabled (adjacent
	        // month, disabled weekend or outside limit), then normal. The selected day stays
	        // clickable in all cases, and today only when it is in the shown month and inside the limits.
	        dayView = (TextView) gridDay.findViewById(R.id.dayText);
	        if (dayView != null) {
	        	if (day.isCurrentSelectedDay) {
	        		((TextView)dayView).setTextColor(day.inCurrentMonth ? colorWhite : colorLight);
		        	dayView.setBackgroundDrawable(bgSelectedDay);
	        	} else if (day.isToday) {
		    		((TextView)dayView).setTextColor((day.inCurrentMonth && !day.isOutsideOfLimit) ? colorNormal : colorLight);
	        		dayView.setBackgroundDrawable(bgToday);
	        		bEnabled = day.inCurrentMonth && !day.isOutsideOfLimit;
	        	} else if (day.isHoliday) {
		        	((TextView)dayView).setTextColor(colorLight);
		        	dayView.setBackgroundDrawable(bgHoliday);
	        		bEnabled = false;
	        	} else if (!day.inCurrentMonth || (day.isWeekendDay && bWeekendsDisabled) || day.isOutsideOfLimit) {
		        	((TextView)dayView).setTextColor(colorLight);
		        	dayView.setBackgroundDrawable(bgNormal);
	        		bEnabled = false;
	        	} else {
		        	((TextView)dayView).setTextColor(colorNormal);
		        	dayView.setBackgroundDrawable(bgNormal);
	        	}
	        	
	        	((TextView)dayView).setText(new Integer(day.cddDay).toString());
	        }
	        
	        // Only enabled cells get a listener, so onClick sees just the days that may be chosen.
	        gridDay.setOnClickListener(bEnabled ? Dialog_Calendar.this : null);
	        gridDay.setClickable(bEnabled);
	        gridDay.setOnTouchListener(swipeListener);
	        // The id is the cell's index in days; onClick reads it back to find the date.
	        gridDay.setId(position);
	        gridDay.setFocusable(false);
	        
	        return gridDay;
	    }
	    
	}
	
	private void updateCalendar() {
		setCalendar();
		// Makes the grid call getView again for the rebuilt days list.
		thisGridAdapter.notifyDataSetChanged();
	}
	
	public void show() {
		_myInstance = this;
		super.show();
		// Rebuilds after super.show so the grid reflects any limits, holidays or selection set
		// between construction and showing.
		setCalendar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cleared only if no newer dialog has taken the static slot.
		if (_myInstance == this) _myInstance = null;
	}
	
	private void setCalendar() {
		setHeaderDate();
		setCalendarData();
	}
	
	private void setHeaderDate() {
		// month must be 0 to 11 here, or the array lookup throws.
		String monthYear = monthNames[month] + " " + year;

		TextView tv = (TextView) findViewById(R.id.monthYearTitle);
		if (tv != null) tv.setText(monthYear);
		View btnPrevMonth = findViewById(R.id.btnPrevMonth);
		// INVISIBLE rather than GONE keeps the buttons' space, so the title does not shift.
		if (btnPrevMonth != null) btnPrevMonth.setVisibility(isPrevMonthValid() ? View.VISIBLE : View.INVISIBLE);
		View btnNextMonth = findViewById(R.id.btnNextMonth);
		if (btnNextMonth != null) btnNextMonth.setVisibility(isNextMonthValid() ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * The previous month is reachable when its last day is on or after the minimum. Example: with
	 * a minimum of 15 March, showing April checks 31 March and is valid, while showing March
	 * checks the last day of February and is not.
	 */
	private boolean isPrevMonthValid() {
		boolean bPrevMonthValid = true;
		if (minYear > 0) {
			int prevMonth = (month > 0) ? month - 1 : Calendar.DECEMBER;
			int prevYear = (month > 0) ? year : year - 1;
			MonthDisplayHelper mdhPrevMonth = new MonthDisplayHelper(prevYear, prevMonth);
			bPrevMonthValid = ((new GregorianCalendar(prevYear, prevMonth, mdhPrevMonth.getNumberOfDaysInMonth()).getTimeInMillis() >= (new GregorianCalendar(minYear, minMonth, minDay)).getTimeInMillis()));
		}
		return bPrevMonthValid; 
	}
	
	/**
	 * The next month is reachable when its first day is on or before the maximum. Example: with a
	 * maximum of 10 June, showing May checks 1 June and is valid, while showing June checks 1 July
	 * and is not.
	 */
	private boolean isNextMonthValid() {
		boolean bNextMonthValid = true;
		if (maxYear > 0) {
			int nextMonth = (month < Calendar.DECEMBER) ? month + 1 : Calendar.JANUARY;
			int nextYear = (month < Calendar.DECEMBER) ? year : year + 1;
			bNextMonthValid = ((new GregorianCalendar(nextYear, nextMonth, 1).getTimeInMillis() <= (new GregorianCalendar(maxYear, maxMonth, maxDay)).getTimeInMillis()));
		}
		return bNextMonthValid; 
	}
	
	private void setCalendarData() {
		// Weeks start on Sunday, and getFirstDayOfMonth returns the first day's Calendar weekday
		// constant, where SUNDAY is 1.
		MonthDisplayHelper mdhCurrent = new MonthDisplayHelper (year, month, Calendar.SUNDAY);
		int nFirstDayPos = mdhCurrent.getFirstDayOfMonth();
		int nDaysInMonth = mdhCurrent.getNumberOfDaysInMonth();
        // getRowOf is zero-based, so the grid holds every week the month touches. Example: a
        // 31-day month starting on Wednesday puts day 31 at cell 33, in row 4, giving 35 cells.
        int nCellCount = (mdhCurrent.getRowOf(nDaysInMonth) + 1) * 7;
        
        days.clear();
        
        // A month starting on Sunday gets no leading days from the previous month.
        if (nFirstDayPos != Calendar.SUNDAY) {
        	int prevMonth = (month > 0) ? month - 1 : 11;
        	int prevYear = (month > 0) ? year : year - 1;
			MonthDisplayHelper mdhPrevMonth = new MonthDisplayHelper(prevYear, prevMonth);
			int nDaysInPrevMonth = mdhPrevMonth.getNumberOfDaysInMonth();
			// Produces nFirstDayPos - 1 leading cells. Example: if the first falls on Wednesday
			// (4) after a 31-day month, start is 29 and days 29, 30 and 31 fill Sunday to Tuesday.
			int start = nDaysInPrevMonth - (nFirstDayPos - 2); // fill the first week with the last days of the previous month
        	for(int day1=start; day1 <= nDaysInPrevMonth; day1++) {
        		// Adjacent-month days are never flagged outside the limit, but getView disables
        		// them anyway because they are not in the current month.
        		CalendarDlgDay day1inst = new CalendarDlgDay(prevYear, prevMonth, day1, false, false, isHoliday(prevYear, prevMonth, day1));
        		days.add(day1inst);
        	}
        }
        for(int day1=1; day1 <= nDaysInMonth; day1++) {
    		// Only days in the same month as the minimum or maximum are flagged; other months are
    		// kept in range by the navigation checks. Example: a minimum of 15 March marks March 1
    		// to 14.
    		boolean outsideLimit = (minYear > 0 && ((minYear == year && minMonth == month && minDay > day1))) ||
    				(maxYear > 0 && ((maxYear == year && maxMonth == month && maxDay < day1)));
        	CalendarDlgDay day1inst = new CalendarDlgDay(year, month, day1, true, outsideLimit, isHoliday(year, month, day1));
        	days.add(day1inst);
        }
        
        // Trailing cells complete the last week with the following month's first days; in the
        // Wednesday example above, 3 + 31 = 34 cells leave room for one more day.
        int nAddDays = nCellCount - days.size();
        if (nAddDays > 0) {
        	int nextMonth = (month < Calendar.DECEMBER) ? month + 1 : Calendar.JANUARY;
        	int nextYear = (month < Calendar.DECEMBER) ? year : year + 1;
        	for(int day1=1; day1 <= nAddDays; day1++) {
        		CalendarDlgDay day1inst = new CalendarDlgDay(nextYear, nextMonth, day1, false, false, isHoliday(nextYear, nextMonth, day1));
        		days.add(day1inst);
        	}
        }
	}
	
	private boolean isHoliday(int nYear, int nMonth, int nDay) {
		if (holidayHash != null) {
			// A day counts as a holiday only if Util.getDate for its fields yields a key that
			// setHolidays stored from Util.calendarToLong.
			return holidayHash.containsKey(Util.getDate(nYear, nMonth, nDay));
		} else {
			return false;
		}
	}
	
	public void setSelectedDate(Calendar cal) {
		// The highlight appears only at the next rebuild of days, since each CalendarDlgDay
		// compares against these fields when it is built.
		selectedDate = cal;
		selectedYear = cal.get(Calendar.YEAR); selectedMonth = cal.get(Calendar.MONTH); selectedDay = cal.get(Calendar.DAY_OF_MONTH);
	}
	
	public Calendar getSelectedDate() {
		return selectedDate;
	}
	
	public abstract boolean onSelect();
	
	public void setWeekendsDisabled(boolean bDisabled) {
		bWeekendsDisabled = bDisabled; 
	}

	/**
	 * month is zero-based like Calendar.MONTH and comes before year; the header and days are
	 * rebuilt at once.
	 */
	public void setCalendarMonth(int month, int year) {
        
		this.month = month;
        this.year = year;
		
		setCalendar();
	}
	
	/**
	 * Takes effect on the next rebuild; minYear above zero is what marks a limit as set.
	 */
	public void setMinDate(Calendar date) {
		minDay = date.get(Calendar.DAY_OF_MONTH);
		minMonth = date.get(Calendar.MONTH);
		minYear = date.get(Calendar.YEAR);
	}

	public void setMaxDate(Calendar date) {
		maxDay = date.get(Calendar.DAY_OF_MONTH);
		maxMonth = date.get(Calendar.MONTH);
		maxYear = date.get(Calendar.YEAR);
	}
	
	public void setHolidays(Calendar[] dates) {
		// Null or empty input clears all holidays, and duplicate dates share one key.
		if (dates != null && dates.length > 0) {
			holidayHash = new HashMap<Long, Boolean>();
			for (int i=0; i<dates.length; i++) {
				holidayHash.put(Util.calendarToLong(dates[i]), true);
			}
		} else {
			holidayHash = null;
		}
	}
	
	/**
	 * Null or empty text hides the view so it takes no space.
	 */
	public void setHeaderMessage(String text) { 
		TextView tv = (TextView) findViewById(R.id.headerMessage);
		if (tv != null) {
			boolean validText = (text != null && text.length() > 0);
			tv.setText(!validText ? "" : text);
	    	tv.setVisibility(!validText ? View.GONE : View.VISIBLE);
		}
	}
	
	public void setFooterMessage(String text) { 
		TextView tv = (TextView) findViewById(R.id.footerMessage);
		if (tv != null) {
			boolean validText = (text != null && text.length() > 0);
			tv.setText(!validText ? "" : text);
	    	tv.setVisibility(!validText ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View view) {
		Util.sessionCheck();
		
		int viewID = view.getId();
		// Buttons are matched by resource id first; any other id is a day cell's index set in
		// getView.
		if (viewID == R.id.btnPrevMonth) {
			gotoPrevMonth();
		} else if (viewID == R.id.btnNextMonth) {
			gotoNextMonth();
		} else {
			try {
				int pos = new Integer(viewID);
				// An out-of-range id leaves the selection unchanged but still reaches onSelect
				// below.
				if (pos >= 0 && pos < days.size()) {
					setSelectedDate(days.get(pos).date);
				}
			} catch (Exception e) {
				return;
			}
			
			// When onSelect keeps the dialog open, the rebuild moves the highlight to the newly
			// chosen day.
			if (onSelect()) dismiss(); else updateCalendar();
		}
	}
	
	private void gotoPrevMonth() {
		// Checked here as well as through button visibility, so swipes also respect the limits.
		if (isPrevMonthValid()) {
			if (month == Calendar.JANUARY) {
				month = Calendar.DECEMBER;
				year--;
			} else {
				month--;
			}
			updateCalendar();
		}
	}
	
	private void gotoNextMonth() {
		if (isNextMonthValid()) {
			if (month == Calendar.DECEMBER) {
				month = Calendar.JANUARY;
				year++;
			} else {
				month++;
			}
			updateCalendar();
		}
	}
	
	/**
	  Inner class for calendar day info.
	*/	
	private class CalendarDlgDay {
		/**
		 * The month follows Calendar's zero-based numbering.
		 */
		public int cddYear = 0, cddMonth = 0, cddDay = 0;
		public int dayOfWeek = 0;
		public boolean inCurrentMonth = true;
		public boolean isToday = false;
		public boolean isCurrentSelectedDay = false;
		public boolean isHoliday = false;
		public boolean isWeekendDay = false;
		public boolean isOutsideOfLimit = false;
		public Calendar date = null;
		
		/**
		 * Flags are derived once from the dialog's today and selected fields as they are at
		 * construction, which is why days is rebuilt after a selection changes.
		 */
		public CalendarDlgDay(int year, int month, int day, boolean isCurrentMonth, boolean isOutsideOfLimit, boolean isHoliday) {
			cddYear = year; cddMonth = month; cddDay = day;
			inCurrentMonth = isCurrentMonth;
			this.isOutsideOfLimit = isOutsideOfLimit;
			this.isHoliday = isHoliday;
			date = new GregorianCalendar(cddYear, cddMonth, cddDay);
			dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
			isToday = (todayDay == cddDay) && (todayMonth == cddMonth) && (todayYear == cddYear);
			isCurrentSelectedDay = (selectedDay == cddDay) && (selectedMonth == cddMonth) && (selectedYear == cddYear);
			// Saturday and Sunday count as the weekend regardless of locale.
			isWeekendDay = (dayOfWeek == Calendar.SUNDAY) || (dayOfWeek == Calendar.SATURDAY);
		}
	}

	/**
	  Inner class for swipe handler.
	*/	
	private CalendarSwipeHandler swipeHandler;    
    View.OnTouchListener swipeListener;

	/**
	 * Thresholds in the same pixel units as MotionEvent coordinates: horizontal travel must exceed
	 * the first, and vertical drift must stay within the second.
	 */
	private int nSwipeMinDistance = 100;
    private int nSwipeMaxOffPath = 200;

    class CalendarSwipeHandler {

	  private float downX, downY;

	  /**
	   * Records the down position and compares it with the release point on up or cancel,
	   * returning true only when a horizontal swipe was recognised.
	   */
	  public boolean onTouch(MotionEvent event) {
    		
		  boolean bResult = false;
		  
		  synchronized(event) {

			try {
				
	    		event.wait(6);
			  
		    	int evtAction = event.getAction();
		    	
		    	if (evtAction == MotionEvent.ACTION_DOWN) {
		    		downX = event.getX();
		    		downY = event.getY();
		    	} else if (evtAction == MotionEvent.ACTION_UP || evtAction == MotionEvent.ACTION_CANCEL) {
		    		float upX = event.getX();
		    		float upY = event.getY();
		    	
		    		// A positive deltaX means the finger moved left, which goes forward. Example:
		    		// down at x 400 and up at x 250 gives 150, which is over 100, so the next
		    		// month is shown.
		    		float deltaX = downX - upX;
		    		float deltaY = downY - upY;
		    	
		    		// horizontal swipe detection
		    		if (Math.abs(deltaY) <= nSwipeMaxOffPath) { 
		    			if(deltaX > nSwipeMinDistance) { 
		    				gotoNextMonth(); 
		    				bResult = true; 
		    			} else if (-deltaX > nSwipeMinDistance) {
					   	  	gotoPrevMonth(); 
					   	  	bResult= true;
		    			}
		    		}
		    	}
            } catch (Exception e) {}

            return bResult;
        }
	  }
    }

}
