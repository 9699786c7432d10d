/*
 * Shows one mail message in detail and lets the user delete it, write a new message, reply, or
 * swipe left and right through the list. The selected mail, the message count and next and
 * previous navigation all come from the Messages_Fragment singleton, and the list itself lives in
 * the session under "mail_List". A delete removes the mail from that list at once, asks the web
 * service to delete it, and in the callback restores it on failure, animates the view out and
 * redraws whatever mail is then selected. The actionClicked flag blocks further actions while a
 * delete is in flight.
 */
package com.sybase.base.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.beans.Mail;
import com.sybase.base.beans.Session;
import com.sybase.base.beans.UserBean;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.BaseCommon;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Dialog_Message;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.text.MessageFormat;
import java.util.ArrayList;

public class Messages_Detail_Fragment extends BaseFragment {
	protected LayoutInflater inflater;
	/**
	 * Static so the delete request can pass it as the callback target; it is set each time the
	 * view is created.
	 */
	protected static Fragment thisFragment = null;
	private MessageTouchHandler touchHandler;
	View.OnTouchListener touchListener;
	/**
	 * Default swipe thresholds in pixels, kept when the view configuration or display metrics are
	 * unavailable.
	 */
	private int nSwipeMinDistance = 100;
	private int nSwipeMaxOffPath = 200;
	private final static int SWIPE_MIN_DISTANCE = 100;
	private final static int SWIPE_MAX_OFF_PATH = 200;
	
	private Mail currentMail = null;
	private Dialog_Message dlg = null;
	
	/**
	 * Static holders for the mail removed by the last delete and its old position, so the callback
	 * can put it back.
	 */
	private static Mail pendingDeleteMail = null;
	private static int pendingDeleteIndex = -1;
	
