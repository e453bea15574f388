/*
 * Hosts a native game engine inside an Android activity: a GLSurfaceView's Renderer drives the
 * engine through the static native methods in Jni, and touches, keys, text input, dialog answers,
 * battery state and lifecycle events are passed on to it. install gathers the config text, locale,
 * device id and storage paths once in onCreate, and the Renderer hands them to Jni.init whenever
 * the surface is sized. The Renderer instance is itself given to Jni.init, and most of its public
 * methods move work onto the UI thread with m_renderView.post. Results go back to the engine
 * through m_renderView.queueEvent, so those native callbacks run on the render thread that also
 * calls Jni.step. Ad, analytics, sign-in, purchase and notification services are held in fields or
 * static services and are started and stopped from the lifecycle methods.
 */
package sts.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.millennialmedia.android.MMAdView;
import com.nativex.advertiser.AdvertiserManager;
import com.nativex.monetization.ApplicationInputs;
import com.nativex.monetization.MonetizationManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import sts.game.google.GoogleGamesClient;
import sts.game.iap.ProductList;
import sts.game.iap.googleplay.GoogleplayPurchaseService;
import sts.game.nanigans.NanigansEventTracker;

/**
 * Declared abstract although it declares no abstract methods, so an app runs it through a
 * subclass. It implements AdColonyV4VCListener so that onV4VCResult receives reward results once
 * adColonyLoad has registered this activity as the listener.
 */
public abstract class GameActivity extends FragmentActivity implements AdColonyV4VCListener {
    /**
     * Both AdColony ids are read only by adColonyLoad, which passes them to AdColony.configure.
     */
    public static String ms_adColonyAppId = "unset";
    public static String ms_adColonyZoneId = "unset";
    public static int ms_applicationIcon = 0;
    public static Class<?> ms_applicationLaunchClass = null;
    public static String ms_applicationName = "unset";
    /**
     * Sender id handed to NotificationReceiver.register by Renderer.requestNotificationToken.
     */
    public static String ms_gcmSenderId = "unset";
    /**
     * onCreate starts conversion tracking unless this equals "0". The default "unset" is not "0",
     * so tracking starts unless the value is changed to "0".
     */
    public static String ms_mmediaGoalId = "unset";
    /**
     * Used as the log tag, as the prefix of the R classes that getResource looks up, and as the
     * package whose ApplicationInfo install reads.
     */
    public static String ms_packageName = "sts.game";
    /**
     * The value 0 turns off both nativeXInitialize and nativeXLoad.
     */
    public static int ms_nativeXAppId = 0;
    /**
     * Set true in onStart and onResume and false in onPause and onStop, so it reflects the most
     * recent of those calls.
     */
    public static boolean ms_applicationInForeground = false;

    /**
     * Set in onCreate from a fixed list of device models. It also gates isTouchpadOpen.
     */
    private static boolean ms_touchpadSupport = false;

    /**
     * MotionEvent.getSource found by reflection, only on the supported models. While it stays
     * null, isTouchpadEvent always returns false.
     */
    private static Method ms_motionEventGetSourceMethod = null;

    private GLSurfaceView m_renderView;
    private AlertDialogListener m_alertDialogListener;
    private ConfirmDialogListener m_confirmDialogListener;
    /**
     * Written by m_batteryLevelReceiver and read by Renderer.isPluggedIn and getBatteryLevel. It
     * starts false in onCreate.
     */
    private boolean m_pluggedIn;
    /**
     * Charge as a fraction from 0 to 1. It starts at 1.0 until the first battery broadcast
     * arrives.
     */
    private float m_batteryLevel;
    private BroadcastReceiver m_batteryLevelReceiver;
    /**
     * Chosen by findDeviceId during install and passed to every Jni.init call.
     */
    private String m_deviceId;
    private String m_deviceModel;
    private String m_systemVersion;
    private String m_languageCode;
    private String m_countryCode;
    /**
     * Text of the Client.cfg asset, or "" when the asset cannot be opened. It is given to
     * parseSource and to Jni.init.
     */
    private String m_configFile;
    private String m_configPath;
    /**
     * Starts as the internal cache directory and is replaced with the external cache directory
     * when the app is installed on external storage. getAvailableCacheBytes measures free space
     * here.
     */
    private String m_cachePath;
    private EditText m_textInputView;
    private Button m_textInputEnterView;
    private FacebookSession m_facebookSession;
    private AdColonyVideoAd m_adColonyAd;
    private NanigansEventTracker m_nanigansTracker;
    private GoogleGamesClient m_googleGamesClient;
    /**
     * Exists only between onStart and onStop. Renderer.scheduleLocalNotification and
     * cancelLocalNotification check it for null, so calls made outside that window are dropped.
     */
    private LocalNotificationManager m_localNotificationManager;

    /**
     * Request codes passed to startActivityForResult and routed in onActivityResult. TRIALPAY and
     * IGNORE have no branch there, so their results are dropped.
     */
    public static final int ACTIVITY_CODE_FACEBOOK_AUTH = 1;
    public static final int ACTIVITY_CODE_GOOGLE_AUTH_ERROR_RESOLUTION = 2;
    public static final int ACTIVITY_CODE_TRIALPAY = 3;
    public static final int ACTIVITY_CODE_IAP_GOOGLEPLAY = 4;
    public static final int ACTIVITY_CODE_IGNORE = 5;

    /** Emulates the Resource lookup operation
     *
     * In other words, it:
     * R.string.foo -> GameActivity.getResource("string", "foo");
     *
     * @param type The type of resource you're looking up, ex: 'string'
     * @param name The name of the value in the resource file that you're trying to find, ex: 'foo'
     * @return The resource id of the value in the resource file, or 0 if not found
     */
    public static int getResource(String type, String name) {
      // For example, ("id", "render") loads the class ms_packageName + ".R$id" and reads its
      // static int field render. A missing class or field, or any other exception, is logged, and
      // the method returns 0, which callers treat as "not found".
      int ret = 0;
      try {
        // R$type is the binary name of the nested class R.type that the platform build generates
        // for each resource type.
        Class<?> package_class = java.lang.Class.forName(ms_packageName + ".R$" + type);
        Field f = package_class.getField(name);
        // The field is static, so getInt takes null as its instance.
        ret = f.getInt(null);
      } catch (Exception e) {
        Log.w(ms_packageName, "did not find resource: " + type + "." + name);
      }

      return ret;
    }

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        // The layout must be inflated before the findViewById lookups below, because they depend
        // on its ids.
        setContentView(getResource("layout", "main"));

        // install has to run first: parseSource just below and Jni.init in the Renderer read the
        // fields it fills.
        install();

        m_renderView = (GLSurfaceView)findViewById(getResource("id", "render"));

        // Renderer settings.
        boolean es2 = true;
        // es2 is fixed at true, so the surface asks for ES 2 here and EglContextFactory requests
        // client version 2.
        if (es2) {
            // GLSurfaceView accepts the client version, context factory and config chooser only
            // before setRenderer. Setting them afterwards throws IllegalStateException, so this
            // order must be kept.
            m_renderView.setEGLContextClientVersion(2);
        }
        m_renderView.setEGLContextFactory(new EglContextFactory(es2));
        // true asks the default chooser for a configuration that has a depth buffer.
        m_renderView.setEGLConfigChooser(true);
        m_renderView.getHolder().setFormat(PixelFormat.RGB_565);

        // The source value is only logged here.
        String source = parseSource(m_configFile);
        Log.i(ms_packageName, "source=" + source);

