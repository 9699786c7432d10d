package com.sybase.base.common;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sybase.base.R;

/** 
 * 
 * <p><!--  Description:
 *    Dialog box that accepts a single text entry from the user.
 *  -->
 * <p><!--  Structure:
 *      Title
 *      Instruction Message
 *      Text Input Field
 *      Error Message
 *        [  OK Button >
 * -->
 * 
 */
public abstract class Dialog_TextEntry extends Dialog implements android.view.View.OnClickListener {
	
    /**
     * Holds the most recently constructed instance. The character filter reads validChars through
     * it.
     */
    protected static Dialog_TextEntry _myInstance = null;
    private EditText input = null;
    private TextView title = null;
    private TextView message = null;
    private TextView errMess = null;
    private TextView instructions = null;
    /**
     * Stays empty until setFilter receives a non-empty character set.
     */
    private String validChars = "";
    

    //-----------------------------------------------------------------------------------------------
    /**
     * Creates the dialog.<br><br>
     * 
     */
    public Dialog_TextEntry(Context context) {
    	super(context);
    	
    	_myInstance = this;
    	
		Util.sessionCheck();

        // Initialize dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature, because window features cannot be requested once
        // content has been set.
        setContentView(R.layout.dialog_textentry);
            
        // Null if the layout has no such field; every accessor below checks for that.
        input = (EditText)findViewById(R.id.dlgTextField);
        
        title = (TextView)findViewById(R.id.dlgTitle);
        if (title!= null)
        	title.setVisibility(View.GONE);
        message = (TextView)findViewById(R.id.dlgMessage);
        if (message!= null)
        	message.setVisibility(View.GONE);
        errMess = (TextView)findViewById(R.id.dlgErrorMessage);
        if (errMess!= null)
        	errMess.setVisibility(View.GONE);
        instructions = (TextView)findViewById(R.id.dlgInstructions);
        if (instructions!= null)
        	instructions.setVisibility(View.GONE);
		
        View dlgOkBtn = findViewById(R.id.dlgOkBtn);
        if (dlgOkBtn != null) {
    		dlgOkBtn.setOnClickListener(this);
        }
        
        // Asks for the soft keyboard to open when the dialog window appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    
    //-----------------------------------------------------------------------------------------------
    /**
     * Returns the one-and-only instance of this dialog.<br><br>
     * 
     * @return			The dialog.
     * 
     */
    public static Dialog_TextEntry getInstance() {
    	return _myInstance;
    }
    
    //-----------------------------------------------------------------------------------------------
    /**
     * Sets the title on the dialog. If not set before "show" is called, the title will
     * be hidden.<br><br>
     * 
     * @return			NONE
     * 
     */
    public void setTitle(String s) {
    	if (title != null)  {
    		if (s != null && s.length() > 0) {
    			title.setText(s);
    			title.setVisibility(View.VISIBLE);
    		} else {
    			title.setText("");
    			title.setVisibility(View.GONE);
    		}
    	}
    }
    
    //-----------------------------------------------------------------------------------------------
    /**
     * Sets the message on the dialog. If not set before "show" is called, the message will
     * be hidden.<br><br>
     * 
     * @return			NONE
     * 
     */
    public void setMessage(String s) {
    	if (message != null)  {
    		if (s != null && s.length() > 0) {
    			message.setText(s);
    			message.setVisibility(View.VISIBLE);
    		} else {
    			message.setText("");
    			message.setVisibility(View.GONE);
    		}
    	} 	
    }

    /**
     * Same as setMessage, but also applies the gravity. Hiding the message leaves the previous
     * gravity in place.
     */
    public void setMessage(String s, int grav) {
    	if (message != null)  {
    		if (s != null && s.length() > 0) {
    			message.setText(s);
    			message.setVisibility(View.VISIBLE);
    			message.setGravity(grav);
    		} else {
    			message.setText("");
    			message.setVisibility(View.GONE);
    		}
    	} 	
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Sets the error message.
     * 
     * @param s		The error message text to be displayed. (Null/empty to hide it)
     * 
     */
    public void setErrorMessage(String s) {
    	if (errMess != null)  {
    		if (s != null && s.length() > 0) {
    			errMess.setText(s);
    			errMess.setVisibility(View.VISIBLE);
    		} else {
    			errMess.setText("");
    			errMess.setVisibility(View.GONE);
    		}
    	} 	
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Sets the instructions for the input field.  If not set before "show" is called, 
     * the field will be hidden.<br><br>
     * 
     * @return			NONE
     * 
     */
    public void setInstructions(String s) {
    	if (instructions != null)  {
    		if (s != null && s.length() > 0) {
    			instructions.setText(s);
    			instructions.setVisibility(View.VISIBLE);
    		} else {
    			instructions.setText("");
    			instructions.setVisibility(View.GONE);
    		}
    	} 	
    }
    
    public void setHint(String s) {
    	if (input != null) {
    		input.setHint(s);
    	}
    }

    public void setInputType(int type) {
    	if (input != null) {
    		input.setInputType(type);
    	}
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Sets the dialog to accept a memo (multi-line) field of text instead of a single line entry.<br><br>
     * 
     * @param bMemo		TRUE = multi-lined memo field; FALSE = single-lined text line
     * @return			NONE
     * 
     */
    public void setToMemoField(boolean bMemo) {
    	if (input != null) {
    		// Memo mode shows five lines and allows line breaks; single-line mode shows one line.
    		input.setLines(bMemo ? 5 : 1);
    		input.setSingleLine(bMemo ? false : true);
    	}
    }

    
    //-----------------------------------------------------------------------------------------------
    /**
     * Sets the maximum number of characters and the valid characters allowed in the edit text.<br><br>
     * 
     * @param maxLen		The maximum length of the string.  0 or less = no maximum length
     * @param chars			A string of valid characters that may be entered.  Null = no restricted set.
     * @return				NONE
     * 
     */
    public void setFilter(int maxLen, String chars) {
    	InputFilter fMaxLen = null;
    	InputFilter fValidChars = null;
    	
    	// cnt counts the filters built, so the array has no null slots. For example, maxLen 10
    	// with chars "0123" gives two filters, with the length filter first.
    	int cnt = 0;
    	if (maxLen > 0) {
    		cnt++;
    		fMaxLen = new InputFilter.LengthFilter(maxLen);
    	}
       	if (chars != null && chars.length() > 0) {
       		cnt++;
       		
       		// chars filter
       		this.validChars = chars;
       		fValidChars = new InputFilter() {
       			
       			
       		    @Override
       		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
       		    	StringBuffer str = new StringBuffer();
       		    	for (int i=start; i<end; i++) {
       		    		char c = source.charAt(i);
       		    		if (Dialog_TextEntry.this.isValidChar(c)) {
               		    	str.append(c);
       		    		}
       		    	}
       		        // Returns only the kept characters, so invalid ones are dropped from typed or
       		        // pasted text instead of rejecting the whole edit. An empty result blocks the
       		        // edit entirely.
       		        return str;
       		    }
       		};
       	}
       	// When maxLen is 0 or less and chars is null or empty, any filters already on the field
       	// are left unchanged.
       	if (cnt > 0) {
       		InputFilter[] fa = new InputFilter[cnt];
       		int idx = 0;
       		if (fMaxLen != null)
       			fa[idx++] = fMaxLen;
          	if (fValidChars != null)
           		fa[idx++] = fValidChars;
       		if (input != null) {
       			// setFilters replaces every filter already on the field, including any set in the
       			// layout.
       			input.setFilters(fa);
       		}
       	}
    }
    
    public boolean isValidChar(char c) {
    	// Each character is checked as a one-character string against validChars.
    	return Util.validCharCheck(Character.toString(c), validChars);
    }
    
    //-----------------------------------------------------------------------------------------------
    /**
     * Sets the text input field.<br><br>
     * 
     * @param s		String to be appended.  (Not overwritten)
     * @return		NONE
     * 
     */
    public void setInputFieldText(String s) {
    	if (input != null) {
    		// Appends to the existing text, so two calls concatenate their strings.
    		if (s != null)
    			input.append(s);
    	}
    }
    
    //-----------------------------------------------------------------------------------------------
    /**
     * Returns the text entered in the input field.<br><br>
     * 
     * @return		String
     * 
     */
    public String getInputFieldText() {
    	// Returns null only when the layout has no input field.
    	if (input == null)
    		return null;
        return input.getText().toString();
    }
    
    //-----------------------------------------------------------------------------------------------
    /**
     * Handles a click on the OK button.<br><br>
     * 
     * @param v		The clicked view
     * @return		NONE
     * 
     */
	public void onClick(View v) {
		Util.sessionCheck();
		// Only the OK button defers dismissal to onOK. Any other view using this listener
		// dismisses the dialog at once.
		if (v.getId() == R.id.dlgOkBtn) {
			// call the programmer for processing and dismissal
			if (onOK())
				dismiss();
		} else {
			dismiss();
		}
	}
    
    //-----------------------------------------------------------------------------------------------
    /**
     * Called when the user presses OK on this dialog.<br><br>
     * 
     * @return		TRUE if the dialog should be dismissed, FALSE to keep the dialog (and input field) up
     * 
     */
    public abstract boolean onOK();
}
