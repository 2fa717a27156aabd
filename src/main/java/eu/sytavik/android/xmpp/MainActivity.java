/*
 * Shows a setup screen whose first button opens the settings dialog and whose second sends a fixed
 * test message to the contact stored under "test" in the "xmppsender" preferences. Sending is
 * handed to the SendXMPP activity, which reads the recipient and message back out of the launch
 * URI's path, so the path layout built in sendMsg must match what SendXMPP expects. When started
 * by an NFC NDEF-discovered intent, the activity finishes at once without showing any UI.
 */
package eu.sytavik.android.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.util.ArrayList;

public class MainActivity extends Activity {
    public static final String PREFS_NAME = "xmppsender";
    private SettingsDialog		mDialog;
    private ArrayList<String> messages = new ArrayList<String>();
    private Handler mHandler = new Handler();
    private String empfänger = "";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();
        String action =launchIntent.getAction();
        Log.v("sender",action);
         if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
        	 finish();
        } else {
        setContentView(R.layout.activity_setup);
        mDialog = new SettingsDialog(this);
        Button settings = (Button) findViewById(R.id.setup);
        settings.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
        		mHandler.post(new Runnable () {
        			public void run() {
                		mDialog.show();
        			}
        		});
      		}
    		});
        
    	Button testMsg = (Button) findViewById(R.id.sendTestMsg);
    	testMsg.setOnClickListener(new OnClickListener() {
    		// Reads the contact on every click, so a value just saved in the settings dialog is
    		// used without restarting; an empty contact sends nothing.
    		public void onClick(View v) {
    			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                  String contact = settings.getString("test", "");
                  String testMsg = "xmpp test msg";
                  if (!contact.isEmpty())
        		sendMsg(contact, testMsg);
      		}
    		});
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_setup, menu);
		return true;
	}
	
    private void sendMsg(String Empfänger, String Nachricht) {
    	Intent intent = new Intent(this,SendXMPP.class);
        // The path is send, then recipient, then message, so SendXMPP's segments 1 and 2 are the
        // recipient and message. Uri.encode keeps a "/" inside either value from adding segments;
        // for example "a@b" and "xmpp test msg" become "/send/a%40b/xmpp%20test%20msg", which
        // getPathSegments decodes back.
        intent.setData(Uri.parse("http://xmpp.sender.example/send/" + Uri.encode(Empfänger) + "/" + Uri.encode(Nachricht)));
        startActivity(intent);
    }

}
