package com.sybase.base.beans;

import android.annotation.SuppressLint;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.Common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ToDo {
	public String title = "";
	public String subTitle = "";
	public String amount = "";
	public String createDateStr = "";
	public Date createDate = null;
	public String sendDateStr = "";
	public Date sendDate = null;
	public String expiryDateStr = "";
	public Date expiryDate = null;
	public String type = "";
	public String transId = "";
	public String status = "";
	public String statusMessage = "";
	public String mitigateWhere = "";
	/**
	 * Both constructors create this map before anything else. parse calls extra.parse, and a null
	 * map would throw there, be logged, and leave activity unset.
	 */
	public ExtraMap extra = null;
	public ToDoActivity activity = null;

	public static final String TODO_TYPE_INCOMINGPAYMENTREQUEST = "IncomingPaymentRequest";
	public static final String TODO_TYPE_INCOMINGINVOICEREQUEST = "IncomingInvoiceRequest";
	public static final String TODO_TYPE_INCOMINGGIFTCARD = "IncomingGiftCard";
	public static final String TODO_TYPE_CONSUMERPAYMENTTODEPOSIT = "ConsumerPaymentToDeposit";
	public static final String TODO_TYPE_BUSINESSPAYMENTTODEPOSIT = "BusinessPaymentToDeposit";
	public static final String TODO_TYPE_EMAILADDRESSTOVALIDATE = "EmailAddressToValidate";
	public static final String TODO_TYPE_PHONENUMBERTOVALIDATE = "PhoneNumberToValidate";
	public static final String TODO_TYPE_PROFILEONRESTRICTEDHOLD = "ProfileOnRestrictedHold";
	public static final String TODO_TYPE_TRANSACTIONONHOLDVIAWEB = "TransactionOnHoldViaWeb";
	public static final String TODO_TYPE_TRANSACTIONONHOLDVIAMOBILE = "TransactionOnHoldViaMobile";
	public static final String TODO_TYPE_REMINDEROFCONSUMERPAYMENTEXPIRING = "ReminderOfConsumerPaymentExpiring";
	public static final String TODO_TYPE_NO_HIGHPRIORITYITEMS = "NoHighPriorityItems";
	public static final String TODO_TYPE_NO_REGULARPRIORITYITEMS = "NoRegularPriorityItems";


	public static final String HIGH_PRIORITY = "High Priority";
	public static final String REGULAR_PRIORITY = "Regular Priority";
	
	public static final String TODO_ACTION_WEB = "Web";
	public static final String TODO_ACTION_MOBILE = "Mobile";
	public static final String TODO_ACTION_CALL = "Call";

	public ToDo() {
		this.extra = new ExtraMap();
	}

	public ToDo(StringBuffer xml) {
		this.extra = new ExtraMap();
		parse(xml);
	}

	public String priority = REGULAR_PRIORITY;

	/**
	 * Ignores any value other than the two priority constants, null included, so priority keeps
	 * its previous value. For example, "Low" leaves REGULAR_PRIORITY in place.
	 */
	public void setPriority(String newPriority ) {
		if ( HIGH_PRIORITY.equals(newPriority) || REGULAR_PRIORITY.equals(newPriority) ) {
			priority = newPriority;
		}
	}
	
	public String getPriority() {
		return priority;
	}

	@SuppressLint("SimpleDateFormat")
	public void parse(StringBuffer sb) {
		try {
			// A date that doesn't match yyyy-MM-dd leaves its Date null. The tags after it, plus
			// extra and activity, are still read.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String val;
			val = Common.useTag("title", sb);
			if (val != null)
				this.title = val;
			val = Common.useTag("subTitle", sb);
			if (val != null)
				this.subTitle = val;
			val = Common.useTag("amount", sb);
			if (val != null)
				this.amount = val;
			val = Common.useTag("createDate", sb);
			if (val != null) {
				this.createDateStr = val;
				this.createDate = formatter.parse(val, new ParsePosition(0));
			}
			val = Common.useTag("sendDate", sb);
			if (val != null) {
				this.sendDateStr = val;
				this.sendDate = formatter.parse(val, new ParsePosition(0));
			}
			val = Common.useTag("expiryDate", sb);
			if (val != null) {
				this.expiryDateStr = val;
				this.expiryDate = formatter.parse(val, new ParsePosition(0));
			}
			val = Common.useTag("toDoType", sb);
			if (val != null)
				this.type = val;
			val = Common.useTag("transId", sb);
			if (val != null)
				this.transId = val;
			val = Common.useTag("status", sb);
			if (val != null)
				this.status = val;
			val = Common.useTag("statusMessage", sb);
			if (val != null)
				this.statusMessage = Util.unescapeHtml(val);
			val = Common.useTag("mitigateWhere", sb);
			if (val != null)
				this.mitigateWhere = val;
			this.extra.parse(sb);
			// The activity is built last from the same buffer, after the to-do's own tags and the
			// extra map have been read.
			this.activity = new ToDoActivity(sb);
		} catch (Exception e) {
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}

	/**
	 * Returns true for the eight payment, invoice, gift-card, expiring-reminder and on-hold type
	 * codes. The validation, restricted-hold and no-items codes give false. type starts as "" and
	 * parse assigns only non-null values, so the equals calls have a receiver unless a caller sets
	 * type to null.
	 */
	public boolean isTransactionType() {
		return  ( type.equals( TODO_TYPE_CONSUMERPAYMENTTODEPOSIT ) ||
		 type.equals ( TODO_TYPE_BUSINESSPAYMENTTODEPOSIT ) ||
		 type.equals ( TODO_TYPE_INCOMINGPAYMENTREQUEST ) ||
		 type.equals ( TODO_TYPE_INCOMINGINVOICEREQUEST ) ||
		 type.equals ( TODO_TYPE_INCOMINGGIFTCARD ) || 
		 type.equals ( TODO_TYPE_REMINDEROFCONSUMERPAYMENTEXPIRING ) ||
		 type.equals ( TODO_TYPE_TRANSACTIONONHOLDVIAWEB ) ||
		 type.equals ( TODO_TYPE_TRANSACTIONONHOLDVIAMOBILE ) );
	}
}
