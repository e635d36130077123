// Stand-in for Google Play services (not served here): topic subscriptions of a push token (kept in memory; no messages arrive).
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Subscriptions live only in this in-memory map and vanish with the process, whereas the library
 * registers them with the server in a blocking network call that can throw IOException; here none
 * is ever thrown.
 */
public class GcmPubSub
{
    private static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9_.~%\\-]{1,900}");
    private static GcmPubSub instance;

    private final Map<String, Set<String>> topicsByToken = new HashMap<String, Set<String>>();

    private GcmPubSub()
    {
    }

    /**
     * The context is ignored.
     */
    public static synchronized GcmPubSub getInstance(Context context)
    {
        if (instance == null)
            instance = new GcmPubSub();
        return instance;
    }

    /** topic must look like /topics/name. */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException
    {
        check(registrationToken, topic);
        Set<String> topics = topicsByToken.get(registrationToken);
        if (topics == null)
            topicsByToken.put(registrationToken, topics = new HashSet<String>());
        topics.add(topic);
    }

    /** Unsubscribing from a topic never subscribed does nothing. */
    public synchronized void unsubscribe(String registrationToken, String topic) throws IOException
    {
        check(registrationToken, topic);
        Set<String> topics = topicsByToken.get(registrationToken);
        if (topics != null && topics.remove(topic) && topics.isEmpty())
            topicsByToken.remove(registrationToken);
    }

    private static void check(String registrationToken, String topic)
    {
        if (registrationToken == null || registrationToken.isEmpty())
            throw new IllegalArgumentException("Invalid appInstanceToken: " + registrationToken);
        if (topic == null || !TOPIC.matcher(topic).matches())
            throw new IllegalArgumentException("Invalid topic name: " + topic);
    }
}
