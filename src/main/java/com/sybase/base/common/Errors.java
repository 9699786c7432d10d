/*
 * Turns numeric error codes into user-facing text and shows it in a styled alert dialog on the
 * current screen. A static table pairs integer-resource IDs with string-resource IDs. On the first
 * lookup, getErrorString resolves both through the activity's Resources into a code-to-text cache,
 * and getErrorType and isGoToExit likewise build code sets from array resources once. display ties
 * these together: it takes the activity stored in Session, chooses mapped or fallback text,
 * applies parameters and the contact-phone placeholder, and picks the dialog style and whether
 * dismissal exits to home. It then hands a DisplayMessage to the UI thread. The three caches are
 * static, shared by all callers and built at most once each.
 */
package com.sybase.base.common;

import android.app.Activity;
import android.content.res.Resources;

import com.sybase.base.R;
import com.sybase.base.beans.Session;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps error codes for all ValueErrors and WebServiceErrors to a UI string
 * and displays the resulting error messages.
 *
 */
public class Errors {

    /**
     * Placeholder that display replaces in every message it shows, after parameter formatting,
     * with the contactUs_phone1 string resource. Message resources can therefore embed the phone
     * number without callers passing it.
     */
    public static String ERR_PARAM_CONTACT_PHONE_NUMBER = "{contact_phone}";
    /**
     * Keys and values here are both resource IDs, not error codes or text. The real code for each
     * key is the value of its integer resource, read later in getErrorString. Several codes may
     * share one message string, as the not-enrolled and BillPay support entries do.
     */
    private static HashMap<Integer, Integer> errStringMapping = new HashMap<Integer, Integer>();
    static {			// Value Errors

        errStringMapping.put(R.integer.ERR_V_INVALID_USER_ID,         R.string.userIDInvalidMsg);
        errStringMapping.put(R.integer.ERR_V_USER_ID_REQUIRED,        R.string.userIDRequiredMsg);
        errStringMapping.put(R.integer.ERR_V_INVALID_PW_CHARS,        R.string.passwordInvalidMsg);

        errStringMapping.put(R.integer.ERR_V_PW_REQUIRED,             R.string.passwordRequiredMsg);
        errStringMapping.put(R.integer.ERR_V_MFA_REQUIRED,            R.string.answerRequiredMsg);
        errStringMapping.put(R.integer.ERR_V_INVALID_MFA_CHARS,       R.string.MFAInvalidMsg);

        errStringMapping.put(R.integer.ERR_V_REQUIRED_FIELD_MISSING,  R.string.requiredFieldErrMsg);
        errStringMapping.put(R.integer.ERR_V_UNIQUE_CARD_ERROR,       R.string.uniqueAcctNumErrMsg);
        errStringMapping.put(R.integer.ERR_V_UNIQUE_USERID_ERROR,     R.string.uniqueUserIDErrMsg);
        errStringMapping.put(R.integer.ERR_V_USER_REGISTRATION_FAILED, R.string.registrationFailedErrMsg);
        errStringMapping.put(R.integer.ERR_V_NO_TRANSACTIONS_IN_RANGE, R.string.noTransactionsInfoMsg);
        errStringMapping.put(R.integer.ERR_V_FIELD_MISMATCH,          R.string.fieldMismatchErrMsg);
        errStringMapping.put(R.integer.ERR_V_BILLPAY_MISSING_FIELDS,  R.string.billpaySelectErrMsg);
        errStringMapping.put(R.integer.ERR_V_TRANSFER_MISSING_FIELDS, R.string.transferSelectErrMsg);
        errStringMapping.put(R.integer.ERR_V_INVALID_AMOUNT,			R.string.verify_amount);

        errStringMapping.put(R.integer.ERR_V_PAYPEOPLE_MISSING_FIELDS, R.string.payPeopleMissingFieldsErrMsg);

        errStringMapping.put(R.integer.ERR_V_SESSION_TIMEOUT,         R.string.sessionTimeout_Message);
        errStringMapping.put(R.integer.ERR_V_LOGIN_TIMEOUT,           R.string.loginTimeout_Message);
        errStringMapping.put(R.integer.ERR_V_AIRPLANE_MODE,			R.string.airplaneMode_Message);

        errStringMapping.put(R.integer.ERR_V_NETWORK_UNAVAILABLE,     R.string.networkUnavailable_Message);
        errStringMapping.put(R.integer.ERR_V_NETWORK_RECONNECTING,    R.string.networkReconnecting_Message);

        // Web Services Errors
        errStringMapping.put(R.integer.ERR_WS_EXPIRED_AUTHENTICATION,     R.string.expiredAuthenticationMsg);
        errStringMapping.put(R.integer.ERR_WS_NOT_ENROLLED,               R.string.notEnrolledMsg);
        errStringMapping.put(R.integer.ERR_WS_NOT_ENROLLED_1004,      	R.string.notEnrolledMsg);
        errStringMapping.put(R.integer.ERR_WS_NOT_ENROLLED_1005,      	R.string.notEnrolledMsg);

        errStringMapping.put(R.integer.ERR_WS_LOGIN_FAILED,				R.string.passwordInvalidMsg);
        errStringMapping.put(R.integer.ERR_WS_TANDC_NOT_ACCEPTED,         R.string.termsAndConditionsUnacceptedMsg);
        errStringMapping.put(R.integer.ERR_WS_TANDC_NOT_ACCEPTED_1006,    R.string.termsAndConditionsUnacceptedMsg);
        errStringMapping.put(R.integer.ERR_WS_USERNAME_IS_INVALID,        R.string.userIDInvalidMsg);
        errStringMapping.put(R.integer.ERR_WS_MFA_MAX_ATTEMPTS,           R.string.MFAMaxAttemptsMsg);
        errStringMapping.put(R.integer.ERR_WS_ACCT_LOCKED,                R.string.passwordInvalidAcctLockedMsg);
        errStringMapping.put(R.integer.ERR_WS_WRONG_ACCOUNT,				R.string.wrongAccountMsg);

        errStringMapping.put(R.integer.ERR_WS_MUST_CHANGE_PASSWORD,       R.string.mustChangePasswordMsg);
        errStringMapping.put(R.integer.ERR_WS_RSA_TIMEOUT,                R.string.rsaTimeout);
        errStringMapping.put(R.integer.ERR_WS_INVALID_USERNAME_PASSWORD,	R.string.invalidUsernamePWMsg);
        errStringMapping.put(R.integer.ERR_WS_SESSION_EXPIRED,            R.string.sessionExpiredMsg);

        errStringMapping.put(R.integer.ERR_WS_REPEAT_QUESTION,            R.string.repeatQuestion_Message);

        errStringMapping.put(R.integer.ERR_WS_CALL_CUSTOMER_SERVICE,      R.string.callCustomerService_Message);
        errStringMapping.put(R.integer.ERR_WS_DEF_UNAVAILABLE_ERROR,      R.string.mobileUnavailable_Message);
        errStringMapping.put(R.integer.ERR_WS_DEF_UNAVAILABLE_ERROR_907,  R.string.mobileUnavailable_Message);
        errStringMapping.put(R.integer.ERR_WS_DEF_UNAVAILABLE_ERROR_130031,  R.string.mobileUnavailable_Message);
        errStringMapping.put(R.integer.ERR_WS_DEF_LOGIN_ERROR,            R.string.loginUnavailable_Message);
        errStringMapping.put(R.integer.ERR_WS_DEF_GET_TRANSACTIONS_ERROR, R.string.accountGetTransactionError_Message);
        errStringMapping.put(R.integer.ERR_WS_DEF_GET_PAYEES_ERROR,       R.string.payeeGetListFailedErrMsg);
        errStringMapping.put(R.integer.ERR_WS_DEF_GET_MESSAGES_ERROR,     R.string.messageGetListFailedErrMsg);
        errStringMapping.put(R.integer.ERR_WS_DEF_DELETE_MESSAGE_ERROR,   R.string.messageDeleteFailedErrMsg);
        errStringMapping.put(R.integer.ERR_WS_DEF_TRANSFER_ERROR,  	    R.string.transferError_Message);
        errStringMapping.put(R.integer.ERR_WS_DEF_PAYBILL_ERROR,  	    R.string.payBillError_Message);
        errStringMapping.put(R.integer.ERR_WS_DEF_PAYPEOPLE_ERROR,  	    R.string.paypeopleDefaultError_Message);
        errStringMapping.put(R.integer.ERR_WS_PAYPEOPLE_ERROR,  			R.string.paypeopleError_Message);

        errStringMapping.put(R.integer.ERR_WS_DEF_GET_CHECK_IMAGE_ERROR, 	R.string.checkImageNotAvailable_Message);

        errStringMapping.put(R.integer.ERR_WS_IO_RESPONSE_TIMEOUT_ERROR,  R.string.serverIOResponseTimeoutErrMsg);
        errStringMapping.put(R.integer.ERR_WS_IO_CEPAY_RESPONSE_TIMEOUT_ERROR,  R.string.serverIOCEPayResponseTimeoutErrMsg);
        errStringMapping.put(R.integer.ERR_WS_IO_COMMUNICATION_ERROR,  	R.string.serverIOCommunicationErrMsg);
        // BillPay errors:
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_000,            R.string.BPNotAvailable);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_100,            R.string.BPMissingFieldsMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_101,            R.string.BPInvalidFieldsMsg);

            errStringMapping.put(R.integer.ERR_WS_BILLPAY_104,            R.string.BPSorryContactSupportMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_105,            R.string.BPSorryContactSupportMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_300,            R.string.BPSorryContactSupportMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_301,            R.string.BPSorryContactSupportMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_600,            R.string.BPSorryContactSupportMsg);

            errStringMapping.put(R.integer.ERR_WS_BILLPAY_1000,           R.string.notEnrolledMsg);


            errStringMapping.put(R.integer.ERR_WS_BILLPAY_1301,           R.string.BPPmtDateTooEarlyMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_1302,           R.string.BPPmtDuplicateMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_1303,           R.string.BPPmtAmtInvalidMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_1304,           R.string.BPPmtAmtMaxMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_1305,           R.string.BPPmtDateInvalidMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_1310,           R.string.BPPmtPossibleDuplicateMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_1314,           R.string.BPPmtDateTooLateMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_1315,           R.string.BPDailyLimitMsg);
            errStringMapping.put(R.integer.ERR_WS_BILLPAY_1318,           R.string.BPPmtDateNotAvailableMsg);

        // Transfer errors
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_908,            R.string.TfrTransferUnknownStatusMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_1012,            R.string.TfrAmountExceedsBalanceMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_1013,            R.string.TfrInvalidExtToTTOCMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_1015,              R.string.TfrTransferUnsuccessfulMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_1018,              R.string.TfrMaximumTransferAmtMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_1030,              R.string.TfrTransferFailedMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_16002,              R.string.TfrTransferFailedMsg);

            errStringMapping.put(R.integer.ERR_WS_TRANSFER_CE_ERROR, R.string.TfrCEErrorMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90199, R.string.TfrPaymentNotAllowedMsg);
            
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90400,  R.string.TfrUnableToMakePaymentMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90401,  R.string.TfrUnableToMakePaymentMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90403,  R.string.TfrLessThanMinPaymentMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90404,  R.string.TfrGreaterThanMaxPaymentMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90405,  R.string.TfrOverBalancePaymentMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90407,  R.string.TfrInvalidDateMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90408,  R.string.TfrInvalidDateMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90409,  R.string.TfrPaymentNotAllowedMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90410,  R.string.TfrPaymentNotAllowedMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90411,  R.string.TfrPaymentNotAllowedMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90412,  R.string.TfrPaymentNotAllowedMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90413,  R.string.TfrPaymentNotAllowedMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90420,  R.string.TfrInvalidAcctNumberMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90421,  R.string.TfrClientNotFoundMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90422,  R.string.TfrNotAllowedMatchingPaymentMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90423,  R.string.TfrPaymentNotFoundMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90424,  R.string.TfrParametersMissingMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90425,  R.string.TfrLastPaymentIdentifierMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90426,  R.string.TfrNoPaymentsFoundMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90427,  R.string.TfrUnableToCancelMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90428,  R.string.TfrUnableToModifyMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90429,  R.string.TfrInvalidDateMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90430,  R.string.TfrPaymentErrorMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90431,                R.string.TfrInvalidPaymentAmountMsg);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_90432,                R.string.TfrBeyondMaxDateMsg);
                    
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_888888, R.string.TfrMaximumTransferAmtDayMonthMsg);

			errStringMapping.put(R.integer.ERR_WS_TRANSFER_999949, R.string.TfrExceedsMaxScheduleDateMsg);

            errStringMapping.put(R.integer.ERR_WS_TRANSFER_1001003, R.string.TfrUnableToRetrieveAccounts1);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_1001004, R.string.TfrUnableToProcessTransferAtThisTime1);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_1001006, R.string.TfrUnableToProcessTransferAtThisTime2);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_1001007, R.string.TfrNoDeliverySpeedIsAvailableForTheSelectedAccounts);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_1001008, R.string.TfrUnableToProcessTransferAtThisTime3);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_1001009, R.string.TfrError1);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010010, R.string.TfrRequestExceedsTransferLimit);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010011, R.string.TfrError2);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010012, R.string.TfrError3);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010013, R.string.TfrError4);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010014, R.string.TfrError5);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010015, R.string.TfrUnableToProcessTransferAtThisTime4);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010016, R.string.TfrUnableToProcessTransferAtThisTime5);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010017, R.string.TfrUnableToViewAccounts);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010018, R.string.TfrUnableToViewCurrentBalance);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010019, R.string.TfrUnableToViewTransactionHistory1);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010020, R.string.TfrUnableToViewTransactionHistory2);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_10010021, R.string.TfrError6);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_100100201, R.string.TfrUnableToProcessTransferAtThisTime6);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_100100205, R.string.TfrUnableToCancelError);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_100100206, R.string.TfrUnableToRetrieveAccounts2);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_100100207, R.string.TfrError7);
            errStringMapping.put(R.integer.ERR_WS_TRANSFER_100100208, R.string.TfrUnableToEditTransfer);


        // Step Up
        errStringMapping.put(R.integer.ERR_STEPUP_MESSAGE_FAILED,         R.string.StepUpMessageFailedMsg);
        errStringMapping.put(R.integer.ERR_STEPUP_QUESTIONS_FAILED,       R.string.StepUpQuestionsFailed);
    }

	/**
	 * Severity levels returned by getErrorType and turned into dialog styles by DisplayMessage.
	 * ERRTYPE_ERROR is the fallback for any code not listed in the warning or info arrays.
	 */
	private static final int ERRTYPE_ERROR = 1;
	private static final int ERRTYPE_WARNING = 2;
	private static final int ERRTYPE_INFO = 3;

    /**
     * Lazily built caches keyed by resolved error code, each filled from Resources on the first
     * call of its synchronized getter. Once created they are never rebuilt or cleared. A first
     * call made with a null activity therefore leaves that cache empty for the life of the
     * process.
     */
    private static HashMap<Integer, Integer> errTypeMap = null;
    private static HashMap<Integer, String> errStrings = null;
    private static HashMap<Integer, Integer> errGoToExit = null;

	/**
	 * The shared instance has no state of its own; every lookup and display path is static, so
	 * getInstance only offers an object handle to callers that want one.
	 */
	protected static Errors _myInstance = new Errors();

	/**
	 * Singleton method for Errors, returns a static copy
	 */
	public static Errors getInstance() {
		return _myInstance;
	}

	/** 
	 * This method determines if the mapping between the error code and the error
	 * message is known to the system.
	 * @param errCode
	 * @return true if the error code is known to the system
	 */
	public static boolean isKnownErrorCode(int errCode) {
	    // The activity from Session is used only if the string cache has not been built yet. After
	    // that, the answer depends solely on whether the resolved code has an entry in errStrings.
	    boolean returnValue = false;
	    Activity activity = (Activity)Session.getVal("currentActivity");
	    if (getErrorString(errCode, activity) != null) {
	        returnValue = true;
	    }
	    return (returnValue);
	}
	
	/**
	 * Shorthand for a message with no format arguments and no dismissal callback.
	 */
	public static void display(int errCode) {
	    display(errCode, null);
	}
	
    /**
     * Formats the message with params but attaches no callback, unless the code is listed as
     * go-to-exit.
     */
    public static void display(int errCode, Object[] params) {
        display(errCode, params, null, null, null);
    }

	/**
	 * Display an appropriate error message in a dialog given the supplied errCode.
	 * @param errCode
	 * @param params array of objects to be formatted in the string, or null
	 * @param callback
	 * @param callbackObject
	 * @param callbackParams
	 */
    public static void display(int errCode, Object[] params, Method callback, Object callbackObject, Object[] callbackParams) {
        // A hosted activity defers to its parent, so the dialog attaches to the outer window.
        // Nothing is shown if no activity is registered in Session or the chosen one is finishing,
        // because a dialog cannot be shown on a closing window.
        Activity activity = (Activity)Session.getVal("currentActivity");
        Activity parent = activity != null ? activity.getParent() : null;
        if (parent != null) {
            activity = parent;
        }
        if (activity != null && ! activity.isFinishing()) {
            String errMsg;
            // Known codes use their mapped text. Any other code gets the generic template filled
            // with the code and the last web-service error details, so errMsg is non-null in
            // practice unless the resource lookup itself yields null.
            if (isKnownErrorCode(errCode))
                errMsg = getErrorString(errCode, activity);
            else
                errMsg = getDefaultErrorMessage(errCode, activity);
                
            if (errMsg != null) {

    			// When params is given it must hold at least one element, and params[0] must be a
    			// String, because it is cast and read before any other use.
    			if (params != null) {
    				// For error 130033 the first parameter carries the underlying error code
    				if (errCode == 130033 && ((String) params[0]).length() == 0) {
    					// An empty first parameter for this code means no underlying code was
    					// supplied, so the generic fallback built from Session's web-service
    					// details is shown instead.
    					errMsg = getDefaultErrorMessage(errCode, activity);
    				}
    				else {
    					// The parsed value only matters for code 130033. For every other code,
    					// params flows straight into MessageFormat below.
    					Integer actualErrCode = Util.parseInt ((String) params[0]);
    					// For 130033 the message for the underlying code replaces the original one
    					// and is not run through MessageFormat, so the remaining params are
    					// ignored. For example, a first parameter of "1004" shows whatever text
    					// code 1004 maps to, or the fallback if 1004 is unmapped.
    					if ((errCode == 130033) && (actualErrCode != null)) {
    						if (isKnownErrorCode(actualErrCode))
    							errMsg = getErrorString(actualErrCode, activity);
    						else
    							errMsg = getDefaultErrorMessage(actualErrCode, activity);
    					}
    					else {
    						// Standard MessageFormat substitution: {0} takes params[0], {1} takes
    						// params[1], and so on. Single quotes in the resource text act as
    						// quoting characters and are not printed as-is.
    						errMsg = MessageFormat.format(errMsg, params);
    					}
    				}
    			}
                // The replacement runs after formatting, so a phone placeholder is also filled in
                // text that came from the underlying-code or fallback branches.
                errMsg = errMsg.replace(ERR_PARAM_CONTACT_PHONE_NUMBER, activity.getResources().getString(R.string.contactUs_phone1));
                
    			// The severity comes from the code the caller passed, even when the 130033 branch
    			// substituted another code's message.
    			int nErrType = getErrorType(errCode, activity);
    			
    			// Codes listed in the error_to_exit array override any callback the caller
    			// supplied. Dismissing the dialog then invokes exitToHome(Activity) on the
    			// BaseCommon instance, passing the activity that shows the dialog.
    			if (isGoToExit(errCode, activity)) {
    			    try {
    			        // The method is looked up by reflection on BaseCommon's runtime class. If
    			        // the lookup throws, the exception is only logged and the dialog is still
    			        // shown.
    			        callback = BaseCommon.getInstance().getClass().getMethod("exitToHome", new Class[] { Activity.class });
                    } catch (Exception e) {
                        LogCat.Log(LogCat.e, null, "Errors.display", e);
                    }
                    callbackObject = BaseCommon.getInstance();
                    callbackParams = new Object[]{activity};
                }

    			// All data the dialog needs is captured here, so the Runnable does not read the
    			// static caches or Session later.
    			DisplayMessage msg = new DisplayMessage(errMsg, activity, nErrType, callback, callbackObject, callbackParams);
    			// runOnUiThread executes immediately when already on the UI thread and otherwise
    			// posts to it, so display can be called from any thread.
    			activity.runOnUiThread(msg);
            }
        }
    }

    /**
     * Builds the detail text from the last web-service error stored in Session. For example, code
     * 500 with message "Timeout" gives "500: Timeout". A null or zero code gives just "Timeout",
     * and an empty message gives just "500".
     */
    private static String getDefaultErrorMessage(int errCode, Activity activity) {
        Integer nErr = (Integer)Session.getVal("WebServicesErrorCode");
        String errMess = (String)Session.getVal("WebServicesErrorMessage");

        StringBuffer sMess = new StringBuffer();
        sMess.append((nErr == null || nErr.intValue() == 0) ? "" : nErr);
        sMess.append(nErr == null || nErr.intValue() == 0 || errMess == null || errMess.length() <= 0 ? "" : ": ");
        sMess.append(((errMess == null || errMess.length() <= 0) ? "" : errMess));

        // The code is passed as a String because MessageFormat would print an Integer with locale
        // grouping, for example 12345 as "12,345". Argument 0 receives the code and argument 1 the
        // detail text.
        Object[] params = {String.valueOf(errCode), sMess.toString()};
        return MessageFormat.format(activity.getResources().getString(R.string.defaultErrMsg), params);
    }
    
	/**
	 * Retrieves the error string correlating to the given error code
	 * @param errCode
     * @param activity
	 * @return A valid String from the resources file, or null if the errCode is not mapped
	 */
	public static synchronized String getErrorString(int errCode, Activity activity) {
	    // The cache is filled in one pass on the first call, and synchronized keeps concurrent
	    // first calls from building it twice.
	    if (errStrings == null) {
	        errStrings = new HashMap<Integer, String>();
	        
	        if (activity != null) {
        	    Resources res = activity.getResources();
        	    Iterator<Integer> iter = errStringMapping.keySet().iterator();
        	    while(iter.hasNext()) {
        	        // Each key is an R.integer ID. getInteger reads the actual error code stored
        	        // in that resource, and getString reads the text for the paired string ID. If
        	        // two integer resources hold the same code, whichever is iterated last wins,
        	        // and HashMap iteration order is unspecified.
        	        int key = (int) iter.next();
        	        Integer code = (Integer)res.getInteger(key);
        	        String s = res.getString(errStringMapping.get((Integer)key));
        	        errStrings.put(code, s);
    			}
	        }
	    }
	    
	    // Returns null for a code with no mapping. isKnownErrorCode relies on that null to decide
	    // between mapped text and the fallback.
	    return errStrings.get(errCode) != null ? errStrings.get(errCode) : null;
	}

    public static synchronized int getErrorType(int errCode, Activity activity) {
			
		// Warning codes are loaded before info codes, so a code present in both arrays ends up as
		// ERRTYPE_INFO. Codes in neither array fall through to ERRTYPE_ERROR on the return line.
		if (errTypeMap == null) {
			errTypeMap = new HashMap<Integer, Integer>();
			
			if (activity != null) {
        		int[] array;
        		array = activity.getResources().getIntArray(R.array.warning_codes);
        		for (int i:array) {
        			errTypeMap.put(i, Errors.ERRTYPE_WARNING);
        		}
        		array = activity.getResources().getIntArray(R.array.info_codes);
        		for (int i:array) {
        			errTypeMap.put(i, Errors.ERRTYPE_INFO);
        		}
	        }
		}
		
		return (errTypeMap.get(errCode) != null ? errTypeMap.get(errCode) : Errors.ERRTYPE_ERROR);
	}

    public static synchronized boolean isGoToExit(int errCode, Activity activity) {
        
        // Only presence in the map matters; each code is stored as its own value and the value is
        // never read.
        if (errGoToExit == null) {
            errGoToExit = new HashMap<Integer, Integer>();
            if (activity != null) {
                int[] array = activity.getResources().getIntArray(R.array.error_to_exit);
                for (int i:array) {
                    errGoToExit.put(i, Integer.valueOf(i));
                }
            }
        }
        
        return (errGoToExit.get(errCode) != null);
    }
    
	/**
	 * Runnable class to display an error in a dialog
	 */
	private static class DisplayMessage implements Runnable {

		private String mess = null;
		private Activity activity = null;
		/**
		 * Holds one of the ERRTYPE constants. Zero and any other value outside them fall to the
		 * default branch in run.
		 */
		private int type = 0;
		private Method callback = null;
		private Object callbackObject = null;
		private Object[] callbackParams = null;
		
		DisplayMessage(String mess, Activity activity, int type, Method callback, Object callbackObject, Object[] callbackParams) {
			this.mess = mess;
			this.activity = activity;
			this.type = type;
			this.callback = callback;
			this.callbackObject = callbackObject;
			this.callbackParams = callbackParams;
		}
		
		@Override
		public void run() {
            int nStyle;
			// ERRTYPE_INFO and any unrecognised type both get the info style.
			switch (type) {
			case ERRTYPE_ERROR:
	            nStyle = Dialog_CustomAlert.DLGSTYLE_ERROR;
			    break;
			case ERRTYPE_WARNING:
	            nStyle = Dialog_CustomAlert.DLGSTYLE_WARNING;
			    break;
			case ERRTYPE_INFO:
			default:
	            nStyle = Dialog_CustomAlert.DLGSTYLE_INFO;
			    break;
			}
			Dialog_CustomAlert dlg = new Dialog_CustomAlert(activity, nStyle);
			// The callback is registered before show, so it is in place before the dialog becomes
			// visible. Null callback values are passed through unchanged when the caller gave none
			// and the code is not go-to-exit.
			dlg.setCallback(callbackObject, callback, callbackParams);
			dlg.setMessage(mess);
			dlg.show();
	    }
	}

}
