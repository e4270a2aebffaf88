/*
 * Writes log lines to a text file as encrypted hex lines. print formats each line with a
 * timestamp, tag and level letter and pushes it into an RxJava emitter. The stream gathers lines
 * into batches and hands each batch, on the io scheduler, to LogFileManager. LogFileManager checks
 * storage permission, opens the log file (archiving old files into per-date folders and rotating
 * it when it grows past 5 MB), encrypts every non-empty line with a key derived from the file
 * name, and appends the results. ContextHolder keeps the one shared printer and the application
 * context, which init must set before the first batch is written.
 */
package app.log;

import android.content.Context;
import android.util.Log;

import app.codec.TextUtil;
import app.device.PermissionUtil;
import app.util.hex.HexUtils;
import encoding.Utf8Codec;
import crypto.CryptoUtils.CryptoUtil;
import util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observables.GroupedObservable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observer;

public class FileLogPrinter implements LogPrinter {

    // Placeholder key material.
    public static final byte[] saltA = new byte[32];
    public static final byte[] saltB = new byte[32];
    public static final byte[] saltC = new byte[16];

    /**
     * The subscribe callback below assigns this while the subscription field is being initialised;
     * this null initialiser runs first only because it is declared first, so the two fields must
     * keep this order.
     */
    public ObservableEmitter<String> emitter = null;

    // Log lines are buffered for up to 10 seconds or 100 entries before being written.
    public final Disposable subscription = Observable.create(new ObservableOnSubscribe<String>() {
        // Runs once, when the chain below is subscribed during construction, so the emitter exists
        // before any call to print.
        @Override
        public void subscribe(ObservableEmitter<String> emitter) {
            // serialize() wraps the emitter so onNext calls from different threads reach the
            // buffer one at a time.
            FileLogPrinter.this.emitter = emitter.serialize();
        }
    })
            .buffer(10000L, TimeUnit.MILLISECONDS, 100)
            .observeOn(Schedulers.io())
            .subscribe(new LogFileManager());

    /**
     * Tag from the most recent print call, reused by writeLogs as the logcat tag for its own error
     * message.
     */
    public static String lastTag;

    public FileLogPrinter() {
    }

    /**
     * Static state shared by every LeveledLogger with file output: they all get the same printer,
     * and the context from the latest init call replaces any earlier one.
     */
    public static class ContextHolder {
        public static final FileLogPrinter instance = new FileLogPrinter();

        public static Context appContext;

        public static FileLogPrinter getInstance() {
            return ContextHolder.instance;
        }

        public static Context getAppContext() {
            return ContextHolder.appContext;
        }

        public static void setAppContext(Context context) {
            ContextHolder.appContext = context;
        }
    }

    /**
     * Stores the context first, because writeLogs reads it from ContextHolder on every batch.
     */
    public static FileLogPrinter init(Context appContext) {
        ContextHolder.setAppContext(appContext);
        return ContextHolder.getInstance();
    }

    @Override
    public void print(String level, String tag, String message, Throwable t) {
        // After disposal the stream no longer accepts lines, so they are dropped here.
        if (subscription.isDisposed()) {
            return;
        }

        lastTag = tag;

        // A new formatter per call, because SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Example: tag Net, level w and message hi give "[<timestamp> Net - w] hi".
        String s = String.format("[%s %s - %s] %s", formatter.format(new Date()), tag, level, message);
        if (t != null) {
            // Only the throwable's toString (class name and message) is appended on a new line; no
            // stack trace is written.
            s = String.format("%s\n%s", s, t.toString());
        }

        emitter.onNext(s);
    }

    /**
     * Receives each buffered batch on an io thread. An empty batch still opens the log file, which
     * runs archiving and trimming, and then appends nothing.
     */
    public static class LogFileManager implements Consumer<List<String>> {


        @Override
        public void accept(List<String> messages) {
            FileLogPrinter.LogFileManager.this.writeLogs(messages);
        }

