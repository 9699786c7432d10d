package com.sybase.base.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.sybase.base.R;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.AppUpdateState;
import com.sybase.base.beans.BillPay;
import com.sybase.base.beans.BranchLocation;
import com.sybase.base.beans.CE_PPRiskVerification;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.CE_TransferVerification;
import com.sybase.base.beans.CheckImage;
import com.sybase.base.beans.CommonResponse;
import com.sybase.base.beans.ContinueSecurityQuestionsResponse;
import com.sybase.base.beans.DeliverySpeed;
import com.sybase.base.beans.FastBalance;
import com.sybase.base.beans.GetSecurityQuestionsResponse;
import com.sybase.base.beans.Mail;
import com.sybase.base.beans.MobileDeposit;
import com.sybase.base.beans.MobileDeposit_Transaction;
import com.sybase.base.beans.PayPeople_Contact;
import com.sybase.base.beans.PayPeople_Contacts;
import com.sybase.base.beans.PayPeople_SendMoney;
import com.sybase.base.beans.Payee;
import com.sybase.base.beans.RecentActivities;
import com.sybase.base.beans.RecentActivity;
import com.sybase.base.beans.RequestVerificationCodeResponse;
import com.sybase.base.beans.SecurityQuestion;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.SpeedData;
import com.sybase.base.beans.ToDo;
import com.sybase.base.beans.Transaction;
import com.sybase.base.beans.Transfer;
import com.sybase.base.beans.UserBean;
import com.sybase.base.beans.ValidateAnswersResponse;
import com.sybase.base.beans.ValidateUserResponse;
import com.sybase.base.beans.ValidateVerificationCodeResponse;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.App;
import com.sybase.base.common.Errors;
import com.sybase.base.common.LogCat;
import com.sybase.base.fragments.Messages_Fragment;
import com.sybase.base.widgets.FastBalance_AppWidget_Updater;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Client of the bank server. Every operation POSTs its request to serverConnection + operation
 * name on its own AndHttpReq thread, parses the reply with the beans' parsers and calls the
 * caller's method for that operation by name, on that thread.
 */
public class MBWebServices {

	public static Account[] accounts;
	public static Account account;
	public static Transaction[] transactions;
	public static Transaction[] pending_transactions;
	public static ToDo[] todos;

	static final String NS = "http://services.mbanking.sybase.com/schema";
	/** Flags: the client dismisses the caller's please-wait / shows the error of a failed call. */
	static final int WAIT = 1, ERR = 2;

	private static final MBWebServices instance = new MBWebServices();
	private static volatile String jsessionId;

	/** The latest request, which callers interrupt to cancel it. */
	public AndHttpReq req;

	public static MBWebServices getInstance() {
		return instance;
	}

	// ************************ SIGN-IN, SESSION, STEP-UP ******************************

	public void validateUser(String requestor, long requestTime, final UserBean user, Object cb) {
		post("validateUser", user.getXML(requestor, requestTime), new Op(cb, ERR) {
			void reply() {
				ValidateUserResponse r = body.length() > 0 ? domParse(new ValidateUserResponse()) : null;
				parseUser(user);
				if (user.extra.get("Cookie_JSESSIONID") == null && jsessionId != null) user.extra.put("Cookie_JSESSIONID", jsessionId);
				if (ok() && (r == null || r.errorCode != 0))
					setCode(r != null && r.errorCode > 0 ? r.errorCode : code(R.integer.ERR_WS_DEF_LOGIN_ERROR));
				call("validateUserDidFinish", r, user);
			}
		});
	}

	public void getMultifactor(String requestor, long requestTime, final UserBean user, Object cb) {
		post("getMultifactor", user.getXML(requestor, requestTime), new Op(cb, ERR) {
			void reply() {
				parseUser(user);
				call("getMultifactorDidFinish", req, resp, user);
			}
		});
	}

	public void login(final UserBean user, Object cb) {
		post("login", user.getXML(), new Op(cb, 0) {
			void reply() {
				parseUser(user);
				// loginDidFinish shows every failure but a locked account, which leaves for home through Errors.
				showErr = code == code(R.integer.ERR_WS_ACCT_LOCKED);
				call("loginDidFinish", req, resp, user);
			}
		});
	}

	public void getTransferSessionID(UserBean user) {
		post("getTransferSessionID", user.getXML(), new Op(null, 0) {
			void reply() {
				String id = tag("sessionId");
				if (ok() && id != null) Session.setVal("transfer_session_id", id);
			}
		});
	}

	public void getDefaultBankHolidays() {
		post("getDefaultBankHolidays", sessionUser(), new Op(null, 0) {
			void reply() {
				ArrayList<Calendar> days = new ArrayList<Calendar>();
				for (StringBuffer d : cut(body, "ns1:holiday")) {
					try {
						long l = Long.parseLong(d.toString().trim());
						days.add(new GregorianCalendar((int) (l / 10000), (int) (l / 100 % 100) - 1, (int) (l % 100)));
					} catch (NumberFormatException e) {
						LogCat.Log(LogCat.e, this, ".getDefaultBankHolidays", e);
					}
				}
				if (ok()) Session.setVal("default_bank_holidays", days.toArray(new Calendar[days.size()]));
			}
		});
	}

	public void ping() {
		post("ping", sessionUser(), new Op(null, 0) {
			void reply() {
			}
		});
	}

