/*
 * Stores vehicle and loyalty-program records in a single SQLite table, where lookups match on the
 * text vehicleID column rather than the autoincrement _id. Each write method builds a
 * ContentValues row, calls open() to get a writable database from the nested helper, runs one
 * insert, update or delete, and then calls close(), so writes need no prior open(). The two query
 * methods instead read through whatever connection the shared database field holds, so the caller
 * opens first and keeps it open while using the cursor. The helper creates the full table on a
 * fresh install and adds the loyalty columns when moving from version 1 to 2.
 */
package com.calnorio.cartrette;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseConnector 
{
   /**
    * Log tag, used only when the version 2 upgrade fails.
    */
   private static final String TAG = DatabaseConnector.class.getSimpleName();
	
   // database name
   private static final String DATABASE_NAME = "estickerVehicles";
   /**
    * Set by open() and read by the query methods; each write method reopens and closes it itself.
    */
   private SQLiteDatabase database; // database object
   /**
    * Created once in the constructor; its getWritableDatabase() is what open() stores, creating or
    * upgrading the file on first use.
    */
   private DatabaseOpenHelper databaseOpenHelper; // database helper

   // static fields for referencing database
   private static final String DB_TABLE_VEHICLES = "vehicles";
   /**
    * The autoincrement key that insertRecord returns; updates, reads and deletes match rows on
    * vehicleID instead.
    */
   public static final String DB_FIELD_ID = "_id";
   public static final String DB_FIELD_VEHICLE_ID = "vehicleID";
   public static final String DB_FIELD_MODELYEAR = "modelYear";
   public static final String DB_FIELD_MAKE = "make";
   public static final String DB_FIELD_MODEL = "model";
   public static final String DB_FIELD_AVG_DAILY_TRAVEL = "avgDailyTravel";
   public static final String DB_FIELD_LAST_OIL_CHANGE_DATE = "lastOilChangeDate";
   public static final String DB_FIELD_LAST_OIL_CHANGE_ODOMETER = "lastOilChangeOdometer";
   public static final String DB_FIELD_LAST_OIL_USED = "lastOilUsed";
   public static final String DB_FIELD_INTERVAL_PREFERENCE_MONTHS = "intervalPreferenceMonths";
   public static final String DB_FIELD_INTERVAL_PREFERENCE_DISTANCE = "intervalPreferenceDistance";
   public static final String DB_FIELD_LOYALTY_PROGRAM = "loyaltyProgram";
   public static final String DB_FIELD_LOYALTY_DESCRIPTION = "loyaltyDescription"; 
   public static final String DB_FIELD_LOYALTY_POINTS = "loyaltyPoints";
   public static final String DB_FIELD_LOYALTY_GOAL = "loyaltyGoal";
   /**
    * Stored as INTEGER 1 or 0, because the boolean from isTracksPoints() is mapped by hand on
    * every write.
    */
   public static final String DB_FIELD_LOYALTY_TRACK_POINTS = "trackPoints";
   public static final String DB_FIELD_LOYALTY_EXPIRATION = "loyaltyExpiration";
   public static final String DB_FIELD_LOYALTY_REWARD = "loyaltyReward";
   public static final String DB_FIELD_LOYALTY_LAST_REWARD_DATE = "loyaltyLastRewardDate";
   
   // database version
   private static final int DATABASE_VERSION = 2;

   // constructor
   public DatabaseConnector(Context context) 
   {
      // create a new DatabaseOpenHelper
      databaseOpenHelper =
         new DatabaseOpenHelper(context, DATABASE_NAME, null,
            DATABASE_VERSION);
   } 

   // open the database connection
   public void open() throws SQLException 
   {
      // create or open a database for reading/writing
      database = databaseOpenHelper.getWritableDatabase();
   } 

   // close the database connection
   public void close() throws SQLException 
   {
	   // Guards against close() before any open(), when the field is still null.
	   if(database != null) {
		   database.close(); 
	   }
   } 

   // update vehicle information from a Vehicle
   public int updateVehicle(Vehicle vehicle, boolean updateIntervals)
   {
	  // An empty vehicleID returns 0 rows updated without opening the database.
	  if(vehicle.getVehicleID().equals("")) { return 0; }
	   
	  ContentValues newRow = new ContentValues();
      
	  newRow.put(DB_FIELD_MODELYEAR, vehicle.getModelYear());
      newRow.put(DB_FIELD_MAKE, vehicle.getMake());
      newRow.put(DB_FIELD_MODEL, vehicle.getModel());
      newRow.put(DB_FIELD_AVG_DAILY_TRAVEL, vehicle.getAvgDailyTravel());
      newRow.put(DB_FIELD_LAST_OIL_CHANGE_DATE, vehicle.getLastOilChangeDate());
      newRow.put(DB_FIELD_LAST_OIL_CHANGE_ODOMETER, vehicle.getLastOilChangeOdometer());
      newRow.put(DB_FIELD_LAST_OIL_USED, vehicle.getLastOilUsed());
      
      // Interval preferences are written only when asked, so a false flag leaves the stored months
      // and distance as they were while every other listed column is overwritten.
      if(updateIntervals == true) {
    	  newRow.put(DB_FIELD_INTERVAL_PREFERENCE_MONTHS, vehicle.getIntervalPreferenceMonths());
    	  newRow.put(DB_FIELD_INTERVAL_PREFERENCE_DISTANCE, vehicle.getIntervalPreferenceDistance());
      }
     
      newRow.put(DB_FIELD_LOYALTY_PROGRAM, vehicle.getLoyaltyProgram());
      newRow.put(DB_FIELD_LOYALTY_DESCRIPTION, vehicle.getLoyaltyDescription());
      newRow.put(DB_FIELD_LOYALTY_POINTS, vehicle.getLoyaltyPoints());
      // The goal column holds the points needed to redeem.
      newRow.put(DB_FIELD_LOYALTY_GOAL, vehicle.getLoyaltyPointsToRedeem());
      // Boolean stored as 1 or 0 to fit the INTEGER column.
      newRow.put(DB_FIELD_LOYALTY_TRACK_POINTS, vehicle.isTracksPoints()?1:0 );
      newRow.put(DB_FIELD_LOYALTY_EXPIRATION, vehicle.getLoyaltyExpiration());
      newRow.put(DB_FIELD_LOYALTY_REWARD, vehicle.getLoyaltyReward());
      newRow.put(DB_FIELD_LOYALTY_LAST_REWARD_DATE, vehicle.getLoyaltyLastRewardDate());

      // Stays 0 if the update throws, so callers see a failure the same way as no matching row.
      int id = 0;
      
      open(); // open the database
      try {
    	  // Returns the count of rows whose vehicleID matches; the ID goes in as a bound argument,
    	  // not spliced into the SQL text.
    	  id = database.update(DB_TABLE_VEHICLES, newRow, 
    			  DB_FIELD_VEHICLE_ID + " = ?", new String[] { vehicle.getVehicleID() });
      } catch (Exception e) {
    	  String error = e.getMessage();
      }
      // Reached even when the update threw, because the exception is caught above.
      close(); // close the database
      
      return id;
   } // end method updateVehicle
   
  
   /**
    * Double overload: only the average daily travel column is accepted. For example
    * updateField(id, DB_FIELD_AVG_DAILY_TRAVEL, 12.5) writes 12.5, while the same call naming the
    * odometer column returns 0 with no write, since that column goes through the int overload.
    */
   public int updateField(String vehicleID, String field, double value) {
	   // update a single field if double, integer or string - return the number of rows updated
	   
	   if(vehicleID == null || vehicleID.equals("")) { 
		   return 0; 
	   }
	   
	   
	   int id = 0;
	   ContentValues newRow = new ContentValues();
	   
	   if(field.equals(DB_FIELD_AVG_DAILY_TRAVEL)) {
		   newRow.put(field, value ); 
	   } else {
		 return 0;  
	   }
	   
	   open(); // open the database
      try {
    	  id = database.update(DB_TABLE_VEHICLES, newRow, 
    			  DB_FIELD_VEHICLE_ID + " = ?", new String[] { vehicleID });
      } catch (Exception e) {
    	  String error = e.getMessage();
      }
      close(); // close the database   
	   return id;
   }
   
   /**
    * Int overload: accepts only the odometer and the two interval-preference columns; any other
    * field name returns 0 with no write.
    */
   public int updateField(String vehicleID, String field, int value) {
	   // update a single field if double, integer or string - return the number of rows updated
	   
	   if(vehicleID == null || vehicleID.equals("")) { 
		   return 0; 
	   }
	   
	   
	   int id = 0;
	   ContentValues newRow = new ContentValues();
	   
	   if(field.equals(DB_FIELD_LAST_OIL_CHANGE_ODOMETER) || 
			   field.equals(DB_FIELD_INTERVAL_PREFERENCE_MONTHS) || 
			   field.equals(DB_FIELD_INTERVAL_PREFERENCE_DISTANCE)
			   ) {
		   newRow.put(field, value ); 
	   } else {
		 return 0;  
	   }
	   
	   open(); // open the database
      try {
    	  id = database.update(DB_TABLE_VEHICLES, newRow, 
    			  DB_FIELD_VEHICLE_ID + " = ?", new String[] { vehicleID });
      } catch (Exception e) {
    	  String error = e.getMessage();
      }
      close(); // close the database   
	   return id;
   }
   
   /**
    * String overload for raw text input: empty IDs, empty field names and null values return 0,
    * then the value is converted by column. Integer columns and the daily-travel column are parsed
    * after stripping commas; every other field name is stored as the text given.
    */
   public int updateField(String vehicleID, String field, String value) 
   {
	   // update a single field if double, integer or string - return the number of rows updated
	   ContentValues newRow = new ContentValues();
	   
	   if(vehicleID == null || vehicleID.equals("")) { 
		   return 0; 
	   }
	   
	   if(field == null || field.equals("")) { 
		   return 0; 
	   }
	   
	   if(value == null) {
		   return 0;
	   }
	   
	   
	   int id = 0;
	   
	   // Integer columns: "12,500" becomes 12500; zero, negatives and unparsable text such as
	   // "12.5" or "" all become 0.
	   if(field.equals(DB_FIELD_LAST_OIL_CHANGE_ODOMETER) || 
			   field.equals(DB_FIELD_INTERVAL_PREFERENCE_MONTHS) || 
			   field.equals(DB_FIELD_INTERVAL_PREFERENCE_DISTANCE)
			   ) {
		   // numeric values
		   int temp = 0;
		   try {
			   temp = Integer.parseInt( value.replace(",", "")); 
			   if(temp <= 0 ) {
				   temp = 0; 
			   }
		   } catch(Exception e) {
			   String error = e.getMessage();
			   temp = 0;
		   }
		   newRow.put(field, temp );

	   } else if(field.equals(DB_FIELD_AVG_DAILY_TRAVEL)) {
		    // numeric values; anything not positive (including NaN) is stored as 0
			double temp = 0.0f;
		   
		   try {
			 // Comma stripping lets "1,234.5" parse as 1234.5; text like "abc" throws, is caught,
			 // and leaves 0.
			 temp = Double.parseDouble( value.replace(",", ""));
			 if(!(temp > 0)) temp = 0;
		   } catch(Exception e) {
			   String error = e.getMessage();
			   temp = 0;
		   }
		   newRow.put(field, temp ); 
		   
	   } else {
		   // string values
		   newRow.put(field, value);
		   
	    } 
	   
	   // A field name outside the table's columns reaches update as text, and the error it raises
	   // is caught below, giving a return of 0.
	   open(); // open the database
      try {
    	  id = database.update(DB_TABLE_VEHICLES, newRow, 
    			  DB_FIELD_VEHICLE_ID + " = ?", new String[] { vehicleID });
      } catch (Exception e) {
    	  String error = e.getMessage();
      }
      close(); // close the database   
	   return id;
   }
   
   
   // insert a entire oil sticker record in the database
   public long insertRecord(Vehicle v) 
   {
	  // Kept only if never reassigned; SQLiteDatabase.insert itself returns -1 when the row cannot
	  // be inserted.
	  long id = 0;
	   
      ContentValues newRow = new ContentValues();
      
      // vehicleID is written only here; the update methods use it as the match key and never
      // change it.
      newRow.put(DB_FIELD_VEHICLE_ID, v.getVehicleID());
      newRow.put(DB_FIELD_MODELYEAR, v.getModelYear());
      newRow.put(DB_FIELD_MAKE, v.getMake());
      newRow.put(DB_FIELD_MODEL, v.getModel());
      newRow.put(DB_FIELD_AVG_DAILY_TRAVEL, v.getAvgDailyTravel());
      newRow.put(DB_FIELD_LAST_OIL_CHANGE_DATE, v.getLastOilChangeDate());
      newRow.put(DB_FIELD_LAST_OIL_CHANGE_ODOMETER, v.getLastOilChangeOdometer());
      newRow.put(DB_FIELD_LAST_OIL_USED, v.getLastOilUsed());
      // Intervals are always written on insert, not gated by a flag as in updateVehicle.
      newRow.put(DB_FIELD_INTERVAL_PREFERENCE_MONTHS, v.getIntervalPreferenceMonths());
      newRow.put(DB_FIELD_INTERVAL_PREFERENCE_DISTANCE, v.getIntervalPreferenceDistance());
          
      newRow.put(DB_FIELD_LOYALTY_PROGRAM, v.getLoyaltyProgram());
      newRow.put(DB_FIELD_LOYALTY_DESCRIPTION, v.getLoyaltyDescription());
      newRow.put(DB_FIELD_LOYALTY_POINTS, v.getLoyaltyPoints());
      newRow.put(DB_FIELD_LOYALTY_GOAL, v.getLoyaltyPointsToRedeem());
      newRow.put(DB_FIELD_LOYALTY_TRACK_POINTS, v.isTracksPoints()?1:0 );
      newRow.put(DB_FIELD_LOYALTY_EXPIRATION, v.getLoyaltyExpiration());
      newRow.put(DB_FIELD_LOYALTY_REWARD, v.getLoyaltyReward());
      newRow.put(DB_FIELD_LOYALTY_LAST_REWARD_DATE, v.getLoyaltyLastRewardDate());
      
      open(); // open the database
      // The schema has no uniqueness rule on vehicleID, so inserting the same ID twice adds a
      // second row, and later updates and deletes act on both.
      id = database.insert(DB_TABLE_VEHICLES, null, newRow);
      close(); // close the database
      return id; // return the PK of the new row
   } // end method insertRecord

   /**
    * Needs the connection from open() to still be live; returns every column of each row whose
    * vehicleID matches, possibly none. String.valueOf turns a null ID into the text "null" rather
    * than a null argument.
    */
   public Cursor getRecord(String vehicleID) {
		// get one vehicle record for that vehicleID
		return database.query(
				DB_TABLE_VEHICLES, null,
				DB_FIELD_VEHICLE_ID + " = ?", new String[] { String.valueOf(vehicleID) }, null, null, null);
  }
   
   // return a Cursor with all vehicle information in the database, ordered by model
   public Cursor getAllRecords() {
      // Returns all rows with the listed columns including _id, sorted by the model text; like
      // getRecord it uses the already open connection.
      return database.query(DB_TABLE_VEHICLES, new String[] {DB_FIELD_ID,
    		  DB_FIELD_VEHICLE_ID,
    		  DB_FIELD_MODELYEAR, 
    		  DB_FIELD_MAKE, 
    		  DB_FIELD_MODEL, 
    		  DB_FIELD_AVG_DAILY_TRAVEL, 
    		  DB_FIELD_LAST_OIL_CHANGE_DATE, 
    		  DB_FIELD_LAST_OIL_CHANGE_ODOMETER, 
    		  DB_FIELD_LAST_OIL_USED,
    		  DB_FIELD_INTERVAL_PREFERENCE_MONTHS, 
    		  DB_FIELD_INTERVAL_PREFERENCE_DISTANCE, 
    		  DB_FIELD_LOYALTY_PROGRAM, 
    		  DB_FIELD_LOYALTY_DESCRIPTION, 
    		  DB_FIELD_LOYALTY_POINTS, 
    		  DB_FIELD_LOYALTY_GOAL, 
    		  DB_FIELD_LOYALTY_TRACK_POINTS,
    		  DB_FIELD_LOYALTY_EXPIRATION, 
    		  DB_FIELD_LOYALTY_REWARD,
    		  DB_FIELD_LOYALTY_LAST_REWARD_DATE
      	  }, null, null, null, null, DB_FIELD_MODEL);
   } // end method getAllRecords

   // delete the vehicle specified by the given vehicleID
   public void deleteRecord( String vehicleID )
   {
      // Removes every row whose vehicleID matches, so duplicates go together; an ID with no match
      // deletes nothing.
      open(); // open the database
      database.delete(DB_TABLE_VEHICLES, DB_FIELD_VEHICLE_ID + " = ?",
    		  new String[] { String.valueOf(vehicleID) });
      close(); // close the database
   } // end method deleteRecord

   /**
    * SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when the stored
    * version is below DATABASE_VERSION.
    */
   private class DatabaseOpenHelper extends SQLiteOpenHelper 
   {
      // public constructor
      public DatabaseOpenHelper(Context context, String name,
         SQLiteDatabase.CursorFactory factory, int version) 
      {
         super(context, name, factory, version);
      }

      // creates the vehicles table when the database is created
      @Override
      public void onCreate(SQLiteDatabase db) 
      {
         // query to create a new table named vehicles
    	  // including loyalty information
         String createQuery = "CREATE TABLE " + DB_TABLE_VEHICLES +
            "(" + DB_FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + 
            ", " + DB_FIELD_VEHICLE_ID + " TEXT" +
            ", " + DB_FIELD_MODELYEAR + " TEXT" +
            ", " + DB_FIELD_MAKE + " TEXT" +
            ", " + DB_FIELD_MODEL + " TEXT" +
            ", " + DB_FIELD_AVG_DAILY_TRAVEL + " DOUBLE" +
            ", " + DB_FIELD_LAST_OIL_CHANGE_DATE + " TEXT" +
            ", " + DB_FIELD_LAST_OIL_CHANGE_ODOMETER + " INTEGER" +
            ", " + DB_FIELD_LAST_OIL_USED + " TEXT" +
            ", " + DB_FIELD_INTERVAL_PREFERENCE_MONTHS + " INTEGER" +
            ", " + DB_FIELD_INTERVAL_PREFERENCE_DISTANCE + " INTEGER" +
            
            ", " + DB_FIELD_LOYALTY_PROGRAM + " TEXT" +
            ", " + DB_FIELD_LOYALTY_DESCRIPTION + " TEXT" +
            ", " + DB_FIELD_LOYALTY_POINTS + " TEXT" +
            ", " + DB_FIELD_LOYALTY_GOAL + " TEXT" +
            ", "+ DB_FIELD_LOYALTY_TRACK_POINTS+" INTEGER" +
            ", "+ DB_FIELD_LOYALTY_EXPIRATION+" TEXT" +
            ", "+ DB_FIELD_LOYALTY_REWARD+" TEXT" +
            ", "+ DB_FIELD_LOYALTY_LAST_REWARD_DATE+" TEXT" +
            ");";
         // Builds the version 2 layout directly, so a fresh install never runs onUpgrade.
         db.execSQL(createQuery); // execute the query
      }

      // database upgrade
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
      {
    	  
    	  
    	  // Adds the eight loyalty columns with the same names and types as onCreate; existing
    	  // rows get null in each of them.
    	  if(oldVersion == 1 && newVersion == 2) {
    		  try{
    			  // add the loyalty columns to the vehicles table
  	            String Query = "ALTER TABLE " + DB_TABLE_VEHICLES + " ADD COLUMN "  + DB_FIELD_LOYALTY_PROGRAM + " TEXT" ;
  	            db.execSQL(Query);
  	            
  	            Query = "ALTER TABLE " + DB_TABLE_VEHICLES + " ADD COLUMN "  + DB_FIELD_LOYALTY_DESCRIPTION+ " TEXT" ;
	            db.execSQL(Query);
  	            
	            Query = "ALTER TABLE " + DB_TABLE_VEHICLES + " ADD COLUMN "  + DB_FIELD_LOYALTY_POINTS + " TEXT" ;
	            db.execSQL(Query);
	            
	            Query = "ALTER TABLE " + DB_TABLE_VEHICLES + " ADD COLUMN "  + DB_FIELD_LOYALTY_GOAL + " TEXT" ;
	            db.execSQL(Query);
	            
	            Query = "ALTER TABLE " + DB_TABLE_VEHICLES + " ADD COLUMN "  + DB_FIELD_LOYALTY_TRACK_POINTS + " INTEGER" ;
	            db.execSQL(Query);
	            
	            Query = "ALTER TABLE " + DB_TABLE_VEHICLES + " ADD COLUMN "  + DB_FIELD_LOYALTY_EXPIRATION + " TEXT" ;
	            db.execSQL(Query);
	            
	            Query = "ALTER TABLE " + DB_TABLE_VEHICLES + " ADD COLUMN "  + DB_FIELD_LOYALTY_REWARD+ " TEXT" ;
	            db.execSQL(Query);
	            
	            Query = "ALTER TABLE " + DB_TABLE_VEHICLES + " ADD COLUMN "  +  DB_FIELD_LOYALTY_LAST_REWARD_DATE  + " TEXT" ;
	            db.execSQL(Query);
	            
    		  } catch(Exception e) { 
    			  // If any ALTER fails, the table is dropped and rebuilt by onCreate, so existing
    			  // vehicle rows are lost rather than left half upgraded.
    			  Log.d(TAG,"Problem upgrading database to version 2: " + e);
    			  db.execSQL("DROP TABLE IF EXISTS vehicles;" );
    	          onCreate(db); 
    		  }
    	  } 
         
      }
   } // end class DatabaseOpenHelper
} // end class DatabaseConnector
