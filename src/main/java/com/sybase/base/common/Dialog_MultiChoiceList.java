/*
 * Checklist dialog over a list of MultiListItem entries, some rendered as section headers and
 * others as named rows with a checkbox. Callers add entries with setListItems, and the inner
 * SectionAdapter reads the same items list to build rows. onItemClick flips an entry's selected
 * flag and refreshes the list. Pressing OK passes an array copy of all entries to the subclass's
 * onOkClicked, and the dialog closes only when that returns true.
 */
package com.sybase.base.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sybase.base.R;

import java.util.ArrayList;

abstract public class Dialog_MultiChoiceList 
extends Dialog 
implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Row kinds matched by SectionAdapter.getView; an entry of any other type gets no inflated row
	 * and convertView is returned as is.
	 */
	public static final int ITEMTYPE_NAME 			= 1;
	public static final int ITEMTYPE_SECTION_HEADER = 2;
	
	/**
	 * Holds the most recently constructed dialog; each new instance replaces it.
	 */
	protected static Dialog_MultiChoiceList 	_myInstance = null; // Singleton
	
	
	public static Dialog_MultiChoiceList getInstance() { return _myInstance; }
	
	protected LayoutInflater	inflater 		= null;
	protected SectionAdapter	sectionAdapter	= null;
	
	private ArrayList<MultiListItem> items 		= new ArrayList<MultiListItem>();
	private TextView title 						= null;
	private TextView message 					= null;
	
	public Dialog_MultiChoiceList(Context context) 
	{
		super(context);
		_myInstance		= this;
		Util.sessionCheck();
		inflater = this.getLayoutInflater();
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.dialog_multichoicelist);
		
		title 	= (TextView)findViewById(R.id.dlgTitle);
		if (title != null) title.setVisibility(View.GONE);
		message 	= (TextView)findViewById(R.id.dlgMessage);
		if (message != null) message.setVisibility(View.GONE);
		
		ListView lv = (ListView)findViewById(R.id.selectList);
		if (lv != null)
		{
			sectionAdapter = new SectionAdapter();
			lv.setAdapter(sectionAdapter);
			lv.setOnItemClickListener(this);
		}
		
		View dlgOkBtn = this.findViewById(R.id.dlgOkBtn);
		if (dlgOkBtn != null) dlgOkBtn.setOnClickListener(this);

	}
	
	public class MultiListItem
	{
		public String	name		= "";
		public int		type		= -1;
		/**
		 * Toggled by onItemClick and shown in the row's checkbox.
		 */
		boolean			selected	= false;
		public Object	value		= null;
		
		public MultiListItem(String n, int t, boolean s, Object o)
		{
			name 		= n;
			type 		= t;
			selected 	= s;
			value 		= o;
		}
	}
		
	public void setTitle(String s)
	{
		if ((title != null) && (s != null) && (s.length() > 0))
		{
			title.setText(s);
			title.setVisibility(View.VISIBLE);
		}
		else
		{
			title.setText("");
			title.setVisibility(View.GONE);
		}
	}
	
	public void setMessage(String s)
	{
		if ((message != null) && (s != null) && (s.length() > 0))
		{
			message.setText(s);
			message.setVisibility(View.VISIBLE);
		}
		else
		{
			message.setText("");
			message.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Appends to the entries already held; a null array adds nothing.
	 */
	public void setListItems(MultiListItem[] list)
	{
		for (int i = 0; (list != null) && (i < list.length); ++i)
		{
			items.add(list[i]);
		}
	}
	
	/**
	 * Returns a new array of the held entries in order, or null when none are held, which is what
	 * onOkClicked then receives.
	 */
	public MultiListItem[] getListItems()
	{
		if ((items != null) && (items.size() > 0))
		{
			int cnt 				= items.size();
			MultiListItem[] items 	= new MultiListItem[cnt];
			
			for (int i = 0; i < cnt; ++i)
			{
				items[i] = this.items.get(i);
			}
			
			return items;
		}
		else
		{
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Util.sessionCheck();
		MultiListItem listItem = items.get(position);
		
		// select
		listItem.selected = !listItem.selected;
		// Updates the tapped row's checkbox at once; the adapter refresh then redraws rows from
		// the selected flags.
		CheckBox itemCheckbox = (CheckBox)view.findViewById(R.id.itemCheckbox);
		if (itemCheckbox != null)
		{
			itemCheckbox.setChecked(listItem.selected);
		}
		
		sectionAdapter.notifyDataSetChanged();
		
	}
	
	abstract public boolean onOkClicked(MultiListItem[] listItems);
	
	private class SectionAdapter extends BaseAdapter  
	{	

		/**
		 * One cached view per position, inflated once and reused on later calls, with convertView
		 * ignored. The array length is fixed by the item count at the first call.
		 */
		private View[] views = null;

		public int getCount() { return items.size(); }

		/**
		 * Returns the position itself, not the entry.
		 */
		public Object getItem(int i){return i;}
		public long getItemId(int i){return i;}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			MultiListItem item = items.get(position);
			View result = convertView;

			if(item.type==ITEMTYPE_SECTION_HEADER)
			{
				result = getLayoutView(position, R.layout.dialog_multichoicelist_itemheader, parent);
				TextView headerName = (TextView)result.findViewById(R.id.headerName);
				if (headerName != null) headerName.setText(item.name);
			}
			else if(item.type==ITEMTYPE_NAME)
			{
				result = getLayoutView(position, R.layout.dialog_multichoicelist_item, parent);
				TextView itemName = (TextView)result.findViewById(R.id.itemName);
				if (itemName != null) itemName.setText(item.name);				
				CheckBox itemCheckbox = (CheckBox)result.findViewById(R.id.itemCheckbox);
				if (itemCheckbox != null) itemCheckbox.setChecked(item.selected);
			}
			
			return result;
		}
		
		private View getLayoutView(int position, int layoutId, ViewGroup parent)
		{
			View v = null;
			if (views == null)
			{
				views = new View[getCount()];
			}
			if (position < views.length)
			{
				if (views[position] == null)
				{
					views[position] = inflater.inflate(layoutId, parent, false);
				}
				v = views[position];
			}
			return v;
		}

	}

	@Override
	public void onClick(View view) 
	{
		if (onOkClicked(getListItems()))
		{
			this.dismiss();
		}
	}
	
	
	

}
