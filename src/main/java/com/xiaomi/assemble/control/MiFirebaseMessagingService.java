/*
 * Receives Firebase Cloud Messaging callbacks and routes them. Data messages marked
 * yps_pusher=yps_fcm are shown directly as system notifications by setNotification. Other data
 * messages go to FCMPushHelper only when its FCM switch is open. A non-empty new token is handed
 * to PushServiceManager, and with the switch open it is also uploaded, saved under FCM_TOKEN and
 * bound to the user account through CloudApi.
 */
package com.xiaomi.assemble.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.MiPushHelper;
import com.dorvania.yicamera.base.PushServiceManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.callback.SafeObserver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.xiaomi.mipush.sdk.FCMPushHelper;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.cloud.R;
import com.syvolin.log.AntsLog;

import java.util.Map;

import org.json.JSONObject;

public class MiFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM-PUSH";
    /**
     * Data key and value that mark a message this service displays itself, bypassing the FCM
     * switch.
     */
    private static final String PUSHER_KEY = "yps_pusher";
    private static final String PUSHER_VALUE = "yps_fcm";


    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        AntsLog.d(TAG, "onDeletedMessages");
        // Reports to FCMPushHelper that the server dropped pending messages for this device.
        FCMPushHelper.reportFCMMessageDelete();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AntsLog.d(TAG, "fcm onMessageReceived");
        // Messages with an empty data map are only logged.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            AntsLog.d(TAG, "get fcm data message:" + data.toString());
            String pusher = data.get(PUSHER_KEY);
            // A yps_fcm message is shown even when the FCM switch is closed, and it never reaches
            // FCMPushHelper.
            if (!TextUtils.isEmpty(pusher) && pusher.equals(PUSHER_VALUE)) {
                setNotification(remoteMessage.getNotification(),data.get("yps_extra"));
                return;
            }
            if (!FCMPushHelper.isFCMSwitchOpen(this.getApplicationContext())) {
                AntsLog.i(TAG, "fcm switch is closed but receive push/data message");
                return;
            }
            // A notification payload arrives here only while the app is in the foreground; without
            // one, the data is a pass-through message.
            if (remoteMessage.getNotification() != null) {
                AntsLog.d(TAG, "get fcm notification with data when app in foreground");
                FCMPushHelper.notifyFCMNotificationCome(this, data);
            } else {
                AntsLog.d(TAG, "get fcm passThough message");
                FCMPushHelper.notifyFCMPassThoughMessageCome(this, data);
            }
        }
    }

    @Override
    public void onMessageSent(String s) {
        AntsLog.d(TAG, s + "");
        super.onMessageSent(s);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AntsLog.i(TAG, "onTokenRefresh");
        // The token goes to PushServiceManager with code 2 before the switch check, so this
        // happens even when FCM is switched off.
        if (!TextUtils.isEmpty(token)) {
            PushServiceManager.setPushService(2, token);
        }
        if (!FCMPushHelper.isFCMSwitchOpen(this.getApplicationContext())) {
            AntsLog.i(TAG, "fcm switch is closed but get refreshed token");
            return;
        }
        // An empty token reaches the failure report only when the switch is open, because a closed
        // switch returns earlier.
        if (!TextUtils.isEmpty(token)) {
            AntsLog.i(TAG, "get fcm token success! ====> " + token);
            FCMPushHelper.uploadToken(getApplicationContext(), token);
            PreferenceManager.getInstance().put("FCM_TOKEN", token);

            try {
                // The bind request sends the same code 2 as a string, along with the user account
                // and the app's version name; its response is only logged.
                CloudApi.bindPushDevice("2",token,MiPushHelper.getUserAccount(),getPackageManager().getPackageInfo(getPackageName(),0).versionName,"1")
                        .subscribe(new SafeObserver<JSONObject>() {
                            @Override
                            public void onSafeResponse(JSONObject response) {
                                AntsLog.D("set fcm push result success = 1");
                            }

                            @Override
                            public void onSafeFailure(OkHttpException error) {
                                AntsLog.E("fcm register result set failed " + error.toString());
                            }
                        });
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            StatisticHelper.reportMiRegisterFail(getApplicationContext());
        }
    }


    @Override
    public void onSendError(String s, Exception e) {
        AntsLog.d(TAG, s + " || " + e.toString());
        super.onSendError(s, e);
    }

    private void setNotification(RemoteMessage.Notification notification,String extra) {
            // A yps_fcm message without a notification payload shows nothing.
            if(notification==null){
                return;
            }
            // The tag picks the notification id, so a later message with the same tag replaces the
            // earlier one. A missing or non-numeric tag uses 0, which all such messages share.
            int notifyId = 0;
            try{
                notifyId = Integer.valueOf(notification.getTag());
            }catch (Exception e){
                // a missing or non-numeric tag keeps the default id
            }
            String title = notification.getTitle();
            String content = notification.getBody();
            String sound = notification.getSound();
            Uri soundUri = null;
            String channelId = "yps_FCM";
            String channelName = "notification";
            // An empty or "default" sound keeps the plain channel. Any other value gets its own
            // channel, because a channel's sound is fixed once the channel is created. A full
            // android.resource URI is used as given, while a bare name such as "ding" becomes a
            // raw resource URI in the fixed package below.
            if (!TextUtils.isEmpty(sound) && !sound.equals("default")) {
                if (sound.startsWith("android.resource")){
                    soundUri = Uri.parse(sound);
                }else {
                    soundUri = Uri.parse("android.resource://com.dorvania.yicamera.yilife/raw/"+sound);
                }
                channelId = "yps_FCM_sound";
                channelName = "notification_sound";
            }
            AntsLog.d(TAG,"title:"+title+",content:"+content+",notifyId:"+notifyId+",sound:"+sound);
            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.putExtra("yps_extra", extra);
            // SINGLE_TOP together with CLEAR_TOP reuses an existing MainActivity and closes any
            // activities above it, instead of stacking a new instance.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Every notification uses request code 0, so they share one PendingIntent.
            // FLAG_UPDATE_CURRENT overwrites its yps_extra with the latest value. S and above
            // require an explicit mutability flag.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE));
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Notification resultNotification;
            // Android O and above require a channel. Creating a channel whose id already exists
            // keeps its original settings, so the sound set here applies only the first time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder builder = new Notification.Builder(this, channelId);
                NotificationChannel newfeatureChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                if(soundUri!=null){
                    newfeatureChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }
                builder.setChannelId(channelId);
                manager.createNotificationChannel(newfeatureChannel);
                // On O and above the channel decides the sound, so the default-sound flag here
                // does not override a custom channel sound.
                builder.setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_SOUND);
                resultNotification = builder.build();

            } else{
                // Before O there are no channels, so the sound goes on the notification itself:
                // the custom URI when one was built, otherwise the system default.
                NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, channelId);
                notificationCompat.setContentTitle(title);
                notificationCompat.setContentText(content);
                notificationCompat.setContentIntent(pendingIntent);
                notificationCompat.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                    notificationCompat.setSmallIcon(R.drawable.ic_launcher);
                notificationCompat.setWhen(System.currentTimeMillis());
                if(soundUri==null){
                    notificationCompat.setDefaults(NotificationCompat.DEFAULT_SOUND);
                }else{
                    notificationCompat.setSound(soundUri);
                }
                resultNotification = notificationCompat.build();
            }
            // Auto-cancel removes the notification once the user taps it.
            resultNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            manager.notify(notifyId, resultNotification);

    }
}
