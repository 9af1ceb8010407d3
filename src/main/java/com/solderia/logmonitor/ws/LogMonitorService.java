/*
 * SOAP endpoint whose status operation hands back whatever the AbstractLogMonitor passed to the
 * constructor returns. The web service annotations repeat those of ILogMonitorWebService.
 */
package com.solderia.logmonitor.ws;

import com.solderia.logmonitor.AbstractLogMonitor;
import com.solderia.logmonitor.xml.Server;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Action;

@WebService(serviceName = "LogMonitorService")
public class LogMonitorService implements ILogMonitorWebService {

    private AbstractLogMonitor logMonitor;

    /**
     * Leaves logMonitor unset and prints the current stack trace to standard error, which shows
     * what code created this instance.
     */
    public LogMonitorService() {
        Thread.dumpStack();
    }

    public LogMonitorService(AbstractLogMonitor logMonitor) {
        this.logMonitor = logMonitor;
    }

    @Override
    @Action(
            input = "http://logmonitor.solderia.com/LogMonitorService/statusRequest",
            output = "http://logmonitor.solderia.com/LogMonitorService/statusResponse"
    )
    @WebResult(name = "SERVER")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebMethod(action = "status", operationName = "status")
    public Server status() {
        // The Server object is built by the monitor; this method adds nothing to it.
        return logMonitor.status();
    }
}
