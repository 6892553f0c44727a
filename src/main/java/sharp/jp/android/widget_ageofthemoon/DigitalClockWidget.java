/*
 * Shows a home-screen widget whose background image is chosen by an approximate lunar age, and
 * redraws it through a chain of five-second elapsed-realtime alarms. Every broadcast the provider
 * receives, including its own alarm, redraws the image, sets the next alarm and starts
 * WidgetService. The service redraws again and registers a receiver for screen on and off events.
 * The static flags screenOn and widDispOn are shared by the provider, the receiver and the
 * service. An alarm is set only while both flags are true: SCREEN_ON restarts the chain, and
 * SCREEN_OFF lets it stop. onDisabled cancels the pending alarm.
 */
package sharp.jp.android.widget_ageofthemoon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** ウィジェットの表示更新処理 */
public class DigitalClockWidget extends AppWidgetProvider {
	/** 追加ボタンインテントID */
	private static String ACTION_WIDGET_TOUCH = "sharp.jp.android.widget_ageofthemoon.intent.ACTION_WIDGET_TOUCH";
	/** 画面密度スケール */
	private static float dpscale;
	/** 画面幅 */
	private static float width;
	/** 画面高さ */
	private static float height;
	/** 縦横表示Key */
	private static int ori;
	/**
	 * 背景画像, indexed by lunar age, 0 to 29, so the array must keep exactly 30 entries.
	 */
	private static final int[] bgs = new int[] { R.drawable.bg_00, R.drawable.bg_01, R.drawable.bg_02, R.drawable.bg_03,
			R.drawable.bg_04, R.drawable.bg_05, R.drawable.bg_06, R.drawable.bg_07, R.drawable.bg_08, R.drawable.bg_09,
			R.drawable.bg_10, R.drawable.bg_11, R.drawable.bg_12, R.drawable.bg_13, R.drawable.bg_14, R.drawable.bg_15,
			R.drawable.bg_16, R.drawable.bg_17, R.drawable.bg_18, R.drawable.bg_19, R.drawable.bg_20, R.drawable.bg_21,
			R.drawable.bg_22, R.drawable.bg_23, R.drawable.bg_24, R.drawable.bg_25, R.drawable.bg_26, R.drawable.bg_27,
			R.drawable.bg_28, R.drawable.bg_29 };
	private static int nowcount = 0;
	private static int prefcount;
	/** スクリーンON/OFF */
	private static boolean screenOn = true;
	/** ウィジェット表示ON/OFF */
	private static boolean widDispOn = false;
    
	/** 月ごとの月齢補正値 */
	private static final int[] LunarAgeArray = new int[] {
             0, 2, 0, 2, 2, 4, 5, 6, 7, 8, 9, 10
    };

	private DecimalFormat df;