        GoogleplayPurchaseService.setup(this, ACTIVITY_CODE_IAP_GOOGLEPLAY);
        // Rendering starts with this call. From here on, onSurfaceCreated, onSurfaceChanged and
        // onDrawFrame run on the GL thread.
        m_renderView.setRenderer(new Renderer(this));
        m_renderView.setOnTouchListener(new TouchListener());
        // The render view must be focusable, even in touch mode, for key events to reach
        // RenderViewKeyListener.
        m_renderView.setFocusable(true);
        m_renderView.setFocusableInTouchMode(true);
        m_renderView.setOnKeyListener(new RenderViewKeyListener());

        m_textInputView = (EditText)this.findViewById(getResource("id", "text_input"));
        // The text field and its Enter button stay hidden until Renderer.beginTextInput shows
        // them.
        m_textInputView.setVisibility(View.INVISIBLE);
        // DONE puts a done action on the keyboard. NO_EXTRACT_UI keeps the keyboard from replacing
        // the game with a fullscreen editor.
        m_textInputView.setImeOptions(EditorInfo.IME_ACTION_DONE |
                                        EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_textInputView.setFocusable(true);
        m_textInputView.setFocusableInTouchMode(true);
        // ADJUST_NOTHING stops the window from resizing or panning when the keyboard opens, so the
        // render surface keeps its size.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        m_alertDialogListener = new GameActivity.AlertDialogListener();
        m_confirmDialogListener = new GameActivity.ConfirmDialogListener();

        // Every editor action ends input, not only DONE. The keyboard is hidden, both views are
        // hidden, and the text goes to the engine. These are the same steps as onTextInputEnter,
        // so the two must be changed together.
        m_textInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = m_textInputView.getText().toString();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(m_textInputView.getWindowToken(), 0);
                m_textInputView.setVisibility(View.INVISIBLE);
                m_textInputEnterView.setVisibility(View.INVISIBLE);
                byte[] utf8Text;
                try {
                    // The engine receives raw UTF-8 bytes. UTF-8 is a charset that every Java
                    // platform must support, so the fallback branch is not expected to run.
                    utf8Text = text.getBytes("UTF-8");
                } catch (UnsupportedEncodingException exception) {
                    Log.w(ms_packageName,
                          "Unable to convert string to utf-8 encoded bytes; falling back to default encoding: " +
                                exception.toString());
                    utf8Text = text.getBytes();
                }
                // Runs on the UI thread as a direct call and is not queued to the render thread.
                Jni.completeTextInput(utf8Text);
                return true;
            }
        });

        m_textInputView.setOnKeyListener(new View.OnKeyListener() {
            /* Accept KEYCODE_BACK to close the soft keyboard */
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Hiding the keyboard and sending the result happen only on key-up. Otherwise one
                // press would end input twice.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(m_textInputView.getWindowToken(), 0);
                        m_textInputView.setVisibility(View.INVISIBLE);
                        m_textInputEnterView.setVisibility(View.INVISIBLE);
                        // An empty byte array is the "cancelled" result, the same signal that
                        // cancelTextInput sends.
                        Jni.completeTextInput(new byte[]{});
                    }
                    // Both key-down and key-up of BACK are consumed, so BACK closes the text input
                    // instead of reaching the activity.
                    result = true;
                }
                return result;
            }
        });

        m_textInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // After every edit, a zero-length white foreground span is set at offset 0. With
                // both ends inclusive, the span can grow over text inserted at that point.
                m_textInputView.getText().setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, 0, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        m_textInputEnterView = (Button)this.findViewById(getResource("id", "text_input_enter"));
        m_textInputEnterView.setVisibility(View.INVISIBLE);

        // Read in our Facebook App Id from the resources.
        String facebookAppId = null;
        // Looked up by name because getResource returns 0 when the string resource does not exist.
        int id = getResource("string", "facebook_app_id");
        if (id != 0) {
            facebookAppId = getString(id);
        }
        
        // An empty or missing id leaves m_facebookSession null. Every later use, such as
        // onActivityResult and trackFacebookInstall, checks for null.
        if (facebookAppId != null && facebookAppId.length() > 0) {
            m_facebookSession = new FacebookSession(this, facebookAppId);
            Log.i(ms_packageName, String.format("Found facebook app id %s in resources.", facebookAppId));
        }
        else {
            Log.i(ms_packageName, "Unable to retrieve facebook app id from resources.");
        }

        // The hardware volume keys then control the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        m_pluggedIn = false;
        m_batteryLevel = 1.0f;
        m_batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // EXTRA_PLUGGED is nonzero for any power source, so AC, USB and wireless all count
                // as plugged in.
                m_pluggedIn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;

                // For example, level 45 and scale 100 give 0.45. If both extras are missing, the
                // defaults 100/100 give 1.0.
                float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                m_batteryLevel = level / scale;
            }
        };

        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once. onDestroy unregisters this receiver.
        registerReceiver(m_batteryLevelReceiver, batteryLevelFilter);

        // Touchpad support is only enabled on specific Sony Ericsson Xperia models; for those,
        // MotionEvent.getSource is looked up so touchpad events can be told apart.
        ms_touchpadSupport = Build.MANUFACTURER.equals("Sony Ericsson") &&
                             (Build.MODEL.equals("R800a") ||
                              Build.MODEL.equals("R800i") ||
                              Build.MODEL.equals("R800x") ||
                              Build.MODEL.equals("R800at") ||
                              Build.MODEL.equals("Z1i"));

        // getSource is looked up by reflection, so the call compiles and runs on platform versions
        // that lack it. A failed lookup leaves the method null.
        if (ms_touchpadSupport) {
            try {
                ms_motionEventGetSourceMethod = MotionEvent.class.getMethod("getSource");
            } catch (Exception e) {/* getSource not available; touchpad events are not detected */}
        }

        // The goal id is compared as a string, so only the exact value "0" skips tracking.
        if (!ms_mmediaGoalId.equals("0")) {
            MMAdView.startConversionTrackerWithGoalId(this, ms_mmediaGoalId);
        }

        // Does nothing unless ms_nativeXAppId has been set to a nonzero value.
        nativeXInitialize();

        // If we can see parameters in the url intent data, then we should ensure we register
        // that we were opened to handle a facebook request.
        // (to be grabbed by the core engine)
        Uri data = getIntent().getData();
        // Launch intents without data, such as from the launcher, skip this check.
        if (data != null) {
            if (data.getQueryParameter("request_ids") != null) {
                // Key 0 is used because this launch did not come from a notification.
                Jni.updateApplicationLaunchedByType("facebook_request", 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(m_batteryLevelReceiver);

        GoogleplayPurchaseService.shutdown();

        // The client is disconnected and dropped, so any object created by a later
        // googleGamesAuthLogin starts a fresh client.
        if (m_googleGamesClient != null) {
            m_googleGamesClient.disconnect();
            m_googleGamesClient = null;
        }

        super.onDestroy();
    }

    @Override protected void onStart() {
        super.onStart();

        if (m_googleGamesClient != null) {
            m_googleGamesClient.onStart();
        }

        // Together with onStop, onPause and onResume, this keeps ms_applicationInForeground equal
        // to the state of the latest lifecycle call.
        ms_applicationInForeground = true;

        // A fresh manager is created and loaded on each start. onStop saves it and sets it to
        // null, so its state only lives in storage while the activity is stopped.
        m_localNotificationManager = new LocalNotificationManager();
        m_localNotificationManager.load(getApplicationContext());
    }

    @Override protected void onStop() {
        super.onStop();

        if (m_googleGamesClient != null) {
            m_googleGamesClient.onStop();
        }

        ms_applicationInForeground = false;

        // Saved before being dropped, so notifications scheduled while started survive until the
        // next load.
        m_localNotificationManager.save(getApplicationContext());
        m_localNotificationManager = null;
    }

    @Override
    protected void onPause() {
        // The field is cleared and cancelTextInput then sends an empty result, so text input open
        // across a pause is always abandoned.
        m_textInputView.setText("");
        ms_applicationInForeground = false;
        super.onPause();

        // Cancel any pending text input
        cancelTextInput();

        // GLSurfaceView.onPause pauses the render thread. Jni.onPause is queued so that it runs on
        // that thread and not on the UI thread.
        m_renderView.onPause();
        m_renderView.queueEvent(new Runnable() {
            @Override
            public void run() {
               Jni.onPause();
           }
        });

        // Update AdColony status
        AdColony.pause();
    }

    @Override
    protected void onResume() {
        m_textInputView.setText("");
        ms_applicationInForeground = true;
        super.onResume();

        // Mirrors onPause: the render thread resumes and Jni.onResume is queued to run on it.
        m_renderView.onResume();
        m_renderView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Jni.onResume();
            }
        });

        // Update AdColony status
        AdColony.resume(this);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // Queued so the engine sees the focus change on the render thread, in order with its
        // frames.
        m_renderView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Jni.onFocusChanged(hasFocus);
            }
        });

       super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are routed by request code. A Facebook or Google result arriving with no session
        // or client is dropped, like the codes that have no branch.
        if (requestCode == ACTIVITY_CODE_FACEBOOK_AUTH && m_facebookSession != null) {
            m_facebookSession.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == ACTIVITY_CODE_IAP_GOOGLEPLAY) {
            GoogleplayPurchaseService.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == ACTIVITY_CODE_GOOGLE_AUTH_ERROR_RESOLUTION && m_googleGamesClient != null) {
            m_googleGamesClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // started the activity.
        setIntent(intent);

        Bundle extras = intent.getExtras();
        // get plus toString accepts the launch type whatever type the extra was stored with.
        Object launchType = extras != null ? extras.get("notification_launch_type") : null;
        String notificationLaunchType = launchType != null ? launchType.toString() : null;
        if (notificationLaunchType != null) {
            // The key is read as the long extra that showNotification writes (0 if missing).
            long notificationKeyCrc = extras.getLong("notification_key_crc", 0);

            Jni.updateApplicationLaunchedByType(notificationLaunchType, notificationKeyCrc);
        }
    }

    /**
     * Does the same work as the editor-action handler in onCreate: it takes the text, hides the
     * keyboard and both views, and sends UTF-8 bytes to the engine.
     */
    public void onTextInputEnter(View v) {
        String text = m_textInputView.getText().toString();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_textInputView.getWindowToken(), 0);
        m_textInputView.setVisibility(View.INVISIBLE);
        m_textInputEnterView.setVisibility(View.INVISIBLE);
        byte[] utf8Text;
        try {
            utf8Text = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            Log.w(ms_packageName,
                  "Unable to convert string to utf-8 encoded bytes; falling back to default encoding: " +
                      exception.toString());
            utf8Text = text.getBytes();
        }
        Jni.completeTextInput(utf8Text);
    }

    public GLSurfaceView getRenderView() {
        return m_renderView;
    }

    public long getAvailableCacheBytes() {
        // Returned unchanged when StatFs fails, for example when the cache path is missing:
        // 100,000,000 bytes.
        long freeBytes = 100 * 1000 * 1000;
        try {
            StatFs fs = new StatFs(m_cachePath);
            // The cast comes before the multiplication so the product is computed as a long. For
            // example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, which would overflow an
            // int.
            freeBytes = (long)fs.getAvailableBlocks() * fs.getBlockSize();
        } catch (Throwable t) {}
        return freeBytes;
    }

    /**
     * Runs only while no tracker exists. If the Facebook id is missing, the tracker stays null,
     * and a later call tries again.
     */
    public void nanigansLoad(String accountId) {
        if (m_nanigansTracker == null) {
            String facebookAppId = null;
            int id = getResource("string", "facebook_app_id");
            if (id != 0) {
                facebookAppId = getString(id);
            }

            if (facebookAppId == null || facebookAppId.length() == 0) {
                Log.w(ms_packageName, "Unable to initialize nanigans event tracker - no facebook id found.");
            }
            else {
                m_nanigansTracker = new NanigansEventTracker(this, accountId, facebookAppId);
                // Track the install event if we haven't already done so.
                SharedPreferences settings = getSharedPreferences("nanTrackingPrefs", MODE_PRIVATE);
                String installReported = settings.getString("installReported", null);
                if (installReported == null) {
                    m_nanigansTracker.trackInstall();
                    SharedPreferences.Editor settingsEditor = settings.edit();
                    settingsEditor.putString("installReported", "true");
                    settingsEditor.commit();
                }

                m_nanigansTracker.trackVisit();
            }
        }
    }

    public NanigansEventTracker getNanigansEventTracker() {
        return m_nanigansTracker;
    }

    /**
     * The first call only creates the client. Each later call, while the client exists, calls
     * login on it.
     */
    public void googleGamesAuthLogin(String androidClientId) {
        Log.w(ms_packageName, "Performing google games auth login.");
        if (m_googleGamesClient == null) {
            Log.w(ms_packageName, "Creating google games client.");
            m_googleGamesClient = new GoogleGamesClient(this, ms_packageName, androidClientId);
        }
        else {
            m_googleGamesClient.login();
        }
    }

    public void googleGamesAuthLogout() {
        Log.w(ms_packageName, "Performing google games auth logout.");
        // Logout is skipped while a sign-in is in progress, so the client is kept and not
        // disconnected.
        if (m_googleGamesClient != null && !m_googleGamesClient.isSigningIn()) {
            Log.w(ms_packageName, "Signing out from existing google games session.");
            m_googleGamesClient.disconnect();
            m_googleGamesClient = null;
        }
    }

    public void invalidateGoogleGamesAuthToken(String token) {
        if (m_googleGamesClient != null) {
            Log.w(ms_packageName, "Invalidating google games auth token.");
            m_googleGamesClient.invalidateAuthToken(token);
        }
    }

    public void showGoogleGamesAchievements() {
        if (m_googleGamesClient != null) {
            m_googleGamesClient.showAchievements();
        }
    }

    public void grantGoogleGamesAchievement(String achievementRef) {
        if (m_googleGamesClient != null) {
            m_googleGamesClient.grantAchievement(achievementRef);
        }
    }

    /**
     * The custom id, the configuration and the listener registration come before the ad object is
     * created. Until this runs, m_adColonyAd is null and adColonyIsVideoAvailable returns false.
     */
    public void adColonyLoad(String userId, String clientOptions) {
        AdColony.setCustomID(userId);
        AdColony.configure(this, clientOptions, ms_adColonyAppId, ms_adColonyZoneId);
        AdColony.addV4VCListener(this);
        m_adColonyAd = new AdColonyVideoAd();
    }

    public boolean adColonyIsVideoAvailable() {
        return (m_adColonyAd != null && m_adColonyAd.isReady());
    }

    public void adColonyShowVideo() {
        // Each show uses a fresh ad object. Whether it started decides which engine callback is
        // queued to the render thread.
        m_adColonyAd = new AdColonyVideoAd();
        if (m_adColonyAd.showV4VC(null, true)) {
            m_renderView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Jni.onAdColonyVideoStarted();
                }
            });
        }
        else {
            m_renderView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Jni.onAdColonyVideoUnavailable();
                }
            });
        }
    }

    /**
     * The user id travels as the intent's data URI, and the result comes back under
     * ACTIVITY_CODE_TRIALPAY.
     */
    public void trialpayShowOffers(String userId) {
        Intent intent = new Intent(this, TrialpayWebViewActivity.class);
        intent.setData(Uri.parse(userId));
        startActivityForResult(intent, ACTIVITY_CODE_TRIALPAY);
    }

    public void nativeXInitialize() {
        if (ms_nativeXAppId != 0) {
            AdvertiserManager.initialize(this, true);
            AdvertiserManager.appWasRun(ms_nativeXAppId);
        }
    }

    /**
     * The session is set up only for a nonzero app id. Unlike this method, the two show methods
     * below do not check the id.
     */
    public void nativeXLoad(String publisherUserId) {
        if (ms_nativeXAppId != 0) {
            ApplicationInputs applicationInputs = new ApplicationInputs();
            applicationInputs.setAppId(ms_nativeXAppId);
            applicationInputs.setPublisherUserId(publisherUserId);
            applicationInputs.setApplicationName(ms_applicationName);
            applicationInputs.setPackageName(ms_packageName);
            MonetizationManager.initialize(getApplicationContext(), applicationInputs);
            MonetizationManager.enableLogging(true);
            MonetizationManager.createSession();
        }
    }

    public void nativeXShowOffers() {
        MonetizationManager.showOfferWall();
    }

    public void nativeXShowFeaturedOffer() {
        MonetizationManager.showFeaturedOfferDialog(this);
    }

