/*
 * Stand-in for the Google Analytics tracker: it keeps each hit (the screen name set at the time and
 * the hit's fields) in a list instead of sending it.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public static final List<Map<String, String>> SENT = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&cd", screenName);
        synchronized (SENT) {
            SENT.add(hit);
        }
    }
}
