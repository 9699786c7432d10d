/*
 * Shares activity lifecycle, title, options-menu and logout handling across screens, mostly
 * through static methods that each activity calls from its own callbacks. onCreate hides the title
 * bar and caches package info on the singleton. onResume and onPause record the current activity
 * in Session and update Util's foreground tracking, which emailLocalLog later polls. Menu choices
 * either switch tabs on InternalTab_Screen when a user is authenticated or start standalone
 * screens otherwise. Location filter items build a new filter set and pass it to
 * processLocationFilterChange, which stores it and refreshes Locations_Fragment only when some
 * selection differs.
 */
package com.sybase.base.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.activities.ContactUs_Screen;
import com.sybase.base.activities.Help_Screen;
import com.sybase.base.activities.Info_Screen;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.activities.MainMenu_Screen;
import com.sybase.base.beans.CE_SSO;
import com.sybase.base.beans.LocationFilter;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.fragments.Locations_Fragment;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Combines an eagerly built singleton, used for instance methods such as exitToHome, with static
 * helpers that take the calling activity as an argument.
 */
public class BaseCommon {
  
  /**
   * Zero-based positions within the inflated main options menu; onPrepareOptionsMenu uses
   * MENU_LOGOUT as an index, so the logout item must stay fourth in both menu resources.
   */
  public static final int MENU_HELP = 0,
                          MENU_INFO=1,
                          MENU_CONTACT=2,
                          MENU_LOGOUT=3;

  /**
   * Zero-based item positions for the locations screen's options menu.
   */
  public static final int MENU_LOCATIONS_ATMS= 0,
                          MENU_LOCATIONS_BRANCHES= 1,
                          MENU_LOCATIONS_INSTORE= 2,
                          MENU_LOCATIONS_MYLOCATION= 3,
                          MENU_LOCATIONS_LOGOUT= 4,
                          MENU_LOCATIONS_FILTER= 5,
                          MENU_LOCATIONS_HELP= 6,
                          MENU_LOCATIONS_INFO= 7,
                          MENU_LOCATIONS_CONTACT= 8;

  /**
   * exitToHome is an instance method and passes this instance to the logout call, so callers reach
   * it through getInstance.
   */
  protected static BaseCommon _myInstance = new BaseCommon();
  public static BaseCommon getInstance(){
    return _myInstance;
  }

  /**
   * Overwritten on every onOptionsItemSelected call; emailLocalLog's background thread uses it as
   * the Context for its no-email-client toast.
   */
  protected static Activity parentActivity = null;

  public static int ANSWER_MFA= 101;
  public static int ENTER_PASSWORD= 102;
  public static int STEPUP_FLOW= 104;

  protected static Fragment logoutFragment = null;
    
  /**
   * Set by onCreate; if the package lookup fails, packageInfo and applicationInfoFlags keep their
   * previous values (null and 0 on first use).
   */
  protected ComponentName componentName;
  public PackageInfo packageInfo;
  public int applicationInfoFlags;

  public BaseCommon() {
    
  }

  /**
   * Call from each activity's onCreate before setContentView, since Android requires
   * requestWindowFeature to run before content is added. Because the package fields live on the
   * shared instance, each call overwrites what the previous activity stored.
   */
  public void onCreate(Activity activity, Bundle savedInstanceState){
    //---------------------------------------------------------------------------
    // Hide the window title for this activity
    //---------------------------------------------------------------------------
    activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    //---------------------------------------------------------------------------
    // Log a message to identify which activity just got created during debugging
    //---------------------------------------------------------------------------
    LogCat.Log(LogCat.d, activity, ".onCreate");
    // Runs Util's session check on every activity creation; onResume repeats it on each return to
    // the screen.
    Util.sessionCheck();

    //---------------------------------------------------------------------------
    // Get information about this app package
    //---------------------------------------------------------------------------
    componentName= new ComponentName(activity, activity.getClass());
    try {
      // GET_SIGNATURES also loads the signing certificates into packageInfo.signatures for readers
      // of this public field.
      packageInfo = activity.getPackageManager().getPackageInfo(componentName.getPackageName(), PackageManager.GET_SIGNATURES);
      applicationInfoFlags= packageInfo.applicationInfo.flags;
    }
    catch (final PackageManager.NameNotFoundException e) {
      // A missing package is only logged; the method still returns normally.
      LogCat.Log(LogCat.e, this, ".onCreate", e);
    }
  }

