/*
 * Retrofit declarations of three GET endpoints, resolved against the base URL set in ApiClient,
 * each returning the ApiResponse envelope.
 */
package vpn.master.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import vpn.master.model.ApiResponse;

public interface ServerApi {
    @GET("v2/servers")
    Call<ApiResponse> getServers();

    @GET("v2/server/{id}")
    Call<ApiResponse> getServer(@Path("id") String id);

    @GET("speedtest")
    Call<ApiResponse> getSpeedtest();


}
