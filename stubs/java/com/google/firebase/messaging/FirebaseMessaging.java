/*
 * Stand-in for Firebase Cloud Messaging's topic API (its push server can't be had here). It keeps
 * the topics this app is subscribed to, as the push server would, for the life of the process.
 * Nothing is sent over the network and no message ever arrives.
 */
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

	private static FirebaseMessaging instance = null;

	private final Set<String> topics = new HashSet<>();

	public static FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = new FirebaseMessaging();
		}
		return instance;
	}

	public void subscribeToTopic(String topic) {
		topics.add(topic);
	}

	public void unsubscribeFromTopic(String topic) {
		topics.remove(topic);
	}
}
