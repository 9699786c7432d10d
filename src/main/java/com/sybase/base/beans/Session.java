/*
 * Gathers the string keys under which screens keep shared state, plus static helpers that read and
 * write those keys in the map returned by App.getSsessionData(). Callers store an object under a
 * constant with setVal and read it back with getVal, casting to the type they stored; nothing here
 * checks that type. Each helper asks App.getSsessionData() on every call, so all of them act on
 * whatever map it returns at that moment. reset empties the map, so a key must be stored again
 * before getVal finds it.
 */
package com.sybase.base.beans;

import com.sybase.base.common.App;

/**
 * Every member is static, so no state lives in a Session instance; it all sits in the App session
 * map.
 */
public class Session {
	// class to contain session information
	//

	//
	// key handles for storing data in session container
	//
	public static final String LOGIN_START = "login_start";

	/**
	 * Each String constant is a map key, so two constants with the same text would share one slot
	 * and overwrite each other; a new key needs text no other constant uses.
	 */
	public static final String COOKIE_JSESSIONID = "Cookie_JSESSIONID";
	public static final String USER_BEAN = "user_Bean";
	public static final String USER_ISAUTHENTICATED = "isAuthenticated";

	public static final String CLEARING_BACKSTACK = "clearing_backstack";

	//*********************************************************************
	// Pay People Keys
	//*********************************************************************
	public static final String PAYPEOPLE_CONTACTS = "paypeople_Contacts";
	/**
	 * The paypeople_ and Pay_People_ prefixes are only part of the key text; they do not group or
	 * scope entries in the map.
	 */
	public static final String PAYPEOPLE_CONTACT_SELECTED = "paypeople_ContactSelected";
	public static final String PAYPEOPLE_CONTACT_SENDMSG_EMAIL = "paypeople_Contact_SendMsg_Email";
	public static final String PAYPEOPLE_CONTACT_SENDMSG_SENT = "paypeople_Contact_SendMsg_Sent";
	public static final String PAYPEOPLE_CONTACT_ADD = "paypeople_ContactAdd";

	public static final String PAYPEOPLE_CONTACT_VERIFICATION_PHONE = "paypeople_Contact_Verification_Phone";
	public static final String PAYPEOPLE_CONTACT_VERIFICATION_SENT = "paypeople_Contact_Verification_Sent";
	public static final String PAYPEOPLE_CONTACT_ADD_SENT = "paypeople_ContactAdd_Sent";
	public static final String PAYPEOPLE_CONTACT_ADDTOKEN = "paypeople_ContactAddToken";
	public static final String PAYPEOPLE_CONTACT_POPMONEYTAB = "paypeople_Contact_PopmoneyTab";
	
	public static final String PAYPEOPLE_RECENTACTIVITIES = "Pay_People_RecentActivities";
	public static final String PAYPEOPLE_RECENTACTIVITY_SELECTED = "Pay_People_RecentActivity_Selected";
	public static final String PAYPEOPLE_RECENTACTIVITY_DETAIL_COMPLETEDACTIVITY = "Pay_People_RecentActivity_Detail_CompletedActivity";
	/**
	 * Some keys hold counts and others objects; getVal returns Object, so readers must cast to
	 * whatever type the writer stored.
	 */
	public static final String PAYPEOPLE_TODO_COUNT = "Pay_People_To_Do_Count";

	public static final String PAYPEOPLE_SENDMONEY_OBJECT = "paypeople_sendmoney_object";
	public static final String PAYPEOPLE_SELECTED_TODO_OBJECT = "paypeople_selected_todo_object";
	public static final String PAYPEOPLE_TODOS_NEEDREFRESH = "paypeople_reload_ToDos";
	
	public static final String PP_SSO_LOGGING_IN = "paypeople_sso_loggingin";
	public static final String PP_SSO_RELOGIN = "paypeople_SSO_relogin";
	
	public static final String PAYPEOPLE_CE_SSO = "paypeople_ce_sso";
	
	public static final String PP_TRANSHOLD_ACTIVITY = "paypeople_transhold_activity";
	public static final String PP_RESTRICTED = "paypeople_restricted";
	
	//*********************************************************************
	// Mobile Deposit Keys
	//*********************************************************************
	
	public static final String MOBILEDEPOSIT_BEAN =  "MobileDeposit_Bean";
	/**
	 * These entries keep their values across screens until remVal or reset removes them.
	 */
	public static final String MOBILEDEPOSIT_IMAGEERRORCOUNT = "mobileDeposit_imageErrorCount";
	public static final String MOBILEDEPOSIT_SUCCESSFULDEPOSIT = "mobileDeposit_SuccessfulDeposit";
	public static final String MOBILEDEPOSIT_SUCCESSFULDEPOSIT_NOTSHOWN = "mobileDeposit_SuccessfulDeposit_notShown";
	
