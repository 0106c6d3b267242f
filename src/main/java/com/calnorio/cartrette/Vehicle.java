/*
 * Holds one vehicle's service and loyalty data and works out when its next oil change is due.
 * getVehicleFromAutopollNET posts the client name, vehicle ID and app UUID to the portal, reads
 * the whole reply and passes it to parseVehicle. parseVehicle maps the root status attribute to a
 * status code and, only on Success, fills a vehicle from the first vehicle element. Network
 * errors, non-200 replies and non-Success replies come back as an empty vehicle carrying a status,
 * so callers check getStatusCode before using other fields. Due dates start from the MM/dd/yyyy
 * last change date plus the months interval, and may be brought forward by the days needed to
 * drive the distance interval; a preference of 0 or less means the caller's default.
 */
package com.calnorio.cartrette;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One vehicle with its last oil change, its service intervals and its loyalty details, as stored
 * in the vehicles table and as sent by the portal. Dates are MM/dd/yyyy.
 */
public class Vehicle {

	private static final String HTTP_GET_VEHICLE = "https://www.vehicle-portal.example/ESticker/GetVehicle";
	/**
	 * Used both to read lastOilChangeDate and to write due dates, always with Locale.US.
	 */
	private static final String DATE_FORMAT = "MM/dd/yyyy";
	private static final String NODENAME_VEHICLE = "vehicle";
	private static final String NODENAME_STATUS_MSG = "status";

	private String vehicleID;
	private String modelYear;
	private String make;
	private String model;
	/**
	 * Distance per day; 0 or less turns off the distance-based due date and the division by it.
	 */
	private double avgDailyTravel;
	/**
	 * Null, empty or text that is not MM/dd/yyyy gives no due date.
	 */
	private String lastOilChangeDate;
	private int lastOilChangeOdometer;
	private String lastOilUsed;
	/**
	 * 0 or less means the caller's default; see monthsInterval and distanceInterval.
	 */
	private int intervalPreferenceMonths;
	private int intervalPreferenceDistance;
	private String loyaltyProgram;
	private String loyaltyDescription;
	private String loyaltyExpiration;
	private String loyaltyPoints;
	private String loyaltyGoal;
	private String loyaltyReward;
	private String loyaltyLastRewardDate;
	private int trackPoints;
	/**
	 * Neither constructor sets this; only the two static factories below assign it, otherwise it
	 * stays UNKNOWN.
	 */
	private EStickerActivity.StatusCodes statusCode = EStickerActivity.StatusCodes.UNKNOWN;

	// an empty vehicle: no ID, no oil change, no loyalty program
	public Vehicle() {
		this("", "", "", "", 0, "", 0, "", 0, 0, null, null, null, null, null, null, null, 0);
	}

	public Vehicle(String vehicleID, String modelYear, String make, String model, double avgDailyTravel,
			String lastOilChangeDate, int lastOilChangeOdometer, String lastOilUsed,
			int intervalPreferenceMonths, int intervalPreferenceDistance, String loyaltyProgram,
			String loyaltyDescription, String loyaltyExpiration, String loyaltyPoints, String loyaltyGoal,
			String loyaltyReward, String loyaltyLastRewardDate, int trackPoints) {
		this.vehicleID = vehicleID;
		this.modelYear = modelYear;
		this.make = make;
		this.model = model;
		this.avgDailyTravel = avgDailyTravel;
		this.lastOilChangeDate = lastOilChangeDate;
		this.lastOilChangeOdometer = lastOilChangeOdometer;
		this.lastOilUsed = lastOilUsed;
		this.intervalPreferenceMonths = intervalPreferenceMonths;
		this.intervalPreferenceDistance = intervalPreferenceDistance;
		this.loyaltyProgram = loyaltyProgram;
		this.loyaltyDescription = loyaltyDescription;
		this.loyaltyExpiration = loyaltyExpiration;
		this.loyaltyPoints = loyaltyPoints;
		this.loyaltyGoal = loyaltyGoal;
		this.loyaltyReward = loyaltyReward;
		this.loyaltyLastRewardDate = loyaltyLastRewardDate;
		this.trackPoints = trackPoints;
	}

