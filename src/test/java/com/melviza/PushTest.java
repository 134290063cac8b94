/*
 * Drives the Firebase messaging service under Robolectric with hand-built data messages and token
 * changes, then checks what the shadow NotificationManager holds and which requests reach the mock
 * web server. Messages come from alternating key/value strings, and each notification is looked up
 * by the message's numeric "id" field; an id that is not a number ends up at id 0. The token test
 * reads the stored previous, current and saved preferences alongside the request log in order, so
 * its asserts rely on the service writing those values around its registration request.
 */
package com.melviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.melviza.activity.MainActivity;
import com.melviza.fragment.TurbolinksFragment;
import com.melviza.service.MyFirebaseMessagingService;

import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTest {
    /**
     * Registration URL prefix; the service appends the token, so token "t1" is expected at DEVICES
     * + "t1".
     */
    private static final String DEVICES = MainActivity.RUK_URL + TurbolinksFragment.RUK_API_ENDPOINT_MEMBER_DEVICE;

    /**
     * Robolectric.setupService creates the service and runs its onCreate; JUnit builds a new test
     * instance per method, so each test gets its own service.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    /**
     * Reads the arguments as key, value, key, value; an odd count fails at data[i + 1] with an
     * index error.
     */
    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x");
        for (int i = 0; i < data.length; i += 2) builder.addData(data[i], data[i + 1]);
        return builder.build();
    }

    /**
     * Wraps the application's NotificationManager in its shadow so posted notifications can be
     * read back by id.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @Test
    public void messagePostsNotificationWithPictureThatOpensLink() throws Exception {
        // A JVM's URLConnection turns image/* into an ImageProducer, Android's into a stream.
        answers.put("/picture.png", new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(
                new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/drawable-mdpi/horse.png")))));
        // Id 7 carries an image URL on the mock server, so the service must download it before the
        // notification can carry a picture.
        service.onMessageReceived(message("id", "7", "title", "Off", "body", "They're off at Ascot",
                "link", "/news/1", "image_url", server.url("/picture.png").toString()));
        Notification notification = notifications().getNotification(7);
        assertEquals("Off", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("They're off at Ascot", notification.extras.getString(Notification.EXTRA_TEXT));
        // A picture extra is present only if the downloaded bytes were decoded and attached to the
        // notification.
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        // contentIntent is a PendingIntent; its shadow exposes the Intent it wraps, which must
        // open MainActivity with the message's link.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/news/1", open.getStringExtra(MainActivity.PUSH_LINK));

        // A message with no body or image still gets its own content intent, and id 8 keeps it
        // apart from notification 7.
        service.onMessageReceived(message("id", "8", "title", "Result", "link", "/results/1"));
        open = shadowOf(notifications().getNotification(8).contentIntent).getSavedIntent();
        assertEquals("/results/1", open.getStringExtra(MainActivity.PUSH_LINK));
    }

    @Test
    public void messageVariants() {
        // With no title, the body text becomes the notification title.
        service.onMessageReceived(message("id", "3", "body", "Tips are in"));
        assertEquals("Tips are in", notifications().getNotification(3).extras.getString(Notification.EXTRA_TITLE));
        // "clear" with an existing id removes that notification instead of posting one.
        service.onMessageReceived(message("id", "3", "clear", "1"));
        assertNull(notifications().getNotification(3));
        // A non-numeric id with "clear" must leave nothing at id 0.
        service.onMessageReceived(message("id", "x", "title", "No id", "clear", "1"));
        assertNull(notifications().getNotification(0));
        // Without "clear", the same non-numeric id posts at id 0, and with no image_url there is
        // no picture extra.
        service.onMessageReceived(message("id", "x", "title", "No id"));
        assertEquals("No id", notifications().getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(notifications().getNotification(0).extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void newTokenIsKeptAndRegisteredWhenChanged() throws Exception {
        // The device endpoint answers 200 with an empty body so the registration call succeeds.
        answer("/members/api/devices/android", 200, "");
        service.onNewToken("t1");
        // The first token is kept as the previous token as soon as onNewToken returns.
        assertEquals("t1", Utils.getStoredString(service, MainActivity.FCM_TOKEN_PREVIOUS));
        assertEquals("POST", request().getMethod());
        assertEquals(DEVICES + "t1", urls.get(0));
        // The saved flag is set only after the response arrives, so the test polls for it.
        waitFor(() -> Utils.getStoredBoolean(service, MainActivity.FCM_TOKEN_SAVED));

        service.onNewToken("t2");
        // A different token resets the saved flag and is stored as current while "t1" stays as
        // previous.
        assertFalse(Utils.getStoredBoolean(service, MainActivity.FCM_TOKEN_SAVED));
        assertEquals("t1", Utils.getStoredString(service, MainActivity.FCM_TOKEN_PREVIOUS));
        assertEquals("t2", Utils.getStoredString(service, MainActivity.FCM_TOKEN_CURRENT));
        // Takes the second request off the server so its URL is logged before checking it.
        request();
        assertEquals(DEVICES + "t2", urls.get(1));
        // Repeating "t2" must not send another request: the total stays at 2 while the saved flag
        // becomes true.
        service.onNewToken("t2");
        waitFor(() -> Utils.getStoredBoolean(service, MainActivity.FCM_TOKEN_SAVED));
        assertEquals(2, server.getRequestCount());
    }
}
