/*
 * JAX-WS client that reads the service description from the given WSDL URL and returns a typed
 * ILogMonitorWebService proxy for calling status remotely.
 */
package com.solderia.logmonitor.ws;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

@WebServiceClient
public class LogMonitorServiceClient extends Service {

    private static final QName SERVICE = new QName("http://ws.logmonitor.solderia.com/", "LogMonitorService");
    /**
     * These names must match the service and port declared in the WSDL, or JAX-WS fails with a
     * WebServiceException.
     */
    private static final QName LogMonitorServicePort = new QName("http://ws.logmonitor.solderia.com/", "LogMonitorServicePort");

    public LogMonitorServiceClient(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "LogMonitorServicePort")
    public ILogMonitorWebService getPort() {
        return super.getPort(LogMonitorServicePort, ILogMonitorWebService.class);
    }
}
