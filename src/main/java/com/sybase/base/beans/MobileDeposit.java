/*
 * Holds mobile check deposit state: terms acceptance, deposit limits, the accounts that can take a
 * deposit, recent transactions and the deposit being built. Request builders read the signed-in
 * user from the Session under "user_Bean" and append its XML only when it is present, while the
 * parse methods fill this bean from response XML through Common.useTag. Submitting works on the
 * bean stored in the Session under "MobileDeposit_Bean" rather than on the instance it is called
 * on. That stored bean and its currentTransaction must be set up before getXML_submitMobileDeposit
 * is called, and parseSubmitMobileDeposit then updates both the bean-level status and the current
 * transaction.
 */
package com.sybase.base.beans;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.common.LogCat;
import com.sybase.base.webservices.Common;
import com.sybase.base.webservices.MBWebServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
 * The MobileDeposit bean.  Holds objects and data relating to a user's
 * mobile deposit status (terms acceptance) and transactions.
 */

public class MobileDeposit implements Cloneable {
    public String termsVersion = "";
    public String termsURL = "";
    public String termsWebURL = "";
    public String termsType = "";
    public String directoryid = "";
    public String statusMessage = "";
    public String statusCodeStr = "";

    public Boolean termsAccepted = false;
    public Boolean termsNewVersion = false;
    public String title = "";
    public String limit = "";
    public String limitType = "";
    public String limitValue = "";
    /**
     * Holds -1 when no statusCode tag was parsed; statusCodeStr keeps the raw text.
     */
    public int statusCode = -1;

    public ArrayList<Account> mobileDepositAccounts = new ArrayList<Account>();
    public ArrayList<MobileDeposit_Transaction> transactions;
    public MobileDeposit_Transaction currentTransaction = new MobileDeposit_Transaction();
    public String termsAcceptedStr = "";
    public String termsNewVersionStr = "";

    /**
     * Object.clone copies field references only, so a clone shares the account list, transaction
     * list and current transaction with this bean.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The transactions field has no initializer, so this check always finds null and creates the
     * list.
     */
    public MobileDeposit() {
        if (transactions == null) {
            transactions = new ArrayList<MobileDeposit_Transaction>();
        }
    }

    /**
     * Creates the list before parsing, although parse itself does not touch transactions.
     */
    public MobileDeposit(final StringBuffer xml) {
        this.transactions = new ArrayList<MobileDeposit_Transaction>();
        this.parse(xml);
    }

    /*
     * Not implemented for this bean
     */
    public String getXML(final String tag) {
        return "(Not coded)";
    }

    /**
     * Asks the server whether the user accepted the terms; termsType is fixed to RDC. With no user
     * in the Session the request carries no user block.
     */
    public String getXML_checkTermsAccepted() {
        final UserBean user = (UserBean) Session.getVal("user_Bean");
        final StringBuffer sb = new StringBuffer(
                "<ns1:checkTermsAccepted xmlns=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns1=\"http://services.mbanking.sybase.com/schema\">\r");
        if (user != null) {
            sb.append(user.getXML_forMobileDeposit());
        }
        sb.append("<ns1:request><ns1:termsType>RDC</ns1:termsType></ns1:request>");
        sb.append("</ns1:checkTermsAccepted>\r");
        return sb.toString();
    }

    /**
     * Sends the termsVersion of the given bean, not of this one, as the version being accepted.
     */
    public String getXML_updateTermsAccepted(final MobileDeposit mobileDeposit) {
        final UserBean user = (UserBean) Session.getVal("user_Bean");
        final StringBuffer sb = new StringBuffer(
                "<ns1:updateTermsAccepted xmlns=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns1=\"http://services.mbanking.sybase.com/schema\">\r");
        if (user != null) {
            sb.append(user.getXML_forMobileDeposit());
        }
        sb.append("<ns1:request><ns1:termsVersion>" + mobileDeposit.termsVersion
                        + "</ns1:termsVersion><ns1:termsType>RDC</ns1:termsType></ns1:request>");
        sb.append("</ns1:updateTermsAccepted>\r");
        return sb.toString();
    }

    /*
     * Builds the recentRDCTransactions request
     */
    public String getXML_recentRDCTransactions() {
        // Unlike the terms requests, this root element has no ns1 prefix and no request block;
        // only the user block is sent.
        final UserBean user = (UserBean) Session.getVal("user_Bean");
        final StringBuffer sb = new StringBuffer(
                "<recentRDCTransactions xmlns=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns1=\"http://services.mbanking.sybase.com/schema\">\r");
        if (user != null) {
            sb.append(user.getXML_forMobileDeposit());
        }
        sb.append("</recentRDCTransactions>\r");
        return sb.toString();
    }