  /**
   * Only logs; onStop and onDestroy below do the same, so activities call them just for the debug
   * trail.
   */
  public static void onStart(Activity activity){
    //---------------------------------------------------------------------------
    // Log a message to identify which activity just got started during debugging
    //---------------------------------------------------------------------------
    LogCat.Log(LogCat.d, activity, ".onStart");
  }
    
  /**
   * Stores the resuming activity in Session under currentActivity, then calls appActivityResuming
   * before the session check, so the foreground state logged below already reflects this resume.
   */
  public static void onResume(Activity activity){
    Session.setVal("currentActivity", activity);
    Util.appActivityResuming();
    Util.sessionCheck();
    
    //---------------------------------------------------------------------------
    // Log a message to identify which activity just got resumed during debugging
    //---------------------------------------------------------------------------
    LogCat.Log(LogCat.d, activity, ".onResume: App in foreground = " + Util.isAppInForeground().toString() );
  }

  /**
   * Counterpart to onResume; every activity must call both so Util's foreground state stays
   * accurate, which emailLocalLog's cleanup loop depends on.
   */
  public static void onPause(Activity activity){
    Util.appActivityPausing();
    
    //---------------------------------------------------------------------------
    // Log a message to identify which activity just got paused during debugging
    //---------------------------------------------------------------------------
    LogCat.Log(LogCat.d, activity, ".onPause: App in foreground = " + Util.isAppInForeground().toString() );
  }

  public static void onStop(Activity activity){
    //---------------------------------------------------------------------------
    // Log a message to identify which activity just got stopped during debugging
    //---------------------------------------------------------------------------
    LogCat.Log(LogCat.d, activity, ".onStop");
  }
    
  public static void onDestroy(Activity activity){
    //---------------------------------------------------------------------------
    // Log a message to identify which activity just got destroyed during debugging
    //---------------------------------------------------------------------------
    LogCat.Log(LogCat.d, activity, ".onDestroy");
  }

  /**
   * An unknown resource ID makes getString throw, which is caught and logged instead of crashing.
   * While the Session flag clearing_backstack is true, the title is not set, so screens being
   * cleared off the stack do not overwrite the header.
   */
  public static void setTitle(Activity activity, int titleID){
    try {
      String title= activity.getResources().getString(titleID);
      if ( title != null) {
        Boolean clearingBackstack= (Boolean)Session.getVal("clearing_backstack", false);
        if (!clearingBackstack) {
          BaseCommon.setTitle(activity, title);
        }
      }
    }
    catch (Exception e) {
      LogCat.Log(LogCat.e, activity, ".setTitle: Invalid title ID (" + titleID + ")");
    }
  }
    
  /**
   * When Util reports a hosting tab activity, the title goes to that host's headerTitle and the
   * activity's own header layout is hidden so only one header shows; otherwise the activity's own
   * headerTitle is used. A layout without headerTitle is silently skipped.
   */
  public static void setTitle(Activity activity, String title){
    TextView tv;
    Activity tabActivity= Util.isActivityTabbed(activity);
    if (tabActivity != null) {
      tv= (TextView) tabActivity.findViewById(R.id.headerTitle);
      RelativeLayout intHeader= (RelativeLayout)activity.findViewById(R.id.headerLayout);
      if (intHeader != null) {
        intHeader.setVisibility(View.GONE);
      }
    }
    else {
      tv= (TextView) activity.findViewById(R.id.headerTitle);
    }
    if (tv != null) {
      tv.setText(title);
    }
  }

  /**
   * Logs first in every case, then finishes the activity only when it is non-null.
   */
  public static void closeActivity(Activity activity){
    //---------------------------------------------------------------------------
    // Log a message to identify which activity is being closed during debugging
    //---------------------------------------------------------------------------
    LogCat.Log(LogCat.d, activity, ".closeActivity");

    if (activity != null) {
      activity.finish();
    }
  }
    
  public static void onMenubarButtonClicked(Activity activity, View v){
  }
  
  /**
   * Rebuilds the menu on every prepare; clear() keeps items from being inflated twice. A maximum
   * log level above 1, for example 2, selects main_debug, while 0 or 1 selects main.
   */
  public static boolean onPrepareOptionsMenu(Activity activity, Menu  menu) {
    int    maxLogLevel= Util.getMaxLogLevel();

    menu.clear();
    MenuInflater  inflater= activity.getMenuInflater();
    if (maxLogLevel > 1 ) {
      inflater.inflate(R.menu.main_debug, menu);
    }
    else {
      inflater.inflate(R.menu.main, menu);
    }

    Object o = Session.getVal("isAuthenticated");
    // If the user has not logged in yet, hide the logout menu item.
    if(o == null || !((Boolean)o).booleanValue()) {
      // Hides the item at position MENU_LOGOUT (3) unless isAuthenticated is present and true.
      menu.getItem(MENU_LOGOUT).setVisible(false);
    }

    return true;
  }
  //---------------------------------------------------------------------------


