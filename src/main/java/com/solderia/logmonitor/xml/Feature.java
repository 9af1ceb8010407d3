/*
 * A JAXB bean for one FEATURE element of the status XML. Name, vendor, total, in-use count, expiry
 * date and licence type are written as attributes, and each user is written as a nested USER
 * element. The mapping works through the annotated getters, with a plain setter beside each one,
 * so the same class serves both writing and reading back. Marshalling uses the underscore
 * attribute names given in the annotations, such as in_use, not the Java property names.
 */
package com.solderia.logmonitor.xml;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents SoldeRia Feature object: a licensed feature with its users.
 */
@XmlRootElement(name = "FEATURE")
public class Feature implements Serializable {

    private static final long serialVersionUID = 5187365220948177203L;
    String name;
    String vendor;
    int total;
    int inUse;
    String expDateUtc;
    String licenseType;
    /**
     * Each entry becomes one USER child. The tests read back a feature that has no users and get
     * null here, not an empty list.
     */
    List<User> users;

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @XmlAttribute
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @XmlAttribute(name = "in_use")
    public int getInUse() {
        return inUse;
    }

    public void setInUse(int inUse) {
        this.inUse = inUse;
    }

    @XmlAttribute(name = "exp_date_utc")
    public String getExpDateUtc() {
        return expDateUtc;
    }

    public void setExpDateUtc(String expDateUtc) {
        this.expDateUtc = expDateUtc;
    }

    @XmlAttribute(name = "license_type")
    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    @XmlElement(name = "USER")
    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