	/** The update state for this app version, a JSON body read by AppUpdateState. */
	public void getAppUpdateState(String appVersion, Object cb) {
		post("getAppUpdateState", el("appVersion", appVersion), new Op(cb, 0) {
			void reply() {
				AppUpdateState state = new AppUpdateState();
				if (ok()) state.setAppUpdateState(body.toString());
				call("getAppUpdateStateDidFinish", state);
			}
		});
	}

	public void requestVerificationCode(String requestor, long requestTime, UserBean user, String contactPoint, String channel, Object cb) {
		post("requestVerificationCode", user.getXML(requestor, requestTime) + el("contactPoint", contactPoint) + el("channel", channel),
				new Op(cb, 0) {
			void reply() {
				call("requestVerificationCodeDidFinish", domParse(new RequestVerificationCodeResponse()));
			}
		});
	}

	public void validateVerificationCode(String requestor, long requestTime, UserBean user, String code, String stepUpSessionId, Object cb) {
		post("validateVerificationCode", user.getXML(requestor, requestTime) + el("code", code) + el("stepUpSessionId", stepUpSessionId),
				new Op(cb, 0) {
			void reply() {
				call("validateVerificationCodeDidFinish", domParse(new ValidateVerificationCodeResponse()));
			}
		});
	}

	public void getSecurityQuestions(String requestor, long requestTime, UserBean user, Object cb) {
		post("getSecurityQuestions", user.getXML(requestor, requestTime), new Op(cb, 0) {
			void reply() {
				call("getSecurityQuestionsDidFinish", domParse(new GetSecurityQuestionsResponse()));
			}
		});
	}

	public void continueSecurityQuestions(String requestor, long requestTime, UserBean user, String transactionId, String questionSetId,
			ArrayList<SecurityQuestion> questions, Object cb) {
		post("continueSecurityQuestions", user.getXML(requestor, requestTime) + answersXML(transactionId, questionSetId, questions),
				new Op(cb, 0) {
			void reply() {
				call("continueSecurityQuestionsDidFinish", domParse(new ContinueSecurityQuestionsResponse()));
			}
		});
	}

	public void validateAnswers(String requestor, long requestTime, UserBean user, String transactionId, String questionSetId,
			ArrayList<SecurityQuestion> questions, Object cb) {
		post("validateAnswers", user.getXML(requestor, requestTime) + answersXML(transactionId, questionSetId, questions),
				new Op(cb, 0) {
			void reply() {
				call("validateAnswersDidFinish", domParse(new ValidateAnswersResponse()));
			}
		});
	}

	public void cashEdgeSSORequest(UserBean user, Object cb) {
		post("cashEdgeSSORequest", user.getPayPeopleSSOXML(), new Op(cb, 0) {
			void reply() {
				CE_SSO ce = null;
				if (replied()) {
					Account[] accts = list("ns0:account", Account.class);
					SpeedData[] speeds = list("ns0:speedData", SpeedData.class);
					ce = new CE_SSO(body);
					ce.SSOAccounts.addAll(Arrays.asList(accts));
					ce.SSOSpeedData.addAll(Arrays.asList(speeds));
				}
				call("cashEdgeSSORequestDidFinish", req, resp, ce);
			}
		});
	}

	public void cashEdgeSSOLogout(UserBean user, Object cb) {
		CE_SSO ce = (CE_SSO) Session.getVal("paypeople_ce_sso");
		post("cashEdgeSSOLogout", ce != null ? pp(ce, user) : user.getPayPeopleSSOXML(), new Op(cb, 0) {
			void reply() {
				call("cashEdgeSSOLogoutDidFinish", req, resp, replied() ? new CE_SSO(body) : null);
			}
		});
	}

	// ************************ ACCOUNTS ******************************

	public void getAccounts(UserBean user, Object cb, final boolean billPay) {
		post("getAccounts", user.getXML() + el("billPay", billPay), new Op(cb, ERR) {
			void reply() {
				Account[] a = ok() ? list("ns0:account", Account.class) : null;
				for (int i = 0; billPay && a != null && i < a.length; i++) {
					if ("true".equalsIgnoreCase(a[i].extra.get("preferred"))) {
						Account p = a[i];
						System.arraycopy(a, 0, a, 1, i);
						a[0] = p;
						break;
					}
				}
				call("getAccountsDidFinish", req, resp, a);
			}
		});
	}

	public void getTransactions(UserBean user, Account acct, String from, String to, Object cb) {
		// The chosen statement goes with this one request; "Current Statement" sets none.
		String stmt = (String) Session.getVal("account_statement_date");
		Session.remVal("account_statement_date");
		post("getTransactions", user.getXML() + acct.getXML() + el("from", from) + el("to", to)
				+ (stmt != null && acct.isCreditCardAccount() ? el("statementDate", stmt) : ""), new Op(cb, WAIT | ERR) {
			void reply() {
				call("getTransactionsDidFinish", req, resp, ok() ? list("ns0:transaction", Transaction.class) : null);
			}
		});
	}

	public void getCheckImage(UserBean user, Transaction tran, Object cb) {
		post("getCheckImage", user.getXML() + tran.getXML(), new Op(cb, WAIT | ERR) {
			void reply() {
				call("getCheckImageDidFinish", req, resp, ok() ? new CheckImage(body) : null);
			}
		});
	}

