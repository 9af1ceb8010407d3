/*
 * Drives the OpenText monitor directly by appending event blocks to a temporary log and then
 * calling runProcessing, which emits lmstat.xml and the denial log. Each test gets a fresh folder
 * and configuration. setUp writes one checkout before any test builds its monitor, and that event
 * must not be counted. The tests cover checkouts against releases, denials grouped under day
 * stamps, licence server stops, log rotation, junk lines, and a configured feature name. Results
 * are checked by loading the emitted XML back through Server.load.
 */
package com.solderia.logmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solderia.logmonitor.xml.Feature;
import com.solderia.logmonitor.xml.Server;
import com.solderia.logmonitor.xml.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the OpenText monitor over logs written here, as the scheduler runs it.
 */
class OpenTextTest {

    @TempDir
    File dir;
    File log;
    Properties conf = new Properties();

    @BeforeEach
    void setUp() throws Exception {
        // The digits in the name let findNewestFile match ImgLM_26_12_12.txt as a rotated file of
        // this log.
        log = new File(dir, "ImgLM_26_12_11.txt");
        Files.writeString(new File(dir, "LicenseInfo.txt").toPath(), "Product: Imagenation Used Seats: 0 Total Seats: 5\n");
        conf.setProperty("server", "localhost");
        conf.setProperty("port", "27000");
        conf.setProperty("vendor", "opentext");
        conf.setProperty("monitored.log", log.getPath());
        conf.setProperty("license.info", new File(dir, "LicenseInfo.txt").getPath());
        conf.setProperty("date.format", "MM/dd/yyyy HH:mm:ss");
        conf.setProperty("xml.output", new File(dir, "lmstat.xml").getPath());
        conf.setProperty("denial.log", new File(dir, "denial.log").getPath());
        // what the log holds before the monitor starts is skipped
        event(log, "12/11/2026 08:00:00", 257, "Client old@WS00 checked out a license of Imagenation.");
    }

    @Test
    void checkoutsHoldAndCheckinsFree() throws Exception {
        // The monitor is built after setUp's old@WS00 event, so only the events appended below are
        // processed.
        final OpenText monitor = new OpenText(conf);
        event(log, "12/11/2026 09:15:02", 257, "Client john@WS01 checked out a license of Imagenation.");
        event(log, "12/11/2026 09:15:03", 259, "Client mary@WS02 reconnected with a license of Imagenation.");
        event(log, "12/11/2026 09:15:04", 260, "Client ann@WS03 borrowed a license of Imagenation.");
        event(log, "12/11/2026 09:15:05", 257, "Client bob@WS04 checked out a license of Imagenation.");
        event(log, "12/11/2026 09:15:06", 257, "Client eve@WS05 checked out a license of Imagenation.");
        event(log, "12/11/2026 09:16:00", 263, "Client john@WS01 checked in a license of Imagenation.");
        event(log, "12/11/2026 09:16:01", 264, "Client mary@WS02 released a license of Imagenation on exit.");
        event(log, "12/11/2026 09:16:02", 265, "Client ann@WS03 timed out with a license of Imagenation.");
        event(log, "12/11/2026 09:16:03", 266, "License of Imagenation reclaimed from client bob@WS04.");
        // Five clients take a licence (257 checkout, 259 reconnect, 260 borrow). Four of them then
        // free it (263 checkin, 264 exit, 265 timeout, 266 reclaim), so only eve remains: in_use 1
        // of the total 5 from LicenseInfo.txt.
        monitor.runProcessing();

        final Feature feature = xml().getFeatures().get(0);
        assertEquals("Imagenation", feature.getName());
        assertEquals(5, feature.getTotal());
        assertEquals(1, feature.getInUse());
        final User user = feature.getUsers().get(0);
        assertEquals("eve", user.getName());
        assertEquals("WS05", user.getWorkstation());
        // The start time is the event's date and time parsed with date.format in the default time
        // zone, in epoch milliseconds.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse("12/11/2026 09:15:06").getTime(), user.getStartTimeUtc());
    }

    @Test
    void denialsGoToTheDenialLogUnderTheirDay() throws Exception {
        final OpenText monitor = new OpenText(conf);
        // The second info string becomes the next line of the Description, and it serves as the
        // denial's error text.
        event(log, "12/11/2026 09:16:40", 258, "Client mary@WS02 was denied a license of Imagenation.", "All licenses are in use.");
        event(log, "12/11/2026 09:17:00", 258, "Client ann@WS03 was denied a license of Imagenation.", "All licenses are in use.");
        event(log, "12/12/2026 07:00:00", 258, "Client mary@WS02 was denied a license of Imagenation.", "All licenses are in use.");
        monitor.runProcessing();

        // A TIMESTAMP line is written only before the first denial of each day. There is one
        // before mary on 12/11, none before ann on the same day, and a new one for 12/12. Each
        // line carries the event's own time.
        assertEquals(List.of(
                "09:16:40 (opentext) TIMESTAMP 12/11/2026",
                "09:16:40 (opentext) DENIED: \"Imagenation\" mary@WS02  (All licenses are in use. (-4,342))",
                "09:17:00 (opentext) DENIED: \"Imagenation\" ann@WS03  (All licenses are in use. (-4,342))",
                "07:00:00 (opentext) TIMESTAMP 12/12/2026",
                "07:00:00 (opentext) DENIED: \"Imagenation\" mary@WS02  (All licenses are in use. (-4,342))"),
                Files.readAllLines(new File(dir, "denial.log").toPath()));
    }

