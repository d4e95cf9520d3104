/*
 * Gson model of one server entry from the API, with read-only getters; implementing Serializable
 * lets it be written with Java object serialization.
 */
package vpn.master.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Server implements Serializable {
    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("country")
    private String country;

    /**
     * A boxed Integer, so it stays null when the key is missing, unlike the int fields, which
     * default to 0.
     */
    @Expose
    @SerializedName("clients")
    private Integer clients;

    @Expose
    @SerializedName("config")
    private String config;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("torrent")
    private int torrent;

    @Expose
    @SerializedName("ip")
    private String ip;

    private float ping;


    /**
     * Kept as a string although ServerAdapter parses it with Integer.parseInt. The "0" default
     * survives a missing key because Gson runs the no-arg constructor, and it counts as low
     * latency there.
     */
    @Expose
    @SerializedName("latency")
    private String latency = "0";

    @Expose
    @SerializedName("capacity")
    private int capacity = 0;

    @Expose
    @SerializedName("distance")
    private float distance = 0;

    @Expose
    @SerializedName("app_list_mode")
    private int appListMode;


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

    public int getAppListMode() {
        return appListMode;
    }
}
