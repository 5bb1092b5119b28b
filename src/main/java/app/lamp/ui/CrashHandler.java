package app.lamp.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/** Logs an uncaught exception with the app version and device to an app-private file, then passes it on. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Context context;
    private Thread.UncaughtExceptionHandler previous;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            out.println("version: " + info.versionName + " (" + info.versionCode + ")");
        } catch (Exception e) {
            out.println("version: unknown");
        }
        out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT);
        ex.printStackTrace(out);
        out.flush();
        Log.e("CrashHandler", text.toString());
        try (FileOutputStream file = context.openFileOutput("crash-" + System.currentTimeMillis() + ".log", Context.MODE_PRIVATE)) {
            file.write(text.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e("CrashHandler", "crash log not written", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