// -------------- Private -----------------

    private void install() {
        // Everything read here is captured once per onCreate and reused for every Jni.init call
        // the Renderer makes.
        m_configFile = loadTextFileAsset("Client.cfg");
        Locale locale = getResources().getConfiguration().locale;
        m_languageCode = locale.getLanguage();
        m_countryCode = locale.getCountry();
        m_systemVersion = android.os.Build.VERSION.RELEASE;
        m_deviceModel = android.os.Build.MODEL;
        // findDeviceId may write a random id into preferences, so this call can have a side effect
        // on first run.
        m_deviceId = findDeviceId();
        m_configPath = getFilesDir().getAbsolutePath();
        m_cachePath = getCacheDir().getAbsolutePath();

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(ms_packageName, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // FLAG_EXTERNAL_STORAGE is set when the app is installed on external storage.
            // getExternalCacheDir is then called by reflection. Any failure, including a null
            // directory, is caught and leaves the internal cache path.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                Method getExternalCacheDir = GameActivity.class.getMethod("getExternalCacheDir");
                File cachePathFile = (File)getExternalCacheDir.invoke(this);
                m_cachePath = cachePathFile.getAbsolutePath();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Four sources are tried in order, and the first valid one wins: ANDROID_ID unprefixed, the
     * telephony device id with "ATM:", the Wi-Fi MAC with "AWM:", then a stored random number with
     * "AGD:". Each rejected value is set to null so that the next stage runs.
     */
    private String findDeviceId() {
        // Device ID
        String deviceId = Settings.Secure.getString(getContentResolver(),
                                                    Settings.Secure.ANDROID_ID);

        // Check for broken android ID
        if (deviceId == null ||
            deviceId.length() != 16 ||
            deviceId.equals("22a000002aa99adc") ||
            deviceId.equals("3b90c6a7f18e2b85") ||
            deviceId.equals("40b961077bac71fd") ||
            deviceId.equals("4b128764f96e6743") ||
            deviceId.equals("575c2ef207c21d5b") ||
            deviceId.equals("67ef2b122f51423f") ||
            deviceId.equals("9774d56d682e549c") ||
            deviceId.equals("c7983e8558ffc224") ||
            deviceId.equals("c82b0c4fd0dd3d99") ||
            deviceId.equals("ce714dd396721112") ||
            deviceId.equals("f126921d6d74696f") ||
            deviceId.equals("f4f8b9f0fe44ad2d"))
            deviceId = null;

        // Phone ID
        if (deviceId == null) {
            // Reached only when ANDROID_ID is null, is not 16 characters long, or matches the
            // fixed list above.
            TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
                // Empty values and a fixed list of known placeholder ids are rejected.
                if (deviceId != null &&
                    deviceId.length() > 0 &&
                    !deviceId.equals("0") &&
                    !deviceId.equals("000000000000000") &&
                    !deviceId.equals("000039485642710") &&
                    !deviceId.equals("004999010640000") &&
                    !deviceId.equals("FFFFFFFFFFFFFF"))
                    deviceId = "ATM:" + deviceId;
                else
                    deviceId = null;
            }
        }

        // MAC address
        if (deviceId == null) {
            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                deviceId = wifiManager.getConnectionInfo().getMacAddress();
                // A valid MAC string is 17 characters: six two-digit hex groups joined by five
                // colons. The two listed placeholder addresses are rejected.
                if (deviceId != null &&
                    deviceId.length() == 17 &&
                    !deviceId.equals("00:00:00:00:00:00") &&
                    !deviceId.equals("00:11:22:33:44:55"))
                    deviceId = "AWM:" + deviceId;
                else
                    deviceId = null;
            }
        }

        // Random device ID
        if (deviceId == null) {
            // getPreferences uses a preferences file private to this activity class. The value 0
            // means no id has been stored yet.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            long id = prefs.getLong("id", 0);
            if (id == 0) {
                id = new Random().nextLong();
                prefs.edit().putLong("id", id).commit();
            }
            // For example, an id of 255 gives "AGD:ff", and -1 gives "AGD:ffffffffffffffff",
            // because toHexString prints negative values in two's complement.
            deviceId = "AGD:" + Long.toHexString(id);
        }

        return deviceId;
    }

    private String loadTextFileAsset(String path) {
        try {
            InputStream is = getAssets().open(path);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int size = 0;
            byte[] data = new byte[1024];
            try {
                // The asset is copied in 1 KB chunks. A read error stops the loop and keeps the
                // bytes read so far.
                while ((size = is.read(data)) != -1)
                    buffer.write(data, 0, size);
            } catch (IOException ignored) {
                Log.w(ms_packageName, "config load fail");
            }

            buffer.close();
            is.close();
            // ByteArrayOutputStream.toString decodes using the platform default charset.
            return buffer.toString();
        } catch (IOException e) {
            Log.w(ms_packageName, "config open fail");
            // Returns "" if the asset cannot be opened, so parseSource then returns "sts" and
            // Jni.init receives an empty config.
            return "";
        }
    }

    /**
     * Hides both views and reports an empty result. Unlike the BACK handler, it neither hides the
     * keyboard nor clears the text.
     */
    private void cancelTextInput() {
        m_textInputView.setVisibility(View.INVISIBLE);
        m_textInputEnterView.setVisibility(View.INVISIBLE);
        Jni.completeTextInput(new byte[]{});
    }

    private static boolean isTouchpadEvent(MotionEvent e)
    {
        if (ms_motionEventGetSourceMethod != null) {
            try {
                // getSource returns an int bit set, and the event counts as a touchpad event only
                // when it equals SOURCE_TOUCHPAD exactly. A failed invoke counts as a non-touchpad
                // event.
                return ((Integer)ms_motionEventGetSourceMethod.invoke(e)) == InputDevice.SOURCE_TOUCHPAD;
            } catch (Exception ignored) { }
        }

        return false;
    }

    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        // eglGetError returns one queued error per call, so the loop logs each error until
        // EGL_SUCCESS comes back.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
            Log.e(ms_packageName, String.format("%s: EGL error: 0x%x", prompt, error));
    }

    private static String parseSource(String config) {
        // Returns the value of the first trimmed line that starts with "source=": "  source=abc\r"
        // gives "abc", "source=a=b" gives "a" and "source=" gives "". "source = abc" does not
        // match, and with no match the result is "sts".
        for (String str : config.split("\n")) {
            String[] tokens = str.trim().split("=", -1);
            if (tokens[0].equals("source"))
                return tokens[1];
        }
        return "sts";
    }

