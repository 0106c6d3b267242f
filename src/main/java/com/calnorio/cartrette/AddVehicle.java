/*
 * Lets the user type or scan a vehicle identifier, checks it locally, then looks it up in the
 * background and stores it. Typed input passes through vehicleIDEntryFilter. Save, the keyboard's
 * Done action or a non-empty scan result runs the length and VIN checks in saveButtonListener, and
 * only if they pass starts a fresh ValidateVehicleID task. That task shows a cancelable progress
 * dialog, fetches the vehicle with the appUUID read in onCreate, inserts or updates it in the
 * local database and records it as the last selected vehicle, then either shows the status in an
 * alert or closes the activity. The progressDialog and validateVehicleID fields are shared between
 * the activity and the task, and onStop cancels any task still running.
 */
package com.calnorio.cartrette;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.nio.CharBuffer;

public class AddVehicle extends Activity {
	
	private static final String TAG = "AddVehicle";
	private EditText enterVehicleIDEditText;
	/**
	 * Read once in onCreate from the private preferences, defaulting to "UNDEFINED", and sent with
	 * every lookup.
	 */
	private String appUUID;
	/**
	 * Created in the task's onPreExecute and dismissed in either onPostExecute or onCancelled.
	 */
	private ProgressDialog progressDialog;
	private SharedPreferences preferences;
	private ImageButton scanEstickerIDImageButton;
	private Button clearButton;
	private Button saveButton;
	/**
	 * The most recently started lookup, kept so that a new Save, the dialog's cancel or onStop can
	 * cancel it.
	 */
	private ValidateVehicleID validateVehicleID;

