/*
 * Runs each device-side job from the main screen under Robolectric and checks what it shows,
 * stores, schedules or starts. Each test begins from a fresh app whose main screen shows the
 * vehicle with DEMO_VIN. Vehicles and choices are mostly written to the database and
 * SharedPreferences before the screen starts, because the screen reads them when it loads. After
 * any action that loads data the tests call settle, so AsyncTask work and queued main-thread
 * messages are done before views are read. Started activities are checked as intents, and WebView
 * posts are caught by ShadowPostingWebView rather than sent.
 */
package com.calnorio.cartrette;

import static com.calnorio.cartrette.AppDriver.latestDialogTitle;
import static com.calnorio.cartrette.AppDriver.mainScreen;
import static com.calnorio.cartrette.AppDriver.settle;
import static com.calnorio.cartrette.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.text.InputFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/** The jobs that run on the device, each from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnDeviceJobsTest.ShadowPostingWebView.class)
public class OnDeviceJobsTest {
	/**
	 * The vehicle the main screen shows on a fresh start; tests delete it or change its row.
	 */
	private static final String DEMO_VIN = "2T1BURHE5JC034461";
	/**
	 * The same application the activities use, so its preferences and database are theirs too.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * A vehicle with daily travel 55.5, last odometer 38250 and both intervals 0, so the app's
	 * defaults apply. Loyalty points 320 against a goal of 500, an empty last reward date and
	 * trackPoints 1 feed the loyalty dialog test.
	 */
	private static Vehicle vehicle(String id, String model, String lastOilChangeDate, String loyaltyProgram) {
		return new Vehicle(id, "2019", "Ford", model, 55.5, lastOilChangeDate, 38250, "5W-20 High Mileage", 0, 0,
				loyaltyProgram, "Cartrette VIP Club", "12/31/2027", "320", "500", "Free oil change", "", 1);
	}

	/**
	 * Only Boolean and String values are handled; commit writes synchronously, so the value is in
	 * place before the next screen reads it.
	 */
	private void setPreference(String name, Object value) {
		android.content.SharedPreferences.Editor editor = app.getSharedPreferences(EStickerActivity.APP_PREFERENCES, 0).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(name, (Boolean) value);
		} else {
			editor.putString(name, (String) value);
		}
		editor.commit();
	}

	/**
	 * Returns the intent the click started, or null when it started none; reading it also takes it
	 * off the queue.
	 */
	private Intent clickAndGetStarted(EStickerActivity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void choosingAVehicleShowsItAndItIsSelectedAgainOnTheNextStart() {
		// Gives the unit shown in the driving-habit text below.
		setPreference(EStickerActivity.SHARED_PREFNAME_ODOMETER_UNITS, "kilometers");
		// Added before the screen starts, so it is the second spinner entry after the demo
		// vehicle.
		new DatabaseConnector(app).insertRecord(vehicle("A1B2C3", "F-150", "09/10/2026", "VIP"));
		ActivityController<EStickerActivity> main = mainScreen();
		EStickerActivity screen = main.get();
		assertEquals("2018 Toyota Corolla", text(screen, R.id.textViewYMM));
		assertEquals(View.GONE, screen.findViewById(R.id.loyaltyMainVIPImageView).getVisibility());

		((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
		settle();
		assertEquals("2019 Ford F-150", text(screen, R.id.textViewYMM));
		assertEquals("eSticker ID  A1B2C3", text(screen, R.id.textViewVehicleID));
		// 3000 at 55.5 a day is 54 days, before the 3 months
		assertEquals("11/03/2026", text(screen, R.id.textViewReturnDate));
		// 38250 plus the default interval of 3000.
		assertEquals("41,250", text(screen, R.id.textViewReturnOdometer));
		assertEquals("5W-20 High Mileage", text(screen, R.id.textViewLastOilUsed));
		// 55.5 keeps its one decimal; the unit comes from the preference set above.
		assertEquals("Average daily travel: 55.5 kilometers", text(screen, R.id.textViewDrivingHabits));
		// Shown now that the chosen vehicle has a loyalty program.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loyaltyMainVIPImageView).getVisibility());

		// A new screen created after destroy still shows the chosen vehicle, so the choice
		// outlives the activity.
		main.pause().stop().destroy();
		assertEquals("2019 Ford F-150", text(mainScreen().get(), R.id.textViewYMM));
	}

	@Test
	public void deletingAVehicleAsksFirstThenShowsTheNextOne() {
		new DatabaseConnector(app).insertRecord(vehicle("A1B2C3", "F-150", "09/10/2026", null));
		EStickerActivity screen = mainScreen().get();
		shadowOf(screen).clickMenuItem(R.id.itemDeleteVehicle);
		// The negative button cancels: nothing is deleted and the demo vehicle stays.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals("2018 Toyota Corolla", text(screen, R.id.textViewYMM));

		shadowOf(screen).clickMenuItem(R.id.itemDeleteVehicle);
		// Confirming deletes the shown demo vehicle; the screen moves to the inserted one and the
		// table keeps no DEMO_VIN row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("2019 Ford F-150", text(screen, R.id.textViewYMM));
		DatabaseConnector db = new DatabaseConnector(app);
		db.open();
		assertEquals(0, db.getRecord(DEMO_VIN).getCount());
		db.close();
	}

	/**
	 * Taps a row of the preferences list, which opens a list dialog, then picks the item at that
	 * zero-based index in it.
	 */
	private static void choose(ListView list, int row, int item) {
		shadowOf(list).performItemClick(row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void preferencesAreStoredAndTheMainScreenUsesThem() {
		ActivityController<EStickerActivity> main = mainScreen();
		shadowOf(main.get()).clickMenuItem(R.id.itemPreferences);
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		// Paused while the preferences screen is in front, and resumed later so it reloads.
		main.pause();
		StickerPreferences preferences = Robolectric.buildActivity(StickerPreferences.class, started).setup().get();
		ListView list = preferences.getListView();
		// Five settings rows; the first two show the starting months and distance intervals.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("3 months", ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("ITEM_VALUE"));
		assertEquals("3,000 miles", ((HashMap<?, ?>) list.getAdapter().getItem(1)).get("ITEM_VALUE"));
		// Row 0 item 5 stores 6 months and row 1 item 3 stores 5000, as read back below; after all
		// five choices the notifications preference is off.
		choose(list, 0, 5);
		choose(list, 1, 3);
		choose(list, 2, 1);
		choose(list, 3, 1);
		choose(list, 4, 1);

		DatabaseConnector db = new DatabaseConnector(app);
		db.open();
		Cursor row = db.getRecord(DEMO_VIN);
		row.moveToFirst();
		assertEquals(6, row.getInt(row.getColumnIndex(DatabaseConnector.DB_FIELD_INTERVAL_PREFERENCE_MONTHS)));
		assertEquals(5000, row.getInt(row.getColumnIndex(DatabaseConnector.DB_FIELD_INTERVAL_PREFERENCE_DISTANCE)));
		db.close();
		assertFalse(app.getSharedPreferences(EStickerActivity.APP_PREFERENCES, 0).getBoolean(EStickerActivity.SHARED_PREFNAME_NOTIFICATIONS, true));

		main.resume();
		settle();
		// by months only: 10/15/2026 plus 6 months
		assertEquals("04/15/2027", text(main.get(), R.id.textViewReturnDate));
		// The demo vehicle's last odometer plus the new 5000 interval.
		assertEquals("50,000", text(main.get(), R.id.textViewReturnOdometer));
		// The one-decimal pattern prints a whole 30 without a decimal point.
		assertEquals("Average daily travel: 30 kilometers", text(main.get(), R.id.textViewDrivingHabits));
	}

	@Test
	public void addToCalendarHandsTheDueDateToTheCalendarApp() {
		ActivityController<EStickerActivity> main = mainScreen();
		// The intent is only inspected: ACTION_EDIT with beginTime in milliseconds, all-day, and
		// the title and location strings.
		Intent event = clickAndGetStarted(main.get(), R.id.buttonAddToCalendar);
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(event.getLongExtra("beginTime", 0));
		assertEquals("01/15/2027", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(begin.getTime()));
		assertTrue(event.getBooleanExtra("allDay", false));
		assertEquals(app.getString(R.string.change_oil), event.getStringExtra("title"));
		assertEquals(app.getString(R.string.company_name), event.getStringExtra("eventLocation"));

		// With activity checks on, starting an intent no installed app handles throws, and the app
		// answers with the calendar-not-found toast.
		shadowOf(app).checkActivities(true);
		main.get().findViewById(R.id.buttonAddToCalendar).performClick();
		assertEquals(app.getString(R.string.calendar_not_found_msg), ShadowToast.getTextOfLatestToast());

		// An empty last change date leaves no due date; after reloading, with checks off again,
		// the null below means nothing was started rather than a failed start.
		new DatabaseConnector(app).updateField(DEMO_VIN, DatabaseConnector.DB_FIELD_LAST_OIL_CHANGE_DATE, "");
		main.pause().resume();
		settle();
		shadowOf(app).checkActivities(false);
		assertNull(clickAndGetStarted(main.get(), R.id.buttonAddToCalendar));
	}

	/** Records what the app posts to a WebView, which Robolectric's WebView does not load. */
	@Implements(WebView.class)
	public static class ShadowPostingWebView extends ShadowWebView {
		/**
		 * Static so the test reads what the shadow saw; showPage clears postedUrl before each
		 * page.
		 */
		static String postedUrl;
		static String postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			// Records instead of loading; the bytes become a String in the default charset.
			postedUrl = url;
			postedData = new String(postData);
		}
	}

	/**
	 * Clearing postedUrl first means a page that posts nothing leaves it null, as the last check
	 * relies on.
	 */
	private DisplayWebView showPage(Intent intent) {
		ShadowPostingWebView.postedUrl = null;
		return Robolectric.buildActivity(DisplayWebView.class, intent).setup().get();
	}

	@Test
	public void historyCouponsAndWebSitePostTheirFormToThePortal() {
		EStickerActivity screen = mainScreen().get();
		// The app's UUID from preferences, which each form carries.
		String uuid = app.getSharedPreferences(EStickerActivity.APP_PREFERENCES, 0).getString(EStickerActivity.SHARED_PREFNAME_APP_UUID, "");
		DisplayWebView page = showPage(clickAndGetStarted(screen, R.id.buttonViewHistory));
		assertEquals("https://www.vehicle-portal.example/ESticker/GetCustomerHistory", ShadowPostingWebView.postedUrl);
		// History posts the VIN, client name and UUID as a form, in this order.
		assertEquals("appVIN=" + DEMO_VIN + "&appClientName=demo&appUUID=" + uuid, ShadowPostingWebView.postedData);
		showPage(clickAndGetStarted(screen, R.id.buttonCoupons));
		assertEquals("https://www.vehicle-portal.example/ESticker/GetCoupons", ShadowPostingWebView.postedUrl);
		// Coupons post no VIN.
		assertEquals("appClientName=demo&appUUID=" + uuid, ShadowPostingWebView.postedData);
		showPage(clickAndGetStarted(screen, R.id.buttonVisitWebSite));
		assertEquals("https://www.vehicle-portal.example/ESticker/GetHomePage", ShadowPostingWebView.postedUrl);

		WebView webView = page.findViewById(R.id.webview);
		// A link ending in .pdf makes the page start an ACTION_VIEW intent.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.vehicle-portal.example/c.pdf");
		assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
		// An empty or unknown page key makes the page finish at once without posting, so postedUrl
		// stays null.
		assertTrue(showPage(new Intent().putExtra(DisplayWebView.KEY_DISPLAY_WEB_PAGE, "")).isFinishing());
		assertTrue(showPage(new Intent().putExtra(DisplayWebView.KEY_DISPLAY_WEB_PAGE, "OTHER")).isFinishing());
		assertNull(ShadowPostingWebView.postedUrl);
	}

	@Test
	public void contactUsShowsTheShopAndCallsOnceAllowedOrSendsMail() {
		EStickerActivity screen = mainScreen().get();
		screen.findViewById(R.id.buttonContactUs).performClick();
		// The contact dialog; its visible texts must include the shop's name, address, phone and
		// the mail text split by a line break.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).containsAll(java.util.List.of(app.getString(R.string.company_name),
				app.getString(R.string.company_address), app.getString(R.string.company_phone), "service\n@cartrette.example")));
		dialog.findViewById(R.id.imageButtonCall).performClick();
		// Without CALL_PHONE the first tap requests the permission, and what it starts is not a
		// call.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(Intent.ACTION_CALL.equals(shadowOf(screen).getNextStartedActivity().getAction()));
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		dialog.findViewById(R.id.imageButtonCall).performClick();
		// Once granted, the tap starts an intent with the shop's phone number as tel data.
		assertEquals("tel:" + app.getString(R.string.company_phone), shadowOf(screen).getNextStartedActivity().getDataString());
		dialog.findViewById(R.id.imageButtonSendEmail).performClick();
		Intent mail = shadowOf(screen).getNextStartedActivity();
		// Mail goes out as ACTION_SEND, addressed through EXTRA_EMAIL.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{app.getString(R.string.company_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// a device with no mail app: the tap changes nothing and the dialog stays
		shadowOf(app).checkActivities(true);
		dialog.findViewById(R.id.imageButtonSendEmail).performClick();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void loyaltyDialogShowsTheProgramAndHidesRowsWithoutAValue() {
		new DatabaseConnector(app).insertRecord(vehicle("A1B2C3", "F-150", "09/10/2026", "VIP"));
		// Makes the screen open on the inserted vehicle instead of the demo one.
		setPreference(EStickerActivity.SHARED_PREFNAME_LAST_VEHICLE_ID_SELECTED, "A1B2C3");
		EStickerActivity screen = mainScreen().get();
		screen.findViewById(R.id.loyaltyMainVIPImageView).performClick();
		settle();
		DialogFragment loyalty = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("LoyaltyProgramDialogFragment");
		View view = loyalty.getView();
		assertEquals("Cartrette VIP Club", text(view, R.id.loyaltyProgramNameTextView));
		assertEquals("Expires: 12/31/2027", text(view, R.id.loyaltyExpirationTextView));
		assertEquals("Points: 320", text(view, R.id.loyaltyPointsTextView));
		// Goal 500 minus points 320 leaves 180.
		assertEquals("Next reward in: 180 points", text(view, R.id.loyaltyNextRewardTextView));
		// An empty last reward date hides that row but keeps its space.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.loyaltyLastRewardTextView).getVisibility());
		assertEquals("Reward: Free oil change", text(view, R.id.loyaltyRewardTextView));
		view.findViewById(R.id.loyaltyCloseButton).performClick();
		settle();
		// Closed means no dialog, or one no longer showing.
		assertFalse(loyalty.getDialog() != null && loyalty.getDialog().isShowing());
	}

	@Test
	public void socialButtonsOpenTheirPagesAndShareOpensShareApp() {
		EStickerActivity screen = mainScreen().get();
		// The first social button opens its page URL as intent data.
		assertEquals(app.getString(R.string.twitter_url), clickAndGetStarted(screen, R.id.mainTwitterButton).getDataString());
		// The second social button first targets its app by package name.
		assertEquals("com.instagram.android", clickAndGetStarted(screen, R.id.mainInstagramButton).getPackage());
		// without the Instagram app, any viewer
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		// Registers an https viewer and turns on activity checks, so the package-targeted intent
		// fails and the app's retry without a package resolves.
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		packages.addIntentFilterForActivity(viewer, filter);
		shadowOf(app).checkActivities(true);
		Intent any = clickAndGetStarted(screen, R.id.mainInstagramButton);
		assertNull(any.getPackage());
		assertEquals(app.getString(R.string.instagram_url), any.getDataString());

		TableLayout buttons = screen.findViewById(R.id.tableLayoutMainButtons);
		// The share button is the first cell of the second-to-last row of the button table.
		TableRow shareRow = (TableRow) buttons.getChildAt(buttons.getChildCount() - 2);
		shareRow.getChildAt(0).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShareApp.class.getName(), share.getComponent().getClassName());
		ShareApp shareApp = Robolectric.buildActivity(ShareApp.class, share).setup().get();
		assertTrue(AppDriver.texts(shareApp.getWindow().getDecorView()).contains(app.getString(R.string.share_app_msg)));
	}

	@Test
	public void remindersAreScheduledDailyAndCancelledWhenTurnedOff() {
		mainScreen();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Starting the main screen schedules a daily repeating alarm whose intent targets
		// NotifyMe.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals(NotifyMe.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		setPreference(EStickerActivity.SHARED_PREFNAME_NOTIFICATIONS, false);
		// Turning notifications off and sending this action makes the app cancel the alarm; settle
		// lets the receiver run.
		app.sendBroadcast(new Intent("com.calnorio.cartrette.notificationschange"));
		settle();
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void notifyMePostsOneNotificationPerDueVehicleThatOpensIt() {
		DatabaseConnector db = new DatabaseConnector(app);
		// An old date, today's date and no date: only the first is expected to be due.
		db.insertRecord(vehicle("DUE001", "Due", "01/02/2026", null));
		db.insertRecord(vehicle("NOTDUE", "Fresh", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date()), null));
		db.insertRecord(vehicle("NODATE", "Undated", "", null));
		// The service's work is run directly on an empty intent.
		Robolectric.setupService(NotifyMe.class).onHandleIntent(new Intent());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification, so the fresh and undated vehicles post none.
		assertEquals(1, shadowOf(notifications).size());
		Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// Opening the notification's intent starts the screen on the due vehicle.
		EStickerActivity screen = Robolectric.buildActivity(EStickerActivity.class, open).setup().get();
		settle();
		assertEquals("eSticker ID  DUE001", text(screen, R.id.textViewVehicleID));
	}

	@Test
	public void withoutANetworkOrAVehicleTheJobsSayWhatIsMissing() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: every portal job must stop at the no-internet dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ActivityController<EStickerActivity> main = mainScreen();
		String noInternet = app.getString(R.string.no_internet_connection);
		for (int id : new int[]{R.id.imageButtonAddVehicle, R.id.buttonUpdateSticker, R.id.buttonViewHistory,
				R.id.buttonCoupons, R.id.buttonVisitWebSite, R.id.buttonFindLocation}) {
			// Clears earlier dialogs so the title read belongs to this click.
			ShadowAlertDialog.reset();
			main.get().findViewById(id).performClick();
			assertEquals(noInternet, latestDialogTitle());
		}

		// With the demo vehicle gone and the screen reloaded, the jobs that need a vehicle ask for
		// one to be added.
		new DatabaseConnector(app).deleteRecord(DEMO_VIN);
		main.pause().resume();
		settle();
		String addAVehicle = app.getString(R.string.click_the_add_button);
		for (int id : new int[]{R.id.buttonUpdateSticker, R.id.buttonViewHistory, R.id.buttonAddToCalendar}) {
			ShadowAlertDialog.reset();
			main.get().findViewById(id).performClick();
			assertEquals(addAVehicle, latestDialogTitle());
		}
		for (int id : new int[]{R.id.itemDeleteVehicle, R.id.itemPreferences}) {
			ShadowAlertDialog.reset();
			shadowOf(main.get()).clickMenuItem(id);
			assertEquals(addAVehicle, latestDialogTitle());
		}
	}

	private static String saveShows(AddVehicle add, String typed) {
		// Reset first so the returned title comes from this save only.
		ShadowAlertDialog.reset();
		((EditText) add.findViewById(R.id.editTextEnterVehicleID)).setText(typed);
		add.findViewById(R.id.buttonSave).performClick();
		return latestDialogTitle();
	}

	@Test
	public void addVehicleFiltersWhatIsTypedAndRejectsBadIds() {
		AddVehicle add = Robolectric.buildActivity(AddVehicle.class).setup().get();
		EditText entry = add.findViewById(R.id.editTextEnterVehicleID);
		// Each symbol is turned into the digit on the same key of a US keyboard, in order.
		entry.setText("!@#$%^&*()");
		assertEquals("1234567890", entry.getText().toString());
		// Typed text is upper-cased and filtered; the hyphen goes and the result is X10Q.
		entry.setText("xi1o-q");
		assertEquals("X10Q", entry.getText().toString());
		// Input is cut to 17 characters, the length of DEMO_VIN.
		entry.setText("2T1BURHE5JC034461XYZ");
		assertEquals(DEMO_VIN, entry.getText().toString());

		assertEquals(app.getString(R.string.invalid_entry), saveShows(add, "AB"));
		assertEquals(app.getString(R.string.vin_too_short), saveShows(add, "2T1BURHE5JC"));
		assertEquals(app.getString(R.string.invalid_entry), saveShows(add, "2T1BURHE5JC03446Q"));
		// Only the ninth character, the VIN check digit, differs from DEMO_VIN, so the check-digit
		// test fails.
		assertEquals(app.getString(R.string.invalid_vin), saveShows(add, "2T1BURHE4JC034461"));
		// Removing the filters lets an 18th character through so the too-long message can be
		// reached.
		entry.setFilters(new InputFilter[0]);
		assertEquals(app.getString(R.string.vin_too_long), saveShows(add, DEMO_VIN + "1"));
	}

	@Test
	public void databaseUpdatesFieldsByTheirTypeAndIgnoresUnknownFields() {
		DatabaseConnector db = new DatabaseConnector(app);
		db.insertRecord(vehicle("A1B2C3", "F-150", "09/10/2026", null));
		// Integer fields accept grouped text: 12,500 is stored as 12500, with one row updated.
		assertEquals(1, db.updateField("A1B2C3", DatabaseConnector.DB_FIELD_LAST_OIL_CHANGE_ODOMETER, "12,500"));
		// A negative months value is stored as 0, as checked below.
		assertEquals(1, db.updateField("A1B2C3", DatabaseConnector.DB_FIELD_INTERVAL_PREFERENCE_MONTHS, "-5"));
		assertEquals(1, db.updateField("A1B2C3", DatabaseConnector.DB_FIELD_AVG_DAILY_TRAVEL, "1,234.5"));
		// Number values given for text columns update nothing and return 0; the model keeps its
		// text.
		assertEquals(0, db.updateField("A1B2C3", DatabaseConnector.DB_FIELD_MAKE, 3));
		assertEquals(0, db.updateField("A1B2C3", DatabaseConnector.DB_FIELD_MODEL, 2.5));
		db.open();
		Cursor row = db.getRecord("A1B2C3");
		row.moveToFirst();
		assertEquals(12500, row.getInt(row.getColumnIndex(DatabaseConnector.DB_FIELD_LAST_OIL_CHANGE_ODOMETER)));
		assertEquals(0, row.getInt(row.getColumnIndex(DatabaseConnector.DB_FIELD_INTERVAL_PREFERENCE_MONTHS)));
		assertEquals(1234.5, row.getDouble(row.getColumnIndex(DatabaseConnector.DB_FIELD_AVG_DAILY_TRAVEL)), 0);
		assertEquals("F-150", row.getString(row.getColumnIndex(DatabaseConnector.DB_FIELD_MODEL)));
		db.close();
	}

	@Test
	public void aVersionOneDatabaseIsUpgradedWithItsRowsKept() {
		// Builds the table as version 1 had it, without the loyalty columns, under the name the
		// connector opens.
		File file = app.getDatabasePath("estickerVehicles");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE vehicles(_id INTEGER PRIMARY KEY AUTOINCREMENT, vehicleID TEXT, modelYear TEXT, make TEXT,"
				+ " model TEXT, avgDailyTravel DOUBLE, lastOilChangeDate TEXT, lastOilChangeOdometer INTEGER, lastOilUsed TEXT,"
				+ " intervalPreferenceMonths INTEGER, intervalPreferenceDistance INTEGER)");
		ContentValues row = new ContentValues();
		row.put("vehicleID", "OLD001");
		row.put("model", "Civic");
		old.insert("vehicles", null, row);
		// Version 1 makes opening through DatabaseConnector run its upgrade.
		old.setVersion(1);
		old.close();

		DatabaseConnector db = new DatabaseConnector(app);
		db.open();
		Cursor rows = db.getAllRecords();
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("OLD001", rows.getString(rows.getColumnIndex(DatabaseConnector.DB_FIELD_VEHICLE_ID)));
		// The old row survives and gains a loyalty program column holding null.
		assertTrue(rows.isNull(rows.getColumnIndex(DatabaseConnector.DB_FIELD_LOYALTY_PROGRAM)));
		db.close();
	}
}