// -------------- Our version of touchpad handling for Xperia -----------------

    private void setProcessTouchpadAsPointer(boolean processTouchpadAsPointer)
    {
        // The decor view's root view's parent is the window's view root. It is passed to native
        // code together with the flag, and any exception is logged.
        try {
            View root = getWindow().getDecorView().getRootView();
            if (root != null) {
                ViewParent viewRoot = root.getParent();
                if (viewRoot != null) {
                    Jni.processTouchpadAsPointer(viewRoot, processTouchpadAsPointer);
                }
            }
        } catch (Exception e) {
            Log.e(ms_packageName, "Unable to set processTouchpadAsPointer: " + e.toString());
        }
    }

    @Override
    public void onV4VCResult(boolean success, String name, int amount) {
        // The ad object is replaced only when one exists. The success flag, name and amount are
        // not passed to the engine.
        if (m_adColonyAd != null) {
            m_adColonyAd = new AdColonyVideoAd();
        }
        // The completion is queued to the render thread whatever the outcome.
        m_renderView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Jni.onAdColonyVideoCompleted();
            }
        });
    }


    /**
     * Turns touches on the render view into Jni touch calls. Stored positions are indexed by
     * pointer id, so ACTION_MOVE can report every tracked pointer.
     */
    private static class TouchListener implements View.OnTouchListener
    {
        /**
         * Only pointer ids 0 through 3 are tracked. Events for higher ids are skipped.
         */
        final int ms_maximumTouchCount = 4;

        float[] m_touchX = new float[ms_maximumTouchCount];
        float[] m_touchY = new float[ms_maximumTouchCount];

        public boolean onTouch(View view, MotionEvent event)
        {
            // Each touchpad pointer is mapped to pad 0 or 1 from its x value, and fixed offsets
            // are subtracted.
            if (isTouchpadEvent(event)) {
                final int touchpadCount = event.getPointerCount();
                for (int pointerIndex = 0; pointerIndex < touchpadCount; pointerIndex++) {
                    float currentX = event.getX(pointerIndex);
                    float currentY = event.getY(pointerIndex);
                    // For example, x=300, y=200 gives touchpadMove(0, 107, 20), and x=600, y=200
                    // gives touchpadMove(1, -173, 20).
                    if (currentX < 483) {
                        Jni.touchpadMove(0, (currentX - 193), (currentY - 180));
                    } else {
                        Jni.touchpadMove(1, (currentX - 773), (currentY - 180));
                    }
                }
            } else {
                // Update the stored touch locations (in preparation for ACTION_MOVE events)
                for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
                    // Positions are stored by pointer id, not by index, because indices shift as
                    // fingers go down and up while ids stay fixed.
                    int pointerId = event.getPointerId(pointerIndex);
                    if(pointerId >= 0 && pointerId < ms_maximumTouchCount) {
                        m_touchX[pointerId] = event.getX(pointerIndex);
                        m_touchY[pointerId] = event.getY(pointerIndex);
                    }
                }

                // For example, a second finger going down gives action 0x0105: the index bits
                // yield pointer index 1, and ACTION_MASK yields 5, which is ACTION_POINTER_DOWN.
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);
                if(pointerId >= 0 && pointerId < ms_maximumTouchCount) {
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    // Uses the positions stored by the loop above for the pointer this action
                    // refers to.
                    float currentX = m_touchX[pointerId];
                    float currentY = m_touchY[pointerId];

                    switch (action) {
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Fall-through
                        case MotionEvent.ACTION_DOWN:
                            Jni.touchBegin(currentX, currentY);
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            // Fall-through
                        case MotionEvent.ACTION_UP:
                            Jni.touchEnd(currentX, currentY);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A move reports every tracked pointer in the event, one touchMove
                            // call each, without ids. Native code receives only coordinates.
                            for (int i = 0; i < event.getPointerCount(); i++) {
                                int id = event.getPointerId(i);
                                if(id >= 0 && id < ms_maximumTouchCount) {
                                    currentX = m_touchX[id];
                                    currentY = m_touchY[id];
                                    Jni.touchMove(currentX, currentY);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            Jni.touchCancel(currentX, currentY);
                            break;
                        default:
                            // Don't do anything.
                            break;
                    }
                }
            }

            // Every event is consumed, including those for ignored pointer ids.
            return true;
        }
    };

