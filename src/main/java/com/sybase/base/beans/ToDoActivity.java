/*
 * Holds the transaction details attached to a to-do: sender and receiver lines, amounts, dates,
 * message, and delivery and recurrence settings. The buffer-taking constructor narrows the input
 * to the activity element when one is present, then parse reads each field from it by tag name.
 */
package com.sybase.base.beans;

import android.annotation.SuppressLint;

import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.Common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ToDoActivity {
	public String status = "";
	public String activityType = "";
	public String activityTypeCode = "";
	public String userType = "";
	public String transId = "";
	public String from1 = "";
	public String from2 = "";
	public String to1 = "";
	public String to2 = "";
	public String amount = "";
	public String fee = "";
	public String total = "";
	public Date createDate = null;
	public Date sendDate = null;
	public String message = "";
	public String note = "";
	public String delivery = "";
	public String frequency = "";
	public String duration = "";
	public String recurring = "";
	public String cancelable = "";
	public String toDoIndicator = "";

	public ToDoActivity() {
	}

	/**
	 * Parses the toDo activity data from the SOAP response, which for some
	 * ToDo's is embedded in <activity> tag.
	 * 
	 * @param sb
	 *            A StringBuffer holding the SOAP response for the ToDo
	 */
	public ToDoActivity(StringBuffer sb) {
		// When an activity element is found, its content is copied into a new buffer, so parsing
		// works on that copy and never on the caller's sb. Without one, the whole buffer is
		// parsed, for to-dos whose activity fields sit at the top level.
		String actVal = Common.getTagInRange("activity", sb);

		StringBuffer actSB = (actVal != null) ? (new StringBuffer(actVal))
				: sb;
		parse(actSB);
	}

	@SuppressLint("SimpleDateFormat")
	public void parse(StringBuffer sb) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String val;
			val = Common.useTag("status", sb);
			if (val != null)
				this.status = val;
			val = Common.useTag("activityType", sb);
			if (val != null)
				this.activityType = val;
			val = Common.useTag("activityTypeCode", sb);
			if (val != null)
				this.activityTypeCode = val;
			val = Common.useTag("userType", sb);
			if (val != null)
				this.userType = val;
			val = Common.useTag("transId", sb);
			if (val != null)
				this.transId = val;
			val = Common.useTag("from1", sb);
			if (val != null)
				this.from1 = val;
			val = Common.useTag("from2", sb);
			if (val != null)
				this.from2 = val;
			val = Common.useTag("to1", sb);
			if (val != null)
				this.to1 = val;
			val = Common.useTag("to2", sb);
			if (val != null)
				this.to2 = val;
			val = Common.useTag("amount", sb);
			if (val != null)
				this.amount = val;
			val = Common.useTag("fee", sb);
			if (val != null)
				this.fee = val;
			val = Common.useTag("total", sb);
			if (val != null)
				this.total = val;
			val = Common.useTag("createDate", sb);
			this.createDate = (val != null) ? formatter.parse(val) : new Date();
			val = Common.useTag("sendDate", sb);
			this.sendDate = (val != null) ? formatter.parse(val) : new Date();
			val = Common.useTag("message", sb);
			if (val != null)
				this.message = val;
			val = Common.useTag("note", sb);
			if (val != null)
				this.note = val;
			val = Common.useTag("delivery", sb);
			if (val != null)
				this.delivery = val;
			val = Common.useTag("frequency", sb);
			if (val != null)
				this.frequency = val;
			val = Common.useTag("duration", sb);
			if (val != null)
				this.duration = val;
			val = Common.useTag("recurring", sb);
			if (val != null)
				this.recurring = val;
			val = Common.useTag("cancelable", sb);
			if (val != null)
				this.cancelable = val;
			val = Common.useTag("toDoIndicator", sb);
			if (val != null)
				this.toDoIndicator = val;
		} catch (Exception e) {
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}
}
