package com.calnorio.cartrette;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings screen with five rows. Rows 0 and 1 are this vehicle's oil change intervals, which are
 * saved to the database. Rows 2 to 4 are app-wide choices, which are saved in the
 * "APP_PREFERENCES" shared preferences.
 */
public class StickerPreferences extends ListActivity {

    // Intent extra keys
    public static final String KEY_VEHICLE_ID = "VEHICLE_ID";
    public static final String KEY_YMM = "YMM";
    public static final String KEY_INTERVAL_MONTHS = "INTERVAL_MONTHS";
    public static final String KEY_INTERVAL_DISTANCE = "INTERVAL_DISTANCE";

    /**
     * These indices are the list positions of the rows. onCreate must add the rows in this order,
     * and onItemClick matches the clicked position against these same constants.
     */
    private static final int INDEX_MONTHS_PREFERENCE = 0;
    private static final int INDEX_DISTANCE_PREFERENCE = 1;
    private static final int INDEX_UNITS_PREFERENCE = 2;
    private static final int INDEX_DATE_BY_DRIVING_HABIT_PREFERENCE = 3;
    private static final int INDEX_NOTIFICATIONS_PREFERENCE = 4;

    private static final String ITEM = "ITEM";
    private static final String ITEM_VALUE = "ITEM_VALUE";

    private String vehicleID;
    private String[] monthIntervals;
    private String[] distanceIntervals;
    private String[] milesOrKilometers;
    private String[] dateDisplayOptions;
    private String[] notificationsOptions;
    private SharedPreferences preferences;
    private String odometerUnits;
    private boolean dateByDrivingHabit;
    private boolean notifications;
    private int intervalMonths;
    private int intervalDistance;

    private final ArrayList<HashMap<String, String>> preferencesList = new ArrayList<>();
    private HashMap<String, String> distancePreference = new HashMap<>();
    private HashMap<String, String> monthsPreference = new HashMap<>();
    private HashMap<String, String> unitsPreference = new HashMap<>();
    private HashMap<String, String> dateByDrivingHabitPreference = new HashMap<>();
    private HashMap<String, String> notificationsPreference = new HashMap<>();
    private SimpleAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the interval arrays
        monthIntervals = getResources().getStringArray(R.array.monthIntervals);
        distanceIntervals = getResources().getStringArray(R.array.distanceIntervals);
        milesOrKilometers = getResources().getStringArray(R.array.miles_or_kilometers);
        dateDisplayOptions = getResources().getStringArray(R.array.date_display_options);
        notificationsOptions = getResources().getStringArray(R.array.notifications_options);

        setContentView(R.layout.preferences_list_view);

        // Retrieve the intent extras
        Bundle extras = getIntent().getExtras();
        vehicleID = extras.getString(KEY_VEHICLE_ID);
        // The vehicle ID is the database key that every interval change is written under.
        if (vehicleID == null || vehicleID.isEmpty()) {
            // No ID, so nothing to do with this activity
            finish();
        }

        // Retrieve the interval preferences from the intent (or default to what's in our resources if need be)
        intervalMonths = extras.getInt(KEY_INTERVAL_MONTHS, 0);
        // getInt returns 0 when the extra is absent, so 0 acts as "not supplied". An interval of 0
        // passed explicitly is also replaced by the resource default.
        if (intervalMonths == 0) {
            intervalMonths = getResources().getInteger(R.integer.default_interval_months);
        }
        intervalDistance = extras.getInt(KEY_INTERVAL_DISTANCE, 0);
        if (intervalDistance == 0) {
            intervalDistance = getResources().getInteger(R.integer.default_interval_distance);
        }

        // Show the year, make, model
        TextView textView = findViewById(R.id.textViewYMM);
        textView.setText(extras.getString(KEY_YMM));

        // Retrieve the app's preferences
        preferences = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
        // Default to the first odometer units option
        odometerUnits = preferences.getString("ODOMETER_UNITS", getResources()
                .getStringArray(R.array.miles_or_kilometers)[0]);
        // Both switches read as on until the user has saved a choice.
        dateByDrivingHabit = preferences.getBoolean("DATE_BY_DRIVING_HABIT", true);
        notifications = preferences.getBoolean("NOTIFICATIONS", true);

        // Build the preferences list for the sticker interval options
        preferencesList.clear();
        monthsPreference.put(ITEM, getString(R.string.change_oil_every));
        // Format the integer with a comma in the right place to make it look pretty
        String monthsDisplayValue = NumberFormat.getIntegerInstance().format(this.intervalMonths) + " " + getString(R.string.months);
        monthsPreference.put(ITEM_VALUE, monthsDisplayValue);
        // add(index, ...) throws if index is greater than the list size. The rows must therefore
        // be added in ascending index order, starting from an empty list.
        preferencesList.add(INDEX_MONTHS_PREFERENCE, monthsPreference);
        distancePreference.put(ITEM, getString(R.string.or));
        // Format the integer with a comma in the right place to make it look pretty
        String distanceDisplayValue = NumberFormat.getIntegerInstance().format(this.intervalDistance) + " " + odometerUnits;
        distancePreference.put(ITEM_VALUE, distanceDisplayValue);
        preferencesList.add(INDEX_DISTANCE_PREFERENCE, distancePreference);

