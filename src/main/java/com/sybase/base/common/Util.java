package com.sybase.base.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.Info_Screen;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.fragments.BillPay_MakePayment_Fragment;
import com.sybase.base.fragments.PayPeople_PayAPerson_Fragment;
import com.sybase.base.webservices.MBWebServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util {

	public static final int BUTTON_NO = -1;
	public static final int BUTTON_YES = -2;

	private static int 		appActivityCount = 0;
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	private static long 	lastTime = 0;
	private static final long wsPingWaitPeriod= 5 * 60 * 1000; // 300,000 milliseconds

	private static Timer inactivityTimer = null;
	private static long lastInactivityTimerReset = 0;
	static int defaultMaxInactivityTime=5;

	public static void appActivityResuming() {
		appActivityCount++;
	}

	public static void appActivityPausing() {
		appActivityCount--;
		Alerts.getInstance().dismissAlert();
	}

	/**
	 * check if the app is in the foreground or not.  Returns true if in foreground (i.e. the activity pause was not the result of another activity
	 * in the app transferring control to another activity)
	 * @return
	 */
	public static Boolean isAppInForeground() {
		Boolean appInForeground = false;

		//the topOfStack test is intended to catch the case of an out of app activity coming on top
		Activity currentActivity = (Activity)Session.getVal("currentActivity");
		if (currentActivity!=null) {
	        ActivityManager am = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		    // A running process with foreground importance is compared with this app's package
	        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
	        if (procList != null) {
	            for (ActivityManager.RunningAppProcessInfo proc : procList) {
	                if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
	                        && currentActivity.getPackageName().equals(proc.processName)) {
	                    appInForeground = true;
	                }
	            }
	        }
	    }

		Boolean inForeground = appActivityCount > 0;
		if (!appInForeground && !inForeground) {
			appInForeground=false;
		} else {
			appInForeground=true;
		}
		return appInForeground;
	}

	public static CharSequence getText(final View obj, final int id) {
		CharSequence text = "";
		TextView t = (TextView) obj.findViewById(id);

		if (t == null) {
		} else {
			text = t.getText();
		}

		return text;
	}

	public static void setHint(final View obj, final int id, final String hint) {
		EditText t = (EditText) obj.findViewById(id);
		if (t != null) {
			t.setHint(hint);
		}
	}

	public static void setEnabled(final View obj, final int id, final boolean enabled) {
		View t = obj.findViewById(id);
		if (t != null) {
			t.setEnabled(enabled);
		}
	}

	public static void setVisibility(final View obj, final int id, final int visibility) {
		View t = obj.findViewById(id);
		if (t != null) {
			t.setVisibility(visibility);
		}
	}

	public static void setText(final View obj, final int id, final String text) {

		TextView t = (TextView) obj.findViewById(id);
		if (t != null) {
			t.setText(text);
		}
	}

	public static void setText(final View obj, final int id, final Spanned text) {

		TextView t = (TextView) obj.findViewById(id);
		if (t != null) {
			t.setText(text);
		}
	}

	public static String decode(String string) {

		if (string != null) {
			string = string.replace("&amp;", "&");//special case
		}

		return string;
	}

	public static String getTextValue(final View obj, final int id) {

		String text = "";
		EditText t = (EditText) obj.findViewById(id);
		if (t != null) {
			text = t.getText().toString();
		}
		return text;
	}

	public static void setTextColor(final View obj, final int id, final int color) {

		TextView t = (TextView) obj.findViewById(id);
		if (t != null) {
			t.setTextColor(color);
		}
	}

	public static void setImage(final View obj, final int id, final int img) {

		ImageView iv = (ImageView) obj.findViewById(id);
		if (iv != null) {
			iv.setImageResource(img);
		}
	}

	public static void setImage(final View obj, final int id, final Bitmap img) {

		ImageView iv = (ImageView) obj.findViewById(id);
		if (iv != null) {
			iv.setImageBitmap(img);
		}
	}

	public static void setImageAlpha(final View obj, final int id, final int alpha) {

		ImageView iv = (ImageView) obj.findViewById(id);
		if (iv != null) {
			iv.setAlpha(alpha);
		}
	}

	public static String encodeBitmap(byte[] raw) {
		return Base64.encodeToString(raw, Base64.DEFAULT);
	}

	public static Bitmap decodeBitmap(String raw, int width, int height) {
		byte[] arr = Base64.decode(raw, Base64.DEFAULT);
		return decodeBitmap(arr, width, height);
	}

	public static Bitmap decodeBitmap(byte[] arr, int width, int height) {
		BitmapFactory.Options option = new BitmapFactory.Options();
	    option.inJustDecodeBounds = true;

	    BitmapFactory.decodeByteArray(arr, 0, arr.length, option);
	    option.inSampleSize = calculateInSampleSize(option, width, height);

	    option.inJustDecodeBounds = false;

        Bitmap bitmap = null;
        for( int trialCount = 4; trialCount > 0; --trialCount )
        {
          try {
              LogCat.Log(LogCat.d, null, ".Util.decodeBitmap about to decodeByteArray.");
              bitmap = BitmapFactory.decodeByteArray(arr, 0, arr.length, option);
              // success:
              trialCount = 0;
          }
          catch( OutOfMemoryError e ) {
              LogCat.Log(LogCat.e, null, ".Util.decodeBitmap OutOfMemoryError, using smaller sample size.");
              option.inSampleSize *= 2;
          }
        }
	    return bitmap;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	    	final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	        	inSampleSize *= 2;
		    }
	    }

	    return inSampleSize;
	}

	public static String formatDate(Date date) {
		String result = "";
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		if(date != null)
		{
			result = format.format(date);
		}
		return result;
	}

	public static String getEmailSignature(BaseFragmentActivity activity) {
		String[] names = { activity.getString(R.string.app_name), activity.getString(R.string.app_name) };
		return MessageFormat.format(activity.getString(R.string.emailFooter), names);
	}

	/**
	 * Calculate whether the device is in landscape or portrait mode.
	 *
	 * @param context
	 *            The context to be used for retrieving the screen width and
	 *            height.
	 * @return true if the display is in landscape orientation.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isLandscapeOrientation(Context context) {
		// depending on the display orientation, the width could be larger than
		// the height.
		// that would be landscape.
		// if the width is less than the height, that is portrait orientation.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
		int width = display != null ? display.getWidth() : 0;
		int height = display != null ? display.getHeight() : 0;
		return width > height;
	}

	/**
	 * Read and return the IP address of the first non-loopback network interface
	 * that has one, preferring IPv4 over IPv6 on that interface.
	 *
	 * @return The IP address, or an empty string if none is found.
	 */
	static public String getIpAddress() {
		String ret = "";
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				InetAddress inet4 = null; //prefer ipv4
				InetAddress inet6 = null;
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && !"lo".equals(intf.getName())) { //exclude loopback address, eg from "lo" interface
						if (addr instanceof Inet4Address) {
							inet4 = addr;
						} else if (addr instanceof Inet6Address) {
							inet6 = addr;
						}
					}
				}
				if (inet4 != null) {
					ret = inet4.getHostAddress().toUpperCase(Locale.US);
					break;
				} else if (inet6 != null) {
					ret = inet6.getHostAddress().toUpperCase(Locale.US);
					// strip the scope id suffix
					int scopeIdStart = ret.indexOf('%');
					if (scopeIdStart >= 0) {
						ret = ret.substring(0, scopeIdStart);
					}
					break;
				}
			}
		} catch (SocketException ex) {
			LogCat.Log(LogCat.e, null, ".Util.getIpAddress SocketException", ex);
		} catch (Exception ex) {
			LogCat.Log(LogCat.e, null, ".Util.getIpAddress other exception", ex);
		}
		return ret;
	}

	/***
	 * Check for the offset of the currently selected timezone.
	 *
	 * @return The current Timezone offset
	 */
	public static String getTimezoneOffset() {

		TimeZone tz;
		tz = TimeZone.getDefault();

		int TimeZoneOffset = tz.getRawOffset() / (60 * 60 * 1000);
		return String.valueOf(TimeZoneOffset);
	}

	/**
	 * Convert a url to a Drawable object.
	 *
	 * @param sUrl
	 *            url of the image
	 * @return Drawable image, or null on failure
	 */
	public static Drawable getDrawableByUrl(Context context, String sUrl, String saveFilename) {
		Drawable d;
		try {
			LogCat.Log(LogCat.d, null, " Util.getDrawableByUrl starting");
			URL url = new URL(sUrl);
			InputStream is = (InputStream) url.getContent();
			try {
				d = Drawable.createFromStream(is, "src");
			} finally {
				if (is != null) {
					is.close();
				}
			}
			LogCat.Log(LogCat.d, null, " Util.getDrawableByUrl finished");
		} catch (MalformedURLException e) {
			LogCat.Log(LogCat.e, null, " Util.getDrawableByUrl (malformed)", e);
			d = null;
		} catch (IOException e) {
			LogCat.Log(LogCat.e, null, " Util.getDrawableByUrl (IO)", e);
			d = null;
		} catch (Exception e) {
			LogCat.Log(LogCat.e, null, " Util.getDrawableByUrl (general)", e);
			d = null;
		}
		return d;
	}


	/**
	 * This function is to change the Html code to normal text.
	 * @param String
	 * @return
	 */
	public static String unescapeHtml(final String str) {
		String value = str;
		if (str != null) {
			try {
				StringWriter writer = new StringWriter((int) (str.length() * 1.5));
				Entities.HTML40.unescape(writer, str);
				value = writer.toString();
			} catch (IOException e) {
				LogCat.Log(LogCat.e, null, ".Util.unescapeHtml", e);
				value = null;
			}
		}
		return value;
	}

	/**
	 * This function is to change the special characters in String into Html string.
	 * @param String
	 * @return
	 */
	public static String escapeHtml(final String str) {
		String value = str;
		if (str != null) {
			try {
				StringWriter writer = new StringWriter((int) (str.length() * 1.5));
				Entities.HTML40.escape(writer, str);
				value = writer.toString();
			} catch (IOException e) {
				LogCat.Log(LogCat.e, null, ".Util.escapeHtml", e);
				value = null;
			}
		}
		return value;
	}

	/**
	 * This functions checks if the user login is authenticated and returns the result
	 * @return
	 */
	public static Boolean isUserAuthenticated() {
		UserBean loginBean  = (UserBean) Session.getVal("user_Bean");
		Boolean authenticated = false;
		if( loginBean != null && loginBean.authenticated != null ) {
			authenticated = loginBean.authenticated.equalsIgnoreCase("true");
		}
		return authenticated;
	}

	/**
	 * This function checks if the network is available. If not, and the showMessageDialog flag
	 * is set, then it shows the 'Connection to network lost' dialog alert on top of
	 * the current activity.
	 * @param showMessageDialog Flag used to tell this function to show alert.
	 * @return True if the network is not connected, FALSE if it is connected.
	 */
	public static boolean isNetworkDisconnected(boolean showMessageDialog) {
		Activity currentHandlingActivity = (Activity) Session.getVal("currentActivity");
		return isNetworkDisconnected(showMessageDialog, (ContextWrapper) currentHandlingActivity);
	}

	/**
	 * This function checks if the network is available. If not, and the showMessageDialog flag
	 * is set, then it shows the 'Connection to network lost' dialog alert on top of the current activity.
	 * @param showMessageDialog Flag used to tell this function to show alert.
	 * @return True if the network is not connected, FALSE if it is connected.
	 */
	public static boolean isNetworkDisconnected(boolean showMessageDialog, ContextWrapper activity) {
		boolean retValue = false;
		if (activity != null) {

			ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
			LogCat.Log(LogCat.d, null, " activeNetworkInfo: "+ activeNetworkInfo);

			if("1".equals(
					Settings.System.getString(activity.getContentResolver(), "airplane_mode_on"))){
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// Airplane mode is on; check if WIFI or Mobile is still connected
				if( ( mWifi == null || (mWifi != null && !mWifi.isConnected()) ) &&
						( mMobile == null || (mMobile != null && !mMobile.isConnected())) ) {
					LogCat.Log(LogCat.d, null, " airplaneMode: "+ Settings.System.getString(activity.getContentResolver(), "airplane_mode_on"));
					if ( showMessageDialog ) {
						showMessageDialog(activity,R.integer.ERR_V_AIRPLANE_MODE);
					}
					retValue = true;
				}
			} else if(activeNetworkInfo ==null || (activeNetworkInfo != null &&
					( !activeNetworkInfo.isConnected() || !activeNetworkInfo.isAvailable()))){
				LogCat.Log(LogCat.d, null, " no active connections");
				if ( showMessageDialog ) {
					showMessageDialog(activity,R.integer.ERR_V_NETWORK_UNAVAILABLE);
				}
				retValue = true;
			}
		}
		return retValue;
	}

	private static void showMessageDialog(ContextWrapper activity, int errCode) {
		Resources resources = null;
		if(activity != null)
		{
			resources =activity.getResources();
		}
		if( resources != null &&
			activity instanceof Activity && !((Activity) activity).isFinishing()) {
			LogCat.Log(LogCat.d, null, " Network Unavailable.");
			Errors.display(resources.getInteger(errCode));
		}
	}

	/**
	 * Handles login session and timeout features. Resets the inactivity timer and, when the user is
	 * authenticated and the ping wait period has expired, pings the web services to keep the session alive.
	 */
	public static void sessionCheck() {
		long thisTime = new GregorianCalendar().getTimeInMillis();
		boolean waitPeriodExpired =  ( thisTime - lastTime ) > wsPingWaitPeriod;

		resetInactivityTimer();

		boolean authenticated =  isUserAuthenticated();

        if (authenticated && waitPeriodExpired && !Util.isNetworkDisconnected(false)) {
        	lastTime = thisTime;
        	MBWebServices.getInstance().ping();
        }
	}

	public static void clearSessionCheckWait() {
		lastTime = 0;
	}


	public static int getMaxInactivityTime() {
		Activity curActivity = (Activity) Session.getVal("currentActivity");
        int maxInactivityTime = defaultMaxInactivityTime;
        if (curActivity!=null) {
        	maxInactivityTime = curActivity.getResources().getInteger(R.integer.maxInactivityTime);
        }
        return (maxInactivityTime*60*1000);
	}

	/**
	 * Starts a new inactivity timer that marks the session as timed out once the
	 * maximum inactivity time has elapsed.
	 */
	private static void startInactivityTimer() {
		inactivityTimer = new Timer();
		inactivityTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				setInactivityTimedOut();
			}
		}, getMaxInactivityTime());

	}

	private static void resetInactivityTimer() {
		long thisTime = new GregorianCalendar().getTimeInMillis();

        if (lastInactivityTimerReset!=0 && (thisTime-lastInactivityTimerReset)>getMaxInactivityTime() &&
        		(Session.getVal("login_start")!=null || isUserAuthenticated())) {
			//more than the inactivity time has passed since the last reset, so time out now
			lastInactivityTimerReset=0;
			setInactivityTimedOut();
			return;
        }
        lastInactivityTimerReset = thisTime;
        if (inactivityTimer!=null) {
        	LogCat.Log(LogCat.d, null, ".resetInactivityTimer");
        	inactivityTimer.cancel();
        }

        //the inactivity timer runs only while a login is in progress or the session is authenticated
    	if (Session.getVal("login_start")!=null || isUserAuthenticated()) {
    		//restart the timer
    		startInactivityTimer();
    	}
	}
	private static void setInactivityTimedOut() {
		//only handle the first timeout; later calls are ignored until session_timeout is cleared
        if (Session.getVal("session_timeout") == null) {
    		Session.setVal("session_timeout", true);
    		Activity currentActivity = (Activity) Session.getVal("currentActivity");
			LogCat.Log(LogCat.d, null, ".activity for inactivity timedout: "+ ((currentActivity!=null)?currentActivity.getClass().getCanonicalName():null));
    		Resources res = null;
    		if (currentActivity != null)
    		{
    			res = currentActivity.getResources();
    		}
    		if (res != null && !currentActivity.isFinishing()) {
    			LogCat.Log(LogCat.e, null, ".*** Session timeout: 5 minute inactivity timer ***");
				currentActivity = (Activity) Session.getVal("currentActivity");

    			if (currentActivity != null){
    				int messageId = isUserAuthenticated() ? res.getInteger(R.integer.ERR_V_SESSION_TIMEOUT) : res.getInteger(R.integer.ERR_V_LOGIN_TIMEOUT);
    				LogCat.Log(LogCat.e, null, ".*** Session timeout: 5 minute inactivity timer ***");
    				Errors.display(messageId, null);
    			} else {
    				BaseCommon.getInstance().exitToHome((Activity) Session.getVal("currentActivity"));
    			}
    		}
        }
    }

	public static boolean isNetworkAvailable(ContextWrapper activity) {
		NetworkInfo activeNetworkInfo = null;
		if(activity != null)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null;
		}
		else
		{
			return false;
		}
	}

	//returns the TabActivity parent or grandparent of the given activity, or null if there is none
    public static Activity isActivityTabbed(Activity activity) {
		Activity parentActivity = activity.getParent();
		Activity parentParentActivity = null;
		if (parentActivity!=null) {
			parentParentActivity = parentActivity.getParent();
		}
		Activity tabbedActivity = null;
		if (parentActivity!=null && parentActivity instanceof TabActivity) {
			tabbedActivity = parentActivity;
		} else {
			if (parentParentActivity!=null && parentParentActivity instanceof TabActivity) {
				tabbedActivity = parentParentActivity;
			}
		}
		return tabbedActivity;
	}

	/*
	 * This resets the session variables to initialize the application.
	 */
	public static void initApp(){
		Session.setVal("user_Bean", new UserBean());
		Session.setVal("mail_List", null);
		Session.setVal("messages_retrieved", false);
		Session.remVal("session_timeout");
		resetTransfers();
		resetBillPay();
		resetPayPeople();
		resetCachedData();
	}

	public static void resetApp(){
		Session.reset();
		Session.setVal("isAuthenticated", false);
	}

	/*
	 * This removes the transfer related session variables.
	 */
	public static void resetTransfers(){
		Session.remVal("transfer_edit_object");
	}

	/*
	 * This removes all variables pertaining to bill payments
	 */
	public static void resetBillPay() {
		Session.remVal("billpay_edit_object");
		Session.remVal("billpay_PageType");
		BillPay_MakePayment_Fragment.resetPaymentData();
	}

	/*
	 * This removes all variables pertaining to pay people
	 */
	public static void resetPayPeople() {
		Session.remVal("paypeople_sendmoney_object");
		Session.remVal("Pay_People_RecentActivities");
		Session.remVal("paypeople_ce_sso");
		Session.remVal("paypeople_ContactSelected");
		Session.remVal("paypeople_Contacts");
		Session.remVal("paypeople_restricted");
		Session.remVal("paypeople_reload_ToDos");

		PayPeople_PayAPerson_Fragment.resetPaymentData();
	}

	public static void resetMobileDeposit() {
		Session.remVal("MobileDeposit_Bean");
		Session.remVal("mobileDeposit_RecentActivity_Selected");
		Session.remVal("mobileDeposit_SuccessfulDeposit");
		Session.remVal("mobileDeposit_SuccessfulDeposit_notShown");
		Session.remVal("mobileDeposit_imageErrorCount");
		Session.remVal("mobileDeposit_isAmountMismatch");
	}

	public static Boolean isPopmoneyEnrolled() {
		UserBean loginBean = (UserBean)Session.getVal("user_Bean");
		boolean isPPEnrolled = false;
		String popmoneyEnrolled = loginBean.extra.get("popmoneyenrolled");
		if(popmoneyEnrolled!=null && popmoneyEnrolled.equals("true")) {
			isPPEnrolled = true;
		}
		if ( isPPEnrolled ) {
			String cashedgeTemp = loginBean.extra.get("cashedgestatus");
			isPPEnrolled = (cashedgeTemp!=null && (cashedgeTemp.equals("2") || cashedgeTemp.equals("3") ));
		}
		return isPPEnrolled;
	}

	/*
	 * This removes all variables pertaining to cached data
	 */
	public static void resetCachedData() {
		// Bill Pay
		Session.remVal("billpay_payees");
		Session.remVal("bills_due");
		Session.remVal("recent_payments");
		Session.remVal("pending_payments");
		Session.remVal("billpay_accounts");
		Session.remVal("billpay_payment_details");
	}

	/**
	 * Convert a set of integers into a single long
	 *
	 * @return value of yyyyMMdd (month is zero-based on input)
	 */

	public static long getDate(final Integer year, final Integer month, final Integer day) {
		int mth = month + 1;
		int date = 0;

		date += year * 10000;
		date += ((mth * 100) + day);

		return date;
	}

	/**
	 * Convert a calendar to a long
	 *
	 * @return long of the calendar
	 */

	public static long calendarToLong(final Calendar cal) {

		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH);
		final int day = cal.get(Calendar.DATE);

		return Util.getDate(year, month, day);
	}

	/**
	 * Convert a long into a Calendar object
	 *
	 *@param date
	 *            yyyyMMdd
	 * @return Calendar of the long
	 */
	public static Calendar longToCalendar(final long date){

        GregorianCalendar gCal = new GregorianCalendar();
        gCal.set((int) (date / 10000), (int) (date / 100 % 100 - 1), (int) (date % 100));
        return gCal;
	}

	/**
	 * Convert a long into a pretty date string
	 *
	 * @param date
	 *            yyyyMMdd
	 * @return a date String with following format
	 *         enMonth DD, yyyy
	 */
	public static String getDateString(final long date) {
		final String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October",
			"November", "December" };
		final int month = (int) (date / 100 % 100);
		final int day = (int) (date % 100);
		final int year = (int) (date / 10000);

		final String dateString = months[month - 1] + " " + day + ", " + year;

		return dateString;
	}

	public static String getMonthDayDateString(final long date) {
	  final int month = (int) (date / 100 % 100);
	  final int day = (int) (date % 100);

	  return month+"/"+day;
	}

	/**
	 * Convert a set of integers into a pretty date string
	 *
	 * @return a date String with following format
	 *         enMonth DD, yyyy
	 */
	public static String getDateString(final Integer year, final Integer month, final Integer day) {

		return Util.getDateString(Util.getDate(year, month, day));
	}

	// this will create the regex string for any valid characters by using ranges or escaping
	public static boolean validCharCheck( final String str, final String validChars) {
		StringBuffer escp = new StringBuffer();

		char[] chars = validChars.toCharArray();
		for( int i=0; i < chars.length; ++i  ) {
			char c = chars[i];

			if( Character.isLetterOrDigit(c) ) {
				escp.append(c);
			} else if( c=='\\' && i+1 < chars.length && chars[i+1]=='\\' ) {
				escp.append("\\\\");
				++i;
			} else if( c=='-' && i-1 >= 0 && i+1 < chars.length ) {
				escp.append(
						(Character.isDigit(chars[i-1]) && Character.isDigit(chars[i+1])) ||
						(Character.isLowerCase(chars[i-1]) && Character.isLowerCase(chars[i+1])) ||
						(Character.isUpperCase(chars[i-1]) && Character.isUpperCase(chars[i+1])) ?
							"-" : "\\-" );

			} else {
				escp.append("\\"+c);
			}
		}

		String regexpattern = "^["+escp.toString()+"]*$";
		Pattern p = Pattern.compile(regexpattern);
		Matcher m = p.matcher(str);

		return m.matches();
	}

	public static void showInfoView() {
		Activity act = (Activity) Session.getVal("currentActivity");
		if(act != null)
		{
			act.startActivity(new Intent(act, Info_Screen.class));
		}
	}

	/**
	 * Dialog with confirmation text and No/Yes buttons
	 *
	 * @param activity
	 * @param messID resource ID of the confirmation text
	 * @param listener
	 */
	public static void showConfirmDialog(Activity activity, int messID, DialogInterface.OnClickListener listener)
	{
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(activity);
		View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		TextView confirmText = (TextView) dialogView.findViewById(R.id.confirmText);
		if(confirmText != null)
		{
			confirmText.setText(messID);
		}
		alert.setView(dialogView);
		alert.setPositiveButton(R.string._No, listener);
		alert.setNegativeButton(R.string._Yes, listener);
		alert.show();
	}

	/**
	 * check if a view is displayed. Return FALSE
	 * if not exists or if not visible, else TRUE
	 * @param targetid
	 * @return
	 */
	public static Boolean isViewShown(Activity topLevel, int targetid) {
		Boolean isShown = false;

		try {
			View testview = topLevel.findViewById(targetid);
			if(testview!=null) {
				isShown = testview.isShown();
			}
		} catch (Exception e) {
			LogCat.Log(LogCat.e, null, ".Util.isViewShown", e);
			isShown = false;
		}
		return isShown;
	}

	/**
	 * Calculates the current hour of day in US Eastern Time.
	 * @return
	 */
	public static int getETZHour() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	public static boolean isToday(Calendar day) {
		GregorianCalendar today = new GregorianCalendar();
		return ((day.get(java.util.Calendar.DAY_OF_YEAR) == today
				.get(java.util.Calendar.DAY_OF_YEAR)) && (day
				.get(java.util.Calendar.YEAR) == today.get(java.util.Calendar.YEAR)));
	}

	public static Integer parseInt(String str)
	{
		Integer i = null;
		try {
			i = Integer.parseInt(str);
		} catch (NumberFormatException e) {};
		return i;
	}

	public static String getMainExceptionMessage(Exception e)
	{
		Throwable t = e.getCause();
		String msg;
		if (t != null)
			msg = t.getMessage();
		else
			msg = e.getMessage();
		if (msg == null)
			msg = "";
		return msg;
	}

	/**
	 * Return a unique identifier for this installation, generating and storing
	 * a random UUID if none has been stored yet.
	 *
	 * @return the String representation of the unique identifier
	 */
	public static String getUniqueInstallationId() {
		String uniqueInstallationId = AppData.getString("UniqueInstallationId");
		if (uniqueInstallationId != null && uniqueInstallationId.length() > 0)
			return uniqueInstallationId;

		UUID uuid = null;

		synchronized (Activity.class) {
			uuid = UUID.randomUUID();
		}

		if (uuid != null)
		{
			uniqueInstallationId = uuid.toString();
			AppData.setString("UniqueInstallationId", uniqueInstallationId);
		}
		return uniqueInstallationId;
	}

	public static byte[] generateKey(byte[] seed) throws Exception
	{
		// 128-bit AES key from the seed's digest, as for the saved user ids
		return Crypt.getRawKey(seed);
	}

	public static Boolean isDebugabble()
	{
		Boolean isDebugabble = false;
		int flags = BaseCommon.getInstance().applicationInfoFlags;
		if( (0 != (flags & ApplicationInfo.FLAG_DEBUGGABLE) ) ) {
			isDebugabble = true;
		}
		return isDebugabble;
	}

	/**
	 * Determine whether a given string is a valid email address.
	 *
	 * @param String:  emailAddress
	 * @return boolean
	 */
	public static boolean isEmailAddressValid(String emailAddress) {
		Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;

		Matcher emailMatcher = emailPattern.matcher(emailAddress);
		return emailMatcher.matches();
	}

	/**
	 * Determine whether a given string is a valid phone number.
	 *
	 * @param String: phoneNumber
	 * @return boolean
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		boolean isValid = false;
		String strippedPhoneNumber = stripToNumeric(phoneNumber);
		int numDigits = strippedPhoneNumber.length();
		if (numDigits == 10) {
			isValid = true;
		}
		return isValid;
	}

	/**
 	 * Strip a string down to just numeric chars ('0-9')
	 *
	 * @param String: numberString
	 * @return String: numberString
	 */
	public static String stripToNumeric(String numberString){
		String strippedPhoneNumber = numberString.replaceAll("[^\\d]","");
		return strippedPhoneNumber;
	}

	/**
	 * Formats a phone number from raw digits to (xxx) xxx-xxxx format.
	 *
	 * @param String: phoneNumber
	 * @return String: phoneNumber
	 */
	public static String formatPhoneNumber(String phoneNumber) {
		String formattedPhoneNumber = stripToNumeric(phoneNumber);
		int len = formattedPhoneNumber.length();
		int count = len - 4; // start of the last 4 digits

		// Formatting
		try {
			String num = formattedPhoneNumber.substring(count);
			String middle = formattedPhoneNumber.substring(len - 7, len - 4);
			String front = formattedPhoneNumber.substring(len - 10, len - 7);

			formattedPhoneNumber = "(" + front + ") " + middle + "-" + num;
		} catch (IndexOutOfBoundsException e) {
			formattedPhoneNumber = phoneNumber;
		}

		return formattedPhoneNumber;
	}


	/**
	 * Improve user experience by forcing soft keyboard presentation in event that user does not select
	 * a field to enter text when activity is entered.
	 */
	public static void displaySoftKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) ((Activity) Session.getVal("currentActivity")).getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Helper method, returns a boolean on if a String is empty or not
	 * @param text
	 * @return true if text is valued
	 */
	public static boolean notEmpty(String text) {
		return (text != null && !"".equals(text) && !"null".equals(text));
	}

	/**
	 * Retrieves the maximum log level from the resources and returns as int.
	 * @return Returns int
	 */
	public static int getMaxLogLevel() {
		int maxLogLevel = -1;
		Activity currentActivity = (Activity)Session.getVal("currentActivity");
		if (currentActivity!=null) {
			String logLevelStr = currentActivity.getResources().getString(R.integer.maxLogLevel);
			if (logLevelStr!=null) {
				try {
					maxLogLevel = Integer.parseInt(logLevelStr);
				} catch (NumberFormatException nfe) {
					//not a number, just go with default -1
				}
			}
		}
		return maxLogLevel;
	}

	/**
	 * 	Retrieve version, etc., information from config values, parameters, and build process
	 *
	 * @return the version information as a string blob
	 */
	public static String getBuildInfo(Boolean includeVersionName) {
		String buildInfo="";
		try {
			Activity curActivity = (Activity)Session.getVal("currentActivity");

			PackageManager pm = curActivity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(curActivity.getPackageName(), 0);

			String newLine = System.getProperty("line.separator");
			buildInfo+="== App Info ====================";
			if (includeVersionName) {
				String versionName = pi.versionName;
				buildInfo+=newLine+"Version name:    "+versionName;
			}
			int versionCode = pi.versionCode;
			buildInfo+=newLine+"Version code:    "+String.valueOf(versionCode);

			ApplicationInfo ai = pm.getApplicationInfo(curActivity.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			String buildDate = java.text.SimpleDateFormat.getInstance().format(new java.util.Date(time));
			buildInfo+=newLine+"Build date:      "+buildDate;

			zf.close();

			//read server connection var
			String serverConnection = curActivity.getResources().getString(R.string.serverConnection);
			if (serverConnection != null && serverConnection.length()>0) {
				buildInfo+=newLine+"Server:          "+serverConnection;
			}

			if (Util.isDebugabble()) {
				buildInfo+=newLine+"App state:       Debuggable";
			} else {
				buildInfo+=newLine+"App state:       Release";
			}

			//map info
			String mapApiKey = curActivity.getResources().getString(R.string.mapApiKey);
			String mapApiKey_devel = curActivity.getResources().getString(R.string.mapApiKey_debug);
			if (mapApiKey.equals(mapApiKey_devel)) {
				buildInfo+=newLine+"Map Key:         Debug";
			} else {
				buildInfo+=newLine+"Map Key:         Public";
			}


			Integer maxInactivityTime = curActivity.getResources().getInteger(R.integer.maxInactivityTime);
			if (maxInactivityTime == null) {
				buildInfo+=newLine+"Inactivity time: null";
			} else {
				buildInfo+=newLine+"Inactivity time: "+maxInactivityTime.toString()+" min";
			}

			String maxLogLevel = curActivity.getResources().getString(R.integer.maxLogLevel);
			if (maxLogLevel == null) {
				buildInfo+=newLine+"Max log level:   null";
			} else {
				buildInfo+=newLine+"Max log level:   "+maxLogLevel.toString();
			}

			try {
				//read MiSnap version
				String misnapVersion = curActivity.getResources().getString(R.string.misnap_versionName);
				if (misnapVersion!=null && misnapVersion.length()>0) {
					buildInfo+=newLine+"MiSnap version:  "+misnapVersion;
				}
			}  catch (Exception ex) {
				LogCat.Log(LogCat.e, null, "Util.getBuildInfo, exception while getting MiSnap version", ex);
			} catch (NoSuchFieldError ex) {
				LogCat.Log(LogCat.e, null, "Util.getBuildInfo, error while getting MiSnap version", ex);
			}

		    buildInfo+=newLine;
			buildInfo+=newLine+"== Device Info =================";
			buildInfo+=newLine+"Android version: "+Build.VERSION.RELEASE;
			buildInfo+=newLine+"Android level:   "+Build.VERSION.SDK_INT;
			buildInfo+=newLine+"Manufacturer:    "+Build.MANUFACTURER;
			buildInfo+=newLine+"Device:          "+Build.DEVICE;
			buildInfo+=newLine+"Device model:    "+Build.MODEL;
			buildInfo+=newLine+"Device brand:    "+Build.BRAND;


			String dpi = "other";
			int iDensity = curActivity.getResources().getDisplayMetrics().densityDpi;
			switch(iDensity) {
			case DisplayMetrics.DENSITY_LOW:
				dpi = "ldpi";//120
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				dpi = "mdpi";//160
				break;
			case DisplayMetrics.DENSITY_HIGH:
				dpi = "hdpi";//240
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				dpi = "xhdpi";//320
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				dpi = "xxhdpi";//480
				break;
			}

			buildInfo+=newLine+"Screen density:  "+String.valueOf(iDensity)+"dpi ("+dpi+")";


		} catch (Exception ex) {
			//return whatever has been collected so far
    	}

		return buildInfo;
	}

	public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
        if (sNextGeneratedId.compareAndSet(result, newValue)) {
            return result;
        }
        }
    }

	public static boolean isEmpty(String value) {
    	return value == null || value.isEmpty();
    }
    
    public static boolean isEmpty(ArrayList array) {
    	return array == null || array.isEmpty();
    }
    
    public static boolean parseBooleanString(String value) {
    	boolean bResult = false;
    	if (!isEmpty(value))
    	{
			if ("true".equalsIgnoreCase(value)
					|| "yes".equalsIgnoreCase(value)
					|| "on".equalsIgnoreCase(value)
					|| "t".equalsIgnoreCase(value)
					|| "y".equalsIgnoreCase(value)
					|| "1".equals(value))
					// Only these values are considered true; anything else is false.
			{
				bResult = true;
			}
    	}
    	return bResult;
    }
    
}
