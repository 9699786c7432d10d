package com.sybase.base.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.maps.OverlayItem;
import com.sybase.base.R;
import com.sybase.base.beans.BranchLocation;
import com.sybase.base.beans.Session;

/**
 * 
 * Fragment Activity Implementation
 * 
 * Simple covers basic behaviors using BaseCommon
 * Usage: Derive an Activity class using this and call 
 * methods from lifecycle methods onCreate/onDestory/onResume/onPause
 * So that its easy to share logic
 * 
 */
public class BaseFragmentActivity extends FragmentActivity {
	
	protected boolean isSecure = false;
	/**
	 * Static, so it always holds the most recently created instance. A newer activity overwrites
	 * it, and onDestroy does not clear it.
	 */
	protected static BaseFragmentActivity thisFragment = null;
	protected BaseCommon baseCommon = null;
	
	public static BaseFragmentActivity getInstance() {
		return thisFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseCommon = new BaseCommon();
		baseCommon.onCreate(this, savedInstanceState);
		// Assigned only after baseCommon is built, so getInstance() returns null until the first
		// onCreate has run.
		thisFragment = this;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		BaseCommon.onStart(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The authentication shield runs before BaseCommon.onResume, so the shared resume logic
		// runs only after the check has started.
		if (isSecure == true) {
			// perform the authentication check before showing the activity
			authenticationShield();
		}
		BaseCommon.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		BaseCommon.onPause(this);
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		BaseCommon.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseCommon.onDestroy(this);
	}
	
	/**
	 * Set Activity Title with customzied name
	 * @param activity
	 * @param titleId
	 */
	public void setTitle(Activity activity, int titleId) {
		BaseCommon.setTitle(activity, titleId);
	}		
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return BaseCommon.onPrepareOptionsMenu(this, menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return BaseCommon.onCreateOptionsMenu(this, menu);
	}
	
	/**
	 * Simple Wrapper method for finish();
	 */
	public void closeActivity() {
		BaseCommon.closeActivity(this);
	}
	
	/**
	 * Forwards the click to whatever fragment sits in mainfragmentcontent. An empty container, or
	 * a fragment of any other type, drops the click.
	 */
	public void clickHandler(View target) {
		// Get the current fragment
		FragmentManager manager = getSupportFragmentManager();
		Fragment currentFragment = manager.findFragmentById(R.id.mainfragmentcontent);
				
		if (currentFragment instanceof BaseFragment) {
			BaseFragment bf = (BaseFragment)currentFragment;
			bf.clickHandler(target);
		}
		else if ( currentFragment instanceof BaseListFragment) {
			
			BaseListFragment blf = (BaseListFragment) currentFragment;
			blf.clickHandler( target);
		}
	}
	
	
	/**
	 * Uses the same routing as clickHandler. Only BaseFragment and BaseListFragment receive branch
	 * taps.
	 */
	public void onBranchClicked( OverlayItem item, BranchLocation branch) {
		
		FragmentManager manager = getSupportFragmentManager();
		Fragment currentFragment = manager.findFragmentById(R.id.mainfragmentcontent);
				
		if (currentFragment instanceof BaseFragment) {
			BaseFragment bf = (BaseFragment)currentFragment;
			bf.onBranchClicked(item, branch);
		}
		else if ( currentFragment instanceof BaseListFragment) {
			
			BaseListFragment blf = (BaseListFragment) currentFragment;
			blf.onBranchClicked( item, branch);
		}
	
	}
		
	public void onRefreshActivity() {
		BaseCommon.onRefreshActivity(this);
	}
	
	/**
	 * Valid only after onCreate. Before that, baseCommon is null and this throws.
	 */
	public int getApplicationInfoFlags() {
		return baseCommon.applicationInfoFlags;
	}
	
    public void onTrashClicked(View trash) {
        // empty for the moment
    }
	///////////////////////////////////
	//    Handle Menu Button Events
	//////////////////////////////////
    
	@Override
	/**
	 * Handle an Menu/SubMenu Item Click Events
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return BaseCommon.onOptionsItemSelected(this, item);				
	}
	
	/**
	 * Shields the current Activity from prying eyes by running the Application's authentication, 
	 * if had expired, before the Activity is rendered.
	 */
	protected void authenticationShield() {
		BaseCommon.authenticationShield(this);
	}

	
	// Info Page
	
	/**
	 * Handle the info button, currently just shows the info View
	 * 
	 * @param target
	 */
	public void onInfoClick(View target) {
		Util.showInfoView();
	}
	
	public void onInfoDontClick(View target) {
	}

	//  Helper Methods
	
	/**
	 * Adds a new fragment, detaching any existing instance of the same class, and places it on the back stack
	 * 
	 * @param newMainFragment
	 */
	public void addFragment(Fragment newMainFragment, Bundle args) {
    	addFragment(newMainFragment, args, true);
    }
	
	/**
	 * Does nothing when the app is not in the foreground, and the caller is not told.
	 */
	public void addFragment(Fragment newMainFragment, Bundle args, Boolean addToBackStack) {
    	// If the app is not in forground, screen turned off or something else is shown, do not touch fragments!
		if(Util.isAppInForeground()) {
			FragmentManager fm = this.getSupportFragmentManager();        

			FragmentTransaction ft = fm.beginTransaction();

	        // If we are already in the activty detatch it
			Fragment currentFragment = fm.findFragmentByTag(newMainFragment.getClass().getSimpleName());	        
			// A detached fragment stays in the manager with its view torn down, so popping the
			// back stack can re-attach it.
			if ((currentFragment != null) && !currentFragment.isDetached()) {
				ft.detach(currentFragment);
			}
            
			// Add the new fragment, tagged with its class name
			ft.add(R.id.mainfragmentcontent, newMainFragment, newMainFragment.getClass().getSimpleName() );	
	       
			// Place the transaction on the back stack if requested
			if (addToBackStack) {
				// Entries get no name. The clear methods find the base entry by its id instead.
				ft.addToBackStack(null);
			}
			ft.commit();	
		}
    }
	
	/**
	 * This will fade out any current fragment and replace it with a new one along with placing it on the back stack
	 * 
	 * @param newMainFragment
	 */
    public void replaceFragment(Fragment newMainFragment ) {
    	// If the app is not in forground, screen turned off or something else is shown, do not touch fragments!
    	if(Util.isAppInForeground()) {

    		if (newMainFragment != null) {
	    		FragmentManager fm = this.getSupportFragmentManager();        
				
				FragmentTransaction ft = fm.beginTransaction();
				
				// Replace the current fragment with the new one
				ft.replace(R.id.mainfragmentcontent,  newMainFragment );
		       
				ft.addToBackStack(null);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);			
				
				// A commit after the activity state is saved throws IllegalStateException. Here it
				// is logged, and the replacement is dropped.
				try {
					ft.commit();
				}
				catch (Exception ex) {					
					LogCat.Log(LogCat.e, thisFragment, "replaceFragment", ex);					
				}			
    		}
    	}
    }
    
