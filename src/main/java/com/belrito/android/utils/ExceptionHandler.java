/*
 * Installs itself as the process-wide default uncaught-exception handler the first time
 * getInstance is called, keeping whatever handler was there before. When enabled, a crash writes a
 * file into Log's logs directory holding a header of app name, version, OS release and device
 * model, followed by the stack trace of the throwable and each of its causes. The previous handler
 * then always gets the exception. Log.setApplicationName must run first so that Log.fileWriter
 * exists; without it the failure is swallowed and only the previous handler runs.
 */
package com.belrito.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class allows to write exceptions to local file.
 * Has to be enabled using {@link #setEnabled(boolean)} method.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

  private static final String TAG = ExceptionHandler.class.getSimpleName();

  /**
   * Time comes before date, and hyphens are used instead of colons, so the result can be used in a
   * file name.
   */
  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH-mm-ss-SSS_yyyy-MM-dd");

  /**
   * Created lazily, and creating it also registers the handler.
   */
  private static ExceptionHandler instance;

  /**
   * Starts false, so installing the handler writes nothing until setEnabled(true) is called.
   */
  private boolean isEnabled = false;

  /**
   * May be null when no handler was set before this one.
   */
  private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

  public static ExceptionHandler getInstance() {
    if (instance == null) {
      instance = new ExceptionHandler();
    }
    return instance;
  }

  private ExceptionHandler() {
    // The current default must be read before this object replaces it; otherwise the field would
    // hold this object and delegation would call itself.
    defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  public void setEnabled(boolean isEnabled) {
    Log.d(TAG, "Save crashes in Local file: " + isEnabled);
    this.isEnabled = isEnabled;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    try {
      if (isEnabled) {
        Log.e(TAG, "Local file crash reporting caught. Building report.");
        writeExceptionToFile(t, e);
      }
    } catch (Throwable ex) {
      // currently nothing we can do here...
    }

    // give default handler chance to process error
    if (defaultExceptionHandler != null) {
      // Runs after file writing, even if that writing threw, so the platform's normal crash
      // handling still happens.
      defaultExceptionHandler.uncaughtException(t, e);
    }
  }

  private void writeExceptionToFile(Thread t, Throwable e) {
    try {
      String timestamp = TIME_FORMAT.format(new Date());
      File logFile = new File(Log.getLogsDirectory(), "crash_" + timestamp + ".log");
      // If the file already exists, the FileOutputStream below still truncates it.
      logFile.createNewFile();
      PrintWriter out = new PrintWriter(new FileOutputStream(logFile));
      LogFileWriter fw = Log.fileWriter;
      out.write(fw.getAppName() + " " + fw.getVersionName() + " " + LogFileWriter.OS_VERSION + " "
          + LogFileWriter.DEVICE + "\n");
      out.write("[StackTrace]=");
      writeStackTrace(e, out);
      out.flush();
      out.close();
    } catch (IOException err) {
      Log.e(TAG, err.getMessage(), err);
    }
  }

  /**
   * printStackTrace already prints the "Caused by" chain, and the loop then prints each cause
   * again as its own block. A throwable with one cause therefore writes two blocks.
   */
  private void writeStackTrace(Throwable th, PrintWriter printWriter) {
    while (th != null) {
      th.printStackTrace(printWriter);
      th = th.getCause();
    }
  }

}
