/*
 * Refreshes the widget's cached balances and tells the widget providers to redraw. onStartCommand
 * either fetches through MBWebServices or, when offline, calls
 * fastBalance_getFastBalancesDidFinish directly. It re-arms the two-hour alarm and broadcasts
 * UPDATE_UI at once. The callback decides what goes under the widget cache keys, broadcasts
 * UPDATE_UI again and stops the service.
 */
package com.sybase.base.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sybase.base.R;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.FastBalance;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;
import java.util.Date;

public class FastBalance_AppWidget_Updater extends Service
{

	/**
	 * Shared static result object that the callback reads; the offline branch resets its accounts
	 * and statusCode first.
	 */
	public static final FastBalance FAST_BALANCE = new FastBalance("WIDGET");	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		LogCat.Log(LogCat.d, this, ".onStartCommand");		
		super.onStartCommand(intent, flags, startId);
		
		if (Util.isNetworkDisconnected(false))
		{
			String fbString = AppData.getString("FastBalance_App_Cached_Balances");
			// The status depends on the app's cache key, not the widget's: an empty app cache
			// gives STATUS_SERVICE_NOT_AVAILABLE, anything else gives 0.
			FAST_BALANCE.statusCode = "".equals(fbString) ? FastBalance.STATUS_SERVICE_NOT_AVAILABLE : 0;
			FAST_BALANCE.accounts.clear();
			
			fastBalance_getFastBalancesDidFinish(null, null);
		}
		else
		{
			MBWebServices.getInstance().fastBalance_getFastBalancesWidget(this, this);
		}
		
		// Add/Update auto refresh alarm
		LogCat.Log(LogCat.d, this, ".onStartCommand add auto refresh alarm to the alarm manager");
		Intent updateIntent = new Intent(FastBalance_AppWidget_Provider.UPDATE_BALANCES);
		PendingIntent pendingUpdateIntent = PendingIntent.getService(this, 0, updateIntent, 0);
	
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Same action and request code as the provider's alarm, so this replaces it and restarts
		// the two-hour period from now.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + FastBalance_AppWidget_Provider.UPDATEPERIODMILLIS, FastBalance_AppWidget_Provider.UPDATEPERIODMILLIS, pendingUpdateIntent);
		
		// Update the ui
		Intent updateUiIntent = new Intent(FastBalance_AppWidget_Provider.UPDATE_UI);
		// This early broadcast redraws the widget from whatever is already cached while the fetch
		// is pending.
		sendBroadcast(updateUiIntent);
		
		// If the process is killed, the service is not restarted until a new start intent arrives.
		return START_NOT_STICKY;
	}
	
	// ====================================
	// WebService Callbacks
	// ====================================
	public void fastBalance_getFastBalancesDidFinish(final AndHttpReq req, final AndHttpResp resp)
	{
		LogCat.Log(LogCat.d, this, ".fastBalance_getFastBalanceDidFinish");		
		// Fresh accounts overwrite the cache with the raw response and the current time.
		if (FAST_BALANCE.accounts.size() != 0)
		{
			AppData.setLong("FastBalance_Widget_Cached_Date", new Date().getTime());
			AppData.setString("FastBalance_Widget_Cached_Balances", FAST_BALANCE.srcXML);
		} 
		else if (FAST_BALANCE.statusCode == FastBalance.STATUS_USER_NOT_ENROLLED)
		{
			AppData.remVal("FastBalance_Widget_Cached_Date");
			String bankName = getResources().getString(R.string.app_name);
			// The text gets the app name as argument {0} and is cached in place of balances, so
			// the provider shows it as a message row.
			String notEnrolledMessage = MessageFormat.format(getResources().getString(R.string.fastBalanceNotEnrolledWidgetMessage), bankName);
			AppData.setString("FastBalance_Widget_Cached_Balances", notEnrolledMessage);
		} 
		else
		{
			// Fetch the cached balances
			String fastBalanceXML = AppData.getString("FastBalance_Widget_Cached_Balances");			
			FastBalance fastBalance = new FastBalance("WIDGET");
			fastBalance.parseGetFastBalances(new StringBuffer(fastBalanceXML));
			
			// If we do not have any cached balances show generic error
			if (fastBalance.accounts.isEmpty())
			{
				AppData.remVal("FastBalance_Widget_Cached_Date");
				AppData.setString("FastBalance_Widget_Cached_Balances", getResources().getString(R.string.fastBalanceViewServiceError));
			}
		}

		// Update the ui
		Intent updateUiIntent = new Intent(FastBalance_AppWidget_Provider.UPDATE_UI);
		sendBroadcast(updateUiIntent);
		
		// Done
		stopSelf();
	}

	// ====================================
	// Service Callbacks
	// ====================================
	@Override
	public IBinder onBind(Intent intent)
	{
		// Started-only service; binding is not supported.
		return(null);
	}
}
