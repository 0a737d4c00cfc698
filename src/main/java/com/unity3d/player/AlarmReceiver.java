package com.unity3d.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * Receives alarm broadcasts. onReceive only reads and logs the extras and posts nothing.
 */
public class AlarmReceiver extends BroadcastReceiver {
    NotificationManager notificationManager;

//In this routine we get the data passed through the alarm manager object
    //Please note that the onReceive method is executed in the main thread
    //and should terminate as soon as possible

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, including a null extras bundle, is caught so the receiver does not crash.
        // A short toast is shown instead.
        try{
            Log.v("Unity","  stigla notifikacija");
            //Get the bundle object
            Bundle bundle = intent.getExtras();
            //Get the parameters
            String message = bundle.getString("alarm_message");
            // getInt returns 0 when "idNotification" is absent.
            int notificationId = bundle.getInt("idNotification");

            Log.v("Unity","  stigla notifikacija" + message);

        }catch(Exception e)
        {
            Toast.makeText(context, "There was an error somewhere, but we still received an alarm",
                    Toast.LENGTH_SHORT).show();

            e.printStackTrace();

        }
    }

    /**
     * Posts a fixed notification with id 1. Posting again with the same id replaces the earlier
     * one instead of adding another.
     */
    public void postFixedNotification(Context context, Intent intent){
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intentToRepeat = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentToRepeat, 0);



        Notification notification = new Notification(R.drawable.ic_launcher, "Crazy About Android...", System.currentTimeMillis());
        notificationManager.notify(1, notification);
    }
}
