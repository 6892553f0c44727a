/*
 * Static helpers for acting as the device and its user; each input helper drains the main looper
 * afterwards, so listeners and posted work have run before a test asserts. The setup helpers
 * change Robolectric's package info and connectivity, and logOutOfFacebook clears the SDK's static
 * session between tests.
 */
package sharp.jp.android.widget_ageofthemoon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.facebook.Session;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests do as the device and its user would. */
final class TestDevice {
	private TestDevice() {
	}

	/** An installed app always has a signing certificate; Robolectric leaves it null. */
	static void installSignature() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("30820122") };
	}

	/** No active network and no telephony data. */
	static void disconnect() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** The Facebook SDK keeps its active session, and the token it caches, from one test to the next. */
	static void logOutOfFacebook() {
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		// Runs even when no session was active, so the next test always starts with none.
		Session.setActiveSession(null);
	}

	static void touch(View view, int action) {
		// Both event times are now and the point is (0, 0), inside the view; tap sends down then
		// up, which a click needs.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
	}

	/** Presses the dialog's positive button (Yes, OK). */
	static void pressPositive(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawable resource an ImageView shows, 0 for none. */
	static int imageOf(ImageView view) {
		// getCreatedFromResId is Robolectric's record of the resource the drawable was loaded
		// from.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Runs the main looper until the condition holds, while the app's tasks work in the background. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up with a failed assertion after 15 seconds; each round runs what background
		// threads posted to the looper, then sleeps 10 ms to let them work.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
