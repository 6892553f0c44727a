/*
 * Robolectric tests of the DigitalClockWidget provider, run with ShadowComponentWidgetManager so
 * updates sent to the provider's component reach the widgets created here. broadcast() drains the
 * main looper after sending, so the receiver has run before each assertion. The second test
 * follows one widget from its update through its alarm, WidgetService and screen receiver to
 * deletion.
 */
package sharp.jp.android.widget_ageofthemoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowComponentWidgetManager.class)
public class DigitalClockWidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void broadcast(String action, int id) {
		// Both id extras are set, so one helper serves the update, deleted and disabled broadcasts
		// whichever extra the provider reads.
		broadcast(new Intent(action).setClass(app, DigitalClockWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id })
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	/** The resource id the widget's bg view was last set to. */
	private int shownImage(int id) {
		return TestDevice.imageOf(shadowOf(manager).getViewFor(id).findViewById(R.id.bg));
	}

	private long screenReceivers() {
		return shadowOf(app).getRegisteredReceivers().stream()
				.filter(registered -> registered.broadcastReceiver == DigitalClockWidget.mReceiver).count();
	}

	@Test
	public void updateShowsTodaysMoon() {
		int id = shadowOf(manager).createWidget(DigitalClockWidget.class, R.layout.main);
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);

		Calendar today = new GregorianCalendar();
		// The expected age is worked out here, apart from the widget. For month index 2 (offset
		// 0), day 15 and a year where (year - 11) % 19 is 5, (0 + 15 + 55) % 30 gives 10, so bg_10
		// must show; the result is always 0 to 29.
		int[] monthOffsets = { 0, 2, 0, 2, 2, 4, 5, 6, 7, 8, 9, 10 };
		int age = (monthOffsets[today.get(Calendar.MONTH)] + today.get(Calendar.DATE)
				+ (today.get(Calendar.YEAR) - 11) % 19 * 11) % 30;
		assertEquals(app.getResources().getIdentifier(String.format("bg_%02d", age), "drawable", app.getPackageName()),
				shownImage(id));
	}

	@Test
	public void keepsItselfCurrentWhileTheScreenIsOn() {
		// Each update then replaces the views instead of merging them, so the blank RemoteViews
		// below leaves the bg image at 0 until the service draws again.
		shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
		int id = shadowOf(manager).createWidget(DigitalClockWidget.class, R.layout.main);
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);

		ScheduledAlarm next = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, next.type);
		// Robolectric's clock stands still unless advanced, so now plus 5000 ms is exactly the
		// alarm time.
		assertEquals(SystemClock.elapsedRealtime() + 5000, next.triggerAtTime);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DigitalClockWidget.WidgetService.class.getName(), service.getComponent().getClassName());

		manager.updateAppWidget(id, new RemoteViews(app.getPackageName(), R.layout.main));
		assertEquals(0, shownImage(id));
		// Robolectric only records startService, so the service is built from the recorded intent
		// and started by hand.
		ServiceController<DigitalClockWidget.WidgetService> running =
				Robolectric.buildService(DigitalClockWidget.WidgetService.class, service).create().startCommand(0, 1);
		assertTrue(shownImage(id) != 0);
		// A second start must not add a second screen receiver or replace the alarm's
		// PendingIntent.
		running.startCommand(0, 2);
		assertEquals(1, screenReceivers());
		assertEquals(next.operation, alarms.getNextScheduledAlarm().operation);

		// With the screen off, the alarm's own broadcast must not reschedule; turning the screen
		// on brings back the same PendingIntent.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		broadcast(shadowOf(next.operation).getSavedIntent());
		assertNull(alarms.peekNextScheduledAlarm());
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(next.operation, alarms.peekNextScheduledAlarm().operation);

		// Android forgets the widget before it tells the provider.
		ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(manager), "widgetInfos").remove(id);
		broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
		broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, id);
		// Disabling cancels the alarm, but the receiver stays until the service is destroyed.
		assertNull(alarms.peekNextScheduledAlarm());
		running.destroy();
		assertEquals(0, screenReceivers());
	}
}
