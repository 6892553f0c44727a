/*
 * Robolectric tests of AboutActivity, which shows an AlertDialog as soon as setup() has created
 * it; launch() keeps that latest dialog for each test. Each test taps one of the dialog's three
 * buttons through button(), or cancels the dialog. It then checks the intent the activity started
 * and whether the activity is finishing.
 */
package sharp.jp.android.widget_ageofthemoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sharp.jp.android.widget_ageofthemoon.TestDevice.pressPositive;
import static sharp.jp.android.widget_ageofthemoon.TestDevice.tap;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	private AboutActivity activity;
	private AlertDialog dialog;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Buttons in the dialog's view: the two in the top row, then the SNS button. */
	private Button button(int index) {
		// The dialog's custom view has the row with buttons 0 and 1 as child 0 and the SNS button
		// as child 1, so any index of 2 or more gives the SNS button.
		ViewGroup base = (ViewGroup) shadowOf(dialog).getView();
		ViewGroup row = (ViewGroup) base.getChildAt(0);
		return (Button) (index < 2 ? row.getChildAt(index) : base.getChildAt(1));
	}

	@Test
	public void showsTheStartDialog() {
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.start_message), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.goto_shshow), button(0).getText());
		assertEquals("使い方", button(1).getText());
		assertEquals(activity.getString(R.string.goto_sns), button(2).getText());
	}

	@Test
	public void makerButtonOpensTheMakersPageAndCloses() {
		tap(button(0));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(activity.getString(R.string.start_makerappri_url), opened.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void howToDialogOkCloses() {
		tap(button(1));
		AlertDialog howTo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(howTo).getMessage().toString().contains("『MOON CLOCK WIDGET』"));
		// The how-to dialog opens over the first one without finishing the activity; only its
		// positive button closes it.
		assertFalse(activity.isFinishing());
		pressPositive(howTo);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void snsButtonOpensTheShareScreen() {
		tap(button(2));
		assertEquals(SNSPostActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancellingTheDialogCloses() {
		dialog.cancel();
		// Dialog.cancel() posts its cancel message to the main looper, so the queue must be
		// drained before the activity can have reacted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
