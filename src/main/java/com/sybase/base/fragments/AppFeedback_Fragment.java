/*
 * Shows a feedback web form in a WebView that is set up and loaded in each onResume. The URL comes
 * from a resource template filled with the app version code, the user's cis and a user type ("SB"
 * or "P"); both are the text "null" when the user is not authenticated. The screen closes when the
 * page closes its window, when loading starts on another URL containing the referrer base, or when
 * a URL contains the close URL. The close URL finishes the activity instead of popping the
 * fragment when the host is not InternalTab_Screen.
 */
package com.sybase.base.fragments;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;

import java.text.MessageFormat;

public class AppFeedback_Fragment extends BaseFragment {
    protected static Fragment thisFragment = null;
	
    protected ViewGroup container = null;
	
	/**
	 * Holds the template until onResume replaces it with the filled URL; onPageStarted compares
	 * against it so the form's own load is not mistaken for the referrer.
	 */
	protected String request_url;
    protected String referrer_base;

	public AppFeedback_Fragment() {
		
	}

	public AppFeedback_Fragment(final String externalURL) {
		
	}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         titleId = R.string.appFeedbackTitle;
    }
	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        thisFragment = this;
        
        this.container = container;
		
		return inflater.inflate(R.layout.appfeedback_fragment, container, false);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onResume() {
		setSubTabNavBtn(0);
		super.onResume();

        // Read before the page loads, because onPageStarted uses it.
        referrer_base = getResources().getString(R.string.opinionLab_referrerBase);
		
		// Looked up in the parent container from onCreateView, so the inflated layout must already
		// be attached there.
		final WebView webView = (WebView) container.findViewById(R.id.viewHTML);
		if (webView != null) {
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				// Handles the URL for closing the window
				public void onCloseWindow(final WebView view) {
                    fragmentActivity.popFragment();
				}
            });
			
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(final WebView view, final int errorCode,
						final String description, final String failingUrl) {
					Toast.makeText(fragmentActivity, "Oh no! " + description,
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onPageStarted(final WebView view, final String url,
						final Bitmap favicon) {
					LogCat.Log(LogCat.d, thisFragment,
							"Detected Loading a resource. url = " + url);
					
                    // A blank referrer base turns this check off; otherwise any started URL that
                    // differs from the form URL and contains it stops loading and closes the
                    // screen.
                    if(!url.equals(request_url) && 
                      !referrer_base.trim().equals("") && 
                      url.contains(referrer_base)){
                        
                        LogCat.Log(LogCat.d, thisFragment, "Looks like the referrer we want to catch. Lets close the view...");
                        view.stopLoading();
                        fragmentActivity.popFragment();
                    } else {
                        LogCat.Log(LogCat.d, thisFragment, "Normal URL, Carry on.");
                    }
				}

				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
					boolean handled = false;
					LogCat.Log(LogCat.d, thisFragment, "shouldOverride called url = " + url);
					// Returning true for the close URL keeps the WebView from loading it.
					if (url.contains(getResources().getString(R.string.opinionLab_closeURL))) {
						LogCat.Log(LogCat.d, thisFragment, "finishing");
						final String fragmentActivityName = fragmentActivity.getComponentName()
								.getClassName();
						final String internalTabScreenName = InternalTab_Screen.class.getName();
						if (fragmentActivityName.equals(internalTabScreenName)) {
							fragmentActivity.popFragment();
						} else {
							fragmentActivity.finish();
						}
						handled = true;
					} else {
						LogCat.Log(LogCat.d, thisFragment, "continuing");
					}
					return handled;
				}
			});

			// Stays 0 if the package lookup fails.
			int versionCode = 0;
			try {
				final PackageManager packageManager = fragmentActivity
						.getPackageManager();
				final PackageInfo packageInfo = packageManager.getPackageInfo(
						fragmentActivity.getPackageName(), 0);
				versionCode = packageInfo.versionCode;
			} catch (final Exception e) {
			}
			String cis = "null";
			String userType = "null";
			final Boolean isAuthenticated = (Boolean) Session
					.getVal("isAuthenticated");
			// Only authenticated users send their cis and a type: "SB" when isSBUser is true,
			// otherwise "P".
			if (isAuthenticated) {
				final UserBean user = (UserBean) Session.getVal("user_Bean");
				final boolean isSBUser = user.isSBUser();
				cis = user.getCis();

				if (isSBUser) {
					userType = "SB";
				} else {
					userType = "P";
				}
			}

			webView.getSettings().setJavaScriptEnabled(true);
			request_url = getResources().getString(R.string.opinionLab_commentCardURL);
			// Fills {0} with the version code, {1} with cis and {2} with the user type.
			// The version code is passed as text, because MessageFormat groups numbers.
			final String formattedRequestUrl = MessageFormat.format(
					request_url,
					String.valueOf(versionCode), cis, userType);
			LogCat.Log(LogCat.d, thisFragment,
					"Opening URL " + formattedRequestUrl + " in webView.");
			// Stored so onPageStarted recognizes the form's own URL.
			request_url = formattedRequestUrl;
			webView.loadUrl(request_url);
		}
	}
	
    @Override
    public void onReactivate() {
    	
    }
}
