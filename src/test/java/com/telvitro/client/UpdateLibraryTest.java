/*
 * Copies the APK's working libmain.so to the update path and checks, through the "ma game:" log
 * line under the MuMain tag, that the game loaded the update instead of the APK copy.
 */
package com.telvitro.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateLibraryTest {

    @Test
    public void aWorkingUpdateIsTheLibraryLoaded() throws Exception {
        Engine.installApk();
        File update = Engine.updateLibrary();
        Files.copy(new File(System.getProperty("java.library.path"), "libmain.so").toPath(), update.toPath());

        Engine.startGame();
        assertTrue(ShadowLog.getLogsForTag("MuMain").stream().anyMatch(l -> l.msg.equals("ma game: " + update.getAbsolutePath())));
    }
}
