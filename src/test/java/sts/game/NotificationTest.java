/*
 * Tests local and push notifications: scheduling through the alarm manager, saving across stop and
 * loading at start, showing notifications from broadcasts only while the activity is in the
 * background, and reporting the tapped notification's launch type to the engine. Helpers read
 * Robolectric's shadow alarm and notification managers, deliver broadcasts then run the main
 * looper, and replay a notification's content intent into the running activity.
 */
package sts.game;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import device.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends GameTestCase {
    private final Context m_context = RuntimeEnvironment.getApplication();
    /**
     * Seconds since the epoch an hour ahead; alarms must trigger at this value times 1000, in
     * milliseconds.
     */
    private final long m_inAnHour = System.currentTimeMillis() / 1000 + 3600;

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private Notification shown(int id) {
        return shadowOf((NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private void deliver(Intent broadcast) {
        m_context.sendBroadcast(broadcast);
        idle();
    }

    /** Touches the notification: its intent relaunches the single-top activity. */
    private void tap(Notification notification) {
        // The saved content intent is handed to the running activity as a single-top relaunch
        // would be.
        m_controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
    }

    @Test
    public void scheduleSetsOneAlarmPerKeyAndCancelRemovesIt() {
        launch();
        m_renderer.scheduleLocalNotification(7, "First", m_inAnHour);
        // Scheduling the same key again replaces the alarm, leaving one that carries the latest
        // message.
        m_renderer.scheduleLocalNotification(7, "Come back", m_inAnHour);
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(m_inAnHour * 1000, alarm.getTriggerAtMs());
        // The alarm's broadcast must target the notification receiver and carry the message and
        // key as extras.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GameNotificationReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("Come back", broadcast.getStringExtra("alarm_message"));
        assertEquals(7, broadcast.getIntExtra("notification_key_crc", 0));

        m_renderer.cancelLocalNotification(7);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void stopSavesFutureNotificationsAndStartLoadsThem() {
        launch();
        m_renderer.scheduleLocalNotification(7, "Later", m_inAnHour);
        // Timestamp 0 is in the past, so only the future notification is saved at stop.
        m_renderer.scheduleLocalNotification(8, "Expired", 0);
        m_controller.pause().stop();
        SharedPreferences saved = m_context.getSharedPreferences("local_notifications", Context.MODE_PRIVATE);
        assertEquals(1, saved.getInt("count", 0));
        assertEquals("Later", saved.getString("0:message", null));

        // The next start loads them, so the next stop keeps them.
        m_controller.destroy();
        // A fresh launch must load the saved list; otherwise the stop after it would save a count
        // of 0.
        launch();
        m_controller.pause().stop();
        assertEquals(1, saved.getInt("count", 0));
        assertEquals(m_inAnHour, saved.getLong("0:timestamp", 0));
    }

    @Test
    public void alarmShowsNotificationInBackgroundWhoseTapReportsItsKey() {
        launch();
        // A crc of 2^31 or more is still reported as scheduled.
        long key = 3000000000L;
        m_renderer.scheduleLocalNotification(key, "Come back", m_inAnHour);
        Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();
        // In front, nothing is shown.
        deliver(alarm);
        assertNull(shown((int)key));

        // After stop the same broadcast shows a notification with the app's title, the message,
        // the custom layout and the icon.
        m_controller.pause().stop();
        deliver(alarm);
        Notification notification = shown((int)key);
        assertEquals("Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.layout.notification, notification.contentView.getLayoutId());
        assertEquals(R.drawable.icon, notification.icon);

        tap(notification);
        assertEquals("updateApplicationLaunchedByType(local_notification, 3000000000)", await("updateApplicationLaunchedByType"));

        // Back in front, cancelling the key must also remove the shown notification.
        m_controller.start();
        m_renderer.cancelLocalNotification(key);
        assertNull(shown((int)key));
    }

    @Test
    public void bootSetsStoredAlarmsAgain() {
        launch();
        m_renderer.scheduleLocalNotification(5, "Daily", m_inAnHour);
        m_controller.pause().stop();
        AlarmManager alarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the alarm leaves only the saved copy, as after a reboot.
        alarmManager.cancel(alarms().get(0).operation);
        assertTrue(alarms().isEmpty());

        // Boot completed must set the alarm again from the saved list, with the same time and
        // message.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(m_context.getPackageName()));
        assertEquals(1, alarms().size());
        assertEquals(m_inAnHour * 1000, alarms().get(0).getTriggerAtMs());
        assertEquals("Daily", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("alarm_message"));
    }

    @Test
    public void pushRegistrationAndMessageWhoseTapReportsPush() throws Exception {
        launch();
        m_renderer.requestNotificationToken();
        Intent register = shadowOf(m_activity.getApplication()).getNextStartedService();
        // The billing service's bind was the first.
        register = shadowOf(m_activity.getApplication()).getNextStartedService();
        // Registration must name the sender id it asks for.
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("100000000001", register.getStringExtra("sender"));

        // With an error extra the registration id is ignored and no token reaches the engine.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage("sts.game")
            .putExtra("error", "SERVICE_NOT_AVAILABLE").putExtra("registration_id", "ignored"));
        assertNoCall("updatePushNotificationDeviceToken");
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage("sts.game")
            .putExtra("registration_id", "reg-1"));
        assertEquals("updatePushNotificationDeviceToken(reg-1)", await("updatePushNotificationDeviceToken"));

        m_controller.pause().stop();
        // A push in the background shows notification id 1 with the message, and its tap must
        // report push_notification with key 1.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("sts.game").putExtra("message", "Your turn"));
        Notification notification = shown(1);
        assertEquals("Your turn", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Engine.ms_calls.clear();
        tap(notification);
        assertEquals("updateApplicationLaunchedByType(push_notification, 1)", await("updateApplicationLaunchedByType"));
    }
}
