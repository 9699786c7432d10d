/*
 * Runs the contact list of the pay form against the bank's stored payees, and against a fake phone
 * address book, through the UI. The nested PhoneContacts provider answers contacts queries once a
 * test registers it under the contacts authority. contacts() opens the list from the pay form and
 * waits for rows. names() reads each row as an optional "letter:" section prefix, then the name
 * and the first token line. The tests check ordering, search and the alphabet index. They add and
 * edit payees and then pay them, confirming each payment through the checking balance in cents.
 */
package com.sybase.base.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sybase.base.R;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.fragments.PayPeople_ContactDetail_Fragment;
import com.sybase.base.fragments.PayPeople_ContactList_Fragment;
import com.sybase.base.fragments.PayPeople_PayAPerson_Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class PayPeopleContactsTest extends PayPeopleBaseTest {
	/** The phone's contacts provider: one person with an email address and a mobile number. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded, which lets it serve queries.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Dispatch is by path prefix only: phone-number and email lookups each get a
			// single-column cursor, and any other path is treated as the contact listing.
			String path = uri.getPath();
			if (path.startsWith("/data/phones")) return rows(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, "508-555-0177");
			if (path.startsWith("/data/emails")) return rows(new String[] { ContactsContract.CommonDataKinds.Email.DATA }, "dana.fox@example.com");
			// The listing carries one contact with an _id and a display_name; the phone and email
			// paths answer the same value whatever contact they name.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name" });
			c.addRow(new Object[] { "7", "Dana Fox" });
			return c;
		}

		/**
		 * Builds a cursor with the given columns and exactly one row; only the first column
		 * receives the value.
		 */
		private static Cursor rows(String[] columns, String value) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { value });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Starts from the filled pay form and taps the To row, then returns once the contact list
	 * fragment is resumed with at least one row.
	 */
	private InternalTab_Screen contacts() {
		InternalTab_Screen tabs = payAPerson();
		click(tabs, R.id.rowPayAPersonTo);
		shown(tabs, PayPeople_ContactList_Fragment.class);
		ListView lv = (ListView) tabs.findViewById(android.R.id.list);
		waitFor("the contacts", () -> lv.getAdapter().getCount() > 0);
		return tabs;
	}

	private static List<String> names(InternalTab_Screen tabs) {
		ListView lv = (ListView) tabs.findViewById(android.R.id.list);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// The header block is visible only on the first row of each letter group, so only
			// those rows get the "X:" prefix; a row with an empty token line still ends in the
			// joining space.
			String header = v.findViewById(R.id.rlheader).getVisibility() == View.VISIBLE ? ((TextView) v.findViewById(R.id.tvHeader)).getText() + ":" : "";
			l.add(header + ((TextView) v.findViewById(R.id.contactLine)).getText() + " " + ((TextView) v.findViewById(R.id.tokenLine1)).getText());
		}
		return l;
	}

	@Test
	public void listsContactsByLastNameWithSearchAndAlphabetIndex() {
		InternalTab_Screen tabs = contacts();
		assertEquals(Arrays.asList("B:Tom Baker (508) 555-0103", "L:Ann Lee ann.lee@example.com", "O:Sam Ortiz ",
				"R:Marco Rossi marco.rossi@example.com", "S:Priya Shah Checking xxxx8812"), names(tabs));
		ListView lv = (ListView) tabs.findViewById(android.R.id.list);
		// The sections string places '#' at 0 and 'A' at 1, so 'R' is section 18; the adapter must
		// map it to position 3, the fourth row, which is the first row under R.
		assertEquals(3, ((SectionIndexer) lv.getAdapter()).getPositionForSection("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('R')));

		// A three-letter part of a name filters the list down to that one contact.
		type(tabs, R.id.editText_ContactSearch, "ros");
		idle();
		assertEquals(Arrays.asList("R:Marco Rossi marco.rossi@example.com"), names(tabs));
		// Searching by a digit string matches on the phone token text, not only on names.
		type(tabs, R.id.editText_ContactSearch, "555-0103");
		idle();
		assertEquals(Arrays.asList("B:Tom Baker (508) 555-0103"), names(tabs));

		// a contact whose only token is suspended cannot be paid
		type(tabs, R.id.editText_ContactSearch, "");
		tapContact(tabs, "Sam Ortiz", false);
		// Tapping that row must leave the list fragment in place rather than return to the pay
		// form.
		assertEquals(PayPeople_ContactList_Fragment.class, shown(tabs, PayPeople_ContactList_Fragment.class).getClass());
	}

	@Test
	public void addsAContactWhoCanThenBePaid() {
		InternalTab_Screen tabs = contacts();
		// The add button opens an empty contact form; first and last name are typed, then the
		// email-token button reveals the token field.
		click(tabs, R.id.addContactBtn);
		shown(tabs, PayPeople_ContactDetail_Fragment.class);
		type(tabs, R.id.editText_ContactFirstName, "Lena");
		type(tabs, R.id.editText_ContactLastName, "Park");
		click(tabs, R.id.llEmailBtn);
		type(tabs, R.id.editText_ContactEmailToken, "lena.park@example.com");
		// Done saves the contact and goes straight back to the pay form, with the new contact
		// filled in as payee.
		click(tabs, R.id.doneBtn);
		shown(tabs, PayPeople_PayAPerson_Fragment.class);
		waitFor("the new payee", () -> text(tabs, R.id.ppPayAPersonToName).equals("Lena Park"));
		assertEquals("Send to lena.park@example.com", text(tabs, R.id.ppPayAPersonToMethod));
		PayPeopleSendMoneyTest.amountAndSend(tabs, "15.00");
		// The balance starts at 325075 cents, so a $15.00 payment taken at once leaves 325075 -
		// 1500 = 323575.
		waitFor("the payment taken", () -> checking() == 325075 - 1500);
	}

	@Test
	public void editsAContactShowingItsSuspendedTokenAndAddingAMobileNumber() {
		InternalTab_Screen tabs = contacts();
		// Passing true taps the row's edit icon instead of the row, which opens the contact form
		// rather than choosing the payee.
		tapContact(tabs, "Marco Rossi", true);
		shown(tabs, PayPeople_ContactDetail_Fragment.class);
		assertEquals("marco.rossi@example.com", text(tabs, R.id.payPeople_contact_deliveryMethod_radio_email0));
		// The suspended phone is shown in its own read-only row, while the radio button for phone
		// 0 stays hidden, so that number cannot be chosen for delivery.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.LL_contacttoken_suspended_phone0).getVisibility());
		assertEquals("(617) 555-0102", text(tabs, R.id.contacttoken_suspended_phone0));
		assertEquals(View.GONE, tabs.findViewById(R.id.payPeople_contact_deliveryMethod_radio_phone0).getVisibility());
		click(tabs, R.id.llMobileBtn);
		// The ten digits typed here come back formatted on the pay form as "(617) 555-0188".
		type(tabs, R.id.editText_ContactPhoneToken, "6175550188");
		click(tabs, R.id.doneBtn);
		shown(tabs, PayPeople_PayAPerson_Fragment.class);
		waitFor("the payee", () -> text(tabs, R.id.ppPayAPersonToName).equals("Marco Rossi"));
		assertEquals("Send to (617) 555-0188", text(tabs, R.id.ppPayAPersonToMethod));
		PayPeopleSendMoneyTest.amountAndSend(tabs, "12.00");
		// 325075 - 1200 = 323875 cents once the $12.00 payment is taken.
		waitFor("the payment taken", () -> checking() == 325075 - 1200);
	}

	@Test
	public void picksAPersonFromThePhonesContacts() {
		// Registered before the screens open, so every contacts query the app makes reaches
		// PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		InternalTab_Screen tabs = contacts();
		// The phone-contacts button reuses the same list fragment class, now filled from the
		// provider.
		click(tabs, R.id.payPeoplePhoneContactsBtn);
		shown(tabs, PayPeople_ContactList_Fragment.class);
		tapContact(tabs, "Dana Fox", false);
		// Tapping the phone contact opens a single-choice dialog of that person's tokens; choosing
		// the email starts a new payee from it.
		choose("dana.fox@example.com");
		shown(tabs, PayPeople_ContactDetail_Fragment.class);
		// The first name field is prefilled from the provider's display name.
		assertEquals("Dana", ((TextView) tabs.findViewById(R.id.editText_ContactFirstName)).getText().toString());
		click(tabs, R.id.doneBtn);
		shown(tabs, PayPeople_PayAPerson_Fragment.class);
		waitFor("the new payee", () -> text(tabs, R.id.ppPayAPersonToName).equals("Dana Fox"));
		assertEquals("Send to dana.fox@example.com", text(tabs, R.id.ppPayAPersonToMethod));
	}
}
