/*
 * Schedules or cancels a roughly daily alarm that starts the NotifyMe service each time it fires,
 * chosen by the NOTIFICATIONS preference.
 */
package com.calnorio.cartrette;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class IncomingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        // A missing preference counts as notifications on.
        Boolean bNotify = sharedPreferences.getBoolean("NOTIFICATIONS", true);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent notifyMe = new Intent(context, NotifyMe.class);

        // The same target, request code 0 and flags give an equal PendingIntent on every call. So
        // cancel removes the alarm set earlier, and a new schedule replaces the old one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, notifyMe, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

            if(bNotify) {
                // The first run is due now and later runs come about once a day; the system may
                // shift their exact timing.
                am.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pendingIntent);
            }
            else {
                am.cancel(pendingIntent);
            }
    }
 }
