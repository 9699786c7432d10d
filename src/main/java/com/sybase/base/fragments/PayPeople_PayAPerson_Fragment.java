/*
 * Runs a step-by-step pay-a-person form with six rows: source account, recipient, amount, send
 * date, delivery speed and message. Each row becomes usable only once every earlier row has a
 * value. The payment being edited is a static PayPeople_SendMoney, shared with other screens
 * through the Session key "paypeople_sendmoney_object"; the static ce_SSO holds the account list
 * and delivery-speed options. onCreateView schedules handleDataResults, which waits for the SSO
 * data and then fills the rows once through setViewData. Row taps open dialogs or other screens,
 * which write into the payment and redraw. Amount checks and speed lookups go to MBWebServices,
 * and their replies come back through the two ...DidFinish methods.
 */
package com.sybase.base.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.PayPeople_Contact;
import com.sybase.base.beans.PayPeople_ContactToken;
import com.sybase.base.beans.PayPeople_SendMoney;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.SpeedData;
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
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PayPeople_PayAPerson_Fragment extends BaseFragment
{
	/**
	 * Service session data (accounts and speed options). It is read from Session in
	 * handleDataResults and getAccountSpeedDataOptions, and resetPaymentData clears it.
	 */
	private static CE_SSO ce_SSO = null;
	/**
	 * Static, so the payment outlives this fragment while the contact, message and verify screens
	 * replace it. Null means no payment has been started yet.
	 */
	private static PayPeople_SendMoney payPeopleSendMoney = null;
	/**
	 * Kept so that closeAmountDialog can dismiss the amount dialog after the server validation
	 * reply arrives.
	 */
	private Dialog_TextEntry amountDlg = null;
	/**
	 * Makes sure the posted UI runnable in handleDataResults calls setViewData only once per
	 * created view. onCreateView resets it.
	 */
	private static boolean initialized = false;

	/**
	 * Last created instance. It is passed to the web service calls as the object that receives
	 * their replies.
	 */
	protected static Fragment thisFragment = null;

	/**
	 * Id of the account shown last. Empty means no account has been recorded yet, so the first
	 * selection clears nothing.
	 */
	protected String currentAccountId = "";
	/**
	 * Default contact-token id of the recipient shown last, used to detect a change of recipient.
	 */
	protected String currentContactTokenId = "";
	/**
	 * True forces a server request for speed options in getAccountSpeedDataOptions. It is set when
	 * the account or recipient changes and cleared after a reply that has options.
	 */
	protected Boolean needNewSpeedData = true;
	/**
	 * Chooses between two paths in getSpeedForAccount: take the first option silently, or show a
	 * chooser.
	 */
	protected Boolean useDefaultSpeedData = true;

	/**
	 * Returns null until some instance has run onCreate.
	 */
	public static Fragment getInstance()
	{
		return thisFragment;
	}
	
	/**
	 * Lets another screen install the payment object this form should edit.
	 */
	public static void setPayPeopleSendMoneyObject(PayPeople_SendMoney payPeopleSendMoney2)
	{
		payPeopleSendMoney = payPeopleSendMoney2;
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		thisFragment = this;
		// A new instance starts with no payment unless onCreateView then restores one from the
		// Session.
		payPeopleSendMoney = null;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		titleId = R.string.payPeopleTitle;

		// While the back stack is being cleared, no data is loaded and the layout is inflated
		// empty.
		if (!(Boolean)Session.getVal("clearing_backstack", false))
		{
			// Lets setViewData run again for the new view.
			initialized = false;
			try
			{
				// A missing or false restriction flag allows loading. The delay gives the inflated
				// view time to be attached, since handleDataResults does nothing when it cannot
				// find the account row.
				Boolean onHold = (Boolean) Session.getVal("paypeople_restricted");
				if (onHold == null || onHold == false)
				{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							handleDataResults();
						}
					}, 100);
				}
			}
			catch(Exception e)
			{
				// An exception here, for example a flag stored as something other than a Boolean,
				// is logged and the load is skipped.
				LogCat.Log(LogCat.e, thisFragment, ".onCreateView", e);
			}
			
			// Restores a payment parked in the Session by another screen, such as before the
			// contact picker opens; otherwise a fresh one is built.
			payPeopleSendMoney = (PayPeople_SendMoney)Session.getVal("paypeople_sendmoney_object");
			if( payPeopleSendMoney == null )
			{
				initEditSendMoney();
			}
		}
		return inflater.inflate(R.layout.paypeople_payaperson, container, false);
	}

	public void onResume()
	{
		// The sub-tab is set before super.onResume runs.
		setSubTabNavBtn(InternalTab_Screen.PAYPEOPLE_SUBPAGE_PAYAPERSON);

		super.onResume();

		fragmentActivity.setTitle(fragmentActivity, R.string.payPeopleTitle);
	}
	
	/**
	 * After this call, the next getEditPayment or onCreateView builds a new payment, and
	 * handleDataResults reloads ce_SSO.
	 */
	public static void resetPaymentData()
	{
		payPeopleSendMoney = null;
		ce_SSO = null;
	}
	
	/**
	 * Defaults for a new payment: the first SSO account if the list is loaded, no recipient,
	 * amount -1 as "not entered", today as the send date, and the default message text.
	 */
	private void initEditSendMoney()
	{
		payPeopleSendMoney = new PayPeople_SendMoney();
		if (ce_SSO != null && ce_SSO.SSOAccounts.size() > 0)
		{
			setSendMoneyAccount(ce_SSO.SSOAccounts.get(0));
		}
		payPeopleSendMoney.payPeopleContact = null;
		payPeopleSendMoney.amount = -1L;
		payPeopleSendMoney.date = new Date();
		setMessageDefault();
	}

	private void setSendMoneyAccount(Account acct)
	{
		// Does nothing when no payment exists.
		if( payPeopleSendMoney != null )
		{
			payPeopleSendMoney.account = acct;
		}
	}

	/**
	 * Creates the payment on first use, so the result is never null.
	 */
	public PayPeople_SendMoney getEditPayment()
	{
		if( payPeopleSendMoney == null )
		{
			initEditSendMoney();
		}
		return payPeopleSendMoney;
	}


	/**
	 * Does nothing if the activity is finishing or the form row is not in the layout. With no SSO
	 * data and a login in progress, it retries every 100 ms. With no SSO data and no login, it
	 * warns and returns to the previous tab unless the enrollment status is "locked". With zero
	 * accounts after a successful login, it warns and switches to the accounts tab. Otherwise it
	 * defaults the account and fills the view once on the UI thread.
	 */
	public void handleDataResults()
	{
		if (!fragmentActivity.isFinishing())
		{
			View view = fragmentActivity.findViewById(R.id.rowPayAPersonFromAcct);

			if (view != null)
			{
				ce_SSO = (CE_SSO) Session.getVal("paypeople_ce_sso");
				// Defaults to false, so a missing flag counts as not logging in.
				boolean bSSOLoggingIn = (Boolean) Session.getVal("paypeople_sso_loggingin", false);
				if (ce_SSO == null)
				{
					if (bSSOLoggingIn)
					{
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								handleDataResults();
							}
						}, 100);
					}
					else
					{
						UserBean user = (UserBean) Session.getVal("user_Bean");
						// The status is compared ignoring case, so "LOCKED" also skips the warning
						// and the tab change.
						if (!user.extra.get("popmoneyenrolled").equalsIgnoreCase("locked"))
						{
							Alerts.getInstance()
									.showWarning(fragmentActivity.getResources().getString(R.string.ppPayAPersonUnavailable),
											fragmentActivity);
							InternalTab_Screen.getInstance().setPreviousTab();
						}
					}
				}
				else
				{
					if (ce_SSO.SSOAccounts.isEmpty())
					{
						// If login failed and there are no accounts, nothing is shown here.
						if (ce_SSO.isLoginSuccess())
						{
							Alerts.getInstance()
									.showWarning(fragmentActivity.getResources().getString(R.string.ppPayAPersonNoAccounts),
											fragmentActivity);
							InternalTab_Screen.getInstance().setCurrentTab("TAB-ACCOUNTS");
						}
					}
					else
					{
						if( payPeopleSendMoney != null )
						{
							// Covers a payment created before ce_SSO was loaded, when
							// initEditSendMoney could not pick an account.
							if( payPeopleSendMoney.account == null )
							{
								setSendMoneyAccount(ce_SSO.SSOAccounts.get(0));
							}
							
						}

						fragmentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Checked on the UI thread, so repeated calls do not rebuild the
								// rows.
								if(!initialized)
								{
									setViewData();
									initialized = true;
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Clears every row, then walks the rows in order. Each row is enabled and filled only if all
	 * earlier rows had values, and submit is enabled only when all six succeed. Example: with an
	 * account and recipient chosen and amount -1, those two rows are filled, the amount row is
	 * enabled but empty, and the date, speed and message rows stay disabled.
	 */
	public void setViewData()
	{
		resetView();

		boolean continueData = false;
		if( payPeopleSendMoney != null )
		{
			continueData = true;
		}
		else
		{
			continueData = false;
		}
		if( continueData )
		{
			// resetView never disables the from-account row; it only blanks its fields.
			enableRow(R.id.rowPayAPersonFromAcct, R.id.ppPayAPersonFromAcctLabel, R.id.ppPayAPersonAcctBalance);
			Account fromAccount = payPeopleSendMoney.account;
			// Always passes the stored account, so updateAccountRow's change check runs on every
			// redraw.
			continueData = updateAccountRow(fromAccount);
		}
		if( continueData )
		{
			enableRow(R.id.rowPayAPersonTo, R.id.ppPayAPersonToPersonLabel);
			// The recipient chosen on the contact screen, read from the Session. A null value
			// falls back to the stored contact inside updatePayeeRow.
			PayPeople_Contact payPeopleContact = (PayPeople_Contact) Session.getVal("paypeople_ContactSelected");
			continueData = updatePayeeRow(payPeopleContact);
		}
		if( continueData )
		{
			enableRow(R.id.rowPayAPersonAmount, R.id.ppPayAPersonAmountLabel);
			Long amount = payPeopleSendMoney.amount;
			continueData = updateAmountRow(amount);
			if( !continueData )
			{
				// no amount yet: reset the date and message to their defaults
				payPeopleSendMoney.date = new Date();
				setMessageDefault();
			}
		}
		if( continueData )
		{
			enableRow(R.id.rowPayAPersonDate, R.id.ppPayAPersonSendDateLabel);
			Date date = payPeopleSendMoney.date;
			continueData = updateSendDateElements(date);
		}
		if( continueData )
		{
			enableRow(R.id.rowPayAPersonDeliverySpeed, R.id.ppPayAPersonDeliverySpeedLabel);
			SpeedData speedData = payPeopleSendMoney.speedData;
			continueData = updateDeliverySpeedRow(speedData);
		}
		if( continueData )
		{
			enableRow(R.id.rowPayAPersonMsg, R.id.ppPayAPersonMsgLabel);
			String message = payPeopleSendMoney.message;
			continueData = updateMessageRow(message);
		}
		if( continueData )
		{
			// Only here is submit turned back on; resetView turns it off on each redraw.
			Button submit = (Button) fragmentActivity.findViewById(R.id.next);
			if (submit != null)
			{
				Resources res = fragmentActivity.getResources();
				submit.setTextColor(res.getColor(R.color.textColorInverse));
				submit.setEnabled(true);
			}
		}
	}
	
	/**
	 * Makes the row unclickable and greys its label, stretching the label to MATCH_PARENT height.
	 */
	private void disableRow(int rowID, int labelID)
	{
		setRow(rowID, false);
		setLabel(labelID, R.color.textColorLight, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Passes 0 as the second label id.
	 */
	private void enableRow(int rowID, int labelID)
	{
		enableRow(rowID, labelID, 0);
	}
	
	private void enableRow(int rowID, int labelID, int label2ID)
	{
		setRow(rowID, true);
		setLabel(labelID, R.color.textColorNormal, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLabel(label2ID, R.color.textColorNormal, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Blanks every value, hides the balance, delivery-method and fee lines, and disables submit.
	 */
	private void resetView()
	{
		Resources res = fragmentActivity.getResources();

		setField(R.id.ppPayAPersonFromAcctName, View.VISIBLE, "");
		setField(R.id.ppPayAPersonAcctBalance, View.GONE, "");

		disableRow(R.id.rowPayAPersonTo, R.id.ppPayAPersonToPersonLabel);
		setField(R.id.ppPayAPersonToName, View.VISIBLE, "");
		setField(R.id.ppPayAPersonToMethod, View.GONE, "");

		disableRow(R.id.rowPayAPersonAmount, R.id.ppPayAPersonAmountLabel);
		setField(R.id.ppPayAPersonAmount, View.VISIBLE, "");

		disableRow(R.id.rowPayAPersonDate, R.id.ppPayAPersonSendDateLabel);
		setField(R.id.ppPayAPersonSendDate, View.VISIBLE, "");

		disableRow(R.id.rowPayAPersonDeliverySpeed, R.id.ppPayAPersonDeliverySpeedLabel);
		setField(R.id.ppPayAPersonDeliverySpeed, View.VISIBLE, "");
		setField(R.id.ppPayAPersonDeliverySpeedInfo, View.GONE, "");

		disableRow(R.id.rowPayAPersonMsg, R.id.ppPayAPersonMsgLabel);
		setField(R.id.ppPayAPersonMsg, View.VISIBLE, "");
		
		Button submit = (Button) fragmentActivity.findViewById(R.id.next);
		if (submit != null)
		{
			submit.setTextColor(res.getColor(R.color.textColorLight));
			submit.setEnabled(false);
		}
	}

	/**
	 * Overload for the selector arrow images; it sets visibility only. Views not found are
	 * skipped.
	 */
	private void setField(int id, int visibility)
	{
		ImageView field = (ImageView) fragmentActivity.findViewById(id);
		if (field != null)
		{
			field.setVisibility(visibility);
		}
	}

	/**
	 * Sets both text and visibility. Views not found are skipped.
	 */
	private void setField(int id, int visibility, CharSequence value)
	{
		TextView field = (TextView) fragmentActivity.findViewById(id);
		if (field != null)
		{
			field.setText(value);
			field.setVisibility(visibility);
		}
	}

	/**
	 * Replaces the label's layout params with new LinearLayout params: full width and the given
	 * height.
	 */
	private void setLabel(int id, int color, int height)
	{
		Resources res = fragmentActivity.getResources();

		TextView label = (TextView) fragmentActivity.findViewById(id);
		if (label != null)
		{
			label.setTextColor(res.getColor(color));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			label.setLayoutParams(lp);
		}
	}
	
	private void setRow(int id, boolean clickable)
	{
		LinearLayout row = (LinearLayout) fragmentActivity.findViewById(id);
		if (row != null)
		{
			row.setClickable(clickable);
		}
	}

	/**
	 * A null argument falls back to the stored account. A non-null one counts as a selection. When
	 * an earlier account id is recorded, the payment has an account and the id differs, it clears
	 * the recipient (including its Session entry), the speed choice and the server speed list,
	 * sets the amount to 0 and flags a speed refresh. Returns true when there is an account to
	 * show.
	 */
	private boolean updateAccountRow(Account fromAccount)
	{
		boolean result = false;
		Resources res = fragmentActivity.getResources();
		if( fromAccount == null )
		{
			fromAccount = payPeopleSendMoney.account;
		}
		else
		{
			//account was selected
			if (currentAccountId.length() > 0)
			{
				if( payPeopleSendMoney.account != null )
				{
					String newContactId = fromAccount.accountId;
					if (!newContactId.equals(currentAccountId))
					{
						needNewSpeedData = true;
						Session.remVal("paypeople_ContactSelected");
						payPeopleSendMoney.payPeopleContact = null;
						payPeopleSendMoney.speedData = null;
						ce_SSO.resetSpeedForAccountSelection();
						payPeopleSendMoney.amount = 0L;
					}
				}
			}
			payPeopleSendMoney.account = fromAccount;
			currentAccountId = new String(fromAccount.accountId);
		}

		if (fromAccount != null)
		{
			setField(R.id.ppPayAPersonAcctBalance, View.VISIBLE, res.getString(R.string.amountBalanceLabel) + ' '
					+ MBWebServices.formatAmountForDisplay(fromAccount.balance));
			// The masked number comes from the payment's account, which was just set to
			// fromAccount on the non-null path.
			setField(R.id.ppPayAPersonFromAcctName, View.VISIBLE, fromAccount.nickName + " (" + payPeopleSendMoney.account.maskedAcctId
					+ ")");

			// The selector arrow is hidden when there is only one account to pick.
			if (ce_SSO != null && ce_SSO.SSOAccounts.size() == 1)
			{
				setField(R.id.ivFromAcctSelect, View.INVISIBLE);
			}
			else
			{
				setField(R.id.ivFromAcctSelect, View.VISIBLE);
			}
			result = true;
		}
		return result;
	}

	/**
	 * A null argument falls back to the stored contact. When a Session contact arrives and the
	 * payment already had one, a changed default-token id clears the speed and the amount. Either
	 * way a speed lookup is requested with the default option. On the very first contact, only the
	 * contact and its token id are recorded. Returns true when there is a recipient to show.
	 */
	private boolean updatePayeeRow(PayPeople_Contact payPeopleContact )
	{
		boolean result = false;
		Resources res = fragmentActivity.getResources();
		if(payPeopleContact == null)
		{
			payPeopleContact = payPeopleSendMoney.payPeopleContact;
		}
		else
		{
			//contact was selected
			if( payPeopleSendMoney.payPeopleContact != null )
			{
				String newContactTokenId = payPeopleContact.getDefaultContactToken().id;
				if( ! newContactTokenId.equals( currentContactTokenId ) )
				{
					needNewSpeedData = true;
					payPeopleSendMoney.speedData = null;
					ce_SSO.resetSpeedForAccountSelection();
					payPeopleSendMoney.amount = 0L;
				}
				payPeopleSendMoney.payPeopleContact = payPeopleContact;
				getAccountSpeedDataOptions(true);
			}
			payPeopleSendMoney.payPeopleContact = payPeopleContact;
			currentContactTokenId = new String(payPeopleContact.getDefaultContactToken().id);
		}
		if (payPeopleContact != null)
		{
			setField(R.id.ppPayAPersonToName, View.VISIBLE, payPeopleContact.displayName);
			String deliveryMethodInfo = payPeopleContact.getDefaultContactToken().getFormattedValue();
			// The delivery-method line appears only when the token has a formatted value;
			// otherwise it stays hidden from resetView.
			if (deliveryMethodInfo.length() > 0)
			{
				setField(R.id.ppPayAPersonToMethod, View.VISIBLE,
						res.getString(R.string.ppPayAPersonDeliveryMethodLabel) + ' ' + deliveryMethodInfo);
			}
			result = true;
		}
		return result;
	}

	private boolean updateAmountRow(Long amount)
	{
		boolean result = false;
		// Both -1 (never entered) and 0 (cleared after a change or a server rejection) count as
		// missing.
		if (amount != null && amount > 0)
		{
			setField(R.id.ppPayAPersonAmount, View.VISIBLE, MBWebServices.formatAmountForDisplay(amount.longValue()));
			result = true;
		}
		return result;
	}

	/**
	 * Shows the speed name and its fee. It reads ce_SSO.speedForAccountSelection, so ce_SSO must
	 * be loaded. The arrow is hidden when there is exactly one option.
	 */
	private boolean updateDeliverySpeedRow(SpeedData speedData)
	{
		boolean result = false;

		Resources res = fragmentActivity.getResources();

		if (speedData != null)
		{
			setField(R.id.ppPayAPersonDeliverySpeed, View.VISIBLE,
					speedData.name + ' ' + res.getString(R.string.ppPayAPersonDeliveryLabel));
			setField(R.id.ppPayAPersonDeliverySpeedInfo, View.VISIBLE, speedData.getFormattedFee());

			if (ce_SSO.speedForAccountSelection != null && ce_SSO.speedForAccountSelection.size() == 1)
			{
				setField(R.id.ivDeliverySpeedSelect, View.INVISIBLE);
			}
			else
			{
				setField(R.id.ivDeliverySpeedSelect, View.VISIBLE);
			}
			result = true;
		}
		return result;
	}

	private boolean updateMessageRow(CharSequence message)
	{
		boolean result = false;
		// Only null stops the walk; an empty message still counts as present.
		if (message != null)
		{
			setField(R.id.ppPayAPersonMsg, View.VISIBLE, message);
			result = true;
		}
		return result;
	}

	/**
	 * Always returns true, so a missing date never blocks later rows; null shows today's date,
	 * with the month name spelled out.
	 */
	private boolean updateSendDateElements(Date date)
	{
		boolean result = true;

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);

		String dateString;
		if(date == null)
		{
			Date currentDate = new Date();
			dateString = simpleDateFormat.format(currentDate);
		}
		else
		{
			dateString = simpleDateFormat.format(date);
		}
		setField(R.id.ppPayAPersonSendDate, View.VISIBLE, dateString);

		return result;
	}
	
	public void clickHandler(View view)
	{
		Resources res = fragmentActivity.getResources();
		if (view.getId() == R.id.rowPayAPersonTo)
		{
				// Parked in the Session before switching screens, so that onCreateView can restore
				// it on return.
				Session.setVal("paypeople_sendmoney_object", payPeopleSendMoney);
				InternalTab_Screen.getInstance().subTabNav_SetFragment(InternalTab_Screen.PAYPEOPLE_SUBPAGE_POPMONEY_CONTACT);
		}
		else if (view.getId() == R.id.rowPayAPersonFromAcct)
		{
			if (ce_SSO != null && ce_SSO.SSOAccounts.size() > 0)
			{
				Dialog_SingleChoiceList dlg = new Dialog_SingleChoiceList(fragmentActivity)
				{
					public boolean onItemSelected(ListItem o, int position)
					{
						// Stores the picked account, then redraws; updateAccountRow notices if it
						// differs from currentAccountId.
						setSendMoneyAccount((Account) o.o);
						setViewData();
						return true;
					};
				};

				Account currentAcct = payPeopleSendMoney.account;
				Dialog_SingleChoiceList.ListItem[] dlgItems;
				dlgItems = new Dialog_SingleChoiceList.ListItem[ce_SSO.SSOAccounts.size()];
				int selected = 0;
				for (int i = 0; i < ce_SSO.SSOAccounts.size(); i++)
				{
					Account account = ce_SSO.SSOAccounts.get(i);
					String title = account.nickName + " - " + account.maskedAcctId;
					String subTitle = res.getString(R.string.amountBalanceLabel) + " "
							+ MBWebServices.formatAmountForDisplay(account.balance);
					dlgItems[i] = dlg.new ListItem(title, subTitle, account);
					// Compared by reference, so the current account is preselected only if it is
					// the same object held in SSOAccounts; otherwise the first item is.
					if (account == currentAcct)
					{
						selected = i;
					}
				}

				dlg.setListItems(dlgItems);
				dlg.setMessage(res.getString(R.string.ppPayAPersonFromAcctLabel));
				dlg.setSelectedItem(selected);
				dlg.show();
			}
			else
			{
				Alerts.getInstance()
						.showWarning(res.getString(R.string.accountsUnavailable), fragmentActivity);
			}
		}
		else if (view.getId() == R.id.rowPayAPersonAmount)
		{
			amountDlg = new Dialog_TextEntry(fragmentActivity)
			{
				// Input equal to the stored amount returns true with no server call. A changed
				// amount is stored, sent for validation and redrawn, and false is returned; the
				// validation reply then calls closeAmountDialog, except on VALUETOOLOW or
				// VALUETOOHIGH.
				public boolean onOK()
				{
					boolean ret = true;
					String s = getInputFieldText();
					if (s != null)
					{
						try
						{
							long parseAmount;
							if (s.length() > 0)
							{
								parseAmount = MBWebServices.parseAmount(s);
							}
							else
							{
								// Empty input maps to -1, the "not entered" value.
								parseAmount = -1;
							}

							if (payPeopleSendMoney.amount != parseAmount)
							{
								payPeopleSendMoney.amount = parseAmount;
								validateAmount();
								ret = false;
								setViewData();
							}
						}
						catch (Exception e)
						{
							// Any parse failure shows the invalid-amount text and returns false.
							setErrorMessage(fragmentActivity.getString(R.string.invalid_amount));
							ret = false;
						}
					}
					return ret;
				}
			};

			Long amt = payPeopleSendMoney.amount ;
			// Prefills the dialog only for a positive amount, so -1 and 0 open it empty.
			if (amt > 0)
				amountDlg.setInputFieldText(MBWebServices.axisAmountFromLong(amt));

			amountDlg.setHint(fragmentActivity.getString(R.string.ppPayAPersonAmountDlgHint));
			amountDlg.setMessage(fragmentActivity.getString(R.string.ppPayAPersonAmountLabel), 1);
			amountDlg.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Limits the length to the resource maximum and restricts input to the allowed amount
			// characters.
			amountDlg.setFilter(fragmentActivity.getResources().getInteger(R.integer.amountMaxSize),
					fragmentActivity.getString(R.string.validCharsAmount));
			amountDlg.show();
		}
		else if (view.getId() == R.id.rowPayAPersonDate)
		{
			Dialog_Calendar dlgDate = new Dialog_Calendar(fragmentActivity)
			{
				public boolean onSelect()
				{
					Calendar cal = getSelectedDate();
					// Stores the chosen day and redraws.
					payPeopleSendMoney.date = cal.getTime();
					setViewData();
					return true;
				}
			};

			Date date = payPeopleSendMoney.date;
			if (date != null)
			{
				Calendar d = new GregorianCalendar();
				d.setTime(date);
				dlgDate.setSelectedDate(d);
				dlgDate.setCalendarMonth(d.get(Calendar.MONTH), d.get(Calendar.YEAR));
			}

			// latest selectable date is one year from today, less one day
			Calendar dateLimit = new GregorianCalendar();
			dateLimit.set(Calendar.YEAR,dateLimit.get(Calendar.YEAR) + 1);
			dateLimit.add(Calendar.DAY_OF_YEAR,-1);

			dlgDate.setMaxDate(dateLimit);
			dlgDate.setHeaderMessage(fragmentActivity.getString(R.string.ppPayAPersonSendDateLabel));
			// Dates can run from today to the limit above, skipping weekends and the bank holidays
			// stored in the Session.
			dlgDate.setMinDate(new GregorianCalendar());
			dlgDate.setWeekendsDisabled(true);
			dlgDate.setHolidays((Calendar[]) Session.getVal("default_bank_holidays"));
			dlgDate.show();
		}
		else if (view.getId() == R.id.rowPayAPersonDeliverySpeed)
		{
			if(ce_SSO != null && ce_SSO.speedForAccountSelection != null )
			{
				// With a single option nothing opens; its selector arrow is already hidden.
				if (ce_SSO.speedForAccountSelection.size() > 1)
				{
					getAccountSpeedDataOptions(false);
				}
			}
		}
		else if (view.getId() == R.id.rowPayAPersonMsg)
		{
			fragmentActivity.replaceFragment(new PayPeople_PayAPerson_Message_Fragment());
		}
		else if (view.getId() == R.id.next)
		{
			nextHandler();
		}
	}

	/**
	 * Static, so it gets a Context from the activity stored in the Session. Callers must have
	 * created payPeopleSendMoney first.
	 */
	private static void setMessageDefault()
	{
		String defaultStr = ((Activity) Session.getVal("currentActivity")).getString(R.string.ppPayAPersonMessageDefaultMsg);
		payPeopleSendMoney.message = defaultStr;
	}
	
	/**
	 * Reloads ce_SSO from the Session and needs a payment, a recipient and SSO data. Cached
	 * options with no refresh pending go straight to getSpeedForAccount. Otherwise an account with
	 * a CFIID triggers a server request, whose reply arrives in
	 * cashEdgeGetSpeedForAccountSelectionDidFinish. Without a CFIID, a toast reports the missing
	 * data.
	 */
	private void getAccountSpeedDataOptions(Boolean useDefault)
	{
		useDefaultSpeedData = useDefault;

		ce_SSO = (CE_SSO)Session.getVal("paypeople_ce_sso");

		if(	payPeopleSendMoney != null &&
			payPeopleSendMoney.payPeopleContact != null &&
			ce_SSO != null )
		{
			String accountCFIID = null;
			String contactTokenCFIID = null;
			
			Account currentAcct = payPeopleSendMoney.account;
			PayPeople_Contact payPeopleContact = payPeopleSendMoney.payPeopleContact;
			PayPeople_ContactToken contactToken =
					payPeopleContact.getDefaultContactToken();
			
			if( currentAcct != null && contactToken != null )
			{
				// The CFIIDs are read only when both the account and the token exist; otherwise
				// accountCFIID stays null and the toast branch is taken.
				accountCFIID = currentAcct.extra.get("CFIID");
				contactTokenCFIID = contactToken.CFIID;
			}
			
			if (!needNewSpeedData	&&
				ce_SSO.speedForAccountSelection != null &&
				ce_SSO.speedForAccountSelection.size() != 0)
			{
				getSpeedForAccount();
			}
			else if( accountCFIID != null && accountCFIID.length() > 0 )
			{
				Alerts.getInstance().showGroupedPleaseWait(fragmentActivity.getResources().getString(R.string.payPeople_PayAPerson_GettingPaymentSpeedData), fragmentActivity, "GetSpeedForAccountSelection" );
				MBWebServices.getInstance().cashEdgeGetSpeedForAccountSelection( (UserBean) Session.getVal("user_Bean"), ce_SSO,
																				accountCFIID,
																				contactTokenCFIID,
																				thisFragment);
			}
			else
			{
				Toast.makeText(fragmentActivity, fragmentActivity.getResources().getString(R.string.payPeople_PayAPerson_Error_MissingCFIIDInfo),
								Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Requires a recipient, an account and an amount other than -1, then checks that the balance
	 * covers amount plus fee in parseAmount's units. Example: balance 10000, amount 9500 and fee
	 * 500 give a total of 10000, which passes; a fee of 600 makes 10100 and shows the
	 * invalid-amount alert.
	 */
	public void nextHandler()
	{
		boolean validAmount = false;

		if (payPeopleSendMoney.payPeopleContact != null && payPeopleSendMoney.account != null && payPeopleSendMoney.amount != -1)
		{
			try
			{
				long balance = MBWebServices.parseAmount(payPeopleSendMoney.account.balance);
				long amount = payPeopleSendMoney.amount;
				long fee = MBWebServices.parseAmount(payPeopleSendMoney.speedData.fee);
				long total = amount + fee;
	
				if (balance >= total)
				{
					validAmount = true;
				}
				else
				{
					validAmount = false;
				}
			}
			catch (NumberFormatException e)
			{
				// validAmount stays false, so the invalid-amount alert follows.
				LogCat.Log(LogCat.e,this,"Invalid number format");
			}

			if( validAmount )
			{
				fragmentActivity.replaceFragment(new PayPeople_PayAPerson_Verify_Fragment());
			}
			else
			{
				Alerts.getInstance().showAlert(getString(R.string.ppPayAPersonErrorTitle), getString(R.string.ppPayAPersonInvalidAmount), fragmentActivity);
			}
		}
		else
		{
			// Any of the three required values is missing.
			Errors.display(fragmentActivity.getResources().getInteger(R.integer.ERR_V_BILLPAY_MISSING_FIELDS));
		}
	}
	
	/**
	 * The wait dialog is keyed "ValidateMoney" so the reply can dismiss it. The payment is parked
	 * in the Session because the reply handler reads it back from there.
	 */
	private void validateAmount()
	{
		Alerts.getInstance().showGroupedPleaseWait(fragmentActivity.getResources().getString(R.string.payPeople_SendMoney_ValidatingAmount), fragmentActivity,"ValidateMoney");
		Session.setVal("paypeople_sendmoney_object",payPeopleSendMoney);
		MBWebServices.getInstance().cashEdgeValidateMoneyAmount((UserBean) Session.getVal("user_Bean"), ce_SSO,
																		payPeopleSendMoney, thisFragment);
	}

	/**
	 * On the UI thread, it dismisses the wait and replaces the static payment with the Session
	 * copy. TWOFACTORREQUIRED with an email recipient token shows an alert, closes the dialog and
	 * opens the shared-secret screen. VALUETOOLOW or VALUETOOHIGH zeroes the amount, redraws and
	 * alerts while leaving the amount dialog open. Any other status, including null, just closes
	 * the dialog.
	 */
	public void cashEdgeValidateMoneyAmountDidFinish(AndHttpReq req, AndHttpResp resp)
	{
		fragmentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Alerts.getInstance().dismissGroupedPleaseWait("ValidateMoney");
				PayPeople_ContactToken contact = null;

				payPeopleSendMoney = (PayPeople_SendMoney) Session.getVal("paypeople_sendmoney_object");

				if( payPeopleSendMoney != null && payPeopleSendMoney.payPeopleContact != null )
				{
					contact =
						payPeopleSendMoney.payPeopleContact.getDefaultContactToken();
				}
				if( payPeopleSendMoney != null && payPeopleSendMoney.statusCode != null &&
					payPeopleSendMoney.statusCode.equalsIgnoreCase("TWOFACTORREQUIRED") && contact != null && contact.type != null &&
					contact.type.equalsIgnoreCase("Email") )
				{
					Resources res = fragmentActivity.getResources();
					Alerts.getInstance().showAlert(res.getString(R.string.ppTransferRecipientVerificationAlertTitle), res.getString(R.string.ppTransferRecipientVerificationAlertMessage), fragmentActivity);
					closeAmountDialog();
					fragmentActivity.replaceFragment(new PayPeople_SharedSecret_Fragment());
				}
				else if( payPeopleSendMoney != null && payPeopleSendMoney.statusCode != null &&
					payPeopleSendMoney.statusCode.equalsIgnoreCase("VALUETOOLOW") )
				{
					Resources res = fragmentActivity.getResources();
					payPeopleSendMoney.amount = 0L;
					setViewData();
					Alerts.getInstance().showAlert(res.getString(R.string.ppTransferTooLowTitle), res.getString(R.string.ppTransferTooLowMessage), fragmentActivity);
				}
				else if( payPeopleSendMoney != null && payPeopleSendMoney.statusCode != null &&
						payPeopleSendMoney.statusCode.equalsIgnoreCase("VALUETOOHIGH") )
				{
					Resources res = fragmentActivity.getResources();
					payPeopleSendMoney.amount = 0L;
					setViewData();
					Alerts.getInstance().showAlert(res.getString(R.string.ppTransferTooHighTitle), res.getString(R.string.ppTransferTooHighMessage), fragmentActivity);
				}
				else
				{
					closeAmountDialog();
				}
			}
		});
	}
	
	/**
	 * Dismisses the wait on the UI thread. A missing Session entry falls back to an empty CE_SSO,
	 * so it counts as having no options and nothing further happens. When options exist, later
	 * lookups can use the cache.
	 */
	public void cashEdgeGetSpeedForAccountSelectionDidFinish(AndHttpReq req, AndHttpResp resp)
	{
		fragmentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Alerts.getInstance().dismissGroupedPleaseWait("GetSpeedForAccountSelection");
				
				CE_SSO ce_SSO = (CE_SSO)Session.getVal("paypeople_ce_sso", new CE_SSO());
				if ( ce_SSO.hasSpeedForAccountSelectionOptions() )
				{
					needNewSpeedData = false;
					// Works on the static ce_SSO, which getAccountSpeedDataOptions refreshed from
					// the Session before the request.
					getSpeedForAccount();
				}
			}
		});
	}
	
	/**
	 * With no options, it shows a warning. In default mode, the first option is taken, but only if
	 * none is chosen yet. Otherwise a chooser lists every option, preselects the current one by
	 * reference and shows the send date in its message.
	 */
	private SpeedData getSpeedForAccount()
	{
		SpeedData speedData = null;

		Resources res = fragmentActivity.getResources();

		if (ce_SSO.hasSpeedForAccountSelectionOptions())
		{
			if( useDefaultSpeedData )
			{
				if(payPeopleSendMoney.speedData == null)
				{
					payPeopleSendMoney.speedData = ce_SSO.speedForAccountSelection.get(0);
					setViewData();
				}
			}
			else if( ce_SSO.hasSpeedForAccountSelectionOptions() )
			{
				Dialog_SingleChoiceList dlgSpeedOptions = new Dialog_SingleChoiceList(fragmentActivity)
				{
					public boolean onItemSelected(ListItem o, int position)
					{
						payPeopleSendMoney.speedData = (SpeedData) o.o;
						setViewData();
						return true;
					};
				};
	
				Dialog_SingleChoiceList.ListItem[] dlgItems;
				dlgItems = new Dialog_SingleChoiceList.ListItem[ce_SSO.speedForAccountSelection.size()];
				int selected = 0;
				SpeedData option = null;

				SpeedData currentOption = payPeopleSendMoney.speedData;
				for (int i = 0; i < ce_SSO.speedForAccountSelection.size(); i++)
				{
					option = ce_SSO.speedForAccountSelection.get(i);
					dlgItems[i] = dlgSpeedOptions.new ListItem(option.formattedDescription, option.formattedDeliveryDescription, option);
					// Compared by reference; an option that is not the same object leaves the
					// first item selected.
					if (option == currentOption)
					{
						selected = i;
					}
				}
	
				dlgSpeedOptions.setListItems(dlgItems);
				dlgSpeedOptions.setSelectedItem(selected);
	
	
				String dateStr = "";
				GregorianCalendar cal = new GregorianCalendar();
	
				if( cal != null )
				{
					cal.setTime(payPeopleSendMoney.date);
					dateStr =
						Util.getDateString(
									Util.getDate(Integer.valueOf(cal.get(Calendar.YEAR)),
												 Integer.valueOf(cal.get(Calendar.MONTH)),
												 Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH))));
				}

				// The formatted send date fills the pattern's first placeholder.
				String s = MessageFormat.format(res.getString(R.string.ppPayAPersonDeliverySpeedOptionsMessage), dateStr);
	
				dlgSpeedOptions.setMessage(s);
				dlgSpeedOptions.show();
			}
		}
		else
		{
			Alerts.getInstance().showWarning(res.getString(R.string.ppPayAPersonDeliveryOptionsUnavailable), fragmentActivity);
		}
		return speedData;
	}

	public void closeAmountDialog()
	{
		// Does nothing if the amount dialog was never opened.
		if (amountDlg != null)
		{
			amountDlg.dismiss();
		}
	}
}
