/*
 * Runs the whole program end to end, in a fixed order that the tests depend on. The setup writes
 * config.properties into the working folder, creates an empty monitored log and a licence info
 * file with two products, then starts Main with no arguments. Test one writes a checkout event and
 * waits for the scheduled monitor to put it in the XML. Tests two and three read the same state
 * back through the web service and the lmstat command. Test four stops everything, then checks
 * that the monitor no longer writes and that lmstat reports the failure. The static fields carry
 * the port and file paths across all four tests.
 */
package com.solderia.logmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solderia.logmonitor.ws.LogMonitorServiceClient;
import com.solderia.logmonitor.xml.Feature;
import com.solderia.logmonitor.xml.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as its start command does, asks it as lmstat does and stops it as a service wrapper does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    @TempDir
    static File dir;
    static int port;
    static File log;
    static File xml;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed before Main binds it, so
        // the port is only likely to still be free.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        log = new File(dir, "ImgLM_26_12_11.txt");
        log.createNewFile();
        xml = new File(dir, "lmstat.xml");
        final File licenseInfo = new File(dir, "LicenseInfo.txt");
        // Two products are listed, so every status below must show two features, even though only
        // Imagenation is ever in use.
        Files.writeString(licenseInfo.toPath(),
                "Product: Imagenation Used Seats: 0 Total Seats: 5\nProduct: Other Used Seats: 0 Total Seats: 1\n");
        // Main reads config.properties from the working folder
        Files.writeString(new File("config.properties").toPath(), String.join("\n",
                "server=localhost", "port=27000", "vendor=opentext", "date.format=MM/dd/yyyy HH:mm:ss", "sync.interval=1",
                "lmstat.port=" + port, "lmstat.binding.host=localhost", "log.level=WARNING",
                "log.file.max.size=100000", "log.file.max.count=1",
                "log.file=" + new File(dir, "logmonitor%g.log").getPath().replace('\\', '/'),
                "monitored.log=" + log.getPath().replace('\\', '/'),
                "license.info=" + licenseInfo.getPath().replace('\\', '/'),
                "xml.output=" + xml.getPath().replace('\\', '/'),
                "denial.log=" + new File(dir, "denial.log").getPath().replace('\\', '/')));
        Main.main(new String[0]);
    }

    @Test
    @Order(1)
    void startSchedulesTheMonitor() throws Exception {
        OpenTextTest.event(log, "12/11/2026 09:15:02", 257, "Client john@WS01 checked out a license of Imagenation.");
        // Polls for up to 50 × 100 ms = 5 s, because the XML only changes when the scheduled run
        // comes round, not when the event is written.
        for (int i = 0; i < 50 && !(xml.exists() && Files.readString(xml.toPath()).contains("john")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(xml.toPath()).contains("name=\"john\""));
    }

    @Test
    @Order(2)
    void webServiceServesTheStatus() throws Exception {
        final URL wsdl = new URL("http://localhost:" + port + "/LogMonitorService?wsdl");
        final Server status = new LogMonitorServiceClient(wsdl).getPort().status();
        assertEquals("ok", status.getStatus());
        assertEquals(2, status.getFeatures().size());
        final Feature imagenation = status.getFeatures().stream().filter(f -> f.getName().equals("Imagenation")).findFirst().get();
        assertEquals("john", imagenation.getUsers().get(0).getName());
    }

    @Test
    @Order(3)
    void lmstatPrintsTheStatus() throws Exception {
        final Server status = lmstat();
        assertEquals("localhost", status.getName());
        // 27000 is the configured licence server port, not lmstat.port, which serves the web
        // service.
        assertEquals(27000, status.getPort());
        assertEquals(2, status.getFeatures().size());
    }

    @Test
    @Order(4)
    void stopEndsTheServiceAndTheMonitor() throws Exception {
        Main.stop(new String[0]);
        final String before = Files.readString(xml.toPath());
        OpenTextTest.event(log, "12/11/2026 09:16:00", 263, "Client john@WS01 checked in a license of Imagenation.");
        // This gives a scheduler that was still running time to write the check-in. The XML must
        // stay byte for byte the same.
        Thread.sleep(2500);
        assertEquals(before, Files.readString(xml.toPath()));
        final Server status = lmstat();
        assertEquals(port, status.getPort());
        // With the service gone, lmstat still prints a Server, carrying the error in its status
        // and the lmstat port.
        assertTrue(status.getStatus().contains("Failed to access the WSDL"), status.getStatus());
    }

    /**
     * Captures what Main prints to System.out and parses it as the status XML. System.out is
     * restored in finally, even if main throws.
     */
    private static Server lmstat() throws Exception {
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[]{"lmstat"});
        } finally {
            System.setOut(stdout);
        }
        return Server.load(new ByteArrayInputStream(out.toByteArray()));
    }
}
