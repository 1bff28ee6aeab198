package com.obroro.piaoyang.util;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's event bus: the map screen listens for the ride's events here.
 */
public class EventUtil {
    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
