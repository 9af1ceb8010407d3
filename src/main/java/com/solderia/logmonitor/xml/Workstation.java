/*
 * Parses the user@workstation client string from licence manager events into its two parts.
 * Equality and hash cover both parts, so the same client always maps to one key in the usage pool.
 * toString rebuilds the original form for the denial log.
 */
package com.solderia.logmonitor.xml;

import java.util.Objects;

/**
 * A licence client as the licence manager names it: <i>user@workstation</i>.
 */
public class Workstation {

    private final String user;
    private final String workstation;

    public Workstation(String client) {
        // The split is at the last '@', so "a@b@WS01" gives user "a@b" and workstation "WS01". A
        // client with no '@' makes substring(0, -1) throw StringIndexOutOfBoundsException.
        final int at = client.lastIndexOf('@');
        this.user = client.substring(0, at);
        this.workstation = client.substring(at + 1);
    }

    public String getUser() {
        return user;
    }

    public String getWorkstation() {
        return workstation;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Workstation)) {
            return false;
        }
        final Workstation other = (Workstation) o;
        return user.equals(other.user) && workstation.equals(other.workstation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, workstation);
    }

    @Override
    public String toString() {
        return user + "@" + workstation;
    }
}
