/*
 * Posts oil-change reminders for every stored vehicle that is past its service due date. It runs
 * on the IntentService worker thread, reads all vehicle rows through DatabaseConnector and builds
 * a Vehicle from each row. The DATE_BY_DRIVING_HABIT preference chooses between a due date from
 * driving habit and distance and one from months alone, with default intervals taken from integer
 * resources. Tapping a reminder opens EStickerActivity with the vehicle's ID as appVIN.
 */
package com.calnorio.cartrette;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.Calendar;

public class NotifyMe extends IntentService {
    public NotifyMe() {
        super("NotifyMe");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);

        // A missing preference selects the driving-habit calculation.
        Boolean dateByDrivingHabit = sharedPreferences.getBoolean("DATE_BY_DRIVING_HABIT", true);

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        DatabaseConnector dbConnector = new DatabaseConnector(this);

        // The connection is opened before the query and closed only after the cursor, at the very
        // end.
        dbConnector.open();

        Cursor vehicleCursor = dbConnector.getAllRecords();

        // An empty table skips the loop. moveToFirst places the cursor on row 0, and each pass
        // reads the current row and then advances.
        if (vehicleCursor.getCount() > 0) {
            vehicleCursor.moveToFirst();

            for (int i = 0; i < vehicleCursor.getCount(); i++) {
                // Each column is looked up by name, and the values must follow the order of the
                // Vehicle constructor's parameters.
                Vehicle vehicle = new Vehicle(vehicleCursor.getString(vehicleCursor.getColumnIndex("vehicleID")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("modelYear")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("make")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("model")),
                        vehicleCursor.getDouble(vehicleCursor.getColumnIndex("avgDailyTravel")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("lastOilChangeDate")),
                        vehicleCursor.getInt(vehicleCursor.getColumnIndex("lastOilChangeOdometer")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("lastOilUsed")),
                        vehicleCursor.getInt(vehicleCursor.getColumnIndex("intervalPreferenceMonths")),
                        vehicleCursor.getInt(vehicleCursor.getColumnIndex("intervalPreferenceDistance")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("loyaltyProgram")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("loyaltyDescription")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("loyaltyExpiration")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("loyaltyPoints")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("loyaltyGoal")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("loyaltyReward")),
                        vehicleCursor.getString(vehicleCursor.getColumnIndex("loyaltyLastRewardDate")),
                        vehicleCursor.getInt(vehicleCursor.getColumnIndex("trackPoints")));

                Calendar dueCalendar = null;
                if (dateByDrivingHabit) {
                    dueCalendar = vehicle.getServiceDueByDrivingHabitCalendar(getResources().getInteger(R.integer.default_interval_months), getResources().getInteger(R.integer.default_interval_distance));
                } else {
                    dueCalendar = vehicle.getServiceDueDateCalendar(getResources().getInteger(R.integer.default_interval_months));
                }

                // The vehicle is due only when the current time is strictly after the due
                // calendar; a due moment now or later is skipped.
                if (Calendar.getInstance().after(dueCalendar)) {
                    Notification.Builder builder = new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_changeoil)
                            .setContentTitle(getString(R.string.oil_change_reminder))
                            .setContentText(getString(R.string.oil_change_due) + " " + vehicle.getModel());

                    Intent notificationIntent = new Intent(this, EStickerActivity.class);

                    notificationIntent.putExtra("appVIN", vehicle.getVehicleID());
                    // A distinct action per vehicle keeps the pending intents apart
                    notificationIntent.setAction(Integer.toString(i));
                    // FLAG_UPDATE_CURRENT refreshes the extras of an equal pending intent that
                    // already exists, so a reminder posted again for the same row carries the
                    // current vehicle ID.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);

                    // The row index is the notification ID, so each row replaces its own earlier
                    // reminder instead of stacking a new one. Rows are identified by their
                    // position, not by the vehicle.
                    mNM.notify(i, builder.getNotification());

                }

                vehicleCursor.moveToNext();

            }
        }

        vehicleCursor.close();

        dbConnector.close();
    }
}
