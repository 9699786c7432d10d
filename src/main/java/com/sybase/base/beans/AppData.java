package com.sybase.base.beans;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybase.base.common.App;
import com.sybase.base.common.Base64;
import com.sybase.base.common.Crypt;
import com.sybase.base.common.LogCat;

import java.util.Map;

/**
 * AppData stores values in the application's shared preferences for later recall.
 */
public class AppData {
	//Last check for review.
	public static final String	RATE_APP_CHECK = "Rate_App_Check";
	/**
	 * The version value is written only when a preferences file has no installation id yet.
	 */
	public static final String  APPDATA_VERSION = "AppDataVersion";
	//Version of how the data is stored.  Increases when the way the data is stored need to change.
	protected static final int APPDATA_VERSION_VALUE = 101; 
	public static final String  APPDATA_FILENAME_END = "_prefs";
	public static final String COOKIE_PMDATA = "Cookie_PMData";
	//List of the saved userIDs, stored encrypted.
	public static final String SAVED_USERIDS = "Saved_UserIDs";
	//Count number of successful logins.
	public static final String LOGIN_COUNT = "Login_Count";
	//Date of first login.
	public static final String FIRST_LOGIN_DATE = "First_Login_Date";
	//FastBalance widget last cache time
	public static final String FASTBALANCE_WIDGET_CACHE_DATE = "FastBalance_Widget_Cached_Date";
	//FastBalance widget cached balances
	public static final String FASTBALANCE_WIDGET_CACHED_BALANCES = "FastBalance_Widget_Cached_Balances";
	//FastBalance app cached balances
	public static final String FASTBALANCE_APP_CACHED_BALANCES = "FastBalance_App_Cached_Balances";
	//FastBalance has the splash been shown
	public static final String FASTBALANCE_SPLASH_SHOWN_COUNT = "FastBalance_Account_Splash_Count";
	public static final String FASTBALANCE_SPLASH_SHOULD_SHOW = "FastBalance_Splash_Should_Show";
	
	/*
	 * The CRYPT_SEED key holds the Base64 encoded seed used to encrypt the saved userIDs.
	 * The seed is generated from the UNIQUEINSTALLATIONID value when it is missing.
	 */
	public static final String CRYPT_SEED = "UserInfo"; //Key used to grab seed from session info to generate an encryption key
	public static final String UNIQUEINSTALLATIONID = "UniqueInstallationId"; //Unique Installation Id
	
	/**
	 * Each saved id is stored wrapped as "\nid\n", so adjacent entries are separated by a doubled
	 * separator.
	 */
	private static String SAVED_USERIDS_SEPARATOR = "\n"; //single character not included in formatting a valid userid
	private static SharedPreferences sharedPreferences = null;

	/**
	 * returns the application shared preferences
	 * INTERNAL USE ONLY - DO NOT ACCESS component shared preferences
	 * @return Session data preferences
	 */
	public static SharedPreferences getSessionInfo() {
		//Check if static SharedPreferences object has been set
		//This ensures every request uses the same SharedPreferences Object
		if(sharedPreferences == null) {
			Context context = App.getContext();
			String packageName = context.getPackageName();
			// This must be assigned before setInteger below, which calls back into getSessionInfo
			// and would otherwise recurse.
			sharedPreferences = context.getSharedPreferences(packageName + APPDATA_FILENAME_END,0);
			// A missing installation id marks a new or not-yet-migrated file: the version is
			// written and older files are copied in.
			if (!sharedPreferences.contains(UNIQUEINSTALLATIONID)) {
				setInteger(APPDATA_VERSION, APPDATA_VERSION_VALUE);
				upgradeFromOldFiles(context);
			}
		}
		return(sharedPreferences);
    }

