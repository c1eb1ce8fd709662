/*
 * Stand-in for the accsoft commons library's ProcUtils (outside library, not served by any
 * registry): the running program's name (the main class's simple name, or the jar's name) and an
 * id made of that name, the process id and the host.
 */
package cern.accsoft.commons.util.proc;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class ProcUtils {

    private ProcUtils() {
    }

    public static String getApplicationName() {
        String command = System.getProperty("sun.java.command", "").trim();
        String main = command.isEmpty() ? "java" : command.split("\\s+")[0];
        main = main.substring(main.lastIndexOf('/') + 1);
        return main.endsWith(".jar") ? main.substring(0, main.length() - 4) : main.substring(main.lastIndexOf('.') + 1);
    }

    public static String getOfficialApplicationId() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        return getApplicationName() + "/" + ProcessHandle.current().pid() + "@" + host;
    }
}