        // Build the preferences list for the app's preferences
        unitsPreference.put(ITEM, getString(R.string.odometer_units));
        unitsPreference.put(ITEM_VALUE, odometerUnits);
        preferencesList.add(INDEX_UNITS_PREFERENCE, unitsPreference);

        dateByDrivingHabitPreference.put(ITEM, getString(R.string.display_return_date));
        // The order of the resource arrays carries the boolean: entry 0 means true and entry 1
        // means false. The dialog below relies on the same mapping.
        if (dateByDrivingHabit) {
            dateByDrivingHabitPreference.put(ITEM_VALUE, dateDisplayOptions[0]);
        } else {
            dateByDrivingHabitPreference.put(ITEM_VALUE, dateDisplayOptions[1]);
        }
        preferencesList.add(INDEX_DATE_BY_DRIVING_HABIT_PREFERENCE, dateByDrivingHabitPreference);

        notificationsPreference.put(ITEM, getString(R.string.notifications));
        if (notifications) {
            notificationsPreference.put(ITEM_VALUE, notificationsOptions[0]);
        } else {
            notificationsPreference.put(ITEM_VALUE, notificationsOptions[1]);
        }
        preferencesList.add(INDEX_NOTIFICATIONS_PREFERENCE, notificationsPreference);

        // Load the preferences for the sticker
        adapter = new SimpleAdapter(this,
                                    preferencesList,
                                    R.layout.preferences_row_view,
                                    new String[] {ITEM, ITEM_VALUE},
                                    new int[] {R.id.cusText1, R.id.cusText2});

