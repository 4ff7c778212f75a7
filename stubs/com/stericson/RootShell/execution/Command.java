/*
 * Stand-in for RootShell's Command (the library is not served): an id and the shell lines to run.
 */
package com.stericson.RootShell.execution;

public class Command {
    public final int id;
    public final String[] command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public String getCommand() {
        return String.join("\n", command);
    }
}
