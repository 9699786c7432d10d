/*
 * Drives the deposit form. onResume fills the account, amount and thumbnails from the session
 * deposit, and clickHandler sends row taps to account choice, camera capture, amount entry or
 * submit. A camera result is stored as Base64 JPEG in the current transaction and sets
 * pictureReady, so the next onResume opens the image review. Submitting stores the deposit in the
 * session, shows a grouped please-wait and calls MBWebServices, which answers through
 * mobileDeposit_submitMobileDepositDidFinish; that method merges the reply into the session
 * deposit, then opens the confirmation, returns to amount entry on an amount mismatch, or shows
 * the status message.
 */
package com.sybase.base.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.Account;
import com.sybase.base.beans.MobileDeposit;
import com.sybase.base.beans.MobileDeposit_Transaction;
import com.sybase.base.beans.Session;
import com.sybase.base.common.Alerts;
import com.sybase.base.common.Base64;
import com.sybase.base.common.BaseFragment;
import com.sybase.base.common.Dialog_SingleChoiceList;
import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;
import com.sybase.base.webservices.AndHttpReq;
import com.sybase.base.webservices.AndHttpResp;
import com.sybase.base.webservices.MBWebServices;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Make a deposit: the user picks the account, photographs the front and back of the check with the
 * camera, enters the amount (MobileDeposit_GetAmount_Fragment) and submits. Each picture is shown in
 * MobileDeposit_ImageReview_Fragment before it is kept. The deposit lives in the session bean
 * "MobileDeposit_Bean"; its current transaction holds the account, the amount and both images as
 * Base64 JPEG.
 */
public class MobileDeposit_MakeADeposit_Fragment extends BaseFragment {
    /**
     * Names the please-wait group that submitDeposit shows and the reply handler dismisses.
     */
    private static final String ALERT_GROUP = "MobileDeposit";
    private static final int REQUEST_PICTURE = 1;
    /**
     * Reply status that the reply handler treats as an amount mismatch, sending the user back to
     * amount entry.
     */
    private static final int STATUS_AMOUNT_MISMATCH = 1067;

    /**
     * Most recently created instance. MBWebServices reports the submitted deposit to it.
     */
    public static MobileDeposit_MakeADeposit_Fragment thisFragment = null;

    /**
     * True while a picture is being taken (set before the camera starts, cleared when it returns).
     */
    public boolean isMiSnapActive = false;
    /**
     * The side of the check the next picture is for.
     */
    public boolean isPictureCheckFront = true;

    /**
     * Null until onCreateView runs; setViewData does nothing while it is null.
     */
    protected View view = null;
    /**
     * Set when a picture came back from the camera; the review screen is opened on the next resume.
     */
    private boolean pictureReady = false;
    /**
     * Blocks a second submit while a request is in flight; set in submitDeposit and cleared only
     * when the reply handler runs.
     */
    private boolean isSubmitted = false;

