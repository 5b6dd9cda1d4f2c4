/*
 * Shows the help screen: on creation it inflates the help layout and clears the action bar title.
 */
package com.seldetra.android;

import android.app.Activity;
import android.os.Bundle;

public class HelpActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        // An empty title keeps the action bar from showing the activity's label.
        getActionBar().setTitle("");
    }
	
}