// -------------- Private inner classes -----------------

    private static class EglContextFactory implements GLSurfaceView.EGLContextFactory {
        /**
         * 0x3098 is EGL's EGL_CONTEXT_CLIENT_VERSION attribute, which EGL10 does not define, so it
         * is declared here.
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        private boolean m_es2;

        public EglContextFactory(boolean es2) {
            m_es2 = es2;
        }

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            checkEglError("Before eglCreateContext", egl);
            // With m_es2 true, the list is {0x3098, 2, EGL_NONE}, which requests an OpenGL ES 2
            // context. The list must end with EGL_NONE.
            int[] attribList = {EGL_CONTEXT_CLIENT_VERSION, m_es2 ? 2 : 1, EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
            checkEglError("After eglCreateContext", egl);
            return context;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            // Called by GLSurfaceView when it gives up the context, for example on pause.
            egl.eglDestroyContext(display, context);
        }
    }

    private static class ConfirmDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton)
        {
            // Only the positive and negative buttons give an answer. Any other button value sends
            // nothing to the engine.
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                Jni.completeSystemConfirmMessage(true);
            } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                Jni.completeSystemConfirmMessage(false);
            }
        }
    }

    private static class AlertDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton)
        {
            // Any button completes the alert, because there is nothing to report beyond the
            // dismissal.
            Jni.completeSystemAlertMessage();
        }
    }

    /**
     * On failure, width and height are 0 and pixels is null, and that is what Jni.onUrlImageLoaded
     * receives.
     */
    private static class UrlImageLoaderResult
    {
        public final int m_width;
        public final int m_height;
        public final int[] m_pixels;

        public UrlImageLoaderResult(int width, int height, int[] pixels)
        {
            m_width = width;
            m_height = height;
            m_pixels = pixels;
        }
    }

    /**
     * The download and decode run on an AsyncTask worker thread. onPostExecute runs on the UI
     * thread and queues the result to the render thread.
     */
    private class UrlImageLoader extends AsyncTask<Void, Void, GameActivity.UrlImageLoaderResult> {
        private final String m_url;

        public UrlImageLoader(String url) {
            m_url = url;
        }

        @Override
        protected UrlImageLoaderResult doInBackground(Void... arg0) {
            Bitmap bm = null;
            try {
                // Failures to open, read or decode are all swallowed and leave bm null. The engine
                // then gets the empty result instead of an exception.
                URL url = new URL(m_url);
                URLConnection urlConnection = url.openConnection();
                InputStream inputStream = urlConnection.getInputStream();
                try {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    bm = BitmapFactory.decodeStream(bufferedInputStream);
                    bufferedInputStream.close();
                } catch (IOException e) {
                    // don't worry about failure
                }
                inputStream.close();
            } catch (IOException e) {
                // don't worry about failure
            }

            int width = 0, height = 0;
            int [] pixels = null;
            // Pixels are read one at a time, row by row, so pixels[y * width + x] holds the pixel
            // at (x, y).
            if (bm != null) {
                width = bm.getWidth();
                height = bm.getHeight();
                pixels = new int[width * height];
                int p = 0;
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        // For example, ARGB 0xFF112233 becomes 0xFF332211: alpha and green stay,
                        // and red and blue swap places.
                        int c = bm.getPixel(x, y);
                        // keep alpha and green, swap red and blue
                        pixels[p++] = (0xff00ff00 & c) | ((c >> 16) & 0xff) | ((c & 0xff) << 16);
                    }
                }
            }

            return new UrlImageLoaderResult(width, height, pixels);
        }

        @Override
        protected void onPostExecute(final UrlImageLoaderResult result) {
            m_renderView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Jni.onUrlImageLoaded(m_url, result.m_width, result.m_height, result.m_pixels);
                }
            });
        }
    }

    /**
     * Resolves a hostname on a worker thread and gives the engine IPv4 addresses packed into ints.
     * An unknown host yields an empty array.
     */
    private class Resolver extends AsyncTask<Void, Void, int[]> {
        private final String m_hostname;

        public Resolver(String hostname) {
            super();
            m_hostname = hostname;
        }

        @Override
        protected int[] doInBackground(Void... arg0) {
            int[] result;
            try {
                InetAddress[] addresses = InetAddress.getAllByName(m_hostname);
                result = new int[addresses.length];
                // Only IPv4 addresses fit the engine's ints; IPv6 ones are left out.
                int count = 0;
                for (int i = 0; i < addresses.length; ++i) {
                    byte[] address = addresses[i].getAddress();
                    if (address.length != 4) continue;
                    // Masking each byte with 0xff stops sign extension. A byte of -1 contributes
                    // 0xFF and not 0xFFFFFFFF, and the first byte ends up in the top 8 bits.
                    result[count++] = ((address[0] & 0xff) << 24) |
                                ((address[1] & 0xff) << 16) |
                                ((address[2] & 0xff) << 8) |
                                (address[3] & 0xff);
                }
                // Trims the array to the IPv4 entries actually written, so results of IPv6 lookups
                // leave no zero entries.
                result = Arrays.copyOf(result, count);
            } catch (UnknownHostException e) {
                result = new int[0];
            }
            return result;
        }

        @Override
        protected void onPostExecute(final int[] result) {
            // The callback runs on the render thread, in order with the engine's frames.
            m_renderView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Jni.completeAsyncResolve(m_hostname, result);
                }
            });
        }
    }

    /**
     * Maps a fixed set of Android keys and joystick buttons to engine key values, choosing the
     * value by whether Alt is held. Keys outside the map are left to the system.
     */
    private class RenderViewKeyListener implements View.OnKeyListener {
        private class WindowKey {
            /**
             * With a single argument, the key sends the same value with or without Alt.
             */
            public WindowKey(int altVal) {
                m_altValue = altVal;
                m_noAltValue = altVal;
            }

            public WindowKey(int altVal, int noAltVal) {
                m_altValue = altVal;
                m_noAltValue = noAltVal;
            }

            public int m_altValue;
            public int m_noAltValue;
        }

        /**
         * Keyed by Android key code. The map is filled once in the constructor and never changes
         * afterwards.
         */
        HashMap<Integer, WindowKey> m_gameKeys = new HashMap<Integer, WindowKey>();

        /**
         * BACK is the only entry with two values: 144 with Alt held and 0 without.
         */
        public RenderViewKeyListener() {
            // Android key codes mapped to engine key values
            m_gameKeys.put(KeyEvent.KEYCODE_BACK, new WindowKey(144, 0));
            m_gameKeys.put(KeyEvent.KEYCODE_MENU, new WindowKey(156));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_UP, new WindowKey(152));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_DOWN, new WindowKey(153));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_LEFT, new WindowKey(154));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_RIGHT, new WindowKey(155));
            m_gameKeys.put(KeyEvent.KEYCODE_ENTER, new WindowKey(27));
            m_gameKeys.put(KeyEvent.KEYCODE_SEARCH, new WindowKey(157));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_CENTER, new WindowKey(147));

            // joystick buttons
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_Y, new WindowKey(145));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_X, new WindowKey(146));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_SELECT, new WindowKey(148));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_START, new WindowKey(149));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_L1, new WindowKey(150));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_R1, new WindowKey(151));
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Unmapped keys return false, so volume keys and other unmapped keys keep their normal
            // system behaviour.
            if( !m_gameKeys.containsKey(keyCode) )
                return false;

            int engineKey;

            if( event.isAltPressed() )
                engineKey = m_gameKeys.get(keyCode).m_altValue;
            else
                engineKey = m_gameKeys.get(keyCode).m_noAltValue;

            switch( event.getAction() ) {
                case KeyEvent.ACTION_DOWN:
                    // Auto-repeats are consumed but not sent, so holding a key gives one onKeyDown
                    // and one onKeyUp.
                    if (event.getRepeatCount() == 0)
                        Jni.onKeyDown(engineKey);
                    return true;
                case KeyEvent.ACTION_UP:
                    if (event.getRepeatCount() == 0)
                        Jni.onKeyUp(engineKey);
                    return true;
            }

            // Actions other than down and up, such as ACTION_MULTIPLE, are not consumed.
            return false;
        }
    }

