package vpn.master.model;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

import java.util.List;

public class ServerListResponse {
    @a_2
    @c_2(a = "servers")
    private List<Server> servers;
    @a_2
    @c_2(a = "upload")
    private String upload;
    @a_2
    @c_2(a = "server")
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
