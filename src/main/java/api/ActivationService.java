package api;

import net.dradalix.isc.sotp.services.vo.ActivateResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Sends the activation code with the device data; the reply carries the server key.
 */
public interface ActivationService {
    /**
     * Path is relative, so it resolves against the base URL's path.
     */
    @POST("activation")
    Call<ActivateResponse> postActivation(@Body String body);
}
