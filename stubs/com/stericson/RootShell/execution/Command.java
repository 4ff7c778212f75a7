/*
 * Stand-in for RootShell's Command (the library is not served): the shell lines to run. The id that
 * callers give is not kept, as nothing reads it.
 */
package com.stericson.RootShell.execution;

public class Command {
    private final String[] command;

    public Command(int id, String... command) {
        this.command = command;
    }

    public String getCommand() {
        return String.join("\n", command);
    }
}
