package com.renbemex.app;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here (not a test: the plain test run skips it):
 * mvn -q test -Dtest=ChatLauncher -Dsay="Hola;¿Cómo estás?" [-Dchat.api.base=http://127.0.0.1:8080]
 * Each message of "say" is typed and sent; the chat list is printed as shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLauncher {

    @Test
    public void run() {
        MainActivity activity = Harness.launch();
        for (String message : System.getProperty("say", "").split(";")) {
            if (!message.isBlank()) Harness.say(activity, message);
        }
        for (int i = 0, count = Harness.count(activity); i < count; i++) {
            View item = Harness.item(activity, i);
            System.out.println(((TextView) item.findViewById(R.id.senderName)).getText() + ": "
                    + ((TextView) item.findViewById(R.id.messageText)).getText());
        }
    }
}
