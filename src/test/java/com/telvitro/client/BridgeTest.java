/*
 * Drives MuMainNativeActivity's static bridge methods and input callbacks the way the engine
 * would, after a full launch through the launcher. It checks both the Android side (dialogs,
 * keyboard, started intents, window flags) and the lines the engine library appended to its
 * record. Each test starts from an empty record, and told() strips the startup line, so each list
 * holds only what the test caused.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The test plays the engine: it calls the static bridge methods and reads what the engine was told. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private ActivityController<MuMainNativeActivity> controller;
    private MuMainNativeActivity game;

    @Before
    public void setUp() {
        Engine.installApk();
        controller = Engine.startGame();
        game = controller.get();
    }

    private List<String> told() throws Exception {
        // Bridge calls may post their work to the main thread, so idling the looper runs it before
        // the record is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> record = Engine.record();
        // Drops the first line, which the game's startup writes (nativeSetKeyboardBridge, as
        // GameStartTest shows), so this relies on startup having written it.
        return record.subList(1, record.size());
    }

    private EditText showBox(int seq, String text, boolean password, int maxLen, boolean digitsOnly) {
        MuMainNativeActivity.showTextInput(seq, text, password, maxLen, digitsOnly);
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        // The box's EditText holds focus once shown, so the dialog's focused view is the text
        // field.
        return (EditText) box.getCurrentFocus();
    }

    @Test
    public void keys() throws Exception {
        assertTrue(game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON)));
        assertTrue(game.dispatchKeyEvent(new KeyEvent(0, "xin chào", 0, 0)));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Shift+A comes through as action 0 (down), key code 29, character 65 ('A' after shift)
        // and meta 1 (META_SHIFT_ON). The multi-character event becomes one nativeOnTextInput, and
        // volume up adds no line.
        assertEquals(List.of("nativeOnKeyEvent 0 29 65 1 0", "nativeOnTextInput xin chào"), told());
    }

    @Test
    public void softKeyboard() {
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        MuMainNativeActivity.showKeyboardFromNative();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        MuMainNativeActivity.hideKeyboardFromNative();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void textBoxReportsTypingEnterOkAndBack() throws Exception {
        EditText box = showBox(7, "ab", false, 4, false);
        assertEquals("ab", box.getText().toString());
        // With maxLen 4, appending "cdef" to "ab" is cut to "abcd", and only this typing is
        // reported; the engine's own setTextInputText("xy") is not echoed back.
        box.append("cdef");
        MuMainNativeActivity.setTextInputText(7, "xy");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((ViewGroup) box.getParent()).getChildAt(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        box.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("nativeOnInputText 7 abcd", "nativeOnInputEnter 7 xy", "nativeOnInputEnter 7 xy",
                "nativeOnInputClosed 7"), told());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void textBoxTypesAndSeq() throws Exception {
        EditText box = showBox(1, "", true, 0, false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, box.getInputType());
        box = showBox(2, "12", true, 0, true);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, box.getInputType());
        showBox(3, "34", false, 0, true);
        // box still refers to the field from seq 2, so the same EditText is reused and retyped for
        // seq 3.
        assertEquals(InputType.TYPE_CLASS_NUMBER, box.getInputType());
        // Seq 2 is no longer current, so both calls change nothing; only hideTextInput(3) closes
        // the box, and none of the engine's calls add a record line.
        MuMainNativeActivity.setTextInputText(2, "99");
        MuMainNativeActivity.hideTextInput(2);
        assertEquals("34", box.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        MuMainNativeActivity.hideTextInput(3);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of(), told());
    }

    @Test
    public void link() {
        MuMainNativeActivity.openUrlFromNative("telvitro.com/tin");
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://telvitro.com/tin", opened.getDataString());
        MuMainNativeActivity.openUrlFromNative("http://telvitro.com");
        assertEquals("http://telvitro.com", shadowOf(game).getNextStartedActivity().getDataString());
        MuMainNativeActivity.openUrlFromNative("");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void focusBackHidesTheBars() {
        View decor = game.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        game.onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                decor.getSystemUiVisibility());
    }

    @Test
    public void teardown() throws Exception {
        showBox(5, "", false, 0, false);
        // Destroying dismisses the open box without a nativeOnInputClosed line; afterwards
        // showTextInput and openUrlFromNative record nothing and start no activity, and the only
        // line is nativeClearKeyboardBridge.
        controller.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MuMainNativeActivity.showTextInput(6, "", false, 0, false);
        MuMainNativeActivity.openUrlFromNative("telvitro.com");
        assertEquals(List.of("nativeClearKeyboardBridge"), told());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
