package eu.sytavik.android.xmpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class XmppSenderTest {
    private static final int[] FIELDS = {R.id.host, R.id.port, R.id.userid, R.id.password, R.id.test};

    private static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("eu.sytavik.android.xmpp");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Dialog openSettings(MainActivity main) {
        main.findViewById(R.id.setup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static MainActivity saveSettings(String... values) {
        MainActivity main = launch();
        Dialog dialog = openSettings(main);
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) dialog.findViewById(FIELDS[i])).setText(values[i]);
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        return main;
    }

    @Test
    public void launcherShowsSetupScreenAndMenu() {
        MainActivity main = launch();
        assertNotNull(main.findViewById(R.id.sendTestMsg));
        Menu menu = new PopupMenu(main, main.findViewById(R.id.setup)).getMenu();
        assertTrue(main.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.menu_settings));
    }

    @Test
    public void settingsAreSavedUnderTheKeysReadAndShownAgain() {
        String[] keys = {"host", "port", "loginname", "password", "test"}, values = {"h", "1", "u", "p", "t@h"};
        saveSettings(values);
        Dialog reopened = openSettings(launch());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(values[i], reopened.getContext().getSharedPreferences(MainActivity.PREFS_NAME, 0).getString(keys[i], null));
            assertEquals(values[i], ((EditText) reopened.findViewById(FIELDS[i])).getText().toString());
        }
    }
}
