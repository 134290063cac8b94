/*
 * Turns incoming push data messages into system notifications or cancels earlier ones, and keeps
 * this device's push token registered with the server. onMessageReceived reads keys from the data
 * map and either cancels by id or calls sendNotification, which builds a notification that opens
 * MainActivity with an optional link and picture. onNewToken records the current and previous
 * tokens in storage, clears the saved flag and calls registerCurrentPushNotificationToken, which
 * posts the token and sets the flag again once the server answers with success. sendNotification
 * relies on the notificationManager field that onMessageReceived sets first.
 */
package com.melviza.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melviza.R;
import com.melviza.RUKApplication;
import com.melviza.Utils;
import com.melviza.activity.MainActivity;
import com.melviza.fragment.TurbolinksFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /** Logging - TAG name */
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Keys read from the message's data map.
     */
    private static final String LINK = "link";
    private static final String TITLE = "title";
    private static final String BODY = "body";
    private static final String IMAGE_URL = "image_url";
    private static final String CLEAR = "clear";
    private static final String ID = "id";

    /**
     * Looked up again on each received message, before either cancel or sendNotification uses it.
     */
    private NotificationManager notificationManager;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();

        if (data != null) {

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Stays 0 when the id key is missing or not an integer, since Integer.valueOf throws
            // for null or text such as "abc". Messages without an id therefore share notification
            // id 0, and each replaces the last.
            int id = 0;

            try {
                id = Integer.valueOf(data.get(ID));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Missing values become empty strings, so the isEmpty checks in sendNotification skip
            // them.
            String link = (data.get(LINK) != null) ? data.get(LINK) : "";
            String image_url = (data.get(IMAGE_URL) != null) ? data.get(IMAGE_URL) : "";

            // Only a positive id can be cleared. A clear message with id 0 posts nothing.
            if (data.get(CLEAR) != null) {
                if (id > 0)
                    notificationManager.cancel(id);
            } else {
                // The body stands in for a missing or empty title; if both are missing, the title
                // is null.
                String title = data.get(TITLE);
                sendNotification(id, (StringUtils.isEmpty(title)) ? data.get(BODY) : title, data.get(BODY), link, image_url);
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title Title of the message.
     * @param body  FCM message body.
     */
    private void sendNotification(int id, String title, String body, String link, String image_url) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, activities above it are closed and it receives
        // this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Without a link the activity is opened with no PUSH_LINK extra.
        if (!StringUtils.isEmpty(link)) {
            intent.putExtra(MainActivity.PUSH_LINK, link);
        }

        // One intent per notification id, holding the latest link. FLAG_ONE_SHOT means this intent
        // can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Every notification is marked as the summary of a group named after the app and is
        // removed when tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setGroup(getString(R.string.app_name))
                .setGroupSummary(true)
                .setSound(defaultSoundUri)
                .setNumber(1)
                .setContentIntent(pendingIntent);

        if (StringUtils.isNotEmpty(body)) {
            notificationBuilder.setContentText(body);
        }

        // The picture is downloaded on the calling thread before posting. If this throws an
        // IOException, including a MalformedURLException for a bad URL, the notification still
        // posts with only text.
        if (StringUtils.isNotEmpty(image_url)) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(title);

            if (StringUtils.isNotEmpty(body)) {
                bigPictureStyle.setSummaryText(body);
            }

            // try-with-resources closes the download stream whether decoding succeeds or not.
            try (InputStream picture = (InputStream) new URL(image_url).getContent()) {
                Bitmap bitmap = BitmapFactory.decodeStream(picture);
                notificationBuilder.setLargeIcon(bitmap);
                bigPictureStyle.bigLargeIcon(bitmap);
                bigPictureStyle.bigPicture(bitmap);

                notificationBuilder.setStyle(bigPictureStyle);
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        // Posting with an id already shown replaces that notification.
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Stores the new token, keeps the previous one and registers the current token with the server
     * if it changed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        String tokenCurrent = Utils.getStoredString(getApplicationContext(), MainActivity.FCM_TOKEN_CURRENT);

        // An unchanged token stores nothing and sends no request. First run: with nothing stored,
        // token A becomes both previous and current; a later token B leaves previous A and current
        // B.
        if (!token.equals(tokenCurrent)) {
            // Marked unsaved until the server confirms the new token.
            Utils.storeBoolean(getApplicationContext(), MainActivity.FCM_TOKEN_SAVED, false);

            if (StringUtils.isEmpty(tokenCurrent)) {
                Utils.storeString(getApplicationContext(), MainActivity.FCM_TOKEN_PREVIOUS, token);
            } else {
                Utils.storeString(getApplicationContext(), MainActivity.FCM_TOKEN_PREVIOUS, tokenCurrent);
            }

            Utils.storeString(getApplicationContext(), MainActivity.FCM_TOKEN_CURRENT, token);
            registerCurrentPushNotificationToken();
        }
    }

    private void registerCurrentPushNotificationToken() {
        try {
            // Reads the token back from storage, so onNewToken must store it before calling this.
            String token = Utils.getStoredString(getApplicationContext(), MainActivity.FCM_TOKEN_CURRENT);
            // The token is appended to the URL as is; it is the only data sent, as the body is
            // empty.
            String url = MainActivity.RUK_URL + TurbolinksFragment.RUK_API_ENDPOINT_MEMBER_DEVICE + token;

            RequestBody formBody = RequestBody.create(TurbolinksFragment.JSON, "");

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            // enqueue returns at once, and OkHttp calls one of these methods on its own background
            // thread.
            RUKApplication.httpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    FirebaseCrash.report(e);
                    Log.e(TAG, "Failure " + e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-success status only logs, so the saved flag stays false.
                    if (response.isSuccessful()) {
                        // The flag is stored on the main thread.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Utils.storeBoolean(getApplicationContext(), MainActivity.FCM_TOKEN_SAVED, true);
                                Log.d(TAG, "FCM Token Saved successfully. ");
                            }
                        });
                    } else {
                        Log.e(TAG, "Error saving push token Response Code: " + response.code());
                    }
                    // Closing releases the connection for reuse.
                    response.close();
                }
            });
        } catch (Exception e) {
            // Catches failures while building the request, such as an invalid URL rejected by the
            // builder; network errors reach onFailure instead.
            FirebaseCrash.report(e);
            Log.e(TAG, "Error saving push token " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
