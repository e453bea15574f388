package sts.game;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import device.Device;
import device.Engine;
import sts.game.iap.googleplay.GoogleplayPurchaseService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the game activity as the launcher does, with the device's stand-ins registered, and
 * hands the tests the Renderer that the engine gets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
    protected PlayStore m_store;
    protected ActivityController<Game> m_controller;
    protected Game m_activity;
    protected GameActivity.Renderer m_renderer;

    @Before
    public void installDevice() {
        // The purchase service's statics outlive a test's application: start each test afresh.
        ReflectionHelpers.setStaticField(GoogleplayPurchaseService.class, "ms_helper", null);
        ReflectionHelpers.setStaticField(GoogleplayPurchaseService.class, "ms_operationQueue", new ArrayList<Object>());
        ReflectionHelpers.setStaticField(GoogleplayPurchaseService.class, "ms_ready", false);
        Engine.ms_calls.clear();
        m_store = Device.install();
    }

    @After
    public void closeActivity() {
        if (m_controller != null && !m_activity.isDestroyed()) {
            m_controller.destroy();
        }
    }

    protected Game launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected Game launch(Intent intent) {
        m_controller = Robolectric.buildActivity(Game.class, intent).setup();
        m_activity = m_controller.get();
        m_renderer = Device.renderer(m_activity);
        return m_activity;
    }

    /** Creates the GL surface as the device's GL does, which gives the engine its init. */
    protected void createSurface() {
        m_renderer.onSurfaceCreated(Engine.gl(), null);
        m_renderer.onSurfaceChanged(Engine.gl(), 800, 480);
    }

    protected static String await(String prefix) {
        return Engine.await(prefix);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out in " + Engine.ms_calls);
            }
            idle();
            Thread.sleep(10);
        }
    }

    /** Lets the GL thread and background tasks run, then fails if the engine got such a call. */
    protected static void assertNoCall(String prefix) throws InterruptedException {
        Thread.sleep(200);
        idle();
        for (String call : Engine.ms_calls) {
            if (call.startsWith(prefix)) {
                throw new AssertionError("unexpected " + call);
            }
        }
    }
}
