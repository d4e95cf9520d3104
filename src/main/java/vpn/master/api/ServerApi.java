package vpn.master.api;

import e.b.f;
import e.b.s;
import e.b_2;

import vpn.master.model.ApiResponse;

public interface ServerApi {
    @f(a = "v2/servers")
    b_2<ApiResponse> getServers();

    @f(a = "v2/server/{id}")
    b_2<ApiResponse> getServer(@s(a = "id") String id);

    @f(a = "speedtest")
    b_2<ApiResponse> getSpeedtest();


}