	// ************************ BILL PAY ******************************

	public void getPayees(UserBean user, Object cb) {
		post("getPayees", user.getXML(), new Op(cb, ERR) {
			void reply() {
				call("handleGetBillPayPayeesResults", req, resp, ok() ? list("ns0:payee", Payee.class) : null);
			}
		});
	}

	public void getBillsDue(UserBean user, Object cb) {
		billPays("getBillsDue", user, cb, "handleGetBillsDueResults");
	}

	public void getPendingPayments(UserBean user, Object cb) {
		billPays("getPendingPayments", user, cb, "handleGetPendingPaymentsResults");
	}

	public void getRecentPayments(UserBean user, Object cb) {
		billPays("getRecentPayments", user, cb, "handleGetRecentPaymentsResults");
	}

	private void billPays(String op, UserBean user, Object cb, final String method) {
		post(op, user.getXML(), new Op(cb, ERR) {
			void reply() {
				BillPay[] b = list("ns0:payment", BillPay.class);
				call(method, req, resp, ok() ? b : new BillPay[0]);
			}
		});
	}

	public void getPaymentDetails(UserBean user, BillPay bean, Object cb) {
		billPay("getPaymentDetails", user, bean, cb, "handleGetPaymentDetailsResults", ERR);
	}

	public void sendBillPay(UserBean user, BillPay bean, Object cb) {
		billPay("sendBillPay", user, bean, cb, "sendBillPayDidFinish", WAIT | ERR);
	}

	public void modifyBillPay(UserBean user, BillPay bean, Object cb) {
		billPay("modifyBillPay", user, bean, cb, "modifyBillPayDidFinish", WAIT | ERR);
	}

	public void cancelBillPay(UserBean user, BillPay bean, Object cb) {
		billPay("cancelBillPay", user, bean, cb, "cancelBillPayDidFinish", WAIT | ERR);
	}

	private void billPay(String op, UserBean user, BillPay bean, Object cb, final String method, int flags) {
		post(op, user.getXML() + bean.getXML(), new Op(cb, flags) {
			void reply() {
				BillPay[] b = list("ns0:payment", BillPay.class);
				call(method, req, resp, b.length > 0 ? b[0] : null);
			}
		});
	}

	public void searchPayees(UserBean user, String text, boolean byName, Object cb) {
		post("searchPayees", user.getXML() + el("text", text) + el("byName", byName), new Op(cb, ERR) {
			void reply() {
				ArrayList<Payee> l = new ArrayList<Payee>();
				if (ok()) l.addAll(Arrays.asList(list("ns0:payee", Payee.class)));
				call("searchPayeesDidFinish", req, resp, l);
			}
		});
	}

	public void cancelPayee(UserBean user, String payeeId, Object cb) {
		post("cancelPayee", user.getXML() + el("payeeId", payeeId), new StatusOp(cb, "cancelPayeeDidFinish"));
	}

	public void addModifyPayee(UserBean user, Payee payee, Boolean isNew, Object cb) {
		post("addModifyPayee", user.getXML() + payee.getAddModXML(isNew) + el("isNew", isNew), new StatusOp(cb, "addModifyPayeeDidFinish"));
	}

	// ************************ TRANSFERS ******************************

	public void getRecentTransfers(UserBean user, Object cb) {
		post("getRecentTransfers", user.getXML(), new Op(cb, WAIT | ERR) {
			void reply() {
				call("handleGetRecentTransfersResults", req, resp, ok() ? list("ns0:transfer", Transfer.class) : null);
			}
		});
	}

	public void getExternalAccounts(UserBean user, Object cb) {
		post("getExternalAccounts", user.getXML(), new Op(cb, WAIT | ERR) {
			void reply() {
				Account[] a = null;
				if (ok()) {
					String email = tag("notificationEmail");
					a = list("ns0:account", Account.class);
					HashMap<String, Account> byCFIID = new HashMap<String, Account>(), byId = new HashMap<String, Account>();
					for (Account x : a) {
						if (x.CFIID != null && x.CFIID.length() > 0) byCFIID.put(x.CFIID, x);
						if (x.accountId != null) byId.put(x.accountId, x);
					}
					Session.setVal("transfer_CFIID_accounts_hashmap", byCFIID);
					Session.setVal("transfer_CFIID_accounts_by_acctnum_hashmap", byId);
					if (email != null) Session.setVal("transfer_notification_email", email);
				}
				call("getExternalAccountsDidFinish", req, resp, a);
			}
		});
	}

	public void getTransferDeliverySpeed(Account from, Account to, Object cb) {
		post("getTransferDeliverySpeed", sessionUser() + from.getXML("fromAccount") + to.getXML("toAccount"), new Op(cb, WAIT | ERR) {
			void reply() {
				call("getTransferDeliverySpeedDidFinish", req, resp, ok() ? list("ns0:deliverySpeed", DeliverySpeed.class) : null);
			}
		});
	}

	public void sendTransfer(UserBean user, Transfer transfer, Object cb) {
		transfer("sendTransfer", user.getXML() + transfer.getXML(), cb, "sendTransferDidFinish", WAIT | ERR);
	}

	public void editTransfer(UserBean user, Transfer transfer, Object cb) {
		transfer("editTransfer", user.getXML() + transfer.getXML(), cb, "sendTransferDidFinish", WAIT | ERR);
	}

