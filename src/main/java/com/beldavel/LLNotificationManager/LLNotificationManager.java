/*
 * Schedules local notifications as exact alarms and shows them when the alarms fire. The static
 * entry points forward to one shared instance. Init creates the default channel. Scheduling parses
 * a date and sets one alarm per day for the given number of days. Cancelling clears every alarm
 * recorded for a key. Each alarm is a broadcast back to this receiver class that carries the
 * notification as a bundle, and onReceive rebuilds it and posts it unless the app is in the
 * foreground or a notification with that key is already shown. Alarm ids are stored in preferences
 * under a per-key name so they can be cancelled later, and the current LLActivity instance is the
 * context for scheduling and cancelling.
 */
package com.beldavel.LLNotificationManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLNotificationManager.customview.INotificationCustomViewFactory;
import com.beldavel.LLNotificationManager.customview.NotificationCustomBackgroundViewFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LLNotificationManager extends BroadcastReceiver
{
    //region CONST
    public static final String DEFAULT_ICON_RES_TYPE = "drawable";
    //endregion

    //region PRIVATE CONST
    private static final String DEFAULT_CHANNEL_ID = "default_channel";
    private static final String DEFAULT_CHANNEL_NAME = "General";
    private static final String TAG = LLNotificationManager.class.getSimpleName();
    /**
     * Pattern for the scheduling date string: two-digit month, day and four-digit year, then
     * 24-hour time, parsed in the default locale.
     */
    private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
    /**
     * A daysRepeat below this runs the scheduling loop on the calling thread, and 5 or more runs
     * it on a new thread: 4 runs inline, 5 runs threaded.
     */
    private static final int MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC = 5;
    private static final boolean TEST = false;
    //endregion

    //region PRIVATE FIELDS
    private String preferencesPrefix = "";
    private static LLNotificationManager instanceTest;
    private Object activity = null;
    //endregion

    //region STATIC METHODS
    private static LLNotificationManager getInstance()
    {
        return LLNotificationManager.Singleton.getInstance();
    }

    /**
     * Holder class: the JVM creates INSTANCE the first time getInstance runs, and class
     * initialization makes that single creation thread-safe.
     */
    private static class Singleton
    {
        private static final LLNotificationManager INSTANCE = new LLNotificationManager();
        private static LLNotificationManager getInstance()
        {
            return INSTANCE;
        }
    }
    //endregion

    //region CONSTRUCTORS
    public LLNotificationManager()
    {
        LLCustomDebug.logDebug(TAG, "Start LLNotificationManager");
    }

    public LLNotificationManager(Activity activity)
    {
    }
    //endregion

    //region GETTER/SETTER
    private String getPreferencesPrefix() {
        // With the class name the prefix is "LLNotificationManager.", so key "daily" is stored
        // under "LLNotificationManager.daily".
        if (preferencesPrefix.isEmpty()) {
            preferencesPrefix = LLNotificationManager.class.getSimpleName() + ".";
        }
        return preferencesPrefix;
    }
    //endregion

    //region PUBLIC METHODS
    //override for BroadcastReceiver
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        LLLocalNotification notification = LLLocalNotification.create(bundle);

        NotificationManager systemNotificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Nothing is shown when no package to launch is set, when the app is in the foreground, or
        // when a notification with the same key is already on screen.
        if(notification.getAppBundleId() != null && !isAppOnForeground(context) && !isNotificationActive(systemNotificationManager, notification.getKey()))
        {
            Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(notification.getAppBundleId());
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(resultIntent);
            // Tapping opens the app's launch intent. Every notification uses request code 0, so
            // FLAG_UPDATE_CURRENT refreshes one common PendingIntent.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

            // Posts to the channel that init creates; on Android 8 and later that channel must
            // already exist.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);

            notificationBuilder
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            boolean hasCustomView = false;
            // The factory is built by reflection through its public no-argument constructor. Any
            // failure, including one inside create, is logged, and the plain title and text layout
            // is used instead.
            try
            {
                Class<? extends INotificationCustomViewFactory> customViewFactoryClass = notification.getCustomViewFactoryClass();
                if(customViewFactoryClass != null)
                {
                    INotificationCustomViewFactory factory = customViewFactoryClass.getConstructor().newInstance();
                    notificationBuilder.setContent(factory.create(context, notification));
                    hasCustomView = true;
                }
            }
            catch (Exception ex)
            {
                LLCustomDebug.logDebug(TAG, "Failed to get custom view factory class. " + ex.getLocalizedMessage());
            }

            if(!hasCustomView)
            {
                // The original bundle goes into the extras so that isNotificationActive can read
                // the key back from notifications already shown.
                notificationBuilder.setContentTitle(notification.getTitle())
                        .setContentText(notification.getText())
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setExtras(bundle);

            }

            // getIdentifier returns 0 when no drawable has that name. A small icon is required, so
            // in that case nothing is posted.
            int resourceId = context.getResources().getIdentifier(notification.getNotificationIconName(), DEFAULT_ICON_RES_TYPE, context.getPackageName());
            if(resourceId != 0)
            {
                notificationBuilder.setSmallIcon(resourceId);

                Notification builtNotification = notificationBuilder.build();
                // Posting with the same id replaces a notification that is already showing with
                // that id.
                systemNotificationManager.notify(notification.getId(), builtNotification);
            }
            else
            {
                LLCustomDebug.logDebug(TAG, String.format("Failed show notification with id %s. Icon not found in resource path: /%s/%s",
                        String.valueOf(notification.getId()),
                        DEFAULT_ICON_RES_TYPE,
                        notification.getNotificationIconName()));
            }

        }
    }
    //endregion

    //region PRIVATE METHODS
    private void init()
    {
        Activity activity = getCurrentActivity();
        // Channels exist only from Android 8. Creating a channel that already exists does not
        // recreate it, so repeated init calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LLCustomDebug.logDebug(TAG, "Create notifications channel General");
            NotificationManager notificationManager =
                    (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
            {
                NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void scheduleLocalNotification(final String key, final String externalId, final String notificationIconName, final String viewIconName, final String viewBackgroundTextureName, final String title, final int titleHexColor, final String text, final int textHexColor, String date, final int daysRepeat, final Class<? extends INotificationCustomViewFactory> customViewFactoryClass)
    {
        // If the date fails to parse, the method logs and returns before anything is scheduled or
        // stored.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        final Date fireDate;
        try {
            fireDate = format.parse(date);
        } catch (ParseException e) {
            LLCustomDebug.logDebug(TAG,"Invalid date: " + date + ". Expected format: " + DATE_FORMAT);
            return;
        }

        LLCustomDebug.logDebug(TAG,"Set local notification for " + date + ", with key - " + key + ", and id - " + externalId + ". Days repeat - " +daysRepeat );

        // Captured here so that a background run uses this same activity.
        final Activity activity = getCurrentActivity();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Two background runs for one key would otherwise both read the stored ids and
                // the later write would drop the other's ids.
                synchronized (LLNotificationManager.this) {
                    Date currentFireDate = fireDate;
                    // Starts from the ids already stored for this key so that earlier schedules
                    // stay cancellable. It adds to a copy, not to the returned set.
                    Set<String> ids = new HashSet<>(LLCustomPreferences.getStringSet(activity, getPreferencesPrefix() + key, new HashSet<String>()));
                    for(int iDays = 0; iDays < daysRepeat; ++iDays)
                    {
                        LLLocalNotification notification = new LLLocalNotification(key, externalId, notificationIconName, viewIconName, viewBackgroundTextureName, title, titleHexColor, text, textHexColor, currentFireDate, activity.getPackageName());

                        // An explicit factory wins. Otherwise a non-empty view icon or background
                        // texture name selects the background factory, and with neither the plain
                        // layout is used.
                        if(customViewFactoryClass != null)
                        {
                            notification.setCustomViewFactoryClass(customViewFactoryClass);
                        }
                        else
                        if ((viewIconName != null && !viewIconName.contentEquals("")) || (viewBackgroundTextureName != null && !viewBackgroundTextureName.contentEquals("")))
                        {
                            notification.setCustomViewFactoryClass(NotificationCustomBackgroundViewFactory.class);
                        }

                        setLocalNotification(notification, currentFireDate);

                        ids.add(String.valueOf(notification.getId()));

                        // Advances exactly 86,400,000 ms. For example, daysRepeat 3 from time T
                        // sets alarms at T, T+86,400,000 and T+172,800,000.
                        currentFireDate =  new Date(currentFireDate.getTime() + 24*60*60*1000L);
                    }
                    // With daysRepeat 0 or less the loop is skipped and the stored set is written
                    // back unchanged.
                    LLCustomPreferences.putStringSet(activity, getPreferencesPrefix() + key, ids);
                }
            }
        };

        // The same loop runs either way. On the threaded path this method returns before the
        // alarms and ids are stored.
        if(daysRepeat < MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC) {
            runnable.run();
        } else {
            new Thread(runnable).start();
        }
    }

    private void cancelLocalNotifications(String key)
    {
        Activity activity = getCurrentActivity();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The intent carries no extras. PendingIntent matching ignores extras, so the same target
        // class with the stored id as request code finds the alarm that setLocalNotification set.
        Intent alarmIntent = new Intent(getCurrentActivity(), LLNotificationManager.class);

        Set<String> ids = LLCustomPreferences.getStringSet(activity, getPreferencesPrefix() + key, new HashSet<String>());

        for(String idString : ids){
            // Ids were written with String.valueOf, so they parse back to the same ints.
            int id = Integer.valueOf(idString);
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(activity, id, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(cancelPendingIntent);
        }

        // Removing the key means a later cancel for it finds no ids. Notifications already on
        // screen are not touched.
        LLCustomPreferences.remove(activity, getPreferencesPrefix() + key);
        LLCustomDebug.logDebug(TAG, "Local notifications with 'key' has been canceled. Key: " + key);
    }

    private Activity getCurrentActivity()
    {
        return LLActivity.getSelfInstance();
    }

    private void setLocalNotification(LLLocalNotification notification, Date date)
    {
        Activity activity = getCurrentActivity();
        Intent intent = new Intent(activity, LLNotificationManager.class);

        // onReceive rebuilds the notification from these extras.
        intent.putExtras(notification.convertToBundle());

        // Android 12 and later require a mutability flag; nothing fills in this intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notification.getId(), intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // From Android 4.4 a plain set may fire late, so setExact keeps the requested time.
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        }

        LLCustomDebug.logDebug(TAG, String.format("Notification has been setted with id - %s (%s) and date - %s", notification.getExternalId(), String.valueOf(notification.getId()), date));
    }

    private boolean isAppOnForeground(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        final String packageName = context.getPackageName();
        boolean isOnForeground = false;
        // True when a running process whose name equals the package name has foreground
        // importance. Processes with any other name do not count.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName))
            {
                LLCustomDebug.logDebug(TAG, "App on foreground. Notifications disabled");
                isOnForeground = true;
            }
        }
        return isOnForeground;
    }

    private boolean isNotificationActive(NotificationManager notificationManager, String key)
    {
        // Reading active notifications needs Android 6.0. Below that this returns false, so
        // duplicates are not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            StatusBarNotification [] notifications = notificationManager.getActiveNotifications();
            for(StatusBarNotification currentNotification :notifications)
            {
                // Each shown notification's key is read back from the extras that onReceive set.
                if(key.equals(LLLocalNotification.create(currentNotification.getNotification().extras).getKey()))
                {
                    LLCustomDebug.logDebug(TAG, "Notification with key " + key + " was active");
                    return true;
                }
            }
        }
        return false;
    }
    //endregion

    //region EXTERNAL STATIC METHODS
    public static void LLNotificationInit()
    {
        // Should run before any alarm fires so the default channel exists on Android 8 and later.
        LLNotificationManager.getInstance().init();
    }

    /**
     * A name that fails to load, is null, or does not name a factory leaves the class null. The
     * finally block still schedules, so the fallback choice in scheduleLocalNotification applies.
     */
    public static void LLNotificationScheduleLocalNotification(String key, String externalId, String notificationIconName, String viewIconName, String viewBackgroundTextureName, String title, int titleHexColor, String text, int textHexColor, String date, int daysRepeat, String customViewFactoryClassName)
    {
        Class<? extends INotificationCustomViewFactory> customViewFactoryClass = null;

        try
        {
            Class<?> rawClass = Class.forName(customViewFactoryClassName);
            customViewFactoryClass = rawClass.asSubclass(INotificationCustomViewFactory.class);
        }
        catch (Exception ex)
        {
            LLCustomDebug.logDebug(TAG, "Error while creating custom view factory. " + ex.getLocalizedMessage());
        }
        finally
        {
            LLNotificationManager.getInstance().scheduleLocalNotification(key, externalId, notificationIconName, viewIconName, viewBackgroundTextureName, title, titleHexColor, text, textHexColor, date, daysRepeat, customViewFactoryClass);
        }
    }

    public static void LLNotificationCancelAllLocalNotificationWithKey(String key)
    {
        // Cancels pending alarms only; notifications already posted stay visible.
        LLNotificationManager.getInstance().cancelLocalNotifications(key);
    }
    //endregion
}
