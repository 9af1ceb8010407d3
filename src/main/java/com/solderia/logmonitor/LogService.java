package com.solderia.logmonitor;

import com.solderia.logmonitor.xml.Workstation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * Writes licence denials to the denial log in the FlexLM debug log form that the SoldeRia server reads.
 */
public class LogService {

    private final File denialLog;
    private final String vendor;
    /**
     * SimpleDateFormat keeps state, so one instance must not format from two threads at once. Both
     * use the default time zone.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("M/d/yyyy");
    private String lastDay;

    public LogService(File denialLog, String vendor) {
        this.denialLog = denialLog;
        this.vendor = vendor;
    }

    /**
     * Writes a TIMESTAMP line when the event brings a new day, as the denial lines carry no date.
     */
    public void timestamp(Date date) {
        final String day = dayFormat.format(date);
        // lastDay starts null, so the first event always writes a TIMESTAMP. Any change of day,
        // back or forward, writes another.
        if (!day.equals(lastDay)) {
            write(date, "TIMESTAMP " + day);
            lastDay = day;
        }
    }

    public void denied(Workstation workstation, Date date, String feature, String error) {
        write(date, "DENIED: \"" + feature + "\" " + workstation + "  " + error);
    }

    private void write(Date date, String message) {
        // Opened per line in append mode. On failure the line is logged and dropped.
        try (PrintWriter out = new PrintWriter(new FileWriter(denialLog, true))) {
            out.println(timeFormat.format(date) + " (" + vendor + ") " + message);
        } catch (IOException e) {
            Main.log.log(Level.SEVERE, "Failed to write the denial log " + denialLog.getAbsolutePath(), e);
        }
    }
}
