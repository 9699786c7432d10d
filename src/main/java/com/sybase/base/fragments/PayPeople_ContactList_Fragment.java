/*
 * Shows a searchable, letter-indexed list of pay-people contacts under two tabs: contacts fetched
 * from the remote service (the Popmoney tab) and contacts read from the device address book.
 * onResume reads the chosen tab and any cached contacts from Session, then fills the list in one
 * of three ways: it requests remote contacts through MBWebServices when none are cached, loads
 * device contacts directly, or reuses the cached set. A fetched result arrives in
 * payPeople_GetContactsDidFinish. Each keystroke in the search box builds a new filtered
 * PayPeople_Contacts, and every path ends in setListViewItems, which swaps the adapter content and
 * shows or hides the message TextView. Row taps pass the chosen contact, and sometimes a token, to
 * other screens through Session keys, which are the state this fragment shares with the rest of
 * the app.
 */
package com.sybase.base.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.PayPeople_Contact;
import com.sybase.base.beans.PayPeople_ContactToken;
import com.sybase.base.beans.PayPeople_Contacts;
import com.sybase.base.beans.PayPeople_SendMoney;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.Dialog_SingleChoiceList;
import com.sybase.base.common.IndexableListView;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PayPeople_ContactList_Fragment extends BaseListFragment 
{
	/**
	 * Static, and assigned in onCreateView. It serves as the callback target passed to the contact
	 * web request and as the log tag, so the most recently created instance receives the result.
	 */
	protected static Fragment thisFragment = null;
	protected LayoutInflater inflater;

	protected PayPeople_Contacts payPeopleContacts;
	protected View view = null;
	/**
	 * Points at the list inside whichever contacts object was last shown or searched, not a copy.
	 * setListViewItems and the search code reassign it.
	 */
	protected ArrayList<PayPeople_Contact> items = new ArrayList<PayPeople_Contact>();
	/**
	 * Chooses the list that is filtered and displayed. It is refreshed from the Session key
	 * "paypeople_Contact_PopmoneyTab" in onResume and in the adapter constructor.
	 */
	protected Boolean isPopmoneyTabSelected = true;
	/**
	 * Row and icon clicks are ignored while this is true. Finishing the contact fetch resets it to
	 * false.
	 */
	protected boolean actionClicked = false;

	protected CE_SSO ce_SSO = null;
	/**
	 * Built in onResume. Until then, setListViewItems updates only the message view.
	 */
	protected ContentAdapter contentAdapter = null;
	protected ViewGroup container = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.titleId = R.string.payPeoplePayToTitle;
        // Cleared so that onResume and the search watcher take the contacts from Session rather
        // than a value left on this instance.
        payPeopleContacts = null;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
    	super.onCreateView(inflater, container, savedInstanceState);
    	// Stored statically so the asynchronous contact request can call back into this fragment.
    	thisFragment = this;
    	this.inflater = inflater;
		this.container = container;
		this.view = inflater.inflate(R.layout.paypeople_contact_list, container, false);
		
		TextView tv = (TextView) view.findViewById(R.id.textView_payPeopleContactListErrWarnMsg);
		if(tv!=null)
		{
			// Hidden at first; setListViewItems shows it only when a non-empty message is set.
			tv.setVisibility(View.GONE);
		}
		
		EditText etContactSearch = (EditText) view.findViewById(R.id.editText_ContactSearch);
		if(etContactSearch!=null)
		{
		    // Pressing the search key only hides the keyboard; the list is filtered on every text
		    // change below.
		    etContactSearch.setOnEditorActionListener(new EditTextActionSearchListener());
		    etContactSearch.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{				
					String contactSearchText = s.toString();
					// Falls back to the contacts already loaded here, or to an empty contact set, so
					// typing before any contacts are loaded gives an empty result instead of failing.
					payPeopleContacts = (PayPeople_Contacts) Session.getVal("paypeople_Contacts", payPeopleContacts != null ? payPeopleContacts : new PayPeople_Contacts());
					// A fresh result with an empty message, so setListViewItems hides the message
					// view unless a branch below sets a "no match" text.
					PayPeople_Contacts filteredPayPeopleContacts = new PayPeople_Contacts();
					filteredPayPeopleContacts.errWarnDisplayMessage = "";
					
					if (contactSearchText!=null && contactSearchText.length() > 0) 
					{
						// The numeric form of the whole entry is tried against phone numbers
						// first. Otherwise each space-separated word is tested in turn against
						// first name, last name, email, and then its own numeric form. The first
						// hit adds the contact once and breaks, so a contact is never added twice.
						// Words are combined as OR: "ann smith" keeps any contact matching either
						// word.
						String contactSearchAllPhone = Util.stripToNumeric(contactSearchText);
						String contactSearchWords[] = contactSearchText.split(" ");

						if (isPopmoneyTabSelected)
						{
							items = payPeopleContacts.popmoneyContacts;
							
							for (final PayPeople_Contact item : items)
							{
								if(contactSearchAllPhone.length() > 0 && item.containsPhoneNumberSubstring(contactSearchAllPhone))
								{
									//no need to search the single words once the whole entry matched a phone number
									filteredPayPeopleContacts.popmoneyContacts.add(item);
								}
								else
								{
									for (final String word : contactSearchWords) 
									{
										// Skips empty words, which split produces for doubled
										// spaces, e.g. "ann  lee" gives "ann", "", "lee".
										if (word.length() > 0) 
										{
											// Lowercased with Locale.US so the name comparison
											// ignores case the same way on any device locale.
											final String lowercaseWord = word.toLowerCase(Locale.US);
											
											if(item.firstName!=null && item.firstName.toLowerCase(Locale.US).contains(lowercaseWord))
											{
												filteredPayPeopleContacts.popmoneyContacts.add(item);
												//no need to keep searching if get a match for this contact
												break;
											}
											
											if(item.lastName!=null && item.lastName.toLowerCase(Locale.US).contains(lowercaseWord))
											{
												filteredPayPeopleContacts.popmoneyContacts.add(item);
												//no need to keep searching if get a match for this contact
												break;
											}
											
											if(item.containsEmailAddressSubstring(lowercaseWord))
											{
												filteredPayPeopleContacts.popmoneyContacts.add(item);
												//no need to keep searching if get a match for this contact
												break;
											}
												
											final String numericWord = Util.stripToNumeric(word);
											if(numericWord.length() > 0 && item.containsPhoneNumberSubstring(numericWord))
											{
												filteredPayPeopleContacts.popmoneyContacts.add(item);
												//no need to keep searching if get a match for this contact
												break;
											}
										}
									}
								}
							}
							
							// An empty result shows the remote-tab "no match" message; a non-empty
							// one is sorted before display.
							if(filteredPayPeopleContacts.popmoneyContacts.size()==0)
							{
								filteredPayPeopleContacts.errWarnDisplayMessage = PayPeople_ContactList_Fragment.this.fragmentActivity.getResources().getString(R.string.paypeople_contact_noContactsMatchPopMoney);
							}
							else
							{
								filteredPayPeopleContacts.sortContactList(filteredPayPeopleContacts.popmoneyContacts);
							}
						}
						else //device contacts ('Phone') tab selected
						{
							// Same matching as the remote branch, applied to the device list and
							// using the phone-tab message.
							items = payPeopleContacts.deviceContacts;
							
							for (final PayPeople_Contact item : items)
							{
								if(contactSearchAllPhone.length() > 0 && item.containsPhoneNumberSubstring(contactSearchAllPhone))
								{
									//no need to search the single words once the whole entry matched a phone number
									filteredPayPeopleContacts.deviceContacts.add(item);
								}
								else
								{
									for (final String word : contactSearchWords) 
									{
										if (word.length() > 0) 
										{
											final String lowercaseWord = word.toLowerCase(Locale.US);
											
											if(item.firstName!=null && item.firstName.toLowerCase(Locale.US).contains(lowercaseWord))
											{
												filteredPayPeopleContacts.deviceContacts.add(item);
												//no need to keep searching if get a match for this contact
												break;
											}
											
											if(item.lastName!=null && item.lastName.toLowerCase(Locale.US).contains(lowercaseWord))
											{
												filteredPayPeopleContacts.deviceContacts.add(item);
												//no need to keep searching if get a match for this contact
												break;
											}
											
											if(item.containsEmailAddressSubstring(lowercaseWord))
											{
												filteredPayPeopleContacts.deviceContacts.add(item);
												//no need to keep searching if get a match for this contact
												break;
											}
											
											final String numericWord = Util.stripToNumeric(word);
											if(numericWord.length() > 0 && item.containsPhoneNumberSubstring(numericWord))
											{
												filteredPayPeopleContacts.deviceContacts.add(item);
												//no need to keep searching if get a match for this contact
												break;
											}
										}			
									}
								}
							}
							
							if(filteredPayPeopleContacts.deviceContacts.size()==0)
							{
								filteredPayPeopleContacts.errWarnDisplayMessage = PayPeople_ContactList_Fragment.this.fragmentActivity.getResources().getString(R.string.paypeople_contact_noContactsMatchPhone);
							}
							else
							{
								filteredPayPeopleContacts.sortContactList(filteredPayPeopleContacts.deviceContacts);
							}
						}
						
					}
					else if (isPopmoneyTabSelected) 
					{
						items = payPeopleContacts.popmoneyContacts;
						filteredPayPeopleContacts.popmoneyContacts.addAll(items);
						if(filteredPayPeopleContacts.popmoneyContacts.size()==0)
						{
							filteredPayPeopleContacts.errWarnDisplayMessage = PayPeople_ContactList_Fragment.this.fragmentActivity.getResources().getString(R.string.paypeople_contact_noContactsMatchPopMoney);
						}
						else
						{
							filteredPayPeopleContacts.sortContactList(filteredPayPeopleContacts.popmoneyContacts);
						}
					}
					else
					{
						items = payPeopleContacts.deviceContacts;
						filteredPayPeopleContacts.deviceContacts.addAll(items);
						if(filteredPayPeopleContacts.deviceContacts.size()==0)
						{
							filteredPayPeopleContacts.errWarnDisplayMessage = PayPeople_ContactList_Fragment.this.fragmentActivity.getResources().getString(R.string.paypeople_contact_noContactsMatchPhone);
						}
						else
						{
							filteredPayPeopleContacts.sortContactList(filteredPayPeopleContacts.deviceContacts);
						}
					}
					
					// The filtered object is only displayed; the cached contacts in Session keep
					// their full lists.
					setListViewItems(filteredPayPeopleContacts);
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
		    });
		}
		return view;
	}

	@Override
	public void onResume() 
	{	
		// The tab choice is read before setSubTabNavBtn and super.onResume so the sub-tab button
		// matches the list that is about to be shown.
		isPopmoneyTabSelected = (Boolean) Session.getVal("paypeople_Contact_PopmoneyTab");
		if(isPopmoneyTabSelected)
		{
			setSubTabNavBtn(InternalTab_Screen.PAYPEOPLE_SUBPAGE_POPMONEY_CONTACT);
		}
		else
		{
			setSubTabNavBtn(InternalTab_Screen.PAYPEOPLE_SUBPAGE_PHONE_CONTACT);
		}
		
		super.onResume();
		this.ce_SSO = (CE_SSO) Session.getVal("paypeople_ce_sso");
		// The adapter starts from the current items and is rebuilt on each resume. Fast scroll
		// relies on the adapter's SectionIndexer methods.
		this.contentAdapter = new ContentAdapter(getActivity(), R.layout.paypeople_contact_item, items, clickListener);
		IndexableListView ilv = (IndexableListView) getListView();
		ilv.setAdapter(contentAdapter);
		ilv.setFastScrollEnabled(true);
		contentAdapter.notifyDataSetChanged();
		ilv.setOnItemClickListener(itemClickListener);
		
		// A message left on the cached object from an earlier display is cleared, so only the
		// checks below can set one.
		payPeopleContacts = (PayPeople_Contacts) Session.getVal("paypeople_Contacts");
		if(payPeopleContacts!=null)
		{
			payPeopleContacts.errWarnDisplayMessage = "";
		}
		
		if(isPopmoneyTabSelected)
		{
			// Nothing cached: a wait dialog is shown and the contacts are requested. The list
			// stays as it is until payPeople_GetContactsDidFinish runs.
			if(payPeopleContacts==null)
			{
				Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.ppPayAPerson_gettingContacts), fragmentActivity);
				MBWebServices.getInstance().payPeople_GetContacts((UserBean) Session.getVal("user_Bean"), ce_SSO, thisFragment);
			}
			else
			{
				if(payPeopleContacts.popmoneyContacts.size()==0)
				{
					payPeopleContacts.errWarnDisplayMessage = fragmentActivity.getResources().getString(R.string.paypeople_contact_noContactsPopMoney);
				}
				
				setListViewItems(payPeopleContacts);
			}
		}
		else
		{
			if(payPeopleContacts==null)
			{
				// A holder created here is kept only in the field and is not stored in Session.
				payPeopleContacts = new PayPeople_Contacts();
			}
			
			// The address book is read and sorted only when the device list is missing or empty,
			// so a cached non-empty list is reused.
			if(payPeopleContacts.deviceContacts==null || payPeopleContacts.deviceContacts.size()==0)
			{
				payPeopleContacts.getDeviceContacts(fragmentActivity);
				payPeopleContacts.sortContactList(payPeopleContacts.deviceContacts);  
			}
			
			if(payPeopleContacts.deviceContacts.size()==0)
			{
				payPeopleContacts.errWarnDisplayMessage = fragmentActivity.getResources().getString(R.string.paypeople_contact_noContactsPhone);
			}
			
			setListViewItems(payPeopleContacts);
		}
	}
	
	/**
	 * Completion callback for the contact request. It dismisses the wait dialog in every case, but
	 * changes the list only when a result arrives; a null result leaves the list unchanged.
	 */
	public void payPeople_GetContactsDidFinish(AndHttpReq req, AndHttpResp resp, final PayPeople_Contacts payPeopleContacts) 
	{
		Alerts.getInstance().dismissAlert();
		actionClicked = false;		
		if (payPeopleContacts != null)
		{
			payPeopleContacts.sortContactList(payPeopleContacts.popmoneyContacts);
			this.payPeopleContacts = payPeopleContacts;
			// Cached in Session so later resumes and searches reuse it instead of fetching again.
			Session.setVal("paypeople_Contacts", payPeopleContacts);
			
			if(payPeopleContacts.popmoneyContacts.size()==0)
			{
				payPeopleContacts.errWarnDisplayMessage = fragmentActivity.getResources().getString(R.string.paypeople_contact_noContactsPopMoney);
			}
			
			// Posted to the UI thread because setListViewItems changes views.
			fragmentActivity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					setListViewItems((PayPeople_Contacts) Session.getVal("paypeople_Contacts"));
				}
			});
		}
	}
	
	/**
	 * A null argument is ignored. Otherwise the tab picks the list, the message view found through
	 * the activity is updated, and the adapter content is replaced.
	 */
	private	void setListViewItems(PayPeople_Contacts mPayPeopleContacts)
	{
		if(mPayPeopleContacts!=null)
		{
			if(isPopmoneyTabSelected)
			{
				items = mPayPeopleContacts.popmoneyContacts;
			}
			else
			{
				items = mPayPeopleContacts.deviceContacts;
			}
			
			TextView tv = (TextView) fragmentActivity.findViewById(R.id.textView_payPeopleContactListErrWarnMsg);
			if(tv!=null)
			{
				if(mPayPeopleContacts.errWarnDisplayMessage!=null && mPayPeopleContacts.errWarnDisplayMessage.length() > 0)
				{
					tv.setText(mPayPeopleContacts.errWarnDisplayMessage);
					tv.setVisibility(View.VISIBLE);
				}
				else
				{
					tv.setVisibility(View.GONE);
				}
			}
			
			if(contentAdapter!=null)
			{
				// setContent clears the adapter and re-adds every item, which keeps getCount and
				// getItem in step with items.
				contentAdapter.setContent(items);
				contentAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			LogCat.Log(LogCat.d, thisFragment, ".onItemClick: " + view.getTag() + ", pos:" + position + ", id:" + id + " viewId" + view.getId());
			// The boolean passed to isNetworkDisconnected is Util's own option. Taps are ignored
			// when that check reports disconnected or while actionClicked is set.
			if (!Util.isNetworkDisconnected(true) && !actionClicked) 
			{
				// The tag is the contact that getView bound to this row.
				final PayPeople_Contact payPeopleContact = (PayPeople_Contact) view.getTag();

				if (payPeopleContact != null) 
				{
					if(!isPopmoneyTabSelected)
					{
						// Stored before the dialog opens so onItemSelected can read the same
						// contact back from Session.
						Session.setVal("paypeople_ContactAdd", payPeopleContact);
						final Dialog_SingleChoiceList dlg = new Dialog_SingleChoiceList(fragmentActivity) 
						{
							@Override
							public boolean onItemSelected(Dialog_SingleChoiceList.ListItem listItem, int position)
							{
								PayPeople_Contact payPeopleContact = (PayPeople_Contact) Session.getVal("paypeople_ContactAdd");
								payPeopleContact.sortContactTokenList();
								// The chosen entry's title and its o value become the token that
								// the detail fragment receives through Session.
								PayPeople_ContactToken payPeopleContactToken = new PayPeople_ContactToken(listItem.title, (String) listItem.o);
								Session.setVal("paypeople_ContactAddToken", payPeopleContactToken);
								Session.setVal("paypeople_ContactAdd",payPeopleContact);
								fragmentActivity.replaceFragment(new PayPeople_ContactDetail_Fragment());
								return true;
							}
						};
						
						ArrayList<String> phoneNumbers = payPeopleContact.getAndroidContactPhoneNumbers(fragmentActivity);
						ArrayList<String> emailAddresses = payPeopleContact.getAndroidContactEmailAddresses(fragmentActivity);
						String title, subTitle;
						String type = "";
						
						// Alphabetically sort the phone numbers and email addresses.
						Collections.sort(phoneNumbers);
						Collections.sort(emailAddresses);
						
						// Sized for every email plus every phone. After the first loop i equals
						// the email count, so phones fill the rest: 2 emails and 3 phones give 5
						// items, with phones at indexes 2 to 4.
						Dialog_SingleChoiceList.ListItem[] dlgItems = new Dialog_SingleChoiceList.ListItem[phoneNumbers.size() + emailAddresses.size()];
						
						//First show email addresses, then phone numbers
						int i = 0;
						for(i=0;i < emailAddresses.size(); i++)
						{
							title = emailAddresses.get(i);
							subTitle = null;
							type = "Email";
							
							dlgItems[i] = dlg.new ListItem(title, subTitle, type);
						}
						
						for(int j=0;j < phoneNumbers.size(); j++)
						{
							title = phoneNumbers.get(j);
							subTitle = null;
							type = "Phone";
							
							dlgItems[i+j] = dlg.new ListItem(title, subTitle, type);
						}
						
						// Two or more choices open the dialog with the first entry preselected.
						// One choice goes straight to the detail screen with that token. None
						// removes any stale token before opening it.
						if(dlgItems.length > 1)
						{
							dlg.setListItems(dlgItems);
							dlg.setMessage(payPeopleContact.displayName);
							dlg.setSelectedItem(0);
							dlg.show();
						}
						else
						{
							payPeopleContact.sortContactTokenList();
							Session.setVal("paypeople_ContactAdd", payPeopleContact);
							PayPeople_ContactToken payPeopleContactToken;
							
							if(dlgItems.length==1)
							{
								payPeopleContactToken = new PayPeople_ContactToken(dlgItems[0].title, (String) dlgItems[0].o);
								Session.setVal("paypeople_ContactAddToken", payPeopleContactToken);
							}
							else
							{
								Session.remVal("paypeople_ContactAddToken");
							}
							
							fragmentActivity.replaceFragment(new PayPeople_ContactDetail_Fragment());
						}
					}
					//PopMoney tab is selected
					else
					{
						//only contacts whose default token is active can be selected
						PayPeople_ContactToken contactToken = payPeopleContact.getDefaultContactToken();
						// Only a contact whose default token has status "Active" (any case) moves
						// on; other taps do nothing.
						if(contactToken!=null && "Active".equalsIgnoreCase(contactToken.status))
						{
							Session.setVal("paypeople_ContactSelected", payPeopleContact);
							
							//clear any previously entered SendMoney Amount
							PayPeople_SendMoney payPeopleSendMoney = (PayPeople_SendMoney) Session.getVal("paypeople_sendmoney_object");
							// Setting -1 resets a previously entered amount; the cast and write
							// expect the send-money object to already be in Session.
							payPeopleSendMoney.amount = -1;
							Session.setVal("paypeople_sendmoney_object", payPeopleSendMoney);
							
							// Switches to the pay sub-page, which reads the contact stored under
							// "paypeople_ContactSelected".
							InternalTab_Screen.getInstance().subTabNav_SetFragment(InternalTab_Screen.PAYPEOPLE_SUBPAGE_PAYAPERSON);
						}
					}      	
				}
			}
		}
	};

	/**
	 * Attached only to the edit icon on remote-tab rows. It opens the detail screen for that row's
	 * contact with its tokens sorted.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			LogCat.Log(LogCat.d, thisFragment, ".onClick");
			if (!Util.isNetworkDisconnected(true) && !actionClicked) 
			{
				final PayPeople_Contact payPeopleContact = (PayPeople_Contact) v.getTag();
				payPeopleContact.sortContactTokenList();

				if (payPeopleContact != null) 
				{
					payPeopleContact.sortContactTokenList();
					Session.setVal("paypeople_ContactAdd", payPeopleContact);
					fragmentActivity.replaceFragment(new PayPeople_ContactDetail_Fragment());
				}
			}
		}
	};
	
	@Override
	public void clickHandler(View view)
	{
		LogCat.Log(LogCat.d, thisFragment, ".clickHandler: " + view.getId());
        // The add button removes "paypeople_ContactAdd" so the detail fragment opens with no
        // contact stored under that key.
        if(view.getId()==R.id.addContactBtn)
        {
        	Session.remVal("paypeople_ContactAdd");
        	fragmentActivity.replaceFragment(new PayPeople_ContactDetail_Fragment());
        }
	}
	
	/**
	 * Keeps its own items reference for getView, while ArrayAdapter's internal list drives
	 * getCount and getItem. The constructor passes no list to super, so the count stays zero until
	 * setContent fills both.
	 */
	private class ContentAdapter extends ArrayAdapter<PayPeople_Contact> implements SectionIndexer
	{
		private ArrayList<PayPeople_Contact> items;
		private View.OnClickListener clickIconListener = null;

		public ContentAdapter(Context context, int textViewResourceId, ArrayList<PayPeople_Contact> arrayList, View.OnClickListener clickListener) 
		{
			super(context, textViewResourceId);
			this.items = arrayList;
			// Also refreshes the outer tab flag, which getView reads for each row.
			isPopmoneyTabSelected = (Boolean) Session.getVal("paypeople_Contact_PopmoneyTab");
			this.clickIconListener = clickListener;
		}

		public void setContent(ArrayList<PayPeople_Contact> arrayList) 
		{
			clear();
			this.items = arrayList;
			for (PayPeople_Contact item : items) 
			{
				this.add(item);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;

			if (view == null)
			{
				view = inflater.inflate(R.layout.paypeople_contact_item, null);
			}

			if (items != null && items.size() > 0) 
			{
				PayPeople_Contact payPeopleContact = items.get(position);
				// The contact is stored as the row tag, which the row click listener reads back.
				view.setTag(payPeopleContact);

				RelativeLayout headerLayout = (RelativeLayout) view.findViewById(R.id.rlheader);
				TextView tvHeader = (TextView) view.findViewById(R.id.tvHeader);
				TextView tvContactName = (TextView) view.findViewById(R.id.contactLine);
				TextView tvContactToken = (TextView) view.findViewById(R.id.tokenLine1);
				ImageView ivEditIcon = (ImageView) view.findViewById(R.id.iconEdit);

				if (tvContactName != null) 
				{
					tvContactName.setText(payPeopleContact.displayName);
				}

				if (headerLayout != null) 
				{
					// The header row shows only when the contact's isHeaderVisible flag is set,
					// and displays its sortHeaderLetter.
					if (payPeopleContact.isHeaderVisible) 
					{
						headerLayout.setVisibility(View.VISIBLE);
						if (tvHeader != null) 
						{
							tvHeader.setText(payPeopleContact.sortHeaderLetter);
						}
					} 
					else
					{
						headerLayout.setVisibility(View.GONE);
					}
				}
				
				// Remote tab: the default token's formatted value and the edit icon are shown.
				// Device tab: both are hidden.
				if(isPopmoneyTabSelected)
				{
					if (tvContactToken != null) 
					{
						tvContactToken.setText(payPeopleContact.getDefaultContactToken().getFormattedValue());
					}
					
					if(ivEditIcon!=null)
					{
						ivEditIcon.setTag(payPeopleContact);
						ivEditIcon.setOnClickListener(clickIconListener);
					}
				}
				else
				{
					if (tvContactToken != null) 
					{
						tvContactToken.setVisibility(View.GONE);
					}
					
					if(ivEditIcon!=null)
					{
						ivEditIcon.setVisibility(View.GONE);
					}
				}
			}
			return view;
		}

		/**
		 * Index 0 is "#" and indexes 1 to 26 are A to Z, which matches the section numbers
		 * getPositionForSection receives.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 

		@Override
		public Object[] getSections() 
		{
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++) 
			{
				sections[i] = String.valueOf(mSections.charAt(i));
			}
			return sections;
		}

		@Override
		public int getPositionForSection(int section)
		{
			// Walks from the requested section back toward 0 and returns the first item whose
			// header letter matches. Section 0 ("#") matches header letters "0" to "9". Example:
			// section 3 ("C") with no C contacts but the first B at position 4 returns 4. If
			// nothing matches, it returns 0.
			for (int i = section; i >= 0; i--)
			{
				for (int j = 0; j < getCount(); j++) 
				{
					if (i == 0)
					{
						for (int k = 0; k <= 9; k++) 
						{
							if (match(getItem(j), String.valueOf(k)))
							{
								return j;
							}
						}
					} 
					else 
					{
						if (match(getItem(j), String.valueOf(mSections.charAt(i)))) 
						{
							return j;
						}
					}
				}
			}
			return 0;
		}

		public boolean match( PayPeople_Contact value, String key) 
		{
			Boolean isMatch = false;

			if (value != null && key != null)
			{
				// Only contacts with a last name are compared against the section letter
				if(value.lastName!=null && value.lastName.length() > 0)
				{
					isMatch = value.sortHeaderLetter.equals(key);
				}
			}
			return isMatch;
		}

		@Override
		public int getSectionForPosition(int position) 
		{
			// Gives section 0 for every position, so the reported section does not follow the
			// scroll position.
			return 0;
		}
	}
	
	/**
	 * Hides the soft keyboard on the search action and reports it handled; any other action
	 * returns false so default handling continues.
	 */
	public class EditTextActionSearchListener implements TextView.OnEditorActionListener 
	{

	    @Override
	    public boolean onEditorAction(TextView tv, int actionId, KeyEvent event)
	    {
	        boolean handled = false;
	        
	        if (actionId == EditorInfo.IME_ACTION_SEARCH)
	        {
	    		InputMethodManager inputMgr =
	    			    (InputMethodManager)
	    			        tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		inputMgr.hideSoftInputFromWindow(tv.getWindowToken(), 0);
	            handled = true;
	        }
	
	        return handled;
	    }
	}
}
