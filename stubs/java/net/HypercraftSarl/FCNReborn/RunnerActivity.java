// Stand-in for the game engine's runner, which can't be had here: Welcome starts it after the splash.
package net.HypercraftSarl.FCNReborn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class RunnerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("The game runs here.");
		setContentView(text);
	}
}
