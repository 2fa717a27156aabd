/*
 * Sends one XMPP message whose recipient and text come from the launching URI, using the login
 * name, password, host and port stored in the "xmppsender" preferences. onCreate first posts a
 * notification showing the recipient and text, then hands all values to sendMsg, which connects,
 * logs in, opens a chat and sends on a new thread. The activity sets no layout and is finished
 * from that thread, either after a failed connect or login or after the send attempt. The chat
 * listener echoes any incoming message body back into the same chat.
 */
package eu.sytavik.android.xmpp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class SendXMPP extends Activity {
	public static final String PREFS_NAME = "xmppsender";
	private NotificationManager mNotificationManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
        final String  username = settings.getString("loginname", "");
        final String password = settings.getString("password", "");
        	
        final String port  = settings.getString("port", "");
        final String host  = settings.getString("host", "");

		Uri data = getIntent().getData();
		List<String> params = data.getPathSegments();
		// Needs a URI with at least three path segments; with fewer, get throws
		// IndexOutOfBoundsException, and a launch intent without data fails earlier at
		// getPathSegments.
		final String Empfänger = params.get(1);
		final String Nachricht = params.get(2);
		
		
	    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notifyDetails = new Notification(R.drawable.ic_launcher, "Benachrichtigung gesendet", System.currentTimeMillis());
        
        Context context = getApplicationContext();
        CharSequence contentTitle = "Nachricht an: " + Empfänger;
        CharSequence contentText = Nachricht ;
        Intent notifyIntent = new Intent(Intent.ACTION_VIEW);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
        
        // Rebuilds the notification through a builder so it gets the title, text and the pending
        // intent, which opens an ACTION_VIEW in a new task when tapped.
        notifyDetails = Notification.Builder.recoverBuilder(context, notifyDetails).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(intent).build();
        // The fixed id 1 makes each new send replace the previous notification instead of adding
        // another.
        mNotificationManager.notify(1, notifyDetails);

		sendMsg(Empfänger, Nachricht, username,password, host, port, this);
	}

	private void sendMsg(final String Empfänger, final String Nachricht, final String username, final String password, final String host, final String port, final SendXMPP sendXMPP) {
		new Thread(new Runnable(){
            public void run() {
                // The port string must be a decimal number: parseInt throws NumberFormatException
                // for the empty default, and the catch below handles only XMPPException.
                XMPPConnection xmpp = new XMPPConnection(new ConnectionConfiguration(host, Integer.parseInt(port)));
                try {
					xmpp.connect();
	                xmpp.login(username, password);

				} catch (XMPPException e) {
					// A failed connect or login sends nothing: the connection is dropped and the
					// activity ends here.
					Log.v("xmpp","Failed to connect to "+ xmpp.getHost());
					e.printStackTrace();
					xmpp.disconnect();
					sendXMPP.finish();
					return;
				}

                ChatManager chatmanager = xmpp.getChatManager();

                // Every message the recipient sends back during this chat is logged and sent back
                // unchanged; a failed reply is only logged.
                Chat newChat = chatmanager.createChat(Empfänger, new MessageListener() {
                        public void processMessage(Chat chat, Message message) {
                                 try {
                        			Log.v("xmpp","Got:"+message.getBody());
        							chat.sendMessage(message.getBody());
        						} catch (XMPPException e) {
        							Log.v("xmpp","Couldn't respond:"+e);
        						}
                        			Log.v("xmpp",message.toString());
				

                        }
                });
        		try {
					newChat.sendMessage(Nachricht);
				    
				} catch (XMPPException e) {
					// A failed send is only logged, and the activity still finishes below.
					Log.v("xmpp","couldn't send:"+e.toString());
				} 

                // Called from the worker thread once the send attempt has returned, whether or not
                // it succeeded.
                sendXMPP.finish();
            }
			}).start();
            
	}

}
