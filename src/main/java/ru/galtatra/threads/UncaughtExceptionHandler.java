/*
 * Hands each uncaught throwable, with the failing thread's name, to the shared Log instance
 * without rethrowing.
 */
package ru.galtatra.threads;

import ru.galtatra.util.logging.Log;

/**
 * Logs what a thread leaves uncaught.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.getInstance().e("Uncaught in " + thread.getName(), throwable);
    }
}
