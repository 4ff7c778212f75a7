/*
 * Stand-in for RootTools (the library is not served): the rooted device's shell. Whether root and
 * busybox are there comes from the system properties "roottools.root" and "roottools.busybox"
 * (granted unless set to false); commands are recorded by Shell and never run.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public final class RootTools {
    private static final Shell ROOT_SHELL = new Shell();

    private RootTools() {
    }

    public static boolean isAccessGiven() {
        return !"false".equals(System.getProperty("roottools.root"));
    }

    public static boolean isBusyboxAvailable() {
        return !"false".equals(System.getProperty("roottools.busybox"));
    }

    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        if (root && !isAccessGiven())
            throw new RootDeniedException("Root Access Denied");
        return ROOT_SHELL;
    }

    /** Kills every process of that name through busybox's killall, as root. */
    public static boolean killProcess(String processName) {
        if (!isAccessGiven() || !isBusyboxAvailable())
            return false;
        Shell.record("busybox killall " + processName);
        return true;
    }
}
