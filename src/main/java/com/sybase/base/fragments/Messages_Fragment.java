/*
 * Shows the user's mail list in a list fragment and handles reply, delete and new-message actions
 * from a quick-action popup. The list lives in the Session store under "mail_List", and the
 * selection is the index stored under "mail_Selected". onCreateView starts a fetch only while
 * "messages_retrieved" is unset, and getUnreadMessagesDidFinish stores the result and redraws. A
 * delete removes the mail locally at once, and deleteMessageDidFinish puts it back if the service
 * reports an error code. The last created instance is held in a static field so that the static
 * helpers and getInstance can reach it.
 */
package com.sybase.base.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.Mail;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.ActionItem;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseListFragment;
import com.sybase.base.common.Dialog_Message;
import com.sybase.base.common.QuickAction;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Serves as the list's item click and item long-click listener and as the long-click listener of
 * its own root view, so one popup serves both a filled list and the empty-list text.
 */
public class Messages_Fragment extends BaseListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnLongClickListener
{
    /**
     * Set in onCreateView. getInstance, getMailDate and the reply path of sendMessageDialog read
     * it, so they depend on a view having been created first.
     */
    protected static Fragment thisFragment = null;
    /**
     * The activity given to the most recent message dialog. The dialog's OK handler and the static
     * sendMessageDidFinish use it to show alerts.
     */
    private static Activity messageActivity = null;
    public Messages_Fragment() {}

    /**
     * Returns null until onCreateView has stored an instance in thisFragment.
     */
    public static Messages_Fragment getInstance() {
        Messages_Fragment inst = null;
        if (thisFragment != null)
            inst = (Messages_Fragment) thisFragment;
        return inst;
    }

