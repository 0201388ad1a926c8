package com.km.life.panda.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.km.life.panda.R;

/**
 * Stand-in for the maker's apps screen that Back opens, a cross-promotion service that can't be
 * had here: it only names itself.
 */
public class AppsScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps);
		((TextView) findViewById(R.id.screenName)).setText(R.string.apps_screen);
	}
}
