/*
 * Shows a vehicle's loyalty-program details in a dialog fragment. The caller must pass a vehicle
 * through setLoyaltyVehicle before the view is created, because onCreateView fills the text views
 * at once and fillInLoyalty dismisses the dialog when no vehicle is set. For each field, the label
 * text from the layout gets the value appended after a space. Fields with no value become
 * INVISIBLE and keep their space, so the layout does not shift.
 */
package com.calnorio.cartrette;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class LoyaltyProgram extends DialogFragment {

    private static final String TAG = "LoyaltyProgram";
    /**
     * Read only once, while the view is built, so setting another vehicle later does not refresh
     * an open dialog.
     */
    private Vehicle vehicle;

    private TextView loyaltyProgramName;
    private TextView loyaltyExpiration;
    private TextView loyaltyPoints;
    private TextView loyaltyNextReward;
    private TextView loyaltyLastReward;
    private TextView loyaltyReward;


    private Button closeButton;
    private LinearLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.loyalty_dialog_fragment, container);

        layout = view.findViewById(R.id.loyaltyLinearLayout);
        layout.setBackgroundColor(getResources().getColor(R.color.background_color));

        loyaltyProgramName = view.findViewById(R.id.loyaltyProgramNameTextView);
        loyaltyExpiration = view.findViewById(R.id.loyaltyExpirationTextView);
        loyaltyPoints = view.findViewById(R.id.loyaltyPointsTextView);
        loyaltyNextReward = view.findViewById(R.id.loyaltyNextRewardTextView);
        loyaltyLastReward = view.findViewById(R.id.loyaltyLastRewardTextView);
        loyaltyReward = view.findViewById(R.id.loyaltyRewardTextView);

        closeButton = view.findViewById(R.id.loyaltyCloseButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike dismiss, cancel also fires the dialog's cancel listener before closing
                // it.
                getDialog().cancel();
            }
        });

        // Removes the title bar from the dialog's window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        fillInLoyalty();

        return view;
    }
    @Override
    public void onPause(){

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void setLoyaltyVehicle( Vehicle vehicle )
    {
        this.vehicle = vehicle;
    }


    private void fillInLoyalty()
    {
        if (vehicle == null)
        {
            this.getDialog().dismiss();
            return;
        }

        loyaltyProgramName.setText(vehicle.getLoyaltyDescription());

        if ((vehicle.getLoyaltyExpiration() != null) && (vehicle.getLoyaltyExpiration().length() > 0))
        {
            // Appends to the label already in the layout, so the label's text stays in front of
            // the date.
            loyaltyExpiration.setText(loyaltyExpiration.getText() + " " + vehicle.getLoyaltyExpiration());
        }
        else
        {
            loyaltyExpiration.setVisibility(View.INVISIBLE);
        }

        int currentPoints = 0;
        // Points show only when the vehicle tracks points and the string is non-empty.
        if ((vehicle.getLoyaltyPoints() != null) && (vehicle.isTracksPoints())  && (vehicle.getLoyaltyPoints().length() > 0))
        {

            try
            {
                // A non-numeric string leaves currentPoints at 0, but the raw string is still
                // shown below.
                currentPoints = Integer.parseInt(vehicle.getLoyaltyPoints());
            }
            catch (Exception ex)
            {
                Log.d(TAG,"Problem parsing points from string", ex);
            }

            loyaltyPoints.setText(loyaltyPoints.getText() + " " + vehicle.getLoyaltyPoints());
        }
        else
        {
            loyaltyPoints.setVisibility(View.INVISIBLE);
        }

        if ((vehicle.getLoyaltyPointsToRedeem() != null) && vehicle.isTracksPoints() && vehicle.getLoyaltyPointsToRedeem().length() > 0)
        {
            int nextRewardPoints = 0;
            try {
                // Shows the points still needed: a goal of 500 with 320 current gives 180, and 600
                // current gives -80, displayed as it is. If the goal does not parse, 0 is shown;
                // if only the current points failed, the whole goal is shown.
                nextRewardPoints = Integer.parseInt(vehicle.getLoyaltyPointsToRedeem()) - currentPoints;
            }
            catch (Exception ex) {
            }
            loyaltyNextReward.setText(loyaltyNextReward.getText() + " " + String.valueOf(nextRewardPoints) + " " + getString(R.string.loyalty_points_text));

        }
        else
        {
            loyaltyNextReward.setVisibility(View.INVISIBLE);
        }

        if ((vehicle.getLoyaltyLastRewardDate() != null) && (vehicle.getLoyaltyLastRewardDate().length() > 0))
        {
            loyaltyLastReward.setText(loyaltyLastReward.getText() + " " + vehicle.getLoyaltyLastRewardDate());
        }
        else
        {
            loyaltyLastReward.setVisibility(View.INVISIBLE);
        }

        if ((vehicle.getLoyaltyReward() != null) && (vehicle.getLoyaltyReward().length() > 0))
        {
            loyaltyReward.setText(loyaltyReward.getText() + " " + vehicle.getLoyaltyReward());
        }
        else
        {
            loyaltyReward.setVisibility(View.INVISIBLE);
        }

        // Asks the container to redraw after the texts and visibilities have changed.
        layout.invalidate();
    }

}
