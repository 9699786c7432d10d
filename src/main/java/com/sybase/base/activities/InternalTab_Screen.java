/*
 * Builds the signed-in main screen as a bar of eleven tabs, each tied to a fragment class that the
 * nested TabManager creates in the main content container whenever the selected tab changes. A tab
 * change records the current and previous tab tags in the Session and clears the back stack. For
 * the Pay People tab it either shows a walkthrough fragment or starts the single sign-on request
 * in initPayPeople, whose outcome cashEdgeSSORequestDidFinish turns into an alert, a tab switch or
 * a sub-page. Sub-page buttons go through subTabNavClickHandler and subTabNav_SetFragment to swap
 * fragments, while setSubTabNavState redraws which sub-navigation bar and button are shown. State
 * is shared through static fields (the live instance, the tab indicator views and two flags) and
 * through Session keys, so other code reaches this screen with getInstance once onCreate has run.
 */
package com.sybase.base.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.PayPeople_SendMoney;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.BaseFragmentActivity;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.Dialog_RateThisApp;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.fragments.Account_Balance_Fragment;
import com.sybase.base.fragments.BillPay_CancelledPayments_Fragment;
import com.sybase.base.fragments.BillPay_Fragment;
import com.sybase.base.fragments.BillPay_PendingPayments_Fragment;
import com.sybase.base.fragments.BillPay_RecentPayments_Fragment;
import com.sybase.base.fragments.ContactUs_Fragment;
import com.sybase.base.fragments.FastBalance_Settings_Fragment;
import com.sybase.base.fragments.Help_Fragment;
import com.sybase.base.fragments.Info_Fragment;
import com.sybase.base.fragments.Locations_Fragment;
import com.sybase.base.fragments.Messages_Fragment;
import com.sybase.base.fragments.MobileDeposit_GetAmount_Fragment;
import com.sybase.base.fragments.MobileDeposit_Init_Fragment;
import com.sybase.base.fragments.MobileDeposit_MakeADeposit_Fragment;
import com.sybase.base.fragments.MobileDeposit_RecentActivity_Fragment;
import com.sybase.base.fragments.PayPeople_ContactList_Fragment;
import com.sybase.base.fragments.PayPeople_PayAPerson_Fragment;
import com.sybase.base.fragments.PayPeople_RecentActivity_Fragment;
import com.sybase.base.fragments.PayPeople_ToDo_Fragment;
import com.sybase.base.fragments.PayPeople_VerificationQuestions_Fragment;
import com.sybase.base.fragments.PayPeople_WalkThrough_Fragment;
import com.sybase.base.fragments.Settings_Fragment;
import com.sybase.base.fragments.Transfer_VerificationQuestions_Fragment;
import com.sybase.base.fragments.Transfers_Fragment;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Activity whose layout holds the TabHost, the horizontally scrolling tab bar and the main
 * fragment container; all tab content is fragments, and each tab's own view is an empty
 * placeholder.
 */
public class InternalTab_Screen extends BaseFragmentActivity {
    /**
     * Besides tagging the home tab, this value is the Session key that onCreate reads to learn
     * which tab to open first.
     */
    public static final String TAB_HOME = "TAB-ACCOUNTS";
    public static final String TAB_BILLPAY = "TAB-BILLPAY";
    public static final String TAB_PAYPEOPLE = "TAB-PAYPEOPLE";
    public static final String TAB_TRANSFERS = "TAB-TRANSFERS";
    public static final String TAB_MOBILEDEPOSIT = "TAB-MOBILEDEPOSIT";
    public static final String TAB_MESSAGES = "TAB-MESSAGES";
    public static final String TAB_LOCATIONS = "TAB-LOCATIONS";
    public static final String TAB_CONTACT = "TAB-CONTACT";
    public static final String TAB_SETTINGS = "TAB-SETTINGS";
    public static final String TAB_HELP = "TAB-HELP";
    public static final String TAB_INFO = "TAB-INFO";
    /**
     * Set at the start of onCreate and read by static code, listeners and posted runnables, so
     * they always act on the most recently created instance; it is null until the first onCreate.
     */
    protected static InternalTab_Screen thisActivity = null;  // keep track of static instance of this activity
    /**
     * True only while onCreate adds the tabs and a start tab other than home is stored;
     * onTabChanged then skips fillCurrentTab, so tab changes fired while tabs are being added
     * build no fragments before the stored start tab is selected.
     */
    public static Boolean addingTabsWithNonStdInitialTab = false;
    /**
     * True while fillCurrentTab runs and reset on each of its exits; the back-stack listener reads
     * it.
     */
    public static Boolean isTabChanging = false;
    /**
     * Maps each tab tag to its inflated indicator view, filled by createViewForTab; the badge
     * updaters look up the Pay People and Messages views here to find their badge TextView. A
     * later put for the same tag replaces the older view.
     */
    private static HashMap<String, View> tabViews = new HashMap<String, View>();
    protected int containerViewId;
    protected TabHost tabHost;
    /**
     * Created in onCreate only when the layout has a TabHost; stays null otherwise.
     */
    public TabManager tabManager;


    // Constants for subheader nav btns
    public static final int SUBTABNAV_NONE = 0;
    /**
     * Resource ID of the selected sub-page button, or SUBTABNAV_NONE (0); subTabNav_SetFragment
     * compares against it to avoid rebuilding a page already shown.
     */
    protected int selectedSubTabNavBtn = SUBTABNAV_NONE;

    // Pay People Subpage Selector (Uses resource ID values for button id)
    public static final int PAYPEOPLE_SUBPAGE_PAYAPERSON = R.id.payPeoplePayAPersonBtn;
    /**
     * This ID names a RelativeLayout wrapping the To-Do button, not a Button, so setSubTabNavState
     * casts it separately.
     */
    public static final int PAYPEOPLE_SUBPAGE_TODOSLAYOUT = R.id.payPeopleToDoBtnLayout;
    public static final int PAYPEOPLE_SUBPAGE_TODOS = R.id.payPeopleToDoBtn;
    public static final int PAYPEOPLE_SUBPAGE_RECENTACTIVITIES = R.id.payPeopleRecentActivityBtn;
    public static final int PAYPEOPLE_SUBPAGE_POPMONEY_CONTACT = R.id.payPeoplePopmoneyContactsBtn;
    public static final int PAYPEOPLE_SUBPAGE_PHONE_CONTACT = R.id.payPeoplePhoneContactsBtn;

    /**
     * Mobile deposit sub-pages use the same scheme: the constant is the button's view ID, so a
     * clicked view's getId matches it directly.
     */
    public static final int MOBILEDEPOSIT_SUBPAGE_MAKEADEPOSIT = R.id.mobileDeposit_MakeADepositBtn;
    public static final int MOBILEDEPOSIT_SUBPAGE_RECENTACTIVITY = R.id.mobileDeposit_RecentActivityBtn;

    // pay bills payment history subpage Selector (Uses resource ID values for button id)
    public static final int PAYBILLS_PAYMENTHIST_SUBPAGE_PENDING = R.id.payBillsPendingPaymentsBtn;
    /**
     * These three bill pay history IDs form one group; setSubTabNavState shows the payment history
     * bar for any of them.
     */
    public static final int PAYBILLS_PAYMENTHIST_SUBPAGE_RECENT = R.id.payBillsRecentPaymentsBtn;
    public static final int PAYBILLS_PAYMENTHIST_SUBPAGE_CANCELLED = R.id.payBillsCancelledPaymentsBtn;



