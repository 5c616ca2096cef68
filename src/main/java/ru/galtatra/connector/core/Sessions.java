package ru.galtatra.connector.core;

import java.util.concurrent.ConcurrentHashMap;

/**
 * States of the sessions that CONTROL_SEND_DATA keeps open between two requests: a session is
 * waiting after its answer was confirmed, until the next request of the same id ends it.
 */
public class Sessions {

    private static final Sessions instance = new Sessions();
    private static final ConcurrentHashMap<String, Boolean> waiting = new ConcurrentHashMap<>();

    public static Sessions getInstance() {
        return instance;
    }

    public static boolean isWait(String sessionID) {
        return sessionID != null && waiting.containsKey(sessionID);
    }

    public static void setWait(String sessionID) {
        if (sessionID != null && !sessionID.isEmpty()) {
            waiting.put(sessionID, Boolean.TRUE);
        }
    }

    public static void setEnd(String sessionID) {
        if (sessionID != null) {
            waiting.remove(sessionID);
        }
    }
}
