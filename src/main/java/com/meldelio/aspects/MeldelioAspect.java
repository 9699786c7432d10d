/*
 * Weaves event reporting into the application at build time. The declareParents entries swap the
 * superclass of app subclasses of many application, activity and fragment base types for matching
 * Meldelio types. The before advice passes the target, signature and arguments to
 * Meldelio.evaluateEvent in three cases: most method executions in client or activity-group code,
 * calls that start a VideoView, and calls that load ads. One instance is built in the static
 * initializer and kept in ajc$perSingletonInstance, and aspectOf hands it out. Where base types
 * overlap, the type patterns exclude each other's subtrees so that a more specific entry supplies
 * the parent.
 */
package com.meldelio.aspects;

import com.meldelio.Meldelio;

import org.aspectj.internal.lang.annotation.ajcDeclareParents;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Extends Client so the advice below can use clientClasses(), and is concrete so a singleton
 * instance can be created.
 */
@Aspect
public class MeldelioAspect
extends Client
{
    /**
     * Returns the instance built in the static block. If that construction threw, it throws
     * NoAspectBoundException carrying the saved cause instead of returning null, so callers never
     * receive a null aspect.
     */
    public static MeldelioAspect aspectOf()
    {
        if (ajc$perSingletonInstance == null)
        {
            throw new NoAspectBoundException("com_meldelio_aspects_MeldelioAspect", ajc$initFailureCause);
        }

        return ajc$perSingletonInstance;
    }

    /**
     * Lets callers test for the instance without risking aspectOf's exception. It is false only
     * when construction in the static block failed, because calling this method first runs class
     * initialization.
     */
    public static boolean hasAspect()
    {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Holds whatever construction threw during class initialization, so the failure surfaces later
     * through aspectOf instead of failing class loading.
     */
    private static Throwable ajc$initFailureCause;

    static
    {
        // Catching Throwable keeps a failed construction from becoming an initializer error for
        // the whole class, and the instance simply stays null.
        try
        {
            ajc$postClinit();

        }
        catch (Throwable t)
        {
            ajc$initFailureCause = t;
        }
    }

    /**
     * Called only from the static initializer, so the singleton is assigned exactly once, inside
     * the guarded try block.
     */
    private static void ajc$postClinit() 
    {
        ajc$perSingletonInstance = new MeldelioAspect();
    }

    // No initializer here: it would run after the static block above and clear the instance.
    public static MeldelioAspect ajc$perSingletonInstance;

    /**
     * Each "X+ && !X" pattern matches only strict subclasses. The library base type keeps its own
     * parent, and only its subclasses are given the Meldelio type as their new superclass.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.MeldelioApplication", targetTypePattern = "(android.app.Application+ && !android.app.Application)")
    void declareParents1()
    {}

    /**
     * Same strict-subclass rule as the first entry. Only app classes below the map activity base
     * get the new parent.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ERoboMapActivity", targetTypePattern = "(roboguice.activity.RoboMapActivity+ && !roboguice.activity.RoboMapActivity)")
    void declareParents10()
    {}

    /**
     * The instrumented activity base keeps its own parent, and declareParents4 excludes its
     * subtree, so its subclasses get a parent only from here.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.EInstrumentedActivity", targetTypePattern = "(com.urbanairship.analytics.InstrumentedActivity+ && !com.urbanairship.analytics.InstrumentedActivity)")
    void declareParents11()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ESherlockPreferenceActivity", targetTypePattern = "(com.actionbarsherlock.app.SherlockPreferenceActivity+ && !com.actionbarsherlock.app.SherlockPreferenceActivity)")
    void declareParents12()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ESherlockListActivity", targetTypePattern = "(com.actionbarsherlock.app.SherlockListActivity+ && !com.actionbarsherlock.app.SherlockListActivity)")
    void declareParents13()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ESherlockFragmentActivity", targetTypePattern = "(com.actionbarsherlock.app.SherlockFragmentActivity+ && !com.actionbarsherlock.app.SherlockFragmentActivity)")
    void declareParents14()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ESherlockExpandableListActivity", targetTypePattern = "(com.actionbarsherlock.app.SherlockExpandableListActivity+ && !com.actionbarsherlock.app.SherlockExpandableListActivity)")
    void declareParents15()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ESherlockActivity", targetTypePattern = "(com.actionbarsherlock.app.SherlockActivity+ && !com.actionbarsherlock.app.SherlockActivity)")
    void declareParents16()
    {}

    /**
     * The web-view activity base is excluded from declareParents4, so its app subclasses are
     * reparented only by this entry.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.cordova.EDroidGap", targetTypePattern = "(org.apache.cordova.DroidGap+ && !org.apache.cordova.DroidGap)")
    void declareParents17()
    {}

    /**
     * Targets plain list activities. It skips launcher and preference activities (declareParents22
     * and 24) and the list bases of declareParents13, 21, 20 and 19. For example, an app class
     * extending LauncherActivity is also a ListActivity subclass, but it fails the
     * !LauncherActivity+ term here and is picked up by declareParents22.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.MeldelioListActivity", targetTypePattern = "(android.app.Activity+ && (!android.app.ListActivity && ((android.app.ListActivity+ && !android.app.LauncherActivity+) && ((android.app.ListActivity+ && !android.preference.PreferenceActivity+) && (!com.actionbarsherlock.app.SherlockListActivity+ && (!com.jeremyfeinstein.slidingmenu.lib.app.SlidingListActivity+ && (!roboguice.activity.RoboListActivity+ && !com.sybase.base.common.BaseListActivity+)))))))")
    void declareParents18()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.EBaseListActivity", targetTypePattern = "(com.sybase.base.common.BaseListActivity+ && !com.sybase.base.common.BaseListActivity)")
    void declareParents19()
    {}

    /**
     * Activity groups other than tab activities (declareParents29 or 30) and robo activity groups
     * (declareParents3) get MeldelioActivityGroup.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.MeldelioActivityGroup", targetTypePattern = "(android.app.ActivityGroup+ && (!android.app.ActivityGroup && (!android.app.TabActivity+ && !roboguice.activity.RoboActivityGroup+)))")
    void declareParents2()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ERoboListActivity", targetTypePattern = "(roboguice.activity.RoboListActivity+ && !roboguice.activity.RoboListActivity)")
    void declareParents20()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ESlidingListActivity", targetTypePattern = "(com.jeremyfeinstein.slidingmenu.lib.app.SlidingListActivity+ && !com.jeremyfeinstein.slidingmenu.lib.app.SlidingListActivity)")
    void declareParents21()
    {}

    /**
     * Catches the launcher activities that declareParents18 excludes, and leaves robo launcher
     * subclasses to declareParents23.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.MeldelioLauncherActivity", targetTypePattern = "(android.app.Activity+ && (!android.app.LauncherActivity && (android.app.LauncherActivity+ && !roboguice.activity.RoboLauncherActivity+)))")
    void declareParents22()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ERoboLauncherActivity", targetTypePattern = "(roboguice.activity.RoboLauncherActivity+ && !roboguice.activity.RoboLauncherActivity)")
    void declareParents23()
    {}

    /**
     * Preference activities not under the three library preference bases. Those go to
     * declareParents12, 26 and 25 instead.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.MeldelioPreferenceActivity", targetTypePattern = "(android.app.Activity+ && (!android.preference.PreferenceActivity && (android.preference.PreferenceActivity+ && (!com.actionbarsherlock.app.SherlockPreferenceActivity+ && (!com.jeremyfeinstein.slidingmenu.lib.app.SlidingPreferenceActivity+ && !roboguice.activity.RoboPreferenceActivity+)))))")
    void declareParents24()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ERoboPreferenceActivity", targetTypePattern = "(roboguice.activity.RoboPreferenceActivity+ && !roboguice.activity.RoboPreferenceActivity)")
    void declareParents25()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ESlidingPreferenceActivity", targetTypePattern = "(com.jeremyfeinstein.slidingmenu.lib.app.SlidingPreferenceActivity+ && !com.jeremyfeinstein.slidingmenu.lib.app.SlidingPreferenceActivity)")
    void declareParents26()
    {}

    /**
     * Expandable-list activities except the two library variants, which declareParents15 and 28
     * cover.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.MeldelioExpandableListActivity", targetTypePattern = "(android.app.Activity+ && (!android.app.ExpandableListActivity && (android.app.ExpandableListActivity+ && (!com.actionbarsherlock.app.SherlockExpandableListActivity+ && !roboguice.activity.RoboExpandableListActivity+))))")
    void declareParents27()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ERoboExpandableListActivity", targetTypePattern = "(roboguice.activity.RoboExpandableListActivity+ && !roboguice.activity.RoboExpandableListActivity)")
    void declareParents28()
    {}

    /**
     * Tab activities other than robo tab subclasses, which declareParents30 covers. Because
     * declareParents2 excludes TabActivity+, a tab activity gets this parent rather than the
     * activity-group one.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.MeldelioTabActivity", targetTypePattern = "(android.app.Activity+ && (!android.app.TabActivity && (android.app.TabActivity+ && !roboguice.activity.RoboTabActivity+)))")
    void declareParents29()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ERoboActivityGroup", targetTypePattern = "(roboguice.activity.RoboActivityGroup+ && !roboguice.activity.RoboActivityGroup)")
    void declareParents3()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ERoboTabActivity", targetTypePattern = "(roboguice.activity.RoboTabActivity+ && !roboguice.activity.RoboTabActivity)")
    void declareParents30()
    {}

    /**
     * Fragment activities except the listed subtrees. ActionBarActivity subclasses go to
     * declareParents33, and robo, sliding and base ones go to 34, 35 and 32. Subclasses of Watson
     * are excluded, and no entry in this aspect names Watson as a target.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.support.v4.MeldelioFragmentActivityV4", targetTypePattern = "(android.support.v4.app.FragmentActivity+ && (!android.support.v4.app.FragmentActivity && (!android.support.v4.app.Watson+ && (!android.support.v7.app.ActionBarActivity+ && (!com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity+ && (!roboguice.activity.RoboFragmentActivity+ && !com.sybase.base.common.BaseFragmentActivity+))))))")
    void declareParents31()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.support.v4.EBaseFragmentActivity", targetTypePattern = "(com.sybase.base.common.BaseFragmentActivity+ && !com.sybase.base.common.BaseFragmentActivity)")
    void declareParents32()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.support.v7.MeldelioActionBarActivityV7", targetTypePattern = "(android.support.v7.app.ActionBarActivity+ && !android.support.v7.app.ActionBarActivity)")
    void declareParents33()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.support.v4.ERoboFragmentActivity", targetTypePattern = "(roboguice.activity.RoboFragmentActivity+ && !roboguice.activity.RoboFragmentActivity)")
    void declareParents34()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.support.v4.ESlidingFragmentActivity", targetTypePattern = "(com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity+ && !com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity)")
    void declareParents35()
    {}

    /**
     * Plain support fragments. Dialog and list fragments are left to declareParents43 and 45, and
     * each library fragment base with its own entry (38, 39, 37, 40, 41, 42) is excluded, so those
     * subclasses get their specific parent instead.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.MeldelioFragmentV4", targetTypePattern = "(android.support.v4.app.Fragment+ && (!android.support.v4.app.Fragment && (!android.support.v4.app.DialogFragment+ && (!android.support.v4.app.ListFragment+ && (!com.actionbarsherlock.app.SherlockDialogFragment+ && (!com.actionbarsherlock.app.SherlockFragment+ && (!com.actionbarsherlock.app.SherlockListFragment+ && (!roboguice.fragment.RoboFragment+ && (!com.google.android.gms.maps.SupportMapFragment+ && !com.sybase.base.common.BaseFragment+)))))))))")
    void declareParents36()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.EBaseFragment", targetTypePattern = "(com.sybase.base.common.BaseFragment+ && !com.sybase.base.common.BaseFragment)")
    void declareParents37()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.ERoboFragment", targetTypePattern = "(roboguice.fragment.RoboFragment+ && !roboguice.fragment.RoboFragment)")
    void declareParents38()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.MeldelioSupportMapFragment", targetTypePattern = "(com.google.android.gms.maps.SupportMapFragment+ && !com.google.android.gms.maps.SupportMapFragment)")
    void declareParents39()
    {}

    /**
     * Catch-all for activities: any app class extending Activity directly or through a type not
     * excluded here. Every base with a dedicated entry is excluded. For example, a class extending
     * ListActivity is skipped here and handled by declareParents18.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.MeldelioActivity", targetTypePattern = "(android.app.Activity+ && (!android.app.Activity && (!android.app.ListActivity+ && (!android.app.TabActivity+ && (!android.app.ExpandableListActivity+ && (!android.app.ActivityGroup+ && (!android.support.v4.app.FragmentActivity+ && (!com.google.android.maps.MapActivity+ && (!org.apache.cordova.DroidGap+ && (!com.actionbarsherlock.app.SherlockActivity+ && (!com.actionbarsherlock.app.SherlockExpandableListActivity+ && (!com.actionbarsherlock.app.SherlockFragmentActivity+ && (!com.actionbarsherlock.app.SherlockListActivity+ && (!com.actionbarsherlock.app.SherlockPreferenceActivity+ && (!com.urbanairship.analytics.InstrumentedActivity+ && (!com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity+ && (!roboguice.activity.RoboActivity+ && (!roboguice.activity.RoboSplashActivity+ && !com.sybase.base.common.BaseActivity+))))))))))))))))))")
    void declareParents4()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.ESherlockListFragment", targetTypePattern = "(com.actionbarsherlock.app.SherlockListFragment+ && !com.actionbarsherlock.app.SherlockListFragment)")
    void declareParents40()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.ESherlockFragment", targetTypePattern = "(com.actionbarsherlock.app.SherlockFragment+ && !com.actionbarsherlock.app.SherlockFragment)")
    void declareParents41()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.ESherlockDialogFragment", targetTypePattern = "(com.actionbarsherlock.app.SherlockDialogFragment+ && !com.actionbarsherlock.app.SherlockDialogFragment)")
    void declareParents42()
    {}

    /**
     * Dialog fragments except the two library variants, which have entries 42 and 44.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.MeldelioDialogFragmentV4", targetTypePattern = "(android.support.v4.app.DialogFragment+ && (!android.support.v4.app.DialogFragment && (!com.actionbarsherlock.app.SherlockDialogFragment+ && !roboguice.fragment.RoboDialogFragment+)))")
    void declareParents43()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.ERoboDialogFragment", targetTypePattern = "(roboguice.fragment.RoboDialogFragment+ && !roboguice.fragment.RoboDialogFragment)")
    void declareParents44()
    {}

    /**
     * List fragments except the library variants handled by declareParents40, 47 and 46.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.MeldelioListFragmentV4", targetTypePattern = "(android.support.v4.app.ListFragment+ && (!android.support.v4.app.ListFragment && (!com.actionbarsherlock.app.SherlockListFragment+ && (!roboguice.fragment.RoboListFragment+ && !com.sybase.base.common.BaseListFragment+))))")
    void declareParents45()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.EBaseListFragment", targetTypePattern = "(com.sybase.base.common.BaseListFragment+ && !com.sybase.base.common.BaseListFragment)")
    void declareParents46()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.fragment.support.v4.ERoboListFragment", targetTypePattern = "(roboguice.fragment.RoboListFragment+ && !roboguice.fragment.RoboListFragment)")
    void declareParents47()
    {}

    /**
     * Base-activity subclasses. declareParents4 excludes BaseActivity+, so they receive
     * EBaseActivity only from this entry.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.EBaseActivity", targetTypePattern = "(com.sybase.base.common.BaseActivity+ && !com.sybase.base.common.BaseActivity)")
    void declareParents5()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ERoboSplashActivity", targetTypePattern = "(roboguice.activity.RoboSplashActivity+ && !roboguice.activity.RoboSplashActivity)")
    void declareParents6()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ERoboActivity", targetTypePattern = "(roboguice.activity.RoboActivity+ && !roboguice.activity.RoboActivity)")
    void declareParents7()
    {}

    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.ESlidingActivity", targetTypePattern = "(com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity+ && !com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity)")
    void declareParents8()
    {}

    /**
     * Map activities other than robo ones (declareParents10). Classes that are also
     * FragmentActivity subclasses are left to the fragment-activity entries.
     */
    @ajcDeclareParents(isExtends = true, parentTypes = "com.meldelio.model.activity.MeldelioMapActivity", targetTypePattern = "(com.google.android.maps.MapActivity+ && (!com.google.android.maps.MapActivity && (!roboguice.activity.RoboMapActivity+ && !android.support.v4.app.FragmentActivity+)))")
    void declareParents9()
    {}

    /**
     * All terms are joined by &&. This matches only code inside strict subclasses of
     * MeldelioActivityGroup whose names also fit Meldelio*Activity+. The Meldelio classes
     * themselves never match.
     */
    @Pointcut("within((Meldelio*Activity+ && (!Meldelio*Activity && (com.meldelio.model.activity.MeldelioActivityGroup+ && !com.meldelio.model.activity.MeldelioActivityGroup))))")
    void activitySubclasses() {}

    /**
     * Matches callbacks by name and return type only, so it applies in any type, and the advice
     * below uses it to exclude them from reporting. Entries written with (..) match any
     * parameters, while onStart through onDestroy match only their no-argument forms.
     */
    @Pointcut("(execution(void onCreate(..)) || (execution(void onStart()) || (execution(void onRestart()) || (execution(void onResume()) || (execution(void onPause()) || (execution(void onStop()) || (execution(void onDestroy()) || (execution(void onActivityResult(..)) || (execution(void onListItemClick(..)) || (execution(void onAttach(..)) || (execution(void onActivityCreated(..)) || (execution(void onDestroyView(..)) || execution(void onDetach(..))))))))))))))")
    void activityLifecycleMethods() {}

    /**
     * Every method execution join point. It narrows nothing by itself, but it limits the advice to
     * method executions, leaving out constructors and field access.
     */
    @Pointcut("execution(* *(..))")
    void allMethodExecs() {}

    /**
     * Matches executions of methods whose names start with access$, which the advice below leaves
     * out of reporting.
     */
    @Pointcut("execution(* access$*(..))")
    void accessMethods() {}

    /**
     * Fires before each method execution in client packages or in the activity subclasses above,
     * except lifecycle callbacks and access$ methods. It passes the executing object (null for
     * static methods), the declaring type, the method name and the argument array. For example, a
     * client method save(String) run with "x" reports the object, its declaring class, "save" and
     * ["x"].
     */
    @Before("((activitySubclasses() || clientClasses()) && (!activityLifecycleMethods() && (allMethodExecs() && !accessMethods())))")
    public void beforeMethodExecution(JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint)
    {
        Meldelio.evaluateEvent(thisJoinPoint.getTarget(), thisJoinPointStaticPart.getSignature().getDeclaringType(), thisJoinPointStaticPart.getSignature().getName(), thisJoinPoint.getArgs());
    }

    /**
     * Uses call rather than execution, so the join point sits at the call site in client code, not
     * inside VideoView.
     */
    @Pointcut("(clientClasses() && call(* android.widget.VideoView.start(..)))")
    void startVideo() {}

    /**
     * Unlike beforeMethodExecution, this uses the three-argument evaluateEvent with no declaring
     * type. The target is the VideoView receiving start.
     */
    @Before("startVideo()")
    public void beforeStartVideo(JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint)
    {
        Meldelio.evaluateEvent(thisJoinPoint.getTarget(), thisJoinPointStaticPart.getSignature().getName(), thisJoinPoint.getArgs());
    }

    /**
     * Matches loadAd calls on either ad class, made only from client packages, and routes both to
     * the same advice.
     */
    @Pointcut("(clientClasses() && (call(* com.google.ads.AdView.loadAd(..)) || call(* com.google.ads.InterstitialAd.loadAd(..))))")
    void loadAd() {}

    /**
     * Reports the receiving ad object, the name loadAd and its arguments before the load call
     * runs.
     */
    @Before("loadAd()")
    public void beforeLoadAd(JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint)
    {
        Meldelio.evaluateEvent(thisJoinPoint.getTarget(), thisJoinPointStaticPart.getSignature().getName(), thisJoinPoint.getArgs());
    }
}
