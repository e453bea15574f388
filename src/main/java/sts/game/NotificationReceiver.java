package sts.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

/**
 * Receives both local alarm broadcasts (extras with "alarm_message") and C2DM registration and
 * push intents. The public static classes and resource ids must be assigned before any
 * notification is shown.
 */
public abstract class NotificationReceiver extends BroadcastReceiver
{
    // Statics.
    private static String ms_c2dmPushNotificationDeviceToken;

    // Private enums.
    private static final String ms_packageName = "sts.game";
    /**
     * Every push notification is posted under this id, so a new push replaces the previous one in
     * the tray. showNotification also reports key 1 as a push launch.
     */
    private static final int ms_pushNotificationId = 1;

    // Public enums.
    public static Class ms_notificationReceiverClass = null;
    /**
     * Read by showNotification with no check, so each of these must be set before the first
     * broadcast arrives.
     */
    public static Class ms_notificationLaunchClass = null;
    public static int ms_notificationIcon = 0;
    public static int ms_notificationLayout = 0;
    public static int ms_notificationLayoutContent = 0;
    public static int ms_notificationLayoutIcon = 0;

    // Statics.
    public static void register(Context context, String googleProjectId)
    {
        // Perform a broadcast to register with the C2DM service.
        final Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // Service intents must name their package: registration is served by Google Play services.
        intent.setPackage("com.google.android.gms");
        // The "app" extra is a PendingIntent the C2DM service uses to identify the calling
        // package.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", googleProjectId);
        context.startService(intent);
    }

