package ru.galtatra.communication.notification;

/**
 * Told when the link it depends on is lost.
 */
public interface INotification {
    void notification();
}