	/**
	 * upgrades from any old name files to the new name file.
	 * @param context
	 */
	protected static void upgradeFromOldFiles(Context context) {
		
		// Only the first file that holds an installation id is copied, but every older file that
		// holds one is cleared.
		Boolean prefsCopied = false; 
		
		//Upgrade in case of a still older name.
		SharedPreferences oldSharedPreferences = context.getSharedPreferences("com.sybase.base.activities.Login_Screen",0);
		if (oldSharedPreferences.contains(UNIQUEINSTALLATIONID)) {
			//File exists to be upgraded.
			copySharedPreferences(oldSharedPreferences);
			prefsCopied = true;
			SharedPreferences.Editor editor = oldSharedPreferences.edit();
			editor.clear();
			editor.commit();
		}
		
		//Upgrade in case of the old name.
		oldSharedPreferences = context.getSharedPreferences("com.sybase.base.activities.LoginScreen",0);
		if (oldSharedPreferences.contains(UNIQUEINSTALLATIONID)) {
			if (prefsCopied == false) {
				copySharedPreferences(oldSharedPreferences);
				prefsCopied = true;
			}
			//File exists to be upgraded.
			SharedPreferences.Editor editor = oldSharedPreferences.edit();
			editor.clear();
			editor.commit();
		}
		
	}
	
