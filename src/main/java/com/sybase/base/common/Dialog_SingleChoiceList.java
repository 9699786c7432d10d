package com.sybase.base.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.Session;

import java.util.ArrayList;

/** 
 * 
 * <p><!--  Description:
 *    Dialog box that displays a list of items from which a user can select 
 *    a single item, or merely view the list.
 *  -->
 * <p><!--  Structure:
 *    Title (optional)
 *    Message (optional)
 *    List Box with a list of items:
 *      Item Title
 *      Item Information Line
 * -->
 * 
 */
public abstract class Dialog_SingleChoiceList extends Dialog implements AdapterView.OnItemClickListener {
	
	/**
	 * Holds the most recently constructed dialog of this type. Each constructor call overwrites
	 * it, so getInstance returns only the latest one.
	 */
	protected static Dialog_SingleChoiceList _myInstance = null;
	
	/**
	 * Backing list for the adapter. setListItems only appends, so calling it twice shows both
	 * lists one after the other.
	 */
	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	private TextView title = null;
	private TextView message = null;
	/**
	 * Index into items of the checked row; -1 means no row is checked.
	 */
	private int nSelectedItem = -1;
	protected LayoutInflater inflater;
	
	
	//-----------------------------------------------------------------------------------------------
    /**
     * Creates the dialog.<br><br>
     * 
     */
    public Dialog_SingleChoiceList(Context context) {
    	super(context);
    	
    	_myInstance = this;
    	
		Util.sessionCheck();

		// Taken once here so the adapter can inflate row views through the dialog's own inflater.
		inflater = this.getLayoutInflater();

        // Initialize dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature, because Android rejects window feature requests
        // once content has been set.
        setContentView(R.layout.dialog_singlechoicelist);
            
        // Title and message start hidden, so they appear only when setTitle or setMessage receives
        // non-empty text.
        title = (TextView)findViewById(R.id.dlgTitle);
        if (title!= null)
        	title.setVisibility(View.GONE);
        message = (TextView)findViewById(R.id.dlgMessage);
        if (message!= null)
        	message.setVisibility(View.GONE);
		
        ListView lv = (ListView)findViewById(R.id.selectList);
        if (lv != null) {
    		// The adapter keeps no copy of the items and reads the items list directly, so items
    		// set before the dialog is shown are picked up when the list first lays out.
    		lv.setAdapter(new SectionAdapter());
			lv.setOnItemClickListener(this);
			
		}
    }
    
