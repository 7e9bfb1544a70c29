// Stand-in for the host server's monitor service, so that the upgrade tool's running check can be
// tried here: it starts an RMI registry on this machine and binds a monitor under "monitor" that
// answers every ping. It runs until it is stopped.
package com.xerox.docushare.monitor;

import com.xerox.docushare.connect.DSConnect;

import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

public class MonitorServiceStandIn implements MonitorServiceControl {

    /** Held here so that the exported monitor is never collected while the program runs. */
    private static final MonitorServiceStandIn MONITOR = new MonitorServiceStandIn();

    public void pingMonitor(String hello) {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", "localhost");
        LocateRegistry.createRegistry(DSConnect.registryPort())
                .rebind("monitor", UnicastRemoteObject.exportObject(MONITOR, 0));
        System.out.println("monitor answering on port " + DSConnect.registryPort());
    }
}
