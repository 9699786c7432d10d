/*
 * Entry screen of the transfers tab. On creation it records in the session whether any loaded
 * account is marked comingled, and its two rows open the make-transfer or recent-transfers screen
 * after resetting transfer state.
 */
package com.sybase.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybase.base.R;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.MBWebServices;

public class Transfers_Fragment extends BaseFragment {

	protected static Fragment thisFragment = null;
	
	public static Fragment getInstance()
	{
		return thisFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleId = R.string.transfersTitle;	
		thisFragment = this;
		// Removed first so that a flag from an earlier visit does not survive when no account is
		// comingled now. A null account array leaves it unset, and the loop stops at the first
		// match.
		Session.remVal("account_comingled");
		Account[] accounts = MBWebServices.accounts;
		for (int i = 0; accounts != null && i < accounts.length; i++) 
		{
			if (accounts[i].extra.get("comingled") != null) 
			{
				Session.setVal("account_comingled", true);
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.transfers_fragment, container, false);
	}

	@Override
	public void onResume() {
		// The sub-tab button is set before the base resume runs.
		setSubTabNavBtn(0);
		super.onResume();
		Alerts.getInstance().dismissAlert();
	}

	@Override
	public void clickHandler(View v) {
	
		// Taps are ignored while offline; otherwise transfer state is reset for every tap, before
		// the row id is even checked.
		if (!Util.isNetworkDisconnected(true))
		{
		
			Util.resetTransfers();
	
			if (v.getId() == R.id.rowMakeTransfer)
			{	
					fragmentActivity.replaceFragment(new Transfers_MakeTransfer_Fragment());
			}
			else if (v.getId() == R.id.rowRecentTransfers)
			{	
				Session.remVal("recent_transfers");  // clear out the "cache" and force another WS call
				fragmentActivity.replaceFragment(new Transfers_RecentList_Fragment());
			}
		}
	}
	
	@Override
	public void onReactivate() 
	{
	}
}
