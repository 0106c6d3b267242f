/*
 * Drives the app's portal jobs under Robolectric: adding a vehicle by typed or scanned ID,
 * refreshing a sticker, and finding stores on the map with their contact dialog. Each screen test
 * starts from AppDriver.mainScreen and clicks buttons. It builds the next activity by hand from
 * the intent the previous one started, and calls AppDriver.settle before checking views, toasts
 * and the latest dialog. The expected values are the server's replies for fixed IDs, such as
 * A1B2C3 for a known vehicle and ZZZ999 for an unknown one. The last two tests feed hand-written
 * XML straight to the Vehicle and StoreLocation parsers.
 */
package com.calnorio.cartrette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnorio.cartrette.EStickerActivity.StatusCodes;

import static com.calnorio.cartrette.AppDriver.latestDialogTitle;
import static com.calnorio.cartrette.AppDriver.mainScreen;
import static com.calnorio.cartrette.AppDriver.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The jobs that talk to the portal and the store locator, against the running stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {

	/** Main screen up, then AddVehicle started from its add button, with the ID typed and saved. */
	private static AddVehicle addVehicle(ActivityController<EStickerActivity> main, String typed) {
		// The started intent is only recorded by the shadow, not delivered, so AddVehicle is built
		// by hand from it below.
		main.get().findViewById(R.id.imageButtonAddVehicle).performClick();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		// Main is paused and stopped as if it went behind AddVehicle, so callers can later restart
		// and resume it to make it reload.
		main.pause().stop();
		AddVehicle add = Robolectric.buildActivity(AddVehicle.class, started).setup().get();
		((EditText) add.findViewById(R.id.editTextEnterVehicleID)).setText(typed);
		add.findViewById(R.id.buttonSave).performClick();
		// Saving ends in a toast or a status dialog, so callers assert on those only after settle
		// has returned.
		AppDriver.settle();
		return add;
	}

	@Test
	public void addVehicleStoresThePortalsVehicleAndShowsIt() {
		ActivityController<EStickerActivity> main = mainScreen();
		AddVehicle add = addVehicle(main, "a1b2c3");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vehicle_added_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());

		// Taking main back through restart, start and resume makes it show the vehicle that was
		// just saved.
		main.restart().start().resume();
		AppDriver.settle();
		assertEquals("2019 Ford F-150", text(main.get(), R.id.textViewYMM));
		// The ID was typed in lower case as a1b2c3 but is shown upper-cased.
		assertEquals("eSticker ID  A1B2C3", text(main.get(), R.id.textViewVehicleID));
		assertEquals("41,250", text(main.get(), R.id.textViewReturnOdometer));
		// added again: the row is updated, not doubled
		addVehicle(main, "A1B2C3");
		// Looking up the upper-case ID finds exactly one row, although the vehicle was added
		// twice, first in lower case.
		DatabaseConnector db = new DatabaseConnector(add);
		db.open();
		Cursor rows = db.getRecord("A1B2C3");
		assertEquals(1, rows.getCount());
		db.close();
	}

	@Test
	public void addVehicleShowsTheStatusOfAnUnknownIdAVehicleWithoutOilChangesAndAServerDown() {
		ActivityController<EStickerActivity> main = mainScreen();
		addVehicle(main, "ZZZ999");
		// ZZZ999 is unknown to the server; its status appears as a dialog titled with that status.
		assertEquals("NOT FOUND", latestDialogTitle());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.status_message_not_found),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The previous addVehicle left main stopped, so it is restarted before its add button is
		// clicked again.
		addVehicle(main.restart().start().resume(), "NEW123");
		assertEquals("NO OIL CHANGE", latestDialogTitle());
		// The default factory is swapped for one that refuses every connection. The finally block
		// restores it, so a failing add cannot leave later tests without a network.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(new RefusingSocketFactory());
		try {
			addVehicle(main.restart().start().resume(), "A1B2C3");
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		}
		// The refused connection ends as the IO EXCEPTION dialog; no exception reaches the test.
		assertEquals("IO EXCEPTION", latestDialogTitle());
	}

	@Test
	public void updateStickerRefreshesTheVehicleKeepingItsIntervalsOrShowsTheStatus() {
		ActivityController<EStickerActivity> main = mainScreen();
		String vin = RuntimeEnvironment.getApplication().getString(R.string.demo_vin);
		// Gives the demo vehicle its own distance interval of 5000. Pausing and resuming makes
		// main re-read it, which moves the shown due odometer to 50,000.
		new DatabaseConnector(main.get()).updateField(vin, DatabaseConnector.DB_FIELD_INTERVAL_PREFERENCE_DISTANCE, 5000);
		main.pause().resume();
		AppDriver.settle();
		assertEquals("50,000", text(main.get(), R.id.textViewReturnOdometer));

		main.get().findViewById(R.id.buttonUpdateSticker).performClick();
		AppDriver.settle();
		assertEquals(main.get().getString(R.string.esticker_updated_msg), ShadowToast.getTextOfLatestToast());
		// the portal's oil change of 12/01/2026 at 47,800, with the vehicle's own 5,000 miles
		assertEquals("52,800", text(main.get(), R.id.textViewReturnOdometer));
		assertEquals("5W-30 Synthetic Blend", text(main.get(), R.id.textViewLastOilUsed));
		// 03/01/2027 is three months after the portal's oil change of 12/01/2026.
		assertEquals("03/01/2027", text(main.get(), R.id.textViewReturnDate));

		// The demo vehicle is swapped for QQQ111, an ID the server does not know, so the update
		// ends in the NOT FOUND dialog.
		new DatabaseConnector(main.get()).deleteRecord(vin);
		new DatabaseConnector(main.get()).insertRecord(new Vehicle("QQQ111", "2010", "Saab", "9-3", 0, "01/01/2026",
				1000, "", 0, 0, null, null, null, null, null, null, null, 0));
		main.pause().resume();
		AppDriver.settle();
		main.get().findViewById(R.id.buttonUpdateSticker).performClick();
		AppDriver.settle();
		assertEquals("NOT FOUND", latestDialogTitle());
	}

	@Test
	public void findAStoreShowsTheLocatedStoresAndTheirContactDialog() throws IOException {
		// A known UUID is saved before main starts, so the check below can find it in the store
		// locator's request.
		RuntimeEnvironment.getApplication().getSharedPreferences(EStickerActivity.APP_PREFERENCES, 0).edit()
				.putString(EStickerActivity.SHARED_PREFNAME_APP_UUID, "uuid-of-this-app").commit();
		EStickerActivity main = mainScreen().get();
		main.findViewById(R.id.buttonFindLocation).performClick();
		FindLocationActivity find = Robolectric.buildActivity(FindLocationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		AppDriver.settle();
		// The server logs its requests to this file; the query part shows the locator request
		// carried the app's UUID.
		assertTrue(Files.readString(Path.of("target/stub/server.log")).contains("appUUID=uuid-of-this-app"));

		// The map fragment's view is a panel holding one ImageView per marker next to a caption
		// TextView.
		FrameLayout map = (FrameLayout) find.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		List<ImageView> markers = new ArrayList<>();
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof ImageView) {
				markers.add((ImageView) map.getChildAt(i));
			}
		}
		// the third store has no coordinates; Downtown lies north-east of West
		assertEquals(2, markers.size());
		// Screen x grows to the east and y to the south. The first marker sits further right and
		// higher, which places it north-east of the second.
		assertTrue(markers.get(0).getX() > markers.get(1).getX() && markers.get(0).getY() < markers.get(1).getY());
		// the user grants location in the system's dialog
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The permission result is delivered by hand with request code 2. The activity must use
		// that code for its location request. It then turns on the my-location layer, which shows
		// at the end of the caption, the panel's first child.
		find.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(((TextView) map.getChildAt(0)).getText().toString().endsWith("my location on"));

		// Tapping the second marker, the West store, opens that store's contact dialog.
		markers.get(1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Cartrette Quick Lube West", text(dialog.getWindow().getDecorView(), R.id.textViewCompanyName));
		assertEquals("Springfield, IL 62704", text(dialog.getWindow().getDecorView(), R.id.textViewCompanyCityStateZip));
		// CALL_PHONE is granted first so that the call button starts the dial intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		dialog.findViewById(R.id.imageButtonCall).performClick();
		assertEquals("tel:217-555-0177", shadowOf(find).getNextStartedActivity().getDataString());
		// In a German locale a plain %f prints a decimal comma. The expected dots show the
		// navigation URI ignores the default locale. US is set back at once.
		Locale.setDefault(Locale.GERMANY);
		dialog.findViewById(R.id.imageButtonDriveTo).performClick();
		Locale.setDefault(Locale.US);
		assertEquals("google.navigation:q=39.768800,-89.703400", shadowOf(find).getNextStartedActivity().getDataString());
		dialog.findViewById(R.id.imageButtonSendEmail).performClick();
		// For email only the action is checked.
		assertEquals(Intent.ACTION_SEND, shadowOf(find).getNextStartedActivity().getAction());
	}

	@Test
	public void aScannedIdIsAddedAtOnce() {
		// the barcode scanner app, played by this test
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		// The package manager is told that the scanner's package has an activity answering the
		// SCAN action, so AddVehicle finds one to launch.
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, scan);
		mainScreen();
		AddVehicle add = Robolectric.buildActivity(AddVehicle.class).setup().get();
		add.findViewById(R.id.imageButtonScanEstickerID).performClick();
		Intent request = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android", request.getPackage());
		// The scan comes back as the scanner app would send it, with the code in SCAN_RESULT. The
		// ID is added without pressing save and becomes the last selected vehicle in preferences.
		shadowOf(add).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "A1B2C3").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		AppDriver.settle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vehicle_added_msg), ShadowToast.getTextOfLatestToast());
		assertEquals("A1B2C3", RuntimeEnvironment.getApplication().getSharedPreferences(EStickerActivity.APP_PREFERENCES, 0)
				.getString(EStickerActivity.SHARED_PREFNAME_LAST_VEHICLE_ID_SELECTED, ""));
	}

	@Test
	public void portalStatusesMapAsTheServerAnswers() {
		// The first three calls ask the server for known IDs. The rest pass raw XML to
		// parseVehicle: an unknown status gives UNKNOWN_ERROR, no status attribute gives UNKNOWN,
		// and an unclosed root element gives ERROR_PARSING_XML.
		assertEquals(StatusCodes.SUCCESS, Vehicle.getVehicleFromAutopollNET("demo", "A1B2C3", "u").getStatusCode());
		assertEquals(StatusCodes.NOT_FOUND, Vehicle.getVehicleFromAutopollNET("demo", "NOPE42", "u").getStatusCode());
		assertEquals(StatusCodes.NO_OIL_CHANGE, Vehicle.getVehicleFromAutopollNET("demo", "NEW123", "u").getStatusCode());
		assertEquals(StatusCodes.UNKNOWN_ERROR, Vehicle.parseVehicle("<r status=\"Maintenance\"/>".getBytes()).getStatusCode());
		assertEquals(StatusCodes.DB_CONNECTION_ERROR, Vehicle.parseVehicle("<r status=\"DB Connection Error\"/>".getBytes()).getStatusCode());
		assertEquals(StatusCodes.UNKNOWN, Vehicle.parseVehicle("<r/>".getBytes()).getStatusCode());
		assertEquals(StatusCodes.ERROR_PARSING_XML, Vehicle.parseVehicle("<r status=\"Success\">".getBytes()).getStatusCode());
	}

	@Test
	public void storeLocationsAreReadOnlyFromASuccessReply() {
		// Store B's latitudeE6 of 39.8 is not an integer; it reads as 0 and does not drop the
		// store from the list.
		List<StoreLocation> stores = StoreLocation.getStoreLocations(("<s status=\"Success\">"
				+ "<storeLocation name=\"A\" latitudeE6=\"39801700\" longitudeE6=\"-89643600\"/>"
				+ "<storeLocation name=\"B\" latitudeE6=\"39.8\"/></s>").getBytes(), StatusCodes.UNKNOWN);
		assertEquals(2, stores.size());
		assertEquals(-89643600, stores.get(0).getLongitudeE6());
		assertEquals(0, stores.get(1).getLatitudeE6());
		// With any status other than Success, no stores are read, even when the reply contains
		// one.
		assertEquals(0, StoreLocation.getStoreLocations("<s status=\"No Data\"><storeLocation name=\"A\"/></s>".getBytes(), StatusCodes.UNKNOWN).size());
	}

	/** Refuses every connection, as when the server is not running. */
	private static class RefusingSocketFactory extends SSLSocketFactory {
		/**
		 * Every createSocket overload goes through refuse, so any connection attempt throws the
		 * ConnectException of a refused connection.
		 */
		private Socket refuse() throws IOException {
			throw new java.net.ConnectException("Connection refused");
		}

		/**
		 * No cipher suites are offered; they are never used, since no socket is ever made.
		 */
		@Override public String[] getDefaultCipherSuites() { return new String[0]; }
		@Override public String[] getSupportedCipherSuites() { return new String[0]; }
		@Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return refuse(); }
		@Override public Socket createSocket(String host, int port) throws IOException { return refuse(); }
		@Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return refuse(); }
		@Override public Socket createSocket(InetAddress host, int port) throws IOException { return refuse(); }
		@Override public Socket createSocket(InetAddress a, int port, InetAddress local, int localPort) throws IOException { return refuse(); }
		@Override public Socket createSocket() throws IOException { return refuse(); }
	}
}
