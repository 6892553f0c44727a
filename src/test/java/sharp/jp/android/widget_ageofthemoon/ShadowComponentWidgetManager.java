/*
 * getAppWidgetIds returns only widgets the shadow knows, such as those from createWidget, and the
 * views go to the int[] overload, so a provider with no widgets updates nothing.
 */
package sharp.jp.android.widget_ageofthemoon;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Robolectric ignores updateAppWidget(ComponentName, RemoteViews); this passes it on to the provider's widgets. */
@Implements(AppWidgetManager.class)
public class ShadowComponentWidgetManager extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
