/*
 * Collects the message that goes with a pending send-money request kept in Session. When the
 * recipient's token has type "Acount", it also has the user pick or add the email address the
 * message goes to. onResume reads the send-money object and its contact from Session, sizes and
 * filters the message field, and fills up to three email rows. Both the Done button and the
 * keyboard Done action lead to doneAction, which either saves the message and pops the fragment,
 * or sends a cloned contact with a new email to the add/edit contact web service.
 * payPeople_AddEditContactDidFinish then reads the Session handoff keys back, commits the changes
 * and switches sub-tab, or shows the returned error.
 */
package com.sybase.base.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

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
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;

public class PayPeople_PayAPerson_Message_Fragment extends BaseFragment {
	//~ Instance fields ......................................................................................................................
	protected Boolean isPopmoneyTabSelected = true;
	/**
	 * Allowed message characters, loaded from a resource in onResume and consulted for each typed
	 * or pasted character by the input filter.
	 */
	protected String validChars;
	protected EditText etMessageText;
	protected EditText etNewEmailToken;
	protected RadioButton rbEmail0;
	protected RadioButton rbEmail1;
	protected RadioButton rbEmail2;
	protected RadioButton rbEmailNew;
	/**
	 * Count of the contact's email tokens, set by onResume only in the "Acount" branch, otherwise
	 * left at its last value (initially 0); displayAddField compares it with MAX_EMAIL_TOKENS.
	 */
	protected int emailTokenCount = 0;
	
	//~ Static fields/initializers ...........................................................................................................
	protected static Fragment thisFragment = null;
	/**
	 * These four ids are the only radio ids clickHandler reacts to; getSelectedToken maps rows 0,
	 * 1 and 2 to contactEmailTokens indexes 0, 1 and 2.
	 */
	protected static final int RB_EMAIL0 = R.id.ppMessageRadioEmail0;
	protected static final int RB_EMAIL1 = R.id.ppMessageRadioEmail1;
	protected static final int RB_EMAIL2 = R.id.ppMessageRadioEmail2;
	protected static final int RB_EMAIL_NEW = R.id.ppMessageRadioEmailNew;
	/**
	 * Matches the three fixed email rows in the layout; with three or more tokens, displayAddField
	 * shows the limit dialog instead of the add field.
	 */
	public static final int	MAX_EMAIL_TOKENS		= 3;
	/**
	 * Holds a failed call's status from the web-service callback until the UI-thread runnable
	 * shows it; that runnable then resets both fields to empty.
	 */
	protected String payPeople_AddEditContactDidFinish_statusTitle = "";
	protected String payPeople_AddEditContactDidFinish_statusMessage = "";

	//~ Methods ..............................................................................................................................
	
