package com.telvitro.client;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The test's side of the engine: the stand-in engine's record, and the game started as the launcher starts it. */
final class Engine {
    private static final File RECORD = new File(System.getenv("MU_ENGINE_LOG"));

    private Engine() {}

    /**
     * Plays Android's package manager: the APK's native folder is the one the build put the stand-in engine in.
     * Also starts the engine's record afresh.
     */
    static void installApk() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        RECORD.delete();
    }

    /** Where an update puts the engine library, in the app's private files. */
    static File updateLibrary() {
        File update = new File(RuntimeEnvironment.getApplication().getFilesDir(), "capnhat/libmain.so");
        update.getParentFile().mkdirs();
        return update;
    }

    static List<String> record() throws IOException {
        return RECORD.exists() ? Files.readAllLines(RECORD.toPath()) : List.of();
    }

    /** The launcher screen runs the check and starts the game. */
    static ActivityController<MuMainNativeActivity> startGame() {
        TaiDuLieuActivity launcher = Robolectric.buildActivity(TaiDuLieuActivity.class).setup().get();
        return Robolectric.buildActivity(MuMainNativeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }
}
