/*
 * Turns a scheduled broadcast into a status-bar notification. onReceive reads the message text and
 * an id from the intent extras and posts a notification that reopens the Unity native activity
 * when tapped, and any exception on the way is caught and reported with a short toast.
 */
package com.Vallevio.Up.Games;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerNativeActivity;

public class AlarmReceiver extends BroadcastReceiver 
{
    /**
     * Refetched from the context on each call rather than kept between broadcasts.
     */
    NotificationManager nm;

    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	try
    	{
    		Log.v("Unity", "  stigla notifikacija");
	        Bundle bundle = intent.getExtras();
	        String message = bundle.getString("alarm_message");   
	        // A missing id reads as 0, and posting under an id already shown replaces that
	        // notification instead of adding a second one.
	        int id = bundle.getInt("idNotification");
	        
	        Log.v("Unity", "  stigla notifikacija"+message);
	        nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
	        Intent newIntent = new Intent(context, UnityPlayerNativeActivity.class);
	        // Reuses a Unity activity already at the top of the task instead of stacking a new
	        // copy over it.
	        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

	        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, newIntent, 0);
	        
	        Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
	        // Tapping the notification both fires the pending intent and removes the notification.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notification.contentIntent = resultPendingIntent;
	        
	        nm.notify(id, notification);
	        Log.v("Unity", "Zavrseno  stigla notifikacija"+message);
    	}
        catch(Exception ex)
        {
        	// Also reached when the broadcast carries no extras, since reading from a null bundle
        	// throws.
        	Toast.makeText(context, "There was an error somewhere, but we still received an alarm",
    			    Toast.LENGTH_SHORT).show();
        	ex.printStackTrace();
        }
    }
    
    /**
     * Posts under the fixed id 1, so this notification and any alarm whose idNotification is 1
     * replace one another.
     */
    public void postFixedNotification(Context context, Intent intent) 
    {
        nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);

        Notification notification = new Notification(R.drawable.ic_launcher, "Crazy About Android...",
                System.currentTimeMillis());

        nm.notify(1, notification);
    }
}
