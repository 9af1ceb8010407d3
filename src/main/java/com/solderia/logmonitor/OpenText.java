/*
 * Follows a license-manager text log and turns its multi-line records into usage changes on the
 * state it shares with AbstractLogMonitor. Each scheduled runProcessing reloads seat totals from
 * the license info file, then reads new characters from logPosition and feeds each line to the
 * current Event. An Event fills its date, time, type, event and info fields from successive lines.
 * A blank line after all five finalises it, extracts two capture groups with the pattern keyed by
 * the event id, and calls process, which updates usage, records a denial or clears sessions.
 * process then starts a fresh Event. Rotation moves to the newest file once the current one has
 * been read to its end.
 */
package com.solderia.logmonitor;

import com.solderia.logmonitor.xml.User;
import com.solderia.logmonitor.xml.Workstation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenText extends AbstractLogMonitor {

    /**
     * An inner class, so it reads the outer patterns and dateFormat and calls back into process
     * when an event is complete.
     */
    public class Event {

        /**
         * Order matters here, because each non-blank line is matched only against the first field
         * still missing.
         */
        private final String[] fields = new String[]{"date", "time", "type", "event", "info"};
        private Map<String, String> values = new HashMap<>();
        private StringBuilder additionalInfoLines = new StringBuilder();
        Date datetime;
        int event;
        String captureGroup1;
        String captureGroup2;

        /**
         * Each line fills at most one field. A line that fails its field's pattern is logged and
         * dropped, and the next line is tried against the same field. Once all five fields are
         * set, further non-blank lines collect as additional info until a blank line ends the
         * event.
         */
        public void push(String line) {
            boolean emptyLine = line.trim().isEmpty();
            // A blank line only closes an event once all five fields are set. A blank line before
            // any field is ignored, and one in the middle of an event is tried against the next
            // missing field.
            if (emptyLine && allFieldsParsed()) {
                finalise();
                process(this);
                return;
            }
            if (emptyLine && isEmpty()) {
                return;
            }
            for (String field : fields) {
                if (values.get(field) != null) {
                    continue;
                }
                Main.log.finest("Parsing field " + field);
                Pattern pattern = patterns.get("log." + field);
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    Main.log.finest("Match found for field: " + field);
                    values.put(field, matcher.group(1));
                } else if (!"date".equals(field)) {
                    Main.log.severe("Failed to parse line for field: " + field + " \n" + line);
                } else {
                    Main.log.warning("Cannot parse the line \n" + line);
                }
                return;
            }
            // Lines are trimmed and joined without a separator.
            additionalInfoLines.append(line.trim());
        }

        private boolean isEmpty() {
            return values.isEmpty();
        }

        private boolean allFieldsParsed() {
            return values.size() == fields.length;
        }

        private void finalise() {
            Main.log.finest("Finalizing event");
            String eventId = values.get("event");
            String info = values.get("info");
            // A non-numeric id throws NumberFormatException, which propagates up to runProcessing.
            event = Integer.parseInt(eventId);
            try {
                // Date and time are joined with a space, so date.format must cover both; on a
                // parse failure datetime stays null.
                datetime = new SimpleDateFormat(dateFormat).parse(values.get("date") + " " + values.get("time"));
                Main.log.finest("Date parsed.");
            } catch (ParseException e) {
                Main.log.log(Level.SEVERE, e.getMessage(), e);
            }
            // Event ids share one map with the log.* field patterns and license.info, all loaded
            // from patterns.properties.
            Pattern pattern = patterns.get(eventId);
            if (pattern == null) {
                Main.log.warning("No pattern found for event id: " + eventId);
                return;
            }
            Matcher matcher = pattern.matcher(info.trim());
            // Both groups are needed; otherwise captureGroup1 and captureGroup2 stay null.
            if (matcher.matches() && matcher.groupCount() > 1) {
                captureGroup1 = matcher.group(1);
                captureGroup2 = matcher.group(2);
                Main.log.finest("Client and Feature captured");
            } else {
                Main.log.finest("No info captured");
            }
        }

        @Override
        public String toString() {
            return "Event{" + "values=" + values + '}';
        }
    }

    /**
     * Every regex, including the field and license patterns, has the literal "Imagenation"
     * replaced by the configured feature name before compiling.
     */
    private Map<String, Pattern> compilePatterns(Properties properties) {
        HashMap<String, Pattern> compiled = new HashMap<>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = entry.getKey().toString();
            String regex = entry.getValue().toString();
            if (featureName != null) {
                regex = regex.replace("Imagenation", featureName);
            }
            Pattern pattern = Pattern.compile(regex);
            compiled.put(key, pattern);
        }
        return compiled;
    }

    private Map<String, Pattern> patterns;
    final String featureName;
    final File licenseInfo;
    final Pattern licenseInfoPattern;
    final String dateFormat;
    /**
     * This counts characters consumed, including each newline, and is compared with the file
     * length in bytes.
     */
    volatile long logPosition;
    /**
     * The event under construction survives between runs, so a record split across two polls is
     * completed on the next one.
     */
    Event event = new Event();

    public OpenText(Properties conf) throws IOException {
        super(conf);
        featureName = optional("opentext.feature.name");
        dateFormat = required("date.format");
        // Starting at the current length means content already in the file at startup is skipped.
        logPosition = monitoredLog.exists() ? monitoredLog.length() : 0L;
        licenseInfo = new File(Main.resolveFile(required("license.info")));
        Properties properties;
        try (InputStream is = Main.class.getResourceAsStream("patterns.properties")) {
            properties = loadConfig(is);
            patterns = compilePatterns(properties);
        }
        licenseInfoPattern = patterns.get("license.info");
    }

    private static Properties loadConfig(InputStream is) throws IOException {
        Properties conf = new Properties();
        conf.load(is);
        return conf;
    }

    @Override
    public File runProcessing() {
        File newerLogFile = findNewestFile(monitoredLog);
        boolean theresANewLog = !newerLogFile.equals(monitoredLog);
        boolean readToFileEnd = logPosition >= monitoredLog.length();
        if (!monitoredLog.exists() || theresANewLog && readToFileEnd) {
            switchToNewLogFile(newerLogFile);
            theresANewLog = false;
        }
        if (!monitoredLog.exists()) {
            Main.log.warning("Log file does not exist. Pending. " + monitoredLog.getAbsolutePath());
            return newerLogFile;
        }
        try {
            // Totals are reloaded on every run; if loading fails, the whole run is skipped.
            featureTotals = loadLicenseInfo(licenseInfo);
        } catch (IOException e) {
            Main.log.log(Level.SEVERE, "Failed to load LicenseInfo " + licenseInfo.getAbsolutePath(), e);
            return newerLogFile;
        }
        // ASCII decoding maps one byte to one char, which keeps the character count in logPosition
        // consistent with length() and skip.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(monitoredLog), "ASCII"))) {
            Main.log.finest("Licenses loaded " + featureTotals);
            if (monitoredLog.length() > logPosition) {
                StringBuilder buff = new StringBuilder(50);
                reader.skip(logPosition);
                int read;
                // A trailing line without '\n' stays in buff and is discarded, and logPosition
                // does not advance, so it is read again in full next time.
                while ((read = reader.read()) > -1) {
                    if (read != '\n') {
                        buff.append((char) read);//reading line
                        continue;
                    }
                    push(buff.toString());
                    // The +1 accounts for the newline; a '\r' stays in buff and is counted, then
                    // removed by trim in push.
                    logPosition += (buff.length() + 1);
                    Main.log.fine("Line parsed. New cursor positions: " + logPosition);
                    buff = new StringBuilder(50);
                }
                Main.log.info("Log file updates processed. Preparing XML");
                emitUnifiedXml();
                // This is the deferred switch: the new file is read from position 0 on the next
                // run.
                if (theresANewLog) {
                    switchToNewLogFile(newerLogFile);
                }
            } else {
                Main.log.fine("No updates found in the log");
            }
        } catch (Throwable e) {
            Main.log.log(Level.SEVERE, e.getMessage(), e);
            Main.log.severe("Shutting down");
            shutdown();
        }
        return newerLogFile;
    }

    /**
     * The new file is read from its start, unlike the constructor, which starts at the end.
     */
    private void switchToNewLogFile(File newerLogFile) {
        monitoredLog = newerLogFile;
        logPosition = 0;
    }

    /**
     * Group 1 of licenseInfoPattern is the feature and group 3 the seat count; if a feature
     * appears twice, its later line wins.
     */
    private Map<String, Integer> loadLicenseInfo(File licenseInfo) throws IOException {
        HashMap<String, Integer> features = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(licenseInfo))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                Main.log.finest("Parsing license info: \n" + line);
                Matcher matcher = licenseInfoPattern.matcher(line);
                if (matcher.matches()) {
                    String feature = matcher.group(1);
                    String seats = matcher.group(3);
                    Main.log.fine("Feature: " + feature + " Seats: " + seats);
                    features.put(feature, Integer.parseInt(seats));
                } else {
                    Main.log.warning("Failed to parse license info for the line below:\n" + line);
                }
            }
        }
        return features;
    }

    private void push(String line) {
        Main.log.finest("Parsing line:");
        Main.log.finest(line);
        event.push(line.trim());
    }

    /**
     * Reached from inside Event.push once a record is complete. The event id selects the action,
     * and captureGroup1 and captureGroup2 supply the workstation and feature. Ids not listed here
     * are ignored.
     */
    private void process(Event event) {
        timestamp(event.datetime);
        Main.log.info("Processing event " + event);
        switch (event.event) {
            //OUT
            case 257:
            case 259:
            case 260:
                // A checkout marks the server as up.
                addUsage(event.datetime, new Workstation(event.captureGroup1), event.captureGroup2);
                serverStatus = "ok";
                break;
            case 258: {
                String errorText = event.additionalInfoLines.toString().replace("\n", "").replace("\r", "");
                // For example, additional text "X" becomes "(X (-4,342))".
                String formattedError = String.format("(%s (-4,342))", errorText);
                logService.denied(new Workstation(event.captureGroup1), event.datetime, event.captureGroup2, formattedError);
                break;
            }
            //IN
            case 263:
            case 264:
            case 265:
                removeUsage(event.datetime, new Workstation(event.captureGroup1), event.captureGroup2);
                break;
            case 266:
                // For this id the groups come in the opposite order: group 2 is the workstation
                // and group 1 the feature.
                removeUsage(event.datetime, new Workstation(event.captureGroup2), event.captureGroup1);
                break;
            case 514:
            case 516:
                //Shutdown
                shutdownLicenseManager();
                serverStatus = "down";
                break;
            default:
        }
        // Replacing the event here means the next pushed line starts a new record, even though the
        // call began in the old Event.
        this.event = new Event();
    }

    @Override
    protected String getServerStatus() {
        return serverStatus;
    }

    private void shutdownLicenseManager() {
        Main.log.info("Shutdown event executed");
        // Every session map is emptied, while the per-feature entries stay in place.
        for (Map<Workstation, User> sessions : usagePool.values()) {
            sessions.clear();
        }
    }
}