	public void sendVerificationQuestions(Transfer transfer, CE_TransferVerification questions, Object cb) {
		transfer("sendVerificationQuestions", sessionUser() + transfer.getXML() + questions.getIDVReferencesXML(), cb,
				"sendVerificationQuestionsDidFinish", WAIT);
	}

	public void sendExtTransferHoldReq(Transfer transfer, CE_TransferVerification questions, Object cb) {
		transfer("sendExtTransferHoldReq", sessionUser() + transfer.getXML() + questions.getHoldReqIDVReferencesXML(), cb,
				"sendExtTransferHoldReqDidFinish", 0);
	}

	private void transfer(String op, String xml, Object cb, final String method, int flags) {
		post(op, xml, new Op(cb, flags) {
			void reply() {
				Transfer[] t = list("ns0:transfer", Transfer.class);
				// The screen shows its own dialog for this code.
				if (code == code(R.integer.ERR_WS_TRANSFER_CE_ERROR)) showErr = false;
				call(method, req, resp, t.length > 0 ? t[0] : null);
			}
		});
	}

	public void cancelTransfer(UserBean user, Transfer transfer, Object cb) {
		post("cancelTransfer", user.getXML() + transfer.getXML(), new Op(cb, WAIT | ERR) {
			void reply() {
				call("cancelTransferDidFinish", req, resp, ok());
			}
		});
	}

	// ************************ MESSAGES, LOCATIONS ******************************

	public void getUnreadMessages(UserBean user, Object cb) {
		post("getUnreadMessages", user.getXML(), new Op(cb, WAIT | ERR) {
			void reply() {
				call("getUnreadMessagesDidFinish", req, resp, ok() ? new ArrayList<Mail>(Arrays.asList(list("ns0:message", Mail.class))) : null);
			}
		});
	}

	public void markMessageRead(UserBean user, String[] ids, Object cb) {
		post("markMessageRead", user.getXML() + ids(ids), new Op(cb, ERR) {
			void reply() {
				call("markMessageReadDidFinish", req, resp, ok());
			}
		});
	}

	public void deleteMessage(UserBean user, String[] ids, Object cb) {
		post("deleteMessage", user.getXML() + ids(ids), new Op(cb, WAIT | ERR) {
			void reply() {
				call("deleteMessageDidFinish", req, resp, ok());
			}
		});
	}

	/** The activity is only the context; the handler is static on Messages_Fragment. */
	public void sendMessage(final Mail mail, Activity activity) {
		post("sendMessage", sessionUser() + mail.getXML(), new Op(Messages_Fragment.class, WAIT | ERR) {
			void reply() {
				call("sendMessageDidFinish", req, resp, mail);
			}
		});
	}

	public void getBranchLocations(String brand, String filter, String lat, String lon, String unknown, String appVersion, Object cb) {
		String url = res().getString(R.string.serverConnection) + "getBranchLocations?brand=" + enc(brand) + "&filter=" + filter
				+ "&lat=" + enc(lat) + "&lon=" + enc(lon) + "&version=" + enc(appVersion);
		start(new AndHttpReq(url, null, cookie(), new Op(cb, WAIT | ERR) {
			void reply() {
				call("getBranchLocationsDidFinish", req, resp, ok() ? list("branch", BranchLocation.class) : null);
			}
		}));
	}

	// ************************ MOBILE DEPOSIT ******************************

	public void mobileDeposit_initiateRDC(final MobileDeposit md, Object cb) {
		post("mobileDeposit_initiateRDC", md.getXML_initiateRDC(), new Op(cb, ERR) {
			void reply() {
				if (replied()) {
					md.parseAccounts(new StringBuffer(body));
					cut(body, "ns0:account");
					md.parse(body);
				}
				call("mobileDeposit_initiateRDCDidFinish", req, resp, replied() ? md : null);
			}
		});
	}

	public void mobileDeposit_updateTermsAccepted(final MobileDeposit md, Object cb) {
		post("mobileDeposit_updateTermsAccepted", md.getXML_updateTermsAccepted(md), new Op(cb, ERR) {
			void reply() {
				if (replied()) md.parse(body);
				call("mobileDeposit_updateTermsAcceptedDidFinish", req, resp, replied() ? md : null);
			}
		});
	}

	public void mobileDeposit_recentRDCTransactions(final MobileDeposit md, Object cb) {
		post("mobileDeposit_recentRDCTransactions", md.getXML_recentRDCTransactions(), new Op(cb, ERR) {
			void reply() {
				if (replied()) {
					// The screen needs every date; newest first as MobileDeposit_Transaction.compare orders them.
					md.transactions = new ArrayList<MobileDeposit_Transaction>();
					for (MobileDeposit_Transaction t : list("ns1:RDCTransaction", MobileDeposit_Transaction.class))
						if (t.date != null) md.transactions.add(t);
					Collections.sort(md.transactions, new Comparator<MobileDeposit_Transaction>() {
						public int compare(MobileDeposit_Transaction a, MobileDeposit_Transaction b) {
							return MobileDeposit_Transaction.compare(a, b);
						}
					});
					md.parse(body);
				}
				call("mobileDeposit_recentRDCTransactionsDidFinish", req, resp, replied() ? md : null);
			}
		});
	}

