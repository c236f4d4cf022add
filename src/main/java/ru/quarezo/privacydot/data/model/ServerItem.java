/*
 * Describes one server entry: its name, location, addresses, API URL, supported protocol labels,
 * last ping time and a reachability flag. New items start with only the auto label in their
 * protocol list.
 */
package ru.quarezo.privacydot.data.model;

import java.util.ArrayList;

import ru.quarezo.privacydot.data.Protocol;

public class ServerItem {
    public String name;

    public ArrayList<String> protocols;
    public String location;
    public String connection_address;

    public String ssh_connection_address;
    public String api_url;
    public long timeofping = 0;
    private boolean isReachable;

    /**
     * Seeds the list with the label of Protocol.AUTO, so an item never given a list through
     * setProtocols still offers auto.
     */
    public ServerItem(){
        protocols = new ArrayList<>();
        protocols.add(Protocol.AUTO.label);
    }

    public String getName() {
        return name;
    }

    public String getConnection_address() {
        return connection_address;
    }

    public void setSsh_connection_address(String ssh_connection_address) {
        this.ssh_connection_address = ssh_connection_address;
    }

    public String getSsh_connection_address() {
        return ssh_connection_address;
    }

    public String getApi_url() {
        return api_url;
    }

    public void setReachable(boolean reachable) {
        isReachable = reachable;
    }

    public boolean isReachable() {
        return isReachable;
    }

    /**
     * Replaces the list outright and drops the seeded auto label unless the new list contains it;
     * the caller's list object is stored, so the caller's later changes show here.
     */
    public void setProtocols(ArrayList<String> newProtocols) {
        protocols = newProtocols;
    }

    public ArrayList<String> getProtocols(){
        return protocols;
    }

}
