/*
 * Empty base for push handlers. Everything they inherit comes from NotificationDataHandler.
 */
package ch.albenor.pathshare.services.push;

public abstract class PushHandler extends NotificationDataHandler {
}