    /**
     * Static so that the service registers and unregisters this same instance. USER_PRESENT is
     * filtered but ignored. SCREEN_ON calls setNextTime at once because no alarm is set while the
     * screen is off.
     */
    static BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                setNextTime(context);
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Only the flag is cleared: the alarm already pending still fires once, then
                // setNextTime sets no further alarm.
                screenOn = false;
            }
        }
    };

    /** インスタンス生成時 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

        widDispOn = true;

	}

	/**
	 * インストール後
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        widDispOn = true;
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

        // Android drops the deleted widgets before this call, so the flag stays on while others remain.
        widDispOn = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, DigitalClockWidget.class)).length > 0;
	}
	
	/** ウィジット削除時 */
	@Override
	public void onDisabled(Context context) {
		Intent intent = new Intent(context, DigitalClockWidget.class);
		// Built the same way as in setNextTime (same explicit intent, request code 0), so cancel
		// matches and removes the scheduled alarm.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		AlarmManager almgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		almgr.cancel(contentIntent);

		super.onDisabled(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		//・画面密度に応じたscaleの取得
		dpscale = context.getResources().getDisplayMetrics().density;
		//scaleの上限は2
		if (dpscale > 2) {
			dpscale = 2;
		}
		//画面サイズの取得
		width = context.getResources().getDisplayMetrics().widthPixels;
		height = context.getResources().getDisplayMetrics().heightPixels;
		//縦横取得
		ori = context.getResources().getConfiguration().orientation;

		//更新

		updateTime(context);
		setNextTime(context);

        Intent in = new Intent(context,WidgetService.class);
        context.startService(in);
	}

	/** 実際の更新処理 */
	static void updateTime(Context c) {
		ComponentName Component = new ComponentName(c, DigitalClockWidget.class);
		// AppWidgetManagerの取得
		AppWidgetManager manager = AppWidgetManager.getInstance(c);
		// main.xmlをリモートビューに設定
		RemoteViews remoteViews = new RemoteViews(c.getPackageName(), R.layout.main);

		// 月齢の算出
        GregorianCalendar mCalendar =  new GregorianCalendar();
	      // Position in a 19-year cycle, each step adding 11 days; a per-month correction and the
	      // day of the month are then added, modulo 30. Example, 15 March 2024: (2024-11)%19 = 18,
	      // offset 198; MONTH is 0-based, so March reads LunarAgeArray[2] = 0; (0+15+198)%30 = 3,
	      // which selects bg_03.
	      int year19 = (mCalendar.get(Calendar.YEAR)-11) % 19;
	      int offset19 = year19 * 11;
	      int LunarAge = (LunarAgeArray[mCalendar.get(Calendar.MONTH)] + mCalendar.get(Calendar.DATE) + offset19) % 30;        
		// For years from 11 on all terms are non-negative, so the index falls in 0..29, the range
		// of bgs.
		remoteViews.setImageViewResource(R.id.bg, bgs[LunarAge]);

		// アップデート
		manager.updateAppWidget(Component, remoteViews);

	}

	/** 次回の更新処理 */
	static void setNextTime(Context c) {
		Intent intent = new Intent(c, DigitalClockWidget.class);
		PendingIntent contentIntent = PendingIntent.getBroadcast(c, 0, intent, 0);

		// ELAPSED_REALTIME is not a wakeup type, so an alarm due while the device sleeps is
		// delivered when it next wakes.
		long millis = SystemClock.elapsedRealtime();

        long differenceFromNext = 5000;

        // 画面ON かつ ウィジェット表示中のみ次回更新を設定
        if (screenOn && widDispOn) {
    		AlarmManager almgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    		// set replaces any alarm already scheduled with an equal PendingIntent, so repeated
    		// calls leave a single pending alarm five seconds ahead.
    		almgr.set(AlarmManager.ELAPSED_REALTIME, millis + differenceFromNext, contentIntent);
        }

	}
	
	/**
	 * Every onStart refreshes the widget and schedules the next alarm; mReceiver is registered on
	 * the first onStart only and unregistered in onDestroy.
	 */
	public static class WidgetService extends Service {
		/** 追加ボタンインテントID */
		private static String ACTION_WIDGET_TOUCH = "sharp.jp.android.widget_ageofthemoon.intent.ACTION_WIDGET_TOUCH";
		/** mReceiver登録済み */
		private boolean receiverRegistered = false;

		@Override
		public void onStart(Intent in, int startId) {
			// Pushes the layout with no background set, and updateTime then sets the image.
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.main);
			ComponentName cn = new ComponentName(getPackageName(), DigitalClockWidget.class.getName());
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(cn, remoteViews);
			
			updateTime(getApplicationContext());
			setNextTime(getApplicationContext());
			
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(Intent.ACTION_USER_PRESENT);
	        filter.addAction(Intent.ACTION_SCREEN_ON);
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        // Every startService call reaches onStart again; the flag keeps this instance to one
	        // registration.
	        if (!receiverRegistered) {
	        	registerReceiver(mReceiver, filter);
	        	receiverRegistered = true;
	        }
		}
		
		@Override
		public IBinder onBind(Intent in) {
			// Used only as a started service, so binding is refused.
			return null;
		}
		
		/**
		 * サービス解除時
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			if (receiverRegistered) {
				unregisterReceiver(mReceiver);
			}
			// Starting itself from onDestroy brings the service back, and its next onStart
			// registers mReceiver again.
			Intent intent = new Intent(this, WidgetService.class);
			startService(intent);
		}
	}
}
