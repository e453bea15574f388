/*
 * The launcher: the device's part under Robolectric, the game's Android host. It registers the
 * device's stand-ins (the Play Store's billing service, the Facebook app's attribution provider),
 * launches the game activity, creates the GL surface through the Renderer as the device's GL does,
 * draws a few frames, then pauses and stops the activity. Engine prints what the engine gets.
 * Run: mvn -q test -Dtest=Device
 */
package device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStore;
import com.facebook.katana.provider.AttributionIdProvider;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import sts.game.Game;
import sts.game.GameActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Device {
    /**
     * Registers the device's stand-ins with Robolectric, as the device has them installed.
     * @return the Play Store's billing service, for its catalogue.
     */
    public static PlayStore install() {
        Application application = RuntimeEnvironment.getApplication();
        PlayStore store = new PlayStore(application);
        Intent bind = new Intent(PlayStore.BIND_ACTION).setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        Robolectric.setupContentProvider(AttributionIdProvider.class, AttributionIdProvider.AUTHORITY);
        return store;
    }

    /** The Renderer that the activity handed to its render view. */
    public static GameActivity.Renderer renderer(GameActivity activity) {
        return ReflectionHelpers.getField(activity.getRenderView(), "mRenderer");
    }

    @Test
    public void run() {
        install().addSku("coins", "$0.99");
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();

        GameActivity.Renderer renderer = renderer(controller.get());
        GL10 gl = Engine.gl();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 1280, 720);
        for (int frame = 0; frame < 3; frame++) {
            renderer.onDrawFrame(gl);
        }

        controller.pause();
        Engine.await("onPause");
        controller.stop();
    }
}