    /**
     * Returns the instance stored by the last onCreate, or null if none has run yet.
     */
    public static InternalTab_Screen getInstance() {
        return thisActivity;
    }

    /**
     * Builds the tabs in a fixed order, then selects the stored start tab (or home), shows the
     * rate-this-app dialog when flagged, and attaches the back-stack listener; with no TabHost in
     * the layout nothing past setContentView happens.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before any tab is added because TabManager.addTab and the listeners use
        // thisActivity.
        thisActivity = this;
        setContentView(R.layout.internaltab_screen);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        if (tabHost != null) {
            // A TabHost not hosted by a TabActivity needs setup before tabs can be added.
            tabHost.setup();
            tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
            // The TabManager constructor registers itself as the tab-change listener, so every
            // selection below goes through fillCurrentTab unless addingTabsWithNonStdInitialTab is
            // set.
            tabManager = new TabManager(this, tabHost, R.id.mainfragmentcontent);

            // the tab to start on is stored in the session under the home tab key
            String initialTab = (String) Session.getVal(InternalTab_Screen.TAB_HOME);

            // For example, a stored TAB_BILLPAY sets the flag; null or TAB_HOME leaves it false,
            // so the home fragment is built as tabs are added.
            if (initialTab != null && !initialTab.equals(InternalTab_Screen.TAB_HOME)) {
                InternalTab_Screen.addingTabsWithNonStdInitialTab = true;
            }

            // Add order fixes each tab's position in the bar; only Pay People and Messages use the
            // badge layout.
            View tabView = InternalTab_Screen.createTabView(tabHost.getContext(), R.string.homeTitle, R.drawable.tabIconHome, InternalTab_Screen.TAB_HOME);
            tabManager.addTab(tabHost.newTabSpec(InternalTab_Screen.TAB_HOME).setIndicator(tabView),
                    Account_Balance_Fragment.class, null);

            tabView = InternalTab_Screen.createTabView(tabHost.getContext(), R.string.billpayTitle, R.drawable.tabIconPayBills, InternalTab_Screen.TAB_BILLPAY);
            tabManager.addTab(tabHost.newTabSpec(InternalTab_Screen.TAB_BILLPAY).setIndicator(tabView),
                    BillPay_Fragment.class, null);

            // The badge layout carries R.id.tabBadge, which updateToDosBadgeDisplay fills with the
            // to-do count.
            tabView = InternalTab_Screen.createTabBadgeView(tabHost.getContext(), R.string.payPeopleTitle, R.drawable.tabIconPayPeople, InternalTab_Screen.TAB_PAYPEOPLE);
            tabManager.addTab(tabHost.newTabSpec(InternalTab_Screen.TAB_PAYPEOPLE).setIndicator(tabView),
                    PayPeople_PayAPerson_Fragment.class, null);

            tabView = InternalTab_Screen.createTabView(tabHost.getContext(), R.string.transfersTitle, R.drawable.tabIconTransfers, InternalTab_Screen.TAB_TRANSFERS);
            tabManager.addTab(tabHost.newTabSpec(InternalTab_Screen.TAB_TRANSFERS).setIndicator(tabView),
                    Transfers_Fragment.class, null);

            tabView = InternalTab_Screen.createTabView(tabHost.getContext(), R.string.mobileDepositTitle, R.drawable.tabIconMobileDeposit, InternalTab_Screen.TAB_MOBILEDEPOSIT);
            tabManager.addTab(tabHost.newTabSpec(InternalTab_Screen.TAB_MOBILEDEPOSIT).setIndicator(tabView),
                    MobileDeposit_Init_Fragment.class, null);

            // Badge layout so updateMessageBadgeDisplay can show the unread count on this tab.
            tabView = InternalTab_Screen.createTabBadgeView(tabHost.getContext(), R.string.mailTitle, R.drawable.tabIconMessages, InternalTab_Screen.TAB_MESSAGES);
            tabManager.addTab(tabHost.newTabSpec(InternalTab_Screen.TAB_MESSAGES).setIndicator(tabView),
                    Messages_Fragment.class, null);

            tabView = InternalTab_Screen.createTabView(tabHost.getContext(), R.string.locationsTitle, R.drawable.tabIconBranchLocator, InternalTab_Screen.TAB_LOCATIONS);
            tabManager.addTab(tabHost.newTabSpec(InternalTab_Screen.TAB_LOCATIONS).setIndicator(tabView),
                    Locations_Fragment.class, null);

            tabView = InternalTab_Screen.createTabView(tabHost.getContext(), R.string.contactusTitle, R.drawable.tabIconContactUs, InternalTab_Screen.TAB_CONTACT);
            tabManager.addTab(tabHost.newTabSpec(InternalTab_Screen.TAB_CONTACT).setIndicator(tabView),
                    ContactUs_Fragment.class, null);

            tabView = InternalTab_Screen.createTabView(tabHost.getContext(), R.string.settings_Title, R.drawable.tabIconSettings, InternalTab_Screen.TAB_SETTINGS);
            tabManager.addTab(tabHost.newTabSpec(InternalTab_Screen.TAB_SETTINGS).setIndicator(tabView),
                    Settings_Fragment.class, null);

            tabView = InternalTab_Screen.createTabView(tabHost.getContext(), R.string.helpTitle, R.drawable.tabIconHelp, InternalTab_Screen.TAB_HELP);
            tabManager.addTab(tabHost.newTabSpec(InternalTab_Screen.TAB_HELP).setIndicator(tabView),
                    Help_Fragment.class, null);

            tabView = InternalTab_Screen.createTabView(tabHost.getContext(), R.string.infoTitle, R.drawable.tabIconInfo, InternalTab_Screen.TAB_INFO);
            tabManager.addTab(tabHost.newTabSpec(InternalTab_Screen.TAB_INFO).setIndicator(tabView),
                    Info_Fragment.class, null);

            // Cleared before the start tab is chosen so the selection below does run
            // fillCurrentTab.
            InternalTab_Screen.addingTabsWithNonStdInitialTab = false;

            // if there is a stored initial tab, default to that
            if (initialTab != null && initialTab.length() > 0) {
                // An empty stored string falls through to the home tab.
                tabHost.setCurrentTabByTag(initialTab);
            }
            else {
                tabHost.setCurrentTabByTag(InternalTab_Screen.TAB_HOME);
            }

            // show the rate this app dialog once when it has been flagged
            if (Session.getVal("show_ratethisapp_dlg_flag") != null) {
                Session.remVal("show_ratethisapp_dlg_flag");
                Dialog_RateThisApp dlg = new Dialog_RateThisApp(this);
                dlg.show();
            }

            // After each push or pop the listener resets the screen title from the fragment now in
            // the main container.
            getSupportFragmentManager().addOnBackStackChangedListener(getListener());

        }

    }

    /**
     * Counts may change in the Session while another activity is on top, so both badges are
     * redrawn on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateToDosBadgeDisplay();
        updateMessageBadgeDisplay();
    }

    /**
     * Rebuilt each time the menu opens: the Locations tab gets its own menu, and a maximum log
     * level above 1 selects the debug variant of either menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated prepare calls from stacking duplicate items.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        int maxLogLevel = Util.getMaxLogLevel();
        if ((String) Session.getVal(Session.CURRENT_TAB) == TAB_LOCATIONS ) {
            if (maxLogLevel > 1) {
                inflater.inflate(R.menu.locations_debug, menu);
            } else {
                inflater.inflate(R.menu.locations, menu);
            }
        } else {
            if (maxLogLevel > 1) {
                inflater.inflate(R.menu.main_debug, menu);
            } else {
                inflater.inflate(R.menu.main, menu);
            }
        }
        return true;
    }

    /**
     * Indicator without a badge, used for nine of the eleven tabs.
     */
    private static View createTabView(final Context context, final int TextID, final int ImgID, final String tag) {
        return createViewForTab(context, TextID, ImgID, tag, R.layout.internaltab_tabview);
    }

