/*
 * Gson envelope read from each API reply: "Status" maps to status, which stays false unless the
 * JSON sets it, and "Data" holds the server payload.
 */
package vpn.master.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    @Expose
    @SerializedName("Data")
    private ServerListResponse data;
    @Expose
    @SerializedName("Status")
    private boolean status=false;

    public boolean getStatus() {
        return status;
    }

    public ServerListResponse getData() {
        return data;
    }
}
