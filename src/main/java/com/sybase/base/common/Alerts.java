package com.sybase.base.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.sybase.base.R;
import com.sybase.base.beans.Session;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Class used to display various alerts. 
 *
 */
public class Alerts {

    /**
     * One shared instance; the dialog stack below is static, so every caller shares it.
     */
    protected static Alerts _myInstance = new Alerts();
    /**
     * Stack of tracked dialogs, starting with ten slots and growing when full. _alertDialogIdx counts the entries and is the next
     * free slot, so the newest entry sits at _alertDialogIdx - 1.
     */
    protected static AlertDialog[] _alertDialog = new AlertDialog[10];
    protected static int _alertDialogIdx = 0;

    public static Alerts getInstance() {
        return _myInstance;
    }

    private static void pushDialog(AlertDialog dlg) {
        if (_alertDialogIdx == _alertDialog.length) {
            _alertDialog = Arrays.copyOf(_alertDialog, _alertDialog.length * 2);
        }
        _alertDialog[_alertDialogIdx++] = dlg;
    }

    /**
     * This method will open a pleaseWait dialog IF it hasn't already been opened by something else.
     * For every call its grouped counter will be incremented so original caller doesn't have to
     * remember which key received the open call and thus which key to use to close the dialog.
     * When using this method one MUST assure that EVERY call to this method has a
     * corresponding call to "dismissGroupedPleaseWait".
     *
     * Note; this method needs to be invoked from the UI thread.
     *
     * @param message The title of the pleaseWait dialog.
     * @param ctx Context value to associate with the newly created dialog.
     * @param groupKey String key used as group identifier.
     * 
     */
    public void showGroupedPleaseWait(String message, Context ctx, String groupKey) {
        // The group counter lives in the Session under groupKey and its dialog under groupKey +
        // "dlg"; a missing counter counts as zero.
        Integer val = (Integer) Session.getVal(groupKey);
        if (val == null) val = 0;

        // Only the first open in a group creates a dialog. Later calls only raise the counter, so
        // a group shows one dialog however many callers share it.
        if (val == 0) {
            // showPleaseWait pushes pd onto the stack, and the two lines below pop that same entry
            // again, so dismissAlert cannot reach the grouped dialog.
            ProgressDialog pd = showPleaseWait(message, ctx);
            Session.setVal(groupKey +"dlg", pd);

            // Grouped dialogs are tracked in the session, not on the alert stack
            _alertDialog[_alertDialogIdx -1] = null;
            _alertDialogIdx--;
        }
        val++;
        Session.setVal(groupKey,val);
    }

    /**
     * Dismisses pleaseWait dialog based on passed in group key value.
     *
     * Note; this method needs to be invoked from the UI thread.
     *
     * @param groupKey String key used as group identifier.
     * 
     */
    public void dismissGroupedPleaseWait(String groupKey) {
        Integer val = (Integer)Session.getVal(groupKey);
        if (val == null) val = 0;

        // A zero or missing counter does nothing, so an extra dismiss is ignored.
        if (val > 0)  {
            // Only the last holder closes the dialog. For example, after three opens the first two
            // dismisses lower the counter 3 to 2 to 1, and the third closes it and removes both
            // keys.
            if (val == 1) {
                // The stored value is the ProgressDialog from showGroupedPleaseWait, which is an
                // AlertDialog subclass, so this cast holds.
                AlertDialog dlg = (AlertDialog)Session.getVal(groupKey+"dlg");
                if (dlg != null) {
                    try {
                        if (dlg.isShowing()) dlg.dismiss();
                        Session.remVal(groupKey+"dlg");
                    } catch (Exception e) {
                    }
                }
                // Runs even if dismissing threw, so the next open starts again from zero and
                // stores a new dialog under the same key.
                Session.remVal(groupKey);
            } else {
                val--;
                Session.setVal(groupKey,val);
            }
        }
    }

    /**
     * Shows a "pleaseWait" dialog.
     *
     * Note; this method needs to be invoked from the UI thread.
     * 
     * @param ctx Context value to associate with the newly created dialog.
     * @return The ProgressDialog instance.
     * 
     */
    public ProgressDialog showPleaseWait(String title, Context ctx) {
        return showPleaseWait(title, null, ctx);
    }

    /**
     * Shows a "pleaseWait" dialog along with message.
     *
     * Note; this method needs to be invoked from the UI thread.
     *
     * @param message The message to display in the dialog.
     * @param ctx Context value to associate with the newly created dialog.
     * @return The ProgressDialog instance.
     * 
     */
    public ProgressDialog showPleaseWait(String title, String message, Context ctx) {
        Resources res = ctx.getResources();
        ProgressDialog pd = new ProgressDialog(ctx, R.style.pleaseWaitProgressDialog);
        pd.setTitle(title);
        pd.setIcon(R.drawable.ic_noicon);

        StringBuffer fullMessage = new StringBuffer();
        // A null or empty message adds nothing. Otherwise it is followed by a space, so "Loading"
        // gives "Loading " plus the pleaseWait string.
        if (message != null && message.length() > 0) {
            fullMessage.append(message).append(" ");
        }
        fullMessage.append(res.getString(R.string.pleaseWait));
        pd.setMessage(fullMessage);
        pd.setIndeterminate(true);

        // Pushed before show(), so getAlertDialog and dismissAlert can reach it.
        pushDialog(pd);
        pd.show();
        return pd;
    }

