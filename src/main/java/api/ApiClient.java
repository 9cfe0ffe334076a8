package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.dradalix.isc.sotp.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit client of the OTP registration server. The screens send the JSON they built as a String
 * body (scalars converter) and get Gson-parsed replies; the base URL is the api_base_url setting.
 */
public class ApiClient {

    public static Retrofit getClient(Context context) {
        // Scalars comes before Gson so a String body is sent as the text itself, not quoted as a
        // JSON string. Retrofit rejects a base URL without a trailing '/'.
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_base_url))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks on the main thread, as the screens touch their views there.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
