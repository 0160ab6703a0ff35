/*
 * Robolectric tests that drive the account screens through AppRun as a user would: the register
 * form, the login screen, forgot password and the account screen. Each test gets a new AppRun in
 * setUp and stops it in tearDown. Private helpers reach a screen (toRegister, toLogin,
 * toAccountOf), type and tap, and toast waits for an expected message. The tests then check the
 * texts shown, the activity reached, the accounts the server holds and the userId in the app's
 * settings.
 */
package com.bratebex.absolutelistenbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ListenServer;

/** Jobs 4-7: register form, login screen, forgot password, account. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * Created in setUp; tearDown stops it, so the app exits and the server stops before the next
	 * test starts.
	 */
	private AppRun run;

	@Before
	public void setUp() throws Exception {
		run = AppRun.start();
	}

	@After
	public void tearDown() {
		// Null when AppRun.start threw, since JUnit still runs @After methods.
		if (run != null)
			run.stop();
	}

	/**
	 * Reads from whichever activity is in front now, so call it only after waiting for the
	 * expected screen.
	 */
	private String text(int id) {
		return ((TextView) run.device.current().findViewById(id)).getText().toString();
	}

	/**
	 * Values from the config's text section; screen labels are compared to these rather than to
	 * fixed strings.
	 */
	private String config(String key) {
		return AppRun.app().config.getValue("text", key);
	}

	/** Taps and expects this toast (a string resource id or the text) as the latest one. */
	private void toast(int button, Object expected) {
		// Cleared first so an earlier toast cannot satisfy the wait; getTextOfLatestToast looks
		// only at the newest toast.
		ShadowToast.reset();
		run.click(button);
		// An Integer is resolved as a string resource of the current activity, e.g.
		// R.string.join_now_name_error_text becomes its text; anything else is cast to String.
		String want = expected instanceof Integer ? run.device.current().getString((Integer) expected) : (String) expected;
		// Up to 10 s because some messages come only after a server reply; the expected text is
		// the failure message.
		assertTrue(want, run.device.runUntil(() -> want.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	private RegisterActivity toRegister() {
		run.launch();
		run.click(R.id.btnJoinNow);
		// AppRun.click fails if btnJoinNow is not on the screen launch ended on.
		return run.waitFor(RegisterActivity.class, 5000);
	}

	/**
	 * month is zero-based as in DatePicker, so (1990, 2, 4) is shown as 4-3-1990 in
	 * joinNowCreatesAccountAndGoesOnToPlayer.
	 */
	private void pickBirthday(int year, int month, int day) {
		run.click(R.id.btnBirthday);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Runs the device 100 ms, as AppRun.click does, so the picked date reaches the form before
		// the next step.
		run.device.run(100);
	}

	private void back() {
		// Only an ACTION_DOWN of Back is sent, straight to the activity's onKeyDown.
		run.device.current().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.device.run(100);
	}

	/** As a listener meets it: the player's members-only station asks to sign in, OK opens the login screen. */
	private LoginActivity toLogin() {
		((ViewGroup) run.toPlayer().findViewById(R.id.lytStationsRow2).findViewWithTag("abx")).getChildAt(1).performClick();
		// After the tap on child 1 of the station tagged abx in the second row, the newest alert
		// dialog must be the sign-in prompt with exactly this message.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sign in to listen to Bratebex Xtreme: it is free.", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.device.run(100);
		// OK leads to LoginActivity, where the login tests start.
		return run.waitFor(LoginActivity.class, 5000);
	}

	private PlayerActivity toAccountOf(int id) {
		// Stored before launch so the app starts signed in and shows btnAccount; the player
		// returned is the activity the account screen goes back to.
		AppRun.storeUser(id);
		PlayerActivity player = (PlayerActivity) run.launch();
		run.click(R.id.btnAccount);
		run.waitFor(AccountActivity.class, 5000);
		return player;
	}

	@Test
	public void joinNowCreatesAccountAndGoesOnToPlayer() throws Exception {
		toRegister();
		assertEquals(config("createAccountInfo"), text(R.id.txtInfo));
		assertEquals(config("createAccountDisclaimer"), text(R.id.txtLegal));
		run.type(R.id.edtName, "Ann Lee");
		run.type(R.id.edtEmailAddress, "ann@example.com");
		run.click(R.id.radFemale);
		pickBirthday(1990, 2, 4);
		assertEquals("4-3-1990", text(R.id.btnBirthday));
		run.type(R.id.edtPassword, "pw 1");
		run.type(R.id.edtConfirmPassword, "pw 1");
		run.click(R.id.chkOccasionalInformation);
		run.click(R.id.btnRegister);
		run.waitFor(PlayerActivity.class, 10000);
		// Fields joined by | are compared at once; the last is the password's MD5 as 32 lower-case
		// hex digits, zero-padded by %032x. occasional is true after its box was tapped,
		// newsletter false with its box untouched.
		ListenServer.Account a = run.server.account("ann@example.com");
		assertEquals("Ann Lee|Female|4-3-1990|0,0|false|true|"
				+ String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("pw 1".getBytes("UTF-8")))),
				a.name + "|" + a.gender + "|" + a.birthday + "|" + a.location + "|" + a.newsletter + "|" + a.occasional + "|" + a.md5);
		// The new account's id is saved as userId, so the app counts as signed in.
		assertEquals(a.id, AppRun.app().settings.getInt("userId"));
	}

	@Test
	public void registerValidationInCodeOrderThenTakenEmail() throws Exception {
		// An account with this email exists first, so the last tap reaches the server's duplicate
		// reply.
		run.register("taken@example.com", "pw");
		toRegister();
		// Each step fills only the field whose error just showed, so the toasts prove the form's
		// check order: name, email, birthday, password, confirmation, then the server.
		toast(R.id.btnRegister, R.string.join_now_name_error_text);
		run.type(R.id.edtName, "Bo");
		toast(R.id.btnRegister, R.string.join_now_email_error_text);
		run.type(R.id.edtEmailAddress, "taken@example.com");
		toast(R.id.btnRegister, R.string.join_now_birthday_error_text);
		// 31 December 2001, as month 11 is zero-based.
		pickBirthday(2001, 11, 31);
		run.type(R.id.edtPassword, "pw");
		toast(R.id.btnRegister, R.string.join_now_password_error1_text);
		run.type(R.id.edtConfirmPassword, "px");
		// px differs from pw, so the confirmation check fails.
		toast(R.id.btnRegister, R.string.join_now_password_error2_text);
		run.type(R.id.edtConfirmPassword, "pw");
		toast(R.id.btnRegister, "This email address is already registered");
		assertTrue(run.device.current() instanceof RegisterActivity);
		// Only the account from the first step exists; the refused registration added none.
		assertEquals(1, run.server.accounts().size());
	}

	/** A register request that fails (the server gone) is no registration: the form stays, no user is saved. */
	@Test
	public void registerWithServerGoneKeepsForm() throws Exception {
		RegisterActivity form = toRegister();
		run.type(R.id.edtName, "Cy");
		run.type(R.id.edtEmailAddress, "cy@example.com");
		pickBirthday(1990, 0, 1);
		run.type(R.id.edtPassword, "pw");
		run.type(R.id.edtConfirmPassword, "pw");
		// Stopped after the form is filled so that the register request itself fails.
		run.server.stop();
		run.click(R.id.btnRegister);
		// Waits until the form finishes or its progress view stops showing, so the asserts after
		// it see the end of the request.
		assertTrue(run.device.runUntil(() -> form.isFinishing() || form.findViewById(android.R.id.progress).getVisibility() != View.VISIBLE, 10000));
		assertFalse(form.isFinishing());
		assertTrue(run.toastShown(form.getString(R.string.fatal_network_error_text), 1000));
		// The settings hold no userId key at all, so nothing was saved as signed in.
		assertFalse(AppRun.app().settings.contains("userId"));
	}

	@Test
	public void termsAndPrivacyPagesBackToForm() {
		toRegister();
		run.click(R.id.btnTerms);
		TermsActivity terms = run.waitFor(TermsActivity.class, 5000);
		// Each page loads the URL under urls in the config; Back from either returns to the same
		// form.
		assertEquals(AppRun.app().config.getValue("urls", "termsUrl"), shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
		back();
		run.waitFor(RegisterActivity.class, 5000);
		run.click(R.id.btnPrivacy);
		PrivacyActivity privacy = run.waitFor(PrivacyActivity.class, 5000);
		assertEquals(AppRun.app().config.getValue("urls", "privacyUrl"), shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
		back();
		run.waitFor(RegisterActivity.class, 5000);
	}

	@Test
	public void loginScreenSignsInAndCloses() throws Exception {
		// register answers the server's userID, which a successful sign-in must store.
		int id = run.register("lee@example.com", "pass");
		toLogin();
		// Email is checked before password, and a wrong password is refused by the server with its
		// own message.
		toast(R.id.btnSignIn, R.string.join_now_email_error_text);
		run.type(R.id.edtEmailAddress, "lee@example.com");
		toast(R.id.btnSignIn, R.string.join_now_password_error1_text);
		run.type(R.id.edtPassword, "nope");
		toast(R.id.btnSignIn, "Wrong email or password");
		run.type(R.id.edtPassword, "pass");
		run.click(R.id.btnSignIn);
		PlayerActivity player = run.waitFor(PlayerActivity.class, 10000);
		assertEquals(id, AppRun.app().settings.getInt("userId"));
		// A signed-in player shows the account button; logoutEndsSessionAndClosesAccount checks it
		// is GONE after logout.
		assertEquals(View.VISIBLE, player.findViewById(R.id.btnAccount).getVisibility());
	}

	@Test
	public void loginLinksOpenJoinAndForgot() {
		toLogin();
		run.click(R.id.btnJoinNow);
		run.waitFor(RegisterActivity.class, 5000);
		// Back from the register form opened from login returns to login, not to the player.
		back();
		run.waitFor(LoginActivity.class, 5000);
		run.click(R.id.btnForgotPassword);
		run.waitFor(ForgotPasswordActivity.class, 5000);
	}

	@Test
	public void forgotPasswordResetsKnownEmailOnly() throws Exception {
		// The plus sign checks the email reaches the server unchanged, as resets() lists it
		// exactly.
		run.register("max+1@example.com", "pw");
		toLogin();
		run.click(R.id.btnForgotPassword);
		run.waitFor(ForgotPasswordActivity.class, 5000);
		toast(R.id.btnReset, R.string.join_now_email_error_text);
		run.type(R.id.edtEmailAddress, "nobody@example.com");
		// An unknown email keeps this screen open; a known one toasts and returns to
		// LoginActivity.
		toast(R.id.btnReset, "No account uses nobody@example.com");
		assertTrue(run.device.current() instanceof ForgotPasswordActivity);
		run.type(R.id.edtEmailAddress, "max+1@example.com");
		toast(R.id.btnReset, "Password reset. Check your email for a new password.");
		run.waitFor(LoginActivity.class, 5000);
		assertEquals("[max+1@example.com]", run.server.resets().toString());
	}

	@Test
	public void accountSavesFlagsWithRightPasswordOnly() throws Exception {
		int id = run.register("acc@example.com", "pw");
		PlayerActivity player = toAccountOf(id);
		assertEquals(config("editAccountInfo"), text(R.id.txtInfo));
		CheckBox news = run.device.current().findViewById(R.id.chkWeeklyNewsletter), info = run.device.current().findViewById(R.id.chkOccasionalInformation);
		// AppRun.register sends y for newsletter and n for occasional, so the boxes start checked
		// and unchecked.
		assertTrue(news.isChecked());
		assertFalse(info.isChecked());
		// Saving with an empty password is refused on the screen.
		toast(R.id.btnSave, R.string.account_password_error1_text);
		run.click(R.id.chkWeeklyNewsletter);
		run.click(R.id.chkOccasionalInformation);
		run.type(R.id.edtPassword, "wrong");
		toast(R.id.btnSave, "Wrong password");
		// A wrong password leaves the server's flags as they were.
		assertTrue(run.server.account("acc@example.com").newsletter);
		run.type(R.id.edtPassword, "pw");
		run.click(R.id.btnSave);
		// Saving closes the account screen back to the same player instance toAccountOf returned.
		assertEquals(player, run.waitFor(PlayerActivity.class, 10000));
		ListenServer.Account a = run.server.account("acc@example.com");
		assertFalse(a.newsletter);
		assertTrue(a.occasional);
	}

	@Test
	public void logoutEndsSessionAndClosesAccount() throws Exception {
		int id = run.register("out@example.com", "pw");
		toAccountOf(id);
		// Launching with the stored user leaves a session open on the server, which logout must
		// end.
		assertTrue(run.server.signedIn(id));
		run.click(R.id.btnLogout);
		PlayerActivity player = run.waitFor(PlayerActivity.class, 10000);
		assertFalse(run.server.signedIn(id));
		// Logout writes -1 as userId rather than removing the key.
		assertEquals(-1, AppRun.app().settings.getInt("userId"));
		assertEquals(View.GONE, player.findViewById(R.id.btnAccount).getVisibility());
	}
}
