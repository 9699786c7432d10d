/*
 * Shows a settings screen where the user turns a fast-balance feature on or off and picks which
 * checking, savings and money-market accounts take part, then sends the choice to a web service.
 * The constructor reads a setup type from the session and picks app or widget strings and the
 * coach image. onCreateView loads or creates the FastBalance bean shared through the session and
 * shows a coach overlay while the feature is off. onResume and row clicks rebuild the sectioned
 * item list and reset the adapter's cached views. The done button posts the bean through
 * MBWebServices, and the result callback stores the returned bean back in the session and shows a
 * dialog on the UI thread.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.AppData;
import com.sybase.base.beans.FastBalance;
import com.sybase.base.beans.FastBalance_AccountPreference;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.common.WizardGroup;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;

public class FastBalance_Settings_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener, WizardGroup {
	private static final String ALERT_GROUP = "FastBalance";
	/**
	 * Set in onCreate, so getInstance returns the most recently created instance; it is also
	 * passed to the web service as the object that receives the save callback.
	 */
	protected static Fragment thisFragment = null;
	protected static Resources resources = null;
	protected FastBalance fastBalance;
	protected LayoutInflater inflater;
	private int abandonMessageID;
	private int coachImage;
	private int savingTitleID;
	private int setUpMessageID;
	private int setUpTitleID;
	/**
	 * Blocks a second save while one is pending; it is reset in onCreateView and in the save
	 * callback.
	 */
	private boolean actionClicked = false;
	/**
	 * Recomputed on each setListViewItems run; when the feature is on and this is false, done
	 * shows an alert instead of saving.
	 */
	private boolean hasEnabledAccount = false;
	private View view = null;
	/**
	 * Holds String section headers mixed with FastBalance_AccountPreference rows; the adapter
	 * tells them apart by type.
	 */
	protected ArrayList<Object> items = new ArrayList<Object>();
	protected SectionAdapter thisAdapter = new SectionAdapter();
	
	public static Fragment getInstance() {
		LogCat.Log(LogCat.d, thisFragment, ".getInstance");
		return thisFragment;
	}
	
	public FastBalance_Settings_Fragment() {
		// Any value other than "APP", including null when the key was never set, selects the
		// widget resources.
		String settingsType = (String) Session.getVal("FastBalance_SetUp_Type_Bean");
		if ("APP".equals(settingsType)) {
			this.abandonMessageID = R.string.fastBalanceAbandonSetUpMessage;
			this.coachImage = R.drawable.bg_fastbalance_overlay;
			this.savingTitleID = R.string.fastBalanceSavingPreferences;
			this.setUpMessageID = R.string.fastBalanceSetUpMessage;
			this.setUpTitleID = R.string.fastBalanceSetUpTitle;
			this.titleId = R.string.fastBalance_Title;
		} else {
			this.abandonMessageID = R.string.fastBalanceAbandonSetUpMessageWidget;
			this.coachImage = R.drawable.bg_fastbalance_overlay_widget;
			this.savingTitleID = R.string.fastBalanceSavingPreferencesWidget;
			this.setUpMessageID = R.string.fastBalanceSetUpMessageWidget;
			this.setUpTitleID = R.string.fastBalanceSetUpTitleWidget;
			this.titleId = R.string.fastBalance_TitleWidget;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fastBalance = null;
		thisFragment = this;
		fragmentActivity = (BaseFragmentActivity) getActivity();
		resources = fragmentActivity.getResources();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		this.actionClicked = false;
		this.inflater = inflater;
    	this.view = inflater.inflate(R.layout.fastbalance_settings, container, false);
    	Util.setImage(view, R.id.coachImage, this.coachImage);

        // Reuses the bean already in the session or starts a new "APP" one, then stores it so the
        // session and this screen share the same instance.
        this.fastBalance = (FastBalance) Session.getVal("FastBalance_Bean", new FastBalance("APP"));
		Session.setVal("FastBalance_Bean", this.fastBalance);
		showCoach(!fastBalance.fastBalanceEnabled);
		setListAdapter(thisAdapter);
    	return this.view;
    }
    
	@Override
	public void onResume() {
		this.setSubTabNavBtn(0);
		super.onResume();
		
		final ListView lv = getListView();
		lv.setOnItemClickListener(this);
		lv.setItemsCanFocus(false);
		
		// Needs the view and bean set up in onCreateView, and refreshes the master checkbox, the
		// item list and hasEnabledAccount.
		setViewData();
	}
	
	@Override
	public void clickHandler(View v) {
		// While offline every click is ignored, including the one that dismisses the coach
		// overlay. The master checkbox is set back to the bean's state.
		if (Util.isNetworkDisconnected(true)) {
			if (v.getId() == R.id.check1) {
				((CheckBox) v).setChecked(this.fastBalance.fastBalanceEnabled);
			}
			return;
		}
		
		if (v.getId() == R.id.coachImage) {
			showCoach(false);
	        
		} else if (v.getId() == R.id.check1) {
			// Only the local bean changes here; nothing is sent until done. Clearing the cached
			// views makes every row reinflate and redraw with greyed or normal colors.
			this.fastBalance.fastBalanceEnabled = !this.fastBalance.fastBalanceEnabled;
			thisAdapter.clearViews();
			thisAdapter.notifyDataSetChanged();
			
		} else if (v.getId() == R.id.doneBtn && ! this.actionClicked) {
			
			// hasEnabledAccount stays current because each row toggle goes through setViewData,
			// which recounts it.
			if (this.fastBalance.fastBalanceEnabled && !this.hasEnabledAccount) {
				String title = resources.getString(R.string.fastBalanceNoAccountsSeletedTitle);
				String message = resources.getString(R.string.fastBalanceNoAccountsSeletedMessage);
				AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setIcon(R.drawable.ic_noicon);
				builder.setPositiveButton(R.string.okLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				
			} else {
				// Set before the request, so further taps on done are ignored until the callback
				// clears the flag.
				this.actionClicked = true;
				String message = resources.getString(this.savingTitleID);
				Alerts.getInstance().showGroupedPleaseWait(message, fragmentActivity, ALERT_GROUP);
				MBWebServices.getInstance().fastBalance_setFastBalancePreferences(this.fastBalance, thisFragment);
			}
		}
	}
	
	public void showCancelConfirmDialog() {
		String title = resources.getString(R.string.fastBalanceAbandonSetUpTitle);
		String message = resources.getString(this.abandonMessageID);
		AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.ic_noicon);
		builder.setPositiveButton(R.string._No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string._Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				FastBalance_Settings_Fragment.this.fragmentActivity.popFragment();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
    
	/**
	 * Replaces the local bean with the returned one and stores it in the session before any
	 * dialog; the dialog work is posted through runOnUiThread so it runs on the UI thread whatever
	 * thread delivers this callback.
	 */
	public void fastBalance_setFastBalancePreferencesDidFinish(AndHttpReq andHttpReq, AndHttpResp andHttpResp, final FastBalance fb) {
		Alerts.getInstance().dismissGroupedPleaseWait(ALERT_GROUP);
		final int statusCode = fb.statusCode;
		final String statusTitle = fb.title;
		final String statusMessage = fb.statusMessage;
		this.actionClicked = false;
		this.fastBalance = fb;
		Session.setVal("FastBalance_Bean", this.fastBalance);
		this.fragmentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Status 0 means success: the splash is turned off for later visits, and when the
				// feature was switched off the cached balances for the matching app or widget type
				// are removed. OK then leaves this screen.
				if (statusCode == 0) {
					AppData.setBoolean("FastBalance_Splash_Should_Show", false);
					String title;
					if (fb.fastBalanceEnabled) {
						title = resources.getString(setUpTitleID);
					} else {
						title = resources.getString(R.string.fastBalanceSetUpMessageOffTitle);
						if ("APP".equals(fb.appType)) {
							AppData.remVal("FastBalance_App_Cached_Balances");
						} else {
							AppData.remVal("FastBalance_Widget_Cached_Date");
							AppData.remVal("FastBalance_Widget_Cached_Balances");
						}
					}
					String s = (fb.fastBalanceEnabled ? resources.getString(setUpMessageID) : resources.getString(R.string.fastBalanceSetUpMessageOff));
					AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
					builder.setTitle(title);
					builder.setMessage(s);
					builder.setIcon(R.drawable.ic_noicon);
					builder.setPositiveButton(R.string.okLabel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							fragmentActivity.popFragment();
						}
					});
	
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					
				} else if ("".equals(statusTitle) && "".equals(statusMessage)) {
					LogCat.Log(LogCat.d, this, ".fastBalance_setFastBalancePreferencesDidFinish: webservice error but title or message missing.");
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
					builder.setTitle(statusTitle);
					builder.setMessage(statusMessage);
					builder.setIcon(R.drawable.ic_noicon);
					builder.setPositiveButton(R.string.okLabel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
	
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogCat.Log(LogCat.d, thisFragment, ".onItemClick: " + view.getTag() + ", pos:" + position + ", id:" + id);
		// Rows cannot be toggled while the feature is off or the device is offline.
		if (!this.fastBalance.fastBalanceEnabled) return;
		if (Util.isNetworkDisconnected(true)) return;
		
		Object o = this.items.get(position);
		if (o instanceof FastBalance_AccountPreference) {
			FastBalance_AccountPreference pref = (FastBalance_AccountPreference) o;
			// The change stays local; setViewData rebuilds the list and recounts
			// hasEnabledAccount.
			pref.fastBalanceEnabled = (pref.fastBalanceEnabled ? false : true);
			setViewData();
		}
	}
	
	/**
	 * Builds the groups in a fixed order of checking, savings, then money market, each preceded by
	 * its header and left out when empty. For preferences typed SAV, CHK and XYZ the list becomes
	 * checking header, CHK, savings header, SAV; the XYZ entry is only logged.
	 */
	private void setListViewItems() {
		String checkingHeader = resources.getString(R.string.fastBalance_checkingAccounts);
		String savingsHeader = resources.getString(R.string.fastBalance_savingsAccounts);
		String moneyMHeader = resources.getString(R.string.fastBalance_moneyMarketAccounts);
		ArrayList<FastBalance_AccountPreference> checking = new ArrayList<FastBalance_AccountPreference>();
		ArrayList<FastBalance_AccountPreference> savings = new ArrayList<FastBalance_AccountPreference>();
		ArrayList<FastBalance_AccountPreference> moneyMarket = new ArrayList<FastBalance_AccountPreference>();
		this.hasEnabledAccount = false;
		for (FastBalance_AccountPreference pref : this.fastBalance.accountPreferences) {
			this.hasEnabledAccount = this.hasEnabledAccount || pref.fastBalanceEnabled;
			if ("CHK".equals(pref.accountType)) {
				checking.add(pref);
			} else if ("SAV".equals(pref.accountType)) {
				savings.add(pref);
			} else if ("MMA".equals(pref.accountType)) {
				moneyMarket.add(pref);
			} else {
				LogCat.Log(LogCat.d, thisFragment, ".setListViewItems: invalid type: " + pref.accountType);
			}
		}
		
		this.items.clear();
		if (!checking.isEmpty()) {
			this.items.add(checkingHeader);
			this.items.addAll(checking);
		}
		if (!savings.isEmpty()) {
			this.items.add(savingsHeader);
			this.items.addAll(savings);
		}
		if (!moneyMarket.isEmpty()) {
			this.items.add(moneyMHeader);
			this.items.addAll(moneyMarket);
		}
	}
	
	private void setViewData() {
		CheckBox checkBox = (CheckBox) this.view.findViewById(R.id.check1);
		checkBox.setChecked(this.fastBalance.fastBalanceEnabled);
		
		setListViewItems();
		// Needed after every rebuild because the view cache is sized to the old item count, and a
		// position may change between a header and an account row.
		thisAdapter.clearViews();
		thisAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The coach image and the details (switch, list, done button) are shown alternately, never
	 * together.
	 */
	private void showCoach(boolean show) {
		int coachVisibility = show ? View.VISIBLE : View.GONE;
		int detailsVisibility = show ? View.GONE : View.VISIBLE;
		Util.setVisibility(this.view, R.id.activate, detailsVisibility);
		Util.setVisibility(this.view, R.id.list, detailsVisibility);
		Util.setVisibility(this.view, R.id.doneBtn, detailsVisibility);
		Util.setVisibility(this.view, R.id.coachImage, coachVisibility);
	}
	
	/**
	 * Keeps one inflated view per position and ignores convertView, so a position keeps its layout
	 * and colors until clearViews drops the whole cache.
	 */
	private class SectionAdapter extends BaseAdapter {
		private View[] views = null;
		
		public void clearViews() {
			this.views = null;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the element; getView reads items directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Object o = items.get(position);
			if (o instanceof String) { // section header
				view = getLayoutView(position, R.layout.fastbalance_settings_section, parent);
				if (view != null) {
					TextView tv = (TextView) view.findViewById(R.id.title);
					if (tv != null) {
						tv.setText((String) o);
						// Headers and account text are only greyed, never restored, so turning the
						// feature back on relies on the cleared cache inflating fresh views.
						if (! fastBalance.fastBalanceEnabled) {
							View backGround = view.findViewById(R.id.backGround);
							if (backGround != null) {
								backGround.setBackgroundColor(resources.getColor(R.color.textColorLight));
							}
						}
					}
				}
			} else {  // the body of the account information
				view = getLayoutView(position, R.layout.fastbalance_settings_item, parent);
				FastBalance_AccountPreference item = (FastBalance_AccountPreference) items.get(position);
				TextView tv = (TextView) view.findViewById(R.id.accountNickName);
				if (tv != null) {
					tv.setText(item.accountNickName);
					if (! fastBalance.fastBalanceEnabled) {
						tv.setTextColor(resources.getColor(R.color.textColorLight));
					}
				}
				tv = (TextView) view.findViewById(R.id.accountNumber);
				if (tv != null) {
					tv.setText(item.maskedAccountNumber);
					if (! fastBalance.fastBalanceEnabled) {
						tv.setTextColor(resources.getColor(R.color.textColorLight));
					}
				}
				tv = (TextView) view.findViewById(R.id.accountBalance);
				if (tv != null) {
					tv.setText(MBWebServices.formatAmountForDisplay(item.accountBalance));
					if (! fastBalance.fastBalanceEnabled) {
						tv.setTextColor(resources.getColor(R.color.textColorLight));
					}
				}
				// INVISIBLE rather than GONE keeps the space for the check mark, so row layout
				// does not shift when toggled.
				if (item.fastBalanceEnabled) {
					Util.setVisibility(view, R.id.iconCheckMark, View.VISIBLE);
				} else {
					Util.setVisibility(view, R.id.iconCheckMark, View.INVISIBLE);
				}
			}
			return view;
		}
		
		/**
		 * Allocates the cache lazily, sized to getCount at the first call after clearViews, and
		 * inflates each position at most once. A position beyond the array length returns null,
		 * which the header branch checks for.
		 */
		private View getLayoutView(int position, int layoutId, ViewGroup parent) {
			View v = null;
			if (views == null) {
				views = new View[getCount()];
			}
			
			if (position < views.length) {
				if (views[position] == null) {
					views[position] = inflater.inflate(layoutId, parent, false);
				}
				v = views[position];
			}

			return v;
		}
	}
}
