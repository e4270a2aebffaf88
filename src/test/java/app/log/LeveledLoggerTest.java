/*
 * Covers several logging behaviours. LeveledLogger's level filtering and its handling of format
 * failures are checked through a capturing printer, along with its rule that logcat or the file
 * must be on. The file printer's directory pruning and file rotation are checked too, as is
 * LogcatPrinter's splitting of long messages.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LeveledLoggerTest {

    @Test
    public void onlyMessagesAtOrBelowTheLevelArePrinted() {
        // Level 2 lets error and warn through and stops info, debug and verbose, as the checks
        // below show.
        LeveledLogger logger = new LeveledLogger(2, "T", true, false, RuntimeEnvironment.getApplication());
        final List<String> printed = new ArrayList<>();
        // The default printers are swapped for a single recorder of level and message.
        logger.printers.clear();
        logger.printers.add(new LogPrinter() {
            @Override public void print(String level, String tag, String message, Throwable t) {
                printed.add(level + ":" + message);
            }
        });
        assertTrue(logger.isWarnEnabled());
        assertFalse(logger.isInfoEnabled());
        logger.error("e %d", 1);
        logger.warn("w");
        logger.info("i");
        logger.debug("d");
        logger.verbose("v");
        // The %d gets a String, so formatting fails. The logger does not throw; it reports an
        // error line that names the conversion and the argument's class.
        logger.error("bad %d", "text");
        // The captured lines are checked only after the main looper has run its queued work.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("e:e 1", "w:w", "e:Failed to log message :: d != java.lang.String"), printed);
    }

    @Test(expected = IllegalStateException.class)
    public void aLoggerNeedsLogcatOrTheFile() {
        new LeveledLogger(5, "T", false, false, RuntimeEnvironment.getApplication());
    }

    @Test
    public void fileLogKeepsTheNewestArchivesAndEveryRotatedFile() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();
        for (int day = 1; day <= 8; day++) {
            // Eight date-named folders, 20261201 to 20261208, sit beside the current log and one
            // rotated copy.
            new File(dir, "2026120" + day).mkdir();
        }
        File log = new File(dir, "ssmobilelog.txt");
        Files.write(log.toPath(), "newest".getBytes());
        Files.write(new File(dir, "ssmobilelog.txt.1").toPath(), "older".getBytes());
        FileLogPrinter.LogFileManager manager = new FileLogPrinter.LogFileManager();

        manager.pruneDirectories(log);
        // Rotation moves each file up one number: ssmobilelog.txt becomes .1, and the old .1
        // becomes .2.
        manager.rotateFiles(log);

        assertFalse(new File(dir, "20261202").exists());
        assertTrue(new File(dir, "20261208").exists());
        assertEquals("newest", new String(Files.readAllBytes(new File(dir, "ssmobilelog.txt.1").toPath())));
        assertEquals("older", new String(Files.readAllBytes(new File(dir, "ssmobilelog.txt.2").toPath())));
    }

    @Test
    public void logcatGetsEveryLevelInChunksOf4000() {
        StringBuilder message = new StringBuilder();
        // 8001 characters split into 4000, 4000 and 1, which with the "debug" line makes four
        // entries.
        for (int i = 0; i < 8001; i++) {
            message.append('x');
        }
        ShadowLog.clear();
        LogcatPrinter.getInstance().print("d", "T", "debug", null);
        LogcatPrinter.getInstance().print("e", "T", message.toString(), null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(4, logs.size());
        assertEquals("debug", logs.get(0).msg);
        assertEquals(4000, logs.get(1).msg.length());
        assertEquals(1, logs.get(3).msg.length());
    }
}