	/**
	 * Asks the portal for a vehicle of this client's folder. The result always carries a status;
	 * only a SUCCESS result carries the vehicle's data.
	 */
	public static Vehicle getVehicleFromAutopollNET(String clientName, String vehicleID, String appUUID) {
		// Kept for a reply other than HTTP 200, because that path throws nothing and falls through
		// to the failed vehicle.
		EStickerActivity.StatusCodes status = EStickerActivity.StatusCodes.UNKNOWN_ERROR;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(HTTP_GET_VEHICLE).openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			HashMap<String, String> data = new HashMap<>();
			data.put(EStickerActivity.KEY_APP_CLIENT_NAME, clientName);
			data.put(EStickerActivity.KEY_APP_VEHICLE_ID, vehicleID);
			data.put(EStickerActivity.KEY_APP_UUID, appUUID);
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(EStickerActivity.getPostDataString(data));
			// Closing flushes the buffered body into the connection before getResponseCode sends
			// the request and waits for the reply.
			writer.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				// Chunks are collected until end of stream so the parser sees the complete reply;
				// the stream closes even if a read throws.
				try (InputStream in = conn.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int read; (read = in.read(buffer)) != -1; ) {
						response.write(buffer, 0, read);
					}
				}
				return parseVehicle(response.toByteArray());
			}
		} catch (ProtocolException e) {
			status = EStickerActivity.StatusCodes.CLIENT_PROTOCOL_EXCEPTION;
		} catch (IOException e) {
			status = EStickerActivity.StatusCodes.IO_EXCEPTION;
		}
		Vehicle failed = new Vehicle();
		failed.statusCode = status;
		return failed;
	}

	/**
	 * Reads the portal's reply: the root's status attribute, and on Success the attributes of one
	 * vehicle element, named as the database columns.
	 */
	static Vehicle parseVehicle(byte[] xmlData) {
		// Returned with only its status set for any reply that is not Success.
		Vehicle vehicle = new Vehicle();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// With the feature set, a reply holding a DOCTYPE fails to parse and ends as
				// ERROR_PARSING_XML; a parser lacking the feature throws here and parsing goes on.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlData)).getDocumentElement();
			EStickerActivity.StatusCodes status = EStickerActivity.StatusCodes.UNKNOWN;
			// Without the attribute the status stays UNKNOWN; the text must match exactly, case
			// included, and any other text gives UNKNOWN_ERROR.
			if (root.getAttributeNode(NODENAME_STATUS_MSG) != null) {
				String message = root.getAttribute(NODENAME_STATUS_MSG);
				if (message.equals("Success")) {
					status = EStickerActivity.StatusCodes.SUCCESS;
				} else if (message.equals("No Data")) {
					status = EStickerActivity.StatusCodes.NOT_FOUND;
				} else if (message.equals("No Oil Change History")) {
					status = EStickerActivity.StatusCodes.NO_OIL_CHANGE;
				} else if (message.equals("DB Connection Error")) {
					status = EStickerActivity.StatusCodes.DB_CONNECTION_ERROR;
				} else {
					status = EStickerActivity.StatusCodes.UNKNOWN_ERROR;
				}
			}
			if (status == EStickerActivity.StatusCodes.SUCCESS) {
				NodeList vehicles = root.getElementsByTagName(NODENAME_VEHICLE);
				// A Success reply without a vehicle element is handled as unreadable by the catch
				// below.
				if (vehicles.getLength() == 0) {
					throw new IOException("no vehicle element");
				}
				Element e = (Element) vehicles.item(0);
				// Missing text attributes read as empty strings, numeric ones as 0 through number,
				// and loyalty ones as null through optional. A numeric value that still is not a
				// number throws and discards the whole vehicle.
				vehicle = new Vehicle(e.getAttribute(DatabaseConnector.DB_FIELD_VEHICLE_ID),
						e.getAttribute(DatabaseConnector.DB_FIELD_MODELYEAR),
						e.getAttribute(DatabaseConnector.DB_FIELD_MAKE),
						e.getAttribute(DatabaseConnector.DB_FIELD_MODEL),
						Double.parseDouble(number(e, DatabaseConnector.DB_FIELD_AVG_DAILY_TRAVEL)),
						e.getAttribute(DatabaseConnector.DB_FIELD_LAST_OIL_CHANGE_DATE),
						Integer.parseInt(number(e, DatabaseConnector.DB_FIELD_LAST_OIL_CHANGE_ODOMETER)),
						e.getAttribute(DatabaseConnector.DB_FIELD_LAST_OIL_USED),
						Integer.parseInt(number(e, DatabaseConnector.DB_FIELD_INTERVAL_PREFERENCE_MONTHS)),
						Integer.parseInt(number(e, DatabaseConnector.DB_FIELD_INTERVAL_PREFERENCE_DISTANCE)),
						optional(e, DatabaseConnector.DB_FIELD_LOYALTY_PROGRAM),
						optional(e, DatabaseConnector.DB_FIELD_LOYALTY_DESCRIPTION),
						optional(e, DatabaseConnector.DB_FIELD_LOYALTY_EXPIRATION),
						optional(e, DatabaseConnector.DB_FIELD_LOYALTY_POINTS),
						optional(e, DatabaseConnector.DB_FIELD_LOYALTY_GOAL),
						optional(e, DatabaseConnector.DB_FIELD_LOYALTY_REWARD),
						optional(e, DatabaseConnector.DB_FIELD_LOYALTY_LAST_REWARD_DATE),
						Integer.parseInt(number(e, DatabaseConnector.DB_FIELD_LOYALTY_TRACK_POINTS)));
			}
			vehicle.statusCode = status;
		} catch (Exception e) {
			// Anything thrown while parsing drops the partly read data and returns an empty
			// vehicle instead.
			vehicle = new Vehicle();
			vehicle.statusCode = EStickerActivity.StatusCodes.ERROR_PARSING_XML;
		}
		return vehicle;
	}

	// a missing numeric attribute counts as 0
	private static String number(Element e, String name) {
		// Strips thousands separators, so 1,234.5 becomes 1234.5. Only a missing attribute
		// defaults; a present but empty one reaches the parse call and makes it throw.
		return e.hasAttribute(name) ? e.getAttribute(name).replace(",", "") : "0";
	}

	// a missing loyalty attribute stays null, as for a vehicle without a loyalty program
	private static String optional(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public String getYMM() {
		// Only the outer spaces are trimmed, so the empty vehicle gives an empty string.
		return (modelYear + " " + make + " " + model).trim();
	}

	private int monthsInterval(int defaultMonths) {
		// Preference 0 with default 3 gives 3; preference 6 gives 6 whatever the default.
		return intervalPreferenceMonths > 0 ? intervalPreferenceMonths : defaultMonths;
	}

	private int distanceInterval(int defaultDistance) {
		return intervalPreferenceDistance > 0 ? intervalPreferenceDistance : defaultDistance;
	}

	private static String format(Calendar calendar) {
		return calendar == null ? "" : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
	}

	// the last oil change date; null when there is none or it is not MM/dd/yyyy
	private Calendar lastOilChangeCalendar() {
		if (lastOilChangeDate == null || lastOilChangeDate.isEmpty()) {
			return null;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		// Strict parsing rejects fields out of range, such as month 13, instead of rolling them
		// over.
		dateFormat.setLenient(false);
		// Each call builds a new Calendar, so callers may move it without changing later results.
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(dateFormat.parse(lastOilChangeDate));
		} catch (ParseException e) {
			return null;
		}
		return calendar;
	}

	/**
	 * The last oil change date plus the months interval; null without a readable last date.
	 */
	public Calendar getServiceDueDateCalendar(int defaultMonths) {
		Calendar due = lastOilChangeCalendar();
		if (due != null) {
			// Calendar.add clamps the day, so the 31st plus one month lands on the last day of a
			// shorter month.
			due.add(Calendar.MONTH, monthsInterval(defaultMonths));
		}
		return due;
	}

	/**
	 * "Every N months or M miles": with a known daily travel, the earlier of the months date and
	 * the day the distance interval is driven; else the months date.
	 */
	public Calendar getServiceDueByDrivingHabitCalendar(int defaultMonths, int defaultDistance) {
		Calendar byMonths = getServiceDueDateCalendar(defaultMonths);
		// No readable last date, or no positive daily travel, leaves the months date alone.
		if (byMonths == null || avgDailyTravel <= 0) {
			return byMonths;
		}
		// Fetched again because byMonths was already moved forward; it is not null here, since
		// byMonths was not.
		Calendar byDistance = lastOilChangeCalendar();
		// Days to drive the interval, truncated: 3000 at 55.5 a day is 54.05, so 54 days are
		// added.
		byDistance.add(Calendar.DAY_OF_MONTH, (int) (distanceInterval(defaultDistance) / avgDailyTravel));
		// On equal times before is false, so the months date is returned.
		return byDistance.before(byMonths) ? byDistance : byMonths;
	}

	public String getServiceDueDate(int defaultMonths) {
		return format(getServiceDueDateCalendar(defaultMonths));
	}

	public String getServiceDueByDrivingHabit(int defaultMonths, int defaultDistance) {
		return format(getServiceDueByDrivingHabitCalendar(defaultMonths, defaultDistance));
	}

	public String getServiceDueOdometer(int defaultDistance) {
		// Last odometer plus the distance interval, grouped in the default locale: 38250 with
		// default 3000 gives 41,250 in an English locale.
		return NumberFormat.getIntegerInstance().format(lastOilChangeOdometer + distanceInterval(defaultDistance));
	}

	public String getAvgDailyTravelFormattedString() {
		// At most one decimal, with grouping: 55.5 shows as 55.5 and 30.0 as 30.
		return new DecimalFormat("#,##0.#").format(avgDailyTravel);
	}

	public String getVehicleID() {
		return vehicleID;
	}

	public String getModelYear() {
		return modelYear;
	}

	public String getMake() {
		return make;
	}

	public String getModel() {
		return model;
	}

	public double getAvgDailyTravel() {
		return avgDailyTravel;
	}

	public String getLastOilChangeDate() {
		return lastOilChangeDate;
	}

	public int getLastOilChangeOdometer() {
		return lastOilChangeOdometer;
	}

	public String getLastOilUsed() {
		return lastOilUsed;
	}

	public int getIntervalPreferenceMonths() {
		return intervalPreferenceMonths;
	}

	public void setIntervalPreferenceMonths(int intervalPreferenceMonths) {
		// The due-date methods read this on every call, so a change applies to the next call.
		this.intervalPreferenceMonths = intervalPreferenceMonths;
	}

	public int getIntervalPreferenceDistance() {
		return intervalPreferenceDistance;
	}

	public void setIntervalPreferenceDistance(int intervalPreferenceDistance) {
		this.intervalPreferenceDistance = intervalPreferenceDistance;
	}

	public String getLoyaltyProgram() {
		return loyaltyProgram;
	}

	public String getLoyaltyDescription() {
		return loyaltyDescription;
	}

	public String getLoyaltyExpiration() {
		return loyaltyExpiration;
	}

	public String getLoyaltyPoints() {
		return loyaltyPoints;
	}

	// the loyaltyGoal column: the points a reward takes
	public String getLoyaltyPointsToRedeem() {
		return loyaltyGoal;
	}

	public String getLoyaltyReward() {
		return loyaltyReward;
	}

	public String getLoyaltyLastRewardDate() {
		return loyaltyLastRewardDate;
	}

	public boolean isTracksPoints() {
		return trackPoints != 0;
	}

	public EStickerActivity.StatusCodes getStatusCode() {
		return statusCode;
	}
}
