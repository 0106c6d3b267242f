/*
 * Shows the oil-change service details of one vehicle chosen from a spinner backed by a local
 * database cursor, and offers actions for syncing with a web service, viewing history, adding
 * calendar reminders, coupons, contact and store lookup. The lifecycle drives the data flow:
 * onCreate wires the views and fills the static statusMessages table, and onResume resets
 * currentVehicle and starts GetVehicles. GetVehicles selects a spinner row and rebuilds
 * currentVehicle from it, and onPause saves the shown vehicle ID to shared preferences.
 * UpdateSticker fetches fresh data in the background and then runs GetVehicles again.
 * updateDisplay renders currentVehicle into the text views and the loyalty logo after each of
 * these changes.
 */
package com.calnorio.cartrette;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EStickerActivity extends AppCompatActivity {
	/**
	 * Intent extra keys put on intents that start DisplayWebView; KEY_APP_VEHICLE_ID is also read
	 * from this activity's own launch intent in onCreate.
	 */
	public static final String KEY_APP_UUID = "appUUID";
	public static final String KEY_APP_VEHICLE_ID = "appVIN";
	public static final String KEY_APP_CLIENT_NAME = "appClientName";
	/**
	 * MIME type for the ACTION_EDIT intent that opens a calendar event editor; the constants that
	 * follow name the extras put on that intent.
	 */
	private static final String VND_ANDROID_CURSOR_ITEM_EVENT = "vnd.android.cursor.item/event";
	// Calendar constants
	private static final String TITLE = "title";
	private static final String EVENT_LOCATION = "eventLocation";
	private static final String DESCRIPTION = "description";
	private static final String BEGIN_TIME = "beginTime";
	private static final String ALL_DAY = "allDay";
	private static final String TEL = "tel:";
	private static final String PLAIN_TEXT = "plain/text";
	// SHARED_PREFERENCES
	public static final String APP_PREFERENCES = "APP_PREFERENCES";
	/**
	 * Keys inside the APP_PREFERENCES file. UNDEFINED is the default that marks a missing app
	 * UUID, and NA is the company_email value that hides the email button in the contact dialog.
	 */
	public static final String SHARED_PREFNAME_LAST_VEHICLE_ID_SELECTED = "LAST_VEHICLE_ID_SELECTED";
	public static final String SHARED_PREFNAME_ODOMETER_UNITS = "ODOMETER_UNITS";
	public static final String SHARED_PREFNAME_APP_UUID = "APP_UUID";
	public static final String UNDEFINED = "UNDEFINED";
	public static final String SHARED_PREFNAME_NOTIFICATIONS = "NOTIFICATIONS";
	public static final String SHARED_PREFNAME_DATE_BY_DRIVING_HABIT = "DATE_BY_DRIVING_HABIT";
	public static final String NA = "N/A";
	// GUI objects
	private SimpleCursorAdapter adapter; // list IDs for spinner
	private Spinner spinner;
	/**
	 * ID of the vehicle to reselect after the spinner cursor is reloaded. It comes from the launch
	 * intent, the saved preference or the sync button, and it is reset to empty when the database
	 * has no vehicles.
	 */
	private String lastVehicleIDSelected;
	private String odometerUnits;
	private Button updateStickerButton;
	private Button viewHistoryButton;
	private Button addToCalendarButton;
	private ImageButton addVehicleImageButton;
	private Button findLocationButton;
	private TextView returnDateTextView;
	private TextView returnOdometerTextView;
	private TextView lastOilUsedTextView;
	private TextView yMMTextView;
	private TextView vehicleIDTextView;
	private TextView drivingHabitsTextView;
	private Button couponsButton;
	private Button visitWebSiteButton;
	private Button contactUsButton;
	private LinearLayout layout;
	/**
	 * Vehicle currently on screen, replaced with a new object on selection, reload, sync or
	 * delete. An empty Vehicle stands for no selection and is detected by its empty ID.
	 */
	private Vehicle currentVehicle = new Vehicle();
	private ProgressDialog progressDialog;
	/**
	 * Running sync task, kept so that a new sync, the progress dialog's cancel and onStop can
	 * cancel it.
	 */
	private UpdateSticker updateSticker;
	private String appUUID;
	private ImageView loyaltyLogoImageView;
	private LoyaltyProgram loyaltyDialog;
	private SharedPreferences preferences;
	/**
	 * Chooses between the driving-habit estimate and the plain month-interval date in
	 * updateDisplay; it defaults to true when the preference is absent.
	 */
	private Boolean dateByDrivingHabit;
	// Social Media
	private LinearLayout socialLayout;
	private ImageButton twitterFollow;
	private ImageButton instagramFollow;
	/**
	 * Messages indexed by StatusCodes ordinal. They are filled in onCreate and read by
	 * UpdateSticker when a sync fails.
	 */
	public static String[] statusMessages;
	/**
	 * True when the launch intent supplied a non-empty vehicle ID, so the next onResume keeps that
	 * ID instead of the saved preference. onPause clears it, so later resumes use the preference
	 * again.
	 */
	private Boolean vehicleIDAssignedOnCreate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The preferences field must be set here because onResume and onPause read and write
		// through it.
		preferences = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		appUUID = preferences.getString(SHARED_PREFNAME_APP_UUID, UNDEFINED);
		// Runs only while no UUID is stored: setAppUUID creates and saves one and shows the
		// add-vehicle hint.
		if (appUUID.equals(UNDEFINED)) {
			setAppUUID();
		}

		// Asks Google Play services to prompt the user when they are missing or out of date.
		GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

		// Update version info
		TextView versionInfo = findViewById(R.id.textViewVersionInfo);
		PackageInfo pInfo;
		// Shows the installed versionName after the version label; if the package lookup fails,
		// the label keeps its layout text.
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionInfo.setText(getString(R.string.version) + " " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.getMessage();
		}
		// VIP section of main layout
		layout = findViewById(R.id.vipLinearLayout);

		addVehicleImageButton = findViewById(R.id.imageButtonAddVehicle);
		addVehicleImageButton.setOnClickListener(addVehicleImageButtonListener);
		updateStickerButton = findViewById(R.id.buttonUpdateSticker);
		updateStickerButton.setOnClickListener(updateStickerButtonListener);
		viewHistoryButton = findViewById(R.id.buttonViewHistory);
		viewHistoryButton.setOnClickListener(viewHistoryButtonListener);
		addToCalendarButton = findViewById(R.id.buttonAddToCalendar);
		addToCalendarButton.setOnClickListener(addToCalendarButtonListener);
		findLocationButton = findViewById(R.id.buttonFindLocation);
		findLocationButton.setOnClickListener(findLocationButtonListener);
		couponsButton = findViewById(R.id.buttonCoupons);
		couponsButton.setOnClickListener(couponsButtonListener);
		contactUsButton = findViewById(R.id.buttonContactUs);
		contactUsButton.setOnClickListener(contactUsButtonListener);
		visitWebSiteButton = findViewById(R.id.buttonVisitWebSite);
		visitWebSiteButton.setOnClickListener(visitWebSiteButtonListener);

		returnDateTextView = findViewById(R.id.textViewReturnDate);
		returnOdometerTextView = findViewById(R.id.textViewReturnOdometer);
		lastOilUsedTextView = findViewById(R.id.textViewLastOilUsed);
		yMMTextView = findViewById(R.id.textViewYMM);
		vehicleIDTextView = findViewById(R.id.textViewVehicleID);
		drivingHabitsTextView = findViewById(R.id.textViewDrivingHabits);

		loyaltyLogoImageView = findViewById(R.id.loyaltyMainVIPImageView);
		loyaltyLogoImageView.setOnClickListener(loyaltyImageOnClickListener);

		socialLayout = findViewById(R.id.mainSocialLinearLayout);
		twitterFollow = findViewById(R.id.mainTwitterButton);
		// The Twitter button is wired only when twitter_url is non-empty and matches
		// Patterns.WEB_URL; otherwise GONE removes it from the layout.
		if (getString(R.string.twitter_url).length() > 0 && Patterns.WEB_URL.matcher(getString(R.string.twitter_url)).matches()) {
			twitterFollow.setOnClickListener(twitterOnClickListener);
		} else {
			twitterFollow.setVisibility(View.GONE);
			socialLayout.invalidate();
		}
		instagramFollow = findViewById(R.id.mainInstagramButton);
		// Same check for Instagram, except that the URL must be longer than nine characters.
		if (getString(R.string.instagram_url).length() > 9 && Patterns.WEB_URL.matcher(getString(R.string.instagram_url)).matches()) {
			instagramFollow.setOnClickListener(instagramOnClickListener);
		} else {
			instagramFollow.setVisibility(View.GONE);
			socialLayout.invalidate();
		}
		// The whole social row is hidden only when both URL strings are empty; a non-empty URL
		// that fails the check hides just its own button.
		if (getString(R.string.twitter_url).length() == 0 && getString(R.string.instagram_url).length() == 0) {
			socialLayout.setVisibility(View.GONE);
		}

		// The autopollnet_folder string "demo" adds the share button and seeds the demo vehicle.
		if (getString(R.string.autopollnet_folder).equals("demo")) {
			setDemoOptions();
		}

		// The spinner shows the "model" column of each row. The adapter starts with a null cursor
		// until GetVehicles supplies one from onResume.
		String[] from = new String[]{"model"}; // fields from DB
		int[] to = new int[]{android.R.id.text1}; //to a spinner text field
		// create a SimpleCursorAdapter - vehicle selection spinner
		adapter = new SimpleCursorAdapter(EStickerActivity.this, android.R.layout.simple_spinner_item, null, from, to);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner = findViewById(R.id.spinner);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
		// The touch and key listeners catch taps on an empty spinner and show the add-vehicle hint
		// instead.
		spinner.setOnTouchListener(new SpinnerOnTouchListener());
		spinner.setOnKeyListener(new SpinnerOnKeyListener());

		// Sized from the enum so that each StatusCodes constant has a slot. All nine current
		// constants get a string below, so a new constant needs its own line, or its failure
		// dialog gets a null message.
		statusMessages = new String[StatusCodes.values().length];
		statusMessages[StatusCodes.UNKNOWN.ordinal()] = getString(R.string.status_message_unknown);
		statusMessages[StatusCodes.SUCCESS.ordinal()] = getString(R.string.status_message_success);
		statusMessages[StatusCodes.IO_EXCEPTION.ordinal()] = getString(R.string.status_message_io_exception);
		statusMessages[StatusCodes.CLIENT_PROTOCOL_EXCEPTION.ordinal()] = getString(R.string.status_message_client_protocol_exception);
		statusMessages[StatusCodes.ERROR_PARSING_XML.ordinal()] = getString(R.string.status_message_error_parsing_xml);
		statusMessages[StatusCodes.UNKNOWN_ERROR.ordinal()] = getString(R.string.status_message_unknown_error);
		statusMessages[StatusCodes.DB_CONNECTION_ERROR.ordinal()] = getString(R.string.status_message_db_connection_error);
		statusMessages[StatusCodes.NOT_FOUND.ordinal()] = getString(R.string.status_message_not_found);
		statusMessages[StatusCodes.NO_OIL_CHANGE.ordinal()] = getString(R.string.status_message_no_oil_change);

		vehicleIDAssignedOnCreate = false;
		// A launch intent carrying a non-empty KEY_APP_VEHICLE_ID overrides the saved
		// last-selected vehicle for the first resume.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			lastVehicleIDSelected = extras.getString(KEY_APP_VEHICLE_ID);
			if (lastVehicleIDSelected != null && !lastVehicleIDSelected.isEmpty()) {
				vehicleIDAssignedOnCreate = true;
			}
		}
		// broadcast that notifications may have changed
		Intent intent = new Intent();
		// Custom broadcast telling any registered receiver that notification settings may have
		// changed.
		intent.setAction("com.calnorio.cartrette.notificationschange");
		sendBroadcast(intent);

	} // onCreate

	/**
	 * Units, the date mode and the saved selection are read again on every resume, so changes made
	 * while another screen was in front take effect.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// get UnitOfMeasure from SharedPref
		odometerUnits = preferences.getString(SHARED_PREFNAME_ODOMETER_UNITS,
				getResources().getStringArray(R.array.miles_or_kilometers)[0]);
		dateByDrivingHabit = preferences.getBoolean(SHARED_PREFNAME_DATE_BY_DRIVING_HABIT, true);
		// Only the first resume after a launch with a vehicle ID skips the saved selection.
		if (!vehicleIDAssignedOnCreate) {
			lastVehicleIDSelected = preferences.getString(SHARED_PREFNAME_LAST_VEHICLE_ID_SELECTED, "");
		}
		// Blanks the display at once; the real vehicle arrives later in GetVehicles.onPostExecute.
		currentVehicle = new Vehicle();
		updateDisplay();
		new GetVehicles().execute((Object[]) null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//save preference
		SharedPreferences.Editor editor = preferences.edit();
		// Stores the shown vehicle's ID so the next GetVehicles run can reselect it. An empty ID
		// is stored when nothing is shown, and the next reload then falls back to the first row.
		editor.putString(SHARED_PREFNAME_LAST_VEHICLE_ID_SELECTED, currentVehicle.getVehicleID());
		editor.apply();
		vehicleIDAssignedOnCreate = false;
	}

	@Override
	public void onStop() {
		// Closes and detaches the spinner cursor and cancels any running sync before stopping;
		// onResume builds a new cursor.
		Cursor cursor = adapter.getCursor();
		if (cursor != null) {
			cursor.close();
		}
		adapter.changeCursor(null);
		if (updateSticker != null) {
			updateSticker.cancel(true);
		}
		super.onStop();
	}

	private void setAppUUID() {
		// Random UUID created once per install and saved. It is sent with syncs and with
		// DisplayWebView requests.
		appUUID = UUID.randomUUID().toString();
		//save preference
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SHARED_PREFNAME_APP_UUID, appUUID);
		editor.apply();
		// A fresh install has no vehicles, so the add-vehicle hint is shown right away.
		dialogNoVehicle();
	}

	public View.OnClickListener updateStickerButtonListener = new View.OnClickListener() {
		// Synchronize with website
		@Override
		public void onClick(View v) {
			// A sync starts only with a selected vehicle and a network connection. Any previous
			// sync is cancelled first, so only one task at a time replaces currentVehicle.
			if (currentVehicle.getVehicleID().isEmpty()) {
				dialogNoVehicle();
			} else {
				if (isNetworkConnected()) {
					if (updateSticker != null) {
						updateSticker.cancel(true);
					}
					// Saves the ID so the GetVehicles run after a successful sync reselects this
					// same vehicle.
					lastVehicleIDSelected = currentVehicle.getVehicleID();
					updateSticker = new UpdateSticker();
					updateSticker.execute((Object[]) null);
				} else {
					dialogNoInternet();
				}
			}
		}
	};

	public View.OnClickListener couponsButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isNetworkConnected()) {
				String url;
				url = getString(R.string.website_couponpage);
				// A coupon URL ending in ".pdf" goes to an external viewer, with a toast if no app
				// can handle it. Any other URL opens in DisplayWebView, which is told which page
				// to load by the KEY_DISPLAY_WEB_PAGE extra and also gets the app UUID.
				if (url.endsWith(".pdf")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(EStickerActivity.this, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
					}
				} else {
					Intent intent = new Intent(EStickerActivity.this, DisplayWebView.class);
					intent.putExtra("KEY_DISPLAY_WEB_PAGE", "DISPLAY_WEBSITE_COUPONPAGE");
					intent.putExtra(KEY_APP_UUID, appUUID);
					startActivity(intent);
				}
			} else {
				dialogNoInternet();
			}
		}
	};

	public View.OnClickListener contactUsButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new title-less contact dialog is built on each click.
			Dialog dialog = new Dialog(EStickerActivity.this, R.style.contact_us_dialog_theme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.contactus);
			ImageButton callButton = dialog.findViewById(R.id.imageButtonCall);
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse(TEL + getString(R.string.company_phone)));
						// When CALL_PHONE is not granted, this tap only requests it with code 0
						// and does not start the call.
						int permissionCheck = ContextCompat.checkSelfPermission(EStickerActivity.this, Manifest.permission.CALL_PHONE);
						if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
							startActivity(callIntent);
						} else {
							ActivityCompat.requestPermissions(EStickerActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
						}
					} catch (ActivityNotFoundException activityException) {
						activityException.getMessage();
					}
				}
			});
			ImageButton launchEMailButton = dialog.findViewById(R.id.imageButtonSendEmail);
			TextView emailTextView = dialog.findViewById(R.id.textViewEmail);
			String companyEMailAddress = getString(R.string.company_email);
			// A company_email equal to "N/A" hides both the email button and its text. Otherwise
			// the address is shown with a line break before the "@".
			if (companyEMailAddress.equals(NA)) {
				launchEMailButton.setVisibility(View.INVISIBLE);
				emailTextView.setVisibility(View.INVISIBLE);
			} else {
				emailTextView.setText(companyEMailAddress.replace("@", "\n@"));
				launchEMailButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// ACTION_SEND with the company address and a fixed subject; if no app can
						// send it, the exception is caught and ignored.
						Intent sendToIntent = new Intent(Intent.ACTION_SEND);
						sendToIntent.setType(PLAIN_TEXT);
						sendToIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.company_email)});
						sendToIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sent_from_my_esticker_app));
						try {
							startActivity(sendToIntent);
						} catch (ActivityNotFoundException activityException) {
							activityException.getMessage();
						}
					}
				});
			}
			dialog.show();
		}
	};

	public View.OnClickListener visitWebSiteButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isNetworkConnected()) {
				String url;
				url = getString(R.string.website_homepage);
				// Same PDF-or-web-view choice as the coupon button, applied to website_homepage.
				if (url.endsWith(".pdf")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(EStickerActivity.this, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
					}
				} else {
					Intent intent = new Intent(EStickerActivity.this, DisplayWebView.class);
					intent.putExtra("KEY_DISPLAY_WEB_PAGE", "DISPLAY_WEBSITE_HOMEPAGE");
					intent.putExtra(KEY_APP_UUID, appUUID);
					startActivity(intent);
				}
			} else {
				dialogNoInternet();
			}
		}
	};

	public View.OnClickListener viewHistoryButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// History needs both a selected vehicle and a network; the vehicle ID and the app UUID
			// go to DisplayWebView.
			if (currentVehicle.getVehicleID().isEmpty()) {
				dialogNoVehicle();
			} else {
				if (isNetworkConnected()) {
					Intent intent = new Intent(EStickerActivity.this, DisplayWebView.class);
					intent.putExtra("KEY_DISPLAY_WEB_PAGE", "DISPLAY_CUSTOMER_HISTORY");
					intent.putExtra(KEY_APP_VEHICLE_ID, currentVehicle.getVehicleID());
					intent.putExtra(KEY_APP_UUID, appUUID);
					startActivity(intent);
				} else {
					dialogNoInternet();
				}
			}
		}
	};

	public View.OnClickListener addVehicleImageButtonListener = new View.OnClickListener() {
		// Launch AddVehicle
		@Override
		public void onClick(View v) {
			// Adding a vehicle requires a network connection; the menu's add item applies the same
			// check.
			if (isNetworkConnected()) {
				Intent intent = new Intent(EStickerActivity.this, AddVehicle.class);
				startActivity(intent);
			} else {
				dialogNoInternet();
			}
		}
	};

	/**
	 * Reached only through the share button that setDemoOptions adds.
	 */
	public View.OnClickListener shareAppButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(EStickerActivity.this, ShareApp.class);
			startActivity(intent);
		}
	};

	public View.OnClickListener findLocationButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// FindLocationActivity starts only when isNetworkConnected reports a network.
			if (isNetworkConnected()) {
				Intent intent = new Intent(EStickerActivity.this, FindLocationActivity.class);
				startActivity(intent);
			} else {
				dialogNoInternet();
			}
		}
	};

	private final View.OnClickListener loyaltyImageOnClickListener = new View.OnClickListener() {
		// Show the loyalty program dialog for the current vehicle
		@Override
		public void onClick(View v) {
			// The dialog fragment receives the current vehicle object and is added by tag through
			// the support fragment manager. The logo that triggers it is visible only when
			// updateDisplay finds a non-null loyalty program.
			if (currentVehicle != null) {
				loyaltyDialog = new LoyaltyProgram();
				loyaltyDialog.setLoyaltyVehicle(currentVehicle);
				getSupportFragmentManager().beginTransaction().add(loyaltyDialog, "LoyaltyProgramDialogFragment").commit();
			} else {
				dialogNoVehicle();
			}
		}
	};

	private final View.OnClickListener twitterOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.twitter_url)));
			startActivity(intent);
		}
	};

	private final View.OnClickListener instagramOnClickListener = new View.OnClickListener() {
		// Open in the Instagram app, fall back to any viewer
		@Override
		public void onClick(View v) {
			Uri instagramUri = Uri.parse(getString(R.string.instagram_url));
			Intent intent = new Intent(Intent.ACTION_VIEW, instagramUri);
			// If that package is absent, startActivity throws ActivityNotFoundException and the
			// catch retries the same URI without a package.
			intent.setPackage("com.instagram.android");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, instagramUri));
			}
		}
	};

	/**
	 * Loads all vehicle rows off the UI thread, then on the UI thread hands the cursor to the
	 * spinner adapter and picks the row to show. The connector stays open until onPostExecute has
	 * read the row, and only then is closed.
	 */
	private class GetVehicles extends AsyncTask<Object, Object, Cursor> {
		DatabaseConnector databaseConnector = new DatabaseConnector(EStickerActivity.this);

		@Override
		protected Cursor doInBackground(Object... params) {
			databaseConnector.open();
			return databaseConnector.getAllRecords();
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			adapter.changeCursor(cursor); // set vehicles in spinner
			int position = 0;
			// An empty table clears both the vehicle and the saved selection target, so the next
			// pause stores an empty ID.
			if (cursor.getCount() == 0) {
				// no vehicles
				currentVehicle = new Vehicle();
				lastVehicleIDSelected = "";
			} else {
				cursor.moveToFirst();
				// Walks the rows until the vehicleID column equals lastVehicleIDSelected. Setting
				// i to the count ends the loop with the cursor still on the matching row. Example:
				// three rows with the match on the second give position 1, with the cursor on row
				// 1.
				for (int i = 0; i < cursor.getCount(); i++) {
					if (!lastVehicleIDSelected.equals(cursor.getString(cursor.getColumnIndex("vehicleID")))) {
						position++;
						cursor.moveToNext();
					} else {
						i = cursor.getCount();
					}
				}
				// With no match, position ends equal to the row count (3 in that example) and the
				// cursor sits past the end, so both are reset to the first row.
				if (position >= cursor.getCount()) {
					// selected vehicle not found, get first
					position = 0;
					cursor.moveToFirst();
				}
				// build as currentVehicle
				currentVehicle = new Vehicle(cursor.getString(cursor.getColumnIndex("vehicleID")),
						cursor.getString(cursor.getColumnIndex("modelYear")),
						cursor.getString(cursor.getColumnIndex("make")),
						cursor.getString(cursor.getColumnIndex("model")),
						cursor.getDouble(cursor.getColumnIndex("avgDailyTravel")),
						cursor.getString(cursor.getColumnIndex("lastOilChangeDate")),
						cursor.getInt(cursor.getColumnIndex("lastOilChangeOdometer")),
						cursor.getString(cursor.getColumnIndex("lastOilUsed")),
						cursor.getInt(cursor.getColumnIndex("intervalPreferenceMonths")),
						cursor.getInt(cursor.getColumnIndex("intervalPreferenceDistance")),
						cursor.getString(cursor.getColumnIndex("loyaltyProgram")),
						cursor.getString(cursor.getColumnIndex("loyaltyDescription")),
						cursor.getString(cursor.getColumnIndex("loyaltyExpiration")),
						cursor.getString(cursor.getColumnIndex("loyaltyPoints")),
						cursor.getString(cursor.getColumnIndex("loyaltyGoal")),
						cursor.getString(cursor.getColumnIndex("loyaltyReward")),
						cursor.getString(cursor.getColumnIndex("loyaltyLastRewardDate")),
						cursor.getInt(cursor.getColumnIndex("trackPoints")));
				// Moves the spinner to the chosen row. This can also fire
				// SpinnerOnItemSelectedListener, which rebuilds currentVehicle from the same row.
				spinner.setSelection(position, true);
			}
			// updateDisplay runs even when the table is empty, so the blank vehicle is rendered.
			databaseConnector.close();
			updateDisplay();
		}
	}

	/**
	 * Rebuilds currentVehicle from the cursor row at the chosen position, using the same columns
	 * as GetVehicles, and refreshes the display. onNothingSelected leaves the current vehicle as
	 * it is.
	 */
	public class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Cursor selectedVehicle = (Cursor) parent.getItemAtPosition(position);
			currentVehicle = new Vehicle(selectedVehicle.getString(selectedVehicle.getColumnIndex("vehicleID")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("modelYear")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("make")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("model")),
					selectedVehicle.getDouble(selectedVehicle.getColumnIndex("avgDailyTravel")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("lastOilChangeDate")),
					selectedVehicle.getInt(selectedVehicle.getColumnIndex("lastOilChangeOdometer")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("lastOilUsed")),
					selectedVehicle.getInt(selectedVehicle.getColumnIndex("intervalPreferenceMonths")),
					selectedVehicle.getInt(selectedVehicle.getColumnIndex("intervalPreferenceDistance")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("loyaltyProgram")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("loyaltyDescription")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("loyaltyExpiration")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("loyaltyPoints")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("loyaltyGoal")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("loyaltyReward")),
					selectedVehicle.getString(selectedVehicle.getColumnIndex("loyaltyLastRewardDate")),
					selectedVehicle.getInt(selectedVehicle.getColumnIndex("trackPoints")));
			updateDisplay();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}


	/**
	 * showVIP and hideVIP toggle the loyalty logo, with GONE freeing its space, and redraw the VIP
	 * layout; updateDisplay calls them.
	 */
	public void showVIP() {
		loyaltyLogoImageView.setVisibility(View.VISIBLE);
		layout.invalidate();
	}

	public void hideVIP() {
		loyaltyLogoImageView.setVisibility(View.GONE);
		layout.invalidate();
	}

	/**
	 * Set the menu for the activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.configmenu, menu);
		return true;
	}

	/**
	 * The menu actions use the same guards as the buttons: adding needs a network, while deleting
	 * and preferences need a selected vehicle. The super call's result is returned for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.itemAddVehicle:
				if (isNetworkConnected()) {
					startActivity(new Intent(EStickerActivity.this, AddVehicle.class));
				} else {
					dialogNoInternet();
				}
				break;

			case R.id.itemDeleteVehicle:
				if (currentVehicle.getVehicleID().isEmpty()) {
					dialogNoVehicle();
				} else {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EStickerActivity.this);
					alertBuilder.setTitle(getString(R.string.delete_vehicle));
					alertBuilder.setIcon(R.drawable.ic_menu_delete);
					// A 17-character ID gets the vin label and any other length gets the
					// estickerid label; updateDisplay uses the same rule.
					String idLabel = currentVehicle.getVehicleID().length() == 17 ? getString(R.string.vin) : getString(R.string.estickerid);
					alertBuilder.setMessage(currentVehicle.getYMM() + "\n" + idLabel + " " + currentVehicle.getVehicleID());
					alertBuilder.setCancelable(true);

					alertBuilder.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Yes deletes the row by vehicle ID, blanks the display and
									// reloads the spinner. The reload then selects a remaining
									// row, or stays blank if none are left.
									DatabaseConnector dbConnector = new DatabaseConnector(EStickerActivity.this);
									dbConnector.deleteRecord(currentVehicle.getVehicleID());
									currentVehicle = new Vehicle();
									updateDisplay();
									new GetVehicles().execute((Object[]) null);
									dialog.dismiss();
								}
							});

					alertBuilder.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

					alertBuilder.create().show();
				}
				break;

			case R.id.itemPreferences:
				if (currentVehicle.getVehicleID().isEmpty()) {
					dialogNoVehicle();
				} else {
					// StickerPreferences receives the vehicle ID, both interval preferences and
					// the getYMM text.
					Intent preferencesIntent = new Intent(EStickerActivity.this, StickerPreferences.class);
					preferencesIntent.putExtra("VEHICLE_ID", currentVehicle.getVehicleID());
					preferencesIntent.putExtra("INTERVAL_MONTHS", currentVehicle.getIntervalPreferenceMonths());
					preferencesIntent.putExtra("INTERVAL_DISTANCE", currentVehicle.getIntervalPreferenceDistance());
					preferencesIntent.putExtra("YMM", currentVehicle.getYMM());
					startActivity(preferencesIntent);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public View.OnClickListener addToCalendarButtonListener = new View.OnClickListener() {
		// Inject Oil Change reminder into calendar(s)
		@Override
		public void onClick(View v) {
			Calendar beginTime;
			beginTime = Calendar.getInstance();
			if (currentVehicle.getVehicleID().isEmpty()) {
				dialogNoVehicle();
			} else {
				// Only a 10-character due-date text is used. Characters 6–9 give the year, 0–1
				// give the month and 3–4 give the day. The month is reduced by one because
				// Calendar months start at zero, so "07" becomes 6. Any other length, such as the
				// empty text shown when no oil change is recorded, makes the click do nothing.
				if (returnDateTextView.getText().length() == 10) {
					try {
						beginTime.set(Integer.parseInt(returnDateTextView.getText().subSequence(6, 10).toString()),
								Integer.parseInt(returnDateTextView.getText().subSequence(0, 2).toString()) - 1,
								Integer.parseInt(returnDateTextView.getText().subSequence(3, 5).toString()));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						// Digits that fail to parse abandon the reminder without a message to the
						// user.
						return;
					}
					Intent intent;
					intent = new Intent(Intent.ACTION_EDIT);
					intent.setType(VND_ANDROID_CURSOR_ITEM_EVENT);
					// Only the date fields of beginTime were set, so its time part is the current
					// time of day; allDay marks the event as lasting the whole day.
					intent.putExtra(BEGIN_TIME, beginTime.getTimeInMillis());
					intent.putExtra(ALL_DAY, true);
					intent.putExtra(TITLE, getString(R.string.change_oil));
					intent.putExtra(DESCRIPTION, getString(R.string.change_oil_at) + " " + getString(R.string.company_name));
					intent.putExtra(EVENT_LOCATION, getString(R.string.company_name));
					// Any failure to start an editor, not just a missing calendar app, shows the
					// not-found toast.
					try {
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(EStickerActivity.this, getString(R.string.calendar_not_found_msg), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};

	/**
	 * Fetches the vehicle for the current ID and app UUID from the web service, stores it on
	 * success and reports a StatusCodes value to the UI thread.
	 */
	private class UpdateSticker extends AsyncTask<Object, Object, StatusCodes> {

		@Override
		protected StatusCodes doInBackground(Object... params) {
			try {
				// Short pause before the request; a cancel that arrives during it is caught by the
				// isCancelled check that follows.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Returning null here does not reach onPostExecute, because a cancelled AsyncTask
			// calls onCancelled instead.
			if (isCancelled()) {
				return null;
			}
			Vehicle vehicle = Vehicle.getVehicleFromAutopollNET(getString(R.string.autopollnet_folder), currentVehicle.getVehicleID(), appUUID);
			if (isCancelled()) {
				return null;
			}
			// On success the fetched vehicle is written to the database. The in-memory copy then
			// keeps the interval preferences of the vehicle shown before the sync, and
			// currentVehicle is assigned here on the background thread.
			if (vehicle.getStatusCode() == StatusCodes.SUCCESS) {
				DatabaseConnector dbConnector = new DatabaseConnector(EStickerActivity.this);
				dbConnector.updateVehicle(vehicle, false);
				// keep the user's interval preferences
				vehicle.setIntervalPreferenceMonths(currentVehicle.getIntervalPreferenceMonths());
				vehicle.setIntervalPreferenceDistance(currentVehicle.getIntervalPreferenceDistance());
				currentVehicle = vehicle;
			}
			return vehicle.getStatusCode();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate, cancelable progress dialog. Cancelling it cancels the task, and
			// onCancelled then dismisses the dialog.
			progressDialog = ProgressDialog.show(EStickerActivity.this, getString(R.string.updating), getString(R.string.please_wait), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (updateSticker != null) {
						updateSticker.cancel(true);
					}
				}
			});
		}

		@Override
		protected void onPostExecute(StatusCodes result) {
			// On success, GetVehicles reloads the cursor so the spinner reselects
			// lastVehicleIDSelected, which the sync button set, and the display is refreshed at
			// once from the new currentVehicle.
			if (result == StatusCodes.SUCCESS) {
				new GetVehicles().execute((Object[]) null); // trigger vehicle change event to pick up changes
				progressDialog.dismiss();
				updateDisplay();
				Toast.makeText(EStickerActivity.this, getString(R.string.esticker_updated_msg), Toast.LENGTH_LONG).show();
			} else {
				progressDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(EStickerActivity.this);
				// The failure title is the enum name with underscores turned into spaces, so
				// NOT_FOUND becomes "NOT FOUND". The message is the statusMessages entry at that
				// constant's ordinal.
				builder.setTitle(result.toString().replace("_", " "));
				builder.setIcon(R.drawable.ic_dialog_alert);
				builder.setPositiveButton(getString(R.string.ok), null);
				builder.setMessage(statusMessages[result.ordinal()]);
				builder.create().show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Runs instead of onPostExecute after a cancel, so the dialog still closes.
			progressDialog.dismiss();
		}
	} // UpdateSticker

	private void updateDisplay() {
		// The due date and due odometer appear only when the last-change odometer is above zero
		// and its date is non-empty. The date uses either the driving-habit estimate or the month
		// interval, chosen by dateByDrivingHabit, with interval defaults taken from integer
		// resources.
		if ((currentVehicle.getLastOilChangeOdometer() > 0) && (currentVehicle.getLastOilChangeDate().length() > 0)) {
			if (dateByDrivingHabit) {
				returnDateTextView.setText(currentVehicle
						.getServiceDueByDrivingHabit(getResources().getInteger(R.integer.default_interval_months),
								getResources().getInteger(R.integer.default_interval_distance)));
			} else {
				returnDateTextView.setText(currentVehicle
						.getServiceDueDate(getResources().getInteger(R.integer.default_interval_months)));
			}
			returnOdometerTextView.setText(currentVehicle
					.getServiceDueOdometer(getResources().getInteger(R.integer.default_interval_distance)));
		} else {
			returnOdometerTextView.setText("");
			returnDateTextView.setText("");
		}
		lastOilUsedTextView.setText(currentVehicle.getLastOilUsed());
		yMMTextView.setText(currentVehicle.getYMM());
		// An empty ID blanks the ID line; otherwise the vin or estickerid label is chosen by the
		// 17-character rule.
		if (currentVehicle.getVehicleID().length() == 0) {
			vehicleIDTextView.setText("");
		} else {
			String idLabel = currentVehicle.getVehicleID().length() == 17 ? getString(R.string.vin) : getString(R.string.estickerid);
			vehicleIDTextView.setText(idLabel + "  " + currentVehicle.getVehicleID());
		}
		// An average daily travel of zero or less blanks the driving-habits line. Otherwise the
		// value is followed by odometerUnits, which defaults to the first entry of
		// miles_or_kilometers.
		if (currentVehicle.getAvgDailyTravel() <= 0) {
			drivingHabitsTextView.setText("");
		} else {
			drivingHabitsTextView.setText(getString(R.string.average_daily_travel) + " " + currentVehicle.getAvgDailyTravelFormattedString() + " " + odometerUnits);
		}
		// The loyalty logo shows whenever loyaltyProgram is non-null, even if it is empty.
		if (currentVehicle.getLoyaltyProgram() != null) {
			showVIP();
		} else {
			hideVIP();
		}
	}

	public class SpinnerOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motion) {
			// Check if it's been clicked and there are no vehicles added
			if ((motion.getAction() == MotionEvent.ACTION_UP) && (spinner.getCount() <= 0)) {
				// On the finger lift over an empty spinner, performClick keeps accessibility click
				// handling, then the hint is shown and the touch is consumed. With items present,
				// the touch passes through to the spinner.
				view.performClick();
				dialogNoVehicle();
				return true;
			} else {
				return false;
			}
		}
	}

	public class SpinnerOnKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int i, KeyEvent event) {
			// The D-pad center key on an empty spinner shows the same hint; other keys, or any key
			// on a non-empty spinner, are left to the spinner.
			if ((i == KeyEvent.KEYCODE_DPAD_CENTER) && (spinner.getCount() <= 0)) {
				dialogNoVehicle();
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Builds a form-encoded body in which each key and value is URL-encoded as UTF-8 and the pairs
	 * are joined with "&". The flag skips the separator before the first pair. Pair order follows
	 * HashMap iteration, which is not defined, and an empty map gives "". Example: {"id": "a b"}
	 * gives "id=a+b".
	 */
	public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}

	/**
	 * Hint pointing to the add button, shown whenever an action needs a vehicle and none is
	 * selected.
	 */
	public void dialogNoVehicle() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.click_the_add_button));
		builder.setIcon(R.drawable.ic_menu_add);
		builder.setPositiveButton(getString(R.string.ok), null);
		builder.setMessage(getString(R.string.scan_estickerid_msg));
		builder.create().show();
	}

	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Counts any non-null active network info as connected.
		return connectivityManager.getActiveNetworkInfo() != null;
	}

	public void dialogNoInternet() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.no_internet_connection));
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setPositiveButton(getString(R.string.ok), null);
		builder.setMessage(getString(R.string.internet_connection_required_msg));
		builder.create().show();
	}

	private void setDemoOptions() {
		// add a share button row above the last row of main buttons
		TableLayout mainButtonsTableLayout = findViewById(R.id.tableLayoutMainButtons);
		// The new row is inserted before the last existing row and spans two columns; with two
		// rows it lands at index 1.
		int tableRows = mainButtonsTableLayout.getChildCount();
		TableRow tableRow = new TableRow(EStickerActivity.this);
		mainButtonsTableLayout.addView(tableRow, tableRows - 1);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		layoutParams.span = 2;
		layoutParams.weight = 1;
		Button shareButton = new Button(EStickerActivity.this);
		tableRow.addView(shareButton, layoutParams);
		shareButton.setText(getString(R.string.share_this_app));
		shareButton.setOnClickListener(shareAppButtonListener);
		shareButton.setBackgroundResource(android.R.drawable.btn_default);
		// create or refresh the demo vehicle
		if (getString(R.string.autopollnet_folder).equals("demo")) {
			// Demo vehicle built from demo resources with the default intervals and no loyalty
			// fields, so the loyalty logo stays hidden for it. When updateVehicle returns 0 the
			// vehicle is inserted, so it is created on first run and refreshed on later runs.
			Vehicle demoVehicle = new Vehicle(getString(R.string.demo_vin),
					getString(R.string.demo_modelyear),
					getString(R.string.demo_make),
					getString(R.string.demo_model),
					getResources().getInteger(R.integer.demo_avg_daily_travel),
					getString(R.string.demo_last_oil_change_date),
					getResources().getInteger(R.integer.demo_last_oil_change_odometer),
					getString(R.string.demo_last_oil_used),
					getResources().getInteger(R.integer.default_interval_months),
					getResources().getInteger(R.integer.default_interval_distance),
					null, null, null, null, null, null, null,
					0);
			DatabaseConnector dbConnector = new DatabaseConnector(EStickerActivity.this);
			if (dbConnector.updateVehicle(demoVehicle, false) == 0) {
				dbConnector.insertRecord(demoVehicle);
			}
		}
	}

	/**
	 * Result of a sync, read from the fetched Vehicle by UpdateSticker. SUCCESS is the only value
	 * that triggers a reload; every other value shows an error dialog.
	 */
	public enum StatusCodes {
		UNKNOWN, SUCCESS, IO_EXCEPTION, CLIENT_PROTOCOL_EXCEPTION, ERROR_PARSING_XML, UNKNOWN_ERROR, DB_CONNECTION_ERROR, NOT_FOUND, NO_OIL_CHANGE
	}

}
