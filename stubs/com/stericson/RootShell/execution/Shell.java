/*
 * Stand-in for RootShell's Shell (the library is not served). There is no rooted device here, so
 * this shell never runs anything: it records each command it is given, in COMMANDS and in the log.
 */
package com.stericson.RootShell.execution;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Shell {
    /** Every command line handed to a root shell, oldest first. */
    public static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<String>());

    public Command add(Command command) {
        record(command.getCommand());
        return command;
    }

    public static void record(String line) {
        Log.i("RootShell", "recorded, not run: " + line);
        COMMANDS.add(line);
    }
}