        public final void writeLogs(List<String> messages) {
            PermissionUtil.PermissionResult permissionResult = PermissionUtil.checkPermission(ContextHolder.getAppContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
            // The permission result is only enforced where runtime permissions apply. A refused
            // batch is announced by broadcast and discarded, not retried.
            if (PermissionUtil.isRuntimePermissionRequired() && permissionResult != PermissionUtil.PermissionResult.GRANT) {
                try {
                    PermissionUtil.broadcastPermissionStatus(ContextHolder.getAppContext(),
                            10001, permissionResult);
                } catch (Exception e) {
                    Log.e(lastTag, "Exception occurred during broadcast permission request WRITE_EXTERNAL_STORAGE.");
                }
                return;
            }
            // The file is opened (and archived or trimmed) before encrypting, because the key
            // depends on the name of the file that will receive the lines.
            File log = openLogFile();

            List<String> encryptedMessages = encryptEntries(log, messages);
            // Appends one hex line per encrypted message to the end of the file.
            FileUtils.writeLines(log, encryptedMessages, true);
        }

        /**
         * Returns null when messages is null. Null or empty strings are skipped, so the result can
         * be shorter than the input. The key is derived once per batch, and each message is UTF-8
         * encoded, encrypted with that key and saltC as IV, then hex-encoded.
         */
        public final List<String> encryptEntries(final File log, List<String> messages) {
            List<String> encryptedMessages = null;
            if (messages != null) {
                encryptedMessages = new ArrayList<>();

                byte[] inputKey = deriveKey(log.getName());
                for (String msg : messages) {
                    if (!TextUtil.isNullOrEmpty(msg)) {
                        byte[] encryptedMessage = CryptoUtil.encryptWithIv(inputKey, FileLogPrinter.getSaltC(), Utf8Codec.encode(msg));
                        encryptedMessages.add(HexUtils.bytesToHex(encryptedMessage));
                    }
                }
            }
            return encryptedMessages;
        }

        // The per-file key is built from two 16-byte halves, each encrypted from the file name.
        public final byte[] deriveKey(String fileName) {
            try {
                byte[] output = new byte[32];
                byte[] keyA = CryptoUtil.encryptWithIv(FileLogPrinter.getSaltA(), FileLogPrinter.getSaltC(), Utf8Codec.encode(fileName));
                byte[] keyB = CryptoUtil.encryptWithIv(FileLogPrinter.getSaltB(), FileLogPrinter.getSaltC(), Utf8Codec.encode(fileName));

                System.arraycopy(keyA, 0, output, 0, 16);
                System.arraycopy(keyB, 0, output, 16, 16);
                return output;
            } catch (Exception ex) {
                // Any failure, including a short cipher output, is rethrown with only its message;
                // the original exception is not attached as the cause.
                throw new RuntimeException("Generate Key fail. " + ex.getMessage());
            }
        }

        public final File openLogFile() {
            File logFile = FileUtils.getLogFile("ss/log/ssmobilelog", "txt");

            // Archiving runs before trimming. Archiving can move the log file itself into a date
            // folder, which is why trimOversized checks existence again.
            if (logFile.exists()) {
                archiveYesterday(logFile);
                trimOversized(logFile);
            } else {
                FileUtils.createFile(logFile, true);
            }

            return logFile;
        }

        /**
         * Acts only when the file exceeds 5,000,000 bytes. Files whose names start with the log
         * file's name are sorted by name, all but the first 19 are deleted, and the survivors are
         * then renumbered. Name order is lexicographic, so "x.txt.10" sorts before "x.txt.2".
         */
        public final void trimOversized(final File logFile) {
            final File logDir = logFile.getParentFile();
            if (logFile.exists() && logFile.length() > 5 * 1000000) {
                Observable.fromArray(logDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isFile() && pathname.getName().startsWith(logFile.getName());
                    }
                })).sorted(new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                }).skip(19L).subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(File t) {
                        t.delete();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onComplete() {
                        // Rotation runs only after every deletion has been emitted, so it
                        // renumbers just the surviving files.
                        rotateFiles(logFile);
                    }
                });
            }
        }

        /**
         * Computes local midnight today. If any matching file was last modified before it, old
         * date folders are pruned and then all matching files are moved into date folders.
         */
        public final void archiveYesterday(final File logFile) {
            final File logDir = logFile.getParentFile();

            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            final long todayStart = now.getTimeInMillis();

            File[] files = logDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && pathname.getName().startsWith(logFile.getName()) &&
                            pathname.lastModified() < todayStart;
                }
            });

            if (files != null && files.length > 0) {
                // Pruning runs before archiving creates a new folder, so at most seven folders
                // remain afterwards.
                pruneDirectories(logFile);

                // Reuses the calendar at midnight today and steps back one day to get yesterday's
                // start.
                now.add(Calendar.DATE, -1);
                final long yesterdayStart = now.getTimeInMillis();
                archiveByDate(logFile, todayStart, yesterdayStart);
            }
        }

        /**
         * Sorts every subdirectory of the log directory by name, descending; with yyyyMMdd names
         * that puts the newest first. The first six are kept and the rest deleted. Example: eight
         * folders, so the two oldest are removed.
         */
        public final void pruneDirectories(final File logFile) {
            File logDir = logFile.getParentFile();
            File[] directories = logDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            Observable.fromArray(directories).sorted(new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return rhs.getName().compareTo(lhs.getName());
                }
            }).skip(6L).subscribe(new Consumer<File>() {
                @Override
                public void accept(File file) {
                    FileUtils.deleteFile(file);
                }
            });
        }

        public final void archiveByDate(final File logFile, final long todayStart, final long yesterdayStart) {
            final File logDir = logFile.getParentFile();
            File[] files = logDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && pathname.getName().startsWith(logFile.getName());
                }
            });

            // Files are grouped by date and moved into one folder per date.
            Observable.fromArray(files).sorted(new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            }).groupBy(new Function<File, String>() {
                @Override
                public String apply(File file) {
                    String datePattern = "yyyyMMdd";
                    SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
                    // Files modified after today's midnight are filed under yesterday's date; the
                    // rest use their own modification date. Example: a file written at 00:05 today
                    // goes into yesterday's folder.
                    if (file.lastModified() > todayStart) {
                        return formatter.format(new Date(yesterdayStart));
                    } else {
                        return formatter.format(new Date(file.lastModified()));
                    }
                }
            }).subscribe(new Consumer<GroupedObservable<String, File>>() {
                @Override
                public void accept(final GroupedObservable<String, File> group) {
                    String dateString = group.getKey();
                    final File archiveFile = new File(logDir.getAbsolutePath() + File.separator + dateString);
                    if (archiveFile.exists()) {
                        // Removes what already sits at the folder path when File.delete can, which
                        // is a plain file or an empty directory.
                        archiveFile.delete();
                    }
                    FileUtils.createFile(archiveFile, false);

                    group.subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File file) {
                            // Moves the file into the date folder under its original name.
                            file.renameTo(new File(archiveFile.getAbsolutePath() + File.separator + file.getName()));
                        }
                    });
                }
            });
        }

        /**
         * Reads the number after the base name plus one separator character. Examples: "log.txt.3"
         * gives 3; "log.txt" or a non-numeric suffix gives 0.
         */
        private static int rotationIndex(File file, String baseName) {
            String name = file.getName();
            if (name.length() <= baseName.length() + 1) {
                return 0;
            }
            try {
                return Integer.parseInt(name.substring(baseName.length() + 1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * Renames every matching file to path.N, taking files from the highest suffix down.
         * Example: log.txt, log.txt.1 and log.txt.2 become .3, .2 and .1 in that order. Descending
         * order means each target name has just been vacated when suffixes are contiguous, and the
         * base name is freed for new writes.
         */
        public final void rotateFiles(final File logFile) {
            final File logDir = logFile.getParentFile();
            final String path = logFile.getAbsolutePath();
            final File[] files = logDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && pathname.getName().startsWith(logFile.getName());
                }
            });
            Observable.fromArray(files).sorted(new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Integer.compare(rotationIndex(rhs, logFile.getName()), rotationIndex(lhs, logFile.getName()));
                }
            }).subscribe(new Consumer<File>() {
                // Starts one above the file count so the first decrement yields files.length.
                public int index = files.length + 1;

                @Override
                public void accept(File file) {
                    --index;
                    String filePath = path + "." + index;
                    file.renameTo(new File(filePath));
                }
            });
        }
    }

    /**
     * The three salts are read only through these getters, by deriveKey and encryptEntries.
     */
    public static byte[] getSaltA() {
        return saltA;
    }

    public static byte[] getSaltB() {
        return saltB;
    }

    public static byte[] getSaltC() {
        return saltC;
    }
}