  //---------------------------------------------------------------------------
  public static boolean onCreateOptionsMenu(Activity activity, Menu menu) {
    // Returning true lets the menu appear; its items are supplied by onPrepareOptionsMenu.
    return true;
  }
  //---------------------------------------------------------------------------




  //---------------------------------------------------------------------------
  public static boolean onOptionsItemSelected(final Activity activity, final MenuItem item) {

    parentActivity = activity;
    // Becomes true once any branch consumes the item; the returned value tells Android whether the
    // selection was handled.
    Boolean optionItemHandled= false;
    ArrayList<LocationFilter> locationFilters_current, locationFilters_new;

    //---------------------------------------------------------------------------
    // First check standard menu choices.
    //---------------------------------------------------------------------------
    InternalTab_Screen  internalTabScreen= InternalTab_Screen.getInstance();
    // A missing isAuthenticated entry counts as logged out.
    Boolean isAuthenticated= (Boolean)Session.getVal("isAuthenticated");
    isAuthenticated= (isAuthenticated == null) ? false : isAuthenticated;

    // Authenticated users with a tab host get help, info and contact as tabs, and logout prompts
    // there; otherwise standalone screens open and logout is not handled, so it falls through and
    // returns false.
    if (internalTabScreen != null && isAuthenticated) {

      if (item.getItemId() == R.id.menu_help) {
        internalTabScreen.setCurrentTab("TAB-HELP");
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_info) {
        internalTabScreen.setCurrentTab("TAB-INFO");
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_contact) {
        internalTabScreen.setCurrentTab("TAB-CONTACT");
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_logout) {
        internalTabScreen.PromptForLogout();
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_sendLogInfo) {
        emailLocalLog(activity);
        optionItemHandled= true;
      }
    }
    else {
      if (item.getItemId() == R.id.menu_help) {
        Intent intent= new Intent(activity, Help_Screen.class);
        activity.startActivity(intent);
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_info) {
        Intent intent= new Intent(activity, Info_Screen.class);
        activity.startActivity(intent);
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_contact) {
        Intent intent= new Intent(activity, ContactUs_Screen.class);
        activity.startActivity(intent);
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_sendLogInfo) {
        emailLocalLog(activity);
        optionItemHandled= true;
      }
    }

    //---------------------------------------------------------------------------
    // If its not a standard menu command, check for location filter menu items
    //---------------------------------------------------------------------------
    if (!optionItemHandled) {
      //---------------------------------------------------------------------------
      // Check for a location filter menu click 
      //---------------------------------------------------------------------------
      if (item.getItemId() == R.id.menu_atms) {
        // Marks only index 0 on a fresh array from getLocationFilterArray;
        // processLocationFilterChange compares it with the stored set and applies it only if a
        // selection differs.
        locationFilters_current= LocationFilter.getLocationFilters();
        locationFilters_new= LocationFilter.getLocationFilterArray();
        locationFilters_new.get(0).selected= true;
        processLocationFilterChange(locationFilters_current, locationFilters_new);
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_branches) {
        // Same as the ATM case, marking index 1.
        locationFilters_current= LocationFilter.getLocationFilters();
        locationFilters_new= LocationFilter.getLocationFilterArray();
        locationFilters_new.get(1).selected= true;
        processLocationFilterChange(locationFilters_current, locationFilters_new);
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_instorebranch) {
        // Same as the ATM case, marking index 2.
        locationFilters_current= LocationFilter.getLocationFilters();
        locationFilters_new= LocationFilter.getLocationFilterArray();
        locationFilters_new.get(2).selected= true;
        processLocationFilterChange(locationFilters_current, locationFilters_new);
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_mylocation) {
        // Locations_Fragment.getInstance() must be non-null here, as it is dereferenced directly.
        Locations_Fragment locationsFragment= Locations_Fragment.getInstance();
        locationsFragment.onMyLocation();
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_filter) {

        // onOkClicked copies checked states by index, so dialog item i must correspond to filter
        // i.
        Dialog_MultiChoiceList dlg= new Dialog_MultiChoiceList(activity)
        {
          public boolean onOkClicked(MultiListItem[] items) {
            // Copy the checked state of each dialog item into a fresh filter set
            ArrayList<LocationFilter> locationFilters_current= LocationFilter.getLocationFilters();
            ArrayList<LocationFilter> locationFilters_new   = LocationFilter.getLocationFilterArray();
            for (int i=0; i < LocationFilter.filterCount ; i++) {
              locationFilters_new.get(i).selected= items[i].selected;
            }
            // Tell base common so it will re-display the locations in the map fragment
            processLocationFilterChange(locationFilters_current, locationFilters_new);
            return true;
          }
        };
        // Items are built in filter order from the stored filters, each with its title string and
        // current selection, so the dialog opens showing the present state.
        Dialog_MultiChoiceList.MultiListItem[] dlgItems= new Dialog_MultiChoiceList.MultiListItem[3];
        // Get the item names
        ArrayList<LocationFilter> locationFilters= LocationFilter.getLocationFilters();
        for (int i=0; i < LocationFilter.filterCount ; i++) {
          dlgItems[i]= dlg.new MultiListItem(activity.getResources().getString(locationFilters.get(i).titleId), 
                                           1, 
                                           locationFilters.get(i).selected, 
                                           null);
        }
        dlg.setListItems(dlgItems);
        dlg.show();
        optionItemHandled= true;
      }
      else if (item.getItemId() == R.id.menu_sendLogInfo) {
        emailLocalLog(activity);  // Email the log information now
        optionItemHandled= true;
      }
    }
    return optionItemHandled;
  }
  //---------------------------------------------------------------------------

