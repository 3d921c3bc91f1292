/*
 * Uncaught exception handler that saves the exception's stack trace to the private file
 * "stack.trace" and then passes the exception on. It takes the previous default handler at
 * construction. It must therefore be built before being installed as the default, or it would
 * chain to itself.
 */
package ca.ixtevio.balu.ixtevio;

import android.app.Activity;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of an uncaught exception to the file "stack.trace" in the app's files
 * folder, then hands the exception on to the handler that was the default before this one.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final Activity app;

    public TopExceptionHandler(Activity app) {
        // Read once, at construction time. Installing another default handler later does not
        // change where exceptions are passed on to.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // MODE_PRIVATE replaces the file, so only the latest crash's trace is kept.
        try (FileOutputStream out = app.openFileOutput("stack.trace", Context.MODE_PRIVATE)) {
            out.write(trace.toString().getBytes());
        } catch (IOException ioe) {
            // A write failure is only printed. Passing the exception on below still happens.
            ioe.printStackTrace();
        }
        // When there was no earlier default handler, the exception stops here.
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, e);
    }
}
