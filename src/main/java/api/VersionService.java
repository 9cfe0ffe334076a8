package api;

import net.dradalix.isc.sotp.services.vo.VersionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Fetches the app versions the server knows, each SUPPORTED or DEPRECATED.
 */
public interface VersionService {
    /**
     * Path is relative, so it resolves against the base URL's path.
     */
    @POST("versions")
    Call<VersionResponse> fetchVersions(@Body String body);
}
