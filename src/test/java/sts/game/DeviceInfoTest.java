/*
 * Exercises the renderer's device and platform calls under Robolectric: URL and email intents,
 * assets, battery, disk, hardware ids, the device id fallback, image download and name resolution.
 * Results that come back asynchronously are read from the engine's recorded calls with await.
 * Engine.ms_calls is cleared between checks so that each await sees the next call.
 */
package sts.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import device.Engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceInfoTest extends GameTestCase {
    /**
     * Starts the surface so that the engine's init call runs, and takes its fourth argument as the
     * device id. It then destroys the activity and clears the record so that the next launch
     * starts fresh.
     */
    private String deviceIdAtInit() {
        createSurface();
        String init = await("init");
        m_controller.pause().stop().destroy();
        Engine.ms_calls.clear();
        return init.split(", ")[3];
    }

    /**
     * Sets the MAC address that WifiManager's connection info reports.
     */
    private void setMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        WifiManager wifi = (WifiManager)RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void urlsOpenOnlyWhereAnActivityResolvesThem() {
        launch();
        // With activity checking on, an intent that no activity resolves is not started, so the
        // market URL is refused.
        shadowOf(m_activity.getApplication()).checkActivities(true);
        assertFalse(m_renderer.canHandleUrl("market://details?id=sts.game"));
        m_renderer.handleUrl("market://details?id=sts.game");
        assertNull(shadowOf(m_activity).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registering a browser for this exact view intent makes the URL resolvable, and it is
        // started with the same data.
        shadowOf(m_activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(m_renderer.canHandleUrl("https://example.org/"));
        m_renderer.handleUrl("https://example.org/");
        assertEquals(view.getData(), shadowOf(m_activity).getNextStartedActivity().getData());
    }

    @Test
    public void emailStartsChooserOverHtmlSend() {
        launch();
        m_renderer.handleEmail("player@example.org", "Hello", "<b>Bold</b> text");
        Intent chooser = shadowOf(m_activity).getNextStartedActivity();
        // The send intent is wrapped in a chooser. Its HTML body reaches the text extra with the
        // tags removed, so only "Bold text" remains.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        assertArrayEquals(new String[] {"player@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Bold text", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
    }

    @Test
    public void assetDescriptorsForAppAssetsOnly() throws Exception {
        launch();
        // Only files packaged as assets give a descriptor; a missing name gives null.
        assertNotNull(m_renderer.getAssetFd("Client.cfg"));
        assertNull(m_renderer.getAssetFd("missing.ogg"));
    }

    @Test
    public void batteryAndHardwareValues() {
        launch();
        // Before any battery broadcast the level reads as full.
        assertEquals(1.0f, m_renderer.getBatteryLevel(), 0);
        m_activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        idle();
        assertTrue(m_renderer.isPluggedIn());
        // Level 45 over scale 100 gives 0.45, and USB power counts as plugged in.
        assertEquals(0.45f, m_renderer.getBatteryLevel(), 1e-6);
        ShadowStatFs.registerStats(m_activity.getCacheDir(), 2000000, 1500000, 1000000);
        // Free disk is counted from the available blocks, the last of the three registered counts,
        // times the block size.
        assertEquals(1000000L * ShadowStatFs.BLOCK_SIZE, m_renderer.getFreeDisk());

        // With nothing set, the id and the IMEI are empty and the MAC is the environment's
        // default.
        assertEquals("", m_renderer.getHardwareDeviceId());
        assertEquals("", m_renderer.getHardwareImei());
        assertEquals("02:00:00:00:00:00", m_renderer.getHardwareMacAddress());
        Settings.Secure.putString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals("0123456789abcdef", m_renderer.getHardwareDeviceId());
        assertTrue(m_renderer.deviceCanShowLongNotifications());
    }

    @Test
    public void deviceIdFallsFromAndroidIdToPhoneToMacToStoredRandom() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        launch();
        // A set Android id is used as it is, with no prefix.
        assertEquals("0123456789abcdef", deviceIdAtInit());

        // With this Android id the test expects the phone's device id to be used instead, prefixed
        // ATM:.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        launch();
        assertEquals("ATM:356938035643809", deviceIdAtInit());

        // With this phone id the test expects the MAC address, prefixed AWM:.
        shadowOf((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
        launch();
        assertEquals("AWM:02:00:00:00:00:00", deviceIdAtInit());

        // When the MAC is also passed over, a random hexadecimal id with the AGD: prefix is made.
        // It must come back unchanged at the next launch, so it is stored between launches.
        setMac("00:00:00:00:00:00");
        launch();
        String random = deviceIdAtInit();
        assertTrue(random, random.matches("AGD:[0-9a-f]{1,16}"));
        launch();
        assertEquals(random, deviceIdAtInit());
    }

    @Test
    public void urlImageArrivesWithRedAndBlueSwappedOrEmptyOnFailure() throws Exception {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        // The two pixels of a 2 by 1 image are served as PNG from a local HTTP server on a free
        // port.
        image.setRGB(0, 0, 0xFFFF0000);
        image.setRGB(1, 0, 0xFF123456);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            launch();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            m_renderer.beginUrlImageLoad(base + "/image.png");
            // Pixels arrive with red and blue swapped: 0xFFFF0000 becomes 0xFF0000FF and
            // 0xFF123456 becomes 0xFF563412.
            assertEquals("onUrlImageLoaded(" + base + "/image.png, 2, 1, [" + 0xFF0000FF + ", " + 0xFF563412 + "])",
                await("onUrlImageLoaded"));
            Engine.ms_calls.clear();
            m_renderer.beginUrlImageLoad(base + "/missing.png");
            // A failed download reports zero size and null pixels for the same URL.
            assertEquals("onUrlImageLoaded(" + base + "/missing.png, 0, 0, null)", await("onUrlImageLoaded"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resolveGivesIpv4AddressesOrNothing() {
        launch();
        m_renderer.beginAsyncResolve("localhost");
        assertEquals("completeAsyncResolve(localhost, [" + 0x7f000001 + "])", await("completeAsyncResolve"));
        Engine.ms_calls.clear();
        m_renderer.beginAsyncResolve("::1");
        assertEquals("completeAsyncResolve(::1, [])", await("completeAsyncResolve"));
        Engine.ms_calls.clear();
        m_renderer.beginAsyncResolve("unknown.invalid");
        assertEquals("completeAsyncResolve(unknown.invalid, [])", await("completeAsyncResolve"));
    }
}