	public void mobileDeposit_getRDCCheckImage(final MobileDeposit_Transaction tx, Object cb) {
		post("mobileDeposit_getRDCCheckImage", MobileDeposit.getXML_getRDCCheckImage(tx), new Op(cb, ERR) {
			void reply() {
				if (replied()) tx.parse_getRDCCheckImage(body);
				call("mobileDeposit_getRDCCheckImageDidFinish", req, resp, replied() ? tx : null);
			}
		});
	}

	public void mobileDeposit_submitMobileDeposit(final MobileDeposit md, Object cb) {
		post("mobileDeposit_submitMobileDeposit", md.getXML_submitMobileDeposit(), new Op(cb, ERR) {
			void reply() {
				if (replied()) {
					md.parseSubmitMobileDeposit(body);
					if (md.statusCode == 0) Session.setVal("mobileDeposit_SuccessfulDeposit", true);
					Session.setVal("mobileDeposit_isAmountMismatch", md.statusCode == 1067);
				}
				call("mobileDeposit_submitMobileDepositDidFinish", req, resp, replied() ? md : null);
			}
		});
	}

	// ************************ FAST BALANCE ******************************

	public void fastBalance_getFastBalancePreferences(final FastBalance fb, Object cb) {
		post("fastBalance_getFastBalancePreferences", fb.getXML_getFastBalancePreferences(cw(cb)), new Op(cb, ERR) {
			void reply() {
				fb.parseGetFastBalancePreferences(body);
				call("fastBalance_getFastBalancePreferencesDidFinish", req, resp, fb);
			}
		});
	}

	public void fastBalance_setFastBalancePreferences(final FastBalance fb, Object cb) {
		post("fastBalance_setFastBalancePreferences", fb.getXML_setFastBalancePreferences(cw(cb)), new Op(cb, ERR) {
			void reply() {
				fb.parseSetFastBalancePreferences(body);
				call("fastBalance_setFastBalancePreferencesDidFinish", req, resp, fb);
			}
		});
	}

	public void fastBalance_setFBTermsAccepted(final FastBalance fb, Object cb) {
		post("fastBalance_setFBTermsAccepted", fb.getXML_setFBTermsAccepted(), new Op(cb, ERR) {
			void reply() {
				fb.parseSetFBTermsAccepted(body);
				call("fastBalance_setFBTermsAcceptedDidFinish", req, resp, fb);
			}
		});
	}

	public void fastBalance_getFastBalances(Activity ctx, Object cb, final FastBalance fb) {
		post("fastBalance_getFastBalances", fb.getXML_getFastBalances(ctx), new Op(cb, ERR) {
			void reply() {
				fb.parseGetFastBalances(body);
				call("fastBalance_getFastBalancesDidFinish", req, resp, fb);
			}
		});
	}

	/** The widget's refresh: no login, no dialogs; the result goes into the updater's FAST_BALANCE. */
	public void fastBalance_getFastBalancesWidget(Context service, Object cb) {
		post("fastBalance_getFastBalancesWidget", FastBalance_AppWidget_Updater.FAST_BALANCE.getXML_getFastBalances(cw(service)), new Op(cb, 0) {
			void reply() {
				FastBalance_AppWidget_Updater.FAST_BALANCE.parseGetFastBalances(body);
				call("fastBalance_getFastBalancesDidFinish", req, resp);
			}
		});
	}

	// ************************ PAY PEOPLE ******************************

	public void payPeople_GetContacts(UserBean user, CE_SSO ce, Object cb) {
		post("payPeople_GetContacts", PayPeople_Contacts.getXML(user, ce), new Op(cb, ERR) {
			void reply() {
				call("payPeople_GetContactsDidFinish", req, resp, ok() ? new PayPeople_Contacts(body) : null);
			}
		});
	}

	public void payPeople_AddEditContact(UserBean user, CE_SSO ce, PayPeople_Contact contact, Boolean isNew, Object cb) {
		post("payPeople_AddEditContact", PayPeople_Contacts.getAddEditContactXML(user, ce, contact, isNew) + el("isNew", isNew),
				new StatusOp(cb, "payPeople_AddEditContactDidFinish"));
	}

	public void payPeople_RecentActivities(CE_SSO ce, UserBean user, Object fragment) {
		post("payPeople_RecentActivities", pp(ce, user), new Op(fragment, ERR) {
			void reply() {
				call("payPeople_RecentActivitiesDidFinish", req, resp, ok() ? new RecentActivities(body) : null);
			}
		});
	}

	public void payPeople_ToDos(CE_SSO ce, UserBean user, Object cb) {
		post("payPeople_ToDos", pp(ce, user), new Op(cb, ERR) {
			void reply() {
				ToDo[] t = ok() ? list("ns0:toDo", ToDo.class) : null;
				for (int i = 0; t != null && i < t.length; i++)
					t[i].setPriority(t[i].type != null && t[i].isTransactionType() ? "High Priority" : "Regular Priority");
				call("getToDosDidFinish", req, resp, t);
			}
		});
	}

	public void payPeople_UpdateSplashScreenFlag(UserBean user, Object cb) {
		post("payPeople_UpdateSplashScreenFlag", user.getXML(), new Op(cb, 0) {
			void reply() {
				call("payPeople_UpdateSplashScreenFlagDidFinish", req, resp);
			}
		});
	}

