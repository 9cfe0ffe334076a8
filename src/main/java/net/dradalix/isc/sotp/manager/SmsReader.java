/*
 * Joins the bodies of all parts in one SMS_RECEIVED broadcast and passes the first standalone
 * six-digit run to the static callback that setListener stores.
 */
package net.dradalix.isc.sotp.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives incoming SMS (android.provider.Telephony.SMS_RECEIVED) and hands the 6-digit activation
 * code found in them to the listener the key exchange screen set.
 */
public class SmsReader extends BroadcastReceiver {

    /**
     * The lookarounds reject digits on either side, so "code 1234567" matches nothing while "code
     * 123456." yields 123456.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");
    /**
     * Static and shared; with no listener set, a found code is dropped.
     */
    private static StringCallback listener;

    public static void setListener(StringCallback callback) {
        listener = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        // Parts are appended before matching, so a code split across a multi-part message is still
        // found.
        StringBuilder text = new StringBuilder();
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages != null) {
            for (SmsMessage message : messages) {
                if (message != null) {
                    text.append(message.getMessageBody());
                }
            }
        }
        Matcher matcher = CODE.matcher(text);
        if (listener != null && matcher.find()) {
            listener.onResult(matcher.group());
        }
    }
}
