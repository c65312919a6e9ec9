package com.ibm.gsk.ikeyman.command.cli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Runs the tool's start as a user does, with no input, and keeps what it printed.
 */
final class ToolRunner {

    private ToolRunner() {
    }

    /** What one run printed and returned. */
    record Result(int status, String out, String err) {
    }

    /** A run that returns the exit status. */
    interface Run {
        int run() throws Exception;
    }

    static Result tool(String... args) {
        return capture(() -> Main.run(args));
    }

    static Result capture(Run run) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            // An empty stdin means any prompt for input sees end of stream at once instead of
            // waiting on the console.
            System.setIn(new ByteArrayInputStream(new byte[0]));
            int status = run.run();
            return new Result(status, outBytes.toString(), errBytes.toString());
        } catch (Exception e) {
            // Any failure of the run becomes an assertion error, so callers need not declare
            // checked exceptions.
            throw new AssertionError(e);
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
    }
}