// -------------- Public inner classes -----------------

    public class PhoneContact {
        public String m_name;
        public String m_email;

        public PhoneContact(String name, String email)
        {
            m_name = name;
            m_email = email;
        }
    };

    /**
     * GL callbacks on the render thread drive Jni.init and Jni.step. The instance is passed to
     * Jni.init, and its other public methods act on the activity, mostly by posting to the UI
     * thread.
     */
    public class Renderer implements GLSurfaceView.Renderer {
        private Activity m_activity;
        private int m_width;
        private int m_height;
        private float m_dpi;

        public Renderer(Activity activity) {
            m_activity = activity;
        }

        public void onDrawFrame(GL10 gl) {
            // Called once per frame on the GL thread. The engine does all its drawing and updating
            // inside step.
            Jni.step();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Kindle Fire: use a height of 580 instead of 600
            if ("Kindle Fire".equals(m_deviceModel) && height == 600)
                height = 580;

            m_width = width;
            m_height = height;

            // The dpi value is the display's density bucket, such as 160 or 320, taken from the
            // default display's metrics.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            m_dpi = metrics.densityDpi;

            // Called on every size change, so the engine is re-initialised with the new size and
            // the device facts captured in install.
            Jni.init(m_width, m_height, m_dpi, this,
                     m_deviceId,
                     m_systemVersion,
                     m_deviceModel,
                     m_languageCode,
                     m_countryCode,
                     m_configFile,
                     m_configPath,
                     m_cachePath);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // The bit depths of the chosen surface are only logged.
            int[] params = new int[6];
            gl.glGetIntegerv(GL10.GL_RED_BITS, params, 0);
            gl.glGetIntegerv(GL10.GL_GREEN_BITS, params, 1);
            gl.glGetIntegerv(GL10.GL_BLUE_BITS, params, 2);
            gl.glGetIntegerv(GL10.GL_ALPHA_BITS, params, 3);
            gl.glGetIntegerv(GL10.GL_DEPTH_BITS, params, 4);
            gl.glGetIntegerv(GL10.GL_STENCIL_BITS, params, 5);

            Log.d(ms_packageName, String.format("gl: renderer:%s r:%d g:%d b:%d a:%d d:%d s:%d",
                gl.glGetString(GL10.GL_RENDERER),
                params[0], params[1], params[2], params[3], params[4], params[5]));

            // m_width is still 0 on the first creation, so that init happens in onSurfaceChanged.
            // On later creations, such as after a lost context, the last known size is reused
            // right away.
            if (m_width != 0)
                Jni.init(m_width, m_height, m_dpi, this,
                         m_deviceId,
                         m_systemVersion,
                         m_deviceModel,
                         m_languageCode,
                         m_countryCode,
                         m_configFile,
                         m_configPath,
                         m_cachePath);

            ((GameActivity)m_activity).setProcessTouchpadAsPointer(true);
        }

        /**
         * finish must run on the UI thread, so it is posted and not called from the GL thread.
         */
        public void exit() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((Activity)m_renderView.getContext()).finish();
                }
            });
        }

        public void requestNotificationToken()
        {
            NotificationReceiver.register(getApplicationContext(), ms_gcmSenderId);
        }

        /**
         * The key is narrowed to its low 32 bits. For example, 3,000,000,000 becomes
         * -1,294,967,296, while cancelLocalNotification passes the long unchanged.
         */
        public void scheduleLocalNotification(long notificationKeyCrc, String message, long timestamp)
        {
            if (m_localNotificationManager != null) {
                m_localNotificationManager.scheduleLocalNotification(getApplicationContext(), (int)notificationKeyCrc, message, timestamp);
            }
        }

        public void cancelLocalNotification(long notificationKeyCrc)
        {
            if (m_localNotificationManager != null) {
                m_localNotificationManager.cancelLocalNotification(getApplicationContext(), notificationKeyCrc);
            }
        }

        /**
         * Everything runs in a posted Runnable because views may only be touched on the UI thread.
         * Input ends through the editor action, the Enter button, BACK, or cancelTextInput.
         */
        public void beginTextInput(final int inputType,
                                   final byte[] utf8DefaultText,
                                   final byte[] utf8PlaceholderText,
                                   final int maximumLength,
                                   final boolean selectText)
        {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    String defaultText;
                    String placeholderText;
                    try {
                        defaultText = new String(utf8DefaultText, "UTF-8");
                        placeholderText = new String(utf8PlaceholderText, "UTF-8");
                    } catch (UnsupportedEncodingException exception) {
                        Log.w(ms_packageName,
                              "Unable to create string from bytes using the UTF-8 encoding; falling back to default string construction: " +
                              exception.toString());
                        defaultText = new String(utf8DefaultText);
                        placeholderText = new String(utf8PlaceholderText);
                    }
                    // Clears the old text before the new length filter is installed.
                    m_textInputView.setText("");
                    m_textInputView.setSelection(0, 0);
                    InputFilter[] filterArray = new InputFilter[1];
                    // The length filter applies to text set here as well as to typed text, so the
                    // selections below use the field's length, not the default text's.
                    filterArray[0] = new InputFilter.LengthFilter(maximumLength);
                    m_textInputView.setFilters(filterArray);
                    // 1 = password, 2 = email, 4 = number
                    if (inputType == 1) {
                        m_textInputView.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else if (inputType == 2) {
                        m_textInputView.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    } else if (inputType == 4) {
                        m_textInputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else {
                        m_textInputView.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    // The text passes through the length filter. With a maximum of 5, a
                    // 7-character default keeps only its first 5 characters.
                    m_textInputView.setText(defaultText);
                    m_textInputView.setHint(placeholderText);
                    m_textInputView.setSelection(m_textInputView.length(), m_textInputView.length());
                    m_textInputView.setVisibility(View.VISIBLE);
                    m_textInputEnterView.setVisibility(View.VISIBLE);
                    // Focus must move to the field before showSoftInput, or the keyboard has no
                    // target.
                    m_textInputView.requestFocus();
                    m_renderView.requestLayout();
                    // selectText selects the whole text so typing replaces it. Otherwise the caret
                    // sits at the end.
                    if (selectText) {
                        m_textInputView.setSelection(0, m_textInputView.length());
                    } else {
                        m_textInputView.setSelection(m_textInputView.length(), m_textInputView.length());
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard even though the request did not come from a
                    // user tap.
                    imm.showSoftInput(m_textInputView, InputMethodManager.SHOW_FORCED);
                }
            });
        }

        /**
         * Posted because the activity's cancelTextInput touches views.
         */
        public void cancelTextInput() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_renderView.getContext()).cancelTextInput();
                }
            });
        }

        /**
         * The dialog is built on the UI thread. Its single OK button goes to AlertDialogListener,
         * which completes the alert in the engine.
         */
        public void systemAlertMessage(final String title, final String message) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                    builder.setTitle(title)
                           .setMessage(message)
                           .setPositiveButton("OK", ((GameActivity)m_activity).m_alertDialogListener);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        /**
         * Both buttons share one listener, which tells them apart by button id and reports true or
         * false.
         */
        public void systemConfirmMessage(final String title, final String message, final String ok, final String cancel) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                    builder.setTitle(title)
                           .setMessage(message)
                           .setPositiveButton(ok, ((GameActivity)m_activity).m_confirmDialogListener)
                           .setNegativeButton(cancel, ((GameActivity)m_activity).m_confirmDialogListener);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        /**
         * True when at least one activity can handle ACTION_VIEW for the URL. Only handlers
         * matching CATEGORY_DEFAULT count.
         */
        public boolean canHandleUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }

        /**
         * When no activity can open the URL, it is silently ignored.
         */
        public void handleUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {}
        }

        /**
         * The body is parsed as HTML into styled text. The user then picks an app from a chooser
         * titled "Email:".
         */
        public void handleEmail(String addr, String subject, String body) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            String[] targets = { addr };
            intent.putExtra(Intent.EXTRA_EMAIL,   targets);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT,    Html.fromHtml(body));
            try {
                startActivity(Intent.createChooser(intent, "Email:"));
            } catch (ActivityNotFoundException ignored) {}
        }

        /**
         * Returns null on failure. openFd also fails for assets stored compressed in the package.
         */
        public AssetFileDescriptor getAssetFd(String path) {
            AssetFileDescriptor afd = null;
            try {
                afd = getAssets().openFd(path);
            } catch (IOException ignored) {}
            return afd;
        }

        public boolean isPluggedIn() {
            return m_pluggedIn;
        }

        public float getBatteryLevel() {
            return m_batteryLevel;
        }

        /**
         * Free space of the cache directory, falling back to 100,000,000 bytes as described in
         * getAvailableCacheBytes.
         */
        public long getFreeDisk() {
            return ((GameActivity)m_activity).getAvailableCacheBytes();
        }

        /**
         * The raw ANDROID_ID with none of findDeviceId's filtering, and "" when it is null.
         */
        public String getHardwareDeviceId() {
            String deviceId = Settings.Secure.getString(getContentResolver(),
                                                        Settings.Secure.ANDROID_ID);
            if (deviceId == null)
                deviceId = "";
            return deviceId;
        }

        /**
         * Returns "" when there is no telephony service or no device id.
         */
        public String getHardwareImei() {
            String imei = "";

            TelephonyManager telephonyManager = (TelephonyManager)
                                getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                imei = telephonyManager.getDeviceId();
                if (imei == null)
                    imei = "";
            }

            return imei;
        }

        /**
         * Returns "" when there is no Wi-Fi service or no MAC address.
         */
        public String getHardwareMacAddress() {
            String mac = "";

            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                mac = wifiManager.getConnectionInfo().getMacAddress();
                if (mac == null)
                    mac = "";
            }

            return mac;
        }

        /**
         * Posted because an AsyncTask must be started on the UI thread.
         */
        public void beginUrlImageLoad(final String url)
        {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    (new UrlImageLoader(url)).execute();
                }
            });
        }

        /**
         * Posted for the same reason as beginUrlImageLoad. The answer comes back through
         * Jni.completeAsyncResolve.
         */
        public void beginAsyncResolve(final String hostname)
        {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    (new Resolver(hostname)).execute();
                }
            });
        }

        /**
         * The null check happens inside the posted Runnable, so a session missing at that moment
         * is simply skipped.
         */
        public void trackFacebookInstall() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    if (m_facebookSession != null) {
                        m_facebookSession.trackInstall();
                    }
                }
            });

        }

        public FacebookSession getFacebookSession() {
            return m_facebookSession;
        }

        /**
         * This method and the other Google Games wrappers below post to the UI thread and call the
         * activity method of the same name.
         */
        public void googleGamesAuthLogin(final String androidClientId) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_activity).googleGamesAuthLogin(androidClientId);
                }
            });
        }

        public void googleGamesAuthLogout() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_activity).googleGamesAuthLogout();
                }
            });
        }

        public void invalidateGoogleGamesAuthToken(final String token) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_activity).invalidateGoogleGamesAuthToken(token);
                }
            });
        }

        public void showGoogleGamesAchievements() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_activity).showGoogleGamesAchievements();
                }
            });
        }

        public void grantGoogleGamesAchievement(final String achievementRef) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_activity).grantGoogleGamesAchievement(achievementRef);
                }
            });
        }

        public void adColonyLoad(final String userId, final String clientOptions) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_activity).adColonyLoad(userId, clientOptions);
                }
            });
        }

        /**
         * Not posted: it runs on the caller's thread and returns at once.
         */
        public boolean adColonyIsVideoAvailable() {
            return ((GameActivity)m_activity).adColonyIsVideoAvailable();
        }

        /**
         * Not posted either: the show and the queued started or unavailable callback happen on the
         * caller's thread.
         */
        public void adColonyShowVideo() {
            ((GameActivity)m_activity).adColonyShowVideo();
        }

        public void nanigansLoad(final String accountId) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_activity).nanigansLoad(accountId);
                }
            });
        }

        /**
         * Reads the activity's field directly, so it is null until a posted nanigansLoad has run
         * with a Facebook id.
         */
        public NanigansEventTracker getNanigansEventTracker() {
            return ((GameActivity)m_activity).m_nanigansTracker;
        }

        public void trialpayShowOffers(final String publisherId) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_activity).trialpayShowOffers(publisherId);
                }
            });
        }

        public void nativeXLoad(final String publisherUserId) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_activity).nativeXLoad(publisherUserId);
                }
            });
        }

        public void nativeXShowOffers() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_activity).nativeXShowOffers();
                }
            });
        }

        public void nativeXShowFeaturedOffer() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)m_activity).nativeXShowFeaturedOffer();
                }
            });
        }

        public void reportSource(String source) {
            // Intentionally empty.
        }

        /**
         * True only on the supported touchpad models, and only while the navigation hardware is
         * exposed (NAVIGATIONHIDDEN_NO).
         */
        public boolean isTouchpadOpen() {
            return (ms_touchpadSupport && getResources().getConfiguration().navigationHidden == Configuration.NAVIGATIONHIDDEN_NO);
        }

        /**
         * The purchase methods call GoogleplayPurchaseService directly on the caller's thread.
         * Results reach the engine through the onInAppPurchase callbacks in Jni.
         */
        public boolean iapIsSupported() {
            return GoogleplayPurchaseService.isAvailable();
        }

        public void iapRetrieveProductPrices(Set<String> productIds) {
            GoogleplayPurchaseService.retrieveProductPrices(productIds);
        }

        public void iapInitiatePurchase(String transactionId, String productId) {
            GoogleplayPurchaseService.initiatePurchase(transactionId, productId);
        }

        public void iapCompletePurchase(String transactionId) {
            GoogleplayPurchaseService.completePurchase(transactionId);
        }

        /**
         * API level 9 or higher.
         */
        public boolean deviceCanShowLongNotifications() {
            return Build.VERSION.SDK_INT >= 9;
        }
    }