	public void cancelRecentActivity(UserBean user, CE_SSO ce, RecentActivity activity, Object cb) {
		// RecentActivity.getXML is a placeholder; the activity item as the server sent it names the payment (transId).
		post("cancelRecentActivity", pp(ce, user) + "<ns1:activity>" + str(activity.XML) + "</ns1:activity>", new Op(cb, WAIT | ERR) {
			void reply() {
				call("cancelRecentActivityDidFinish", req, resp, ok());
			}
		});
	}

	public void cashEdgeGetSpeedForAccountSelection(UserBean user, final CE_SSO ce, String acctCFIID, String tokenCFIID, Object cb) {
		post("cashEdgeGetSpeedForAccountSelection", ce.getspeedDataRequestXML(user, acctCFIID, tokenCFIID) + el("acctCFIID", acctCFIID)
				+ el("tokenCFIID", tokenCFIID), new Op(cb, ERR) {
			void reply() {
				ce.resetSpeedForAccountSelection();
				if (ok()) ce.speedForAccountSelection.addAll(Arrays.asList(list("ns0:speedData", SpeedData.class)));
				call("cashEdgeGetSpeedForAccountSelectionDidFinish", req, resp);
			}
		});
	}

	public void cashEdgeValidateMoneyAmount(UserBean user, CE_SSO ce, final PayPeople_SendMoney sendMoney, Object cb) {
		sendMoney.sessionId = ce.sessionId;
		post("cashEdgeValidateMoneyAmount", ce.getXML_SendMoney(user) + amountXML(sendMoney), new Op(cb, ERR) {
			void reply() {
				sendMoney.statusCode = str(tag("statusCode"));
				sendMoney.statusMessage = str(tag("statusMessage"));
				call("cashEdgeValidateMoneyAmountDidFinish", req, resp);
			}
		});
	}

	public void sendCashEdgeSendMoney(UserBean user, CE_SSO ce, final PayPeople_SendMoney sendMoney, Object cb) {
		sendMoney.sessionId = ce.sessionId;
		post("sendCashEdgeSendMoney", ce.getXML_SendMoney(user) + sendMoney.getXML(), new Op(cb, 0) {
			void reply() {
				sendMoney.statusCode = str(tag("statusCode"));
				sendMoney.statusMessage = str(tag("statusMessage"));
				sendMoney.confirmationId = str(tag("confirmationId"));
				call("cashEdgeSendMoneyDidFinish", req, resp, new CE_PPRiskVerification(body));
			}
		});
	}

	public void sendCashEdgeSendMoneyRiskMitigation(UserBean user, CE_SSO ce, Object cb) {
		post("sendCashEdgeSendMoneyRiskMitigation", pp(ce, user), new Op(cb, WAIT | ERR) {
			void reply() {
				call("cashEdgeSendMoneyRiskMitigationDidFinish", req, resp, new CE_PPRiskVerification(body));
			}
		});
	}

	public void sendCashEdgeSendMoneyWithAnswers(UserBean user, CE_SSO ce, Object cb, CE_PPRiskVerification answers) {
		post("sendCashEdgeSendMoneyWithAnswers", pp(ce, user) + answers.getIDVReferencesXML(), new Op(cb, WAIT) {
			void reply() {
				String confirmationId = tag("confirmationId");
				CE_PPRiskVerification r = new CE_PPRiskVerification(body);
				PayPeople_SendMoney sm = (PayPeople_SendMoney) Session.getVal("paypeople_sendmoney_object");
				if (ok() && sm != null && "SUCCESS".equalsIgnoreCase(r.StatusCode)) {
					sm.statusCode = "Success";
					if (confirmationId != null) sm.confirmationId = confirmationId;
				}
				call("cashEdgeSendMoneyWithAnswersDidFinish", req, resp, r);
			}
		});
	}

	// ************************ AMOUNTS AND DATES ******************************

	/** Cents to "$1,234.56"; negatives start with '-': "-$1,234.56". */
	public static String formatAmountForDisplay(long amount) {
		String s = String.format(Locale.US, "$%,d.%02d", Math.abs(amount / 100), Math.abs(amount % 100));
		return amount < 0 ? "-" + s : s;
	}

	/** A decimal amount text ("1234.56", "-12.34", "$1,234.56") in display form; unparsable text comes back unchanged. */
	public static String formatAmountForDisplay(String amount) {
		try {
			return formatAmountForDisplay(parseAmount(amount));
		} catch (NumberFormatException e) {
			return amount == null ? "" : amount;
		}
	}

	/** Amount text to cents: "12.34" 1234, "12.5" 1250, "5" 500, "-$1,234.56" -123456. Bad input throws NumberFormatException. */
	public static long parseAmount(String amount) throws NumberFormatException {
		if (amount == null) throw new NumberFormatException("null");
		String s = amount.trim().replace("$", "").replace(",", "");
		if (s.length() == 0) throw new NumberFormatException("empty amount");
		try {
			return new BigDecimal(s).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
		} catch (ArithmeticException e) {
			throw new NumberFormatException(amount);
		}
	}

	public static String axisAmountFromLong(long amount) {
		return Common.axisAmountFromLong(amount);
	}