	public View.OnClickListener scanEstickerIDImageButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//
			// Use ZXING to scan sticker ID
			//
			IntentIntegrator integrator = new IntentIntegrator(AddVehicle.this);
			// The scan result comes back through onActivityResult.
			integrator.initiateScan();
		}
	};

	public TextView.OnEditorActionListener vehicleIDOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			//
			// Done action was chosen, do the same thing as if 'Save' button was pressed
			//
			if (actionId == EditorInfo.IME_ACTION_DONE) {
		        // Going through the Save button reuses all of its checks, and returning true marks
		        // the action as handled.
		        saveButton.performClick();
		        return true;
		    }
		    return false;
		}
	};
	
	public View.OnClickListener clearButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//
			// Clear screen
			//
			enterVehicleIDEditText.setText("");
		}
	};
	
	public View.OnClickListener saveButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Lengths 3 to 9 are taken as a sticker ID and skip every check below. Lengths over 9
			// must be exactly 17 and must pass the VIN character and check-digit tests.
			AlertDialog.Builder builder;
			//
			// Minimum length of ID must be 3 characters
			//
			if(enterVehicleIDEditText.getText().length() < 3) { // minimum length of ID
				builder = new AlertDialog.Builder(AddVehicle.this);
				builder.setTitle(getString(R.string.invalid_entry));
				builder.setIcon(R.drawable.ic_dialog_alert);
				builder.setPositiveButton(getString(R.string.ok), null);
				builder.setMessage(getString(R.string.estickerid_too_short_msg));
				builder.create().show();
				return;
			}else if(enterVehicleIDEditText.getText().length() > 9) {
				//
				// might we have a Vin? Verify it
				//
				if (enterVehicleIDEditText.getText().length() < 17) {
					builder = new AlertDialog.Builder(AddVehicle.this);
					builder.setTitle(getString(R.string.vin_too_short));
					builder.setIcon(R.drawable.ic_dialog_alert);
					builder.setPositiveButton(getString(R.string.ok), null);
					builder.setMessage(getString(R.string.must_be_17_characters));
					builder.create().show();
					return;
				} else if (enterVehicleIDEditText.getText().length() > 17) {
					builder = new AlertDialog.Builder(AddVehicle.this);
					builder.setTitle(getString(R.string.vin_too_long));
					builder.setIcon(R.drawable.ic_dialog_alert);
					builder.setPositiveButton(getString(R.string.ok), null);
					builder.setMessage(getString(R.string.must_be_17_characters));
					builder.create().show();
					return;
				}
				// The ninth character is the check digit: 0-9 keep their value and X stands for
				// 10. Anything else becomes -1, which no remainder of 11 can equal, so the check
				// below fails.
				char checkDigit = enterVehicleIDEditText.getText().charAt(8);
				int checkDigitValue;
				if(Character.isDigit(checkDigit)) { // number 0-9
					checkDigitValue = Character.digit(checkDigit, 10);
				}else if(checkDigit == 'X'){
					checkDigitValue = 10;
				}else {
					checkDigitValue = -1;
				}
				int vinValue = 0;
				int currentCharValue;
				int position = 0;
				int weight = 0;
				/*
				 * Vin must only contain alphanumeric characters, except for I, O and Q which are not used
				 * Accepted values are 0-9 and A-Z, except for I, O and Q
				 */
				while(position < enterVehicleIDEditText.length()) {
					currentCharValue = enterVehicleIDEditText.getText().charAt(position); // character value, 0-9 or uppercase A-Z
					// if value is less than 0 or greater the character Z (uppercase) then not valid
					// if value is greater than 9, and less than A, not valid
					// if value is Q, O, or I, not valid
					if((currentCharValue < 48 || currentCharValue > 90) || (currentCharValue > 57 && currentCharValue < 65) || currentCharValue == 81 || currentCharValue == 79 || currentCharValue == 73) {
						builder = new AlertDialog.Builder(AddVehicle.this);
						builder.setTitle(getString(R.string.invalid_entry));
						builder.setIcon(R.drawable.ic_dialog_alert);
						builder.setPositiveButton(getString(R.string.ok), null);
						builder.setMessage(enterVehicleIDEditText.getText().charAt(position) + " " + getString(R.string.is_not_a_valid_vin_character));
						builder.create().show();
						return;
					}
					//
					// Calculate vin value
					//
					if(currentCharValue > 64) {
						currentCharValue = (currentCharValue - 64);
						if(currentCharValue >= 9) { // letters from J on
							if(currentCharValue < 19) { // J-R map to 1-9
								currentCharValue = currentCharValue - 9;
							}else { // S-Z map to 2-9
								currentCharValue = currentCharValue - 17;
							}
						}
					}else {
						currentCharValue = currentCharValue - 48;
					}
					// The pre-increment lets the switch see the 1-based position and also advances
					// the loop.
					switch(++position) {
					case 1:
						weight = 8;
						break;
					case 2:
						weight = 7;
						break;
					case 3:
						weight = 6;
						break;
					case 4:
						weight = 5;
						break;
					case 5:
						weight = 4;
						break;
					case 6:
						weight = 3;
						break;
					case 7:
						weight = 2;
						break;
					case 8:
						weight = 10;
						break;
					case 10:
						weight = 9;
						break;
					case 11:
						weight = 8;
						break;
					case 12:
						weight = 7;
						break;
					case 13:
						weight = 6;
						break;
					case 14:
						weight = 5;
						break;
					case 15:
						weight = 4;
						break;
					case 16:
						weight = 3;
						break;
					case 17:
						weight = 2;
						break;
					default:
						weight = 0;
						break;
					}
					vinValue = vinValue + currentCharValue * weight;
				}
                // Example: for 1M8GDM9AXKP042788 the weighted sum is 351, and 351 % 11 is 10,
                // which matches the check digit X.
                if(vinValue % 11 != checkDigitValue) {
                	builder = new AlertDialog.Builder(AddVehicle.this);
					builder.setTitle(getString(R.string.invalid_vin));
					builder.setIcon(R.drawable.ic_dialog_alert);
					builder.setPositiveButton(getString(R.string.ok), null);
					builder.setMessage(getString(R.string.verify_vin_entry));
					builder.create().show();
					return;
                }
			}
			//
			// Checks are done - validate vehicle ID information
			//
		    if(validateVehicleID != null) {
		    	validateVehicleID.cancel(true); 
		    }			
		    validateVehicleID = new ValidateVehicleID();
		    validateVehicleID.execute(enterVehicleIDEditText.getText().toString());
		}
	};
	
	public InputFilter vehicleIDEntryFilter = new InputFilter() {
		// map commonly mistyped symbols to digits and make letters upper case
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Sized to the whole source. Characters are only ever appended, so the result is never
			// longer than the input.
			CharBuffer changes = CharBuffer.allocate(source.length());
			// The i + dstart bound drops characters that would land at index 17 or later. For
			// example, with dstart 15 and source "ABC", only "AB" is kept.
			for(int i = start; i < end && i + dstart < 17; i++) {
				switch (source.charAt(i))
				{
		
				case '!':
					changes.append('1');
					break;
		
				case '@':
					changes.append('2');
					break;
		
				case '#':
					changes.append('3');
					break;
		
				case '$':
					changes.append('4');
					break;
		
				case '%':
					changes.append('5');
					break;
		
				case '&':
					changes.append('7');
					break;
		
				case '*':
					changes.append('8');
					break;
		
				case '(':
					changes.append('9');
					break;
		
				case ')':
					changes.append('0');
					break;
		
				case '^':
					changes.append('6');
					break;
		
				case 'I':
					/* An I will typically be misread for a 1 (or vice versa) */
					if(dstart > 0)
					changes.append('1');
					break;
		
				case 'i':
					/* An i will typically be misread for a 1 (or vice versa) */
					if(dstart > 0)
					changes.append('1');
					break;
		
				case 'O':
					/* misread for a 0 (or vice versa) */
					changes.append('0');
					break;
		
				case 'o':
					/* An o will typically be misread for a 0 (or vice versa) */
					changes.append('0');
					break;
		
				default:
					// Anything that is not a letter or digit, such as a space or dash, is dropped,
					// and lowercase letters are uppercased.
					if(Character.isLetterOrDigit(source.charAt(i)))	{
						if(Character.isLowerCase(source.charAt(i))) {
							changes.append(Character.toUpperCase(source.charAt(i)));
						}else {
							changes.append(source.charAt(i));
						}
					}
					break;
				} // end switch
			}
			// Flip sets the limit to the number of characters appended, so toString returns only
			// those.
			changes.flip();
			return changes.toString();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.addvehicle);

	    clearButton = findViewById(R.id.buttonClear);	
		clearButton.setOnClickListener(clearButtonListener);
		
		saveButton = findViewById(R.id.buttonSave);		
		saveButton.setOnClickListener(saveButtonListener);
		
	    enterVehicleIDEditText = findViewById(R.id.editTextEnterVehicleID);
	    enterVehicleIDEditText.setInputType(enterVehicleIDEditText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    enterVehicleIDEditText.setFilters(new InputFilter[]{vehicleIDEntryFilter});
	    enterVehicleIDEditText.setImeActionLabel("Submit", EditorInfo.IME_ACTION_DONE);
	    enterVehicleIDEditText.setOnEditorActionListener(vehicleIDOnEditorActionListener);
		
		preferences = getSharedPreferences("APP_PREFERENCES",MODE_PRIVATE);
		// using shared preferences
		appUUID = preferences.getString("APP_UUID", "UNDEFINED");	
		
	    scanEstickerIDImageButton = findViewById(R.id.imageButtonScanEstickerID);
	    scanEstickerIDImageButton.setOnClickListener(scanEstickerIDImageButtonListener);
	    // Initial focus goes to the scan button rather than the text field.
	    scanEstickerIDImageButton.requestFocus();
	}

	@Override
	public void onStop() {
		// Cancelling here leads to the task's onCancelled, which dismisses the progress dialog.
		if(validateVehicleID != null)
			validateVehicleID.cancel(true);
		super.onStop();
	}

	/**
	 * Looks up one ID in the background. It returns the status code, or null when cancelled, in
	 * which case onCancelled runs instead of onPostExecute.
	 */
	private class ValidateVehicleID extends AsyncTask<String, Object, EStickerActivity.StatusCodes> {
		@Override
		protected EStickerActivity.StatusCodes doInBackground(String... params) {
			try {
				// A cancel from the dialog or a newer Save during this pause is caught by the
				// check just after it, so the request is skipped.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(isCancelled())
				return null;
			Vehicle vehicle = Vehicle.getVehicleFromAutopollNET(getString(R.string.autopollnet_folder), params[0],appUUID);
			// This second check discards a finished lookup without touching the database or
			// preferences.
			if(isCancelled())
				return null;
			if(vehicle.getStatusCode() == EStickerActivity.StatusCodes.SUCCESS) {
				DatabaseConnector databaseConnector = new DatabaseConnector(AddVehicle.this);
				// if vehicle has not been added, it is inserted
				if(databaseConnector.updateVehicle(vehicle, false) == 0) 
					databaseConnector.insertRecord(vehicle);
				SharedPreferences preferences;
				// using shared preferences
				preferences = getSharedPreferences("APP_PREFERENCES",MODE_PRIVATE);  
				// create a new Editor for writing preferences
				SharedPreferences.Editor prefEditor = preferences.edit();
				// Records the stored vehicle as the last one selected, in the same preferences
				// file that onCreate reads.
				prefEditor.putString("LAST_VEHICLE_ID_SELECTED", vehicle.getVehicleID());
				prefEditor.apply();
			}
			return vehicle.getStatusCode();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(EStickerActivity.StatusCodes statusCode) {
			progressDialog.dismiss();
			if(statusCode != EStickerActivity.StatusCodes.SUCCESS) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AddVehicle.this);
				// The title is the enum name with underscores shown as spaces. The message array
				// is indexed by ordinal, so its entries must stay in the same order as
				// StatusCodes.
				builder.setTitle(statusCode.toString().replace("_"," "));
				builder.setIcon(R.drawable.ic_dialog_alert);
				builder.setPositiveButton(getString(R.string.ok), null);
				builder.setMessage(EStickerActivity.statusMessages[statusCode.ordinal()]);
				builder.create().show();
			} else {
				// On success the toast is shown and the activity closes.
				Toast.makeText(AddVehicle.this, getString(R.string.vehicle_added_msg), Toast.LENGTH_LONG).show();
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The two true flags make the dialog indeterminate and cancelable, and cancelling it
			// cancels the running task.
			progressDialog = ProgressDialog.show(AddVehicle.this,
					getString(R.string.validating),
					getString(R.string.please_wait),
					true,
					true, 
					new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(validateVehicleID != null) {  
						validateVehicleID.cancel(true);
					}
				}
			});		
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that did not come from the scanner request,
		// and those go to the superclass.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			// handle scan result
			this.enterVehicleIDEditText.setText(scanResult.getContents());
			/*
			 * If we have some value must have a scanResult, then we
			 * initiate a click on the save button.
			 */
			if(this.enterVehicleIDEditText.getText().length() > 0) {
				this.saveButton.performClick();
			}		
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
}
