/*
 * Shows a tappable list of help topics in one of two modes, chosen by whether a title was passed
 * to the constructor. With no title it lists the top-level help categories. Tapping a category
 * whose name appears in the sub-category array opens a new instance of this fragment with that
 * name as its title; other taps open a detail screen. With a title it lists agreement titles
 * paired by position with agreement URLs, hides the in-layout title, and passes the matching URL
 * to the detail screen. Arrays are loaded in onCreateView, the inner adapter reads them with the
 * saved inflater, and each tap stores its index in the session before the fragment is replaced.
 */
package com.sybase.base.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.Util;

import java.util.Arrays;

public class Help_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    private View view = null;
    /**
     * Null selects top-level mode. A non-null value selects agreement mode and is shown as the
     * screen title in place of titleId.
     */
    protected String titleString = null;
    protected String[] help_categories = null;
    protected String[] help_sub_categories = null;
    /**
     * Filled only in agreement mode. onItemClick checks it for null to decide whether the detail
     * screen gets a URL.
     */
    protected String[] help_urls = null;
    /**
     * Saved in onCreateView so the adapter can inflate rows, so onCreateView must run before the
     * list draws.
     */
    protected LayoutInflater inflater = null;
    protected ViewGroup container = null;

    public Help_Fragment() {
        this.titleId = R.string.helpTitle;
    }

    /**
     * This constructor will display a specific help category, instead of the overall list of categories.
     *
     * @param title
     *            a String indicating the help topic.
     */
    public Help_Fragment(String title) {
        // titleId is not set here because onResume shows titleString whenever it is non-null.
        this.titleString = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        this.container = container;

        if (titleString == null) {
            // Get values from Strings file
            help_categories = this.fragmentActivity.getResources().getStringArray(R.array.help_categories);
            help_sub_categories = this.fragmentActivity.getResources().getStringArray(R.array.help_sub_categories);
        }
        else {
            // Get values from Strings file
            help_categories = this.fragmentActivity.getResources().getStringArray(R.array.agreementTitles);
            help_urls = this.fragmentActivity.getResources().getStringArray(R.array.serverUrl_agreementUrls);
        }

        setListAdapter(new HelpAdapter());

        this.view = inflater.inflate(R.layout.help_fragment, container, false);
        return view;
    }

    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();

        if (titleString == null) {
            BaseCommon.setTitle(this.fragmentActivity, this.titleId);
        }
        else {
            BaseCommon.setTitle(this.fragmentActivity, titleString);
        }

        ListView lv = getListView();
        lv.setOnItemClickListener(this);
        lv.setFocusable(false);
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);

        /* hide the title if selecting a specific help item */
        if (titleString != null) {
            // The activity title was set above, so in agreement mode the title area inside the
            // fragment's own layout is removed.
            Util.setVisibility(view, R.id.titleParent, View.GONE);
        }
    }

    @Override
    public void onReactivate() {

    }

    private class HelpAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One extra row for the footer, so three categories give four rows, with the footer at
            // position 3.
            return help_categories.length + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View helpView = null;
            // The last row is the footer layout rather than a category. Every call inflates a new
            // view; convertView is not reused.
            if (position == (getCount() - 1)) {
                helpView = inflater.inflate(R.layout.mainmenu_footer, parent, false);
                helpView.setBackgroundResource(R.drawable.bgColorApp);
            }
            else {
                helpView = inflater.inflate(R.layout.help_item_fragment, parent, false);
                TextView title = (TextView) helpView.findViewById(R.id.title);
                if (title != null) {
                    title.setText(help_categories[position]);
                }
            }

            helpView.setFocusable(false);
            return helpView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row has no help category behind it
        if (position >= help_categories.length) {
            return;
        }

        // Stored before the fragment switch so the next screen can read which row was tapped.
        Session.setVal("help_selectedindex", position);

        String helpTitle = help_categories[position];

        // This is a substring test on the joined array text. For example, sub-categories
        // {"Accounts", "Transfers"} become "[Accounts, Transfers]", so a tap on "Transfers" opens
        // a nested list titled "Transfers". It runs only in top-level mode, where
        // help_sub_categories is loaded.
        if ((titleString == null) && (Arrays.toString(help_sub_categories).contains(helpTitle))) {
            this.fragmentActivity.replaceFragment(new Help_Fragment(helpTitle));
        }
        else if (help_urls == null) {
            this.fragmentActivity.replaceFragment(new Help_Detail_Fragment());
        }
        else {
            // The URL is looked up at the same position as the title, so the two agreement arrays
            // must line up entry for entry.
            this.fragmentActivity.replaceFragment(new Help_Detail_Fragment(help_urls[position]));
        }
    }
}
