/*
 * Edits the connection settings in a dialog: onStart fills each EditText from the shared
 * preferences named by MainActivity.PREFS_NAME, and OK writes every field back, then dismisses.
 */
package eu.sytavik.android.xmpp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

public class SettingsDialog extends Dialog {
    /**
     * KEYS and FIELDS are parallel, so entry i of each belongs together and both must keep the
     * same length and order.
     */
    private static final String[] KEYS = {"host", "port", "loginname", "password", "test"};
    private static final int[] FIELDS = {R.id.host, R.id.port, R.id.userid, R.id.password, R.id.test};

	public SettingsDialog(Context context) {
		super(context);
		setContentView(R.layout.settings_dialog);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = getContext().getSharedPreferences(MainActivity.PREFS_NAME, 0).edit();
				for (int i = 0; i < KEYS.length; i++)
					editor.putString(KEYS[i], ((EditText) findViewById(FIELDS[i])).getText().toString());
				// commit stores synchronously, so a dialog opened next reads the new values.
				editor.commit();
				dismiss();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences settings = getContext().getSharedPreferences(MainActivity.PREFS_NAME, 0);
		for (int i = 0; i < KEYS.length; i++)
			((EditText) findViewById(FIELDS[i])).setText(settings.getString(KEYS[i], ""));
	}
}
