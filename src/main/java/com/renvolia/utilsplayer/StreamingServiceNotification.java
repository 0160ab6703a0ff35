/*
 * Keeps a service in the foreground with an ongoing notification that opens the given activity
 * when tapped. The constructor looks up, by reflection on the service's class, either the
 * startForeground and stopForeground pair or, failing that, the older setForeground call. The
 * start and stop helpers then route through whichever API was found. createNotification must run
 * before updateNotification, since the update edits and reposts the notification object built
 * there. cancelAll clears this app's notifications and then leaves the foreground state.
 */
package com.renvolia.utilsplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StreamingServiceNotification {
  private Context appContext = null;
  private Class<?> activityClass = null;

  private Service thisService = null;

  /**
   * getMethod matches only public methods whose parameter types are exactly these, so the lookups
   * depend on these signatures.
   */
  private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
  private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
  private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

  private Method mSetForeground;
  private Method mStartForeground;
  private Method mStopForeground;

  private Object[] mSetForegroundArgs = new Object[1];
  private Object[] mStartForegroundArgs = new Object[2];
  private Object[] mStopForegroundArgs = new Object[1];

  private NotificationManager notificationManager;
  private Notification notification;
  private Intent notificationIntent;
  private PendingIntent contentIntent;

  public StreamingServiceNotification(Service service, Class<?> activityClass, String playerName) {
    appContext = service.getApplicationContext();
    this.activityClass = activityClass;

    thisService = service;

    notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationIntent = new Intent(appContext, activityClass);
    contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);

    try {
      // If either method of the pair is missing, both are set to null so that starting and
      // stopping use the same old path.
      mStartForeground = service.getClass().getMethod("startForeground",
        mStartForegroundSignature);
      mStopForeground = service.getClass().getMethod("stopForeground", mStopForegroundSignature);
    } catch (NoSuchMethodException e) {
      // Running on an older platform.
      mStopForeground = mStartForeground = null;
    }
    if (mStartForeground == null) {
      try {
        mSetForeground = service.getClass().getMethod("setForeground", mSetForegroundSignature);
      } catch (NoSuchMethodException e) {
        // With neither API present, the service can't be moved to the foreground at all, so
        // construction fails instead of leaving every helper with a null method.
        throw new IllegalStateException(
            "OS doesn't have Service.startForeground OR Service.setForeground!");
      }
    }
  }

  public void createNotification(int id, int icon, String tickerText, String messageTitle, String messageText) {
    long when = System.currentTimeMillis();

    Intent notificationIntent = new Intent(appContext, activityClass);
    PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);

    notification = new Notification(icon, tickerText, when);
    // Together these flags keep the user from dismissing the notification while the service runs.
    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    notification.setLatestEventInfo(appContext, messageTitle, messageText, contentIntent);

    startForegroundCompat(id, notification);
  }

  /**
   * Posting with the same id replaces the shown notification. The ticker changes only when a new,
   * different text is given, while the title and text are always rewritten and tied to the field
   * contentIntent.
   */
  public void updateNotification(int id, String tickerText, String messageTitle, String messageText) {
    if (tickerText != null) {
      if (!tickerText.equals(notification.tickerText))
        notification.tickerText = tickerText;
    }
    notification.setLatestEventInfo(appContext, messageTitle, messageText, contentIntent);
    notificationManager.notify(id, notification);
  }

  public void cancelAll() {
    stopForegroundCompat();
  }

  /**
   * Exceptions from the invoked method or from access checks are caught and dropped, so a failed
   * call returns normally.
   */
  void invokeMethod(Method method, Object[] args) {
    try {
      method.invoke(thisService, args);
    } catch (InvocationTargetException e) {
    } catch (IllegalAccessException e) {
    }
  }

  void startForegroundCompat(int id, Notification notification) {
    // If we have the new startForeground API, then use it.
    if (mStartForeground != null) {
      // The argument arrays are shared fields, so each call overwrites them before invoking.
      mStartForegroundArgs[0] = Integer.valueOf(id);
      mStartForegroundArgs[1] = notification;
      invokeMethod(mStartForeground, mStartForegroundArgs);
      return;
    }

    // Fall back on the old API.
    mSetForegroundArgs[0] = Boolean.TRUE;
    invokeMethod(mSetForeground, mSetForegroundArgs);
    // setForeground takes no notification, so it is posted separately under the same id.
    notificationManager.notify(id, notification);
  }

  void stopForegroundCompat() {
    // Cancelling first on both paths removes the notification even though stopForeground below is
    // passed false, which alone would leave it shown.
    notificationManager.cancelAll();

    // If we have the new stopForeground API, then use it.
    if (mStopForeground != null) {
      mStopForegroundArgs[0] = Boolean.FALSE;
      try {
        mStopForeground.invoke(thisService, mStopForegroundArgs);
      } catch (InvocationTargetException e) {
      } catch (IllegalAccessException e) {
      }
      return;
    }

    // Fall back on the old API.
    mSetForegroundArgs[0] = Boolean.FALSE;
    invokeMethod(mSetForeground, mSetForegroundArgs);
  }
}