    /*
     * Builds the getRDCCheckImage request for the given transaction
     */
    public static String getXML_getRDCCheckImage(
            final MobileDeposit_Transaction transaction) {
        final UserBean user = (UserBean) Session.getVal("user_Bean");
        final StringBuffer sb = new StringBuffer(
                "<getRDCCheckImage xmlns=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns1=\"http://services.mbanking.sybase.com/schema\">\r");
        if (user != null) {
            sb.append(user.getXML_forMobileDeposit());
        }
        // The check image is looked up by the transaction's referenceId, sent as depositId.
        sb.append("<ns1:request><ns1:depositId>" + transaction.referenceId + "</ns1:depositId></ns1:request>");
        sb.append("</getRDCCheckImage>\r");
        return sb.toString();
    }

    public String getXML_initiateRDC() {
        final StringBuffer sb = new StringBuffer();
        final UserBean user = (UserBean) Session.getVal("user_Bean");

        sb.append("<initiateRDC xmlns=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns1=\"http://services.mbanking.sybase.com/schema\">");
        if (user != null) {
            sb.append(user.getXML_forInitiateRDC());
        }

        final Account[] accounts = MBWebServices.accounts;
        sb.append("<ns1:request>");
        sb.append("<ns1:accounts>");
        // Sends every account in MBWebServices.accounts; if that array is null or empty the
        // accounts element is written empty.
        if (accounts != null && accounts.length > 0) {
            for (final Account account : accounts) {
                sb.append(account.getXML("account"));
            }
        }
        sb.append("</ns1:accounts>");
        sb.append("</ns1:request>");
        sb.append("</initiateRDC>");

        return sb.toString();
    }

    public String getXML_submitMobileDeposit() {
        final StringBuffer sb = new StringBuffer();
        final UserBean user = (UserBean) Session.getVal("user_Bean");

        /* submitMobileDeposit and request wrapper tags */
        sb.append("<submitMobileDeposit xmlns=\"http://services.mbanking.sybase.com/schema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns1=\"http://services.mbanking.sybase.com/schema\">");
        if (user != null) {
            sb.append(user.getXML_forInitiateRDC());
        }

        // Reads the stored bean, not this instance, so the limits and the transaction come from
        // the Session copy.
        final MobileDeposit deposit = (MobileDeposit)Session.getVal("MobileDeposit_Bean");
        final MobileDeposit_Transaction transaction = deposit.currentTransaction;
        final Account account = transaction.toAccount;

        // Default the transaction id if none is set
        if (transaction.transactionId == null) {
            // Setting the id here changes the shared transaction object, so the stored value stays
            // "0" on later calls until something else sets it.
            transaction.transactionId = "0";
        }

        sb.append("<ns1:request>");

        // The amount goes through Common.axisAmountFromLong, while checkAmount is appended as
        // stored.
        sb.append("<amount>").append(Common.axisAmountFromLong(transaction.amount)).append("</amount>");
        sb.append("<checkAmount>").append(transaction.checkAmount).append("</checkAmount>");
        sb.append("<checkFrontImage>").append(transaction.checkFrontImage).append("</checkFrontImage>");
        sb.append("<checkBackImage>").append(transaction.checkBackImage).append("</checkBackImage>");
        // The transaction id is only resent after an amount error in the last response
        sb.append("<transactionId>").append(transaction.amountErrorInLastResponse ? transaction.transactionId : "0").append("</transactionId>");

        // Limit fields are echoed back as parse last stored them, or as empty strings if no
        // response has supplied them.
        sb.append("<limit>").append(deposit.limit).append("</limit>");
        sb.append("<limitType>").append(deposit.limitType).append("</limitType>");
        sb.append("<limitValue>").append(deposit.limitValue).append("</limitValue>");

        // The account is written under the toAccount tag; it comes from transaction.toAccount,
        // which isNewDepositReady checks for null.
        sb.append(account.getXML("toAccount"));

        sb.append("</ns1:request>");
        sb.append("</submitMobileDeposit>");

        return sb.toString();
    }