    public static void unregister(Context context)
    {
        // Perform a broadcast to unregister with the C2DM service.
        Intent regIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        regIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0)); 
        context.startService(regIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // If this is a local notification, show it.
        Bundle extras = intent.getExtras();
        // The local and push branches are checked separately, so one intent could take both paths.
        if (extras != null)
        {
            // Display the message associated with the local notification.  Ensure the message is valid.
            String alertMessage = extras.getString("alarm_message");
            if (alertMessage != null)
            {
                // Display the local notification along with the alert message.
                // The key was scheduled as an int; it is read back as the unsigned crc.
                long notificationKeyCrc = extras.getInt("notification_key_crc") & 0xFFFFFFFFL;
                NotificationReceiver.showNotification(context, alertMessage, notificationKeyCrc);
            }
        }
        
        // If this is a push notification, show it and handle registration.
        String action = intent.getAction();
        if (action != null)
        {
            if (action.equals("com.google.android.c2dm.intent.REGISTRATION"))
            {
                // Get the registration id or any error which might have occurred on trying to register with GCM.
                handleRegistration(context, intent);
            }
            else if (action.equals("com.google.android.c2dm.intent.RECEIVE"))
            {
                // Display the push notification.
                handleMessage(context, intent);              
            }
        }
        
        // Runs after every broadcast, including ones that showed nothing.
        LocalNotificationManager localNotificationManager = new LocalNotificationManager();
        localNotificationManager.load(context);
        localNotificationManager.save(context);
    }

    private void handleRegistration(Context context, Intent intent)
    {
        // Read the result of the registration request.
        String registration = intent.getStringExtra("registration_id");    
        // An error takes precedence, and any registration id in the same intent is then ignored.
        if (intent.getStringExtra("error") != null)
        {
            // An error occurred while registering.
            String error = intent.getStringExtra("error");
            
            if (error.equals("SERVICE_NOT_AVAILABLE"))
            {
                Log.w(ms_packageName, "NotificationReceiver::SERVICE_NOT_AVAILABLE");
            }
            else if(error.equals("ACCOUNT_MISSING"))
            {
                Log.w(ms_packageName, "NotificationReceiver::ACCOUNT_MISSING");
            }
            else if (error.equals("AUTHENTICATION_FAILED"))
            {
                Log.w(ms_packageName, "NotificationReceiver::AUTHENTICATION_FAILED");
            }
            else if (error.equals("TOO_MANY_REGISTRATIONS"))
            {
                Log.w(ms_packageName, "NotificationReceiver::TOO_MANY_REGISTRATIONS");
            }
            else if (error.equals("INVALID_SENDER"))
            {
                Log.w(ms_packageName, "NotificationReceiver::INVALID_SENDER");
            }
            else if (error.equals("PHONE_REGISTRATION_ERROR"))
            {
                Log.w(ms_packageName, "NotificationReceiver::PHONE_REGISTRATION_ERROR");
            }
            else
            {
                Log.w(ms_packageName, "NotificationReceiver::UNHANDLED_ERROR");       
            }
        } 
        else if (intent.getStringExtra("unregistered")!= null)
        {
            // The device was unregistered.
            Log.w(ms_packageName, String.format("NotificationReceiver::unregistered"));       
        }
        else
        {
            // The registration was successful, send the registration id to the JNI.
            if (registration != null)
            {
                // The token is stored only in this static field and then forwarded to native code.
                ms_c2dmPushNotificationDeviceToken = registration;
                GameActivity.Jni.updatePushNotificationDeviceToken(ms_c2dmPushNotificationDeviceToken);
            }
        }
    }

    private void handleMessage(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras != null)
        {           
            // Push payloads are expected to carry a "message" extra. Its value is shown through
            // toString, so it need not be a string.
            String message = extras.get("message").toString();
            NotificationReceiver.showNotification(context, message, ms_pushNotificationId);
        }
    }

    private static void showNotification(Context context, String message, long notificationKeyCrc)
    {
        // Nothing is posted while the game is in the foreground, or when there is no context.
        if (context != null && !GameActivity.ms_applicationInForeground)
        {
            // Prepare the resources.
            Resources resources = context.getResources();
            CharSequence title = resources.getText(resources.getIdentifier("app_name", "string", context.getPackageName()));

            // Create a remote view for setting the notification's icon and text.
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), ms_notificationLayout);
            remoteView.setTextViewText(ms_notificationLayoutContent, message);
            remoteView.setImageViewResource(ms_notificationLayoutIcon, ms_notificationIcon);
            // Before Gingerbread, the platform's content text colour and size are copied onto the
            // custom layout. They are read from a sample notification built by
            // NotificationStyleExtractor.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            {
                NotificationStyleExtractor notificationStyle = new NotificationStyleExtractor(context);
                remoteView.setTextColor(ms_notificationLayoutContent, notificationStyle.m_contentTextColor);
                // TextView.setTextSize(float) takes sp, which matches the extractor's px /
                // scaledDensity result.
                remoteView.setFloat(ms_notificationLayoutContent, "setTextSize", notificationStyle.m_contentTextSize);
            }

            // Build the notification.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(ms_notificationIcon);
            notificationBuilder.setContentTitle(GameActivity.ms_applicationName);
            notificationBuilder.setContentText(message);
            notificationBuilder.setTicker(message);
            notificationBuilder.setContent(remoteView);
            
            // Create an intent to relaunch the game when the notification is touched.
            Intent notificationIntent = new Intent(context, ms_notificationLaunchClass);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Launch type rule: key 1 is a push, any other non-zero key is local, and 0 adds no
            // type. The key itself is always attached as a long.
            if (notificationKeyCrc == 1) { notificationIntent.putExtra("notification_launch_type", "push_notification"); }
            else if (notificationKeyCrc != 0) { notificationIntent.putExtra("notification_launch_type", "local_notification"); }
            notificationIntent.putExtra("notification_key_crc", notificationKeyCrc);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels the PendingIntent of any earlier
            // notification. Only the most recently posted notification keeps a live tap action.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);

            // Combine all of the options that have been set and return a new Notification object.
            Notification notification = notificationBuilder.build();
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            
            // Display the notification.
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The long key is narrowed to int for the id. Posting again with the same id replaces
            // that notification.
            notificationManager.notify((int)notificationKeyCrc, notification);
        }
    }

    /**
     * Builds a throwaway default notification holding two sentinel strings and inflates its view.
     * It then reads the colour and size of the TextViews that show those strings.
     */
    static private class NotificationStyleExtractor
    {
        // Private statics.
        private static String ms_sentinelTitleText = "ExampleSentinelTitle";
        private static String ms_sentinelContentText = "ExampleSentinelContent";

        // Public data.
        public Integer m_titleTextColor;
        public float m_titleTextSize;
        public Integer m_contentTextColor;
        public float m_contentTextSize;

        // Public methods.
        public NotificationStyleExtractor(Context context)
        {
            // Use default values.
            m_titleTextColor = Color.BLACK;
            // These fallbacks stay in place if the extraction below fails at any step.
            m_titleTextSize = 10;
            m_contentTextColor = Color.BLACK;
            m_contentTextSize = 10;

            // Any exception leaves the defaults set above.
            try
            {
                // This code actually creates the notification, sets the strings, and extracts the settings we need.
                Notification notification = new Notification();
                notification.setLatestEventInfo(context, ms_sentinelTitleText, ms_sentinelContentText, null);
                LinearLayout linearLayout = new LinearLayout(context);
                RemoteViews remoteView = notification.contentView;
                // apply inflates the RemoteViews into real views so their TextViews can be
                // inspected.
                ViewGroup localView = (ViewGroup)remoteView.apply(context, linearLayout);
                findStyles(context, localView);
                localView.removeAllViews();                
            }
            catch (Exception e)
            {
                // Use the default values.
            }
        }

        // Private methods.
        private void findStyles(Context context, ViewGroup group)
        {
            // Search for the text with the given values.
            int count = group.getChildCount();
            // Depth-first search of the whole tree. A later match overwrites an earlier one.
            for (int i = 0; i < count; i++)
            {
                if (group.getChildAt(i) instanceof TextView)
                {
                    // Get the text view and the string which it contains.
                    TextView tv = (TextView)group.getChildAt(i);
                    String text = tv.getText().toString();

                    // Check if the text in the current view is one of the sentinel values.
                    if (text.equals(ms_sentinelTitleText) || text.equals(ms_sentinelContentText))
                    {
                        // Prepare data.
                        DisplayMetrics metrics = new DisplayMetrics();
                        WindowManager wm = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
                        wm.getDefaultDisplay().getMetrics(metrics);

                        // Extract the relevant sentinel value.
                        if (text.equals(ms_sentinelTitleText))
                        {
                            // Get the color as well as the size which needs to be scaled to DPI.   
                            m_titleTextColor = tv.getTextColors().getDefaultColor();
                            m_titleTextSize = tv.getTextSize();
                            // getTextSize returns pixels, and dividing by scaledDensity gives sp.
                            // For example, 21px at scaledDensity 1.5 is 14sp.
                            m_titleTextSize /= metrics.scaledDensity;
                        }
                        else if (text.equals(ms_sentinelContentText))
                        {
                            m_contentTextColor = tv.getTextColors().getDefaultColor();
                            m_contentTextSize = tv.getTextSize();
                            // Same px-to-sp conversion as for the title.
                            m_contentTextSize /= metrics.scaledDensity;
                        }
                    }                        
                }
                else if (group.getChildAt(i) instanceof ViewGroup)
                {
                    findStyles(context, (ViewGroup)group.getChildAt(i));
                }
            }
        }
    }
}
