package base;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mobsandgeeks.saripaar.ValidationError;

import java.util.List;

import net.dradalix.isc.sotp.manager.LocaleHelper;

/**
 * Base of the screens used before a session: applies the app locale and shows Saripaar's
 * validation messages.
 */
public abstract class SecureActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context has to be in place before onCreate inflates views, so they pick up
        // the app locale's strings and layout direction.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    /**
     * Sets each failed EditText's error to its rules' message; a failure on another view is
     * shown as a toast.
     */
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            // One message for all the rules that failed on this view.
            String message = error.getCollatedErrorMessage(this);
            // setError shows the message next to the field itself; other views have no error
            // display, hence the toast.
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
