/*
 * Collects timestamped log lines and appends them to a log file in an app-named directory on
 * external storage. add either writes each entry at once or buffers it. A buffer over 10000
 * characters is handed to a one-thread pool, while flushBuffer and getLogsArchiveUri write what
 * remains on the calling thread. A new file starts when none is open, the open one was deleted, or
 * it has grown past 10 MiB, and each new file triggers age and count pruning. getLogsArchiveUri
 * zips every non-archive file and then deletes them, so only archives stay.
 */
package com.belrito.android.utils;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes logs to file
 * 
 */
public class LogFileWriter {

  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * clearOldLogs parses file names back with this same pattern, so both must stay in step.
   */
  private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");

  /**
   * 7*24*60*60*1000 = 604,800,000, which fits in an int, so the int arithmetic does not overflow.
   */
  private static final long SEVEN_DAYS_IN_MILLIS = 7 * 24 * 60 * 60 * 1000;

  /**
   * 10,485,760 bytes. It is checked only before a write, so a file can exceed it by one write.
   */
  private static final int MAX_LOG_FILE_SIZE = 10 * 1024 * 1024;

  /**
   * How many dated .log files survive count pruning once age pruning is done.
   */
  private static final int FILES_TO_KEEP = 4;

  private static final String LOG_EXTENSION = ".log";

  private static final String ZIP_EXTENSION = ".zip";

  private static final int ARCHIVE_BUFFER_SIZE = 8 * 1024;

  public static final String OS_VERSION = Build.VERSION.RELEASE;

  public static final String DEVICE = Build.MODEL;

  private File lastLogFile;

  private boolean flushOnEveryWrite;

  private File logDir;

  private String appName;

  private String versionName;

  /**
   * Replaced rather than cleared when handed off, so a pool task owns the old instance alone.
   */
  private StringBuffer logBuffer;

