/*
 * Holds one activity read from an XML fragment. parse copies nested payments and then each named
 * tag into a field, leaving a String at "" when its tag is absent, and reads three dates as
 * yyyy-MM-dd. Type tests compare activityTypeCode with single-character codes, and the formatted
 * getters use those tests to pick a plain "$" amount or a parenthesised negative one. The
 * justCancelled flag is set only from outside through setJustCancelled.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.Common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class RecentActivity {
	/**
	 * Not touched by parse; only setJustCancelled changes it.
	 */
	public boolean justCancelled;

	/**
	 * Null when the tag is absent or its text does not parse as yyyy-MM-dd; the matching Str field
	 * keeps the raw text either way.
	 */
	public Date createDate = null;
	public Date dueDate = null;
	public Date sendDate = null;

	public String activityType = "";
	public String activityTypeCode = "";
	public String amount = "";
	public String amountPaid = "";
	public String amountUnpaid = "";
	public String cancelable = "";
	public String createDateStr = "";
	public String delivery = "";
	public String dueDateStr = "";
	public String duration = "";
	public String fee = "";
	public String frequency = "";
	public String from = "";
	public String from1 = "";
	public String from2 = "";
	public String isPaidInFull = "";
	public String message = "";
	public String note = "";
	public String recurring = "";
	public String sendDateStr = "";
	public String status = "";
	public String to1 = "";
	public String to2 = "";
	public String toDoIndicator = "";
	public String total = "";
	public String transId = "";
	public String userType = "";
	public String via = "";
	public String why = "";
	/**
	 * parse appends without clearing, so parsing twice into one object repeats the payments.
	 */
	public List<ActivityPayment> activityPayments = new LinkedList<ActivityPayment>();

	public ExtraMap extra = new ExtraMap();

	/* raw XML this activity was parsed from */
	public String XML;

	public RecentActivity() {
	}

	public RecentActivity(StringBuffer xml) {
		// The raw text is kept before parsing, so XML is set even when parse fails partway.
		XML = xml.toString();
		parse(xml);
	}

	public static String formatPositiveCurrency(String amount) {
		// Empty stays empty; otherwise a dollar sign is prefixed, e.g. "12.50" gives "$12.50".
		return ("".equals(amount)) ? amount : new StringBuilder().append('$').append(amount).toString();
	}

	public static String formatToken(String token) {
		String result = token;
		// Only exactly ten digits are reshaped, e.g. "1234567890" gives "(123)456-7890"; anything
		// else, including null, is returned unchanged.
		if (token != null && token.matches("\\d{10}")) {
			result = new StringBuilder().append('(').append(token.substring(0, 3)).append(')')
					.append(token.substring(3, 6)).append('-').append(token.substring(6, 10)).toString();
		}
		return result;
	}

	private static String formatDate(Date date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		// Null dates give "" rather than a formatted string.
		return (date == null) ? "" : sdf.format(date);
	}

	public static String formatNegativeCurrency(String value) {
		// Wraps the positive form in parentheses: "5.00" gives "($5.00)", and "" gives "()".
		return new StringBuilder().append('(').append(formatPositiveCurrency(value)).append(')').toString();
	}

	public boolean canCancel() {
		// Case-insensitive, so "y" counts; "" or any other text means not cancellable.
		return "Y".equalsIgnoreCase(this.cancelable);
	}

	public String getCreateDate(String format) {
		return formatDate(this.createDate, format);
	}

	public String getDueDate(String format) {
		return formatDate(this.dueDate, format);
	}

	public String getSendDate(String format) {
		return formatDate(this.sendDate, format);
	}

	public String getXML() {
		return "this needs to be coded up";
	}

	public boolean hasActivityPayments() {
		return !activityPayments.isEmpty();
	}

	public boolean isGiftCard() {
		return checkTypeCode("7");
	}

	public boolean isIncomingDeposit() {
		return checkTypeCode("5");
	}

	public boolean isInvoice() {
		return checkTypeCode("4");
	}

	public boolean isPaymentRequest() {
		return checkTypeCode("3");
	}

	public boolean isPaymentSent() {
		// Two type codes count as a sent payment.
		return checkTypeCode("1") || checkTypeCode("2");
	}

	public boolean isRequestForMoney() {
		return checkTypeCode("6");
	}

	/**
	 * All tags are read inside one try, so an exception stops the reads at that point and leaves
	 * later fields at their defaults; it is logged only.
	 */
	public void parse(StringBuffer sb) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

			// each activityPayment inside activityPayments becomes an
			// ActivityPayment object

			String val = Common.useTag("activityPayments", sb);
			if (val != null) {
				StringBuffer paymentsXML = new StringBuffer(val);
				// Repeats on the local paymentsXML buffer until useTag returns null, turning each
				// returned value into one ActivityPayment.
				while (true) {
					val = Common.useTag("activityPayment", paymentsXML);
					if (val == null)
						break;
					StringBuffer paymentXML = new StringBuffer(val);
					ActivityPayment newPayment = new ActivityPayment(paymentXML);
					this.activityPayments.add(newPayment);
				}
			}

			val = Common.useTag("createDate", sb);
			if (val != null) {
				this.createDateStr = val;
				// parse with a ParsePosition returns null instead of throwing on bad text, so a
				// bad date leaves createDate null but createDateStr set.
				this.createDate = formatter.parse(val, new ParsePosition(0));
			}

			val = Common.useTag("dueDate", sb);
			if (val != null) {
				this.dueDateStr = val;
				this.dueDate = formatter.parse(val, new ParsePosition(0));
			}

			val = Common.useTag("sendDate", sb);
			if (val != null) {
				this.sendDateStr = val;
				this.sendDate = formatter.parse(val, new ParsePosition(0));
			}

			val = Common.useTag("activityType", sb);
			if (val != null)
				this.activityType = val;

			val = Common.useTag("activityTypeCode", sb);
			if (val != null)
				this.activityTypeCode = val;

			val = Common.useTag("amount", sb);
			if (val != null)
				this.amount = val;

			val = Common.useTag("amountPaid", sb);
			if (val != null)
				this.amountPaid = val;

			val = Common.useTag("amountUnpaid", sb);
			if (val != null)
				this.amountUnpaid = val;

			val = Common.useTag("cancelable", sb);
			if (val != null)
				this.cancelable = val;

			val = Common.useTag("delivery", sb);
			if (val != null)
				this.delivery = val;

			val = Common.useTag("duration", sb);
			if (val != null)
				this.duration = val;

			val = Common.useTag("fee", sb);
			if (val != null)
				this.fee = val;

			val = Common.useTag("frequency", sb);
			if (val != null)
				this.frequency = val;

			val = Common.useTag("from1", sb);
			if (val != null)
				this.from1 = val;

			val = Common.useTag("from2", sb);
			if (val != null)
				this.from2 = val;

			val = Common.useTag("isPaidInFull", sb);
			if (val != null)
				this.isPaidInFull = val;

			val = Common.useTag("message", sb);
			if (val != null)
				this.message = val;

			val = Common.useTag("note", sb);
			if (val != null)
				this.note = val;

			val = Common.useTag("recurring", sb);
			if (val != null)
				this.recurring = val;

			val = Common.useTag("status", sb);
			if (val != null)
				this.status = val;

			val = Common.useTag("to1", sb);
			if (val != null)
				this.to1 = val;

			val = Common.useTag("to2", sb);
			if (val != null)
				this.to2 = val;

			val = Common.useTag("toDoIndicator", sb);
			if (val != null)
				this.toDoIndicator = val;

			val = Common.useTag("total", sb);
			if (val != null)
				this.total = val;

			val = Common.useTag("transId", sb);
			if (val != null)
				this.transId = val;

			val = Common.useTag("userType", sb);
			if (val != null)
				this.userType = val;

			val = Common.useTag("via", sb);
			if (val != null)
				this.via = val;

			val = Common.useTag("why", sb);
			if (val != null)
				this.why = val;

			// extra is read last, from the same buffer as the fields.
			this.extra.parse(sb);
		} catch (Exception e) {
			LogCat.Log(LogCat.e, this, ".parse", e);
		}
	}

	public boolean isOutgoing() {
		// True for the two request-type codes and both sent-payment codes.
		return isPaymentRequest() || this.isInvoice() || this.isPaymentSent();
	}

	public void setJustCancelled(boolean cancelled) {
		this.justCancelled = cancelled;
	}

	public boolean wasJustCancelled() {
		return this.justCancelled;
	}

	private boolean checkTypeCode(String code) {
		// Exact, case-sensitive comparison; an empty code matches no type.
		return code.equals(this.activityTypeCode);
	}

	public String getFormattedAmountUnpaid() {
		String result = formatPositiveCurrency(this.amountUnpaid);
		// amount unpaid is always shown as positive
		return result;
	}

	/**
	 * Sent payments give a negative amount, e.g. "20.00" gives "($20.00)"; a request type with
	 * amount "" or "0.00" returns openRequestAmount exactly as passed, with no "$" added;
	 * everything else gets the positive form.
	 */
	public String getFormattedAmount(String openRequestAmount) {
		String result;
		if (isPaymentSent()) {
			result = formatNegativeCurrency(this.amount);
		} else if ((isRequestForMoney() || isPaymentRequest())
				&& ("".equals(this.amount) || "0.00".equals(this.amount))) {
			result = openRequestAmount;
		} else {
			result = formatPositiveCurrency(this.amount);
		}
		return result;
	}

	public String getFormattedTotal() {
		String result;
		if (this.isPaymentSent()) {
			result = formatNegativeCurrency(this.total);
		} else {
			result = formatPositiveCurrency(this.total);
		}
		return result;
	}

	public String getFormattedAmountPaid() {
		String result = amountPaid;
		// An empty amountPaid becomes "0.00" before formatting, so an invoice without the tag
		// shows "($0.00)" rather than "()".
		if ("".equals(this.amountPaid)) {
			result = "0.00";
		}

		if (this.isInvoice() || this.isPaymentRequest()) {
			result = formatNegativeCurrency(result);
		} else {
			result = formatPositiveCurrency(result);
		}
		return result;
	}

	public String getFormattedFee() {
		// Always shown as negative; an empty fee gives "()".
		return formatNegativeCurrency(this.fee);
	}

	public boolean hasTodo() {
		// True for anything except exactly "N", including the default "", so an activity without
		// the tag counts as having a to-do.
		return !"N".equals(this.toDoIndicator);
	}
}
