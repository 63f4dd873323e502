/*
 * Handles the widget update broadcast by calling NotificationHelper.refreshWidget with only the
 * context; the widget ids passed in are not used.
 */
package co.ralvazo.SmsMms.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.util.Log;

import co.ralvazo.SmsMms.util.NotificationHelper;

public final class WidgetProvider extends AppWidgetProvider {

  public WidgetProvider() {
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    Log.d("wdp", "onUpdate");
    NotificationHelper.refreshWidget(context);
  }
}
