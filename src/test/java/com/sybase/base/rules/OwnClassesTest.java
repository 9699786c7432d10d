/*
 * Exercises Crypt, Util.generateKey, Base64, the HTML escaping helpers and PhoneNumber parceling
 * directly, without opening screens. Each test checks a round trip and also a case where it must
 * not hold or must tolerate odd input: another seed, wrapped Base64, unknown entities, or a number
 * with no raw value.
 */
package com.sybase.base.rules;

import android.content.Intent;
import android.os.Parcel;

import com.sybase.base.AppTest;
import com.sybase.base.activities.StepUpRequestCode_Screen;
import com.sybase.base.beans.PhoneNumber;
import com.sybase.base.common.Base64;
import com.sybase.base.common.Crypt;
import com.sybase.base.common.Util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** Rules of the app's own helper classes that the jobs rest on. */
public class OwnClassesTest extends AppTest {

	@Test
	public void cryptReadsBackWhatItWroteOnlyWithTheSameSeed() throws Exception {
		// AppData's seed: the Base64 of the raw key derived from the installation id
		String seed = Base64.encodeBytes(Crypt.getRawKey("install-1234".getBytes()));
		String ids = "alice|bob|carol";
		// encrypt takes the Base64 seed text, not raw key bytes.
		String enc = Crypt.encrypt(seed, ids);
		assertFalse(enc.contains("alice"));
		assertEquals(ids, Crypt.decrypt(seed, enc));
		// Only the decrypted text is compared, so two encryptions of the same text need not be
		// equal.
		assertEquals(ids, Crypt.decrypt(seed, Crypt.encrypt(seed, ids)));

		String other = Base64.encodeBytes(Crypt.getRawKey("install-9999".getBytes()));
		String wrong;
		// A wrong seed may either throw or return other text. Both count as not reading back, so
		// an exception becomes null.
		try {
			wrong = Crypt.decrypt(other, enc);
		} catch (Exception e) {
			wrong = null;
		}
		assertNotEquals(ids, wrong);
	}

	@Test
	public void generateKeyGivesTheSameAesKeyForTheSameSeedOnly() throws Exception {
		byte[] key = Util.generateKey("install-1234".getBytes());
		// 16 bytes is the length of a 128-bit AES key.
		assertEquals(16, key.length);
		assertArrayEquals(key, Util.generateKey("install-1234".getBytes()));
		assertFalse(Arrays.equals(key, Util.generateKey("install-9999".getBytes())));
	}

	@Test
	public void base64IsTheStandardTextAndDecodesWrappedText() throws Exception {
		// Three bytes make four characters with no padding, while two bytes need one '='.
		assertEquals("TWFu", Base64.encodeBytes("Man".getBytes("US-ASCII")));
		assertEquals("TWE=", Base64.encodeBytes("Ma".getBytes("US-ASCII")));
		// These bytes yield '+' and '/', the standard alphabet rather than the URL-safe one.
		assertEquals("+/8=", Base64.encodeBytes(new byte[] { (byte) 0xFB, (byte) 0xFF }));

		// 300 bytes cover every byte value from 0 to 255 and encode to 400 characters.
		byte[] all = new byte[300];
		for (int i = 0; i < all.length; i++) {
			all[i] = (byte) i;
		}
		String text = Base64.encodeBytes(all);
		// encodeBytes writes a single line.
		assertFalse(text.contains("\n"));
		// Breaks go in after 76 and 152 characters, one CRLF and one LF, and decode must skip
		// both.
		String wrapped = text.substring(0, 76) + "\r\n" + text.substring(76, 152) + "\n" + text.substring(152);
		assertArrayEquals(all, Base64.decode(wrapped));
	}

	@Test
	public void htmlEscapingAsMessagesUseIt() {
		String text = "Tom & Jerry <b>\"caf\u00e9\"</b> 5 > 3";
		String escaped = Util.escapeHtml(text);
		// The é becomes the named entity &eacute;, not a numeric one.
		assertEquals("Tom &amp; Jerry &lt;b&gt;&quot;caf&eacute;&quot;&lt;/b&gt; 5 &gt; 3", escaped);
		assertEquals(text, Util.unescapeHtml(escaped));
		// Decimal numeric entities are decoded (&#65; and &#39;), and an unknown name stays as
		// written.
		assertEquals("<a&b> \u00e9 A ' &unknown;", Util.unescapeHtml("&lt;a&amp;b&gt; &eacute; &#65; &#39; &unknown;"));
	}

	@Test
	public void phoneNumbersTravelThroughAParcelInTheStepUpIntent() {
		PhoneNumber mobile = new PhoneNumber("(555) 010-0123");
		// Only the first number gets a raw value, so the second checks that a null survives the
		// parcel.
		mobile.rawPhoneNumber = "5550100123";
		PhoneNumber office = new PhoneNumber("(555) 010-0456");
		ArrayList<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
		numbers.add(mobile);
		numbers.add(office);
		// as Login_Screen starts the step-up screen
		Intent i = new Intent();
		i.putExtra("phoneNumbers", numbers);

		// The trip through a Parcel makes PhoneNumber write and read itself, as when the Intent
		// leaves the process; without it the extras would stay the same objects.
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// Needed to recreate PhoneNumber objects when the extras are unpacked.
		received.setExtrasClassLoader(PhoneNumber.class.getClassLoader());

		// The list is written under the literal "phoneNumbers" and read back with
		// EXTRA_PHONE_NUMBERS, so the constant must equal that key.
		ArrayList<PhoneNumber> got = received.getExtras().getParcelableArrayList(StepUpRequestCode_Screen.EXTRA_PHONE_NUMBERS);
		assertEquals(2, got.size());
		assertEquals("(555) 010-0123", got.get(0).phoneNumber);
		assertEquals("5550100123", got.get(0).rawPhoneNumber);
		assertEquals("(555) 010-0456", got.get(1).phoneNumber);
		assertNull(got.get(1).rawPhoneNumber);
	}
}
