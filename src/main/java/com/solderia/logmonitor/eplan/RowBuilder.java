/*
 * Resolves the named fields of one split report line to column positions and converts the text
 * found there. Each position comes from an "eplan.column.<field>" property, so the same code reads
 * any column layout. string() does the lookup, integer() builds on it, and parseDate() converts a
 * value already looked up.
 */
package com.solderia.logmonitor.eplan;

import com.solderia.logmonitor.Main;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Row builder parses the fields from raw inputs
 */
class RowBuilder {
    private final String[] cols;
    private final Properties conf;

    RowBuilder(String[] cols, Properties conf) {
        this.cols = cols;
        this.conf = conf;
    }

    /**
     * Returns null when string() does, or when the cell is blank; otherwise the trimmed text is
     * parsed, e.g. " 7 " gives 7. A non-numeric cell throws NumberFormatException to the caller.
     */
    Integer integer(String field) {
        final String string = string(field);
        if (string != null && !string.trim().isEmpty()) {
            return Integer.valueOf(string.trim());
        } else {
            return null;
        }
    }

    String string(String field) {
        final String search = "eplan.column." + field;
        final String index = conf.getProperty(search);

        if (index == null || index.trim().isEmpty()) {
            // Row.parseRow tries "datetime" and falls back to "date" plus "time", so a missing
            // index for any of these three is expected and not warned about.
            if (!field.equals("date") && !field.equals("time") && !field.equals("datetime")) {
                Main.log.warning("No column index configured for " + search);
            }
            return null;
        } else {
            // A non-numeric index property throws NumberFormatException.
            final int i = Integer.parseInt(index.trim());
            return safeGet(cols, i);
        }
    }

    /**
     * Returns null when the line has too few columns, e.g. index 5 on a 3-column line.
     */
    private String safeGet(String[] vals, int i) {
        if (i < vals.length) {
            return vals[i];
        }
        return null;
    }

    Date parseDate(String s, DateFormat format) {
        Date date = null;
        // Blank or "-" means no date and returns null without parsing. A parse failure is logged
        // at SEVERE and also gives null, so one bad cell does not abort the row.
        if (s != null && !s.trim().isEmpty() && !s.trim().equals("-")) {
            try {
                date = format.parse(s);
            } catch (ParseException e) {
                Main.log.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return date;
    }


}
