/*
 * Shows a captured check image for review in a WebView and lets the user retake it or accept it.
 * The image string and the front/back flags are public static fields read here. onCreate picks the
 * front or back title from isPictureCheckFront, and onResume builds an HTML page that embeds the
 * image as a base64 data URI, converting TIFF data to PNG first. Button clicks pop this fragment
 * and, for a retake or a back image still needed, start capture again on the make-a-deposit
 * fragment with the right side. onDestroy clears the stored image unless the activity is only
 * changing configuration.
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
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.LogCat;
import com.tiffdecoder.TiffDecoder;

/**
 * Review screen for one side of the check, chosen by the static isPictureCheckFront flag.
 */
public class MobileDeposit_ImageReview_Fragment extends BaseFragment {
    public static String checkImage = null;
    public static boolean isPictureCheckFront = true;
    
    /**
     * Saved in onCreateView because onResume finds the WebView and the fallback text through it.
     */
    protected ViewGroup container = null;
    /**
     * When false, accepting the front image ends the review without capturing the back.
     */
    public static boolean needCheckBackImage = true;
    /**
     * Prefix compared with the start of checkImage to spot base64 TIFF data that needs converting.
     */
    private static final String BASE64_TIFF = "SUkqA";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogCat.Log(LogCat.d, this, ".onCreate");
        super.onCreate(savedInstanceState);
        // The title is fixed at creation, so the flag must be set before the fragment is created.
        if (isPictureCheckFront) {
            titleId = R.string.mobileDeposit_reviewFrontImageTitle;
        } else {
            titleId = R.string.mobileDeposit_reviewBackImageTitle;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        this.container = container;
        
        View view = inflater.inflate(R.layout.mobiledeposit_imagereview_fragment, container, false);
        
        return view;
    }

    // Load the page into the webView
    @Override
    public void onResume() {
        setSubTabNavBtn(0);
        super.onResume();
        
        // Convert TIFF check images to PNG for display.
        WebView wv = (WebView) container.findViewById(R.id.webView);
        if (wv != null) {
            StringBuffer data = new StringBuffer();
            try {
                // The converted PNG replaces the static checkImage string, which is then embedded
                // in the page below.
                if (checkImage.startsWith(BASE64_TIFF)) {
                    checkImage = TiffDecoder.base64TiffToBase64PNG(fragmentActivity, checkImage);
                }
                data.append("<html><body style='background-color:%23FFF'>");
                data.append("<table>");
                data.append("<tr><td><img src='data:image/jpg;base64,").append(checkImage)
                        .append("'/></td></tr>");
                data.append("</table></body></html>");
                // The page is passed with a null encoding, so base64 data is carried only inside
                // the img data URI.
                wv.loadData(data.toString(), "text/html", null);
                
                WebSettings ws = wv.getSettings();
                // Zoom controls, overview mode and a wide viewport let the large check image open
                // fitted to the screen and still be zoomed in.
                ws.setBuiltInZoomControls(true);
                ws.setLoadWithOverviewMode(true);
                ws.setUseWideViewPort(true);
                wv.setInitialScale(0);    
            }
            // The TIFF decoder may be unavailable on some devices
            catch (UnsatisfiedLinkError e) {
                LogCat.Log(LogCat.e, this, ".onResume: UnsatisfiedLinkError", e);
                TextView tv = (TextView) container.findViewById(R.id.checkCannotBeDisplayed);
                // On either linkage error, the WebView is hidden and the cannot-be-displayed text
                // is shown in its place.
                wv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
            catch (NoClassDefFoundError e) {
                LogCat.Log(LogCat.e, this, ".onResume: NoClassDefFoundError", e);
                TextView tv = (TextView) container.findViewById(R.id.checkCannotBeDisplayed);
                wv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    // ONCLICK Handler (delegate)
    @Override
    public void clickHandler(final View view) {
        int viewID = view.getId();
        MobileDeposit_MakeADeposit_Fragment mobileDeposit_MakeADeposit_Fragment = MobileDeposit_MakeADeposit_Fragment.getInstance();
        // If retry was pressed
        if (viewID == R.id.retakeBtn) {
            // A retake keeps the same side by copying this screen's isPictureCheckFront flag.
            mobileDeposit_MakeADeposit_Fragment.isMiSnapActive = true;
            mobileDeposit_MakeADeposit_Fragment.isPictureCheckFront = isPictureCheckFront;
            fragmentActivity.popFragment();
            mobileDeposit_MakeADeposit_Fragment.startPictureCapture();
        }
        // else if the image was usable
        else if (viewID == R.id.useImageBtn) {
            // If the front image was just taken & we need the back, get it
            if ((isPictureCheckFront) && needCheckBackImage) {
                // Start the camera to capture the back of the check
                mobileDeposit_MakeADeposit_Fragment.isMiSnapActive = true;
                // Capture switches to the back side; in every other accepted case, such as after
                // the back image or when needCheckBackImage is false, the fragment only pops.
                mobileDeposit_MakeADeposit_Fragment.isPictureCheckFront = false;
                fragmentActivity.popFragment();
                mobileDeposit_MakeADeposit_Fragment.startPictureCapture();
            } else {
                fragmentActivity.popFragment();
            }
        }
    }

    /**
     * Cleanup
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The static image is cleared so a later review cannot show this check. It is kept while the
        // activity is recreated for a configuration change, since the new instance shows it again.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            MobileDeposit_ImageReview_Fragment.checkImage = null;
        }
    }
}