// -------------- Native interface -----------------

    public static class Jni {
        /**
         * Native entry points into the engine. Lifecycle, focus, ad, text, dialog, resolve and
         * image callbacks are queued to the render thread by this file, except completeTextInput,
         * which is called on the UI thread.
         */
        public static native void onPause();
        public static native void onResume();
        public static native void onFocusChanged(boolean focused);
        public static native void onKeyUp(int key);
        public static native void onKeyDown(int key);
        public static native void onGoogleAuthSetPlayerCredentials(String accountName,
                                                                  String authToken,
                                                                  String playerName);
        public static native void onGoogleAuthSignInFailed();
        public static native void onFacebookLogin(String userId, String accessToken);
        public static native void onFacebookFriend(String userId, byte[] utf8Name, boolean authorizedApp, String pictureUrl);
        public static native void onFacebookLogout();
        public static native void onFacebookRequest(String requestId, String fromUserId, String requestData);
        public static native void onFacebookRequestSent(String requestType, String recipientUserIds);
        public static native void onAdColonyVideoStarted();
        public static native void onAdColonyVideoCompleted();
        public static native void onAdColonyVideoUnavailable();
        public static native void updatePushNotificationDeviceToken(String token);
        public static native void updateApplicationLaunchedByType(String type, long notificationKeyCrc);
        /**
         * Receives the surface size, dpi, the Renderer that native code can call back into, and
         * the device facts gathered by install.
         */
        public static native void init(int width, int height, float dpi, Renderer renderer,
                                       String deviceId, String systemVersion,
                                       String deviceModel, String languageCode,
                                       String countryCode, String configFile,
                                       String configPath, String cachePath);
        public static native void step();
        public static native void touchBegin(float x, float y);
        public static native void touchEnd(float x, float y);
        public static native void touchMove(float x, float y);
        public static native void touchCancel(float x, float y);
        /**
         * id is 0 or 1, chosen by TouchListener from the touch x value.
         */
        public static native void touchpadMove(int id, float x, float y);
        /**
         * viewRoot is the parent of the decor's root view, passed by setProcessTouchpadAsPointer.
         */
        public static native boolean processTouchpadAsPointer(ViewParent viewRoot, boolean processAsPointer);
        public static native void completeAsyncResolve(String hostname, int[] addresses);
        public static native void onUrlImageLoaded(String url, int width, int height, int[] pixels);
        public static native void completeSystemAlertMessage();
        public static native void completeSystemConfirmMessage(boolean ok);
        /**
         * Text arrives as UTF-8 bytes. An empty array is what this file sends when input is
         * cancelled.
         */
        public static native void completeTextInput(byte[] text);
        public static native void onInAppPurchaseSkusReceived(ProductList skus);
        public static native void onInAppPurchaseFailure(String productId, byte[] utf8Error);
        public static native void onInAppPurchaseSuccess(String transactionId, String productId,
                                                         String transactionReceipt, String receiptSignature);

    }
}
