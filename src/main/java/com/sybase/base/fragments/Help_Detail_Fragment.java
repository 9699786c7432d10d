/*
 * Shows one help page in a WebView: either the URL given to the constructor or a bundled asset
 * picked by the session's "help_selectedindex". The page is loaded in onResume through the
 * container saved in onCreateView. If the container or the index is missing, the fragment pops
 * itself and opens Help_Fragment.
 */
package com.sybase.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.sybase.base.R;
import com.sybase.base.beans.Session;
import com.sybase.base.common.BaseFragment;

public class Help_Detail_Fragment extends BaseFragment{

	// Be sure to provide the resources
    protected static Fragment thisFragment = null;
    /**
     * Null when the no-argument constructor was used, which selects the bundled asset page.
     */
    private final String url;
    protected ViewGroup container = null;


    public Help_Detail_Fragment() {
        super();
        url = null;
    }

    public Help_Detail_Fragment(String externalURL) {
        super();
        url = externalURL;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		titleId = R.string.helpDetailTitle;
	}
 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {	
		
        super.onCreateView(inflater, container, savedInstanceState);
        thisFragment = this;
		// Kept because onResume looks up the header and the WebView through this container.
		this.container = container;
        
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.readhelp_screen, container, false);
    }

	public void onResume() {
		setSubTabNavBtn(0);
		super.onResume();
		
		// Get the help selection.
		if (container != null && Session.isValSet("help_selectedindex"))
		{
			// Hides the header layout found in the container.
			RelativeLayout header = (RelativeLayout) container.findViewById(R.id.headerLayout);
			if (header != null)
				header.setVisibility(View.GONE);

			// The index is zero-based and the asset names start at 1, so index 0 loads help1.html.
			int idx = (Integer) Session.getVal("help_selectedindex");
			WebView wv = (WebView) container.findViewById(R.id.viewHTML);
			if (wv != null)
                if (url != null)
                    wv.loadUrl(url);
                else
				    wv.loadUrl("file:///android_asset/help" + (idx + 1) + ".html");
		}
		else
		{	// Attempt to resurrect
			fragmentActivity.popFragment();
			fragmentActivity.replaceFragment(new Help_Fragment());
		}
	}

	@Override
	public void onReactivate() {}

}
