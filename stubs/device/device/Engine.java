/*
 * Stand-in for the game's native engine: a Robolectric shadow of GameActivity.Jni. Every native
 * method records its call (name and arguments, UTF-8 byte arrays as text) and prints it; init keeps
 * the Renderer that it is handed, so the launcher and the tests can call it as the engine does.
 * It is not a game.
 */
package device;

import android.os.Looper;
import android.view.ViewParent;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sts.game.GameActivity;
import sts.game.iap.Product;
import sts.game.iap.ProductList;

import static org.robolectric.Shadows.shadowOf;

@Implements(GameActivity.Jni.class)
public class Engine {
    /** Every call the engine received, in order, as "name(arg, arg)". */
    public static final List<String> ms_calls = new CopyOnWriteArrayList<String>();
    /** The Renderer handed to the last init. */
    public static volatile GameActivity.Renderer ms_renderer;

    private static void record(String name, Object... args) {
        List<String> texts = new ArrayList<String>();
        for (Object arg : args) {
            if (arg instanceof byte[]) {
                texts.add(new String((byte[])arg, StandardCharsets.UTF_8));
            } else if (arg instanceof int[]) {
                texts.add(Arrays.toString((int[])arg));
            } else if (arg instanceof ProductList) {
                List<String> products = new ArrayList<String>();
                for (Product product : ((ProductList)arg).getProducts()) {
                    products.add(product.getProductId() + "=" + product.getPrice());
                }
                texts.add(products.toString());
            } else {
                texts.add(String.valueOf(arg));
            }
        }
        String call = name + "(" + String.join(", ", texts) + ")";
        System.out.println("engine: " + call);
        ms_calls.add(call);
    }

    /**
     * Runs the main looper until a call that starts with prefix has arrived (from the GL thread,
     * a background task or the main thread), or fails after ten seconds.
     * @return the first such call.
     */
    public static String await(String prefix) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            for (String call : ms_calls) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the engine got no " + prefix + " in " + ms_calls);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A GL10 as the device's GL would hand it to the Renderer: no bits, a named renderer. */
    public static GL10 gl() {
        // glGetString gives this same text for any name it is asked for, whereas real GL gives the
        // vendor, renderer, version or extensions string for that name; every other call here does
        // nothing and returns null.
        return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> method.getName().equals("glGetString") ? "engine stand-in" : null);
    }

    @Implementation protected static void onPause() { record("onPause"); }
    @Implementation protected static void onResume() { record("onResume"); }
    @Implementation protected static void onFocusChanged(boolean focused) { record("onFocusChanged", focused); }
    @Implementation protected static void onKeyUp(int key) { record("onKeyUp", key); }
    @Implementation protected static void onKeyDown(int key) { record("onKeyDown", key); }
    @Implementation protected static void onGoogleAuthSetPlayerCredentials(String accountName, String authToken, String playerName) {
        record("onGoogleAuthSetPlayerCredentials", accountName, authToken, playerName);
    }
    @Implementation protected static void onGoogleAuthSignInFailed() { record("onGoogleAuthSignInFailed"); }
    @Implementation protected static void onFacebookLogin(String userId, String accessToken) { record("onFacebookLogin", userId, accessToken); }
    @Implementation protected static void onFacebookFriend(String userId, byte[] utf8Name, boolean authorizedApp, String pictureUrl) {
        record("onFacebookFriend", userId, utf8Name, authorizedApp, pictureUrl);
    }
    @Implementation protected static void onFacebookLogout() { record("onFacebookLogout"); }
    @Implementation protected static void onFacebookRequest(String requestId, String fromUserId, String requestData) {
        record("onFacebookRequest", requestId, fromUserId, requestData);
    }
    @Implementation protected static void onFacebookRequestSent(String requestType, String recipientUserIds) { record("onFacebookRequestSent", requestType, recipientUserIds); }
    @Implementation protected static void onAdColonyVideoStarted() { record("onAdColonyVideoStarted"); }
    @Implementation protected static void onAdColonyVideoCompleted() { record("onAdColonyVideoCompleted"); }
    @Implementation protected static void onAdColonyVideoUnavailable() { record("onAdColonyVideoUnavailable"); }
    @Implementation protected static void updatePushNotificationDeviceToken(String token) { record("updatePushNotificationDeviceToken", token); }
    @Implementation protected static void updateApplicationLaunchedByType(String type, long notificationKeyCrc) {
        record("updateApplicationLaunchedByType", type, notificationKeyCrc);
    }
    @Implementation protected static void init(int width, int height, float dpi, GameActivity.Renderer renderer,
                                               String deviceId, String systemVersion,
                                               String deviceModel, String languageCode,
                                               String countryCode, String configFile,
                                               String configPath, String cachePath) {
        ms_renderer = renderer;
        record("init", width, height, dpi, deviceId, systemVersion, deviceModel, languageCode, countryCode,
               configFile, configPath, cachePath);
    }
    @Implementation protected static void step() { record("step"); }
    @Implementation protected static void touchBegin(float x, float y) { record("touchBegin", x, y); }
    @Implementation protected static void touchEnd(float x, float y) { record("touchEnd", x, y); }
    @Implementation protected static void touchMove(float x, float y) { record("touchMove", x, y); }
    @Implementation protected static void touchCancel(float x, float y) { record("touchCancel", x, y); }
    @Implementation protected static void touchpadMove(int id, float x, float y) { record("touchpadMove", id, x, y); }
    @Implementation protected static boolean processTouchpadAsPointer(ViewParent viewRoot, boolean processAsPointer) {
        record("processTouchpadAsPointer", processAsPointer);
        return true;
    }
    @Implementation protected static void completeAsyncResolve(String hostname, int[] addresses) { record("completeAsyncResolve", hostname, addresses); }
    @Implementation protected static void onUrlImageLoaded(String url, int width, int height, int[] pixels) {
        record("onUrlImageLoaded", url, width, height, pixels);
    }
    @Implementation protected static void completeSystemAlertMessage() { record("completeSystemAlertMessage"); }
    @Implementation protected static void completeSystemConfirmMessage(boolean ok) { record("completeSystemConfirmMessage", ok); }
    @Implementation protected static void completeTextInput(byte[] text) { record("completeTextInput", text); }
    @Implementation protected static void onInAppPurchaseSkusReceived(ProductList skus) { record("onInAppPurchaseSkusReceived", skus); }
    @Implementation protected static void onInAppPurchaseFailure(String productId, byte[] utf8Error) {
        record("onInAppPurchaseFailure", productId, utf8Error);
    }
    @Implementation protected static void onInAppPurchaseSuccess(String transactionId, String productId, String transactionReceipt, String receiptSignature) {
        record("onInAppPurchaseSuccess", transactionId, productId, transactionReceipt, receiptSignature);
    }
}
