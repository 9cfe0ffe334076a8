package base;

import net.dradalix.isc.sotp.manager.SessionManager;

/**
 * Base of the screens used after login: a screen shown without an active session sends the user
 * to LoginActivity.
 */
public abstract class BaseActivity extends SecureActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the user returns to the screen, so the session is checked again
        // after the app was in the background.
        SessionManager.getInstance().redirectToLogin(this);
    }
}
