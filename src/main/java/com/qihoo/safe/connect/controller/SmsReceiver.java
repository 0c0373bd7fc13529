/*
 * Listens for incoming SMS broadcasts and joins the message segments into one body. When the body
 * contains the app's verification-code prefix, it strips that prefix and sends the remaining text
 * to the handler given at construction. Without a handler nothing is delivered.
 */
package com.qihoo.safe.connect.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.qihoo.safe.connect.R;

public class SmsReceiver extends BroadcastReceiver {
    private Context context;
    private final String tag = "Connect.SmsReceiver";
    private Intent intent;
    private Handler handler = null;

    public SmsReceiver() {

    }

    /**
     * The handler receives the extracted text; the no-argument constructor leaves it null.
     */
    public SmsReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        String action = intent.getAction();

        if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            String message = "";
            // The prefix is the string resource followed by a space, so text placed right after
            // the resource with no space does not match.
            String code=context.getString(R.string.sms_verification_code_content)+" ";
            SmsMessage msg[] = getMessagesFromIntent(this.intent);
            if (msg != null) {
                for (int i = 0; i < msg.length; i++) {
                    // Segments are appended in the order of the pdus array, so a code split across
                    // parts is rebuilt.
                    message = message + msg[i].getMessageBody().toString();
                }
                if (message.contains(code)) {
                    // replace removes every occurrence of the prefix, and trim then drops the
                    // surrounding whitespace.
                    message = message.replace(code,"");
                    // 4097: the code for the confirmation code screen (PasswordActivity).
                    if (handler != null) {
                        handler.obtainMessage(4097, message.trim()).sendToTarget();
                    }
                }
            }
        }

    }

    /**
     * Returns an array of SmsMessages for all message segments that are part of a message
     * bearing the given intent.
     */
    public static SmsMessage[] getMessagesFromIntent(Intent intent) {
        // Each entry of the pdus extra is the byte array of one segment; the loop copies them into
        // a typed array before decoding.
        Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
        byte[][] pduObjs = new byte[messages.length][];
        int i = 0;
        for (Object message : messages) {
            pduObjs[i] = (byte[]) message;
            i++;
        }
        byte[][] pdus = new byte[pduObjs.length][];
        int pduCount = pdus.length;
        SmsMessage[] msgs = new SmsMessage[pduCount];
        for (int j = 0; j < pduCount; j++) {
            pdus[j] = pduObjs[j];
            msgs[j] = SmsMessage.createFromPdu(pdus[j]);
        }
        return msgs;
    }
}
