/*
 * Stand-in for AndroidEventBus's EventBus, which no registry here serves. Nothing in the app
 * subscribes, so post hands the event to no one and only logs its tag and value.
 */
package org.simple.eventbus;

import android.util.Log;

public class EventBus {
    public static final String TAG = "EventBus";
    public static final EventBus DEFAULT = new EventBus();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void post(Object event, String tag) {
        Log.i(TAG, tag + "=" + event);
    }
}
