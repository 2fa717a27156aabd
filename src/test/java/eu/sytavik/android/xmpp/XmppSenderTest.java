/*
 * Drives MainActivity, SettingsDialog and SendXMPP under Robolectric against a live XMPP server on
 * localhost port 5222. Each scenario logs in a listening account bob and saves alice's settings
 * through the dialog. It then sends with the test button or a simulated NFC tag intent, and reads
 * what bob receives from a queue filled by the chat listener. bob disconnects after every test.
 */
package eu.sytavik.android.xmpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.util.concurrent.*;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotification;

/** Needs prosody/start.sh. */
@RunWith(RobolectricTestRunner.class)
public class XmppSenderTest {
    /**
     * Same order as SettingsDialog, so saveSettings takes host, port, login name, password and
     * test recipient in that order.
     */
    private static final int[] FIELDS = {R.id.host, R.id.port, R.id.userid, R.id.password, R.id.test};
    /**
     * Filled on Smack's listener thread and drained by the test thread with timeouts, hence a
     * blocking queue.
     */
    private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
    /**
     * Assigned on the listener thread and read by the test thread.
     */
    private volatile Chat bobsChat;
    private XMPPConnection bob;

    private static MainActivity launch() {
        // Resolves the launcher intent from the manifest, so the assertion checks that
        // MainActivity is the launcher entry.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("eu.sytavik.android.xmpp");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Dialog openSettings(MainActivity main) {
        main.findViewById(R.id.setup).performClick();
        // Runs pending main-looper work so the dialog opened by the click exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Needs at least five values; fewer throw ArrayIndexOutOfBoundsException.
     */
    private static MainActivity saveSettings(String... values) {
        MainActivity main = launch();
        Dialog dialog = openSettings(main);
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) dialog.findViewById(FIELDS[i])).setText(values[i]);
        dialog.findViewById(R.id.ok).performClick();
        // OK dismisses only after commit, so a closed dialog means the values are stored.
        assertFalse(dialog.isShowing());
        return main;
    }

    private MainActivity bobListensAndAliceIsSaved(String password) throws XMPPException {
        bob = new XMPPConnection(new ConnectionConfiguration("localhost", 5222));
        bob.connect();
        bob.login("bob", "secret");
        // Registered before alice sends, so the chat she opens reaches bob's listener and feeds
        // inbox.
        bob.getChatManager().addChatListener((chat, createdLocally) -> {
            bobsChat = chat;
            chat.addMessageListener((sameChat, message) -> inbox.add(message));
        });
        return saveSettings("localhost", "5222", "alice", password, "bob@localhost/Smack");
    }

    @After
    public void bobLogsOut() {
        if (bob != null) bob.disconnect();
    }

    /**
     * The path after send carries recipient then text, e.g. tag("vom Tag") is received by bob as
     * "vom Tag".
     */
    private static Intent tag(String text) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("http://xmpp.sender.example/send/bob@localhost/" + text));
    }

    private static SendXMPP send(Intent intent) {
        return Robolectric.buildActivity(SendXMPP.class, intent).create().get();
    }

    private String received() throws InterruptedException {
        // A timeout yields null, and the next line then fails the test with NullPointerException.
        Message message = inbox.poll(20, TimeUnit.SECONDS);
        // Only messages sent from a session of alice are accepted.
        assertTrue(message.getFrom().startsWith("alice@localhost/"));
        return message.getBody();
    }

    private static void assertFinishes(Activity activity) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, since finishing may come after
        // create returns.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++)
            Thread.sleep(100);
        assertTrue(activity.isFinishing());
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

    @Test
    public void testButtonSendsThroughSavedServerAndNotifies() throws Exception {
        MainActivity main = bobListensAndAliceIsSaved("secret");
        main.findViewById(R.id.sendTestMsg).performClick();
        SendXMPP sender = send(shadowOf(main).getNextStartedActivity());
        assertEquals("xmpp test msg", received());
        // The test expects the sent message reported as notification id 1.
        ShadowNotification notification = shadowOf(shadowOf(sender.getSystemService(NotificationManager.class)).getNotification(1));
        assertEquals("Nachricht an: bob@localhost/Smack", notification.getContentTitle().toString());
        assertEquals("xmpp test msg", notification.getContentText().toString());
        assertFinishes(sender);
        // With all settings cleared, the test button is expected to start no activity.
        saveSettings("", "", "", "", "");
        main.findViewById(R.id.sendTestMsg).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tagOpensSendXMPPWhichSendsAndMainActivityFinishes() throws Exception {
        MainActivity main = bobListensAndAliceIsSaved("secret");
        Intent tag = tag("vom Tag");
        assertEquals(SendXMPP.class.getName(), main.getPackageManager().resolveActivity(tag, 0).activityInfo.name);
        send(tag);
        assertEquals("vom Tag", received());
        // A MainActivity created with the tag intent is expected to finish at once.
        assertTrue(Robolectric.buildActivity(MainActivity.class, tag).create().get().isFinishing());
    }

    @Test
    public void replyInTheChatComesBack() throws Exception {
        bobListensAndAliceIsSaved("secret");
        send(tag("hallo"));
        assertEquals("hallo", received());
        // received() requires this reply to come back to bob from alice's session.
        bobsChat.sendMessage("echo?");
        assertEquals("echo?", received());
    }

    @Test
    public void wrongPasswordDeliversNothingAndFinishes() throws Exception {
        bobListensAndAliceIsSaved("wrong");
        assertFinishes(send(tag("hallo")));
        // A failed login must deliver nothing within two seconds.
        assertNull(inbox.poll(2, TimeUnit.SECONDS));
        // Port 1 reaches no server, and the sender must still finish.
        saveSettings("localhost", "1", "alice", "secret", "");
        assertFinishes(send(tag("hallo")));
    }
}
