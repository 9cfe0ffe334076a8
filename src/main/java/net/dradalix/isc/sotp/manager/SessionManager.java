package net.dradalix.isc.sotp.manager;

import android.content.Context;
import android.content.Intent;

import token.SeedToken;

import net.dradalix.isc.sotp.activities.security.LoginActivity;

/**
 * helps for handling session states and session data
 */
public class SessionManager {

    private static SessionManager instance;
    private static final Class<?> loginActivityClass = LoginActivity.class;
    private SeedToken session;
    private boolean sessionActive = false;

    private Context appContext;
    /**
     * Keeps the given context, so passing an application context avoids holding an activity.
     */
    private SessionManager(Context context) {
        this.appContext = context;
    }
    /**
     * it gets the singleton instance of SessionManager
     *
     * @return singleton instance of SessionManager
     */
    public synchronized static SessionManager getInstance() {
        // Returns null until init has been called.
        return instance;
    }

    /**
     * if there is no instance of sessionManger then it creates a new one
     * with given context and and keep it as a singleton
     *
     * @param context :
     */
    public synchronized static void init(Context context) {
        if (instance == null)
            instance = new SessionManager(context);
    }

    /**
     * if there is no user session (by var sessionActive)  it will redirect
     * the user to Login Activity
     *
     * @param sourceActivity :
     */
    public void redirectToLogin(Context sourceActivity) {
        if (!isSessionActive()) {
            Intent intent = new Intent(sourceActivity, loginActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK lets a non-activity context start it, and CLEAR_TASK empties the back
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            sourceActivity.startActivity(intent);
        }
    }

    /**
     * when the user log in to the application and it will be set as active the session
     * and assign the session object
     *
     * @param session : session object
     */
    public void setSession(SeedToken session) {
        // Any call marks the session as active, even with null.
        this.sessionActive = true;
        this.session = session;
    }

    /**
     * it gets the session object
     *
     * @return session object
     */
    public SeedToken getSession() {
        return this.session;
    }

    /**
     * it checks if there is an active user session
     *
     * @return user session state
     */
    public boolean isSessionActive() {
        return this.sessionActive;
    }

    /**
     * clears session object and session state
     */
    public void clearSession() {
        this.session = null;
        this.sessionActive = false;
    }


}
