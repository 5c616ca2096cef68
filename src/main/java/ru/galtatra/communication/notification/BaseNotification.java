/*
 * Base for watchers that run the subclass's check() on one daemon thread until it returns false,
 * the cancel flag is set, or a newer subscription replaces the thread. subscribe needs no thread
 * to be running, and setObject must accept the object before condition() is asked.
 */
package ru.galtatra.communication.notification;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.util.Utils;

abstract class BaseNotification implements ISubscriber {
	
	protected volatile Thread notificationThread = null;
	protected AtomicBoolean cancel = new AtomicBoolean(false);
	protected static Utils.OSType os;
	
	@Override
	public boolean subscribe(Object obj) {
		if (null == notificationThread && setObject(obj) && condition()) {
			cancel.set(false);
			notificationThread = new Thread() {
                @Override
                public void run() {
                    Thread.currentThread().setName("notification-" + Thread.currentThread().getId());
                    // a thread that a later subscription has replaced ends and leaves its flag
                    while (!cancel.get() && notificationThread == this && check());
                    if (notificationThread == this) cancel.set(true);
                }
            };
            notificationThread.setDaemon(true);
            notificationThread.start();
            return true;
		}
		return false;
	}

	@Override
	public boolean unsubscribe() {
		// Stops without joining: the loop ends after its current check() returns.
		if (null != notificationThread) {
			cancel.set(true);
			notificationThread = null;
			return true;
		}
		return false;
	}
}
