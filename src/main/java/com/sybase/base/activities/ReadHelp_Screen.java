/*
 * Shows a bundled HTML help page in a WebView, choosing the asset from the "index" extra.
 */
package com.sybase.base.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.sybase.base.R;
import com.sybase.base.common.BaseActivity;

public class ReadHelp_Screen extends BaseActivity 
{
	protected static Activity thisActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        setContentView(R.layout.readhelp_screen);
        
		// get data from bundle
        int		idx = 1;
        Bundle	e 	= getIntent().getExtras();
        if(e != null)
        	idx = e.getInt("index", 1);

        WebView	wv = (WebView)findViewById(R.id.viewHTML);
        if(wv != null)
        {
        	wv.setBackgroundColor(0);
        	wv.loadUrl("file:///android_asset/help" + (idx + 1) + ".html");
        }
    }
    
    /**
     * Overrides the refresh hook with no action.
     */
    @Override
    public void onRefreshActivity() {
    }
}
