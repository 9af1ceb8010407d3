/*
 * Checks that Row.parseRow finds each field through the eplan.column.<name> properties, which hold
 * column positions. columnConf maps the fourteen names to positions 0 to 13 in the order of
 * COLUMNS.
 */
package com.solderia.logmonitor.eplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class RowTest {

    private static final String[] COLUMNS = {"name", "id", "computer", "date", "time", "action", "state",
            "issued", "inuse", "free", "totalchanging", "expiretime", "bundle", "module"};

    private static Properties columnConf() {
        final Properties conf = new Properties();
        for (int i = 0; i < COLUMNS.length; i++) {
            conf.setProperty("eplan.column." + COLUMNS[i], String.valueOf(i));
        }
        return conf;
    }

    @Test
    void parseRowReadsTheConfiguredColumns() throws Exception {
        final Properties conf = columnConf();
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm");
        // With these positions, "free" is column 9, which is "4", and "expiretime" is column 11,
        // which is "-". parseRow turns "-" into a null expireTime.
        final String[] cols = "jane;7;PC-12;2026-12-11;09:15;checkout;OK;5;1;4;0;-;Electric P8;Professional".split(";");

        final Row row = Row.parseRow(cols, dateTimeFormat, new SimpleDateFormat("yyyy-MM-dd"), conf);

        assertEquals("jane", row.name);
        assertEquals(7, row.id);
        // The date and time columns are joined before parsing: "2026-12-11" + "09:15" is read with
        // "yyyy-MM-ddHH:mm".
        assertEquals(dateTimeFormat.parse("2026-12-1109:15"), row.datetime);
        assertEquals(4, row.totalFree);
        assertNull(row.expireTime);
        assertEquals("Professional", row.module);
        assertFalse(row.isToCount());
    }

    @Test
    void parseRowReadsPaddedNumbers() {
        // Spaces around the numbers, as in " 7 " and " 5", must not stop them from being read.
        final String[] cols = "jane; 7 ;PC-12;2026-12-11;09:15;checkout;OK; 5;1 ;4;0;-;Electric P8;Professional".split(";");

        final Properties conf = columnConf();
        // The configured position itself is padded: "9 " must still select column 9, which holds
        // "4".
        conf.setProperty("eplan.column.free", "9 ");

        final Row row = Row.parseRow(cols, new SimpleDateFormat("yyyy-MM-ddHH:mm"), new SimpleDateFormat("yyyy-MM-dd"), conf);

        assertEquals(7, row.id);
        assertEquals(4, row.totalFree);
    }
}
