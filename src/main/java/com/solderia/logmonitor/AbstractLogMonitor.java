package com.solderia.logmonitor;

import com.solderia.logmonitor.xml.Server;
import com.solderia.logmonitor.xml.User;
import com.solderia.logmonitor.xml.Workstation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

/**
 * Base of the licence manager log monitors: keeps the usage pool that the monitored log fills
 * and publishes it as the unified XML and through the web service.
 */
public abstract class AbstractLogMonitor implements Runnable {

    protected final Properties conf;
    protected File monitoredLog;
    /**
     * Replaced as a whole map, never changed in place; empty until a subclass sets it.
     */
    protected volatile Map<String, Integer> featureTotals = Collections.emptyMap();
    /**
     * feature -> workstation -> user; written by the scheduler, read by the web service
     */
    protected final Map<String, Map<Workstation, User>> usagePool = new ConcurrentHashMap<>();
    protected volatile String serverStatus = "ok";
    protected final LogService logService;
    private final File xmlOutput;
    private Main main;

    protected AbstractLogMonitor(Properties conf) {
        this.conf = conf;
        monitoredLog = new File(Main.resolveFile(required("monitored.log")));
        xmlOutput = new File(Main.resolveFile(required("xml.output")));
        logService = new LogService(new File(Main.resolveFile(required("denial.log"))), required("vendor"));
    }

    /**
     * Creates the OpenText log monitor, the only one there is.
     */
    public static AbstractLogMonitor create(Properties conf, Main main) throws IOException {
        final AbstractLogMonitor monitor = new OpenText(conf);
        // main is set only here, so shutdown needs a monitor made by create.
        monitor.main = main;
        return monitor;
    }

    @Override
    public void run() {
        runProcessing();
    }

    /**
     * Processes what the monitored log got since the last run.
     *
     * @return the newest log file of the monitored log's name pattern
     */
    public abstract File runProcessing();

    protected abstract String getServerStatus();

    protected String required(String key) {
        final String value = conf.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing configuration: " + key);
        }
        return value;
    }

    protected String optional(String key) {
        return conf.getProperty(key);
    }

    /**
     * @return the most recently modified file in the log's folder whose name is the log's name with
     * other digits (ImgLM_26_12_11.txt), or the log itself when no such file is newer
     */
    protected File findNewestFile(File log) {
        // Quotes the name, then turns each digit into a one-digit wildcard, so
        // "ImgLM_26_12_11.txt" matches "ImgLM_26_12_12.txt" but not a name with more or fewer
        // digits.
        final Pattern namePattern = Pattern.compile(Pattern.quote(log.getName()).replaceAll("\\d", "\\\\E\\\\d\\\\Q"));
        // A candidate must be strictly newer, so on equal modification times the log itself is
        // kept.
        File newest = log;
        for (File file : log.getAbsoluteFile().getParentFile().listFiles()) {
            if (namePattern.matcher(file.getName()).matches() && file.lastModified() > newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }

    protected void addUsage(Date date, Workstation workstation, String feature) {
        final User user = new User(workstation);
        user.setStartTimeUtc(date.getTime());
        // The key is user and workstation, so a second checkout by the same client replaces its
        // entry and its start time.
        usagePool.computeIfAbsent(feature, f -> new ConcurrentHashMap<>()).put(workstation, user);
    }

    protected void removeUsage(Date date, Workstation workstation, String feature) {
        // Removing a client or feature that was never added leaves the pool unchanged.
        final Map<Workstation, User> sessions = usagePool.get(feature);
        if (sessions != null) {
            sessions.remove(workstation);
        }
    }

    protected void timestamp(Date date) {
        logService.timestamp(date);
    }

    public Server status() {
        // Read on every call; a non-numeric port throws NumberFormatException here.
        final int port = Integer.parseInt(required("port"));
        return Server.toLmStat(usagePool, featureTotals, required("server"), port, required("vendor"), getServerStatus());
    }

    /**
     * Writes the current status to the unified XML file in place of what it held.
     */
    protected void emitUnifiedXml() throws IOException, JAXBException {
        // Opening the stream truncates the previous content before the new status is written.
        try (OutputStream out = new FileOutputStream(xmlOutput)) {
            status().printXml(out);
        }
    }

    public void shutdown() {
        try {
            main.close();
        } catch (IOException e) {
            Main.log.log(Level.SEVERE, e.getMessage(), e);
        }
    }
}