        setListAdapter(adapter);
        getListView().setOnItemClickListener(stickerPreferencesListener);
    }

    /**
     * Opens a single-choice dialog for the tapped row. Each choice updates the field, the row
     * label and storage, then redraws the list.
     */
    AdapterView.OnItemClickListener stickerPreferencesListener
            = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long id) {
            // build an alert dialog for changing preferences
            AlertDialog.Builder prefDialog = new AlertDialog.Builder(StickerPreferences.this);

            if (position == INDEX_MONTHS_PREFERENCE) {
                // Selection of the months interval
                int selectedMonthsInterval = -1;
                for (int i = 0; i < monthIntervals.length; i++) {
                    try {
                        // Check the current interval between oil changes
                        // to mark the matching item as "checked"
                        if (Integer.parseInt(monthIntervals[i]) == intervalMonths) {
                            selectedMonthsInterval = i;
                            break;
                        }
                    } catch (Exception exception) {
                        // An entry that does not parse is skipped, and the search moves on to the
                        // next one.
                        exception.printStackTrace();
                    }
                }
                // Set the title of the dialog
                prefDialog.setTitle(getString(R.string.months_between_oil_changes));
                // Build the list of choices
                prefDialog.setSingleChoiceItems(R.array.monthIntervals, selectedMonthsInterval,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Update the interval preferences
                                try {
                                    intervalMonths = Integer.parseInt(monthIntervals[which]);
                                } catch (Exception exception) {
                                    // Not our integer, so default to ours
                                    intervalMonths = getResources().getInteger(R.integer.default_interval_months);
                                }
                                // Reset the preference label with the new interval in months
                                HashMap<String, String> preference = preferencesList.get(INDEX_MONTHS_PREFERENCE);
                                // Format the integer with a comma in the right place to make it look pretty
                                String monthsDisplayValue = NumberFormat.getIntegerInstance().format(intervalMonths) + " " + getString(R.string.months);
                                preference.put(ITEM_VALUE, monthsDisplayValue);
                                // Update the database
                                DatabaseConnector databaseConnector = new DatabaseConnector(StickerPreferences.this);
                                // Stored as the bare number, with no units attached.
                                databaseConnector.updateField(vehicleID, "intervalPreferenceMonths", intervalMonths);
                                // Update the adapter and dialog
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });
            } else if (position == INDEX_DISTANCE_PREFERENCE) {
                // Selection of the distance interval
                int selectedDistanceInterval = -1;
                for (int i = 0; i < distanceIntervals.length; i++) {
                    try {
                        // Check the current interval between oil changes
                        // to mark the matching item as "checked"
                        // (Strip commas before parsing)
                        if (Integer.parseInt(distanceIntervals[i].replace(",", "")) == intervalDistance) {
                            selectedDistanceInterval = i;
                            break;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                // Set the title of the dialog
                prefDialog.setTitle(odometerUnits + " " + getString(R.string.between_oil_changes));
                // Build the list of choices
                prefDialog.setSingleChoiceItems(distanceIntervals, selectedDistanceInterval,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Update the interval preferences
                                try {
                                    // (Strip commas before parsing)
                                    intervalDistance = Integer.parseInt(distanceIntervals[which].replace(",", ""));
                                } catch (Exception exception) {
                                    // Not our integer, so default to ours
                                    intervalDistance = getResources().getInteger(R.integer.default_interval_distance);
                                }
                                // Reset the preference label with the new interval in distance
                                HashMap<String, String> preference = preferencesList.get(INDEX_DISTANCE_PREFERENCE);
                                // Format the integer with a comma in the right place to make it look pretty
                                String distanceDisplayValue = NumberFormat.getIntegerInstance().format(intervalDistance) + " " + odometerUnits;
                                preference.put(ITEM_VALUE, distanceDisplayValue);
                                // Update the database
                                DatabaseConnector databaseConnector = new DatabaseConnector(StickerPreferences.this);
                                // Only the number is stored. The odometer units are kept
                                // separately in shared preferences.
                                databaseConnector.updateField(vehicleID, "intervalPreferenceDistance", intervalDistance);
                                // Update the adapter and dialog
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });
            } else if (position == INDEX_UNITS_PREFERENCE) {
                // Selection of the distance units
                // (milesOrKilometers[0] is the default)
                int selectedDistanceUnits = odometerUnits.equals(milesOrKilometers[1]) ? 1 : 0;
                // Set the title of the dialog
                prefDialog.setTitle(getString(R.string.odometer_units));
                // Build the list of choices
                prefDialog.setSingleChoiceItems(milesOrKilometers, selectedDistanceUnits,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Update the preferences
                                odometerUnits = milesOrKilometers[which];
                                // Reset the preference label
                                HashMap<String, String> preference = preferencesList.get(INDEX_UNITS_PREFERENCE);
                                preference.put(ITEM_VALUE, odometerUnits);
                                // Update the interval preference label with the new interval
                                preference = preferencesList.get(INDEX_DISTANCE_PREFERENCE);
                                // Format the integer with a comma in the right place to make it look pretty
                                String distanceDisplayValue = NumberFormat.getIntegerInstance().format(intervalDistance) + " " + odometerUnits;
                                preference.put(ITEM_VALUE, distanceDisplayValue);
                                // Update the adapter, close dialog
                                adapter.notifyDataSetChanged();
                                // Update the preferences file with the odometer units choice
                                SharedPreferences.Editor ed = preferences.edit();
                                ed.putString("ODOMETER_UNITS", odometerUnits);
                                // apply() writes to disk in the background, and the in-memory
                                // value is visible at once.
                                ed.apply();
                                dialog.dismiss();
                            }
                        });
            } else if (position == INDEX_DATE_BY_DRIVING_HABIT_PREFERENCE) {
                // Selection of the return date display style
                prefDialog.setTitle(getString(R.string.display_return_date));
                // Build the list of choices
                prefDialog.setSingleChoiceItems(dateDisplayOptions, dateByDrivingHabit ? 0 : 1,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Update the preferences
                                if (which == 0) {
                                    dateByDrivingHabit = true;
                                } else {
                                    dateByDrivingHabit = false;
                                }
                                // Reset the preference label
                                HashMap<String, String> preference = preferencesList.get(INDEX_DATE_BY_DRIVING_HABIT_PREFERENCE);
                                preference.put(ITEM_VALUE, dateDisplayOptions[which]);

                                // Update the adapter, close dialog
                                adapter.notifyDataSetChanged();
                                // Update the preferences file
                                SharedPreferences.Editor ed = preferences.edit();
                                ed.putBoolean("DATE_BY_DRIVING_HABIT", dateByDrivingHabit);
                                ed.apply();
                                dialog.dismiss();
                            }
                        });
            } else if (position == INDEX_NOTIFICATIONS_PREFERENCE) {
                // Selection of the app notifications
                prefDialog.setTitle(getString(R.string.notifications));
                // Build the list of choices
                prefDialog.setSingleChoiceItems(notificationsOptions, notifications ? 0 : 1,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Update the preferences
                                if (which == 0) {
                                    notifications = true;
                                } else {
                                    notifications = false;
                                }
                                // Reset the preference label
                                HashMap<String, String> preference = preferencesList.get(INDEX_NOTIFICATIONS_PREFERENCE);
                                preference.put(ITEM_VALUE, notificationsOptions[which]);

                                // Update the adapter, close dialog
                                adapter.notifyDataSetChanged();
                                // Update the preferences file
                                SharedPreferences.Editor ed = preferences.edit();
                                ed.putBoolean("NOTIFICATIONS", notifications);
                                ed.apply();
                                dialog.dismiss();

                                // Broadcast the notifications change
                                Intent intent = new Intent();
                                intent.setAction("com.calnorio.cartrette.notificationschange");
                                sendBroadcast(intent);
                            }
                        });
            }
            // Cancelling leaves the field, label and storage unchanged.
            prefDialog.setCancelable(true);
            // Launch the dialog
            prefDialog.create().show();
        }
    };
}
