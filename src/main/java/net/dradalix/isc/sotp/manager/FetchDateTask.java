/*
 * AsyncTask that returns the device's current Date from its background step; the Context passed in
 * is held only through a WeakReference.
 */
package net.dradalix.isc.sotp.manager;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.Date;

public class FetchDateTask extends AsyncTask {
    private final WeakReference contextRef;

    public FetchDateTask(Context context) {
        contextRef = new WeakReference(context);
    }

    @Override
    protected Object doInBackground(Object[] contexts) {

        return getCurrentDate();
    }

    protected Date getCurrentDate(Context... contexts) {
        return new Date();
    }
}
