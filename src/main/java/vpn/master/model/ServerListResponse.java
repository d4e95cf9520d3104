/*
 * Gson model of the "Data" payload: a server list, an upload string and a single server. Any key a
 * reply omits leaves its field null.
 */
package vpn.master.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerListResponse {
    @Expose
    @SerializedName("servers")
    private List<Server> servers;
    @Expose
    @SerializedName("upload")
    private String upload;
    @Expose
    @SerializedName("server")
    private Server server;

    public List<Server> getServers() {
        return servers;
    }

    public String getUpload() {
        return upload;
    }

    public Server getServer() {
        return server;
    }
}
