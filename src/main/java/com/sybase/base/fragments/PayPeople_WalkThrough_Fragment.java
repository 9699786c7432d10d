/*
 * Walks the user through three PayPeople introduction pages, and drawPage draws each one's
 * background and title from the static currentPage. The next button advances a page. On the last
 * page it opens PayPeople on the pay-a-person sub tab and shows the PayPeople nav bar. It also
 * records the walkthrough as done, both on the Session user and through the web service. Page 3
 * depends on PopMoney enrolment: unenrolled users get a different background and no button.
 */
package com.sybase.base.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.MBWebServices;

/**
 * PayPeople WalkThrough Fragment
 */
public class PayPeople_WalkThrough_Fragment extends BaseFragment {
    /**
     * Static, so it is shared between instances; onCreateView resets it to 1.
     */
    private static int currentPage = 1;
    protected static Fragment thisFragment = null;
    /**
     * Parent view group from onCreateView; drawPage finds its views through it, so the inflated
     * layout must already be attached.
     */
    protected ViewGroup container = null;

    public static PayPeople_WalkThrough_Fragment getInstance() {
        return (PayPeople_WalkThrough_Fragment) thisFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleId = R.string.ppWalkThroughTitle1Of3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        thisFragment = this;
        this.container = container;
        currentPage = 1;
        return inflater.inflate(R.layout.paypeople_walkthroughfragment, container, false);
    }

    @Override
    public void onResume() {
        // The sub tab nav button is set before super.onResume, and the page is drawn afterwards
        // through onReactivate.
        setSubTabNavBtn(0);
        super.onResume();
        onReactivate();
    }

    @Override
    public void clickHandler(View target) {
        if (target.getId() == R.id.dlgNextBtn) {
            // Pages 1 and 2 advance; page 3 finishes the walkthrough.
            if (currentPage < 3) {
                gotoNextPage();
            }
            else {
                InternalTab_Screen.getInstance().initPayPeople();
                // switch to the pay a person sub tab
                InternalTab_Screen.getInstance()
                        .subTabNav_SetFragment(InternalTab_Screen.PAYPEOPLE_SUBPAGE_PAYAPERSON);
                // set flag so we don't get the splash anymore
                setDoneFlag();

                // set nav bar visible
                LinearLayout payPeopleNav = (LinearLayout) fragmentActivity.findViewById(R.id.payPeopleNav);
                if (payPeopleNav != null)
                {
                    payPeopleNav.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setDoneFlag() {
        UserBean user = ((UserBean) Session.getVal("user_Bean"));
        // The flag is set on the Session user at once and then sent to the server with this
        // fragment as delegate.
        user.extra.put("popMoneySplashFlag", "1");
        MBWebServices.getInstance().payPeople_UpdateSplashScreenFlag(
                ((UserBean) Session.getVal("user_Bean")), thisFragment);
    }

    public void gotoPrevPage() {
        if (currentPage > 1) {
            currentPage--;
            drawPage();
        }
    }

    public void gotoNextPage() {
        if (currentPage < 3) {
            currentPage++;
            drawPage();
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    private void drawPage() {
        RelativeLayout rl = (RelativeLayout) container.findViewById(R.id.ppWalkThrough);

        Resources res = container.getResources();
        int background = 0;

        Button btn = (Button) container.findViewById(R.id.dlgNextBtn);

        if (currentPage == 1) {
            background = R.drawable.bg_walkthrough1of3;
            titleId = R.string.ppWalkThroughTitle1Of3;
            btn.setVisibility(View.VISIBLE);
            btn.setText(R.string.ppWalkThroughButtonNext);
        }
        else if (currentPage == 2) {
            background = R.drawable.bg_walkthrough2of3;
            titleId = R.string.ppWalkThroughTitle2Of3;
            btn.setVisibility(View.VISIBLE);
            btn.setText(R.string.ppWalkThroughButtonNext);
        }
        else if (currentPage == 3) {
            // let's test if they are enrolled.
            Boolean isPPEnrolled = Util.isPopmoneyEnrolled();
            // Unenrolled users see the alternate page 3 background and no button, so they cannot
            // finish from this page.
            if (isPPEnrolled) {
                background = R.drawable.bg_walkthrough3of3;
            }
            else {
                background = R.drawable.bg_walkthrough3aof3;
            }
            // only show if enrolled button
            btn.setVisibility(isPPEnrolled ? View.VISIBLE : View.GONE);
            btn.setText(R.string.ppWalkThroughButtonDone);
            titleId = R.string.ppWalkThroughTitle3Of3;
        }
        // Only pages 1 to 3 set a background, so any other page value leaves both background and
        // title unchanged.
        if (background != 0) {
            rl.setBackgroundDrawable(res.getDrawable(background));
            BaseCommon.setTitle(fragmentActivity, res.getString(titleId));
        }
    }

    @Override
    public void onReactivate() {
        drawPage();
    }
}
