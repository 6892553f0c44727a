/*
 * End-to-end tests of sharing to Facebook from SNSPostActivity: the SDK's Graph calls go to a
 * local GraphReplacement over HTTPS, and LoginStandIn answers its logins. Every test gets a new
 * replacement, built from the key file named by the graph.keystore system property, plus a signing
 * certificate. Afterwards the SDK's session is closed so no token carries over. share() drives the
 * screen through the confirmed dialog, acceptLogin() answers each login the SDK then starts, and
 * waitFor() lets the background post run until its toast appears.
 */
package sharp.jp.android.widget_ageofthemoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sharp.jp.android.widget_ageofthemoon.TestDevice.pressPositive;
import static sharp.jp.android.widget_ageofthemoon.TestDevice.tap;
import static sharp.jp.android.widget_ageofthemoon.TestDevice.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.LoginStandIn;
import com.facebook.Session;
import com.facebook.Settings;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.GraphReplacement;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FacebookShareTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private GraphReplacement graph;
	private ActivityController<SNSPostActivity> controller;

	@Before
	public void setUp() throws Exception {
		// The server takes a free port, so each test needs the new domain; tokens granted in
		// earlier tests are unknown to it.
		graph = new GraphReplacement(System.getProperty("graph.keystore"));
		Settings.setFacebookDomain(graph.domain());
		TestDevice.installSignature();
	}

	@After
	public void tearDown() {
		graph.stop();
		TestDevice.logOutOfFacebook();
	}

	private EditText field() {
		return controller.get().findViewById(R.id.editext01);
	}

	/** Opens the share screen, types the comment, releases the Facebook button and answers Yes. */
	private void share(String comment) {
		controller = Robolectric.buildActivity(SNSPostActivity.class).setup();
		field().setText(comment);
		tap(controller.get().findViewById(R.id.shareButton));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(comment + "\n\n「 " + app.getString(R.string.app_name) + "」\n" + app.getString(R.string.sh_sns_ad)
				+ "\n\n" + app.getString(R.string.sh_link) + "\n\nとFacebookでシェアしますか？", shadowOf(confirm).getMessage());
		pressPositive(confirm);
	}

	/** The user accepts the login the SDK started; the result reaches the screen that is open now. */
	private void acceptLogin() {
		IntentForResult login = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		shadowOf(controller.get()).receiveResult(login.intent, Activity.RESULT_OK, LoginStandIn.answer(login.intent, graph));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Session.getActiveSession().isOpened());
	}

	@Test
	public void logsInAsksToPublishAndPosts() throws InterruptedException {
		share("月がきれいですね");
		// The first login opens the session; the second answers the request to publish, and
		// grant() carries the first token's permissions into the new token.
		acceptLogin();
		acceptLogin();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.fb_done), ShadowToast.getTextOfLatestToast());
		assertEquals(1, graph.posts().size());
		assertEquals("月がきれいですね", graph.posts().get(0).get("message"));
		assertEquals(app.getString(R.string.sh_link), graph.posts().get(0).get("link"));
		assertEquals("", field().getText().toString());
	}

	@Test
	public void postsAfterTheScreenIsRecreatedDuringThePermissionRequest() throws InterruptedException {
		share("十五夜");
		acceptLogin();
		// recreate() replaces the activity between the two logins; controller.get() then gives the
		// new instance, which must still receive the second result and post.
		controller.recreate();
		acceptLogin();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.fb_done), ShadowToast.getTextOfLatestToast());
		assertEquals("十五夜", graph.posts().get(0).get("message"));
	}

	@Test
	public void refusedPostShowsTheFailureAndKeepsTheText() throws InterruptedException {
		// The replacement never granted this token, and it already carries publish_actions, so no
		// login starts and Graph answers with OAuthException 190.
		AccessToken unknown = AccessToken.createFromExistingAccessToken("revoked", null, null, AccessTokenSource.WEB_VIEW,
				Arrays.asList("public_profile", "publish_actions"));
		Session.openActiveSessionWithAccessToken(app, unknown, null);
		share("新月");
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		// Only the start is compared, so the toast may add detail after fb_failure; the failed
		// text stays in the field.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.fb_failure)));
		assertEquals("新月", field().getText().toString());
		assertTrue(graph.posts().isEmpty());
	}

	@Test
	public void withoutANetworkShowsTheErrorAndSendsNothing() {
		TestDevice.disconnect();
		controller = Robolectric.buildActivity(SNSPostActivity.class).setup();
		field().setText("雨");
		tap(controller.get().findViewById(R.id.shareButton));
		assertEquals(app.getString(R.string.net_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Offline, no login is started and nothing reaches the server.
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
		assertTrue(graph.posts().isEmpty());
	}
}
