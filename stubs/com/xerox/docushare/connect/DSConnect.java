// Stand-in for the host server's connect class: only the member the upgrade tool calls. It looks the
// named service up in the RMI registry on this machine.
package com.xerox.docushare.connect;

import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;

public class DSConnect {

    /** The system property that gives the registry's port; 1099 where it is unset. */
    public static final String PORT_PROPERTY = "com.xerox.docushare.rmi.port";

    public static int registryPort() {
        return Integer.getInteger(PORT_PROPERTY, 1099);
    }

    /**
     * The remote object bound under serviceName; throws when no registry answers or nothing is
     * bound. The option is taken for the host server's form of the call and not used here.
     */
    public static Remote connect(String serviceName, int option) throws Exception {
        return LocateRegistry.getRegistry("localhost", registryPort()).lookup(serviceName);
    }
}
