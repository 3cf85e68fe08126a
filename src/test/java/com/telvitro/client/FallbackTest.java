/*
 * Writes bytes that are not a library at the update path and checks the fallback: the update is
 * chosen at first, the game still starts with only nativeSetKeyboardBridge recorded, and
 * afterwards maGameCanNap names the APK's libmain.so because the failure mark persists.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FallbackTest {

    @Test
    public void anUpdateThatFailsToLoadIsMarkedAndTheApkLibraryRuns() throws Exception {
        Engine.installApk();
        Context app = RuntimeEnvironment.getApplication();
        File update = Engine.updateLibrary();
        Files.writeString(update.toPath(), "not a library");
        assertEquals(update.getAbsolutePath(), TaiDuLieuActivity.maGameCanNap(app));

        Engine.startGame();
        assertEquals(List.of("nativeSetKeyboardBridge"), Engine.record());
        assertEquals(new File(System.getProperty("java.library.path"), "libmain.so").getAbsolutePath(),
                TaiDuLieuActivity.maGameCanNap(app));
    }
}