	/**
	 * True from the start of a delete until the redraw after it; clickHandler ignores every click
	 * while it is set.
	 */
	private boolean actionClicked = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		titleId = R.string.readMailTitle;
		touchHandler = new MessageTouchHandler();
		touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return touchHandler.onTouch(event);
			}
		};
		ViewConfiguration configuration = (ViewConfiguration.class != null) ? ViewConfiguration
				.get(fragmentActivity) : null;
		DisplayMetrics dm = fragmentActivity.getResources()
				.getDisplayMetrics();
		if (configuration != null && dm != null) {
			nSwipeMinDistance = configuration.getScaledTouchSlop();
			// The touch slop is scaled by densityDpi/160, so a slop of 16 at 320 dpi gives a 32 px
			// minimum swipe and a 64 px allowed vertical drift.
			nSwipeMinDistance = (nSwipeMinDistance * dm.densityDpi) / 160;
			nSwipeMaxOffPath = nSwipeMinDistance * 2;
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		thisFragment = this;
		this.inflater = inflater;
		
		View v = inflater.inflate(R.layout.messages_detail, container, false);
		
		actionClicked = false;
		
		LinearLayout messageContent = (LinearLayout)v.findViewById(R.id.messageContent);
		
		if(messageContent != null){
			messageContent.setOnTouchListener(touchListener);
		}
		
		return v;
	}
	
	@Override
	public void onResume() {
		setSubTabNavBtn(0);	
		super.onResume();
		// Redraws on every resume so the view shows the mail currently selected in the list.
		drawMessage();		
	}
	
	public void drawMessage() {
		drawMessage(Messages_Fragment.getInstance().getSelectedMail());
	}
	
	public void drawMessage(final Mail mail) {
		// Views are found through the activity, so nothing is drawn until this fragment's layout
		// is attached.
		LinearLayout messageContent = (LinearLayout)fragmentActivity.findViewById(R.id.messageContent);
		
		if(messageContent != null){
			if(mail != null){
				currentMail = mail;
				
				// tell the Messages_Fragment to update the list unread indicator, if needed
				fragmentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Messages_Fragment.getInstance().updateUnreadCount(currentMail);
					}
				});
			
				TextView subjectLine = (TextView)fragmentActivity.findViewById(R.id.subjectLine);
				if(subjectLine != null){
					subjectLine.setText(mail.subject);
				}
					
				String s = "";
				if(mail != null){
					// The server date string is parsed to a calendar, turned into a long and
					// formatted for display.
					s =  Util.getDateString( Util.calendarToLong( MBWebServices.calendarFromAxisString(mail.date)));
				}
				TextView dateLine = (TextView)fragmentActivity.findViewById(R.id.dateLine);
				if(dateLine != null){
					dateLine.setText(s);
				}
				TextView bodyLine = (TextView)fragmentActivity.findViewById(R.id.bodyLine);
				if(bodyLine != null){
					bodyLine.setText(mail.body);
				}
				
			}
			// With no mail the content area is hidden, while the title and reply button are still
			// updated below.
			messageContent.setVisibility((mail != null) ? View.VISIBLE : View.GONE);
	
			LinearLayout replyMessageButtonLayout = (LinearLayout)this.fragmentActivity.findViewById(R.id.replyMessageButton);
			if(replyMessageButtonLayout != null){
				// Alert messages cannot be replied to, so the reply button is hidden for them.
				replyMessageButtonLayout.setVisibility((Messages_Fragment.getInstance().isCurrentMessageAlert())?View.GONE:View.VISIBLE);
			}
			
			updateMessageCount();
		}
	}
		
	protected void updateMessageCount() {
		int cnt = Messages_Fragment.getInstance().getMessageCount();
		// When no messages remain, the detail screen is popped back to the list, and
		// executePendingTransactions applies this immediately.
		if(cnt == 0){
			FragmentManager fm = getActivity().getSupportFragmentManager();				
			fm.popBackStack();
			fm.executePendingTransactions();
		}
		else{
			int i = Messages_Fragment.getInstance().getSelectedMailIndex();
			
			Resources resources = fragmentActivity.getResources();
			String line = resources.getString(R.string.xOfCntMsg);
			// The selected index and the count fill the first and second placeholders of the
			// localized pattern used as the title.
			String s = MessageFormat.format(line, i, cnt);
			
			BaseCommon.setTitle(this.fragmentActivity, s);
		}
	}
	        
    @Override
    public void clickHandler(View view) {
    	// Clicks are ignored while offline or while a delete is still running.
    	if(Util.isNetworkDisconnected(true) || actionClicked){
    		return;
    	}
    	
    	if(view.getId() == R.id.deleteMessageButton){
    		Alerts.getInstance().showPleaseWait(fragmentActivity.getResources().getString(R.string.deletingMessage),fragmentActivity);
    		actionClicked = true;
    		deleteMail();
    	}
    	else if(view.getId() == R.id.sendMessageButton){
    		dlg = Messages_Fragment.sendMessageDialog(fragmentActivity);
    	}
    	else if(view.getId() == R.id.replyMessageButton){
    		dlg = (Messages_Fragment.getInstance()).sendReply(fragmentActivity);
    	}
    }
    
	public void deleteMail() {
		@SuppressWarnings("unchecked")
		ArrayList<Mail> messages = (ArrayList<Mail>) Session.getVal("mail_List");
		// Needs "mail_Selected" to be set in the session, since it is unboxed directly.
		int selectedMail = (Integer)Session.getVal("mail_Selected");

		// An index past the end of the list sends no request and just dismisses the please-wait
		// alert.
		if(selectedMail < messages.size()) {
			Mail mail = messages.get(selectedMail);
			// The mail is removed before the server answers so the list updates immediately; its
			// old index is kept for a possible restore.
			messages.remove(selectedMail);
			pendingDeleteMail = mail;
			pendingDeleteIndex = selectedMail;
			Session.setVal("mail_List",messages);
			String[] messageIDArray = new String[1];
			messageIDArray[0] = mail.messageId;
			MBWebServices.getInstance().deleteMessage((UserBean)Session.getVal("user_Bean"), messageIDArray, thisFragment);
		}
		else {
			Alerts.getInstance().dismissAlert();
		}
	}
	
	public void deleteMessageDidFinish(AndHttpReq req, final AndHttpResp resp, Boolean success){
		// A null success value counts as a failure.
		final boolean failed = !Boolean.TRUE.equals(success);
		fragmentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// put the mail back in the session list if the server did not delete it
				if(failed && pendingDeleteMail != null){
					// Reinserts the mail at its old index so the list order is unchanged.
					Messages_Fragment.putBackMail(pendingDeleteMail, pendingDeleteIndex);
				}
				pendingDeleteMail = null;
				// animate the deleted message out, then show the currently selected message
				Animation messageDeletedAnimation = AnimationUtils.loadAnimation(fragmentActivity, R.anim.animated);
				
				LinearLayout v = (LinearLayout)fragmentActivity.findViewById(R.id.messageContent);
				if(v != null){
					v.startAnimation(messageDeletedAnimation);
					Handler handler = new Handler();
					// After one second, clears the action lock and redraws from the selection,
					// which now points at a different mail or empties the screen.
					handler.postDelayed(new Runnable()
					{
					        public void run() 
					        { 
					        	actionClicked = false;
					                drawMessage(); 
					        }
					}, 1000); // 1 sec delay

					// The content is hidden right after the animation starts; the delayed redraw
					// makes it visible again if a mail remains.
					v.setVisibility(View.GONE);
				}
			}
		});
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		// Lets an open send or reply dialog re-lay itself out for the new configuration.
		if(dlg != null){
			dlg.drawContent();
		}
	}
    
	/**
	 * Turns a horizontal drag on the message body into next or previous navigation; downX and
	 * downY hold the press point until the finger lifts.
	 */
	class MessageTouchHandler {
		private float downX;
		private float downY;
		
		public boolean onTouch(MotionEvent event) {
			synchronized (event) {
				try {
					event.wait(6);
					int evtAction = event.getAction();
					if (evtAction == MotionEvent.ACTION_DOWN) {
						downX = event.getX();
						downY = event.getY();
					} else if (evtAction == MotionEvent.ACTION_UP
							|| evtAction == MotionEvent.ACTION_CANCEL) {

						float upY = event.getY();
						// A gesture that drifts vertically more than nSwipeMaxOffPath is not a
						// swipe; with 64 px, a 70 px drift is ignored.
						if (Math.abs(downY - upY) <= nSwipeMaxOffPath) {

							float upX = event.getX();
							Mail message = null;
							Animation animation = null;
							// Right 2 Left - when swiping to the left, get the next message and scroll the current message to the left
							if ((downX - upX) > nSwipeMinDistance) {
								
								message = Messages_Fragment.getInstance().getNextMail();
													
								// Getting back the same message id means there is no other mail
								// that way, so nothing changes.
								if(message.messageId.equals(currentMail.messageId)){
									message = null;
								}
								else{
									animation = AnimationUtils.loadAnimation(fragmentActivity, R.anim.rtl_animated);
								}								
							// Left 2 Right - when swiping to the right, get the previous message and scroll the current message to the right
							} else if ((upX - downX) > nSwipeMinDistance) {

								message = Messages_Fragment.getInstance().getPrevMail();
								
								if(message.messageId.equals(currentMail.messageId)){
									message = null;
								}
								else{
									animation = AnimationUtils.loadAnimation(fragmentActivity, R.anim.ltr_animated);
								}
							}
							if(message != null){
								LinearLayout v = (LinearLayout)fragmentActivity.findViewById(R.id.messageContent);
								if(animation != null && v != null){
									v.startAnimation(animation);
									Handler handler = new Handler();
									handler.postDelayed(new Runnable()
									{
									        public void run() 
									        { 
									                // The delayed redraw reads the selected mail rather
									                // than the returned one, and it waits so the slide
									                // animation plays first.
									                drawMessage(); 
									        }
									}, 300); // 300 ms delay

								}
								else{
									drawMessage(message);
									
								}
							}
						}

					}
				} catch (Exception e) {
				}
			}
			// Returning true consumes the down event, so the view also receives the later up or
			// cancel event that finishes the swipe.
			return true;
		}
	};
}