    //-----------------------------------------------------------------------------------------------
    /**
     * Returns the one-and-only instance of this dialog.<br><br>
     * 
     * @return			The dialog.
     * 
     */
    public static Dialog_SingleChoiceList getInstance() {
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
    	// Null or empty text clears and hides the title; any other string shows it.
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

    //-----------------------------------------------------------------------------------------------
    /**
     * Sets the list of items to be displayed.
     * 
     * @param list		List of items to be displayed
     * @return			NONE
     * 
     */
    public void setListItems(ListItem[] list) {
		// Setup the list of fields
		for (int i=0; list != null && i<list.length; i++) {
			// Appends rather than replaces. A null array leaves the list unchanged.
			items.add(list[i]);
		}
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Sets the initially selected item.
     * 
     * @param selectedItem		The index of the initially selected item; -1 for no selection
     * @return					NONE
     * 
     */
    public void setSelectedItem(int selectedItem) {
    	// Stored first so rows bound afterwards check their radio button against it. setSelection
    	// only positions the list at that row; it does not check a radio button.
    	nSelectedItem = selectedItem;
		ListView lv = (ListView)findViewById(R.id.selectList);
		if (lv != null) {
			lv.setSelection(nSelectedItem);	
		}    	
    }
    
    public int getSelectedItem() { return nSelectedItem; }
    
    
    
    //-----------------------------------------------------------------------------------------------
    /**
     * Handles a click on an item in the list.  Unless the item is disabled, the item at the
     * index provided is selected and the dialog is dismissed if onItemSelected returns TRUE.
     * 
     * @param av		The AdapterView where the release occurred
     * @param view		The View that was clicked
     * @param index		The index of the selected item
     * @param id		The row id of the selected item
     * @return			NONE
     * 
     */
	public void onItemClick(AdapterView<?> av, View view, int index, long id) {
		Util.sessionCheck();

		// Row positions map one-to-one onto items, so the click index is also the items index.
		ListItem o = items.get(index);
		// Headers are built disabled, so clicks on them return here without changing the selection
		// or calling onItemSelected.
		if (o.disabled) {
			return;
		}
		nSelectedItem = index;
		
		// Only the clicked row's radio button is checked here. Other rows change their checked
		// state only when getView binds them again.
		RadioButton rb = (RadioButton)view.findViewById(R.id.itemRadio);
		if (rb != null) rb.setChecked(true);
    	// nSelectedItem is already updated at this point, so it keeps the new index even when
    	// onItemSelected returns false and the dialog stays open.
    	if (onItemSelected(o, index)) {
        	dismiss();
        }
	}

    //-----------------------------------------------------------------------------------------------
    /**
     * Returns the item that was clicked.<br><br>
     * 
     * @param o			Item that was selected
     * @param index		Index position of the selected item
     * @return			TRUE to automatically dismiss the dialog;  FALSE to leave it up.
     * 
     */
	public abstract boolean onItemSelected(ListItem o, int index);
    
    
	//-----------------------------------------------------------------------------------------------
    /**
     * List Box Adapter for the section view.<br><br>
     * 
     */
	private class SectionAdapter extends BaseAdapter {
		
		//-------------------------------------------------------------------------------------------
		/**
		 * Returns the number of rows in the ListView.<br><br>
		 * 
		 * @return		The number of rows in the view.
		 * 
		 */
		public int getCount() {
			return items.size();
		}

		//-------------------------------------------------------------------------------------------
		/**
		 * Returns the item at the specified position.<br><br>
		 * 
		 * @param pos		The position of the view on the screen.
		 * @return			The position itself
		 * 
		 */
		public Object getItem(int pos) {
			// Returns the row position, not the ListItem. Callers that need the item must index
			// items themselves.
			return pos;
		}

		//-------------------------------------------------------------------------------------------
		public long getItemId(int pos) {
			return pos;
		}

		//-------------------------------------------------------------------------------------------
		/**
		 * Returns the view of the item at the specified position.<br><br>
		 * 
		 * @param pos			The position of the item to be shown.
		 * @param convertView	The existing view where the information is to be processed.  Null if a new 
		 * 						conversion view needs to be created.
		 * @param parent		The parent view that this is a part of.
		 * @return				The view for the current row of the view.
		 * 
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			ListItem item = items.get(pos);
			
			// A fresh row is inflated on every call and convertView is never reused, so no state
			// from an earlier row carries over.
			View view = inflater.inflate(R.layout.dialog_singlechoicelist_item, parent, false);
			
			// Colors are resolved through the activity stored in the session under
			// "currentActivity", not through the dialog's own context.
			Activity act = (Activity)Session.getVal("currentActivity");
			
			TextView util = (TextView)view.findViewById(R.id.itemName);
			TextView subUtil = (TextView)view.findViewById(R.id.itemInfo);
			
			RadioButton radioButton = (RadioButton)view.findViewById(R.id.itemRadio);
			
			if (util != null) {
				int color;
				try {
					// colorTitle holds a color resource id, which is resolved to an actual color
					// here.
					color = act.getResources().getColor(item.colorTitle);
				} catch (Resources.NotFoundException nfe) {
					// A missing color resource is logged and the row is still rendered.
					color = R.color.textColorNormal;
					LogCat.Log(LogCat.d, this, " SingleChoiceListDialog.getView: Title color not found: "+item.colorTitle);
				}
				
				util.setText(item.title);
				util.setTextColor(color);
				
				// Header rows get a light gray background and wrap-content height, with no
				// subtitle and no radio button.
				if (item.isHeader) {
					LinearLayout itemRow = (LinearLayout)view.findViewById(R.id.itemRow);
					if (itemRow != null) {
						itemRow.setBackgroundColor(Color.LTGRAY);
						ViewGroup.LayoutParams params = itemRow.getLayoutParams();
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						itemRow.setLayoutParams(params);
					}
					
					if (subUtil != null) subUtil.setVisibility(View.GONE);
					if (radioButton != null) radioButton.setVisibility(View.GONE);
				} else {
					// A null or empty subtitle leaves the item info view with the text from the
					// layout.
					if (item.subTitle != null && item.subTitle.length() > 0) {
						subUtil.setText(item.subTitle);

						try {
							color = act.getResources().getColor(item.colorSubTitle);
						} catch (Resources.NotFoundException nfe) {
							color = R.color.textColorNormal;
							LogCat.Log(LogCat.d, this, " SingleChoiceListDialog.getView: Sub-title color not found: "+item.colorSubTitle);
						}
						subUtil.setTextColor(color);
					}
					if (radioButton != null) {
						if (item.disabled) {
							// INVISIBLE rather than GONE keeps the button's space, so disabled
							// rows stay aligned with enabled ones.
							radioButton.setVisibility(View.INVISIBLE);
						} else {
							// The checked state is taken from nSelectedItem each time the row is
							// bound.
							radioButton.setChecked(getSelectedItem() == pos);
						}
					}
				}
			}
			return view;
		}
	}
    
    
	//-----------------------------------------------------------------------------------------------
    /**
     * Defines an item in the list.<br><br>
     * 
     *
     */
    public class ListItem {
    	/**
    	 * This is an inner, non-static class, so every instance needs an enclosing dialog, as in
    	 * dlg.new ListItem(...).
    	 */
    	public String title = "";
    	public String subTitle = "";
    	public Object o = null;
    	
    	public int colorTitle = R.color.textColorNormal;
    	public int colorSubTitle = R.color.textColorLight;
    	
    	public boolean disabled = false;
    	public boolean isHeader = false;
    	
    	//-----------------------------------------------------------------------------------------------
        /**
         * Creates a list item.
         * 
         * @param title		The title of the item
         * @param subTitle	The subtitle of the item
         * @param oRef		An object reference used by the programmer to identify this item
         * 
         */
    	public ListItem(String title, String subTitle, Object oRef) {
    		this.title = title;
    		this.subTitle = subTitle;
    		o = oRef;
    		
    		colorTitle = R.color.textColorNormal;
    		colorSubTitle = R.color.textColorLight;
    		disabled = false;
    	}
    	
    	//-----------------------------------------------------------------------------------------------
        /**
         * Creates a header item (disabled).
         * 
         * @param title		The title of the item
         * 
         */
    	public ListItem(String title) {
    		// Headers start disabled so onItemClick ignores them. Calling setDisabled(false)
    		// afterwards makes a header clickable, and it still renders as a header.
    		this(title, null, null);
    		isHeader = true;
   			disabled = true;
    	}
    	
    	//-----------------------------------------------------------------------------------------------
        /**
         * Sets the enabled/disabled for the item.
         * A disabled item is not clickable and its radio button is hidden.
         * Default is enabled (clickable)
         * 
         * @param yesNo		TRUE = disabled (not clickable), FALSE = enabled
         * 
         */
    	public void setDisabled(boolean yesNo) {
    		this.disabled = yesNo;
    	}
    	
    	//-----------------------------------------------------------------------------------------------
        /**
         * Sets the color for the title text.
         * Default is R.color.textColorNormal.
         * 
         * @param color		The android color id for the text color
         * 
         */
    	public void setTitleColor(int color) {
    		this.colorTitle = color;
    	}
    	
    	//-----------------------------------------------------------------------------------------------
        /**
         * Sets the color for the subtitle text.
         * Default is R.color.textColorLight.
         * 
         * @param color		The android color id for the text color
         * 
         */
    	public void setSubTitleColor(int color) {
    		this.colorSubTitle = color;
    	}
    }
}