	public static final String MOBILEDEPOSIT_NEXTDAYWARNINGSHOWN = "mobileDeposit_NextDayWarningShown";
	
	public static final String MOBILEDEPOSIT_IMAGEREVIEW = "mobileDeposit_imageReview";
	public static final String MOBILEDEPOSIT_ISAMOUNTMISMATCH = "mobileDeposit_isAmountMismatch";
	public static final String MOBILEDEPOSIT_RECENTACTIVITY_SELECTED = "mobileDeposit_RecentActivity_Selected";

	//**********************************************************************
	// BillPay Keys
	//**********************************************************************
	public static final String BILLPAY_ENABLED = "BillPayEnabled";
	/**
	 * Keys are case-sensitive, so BillPayEnabled and a lowercase spelling would be separate
	 * entries.
	 */
	public static final String BILLPAY_PAYEES = "billpay_payees";
	public static final String PAYEES_OBJECT = "payees_object";
	public static final String RECENT_PAYMENTS = "recent_payments";
	public static final String PENDING_PAYMENTS = "pending_payments";
	public static final String BILLS_DUE = "bills_due";
	public static final String BILLPAY_BILLSDUE_COUNT = "billpay_billsdue_count";
	public static final String BILLPAY_ACCCOUNTS = "billpay_accounts";
	public static final String BILLPAY_EDIT_OBJECT = "billpay_edit_object";
	public static final String BILLPAY_PAYMENT = "billpay_payment";
	public static final String BILLPAY_PAYMENT_PREVIEW = "billpay_payment_preview";
	public static final String BILLPAY_PAYMENT_DETAILS = "billpay_payment_details";
	public static final String BILLPAY_PAYEE_PREVIEW = "billpay_payee_preview";
	public static final String BILLPAY_PAGETYPE = "billpay_PageType";

	//**********************************************************************
	// ACCOUNTS Keys
	//**********************************************************************
	public static final String ACCOUNT_COMINGLED = "account_comingled";
	/**
	 * to_date and from_date carry no section prefix, so other keys must avoid those exact texts.
	 */
	public static final String ACCOUNT_TODATE = "to_date";
	public static final String ACCOUNT_FROMDATE = "from_date";
	public static final String ACCOUNT_STATEMENT_DATE = "account_statement_date";
	public static final String ACCOUNT_VIEWHISTORY = "account_viewhistory";

	//**********************************************************************
	// MAIL Keys
	//**********************************************************************

	public static final String MAIL_LIST = "mail_List";
	/**
	 * This key's text breaks the mail_ pattern of its neighbours; callers must use the constant,
	 * not a guessed string.
	 */
	public static final String MAIL_UNREAD = "unread_messages_alerts";
	public static final String MAIL_SELECTED = "mail_Selected";
	public static final String MAIL_RETRIEVED = "messages_retrieved";
	public static final String MAIL_VIEWHISTORY = "mail_viewhistory";

	//**********************************************************************
	// PAYEES Keys
	//**********************************************************************

	public static final String PAYEES_SEARCH_TEXT = "payees_search_text";
	public static final String PAYEES_PAYEE = "payees_payee";
	public static final String PAYEES_PAYEE_OPERATION = "payees_payee_operation";

	//**********************************************************************
	// FASTBALANCE Keys
	//**********************************************************************
	public static final String FASTBALANCE_BEAN =  "FastBalance_Bean";
	/**
	 * Like every entry, the timer and splash flag stay in the shared map across screens until
	 * removed.
	 */
	public static final String FASTBALANCE_TIMER =  "FastBalance_Timer";
	public static final String FASTBALANCE_SPLASH_HAS_SHOWN =  "FastBalance_Splash_Has_Shown";
	public static final String FASTBALANCE_SETUP_TYPE_BEAN =  "FastBalance_SetUp_Type_Bean";

	//**********************************************************************
	// HELP Keys
	//**********************************************************************

	public static final String HELP_SELECTEDINDEX = "help_selectedindex";

	//**********************************************************************
	// LOCATION Keys
	//**********************************************************************
	public static final String LOCATIONS_ACTIVEVIEW = "locations_activeview";
	public static final String LOCATIONS_MAPVIEW = "locations_mapview";
	public static final String LOCATIONS_LOCATIONSARRAY = "locations_locationsarray";
	public static final String LOCATIONS_LOCATIONSARRAYSIZE = "locations_locationsarraysize";
	/**
	 * Not map keys: this int and the next are sizes of 20 for growing and starting the locations
	 * array.
	 */
	public static final int LOCATIONS_LOCATIONSARRAYGROWSIZE = 20;
	public static final int LOCATIONS_LOCATIONSARRAYSTARTSIZE = 20;
	public static final String LOCATIONS_LOCATIONOFLASTLIST = "locations_locationoflastlist";
	public static final String LOCATIONS_LOCATIONFILTERS = "locations_locationfilters";
	public static final String LOCATIONS_SELECTEDINDEX = "locations_selectedindex";
	public static final String LOCATIONS_SEARCHTEXT = "locations_searchtext";
	

