/*
 * Tests LLNotificationManager's local notifications through Robolectric's alarm and notification
 * shadows. The schedule helper books a notification one minute ahead in the MM/dd/yyyy HH:mm:ss
 * form, repeated daily for a given count, and fireAll fires every listed alarm and runs the main
 * looper so the notification gets posted. Notifications are expected only while the app process is
 * in the background, which inBackground arranges by reporting the process as cached. Other tests
 * cover the default channel, cancelling by key, an unparsable date, a missing icon and custom
 * views.
 */
package com.beldavel.LLNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLNotificationManager.customview.INotificationCustomViewFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LLNotificationManagerTest {
    private static final String ICON = "notification_placeholder";
    private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

    private LLActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    /** A factory that the game names by class. */
    public static class GameViewFactory implements INotificationCustomViewFactory {
        /**
         * Returns a stock single-line list item layout, which the factory test looks for to tell
         * this view apart from the library's own custom layout.
         */
        @Override
        public RemoteViews create(Context context, LLLocalNotification notification) {
            return new RemoteViews(context.getPackageName(), android.R.layout.simple_list_item_1);
        }
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        LLNotificationManager.LLNotificationInit();
    }

    /**
     * Reports this package's process as IMPORTANCE_CACHED, so the library treats the app as not in
     * the foreground; without it, fired alarms post nothing.
     */
    private void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /**
     * Formats a time 60,000 ms from now with DATE_FORMAT, the pattern the scheduler is given to
     * parse.
     */
    private static String inAMinute() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date(System.currentTimeMillis() + 60000));
    }

    /**
     * Title and text are built from the key, with title colour 0xFF112233 and text colour
     * 0xFF445566, so assertions can match them; days sets how many daily alarms are booked.
     */
    private void schedule(String key, String icon, String viewIcon, String factory, int days) {
        LLNotificationManager.LLNotificationScheduleLocalNotification(key, "id-" + key, icon, viewIcon, null,
                "Title " + key, 0xFF112233, "Text " + key, 0xFF445566, inAMinute(), days, factory);
    }

    private void fireAll() {
        // Fires every alarm the shadow still lists, including ones from earlier schedule calls in
        // the same test.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initCreatesTheDefaultChannel() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // LLNotificationInit in setup should already have created default_channel, named General.
        assertEquals("General", manager.getNotificationChannel("default_channel").getName());
    }

    @Test
    public void schedulesOneExactAlarmPerDayAndShowsItWhenFired() {
        schedule("daily", ICON, null, null, 3);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        // Consecutive alarms are one day apart: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        assertEquals(24 * 60 * 60 * 1000L, scheduled.get(1).getTriggerAtMs() - scheduled.get(0).getTriggerAtMs());
        assertTrue("Android 12 needs a mutability flag", shadowOf(scheduled.get(0).operation).isImmutable());

        inBackground();
        alarms.fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Title daily", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text daily", shown.extras.getString(Notification.EXTRA_TEXT));
        // The icon name given to schedule resolves to the drawable of the same name.
        assertEquals(R.drawable.notification_placeholder, shown.getSmallIcon().getResId());
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
    }

    @Test
    public void manyRepeatsAreScheduledInTheBackgroundAndCancelledByKey() throws InterruptedException {
        schedule("week", ICON, null, null, 7);
        // Seven repeats are expected to be booked off the calling thread, so this polls up to 500
        // × 10 ms for the key's preference set to hold seven entries before counting alarms.
        for (int i = 0; i < 500 && LLCustomPreferences.getStringSet(activity, "LLNotificationManager.week", Set.of()).size() < 7; i++) {
            Thread.sleep(10);
        }
        assertEquals(7, alarms.getScheduledAlarms().size());
        // A single day is booked before schedule returns, so the count is 8 right away.
        schedule("other", ICON, null, null, 1);
        assertEquals(8, alarms.getScheduledAlarms().size());

        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("week");
        // Cancelling by key removes all seven of that key's alarms and leaves the one booked for
        // other.
        assertEquals(1, alarms.getScheduledAlarms().size());
        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("week");
        assertEquals("other keys keep theirs", 1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void anInvalidDateSchedulesNothing() {
        LLNotificationManager.LLNotificationScheduleLocalNotification("bad", "id", ICON, null, null,
                "T", 0, "X", 0, "2024-12-31 09:00", 2, null);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void postsNothingInForegroundWithAnActiveKeyOrAMissingIcon() {
        schedule("fg", ICON, null, null, 1);
        fireAll();
        // The app is still in the foreground, so firing posts nothing.
        assertEquals("app in the foreground", 0, notifications.size());

        inBackground();
        // Both alarms of this key fire together, and only one notification appears while the key
        // already has one showing.
        schedule("twice", ICON, null, null, 2);
        fireAll();
        assertEquals("second one of an active key", 1, notifications.size());

        // An icon name with no matching drawable makes the fired alarm post nothing, so the count
        // stays at 1.
        schedule("noicon", "no_such_drawable", null, null, 1);
        fireAll();
        assertEquals(1, notifications.size());
    }

    @Test
    public void customViewsFromViewIconOrFactoryClass() {
        inBackground();
        // Passing a view icon switches to the library's custom layout, whose header shows the
        // title in the title colour.
        schedule("view", ICON, ICON, null, 1);
        fireAll();
        RemoteViews view = notifications.getAllNotifications().get(0).contentView;
        assertEquals(R.layout.custom_local_notifications_layout, view.getLayoutId());
        // Applying the RemoteViews inflates it into real views so the header's text and colour can
        // be read back.
        FrameLayout applied = (FrameLayout) view.apply(activity, new FrameLayout(activity));
        TextView header = applied.findViewById(R.id.header_text);
        assertEquals("Title view", header.getText().toString());
        assertEquals(0xFF112233, header.getCurrentTextColor());

        // Cancelling the key and clearing shown notifications leaves only the factory's
        // notification to inspect.
        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("view");
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The factory is passed by class name, and its RemoteViews should be used in place of the
        // built-in custom layout.
        schedule("factory", ICON, null, GameViewFactory.class.getName(), 1);
        fireAll();
        List<Notification> shown = notifications.getAllNotifications();
        assertTrue(shown.size() == 1 && shown.get(0).contentView.getLayoutId() == android.R.layout.simple_list_item_1);
    }
}
