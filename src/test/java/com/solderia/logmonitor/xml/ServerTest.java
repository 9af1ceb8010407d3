/*
 * Builds a Server from one user on Imagenation and totals for two features, writes it as XML, and
 * loads that XML back. Writing the loaded copy again must give the same string, so load keeps
 * every written field.
 */
package com.solderia.logmonitor.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerTest {

    @Test
    void loadReadsBackWhatToXmlWrites() throws Exception {
        final Workstation workstation = new Workstation("john@WS01");
        final User user = new User(workstation);
        user.setStartTimeUtc(1796980502000L);
        final Server server = Server.toLmStat(Map.of("Imagenation", Map.of(workstation, user)),
                Map.of("Imagenation", 5, "Other", 1), "localhost", 27000, "opentext", "ok");

        final String xml = server.toXML();
        assertEquals(xml, Server.load(new ByteArrayInputStream(xml.getBytes())).toXML());
    }
}
