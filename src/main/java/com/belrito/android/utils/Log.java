package com.belrito.android.utils;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging utility. Allows to switch on/off standard Android system logging ( {@link #enableLogging()},
 * {@link #disableLogging()}) and to write logs to local file ( {@link #enableWriteToFile()},
 * {@link #disableWriteToFile()}). File appending is buffered unless flushing on every write is set.
 * 
 * IMPORTANT 1: {@link #setApplicationName(String, String)} has to be called once in order to initialize
 * local file log writer. IMPORTANT 2: {@link #flushBuffer()} has to be called on application exit to
 * write collected logs.
 */
public class Log {

  public static final String CC = "CC - ";

  public static final String UI = "UI - ";

  private static boolean enabledLogging;

  private static boolean enabledWriteToFile;

  /**
   * Null until setApplicationName is called. Enabling file writing or calling any file method
   * before then throws NullPointerException.
   */
  protected static LogFileWriter fileWriter;

  /**
   * For example, getTagClient(Foo.class) returns "CC - Foo".
   */
  public static String getTagClient(Class<?> cls) {
    String res = CC + cls.getSimpleName();
    return res;
  }

  public static String getTagUI(Class<?> cls) {
    String res = UI + cls.getSimpleName();
    return res;
  }

  /**
   * started, finished and detector are info-level aliases.
   */
  public static void started(String tag, String msg) {
    i(tag, msg);
  }

  public static void finished(String tag, String msg) {
    i(tag, msg);
  }

  public static void detector(String tag, String msg) {
    i(tag, msg);
  }

  /**
   * Logcat output and file output are independent switches. The file write happens even when
   * logcat logging is off.
   */
  public static void i(String tag, String msg) {
    if (enabledLogging) {
      android.util.Log.i(tag, msg);
    }
    writeToFile(tag, msg);
  }

  public static void d(String tag, String msg) {
    if (enabledLogging) {
      android.util.Log.d(tag, msg);
    }
    writeToFile(tag, msg);
  }

  public static void v(String tag, String msg) {
    if (enabledLogging) {
      android.util.Log.v(tag, msg);
    }
    writeToFile(tag, msg);
  }

  public static void w(String tag, String msg) {
    if (enabledLogging) {
      android.util.Log.w(tag, msg);
    }
    writeToFile(tag, msg);
  }

  public static void e(String tag, String msg) {
    if (enabledLogging) {
      android.util.Log.e(tag, msg);
    }
    writeToFile(tag, msg);
  }

  public static void e(String tag, String msg, Throwable t) {
    if (enabledLogging) {
      android.util.Log.e(tag, msg, t);
    }
    writeToFile(tag, msg, t);
  }

  public static void i(String tag, String msg, Throwable t) {
    if (enabledLogging) {
      android.util.Log.i(tag, msg, t);
    }
    writeToFile(tag, msg, t);
  }

  /**
   * Sets the application name which will be used as prefix for log files. Also version name will be
   * saved to logs as metadata.
   * 
   * @param appName - Application name
   * @param verisonName - Application version name
   */
  public static void setApplicationName(String appName, String verisonName) {
    // Replaces the writer outright. Entries still buffered in a previous writer are lost unless
    // flushBuffer was called first.
    fileWriter = new LogFileWriter(appName, verisonName);
  }

  /**
   * @return log files archive URI
   * @throws FileNotFoundException if no logs are available to archive
   */
  public static Uri getLogsArchiveUri() throws FileNotFoundException {
    // Also writes pending entries and deletes the plain log files once they are archived.
    return fileWriter.getLogsArchiveUri();
  }

  /**
   * Permanently remove all application logs
   */
  public static void deleteAllLogs() {
    fileWriter.deleteAllLogs();
  }

  /**
   * Use with caution! Effect is that every log is immediately written to local file. May cause
   * performance issue.
   * 
   * @param flushOnEveryWrite - if true then each log entry is flushed to file.
   */
  public static void setFlushOnEveryWrite(boolean flushOnEveryWrite) {
    fileWriter.setFlushOnEveryWrite(flushOnEveryWrite);
  }

  /**
   * Switch on default Android logging (logcat)
   */
  public static void enableLogging() {
    enabledLogging = true;
  }

  /**
   * Switch off default Android logging (logcat)
   */
  public static void disableLogging() {
    enabledLogging = false;
  }

  /**
   * Allow writing to local file
   */
  public static void enableWriteToFile() {
    enabledWriteToFile = true;
  }

  /**
   * Disable writing to local file
   */
  public static void disableWriteToFile() {
    enabledWriteToFile = false;
  }

  /**
   * @return file directory used for logging
   */
  public static File getLogsDirectory() {
    return fileWriter.getLogsDirectory();
  }

  /**
   * Method has to be called before application dies.
   */
  public static void flushBuffer() {
    // Skipped while file writing is disabled, so entries buffered before disabling stay in memory.
    if (enabledWriteToFile) {
      fileWriter.flushBuffer();
    }
  }

  private static void writeToFile(String tag, String msg, Throwable t) {
    String trace = null;
    // The stack trace is only rendered when it will actually be written to a file. It follows the
    // message on a new line.
    if (enabledWriteToFile && t != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw);
      trace = sw.toString();
    }
    writeToFile(tag, msg + "\n" + trace);
  }

  private static void writeToFile(String tag, String msg) {
    if (enabledWriteToFile) {
      fileWriter.add(tag + " " + msg);
    }
  }

}