    /**
     * Shows an alert dialog.
     *
     * Note; this method needs to be invoked from the UI thread.
     *
     * @param message The message to display in alert dialog.
     * @param ctx Context value to associate with the newly created dialog.
     * @return The AlertDialog instance.
     * 
     */
    public AlertDialog showAlert(String title, String message, Context ctx) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(title);
        alert.setIcon(R.drawable.ic_noicon);
        alert.setMessage(message);

        // Pressing OK removes this alert's own entry from the stack, wherever it sits.
        DialogInterface.OnClickListener bpl = new AlertClosedListener();
        alert.setPositiveButton(ctx.getResources().getString(R.string.okLabel), bpl);
        AlertDialog ad = alert.create();
        // Shown only while the app is in the foreground, but pushed onto the stack either way, so
        // a hidden alert still takes a slot until it is popped.
        if(Util.isAppInForeground())
        {
            ad.show();
        }
        pushDialog(ad);
        return ad;
    }
    
    /**
     * Shows an Error dialog.
     * 
     * @param message  The message to display in alert dialog.
     * @param ctx The context value to associate with the newly created dialog.
     */
    public void showError(String message, Context ctx) {
        showError(message, ctx, null, null, null);
    }
    
    /**
     * Shows an Error dialog.
     * 
     * @param message  The message to display in alert dialog.
     * @param ctx The context value to associate with the newly created dialog.
     */
    public void  showError(String message, Context ctx, Object callbackObject, Method callbackMethod, Object[] callbackParams) {
        
        // Create the new dialog using the context value.
        Dialog_CustomAlert dialog = new Dialog_CustomAlert(ctx, Dialog_CustomAlert.DLGSTYLE_ERROR);
        
        // Pass the values for the callback
        dialog.setCallback(callbackObject, callbackMethod, callbackParams);
        
        // Set the message for the new dialog.
        dialog.setMessage(message);
        
        // Show the newly created dialog.
        if(Util.isAppInForeground())
        {
            // These custom dialogs are never pushed onto the stack, so dismissAlert and
            // getAlertDialog do not see them.
            dialog.show();
        }
    }
    
    /**
     * Shows a Warning dialog.
     * 
     * @param message  The message to display in alert dialog.
     * @param ctx The context value to associate with the newly created dialog.
     */
    public void showWarning(String message, Context ctx) {
        showWarning(message, ctx, null, null, null);
    }
    
    /**
     * Shows a Warning dialog.
     * 
     * @param message  The message to display in alert dialog.
     * @param ctx The context value to associate with the newly created dialog.
     */
    public void showWarning(String message, Context ctx, Object callbackObject, Method callbackMethod, Object[] callbackParams) {
        
        // Create the new dialog using the context value.
        Dialog_CustomAlert dialog = new Dialog_CustomAlert(ctx, Dialog_CustomAlert.DLGSTYLE_WARNING);
        
        // Pass the values for the callback
        dialog.setCallback(callbackObject, callbackMethod, callbackParams);
        
        // Set the message for the new dialog.
        dialog.setMessage(message);
        
        // Show the newly created dialog.
        if(Util.isAppInForeground())
        {
            dialog.show();
        }
    }
    
    /**
     * Shows a Info dialog.
     * 
     * @param message  The message to display in alert dialog.
     * @param ctx The context value to associate with the newly created dialog.
     */
    public void showInfo(String message, Context ctx) {
        showInfo(message, ctx, null, null, null);
    }
    
    /**
     * Shows an Info dialog.
     * 
     * @param message  The message to display in alert dialog.
     * @param ctx The context value to associate with the newly created dialog.
     */
    public void showInfo(String message, Context ctx, Object callbackObject, Method callbackMethod, Object[] callbackParams) {
        
        // Create the new dialog using the context value.
        Dialog_CustomAlert dialog = new Dialog_CustomAlert(ctx, Dialog_CustomAlert.DLGSTYLE_INFO);
        
        // Pass the values for the callback
        dialog.setCallback(callbackObject, callbackMethod, callbackParams);
        
        // Set the message for the new dialog.
        dialog.setMessage(message);
        
        // Show the newly created dialog.
        if(Util.isAppInForeground())
        {
            dialog.show();
        }
    }
    
    /**
     * Gets the most recently shown _alertDialog[_alertDialogIdx-1]. 
     *
     * Note; this method needs to be invoked from the UI thread.
     * 
     * @return The most recently shown AlertDialog.
     * 
     */
    public AlertDialog getAlertDialog() { 
        // Requires at least one dialog on the stack.
        return _alertDialog[_alertDialogIdx-1]; 
    }
    
    /**
     * Dismisses the most recently shown alert (progress or alert dialog).
     *
     * Note; this method needs to be invoked from the UI thread.
     * 
     */
    public void dismissAlert() {
        if (_alertDialogIdx > 0) {
            // If checking or dismissing throws, the error is dropped and the entry is still
            // popped.
            try {
                // The top entry is dismissed only if showing, but popped either way.
                if(_alertDialog[_alertDialogIdx-1].isShowing())
                {
                    _alertDialog[_alertDialogIdx-1].dismiss();
                }
            } catch (Exception e) {
            }
            _alertDialog[_alertDialogIdx-1] = null;
            _alertDialogIdx--;
        }
    }

    class AlertClosedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick (DialogInterface v, int buttonId) {
            for (int i = _alertDialogIdx - 1; i >= 0; i--) {
                if (_alertDialog[i] == v) {
                    System.arraycopy(_alertDialog, i + 1, _alertDialog, i, _alertDialogIdx - 1 - i);
                    _alertDialog[--_alertDialogIdx] = null;
                    break;
                }
            }
        }
    }

}
