/*
 * Installs itself as the process-wide default handler for uncaught exceptions. For each crash it
 * saves the stack traces and a millisecond timestamp under one preference key, then passes the
 * exception to whichever handler was installed before. Saving goes through
 * AppPreferences.getInstance(), so App initialises AppPreferences before calling install.
 */
package app.core;

import android.content.Context;

import app.util.AppPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static Thread.UncaughtExceptionHandler defaultHandler;
    private static Context appContext;
    /**
     * Built eagerly at class load. The constructor is private, so this is the only instance that
     * install can register.
     */
    private static CrashReporter instance = new CrashReporter();

    private CrashReporter() {
    }

    /**
     * Returns true in every case, including a null exception, so uncaughtException always goes on
     * to the previous handler when one exists.
     */
    private boolean report(Throwable exception) {
        if (exception == null) {
            return true;
        }

        exception.printStackTrace();
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // Walks the cause chain, printing each throwable's trace into the same buffer.
        do {
            exception.printStackTrace(printWriter);
            exception = exception.getCause();
        } while (exception != null);

        printWriter.close();
        String errorReport = result.toString();

        // The timestamp ends the report, followed by a dash and a newline.
        errorReport = errorReport + System.currentTimeMillis() + "-\n";

        // The key is fixed, so each crash overwrites the report saved by the one before.
        AppPreferences.getInstance().putString("handleException", errorReport);
        return true;
    }

    public static void install(Context context) {
        appContext = context;
        // The current handler is saved before it is replaced, so calling install a second time
        // would save this reporter as its own previous handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter.instance);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (report(e) && (defaultHandler != null)) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
