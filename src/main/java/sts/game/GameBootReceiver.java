package sts.game;

/**
 * Sets the game's local alarms again after a restart.
 */
public class GameBootReceiver extends BootReceiver {
}
