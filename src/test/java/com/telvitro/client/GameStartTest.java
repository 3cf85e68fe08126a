/*
 * Checks the start-up path: the launcher sets the check flag, hides the bars, opens the game and
 * finishes. The game copies its ui assets out, and a game opened without the check goes back to
 * the launcher without touching the engine.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Before
    public void setUp() {
        Engine.installApk();
        // The flag is static, so it is cleared here so that each test begins as a process that has
        // not run the check.
        TaiDuLieuActivity.sDaKiemCapNhat = false;
    }

    @Test
    public void launcherRunsTheCheckAndOpensTheGame() throws Exception {
        TaiDuLieuActivity launcher = Robolectric.buildActivity(TaiDuLieuActivity.class).setup().get();

        assertTrue(TaiDuLieuActivity.sDaKiemCapNhat);
        int bars = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking with the three bar flags compares only those, whatever else the decor view has
        // set.
        assertEquals(bars, launcher.getWindow().getDecorView().getSystemUiVisibility() & bars);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MuMainNativeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        Robolectric.buildActivity(MuMainNativeActivity.class, next).setup();
        assertEquals(List.of("nativeSetKeyboardBridge"), Engine.record());
    }

    @Test
    public void uiFilesAreCopiedOutAndSameSizeOnesSkipped() throws Exception {
        MuMainNativeActivity game = Engine.startGame().get();
        File ui = new File(game.getExternalFilesDir(null), "ui");
        assertEquals("khung chinh\n", Files.readString(new File(ui, "khung.txt").toPath()));
        assertEquals("nut dang nhap, nut thoat\n", Files.readString(new File(ui, "nut.txt").toPath()));

        Files.writeString(new File(ui, "khung.txt").toPath(), "KHUNG CHINH\n");
        Files.writeString(new File(ui, "nut.txt").toPath(), "cu\n");
        Engine.startGame();
        // khung.txt was replaced by text of the same 12-byte length, so the second start keeps it;
        // nut.txt shrank from 25 to 3 bytes and is copied out again.
        assertEquals("KHUNG CHINH\n", Files.readString(new File(ui, "khung.txt").toPath()));
        assertEquals("nut dang nhap, nut thoat\n", Files.readString(new File(ui, "nut.txt").toPath()));
    }

    @Test
    public void gameWithoutTheCheckGoesBackToTheLauncher() throws Exception {
        ActivityController<MuMainNativeActivity> controller = Robolectric.buildActivity(MuMainNativeActivity.class).create();
        MuMainNativeActivity game = controller.get();

        assertEquals(TaiDuLieuActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        controller.destroy();
        // The redirected game finishes before reaching the engine, so the key press and destroy
        // leave the record empty, with no keyboard bridge set or cleared.
        assertEquals(List.of(), Engine.record());
    }
}