	/**
	 *	Sets the screen title.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		titleId = R.string.ppPayAPersonMessageTitle;
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{
		super.onCreateView( inflater, container, savedInstanceState );
		// The static reference is used later as the web-service listener and to start the dial
		// intent, so it points at the most recently created view's fragment.
		thisFragment = this;
		// attachToRoot is false because the container attaches the inflated view itself.
		return inflater.inflate( R.layout.paypeople_payaperson_message, container, false );
	}
	
	
	/**
	 *	Handles some initialization.
	 */
	@Override
	public void onResume() 
	{
		setSubTabNavBtn( 0 );
		
		super.onResume();
		LogCat.Log( LogCat.d, this, ".onResume" );
		
		// Views are found through the activity, so they resolve only while this fragment's layout
		// is in the activity's hierarchy.
		etNewEmailToken = (EditText) fragmentActivity.findViewById( R.id.editText_ContactEmailToken ); 
		etMessageText = (EditText) fragmentActivity.findViewById( R.id.editText_MessageText ); 
		etMessageText.setOnEditorActionListener( new EditTextActionDoneListener() );

		
		rbEmail0 = (RadioButton) fragmentActivity.findViewById( RB_EMAIL0 );
		rbEmail1 = (RadioButton) fragmentActivity.findViewById( RB_EMAIL1 );
		rbEmail2 = (RadioButton) fragmentActivity.findViewById( RB_EMAIL2 );
		rbEmailNew = (RadioButton) fragmentActivity.findViewById( RB_EMAIL_NEW );

		isPopmoneyTabSelected = (Boolean) Session.getVal( "paypeople_Contact_PopmoneyTab" );
		PayPeople_SendMoney payPeopleSendMoney = (PayPeople_SendMoney) Session.getVal( "paypeople_sendmoney_object" );
		PayPeople_Contact payPeopleContact = null;
		if (
			payPeopleSendMoney != null
		) {	// existing ppSendMoney
			payPeopleContact = payPeopleSendMoney.payPeopleContact;
		}
	    if (payPeopleContact != null) {
	        PayPeople_ContactToken contactToken = payPeopleContact.selectedContactToken;
	        
			if (contactToken == null)  // not specified, so, use default
				contactToken = payPeopleContact.getDefaultContactToken();
	        
	        // Instructions start from the phone limit and are rebuilt below only when the token
	        // type changes the limit, so text and filter always show the same maxSize.
	        String instructions;
	        // Max will be a baseline for the # of characters the end user can enter
	        // It may change depending on the type of the contact token
			int maxSize = getResources().getInteger( R.integer.payPeopleMessagePhoneMaxSize );
			instructions = MessageFormat.format( fragmentActivity.getString( R.string.ppPayAPersonMessageInstructions ), maxSize );
			LogCat.Log( LogCat.d, this, ".clickHandler Msg: " + instructions );
	        String subject = payPeopleSendMoney.getDisplayMessageSubject();
	        LogCat.Log( LogCat.d, this, ".onResume: subject=" + subject );
	        
	        // "Email" selects the email limit and "Acount" the account limit; any other or missing
	        // type keeps the phone limit.
	        if (
					( contactToken != null )
				&&	( contactToken.type != null )
			) {
	    		if ( contactToken.type.equals( "Email" ) ) {
	    			maxSize = getResources().getInteger( R.integer.payPeopleMessageEmailMaxSize );
	    			instructions = MessageFormat.format( fragmentActivity.getString( R.string.ppPayAPersonMessageInstructions ), maxSize );
	    		}
	    		else if ( contactToken.type.equals( "Acount" ) ) {
					maxSize = getResources().getInteger( R.integer.payPeopleMessageAccountMaxSize );
					instructions = MessageFormat.format( fragmentActivity.getString( R.string.ppPayAPersonMessageInstructions ), maxSize );
	    		}
	        }
	        
	        TextView field = (TextView) fragmentActivity.findViewById( R.id.ppMessageSubject );
	        if ( field != null ) {
	        	field.setText( subject );
	        }
	        if ( etMessageText != null ) {
	        	// Unlimited max lines with horizontal scrolling off lets long text wrap, while
	        	// setLines fixes the visible height to the configured line count.
	        	etMessageText.setMaxLines( Integer.MAX_VALUE );
	        	etMessageText.setHorizontallyScrolling( false );
	        	etMessageText.setLines( fragmentActivity.getResources().getInteger( R.integer.payPeopleMessageMaxDisplayLines ) );
	        	if ( payPeopleSendMoney.message != null )
	        		etMessageText.setText( payPeopleSendMoney.message );
	        	etMessageText.setHint( fragmentActivity.getString( R.string.ppPayAPersonMessageHint ) );
	        	etMessageText.setVisibility( View.VISIBLE );
	        	//	Add the length filter
	            InputFilter fMaxChars = new InputFilter.LengthFilter( maxSize );
				// Read into a field so the anonymous filter below sees the current value on every
				// call.
				validChars = fragmentActivity.getString( R.string.validMessageChars );
	            // keeps only the characters listed in validChars
	            final InputFilter fValidChars = new InputFilter() {
	    		    // Returns only the accepted characters of the inserted range start..end; it
	    		    // never returns null, so the insert is always replaced by the filtered text.
	    		    // For example, if only letters are valid, pasting "ab#" inserts "ab", and
	    		    // all-invalid input inserts nothing.
	    		    @Override
	    		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
	    		    {
	    		        StringBuffer sb = new StringBuffer();
	    		        for ( int i = start ; i < end; i++ ) {
	    		            char c = source.charAt( i );
	    		            if ( Util.validCharCheck( Character.toString( c ), validChars ) )
	    		            {
	    		                sb.append( c );
	    		            }
	    		        }
	    		        return sb;
	    		    }
	    		};
	            // Android applies filters in array order, so the length cap trims an insert first
	            // and the character filter then works on what remains.
	            InputFilter[] filters = new InputFilter[]{ fMaxChars, fValidChars };
	        	etMessageText.setFilters( filters );
	        }
	        field = (TextView) fragmentActivity.findViewById( R.id.ppMessageInstructions );
	        if ( field != null ) {
	        	field.setText( instructions );
	        }
	    	// Only this token type shows the email section and radio rows; the comparison here
	    	// ignores case.
	    	if ( "Acount".equalsIgnoreCase( contactToken.type ) ) {
	    		LinearLayout ll = (LinearLayout) fragmentActivity.findViewById( R.id.LL_ppMessageEmailAddress );
	    		if ( ll != null ) {
	    			ll.setVisibility( View.VISIBLE );
	    		}
	    		
	            // see if we have any email addresses to present
	    		emailTokenCount = ( payPeopleContact.contactEmailTokens == null ) ? 0 : payPeopleContact.contactEmailTokens.size();
	    		// With no email tokens the loop is skipped, and the add field is opened directly
	    		// below.
	    		LogCat.Log( LogCat.d, this, ".onResume: emailTokenCount=" + emailTokenCount );
	    		if ( emailTokenCount > 0 ) {
	    			PayPeople_ContactToken defaultEmailToken = payPeopleContact.getDefaultEmailToken();
		    		RadioButton	rb;
		    		LinearLayout	ll1;
	    			// Each token index i is bound to views by building id names from i and
	    			// resolving them with getIdentifier, so the layout must define rows 0 to 2
	    			// with exactly these names.
	    			for ( int i = 0; i < emailTokenCount; ++i ) {
	    				PayPeople_ContactToken payPeopleContactToken = payPeopleContact.contactEmailTokens.get( i );
	    				// Only an exact "Active" status shows the radio; any other status hides it
	    				// and shows the suspended row, which displays the address as text instead.
	    				boolean activeToken = payPeopleContactToken.status.equals( "Active" );
	    				
	    				String resStr = "ppMessageRadioEmail" + String.valueOf( i ) ;
		    			int resID = getResources().getIdentifier( resStr, "id", fragmentActivity.getPackageName() );
		    			rb = (RadioButton) fragmentActivity.findViewById( resID );	// found it
		    			
	    				resStr = "LL_ppMessageRadioSuspendedEmail" + String.valueOf( i ) ;
		    			resID = getResources().getIdentifier( resStr, "id", fragmentActivity.getPackageName() );
		    			ll1 = (LinearLayout) fragmentActivity.findViewById( resID );	// found it
		    			
	    				// Visibility is set both ways for every row, so a row that was suspended
	    				// on an earlier resume is hidden again once its token becomes active.
	    				rb.setVisibility( activeToken ? View.VISIBLE : View.GONE );
	    				ll1.setVisibility( !activeToken ? View.VISIBLE : View.GONE );
	    				if ( activeToken ) {  // set the values
	    					rb.setText( payPeopleContactToken.getFormattedValue() );
	    					// The row whose value equals the default email token's value, ignoring
	    					// case, is checked; checkRadioButton first unchecks every other row.
	    					if (
		    						( defaultEmailToken != null )
		    					&&	( defaultEmailToken.value != null )
		    					&&	( defaultEmailToken.value.equalsIgnoreCase( payPeopleContactToken.value ) )
		    				)
	    						checkRadioButton( rb );	//	set default
	    				}
	    				else {
		    				resStr = "ppMessageSuspendedEmail" + String.valueOf( i ) ;
			    			resID = getResources().getIdentifier( resStr, "id", fragmentActivity.getPackageName() );
			    			TextView tv = (TextView) fragmentActivity.findViewById( resID );	// found it		    			
		    				tv.setText( payPeopleContactToken.getFormattedValue() );
	    				}
	    			}
	    		}
	    		// The add-email button is shown whenever the email section is shown;
	    		// displayAddField hides it again once the new-address row opens.
	    		LinearLayout llEmailButton = (LinearLayout) fragmentActivity.findViewById( R.id.llEmailBtn );
	    		llEmailButton.setVisibility( View.VISIBLE );
	    		if ( emailTokenCount == 0 ) {
	    			displayAddField();
	    		}
			}
	    }
        
    // Runs for every token type and even when Session holds no send-money contact, so the message
    // field always gets focus.
    if ( etMessageText != null ) {
    	etMessageText.requestFocus();
    	// delay showing the keyboard until the message field has focus
    	View view = getView();
    	if ( view != null ) {
    		// The 100 ms delay gives requestFocus time to take effect before the keyboard is
    		// shown; the null check covers the field being cleared in the meantime.
    		view.postDelayed(
    			new Runnable() {
		    		public void run() {
		    			// Have focus now, so, pop up the keyboard
		    			if ( etMessageText != null ) {
		    				Util.displaySoftKeyboard( etMessageText );
		    			}
		    		}
		    	}, 100
		    );
    	}
    }
}
	
	
	/**
	 *	Click event handler.  Acts depending on which view has been clicked.
	 */
	@Override
	public void clickHandler( 	View 	v )
	{
		LogCat.Log( LogCat.d, thisFragment, ".clickHandler" );
		
		// Unknown ids fall through all branches and do nothing.
		int clickedViewId = v.getId();
		if (
					( clickedViewId == R.id.llEmailBtn )
			
			) {
			// Opens the new-address row, or the limit dialog when three email tokens already
			// exist.
			displayAddField();
		}
		else if  ( (clickedViewId == R.id.ppMessageDoneBtn)) {
			doneAction(v);
		}
		else if (	// see if one of the radio buttons was pressed
				( clickedViewId == RB_EMAIL0 )
			||	( clickedViewId == RB_EMAIL1 )
			||	( clickedViewId == RB_EMAIL2 )
			||	( clickedViewId == RB_EMAIL_NEW )
		) {
			// Radio clicks are handled here rather than by a group, so checkRadioButton keeps
			// exactly one of the four checked.
			RadioButton rb = (RadioButton) fragmentActivity.findViewById( clickedViewId );
			checkRadioButton( rb );
		}	
		
		return;
	}
	
	
	// Called back by the payPeople_AddEditContact web service call in doneAction
	public void payPeople_AddEditContactDidFinish(
		AndHttpReq							req,
		AndHttpResp							resp,
        Boolean                         	wasSuccessful,
        PayPeople_Contact               	payPeopleContact,
        String                          	statusCode,
        String                          	statusMessage,
        String                          	statusTitle
    )
    {
		// Removes the please-wait alert that doneAction shows before the call, whatever the
		// outcome.
		Alerts.getInstance().dismissAlert();
		if ( wasSuccessful ) {
			// Get the updated contact saved before the web service call
			PayPeople_Contact updatedContact = (PayPeople_Contact) Session.getVal( "paypeople_Contact_SendMsg_Sent" );
			
			// Update Session data for contact query
			PayPeople_SendMoney payPeopleSendMoney = (PayPeople_SendMoney) Session.getVal( "paypeople_sendmoney_object" );
			// The contact comes from the handoff key doneAction set before the call: a clone with
			// the new email added.
			payPeopleSendMoney.payPeopleContact = updatedContact;	// replace with the updated values
			payPeopleSendMoney.message = etMessageText.getText().toString().trim();

			// Also update extra Codes: set the message email when there is a message, else remove it
			if ( payPeopleSendMoney.extra != null  )  {
				// Mirrors doneAction: MESSAGEEMAIL takes the new email only when the trimmed
				// message is non-empty, and a blank message removes the key.
				if ( payPeopleSendMoney.message.length() > 0 ) {
					payPeopleSendMoney.extra.put( "MESSAGEEMAIL",  (String) Session.getVal( "paypeople_Contact_SendMsg_Email" ) );
				}
				else {
					payPeopleSendMoney.extra.remove( "MESSAGEEMAIL" );
				}
			}
			
			Session.setVal( "paypeople_sendmoney_object", payPeopleSendMoney );
			// Both handoff keys are cleared so a later callback cannot pick up stale values.
			Session.remVal( "paypeople_Contact_SendMsg_Sent" );
			Session.remVal( "paypeople_Contact_SendMsg_Email" );
			// Also reset in Session data for paypeople_Contacts so that the contact query reflects the new token
			PayPeople_Contacts payPeopleContacts = (PayPeople_Contacts) Session.getVal( "paypeople_Contacts" );
			// The cached contacts list must hold the updated contact too, or later duplicate and
			// suspended-address checks would miss the new email.
			payPeopleContacts.updatePopmoneyContact( updatedContact );	// replace in the List
			Session.setVal( "paypeople_Contacts", payPeopleContacts );

			View view = getView();
			// If the view is gone, the Session updates above still stand but neither the keyboard
			// nor navigation is touched.
			if (view == null)
				return;
			InputMethodManager inputMgr = (InputMethodManager)view.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
			inputMgr.hideSoftInputFromWindow( view.getWindowToken(), 0 );

			// Navigation is posted to the UI thread, so it works whichever thread delivers this
			// callback.
			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
					InternalTab_Screen.getInstance().subTabNav_SetFragment(
							InternalTab_Screen.PAYPEOPLE_SUBPAGE_PAYAPERSON );
				}
			});
		}
		else if ( ( statusMessage != null ) && ( statusMessage.length() > 0 ) ) {
			// A failure with a null or empty status message shows nothing to the user.
			payPeople_AddEditContactDidFinish_statusTitle = statusTitle;
			payPeople_AddEditContactDidFinish_statusMessage = statusMessage;
			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Title and message are joined by a blank line, for example "Error" + "\n\n" +
					// "Bad address"; an empty title leaves only the message.
					String errMsg = payPeople_AddEditContactDidFinish_statusTitle;
					if ( ( errMsg != null ) && ( errMsg.length() > 0 ) ) {
						errMsg += "\n\n";
					}
					errMsg += payPeople_AddEditContactDidFinish_statusMessage;
					Alerts.getInstance().showError( errMsg, fragmentActivity );
					payPeople_AddEditContactDidFinish_statusTitle = "";
					payPeople_AddEditContactDidFinish_statusMessage = "";
				}
			});
		}
    }


	private void displayAddField()
	{
		// Counts 0 to 2 open the add field; 3 or more open the limit dialog.
		if ( emailTokenCount < MAX_EMAIL_TOKENS ) {
		    if (
		    		( rbEmailNew != null )
		    	&&	( etNewEmailToken != null )
		    ) {
				// Shows the new-address row and moves focus to its input so the user can type at
				// once.
				LinearLayout ll = (LinearLayout) fragmentActivity.findViewById( R.id.LL_ppMessageRadioEmailNew );
				if ( ll != null ) {
					ll.setVisibility( View.VISIBLE );
				}
				
				ll = (LinearLayout) fragmentActivity.findViewById( R.id.LL_ppMessageRadioEmailNew );
				if ( ll != null ) {
					ll.setVisibility( View.VISIBLE );
				}
				// Checking rbEmailNew makes getSelectedToken return a fresh token built from the
				// typed text.
				checkRadioButton( rbEmailNew );
				etNewEmailToken.requestFocus();

	    		LinearLayout llEmailButton = (LinearLayout) fragmentActivity.findViewById( R.id.llEmailBtn );
				if ( llEmailButton != null ) {
		    		llEmailButton.setVisibility( View.GONE );
				}
				rbEmailNew.setVisibility( View.VISIBLE );
				checkRadioButton( rbEmailNew );
				etNewEmailToken.setVisibility( View.VISIBLE );
				etNewEmailToken.requestFocus();
				Util.displaySoftKeyboard( etNewEmailToken );
		    }
		}
		else {
			// Built inside runOnUiThread, so the dialog is created on the UI thread even if this
			// is reached from elsewhere.
			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
							String supportPhone = fragmentActivity.getString( R.string.contactUs_phone1 );
							String title = fragmentActivity.getString( R.string.paypeople_contact_maxEmailTokensReachedTitle );
							String format = fragmentActivity.getString( R.string.paypeople_contact_maxEmailTokensReached );
							String message = MessageFormat.format( format, supportPhone );
							AlertDialog.Builder builder = new AlertDialog.Builder( fragmentActivity );
							   builder.setTitle( title );
							   builder.setMessage( message );
							   // The positive button carries the cancel label and only closes the
							   // dialog.
							   builder.setPositiveButton(
									 fragmentActivity.getString( R.string.paypeople_result_dialogbutton_cancel ),
									 new DialogInterface.OnClickListener() {
									       public void onClick( DialogInterface dialog, int id ) {
									           // cancel
									       }
									   }
							   );
							   // The negative button carries the call label and opens the dialer
							   // with the support number.
							   builder.setNegativeButton(
									 fragmentActivity.getString( R.string.paypeople_result_dialogbutton_call ),
									 new DialogInterface.OnClickListener() {
									       public void onClick( DialogInterface dialog, int id ) {
			                                    // ACTION_DIAL only fills the dialer with the number;
			                                    // the user still places the call.
			                                    String url = "tel:" + fragmentActivity.getString( R.string.contactUs_phone1 );
			                                   Intent intent = new Intent( Intent.ACTION_DIAL, Uri.parse( url ) );
			                                   thisFragment.startActivity( intent );
								               dialog.dismiss(); 
									       }
									   }
							   );
							// Showing a dialog for a finishing activity throws a window error on
							// Android, so it is skipped then.
							if ( !fragmentActivity.isFinishing() )
								builder.show();
				}
			});
		}
	}


	protected void checkRadioButton( RadioButton rb )
	{
		// Clearing first keeps the single-selection rule across the four buttons; rb must be
		// non-null.
		clearRadioSelection();
		rb.setChecked( true );
		return;
	}


	protected void clearRadioSelection()
	{
		// All four radio fields must already be set by onResume, or these calls throw.
		rbEmail0.setChecked( false );
		rbEmail1.setChecked( false );
		rbEmail2.setChecked( false );
		rbEmailNew.setChecked( false );
		return;
	}


	/**
	 * Maps the checked radio to a token, testing rows 0, 1 and 2 and then the new row, and the
	 * first checked wins. Rows 0 to 2 return existing contactEmailTokens entries by index, the new
	 * row returns a fresh token, and none checked returns null.
	 */
	protected PayPeople_ContactToken getSelectedToken()
	{
		PayPeople_SendMoney payPeopleSendMoney = (PayPeople_SendMoney) Session.getVal( "paypeople_sendmoney_object" );
		PayPeople_Contact payPeopleContact = payPeopleSendMoney.payPeopleContact;
		PayPeople_ContactToken payPeopleContactToken = null;
		// Session must still hold the send-money object and its contact, since both are
		// dereferenced above without checks.
		if ( rbEmail0.isChecked() ) {
			payPeopleContactToken = payPeopleContact.contactEmailTokens.get( 0 ) ;
		}
		else if ( rbEmail1.isChecked() ) {
			payPeopleContactToken = payPeopleContact.contactEmailTokens.get( 1 ) ;
		}
		else if ( rbEmail2.isChecked() ) {
			payPeopleContactToken = payPeopleContact.contactEmailTokens.get( 2 ) ;
		}
		else if ( rbEmailNew.isChecked() ) {
			// Only value is set on this fresh token; its other fields keep their default values,
			// and doneAction uses isNew to tell it from stored tokens.
			payPeopleContactToken = new PayPeople_ContactToken();
			payPeopleContactToken.value = etNewEmailToken.getText().toString().trim();
		}
		return payPeopleContactToken;
	}


	@Override
	public void onReactivate()
	{
		//	do nothing
		return;
	}
	
	/**
	 * Handles only IME_ACTION_DONE; returning false for other actions lets the editor's default
	 * handling run.
	 */
	public class EditTextActionDoneListener implements TextView.OnEditorActionListener{

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Hides the keyboard and then runs doneAction, the same path as the Done button.
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				InputMethodManager inputMgr = (InputMethodManager)v.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
				inputMgr.hideSoftInputFromWindow( v.getWindowToken(), 0 );
				
				//this is the same functionality as the 'Done' button clickHandler
				doneAction(v);
				
				handled = true;
				
			}
			return handled;
		}
		
	}
	
	/**
	 * Done button clicked, the field data will be set in the session, and we will return to the previous fragment.
	 */
	public void doneAction( View view )
	{
		// The contact list is fetched up front for the duplicate and suspended-address checks in
		// the email branch.
		PayPeople_Contacts payPeopleContacts = (PayPeople_Contacts) Session.getVal( "paypeople_Contacts" );
		PayPeople_SendMoney payPeopleSendMoney = (PayPeople_SendMoney) Session.getVal( "paypeople_sendmoney_object" );
    	PayPeople_Contact payPeopleContact = null;
	    PayPeople_ContactToken contactToken = null;
	    // The token is resolved the same way as in onResume, the selected token or else the
	    // default, so both methods decide the email branch alike.
	    if ( payPeopleSendMoney != null )
	    	payPeopleContact = payPeopleSendMoney.payPeopleContact;
	    if ( payPeopleContact != null ) {
	    	contactToken = payPeopleContact.selectedContactToken;
	    	if ( contactToken == null ) { // not specified, so, use default
	    		contactToken = payPeopleContact.getDefaultContactToken();
	    	}
	    }
		// Only an exact "Acount" type goes through email selection; any other type, or no token,
		// saves the message and leaves.
		if (
				( contactToken != null )
			&&	( contactToken.type != null )
			&&	( contactToken.type.equals( "Acount" ) )
		) {	// sending an email so, handle addition of email and/or processing of selection
			PayPeople_ContactToken selectedEmailToken = getSelectedToken();
			// The selected token must have status "Active", in any case; otherwise a toast asks
			// for an email address.
			if (
					( selectedEmailToken != null )
				&&	( "Active".equalsIgnoreCase( selectedEmailToken.status ) )
			) {
				String email = selectedEmailToken.value;
				LogCat.Log( LogCat.d, this, ".clickHandler: email=" + email );
				// The address must be non-empty, pass the format check, and not be suspended on
				// any contact in the list.
				if (
						( email.length() > 0 )
					&&	( Util.isEmailAddressValid( email ) )
					&&	( !payPeopleContacts.hasSuspendedEmailAddress( email ) )
				) {	// a non-blank, valid, not-suspended email address
					// A new address must be unique across all contacts before it is added.
					if ( selectedEmailToken.isNew() ) {
						if ( payPeopleContacts.containsEmailAddress( email ) ) {
							Alerts.getInstance().showError(
									fragmentActivity.getResources().getString( R.string.paypeople_contact_emailAddressNotUnique ),
									fragmentActivity
							);
						}
						else {
							// need to add new email address to the contact
							PayPeople_Contact updatedContact = null;
							// The clone is what gets edited, so the Session contact stays
							// unchanged until the web service reports success.
							try {
								updatedContact = (PayPeople_Contact) payPeopleContact.clone();
							}
							catch ( CloneNotSupportedException e ) {
								LogCat.Log( LogCat.e, this, ".clickHandler: Clone PayPeopleContact", e );
							}
							// The two Session keys set next are the handoff that
							// payPeople_AddEditContactDidFinish reads, so they must be stored
							// before the call is made.
							updatedContact.addEmailToken( email );

							// Save that state we are sending a Contact and the email used
							Session.setVal(
									"paypeople_Contact_SendMsg_Email", email
							);
							Session.setVal(
									"paypeople_Contact_SendMsg_Sent", updatedContact
							);
							
							// Please-wait stays up until the callback dismisses it.
							Alerts.getInstance().showPleaseWait(
									fragmentActivity.getResources().getString( R.string.paypeople_contact_updatingContact ),
									fragmentActivity
							);
							// The result arrives asynchronously through
							// payPeople_AddEditContactDidFinish on thisFragment; this method
							// returns without popping the fragment.
							MBWebServices.getInstance().payPeople_AddEditContact(
									(UserBean) Session.getVal( "user_Bean" ),
									(CE_SSO) Session.getVal( "paypeople_ce_sso" ),
									updatedContact,
									false,
									thisFragment	// listener
							);							
						}
					}
					else {	// existing email, but, check if not valid
						// An existing address is also checked against this contact's own suspended
						// addresses before it is used.
						if ( payPeopleContact.hasSuspendedEmailAddress( email ) ) {
							LogCat.Log( LogCat.d, this, ".clickHandler: existing email " + email + " has been suspended" );
							Alerts.getInstance().showError(
									fragmentActivity.getResources().getString( R.string.paypeople_contact_emailAddressProblem ),
									fragmentActivity
							);
						}
						else {
							LogCat.Log( LogCat.d, this, ".clickHandler: existing email " + email + " is not suspended" );
							// save the potentially changed message
							PayPeople_SendMoney payPeopleSendMoney2 =
									(PayPeople_SendMoney) Session.getVal( "paypeople_sendmoney_object" );
							// The message is trimmed before saving, so whitespace-only text counts
							// as empty for the MESSAGEEMAIL rule below.
							payPeopleSendMoney2.message = etMessageText.getText().toString().trim();
							
							// Also update extra Codes: set the message email when there is a message, else remove it
							if ( payPeopleSendMoney2.extra != null  )  {
								// A non-empty message stores the chosen email under MESSAGEEMAIL;
								// an empty message removes the key.
								if ( payPeopleSendMoney2.message.length() > 0 ) {
									payPeopleSendMoney2.extra.put( "MESSAGEEMAIL", email );
								}
								else {
									payPeopleSendMoney2.extra.remove( "MESSAGEEMAIL" );
								}
							}
							
							Session.setVal( "paypeople_sendmoney_object", payPeopleSendMoney2 );
							InputMethodManager inputMgr = (InputMethodManager)view.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
							// The keyboard is hidden, and popFragment then returns to the
							// send-money screen.
							if ( inputMgr != null )
								inputMgr.hideSoftInputFromWindow( view.getWindowToken(), 0 );
							
							// just go back to resume the Send Money
							fragmentActivity.popFragment();
						}
					}
				}
				else {
					// For a rejected new address the input is cleared so the user retypes it;
					// stored addresses are left as they are.
					LogCat.Log( LogCat.d, this, ".clickHandler: email " + email + " is blank, not 10 digits, or suspended" );
					if ( selectedEmailToken.isNew() )
						etNewEmailToken.setText( "" );
					Alerts.getInstance().showError(
							fragmentActivity.getResources().getString( R.string.paypeople_contact_emailAddressProblem ),
							fragmentActivity
					);
				}
			}
			else {
				// Reached when no radio is checked or the selected token is not active.
				Toast.makeText( fragmentActivity, fragmentActivity.getString( R.string.ppPayAPersonMessageErrNeedEmailAddress ), Toast.LENGTH_LONG ).show();
			}
		}
		else {
			// Non-email path: saves the trimmed message, hides the keyboard and pops back with no
			// web-service call.
			PayPeople_SendMoney payPeopleSendMoney2 =
					(PayPeople_SendMoney) Session.getVal( "paypeople_sendmoney_object" );
			payPeopleSendMoney2.message = etMessageText.getText().toString().trim();
			Session.setVal( "paypeople_sendmoney_object", payPeopleSendMoney2 );
			InputMethodManager inputMgr = (InputMethodManager)view.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
			inputMgr.hideSoftInputFromWindow( view.getWindowToken(), 0 );
			fragmentActivity.popFragment();
		}
		
		return;
	}
}
