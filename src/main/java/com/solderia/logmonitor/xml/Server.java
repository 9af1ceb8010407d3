/*
 * JAXB-mapped snapshot of a license server and its features. toLmStat builds it from a usage pool
 * (feature, then workstation, then user) and configured totals per feature. printXml and toXML
 * write it as XML, and load reads it back. All three share one JAXBContext that is created when
 * the class loads.
 */
package com.solderia.logmonitor.xml;

import com.solderia.logmonitor.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SERVER")
public class Server implements Serializable {

    private static final long serialVersionUID = 1012367608135635194L;
    private static final JAXBContext context;

    /**
     * Loads and caches Jaxb context on the first server usage
     */
    static {
        try {
            context = JAXBContext.newInstance(Server.class);
        } catch (JAXBException e) {
            Main.log.log(Level.SEVERE, e.getMessage(), e);
            // Turns a setup failure into a class initialization error, so the class stays unusable
            // for the rest of the run.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Package-private fields; JAXB maps the annotated getters. features remains null until set.
     */
    String name;
    int port;
    long requestTimeUtc;
    String status;
    List<Feature> features;

    public Server() {
    }

    public Server(String name, int port, long requestTimeUtc, String status) {
        this.name = name;
        this.port = port;
        this.requestTimeUtc = requestTimeUtc;
        this.status = status;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * toLmStat fills this from System.currentTimeMillis, so it is milliseconds since the epoch.
     */
    @XmlAttribute(name = "request_time_utc")
    public long getRequestTimeUtc() {
        return requestTimeUtc;
    }

    public void setRequestTimeUtc(long requestTimeUtc) {
        this.requestTimeUtc = requestTimeUtc;
    }

    @XmlAttribute(name = "server_status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Each list entry becomes a FEATURE child directly under SERVER, with no wrapper element.
     */
    @XmlElement(name = "FEATURE")
    public List<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features;
    }

    public void printXml(OutputStream out) throws JAXBException {
        // The JAXBContext is thread-safe, but marshallers are not, so each call creates its own.
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.marshal(this, out);
    }

    public static Server load(InputStream in) throws JAXBException {
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // A document whose root is not SERVER makes unmarshal throw a JAXBException.
        return (Server) unmarshaller.unmarshal(in);
    }

    /**
     * <p>
     * Builds lmstat xml command result for SoldeRia Server analysis
     * </p>
     *
     * @param usagePool       usage tracking pool representing features, users and workstations
     * @param featureTotals   configured totals per feature
     * @param serverHostname  server hostname
     * @param port            port on which server listens for connections
     * @param vendor          vendor name
     * @param currentLmStatus server status
     * @return XML server status object in a form that SoldeRia recognizes
     */
    public static Server toLmStat(Map<String, Map<Workstation, User>> usagePool,
            Map<String, Integer> featureTotals,
            String serverHostname,
            int port,
            String vendor,
            final String currentLmStatus) {
        // Shallow copy, so adding entries here leaves the caller's map unchanged. The inner maps
        // and User objects are still shared. Example: pool {A:{w1:u1}} with totals {A:2, B:3}
        // gives {A:{w1:u1}, B:{}}.
        final Map<String, Map<Workstation, User>> allFeatures = new HashMap<String, Map<Workstation, User>>(usagePool);
        for (String feature : featureTotals.keySet()) {
            if (!allFeatures.containsKey(feature)) {
                allFeatures.put(feature, Collections.emptyMap());
            }
        }

        final Server server = new Server();
        server.setName(serverHostname);
        server.setPort(port);
        server.setStatus(currentLmStatus);
        server.setRequestTimeUtc(System.currentTimeMillis());

        final ArrayList<Feature> features = new ArrayList<Feature>();
        server.setFeatures(features);

        // HashMap iteration gives no fixed order for the FEATURE elements.
        for (Map.Entry<String, Map<Workstation, User>> featureEntry : allFeatures.entrySet()) {
            final String featureName = featureEntry.getKey();
            final Map<Workstation, User> workstations = featureEntry.getValue();
            final Feature feature = new Feature();
            feature.setName(featureName);
            feature.setVendor(vendor);
            feature.setExpDateUtc("permanent");

            final Integer total = featureTotals.get(featureName);
            if (total == null) {
                Main.log.severe("No totals configured for " + featureName);
                // A feature that is in use but has no configured total is logged and left out
                // entirely, together with its users.
                continue;
            }
            feature.setTotal(total);
            // Counts one license per workstation key. In the example above, A reports 1 in use of
            // 2, and B reports 0 of 3.
            feature.setInUse(workstations.size());


            // When there are more workstations than the total, the feature is still reported, with
            // inUse above total. The expiry of each borrowed user is printed to standard output.
            if (workstations.size() > total) {
                Main.log.severe("Overusage");

                for (Map.Entry<Workstation, User> entry : workstations.entrySet()) {
                    final User user = entry.getValue();
                    final Workstation workstation = entry.getKey();
                    if (user.isBorrowed()) {
                        // lingerTime is taken as seconds and startTimeUtc as milliseconds.
                        // Example: start 1,000,000 with linger 60 expires at 1,060,000. The 1000L
                        // keeps the product in long arithmetic.
                        final long expiration = user.startTimeUtc + user.lingerTime * 1000L;
                        final String exp = SimpleDateFormat.getDateTimeInstance().format(new Date(expiration));
                        System.out.println(workstation + " expire " + exp);
                    }
                }
                Main.log.severe("Overusage");
            }


            feature.setLicenseType("Floating");

            features.add(feature);
            // An idle feature gets no user list.
            if (workstations.size() > 0) {
                final ArrayList<User> users = new ArrayList<User>();
                feature.setUsers(users);
                for (User user : workstations.values()) {
                    // Changes the shared User objects in place, so the caller's usage pool sees
                    // numberOfLics set to 1.
                    user.setNumberOfLics(1);
                    users.add(user);
                }
            }
        }

        return server;
    }

    @Override
    public String toString() {
        return "Server{" +
                "name='" + name + '\'' +
                ", port=" + port +
                ", requestTimeUtc=" + requestTimeUtc +
                ", server_status='" + status + '\'' +
                ", features=" + features +
                '}';
    }

    public String toXML() throws JAXBException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        printXml(out);
        // Decodes the marshalled bytes with the platform default charset.
        return new String(out.toByteArray());
    }
}
