package api;

import net.dradalix.isc.sotp.services.vo.SmsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Asks the server to send the activation SMS to a mobile number.
 */
public interface SmsService {
    /**
     * Path is relative, so it resolves against the base URL's path.
     */
    @POST("sms")
    Call<SmsResponse> requestSms(@Body String body);
}