    // used for tabs that need to have badge numbers for things like messages and to-do's
    private static View createTabBadgeView(final Context context, final int TextID, final int ImgID, final String tag) {
        return createViewForTab(context, TextID, ImgID, tag, R.layout.internaltab_badge);
    }

    /**
     * Inflates the given layout with no parent, sets the label and icon only where the layout has
     * those views, and records the view in tabViews under the tag before returning it.
     */
    private static View createViewForTab(final Context context, final int TextID, final int ImgID, final String tag, final int Layout) {
        final View view = LayoutInflater.from(context).inflate(Layout, null);

        final TextView tv = (TextView) view.findViewById(R.id.tabsText);
        if (tv != null) {
            tv.setText(TextID);
        }

        final ImageView img = (ImageView) view.findViewById(R.id.tabsImg);
        if (img != null) {
            img.setImageResource(ImgID);
        }

        // Recording here is what lets the badge methods find the view later by tag alone.
        tabViews.put(tag, view);

        return view;
    }

    /**
     * Selecting a different tab fires TabManager.onTabChanged, which swaps the fragment.
     */
    public void setCurrentTab(String tabID) {
        tabHost.setCurrentTabByTag(tabID);
    }

    /**
     * Returns to the tab recorded as previous by fillCurrentTab, falling back to home when none is
     * recorded or it equals the current tab; for example current and previous both TAB_PAYPEOPLE
     * leads to TAB_HOME.
     */
    public void setPreviousTab() {
        String currentTab = (String) Session.getVal(Session.CURRENT_TAB);
        String previousTab = (String) Session.getVal("previousTab");
        if (previousTab == null || previousTab.equals(currentTab)) {
            previousTab = TAB_HOME;
        }
        setCurrentTab(previousTab);
    }

    // to-do's
    public void updateToDosBadgeDisplay() {
        // A missing or negative count skips both badges entirely, leaving whatever they showed
        // before.
        Integer count = (Integer) Session.getVal("Pay_People_To_Do_Count");
        if (count != null && count.intValue() >= 0) {
            // BELOW WILL UPDATE THE TAB BAR TEXT COUNT BADGE
            View tabView = tabViews.get(TAB_PAYPEOPLE);
            TextView tv = null;
            if (tabView != null) {
                tv = (TextView) tabView.findViewById(R.id.tabBadge);
            }
            if (tv != null) {
                if (count != null) {
                    // The text is set even for 0, but the visibility line below then hides the
                    // badge.
                    String numUnread = Integer.valueOf(count).toString();
                    tv.setText(numUnread);
                }
                // For example a count of 3 shows "3"; a count of 0 hides the badge.
                int badgeVisibility = ((count != null && count.intValue() > 0)? View.VISIBLE: View.GONE);
                tv.setVisibility(badgeVisibility);
            }

            // BELOW WILL UPDATE THE HEADER COUNT BADGE
            TextView badge = (TextView) thisActivity.findViewById(R.id.toDoBadge);
            if (badge != null) {
                // Because negative counts were filtered out above, != 0 here hides and shows
                // exactly as the > 0 test on the tab badge does.
                badge.setVisibility((count.intValue() != 0) ? View.VISIBLE : View.GONE);
                badge.setText(count.toString());
            }
        }
    }

    // messages
    public void updateMessageBadgeDisplay() {
        // Unlike the to-do badge, a missing count still updates visibility, so the badge is hidden
        // when no count is stored.
        Integer count = (Integer) Session.getVal("unread_messages_alerts");
        View tabView = tabViews.get(TAB_MESSAGES);
        TextView tv = null;
        if (tabView != null) {
            tv = (TextView) tabView.findViewById(R.id.tabBadge);
        }
        if (tv != null) {
            if (count != null) {
                String numUnread = Integer.valueOf(count).toString();
                tv.setText(numUnread);
            }
            int badgeVisibility = ((count != null && count.intValue() > 0)? View.VISIBLE: View.GONE);
            tv.setVisibility(badgeVisibility);
        }
    }

    /*
     Swaps the fragment in the content container when the selected tab changes.
     */
    public static class TabManager implements TabHost.OnTabChangeListener {
        /**
         * Host whose tab changes this manager listens to.
         */
        private final TabHost mTabHost;
        /**
         * View ID of the container every tab fragment is added to.
         */
        private final int mContainerId;
        /**
         * Tag to TabInfo, filled by addTab and read by fillCurrentTab to find the fragment class
         * for a selected tab.
         */
        private final HashMap<String, TabInfo> mTabMap = new HashMap<String, TabInfo>();
        private final InternalTab_Screen mInternalTabScreen;
        /**
         * Set after each real tab change; left unchanged when the selected tab equals the recorded
         * one.
         */
        protected TabInfo mCurrentTabInfo;

        /**
         * Immutable record of a tab's tag, fragment class and creation arguments.
         */
        static final class TabInfo {
            private final String tag;
            private final Class<?> fragmentClass;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _fragmentClass, Bundle _args) {
                tag = _tag;
                fragmentClass = _fragmentClass;
                args = _args;
            }
        }

        /**
         * TabHost requires content for each tab, so this factory returns an empty zero-size View;
         * the visible content is the fragment placed in the container.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Registers itself as the listener at once, so tabs added afterwards already report
         * changes here.
         */
        public TabManager(InternalTab_Screen internalTabScreen, TabHost tabHost, int containerId)    {
            mInternalTabScreen = internalTabScreen;
            mTabHost = tabHost;
            mContainerId = containerId;
            mTabHost.setOnTabChangedListener(this);
        }

