/*
 * Checks under Robolectric that a debug line reaches disk. LogUtils is pointed at a new directory
 * inside a temporary folder and set to DEBUG, then a single call to d must leave exactly one file
 * there whose text ends with the formatted line.
 */
package com.galsatec.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void debugLineIsAppendedToTheLogFile() throws Exception {
        File dir = new File(folder.getRoot(), "BluetoothLog");
        LogUtils.setLogDir(dir.getPath());
        LogUtils.setLogLevel(LogUtils.LogLevel.DEBUG);
        LogUtils.d("MessageThread", "connected");
        File[] files = dir.listFiles();
        // Exactly one file is expected, so the logger must create the directory and write only one
        // file for this line.
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // Only the tail is checked: a space, the level letter D, the tag, the message and a
        // closing newline. Anything before the space is not checked.
        assertTrue(text, text.endsWith(" D/MessageThread: connected\n"));
    }
}
