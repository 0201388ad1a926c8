package com.km.life.panda.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.km.life.panda.R;

/**
 * Stand-in for the maker's screen of its other apps, a cross-promotion service that can't be had
 * here: it only names itself, by its label in the manifest.
 */
public class MoreApps extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The name shown is the activity's title, so AppsScreen, which inherits this, shows its
		// own label.
		setContentView(R.layout.apps);
		((TextView) findViewById(R.id.screenName)).setText(getTitle());
	}
}