	//**********************************************************************
	// SETTINGS Keys
	//**********************************************************************
	public static final String SHOW_RATEAPP_DLG = "show_ratethisapp_dlg_flag";
	public static final String SAVE_USERID = "save_user_id";

	//**********************************************************************
	// Session timeout
	//**********************************************************************
	public static final String SESSION_TIMEOUT = "session_timeout";

	//**********************************************************************
	// Transfers
	//**********************************************************************
	public static final String TRANSFER_ACCOUNTS = "transfer_accounts";
	public static final String RECENT_TRANSFERS = "recent_transfers";
	/**
	 * This key and the two external_ keys at the end of the group lack the transfer_ prefix, so a
	 * prefix search would miss them.
	 */
	public static final String TRANSFER_VERID_PASSED_IN_SESSION = "veridPassedInSession";
	public static final String TRANSFER_SESSIONID = "transfer_session_id";
	public static final String TRANSFER_DELIVERY_SPEED_OPTIONS = "transfer_delivery_speed_options";
	public static final String TRANSFER_CFIID_ACCTS_MAP = "transfer_CFIID_accounts_hashmap";
	public static final String TRANSFER_ACCTID_CFIID_ACCTS_MAP = "transfer_CFIID_accounts_by_acctnum_hashmap";
	public static final String TRANSFER_NOTIFICATION_EMAIL = "transfer_notification_email";
	public static final String TRANSFER_EDIT_OBJECT = "transfer_edit_object";
	public static final String TRANSFER_VIEWHISTORY = "transfer_viewhistory";
	public static final String TRANSFER_EXT_ACCT_ONHOLD = "external_transfer_accounts_on_hold";
	public static final String TRANSFER_EXT_TRANSIDS = "external_transfer_transaction_ids";


	//**********************************************************************
	// Other Keys
	//**********************************************************************
	public static final String PING_CALL = "ping_call";
	public static final String BANK_HOLIDAYS_DEFAULT = "default_bank_holidays";

	//**********************************************************************
	// Tab and activity keys
	//**********************************************************************
	public static final String INITIAL_TAB = "TAB-ACCOUNTS";
	public static final String PREVIOUS_TAB = "previousTab";
	public static final String CURRENT_TAB = null;
	public static final String CURRENT_ACTIVITY = "currentActivity";

	//**********************************************************************
	// Login target pages
	//**********************************************************************
	public static final int LOGIN_PAGE_BILLPAY = 1;
	/**
	 * Ints rather than keys, with distinct values 1 and 2.
	 */
	public static final int LOGIN_PAGE_TRANSFER = 2;

	//**********************************************************************
	// To handle Web Services errors
	//**********************************************************************
	public static final String WS_ERROR_CODE = "WebServicesErrorCode";
	/**
	 * Code and message sit in separate entries; reading one removes neither.
	 */
	public static final String WS_ERROR_MESSAGE = "WebServicesErrorMessage";


	//**********************************************************************
	// Raw data Functions
	//**********************************************************************

	public static void setVal(String key, Object value) {
		// put replaces any value already stored under the key, so the last writer wins.
		App.getSsessionData().put(key, value);
	}

	public static Object getVal(String key) {
		// Null when the key was never set or has been removed; callers cast the result.
		return App.getSsessionData().get(key);
	}

	public static Object getVal(String key, Object defaultVal) {
		// Falls back to defaultVal whenever the lookup yields null, so if the map holds null
		// values a stored null looks the same as a missing key here, while isValSet still reports
		// it present.
		Object val = App.getSsessionData().get(key);
		if (val != null)
			return val;

		return defaultVal;
	}

	public static boolean isValSet(String key) {
		// Tests only whether the key is present, not its value.
		return App.getSsessionData().containsKey(key);
	}

	public static void remVal(String key) {
		// Removes only when the key is present; for an absent key nothing happens.
		if (App.getSsessionData().containsKey(key))
			App.getSsessionData().remove(key);
	}

	/*******************************************************************
	 * resets current session
	 *******************************************************************/
	public static void reset() {
		// Drops every entry, USER_BEAN and USER_ISAUTHENTICATED included, so afterwards getVal
		// returns null or its default until values are stored again.
		App.getSsessionData().clear();
	}
}