    @Test
    void licenceServerShutdownFreesEveryUser() throws Exception {
        final OpenText monitor = new OpenText(conf);
        event(log, "12/11/2026 09:15:02", 257, "Client john@WS01 checked out a license of Imagenation.");
        // Event 514 clears every user and sets the status to down, so the feature has no USER
        // elements. A later checkout brings the status back to ok, and event 516 sets it to down
        // again with nothing in use.
        event(log, "12/11/2026 10:00:00", 514, "License server stopped.");
        monitor.runProcessing();
        assertEquals("down", xml().getStatus());
        assertNull(xml().getFeatures().get(0).getUsers());

        event(log, "12/11/2026 10:05:00", 257, "Client john@WS01 checked out a license of Imagenation.");
        monitor.runProcessing();
        assertEquals("ok", xml().getStatus());
        assertEquals(1, xml().getFeatures().get(0).getInUse());

        event(log, "12/11/2026 11:00:00", 516, "License server shut down.");
        monitor.runProcessing();
        assertEquals("down", xml().getStatus());
        assertEquals(0, xml().getFeatures().get(0).getInUse());
    }

    @Test
    void rotationFinishesTheOldLogThenReadsTheNewOneFromItsStart() throws Exception {
        final OpenText monitor = new OpenText(conf);
        event(log, "12/11/2026 23:59:00", 257, "Client john@WS01 checked out a license of Imagenation.");
        final File newLog = new File(dir, "ImgLM_26_12_12.txt");
        event(newLog, "12/12/2026 00:01:00", 257, "Client mary@WS02 checked out a license of Imagenation.");
        // findNewestFile takes a file only when it is strictly newer. Files written in the same
        // moment can share a modification time, so the new log is pushed 60 s ahead.
        newLog.setLastModified(log.lastModified() + 60000);

        // The first run finishes the old log and returns the new one. The second run reads the new
        // log from its start, so both john and mary are in use.
        assertEquals(newLog, monitor.runProcessing());
        monitor.runProcessing();
        assertEquals(List.of("john", "mary"), users());
    }

    @Test
    void junkLinesAreSkippedWithAWarning() throws Exception {
        // The junk line between the products must be skipped. "Imagenation Pro" must stay a
        // feature of its own, apart from "Imagenation", which gives two features.
        Files.writeString(new File(dir, "LicenseInfo.txt").toPath(),
                "Product: Imagenation Used Seats: 0 Total Seats: 5\nno licence here\nProduct: Imagenation Pro Used Seats: 1 Total Seats: 2\n");
        final OpenText monitor = new OpenText(conf);
        // A line that is not part of an event block comes before john's checkout. That checkout
        // must still be read.
        Files.writeString(log.toPath(), "not a date\n", StandardOpenOption.APPEND);
        event(log, "12/11/2026 09:15:02", 257, "Client john@WS01 checked out a license of Imagenation.");
        monitor.runProcessing();

        assertEquals(2, xml().getFeatures().size());
        assertEquals(List.of("john"), users());
    }

    @Test
    void configuredFeatureNameReplacesImagenationInThePatterns() throws Exception {
        Files.writeString(new File(dir, "LicenseInfo.txt").toPath(), "Product: Imagenation Pro Used Seats: 0 Total Seats: 2\n");
        // The configured name stands in for Imagenation when matching events, so "a license of
        // Imagenation Pro." counts as that feature.
        conf.setProperty("opentext.feature.name", "Imagenation Pro");
        final OpenText monitor = new OpenText(conf);
        event(log, "12/11/2026 09:15:02", 257, "Client john@WS01 checked out a license of Imagenation Pro.");
        monitor.runProcessing();

        assertEquals("Imagenation Pro", xml().getFeatures().get(0).getName());
        assertEquals(List.of("john"), users());
    }

    /**
     * Appends an event block as the OpenText licence manager writes it.
     */
    static void event(File log, String dateTime, int id, String... info) throws Exception {
        // Splits on the space, so "12/11/2026 09:15:02" becomes the Date: and Time: lines. Extra
        // info strings follow the Description on their own lines, and a blank line ends the block.
        // CREATE lets this start a new rotated log.
        final String[] parts = dateTime.split(" ");
        final String block = "Date: " + parts[0] + "\nTime: " + parts[1] + "\nType: Information\nEvent ID: " + id
                + "\nDescription: " + String.join("\n", info) + "\n\n";
        Files.writeString(log.toPath(), block, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private Server xml() throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, "lmstat.xml"))) {
            return Server.load(in);
        }
    }

    /**
     * Features without users are skipped and the names are sorted, so the assertions do not depend
     * on feature or user order.
     */
    private List<String> users() throws Exception {
        return xml().getFeatures().stream().filter(f -> f.getUsers() != null).flatMap(f -> f.getUsers().stream())
                .map(User::getName).sorted().collect(Collectors.toList());
    }
}
