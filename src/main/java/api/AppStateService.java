package api;

import net.dradalix.isc.sotp.services.vo.AppStateResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Updates the device's mobile number, proven by the date encrypted with the server key.
 */
public interface AppStateService {
    /**
     * Path is relative, so it resolves against the base URL's path.
     */
    @POST("appState")
    Call<AppStateResponse> postAppState(@Body String body);
}