  public static int              EMAIL_LOGCAT= 103;

  //---------------------------------------------------------------------------
  // Dump the logcat output to a file and offer to send it by email
  //---------------------------------------------------------------------------
  public static void emailLocalLog(final Activity activity ) {

    // Runs on a new thread because it sleeps and waits for the logcat process; UI work is posted
    // back with runOnUiThread. Order: show the wait alert, sleep, dismiss, write the file, open
    // the chooser, then delete the file once the app returns to the foreground.
    final Thread thread= new Thread(new Runnable() {
      public void run()
      {
        Context context= App.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
              Alerts.getInstance().showPleaseWait("Getting Logcat info...", activity);
            }
        });

        // Wait a bit before copying the logcat for the email attachment.
        try {
          // 10000 ms, ten seconds, during which the please-wait alert stays up.
          Thread.sleep(10000);
        }
        catch(InterruptedException ie) {
          LogCat.Log(LogCat.e,  context, " Util.emailLocalLog Thread.sleep", ie);
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
              Alerts.getInstance().dismissAlert();
            }
        });

        // hh is a 12-hour field paired with the AM/PM marker a, so a time of 14:05:09 appears as
        // 02.05.09_PM in the file name; the subject uses the device locale's format instead.
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy.MM.dd_hh.mm.ss_a", Locale.US);
        Calendar cal = Calendar.getInstance();
        String curDateTime_File = sdFormat.format(cal.getTime());
        String curDateTime_Subject = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String subject= context.getString(R.string.app_name) + " app log as of " + curDateTime_Subject;

        final String  appBuildInfo = Util.getBuildInfo(true);
        File localLogFile= null;
        // Dump the logcat output to a file to attach to the email.
        //--------------------------------------------------------------
        try 
        {
          File    externalDir;
          String  filePath, fileName, filePathname;
          RandomAccessFile file= null;

          // getExternalFilesDir returns null when shared storage is unavailable; getAbsolutePath
          // then throws and the outer catch logs it.
          externalDir= context.getExternalFilesDir(null);

          fileName   = "logcat_" + curDateTime_File + ".txt";
          filePath   = externalDir.getAbsolutePath();
          filePathname= filePath + File.separator + fileName;
          localLogFile = new File(filePath, fileName);
          file         = new RandomAccessFile(localLogFile, "rw");
          String eol   = System.getProperty("line.separator");
          // Build info and a separator line are written first, before logcat writes to the same
          // path.
          file.writeBytes(appBuildInfo);
          file.writeBytes(eol + "================================" + eol);
  
          // The array form passes each argument verbatim: -d dumps the buffer and exits, -v
          // threadtime adds timestamps and thread IDs, -f names the output file. waitFor blocks
          // until the dump finishes so the file is complete before it is attached.
          Process dumpProcess= Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "threadtime", "-f", filePathname}); 
          dumpProcess.waitFor();

          // Clear the logcat buffer
          Runtime.getRuntime().exec("logcat -c");
          file.close();
          //--------------------------------------------------------------
          Uri uri= Uri.fromFile(localLogFile);
          final Intent sendEmail= new Intent(Intent.ACTION_SEND);
          sendEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
          // The body repeats the build info as monospace HTML, turning line separators into <br>
          // and spaces into &nbsp; so alignment survives; the log file itself travels in
          // EXTRA_STREAM.
          sendEmail.putExtra(Intent.EXTRA_TEXT,
                                Html.fromHtml("<font face=monospace>" + appBuildInfo.replace(eol, "<br>").replace(" ", "&nbsp;") + "</font>"));
          sendEmail.putExtra(Intent.EXTRA_STREAM, uri);
          // The body text is HTML
          sendEmail.setType("text/html");
          
          try {
            // If no app can handle the chooser, ActivityNotFoundException is caught and reported
            // with a short toast.
            activity.startActivity(Intent.createChooser(sendEmail, context.getResources().getString(R.string.mobileDeposit_EmailPrompt)));
          }
          catch (ActivityNotFoundException anfe) {
            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
          }
        }
        catch (Exception e)
        {
          // Any failure while writing, dumping or sending is logged; the finally block still runs.
          LogCat.Log(LogCat.e,  context, ".emailLocalLog IOException", e);
        }
        finally {
          // Wait until the app is back in the foreground before removing the log file
          while(!Util.isAppInForeground()) {
            try {
              Thread.sleep(200);
            }
            catch(InterruptedException ie) {};
          }
          // Deletion waits until the user is back, because the email app reads the attachment
          // through the file URI while this app is in the background; the polling loop ends at
          // once if the app never left the foreground.
          if (localLogFile != null) {
            localLogFile.delete();
          }
        }
      }
    });
    thread.start();
  }

  //---------------------------------------------------------------------------
  // The location filter settings have changed, update the status of the location
  // filter items that got picked so we can update the display.
  //---------------------------------------------------------------------------
  protected static Boolean processLocationFilterChange(ArrayList<LocationFilter> locationFilters_current,
                                                     ArrayList<LocationFilter> locationFilters_new)
  {
    // Compares selections index by index over filterCount entries. For example, stored
    // true,false,false against new false,true,false differs at index 0, so the new set is saved
    // and the map refreshed; identical sets change nothing and return false.
    Boolean filterSetChanged= false;

    for (int i=0; i < LocationFilter.filterCount ; i++) {
      if (locationFilters_current.get(i).selected != locationFilters_new.get(i).selected) {
        filterSetChanged= true;
      }
    }
    if (filterSetChanged) {
      // Saves the new list before the refresh so onLocationFilterChanged works from the updated
      // filters.
      LocationFilter.setLocationFilters(locationFilters_new);
      // Re-display the locations in the map fragment
      Locations_Fragment locationsFragment= Locations_Fragment.getInstance();
      locationsFragment.onLocationFilterChanged();
    }
    return filterSetChanged;
  }


  public static void onRefreshActivity(Activity activity) {
  }

  /**
   * Checks if a user has been logged in and if not, takes the user to the
   * home screen.
   * 
   * @param activity
   */
  public static void authenticationShield(Activity activity) {
    // A missing or false isAuthenticated sends the user home through the singleton.
    Boolean isAuthenticated= (Boolean)Session.getVal("isAuthenticated");
    isAuthenticated= (isAuthenticated == null) ? false : isAuthenticated;

    if (!isAuthenticated)
    {
      BaseCommon.getInstance().exitToHome(activity);
    }
  }

  /**
   * When user_Bean is stored, starts a logout call passing this instance, then resets the payee
   * list and opens MainMenu_Screen without waiting for the logout response. CLEAR_TOP finishes
   * activities above an existing MainMenu_Screen and SINGLE_TOP reuses it rather than creating
   * another.
   */
  public void exitToHome(Activity activity) {
    UserBean user = (UserBean) Session.getVal("user_Bean");
    if(user != null) {
      // Logout current user
      MBWebServices mbWS = MBWebServices.getInstance();
      if(mbWS != null) {
        mbWS.cashEdgeSSOLogout(user, this);
      }
    }
    // Reset the default payee list
    Util.resetPayPeople();
    Intent intent = new Intent( activity, MainMenu_Screen.class );
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    activity.startActivity(intent);
  }

  /**
   * Empty; the request, response and CE_SSO arguments are ignored unless a subclass overrides it.
   */
  public void cashEdgeSSOLogoutDidFinish(AndHttpReq req, AndHttpResp resp, CE_SSO ce_SSO){
  }
}
