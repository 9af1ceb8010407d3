/*
 * Runs in one of two modes, chosen by the first argument. With "lmstat" it asks a running monitor
 * for its status through the SOAP service and prints the result as XML. Otherwise it sets up file
 * logging, schedules the log monitor at a fixed rate and publishes a web service backed by that
 * same monitor. A single static instance owns the scheduler, the request executor, the monitor and
 * the endpoint, and stop tears them down. Settings always come from config.properties in the
 * working directory, while resolveFile anchors relative paths at basePath.
 */
package com.solderia.logmonitor;

import com.solderia.logmonitor.ws.ILogMonitorWebService;
import com.solderia.logmonitor.ws.LogMonitorService;
import com.solderia.logmonitor.ws.LogMonitorServiceClient;
import com.solderia.logmonitor.xml.Server;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.ws.Endpoint;

public class Main implements Closeable {

    /**
     * Shared by every class in the program, and initialised before basePath and instance because
     * static fields initialise in declaration order.
     */
    public static final Logger log = Logger.getLogger(Main.class.getName());
    /**
     * This is the directory holding the jar or class folder, and resolveFile depends on it for
     * every relative path.
     */
    public static final File basePath = setupBasePath();
    private static final Main instance = new Main();
    /**
     * One worker runs the monitor; with scheduleAtFixedRate a run that overruns the interval
     * delays the next one instead of overlapping it.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final ExecutorService wsExecutor = Executors.newCachedThreadPool();
    private AbstractLogMonitor logMonitor;
    private Endpoint endpoint;

    public static void main(String[] args) throws Exception {
        Properties conf = instance.loadConfiguration();
        // Status-query mode reads only config.properties and needs none of the monitor's state, so
        // logging is never initialised here.
        if (args.length > 0 && "lmstat".equals(args[0])) {
            int port = Integer.parseInt(conf.getProperty("lmstat.port"));
            String host = conf.getProperty("server");
            Server status;
            try {
                LogMonitorServiceClient service = new LogMonitorServiceClient(new URL("http", host, port, "/LogMonitorService?wsdl"));
                ILogMonitorWebService wsPort = service.getPort();
                status = wsPort.status();
            } catch (Exception e) {
                status = new Server();
                status.setName(host);
                status.setPort(port);
                status.setRequestTimeUtc(System.currentTimeMillis());
                status.setStatus(e.getMessage());
            }
            System.out.println(status.toXML());
        } else {
            initLogging(conf);
            log.info("Configurations loaded. Logging initialized. Base path: " + basePath.getAbsolutePath());
            instance.start(conf);
        }
    }

    private static File setupBasePath() {
        File jarLocation;
        try {
            // Converting through toURI and getPath decodes percent-escapes such as %20 in the
            // location.
            jarLocation = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // From a jar the location is the jar file itself, so its parent directory is taken; from a
        // class folder the location is already a directory.
        if (!jarLocation.isDirectory()) {
            jarLocation = jarLocation.getParentFile();
        }
        return jarLocation;
    }

    private void start(Properties conf) throws IOException {
        logMonitor = AbstractLogMonitor.create(conf, this);
        int syncInterval = Integer.parseInt(conf.getProperty("sync.interval"));
        log.info("Sync interval is " + syncInterval + " seconds");
        int delay = 0;
        // A delay of 0 makes the first sync run immediately, then every syncInterval seconds.
        scheduler.scheduleAtFixedRate(logMonitor, delay, syncInterval, TimeUnit.SECONDS);
        log.info("Log monitor has been scheduled");
        initWebService(logMonitor, conf);
    }

    private void initWebService(AbstractLogMonitor logMonitor, Properties conf) throws UnknownHostException, MalformedURLException {
        int port = Integer.parseInt(conf.getProperty("lmstat.port"));
        String bindingHost = conf.getProperty("lmstat.binding.host");
        String address = new URL("http", bindingHost, port, "/LogMonitorService").toExternalForm();
        endpoint = Endpoint.create(new LogMonitorService(logMonitor));
        // The cached pool serves web-service requests concurrently, separate from the single
        // scheduler thread.
        endpoint.setExecutor(wsExecutor);
        endpoint.publish(address);
    }

    private static void initLogging(Properties conf) {
        try {
            log.setLevel(Level.parse(conf.getProperty("log.level")));
            String filePattern = resolveFile(conf.getProperty("log.file"));
            int maxSize = Integer.parseInt(conf.getProperty("log.file.max.size"));
            int maxCount = Integer.parseInt(conf.getProperty("log.file.max.count"));
            // Appends to existing files and rotates across maxCount files of up to maxSize bytes
            // each.
            FileHandler fileHandler = new FileHandler(filePattern, maxSize, maxCount, true);
            fileHandler.setFormatter(new SimpleFormatter());
            log.addHandler(fileHandler);
        } catch (IllegalArgumentException e) {
            log.setLevel(Level.INFO);
            log.log(Level.WARNING, "Failed to parse log level from configuration. " + e.getMessage(), e);
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed to create log file. " + e.getMessage(), e);
        }
    }

    private Properties loadConfiguration() {
        Properties conf = null;
        // Resolved against the working directory, not basePath.
        try (BufferedInputStream is = new BufferedInputStream(new FileInputStream("config.properties"))) {
            conf = loadConfig(is);
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            // Exiting here means callers never receive a null configuration.
            System.exit(1);
        }
        return conf;
    }

    /**
     * Must only run after start has completed, since it dereferences the endpoint and monitor. The
     * scheduler stops first so no new sync begins while the service and monitor shut down.
     */
    public static void stop(String[] args) {
        log.info("Stop signal received. Shutting down scheduler");
        instance.scheduler.shutdownNow();
        log.info("Shutting down web service");
        instance.endpoint.stop();
        instance.wsExecutor.shutdown();
        log.info("Shutting down log monitor");
        instance.logMonitor.shutdown();
    }

    private static Properties loadConfig(InputStream is) throws IOException {
        Properties conf = new Properties();
        conf.load(is);
        return conf;
    }

    @Override
    public void close() throws IOException {
        log.info("Shutting down the scheduler");
        scheduler.shutdown();
    }

    /**
     * For example, "logs/app.log" with basePath /opt/lm resolves to /opt/lm/logs/app.log. The
     * parent directory is created if missing, but a failed mkdirs is not reported.
     */
    public static String resolveFile(String originalPath) {
        Path path = Paths.get(originalPath);
        String resolved;
        if (path.isAbsolute()) {
            resolved = path.toAbsolutePath().toString();
        } else {
            resolved = Paths.get(basePath.getAbsolutePath(), path.toString()).toAbsolutePath().toString();
        }
        log.info(originalPath + " resolved into " + resolved);
        File file = new File(resolved);
        File dir = file.getParentFile();
        if (!dir.exists()) {
            log.info("Directory doesn't exist: " + dir.getAbsolutePath());
            if (dir.mkdirs()) {
                log.info("Directory created: " + dir.getAbsolutePath());
            }
        }
        return resolved;
    }
}
