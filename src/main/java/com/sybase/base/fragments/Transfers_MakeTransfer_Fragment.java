/*
 * Drives the screen where a user builds a funds transfer step by step: source account, destination
 * account, amount and date, plus a delivery speed and a loan payment type where they apply. The
 * working Transfer sits in a static field that is either resumed from the session key
 * "transfer_edit_object" or created blank. Each row tap opens a dialog whose callback writes into
 * that transfer and calls setViewData, which redraws every row and enables only the next reachable
 * one. The account list comes from the session key "transfer_accounts", filled either directly
 * from MBWebServices.accounts or by an external-accounts request whose callback calls
 * handleResults. Delivery speeds are fetched per account pair, cached in a map and mirrored into
 * the session, and on Next the validated transfer is stored back in the session before the verify
 * fragment replaces this one.
 */
package com.sybase.base.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.DeliverySpeed;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.Transfer;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Dialog_Calendar;
import com.sybase.base.common.Dialog_SingleChoiceList;
import com.sybase.base.common.Dialog_TextEntry;
import com.sybase.base.common.Errors;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;

/*
 *
 *  This fragment allows the user to define a transfer with fields:
 *
 *  Transfer from account
 *	Transfer to account
 *	Amount of transfer
 *  Date to start transfer
 *
 *  Where applicable, a delivery speed (external transfers) and a
 *  payment type (loan / line of credit destination) are chosen too.
 *
 *  A "transfer object" is created upon entry if none is stored in the session.
 *  It is stored in the session when the user clicks "next".
 *
 *  Valid selections:  both From and To must be selected
 */
public class Transfers_MakeTransfer_Fragment extends BaseFragment
{
	/**
	 * Set in onCreateView and returned by getInstance, so static code and web-service callbacks
	 * reach the live instance; null until a view has been created.
	 */
	protected static Transfers_MakeTransfer_Fragment thisFragment;

	/**
	 * True only when the session transfer carries transferoperationtype "Edit"; setViewData then
	 * greys out and locks the From and To rows, so only amount, date, speed and payment type can
	 * change.
	 */
	private boolean editMode;

	/**
	 * Rebuilt on every tap of the From or To row by createAccountList; the dialog rows are built
	 * from these lists in the same order.
	 */
	public static ArrayList<Account> fromAccountList,
								  	 toAccountList;

	/**
	 * Used only to find which listed account matches the one already chosen, so the dialog can
	 * preselect it.
	 */
	private AccountsComparator accountsComparator;

	/**
	 * The transfer being built. It is static, so it is shared across instances; every dialog
	 * callback writes to it and setViewData reads it.
	 */
	private static Transfer editTransfer;
	/**
	 * Delivery-speed arrays keyed by the from accountId joined with the to accountId, so picking
	 * the same pair again skips the network. The map belongs to the instance, so a new fragment
	 * starts with it empty.
	 */
	private HashMap<String,DeliverySpeed[]> hSpeeds;


	/**
	 * Starts outside edit mode with an empty speed cache; onCreateView decides the real mode from
	 * the session.
	 */
	public Transfers_MakeTransfer_Fragment()
	{
		super();
		editMode = false;
		accountsComparator = new AccountsComparator();
		hSpeeds = new HashMap<String,DeliverySpeed[]>();
	}