    /**
     * Removes All FragmentStack Items
     */
    public void clearBackstack() {
		if (Util.isAppInForeground()) {
			FragmentManager fm = this.getSupportFragmentManager();
			int backstackCount = fm.getBackStackEntryCount();
	
			// While the flag is set, BaseFragmentCommon.setSubTabNavBtn ignores calls from
			// fragments resuming during the pop. POP_BACK_STACK_INCLUSIVE also pops entry 0, which
			// leaves the stack empty.
			if (backstackCount > 0) {
				//Tell code that we are in the process of clearing the backstack
				//to prevent problems with other code trying to reload items
				Session.setVal("clearing_backstack", true);
				// Get the base element of the stack
				int baseFragId = fm.getBackStackEntryAt(0).getId();
				//Remove the entire stack
				fm.popBackStackImmediate(baseFragId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				//Remove flag
				Session.remVal("clearing_backstack");
			}
		}
    }
    
    /**
     * Removes all FragmentStack Items above the base entry of the stack
     */
    public void clearBackstackExceptLast() {
		if (Util.isAppInForeground()) {
	    	// Get the current fragment
			FragmentManager fm = this.getSupportFragmentManager();
			int backstackCount = fm.getBackStackEntryCount();
	
			// With one entry there is nothing above the base to pop. Flag 0 pops down to entry 0
			// but keeps it, so 4 entries become 1.
			if (backstackCount > 1) {
				//Tell code that we are in the process of clearing the backstack
				//to prevent problems with other code trying to reload items
				Session.setVal("clearing_backstack", true);
				// Get the base element of the stack
				int baseFragId = fm.getBackStackEntryAt(0).getId();
				//Remove everything above the base element
				fm.popBackStackImmediate(baseFragId, 0);
				//Remove Flag
				Session.remVal("clearing_backstack");
			}
		}
    }
    
    /**
     * Pop Current  
     */
    public void popFragment() {
    	// If the app is not in forground, screen turned off or something else is shown, do not touch fragments!
    	if(Util.isAppInForeground()) {
	    	// Get the current fragment
	    	FragmentManager fm = this.getSupportFragmentManager();
	    	// Pop it off the stack
			fm.popBackStack();
			
			try {
				// popBackStack only queues the pop. Executing it here means the new top fragment
				// is in place when this returns.
				fm.executePendingTransactions();
			}
			catch (Exception ex) {
				LogCat.Log(LogCat.e, thisFragment, "popFragment", ex);
			}
    	}			
    }
    
    
    /**
     * Only builds the listener; the caller must register it. Each back-stack change then calls
     * onReactivate on the fragment shown in mainfragmentcontent.
     */
    protected FragmentManager.OnBackStackChangedListener getListener()
    {
       FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener()
       {
           public void onBackStackChanged() {
        	   reactivateFragment( R.id.mainfragmentcontent);
           }
       };
       
       return result;
    }
    
    /**
     * Returns the fragment in the container, or null if the container is empty. Only BaseFragment
     * and BaseListFragment get onReactivate.
     */
    public Fragment reactivateFragment(int id) {	   
    	
    	Fragment f = null;
    	FragmentManager manager = getSupportFragmentManager();
    	
        if (manager != null)
        {     
            f = manager.findFragmentById(id);

            if (f != null) {
                if (f instanceof BaseFragment) {
                    ((BaseFragment)f).onReactivate();
                }
                else if (f instanceof BaseListFragment) {
                	((BaseListFragment)f).onReactivate();
                }            		
            }            
        }  
        
        return f;
    }
}
