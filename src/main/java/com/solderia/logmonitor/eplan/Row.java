package com.solderia.logmonitor.eplan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Represents a single row of EPLAN report. This class also provides row parsing functionality.
 */
public class Row {


    /**
     * Represents '0'
     */
    public static final Integer ZERO = 0;
    public final String name;
    public final Integer id;
    public final String computer;
    public final Date datetime;
    public final String action;
    public final String state;
    public final Integer totalIssued;
    public final Integer totalInUse;
    public final Integer totalFree;
    public final Integer totalChanging;
    public final Date expireTime;
    public final String bundle;
    public final String module;

    /**
     * The row index in the original file for debugging
     */
    public int lineIndex;

    /**
     * Private, so rows are built only through parseRow, where every field comes from its
     * configured column.
     */
    private Row(String name, Integer id, String computer, Date datetime, String action, String state, Integer totalIssued, Integer totalInUse, Integer totalFree, Integer totalChanging, Date expireTime, String bundle, String module) {
        this.name = name;
        this.id = id;
        this.computer = computer;
        this.datetime = datetime;
        this.action = action;
        this.state = state;
        this.totalIssued = totalIssued;
        this.totalInUse = totalInUse;
        this.totalFree = totalFree;
        this.totalChanging = totalChanging;
        this.expireTime = expireTime;
        this.bundle = bundle;
        this.module = module;
    }

    /**
     * False when no action column is configured or the row is too short to reach it.
     */
    public boolean hasAction() {
        return action != null;
    }

    /**
     * Both module and issued must resolve; a row missing either carries no feature totals.
     */
    public boolean hasFeatureTotals() {
        return module != null && totalIssued != null;
    }


    /**
     * <p>
     * Parses raw row values from the EPLAN report.
     * </p>
     * <p>
     * The code below uses <b>field index configuration</b> (column numbers), which is read from the
     * <i>eplan.column.*</i> properties.
     * </p>
     * <p>
     * If a datetime column is configured, it is used; otherwise the date and time columns are concatenated.
     * Values that cannot be parsed as dates are logged and left as null.
     * </p>
     *
     * @param cols           row values
     * @param dateTimeFormat input date &amp; time format
     * @param expDateFormat  expire date format (if any)
     * @param conf           configuration
     * @return row object
     */
    public static Row parseRow(String[] cols, SimpleDateFormat dateTimeFormat, SimpleDateFormat expDateFormat, Properties conf) {
        final RowBuilder rb = new RowBuilder(cols, conf);
        String datetime = rb.string("datetime");
        // The datetime column wins. Date and time are read only when it yields null, because it is
        // unconfigured or past the end of the row.
        if (datetime == null) {
            String date = rb.string("date");
            String time = rb.string("time");
            if (date != null && time != null) {
                // Joined with no separator, so dateTimeFormat must expect the date text directly
                // followed by the time text.
                datetime = date + time;
            }
        }

        // Numeric columns holding non-numeric text throw NumberFormatException here. It is not
        // caught, so the whole row fails.
        return new Row(
                rb.string("name"),
                rb.integer("id"),
                rb.string("computer"),
                rb.parseDate(datetime, dateTimeFormat),
                rb.string("action"),
                rb.string("state"),
                rb.integer("issued"),
                rb.integer("inuse"),
                rb.integer("free"),
                rb.integer("totalchanging"),
                rb.parseDate(rb.string("expiretime"), expDateFormat),
                rb.string("bundle"),
                rb.string("module")
        );
    }

    @Override
    public String toString() {
        return "Row{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", computer='" + computer + '\'' +
                ", datetime=" + datetime +
                ", action='" + action + '\'' +
                ", state='" + state + '\'' +
                ", totalIssued=" + totalIssued +
                ", totalInUse=" + totalInUse +
                ", totalFree=" + totalFree +
                ", totalChanging=" + totalChanging +
                ", expireTime=" + expireTime +
                ", bundle='" + bundle + '\'' +
                ", module='" + module + '\'' +
                '}';
    }


    /**
     * @return true if this row needs to be counted, will check the module state and totalChanging
     */
    public boolean isToCount() {
        // ZERO.equals is null-safe, so a null totalChanging counts. When totalChanging is 0, state
        // must be non-null, or startsWith throws.
        return !ZERO.equals(totalChanging) || !state.startsWith("OK");
    }
}
