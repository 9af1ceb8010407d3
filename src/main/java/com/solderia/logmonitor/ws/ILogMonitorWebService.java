/*
 * SOAP contract with a single operation, status, which takes no arguments and returns a Server
 * written as the bare SERVER element. LogMonitorService implements it, and
 * LogMonitorServiceClient.getPort() returns a remote proxy of this type.
 */
package com.solderia.logmonitor.ws;

import com.solderia.logmonitor.xml.Server;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Action;

@WebService(targetNamespace = "http://logmonitor.solderia.com/", name = "LogMonitorWebService")
public interface ILogMonitorWebService {

    /**
     * Returns current server status
     */
    @Action(
            input = "http://logmonitor.solderia.com/LogMonitorService/statusRequest",
            output = "http://logmonitor.solderia.com/LogMonitorService/statusResponse"
    )
    @WebResult(name = "SERVER")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebMethod(action = "status", operationName = "status")
    public Server status();
}
