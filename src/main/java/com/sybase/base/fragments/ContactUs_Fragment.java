/*
 * Shows contact rows: tapping a phone row opens the dialer with that row's number, and other rows
 * open the message dialog or app feedback. onResume reveals the authenticated-only section when
 * the Session says the user is signed in. Views are looked up in the container passed to
 * onCreateView.
 */
package com.sybase.base.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.AppFeedback_Screen;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Util;

public class ContactUs_Fragment extends BaseFragment {
	
	protected ViewGroup container     = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleId = R.string.contactusTitle;
	}
	
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		this.container = container;
		
		view = inflater.inflate(R.layout.contactus_fragment,container,false);
		return view;
	}

	@Override
	public void onResume() {
		setSubTabNavBtn(0);
		super.onResume();

		if (container != null) {
		    Boolean isAuthenticated = (Boolean)Session.getVal("isAuthenticated");
		    // A missing Session value counts as not authenticated, and the section is only ever
		    // made visible here, never hidden.
		    isAuthenticated = (isAuthenticated == null) ? false : isAuthenticated.booleanValue();
		    if (isAuthenticated) {
		    	LinearLayout authenticatedElements = (LinearLayout)container.findViewById(R.id.authenticatedElements);
		    	if (authenticatedElements != null) {
		    		authenticatedElements.setVisibility(View.VISIBLE);
		    	}
		    }
		}
		onReactivate();
	}
	
	@Override
	public void onReactivate() {			
	}	
	
	public void clickHandler(View view) {		
		int id = view.getId();
		String phoneNumber = "";
		// Acts only when the inflated layout is present, which is checked through the phone1 view.
		if (container.findViewById(R.id.phone1) != null) {
			if (id == R.id.row1) {
				phoneNumber = ((TextView)container.findViewById(R.id.phone1)).getText().toString();
			}
			else if (id == R.id.row2) {
				phoneNumber = ((TextView)container.findViewById(R.id.phone2)).getText().toString();
			}
			else if (id == R.id.row3) {
				phoneNumber = ((TextView)container.findViewById(R.id.phone3)).getText().toString();
			}
			else if (id == R.id.row4) {
				phoneNumber = ((TextView)container.findViewById(R.id.phone4)).getText().toString();
			}
			else if (id == R.id.sendMessage_row) {
				// The message and feedback rows leave phoneNumber empty, so no dialing follows.
				Messages_Fragment.sendMessageDialog(fragmentActivity);
			}
			else if (id == R.id.provideAppFeedback_row) {
				// Signed-in users get the feedback screen as a fragment in this activity; all
				// others get a separate activity.
				if (Util.isUserAuthenticated()) {
					fragmentActivity.replaceFragment(new AppFeedback_Fragment());
				} 
				else {					
					Intent intent = new Intent(fragmentActivity, AppFeedback_Screen.class);
					fragmentActivity.startActivity(intent);
				}
			}

			if (phoneNumber.length() > 0) {
				String url = "tel:" + phoneNumber;
		        // ACTION_DIAL opens the dialer with the number filled in, and the user still
		        // places the call.
		        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		        startActivity(intent);
			}
		}		
	}	
}