  /**
   * One worker and room for 10 queued tasks. Once one write is running and ten are waiting, the
   * next hand-off is rejected and its entries are dropped.
   */
  private ThreadPoolExecutor writeFilePool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
      new ArrayBlockingQueue<Runnable>(10));

  /**
   * @param appName - used to create log directory and log file names
   * @param versionName - added as metadata to logs, can be null
   */
  public LogFileWriter(String appName, String versionName) {
    // Spaces become underscores because the name is used for the directory and for file names.
    this.appName = appName.replace(' ', '_');
    this.versionName = versionName;
    logBuffer = new StringBuffer();
  }

  protected String getAppName() {
    return this.appName;
  }

  protected String getVersionName() {
    return this.versionName;
  }

  /**
   * @param flushOnEveryWrite - if true then each log entry is flushed to file
   */
  protected void setFlushOnEveryWrite(boolean flushOnEveryWrite) {
    this.flushOnEveryWrite = flushOnEveryWrite;
  }

  /**
   * Add entry to in memory buffer. If there are more than 10000 characters in buffer then the buffer
   * content is flushed to file.
   * 
   * @param message - message in log
   */
  public synchronized void add(String message) {
    Date now = new Date();
    // Each entry becomes "<timestamp> <message>\n", where message is the "tag msg" string built by
    // Log.
    String s = new StringBuilder(TIME_FORMAT.format(now)).append(" ").append(message).append('\n')
        .toString();
    if (flushOnEveryWrite) {
      writeToFile(s);
    } else {
      logBuffer.append(s);
      // size of buffer is approximately size of buffer in bytes
      if (logBuffer.length() > 10000) {
        // This write is asynchronous, so entries may still be unwritten when add returns.
        writeBufferToFile();
      }
    }
  }

  /**
   * Method has to be called before application dies.
   */
  public synchronized void flushBuffer() {
    // An empty buffer writes nothing, so no log file is created.
    if (logBuffer.length() > 0) {
      writeToFile(logBuffer);
      logBuffer = new StringBuffer();
    }
  }

  /**
   * @return URI of a zip archive with the current logs
   * @throws FileNotFoundException if no logs are available to archive
   */
  public synchronized Uri getLogsArchiveUri() throws FileNotFoundException {
    // Flushing first puts the latest entries into the archive.
    if (logBuffer.length() > 0) {
      writeToFile(logBuffer);
      logBuffer = new StringBuffer();
    }
    File logsDir = getLogsDirectory();
    File[] logs = logsDir.listFiles();
    if (logs != null && logs.length > 0) {
      try {
        File zipFile = zipLogs(logs);
        // Only names containing ".zip" survive, so earlier archives are kept. The next write then
        // opens a fresh log file because lastLogFile is gone.
        clearLogs(true);
        return Uri.fromFile(zipFile);
      } catch (IOException e) {
        // go to throw exception
      }
    }
    // Reached when the directory is empty or unreadable, or when zipLogs fails, including the case
    // where only archives were present.
    throw new FileNotFoundException();
  }

  /**
   * Deletes all files from logs directory.
   */
  public void deleteAllLogs() {
    clearLogs(false);
  }

  /**
   * @return log files directory
   */
  public File getLogsDirectory() {
    // Rebuilt if the directory was removed since the last call; the mkdirs result is not checked.
    if (logDir == null || !logDir.exists()) {
      logDir = new File(Environment.getExternalStorageDirectory(), appName);
      logDir.mkdirs();
    }
    return logDir;
  }

  private void writeBufferToFile() {
    // Swapped under add's lock so that later entries go into a new buffer while the pool writes
    // this one.
    final StringBuffer tempBuffer = logBuffer;
    logBuffer = new StringBuffer();
    try {
      writeFilePool.execute(new Runnable() {
        @Override
        public void run() {
          writeToFile(tempBuffer);
        }
      });
    } catch (RejectedExecutionException e) {
      // if rejected then we ignore buffer contents
    }
  }

  private void clearLogs(boolean ignoreArchives) {
    File logsDir = getLogsDirectory();
    File[] logs = logsDir.listFiles();
    if (logs != null) {
      for (int i = 0; i < logs.length; i++) {
        // Uses contains, so any name with ".zip" anywhere in it is treated as an archive.
        if (ignoreArchives && logs[i].getName().contains(ZIP_EXTENSION)) {
          continue;
        }
        logs[i].delete();
      }
    }
  }

  /** deletes outdated and unwanted store log files */
  private void clearOldLogs() {
    File logsDir = getLogsDirectory();
    File[] logs = logsDir.listFiles();
    if (logs != null) {
      final String filenameStart = appName + "_";
      String name;
      long currentTime = System.currentTimeMillis();
      long logTime;
      File file;
      TreeMap<Long, File> appFiles = new TreeMap<Long, File>();
      TreeMap<Long, File> spiritFiles = new TreeMap<Long, File>();
      for (int i = 0; i < logs.length; i++) {
        file = logs[i];
        name = file.getName();
        // The prefix may match anywhere in the name, not only at the start.
        if (name.indexOf(filenameStart) > -1 && name.endsWith(LOG_EXTENSION)) {
          // For "<app>_<yyyy-MM-dd__HH-mm-ss>.log", this keeps only the timestamp part.
          name = name.substring(filenameStart.length(), name.indexOf(LOG_EXTENSION));
          try {
            // Names that do not parse are reported and left on disk.
            logTime = FILE_DATE_FORMAT.parse(name).getTime();
            if (currentTime - logTime > SEVEN_DAYS_IN_MILLIS) {
              file.delete();
            } else {
              // Keyed by creation time in ascending order; files sharing a timestamp collapse into
              // one key.
              appFiles.put(logTime, file);
            }
          } catch (ParseException e) {
            e.printStackTrace();
          }
        } else if (name.indexOf(filenameStart) > -1 && name.endsWith(ZIP_EXTENSION)) {
          name = name.substring(filenameStart.length(), name.indexOf(ZIP_EXTENSION));
          try {
            logTime = FILE_DATE_FORMAT.parse(name).getTime();
            if (currentTime - logTime > SEVEN_DAYS_IN_MILLIS) {
              // Archives are pruned by age only, never by count.
              file.delete();
            }
          } catch (ParseException e) {
            e.printStackTrace();
          }
        }
      }
      deleteObsoleteFiles(appFiles);
      deleteObsoleteFiles(spiritFiles);
    }
  }

  /**
   * Deletes the oldest files so that only the newest ones are kept.
   */
  private void deleteObsoleteFiles(TreeMap<Long, File> filesMap) {
    // With 6 files, len is 2, and the first two values in ascending time, the oldest, are deleted.
    if (filesMap.size() > FILES_TO_KEEP) {
      int len = filesMap.size() - FILES_TO_KEEP;
      Object[] files = filesMap.values().toArray();
      for (int i = 0; i < len; i++) {
        ((File) files[i]).delete();
      }
    }
  }

  /**
   * @return zip file with archived logs
   * @throws IOException
   */
  private File zipLogs(File[] files) throws IOException {
    String timestamp = FILE_DATE_FORMAT.format(new Date());
    File zipFile = new File(getLogsDirectory(), appName + "_" + timestamp + ZIP_EXTENSION);
    // The files array was listed before this archive existed, and .zip names are skipped anyway,
    // so it never zips itself.
    zipFile.createNewFile();
    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
    boolean hasFilesDifferentFromArchives = false;
    byte data[] = new byte[ARCHIVE_BUFFER_SIZE];
    try {
      for (int i = 0; i < files.length; i++) {
        if (files[i].getName().contains(ZIP_EXTENSION)) {
          continue;
        }
        hasFilesDifferentFromArchives = true;
        FileInputStream fi = new FileInputStream(files[i]);
        BufferedInputStream origin = new BufferedInputStream(fi, ARCHIVE_BUFFER_SIZE);
        try {
          String filePath = files[i].getPath();
          // Each entry is named by the part after the last "/", so the zip holds flat names.
          ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
          out.putNextEntry(entry);
          int count;
          while ((count = origin.read(data, 0, ARCHIVE_BUFFER_SIZE)) != -1) {
            out.write(data, 0, count);
          }
        } finally {
          origin.close();
        }
      }
    } finally {
      out.close();
    }
    // By now the stream is closed, so a zip with no entries is left on disk when this throws.
    if (!hasFilesDifferentFromArchives) {
      throw new FileNotFoundException();
    } else {
      return zipFile;
    }
  }

  private void writeToFile(StringBuffer buffer) {
    // Rotation also prunes old files, right after the new file is created so that it counts among
    // the newest.
    if (lastLogFile == null || !lastLogFile.exists() || lastLogFile.length() > MAX_LOG_FILE_SIZE) {
      lastLogFile = createLogFile();
      clearOldLogs();
    }
    BufferedWriter out = null;
    try {
      // Opened in append mode, below the header that createLogFile wrote.
      out = new BufferedWriter(new FileWriter(lastLogFile, true));
      out.write(buffer.toString());
    } catch (IOException e) {
      android.util.Log.e("Logger", e.getMessage(), e);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          android.util.Log.e("Logger", e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Same rotation and append as the StringBuffer version, used for per-entry writes without
   * buffering.
   */
  private void writeToFile(String log) {
    if (lastLogFile == null || !lastLogFile.exists() || lastLogFile.length() > MAX_LOG_FILE_SIZE) {
      lastLogFile = createLogFile();
      clearOldLogs();
    }
    FileWriter out = null;
    try {
      out = new FileWriter(lastLogFile, true);
      out.write(log);
    } catch (IOException e) {
      android.util.Log.e("Logger", e.getMessage(), e);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          android.util.Log.e("Logger", e.getMessage(), e);
        }
      }
    }
  }

  private File createLogFile() {
    String timestamp = FILE_DATE_FORMAT.format(new Date());
    File logFile = new File(getLogsDirectory(), appName + "_" + timestamp + LOG_EXTENSION);
    try {
      logFile.createNewFile();
    } catch (IOException e) {
      android.util.Log.e("Logger", e.getMessage(), e);
    }
    BufferedWriter out = null;
    try {
      // Not in append mode: it writes the header line as the file's first line.
      out = new BufferedWriter(new FileWriter(logFile));
      out.write(appName + " " + versionName + " " + OS_VERSION + " " + DEVICE + "\n");
    } catch (IOException e) {
      android.util.Log.e("Logger", e.getMessage(), e);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          android.util.Log.e("Logger", e.getMessage(), e);
        }
      }
    }
    return logFile;
  }

}