	/**
	 * Copies off existing shared preferences using oldSharedPreferences to retrive keys and values.
	 * @param oldSharedPreferences
	 */
	protected static void copySharedPreferences(SharedPreferences oldSharedPreferences) {
		// This writes into the cached preferences, so getSessionInfo must have assigned them
		// first. Value types other than the five below are skipped.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		Map<String,?> keys = oldSharedPreferences.getAll();
		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Boolean) 
				editor.putBoolean(key,(Boolean)value);
			else 
				if (value instanceof Float)
					editor.putFloat(key, (Float)value);
				else if (value instanceof Integer)
					editor.putInt(key, (Integer)value);
				else if (value instanceof Long)
					editor.putLong(key, (Long)value);
				else if (value instanceof String)
					editor.putString(key, (String)value);
		}
		editor.commit();
	}
	
	/**
	 * Stores a boolean value
	 * @param requestType type of request to make
	 * @param sValue the boolean value to store
	 */
	public static void setBoolean(String requestType, boolean sValue) {
		SharedPreferences.Editor editor = getSessionInfo().edit();
		editor.putBoolean(requestType, sValue);
		editor.commit();
	}

	/**
	 * Returns a boolean DB value
	 * @param requestType type of request to make
	 * @param defaultBool The default value when nothing is present.
	 * @return boolean the boolean value to retrieve
	 */
	public static boolean getBoolean(String requestType, Boolean defaultBool) {
		// A null default means true.
		boolean actualDefaultBool = defaultBool == null ? true : defaultBool.booleanValue();
		boolean bReturn = getSessionInfo().getBoolean(requestType, actualDefaultBool);
		return(bReturn);
	}

	/**
	 * Stores an integer value
	 * @param requestType type of request to make
	 * @param iValue the integer value to store
	 */
	public static void setInteger(String requestType, Integer iValue) {
		SharedPreferences.Editor editor = getSessionInfo().edit();
		editor.putInt(requestType, iValue);
		editor.commit();
	}


	/**
	 * Returns an integer DB value
	 * @param requestType type of request to make
	 * @return the integer value to retrieve
	 */
	public static int getInteger(String requestType, Integer defaultval) {
		int actdefaultval = (defaultval != null) ? defaultval.intValue():0;
		return(getSessionInfo().getInt(requestType, actdefaultval));
	}
	
	
	/**
	 * Stores a long value
	 * @param requestType type of request to make
	 * @param lValue the long value to store
	 */
	public static void setLong(String requestType, Long lValue) {
		SharedPreferences.Editor editor = getSessionInfo().edit();
		editor.putLong(requestType, lValue);
		editor.commit();
	}


	/**
	 * Returns a long DB value
	 * @param requestType type of request to make
	 * @return the long value to retrieve
	 */
	public static long getLong(String requestType, Long defaultval) {
		long actualDefaultVal = (defaultval != null) ? defaultval.longValue() : 0;
		return(getSessionInfo().getLong(requestType,actualDefaultVal));
	}

	/**
	 * Stores a string value
	 * @param requestType type of request to make
	 * @param sValue the string value to store
	 */
	public static void setString(String requestType, String sValue) {
		SharedPreferences nvps = getSessionInfo();
		SharedPreferences.Editor editor = nvps.edit();
		editor.putString(requestType, sValue);
		editor.commit();
	}


	/**
	 * Returns a string DB value
	 * @param requestType type of request to make
	 * @return the string value to retrieve
	 */
	public static String getString(String requestType) {
		SharedPreferences nvps = getSessionInfo();
		// A missing key gives "" rather than null.
		String stringRetrieved = nvps.getString(requestType, "");
		return(stringRetrieved);
	}
	
	/**
	 * Removes a nvp from the stored values
	 * @param key the key whose associated property is to be cleared.
	 */
	public static void remVal(String key) {
		SharedPreferences nvps = getSessionInfo();
		SharedPreferences.Editor editor = nvps.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Retrieve the stored list of saved userids.
	 * @return a string array of the saved userids, or null if none are stored.
	 */
	public static String[] getSavedIDs() {
		String[] aIDs = null;
		String IDs = retrieveSavedIDs();

		if(IDs != null) {
			// we have a String of saved userids, 
			// clean up any accidental leading/trailing tokens and then parse into a String[].

			StringBuffer saveStr = new StringBuffer(IDs);
			int len;

			// Stored "\nB\n\nA\n" becomes "B\n\nA", then "B\nA", then ["B","A"], newest first. An
			// empty stored list gives [""].
			if(saveStr.indexOf(SAVED_USERIDS_SEPARATOR) == 0) {
				// remove leading token
				saveStr.deleteCharAt(0);
			}

			// remove any trailing token.
			len = saveStr.length();
			if(saveStr.indexOf(SAVED_USERIDS_SEPARATOR, len-1) != -1) {
				saveStr.deleteCharAt(len-1);
			}
			IDs = saveStr.toString();

			// remove any reapted separators, so we don't create accidental blank IDs in 
			// the next split
			IDs = IDs.replace(SAVED_USERIDS_SEPARATOR + SAVED_USERIDS_SEPARATOR, SAVED_USERIDS_SEPARATOR);
			aIDs = IDs.split(SAVED_USERIDS_SEPARATOR);
		}

		return aIDs;
	}

	public static void remSavedID(String userid) {
		String storedIDs = retrieveSavedIDs();

		if(storedIDs != null) {
			// we have at least one stored id, see if we can find the userid
			//
			// This assumes proper saveIDs string - that we always leave exactly one
			// token between any two adjacent userid without duplication.

			String storeID = SAVED_USERIDS_SEPARATOR + userid + SAVED_USERIDS_SEPARATOR;
			// Removing the last id leaves an encrypted empty string rather than removing the key.
			storedIDs = storedIDs.replace(storeID, "");

			// save off the updated list
			storeSavedIDs(storedIDs);
		}
	}	

	public static void putSavedID(String userid, boolean bSave) {

		String storedIDs = retrieveSavedIDs();
		if(storedIDs == null) {
			// no saved IDs found yet.
			storedIDs = "";
		} 

		// we have an existing instance of saved IDs, see if we can find the new userid
		//
		// This assumes valid saveIDs string - that we always leave exactly one
		// token between any two adjacent userid without duplication.

		boolean newID = false;
		// The wrapping makes matches exact: "\nbob\n" is not found inside "\nbobby\n".
		String storeID = SAVED_USERIDS_SEPARATOR + userid + SAVED_USERIDS_SEPARATOR;

		if(storedIDs.indexOf(storeID) != -1) {
			// the user id is already saved, so remove it - we'll add it back in at the front
			// of the list.
			storedIDs = storedIDs.replace(storeID, "");
		} else {
			// flag this as a newly-created id entry
			newID = true;
		}

		// save off a new userid only if explicitly asked to do so; 
		// an already saved userid is always moved to the front.
		if(bSave || !newID) {
			// add the userid in at the front 
			// of the list and save.
			storedIDs = storeID + storedIDs;

			// save off the updated list
			storeSavedIDs(storedIDs);
		}
	}

	public static boolean hasID(String userid) {
		String storedIDs = retrieveSavedIDs();

		// check to see if the supplied user id is in the list of those we've saved.

		// This assumes valid saveIDs string - that we always leave exactly one
		// token between any two adjacent userid without duplication.

		if(storedIDs != null) {
			String storeID = SAVED_USERIDS_SEPARATOR + userid + SAVED_USERIDS_SEPARATOR;
			return (storedIDs.indexOf(storeID) != -1);
		}
		return false;
	}	

	private static String retrieveSavedIDs() { 

		// Get the encrypted list of saved user ids
		//

		String cryptSeed = null;
		try {
			// A seed failure is only logged; if decryption then fails, the result stays null, just
			// as when no ids are saved.
			cryptSeed = getCryptSeed();
		} catch(Exception ex) {
			LogCat.Log(LogCat.e, null, ".AppData.retrieveSavedIDs get key", ex);
		}

		String IDs = null;
		SharedPreferences s = getSessionInfo();
		if (s != null)
		{
			String encIDs = s.getString(SAVED_USERIDS, null);

			if(encIDs != null) {
				// decrypt the list of saved ids using the stored seed.
				try {
					IDs = Crypt.decrypt(cryptSeed, encIDs);
				}  catch (Exception ex) {
					LogCat.Log(LogCat.e, null, ".AppData.retrieveSavedIDs decrypt", ex);
				}
			}
		}
		return IDs;
	}

	private static void storeSavedIDs(String IDs) {

		SharedPreferences sp = getSessionInfo();
		SharedPreferences.Editor editor = null;
		if (sp != null)
			editor = sp.edit();

		if (editor != null) {
			try {
				String cryptSeed = getCryptSeed();
				// If the seed or encryption fails, the error is logged and the stored list is left
				// unchanged.
				String encIDs = Crypt.encrypt(cryptSeed, IDs);
				editor.putString(SAVED_USERIDS, encIDs);
				editor.commit();
			} catch (Exception e) {
				LogCat.Log(LogCat.e,null,".AppData.storeSavedIDs",e);
			}
		}
	}

	/**
	 * CRYPT_SEED holds the Base64 of the Base64 text of the raw key; both branches return the
	 * single-Base64 text.
	 */
	private static String getCryptSeed() throws Exception {
		// Retrieve the user specific key stored in AppData. If it does not
		// exist, re-generate the user specific key from the Installation ID.
		String seed = getString(CRYPT_SEED);

		if(seed == null || seed.length() < 1) {
			// some past failure to store the seed was detected.
			// Clean up all the crypt info, we cannot recover this data.

			cleanupCrypt();

			String id = getString(UNIQUEINSTALLATIONID);

			// Without an installation id, or when key derivation returns nothing, an exception is
			// thrown and CRYPT_SEED stays unset, so the next call retries.
			if (id != null && id.length() > 0)
			{
				byte [] bytes = Crypt.getRawKey(id.getBytes());
				if (bytes != null && bytes.length > 0)
				{
					seed = Base64.encodeBytes(bytes);
					String b64 = Base64.encodeBytes(seed.getBytes());
					setString(CRYPT_SEED, b64);
				}
				else
				{
					// Leave the value alone for next time
					throw new Exception("Could not generate encryption key.");
				}
			}
			else
			{
				// Leave the value alone for next time
				throw new Exception("No valid User ID is available.");
			}
		} else {
			byte[] bytes = Base64.decode(seed);
			// This decodes one Base64 layer, undoing the second encoding done at generation.
			seed = new String(bytes);
		}

		return seed;
	}	

	private static void cleanupCrypt() {
		remVal(SAVED_USERIDS);
	}
}