	/** "millis:Zone-Name" (or a day count back from now) as a Calendar in that zone; never throws. */
	public static Calendar calendarFromAxisString(String date) {
		try {
			int i = date.indexOf(':');
			Calendar cal;
			if (i != -1) {
				cal = new GregorianCalendar(TimeZone.getTimeZone(date.substring(i + 1).replace("-", "/")));
				cal.setTimeInMillis(Long.parseLong(date.substring(0, i)));
			} else {
				cal = new GregorianCalendar();
				cal.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(date.trim()));
			}
			return cal;
		} catch (Exception e) {
			LogCat.Log(LogCat.e, null, "MBWebServices.calendarFromAxisString " + date, e);
			return new GregorianCalendar(2010, Calendar.JANUARY, 1);
		}
	}

	// ************************ CORE ******************************

	/**
	 * Reply handler of one operation: reply() parses body and calls the caller back; it runs on the
	 * request's thread after Session WebServicesErrorCode/Message are set.
	 */
	private abstract class Op implements AndHttpReq.Listener {
		final Object cb;
		final boolean dismissWait;
		boolean showErr;
		AndHttpReq req;
		AndHttpResp resp;
		StringBuffer body;
		int code;

		Op(Object cb, int flags) {
			this.cb = cb;
			dismissWait = (flags & WAIT) != 0;
			showErr = (flags & ERR) != 0;
		}

		abstract void reply() throws Exception;

		public void done(AndHttpReq r, AndHttpResp p) {
			req = r;
			resp = p;
			body = new StringBuffer(p.body);
			for (Object c : p.cookies) {
				String s = String.valueOf(c).trim();
				if (s.startsWith("JSESSIONID=")) {
					int e = s.indexOf(';');
					jsessionId = s.substring("JSESSIONID=".length(), e < 0 ? s.length() : e);
				}
			}
			Session.setVal("WebServicesErrorMessage", p.error_message);
			setCode(p.error);
			if (dismissWait) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Alerts.getInstance().dismissAlert();
					}
				});
			}
			try {
				reply();
			} catch (Throwable t) {
				LogCat.Log(LogCat.e, this, ".reply " + r.url, t);
			}
			if (showErr && code != 0) Errors.display(code);
		}

		void setCode(int c) {
			code = c;
			Session.setVal("WebServicesErrorCode", Integer.valueOf(c));
		}

		boolean ok() {
			return code == 0;
		}

		/** True when the server answered (HTTP 200), whatever its error code. */
		boolean replied() {
			return resp.code == HttpURLConnection.HTTP_OK;
		}

		/** Text of the first ns1/ns0 element name, leaving the body unchanged; null if absent. */
		String tag(String name) {
			return Common.getTagInRange(name, body);
		}

		<T> T[] list(String tag, Class<T> c) {
			return MBWebServices.list(body, tag, c);
		}

		<T extends CommonResponse> T domParse(T r) {
			r.parse(dom(body));
			return r;
		}

		void parseUser(UserBean user) {
			if (body.length() > 0) user.parse(new StringBuffer(body), new String[] { "<ns1:user>" }, new String[] { "</ns1:user>" });
		}

		void call(String method, Object... args) {
			invoke(cb, method, args);
		}
	}

	/** Operations answered by a Boolean and the reply's statusCode, statusMessage and title. */
	private class StatusOp extends Op {
		final String method;

		StatusOp(Object cb, String method) {
			super(cb, ERR);
			this.method = method;
		}

		void reply() {
			String sc = str(tag("statusCode")), sm = str(tag("statusMessage")), st = str(tag("title"));
			if (!ok() && sc.length() == 0) sc = String.valueOf(code);
			// The screens show a failure themselves when title and message are both given.
			showErr = sm.length() == 0 || st.length() == 0;
			if (method.startsWith("payPeople")) {
				PayPeople_Contact c = null;
				if (ok()) {
					c = new PayPeople_Contact();
					c.parseNewContactTokens(new StringBuffer(body));
				}
				call(method, req, resp, ok(), c, sc, sm, st);
			} else {
				call(method, req, resp, ok(), sc, sm, st);
			}
		}
	}

	private void post(String op, String xml, Op o) {
		start(new AndHttpReq(res().getString(R.string.serverConnection) + op,
				"<ns1:" + op + " xmlns:ns1=\"" + NS + "\" xmlns:ns0=\"" + NS + "\">" + xml + "</ns1:" + op + ">", cookie(), o));
	}

	private synchronized void start(AndHttpReq r) {
		req = r;
		r.start();
	}

	private static String cookie() {
		String id = jsessionId;
		if (id == null) id = (String) Session.getVal("Cookie_JSESSIONID");
		return id == null || id.length() == 0 ? null : "JSESSIONID=" + id;
	}

	/** Calls target's public method by name (static ones too; target may be a Class); a missing method is logged. */
	static void invoke(Object target, String name, Object... args) {
		if (target == null) return;
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					m.invoke(target instanceof Class ? null : target, args);
				} catch (InvocationTargetException e) {
					LogCat.Log(LogCat.e, target, "." + name, e.getCause());
				} catch (Exception e) {
					LogCat.Log(LogCat.e, target, "." + name, e);
				}
				return;
			}
		}
		LogCat.Log(LogCat.d, target, " has no " + name);
	}

	/**
	 * Cuts every element opened by "<" + tag (followed by '>', '/' or white space) out of sb,
	 * nesting-aware, and returns each one's inner text in its own buffer.
	 */
	static ArrayList<StringBuffer> cut(StringBuffer sb, String tag) {
		ArrayList<StringBuffer> items = new ArrayList<StringBuffer>();
		String open = "<" + tag, close = "</" + tag + ">";
		int i;
		while ((i = findOpen(sb, open, 0)) != -1) {
			int s = sb.indexOf(">", i) + 1;
			if (s == 0) break;
			if (sb.charAt(s - 2) == '/') {
				sb.delete(i, s);
				items.add(new StringBuffer());
				continue;
			}
			int depth = 1, p = s, c = -1;
			while (depth > 0) {
				int o = findOpen(sb, open, p);
				c = sb.indexOf(close, p);
				if (c == -1) return items;
				if (o != -1 && o < c) {
					depth++;
					p = o + open.length();
				} else {
					depth--;
					p = c + close.length();
				}
			}
			items.add(new StringBuffer(sb.substring(s, c)));
			sb.delete(i, p);
		}
		return items;
	}

	private static int findOpen(StringBuffer sb, String open, int from) {
		int i = from;
		while ((i = sb.indexOf(open, i)) != -1) {
			int k = i + open.length();
			if (k < sb.length() && (sb.charAt(k) == '>' || sb.charAt(k) == '/' || Character.isWhitespace(sb.charAt(k)))) return i;
			i = k;
		}
		return -1;
	}

	/** One bean per cut item, built by its StringBuffer constructor; an item that fails is skipped. */
	@SuppressWarnings("unchecked")
	static <T> T[] list(StringBuffer sb, String tag, Class<T> c) {
		ArrayList<T> l = new ArrayList<T>();
		for (StringBuffer item : cut(sb, tag)) {
			try {
				l.add(c.getConstructor(StringBuffer.class).newInstance(item));
			} catch (Exception e) {
				LogCat.Log(LogCat.e, null, "MBWebServices.list " + c.getSimpleName(), e);
			}
		}
		return l.toArray((T[]) Array.newInstance(c, l.size()));
	}

	/** Namespace-aware DOM of the body wrapped in a root of its own (the parsers look below the document element); null if unparsable. */
	static Document dom(StringBuffer body) {
		try {
			String s = body.toString().trim();
			if (s.startsWith("<?xml")) s = s.substring(s.indexOf("?>") + 2);
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(("<mbReply>" + s + "</mbReply>").getBytes("UTF-8")));
		} catch (Exception e) {
			LogCat.Log(LogCat.e, null, "MBWebServices.dom", e);
			return null;
		}
	}

	private static String answersXML(String transactionId, String questionSetId, ArrayList<SecurityQuestion> questions) {
		StringBuffer sb = new StringBuffer(el("transactionId", transactionId) + el("questionSetId", questionSetId));
		for (int i = 0; questions != null && i < questions.size(); i++) {
			SecurityQuestion q = questions.get(i);
			if (q.answer != null) sb.append("<ns1:answer>" + el("questionId", q.id) + el("answerId", q.answer.id) + "</ns1:answer>");
		}
		return sb.toString();
	}

	private static String ids(String[] ids) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; ids != null && i < ids.length; i++) sb.append(el("id", ids[i]));
		return sb.toString();
	}

	/** One extra request element, {@code <ns1:name>value</ns1:name>}, the value escaped; null gives an empty element. */
	static String el(String name, Object value) {
		String v = value == null ? "" : String.valueOf(value);
		return "<ns1:" + name + ">" + v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</ns1:" + name + ">";
	}

	/**
	 * The sendMoneyData of the amount check. The amount is entered before the delivery speed is chosen, so
	 * PayPeople_SendMoney.getXML (which needs the speed) is not used here.
	 */
	private static String amountXML(PayPeople_SendMoney m) {
		com.sybase.base.beans.PayPeople_ContactToken t = m.payPeopleContact != null ? m.payPeopleContact.getDefaultContactToken() : null;
		return "<ns1:sendMoneyData>" + el("contactTokenId", t != null ? t.id : null) + el("sessionId", m.sessionId)
				+ el("fromCFIID", m.account != null ? m.account.extra.get("CFIID") : null) + el("amount", m.amount != -1 ? axisAmountFromLong(m.amount) : "")
				+ el("twoFactorTokenId", m.twoFactorTokenId) + el("contactTokenType", t != null ? t.type : null) + "</ns1:sendMoneyData>";
	}

	/** The pay-people user block with the SSO session id; without an SSO bean just the user. */
	private static String pp(CE_SSO ce, UserBean user) {
		return ce != null ? ce.getXML_ToDosAndRecentActivities(user) : user.getPayPeopleXML_ToDosAndRecentActivities();
	}

	private static String sessionUser() {
		UserBean u = (UserBean) Session.getVal("user_Bean");
		return u != null ? u.getXML() : "";
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static ContextWrapper cw(Object o) {
		if (o instanceof ContextWrapper) return (ContextWrapper) o;
		if (o instanceof android.support.v4.app.Fragment && ((android.support.v4.app.Fragment) o).getActivity() != null)
			return ((android.support.v4.app.Fragment) o).getActivity();
		return (ContextWrapper) App.getContext();
	}

	private static Resources res() {
		Context c = App.getContext();
		if (c == null) c = (Context) Session.getVal("currentActivity");
		return c.getResources();
	}

	private static int code(int resId) {
		return AndHttpReq.code(resId);
	}
}
