package sts.game;

/**
 * The game's activity: loads the engine's native library behind GameActivity.Jni.
 */
public class Game extends GameActivity {
    static {
        System.loadLibrary("game");
    }
}
