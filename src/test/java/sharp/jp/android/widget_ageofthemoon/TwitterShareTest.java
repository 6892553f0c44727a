/*
 * End-to-end tests of tweeting from SNSPostActivity and of the OAuthActivity sign-in, against a
 * local TwitterReplacement on 127.0.0.1. The static block points twitter4j at that server before
 * any test runs, and each test starts a replacement on the same port with the app's consumer key.
 * The access token lives in the share screen's SharedPreferences, and with one a confirmed tweet
 * is posted at once. Without one, the screen hands over to OAuthActivity, which opens the browser,
 * stores a token on the callback and reopens the share screen to post the saved comment.
 */
package sharp.jp.android.widget_ageofthemoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sharp.jp.android.widget_ageofthemoon.TestDevice.imageOf;
import static sharp.jp.android.widget_ageofthemoon.TestDevice.pressPositive;
import static sharp.jp.android.widget_ageofthemoon.TestDevice.tap;
import static sharp.jp.android.widget_ageofthemoon.TestDevice.touch;
import static sharp.jp.android.widget_ageofthemoon.TestDevice.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.TwitterReplacement;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareTest {
	/** twitter4j keeps the first configuration it reads, so the replacement keeps one port. */
	private static final int PORT = freePort();

	static {
		// Runs at class load, so the properties are set before twitter4j reads its configuration
		// in any test.
		String base = "http://127.0.0.1:" + PORT + "/";
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(SNSPostActivity.PREF_NAME, Context.MODE_PRIVATE);
	private TwitterReplacement twitter;
	private SNSPostActivity activity;

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void setUp() throws IOException {
		// The replacement accepts only this consumer key; one test passes another to make the
		// request token fail.
		twitter = new TwitterReplacement(PORT, app.getString(R.string.consumer_key));
		TestDevice.installSignature();
	}

	@After
	public void tearDown() {
		twitter.stop();
		TestDevice.logOutOfFacebook();
	}

	/** A token the replacement knows, stored as OAuthActivity stores it after signing in. */
	private void storeAccessToken() {
		String[] token = twitter.issueAccessToken();
		// commit() writes synchronously, so the activity opened next reads the token.
		prefs.edit().putString(SNSPostActivity.TOKEN, token[0]).putString(SNSPostActivity.TOKEN_SECRET, token[1]).commit();
	}

	private SNSPostActivity open(Intent intent) {
		return activity = Robolectric.buildActivity(SNSPostActivity.class, intent).setup().get();
	}

	private EditText field() {
		return activity.findViewById(R.id.editext01);
	}

	private ImageView twitButton() {
		return activity.findViewById(R.id.twitButton);
	}

	private String suffix() {
		return " 「 " + app.getString(R.string.app_name) + "」" + app.getString(R.string.sh_sns_ad) + " "
				+ app.getString(R.string.sh_link) + " " + app.getString(R.string.tw_hash);
	}

	/** Types the comment, releases the Tweet button and answers Yes. */
	private void tweet(String comment) {
		field().setText(comment);
		tap(twitButton());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(comment + suffix() + "\n\nとTweetしますか？", shadowOf(confirm).getMessage());
		// The comment is already saved under "comment" when the dialog shows, so it survives the
		// trip through OAuthActivity.
		assertEquals(comment, prefs.getString("comment", null));
		pressPositive(confirm);
	}

	private static String repeat(int count) {
		return String.join("", Collections.nCopies(count, "月"));
	}

	@Test
	public void composingCountsDownAndStopsAtTheLimit() {
		open(null);
		TextView count = activity.findViewById(R.id.twitcount);
		// The counter allows 140 characters including the fixed suffix; were the suffix 70 long,
		// 70 characters would fit and 71 would be over.
		int room = 140 - suffix().length();
		assertTrue(room >= 60);

		// One over the limit gives the over-limit text and the disabled twno image, and a tap then
		// changes nothing and opens no dialog.
		field().setText(repeat(room + 1));
		assertEquals(app.getString(R.string.tweetovertext), count.getText().toString());
		assertEquals(R.drawable.twno, imageOf(twitButton()));
		tap(twitButton());
		assertEquals(R.drawable.twno, imageOf(twitButton()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Exactly at the limit the counter is blank and the button turns twon while pressed.
		field().setText(repeat(room));
		assertEquals("", count.getText().toString());
		assertEquals(R.drawable.twoff, imageOf(twitButton()));
		touch(twitButton(), MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.twon, imageOf(twitButton()));
	}

	@Test
	public void enterAndTouchingTheScreenHideTheKeyboard() {
		open(null);
		InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		field().setText("月");
		keyboard.showSoftInput(field(), 0);
		// Enter is consumed: the keyboard hides and the text gains no newline.
		assertTrue(field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertEquals("月", field().getText().toString());

		keyboard.showSoftInput(field(), 0);
		// Touching the base layout outside the field also hides the keyboard.
		touch(activity.findViewById(R.id.LinearLayoutbase), MotionEvent.ACTION_DOWN);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void tweetsWithTheStoredTokenAndRefusesADuplicate() throws InterruptedException {
		storeAccessToken();
		open(null);

		tweet("今夜は満月");
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.tw_done), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("今夜は満月" + suffix()), twitter.statuses());
		assertEquals("", field().getText().toString());
		// After a post the saved comment is reset to the empty string, not removed.
		assertEquals("", prefs.getString("comment", null));

		// The replacement refuses the same text again: two failure toasts follow the first,
		// tw_failure then tw_failure_dup, and only one status exists.
		tweet("今夜は満月");
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.tw_failure)));
		assertEquals(app.getString(R.string.tw_failure_dup), ShadowToast.getTextOfLatestToast());
		assertEquals(1, twitter.statuses().size());
	}

	@Test
	public void withoutANetworkShowsTheErrorAndPostsNothing() {
		storeAccessToken();
		TestDevice.disconnect();
		open(null);
		field().setText("雲で見えない");
		tap(twitButton());
		assertEquals(app.getString(R.string.net_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Draining the looper again shows that no post is queued to run later.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(twitter.statuses().isEmpty());
	}

	/** Starts OAuthActivity as the share screen does, and waits for it to open the browser. */
	private ActivityController<OAuthActivity> signIn() throws InterruptedException {
		open(null);
		tweet("三日月がきれい");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(OAuthActivity.class.getName(), started.getComponent().getClassName());
		// The share screen finishes as it hands over to OAuthActivity.
		assertTrue(activity.isFinishing());
		ActivityController<OAuthActivity> oauth = Robolectric.buildActivity(OAuthActivity.class, started).setup();
		// OAuthActivity gets the request token in the background, so the test polls until it
		// starts the browser.
		waitFor(() -> shadowOf(oauth.get()).peekNextStartedActivity() != null);
		return oauth;
	}

	@Test
	public void signsInThroughTheBrowserAndPostsTheSavedComment() throws Exception {
		ActivityController<OAuthActivity> oauth = signIn();
		Intent browser = shadowOf(oauth.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// The user approves in the browser, which follows the redirect to the app's callback.
		HttpURLConnection approve = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// The redirect is not followed, so its Location header, the app's callback URI, can be
		// read.
		approve.setInstanceFollowRedirects(false);
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(approve.getHeaderField("Location")));
		// The callback URI must match an intent filter of OAuthActivity in the manifest.
		assertEquals(OAuthActivity.class.getName(),
				app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		// newIntent hands the callback to the running instance, which exchanges it for an access
		// token and finishes.
		oauth.newIntent(callback);
		waitFor(() -> oauth.get().isFinishing());
		assertTrue(prefs.getString(SNSPostActivity.TOKEN, null) != null);

		open(shadowOf(oauth.get()).getNextStartedActivity());
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(Arrays.asList("三日月がきれい" + suffix()), twitter.statuses());
		// The default true makes a missing "tweeted" key fail the check.
		assertFalse(prefs.getBoolean("tweeted", true));
	}

	@Test
	public void refusedRequestTokenReturnsWithTheErrorAndTheComment() throws Exception {
		twitter.stop();
		// On the same port with another consumer key, the request token is refused.
		twitter = new TwitterReplacement(PORT, "ANOTHER_APPS_KEY");
		open(null);
		tweet("半月");
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		// OAuthActivity finishes by itself after the refusal, leaving a started intent that the
		// test opens as the share screen.
		waitFor(oauth::isFinishing);

		open(shadowOf(oauth).getNextStartedActivity());
		assertEquals(app.getString(R.string.getoauth_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("半月", field().getText().toString());
		assertNull(prefs.getString(SNSPostActivity.TOKEN, null));
	}

	/** Sends the callback to OAuthActivity and returns what it started before it closed. */
	private Intent callBack(String uri) throws InterruptedException {
		ActivityController<OAuthActivity> oauth = signIn();
		// The browser intent is taken off the queue, so the next one read is what OAuthActivity
		// starts after the callback.
		shadowOf(oauth.get()).getNextStartedActivity();
		oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		waitFor(() -> oauth.get().isFinishing());
		assertNull(prefs.getString(SNSPostActivity.TOKEN, null));
		return shadowOf(oauth.get()).getNextStartedActivity();
	}

	@Test
	public void foreignCallbackOnlyClosesAndAnUnverifiedOneReturnsWithTheError() throws InterruptedException {
		// A callback to any other address closes OAuthActivity without starting anything, storing
		// a token or flagging an error.
		assertNull(callBack("https://example.com/?oauth_verifier=1"));
		assertFalse(prefs.getBoolean("getOAutherror", false));

		// The app's own callback URL with no verifier returns to the share screen with
		// getOAutherror set.
		Intent back = callBack(app.getString(R.string.tw_callback_url));
		assertEquals(SNSPostActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(prefs.getBoolean("getOAutherror", false));
	}
}
