/*
 * Displays both sides of a check held in the static checkImage, which must be set before the
 * fragment resumes because it is read without a null check. On each onResume, any side whose
 * base64 text is TIFF is converted to PNG with TiffDecoder and written back into the CheckImage.
 * Both sides are then loaded into the WebView as data URIs in a small HTML table. When the decoder
 * can't be loaded, the WebView is hidden and a cannot-be-displayed message is shown instead.
 * onDestroy clears the image strings.
 */
package com.sybase.base.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.CheckImage;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.tiffdecoder.TiffDecoder;

/**
 * Shows the front and back images of a check.
 */
public class CheckImage_Fragment extends BaseFragment {
    /**
     * Base64 prefix used to recognise TIFF data; text that starts with it goes through the
     * decoder.
     */
    private static final String BASE64_TIFF             = "SUkqA";

    public static CheckImage       checkImage           = null;
    /**
     * The parent passed to onCreateView; onResume searches it for the WebView and the message
     * view.
     */
    protected ViewGroup            container            = null;
	
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		titleId = R.string.checkImageTitle;
	}	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		this.container = container;
		view = inflater.inflate(R.layout.webview,container,false);
		return view;
	}
	
	public void onResume() {
		setSubTabNavBtn(0);
		super.onResume();
		
        WebView wv = (WebView)container.findViewById(R.id.webView);
	    if (wv != null) {
	        StringBuffer data = new StringBuffer();
	        try {
	            if (checkImage.frontImage.startsWith(BASE64_TIFF)) {
	                // The converted text replaces the stored text, so a later resume converts
	                // again only if the stored text still starts with the prefix.
	                checkImage.frontImage = TiffDecoder.base64TiffToBase64PNG(
	                		fragmentActivity,
	                		checkImage.frontImage);
	            }
	            if (checkImage.backImage.startsWith(BASE64_TIFF)) {
	                checkImage.backImage = TiffDecoder.base64TiffToBase64PNG(
	                		fragmentActivity,
	                		checkImage.backImage);
	            }

	            // '%23' stands for '#', which loadData would otherwise treat as the start of a URL
	            // fragment.
	            data.append("<html><body style='background-color:%23DDE5EF'>");
	            data.append("<table>");
	            data.append("<tr><td><img src='data:image/jpg;base64,");
	            data.append(checkImage.frontImage).append("'/></td></tr>");
	            data.append("<tr><td><br/></td></tr>");
	            data.append("<tr><td><img src='data:image/jpg;base64,");
	            data.append(checkImage.backImage).append("'/></td></tr>");
	            data.append("</table></body></html>");
	            wv.loadData(data.toString(), "text/html", null);

	            WebSettings ws = wv.getSettings();
	            ws.setBuiltInZoomControls(true);
	            ws.setLoadWithOverviewMode(true);
	            ws.setUseWideViewPort(true);
	            // Together with the wide viewport and overview mode, a scale of 1 opens the page
	            // zoomed out so the whole check fits, and the zoom controls let the user enlarge
	            // it.
	            wv.setInitialScale(1);
	        }
	        catch (UnsatisfiedLinkError ule) {
	            // This error and the one below come from the decoder failing to load its native
	            // code or its class; the check is then replaced by a text message.
	            LogCat.Log(LogCat.e, this, ".onResume: UnsatisfiedLinkError", ule);
	            TextView tv = (TextView)container.findViewById(R.id.checkCannotBeDisplayed);
                wv.setVisibility(View.GONE);
	            tv.setVisibility(View.VISIBLE);
	        } 
	        catch (NoClassDefFoundError ncdfe) {
	            LogCat.Log(LogCat.e, this, ".onResume: NoClassDefFoundError", ncdfe);
	            TextView tv = (TextView)container.findViewById(R.id.checkCannotBeDisplayed);
                wv.setVisibility(View.GONE);
	            tv.setVisibility(View.VISIBLE);
	        }
	    }
  	  	  	  
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Drops the image strings on destroy unless the activity is being recreated for a
        // configuration change; the static checkImage object itself stays set.
        if (checkImage != null && (getActivity() == null || !getActivity().isChangingConfigurations())) {
        	if ( checkImage.frontImage != null) {
        		checkImage.frontImage = null; 
        	}
        	if ( checkImage.backImage != null) {
        		checkImage.backImage = null; 
        	}        	
        }		
	}
}
