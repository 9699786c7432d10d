/*
 * Compose dialog for a subject and message body that fills a Mail object of type MESSAGE and hands
 * completion to a subclass through onOK. The constructor builds the layout with drawContent, which
 * can be called again later to re-inflate it while saveData and restoreData carry typed text and
 * hints across. setToReply switches to reply mode: it hides the editable subject, shows a
 * read-only reply subject, and appends quoted text to the body, with both cut to the current
 * length limits. On OK, validDataCheck must pass before onOK runs, and getMailObject copies the
 * trimmed field text into the Mail.
 */
package com.sybase.base.common;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.Mail;

abstract public class Dialog_Message 
extends Dialog 
implements View.OnClickListener
{
	/**
	 * Holds the most recently constructed dialog; each constructor call replaces it.
	 */
	protected static Dialog_Message 	_myInstance = null; // Singleton	
	public static Dialog_Message getInstance() { return _myInstance; }
	
	private EditText 	message 		= null;
	private EditText 	subject 		= null;	
	private TextView 	replySubject 	= null;
	private Mail 		mail 			= null;
	/**
	 * Character whitelist read by the content filter through isValidChar. Subject and message
	 * share it, so the last non-empty string passed to setFilter applies to both fields.
	 */
	private String 		validChars		= "";
	private Context 	currentContext 	= null;

	static private final int maxSubjectLenDefault = 100; // default
	static private final int maxMessageLenDefault = 1023; // default
	static private final int widthTargetPercentage = 90;

	private String messageText 		= "";
	private String messageHint 		= "";
	private String subjectText 		= "";
	private String subjectHint 		= "";
	private String replySubjectText	= "";
	
	/**
	 * Current length limits. setToReply also uses them to truncate, and drawContent reapplies them
	 * after re-inflating the views.
	 */
	private int maxSubjectLen 		= maxSubjectLenDefault;
	private int maxMessageLen 		= maxMessageLenDefault;	
	
	public Dialog_Message(Context context) 
	{
		super(context);
		currentContext 	 	= context;
		_myInstance			= this;
		Util.sessionCheck();
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		maxSubjectLen 		= maxSubjectLenDefault;
		maxMessageLen 		= maxMessageLenDefault;
		messageText 		= "";
		messageHint 		= "";
		subjectText 		= "";
		subjectHint 		= "";
		replySubjectText	= "";

		mail 					= new Mail();
		mail.type 				= "MESSAGE";		
		drawContent();
	}
	
	/**
	 * Rebuilds the layout while keeping what was typed. Current text and hints are saved first,
	 * the views are re-inflated, filters and sizing are reapplied, then the saved values are
	 * written back. On the first call the view fields are still null, so nothing is saved and the
	 * empty text defaults are restored; an empty saved hint is not written back.
	 */
	public void drawContent()
	{
		saveData();
		
		setContentView(R.layout.dialog_message);
		message 		= (EditText)findViewById(R.id.dlgMessageBody);
		subject 		= (EditText)findViewById(R.id.dlgSubject);
		replySubject 	= (TextView)findViewById(R.id.dlgReplySubject);
		// Clears and hides any error text so a rebuilt layout starts with no error shown.
		showErrorMessage("");
		
		View dlgOkBtn = this.findViewById(R.id.dlgOkBtn);
		if (dlgOkBtn != null) 
		{
			dlgOkBtn.setOnClickListener(this);
		}
		View dlgCancelBtn = this.findViewById(R.id.dlgCancelBtn);
		if (dlgCancelBtn != null) 
		{
			dlgCancelBtn.setOnClickListener(this);
		}
		Resources res = currentContext.getResources();
		// The subject hint is only set when the layout has a reply subject view, and that view
		// starts hidden until setToReply shows it.
		if (replySubject != null)
		{
			replySubject.setVisibility(View.GONE);
			setSubjectHint(res.getString(R.string.subjectHint));
		}

		// Freshly inflated views carry no filters, so the stored limits and whitelist are
		// reapplied on every rebuild.
		setSubjectFilter(maxSubjectLen, res.getString(R.string.validMessageChars));
		setMessageFilter(maxMessageLen, res.getString(R.string.validMessageChars));	
		
			Display d = null;
			WindowManager mgr = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        	if (mgr != null)
        	{
        		d = mgr.getDefaultDisplay();
        	}
        	int width = 0;
        	if (d != null)
        	{
        		width = d.getWidth();
        	}
			if (width > 0)
			{
				LinearLayout dlg = (LinearLayout)findViewById(R.id.messageDlg);			
				if (dlg != null)
				{
					ViewGroup.LayoutParams params = dlg.getLayoutParams();
					// Integer math on the display width, e.g. 1080 px gives 1080 * 90 / 100 = 972
					// px.
					params.width = width * widthTargetPercentage / 100;
					dlg.setLayoutParams(params);
				}
			}			

		final EditText dlgMessageBody 	= (EditText)findViewById(R.id.dlgMessageBody);
		if (dlgMessageBody != null)
		{
			// Uses fewer visible lines in landscape, where vertical space is short.
			dlgMessageBody.setLines(Util.isLandscapeOrientation(currentContext) ? 3 : 6);
		}
				
		restoreData();
	}
	
	private void saveData()
	{
		if (message != null)
		{
			messageText = message.getText().toString();
			messageHint = (message.getHint() != null) ? message.getHint().toString() : "";
		}
		
		if (subject != null)
		{
			subjectText = subject.getText().toString();
			subjectHint = (subject.getHint() != null) ? subject.getHint().toString() : "";
		}

		if(replySubject != null)
		{
			replySubjectText = replySubject.getText().toString();
		}
	}
	
	private void restoreData()
	{
		// Reply state is restored first. setToReply hides the subject and shows the reply subject,
		// but the subject and body text it appends are then replaced by the saved text below, so
		// only its visibility changes remain.
		if (replySubject != null)
		{
			replySubject.setText(replySubjectText);
			if ((replySubjectText.length() > 0) && (mail != null))
			{
				setToReply(mail);
			}
		}
	
		if (message != null)
		{
			message.setText(messageText);
			if (messageHint.length() > 0) message.setHint(messageHint);
		}
		if (subject != null)
		{
			subject.setText(subjectText);
			if (subjectHint.length() > 0) subject.setHint(subjectHint);
		}
	}
	
	/**
	 * Appends rather than replaces; null or empty input is ignored.
	 */
	public void setMessage(String s)
	{
		if (message != null)
		{
			if ((s != null) && (s.length() > 0))
			{
				message.append(s);
			}
		}
	}
	
	/**
	 * Same append rule as setMessage: existing subject text is kept.
	 */
	public void setSubject(String s)
	{
		if (subject != null)
		{
			if ((s != null) && (s.length() > 0))
			{
				subject.append(s);
			}
		}
	}
	
	public void setSubjectHint(String s)
	{
		if (subject != null)
		{
			subject.setHint(s);
		}
	}
	
	public void setMessageHint(String s)
	{
		if (message != null)
		{
			message.setHint(s);
		}
	}
	
	public void setSubjectFilter(int maxChars, String validChars)
	{
		maxSubjectLen = maxChars;		
		setFilter(maxChars, validChars, subject);
	}
	
	public void setMessageFilter(int maxChars, String validChars)
	{
		maxMessageLen = maxChars;		
		setFilter(maxChars, validChars, message);
	}
	
	/**
	 * Builds an array holding just the filters that apply: a length cap when maxChars is positive
	 * and a whitelist filter when validChars is non-empty. When neither applies, the input's
	 * existing filters are left as they are.
	 */
	private void setFilter(int maxChars, String validChars, EditText input)
	{
		InputFilter[] fa 		= null;
		InputFilter fMaxChars 	= null;
		InputFilter fValidChars = null;

		int cnt = 0;
		
		if (maxChars > 0)
		{
			cnt++;
			fMaxChars = new InputFilter.LengthFilter(maxChars);
		}
		
		if ((validChars != null) && (validChars.length() > 0))
		{
			cnt++;
			this.validChars = validChars;
			fValidChars = new InputFilter()
			{
				@Override
				public CharSequence filter(CharSequence source,
						int start, int end, Spanned dest, int dstart, int dend) 
				{
					// Returning null tells Android to accept the source unchanged. Returning the
					// buffer replaces the inserted text with only its valid characters, so pasting
					// "a#b" when '#' is not in the whitelist inserts "ab".
					boolean isExistText = true;
					StringBuffer str = new StringBuffer();
					
					for (int i = start; i < end; i++) 
				    {
						char c = source.charAt(i);
				        if (Dialog_Message.this.isValidChar(c))
				        {
				        	str.append(c);
				        }
				        else
				        {
				        	isExistText = false;
				        }
				    }
					if (isExistText) { str = null; }

					return str;
				}
			};
		}
		
		if (cnt > 0)
		{
			fa = new InputFilter[cnt];
			int idx = 0;
			if (fMaxChars != null) 	fa[idx++] = fMaxChars;
			if (fValidChars != null) fa[idx++] = fValidChars;
			input.setFilters(fa);
		}
	}
	
	private boolean isValidChar(char c) 
	{ 
		return Util.validCharCheck(Character.toString(c), validChars);
	}


	public void setToReply(Mail m)
	{
		if (m != null)
		{
			mail = m;
			Resources res = currentContext.getResources();
			if (subject != null)
			{
				subject.setVisibility(View.GONE);
				String s = res.getString(R.string.messageReplySubjectPrepend);
				
				// The prefix is added, with a space, only when the original subject does not
				// already start with it, so replying to a reply does not stack prefixes.
				if (m.subject.indexOf(s) != 0)
				{
					s += " " + m.subject;
				}
				else
				{
					s = m.subject;
				}
				
				// Cuts the subject so the result is exactly the limit: with 100, a 120-char
				// subject keeps 97 chars plus "..." for 100.
				if (s.length() > maxSubjectLen)
				{
					s = s.substring(0, maxSubjectLen-3) + "...";
				}	
				
				subject.append(s);
			}
			
			if (replySubject != null)
			{
				// Shows the subject just appended. The editable field is hidden but keeps its
				// text, which validDataCheck and getMailObject still read.
				replySubject.setText((subject != null) ? subject.getText().toString() : subjectText);
				replySubject.setVisibility(View.VISIBLE);
			}

			if (message != null)
			{
				String s = res.getString(R.string.messageReplyContentSeparator) + m.body;
				
				if (s.length() > maxMessageLen)
				{
					s = s.substring(0, maxMessageLen-3) + "...";
				}	
				
				message.append(s);
				
				// The caret is moved only when position 1 exists; setting 1 and then 0 leaves it
				// at position 0, ahead of the quoted text.
				if (s.length() > 1)
				{
					// move the cursor back to the start of the text
					message.setSelection(1);
					message.setSelection(0);
				}				
			}
		}
	}
	
	/**
	 * Writes the trimmed field text into the held Mail and returns that same object. It is the one
	 * built in the constructor, or the one last passed to setToReply.
	 */
	public Mail getMailObject()
	{
		if (message != null)
		{
			mail.body 	= message.getText().toString().trim();
		}
		if (subject != null)
		{
			mail.subject = subject.getText().toString().trim();
		}
		return mail;
	}

	@Override
	public void onClick(View view) 
	{
		Util.sessionCheck();
		
		boolean bDismiss = true;
		
		// Only OK is validated. The && skips onOK when validation fails, and onOK returning false
		// keeps the dialog open. Any other clicked view, such as Cancel, dismisses directly.
		if (view.getId() == R.id.dlgOkBtn)
		{
			bDismiss = validDataCheck() && onOK();
		}
		
		if (bDismiss) this.dismiss();
	}

	private boolean validDataCheck()
	{
		boolean valid = true;
		
		String s = (subject == null) 		? "" : subject.getText().toString();
		String r = (replySubject == null) 	? "" : replySubject.getText().toString();
		String m = (message == null) 		? "" : message.getText().toString();

		if (s != null) s = s.trim();
		if (r != null) r = r.trim();
		if (m != null) m = m.trim();

	    // The subject counts as present if either the editable subject or the reply subject has
	    // non-blank text.
	    boolean bMissingSubject = 
	    		(((s == null) || (s.length() == 0)) && ((r == null) || (r.length() == 0)));
	    boolean bMissingMessage = ((m == null) || (m.length() == 0));
	    
	    Resources res = currentContext.getResources();
	    
	    String errMsg = "";
	    
	    if (bMissingMessage && bMissingSubject)
	    {
	    	errMsg = res.getString(R.string.errmsgMissingSubjectAndMessage);
	    }
	    else if (bMissingMessage && !bMissingSubject)
	    {
	    	errMsg = res.getString(R.string.errmsgMissingMessage);
	    }
	    else if (!bMissingMessage && bMissingSubject)
	    {
	    	errMsg = res.getString(R.string.errmsgMissingSubject);
	    }
	    
	    // Shows the chosen error, or hides the error view when both fields are filled, since
	    // errMsg stays empty then.
	    showErrorMessage(errMsg);

		if (bMissingSubject || bMissingMessage)
		{
			valid = false;
		}
		
		return valid;
	}
	
	private void showErrorMessage(String s)
	{
		TextView errorTV = (TextView)findViewById(R.id.dlgErrorMessage);
		if (errorTV != null)
		{
			String mess = ((s == null) || (s.length() <= 0)) ? "" : s;
			errorTV.setText(mess);
			errorTV.setVisibility((mess.length() <= 0) ? View.GONE : View.VISIBLE);
		}
	}
	
	abstract public boolean onOK();
}
