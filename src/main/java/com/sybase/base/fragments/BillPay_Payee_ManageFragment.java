/*
 * Lets the user add, edit or delete a bill-pay payee, with the mode and payee read from Session in
 * onCreate. On resume, fillView fills the form once and builds requiredFields. It decides per
 * mode, and by whether the address may be edited, which fields are required or locked. Shared text
 * and spinner listeners then call checkRequiredFields to turn the done button on or off. Done runs
 * isFormValid, copies the form into the payee with updatePayee, and sends addModifyPayee. Delete
 * asks for confirmation and sends cancelPayee. Both send thisFragment as the target of the
 * *DidFinish callbacks, which clear actionClicked, update the cached payees in Session and show
 * the payee list.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.sybase.base.R;
import com.sybase.base.beans.Payee;
import com.sybase.base.beans.Payees;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.common.droidparts.ClearableEditText;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class BillPay_Payee_ManageFragment extends BaseFragment {
	/**
	 * Mode values read from the Session key "payees_payee_operation". They pick the title, which
	 * fields are required or locked, and whether the payee is sent as new or modified.
	 */
	public static final String OPERATION_EDIT = "operation_edit";
	public static final String OPERATION_ADD_MANUAL = "operation_add_manual";
	public static final String OPERATION_ADD_FROM_NAME_SEARCH = "operation_from_name_search";
	public static final String OPERATION_ADD_FROM_PHONE_SEARCH = "operation_from_phone_search";
	private boolean actionClicked;
	private String operation;
	/**
	 * Never reset, so the form is filled and requiredFields is built only once per fragment
	 * instance, even across several resumes.
	 */
	private boolean viewFilled;
	/**
	 * Cleared in onCreateView because a newly inflated view has no listeners yet. Set after the
	 * first pass in onResume so later resumes do not stack duplicate watchers and filters on the
	 * same EditTexts.
	 */
	private boolean watchersAdded;
	/**
	 * View ids that must be non-empty, or for the state spinner must have a selection whose item
	 * id is not 0. Filled only by fillView and read by checkRequiredFields.
	 */
	private LinkedList<Integer> requiredFields = new LinkedList<Integer>();
	/**
	 * Assigned in onCreateView and handed to MBWebServices as the receiver of
	 * addModifyPayeeDidFinish and cancelPayeeDidFinish.
	 */
	protected static Fragment thisFragment;
	/**
	 * Taken from Session, or a blank Payee when none is stored. updatePayee overwrites it from the
	 * form and stores it back.
	 */
	private Payee payee;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogCat.Log(LogCat.d, this, ".onCreate"); //debug
		super.onCreate(savedInstanceState);

		// With no stored mode the screen behaves as a manual add.
		operation = (String) Session.getVal("payees_payee_operation",
				OPERATION_ADD_MANUAL);

		payee = (Payee) Session.getVal("payees_payee", new Payee());

		if (OPERATION_EDIT.equals(operation)) {
			titleId = R.string.payeeModifyPayee_title;
		} else {
			titleId = R.string.payeeAddPayee_title;
		}
		// ADJUST_RESIZE makes the window shrink when the keyboard opens, so lower fields and
		// buttons can still be reached.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogCat.Log(LogCat.d, this, ".onCreateView"); //debug
		super.onCreateView(inflater, container, savedInstanceState);

		// A new view means no listeners are attached and no request is in flight, so both flags
		// start over here.
		thisFragment = this;
		actionClicked = false;
		watchersAdded = false;

		// Set the layout for this screen
		return inflater.inflate(R.layout.billpay_payee_managepayee, container,
				false);
	}

	@Override
	public void onResume() {
		LogCat.Log(LogCat.d, this, ".onResume"); //debug
	    
        setSubTabNavBtn(0);

		super.onResume();

		// Filling only happens when the form layout is present in the activity. On the UI thread,
		// runOnUiThread runs the block at once, before the listeners below are attached.
		if (fragmentActivity.findViewById(R.id.payee_name) != null) {
			fragmentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fillView();

					checkRequiredFields();
				}
			});
		}

		// One watcher shared by all edit fields, so every change re-checks whether the done button
		// can be enabled.
		TextWatcher listener = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				checkRequiredFields();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};

		LinkedList<Integer> editFieldIDs = new LinkedList<Integer>();
		editFieldIDs.add(R.id.payee_name);
		editFieldIDs.add(R.id.payee_nickname);
		editFieldIDs.add(R.id.payee_accountNumber);
		editFieldIDs.add(R.id.payee_confirmAccountNumber);
		editFieldIDs.add(R.id.payee_street);
		editFieldIDs.add(R.id.payee_street2);
		editFieldIDs.add(R.id.payee_city);
		editFieldIDs.add(R.id.payee_zip);
		editFieldIDs.add(R.id.payee_phone);

		for (Integer fieldId : editFieldIDs) {
			EditText et = (EditText) fragmentActivity.findViewById(fieldId);
			if (et != null && !watchersAdded) {
				et.addTextChangedListener(listener);

				if (fieldId == R.id.payee_phone) {
                    // The formatting watcher exists only from API 14. It inserts separators that
                    // the filter below does not count as digits.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        et.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                    }
					// limit the phone number to 10 digits, ignoring formatting characters
					et.setFilters(new InputFilter[] { new InputFilter() {
						@Override
						public CharSequence filter(CharSequence source,
								int start, int end, Spanned dest, int dstart,
								int dend) {

							// Counts only the digits in the incoming text, so "(555) 123-4567"
							// counts as 10.
							int sourceLength = source.toString().replaceAll(
									"[^\\d]", "").length();
							StringBuilder filteredStringBuilder = new StringBuilder();

							// Replacing the whole field, for example through setText, passes the
							// text unchanged, formatting included, as long as it holds at most 10
							// digits.
							if (start == 0 && dstart == 0 && dend == dest.length()
									&& sourceLength <= 10) {
								filteredStringBuilder.append(source);
							} else {
								int newLength;

								// When the edit starts at position 0, only digits after the
								// replaced range are counted. Otherwise every digit already in the
								// field is counted, including any being replaced.
								if (dstart == 0) {
									newLength = dest.subSequence(dend, dest.length())
											.toString().replaceAll("[^\\d]", "").length();
								} else {
									newLength = dest.toString().replaceAll(
											"[^\\d]", "").length();
								}

								// Non-digit characters already in the field. Incoming characters
								// that match one of them are dropped, so only new digits or new
								// symbols get through.
								String formatting = dest.toString().replaceAll(
										"[\\d]", "");

								for (int i = start; i < end; i++) {
									char currentCharacter = source.charAt(i);

									boolean isFormatting = formatting
											.indexOf(currentCharacter) != -1;

									// Characters are accepted one at a time until 10 digits are
									// reached. For example, typing "4" into a field holding 9
									// digits is kept, but a further "5" is dropped.
									if (newLength < 10 && !isFormatting) {
										filteredStringBuilder
												.append(currentCharacter);
										++newLength;
									}
								}
							}

							// An empty result replaces the typed text with nothing, which blocks
							// the input.
							return filteredStringBuilder.toString();
						}
					} });
				}
			}
		}
		watchersAdded = true;

		Spinner spinner = (Spinner) fragmentActivity
				.findViewById(R.id.payee_state);
		if (spinner != null) {
			// The state spinner can be a required field, so each new selection also re-checks the
			// done button.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					checkRequiredFields();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	@Override
	public void clickHandler(View v) {
		// actionClicked blocks a second submit or delete while one is pending. It is cleared on a
		// failed validation, on "No" or cancelling the delete prompt, and in both web service callbacks.
		if (!Util.isNetworkDisconnected(true) && !actionClicked) {
			if (v.getId() == R.id.payee_addpayee_doneButton) {
				actionClicked = true;
				submitPayee();
			} else if (v.getId() == R.id.payee_addpayee_deleteButton) {
				actionClicked = true;
				deletePayee();
			}
		}
	}

	private void fillView() {
		// viewFilled is set even when payee is null, so filling is never tried again.
		if (payee != null && !viewFilled) {
			boolean editAddress;
			// The address is editable when it is not on file, with one exception. In edit mode
			// without an available address, it is editable only when it is on file.
			if (payee.isAddressAvailable) {
				editAddress = !payee.addressOnFile;
			} else {
				if (OPERATION_EDIT.equals(operation)) {
					editAddress = payee.addressOnFile;
				} else {
					editAddress = !payee.addressOnFile;
				}
			}

			// create a map of controls and data for those controls
			SparseArray<String> fieldMap = new SparseArray<String>();
			fieldMap.put(R.id.payee_name, payee.getName());
			fieldMap.put(R.id.payee_nickname, payee.getNickname());
			fieldMap.put(R.id.payee_accountNumber, payee.getAccount());
			fieldMap.put(R.id.payee_confirmAccountNumber, payee.getAccount());
			fieldMap.put(R.id.payee_street, payee.getAddress1());
			fieldMap.put(R.id.payee_street2, payee.getAddress2());
			fieldMap.put(R.id.payee_city, payee.getCity());
			fieldMap.put(R.id.payee_zip, payee.getZip());
			fieldMap.put(R.id.payee_phone, payee.getPhoneNumber());

			// go through the fields and fill them with the values from the
			// payee
			for (int i = 0; i < fieldMap.size(); i++) {
				int key = fieldMap.keyAt(i);
				String value = fieldMap.get(key);

				EditText editText = (EditText) fragmentActivity
						.findViewById(key);
				if (editText != null) {
					editText.setText(value);

					// hide the clear icon for clearaleEditTexts
					if (editText instanceof ClearableEditText) {
						((ClearableEditText) editText)
								.setClearIconVisible(false);
					}

					boolean required = false;
					boolean disable = false;
					// When the address is locked, street, street2 and city are disabled, but zip
					// stays enabled and is required. When the address is editable, every address
					// field except street2 is required.
					if (key == R.id.payee_street || key == R.id.payee_street2
							|| key == R.id.payee_city || key == R.id.payee_zip) {
						if (!editAddress && key != R.id.payee_zip) {
							disable = true;
						} else if (key != R.id.payee_street2) {
							required = true;
						}
					} else if (OPERATION_ADD_MANUAL.equals(operation)) {
						if (key == R.id.payee_name || key == R.id.payee_phone) {
							required = true;
						}
					} else if (OPERATION_ADD_FROM_NAME_SEARCH
							.equals(operation)) {
						if (key == R.id.payee_name) {
							disable = true;
						} else if (key == R.id.payee_accountNumber) {
							required = true;
							// The account number becomes required for name-search adds, so the
							// optional marker in its hint is swapped for the required marker.
							String hint = getString(R.string.payeeAddPayee_accountNumber_hint);
							hint = hint
									.replace(
											getString(R.string.payeeAddPayee_optionalHint),
											getString(R.string.payeeAddPayee_requiredHint));
							editText.setHint(hint);
						} else if (key == R.id.payee_confirmAccountNumber) {
							required = true;

							String hint = getString(R.string.payeeAddPayee_confirmAccountNumber_hint);
							hint = hint
									.replace(
											getString(R.string.payeeAddPayee_optionalHint),
											getString(R.string.payeeAddPayee_requiredHint));
							editText.setHint(hint);
						} else if (key == R.id.payee_phone) {
							required = true;
						}
					} else if (OPERATION_ADD_FROM_PHONE_SEARCH
							.equals(operation)) {
						// A phone-search add locks name and phone to the values from the search
						// and requires nothing extra.
						if (key == R.id.payee_name || key == R.id.payee_phone) {
							disable = true;
						}
					} else if (OPERATION_EDIT.equals(operation)) {
						if (key == R.id.payee_name || key == R.id.payee_phone) {
							required = true;
						}
					}

					if (required) {
						requiredFields.add(key);
					}

					if (disable) {
						// Both enabled and focusable are set, so a locked field can neither be
						// edited nor take focus.
						editText.setEnabled(false);
						editText.setFocusable(false);
					} else {
						editText.setEnabled(true);
						editText.setFocusable(true);
					}
				}
			}

			// Select the payee's state in the State field
			Spinner spinner = (Spinner) fragmentActivity
					.findViewById(R.id.payee_state);
			if (spinner != null) {
				ArrayList<String> states = new ArrayList<String>(
						Arrays.asList(getResources().getStringArray(
								R.array.state_abbreviations)));
				// The payee's state abbreviation is looked up in R.array.state_abbreviations, and
				// that index is used as the spinner position.
				spinner.setSelection(states.indexOf(payee.getState()));

				// The state only counts as required when the address can be edited.
				if (editAddress) {
					requiredFields.add(R.id.payee_state);
					spinner.setEnabled(true);
				} else {
					spinner.setEnabled(false);
				}
			}

			// Display Delete Payee Button if it is needed.
			if (OPERATION_EDIT.equals(operation)) {
				Util.setVisibility(getView(), R.id.payee_addpayee_deleteButton,
						View.VISIBLE);
				Button b = (Button) fragmentActivity
						.findViewById(R.id.payee_addpayee_doneButton);
				if (b != null) {
					b.setText(getString(R.string.payeeAddPayee_updateButton));
				}
			} else {
				Util.setVisibility(getView(), R.id.payee_addpayee_deleteButton,
						View.GONE);
			}
			
			// Focus goes to the name for manual adds and edits, and to the nickname otherwise,
			// since search modes lock the name. The keyboard is opened on that field.
			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
					EditText et;
					if (OPERATION_ADD_MANUAL.equals(operation)
							|| OPERATION_EDIT.equals(operation)) {
						et = (EditText) fragmentActivity
								.findViewById(R.id.payee_name);
					} else {
						et = (EditText) fragmentActivity
								.findViewById(R.id.payee_nickname);
					}
					if (et != null) {
						et.requestFocus();
						Util.displaySoftKeyboard(et);
					}
				}
			});
		}
		
		viewFilled = true;
	}

	private void checkRequiredFields() {
		String newCustAcct = Util.getTextValue(getView(),
				R.id.payee_accountNumber);
		String newCustAcctId = Util.getTextValue(getView(),
				R.id.payee_confirmAccountNumber);

		Button b = (Button) fragmentActivity
				.findViewById(R.id.payee_addpayee_doneButton);

		if (b != null) {
			boolean fieldsValidated = true;

			// Stops at the first missing value. The state spinner is checked by selected item id
			// instead of text.
			for (Integer fieldId : requiredFields) {
				if (fieldId == R.id.payee_state) {
					Spinner s = (Spinner) fragmentActivity
							.findViewById(R.id.payee_state);
					if (s != null && s.getSelectedItemId() == 0) {
						fieldsValidated = false;
						break;
					}
				} else {

					String value = Util.getTextValue(getView(), fieldId);
					if ("".equals(value)) {
						fieldsValidated = false;
						break;
					}
				}
			}

			// The two account fields must also be both empty or both filled. For example, "123"
			// with an empty confirmation keeps the button disabled. Values that differ are caught
			// later by isFormValid.
			if (fieldsValidated
					&& ("".equals(newCustAcct) && "".equals(newCustAcctId) || (!"".equals(newCustAcct) && !"".equals(newCustAcctId)))) {
				fieldsValidated = true;
			} else {
				fieldsValidated = false;
			}
			// Enable button if all are valid
			b.setEnabled(fieldsValidated);
		}
	}

	private boolean isFormValid() {
		// check the format of the filled-in fields
		StringBuilder sb = new StringBuilder();

		// Edit these arrays if you add a new form item (please maintain order)
		int expressionAddOnsArray[][] = new int[][] {
				{ R.id.payee_name, R.string.billpayManagePayeesNameExpression,
						R.string.billpayManagePayeesNameError },
				{ R.id.payee_nickname,
						R.string.billpayManagePayeesNicknameExpression,
						R.string.billpayManagePayeesNicknameError },
				{ R.id.payee_accountNumber,
						R.string.billpayManagePayeesAccountExpression,
						R.string.billpayManagePayeesAccountError },
				{ R.id.payee_street,
						R.string.billpayManagePayeesStreetExpression,
						R.string.billpayManagePayeesStreetError },
				{ R.id.payee_street2,
						R.string.billpayManagePayeesStreet2Expression,
						R.string.billpayManagePayeesStreet2Error },
				{ R.id.payee_city,
						R.string.billpayManagePayeesCityExpression,
						R.string.billpayManagePayeesCityError },
				{ R.id.payee_zip, R.string.billpayManagePayeesZipExpression,
						R.string.billpayManagePayeesZipError },
				{ R.id.payee_phone,
						R.string.billpayManagePayeesPhoneExpression,
						R.string.billpayManagePayeesPhoneError }, };

		// each entry: 0: field id, 1: expression, 2: error message
		for (int[] values : expressionAddOnsArray) {

			// Skips any row not shaped as id, expression and error.
			if (values.length == 3) {
				String fieldValue = Util.getTextValue(getView(), values[0]);
				String expression = getString(values[1]);
				String addOn = "";

				// Empty fields are not format-checked, since required fields are handled by
				// checkRequiredFields. String.matches must match the whole value.
				if (!"".equals(fieldValue)) {
					if (!fieldValue.matches(expression)) {
						addOn = getString(values[2]);
					} else if (values[0] == R.id.payee_zip
							&& fieldValue
									.matches(getString(R.string.billpayManagePayeesZipException))) {
						addOn = getString(R.string.ManageBillerZipCodeNotValid);
					} else if (values[0] == R.id.payee_street
							&& fieldValue
									.matches(getString(R.string.billpayManagePayeesStreetException))) {
						addOn = getString(R.string.billpayManagePayeesStreetExceptionError);
					}

					if (!"".equals(addOn)) {
						// All errors are collected, one per line, so a single alert lists every
						// problem.
						sb.append(addOn + "\n");
					}
				}
			}
		}

		String newCustAcct = Util.getTextValue(getView(),
				R.id.payee_accountNumber);
		String newCustAcctId = Util.getTextValue(getView(),
				R.id.payee_confirmAccountNumber);

		// Exact text comparison, so two empty account fields pass.
		if (!newCustAcct.equals(newCustAcctId)) {
			sb.append(getString(R.string.payeeAddPayee_accountErrorMessage))
					.append("\n");
		}

		if (sb.length() != 0) {
			Alerts.getInstance().showAlert(
					getString(R.string.payeeAddPayee_errorTitle),
					sb.toString(), fragmentActivity);
		}

		return sb.length() == 0;
	}

	private void updatePayee() {
		// Every field is copied, including locked ones, which still hold their filled-in values.
		payee.setAccount(Util.getTextValue(getView(), R.id.payee_accountNumber));
		payee.setAddress1(Util.getTextValue(getView(), R.id.payee_street));
		payee.setAddress2(Util.getTextValue(getView(), R.id.payee_street2));
		payee.setCity(Util.getTextValue(getView(), R.id.payee_city));
		payee.setName(Util.getTextValue(getView(), R.id.payee_name));
		payee.setNickname(Util.getTextValue(getView(), R.id.payee_nickname));
		payee.setPhoneNumber(Util.getTextValue(getView(), R.id.payee_phone));
		payee.setZip(Util.getTextValue(getView(), R.id.payee_zip));
		Spinner s = (Spinner) fragmentActivity.findViewById(R.id.payee_state);
		if (s != null) {
			payee.setState((String) s.getSelectedItem());
		}

		// Written back so the edited payee stays in Session even if the request fails.
		Session.setVal("payees_payee", payee);
	}

	private void submitPayee() {

		boolean validForSubmit = isFormValid();

		if (validForSubmit) {
			updatePayee();

			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
					int pleaseWaitMessageId;
					boolean isNewPayee;
					// Edit mode sends a modify, and every other mode sends a new payee with the
					// matching wait message.
					if (OPERATION_EDIT.equals(operation)) {
						pleaseWaitMessageId = R.string.payeeModifyPayee_pleaseWaitMessage;
						isNewPayee = false;
					} else {
						pleaseWaitMessageId = R.string.payeeAddPayee_pleaseWaitMessage;
						isNewPayee = true;
					}

					String pleaseWait = fragmentActivity.getResources()
							.getString(pleaseWaitMessageId);
					Alerts.getInstance().showPleaseWait(pleaseWait,
							fragmentActivity);

					UserBean user = (UserBean) Session
							.getVal("user_Bean");

					// Manual adds go out with merchant number "0" and no address on file.
					if (OPERATION_ADD_MANUAL.equals(operation)) {
						payee.setMerchantNumber("0");
						payee.setAddressOnFile(false);
					}

					// Send request to add or modify the payee
					MBWebServices.getInstance().addModifyPayee(user, payee,
							isNewPayee, thisFragment);
				}
			});
		} else {
			// An invalid form frees the button so the user can correct and resubmit.
			actionClicked = false;
		}

	}

	public void addModifyPayeeDidFinish(AndHttpReq req, AndHttpResp resp,
			Boolean isSuccess, String statusCode, String statusMessage,
			String statusTitle) {
		// Dismisses the wait message shown by submitPayee.
		Alerts.getInstance().dismissAlert();
		actionClicked = false;

		if (isSuccess) {
			Payees payees = (Payees) Session.getVal("payees_object",
					new Payees());

			// An edit updates the cached Payees in place. Any add instead removes both cached
			// payee entries from Session rather than inserting the new payee.
			if (OPERATION_EDIT.equals(operation)) {
				payees.updateAccountPayee(payee);
			} else {
				Session.remVal("billpay_payees");
				Session.remVal("payees_object");
			}

			fragmentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Pops two back-stack entries, then shows the payee list in its account-payees
					// mode.
					getFragmentManager().popBackStack();
					getFragmentManager().popBackStack();

					Session.setVal("payees_payee_operation",
							"operation_show_account_payees");
					fragmentActivity
							.replaceFragment(new BillPay_Payee_List_Fragment());
				}
			});

		} else {
			// A failure is shown only when both title and message are non-empty. Otherwise nothing
			// is shown, though the button is already free again.
			if (statusTitle != null && statusTitle.length() > 0
					&& statusMessage != null && statusMessage.length() > 0) {
				final String finalStatusTitle = statusTitle;
				final String finalStatusCode = statusCode;
				// For status code ERR_WS_MANAGE_BILLER_266, the server message is replaced by the
				// app's zip-code error text.
				if (String
						.valueOf(
								getResources().getInteger(
										R.integer.ERR_WS_MANAGE_BILLER_266))
						.equals(finalStatusCode)) {
					statusMessage = getResources().getString(
							R.string.ManageBillerZipCodeNotValid);
				}
				final String finalMsg = statusMessage;

				fragmentActivity.runOnUiThread(new Runnable() {
					public void run() {
						actionClicked = false;
						// Status code ERR_WS_MANAGE_BILLER_200 shows a dialog whose OK leads to
						// the payee list, as on success. Any other code shows a plain alert and
						// keeps the form.
						if (String
								.valueOf(
										getResources().getInteger(
												R.integer.ERR_WS_MANAGE_BILLER_200))
								.equals(finalStatusCode)) {
							final AlertDialog.Builder alert = new AlertDialog.Builder(
									fragmentActivity);
							alert.setTitle(finalStatusTitle);
							alert.setMessage(finalMsg);
							alert.setPositiveButton(R.string.okLabel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											fragmentActivity
													.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															getFragmentManager()
																	.popBackStack();
															getFragmentManager()
																	.popBackStack();

															Session.setVal(
																	"payees_payee_operation",
																	"operation_show_account_payees");
															fragmentActivity
																	.replaceFragment(new BillPay_Payee_List_Fragment());
														}
													});
										}
									});
							alert.show();
						} else {
							Alerts.getInstance().showAlert(finalStatusTitle,
									finalMsg, fragmentActivity);
						}
					}
				});
			}
		}
	}

	private void deletePayee() {
		// Nothing is sent until the user confirms with Yes.
		AlertDialog.Builder alert = new AlertDialog.Builder(fragmentActivity);
		alert.setTitle(R.string.payeeDeletePayeeConfirm_title);
		alert.setMessage(R.string.payeeDeletePayeeConfirm_message);
		alert.setPositiveButton(R.string._Yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						fragmentActivity.runOnUiThread(new Runnable() {
							public void run() {
								String pleaseWait = fragmentActivity
										.getResources()
										.getString(
												R.string.payeeDeletePayee_pleaseWaitMessage);
								Alerts.getInstance().showPleaseWait(pleaseWait,
										fragmentActivity);

								UserBean user = (UserBean) Session
										.getVal("user_Bean");

								// Removes the payee by its id, and the reply arrives in
								// cancelPayeeDidFinish.
								MBWebServices.getInstance().cancelPayee(user,
										payee.id, thisFragment);
							}
						});
					}
				});
		alert.setNegativeButton(R.string._No,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						actionClicked = false;
					}
				});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				actionClicked = false;
			}
		});
		alert.show();

	}

	public void cancelPayeeDidFinish(AndHttpReq req, AndHttpResp resp,
			Boolean isSuccess, String statusCode, String statusMessage,
			String statusTitle) {
		// Dismisses the wait message shown after Yes was pressed.
		Alerts.getInstance().dismissAlert();
		actionClicked = false;

		if (isSuccess) {

			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Pops one fragment here, where a successful add or edit pops two back-stack
					// entries.
					fragmentActivity.popFragment();

					// Unlike the add path, the deleted payee is removed from the cached Payees,
					// which are then stored back.
					Payees payees = (Payees) Session.getVal(
							"payees_object", new Payees());
					payees.removeAccountPayee(payee);

					Session.setVal("payees_object", payees);
					Session.setVal("payees_payee_operation",
							"operation_show_account_payees");
					fragmentActivity
							.replaceFragment(new BillPay_Payee_List_Fragment());

				}
			});

		} else {

			// Same rule as for add or modify: no alert unless both the title and the message are
			// non-empty.
			if (statusTitle != null && statusTitle.length() > 0
					&& statusMessage != null && statusMessage.length() > 0) {
				final String finalStatusTitle = statusTitle;
				final String finalStatusMessage = statusMessage;

				fragmentActivity.runOnUiThread(new Runnable() {
					public void run() {
						Alerts.getInstance().showAlert(finalStatusTitle,
								finalStatusMessage, fragmentActivity);
						actionClicked = false;
					}
				});
			}

		}

	}

}
