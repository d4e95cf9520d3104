package vpn.master.model;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

import java.io.Serializable;

public class Server implements Serializable {
    @a_2
    @c_2(a = "id")
    private int serverId;

    @a_2
    @c_2(a = "name")
    private String name;

    @a_2
    @c_2(a = "country")
    private String country;

    @a_2
    @c_2(a = "clients")
    private Integer clients;

    @a_2
    @c_2(a = "config")
    private String config;

    @a_2
    @c_2(a = "username")
    private String username;

    @a_2
    @c_2(a = "password")
    private String password;

    @a_2
    @c_2(a = "torrent")
    private int torrent;

    @a_2
    @c_2(a = "ip")
    private String ip;

    private float ping;


    @a_2
    @c_2(a = "latency")
    private String latency = "0";

    @a_2
    @c_2(a = "capacity")
    private int capacity = 0;

    @a_2
    @c_2(a = "distance")
    private float distance = 0;


    public String getName() {
        return name;
    }

    public void setPing(float ping) {
        this.ping = ping;
    }

    public String getCountry() {
        return country;
    }

    public Integer getClients() {
        return clients;
    }

    public String getConfig() {
        return config;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getLatency() {
        return latency;
    }

    public int getServerId() {
        return serverId;
    }

    public String getIp() {
        return ip;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getTorrent() {
        return torrent;
    }

    public float getDistance() {
        return distance;
    }

    public float getPing() {
        return ping;
    }
}
