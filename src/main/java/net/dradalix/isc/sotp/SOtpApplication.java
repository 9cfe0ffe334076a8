package net.dradalix.isc.sotp;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.dradalix.isc.sotp.activities.MainActivity;
import net.dradalix.isc.sotp.manager.LocaleHelper;
import net.dradalix.isc.sotp.manager.SessionManager;

public class SOtpApplication extends Application implements DefaultLifecycleObserver {

    private static SOtpApplication instance;
    Timer lockTimer;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set the default locale to Persian
        LocaleHelper.setLocale(new Locale("fa"));

        // Initialised before the observer is registered, because onStart reads
        // SessionManager.getInstance().
        SessionManager.init(this);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    public SOtpApplication() {
        instance = this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // Returning to the foreground before the timer fires cancels the pending clearSession.
        if (lockTimer != null) {
            lockTimer.cancel();
        }

        // Only a return from the background (onStop set lockTimer) opens MainActivity: on a cold
        // start the launcher has opened it already.
        if (lockTimer != null && !SessionManager.getInstance().isSessionActive()) {
            Intent lockIntent = new Intent(this, MainActivity.class);
            // Required because the activity is started from the Application context rather than
            // from an Activity.
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(lockIntent);
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        // Runs when the whole process goes to the background. After 2 * 60 * 1000 = 120000 ms,
        // clearSession runs on the Timer's own thread, which then ends.
        lockTimer = new Timer();
        lockTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                SessionManager.getInstance().clearSession();
                // The task runs once, so its thread is ended with it.
                lockTimer.cancel();
            }
        }, 2 * 60 * 1000);
    }

}