    /*
     * Parses the mobile deposit status, terms and limit info into this bean
     */
    public void parse(final StringBuffer sb) {
        String val;
        try {
            // Integer.decode accepts decimal, hex and octal forms; for example "0x1A" gives 26.
            // Text it cannot read throws, and the catch below then skips every field after
            // statusCode.
            val = Common.useTag("statusCode", sb);
            if (val == null) {
                this.statusCodeStr = "";
                this.statusCode = -1;
            } else {
                this.statusCodeStr = val;
                final Integer Ival = Integer.decode(val);
                this.statusCode = (Ival != null) ? Ival : -1;
            }
            val = Common.useTag("statusMessage", sb);
            if (val != null) {
                this.statusMessage = val;
            } else {
                // Without a statusMessage tag, a localized service-unavailable text is used, read
                // through InternalTab_Screen's resources.
                this.statusMessage = InternalTab_Screen.getInstance().getResources()
                        .getString(R.string.mobileDeposit_ServiceUnavailable);
            }
            // Optional fields such as title keep their previous values when the tag is absent,
            // while the two terms flags below are reset.
            val = Common.useTag("title", sb);
            if (val != null) {
                this.title = val;
            }
            val = Common.useTag("termsAccepted", sb);
            if (val == null) {
                this.termsAcceptedStr = "";
                this.termsAccepted = false;
            } else {
                /* Trim surrounding spaces */
                this.termsAcceptedStr = val.trim();
                // Only the word true, ignoring case and surrounding spaces, sets the flag; for
                // example " TRUE " gives true and "yes" gives false.
                this.termsAccepted = "true".equalsIgnoreCase(this.termsAcceptedStr);
            }
            val = Common.useTag("termsNewVersion", sb);
            if (val == null) {
                this.termsNewVersionStr = "";
                this.termsNewVersion = false;
            } else {
                /* Trim surrounding spaces */
                this.termsNewVersionStr = val.trim();
                this.termsNewVersion = "true".equalsIgnoreCase(this.termsNewVersionStr);
            }
            val = Common.useTag("termsURL", sb);
            if (val != null) {
                this.termsURL = val.trim();
            }
            val = Common.useTag("termsWebURL", sb);
            if (val != null) {
                this.termsWebURL = val.trim();
            }
            val = Common.useTag("termsVersion", sb);
            if (val != null) {
                this.termsVersion = val;
            }
            val = Common.useTag("limit", sb);
            if (val != null) {
                this.limit = val;
            }
            val = Common.useTag("limitType", sb);
            if (val != null) {
                this.limitType = val;
            }
            val = Common.useTag("limitValue", sb);
            if (val != null) {
                this.limitValue = val;
            }
        } catch (final Exception e) {
            LogCat.Log(LogCat.e, this, ".parse", e);
        }
    }

    /*
     * Parses the MobileDeposit Accounts as used for selecting an Account to
     * deposit into. All of the mobileDepositAccount entries are stored in the
     * mobileDepositAccount bean array list.
     */
    public void parseAccounts(final StringBuffer sb) {
        try {
            // Clearing first means each call replaces the list instead of adding to it.
            this.mobileDepositAccounts.clear();

            // Read the list one account at a time.
            try {
                final String[] start = { "<ns0:account xmlns:ns0=\"http://services.mbanking.sybase.com/schema\">" };
                final String[] end = { "</ns0:account>" };
                int lastPos = 0;
                int i;
                while (true) {
                    // Each search starts at the end of the previous account, so accounts are read
                    // in document order; a result of -1 ends the loop and returns.
                    i = Common.findSequence(start, sb, lastPos);
                    if (i == -1) {
                        return;
                    }
                    final int j = Common.findSequence(end, sb, i);
                    // The text between the two matched positions is handed to a new Account for
                    // parsing.
                    final Account account = new Account(
                            new StringBuffer(sb.substring(i, j)));
                    this.mobileDepositAccounts.add(account);
                    lastPos = j;
                }
            } catch (final Throwable t) {
                // Accounts added before a failure stay in the list; the error is only logged.
                LogCat.Log(LogCat.e, this, ".parse get mobile accounts", t);
            }
        } catch (final Exception e) {
            LogCat.Log(LogCat.e, this, ".parse", e);
        }
    }

    /*
     * Parses the submit mobile deposit response into this bean and its
     * current transaction.
     */
    public void parseSubmitMobileDeposit(final StringBuffer sb) {
        // The bean-level parse runs first, so statusCode and statusMessage are refreshed before
        // the transaction parses the same response.
        parse(sb); // StatusCode & StatusMessage
        this.currentTransaction.parse_submitMobileDeposit(sb);
    }

    /*
     * Verifies all request fields of the current deposit are set.
     */
    public boolean isNewDepositReady() {
        // Only the account, a positive amount and both check images are checked; for example, an
        // amount of 0 makes the deposit not ready.
        return this.currentTransaction.toAccount != null && this.currentTransaction.amount > 0
                        && this.currentTransaction.checkFrontImage != null && this.currentTransaction.checkBackImage != null;
    }

    /*
     * Sort the stored mobile deposit transaction list
     */
    public static void sortTransactionList() {
        // Works on the list of the bean returned from the Session, passing a new MobileDeposit as
        // the fallback value.
        final MobileDeposit mobileDeposit = (MobileDeposit) Session.getVal("MobileDeposit_Bean", new MobileDeposit());
        final TransactionComparator comparator = new TransactionComparator();
        Collections.sort(mobileDeposit.transactions, comparator);
    }

    /*
     * Transactions comparator (for sort)
     */
    private static class TransactionComparator implements Comparator<MobileDeposit_Transaction> {
        @Override
        public int compare(final MobileDeposit_Transaction m1, final MobileDeposit_Transaction m2) {
            // Ordering is delegated to MobileDeposit_Transaction.compare, so changing that method
            // changes the sort order here.
            return MobileDeposit_Transaction.compare(m1, m2);
        }
    }
}
