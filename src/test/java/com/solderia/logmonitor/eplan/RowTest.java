package com.solderia.logmonitor.eplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class RowTest {

    @Test
    void parseRowReadsTheConfiguredColumns() throws Exception {
        final Properties conf = new Properties();
        final String[] columns = {"name", "id", "computer", "date", "time", "action", "state",
                "issued", "inuse", "free", "totalchanging", "expiretime", "bundle", "module"};
        for (int i = 0; i < columns.length; i++) {
            conf.setProperty("eplan.column." + columns[i], String.valueOf(i));
        }
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm");
        final String[] cols = "jane;7;PC-12;2026-12-11;09:15;checkout;OK;5;1;4;0;-;Electric P8;Professional".split(";");

        final Row row = Row.parseRow(cols, dateTimeFormat, new SimpleDateFormat("yyyy-MM-dd"), conf);

        assertEquals("jane", row.name);
        assertEquals(7, row.id);
        assertEquals(dateTimeFormat.parse("2026-12-1109:15"), row.datetime);
        assertEquals(4, row.totalFree);
        assertNull(row.expireTime);
        assertEquals("Professional", row.module);
        assertFalse(row.isToCount());
    }
}
