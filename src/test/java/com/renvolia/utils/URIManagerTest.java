/*
 * Checks under Robolectric, so that real Intents are built, how URIManager.actionURI maps a URI
 * with an optional subject and body to an Intent: mailto and sms give SENDTO, tel gives DIAL, an
 * http link gives VIEW, and a null or blank URI gives null.
 */
package com.renvolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URIManagerTest {

	@Test
	public void mailtoComposesWithSubjectAndPlainTextBody() {
		Intent mail = URIManager.actionURI("mailto:studio@radio.example", "Hello", "<b>Hi</b><br>there");
		assertEquals(Intent.ACTION_SENDTO + " mailto:studio@radio.example", mail.getAction() + " " + mail.getDataString());
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML body arrives as plain text, with the bold tags dropped and the line break
		// turned into a newline.
		assertEquals("Hi\nthere", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void telDialsAndSmsStartsAText() {
		Intent call = URIManager.actionURI("tel:02079461000", null, null);
		assertEquals(Intent.ACTION_DIAL + " tel:02079461000", call.getAction() + " " + call.getDataString());
		Intent sms = URIManager.actionURI("sms:81090", null, null);
		assertEquals(Intent.ACTION_SENDTO + " sms:81090", sms.getAction() + " " + sms.getDataString());
		// With null subject and body, no extras are attached at all.
		assertNull(sms.getExtras());
	}

	@Test
	public void linksAreViewedWithSpacesKept() {
		Intent link = URIManager.actionURI("http://ads.example/adswizz-click/a b", null, null);
		// The space stays as typed in the data string and is not percent-encoded.
		assertEquals(Intent.ACTION_VIEW + " http://ads.example/adswizz-click/a b", link.getAction() + " " + link.getDataString());
	}

	@Test
	public void noUriNoIntent() {
		assertNull(URIManager.actionURI(null, null, null));
		// A URI of only whitespace counts as none, even when a subject and body are given.
		assertNull(URIManager.actionURI(" ", "s", "b"));
	}
}
