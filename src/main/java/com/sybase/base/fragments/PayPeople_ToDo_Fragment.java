package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.ToDo;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.common.WizardGroup;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PayPeople_ToDo_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener, WizardGroup {
	/**
	 * Set in onCreateView. It is the callback target for the to-do request and also serves for
	 * startActivity and the ImageSpan context.
	 */
	protected static PayPeople_ToDo_Fragment thisFragment = null;
	/**
	 * True from the moment a request starts until getToDosDidFinish runs. While it is set,
	 * onResume leaves the please-wait alert up and skips setView.
	 */
	private static boolean retrievingToDos = false;
	/**
	 * When true, getToDosDidFinish caches the result without touching the UI. Every assignment in
	 * this class sets it to false.
	 */
	private static boolean backgroundUpdate = false;
	protected LayoutInflater inflater;
	protected ArrayList<Object> items = new ArrayList<Object>();
	protected ViewGroup container = null;

	/***
	 ** Required empty constructor
	 ***/
	public PayPeople_ToDo_Fragment() {
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		titleId = R.string.payPeople_ToDoHeaderTitle;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		thisFragment = this;
		this.inflater = inflater;
		this.container = container;
		return inflater.inflate(R.layout.paypeople_todo, container, false);
	}

	@Override
	public void onResume() {
		// This comes before setToDoData, which only loads or builds data when InternalTab_Screen
		// reports one of the to-do sub-tabs.
		setSubTabNavBtn(InternalTab_Screen.PAYPEOPLE_SUBPAGE_TODOSLAYOUT);
		super.onResume();

		// A missing key defaults to true, so the first visit fetches. Dropping the cache and items
		// forces setToDoData to request a fresh list.
		boolean ppTodoReload = (Boolean) Session.getVal("paypeople_reload_ToDos", true);
		if (ppTodoReload == true) {
			MBWebServices.todos = null;
			items.clear();
		}

		setToDoData();
		// The adapter is set even while a request is pending. It then has zero rows until
		// getToDosDidFinish installs a new one.
		setListAdapter(new SectionAdapter());
		// If a request is in flight, the alert and the empty-state view are left for
		// getToDosDidFinish to handle.
		if (PayPeople_ToDo_Fragment.retrievingToDos == false) {
			setView();
			Alerts.getInstance().dismissAlert();
		}
	}

	public void getToDosDidFinish(AndHttpReq req, AndHttpResp resp, ToDo[] todos) {
		// This is final so the Runnable can capture it. The UI work is posted through
		// runOnUiThread, so the method may be called from another thread.
		final boolean haveToDos = todos != null;
		if (todos != null) {
			MBWebServices.todos = todos;
		}

		if (PayPeople_ToDo_Fragment.backgroundUpdate == false) {
			fragmentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (haveToDos)
						PayPeople_ToDo_Fragment.this.setToDoData();
					PayPeople_ToDo_Fragment.this.setListAdapter(new SectionAdapter());
					PayPeople_ToDo_Fragment.this.setView();
					Alerts.getInstance().dismissAlert();
				}
			});
		}


		Session.setVal("paypeople_reload_ToDos", false);

		PayPeople_ToDo_Fragment.retrievingToDos = false;
		PayPeople_ToDo_Fragment.backgroundUpdate = false;
	}

	/**
	 * Shows either the noToDos message or the list, never both. Nothing happens if the noToDos
	 * view is not in the current layout.
	 */
	private void setView() {
		TextView tv = (TextView) fragmentActivity.findViewById(R.id.noToDos);
		if (null != tv) {
			boolean haveItems;
			int size = items.size();
			try {
				if (size > 0)
					haveItems = true;
				else
					haveItems = false;

				// getListView throws IllegalStateException when the fragment's content view is not
				// ready. The exception is logged instead of crashing.
				ListView lv = getListView();
				tv.setVisibility(haveItems == true ? View.GONE : View.VISIBLE);
				lv.setVisibility(haveItems == true ? View.VISIBLE : View.GONE);
				if (haveItems) {
					lv.setOnItemClickListener(this);
					// set this so that the listview can be seen as more
					// clickable items.
					lv.setItemsCanFocus(false);
				}
			} catch (IllegalStateException e) {
				LogCat.Log(LogCat.e, fragmentActivity, "setView", e);
			}
		}
	}

	/**
	 * Handles three cases. With no cache it starts a request. With a cache and empty items it
	 * builds the sections. Otherwise items are reused, which keeps repeated resumes from
	 * duplicating rows.
	 */
	private void setToDoData() {
		ToDo[] todos = MBWebServices.todos;
		int currentSubTab = InternalTab_Screen.getInstance().getCurrentSubTabNavBtn();
		if (currentSubTab == InternalTab_Screen.PAYPEOPLE_SUBPAGE_TODOS || currentSubTab == InternalTab_Screen.PAYPEOPLE_SUBPAGE_TODOSLAYOUT) {
			if (todos == null) {
				// The flags are set before the call so that onResume and the callback agree that a
				// request is outstanding.
				PayPeople_ToDo_Fragment.retrievingToDos = true;
				PayPeople_ToDo_Fragment.backgroundUpdate = false;
				Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.retrieving_todos), fragmentActivity);
				MBWebServices.getInstance().payPeople_ToDos((CE_SSO) Session.getVal("paypeople_ce_sso"), (UserBean) Session.getVal("user_Bean"), PayPeople_ToDo_Fragment.thisFragment);
			} else if (items.size() == 0) {
				ArrayList<Object> highPriorityItems = new ArrayList<Object>();
				ArrayList<Object> regularPriorityItems = new ArrayList<Object>();

				int i;
				for (i = 0; i < todos.length; i++) {
					ToDo todo = todos[i];
					// Only an exact "High Priority" counts as high; any other value goes to
					// regular. Example: A(High), B(Low), C(High) gives [high header, A, C, regular
					// header, B], keeping the original order within each group.
					if (todo.getPriority().equals("High Priority")) {
						highPriorityItems.add(todo);
					} else {
						regularPriorityItems.add(todo);
					}
				}

				// A group with no entries gets no header.
				if (highPriorityItems.size() > 0) {
					items.add(fragmentActivity.getResources().getString(R.string.ppToDo_high_priority));

					for (i = 0; i < highPriorityItems.size(); i++)
						items.add(highPriorityItems.get(i));
				}

				if (regularPriorityItems.size() > 0) {
					items.add(fragmentActivity.getResources().getString(R.string.ppToDo_regular_priority));
					for (i = 0; i < regularPriorityItems.size(); i++)
						items.add(regularPriorityItems.get(i));
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Util.isNetworkDisconnected(true)) {
			return;
		}
		Object o = items.get(position);
		// Taps on header strings are ignored.
		if (o instanceof ToDo) {
			ToDo todo = (ToDo) o;
			Session.setVal("paypeople_selected_todo_object", todo);

			// These placeholder types only carry the "no items" text and have no action.
			if (todo.type.equals("NoHighPriorityItems") || todo.type.equals("NoRegularPriorityItems"))
				return;

			// The status message is filled in once, on first tap: subLine1, then a newline if it
			// is non-empty, then subLine2 in its multi-line form.
			if ((todo.statusMessage == null || todo.statusMessage.length() == 0) && todo.type != null) {
				StringBuffer sb = new StringBuffer(this.getSubLine1(todo));
				if (sb.length() > 0)
					sb.append("\n");
				sb.append(this.getSubLine2(todo, true));
				todo.statusMessage = sb.toString();
			}
			// "Web" shows an OK-only dialog. "Call" adds the phone number and a Call button.
			// "Mobile" opens the verify flow. Any other value does nothing.
			if (todo.mitigateWhere.equals("Web") || todo.mitigateWhere.equals("Call")) {
				Context context = getActivity();
				Resources r = context.getResources();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

				String message;
				if (todo.mitigateWhere.equals("Web")) {
					message = r.getString(R.string.ppToDo_resolve_message);
					builder.setPositiveButton(r.getString(R.string.paypeople_result_dialogbutton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
				} else {
					message = new StringBuilder(r.getString(R.string.ppToDo_resolve_messageCall)).append(' ').append(r.getString(R.string.contactUs_phone1)).toString();
					builder.setPositiveButton(r.getString(R.string.paypeople_result_dialogbutton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
					// The Call action sits on the negative button so that OK stays the positive
					// choice.
					builder.setNegativeButton(this.getString(R.string.paypeople_result_dialogbutton_call), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call.
                            String url = "tel:" + PayPeople_ToDo_Fragment.this.getString(R.string.contactUs_phone1);
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            thisFragment.startActivity(intent);
                            dialog.dismiss();
                        }
                    });
				}
				builder.setMessage(message);
				// The dialog is only shown while the hosting activity is not finishing.
				if (!this.getActivity().isFinishing()) {
					AlertDialog alert = builder.show();
					// android.R.id.message is the standard dialog message view, and its text is
					// centered here.
					TextView textView = (TextView) alert.findViewById(android.R.id.message);
					textView.setGravity(Gravity.CENTER);
				}
			} else if (todo.mitigateWhere.equals("Mobile")) {
				// The Confirm fragment later reads and removes this same session key.
				Session.setVal("paypeople_transhold_activity", todo.activity);
				fragmentActivity.replaceFragment(new PayPeople_TransHoldMitigate_Verify_Fragment());
			}
		}
	}


	private class SectionAdapter extends BaseAdapter {
		private View[] views = null;

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			// Returns the position, not the item; callers read items directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, final ViewGroup parent) {
			TextView tv;
			View view;
			Object o = items.get(position);
			if (o instanceof String) {
				view = this.getLayoutView(position, R.layout.paypeople_todo_section, parent);

				tv = (TextView) view.findViewById(R.id.title);
				if (null != tv)
					tv.setText((String) o);

			} else {
				view = this.getLayoutView(position, R.layout.paypeople_todo_item, parent);
				ToDo todo = (ToDo) items.get(position);

				// Placeholder rows show only the title, plus subTitle in noItems, and hide both
				// sublines and the arrow.
				boolean bNoToDoType = false;
				if (todo.type.equals("NoHighPriorityItems") || todo.type.equals("NoRegularPriorityItems"))
					bNoToDoType = true;

				tv = (TextView) view.findViewById(R.id.subjectLine);
				if (null != tv) {
					// An empty title collapses the row to 10 pixels instead of leaving a blank
					// line.
					if (todo.title.length() > 0)
						tv.setText(todo.title);
					else
						tv.setHeight(10);
				}

				tv = (TextView) view.findViewById(R.id.subLine1);
				if (null != tv) {
					if (bNoToDoType)
						tv.setVisibility(View.GONE);
					else {
						tv.setVisibility(View.VISIBLE);
						String subLine1 = getSubLine1(todo);
						if (subLine1.length() > 0) {
							tv.setText(subLine1);

							// On-hold items get bold red text. The two leading spaces let the span
							// replace index 0 with the warning icon while the second space
							// separates it from the text.
							if ("On Hold".equals(todo.status)) {
								tv.setTypeface(null, Typeface.BOLD);
								tv.setTextColor(Color.RED);
								ImageSpan imageSpan = new ImageSpan(PayPeople_ToDo_Fragment.thisFragment.getActivity().getBaseContext(), R.drawable.ic_warning);
								Spannable spannable = new SpannableString("  " + tv.getText());
								spannable.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
								tv.setText(spannable);
							}
						} else
							tv.setHeight(5);
					}
				}

				tv = (TextView) view.findViewById(R.id.noItems);
				if (null != tv) {
					tv.setText(todo.subTitle);
					tv.setVisibility(bNoToDoType ? View.VISIBLE : View.GONE);
				}

				tv = (TextView) view.findViewById(R.id.subLine2);
				if (null != tv) {
					if (bNoToDoType)
						tv.setVisibility(View.GONE);
					else {
						tv.setVisibility(View.VISIBLE);
						String subLine2 = getSubLine2(todo, false);
						if (subLine2.length() > 0)
							tv.setText(subLine2);
						else
							tv.setHeight(5);
					}
				}

				tv = (TextView) view.findViewById(R.id.amount);
				if (null != tv)
					tv.setText(getAmountWithCurrency(todo));

				if (bNoToDoType) {
					ImageView iv = (ImageView) view.findViewById(R.id.iconArrow);
					if (null != iv)
						iv.setVisibility(ImageView.GONE);
				}
			}
			return view;
		}


		/**
		 * The array is sized from getCount on first use. A new adapter is created on every
		 * refresh, so the size matches items at that time. A position past the array's length gets
		 * null, and a cached view keeps its first layout.
		 */
		private View getLayoutView(int position, int layoutId, ViewGroup parent) {
			View v = null;
			if (views == null)
				views = new View[this.getCount()];

			if (position < views.length) {
				if (views[position] == null)
					views[position] = inflater.inflate(layoutId, parent,false);
				v = views[position];
			}
			return v;
		}
	}

	public void onReactivate() {
		
	}
	
	/**
	 * An empty subTitle or "not set" gives "". Exactly ten digits go through
	 * Util.formatPhoneNumber, and anything else is returned unchanged.
	 */
	private String getSubLine1(ToDo todo) {
		String subLine1 = "";
		String subTitle = todo.subTitle;
		
		if (subTitle.length() > 0 && !subTitle.equals("not set")) 
			if (subTitle.matches ("\\d{10}"))
				subLine1 = Util.formatPhoneNumber(subTitle);
			else
				subLine1 = subTitle;

		return subLine1;
	}
	
	/**
	 * Only transaction-type to-dos that have a create or send date get text; createDate takes
	 * precedence. A null expiryDate prints an empty date after the label.
	 */
	private String getSubLine2(ToDo todo, boolean multiLine) {
		StringBuilder subLine2 = new StringBuilder("");
		String type = todo.type;
		Date createDate;
		if (todo.createDate != null)
			createDate = todo.createDate;
		else
			createDate = todo.sendDate;

		if (createDate != null) {
			if (todo.isTransactionType()) {
				Resources r = fragmentActivity.getResources();
				Date dateExpires = todo.expiryDate;
				subLine2.append(r.getString(R.string.ppToDo_sent_date));
				subLine2.append(' ');
				subLine2.append(this.getDateStrFromDate(createDate));
				
				// A deposit-type to-do that is not high priority shows only the sent date.
				if ((type.equals("BusinessPaymentToDeposit") || type.equals("ConsumerPaymentToDeposit")) && !todo.getPriority().equals("High Priority"))
					return subLine2.toString();
	
				// The multi-line form, used for the click-time status message, breaks the line.
				// The list row separates the two dates with four spaces.
				if (multiLine)
					subLine2.append('\n');
				else
					subLine2.append("    ");

				if (type.equals("IncomingPaymentRequest") || type.equals("IncomingInvoiceRequest"))
					subLine2.append(r.getString(R.string.ppToDo_due_date));
				else
					subLine2.append(r.getString(R.string.ppToDo_expires_date));
					
				subLine2.append(' ');
				subLine2.append(getDateStrFromDate(dateExpires));
			}
		}

		return subLine2.toString();
	}

	/**
	 * "0.00" on a payment or money request becomes the open-request text. A transaction type with
	 * a non-negative parsed amount keeps its amount, with "" turned into "0.00". Everything else
	 * becomes "".
	 */
	private String getAmount(ToDo todo) {
		String result = todo.amount;
		long todoAmount = Common.amountLongFromString(result);

		if ("0.00".equals(result) && ("Payment Request".equals(todo.title) || "Request for Money".equals(todo.title))){
			result = fragmentActivity.getString(R.string.ppOpenRequestAmount);
		} else if (todo.isTransactionType() && todoAmount >= 0){
			result =  "".equals(result) ? "0.00" : result;
		} else {
			result =  "";
		}

		return result;
	}
	private String getAmountWithCurrency(ToDo todo){
		String result  = getAmount(todo);
		// The currency symbol is only prefixed when the text starts with a digit. Example: "12.50"
		// gains the symbol, while "" gets none.
		if (result.length() != 0 && Character.isDigit(result.charAt(0)))
			result = fragmentActivity.getString(R.string.ppDefaultCurrencySymbol) + result;
		return result;
	}
	private String getDateStrFromDate(Date d) {
		String dateString = "";
		if (d != null) {
			// MM/dd/yyyy in the default locale, so 2 March gives "03/02/…" with the year; a null
			// date gives "".
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			dateString = df.format(d);
		}
		return dateString;
	}

}
