/*
 * Checks what the game reports when launched: hidden text input, the launch type taken from a
 * request link, a Facebook logout with no cached token, the engine init values and frame steps
 * from the GL surface, and how the config source is parsed.
 */
package sts.game;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import device.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends GameTestCase {
    @Test
    public void launchHidesInputAndReportsFacebookStateAndRequestLaunch() {
        // The request_ids query must make the launch report type facebook_request with key 0.
        Game activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/game?request_ids=11,12")));

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.text_input).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.text_input_enter).getVisibility());
        assertEquals("updateApplicationLaunchedByType(facebook_request, 0)", await("updateApplicationLaunchedByType"));
        // No token is cached, so the session made at launch reports a logout.
        await("onFacebookLogout");
        await("onResume");
    }

    @Test
    public void surfaceGivesInitWithDeviceValuesAndFramesGiveStep() {
        launch();
        m_renderer.onSurfaceCreated(Engine.gl(), null);
        assertTrue(Engine.ms_calls.contains("processTouchpadAsPointer(true)"));
        m_renderer.onSurfaceChanged(Engine.gl(), 800, 480);

        String path = m_activity.getFilesDir().getAbsolutePath();
        String cache = m_activity.getCacheDir().getAbsolutePath();
        // Init must get the surface size, the density, device and locale values, the config text
        // and the files and cache directories.
        assertEquals("init(800, 480, 160.0, AWM:02:00:00:00:00:00, 15, robolectric, en, US, source=device\n, "
            + path + ", " + cache + ")", await("init"));
        m_renderer.onDrawFrame(Engine.gl());
        await("step");

        // A surface made again after a context loss re-inits with the last size.
        Engine.ms_calls.clear();
        // The same renderer keeps the last size, so a new surface re-inits without a new size
        // change.
        m_renderer.onSurfaceCreated(Engine.gl(), null);
        assertTrue(await("init").startsWith("init(800, 480, "));
    }

    @Test
    public void configSourceIsReadFromItsLine() {
        // The source is the value after "source=" on its line; an empty value stays empty, and a
        // config without that line gives "sts".
        assertEquals("device", parseSource("# bundled\nsource=device\n"));
        assertEquals("", parseSource("source=\n"));
        assertEquals("sts", parseSource(""));
    }

    private static String parseSource(String config) {
        // parseSource is a private static method, so it is called through reflection.
        return ReflectionHelpers.callStaticMethod(GameActivity.class, "parseSource", ClassParameter.from(String.class, config));
    }
}
