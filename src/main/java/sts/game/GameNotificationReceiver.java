package sts.game;

/**
 * Receives the game's local alarms and push messages.
 */
public class GameNotificationReceiver extends NotificationReceiver {
}