    public static MobileDeposit_MakeADeposit_Fragment getInstance() {
        return thisFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every create, so a newer instance replaces an older one as the target
        // submitDeposit hands to MBWebServices.
        thisFragment = this;
        titleId = R.string.mobileDepositTitle;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.mobiledeposit_makeadeposit, container, false);
        return view;
    }

    @Override
    public void onResume() {
        setSubTabNavBtn(InternalTab_Screen.MOBILEDEPOSIT_SUBPAGE_MAKEADEPOSIT);
        super.onResume();

        // Preselect the account when only one can take deposits
        MobileDeposit_Transaction transaction = getDeposit().currentTransaction;
        ArrayList<Account> accounts = getDepositAccounts();
        // Preselects only while no account is chosen, so an earlier choice is kept across resumes.
        if (transaction.toAccount == null && accounts.size() == 1) {
            transaction.toAccount = accounts.get(0);
        }

        setViewData();

        if (pictureReady) {
            // Cleared first so the review opens once for each picture.
            pictureReady = false;
            showImageReview();
        }
    }

    @Override
    public void clickHandler(final View v) {
        int id = v.getId();
        if (id == R.id.makeDepositAccountRow) {
            chooseAccount();
        } else if (id == R.id.makeDepositFrontRow) {
            isPictureCheckFront = true;
            startPictureCapture();
        } else if (id == R.id.makeDepositBackRow) {
            isPictureCheckFront = false;
            startPictureCapture();
        } else if (id == R.id.makeDepositAmountRow) {
            fragmentActivity.replaceFragment(new MobileDeposit_GetAmount_Fragment());
        } else if (id == R.id.makeDepositSubmitBtn) {
            submitDeposit();
        }
    }

    /**
     * Opens the camera for the side named by isPictureCheckFront. The picture comes back in
     * onActivityResult.
     */
    public void startPictureCapture() {
        // Set before the camera starts; the catch below and onActivityResult clear it again.
        isMiSnapActive = true;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            startActivityForResult(intent, REQUEST_PICTURE);
        } catch (Exception e) {
            // No camera application, or the camera is not allowed
            LogCat.Log(LogCat.e, this, ".startPictureCapture", e);
            isMiSnapActive = false;
            Alerts.getInstance().showError(getString(R.string.makeDeposit_noCamera), fragmentActivity);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored and leave isMiSnapActive as it is.
        if (requestCode != REQUEST_PICTURE) {
            return;
        }
        // Cleared for any camera result, including a cancel, which then returns without touching
        // the deposit.
        isMiSnapActive = false;
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        String image = null;
        Bitmap bitmap = null;
        if (data != null && data.getExtras() != null) {
            // Without an output location, the camera app returns a small Bitmap in the "data"
            // extra; anything else leaves bitmap null and ends in the no-picture error.
            Object o = data.getExtras().get("data");
            if (o instanceof Bitmap) {
                bitmap = (Bitmap) o;
            }
        }
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Stored as JPEG at quality 90; if compression fails, image stays null and the error
            // below is shown.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                image = Base64.encodeBytes(out.toByteArray());
            }
        }
        if (image == null) {
            Alerts.getInstance().showError(getString(R.string.makeDeposit_noPicture), fragmentActivity);
            return;
        }

        MobileDeposit deposit = getDeposit();
        // The side comes from isPictureCheckFront, which clickHandler set before the capture; a
        // retake overwrites the earlier picture of that side.
        if (isPictureCheckFront) {
            deposit.currentTransaction.checkFrontImage = image;
        } else {
            deposit.currentTransaction.checkBackImage = image;
        }
        // Fragment changes wait for the resume that follows this call
        pictureReady = true;
    }

    /**
     * Shows the picture just taken. After the front, the review goes on to the back while the
     * back is still missing.
     */
    private void showImageReview() {
        MobileDeposit_Transaction transaction = getDeposit().currentTransaction;
        // The review fragment gets its input through static fields, so they must be set before it
        // is created and shown.
        MobileDeposit_ImageReview_Fragment.isPictureCheckFront = isPictureCheckFront;
        MobileDeposit_ImageReview_Fragment.checkImage = isPictureCheckFront
                ? transaction.checkFrontImage : transaction.checkBackImage;
        // After the first front picture the back is still null, so this is true and the review
        // goes on to the back; once the back exists it is false.
        MobileDeposit_ImageReview_Fragment.needCheckBackImage = (transaction.checkBackImage == null);
        fragmentActivity.replaceFragment(new MobileDeposit_ImageReview_Fragment());
    }

    private void chooseAccount() {
        final ArrayList<Account> accounts = getDepositAccounts();
        // With no eligible accounts, an error is shown and no dialog opens.
        if (accounts.size() == 0) {
            Alerts.getInstance().showError(getString(R.string.makeDeposit_noAccounts), fragmentActivity);
            return;
        }
        Dialog_SingleChoiceList dlg = new Dialog_SingleChoiceList(fragmentActivity) {
            public boolean onItemSelected(ListItem item, int which) {
                getDeposit().currentTransaction.toAccount = (Account) item.o;
                setViewData();
                return true;
            }
        };
        Dialog_SingleChoiceList.ListItem[] items = new Dialog_SingleChoiceList.ListItem[accounts.size()];
        int selectedIndex = -1;
        Account current = getDeposit().currentTransaction.toAccount;
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            items[i] = dlg.new ListItem(account.nickName, account.maskedAcctId, account);
            // Compared by identity: an account that equals the current one but is a different
            // object is not marked, and selectedIndex stays -1 with nothing preselected.
            if (account == current) {
                selectedIndex = i;
            }
        }
        dlg.setListItems(items);
        dlg.setMessage(getString(R.string.makeDeposit_accountLabel));
        dlg.setSelectedItem(selectedIndex);
        dlg.show();
    }

    private void submitDeposit() {
        MobileDeposit deposit = getDeposit();
        // Checks run in order: complete deposit, then network, then duplicate click. isSubmitted
        // is set only after all three pass, so an earlier failure leaves the user free to try
        // again.
        if (!deposit.isNewDepositReady()) {
            Alerts.getInstance().showError(getString(R.string.makeDeposit_incomplete), fragmentActivity);
            return;
        }
        if (Util.isNetworkDisconnected(true)) {
            return;
        }
        if (isSubmitted) {
            LogCat.Log(LogCat.d, this, ".submitDeposit: already submitted, ignore click");
            return;
        }
        isSubmitted = true;
        // Stored before the request so the reply handler finds this same bean in the session.
        Session.setVal("MobileDeposit_Bean", deposit);
        Alerts.getInstance().showGroupedPleaseWait(getString(R.string.mobileDepositSubmittingDeposit),
                fragmentActivity, ALERT_GROUP);
        MBWebServices.getInstance().mobileDeposit_submitMobileDeposit(deposit, thisFragment);
    }

    /**
     * Result of mobileDeposit_submitMobileDeposit (also the resubmission from
     * MobileDeposit_GetAmount_Fragment after an amount mismatch). Runs on the request's thread.
     */
    public void mobileDeposit_submitMobileDepositDidFinish(final AndHttpReq req, final AndHttpResp resp,
            final MobileDeposit result) {
        // The callback runs on the request's thread, so all view and dialog work is posted to the
        // UI thread.
        fragmentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Alerts.getInstance().dismissGroupedPleaseWait(ALERT_GROUP);
                // Cleared before the result check, so a failed request also allows another submit.
                isSubmitted = false;
                // A failed request has already been reported by the web service client
                if (result == null) {
                    return;
                }
                MobileDeposit deposit = (MobileDeposit) Session.getVal("MobileDeposit_Bean");
                // The reply is merged into the session deposit: if the session has none, the
                // result is used as it is; if it is a different object, only the reply fields are
                // copied; if it is the same object, nothing needs copying.
                if (deposit == null) {
                    deposit = result;
                } else if (deposit != result) {
                    copySubmitResult(result, deposit);
                }
                Session.setVal("MobileDeposit_Bean", deposit);

                // Status 0 is success; it clears the mismatch state left by any earlier attempt.
                if (deposit.statusCode == 0) {
                    deposit.currentTransaction.amountErrorInLastResponse = false;
                    Session.remVal("mobileDeposit_isAmountMismatch");
                    // The recent activity list is fetched again to show this deposit
                    Session.setVal("mobileDeposit_SuccessfulDeposit", true);
                    fragmentActivity.popFragment();
                    fragmentActivity.replaceFragment(new MobileDeposit_MakeADeposit_Confirm_Fragment());
                } else if (deposit.statusCode == STATUS_AMOUNT_MISMATCH) {
                    // The amount entered differs from the one read from the check: ask for it again;
                    // the resubmission carries the returned transaction id.
                    deposit.currentTransaction.amountErrorInLastResponse = true;
                    Session.setVal("mobileDeposit_isAmountMismatch", true);
                    fragmentActivity.replaceFragment(new MobileDeposit_GetAmount_Fragment());
                } else {
                    showStatusAlert(deposit);
                }
            }
        });
    }

    private void showStatusAlert(final MobileDeposit deposit) {
        String title = deposit.title;
        String message = deposit.statusMessage;
        // An empty or missing status message is replaced by the generic unknown-status title and
        // text, with the contact phone number filled into the message.
        if (message == null || message.length() == 0) {
            title = getString(R.string.ppUserStatusUnknownTitle);
            message = MessageFormat.format(getString(R.string.ppUserStatusUnknownMessage),
                    getString(R.string.contactUs_phone1));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.okLabel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        // A dialog shown on a finishing activity can fail because its window is going away.
        if (!fragmentActivity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Copies what a submit reply sets (MobileDeposit.parseSubmitMobileDeposit) into the deposit
     * being made, which keeps its account, amount and images.
     */
    private static void copySubmitResult(final MobileDeposit from, final MobileDeposit to) {
        to.statusCode = from.statusCode;
        to.statusCodeStr = from.statusCodeStr;
        to.statusMessage = from.statusMessage;
        to.title = from.title;
        MobileDeposit_Transaction src = from.currentTransaction;
        MobileDeposit_Transaction dst = to.currentTransaction;
        // Skips the copy when either transaction is missing or both are the same object.
        if (src != null && dst != null && src != dst) {
            dst.checkAmount = src.checkAmount;
            dst.referenceId = src.referenceId;
            dst.transactionId = src.transactionId;
            // The date is copied only when the reply carries one, so an existing date is not
            // wiped.
            if (src.date != null) {
                dst.date = src.date;
            }
            dst.moneyAvailable = src.moneyAvailable;
        }
    }

    /**
     * The session deposit bean, created when absent.
     */
    private MobileDeposit getDeposit() {
        MobileDeposit deposit = (MobileDeposit) Session.getVal("MobileDeposit_Bean");
        if (deposit == null) {
            deposit = new MobileDeposit();
            // Stored at once so every later call in this fragment works on the same bean.
            Session.setVal("MobileDeposit_Bean", deposit);
        }
        if (deposit.currentTransaction == null) {
            // Created here so callers can use currentTransaction without a null check.
            deposit.currentTransaction = new MobileDeposit_Transaction();
        }
        return deposit;
    }

    /**
     * The accounts initiateRDC returned, or else the user's accounts that take mobile deposits.
     */
    private ArrayList<Account> getDepositAccounts() {
        ArrayList<Account> result = new ArrayList<Account>();
        MobileDeposit deposit = getDeposit();
        // A non-empty server list wins; otherwise the user's accounts are filtered by
        // isRDCEligible, and with no accounts loaded the result is empty.
        if (deposit.mobileDepositAccounts != null && deposit.mobileDepositAccounts.size() > 0) {
            result.addAll(deposit.mobileDepositAccounts);
        } else if (MBWebServices.accounts != null) {
            for (Account account : MBWebServices.accounts) {
                if (account.isRDCEligible) {
                    result.add(account);
                }
            }
        }
        return result;
    }

    private void setViewData() {
        if (view == null) {
            return;
        }
        MobileDeposit_Transaction transaction = getDeposit().currentTransaction;

        Account account = transaction.toAccount;
        if (account != null) {
            Util.setText(view, R.id.makeDepositAccount, account.nickName + " " + account.maskedAcctId);
        } else {
            Util.setText(view, R.id.makeDepositAccount, getString(R.string.makeDeposit_selectAccount));
        }

        // An amount of 0 or less counts as not entered, and the prompt text is shown instead.
        if (transaction.amount > 0) {
            Util.setText(view, R.id.makeDepositAmount, MBWebServices.formatAmountForDisplay(transaction.amount));
        } else {
            Util.setText(view, R.id.makeDepositAmount, getString(R.string.makeDeposit_enterAmount));
        }

        showThumbnail(R.id.makeDepositFrontImage, transaction.checkFrontImage);
        showThumbnail(R.id.makeDepositBackImage, transaction.checkBackImage);
    }

    private void showThumbnail(final int id, final String base64Image) {
        ImageView iv = (ImageView) view.findViewById(id);
        if (iv == null) {
            return;
        }
        Bitmap bitmap = null;
        // A null or empty image gives a null bitmap; a decode failure is logged and ends the same
        // way.
        if (base64Image != null && base64Image.length() > 0) {
            try {
                byte[] bytes = Base64.decode(base64Image);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception e) {
                LogCat.Log(LogCat.e, this, ".showThumbnail", e);
            }
        }
        iv.setImageBitmap(bitmap);
        // With no picture the thumbnail is hidden, not left showing a stale image.
        iv.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }
}