	/**
	 * Returns the last instance whose view was created, or null before any has been.
	 */
	public static Transfers_MakeTransfer_Fragment getInstance()
	{
		if( thisFragment != null )
		{
			return thisFragment;
		}
		else
		{
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
   		super.onCreate(savedInstanceState);
   		titleId = R.string.transferMoneyTitle;
	}

	@Override
	public View onCreateView
	(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState
	)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Set before any request is sent, because getExternalAccountsDidFinish and the
		// delivery-speed request reach back through thisFragment.
		thisFragment = this;

		Account_Balance_Fragment.accountsUpdateWait();

		UserBean user = (UserBean) Session.getVal( "user_Bean" );

		LogCat.Log( LogCat.d, thisFragment, " user.CashEdgeEnrolled: " + user.CashEdgeEnrolled );
		LogCat.Log( LogCat.d, thisFragment, " TransfersMakeTransferFragment.onCreateView MBWebServices.accounts: " + MBWebServices.accounts );
		LogCat.Log( LogCat.d, thisFragment, " TransfersMakeTransferFragment.onCreateView MBWebServices.accounts.length: " + (MBWebServices.accounts != null ? MBWebServices.accounts.length : null) );

		// Enrolled users with at least one account need the external list from the server;
		// everyone else uses the plain account array at once. handleResults only draws if a
		// rowTransferFrom view is already in the activity, and the layout returned below is not
		// attached yet, so onResume does the first real draw.
		if( user.CashEdgeEnrolled && (MBWebServices.accounts != null) && (MBWebServices.accounts.length > 0) )
		{
			LogCat.Log(LogCat.d, thisFragment, " getTransferAccounts()");
			getTransferAccounts();
		}
		else
		{
			Session.setVal( "transfer_accounts", MBWebServices.accounts );
			handleResults();
		}

		// A transfer left in the session is resumed with its accounts, amount and date; without
		// one, a blank transfer is created.
		editTransfer = (Transfer) Session.getVal( "transfer_edit_object" );

		if( editTransfer == null )
		{
			initEditTransfer();
			editMode = false;
		}
		else
		{
			String type = editTransfer.extra.get( "transferoperationtype" );
			// Compared case-insensitively, so "edit" also enters edit mode; a missing type means a
			// new transfer.
			editMode = ((type != null) && type.equalsIgnoreCase( "Edit" ) );

			// A resumed transfer with an external side needs its speed options again; a purely
			// internal one drops any stale options so the speed row stays hidden.
			if( ( (editTransfer.toAccount != null) && editTransfer.toAccount.isExternal )
				||
			    ( (editTransfer.fromAccount != null) && editTransfer.fromAccount.isExternal )
			  )
			{
				// set up initial delivery speed
				initiateDeliveryOptions();
			}
			else
			{
				Session.remVal( "transfer_delivery_speed_options" );
			}
		}

		return inflater.inflate( R.layout.transfers_maketransfer, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Redraws on every return to the screen, which also covers the first display after
		// onCreateView.
		onReactivate();
	}


	@Override
	public void onReactivate()
	{
			// The row lookup skips drawing when this layout is not in the activity, since
			// setViewData works on its views.
			if( fragmentActivity.findViewById( R.id.rowTransferFrom ) != null )
	       	{
	       		handleResults();
	       	}
	}


	private void initEditTransfer()
	{
		// Amount -1 marks "not entered": setViewData counts only values above zero as set, and
		// validateInput rejects exactly -1. The date starts at the transfer's earliest allowed
		// date, stored as a long through Util.calendarToLong.
		editTransfer = new Transfer();
		editTransfer.amount = -1L;
		editTransfer.date = Util.calendarToLong( editTransfer.getEarliestDate() );
	}


	private void getTransferAccounts()
	{
		// When Util.isNetworkDisconnected reports offline, no request is made and
		// transfer_accounts is not set on this path, so handleResults draws nothing for an
		// enrolled user.
		if( ! Util.isNetworkDisconnected( true) )
		{
			Alerts.getInstance().showPleaseWait
			(
				fragmentActivity.getResources().getString( R.string.getting_transfer_data),
				fragmentActivity
			);
			// The reply comes back through getExternalAccountsDidFinish on this fragment.
			MBWebServices.getInstance().getExternalAccounts
			(
				(UserBean) Session.getVal( "user_Bean" ),
				thisFragment
			);
		}
	}

	/**
	 * Web-service callback: stores whatever list came back and redraws through getInstance rather
	 * than this, so the update reaches the instance whose view was created most recently.
	 */
	public void getExternalAccountsDidFinish
	(
		AndHttpReq req,
		AndHttpResp resp,
		Account[] accounts
	)
	{
		LogCat.Log( LogCat.d, thisFragment, " TransfersMakeTransferFragment.getExternalAccountsDidFinish accounts: " + accounts );
		LogCat.Log( LogCat.d, thisFragment, " TransfersMakeTransferFragment.getExternalAccountsDidFinish accounts.length: " + (accounts != null ? accounts.length : null) );

		Session.setVal( "transfer_accounts", accounts );
		Transfers_MakeTransfer_Fragment.getInstance().handleResults();
	}


	/**
	 * Copies fresh balances onto the cached transfer list, matching entries by accountId and
	 * stopping at the first match; updated accounts that are not in the cache are ignored, and
	 * nothing happens when there is no cache. Example: updates for ids A and C against a cache of
	 * A and B change only A's balance.
	 */
	public static void updateTransferAccountBalances
	(
		Account[] accounts
	)
	{
		Account[] tAccounts = (Account[]) Session.getVal( "transfer_accounts" );

		if( tAccounts != null )
		{
			for( int i=0; i < accounts.length; i++ )
			{
				Account updated = accounts[i];

				for( int j=0; j < tAccounts.length; j++ )
				{
					if( tAccounts[j].accountId.equals( updated.accountId) )
					{
						tAccounts[j].balance = updated.balance;
						break;
					}
				}
			}

			LogCat.Log( LogCat.d, thisFragment, " TransfersMakeTransferFragment.updateTransferAccountBalances tAccounts: " + tAccounts );
			LogCat.Log( LogCat.d, thisFragment, " TransfersMakeTransferFragment.updateTransferAccountBalances tAccounts.length: " + (tAccounts != null ? tAccounts.length : null) );

			// Stores the same array back; its entries were already changed in place.
			Session.setVal( "transfer_accounts", tAccounts );
		}
	}


	/**
	 * Draws only once the account list is ready: at once for users who are not enrolled, and for
	 * enrolled users once transfer_accounts exists. The redraw is posted to the UI thread because
	 * this can also run from a web-service callback.
	 */
	public void handleResults()
	{
		UserBean user = (UserBean) Session.getVal("user_Bean");

		if
		(
			( ! user.CashEdgeEnrolled )
			||
			( Session.getVal( "transfer_accounts" ) != null )
		)
		{
			if( fragmentActivity.findViewById( R.id.rowTransferFrom ) != null )
			{
				fragmentActivity.runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						setViewData();
					}
				});
			}
		}
	}


	/**
	 * Rebuilds every row from editTransfer, then enables rows in sequence: To needs From, Amount
	 * needs From and To, Date needs an amount, speed and payment type need amount and date, and
	 * Next needs all four core fields. Each view is looked up every time and skipped when it is
	 * missing.
	 */
	public void setViewData()
	{
		// if the toAccount is not a loan or eloc account, then
		// remove any "pmtType" entry from extra attributes

		if
		(
			(editTransfer.toAccount == null) ||
			(editTransfer.toAccount.type == null) ||
			(
				( ! editTransfer.toAccount.isLoanAccount() )
				&&
				( ! editTransfer.toAccount.type.equalsIgnoreCase("Line of Credit") )  // EXCLUDE eloc accounts
			)
		)
		{
			// Keeps a payment type from staying on the transfer after the destination changes from
			// a loan to another kind of account.
			editTransfer.extra.remove( "pmtType" );
		}

		Account fromAcct = editTransfer.fromAccount;
		Account toAcct = editTransfer.toAccount;

		boolean bFromAccountSet = ( fromAcct != null );
		boolean bToAccountSet = ( toAcct != null );
		boolean bAmountSet = false;
		boolean bDateSet = false;

		boolean showDeliveryView = false;

		Long amt = editTransfer.amount;
		if( amt != null )
		{
			// Only positive amounts count as set, so both the -1 placeholder and 0 leave the later
			// rows disabled.
			bAmountSet = (amt > 0);
		}

		long date = editTransfer.date;
		// A zero or negative date means no date has been chosen.
		bDateSet = (date > 0);

		if( bFromAccountSet )
		{
			String fromPrepend = "";

			if( editTransfer.fromAccount.isExternal )
			{
				// External accounts are prefixed "(E) " and TTOC accounts "(O) "; an external
				// account gets "(E) " even if it is also TTOC.
				fromPrepend = "(E) ";

				// With an external source and a chosen destination, the speed row is forced
				// visible even before any options arrive.
				if( bToAccountSet )
				{
					// transfer FROM external ACCOUNT:
					// only deposit accounts are allowed (as destination)
					showDeliveryView = true;
				}
			}
			else
			{
				if (editTransfer.fromAccount.isTTOC)
				{
					fromPrepend = "(O) ";
				}
			}

			TextView transferFromName = (TextView) fragmentActivity.findViewById( R.id.transferFromName );
			if( transferFromName != null )
			{
				transferFromName.setText( fromPrepend + fromAcct.nickName );
			}

			TextView transferFromBalance = (TextView) fragmentActivity.findViewById( R.id.transferFromBalance );
			if( transferFromBalance != null )
			{
				transferFromBalance.setText( MBWebServices.formatAmountForDisplay( fromAcct.balance) );
			}
        }

		// Kept outside the block above so the balance hides again when the From account is
		// cleared.
		TextView transferFromBalance = (TextView) fragmentActivity.findViewById( R.id.transferFromBalance );
		if( transferFromBalance != null )
		{
			transferFromBalance.setVisibility( bFromAccountSet ? View.VISIBLE : View.GONE );
		}

		TextView transferFromLabelTv = (TextView) fragmentActivity.findViewById( R.id.transferFromLabel );
		// The label takes the full row height while no account is set, and only its text height
		// once the name and balance share the row.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
				                                                      bFromAccountSet ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT );
		if( transferFromLabelTv != null )
		{
			transferFromLabelTv.setLayoutParams( lp );
		}

		if( bToAccountSet )
		{
			String toPrepend = "";

			if( editTransfer.toAccount.isExternal )
			{
				toPrepend = "(E) ";
			}
			else if (editTransfer.toAccount.isTTOC)
			{
				toPrepend = "(O) ";
			}

			TextView transferToName = (TextView) fragmentActivity.findViewById( R.id.transferToName );
			if( transferToName != null )
			{
				transferToName.setText( toPrepend + toAcct.nickName );
			}
		}
		else
		{
			// Clears the name so a To account dropped by the From dialog, because of an invalid
			// pair or the same account on both sides, disappears from the screen.
			TextView transferToName = (TextView) fragmentActivity.findViewById( R.id.transferToName );
			if( transferToName != null )
			{
				transferToName.setText( "" );
			}
		}

		TextView transferToBalance = (TextView) fragmentActivity.findViewById( R.id.transferToBalance );
		if( transferToBalance != null )
		{
			transferToBalance.setText( bToAccountSet ? MBWebServices.formatAmountForDisplay( toAcct.balance) : "" );
			transferToBalance.setVisibility( bToAccountSet ? View.VISIBLE : View.GONE );
		}

		TextView transferToLabel = (TextView) fragmentActivity.findViewById( R.id.transferToLabel );
		lp = new LinearLayout.LayoutParams
		(
			LinearLayout.LayoutParams.MATCH_PARENT,
			bToAccountSet ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT );

		if( transferToLabel != null )
		{
			transferToLabel.setLayoutParams( lp );
		}

		Long value = editTransfer.amount;

		TextView amount = (TextView) fragmentActivity.findViewById( R.id.amount );
		if( amount != null )
		{
			amount.setText( bAmountSet ? MBWebServices.formatAmountForDisplay(value.longValue()) : "" );
		}


		TextView dateTv = (TextView) fragmentActivity.findViewById( R.id.date );
		if( dateTv != null )
		{
			dateTv.setText( bDateSet ? Util.getDateString(date) : "" );
		}

		// Options live in the session so they outlive this instance; the speed text is filled only
		// when the stored Speed name resolves to a known option.
		DeliverySpeed[] options = (DeliverySpeed[]) Session.getVal("transfer_delivery_speed_options");
		boolean haveDeliveryOptions = (options != null) && (options.length > 0);

		if( haveDeliveryOptions )
		{
			DeliverySpeed deliverySpeed = Transfer.getDeliverySpeedFromName( editTransfer.extra.get( "Speed" ) );

			if( deliverySpeed != null )
			{
				TextView deliverySpeedTv = (TextView) fragmentActivity.findViewById( R.id.deliverySpeed );
				if( deliverySpeedTv != null )
				{
					deliverySpeedTv.setText( deliverySpeed.displayName );
				}
				TextView deliverySpeedInfo = (TextView) fragmentActivity.findViewById( R.id.deliverySpeedInfo );
				if( deliverySpeedInfo != null )
				{
					deliverySpeedInfo.setText( deliverySpeed.description );
				}
			}

			// The description line is hidden when no speed resolves.
			TextView deliverySpeedInfo = (TextView) fragmentActivity.findViewById( R.id.deliverySpeedInfo );
			if( deliverySpeedInfo != null )
			{
				deliverySpeedInfo.setVisibility( (deliverySpeed != null) ? View.VISIBLE : View.GONE );
			}

			TextView deliverySpeedLabel = (TextView) fragmentActivity.findViewById( R.id.deliverySpeedLabel );
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (deliverySpeed != null) ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT );
			if( deliverySpeedLabel != null )
			{
				deliverySpeedLabel.setLayoutParams( lp );
			}
		}

		View rowDeliverySpeed = fragmentActivity.findViewById( R.id.rowDeliverySpeed );
		if( rowDeliverySpeed != null )
		{
			// Shown when options exist for a complete account pair, or when an external source
			// with a chosen destination forces it through showDeliveryView.
			rowDeliverySpeed.setVisibility(( haveDeliveryOptions && bFromAccountSet && bToAccountSet ) || showDeliveryView ? View.VISIBLE : View.GONE );
		}

		// if paying a loan, then there may be a 'payment type'
		String pmtType = editTransfer.extra.get( "pmtType" );

		// The row shows only for a non-empty pmtType, which survives only for loan or Line of
		// Credit destinations after the cleanup at the top.
		TextView pmtTypeTv = (TextView) fragmentActivity.findViewById( R.id.pmtType );
		if( pmtTypeTv != null )
		{
			pmtTypeTv.setText( ( (pmtType != null) && (pmtType.length() > 0) )
										? fragmentActivity.getResources().getString( Transfer.getPmtTypeStrID(pmtType) )
										: "" );
		}

		View rowPmtTypeV = fragmentActivity.findViewById( R.id.rowPmtType );
		if( rowPmtTypeV != null )
		{
			rowPmtTypeV.setVisibility( ( (pmtType != null) && (pmtType.length() > 0) ) ? View.VISIBLE : View.GONE );
		}


		//
		// enable/disable the view components as needed
		//

		Resources r = fragmentActivity.getResources();

		TextView transferFromLabel = (TextView) fragmentActivity.findViewById( R.id.transferFromLabel );
		if( transferFromLabel != null )
		{
			// In edit mode the accounts are fixed, so their labels grey out and the rows stop
			// responding to taps.
			transferFromLabel.setTextColor( editMode ?
					                           r.getColor( R.color.textColorLight )
					                         : r.getColor( R.color.textColorNormal )
			                              );
		}

		LinearLayout rowTransferFrom = (LinearLayout) fragmentActivity.findViewById( R.id.rowTransferFrom );
		if( rowTransferFrom != null )
		{
			rowTransferFrom.setClickable( ! editMode );
		}

		if( transferToLabel != null )
		{
			transferToLabel.setTextColor( (editMode || (! bFromAccountSet) )?
				                          r.getColor( R.color.textColorLight ) :
					                      r.getColor( R.color.textColorNormal )
			                            );
		}

		View rowTransferTo = fragmentActivity.findViewById( R.id.rowTransferTo );
		if( rowTransferTo != null )
		{
			// To stays locked until a From account exists, because createAccountList filters
			// destinations against the source.
			rowTransferTo.setClickable( (! editMode) && bFromAccountSet );
			rowTransferTo.setEnabled( (! editMode) && bFromAccountSet );
		}

		TextView transferAmountLabel = (TextView) fragmentActivity.findViewById( R.id.transferAmountLabel );
		if( transferAmountLabel != null )
		{
			transferAmountLabel.setTextColor( ( bFromAccountSet && bToAccountSet ) ?
					                            r.getColor( R.color.textColorNormal ) :
					                            r.getColor( R.color.textColorLight )
			                                );
		}

		LinearLayout rowAmount =  (LinearLayout) fragmentActivity.findViewById( R.id.rowAmount );
		if( rowAmount != null )
		{
			rowAmount.setClickable( bFromAccountSet && bToAccountSet );
		}

		TextView transferDateLabel =  (TextView) fragmentActivity.findViewById( R.id.transferDateLabel );
		if( transferDateLabel != null )
		{
			transferDateLabel.setTextColor(
				bAmountSet ?
				  r.getColor( R.color.textColorNormal )
				  :
				  r.getColor( R.color.textColorLight )
			);
		}

		LinearLayout rowDate =  (LinearLayout) fragmentActivity.findViewById( R.id.rowDate );
		if( rowDate != null )
		{
			rowDate.setClickable( bAmountSet );
		}

		TextView deliverySpeedLabel =  (TextView) fragmentActivity.findViewById( R.id.deliverySpeedLabel );
		if( deliverySpeedLabel != null )
		{
			deliverySpeedLabel.setTextColor(
					( bAmountSet && bDateSet )
										   ?
										   r.getColor(R.color.textColorNormal)
										   :
										   r.getColor(R.color.textColorLight));
		}

		if( rowDeliverySpeed != null )
		{
			rowDeliverySpeed.setClickable( bAmountSet && bDateSet );
		}

		TextView transferPmtTypeLabel =  (TextView) fragmentActivity.findViewById( R.id.transferPmtTypeLabel );
		if( transferPmtTypeLabel != null )
		{
			transferPmtTypeLabel.setTextColor(
				(bAmountSet && bDateSet )
									  ?
									  r.getColor( R.color.textColorNormal )
									  :
									  r.getColor( R.color.textColorLight )
			);
		}

		LinearLayout rowPmtType =  (LinearLayout) fragmentActivity.findViewById( R.id.rowPmtType );
		if( rowPmtType != null )
		{
			rowPmtType.setClickable( bAmountSet && bDateSet );
		}

		// Next is enabled only with From, To, a positive amount and a positive date; delivery
		// speed and payment type are not required here.
		boolean enableAction = bFromAccountSet && bToAccountSet && bAmountSet && bDateSet;

		Button submit =  (Button) fragmentActivity.findViewById( R.id.next );
		if( submit != null )
		{
			submit.setTextColor( enableAction  ?
								 ( r.getColor(R.color.textColorInverse) )
								 :
								 r.getColor( R.color.textColorLight )
			);

			submit.setEnabled( enableAction );
	   	}
	}


	/**
	 * Builds one dialog row: the title is the prefixed nickname and the subtitle is the balance,
	 * or a restricted-hold notice when an external account's CEAcctStatus extra equals "hold" in
	 * any case. External accounts are disabled when held or when the session has any value under
	 * external_transfer_accounts_on_hold; internal accounts are not disabled here.
	 */
	private Dialog_SingleChoiceList.ListItem setAcctDlgItem
	(
		Dialog_SingleChoiceList dlg,
		Account account
	)
	{
		boolean disabled = false;
		boolean hold = false;
		String accountStatus;

		String prepend = "";

		if( account.isExternal )
		{
			prepend = "(E) ";
			// A missing extra map or status counts as not held.
			accountStatus = (account.extra != null) ? account.extra.get( "CEAcctStatus" ) : null;

			hold = ( (accountStatus != null) && (accountStatus.length() > 0) && accountStatus.equalsIgnoreCase( "hold" ) );
			disabled = ( Session.getVal( "external_transfer_accounts_on_hold" ) != null ) || hold;
		}
		else
		{
			if ( account.isTTOC )
			{
				prepend = "(O) ";
			}
			disabled = false;
			hold = false;
		}

		String title = prepend + account.nickName;

		String subTitle =
			hold ?
				 fragmentActivity.getResources().getString( R.string.accountRestrictedHold )
			     :
			     fragmentActivity.getResources().getString( R.string.amountBalanceLabel ) + " " + MBWebServices.formatAmountForDisplay(account.balance);

		Dialog_SingleChoiceList.ListItem dlgItem = dlg.new ListItem( title, subTitle, account );

		if( disabled )
		{
			dlgItem.setDisabled( true );
			// Disabled rows are greyed with the same light colour used for inactive labels.
			dlgItem.setTitleColor( getResources().getColor(R.color.textColorLight) );
		}

		if( hold )
		{
			dlgItem.setSubTitleColor( getResources().getColor(R.color.textColorErrorMsg) );
		}

		return dlgItem;
	}


	/**
	 * Routes taps by view id; each row opens a dialog whose callback writes into editTransfer and
	 * redraws, while Next validates and moves on.
	 */
	@Override
	public void clickHandler( View view )
	{
		Resources res = fragmentActivity.getResources();

		if( view.getId() == R.id.rowTransferFrom )
		{
			// For TRANSFER_FROM, createAccountList does not filter by the destination; the current
			// From account is passed only so it can be preselected.
			fromAccountList = createAccountList( "TRANSFER_FROM", editTransfer.fromAccount );

			if( fromAccountList.size() > 0 )
			{
				Dialog_SingleChoiceList dlg = new Dialog_SingleChoiceList( fragmentActivity )
				{
					@Override
					public boolean onItemSelected
					(
						Dialog_SingleChoiceList.ListItem o,
						int position
					)
					{
						// Changing the source discards the chosen speed and its options, because
						// options belong to one account pair.
						editTransfer.fromAccount = (Account) o.o;

						Account toAcct = editTransfer.toAccount;

						if( toAcct != null )
						{
							editTransfer.extra.remove( "Speed" );
							Session.remVal( "transfer_delivery_speed_options" );

							// Because the From list ignores the destination, the pair is checked
							// again here: an invalid pair, or the same account on both sides,
							// clears To. Example: choosing the current To account as From leaves
							// To empty.
							if
							(
								( ! isValidAccountTransfer( editTransfer.fromAccount, toAcct ))
								||
								( editTransfer.fromAccount.accountId.equals(toAcct.accountId) )
							)
							{
								editTransfer.toAccount = null;
							}
							else if( editTransfer.fromAccount.isExternal || toAcct.isExternal )
							{
								// With an external side, cached options are applied at once; if a
								// request went out instead, its callback redraws, so returning
								// here avoids drawing without options.
								if( ! initiateDeliveryOptions() )
								{
									// The delivery speed request is pending; the async
									// callback does the redraw.
									return true;
								}
							}
						}

						setViewData();
						return true;
					}
				};

				Dialog_SingleChoiceList.ListItem[] dlgItems = new Dialog_SingleChoiceList.ListItem[fromAccountList.size()];
				int selectedIdx = -1;

				for( int i=0; i < fromAccountList.size(); i++ )
				{
					Account account = fromAccountList.get( i );

					dlgItems[i] = setAcctDlgItem( dlg, account );

					if (account.selected)
					{
						selectedIdx = i;
					}
				}

				dlg.setListItems( dlgItems );
				dlg.setMessage( res.getString( R.string.transferFromDlgTitle) );
				dlg.setSelectedItem( selectedIdx );
				dlg.show();

				return;
			}
			else
			{
				// Shown when no account qualifies, which includes the case where the transfer list
				// has not arrived.
				Alerts.getInstance().showWarning
				(
					fragmentActivity.getResources().getString( R.string.accountsUnavailable ),
					fragmentActivity
				);
			}
		}
		else if( view.getId() == R.id.rowTransferTo )
		{
			// The To list leaves out the From account and any destination that
			// isValidAccountTransfer rejects for it.
			toAccountList = createAccountList( "TRANSFER_TO", editTransfer.toAccount );

			if( toAccountList.size() > 0 )
			{
				Dialog_SingleChoiceList dlg = new Dialog_SingleChoiceList( fragmentActivity )
				{
					@Override
					public boolean onItemSelected
					(
						Dialog_SingleChoiceList.ListItem o,
						int position
					)
					{
						// Recorded before the destination changes, so the date is reset to
						// getEarliestDate when the destination moves onto or away from a credit
						// card.
						boolean previousToAccountWasCC = false;

						if(editTransfer.toAccount != null && editTransfer.toAccount.isCreditCardAccount()){
							previousToAccountWasCC = true;
						}

						editTransfer.toAccount = (Account) o.o;
						editTransfer.extra.remove( "Speed" );
						Session.remVal( "transfer_delivery_speed_options" );

						// Speeds matter only when a source exists and either side is external;
						// otherwise a loan or Line of Credit destination gets a default payment
						// type.
						if
						(
							( editTransfer.fromAccount != null ) &&
							( editTransfer.toAccount.isExternal || editTransfer.fromAccount.isExternal )
						)
						{
							if( ! initiateDeliveryOptions() )
							{
								return true;
							}
						}
						else if
						(
							editTransfer.toAccount.isLoanAccount() ||
							(
								(editTransfer.toAccount.type != null) &&
								editTransfer.toAccount.type.equalsIgnoreCase( "Line of Credit" )
							)
						)
						{
							String pmtType = editTransfer.extra.get( "pmtType" );

							// Defaults to "R" only when no type is set, so a type chosen earlier
							// is kept when switching between loan accounts.
							if( pmtType == null )
							{
								// default the payment type
								editTransfer.extra.put( "pmtType", "R" );
							}
						}

						if(previousToAccountWasCC || editTransfer.toAccount.isCreditCardAccount()){
							editTransfer.date = Util.calendarToLong(editTransfer.getEarliestDate());
						}

						setViewData();
						return true;
					}
				};

				Dialog_SingleChoiceList.ListItem[] dlgItems = new Dialog_SingleChoiceList.ListItem[toAccountList.size()];
				int selectedIdx = -1;

				for( int i=0; i < toAccountList.size(); i++ )
				{
					Account account = toAccountList.get( i );
					dlgItems[i] = setAcctDlgItem( dlg, account );

					if( account.selected )
					{
						selectedIdx = i;
					}
				}

				dlg.setListItems( dlgItems );
				dlg.setMessage( res.getString( R.string.transferToDlgTitle) );
				dlg.setSelectedItem( selectedIdx );
				dlg.show();
				return;
			}
			else
			{
				Alerts.getInstance().showWarning
				(
					fragmentActivity.getResources().getString( R.string.accountsUnavailable ),
					fragmentActivity
				);
			}
		}
		else if( view.getId() == R.id.rowAmount )
		{
			Dialog_TextEntry dlg = new Dialog_TextEntry( fragmentActivity )
			{
				@Override
				public boolean onOK()
				{
					boolean ret = true;
					String text = this.getInputFieldText();

					if( text != null )
					{
						try
						{
							// Empty text goes back to -1, meaning not entered; text that fails to
							// parse throws into the catch, which sets an error message and returns
							// false.
							editTransfer.amount = ( text.length() > 0 ) ?
								                  MBWebServices.parseAmount(text)
										          :
										          -1L;

							Transfers_MakeTransfer_Fragment.this.setViewData();
						}
						catch( Exception e )
						{
							setErrorMessage( fragmentActivity.getResources().getString( R.string.invalid_amount ));
							ret = false;
						}
					}
					return ret;
				}
			};

			long amt = editTransfer.amount;

			if( amt > 0 )
			{
				// Prefills the field with the current amount, turned back into entry text by
				// axisAmountFromLong.
				dlg.setInputFieldText( MBWebServices.axisAmountFromLong(amt) );
			}

			dlg.setMessage( getText(R.string.billPay_amount).toString() );
			// Asks for a numeric keypad that allows a decimal point.
			dlg.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
			dlg.show();
		}
		else if( view.getId() == R.id.rowDate )
		{
			Dialog_Calendar dlgDate = new Dialog_Calendar(fragmentActivity){

				@Override
				public boolean onSelect(){
					// Stored in the same long form Util.calendarToLong gives elsewhere, which
					// validateInput compares against today.
					editTransfer.date = Util.calendarToLong(getSelectedDate());
					Transfers_MakeTransfer_Fragment.this.setViewData();

					return true;
				}
			};

			long date = editTransfer.date;
			Calendar earliestDate = editTransfer.getEarliestDate();

			if
			(
				( editTransfer.toAccount != null ) &&
				editTransfer.toAccount.isCreditCardAccount()
			)
			{
				// Credit card destinations show the cutoff notice in the calendar footer.
				dlgDate.setFooterMessage( fragmentActivity.getResources().getString(R.string.cutoffLabel) );
			}
			else
			{
				dlgDate.setFooterMessage("");
			}

			// if a date has been set, then set it selected within the given
			// calendar range

			if( date > 0)
			{
				Calendar displayDate = Util.longToCalendar( date );

				// A saved date earlier than the earliest allowed date is moved up to it in the
				// transfer itself, not only in the dialog.
				if( earliestDate.getTimeInMillis() > displayDate.getTimeInMillis() )
				{
					editTransfer.date = Util.calendarToLong( earliestDate );
					displayDate = earliestDate;
				}

				dlgDate.setSelectedDate( displayDate );
				dlgDate.setCalendarMonth( displayDate.get(Calendar.MONTH), displayDate.get(Calendar.YEAR) );
			}

			// The latest selectable date is today plus one year, minus one day.
			Calendar dateLimit = new GregorianCalendar();
			dateLimit.set( Calendar.YEAR, dateLimit.get(Calendar.YEAR)+1);
			dateLimit.add(Calendar.DAY_OF_YEAR, -1);

			dlgDate.setMaxDate( dateLimit );
			// Weekends stay selectable; only the session's default_bank_holidays are passed in as
			// holidays.
			dlgDate.setWeekendsDisabled( false );

			Calendar[] holidays = (Calendar[]) Session.getVal("default_bank_holidays" );
			dlgDate.setHolidays( holidays );

			dlgDate.setMinDate( earliestDate );

			dlgDate.show();
		}
		else if( view.getId() == R.id.rowDeliverySpeed )
		{
			// Nothing opens when no options are stored, which covers internal transfers and a
			// request that is still pending.
			DeliverySpeed[] options = (DeliverySpeed[]) Session.getVal("transfer_delivery_speed_options");

			if( (options != null ) && (options.length > 0) )
			{
				Dialog_SingleChoiceList dlgSpeedOptions = new Dialog_SingleChoiceList( fragmentActivity )
				{
					@Override
					public boolean onItemSelected
					(
						Dialog_SingleChoiceList.ListItem o,
						int position
					)
					{
						editTransfer.extra.put( "Speed", ((DeliverySpeed) o.o).name );
						setViewData();
						return true;
					}
				};

				Dialog_SingleChoiceList.ListItem[] dlgItems = new Dialog_SingleChoiceList.ListItem[options.length];
				DeliverySpeed currentOption = Transfer.getDeliverySpeedFromName( editTransfer.extra.get( "Speed" ) );
				// The highlight defaults to the first option when the stored Speed does not match
				// any option; the loop compares each option by reference with the object
				// getDeliverySpeedFromName returns.
				int selected = 0;

				for( int i=0; i < options.length; i++ )
				{
					DeliverySpeed option = options[i];
					// Rows show the option's description and deliveryDescription, while
					// setViewData shows its displayName.
					dlgItems[i] = dlgSpeedOptions.new ListItem( option.description, option.deliveryDescription, option );

					if( option == currentOption )
					{
						selected = i;
					}
				}

				dlgSpeedOptions.setListItems( dlgItems );
				dlgSpeedOptions.setMessage( res.getString( R.string.deliverySpeedOptionsMessage ) );
				dlgSpeedOptions.setSelectedItem( selected );
				dlgSpeedOptions.show();
				return;
			}
		}
		else if( view.getId() == R.id.rowPmtType )
		{
			Dialog_SingleChoiceList dlgPmtTypes = new Dialog_SingleChoiceList( fragmentActivity )
			{
				@Override
				public boolean onItemSelected
				(
					Dialog_SingleChoiceList.ListItem o,
					int position
				)
				{
					editTransfer.extra.put( "pmtType", (String) o.o );
					setViewData();
					return true;
				}
			};

			// Offers every entry of Transfer.pmtTypes, labelled through getPmtTypeStrID; the first
			// is highlighted when the current type is not among them.
			Dialog_SingleChoiceList.ListItem[] dlgPmtTypeItems = new Dialog_SingleChoiceList.ListItem[Transfer.pmtTypes.length];
			String currentPmtType = editTransfer.extra.get( "pmtType" );
			int selected = 0;

			for( int i=0; i < Transfer.pmtTypes.length; i++ )
			{
				String pmtType = Transfer.pmtTypes[i];

				dlgPmtTypeItems[i] = dlgPmtTypes.new ListItem
									 (
									 	res.getString( Transfer.getPmtTypeStrID(pmtType) ),
									 	"",
									 	(Object) pmtType
									 );
				if( pmtType.equals(currentPmtType) )
				{
					selected = i;
				}
			}

			dlgPmtTypes.setListItems( dlgPmtTypeItems );
			dlgPmtTypes.setMessage( res.getString(R.string.paymentTypesMessage) );
			dlgPmtTypes.setSelectedItem( selected );
			dlgPmtTypes.show();
			return;
		}
		else if( view.getId() == R.id.next )
		{
			// Only a valid transfer is saved to the session, where onCreateView finds it again if
			// the user comes back to this screen.
			if( validateInput() )
			{
				Session.setVal( "transfer_edit_object", editTransfer );
				fragmentActivity.replaceFragment(new Transfer_Verify_Fragment());
			}
		}
    }


	/**
	 * Returns true when no request was sent: the device is offline, cached options were applied,
	 * or there is no transfer session id to ask with. Returns false when a request is pending.
	 * Callers then skip setViewData, because getTransferDeliverySpeedDidFinish
	 * refreshes the view when the answer arrives.
	 */
	private boolean initiateDeliveryOptions()
	{
		boolean initiated = true;

		if( ! Util.isNetworkDisconnected( true) )
		{
			String CESessionId = (String) Session.getVal( "transfer_session_id" );

			// The per-pair cache is checked first; a request goes out only on a cache miss with a
			// non-empty transfer_session_id in the session.
			DeliverySpeed[] options = getDeliverySpeedOptions();

			if( (options == null) && (CESessionId != null) && (CESessionId.length() > 0) )
			{
				Alerts.getInstance().showPleaseWait
				(
					fragmentActivity.getResources().getString( R.string.getting_transfer_data),
					fragmentActivity
				);

				// get delivery speed options
				MBWebServices.getInstance().getTransferDeliverySpeed
				(
					editTransfer.fromAccount,
					editTransfer.toAccount,
					thisFragment
				);

				initiated = false;
			}
			else if( options != null )
			{
				// Cached options are copied back into the session because the From and To dialogs
				// remove that key before calling here.
				Session.setVal( "transfer_delivery_speed_options", options );
				setDefaultTransferSpeedOption( options );
			}
		}
		return initiated;
	}


	/**
	 * Callback for the speed request: when WebServicesErrorCode is 0, it stores the options in the
	 * session and the per-pair cache, picks a default Speed and redraws on the UI thread. Any
	 * other code changes nothing, so the speed row stays without options.
	 */
	public void getTransferDeliverySpeedDidFinish
	(
		AndHttpReq req,
		AndHttpResp resp,
		DeliverySpeed[] options
	)
	{
		int errCode = (Integer) Session.getVal("WebServicesErrorCode");

		if( errCode == 0 )
		{
			Session.setVal( "transfer_delivery_speed_options", options );
			// Cached under the From and To pair now in editTransfer, so picking that pair again
			// skips the request.
			setDeliverySpeedOptions( options );
			setDefaultTransferSpeedOption( options );

			if( fragmentActivity.findViewById( R.id.rowTransferFrom ) != null )
        	{
				fragmentActivity.runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						setViewData();
					}
				});
        	}
		}
	}


	/**
	 * Chooses the Speed to store. With one option it is that option; with several, it is the
	 * stored Speed name if it matches one case-insensitively, and otherwise the first. Example:
	 * for options named A and B, a stored "b" keeps B and a stored "C" falls back to A.
	 */
	private void setDefaultTransferSpeedOption
	(
		DeliverySpeed[] options
	)
	{
		int len = (options != null) ? options.length : 0;

		if( len > 0 )
		{
			int nOption = 0;

			if( len > 1 )
			{
				String speedDescription = editTransfer.extra.get( "Speed" );

				// If a selection already exists then attempt to
				// set that selection

				if( (speedDescription != null) && (speedDescription.length() > 0) )
				{
					for( int i=0; i < len; i++ )
					{
						if( speedDescription.equalsIgnoreCase(options[i].name))
						{
							nOption = i;
							break;
						}
					}
				}
			}
			editTransfer.extra.put( "Speed", options[nOption].name );
		}
	}


	/**
	 * The key joins the two ids with no separator; for example, ids 12 and 345 give "12345".
	 */
	private void setDeliverySpeedOptions( DeliverySpeed[] options )
	{
		Account acctFrom = editTransfer.fromAccount;
		Account acctTo = editTransfer.toAccount;

 		if( (acctFrom != null) && (acctTo != null) )
 		{
 			String key = acctFrom.accountId + acctTo.accountId;
 			hSpeeds.put( key, options );
 		}
	}


	/**
	 * Returns null when either account is missing or the pair was never fetched, which
	 * initiateDeliveryOptions treats as a cache miss.
	 */
	private DeliverySpeed[] getDeliverySpeedOptions()
	{
		DeliverySpeed[] options = null;

		Account acctFrom = editTransfer.fromAccount;
		Account acctTo = editTransfer.toAccount;

		if( (acctFrom != null) && (acctTo != null) )
		{
			String key = acctFrom.accountId + acctTo.accountId;
			options = hSpeeds.get( key );
		}
		return options;
	}


	/**
	 * Filters the session's transfer_accounts for one direction. It drops external accounts for
	 * users who are not enrolled and accounts that do not support op; for TRANSFER_TO it also
	 * drops the current From account and destinations that isValidAccountTransfer rejects. Each
	 * kept account's selected flag is reset, and set on the one matching selectedAccount for
	 * dialog preselection. A missing list gives an empty result.
	 */
	private ArrayList<Account> createAccountList
	(
		String     op,
		Account selectedAccount
	)
	{
		Account otherAcct = null;

		// Only the To list is filtered against the other side; for TRANSFER_FROM, otherAcct stays
		// null.
		if( op == "TRANSFER_TO" )
		{
			if( editTransfer.fromAccount != null )
			{
				otherAcct = editTransfer.fromAccount;
			}
		}

		UserBean user = (UserBean) Session.getVal("user_Bean");

		Account[] accounts = (Account[]) Session.getVal("transfer_accounts");
		ArrayList<Account> accountList = new ArrayList<Account>();

		LogCat.Log( LogCat.d, thisFragment, " TransfersMakeTransferFragment.createAccountList accounts: " + accounts );
		LogCat.Log( LogCat.d, thisFragment, " TransfersMakeTransferFragment.createAccountList accounts.length: " + (accounts != null ? accounts.length : null) );

		int i;

		for( i=0; (accounts != null) && (i < accounts.length); i++ )
		{
			Account account = accounts[i];

			if ( (! user.CashEdgeEnrolled) && account.isExternal)
			{  // eliminate external accounts if not enrolled
				continue;
			}

			if((otherAcct != null) && account.accountId.equals( otherAcct.accountId) )
			{  // do not allow either account to equal the other
				continue;
			}

			if( otherAcct != null )
			{
				// Places the candidate on its own side of the pair, so one validator serves both
				// directions.
				Account from = (op == "TRANSFER_FROM") ? account : otherAcct;
				Account to = (op == "TRANSFER_TO") ? account : otherAcct;

				if( ! isValidAccountTransfer( from, to) )
				{
					continue;
				}
			}
			if( ! account.supportsOp( op) )
			{
				continue;
			}

			// The selected flag lives on the shared Account objects, so it is cleared on every
			// kept account before being set; skipped accounts keep their old flag but are not
			// listed.
			account.selected = false;

			// compare returns 0 only for a matching nickName, fullAccountId and type; a null
			// selectedAccount gives 1, so nothing is marked.
			if( accountsComparator.compare(account, selectedAccount) == 0 )
			{
				account.selected = true;
			}

			accountList.add( account );
		}

		LogCat.Log( LogCat.d, thisFragment, " accountList.length: " + accountList.size() );

		return accountList;
	}


	/**
	 * Applies the pair rules in order and stops at the first that fails. Both sides must support
	 * their direction; an external destination needs an internal deposit source with a CFIID
	 * extra, and an external source needs a deposit destination with a CFIID. Otherwise at least
	 * one side must be a deposit account, and the source must support TRANSFER_TO_TTOC, _LOAN,
	 * _CLOAN, _CC or _LOC for a TTOC, Loan, Business Loan, Credit Card or Line of Credit
	 * destination.
	 */
	private boolean isValidAccountTransfer
	(
		Account fromAcct,
		Account toAcct
	)
	{
		boolean bValid = true;
		// CFIID is read from each side's extra map; a null value fails the external rules below.
		String fromCFIID = (fromAcct != null) ? fromAcct.extra.get( "CFIID" ) : null;
		String toCFIID = (toAcct != null) ? toAcct.extra.get( "CFIID" ) : null;

		if
		(
			( ( (toAcct != null) && (! toAcct.supportsOp("TRANSFER_TO") ) ) )
			||
			( ! fromAcct.supportsOp( "TRANSFER_FROM" ) )
		)
		{
			bValid = false;
		}
		else if
		(
			(toAcct != null) && toAcct.isExternal
		)
		{
			// only allow from account if internal,
			// a deposit account and having a CFIID

			if
			(
				// FROM account is external OR
				// not deposit account OR
				// no CFIID attribute
				fromAcct.isExternal ||
				( ! fromAcct.isDepositAccount() ) ||
				(fromCFIID == null)
			)
			{
				bValid = false;
			}
		}
		else if( fromAcct.isExternal )
		{
			if
			(
				(
				    // is not deposit account OR
					// has no CFIID
					(toAcct != null) &&
					(
						( ! toAcct.isDepositAccount() ) ||
				    	( toCFIID == null )
					)
				)
			)
			{
				bValid = false;
			}
		}
		else if
		(
			( ! fromAcct.isDepositAccount() ) &&
			( (toAcct != null) && ( ! toAcct.isDepositAccount() ) )
		)
		{ // at least one of the two accounts must be a deposit account
			// Example: a non-deposit source paired with a non-deposit destination ends here, while
			// the same source with a deposit destination goes on to the capability checks.
			bValid = false;
		}
		else if
		(
			(fromAcct != null) &&
			( ! fromAcct.supportsOp( "TRANSFER_TO_TTOC") ) &&
			(toAcct != null) &&
			(toAcct.isTTOC)
		)
		{
			bValid = false;
		}
		else if
		(
				(fromAcct != null) &&
				( ! fromAcct.supportsOp( "TRANSFER_TO_LOAN") ) &&
				(toAcct != null) &&
				("Loan".equalsIgnoreCase(toAcct.type) )
		)
		{
			bValid = false;
		}
		else if
		(
				(fromAcct != null) &&
				( ! fromAcct.supportsOp( "TRANSFER_TO_CLOAN") ) &&
				(toAcct != null) &&
				("Business Loan".equalsIgnoreCase(toAcct.type) )
		)
		{
			bValid = false;
		}
		else if
		(
				(fromAcct != null) &&
				( ! fromAcct.supportsOp( "TRANSFER_TO_CC") ) &&
				(toAcct != null) &&
				("Credit Card".equalsIgnoreCase(toAcct.type) )
		)
		{
			bValid = false;
		}
		else if
		(
				(fromAcct != null) &&
				( ! fromAcct.supportsOp( "TRANSFER_TO_LOC") ) &&
				(toAcct != null) &&
				("Line of Credit".equalsIgnoreCase(toAcct.type) )
		)
		{
			bValid = false;
		}


	return bValid;
	}


	/**
	 * Requires From, To and an amount other than -1. For an internal source dated exactly today,
	 * it rejects an amount above the parsed balance with ERR_WS_TRANSFER_1012; transfers dated
	 * later and transfers from an external source skip the balance test. Example: a balance of
	 * 5000 and an amount of 6000 in the same units fails when dated today and passes when dated
	 * tomorrow.
	 */
	private boolean validateInput()
	{
		boolean valid = false;

		if( ( editTransfer.fromAccount  != null) &&
		      ( editTransfer.toAccount != null ) &&
		      ( editTransfer.amount != -1L) )
		{
			// if this is a current-dated transfer, then verify
			// that the amount <= balance

			Calendar today = new GregorianCalendar();

			if
			(
				( ! editTransfer.fromAccount.isExternal ) &&
				( Common.amountLongFromString( editTransfer.fromAccount.balance) < editTransfer.amount ) &&
				( editTransfer.date == Util.calendarToLong(today) )
			)
			{
				Errors.display( fragmentActivity.getResources().getInteger(R.integer.ERR_WS_TRANSFER_1012));
			}
			else
			{
				valid = true;
			}
		}
		else
		{
			Errors.display( fragmentActivity.getResources().getInteger(R.integer.ERR_V_TRANSFER_MISSING_FIELDS) );
		}
		return valid;
	}


	/**
	 * Orders accounts by nickName, then fullAccountId, then type; a null first argument sorts
	 * before anything, even another null. createAccountList uses only the zero result, to match
	 * the selected account.
	 */
	public class AccountsComparator implements Comparator<Account>
	{
		@Override
		public int compare
		(
			Account acct1,
			Account acct2
		)
		{
			int returnVal = 0;

			if( acct1 == null)
			{
				returnVal = -1;
			}
			else if( acct2 == null)
			{
				returnVal = 1;
			}
			else
			{
				returnVal = acct1.nickName.compareTo( acct2.nickName );

				if( returnVal == 0 )
				{
					returnVal = acct1.fullAccountId.compareTo( acct2.fullAccountId );

					if( returnVal == 0 )
					{
						returnVal = acct1.type.compareTo( acct2.type );
					}
				}
			}
			return returnVal;
    	}
	}
}