    protected LayoutInflater inflater;
    protected ListView listView = null;
    protected SectionAdapter sectionAdapter = null;
    /**
     * The message count seen when draw last changed the views. Starting at -1, which no list size
     * can equal, makes the first draw after retrieval always set the views, even for zero
     * messages.
     */
    private int nLastCnt = -1;
    /**
     * The dialog opened from the popup; onConfigurationChanged redraws its content.
     */
    private Dialog_Message dlg = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        titleId = R.string.mailTitle;
    }

    /**
     * Blocks a second delete until deleteMessageDidFinish clears it.
     */
    private boolean actionClicked = false;
    /**
     * The mail removed by deleteMailFromList and its former index, kept so deleteMessageDidFinish
     * can restore it when the service returns an error code.
     */
    private Mail pendingDeleteMail = null;
    private int pendingDeleteIndex = -1;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        thisFragment = this;

        this.inflater = inflater;

        // Reset on each view creation, so the delete guard starts open for every new view.
        actionClicked = false;
        Boolean retrieved = (Boolean) Session.getVal("messages_retrieved");
        // A null or false flag means no fetch has been done in this session. The list is emptied
        // first so the adapter and draw see zero items while the request runs, and the fragment is
        // passed so the service can call getUnreadMessagesDidFinish back.
        if (retrieved == null || !retrieved)  {
            Session.setVal("mail_List", new ArrayList<Mail>());

            String msg = fragmentActivity.getResources().getString(R.string.retrievingMessagesMsg);
            Alerts.getInstance().showPleaseWait( msg, fragmentActivity );

            MBWebServices.getInstance().getUnreadMessages( (UserBean) Session.getVal("user_Bean"), thisFragment );
        }

        {
            // Reuses an adapter the list fragment already holds and creates one only when none is
            // set. The adapter reads the session list on every call, so reusing it keeps no stale
            // copy.
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter instanceof SectionAdapter)
                sectionAdapter = (SectionAdapter) listAdapter;
            else {
                sectionAdapter = new SectionAdapter();
                setListAdapter(sectionAdapter);
            }
        }

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.messages_fragment, container, false);
        // A long press on the root view reaches onLongClick, which opens the popup only while the
        // no-messages text is shown.
        v.setOnLongClickListener(this);

        return v;
    }

    @Override
    public void onResume()
    {
        setSubTabNavBtn(0);
        super.onResume();

        // The list view is fetched and its listeners attached on every resume, after the view
        // hierarchy exists.
        listView = getListView();

        listView.setOnItemClickListener(this);
        listView.setItemsCanFocus(false);
        listView.setOnItemLongClickListener(this);
        registerForContextMenu(listView);

        BaseCommon.setTitle(fragmentActivity, R.string.mailTitle);
        draw();
    }

    // Callback interface
    @SuppressWarnings("unchecked")
    public void getUnreadMessagesDidFinish(AndHttpReq req, AndHttpResp resp, ArrayList<Mail> messages)
    {
        // The flag is set before the error check, so a failed fetch is not repeated on the next
        // onCreateView. The list then stays as onCreateView emptied it.
        Session.setVal("messages_retrieved", true);
        // An error code of 0 means success. The cast unboxes, so the key must be present in the
        // session.
        int nErrCode = (Integer) Session.getVal("WebServicesErrorCode");
        if (nErrCode == 0) {
            if (messages != null)
                Session.setVal("mail_List", messages);
            else
                Session.setVal("mail_List", new ArrayList<Mail>());
            // View updates from this callback are posted with runOnUiThread rather than made
            // directly.
            fragmentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    draw();
                    sectionAdapter.notifyDataSetChanged();
                }
            });
            // Passing null marks nothing read; it only recounts the unread mails and refreshes the
            // tab badge if the count changed.
            updateUnreadCount(null);
        }
    }

    @Override
    public void onReactivate()
    {
        draw();
    }

    /**
     * Switches between the no-messages text and the list. It does nothing until messages are
     * retrieved and the text view exists, and it changes views only when the count differs from
     * nLastCnt. For example, going from 3 messages to 0 shows the text, makes it long-clickable
     * for the popup, and hides the list.
     */
    public void draw()
    {
        int vis = View.GONE;
        TextView tv = (TextView) fragmentActivity.findViewById(R.id.nomessages);
        Boolean retrieved = (Boolean) Session.getVal("messages_retrieved");
        if (retrieved != null && retrieved && tv != null)
        {
            int cnt = getMessageCount();
            if (cnt != nLastCnt)
            {
                nLastCnt = cnt;
                tv.setLongClickable(cnt == 0);
                vis = cnt == 0 ? View.VISIBLE : View.GONE;
                tv.setVisibility(vis);
                String s = cnt == 0 ? fragmentActivity.getResources().getString(R.string.noMessages) : "";
                tv.setText(s);

                ListView list = (ListView) fragmentActivity.findViewById(android.R.id.list);
                if (list != null)
                    list.setVisibility( cnt == 0 ? View.GONE : View.VISIBLE );
            }
        }
    }

    /**
     * Returns the mail at the stored index. A missing index counts as 0, and an index past the end
     * is clamped to the last mail and saved back, so index 5 with 3 mails becomes 2. With an empty
     * list the clamp gives -1, so a toast is shown and null is returned, as when the list itself
     * is missing.
     */
    public Mail getSelectedMail()
    {
        Mail mail = null;

        @SuppressWarnings("unchecked")
        ArrayList<Mail> messages = (ArrayList<Mail>) Session.getVal("mail_List");
        if (messages == null)
        {
            Toast.makeText( fragmentActivity, fragmentActivity.getResources().getString(R.string.messages_Error_SelectedMessageNotFound), Toast.LENGTH_LONG).show();
        }
        else
        {
            Object selectedMailObject = Session.getVal("mail_Selected");
            int selectedMail;
            if (selectedMailObject == null)
                selectedMail = 0;
            else
                selectedMail = (Integer)selectedMailObject;

            int cnt = messages.size();
            if (selectedMail >= cnt)
                Session.setVal("mail_Selected", selectedMail = cnt - 1);
            if (selectedMail < 0)
                Toast.makeText( fragmentActivity, fragmentActivity.getResources().getString(R.string.messages_Error_SelectedMessageNotFound), Toast.LENGTH_LONG).show();
            else
                mail = messages.get(selectedMail);
        }
        return mail;
    }

    /**
     * Returns the stored selection as a 1-based position, so a stored 0 gives 1. The cast needs
     * the key to be set.
     */
    public int getSelectedMailIndex()
    {
        return ((Integer) Session.getVal("mail_Selected")) + 1;
    }

    /**
     * A missing list counts as zero messages.
     */
    public int getMessageCount()
    {
        @SuppressWarnings("unchecked")
        ArrayList<Mail> messages = (ArrayList<Mail>) Session.getVal("mail_List");

        int nMessageCount = 0;
        if (messages != null)
            nMessageCount = messages.size();

        return nMessageCount;
    }

    /**
     * Moves the selection forward and stops at the last mail, so at the end the same mail is
     * returned again. The index must already be stored, because the cast unboxes it.
     */
    public Mail getNextMail()
    {
        int selectedMail = (Integer) Session.getVal("mail_Selected");
        if (selectedMail < getMessageCount() - 1)
            selectedMail++;
        Session.setVal("mail_Selected", selectedMail);
        return getSelectedMail();
    }

    /**
     * Moves the selection backward and stops at index 0, where the first mail is returned again.
     */
    public Mail getPrevMail()
    {
        int selectedMail = (Integer) Session.getVal("mail_Selected");
        if (selectedMail > 0)
            selectedMail--;
        Session.setVal("mail_Selected", selectedMail);
        return getSelectedMail();
    }

    /**
     * If msg is unread, it is marked read on the object itself and on the matching list entry, and
     * markMessageRead is sent; its callback here does nothing. Then all list entries are counted
     * for unread mails, and the stored badge count is updated.
     */
    public void updateUnreadCount( Mail msg )
    {
        @SuppressWarnings("unchecked")
        ArrayList<Mail> messages = (ArrayList<Mail>) Session.getVal("mail_List");
        int cnt = 0;
        if (messages != null)
            cnt = messages.size();

        if (msg != null && msg.bUnread)
        {
            msg.bUnread = false;

            for (int i = 0; i < cnt; i++)
            {
                Mail message = messages.get(i);
                // The list entry may be a different object from msg, so it is matched by
                // messageId, and only the first match is changed.
                if (message.messageId.equals(msg.messageId))
                {
                    message.bUnread = false;
                    messages.set(i, message);
                    break;
                }
            }

            MBWebServices.getInstance().markMessageRead((UserBean) Session.getVal("user_Bean"), new String[] { msg.messageId }, thisFragment);
        }

        int unreadCnt = 0;
        for (int i = 0; i < cnt; i++)
        {
            Mail message = messages.get(i);
            if (message.bUnread)
                unreadCnt++;
        }

        Integer storedCnt = (Integer) Session.getVal("unread_messages_alerts");
        // This compares an Integer with an int, so the stored value is unboxed and compared by
        // value. When no count is stored yet, nothing is saved and the badge is not refreshed.
        if (storedCnt != null && storedCnt != unreadCnt)
        {
            Session.setVal("unread_messages_alerts", unreadCnt);

            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InternalTab_Screen.getInstance().updateMessageBadgeDisplay();
                }
            });
        }
    }

    // Callback interface
    public void markMessageReadDidFinish(AndHttpReq req, AndHttpResp resp, Boolean success) {}

    /**
     * Deletes the selected mail optimistically. The mail is removed from the session list at once,
     * remembered in pendingDeleteMail and pendingDeleteIndex, and its id is sent to deleteMessage.
     * It returns without doing anything when the network check reports a disconnect or an earlier
     * delete is still waiting for deleteMessageDidFinish.
     */
    public void deleteMailFromList()
    {
        if (Util.isNetworkDisconnected(true)
                || actionClicked)
        {
            return;
        }

        @SuppressWarnings("unchecked")
        ArrayList<Mail> messages = (ArrayList<Mail>) Session.getVal("mail_List");
        // The selected index must be set and inside the list. The long click that opens the popup
        // stores it.
        int selectedMail = (Integer) Session.getVal("mail_Selected");
        Mail mail = messages.get(selectedMail);
        messages.remove(selectedMail);
        pendingDeleteMail = mail;
        pendingDeleteIndex = selectedMail;
        Session.setVal("mail_List", messages);

        String[] messageIDArray = new String[1];
        messageIDArray[0] = mail.messageId;
        // The guard is set before the request goes out, so a second Trash tap during the request
        // returns early.
        actionClicked = true;
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = fragmentActivity.getResources().getString(R.string.deletingMessage);
                Alerts.getInstance().showPleaseWait( msg, fragmentActivity );
            }
        });
        MBWebServices.getInstance().deleteMessage((UserBean) Session.getVal("user_Bean"), messageIDArray, thisFragment );

        // The removed mail no longer counts, so the badge can drop at once if it was unread.
        updateUnreadCount(null);
    }

    // Callback interface
    public void deleteMessageDidFinish(AndHttpReq req, AndHttpResp resp, Boolean success)
    {
        // On a zero error code the list is refreshed, and actionClicked cleared, when the list
        // view is found. Otherwise the mail goes back into the list.
        int nErrCode = (Integer) Session.getVal("WebServicesErrorCode");
        if (nErrCode == 0) {
            fragmentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // The list is hidden first, and draw then sets its visibility again from the
                    // count if that count differs from nLastCnt.
                    ListView lv = (ListView) fragmentActivity.findViewById(android.R.id.list);
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                        sectionAdapter.notifyDataSetChanged();
                        listView.invalidateViews();
                        actionClicked = false;
                        draw();
                    }
                }
            });
        }
        else if (pendingDeleteMail != null) {
            fragmentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // Restores the mail at its old index. Clearing pendingDeleteMail means a later
                    // error reply finds no pending delete and skips this branch.
                    putBackMail(pendingDeleteMail, pendingDeleteIndex);
                    pendingDeleteMail = null;
                    sectionAdapter.notifyDataSetChanged();
                    actionClicked = false;
                    // The restored mail may be unread, so the badge count is recomputed.
                    updateUnreadCount(null);
                    draw();
                }
            });
        }
    }

    /** Puts a mail that the server did not delete back at its place in the session's list. */
    static void putBackMail(Mail mail, int index)
    {
        @SuppressWarnings("unchecked")
        ArrayList<Mail> messages = (ArrayList<Mail>) Session.getVal("mail_List");
        if (messages != null) {
            // The index is clamped into 0..size, so index 4 with 2 remaining mails inserts at 2,
            // the end. When no list is stored, the mail is dropped.
            messages.add(Math.min(Math.max(index, 0), messages.size()), mail);
            Session.setVal("mail_List", messages);
        }
    }

    /**
     * Opens the message dialog set up as a reply to the current selection.
     */
    public Dialog_Message sendReply(Activity activity)
    {
        return sendMessageDialog(activity, true);
    }

    /**
     * Opens the message dialog for a new message, so setToReply receives null.
     */
    public static Dialog_Message sendMessageDialog(Activity messageActivity)
    {
        return sendMessageDialog(messageActivity, false);
    }

    /**
     * Builds and shows the dialog only when the network check passes, and returns null otherwise.
     * A reply calls getInstance, so it needs a created fragment. On OK, the dialog's mail object
     * is passed to sendMail with the stored activity.
     */
    private static Dialog_Message sendMessageDialog(Activity messageActivity, boolean bReply)
    {
        Dialog_Message dlg = null;
        Mail mail = null;
        if (!Util.isNetworkDisconnected(true))
        {
            if (bReply)
                mail = getInstance().getSelectedMail();
            Messages_Fragment.messageActivity = messageActivity;
            dlg = new Dialog_Message(messageActivity) {

                @Override
                public boolean onOK() {
                    // Reads the static field, which holds the activity of the most recently opened
                    // dialog.
                    Messages_Fragment.sendMail(getMailObject(), Messages_Fragment.messageActivity);
                    return true;
                }
            };

            dlg.setToReply(mail);
            dlg.show();
        }
        return dlg;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A dialog opened from the popup redraws its content for the new configuration.
        if (dlg != null)
            dlg.drawContent();
    }

    /**
     * Shows a wait alert on the given activity and hands the mail to sendMessage. When the network
     * check reports a disconnect, nothing is sent.
     */
    public static void sendMail(Mail mail, final Activity activity)
    {
        if (!Util.isNetworkDisconnected(true))
        {
            String msg = activity.getResources().getString(R.string.sendingMessagesMsg);
            Alerts.getInstance().showPleaseWait( msg, activity );
            MBWebServices.getInstance().sendMessage(mail, activity);
        }
    }

    /**
     * On a zero error code, shows the sent acknowledgement on messageActivity from the UI thread;
     * other codes show nothing here.
     */
    public static void sendMessageDidFinish(AndHttpReq req, AndHttpResp resp, Mail mail)
    {
        int nErrCode = (Integer) Session.getVal("WebServicesErrorCode");
        if (nErrCode == 0) {
            messageActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    Alerts.getInstance().showInfo( messageActivity.getResources().getString(R.string.messageSentAck), messageActivity);
                }
            });
        }
    }

    /**
     * Stores the tapped row as the selection and replaces this fragment with the detail fragment.
     * Because the list is typed as Mail, the instanceof check rejects only null entries.
     */
    @Override
    public void onItemClick(AdapterView<?> av, View item, int index, long id)
    {
        @SuppressWarnings("unchecked")
        ArrayList<Mail> messages = (ArrayList<Mail>) Session.getVal("mail_List");
        Object o = messages.get(index);
        if (!(o instanceof Mail))
            return;
        int selectedMail = index;
        Session.setVal("mail_Selected", selectedMail);
        fragmentActivity.replaceFragment(new Messages_Detail_Fragment());
    }

    @Override
    public void clickHandler(View v)
    {
        // The delete button only refreshes the adapter here; the deletion itself goes through the
        // popup's Trash action.
        switch (v.getId()) {
            case R.id.deleteMessageButton:
                sectionAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * A missing selection counts as an alert, so the popup offers no Reply then. The type is
     * compared ignoring case.
     */
    public boolean isCurrentMessageAlert()
    {
        Mail mail = getSelectedMail();
        if (mail == null || mail.type.equalsIgnoreCase("Alert"))
            return true;
        return false;
    }

    /**
     * Labels a mail's date relative to now. The same calendar day gives the Today string, a date
     * less than seven days earlier gives the weekday name, and anything older gives Util's date
     * string. For example, three days ago gives a weekday and ten days ago gives a full date. A
     * later date that is not today also gives a weekday, because the difference is then negative.
     * Any exception, including one from a null thisFragment, leaves the initial empty result.
     */
    public static String getMailDate(Mail mail)
    {
        String d = "";

        try
        {
            GregorianCalendar now = new GregorianCalendar();
            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH);
            int day = now.get(Calendar.DAY_OF_MONTH);

            // One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
            final long week = 7L*24*60*60*1000;

            Calendar cal = MBWebServices.calendarFromAxisString(mail.date);
            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH);
            int k = cal.get(Calendar.DAY_OF_MONTH);

            if (year == y && month == m && day == k) {
                d = thisFragment.getResources().getString(R.string._Today);
            } else {
                long t1 = now.getTimeInMillis();
                long t2 = cal.getTimeInMillis();

                if (t1-t2 < week) {
                    // The pattern EEEE gives the full day name in the default locale.
                    SimpleDateFormat sdf_tm = new SimpleDateFormat("EEEE");
                    d = sdf_tm.format(cal.getTime());
                } else
                    d = Util.getDateString(Util.calendarToLong(cal));
            }
        }
        catch (Exception e)
        {
        }

        return d;
    }

    /**
     * Reads the session list on every call, so the rows follow changes made elsewhere once
     * notifyDataSetChanged runs. Both the item and the id are just the row position.
     */
    private class SectionAdapter extends BaseAdapter
    {
        public int getCount()
        {
            @SuppressWarnings("unchecked")
            ArrayList<Mail> messages = (ArrayList<Mail>) Session.getVal("mail_List");
            return messages != null ? messages.size() : 0;
        }

        public Object getItem(int i)
        {
            return i;
        }

        public long getItemId(int i)
        {
            return i;
        }

        public View getView(int position, View v, ViewGroup parent)
        {
            @SuppressWarnings("unchecked")
            ArrayList<Mail> messages = (ArrayList<Mail>) Session.getVal("mail_List");
            // A recycled row view is reused, and a new one is inflated only when none is passed
            // in.
            Mail mail = messages.get(position);
            if (v == null)
            {
                v = inflater.inflate(R.layout.messages_item, parent, false);
            }

            ImageView iv = (ImageView) v.findViewById(R.id.icon);
            if (iv != null)
            {
                if (mail.isAlert())
                {
                    // The icon is one of four, chosen by whether the mail is an alert or a message
                    // and whether it is unread or read.
                    int drawable = mail.bUnread ? R.drawable.ic_notification_alert_normal : R.drawable.ic_notification_alert_read;
                    iv.setImageResource(drawable);
                }
                else
                {
                    int drawable = mail.bUnread ? R.drawable.ic_notification_msg_normal : R.drawable.ic_notification_msg_read;
                    iv.setImageResource(drawable);
                }
            }

            TextView tv = (TextView) v.findViewById(R.id.fromLine);
            if (tv != null)
                tv.setText(fragmentActivity.getResources().getString(mail.displayFromStrID));

            tv = (TextView) v.findViewById(R.id.subjectLine);
            if (tv != null)
                tv.setText(mail.subject);

            tv = (TextView) v.findViewById(R.id.bodyLine);
            if (tv != null)
                tv.setText(mail.body);

            tv = (TextView) v.findViewById(R.id.dateLine);
            if (tv != null)
                tv.setText(getMailDate(mail));

            return v;
        }
    }

    /**
     * Selects the pressed row and opens the popup anchored on it. Returning true consumes the long
     * press, so the registered context menu is not shown.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View v, int pos, long id)
    {
        @SuppressWarnings("unchecked")
        ArrayList<Mail> messages = (ArrayList<Mail>) Session.getVal("mail_List");
        Object o = messages.get(pos);
        if (!(o instanceof Mail))
            return true;
        int selectedMail = pos;
        Session.setVal("mail_Selected", selectedMail);

        MessageQuickAction messageQuickAction = new MessageQuickAction();
        messageQuickAction.onCreate(v);

        return true;
    }

    /**
     * Opens the popup only while the no-messages text is visible. With zero messages it offers
     * only New. Returning false leaves the long click unconsumed.
     */
    @Override
    public boolean onLongClick(View v)
    {
        if (Util.isViewShown(fragmentActivity, R.id.nomessages))
        {
            MessageQuickAction messageQuickAction = new MessageQuickAction();
            messageQuickAction.onCreate(v);
        }
        return false;
    }


    /**
     * Message Quick Action Window
     */
    private class MessageQuickAction {
        /**
         * These ids tell the three actions apart in the click listener below.
         */
        private static final int ID_REPLY      = 1;
        private static final int ID_TRASH = 2;
        private static final int ID_NEW = 3;

        /**
         * Builds the popup in this order: Reply when messages exist and the selected one is not an
         * alert, Trash when messages exist, and New always.
         */
        public void onCreate(View v)
        {
            Resources res = fragmentActivity.getResources();
            // create actionItems //
            ActionItem newMessageActionItem = new ActionItem(ID_NEW, res.getString(R.string.newMessageLabel), res.getDrawable(R.drawable.ic_menu_newmessage));

            // create QuickAction
            final QuickAction mQuickAction = new QuickAction(fragmentActivity);
            if (getMessageCount() > 0)
            {
                // alerts cannot be replied to
                if (!isCurrentMessageAlert())
                {
                    ActionItem replyActionItem	= new ActionItem(ID_REPLY, res.getString(R.string.replyLabel), res.getDrawable(R.drawable.ic_menu_reply));
                    replyActionItem.setSticky(true);
                    mQuickAction.addActionItem(replyActionItem);
                }
            }
            if (getMessageCount() > 0)
            {
                ActionItem trashActionItem 	= new ActionItem(ID_TRASH, res.getString(R.string.trashLabel), res.getDrawable(R.drawable.ic_menu_message_trash));
                mQuickAction.addActionItem(trashActionItem);
            }
            mQuickAction.addActionItem(newMessageActionItem);

            // set listener for action item clicked
            mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    ActionItem actionItem = source.getActionItem(pos);
                    // Each action runs its handler and then the popup is dismissed. The dialog
                    // opened by New or Reply is kept in dlg so a configuration change can redraw
                    // it.
                    if (actionItem.getActionId() == ID_TRASH) {
                        deleteMailFromList();
                    }

                    if (actionItem.getActionId() == ID_NEW) {
                        dlg = sendMessageDialog(fragmentActivity);
                    }

                    if (actionItem.getActionId() == ID_REPLY) {
                        dlg = sendReply(fragmentActivity);
                    }

                    mQuickAction.dismiss();
                }
            });

            // show quickaction window
            mQuickAction.show(v);
        }
    };

}
