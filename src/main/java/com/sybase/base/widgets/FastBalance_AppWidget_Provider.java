/*
 * Drives a home-screen balance widget whose content comes only from values cached in AppData.
 * onEnabled and onDisabled add and remove a repeating alarm that starts the service handling
 * UPDATE_BALANCES. onUpdate wires the refresh button to that same service. On an UPDATE_UI
 * broadcast, onReceive rebuilds the whole widget: setViewItems parses the cached balances into
 * items, updateListView turns items into rows, and updateDate adds the cache timestamp.
 * setViewItems must run before updateListView because they share the items field.
 */
package com.sybase.base.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.sybase.base.R;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.FastBalance;
import com.sybase.base.beans.FastBalance_AccountInfo;
import com.sybase.base.common.App;
import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.MBWebServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FastBalance_AppWidget_Provider extends AppWidgetProvider
{
    /**
     * Used both as the first delay and as the repeat interval: 1000 * 60 * 60 * 2 = 7,200,000 ms.
     */
    public static final Integer UPDATEPERIODMILLIS = 1000 * 60 * 60 * 2; // 2 hours
    public static final String UPDATE_BALANCES = App.appPackageName + ".widgets.UPDATE_BALANCES";
    public static final String UPDATE_UI = App.appPackageName + ".widgets.UPDATE_UI";
    
    private FastBalance fastBalance;  
    /**
     * Holds either one String message or only FastBalance_AccountInfo entries, never a mix, as
     * setViewItems fills it.
     */
    private ArrayList<Object> items = new ArrayList<Object>();    
    
	@Override
	public void onEnabled (Context context)
	{
		LogCat.Log(LogCat.d, this, ".onEnabled add auto refresh alarm to the alarm manager");
		Intent updateIntent = new Intent(UPDATE_BALANCES);
		// With the same action and request code 0, this PendingIntent matches the ones built in
		// onDisabled and in the updater service, so those calls replace or cancel this alarm.
		PendingIntent pendingUpdateIntent = PendingIntent.getService(context, 0, updateIntent, 0);
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + UPDATEPERIODMILLIS, UPDATEPERIODMILLIS, pendingUpdateIntent);
	}
	
	@Override
	public void onDisabled (Context context)
	{
		LogCat.Log(LogCat.d, this, ".onDisabled remove auto refresh alarm from the alarm manager");
		Intent updateIntent = new Intent(UPDATE_BALANCES);
		PendingIntent pendingUpdateIntent = PendingIntent.getService(context, 0, updateIntent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingUpdateIntent);
	}	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		LogCat.Log(LogCat.d, this, ".onUpdate");
		final int N;
		N = appWidgetIds.length;
		for (int i = 0; i < N; i++)
		{
			int appWidgetId = appWidgetIds[i];
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fastbalance_widget);

			// Refresh Click
			Intent updateIntent = new Intent(UPDATE_BALANCES);
			// Using the widget id as the request code keeps each widget's refresh PendingIntent
			// distinct.
			PendingIntent pendingUpdateIntent = PendingIntent.getService(context, appWidgetId, updateIntent, 0);
			views.setOnClickPendingIntent(R.id.refreshBtn, pendingUpdateIntent);
			
			// Tell the AppWidgetManager to perform an update on the current app widget  
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		LogCat.Log(LogCat.d, this, ".onReceive: " + intent.getAction());		
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
		{
				Intent updateIntent = new Intent(UPDATE_BALANCES);
				PendingIntent pendingUpdateIntent = PendingIntent.getService(context, 0, updateIntent, 0);
				try
				{
					// Starts a balance fetch at once on a system update request; super.onReceive
					// below still dispatches onUpdate to re-bind the refresh buttons.
					pendingUpdateIntent.send(0);
				}
				catch (PendingIntent.CanceledException e)
				{
				}
		}
		else if (UPDATE_UI.equals(intent.getAction()))
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// getClass() makes a subclass provider update the widgets registered under its own
			// class.
			ComponentName thisWidget = new ComponentName(context, getClass());			
			// A fresh RemoteViews is filled and pushed whole, so any field not set below shows its
			// layout default.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fastbalance_widget);
	  		setViewItems(context);
	  		updateListView(context, views);
	  		updateDate(context, views);  		
			appWidgetManager.updateAppWidget(thisWidget, views); 
		}
		super.onReceive(context, intent);
	}
	
	private void setViewItems(Context context)
	{
		String fastBalanceXML = AppData.getString("FastBalance_Widget_Cached_Balances");		
		// An empty cache leaves items unchanged; if items is then empty, updateListView shows the
		// generic service error.
		if ("".equals(fastBalanceXML) == false)
		{
			items.clear();
			fastBalance = new FastBalance("WIDGET");
			fastBalance.parseGetFastBalances(new StringBuffer(fastBalanceXML));
	
			// The updater stores its not-enrolled or error text under this same key. Such text
			// yields no accounts and is shown verbatim as a single message row.
			if (fastBalance.accounts.isEmpty())
			{
				items.add(fastBalanceXML);
			}
			else
			{
				items.addAll(fastBalance.accounts);
			}
		}
	}	
	
	private void updateListView(Context context, RemoteViews views)
	{
		int i;
		Object item;
		FastBalance_AccountInfo accountInfo;
		String emptyMessage;
		
		// Clearing first keeps rows from piling up across refreshes.
		views.removeAllViews(R.id.list);
		if (items.isEmpty())
		{
			LogCat.Log(LogCat.d, this, ".updateListView: Error, No error message or balances found");
			emptyMessage = context.getResources().getString(R.string.fastBalanceViewServiceError);
			
			// Add error message
			RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.fastbalance_view_item_widget);
			row.apply(context, null);
			row.setTextViewText(R.id.message, emptyMessage);				
			views.addView(R.id.list, row);		
		}
		else if (items.get(0) instanceof String)
		{
			// Add error message
			RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.fastbalance_view_item_widget);				
			row.apply(context, null);
			row.setTextViewText(R.id.message, (String) items.get(0));				
			views.addView(R.id.list, row);
		}
		else
		{
			// Add the account info
			i = 0;					
			for (Object listItem : items)
			{
				item = listItem;
				// i is counted before the check, so even rows get the band colour; with three
				// accounts only the middle row is banded.
				i++;
				RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.fastbalance_view_item_widget);
				row.setViewVisibility(R.id.message, View.GONE);
				row.apply(context, null);
				accountInfo = (FastBalance_AccountInfo) item;
				
				row.setTextViewText(R.id.accountLabel, accountInfo.accountNickName + "\n" + accountInfo.accountNumber);
				row.setTextViewText(R.id.accountBalance, MBWebServices.formatAmountForDisplay(accountInfo.accountBalance));
				
				if (i % 2 == 0)
				{
					row.setInt(R.id.fastbalanceItemlayout, "setBackgroundColor", context.getResources().getColor(R.color.textColorListBand));
					row.setInt(R.id.accountParent, "setBackgroundColor", context.getResources().getColor(R.color.textColorListBand));
				}
						
				views.addView(R.id.list, row);		
			}			
		}	
	}

	private void updateDate(Context context, RemoteViews views)
	{
		long dateValue = AppData.getLong("FastBalance_Widget_Cached_Date", 0L);
		// Zero is the default when no date is stored; the updater removes the date whenever it
		// caches a message, so messages get no updated time.
		if (dateValue > 0)
		{
			Date cacheDate = new Date();
			cacheDate.setTime(dateValue);
			String messageString = context.getString(R.string.fastBalanceWidgetUpdatedMessage);
			String dateFormat = "MM/dd/yyyy h:mm a";
			// Locale.US fixes the month/day/year, 12-hour clock with AM/PM rendering regardless of
			// device language.
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
			views.setTextViewText(R.id.updateTime, messageString + sdf.format(cacheDate));			
		}
	}
	
}
