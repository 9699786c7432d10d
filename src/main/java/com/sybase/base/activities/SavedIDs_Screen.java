package com.sybase.base.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.beans.AppData;
import com.sybase.base.common.BaseListActivity;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;

/**
 * Lists the saved user IDs. Selecting one opens the login screen for it; a long click offers to delete it.
 *
 */
public class SavedIDs_Screen extends BaseListActivity implements ListView.OnItemClickListener, ListView.OnItemLongClickListener {
    // String array to store the Saved Ids
    String[] savedIDs = null;
    // Activity reference
    Activity thisActivity = null;
    // List Adapter instance for Saved List
    protected SavedIDsListAdapter thisAdapter = new SavedIDsListAdapter();
    // Store User ID
    private String deleteUserID = "";

    /**
     * Rows are laid out as follows: position 0 is the header, 1 to savedIDs.length are the saved
     * IDs (at index position - 1), and the last row is "use different ID". With 3 saved IDs the
     * list has 5 rows, and row 4 is the extra one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Calls Parent method
        super.onCreate(savedInstanceState);
        // Set Current Activity to thisActivity
        thisActivity = this;
        // Set Saved Id Layout
        setContentView(R.layout.savedids_list);
        // Read "headerImage" TextView
        TextView header = (TextView) findViewById(R.id.headerImage);
        // If not null
        if (header != null) {
            // Set visibilty to Visible
            header.setVisibility(View.VISIBLE);
        }
        // Load saved IDs to adapter instance
        savedIDs = AppData.getSavedIDs();
        // Read ListView associated with SAVED_IDList
        ListView lv = getListView();
        // Add a Listener to know when an item is selected
        lv.setOnItemClickListener(this);
        // Add the Long Listener to be invoked when an item in lv is clicked
        lv.setOnItemLongClickListener(this);
        // The list itself does not take focus
        lv.setFocusable(false);
        // List items do not take focus
        lv.setItemsCanFocus(false);
        // No choice mode
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        //Attach the Adapter to this ListActivity's ListView
        setListAdapter(thisAdapter);
    }

    /**
     * Nothing is reloaded on refresh. The list is read once in onCreate and again only after a
     * deletion.
     */
    @Override
    public void onRefreshActivity() {
    }

    /**
     * press Back Button return to Main Screen
     */
    @Override
    public void onBackPressed() {
        // Main Menu is brought forward with CLEAR_TOP and SINGLE_TOP. An instance already in the
        // stack is reused and the screens above it are closed, rather than a second copy being
        // created.
        super.onBackPressed();
        // Create new instance for MainMenu screen
        Intent intent = new Intent(thisActivity, MainMenu_Screen.class);
        // Bring Main Menu Screen to the top, clearing the activities above it
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // start activity
        thisActivity.startActivity(intent);
        // End current activity
        finish();
    }