        /**
         * Gives the spec placeholder content, detaches any existing fragment of the same class,
         * registers the TabInfo, and only then adds the spec to the host.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mInternalTabScreen));
            String tabTag = tabSpec.getTag();

            TabInfo tabInfo = new TabInfo(tabTag, fragmentClass, args);

            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state.  If so, deactivate it, because our
            // initial state is that a tab isn't shown.
            FragmentManager fm = mInternalTabScreen.getSupportFragmentManager();
            // Fragments are tagged with their class's simple name when fillCurrentTab adds them,
            // so this lookup finds one already held by the fragment manager, such as one restored
            // from saved state.
            String fragmentName = fragmentClass.getSimpleName();
            try {
                Fragment currentFragment = fm.findFragmentByTag(fragmentName);
                // Detaching leaves no tab fragment showing until fillCurrentTab adds the selected
                // one.
                if (currentFragment != null && !currentFragment.isDetached()) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.detach(currentFragment);
                    ft.commit();
                }
            } catch (Exception e) {
                // Any failure here is only logged; the tab is still registered and added.
                LogCat.Log(LogCat.e, thisActivity, ".addTab", e);
            }

            // Registered before mTabHost.addTab, so a tab change fired by adding the spec already
            // finds its TabInfo.
            mTabMap.put(tabTag, tabInfo);

            mTabHost.addTab(tabSpec);
        }

        /**
         * Tab changes that arrive while onCreate is adding tabs with a non-home start tab are
         * ignored.
         */
        public void onTabChanged(String tabTag) {
            if (!InternalTab_Screen.addingTabsWithNonStdInitialTab) {
                fillCurrentTab(tabTag);
            }
        }
        /**
         * Builds one transaction: on a change of tab it records the tags, clears the back stack
         * and adds a fresh fragment for the new tab; the transaction is committed even when
         * nothing was added.
         */
        protected void fillCurrentTab(String tabTag) {
            // Raised for the whole fill and lowered on both exits, the early return and the end.
            InternalTab_Screen.isTabChanging = true;

            String previousTab = (String) Session.getVal(Session.CURRENT_TAB);
            TabInfo newTabInfo = mTabMap.get(tabTag);
            FragmentManager fm = mInternalTabScreen.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Runs when no tab is recorded or the given tag differs from the recorded one;
            // otherwise only an empty transaction is committed.
            if (previousTab == null || tabTag != previousTab) {
                Session.setVal(Session.CURRENT_TAB, tabTag);
                if (previousTab != null) {
                    // The previous tag is saved only when one existed, so setPreviousTab falls
                    // back to home on the first fill.
                    Session.setVal("previousTab", previousTab);
                }

                // The back stack is cleared before adding, so a tab starts with its root fragment
                // as the only entry.
                mInternalTabScreen.clearBackstack();

                if (newTabInfo != null) {
                    String newFragmentName = newTabInfo.fragmentClass.getName();
                    UserBean user = (UserBean) Session.getVal("user_Bean");
                    // With no user bean in the Session nothing is added and the transaction is
                    // never committed, though the tab tags were already recorded above.
                    if (user == null) {
                        InternalTab_Screen.isTabChanging = false;
                        return;
                    }

                    // Decides between the walkthrough and sign-in: for example enrolled with
                    // splash flag "1" signs in, enrolled with no flag shows the walkthrough, and
                    // not enrolled with the enrollment extra reading locked skips the walkthrough
                    // so initPayPeople shows the locked alert.
                    if (newTabInfo.tag == TAB_PAYPEOPLE) {
                        Boolean isPPEnrolled = Util.isPopmoneyEnrolled();
                        String splashFlag = user.extra.get("popMoneySplashFlag");
                        Boolean alreadyViewedWalkthrough = false;
                        if (splashFlag != null && splashFlag.equals("1")) {
                            alreadyViewedWalkthrough = true;
                        }
                        Boolean showPayPeopleWalkThroughScreens = true;
                        if (isPPEnrolled && alreadyViewedWalkthrough) {
                            showPayPeopleWalkThroughScreens = false;
                        }
                        // Don't display the walkthrough screens if the user is locked out of Pay People
                        if (!isPPEnrolled && user.extra.get("popmoneyenrolled").equalsIgnoreCase("locked")) {
                            showPayPeopleWalkThroughScreens = false;
                        }

                        if (showPayPeopleWalkThroughScreens) {
                            // Only the class name is swapped; the tab's own arguments still go to
                            // the walkthrough fragment.
                            newFragmentName = "com.sybase.base.fragments.PayPeople_WalkThrough_Fragment";
                        } else {
                            // Starts sign-in alongside adding the tab's root fragment; the outcome
                            // may later replace that fragment or leave the tab.
                            mInternalTabScreen.initPayPeople();
                        }
                    }

                    // outside the pay people tab, log the user out of cashedge
                    if (newTabInfo.tag != TAB_PAYPEOPLE) {
                        CE_SSO ce_SSO = (CE_SSO) Session.getVal("paypeople_ce_sso");
                        if (ce_SSO != null && ce_SSO.isLoginSuccess()) {
                            mInternalTabScreen.payPeopleLogout();
                        }
                    }

                    // The fragment is tagged with its simple class name, the same key addTab
                    // searches for.
                    Fragment newMainFragment = Fragment.instantiate(mInternalTabScreen, newFragmentName, newTabInfo.args);
                    ft.add(mContainerId, newMainFragment, newMainFragment.getClass().getSimpleName());

                    // The root is itself a back-stack entry, so one entry means the tab's root is
                    // showing; onBackPressed relies on this to choose between popping and the
                    // logout prompt.
                    ft.addToBackStack(null);
                }
                mCurrentTabInfo = newTabInfo;
            }

            ft.commit();
            InternalTab_Screen.isTabChanging = false;
        }
    }
    /**
     * Builds the listener that onCreate attaches to the fragment manager.
     */
    @Override
    protected FragmentManager.OnBackStackChangedListener getListener() {
        FragmentManager.OnBackStackChangedListener result =
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        // Whatever fragment reactivateFragment returns for the main container
                        // decides the title.
                        Fragment currentFragment
                                = reactivateFragment(R.id.mainfragmentcontent);

                        // Logged on every change, including when no fragment is returned.
                        LogCat.Log(LogCat.d, thisActivity, ".OnBackStackChangedListener:" + currentFragment);

                        // the title is only updated when there is a current fragment
                        if (currentFragment != null || isTabChanging) {
                            if (currentFragment != null) {
                                // getTitleId gives -1 for fragments that are neither BaseFragment
                                // nor BaseListFragment.
                                setTitle(thisActivity, getTitleId(currentFragment));
                            }
                        }
                    }
                };
        return result;
    }


    /**
     * Only the negative button exits to home through BaseCommon; any other button just closes the
     * dialog.
     */
    DialogInterface.OnClickListener dlgHandleLogOutPrompt = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                BaseCommon.getInstance().exitToHome(InternalTab_Screen.thisActivity);
            }
        }
    };
    /**
     * Shown by onBackPressed when the back stack holds at most the tab's root fragment.
     */
    public void PromptForLogout() {
        Util.showConfirmDialog(this, R.string.gateway_VerifyLogout, dlgHandleLogOutPrompt);
    }

    /**
     * Reads the titleId field of the two base fragment types; null or any other type gives -1,
     * which matches no title checked in onBackPressed.
     */
    protected int getTitleId(Fragment fragment) {
        int titleId = -1; // default
        if (fragment instanceof BaseFragment) {
            titleId = ((BaseFragment)fragment).titleId;
        } else if (fragment instanceof BaseListFragment) {
            titleId = ((BaseListFragment)fragment).titleId;
        }
        return titleId;
    }

    /**
     * Selects the Info tab, the last in the bar, and scrolls the bar so it is in view.
     */
    public void onInfoClick(View v) {
        LogCat.Log(LogCat.d, thisActivity, ".onInfoClick:" + v.getClass().getCanonicalName());
        tabHost.setCurrentTabByTag(TAB_INFO);
        // scroll the tab bar to the right so the info tab is visible
        HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.hview);
        if (scrollView != null) {
            // pageScroll moves the bar one visible width to the right per call.
            scrollView.pageScroll(View.FOCUS_RIGHT);
        }
    }

    /**
     * Resets Pay People state, then either starts sign-in for an enrolled user or, for a user
     * whose enrollment extra reads locked, shows the locked alert; any exception is logged and
     * swallowed.
     */
    public void  initPayPeople() {
        try {
            resetPayPeople();
            // Enrollment Check
            Boolean isPPEnrolled = Util.isPopmoneyEnrolled();
            if (isPPEnrolled) {
                MBWebServices mbWS = MBWebServices.getInstance();

                // Marks sign-in as under way so setSubTabNavState does not start a second one;
                // cashEdgeSSORequestDidFinish clears it.
                Session.setVal("paypeople_sso_loggingin", true);
                // The please-wait alert stays up until cashEdgeSSORequestDidFinish dismisses it.
                Alerts.getInstance().showPleaseWait(getResources().getString(R.string.payPeopleSigningIn), this);

                UserBean user = (UserBean) Session.getVal("user_Bean");
                // This activity is passed along with the user; cashEdgeSSORequestDidFinish below,
                // which posts its UI work with runOnUiThread, handles the outcome.
                mbWS.cashEdgeSSORequest(user, this);
            } else {
                UserBean user = (UserBean) Session.getVal("user_Bean");

                if (user.extra.get("popmoneyenrolled").equalsIgnoreCase("locked")) {
                    String title = user.extra.get("ce_locked_errortitle");
                    String messageIn = user.extra.get("ce_locked_errormessage");
                    String supportPhone = getString(R.string.contactUs_phone1);
                    // Every "@" in the stored message becomes the support phone number, and
                    // passing that number gives the alert a Call button.
                    String message = messageIn.replaceAll("@", supportPhone);
                    showCommonAlertDialog(title, message, supportPhone, null, true);
                } else {
                    assert(false): "The Pay People enrollment alert should now be handled by the splash walk through.";
                }

            }
        } catch (Exception e) {
            LogCat.Log(LogCat.e, thisActivity, ".initPayPeople", e);
        }
    }

    public void resetPayPeople() {
        Util.resetPayPeople();
    }

    /**
     * Stores the result in the Session first, since every posted runnable reads it back from
     * there, then handles, in order: an error message, an empty status, specific status codes, no
     * accounts, the verification status, and finally success or failure of the login.
     */
    public void cashEdgeSSORequestDidFinish(AndHttpReq req, AndHttpResp resp, CE_SSO ce_SSO) {
        LogCat.Log(LogCat.d, thisActivity, " cashEdgeSSORequestDidFinish");
        Session.setVal("paypeople_ce_sso", ce_SSO);

        // Posted to the UI thread because the alert belongs to the view hierarchy.
        runOnUiThread(new Runnable() {
            public void run() {
                Alerts.getInstance().dismissAlert();
            }
        });

        // Any non-empty error message clears the sign-in flag and returns to the previous tab
        // without an alert.
        if (resp.error_message != null && resp.error_message.length() > 0) {
            Session.setVal("paypeople_sso_loggingin", false);
            thisActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        thisActivity.setPreviousTab();
                    }
                }
            );
        } else {
            // A missing or empty user status goes to the final else, which returns to the previous
            // tab with a toast.
            if (ce_SSO != null && ce_SSO.userStatus != null && ce_SSO.userStatus.length() != 0) {
                // This code shows the title and message carried by the result with only an OK
                // button; closing it returns to the previous tab.
                if (ce_SSO.userStatus.equalsIgnoreCase(getResources().getString(R.string.paypeople_result_100100209))) {
                    thisActivity.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                CE_SSO ce_SSO = (CE_SSO) Session.getVal("paypeople_ce_sso");
                                String title = ce_SSO.title;
                                String message = ce_SSO.statusMessage;
                                showCommonAlertDialog(title, message, null, null, true);
                            }
                        }
                    );
                } else if (ce_SSO.userStatus.equalsIgnoreCase(getResources().getString(R.string.paypeople_result_100100409))) {
                    // This code substitutes the support phone for every "@" in the result's
                    // message, giving a Call button next to Cancel.
                    thisActivity.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                CE_SSO ce_SSO = (CE_SSO) Session.getVal("paypeople_ce_sso");
                                String title = ce_SSO.title;
                                String messageIn = ce_SSO.statusMessage;

                                String supportPhone = getString(R.string.contactUs_phone1);
                                String message = messageIn.replaceAll("@", supportPhone);

                                showCommonAlertDialog(title, message, supportPhone, null, true);
                            }
                        }
                    );
                } else if (ce_SSO.userStatus.equalsIgnoreCase(getString(R.string.paypeople_result_suspended)) ||
                            ce_SSO.userStatus.equalsIgnoreCase(getString(R.string.paypeople_result_restrictedHold)) ||
                            ce_SSO.userStatus.equalsIgnoreCase(getString(R.string.paypeople_result_restrictedOTP)) ||
                            ce_SSO.userStatus.equalsIgnoreCase(getString(R.string.paypeople_result_transactionHold))) {
                    // The four hold and suspended statuses get fixed titles and messages formatted
                    // with {0} as the support phone and {1} as the status; goPrevious false makes
                    // closing the alert pop a fragment and open the To-Do page.
                    thisActivity.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                CE_SSO ce_SSO = (CE_SSO) Session.getVal("paypeople_ce_sso");
                                String title = getString(R.string.ppUserStatusUnknownTitle);
                                String message = getString(R.string.ppUserStatusUnknownMessage);
                                if (ce_SSO.userStatus.equalsIgnoreCase(getString(R.string.paypeople_result_transactionHold))) {
                                    title = getString(R.string.ppTransactionHoldTitle);
                                    message = getString(R.string.ppTransactionHoldMessageMobile);
                                } else if (ce_SSO.userStatus.equalsIgnoreCase(getString(R.string.paypeople_result_restrictedOTP))) {
                                    title = getString(R.string.ppTransactionHoldTitle);
                                    message = getString(R.string.ppTransactionHoldMessage);
                                } else if (ce_SSO.userStatus.equalsIgnoreCase(getString(R.string.paypeople_result_suspended))) {
                                    title = getString(R.string.ppUserSuspendedTitle);
                                    message = getString(R.string.ppUserSuspendedMessage);
                                } else if (ce_SSO.userStatus.equalsIgnoreCase(getString(R.string.paypeople_result_restrictedHold))) {
                                    title = getString(R.string.ppUserRestrictedHoldTitle);
                                    message = getString(R.string.ppUserRestrictedHoldMessage);
                                }
                                String supportPhone = getString(R.string.contactUs_phone1);
                                // For example a pattern "Call {0}" becomes "Call " followed by the
                                // support phone string.
                                message = MessageFormat.format(message, supportPhone, ce_SSO.userStatus);

                                showCommonAlertDialog(title, message, supportPhone, null, false);

                                // This flag makes setSubTabNavState disable the Pay A Person
                                // button.
                                Session.setVal("paypeople_restricted", true);
                            }
                        }
                    );
                } else if (ce_SSO.SSOAccounts.size() <= 0) {
                    // No accounts flags Pay People as restricted before the alert is posted; with
                    // a null phone the alert shows only OK.
                    Session.setVal("paypeople_restricted", true);
                    thisActivity.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                String title = getString(R.string.ppAccountsUnavailableTitle);
                                String message = getString(R.string.ppAccountsUnavailableMessage);
                                String supportPhone = getString(R.string.contactUs_phone1);
                                // Here {0} is the support phone number.
                                message = MessageFormat.format(message, supportPhone);

                                showCommonAlertDialog(title, message, null, null, true);
                            }
                        }
                    );
                } else {
                    // The verification status does nothing here; the sign-in flag is still cleared
                    // below.
                    if (ce_SSO.userStatus.equalsIgnoreCase(getResources().getString(R.string.paypeople_result_verId))) {
                        // no-op
                    } else {
                        // subTabNav_SetFragment posts its own fragment swap, and it swaps nothing
                        // when Pay A Person is already the recorded sub-page.
                        if (ce_SSO.isLoginSuccess()) {
                            subTabNav_SetFragment(PAYPEOPLE_SUBPAGE_PAYAPERSON);
                        } else {
                            // Failed login returns to the previous tab and shows the
                            // unknown-status alert; unlike the hold alerts, {0} here is the status
                            // and {1} the support phone.
                            thisActivity.runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        thisActivity.setPreviousTab();
                                        CE_SSO ce_SSO = (CE_SSO) Session.getVal("paypeople_ce_sso");
                                        String title = getString(R.string.ppUserStatusUnknownTitle);
                                        String supportPhone = getString(R.string.contactUs_phone1);
                                        String message = getString(R.string.ppUserStatusUnknownMessage);
                                        message = MessageFormat.format(message, ce_SSO != null ? ce_SSO.userStatus : "", supportPhone);

                                        showCommonAlertDialog(title, message, supportPhone, null, true);
                                    }
                                }
                            );

                        }
                    }
                }
            } else {
                // Missing status: back to the previous tab with a long toast.
                thisActivity.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            thisActivity.setPreviousTab();
                            Toast.makeText(thisActivity, getResources().getString(R.string.payPeople_SSOSignInError), Toast.LENGTH_LONG).show();
                        }
                    }
                );
            }
            // Cleared for every outcome except the error branch, which cleared it earlier.
            Session.setVal("paypeople_sso_loggingin", false);
        }
    }

    /**
     * Pay People sign-out here is only a reset of the locally held Pay People state.
     */
    private void payPeopleLogout() {
        resetPayPeople();
    }


    // Sub Page Navigation
    public void subTabNavClickHandler(View view) {
        // The clicked view's ID is compared directly with the sub-page constants, which are those
        // same resource IDs.
        int viewId = view.getId();

        // Clear out old Pay A Person Data if not going to the Pay A Person page & currently on the Pay A Person page
        if (viewId != PAYPEOPLE_SUBPAGE_PAYAPERSON && selectedSubTabNavBtn == PAYPEOPLE_SUBPAGE_PAYAPERSON) {
            // Leaving the Pay A Person page drops its pending send-money object and chosen
            // contact, so returning starts a fresh payment.
            Session.remVal("paypeople_sendmoney_object");
            Session.remVal("paypeople_ContactSelected");
        }
        subTabNav_SetFragment(view.getId());
    }

    /**
     * Swaps the main fragment only when the page differs from the recorded one, posting each swap
     * to the UI thread; an ID matching no branch is still recorded, and selectedSubTabNavBtn is
     * updated at once, before the posted swap runs.
     */
    public void subTabNav_SetFragment(int subpageTag) {

        if (selectedSubTabNavBtn != subpageTag) {

            // Launch fragment view
            if (subpageTag == PAYPEOPLE_SUBPAGE_PAYAPERSON) {
                // Pay People pages clear the whole back stack, so back from them reaches the
                // logout prompt.
                runOnUiThread(new Runnable() {
                    public void run() {
                        clearBackstack();
                        replaceFragment(new PayPeople_PayAPerson_Fragment());
                    }
                });
            } else if (subpageTag == PAYPEOPLE_SUBPAGE_TODOS) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        clearBackstack();
                        replaceFragment(new PayPeople_ToDo_Fragment());
                    }
                });
            } else if (subpageTag == PAYPEOPLE_SUBPAGE_RECENTACTIVITIES) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        clearBackstack();
                        replaceFragment(new PayPeople_RecentActivity_Fragment());
                    }
                });
            } else if (subpageTag == PAYPEOPLE_SUBPAGE_POPMONEY_CONTACT) {
                // Both contact pages use PayPeople_ContactList_Fragment; this Session value is the
                // only thing that tells them apart.
                Session.setVal("paypeople_Contact_PopmoneyTab", true);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The contact pages keep the back stack, so back returns to the page they
                        // were opened from.
                        replaceFragment(new PayPeople_ContactList_Fragment());
                    }
                });
            } else if (subpageTag == PAYPEOPLE_SUBPAGE_PHONE_CONTACT) {
                Session.setVal("paypeople_Contact_PopmoneyTab", false);
                runOnUiThread(new Runnable() {
                    public void run() {
                        replaceFragment(new PayPeople_ContactList_Fragment());
                    }
                });
            } else if (subpageTag == PAYBILLS_PAYMENTHIST_SUBPAGE_PENDING) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Bill pay history and mobile deposit pages call clearBackstackExceptLast
                        // rather than clearBackstack.
                        clearBackstackExceptLast();
                        replaceFragment(new BillPay_PendingPayments_Fragment());
                    }
                });
            } else if (subpageTag == PAYBILLS_PAYMENTHIST_SUBPAGE_RECENT) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        clearBackstackExceptLast();
                        replaceFragment(new BillPay_RecentPayments_Fragment());
                    }
                });
            } else if (subpageTag == PAYBILLS_PAYMENTHIST_SUBPAGE_CANCELLED) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        clearBackstackExceptLast();
                        replaceFragment(new BillPay_CancelledPayments_Fragment());
                    }
                });
            } else if (subpageTag == MOBILEDEPOSIT_SUBPAGE_MAKEADEPOSIT) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        clearBackstackExceptLast();
                        replaceFragment(new MobileDeposit_MakeADeposit_Fragment());
                    }
                });
            } else if (subpageTag == MOBILEDEPOSIT_SUBPAGE_RECENTACTIVITY) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        clearBackstackExceptLast();
                        replaceFragment(new MobileDeposit_RecentActivity_Fragment());
                    }
                });
            }
        }

        // Recorded in every case; the buttons and bars are redrawn only by setSubTabNavState.
        selectedSubTabNavBtn = subpageTag;
    }

    public int getCurrentSubTabNavBtn() {
        return selectedSubTabNavBtn;
    }

    /**
     * Records the button, then on the UI thread deselects every known sub-page button, hides all
     * four navigation bars, and shows the one bar and button that belong to the recorded ID.
     */
    public void setSubTabNavState(final int subTabNavBtn) {
        selectedSubTabNavBtn = subTabNavBtn;

        thisActivity.runOnUiThread(new Runnable() {
            public void run() {
                Button BtnTv = (Button) findViewById(PAYPEOPLE_SUBPAGE_PAYAPERSON);
                if (BtnTv != null) {
                    BtnTv.setSelected(false);
                }
                RelativeLayout navBtnLayout = (android.widget.RelativeLayout) findViewById(PAYPEOPLE_SUBPAGE_TODOSLAYOUT);
                if (navBtnLayout != null) {
                    navBtnLayout.setSelected(false);
                }
                Button BtnTv1 = (Button) findViewById(PAYPEOPLE_SUBPAGE_RECENTACTIVITIES);
                if (BtnTv1 != null) {
                    BtnTv1.setSelected(false);
                }
                Button BtnTv2 = (Button) findViewById(PAYPEOPLE_SUBPAGE_POPMONEY_CONTACT);
                if (BtnTv2 != null) {
                    BtnTv2.setSelected(false);
                }
                Button BtnTv3 = (Button) findViewById(PAYPEOPLE_SUBPAGE_PHONE_CONTACT);
                if (BtnTv3 != null) {
                    BtnTv3.setSelected(false);
                }

                Button BtnTv4 = (Button) findViewById(PAYBILLS_PAYMENTHIST_SUBPAGE_PENDING);
                if (BtnTv4 != null) {
                    BtnTv4.setSelected(false);
                }
                Button BtnTv5 = (Button) findViewById(PAYBILLS_PAYMENTHIST_SUBPAGE_RECENT);
                if (BtnTv5 != null) {
                    BtnTv5.setSelected(false);
                }
                Button BtnTvCancelled = (Button) findViewById(PAYBILLS_PAYMENTHIST_SUBPAGE_CANCELLED);
                if (BtnTvCancelled != null) {
                    BtnTvCancelled.setSelected(false);
                }

                Button BtnTv6 = (Button) findViewById(MOBILEDEPOSIT_SUBPAGE_MAKEADEPOSIT);
                if (BtnTv6 != null) {
                    BtnTv6.setSelected(false);
                }
                Button BtnTv7 = (Button) findViewById(MOBILEDEPOSIT_SUBPAGE_RECENTACTIVITY);
                if (BtnTv7 != null) {
                    BtnTv7.setSelected(false);
                }

                LinearLayout llPayPeopleNav = (LinearLayout) findViewById(R.id.payPeopleNav);
                if (llPayPeopleNav != null) {
                    llPayPeopleNav.setVisibility(View.GONE);
                }
                LinearLayout llPayPeopleContactNav = (LinearLayout) findViewById(R.id.payPeopleContactNav);
                if (llPayPeopleContactNav != null) {
                    llPayPeopleContactNav.setVisibility(View.GONE);
                }
                LinearLayout llPayBillsPaymentHistoryNav = (LinearLayout) findViewById(R.id.payBillsPaymentHistoryNav);
                if (llPayBillsPaymentHistoryNav != null) {
                    llPayBillsPaymentHistoryNav.setVisibility(View.GONE);
                }

                LinearLayout llMobileDepositNav = (LinearLayout) findViewById(R.id.mobileDepositNav);
                if (llMobileDepositNav != null) {
                    llMobileDepositNav.setVisibility(View.GONE);
                }

                // SUBTABNAV_NONE leaves every bar hidden and every button deselected.
                if (selectedSubTabNavBtn != InternalTab_Screen.SUBTABNAV_NONE) {
                    Boolean isPayPeopleContactNav =  (selectedSubTabNavBtn == PAYPEOPLE_SUBPAGE_POPMONEY_CONTACT ||
                                                            selectedSubTabNavBtn == PAYPEOPLE_SUBPAGE_PHONE_CONTACT);

                    Boolean isPayBillsHistNav = (selectedSubTabNavBtn == PAYBILLS_PAYMENTHIST_SUBPAGE_PENDING ||
                                                        selectedSubTabNavBtn == PAYBILLS_PAYMENTHIST_SUBPAGE_RECENT ||
                                                        selectedSubTabNavBtn == PAYBILLS_PAYMENTHIST_SUBPAGE_CANCELLED);

                    Boolean isMobileDepositNav =  (selectedSubTabNavBtn == MOBILEDEPOSIT_SUBPAGE_MAKEADEPOSIT ||
                                                            selectedSubTabNavBtn == MOBILEDEPOSIT_SUBPAGE_RECENTACTIVITY);

                    // Any ID outside the other three groups counts as Pay People, so
                    // PAYPEOPLE_SUBPAGE_TODOSLAYOUT shows the Pay People bar.
                    Boolean isPayPeopleNav = (!isPayPeopleContactNav && !isPayBillsHistNav && !isMobileDepositNav);

                    if (isPayPeopleNav && llPayPeopleNav != null) {
                        llPayPeopleNav.setVisibility(View.VISIBLE);
                    }
                    if (isPayPeopleContactNav && llPayPeopleContactNav != null) {
                        llPayPeopleContactNav.setVisibility(View.VISIBLE);
                    }
                    if (isPayBillsHistNav && llPayBillsPaymentHistoryNav != null) {
                        llPayBillsPaymentHistoryNav.setVisibility(View.VISIBLE);
                    }
                    if (isMobileDepositNav && llMobileDepositNav != null) {
                        llMobileDepositNav.setVisibility(View.VISIBLE);
                    }


                    // Log in to cashedge again when a re-login is flagged and no accounts are loaded
                    if (selectedSubTabNavBtn == PAYPEOPLE_SUBPAGE_PAYAPERSON) {
                        // Reads with a default of false; a re-login is started only when no
                        // sign-in is under way, the re-login flag is true and no accounts are
                        // loaded.
                        Boolean loggingIn = (Boolean) Session.getVal("paypeople_sso_loggingin", false);
                        if (loggingIn == false) {
                            Boolean reLoginFlag = (Boolean) Session.getVal("paypeople_SSO_relogin");
                            CE_SSO ce_SSO = (CE_SSO) Session.getVal("paypeople_ce_sso");


                            boolean hasAccounts = true;
                            // A missing result, missing account list or empty list all count as no
                            // accounts.
                            if (ce_SSO == null || ce_SSO.SSOAccounts == null || ce_SSO.SSOAccounts.size() == 0) {
                                hasAccounts = false;
                            }

                            if ((reLoginFlag != null && reLoginFlag) && !hasAccounts) {
                                initPayPeople();
                            }

                            // The flag is removed whether or not sign-in was started, so one
                            // setting of it causes at most one attempt.
                            Session.remVal("paypeople_SSO_relogin");
                        }
                    }

                    // enablePayPersonTab also deselects the Pay A Person button, so it must run
                    // before the selection below to keep that button highlighted when it is the
                    // current page.
                    Boolean isRestricted = (Boolean) Session.getVal("paypeople_restricted", false);
                    enablePayPersonTab(!isRestricted);

                    // The To-Do entry is a RelativeLayout, every other sub-page ID is a Button.
                    if (selectedSubTabNavBtn == PAYPEOPLE_SUBPAGE_TODOSLAYOUT) {
                        RelativeLayout navBtn = (RelativeLayout) findViewById(selectedSubTabNavBtn);
                        navBtn.setSelected(true);
                    } else {
                        Button navBtn = (Button) findViewById(selectedSubTabNavBtn);
                        navBtn.setSelected(true);
                    }

                }
            }
        });
    }


    /**
     * Enables or disables the Pay A Person button and always clears its selected state; does
     * nothing when the button is not on screen.
     */
    public void enablePayPersonTab(boolean enable) {
        Button btn = (Button) findViewById(R.id.payPeoplePayAPersonBtn);
        if (btn != null) {
            btn.setEnabled(enable);
            btn.setSelected(false);
        }
    }

    /**
     *  Shows a cancel confirmation on screens that need one, pops the
     *  backstack when there is more than one entry, and otherwise
     *  brings up the verify logout prompt.
     * */

    @Override
    public void onBackPressed() {
        // A recorded session timeout exits to home on any back press.
        if(Session.getVal("session_timeout") != null) {
            BaseCommon.getInstance().exitToHome(thisActivity);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            int backStackCount = fm.getBackStackEntryCount();
            LogCat.Log(LogCat.d, thisActivity, ".Back key pressed - backStackCount: " + backStackCount);

            // The title of the fragment in the main container chooses the behavior; a -1 title
            // falls through to the back-stack count.
            Fragment currentFragment = fm.findFragmentById(R.id.mainfragmentcontent);
            int titleId = getTitleId(currentFragment);

            if (titleId ==  R.string.transferVerificationQuestionsTitle) {
                // Verification question screens ask for confirmation instead of leaving.
                Transfer_VerificationQuestions_Fragment.getInstance().showCancelConfirmDialog();
            } else if (titleId ==  R.string.payPeopleVerificationQuestionsTitle
                    || titleId == R.string.ppToDo_transHoldTitle) {
                PayPeople_VerificationQuestions_Fragment.getInstance().showCancelConfirmDialog();
            } else if (titleId == R.string.ppWalkThroughTitle2Of3
                    || titleId == R.string.ppWalkThroughTitle3Of3) {
                // On walkthrough pages 2 and 3 back moves to the previous page rather than
                // popping.
                PayPeople_WalkThrough_Fragment.getInstance().gotoPrevPage();
            } else if (titleId == R.string.sharedSecretDetailTitle) {
                // The stored send-money object gets amount -1 before its detail fragment is
                // popped.
                PayPeople_SendMoney payPeopleSendMoney = (PayPeople_SendMoney) Session.getVal("paypeople_sendmoney_object");
                payPeopleSendMoney.amount = -1;
                Session.setVal("paypeople_sendmoney_object", payPeopleSendMoney);
                BaseFragmentActivity.getInstance().popFragment();
            } else if (titleId == R.string.fastBalance_Title || titleId == R.string.fastBalance_TitleWidget ) {
                // Only a visible settings fragment gets the confirmation; otherwise this back
                // press does nothing.
                FastBalance_Settings_Fragment fragment = (FastBalance_Settings_Fragment) FastBalance_Settings_Fragment.getInstance();
                if (fragment != null && fragment.isVisible()) {
                    fragment.showCancelConfirmDialog();
                }
            } else if (titleId == R.string.mobileDepositAmountTitle) {
                // With an amount mismatch flagged, back asks for confirmation; otherwise it
                // follows the same count rule as other screens.
                Boolean isAmountMismatch = (Boolean) Session.getVal("mobileDeposit_isAmountMismatch", false);
                if (isAmountMismatch) {
                    MobileDeposit_GetAmount_Fragment.getInstance().showCancelConfirmDialog();
                } else if (backStackCount > 1) {
                    super.onBackPressed();
                } else {
                    PromptForLogout();
                }
            } else if (backStackCount > 1) {
                // More than one entry means something sits above the tab's root fragment, so it is
                // popped; at one or zero the logout prompt is shown.
                super.onBackPressed();
            } else {
                PromptForLogout();
            }
        }
    }


    /**
     * Shows a common alert dialog with a message, and either an OK button
     * or a call/browse button together with a cancel or to-do button.
     * @param message the message to show.
     * @param goPrevious if true set back to previous tab, if false go to toDo screen
     */
    public void showCommonAlertDialog(String title, String message, final String phoneNumber, final String URL, final Boolean goPrevious) {
        // Shows either a single OK button (no phone and no URL) or a Call/Browse button plus
        // Cancel or To-Do; for example a phone with goPrevious false gives Call and To-Do. Every
        // way of closing runs commonAlertDialogCancelAction.
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setTitle(title);
        builder.setMessage(message);

        // Dismissing with back or outside the dialog takes the same action as the buttons.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                commonAlertDialogCancelAction(goPrevious);
            }
        });

        if (phoneNumber == null && URL == null) {
            builder.setPositiveButton(getString(R.string.okLabel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            commonAlertDialogCancelAction(goPrevious);
                        }
                    });
        } else {
            String positiveButtonLabel = null;
            if (goPrevious == true) {
                // goPrevious true labels the positive button Cancel; false labels it To-Do,
                // matching where commonAlertDialogCancelAction goes.
                positiveButtonLabel = getString(R.string.cancelLabelBtn);
            } else {
                positiveButtonLabel = getString(R.string.paypeople_result_dialogbutton_todo);
            }
            // Labeled Browse only when no phone is given, otherwise Call.
            builder.setNegativeButton(
                    ((phoneNumber == null) ? getString(R.string.paypeople_result_dialogbutton_browse) :
                            getString(R.string.paypeople_result_dialogbutton_call)),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The cancel action runs before the dialer or browser starts, so a
                            // goPrevious true dialog has already switched tabs when the other app
                            // opens.
                            commonAlertDialogCancelAction(goPrevious);

                            // With no URL the phone is dialed as a tel: URI; with both a phone and
                            // a URL the click throws; with a URL only it is opened for viewing.
                            if (URL == null) {
                                String url = "tel:" + phoneNumber;
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                thisFragment.startActivity(intent);
                                dialog.dismiss();
                            } else if (phoneNumber != null) {
                                throw new IllegalArgumentException(
                                        "You cannot specify both a phone number and a URL.");
                            } else {
                                dialog.dismiss();
                                thisFragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
                            }
                        }
                    });
            builder.setPositiveButton(positiveButtonLabel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            commonAlertDialogCancelAction(goPrevious);
                        }
                    });
        }

        // A dialog shown for a finishing activity has no window to attach to, so none is shown.
        if (!thisActivity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * With goPrevious true it returns to the previous tab only while Pay People is the current
     * tab; with false it pops the top fragment and opens the To-Do sub-page.
     */
    public void commonAlertDialogCancelAction(boolean goPrevious) {
        if (goPrevious == true) {
            if (((String)Session.getVal(Session.CURRENT_TAB)).equals(TAB_PAYPEOPLE)) {
                thisActivity.setPreviousTab();
            }
        } else {
            BaseFragmentActivity.getInstance().popFragment();
            // subTabNav_SetFragment does nothing visible when To-Do is already the recorded
            // sub-page.
            subTabNav_SetFragment(PAYPEOPLE_SUBPAGE_TODOS);
        }
    }
}
