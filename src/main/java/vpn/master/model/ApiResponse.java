package vpn.master.model;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

public class ApiResponse {
    @a_2
    @c_2(a = "Data")
    private ServerListResponse data;
    @a_2
    @c_2(a = "Status")
    private boolean status=false;

    public boolean getStatus() {
        return status;
    }

    public ServerListResponse getData() {
        return data;
    }
}
