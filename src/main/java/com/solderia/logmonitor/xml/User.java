/*
 * JAXB-mapped USER element in which every property is an XML attribute. The Workstation
 * constructor copies the user and workstation names, and the remaining values are filled in
 * through setters. Server.toLmStat reads borrowed, startTimeUtc and lingerTime to report expiries
 * when a feature is over its total. It also sets numberOfLics to 1 on every user it lists.
 */
package com.solderia.logmonitor.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents SoldeRia User object.
 */
@XmlRootElement(name = "USER")
public class User implements Serializable {

    private static final long serialVersionUID = -4671236274290920031L;
    /**
     * Package-private, so Server reads startTimeUtc and lingerTime directly rather than through
     * the getters.
     */
    String name;
    String workstation;
    long startTimeUtc;
    int numberOfLics;
    int lingerTime;
    boolean borrowed;

    public User() {
    }

    /**
     * All other values stay at 0 or false until their setters are called.
     */
    public User(Workstation workstation) {
        this.name = workstation.getUser();
        this.workstation = workstation.getWorkstation();
    }


    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getWorkstation() {
        return workstation;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    /**
     * Milliseconds since the epoch, because Server adds lingerTime times 1000 to it and turns the
     * sum into a Date.
     */
    @XmlAttribute(name = "start_time_utc")
    public long getStartTimeUtc() {
        return startTimeUtc;
    }

    public void setStartTimeUtc(long startTimeUtc) {
        this.startTimeUtc = startTimeUtc;
    }

    @XmlAttribute(name = "number_of_lics")
    public int getNumberOfLics() {
        return numberOfLics;
    }

    public void setNumberOfLics(int numberOfLics) {
        this.numberOfLics = numberOfLics;
    }

    /**
     * Seconds, going by how Server converts it when computing a borrowed user's expiry.
     */
    @XmlAttribute(name = "linger_time")
    public int getLingerTime() {
        return lingerTime;
    }

    public void setLingerTime(int lingerTime) {
        this.lingerTime = lingerTime;
    }

    @XmlAttribute
    public boolean isBorrowed() {
        return borrowed;
    }

    public void setBorrowed(boolean borrowed) {
        this.borrowed = borrowed;
    }

    @Override
    public String toString() {
        return "User{" +
                "name='" + name + '\'' +
                ", workstation='" + workstation + '\'' +
                ", startTimeUtc=" + startTimeUtc +
                ", numberOfLics=" + numberOfLics +
                ", lingerTime=" + lingerTime +
                ", borrowed=" + borrowed +
                '}';
    }
}
