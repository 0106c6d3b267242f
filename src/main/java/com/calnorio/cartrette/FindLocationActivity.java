/*
 * Shows a map of store locations and lets the user contact or navigate to a store. Once the map is
 * ready, a background task posts the app's UUID and a client name to a store-location service,
 * parses the reply into StoreLocation objects and adds a marker for each store whose coordinates
 * are both non-zero, with the store kept as the marker's tag. Tapping a tagged marker opens a
 * contact dialog built from that tag, with buttons to call the store, navigate to it and email the
 * company. In parallel the activity asks for location permission and, once it is granted, enables
 * the my-location layer and moves the camera to the last known position. mMap is assigned only in
 * onMapReady, and the task, the marker listener and the permission callbacks all start from there,
 * so they always find the map set.
 */
package com.calnorio.cartrette;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FindLocationActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
     * The phone-call request uses code 0, which no branch there handles, so a grant starts nothing
     * by itself; the next tap on the call button finds the permission granted and places the call.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 2;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 3;
    private static final String PLAIN_TEXT = "plain/text";
    /**
     * Prefixed to the store's phone number to form the URI that ACTION_CALL dials.
     */
    private static final String TEL = "tel:";
    private static final String TAG = "FindLocationActivity";
    private static final String HTTP_GET_STORE_LOCATIONS = "https://www.storelocator.example/ESticker/GetStoreLocations";
    private String mAppUUID;
    /**
     * Null until onMapReady delivers the map; every other use of it runs only after that callback.
     */
    private GoogleMap mMap;
    /**
     * Created in onCreate and used by zoomToLocation to read the device's last known location.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_location);
        setTitle(R.string.app_name);


        SharedPreferences sp = getSharedPreferences(EStickerActivity.APP_PREFERENCES, MODE_PRIVATE);
        // The UUID that EStickerActivity saved; if none has been saved, the store request sends
        // the literal "UNDEFINED" as appUUID.
        mAppUUID = sp.getString("APP_UUID", "UNDEFINED");

        // The layout must contain a SupportMapFragment with id map. getMapAsync calls onMapReady
        // later on the main thread, and everything else on this screen starts from that callback.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;

        // The store fetch starts only here, so onPostExecute, which adds markers through mMap,
        // always finds the map set.
        new PutStoresOnMap().execute();

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only store markers carry a StoreLocation tag; a marker without one opens no
                // dialog.
                if(marker != null && marker.getTag() != null) {

                    final StoreLocation store = (StoreLocation) marker.getTag();
                    final Dialog dialog = new Dialog(FindLocationActivity.this, R.style.contact_us_dialog_theme);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.contactus);

                    TextView textViewName = dialog.findViewById(R.id.textViewCompanyName);
                    textViewName.setText(store.getStoreName());

                    TextView textViewAddress = dialog.findViewById(R.id.textViewCompanyAddress);
                    textViewAddress.setText(store.getAddress());

                    TextView textViewCityStateZip = dialog.findViewById(R.id.textViewCompanyCityStateZip);
                    // Joins three store fields as city, a comma, state, a space and zip.
                    textViewCityStateZip.setText(store.getCity() + ", " + store.getState() + " " + store.getZip());

                    TextView textViewPhone = dialog.findViewById(R.id.textViewPhone);
                    textViewPhone.setText(store.getPhone());

                    final ImageButton imageButtonCall = dialog.findViewById(R.id.imageButtonCall);

                    imageButtonCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            try {
                                // ACTION_CALL dials without asking the user and needs CALL_PHONE.
                                // Without that permission the intent is not started, and the
                                // permission is requested instead.
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse(TEL + store.getPhone()));
                                if (ContextCompat.checkSelfPermission(FindLocationActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                    startActivity(intent);
                                }
                                else {
                                    ActivityCompat.requestPermissions(FindLocationActivity.this, new String[]{android.Manifest.permission.CALL_PHONE},  0);
                                }

                            }
                            catch(ActivityNotFoundException e) {
                                Log.e(TAG, "Error calling call intent", e);
                            }
                        }
                    });

                    final ImageButton imageButtonDriveTo = dialog.findViewById(R.id.imageButtonDriveTo);
                    imageButtonDriveTo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            try {
                                // Coordinates are stored as integer millionths of a degree, so
                                // 40712776 becomes 40.712776.
                                double lat = ((double) store.getLatitudeE6() / 1000000);
                                double lon = ((double) store.getLongitudeE6() / 1000000);

                                // Locale.US keeps a dot as the decimal separator. A comma locale
                                // would print "40,712776" and blur the comma that separates
                                // latitude from longitude.
                                Uri driveTo = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", lat, lon));
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, driveTo);
                                // Pinning the package makes startActivity throw
                                // ActivityNotFoundException when that maps app is missing. The
                                // catch below only logs it, so the tap does nothing.
                                mapIntent.setPackage("com.google.android.apps.maps");

                                startActivity(mapIntent);
                            }
                            catch(Exception e) {
                                Log.e(TAG, "Error calling drive to intent", e);
                            }
                        }
                    });

                    // Both values zero is read as the store having no position. The navigation
                    // button and its label are hidden with GONE, which also frees their space in
                    // the layout.
                    if (store.getLatitudeE6() == 0 && store.getLongitudeE6() == 0) {
                        imageButtonDriveTo.setVisibility(View.GONE);
                        TextView textViewDriveTo = dialog.findViewById(R.id.textViewDriveTo);
                        textViewDriveTo.setVisibility(View.GONE);
                    }

                    ImageButton imageButtonSendEmail = dialog.findViewById(R.id.imageButtonSendEmail);
                    final String companyEmail = getString(R.string.company_email);
                    TextView textViewEmail = dialog.findViewById(R.id.textViewEmail);
                    // A company_email resource of "N/A" turns email off. The button and label
                    // become INVISIBLE and keep their space, and no click listener is attached.
                    if(companyEmail.equals("N/A")) {
                        imageButtonSendEmail.setVisibility(View.INVISIBLE);
                        textViewEmail.setVisibility(View.INVISIBLE);
                    }
                    else {
                        // Breaks the text before the @ so the address shows on two lines, with the
                        // domain line starting at @.
                        textViewEmail.setText(companyEmail.replace("@", "\n@"));

                        imageButtonSendEmail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType(PLAIN_TEXT);
                                // EXTRA_EMAIL expects a String array of recipients; here it holds
                                // the single company address.
                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString( R.string.company_email ) });
                                i.putExtra(Intent.EXTRA_SUBJECT, getString( R.string.sent_from_my_esticker_app ));
                                try {
                                    startActivity(i);
                                }
                                catch(ActivityNotFoundException e) {
                                    Log.e(TAG, "Error calling email intent", e);
                                }
                            }
                        });
                    }

                    dialog.show();
                }

                // Returning false lets the map also run its default marker handling after the
                // dialog is shown.
                return false;
            }
        });

        // If fine location is already granted, the location layer and zoom happen at once.
        // Otherwise the answer returns to onRequestPermissionsResult with code 2.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mMap.setMyLocationEnabled(true);
            zoomToLocation();
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},  PERMISSION_REQUEST_FINE_LOCATION);
        }
    }

    /**
     * Moves the camera to the last known device location at zoom 10. If coarse location is not
     * granted it is requested instead, and a grant comes back as code 3 and calls this method
     * again.
     */
    private void zoomToLocation()
    {
        // Any exception from the permission check or the location request is only logged, and the
        // camera stays where it is.
        try {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // getLastLocation can succeed with a null Location when no
                                // position is cached; the camera is then left unmoved.
                                if (location != null) {
                                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
                                }
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},  PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error zooming to location", ex);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 2 enables the my-location layer and zooms, and code 3 retries the zoom. These are
        // the codes this class passes to requestPermissions.
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION)
        {
            // An empty grantResults array means the request was interrupted, so the length is
            // checked before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // setMyLocationEnabled needs the permission at the moment it is called, so the
                // grant is checked once more just before it.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                    zoomToLocation();
                }
            }
        }

        else if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                zoomToLocation();
            }
        }

    }


    /**
     * Started with no arguments from onMapReady. doInBackground does the network request and
     * parsing off the main thread, and onPostExecute adds the markers on it.
     */
    private class PutStoresOnMap extends AsyncTask<Object, Object, List<StoreLocation>>
    {
        @Override
        protected List<StoreLocation> doInBackground(Object... params)
        {

            List<StoreLocation> storeLocations;
            URL url;

            EStickerActivity.StatusCodes status = EStickerActivity.StatusCodes.UNKNOWN;
            // Stays null after any exception or a non-200 reply. A null here is what produces the
            // empty store list below.
            byte[] responseBytes = null;

            try
            {
                url = new URL(HTTP_GET_STORE_LOCATIONS);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Allows 15000 ms to connect and 15000 ms for each read. A timeout raises
                // SocketTimeoutException, an IOException, which the first catch takes.
                conn.setReadTimeout(15000 );
                conn.setConnectTimeout(15000 );
                // The request is a POST with a form body, so output must be enabled before
                // getOutputStream is called.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                HashMap<String,String> data = new HashMap<>();
                // The form fields are the client name from a string resource and the UUID read in
                // onCreate.
                data.put("appClientName", getString(R.string.autopollnet_folder));
                data.put("appUUID", mAppUUID);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                // EStickerActivity.getPostDataString turns the map into the body text. Closing the
                // writer and stream finishes the body before getResponseCode is called.
                writer.write(EStickerActivity.getPostDataString(data));
                writer.flush();
                writer.close();
                os.close();

                // getResponseCode completes the exchange and returns the status; a body is read
                // only for a 200 reply.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String input;
                    String response = "";
                    // readLine strips line breaks, so a reply of several lines is joined without
                    // them. The reader and getBytes both use the platform's default charset.
                    while ((input = rd.readLine()) != null) {
                        response += input;
                    }
                    responseBytes = response.getBytes();
                }
                else {
                    status = EStickerActivity.StatusCodes.UNKNOWN_ERROR;
                }
            }
            catch (IOException e)
            {
                status = EStickerActivity.StatusCodes.IO_EXCEPTION;
                Log.e(TAG, "Error getting store locations", e);
            }
            catch(Exception e)
            {
                status = EStickerActivity.StatusCodes.UNKNOWN_ERROR;
                Log.e(TAG, "Error getting store locations", e);
            }

             // Returns an empty list rather than null, so onPostExecute runs its loop and adds no
             // markers.
             if (responseBytes == null) {
                return new ArrayList<>();
            }
            else if (isCancelled())
            {
                return null;
            }
            else {
                 storeLocations = StoreLocation.getStoreLocations(responseBytes, status);
            }

            // Cancellation is checked both before and after parsing. A cancelled task hands its
            // result to onCancelled instead of onPostExecute.
            if (isCancelled())
            {
                return null;
            }
            else {
                return storeLocations;
            }
        }


        @Override
        protected void onPostExecute(List<StoreLocation> storeLocations)
        {
            // Runs on the main thread, where markers may be added to the map.
            for (int i = 0; i < storeLocations.size(); i++) {

                StoreLocation storeLocation = storeLocations.get(i);

                // Both coordinates must be non-zero, so a store with latitude 0 is skipped
                // whatever its longitude. A skipped store gets no marker and so no contact dialog.
                if ((storeLocation.getLatitudeE6() != 0) && (storeLocation.getLongitudeE6() != 0))
                {

                    // Dividing by 1000000.0 keeps the fractional part, so -73935242 gives
                    // -73.935242.
                    double dLat = storeLocation.getLatitudeE6() / 1000000.0;
                    double dLong = storeLocation.getLongitudeE6() / 1000000.0;

                    LatLng location = new LatLng(dLat, dLong);

                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(location)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon)));


                    // The tag links the marker back to its store; the marker click listener reads
                    // it to fill the dialog.
                    marker.setTag(storeLocation);
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }
    }
}
