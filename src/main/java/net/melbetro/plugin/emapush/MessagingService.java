/*
 * Forwards Firebase's callbacks to static methods of EmaPushPlugin, always after the superclass
 * has run. The service keeps no state of its own.
 */
package net.melbetro.plugin.emapush;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase hands new tokens and incoming pushes to this service, which passes them on to the plug-in.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        EmaPushPlugin.onNewToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        // The plug-in is reached through a static method, so no instance has to be at hand.
        // MessagingTest shows a message that arrives before loading being replayed once.
        EmaPushPlugin.sendRemoteMessage(message);
    }
}
