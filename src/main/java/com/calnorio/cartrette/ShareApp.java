/*
 * Shows the share_app layout as a screen with no logic of its own.
 */
package com.calnorio.cartrette;

import android.app.Activity;
import android.os.Bundle;


public class ShareApp extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_app);

    }

}