    /**
     * Called when an item of the AdapterView is clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View targetView, int position, long id) {
        // Check Position
        if (position > 0) {
            // Create new Intent, calling class is this, called class Login_Screen
            Intent intent = new Intent(this, Login_Screen.class);
            // Check for current position with saved ids length
            if (position > savedIDs.length) {
                // Set FORCE_NEW_LOGIN as True, So Userid and Password is clear
                intent.putExtra(Login_Screen.FORCE_NEW_LOGIN, true);
            } else {
                // If network connection gets loss
                if (Util.isNetworkDisconnected(true)) {
                    // stop here
                    return;
                }
                // Calling Selected User ID will be filled in Login screen
                intent.putExtra(Login_Screen.SELECTED_USERID, savedIDs[position - 1]);
            }
            // Start this activity
            startActivity(intent);
        }
    }

    /**
     * Called when LongClick happen on ListView
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View arg1, int pos, long id) {
        // Check for position n added id length
        if ((pos > 0) && (pos <= savedIDs.length)) {
            // Load deleteUserID
            deleteUserID = savedIDs[pos - 1];
            // Show Delete Confirmation Dialog
            Util.showConfirmDialog(thisActivity, R.string.savedID_VerifyDelete, dlgHandleDeleteIDPrompt);
        }
        // Returning true consumes the long click on every row, including the header and the last
        // row, so onItemClick does not also fire for the same press.
        return true;
    }

    /**
     * Handles the delete confirmation for a Saved ID
     */
    DialogInterface.OnClickListener dlgHandleDeleteIDPrompt = new DialogInterface.OnClickListener() {
        // onClick listener handler
        public void onClick(DialogInterface dialog, int item) {
            // check for Negative
            if (item == DialogInterface.BUTTON_NEGATIVE) {
                // Delete Selected ID
                AppData.remSavedID(deleteUserID);
                // clear UserID
                deleteUserID = "";
                // Reload all remaining IDs
                savedIDs = AppData.getSavedIDs();
                // Check length as less than 2
                if (savedIDs.length < 2) {
                    // create new Intent
                    Intent intent = new Intent(thisActivity, Login_Screen.class);
                    // Start this activity
                    thisActivity.startActivity(intent);
                    // Otherwise notify the changes to list Adapter
                } else {
                    // With two or more IDs left, the list is redrawn. getCount and getView read
                    // the savedIDs field, which was just reloaded, so notifying the adapter is
                    // enough. With fewer than two IDs left, the login screen is opened instead.
                    thisAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Returns the Saved ID with all but its last 4 characters masked
     */
    public static String getMaskedSavedID(String svId) {
        // For security, each user ID is masked with asterisks except for the last 4 characters.
        char[] maskedID = svId.toCharArray();
        // IDs of 4 characters or fewer are left unmasked
        if (svId.length() > 4) {
            // Mask User ID
            for (int i = 0; i < (svId.length() - 4); i++) {
                // Every character before the last four becomes an asterisk, so "abcdef1234"
                // becomes "******1234". A null svId throws on toCharArray.
                maskedID[i] = '*';
            }
        }
        // Return masked ID
        return new String(maskedID);
    }

    /**
     * Handles the header, saved ID and "use different ID" rows inside the list
     */
    private class SavedIDsListAdapter extends BaseAdapter {
        // Return the number of savedIDs plus two more for the header row and the "use different ID" row
        @Override
        public int getCount() {
            // Length initialized as zero, so no rows are drawn when the list is missing
            int iLength = 0;
            // If Saved id list is null
            if (savedIDs == null) {
                //Log Error Cat
                LogCat.Log(LogCat.e, thisActivity, ".getCount(): Saved ID list object is null.");
                // Cancel Current Saved Id activity
                closeActivity();
                // Create a toast message, This toast give information for Saved ID list error
                Toast errMsg = Toast.makeText(thisActivity,
                        thisActivity.getResources().getString(R.string.savedID_NoSavedIDList),
                        Toast.LENGTH_LONG);
                // Show Message
                errMsg.show();
            } else {
                // List Count
                iLength = savedIDs.length + 2;
            }
            // return List Count
            return iLength;
        }

        // No item object is needed, just position.
        public Object getItem(int position) {
            // The position doubles as the item. The click handlers index savedIDs by position
            // themselves.
            return position;
        }

        // Position is used as id
        public long getItemId(int position) {
            // Ids match positions. getView also sets each row's view id to its position, so a
            // recycled view with id 0 is the header and is inflated anew rather than reused as a
            // saved ID row.
            return position;
        }

        // Get view from List Adapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Instantiate convert view
            View sv = convertView;
            // Check Condition for Header
            if (position == 0) {
                // Inflate Layout object as Per Resource Object
                sv = getLayoutInflater().inflate(R.layout.savedids_header, parent, false);
                // The row does not take focus
                sv.setFocusable(false);
                // Set Id of the view to position
                sv.setId(position);
            } else {
                // Inflate a new row unless a non-header view can be reused
                if ((sv == null) || (sv.getId() == 0)) {
                    // Inflate Layout object as Per Resource Object
                    sv = getLayoutInflater().inflate(R.layout.savedids_screen, parent, false);
                }
                // Read the UserID text view of the row
                TextView uID = (TextView) sv.findViewById(R.id.userID);
                // If UserID not null
                if (uID != null) {
                    // Check position with length of the saved IDs
                    if (position <= savedIDs.length) {
                        // save UserID as masked
                        uID.setText(getMaskedSavedID(savedIDs[position - 1]));
                    } else {
                        // Read Use Different ID from resources
                        uID.setText(getResources().getString(R.string.saved_ids_useDifferent));
                    }
                }
                // The row does not take focus
                sv.setFocusable(false);
                // Set id of the view to position
                sv.setId(position);
            }
            // return view
            return sv;
        }
    }
}
