/*
 * Watcher contract: setObject binds a target, condition gates subscribe, check polls.
 */
package ru.galtatra.communication.notification;

public interface ISubscriber {

	boolean condition();

	boolean subscribe(Object obj);

	boolean unsubscribe();

	boolean check();

	boolean setObject(Object obj);
}
