// Stand-in for the host server's monitor service interface: only the member the upgrade tool calls.
package com.xerox.docushare.monitor;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MonitorServiceControl extends Remote {

    void pingMonitor(String hello) throws RemoteException;
}
