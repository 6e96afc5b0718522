/*
 * Shows the about screen by inflating the activity_about layout when the activity is created, and
 * does nothing else.
 */
package com.zaltavex.gpx2rt2;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen: program name and version, the site and the mail address.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
