/*
 * Launches the native game inside a NativeActivity that uses SDL, but only after TaiDuLieuActivity
 * has set its update-checked flag; otherwise it sends the user back to that screen and finishes.
 * On a normal start it loads the game library once per process, publishes its path in MU_GAME_LIB,
 * copies the bundled ui assets to external storage, and sets up SDL JNI and audio, all before
 * NativeActivity starts the native side. Native code calls the static methods from its own thread,
 * and each one hops to the UI thread through sInstance. A single reusable dialog collects text and
 * reports changes, Enter and close back to native, tagged with the engine's seq number.
 */
package com.telvitro.client;

import android.app.Dialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDL;
import org.libsdl.app.SDLAudioManager;

public class MuMainNativeActivity extends NativeActivity {

    static {
        // These run during class initialization, so both libraries are present before onCreate.
        // The game library is loaded later, in napMaGame, because its path is chosen at runtime.
        System.loadLibrary("c++_shared");
        System.loadLibrary("SDL2");
    }

    // Đường dẫn mã game đã nạp trong tiến trình này
    private static String sMaDaNap;
    /**
     * The text-input dialog, built lazily by taoHop on the first showTextInput, reused afterwards,
     * and cleared in onDestroy.
     */
    private Dialog mHop;
    /**
     * Set only when onCreate redirects; onDestroy and dispatchKeyEvent then skip the game-specific
     * work, since none of that setup ran.
     */
    private boolean mQuayVe;

    private void napMaGame() {
        // sMaDaNap is static, so the library is loaded at most once per process, and later
        // activity instances reuse the recorded path.
        if (sMaDaNap == null) {
            String duong = TaiDuLieuActivity.maGameCanNap(this);
            try {
                System.load(duong);
            } catch (UnsatisfiedLinkError loi) {
                Log.e("MuMain", "nap ma game cap nhat loi, dung ban trong APK: " + loi);
                TaiDuLieuActivity.danhDauKhongNapDuoc(this);
                duong = new File(getApplicationInfo().nativeLibraryDir, "libmain.so").getAbsolutePath();
                System.load(duong);
            }
            // Recorded only after a load succeeds, so a failure leaves it null and the next
            // onCreate tries again.
            sMaDaNap = duong;
            Log.i("MuMain", "ma game: " + duong);
        }
        // Set on every call, not only the first, because the redirect path in onCreate may have
        // overwritten it with "-" in this process.
        try { Os.setenv("MU_GAME_LIB", sMaDaNap, true); } catch (Exception e) { Log.w("MuMain", "setenv MU_GAME_LIB: " + e); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tiến trình chưa kiểm cập nhật: quay về màn tải dữ liệu
        if (!TaiDuLieuActivity.sDaKiemCapNhat) {
            mQuayVe = true;
            // A "-" marks that no game library was chosen in this pass.
            try { Os.setenv("MU_GAME_LIB", "-", true); } catch (Exception e) { Log.w("MuMain", "setenv MU_GAME_LIB: " + e); }
            // Activity still requires super.onCreate. Passing null discards any saved state, since
            // this instance finishes at once.
            super.onCreate(null);
            Log.i("MuMain", "tien trinh moi chua kiem cap nhat: quay ve man tai du lieu");
            startActivity(new Intent(this, TaiDuLieuActivity.class));
            finish();
            return;
        }

        // NativeActivity's onCreate starts the native code. The library, the env variable, the
        // extracted ui files and the SDL JNI and audio setup must therefore all exist before
        // super.onCreate below.
        napMaGame();
        extractGameAssets();
        SDL.setupJNI();
        SDLAudioManager.initialize();
        SDLAudioManager.setContext(this);

        super.onCreate(savedInstanceState);
        TaiDuLieuActivity.anThanhHeThong(this);
        // sInstance is published only after the window exists, so static calls arriving from
        // native before this point do nothing.
        sInstance = this;
        nativeSetKeyboardBridge();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // System bars are hidden again whenever focus returns, for example after the input
            // dialog or the keyboard goes away.
            TaiDuLieuActivity.anThanhHeThong(this);
        }
    }

    /**
     * Chép assets/ui ra thư mục ngoài/ui; bỏ qua file đã có cùng kích thước.
     */
    private void extractGameAssets() {
        File ngoai = getExternalFilesDir(null);
        // With no external storage, or no creatable ui folder, nothing is copied and the game
        // starts without extracted files.
        if (ngoai == null) return;
        File dich = new File(ngoai, "ui");
        if (!dich.isDirectory() && !dich.mkdirs()) return;
        AssetManager am = getAssets();
        try {
            // Any IOException, even on one entry, lands in the outer catch and ends the whole
            // copy. Later entries are skipped until the next launch.
            String[] danh = am.list("ui");
            if (danh == null) return;
            byte[] dem = new byte[16384];
            for (String ten : danh) {
                File tepDich = new File(dich, ten);
                try (InputStream vao = am.open("ui/" + ten)) {
                    // available() is taken as the asset's full length. An existing 2048-byte file
                    // matching a 2048-byte asset is skipped, so an asset whose content changed but
                    // whose size did not is not recopied.
                    if (tepDich.isFile() && tepDich.length() == vao.available()) continue;
                    // FileOutputStream truncates the old file before writing. The single 16 KB
                    // buffer is reused for every entry.
                    try (OutputStream ra = new FileOutputStream(tepDich)) {
                        int n;
                        while ((n = vao.read(dem)) > 0) ra.write(dem, 0, n);
                    }
                }
            }
        } catch (IOException loi) {
            Log.w("MuMain", "extractGameAssets: " + loi);
        }
    }

    @Override
    protected void onDestroy() {
        // A redirected instance never set up audio, the bridge or sInstance, so only the base
        // teardown runs.
        if (mQuayVe) { super.onDestroy(); return; }
        // The dialog is dismissed before its window would leak with the activity; any exception is
        // ignored.
        if (mHop != null) { try { mHop.dismiss(); } catch (Exception ignored) {} mHop = null; }
        SDLAudioManager.release(this);
        nativeClearKeyboardBridge();
        // Once cleared, every static bridge call from native becomes a no-op.
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mQuayVe) return super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Phím âm lượng để hệ thống xử lý
                return super.dispatchKeyEvent(event);
            default: {
                // ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a whole string in getCharacters,
                // which is sent as text in one call instead of as a key.
                if (event.getAction() == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                    String chu = event.getCharacters();
                    if (chu != null && !chu.isEmpty()) nativeOnTextInput(chu);
                    return true;
                }
                // Computed with the current meta state, so Shift+A yields 'A'; it is 0 for keys
                // with no character.
                int unicodeChar = event.getUnicodeChar(event.getMetaState());
                nativeOnKeyEvent(event.getAction(), keyCode, unicodeChar, event.getMetaState(), event.getRepeatCount());
                // Every other key, Back included, is consumed here and never reaches the system's
                // default handling.
                return true;
            }
        }
    }

    public static void showKeyboardFromNative() {
        // sInstance is read once into a local, so a concurrent onDestroy clearing the field cannot
        // null it inside the posted lambda.
        MuMainNativeActivity inst = sInstance;
        if (inst == null) return;
        inst.runOnUiThread(() -> {
            View decor = inst.getWindow().getDecorView();
            InputMethodManager imm = (InputMethodManager) inst.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(decor, InputMethodManager.SHOW_FORCED);
        });
    }

    public static void hideKeyboardFromNative() {
        MuMainNativeActivity inst = sInstance;
        if (inst == null) return;
        // The keyboard is hidden for the decor view's window token, mirroring
        // showKeyboardFromNative.
        inst.runOnUiThread(() -> {
            View decor = inst.getWindow().getDecorView();
            InputMethodManager imm = (InputMethodManager) inst.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(decor.getWindowToken(), 0);
        });
    }

    // =====================================================================================================
    // Hộp nhập chữ
    // =====================================================================================================
    private EditText mO;

    private int dp(float dp) {
        // Converts dp to pixels; at density 2.0, dp(8) returns 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void taoHop() {
        Dialog d = new Dialog(this, android.R.style.Theme_Material_Dialog_NoActionBar);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout bao = new LinearLayout(this);
        bao.setOrientation(LinearLayout.HORIZONTAL);
        bao.setGravity(Gravity.CENTER_VERTICAL);
        bao.setPadding(dp(8), dp(6), dp(6), dp(6));
        GradientDrawable ngoai = new GradientDrawable();
        ngoai.setColor(0xFF15110C);
        ngoai.setCornerRadius(dp(10));
        ngoai.setStroke(dp(2), 0xFFC9A24A);
        bao.setBackground(ngoai);

        // Back is consumed on both down and up, but the dialog is cancelled only on up, so one
        // press sends a single close to native.
        EditText o = new EditText(this) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Nút Back đóng hộp thay vì chỉ ẩn bàn phím
                    if (event.getAction() == KeyEvent.ACTION_UP && mHop != null && mHop.isShowing()) mHop.cancel();
                    return true;
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        o.setSingleLine(true);
        o.setTextColor(Color.WHITE);
        o.setHintTextColor(0xFF8C826E);
        o.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        o.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable trong = new GradientDrawable();
        trong.setColor(Color.BLACK);
        trong.setCornerRadius(dp(6));
        trong.setStroke(dp(1), 0xFF5A4A2A);
        o.setBackground(trong);
        // setTextCursorDrawable exists only from API 29, so older devices keep the default cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable nhayGiua = new GradientDrawable();
            nhayGiua.setColor(0xFFFFD36A);
            nhayGiua.setSize(dp(2), dp(20));
            o.setTextCursorDrawable(nhayGiua);
        }
        // The no-extract and no-fullscreen flags stop the keyboard from replacing the game view
        // with a fullscreen editor.
        o.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Gửi nội dung cho engine mỗi lần chữ đổi (trừ khi đang đặt chữ bằng code)
        o.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // mSeq is read at the moment of each change, so edits are reported under the
                // request that is current then.
                if (!mDangDat) nativeOnInputText(mSeq, s.toString());
            }
        });
        o.setOnEditorActionListener((tv, actionId, event) -> {
            // An IME action arrives with a null event. A hardware Enter sends both down and up, so
            // only down is counted. Returning true keeps the dialog open.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                nativeOnInputEnter(mSeq, o.getText().toString());
            }
            return true;
        });
        // Zero width with weight 1 makes the field fill whatever the button leaves.
        LinearLayout.LayoutParams lpO = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        bao.addView(o, lpO);

        Button nut = new Button(this);
        nut.setText("OK");
        nut.setAllCaps(false);
        nut.setTextColor(0xFF1A1206);
        nut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nut.setMinWidth(dp(64)); nut.setMinimumWidth(dp(64));
        nut.setPadding(dp(14), dp(6), dp(14), dp(6));
        GradientDrawable nutMau = new GradientDrawable();
        nutMau.setColor(0xFFE0B04A);
        nutMau.setCornerRadius(dp(6));
        nut.setBackground(nutMau);
        nut.setStateListAnimator(null);
        // OK sends the same Enter callback and leaves the dialog open; closing is left to native
        // through hideTextInput.
        nut.setOnClickListener(v -> nativeOnInputEnter(mSeq, o.getText().toString()));
        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lpB.leftMargin = dp(8);
        bao.addView(nut, lpB);

        d.setContentView(bao);
        d.setCanceledOnTouchOutside(false);
        // Runs only on cancel, which is Back here. hideTextInput uses dismiss, so a close
        // requested by native is not echoed back.
        d.setOnCancelListener(di -> { nativeOnInputClosed(mSeq); TaiDuLieuActivity.anThanhHeThong(this); });

        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setElevation(0);
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // NOT_TOUCH_MODAL, together with setCanceledOnTouchOutside(false), lets touches
            // outside the box reach the game without closing it.
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                     | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            // ADJUST_NOTHING keeps the game surface from resizing when the keyboard appears.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                             | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            w.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams lp = w.getAttributes();
            int man = getResources().getDisplayMetrics().widthPixels;
            // At 1080 px wide and density 2: max(640, 648) is 648, and min(1048, 648) gives 648.
            // At 600 px: max(640, 360) is 640, and min(568, 640) gives 568.
            lp.width = Math.min(man - dp(16), Math.max(dp(320), man * 6 / 10));
            lp.y = dp(6);
            w.setAttributes(lp);
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Insets are consumed so the bar area does not pad or shift the box.
            w.getDecorView().setOnApplyWindowInsetsListener((v, insets) -> insets.consumeSystemWindowInsets());
            bao.setFitsSystemWindows(false);
        }

        mHop = d;
        mO = o;
    }

    // Đang đặt chữ bằng code: TextWatcher không báo cho engine
    private boolean mDangDat;
    /**
     * The engine-supplied number of the current request. Every callback carries it, and the set
     * and hide calls ignore any other value.
     */
    private int mSeq;

    private void datChu(String chu) {
        mDangDat = true;
        // setText applies the length filter, so with maxLen 4 the text "abcdef" becomes "abcd".
        // The cursor moves to the end. mDangDat is reset even after an exception, because the
        // catch is inside.
        try { mO.setText(chu == null ? "" : chu); mO.setSelection(mO.getText().length()); } catch (Exception e) { Log.w("MuMain", "datChu: " + e); }
        mDangDat = false;
    }

    /** seq: số hiệu hộp do engine cấp; mat: ô mật khẩu; maxLen > 0: giới hạn độ dài; chiSo: chỉ nhập số */
    public static void showTextInput(int seq, String chu, boolean mat, int maxLen, boolean chiSo) {
        MuMainNativeActivity inst = sInstance;
        if (inst == null) return;
        inst.runOnUiThread(() -> {
            try {
                if (inst.isFinishing()) return;
                // If the box is already showing, a new call takes it over: the seq, type, filter
                // and text are all replaced.
                if (inst.mHop == null) inst.taoHop();
                inst.mSeq = seq;
                int loai;
                if (chiSo) loai = InputType.TYPE_CLASS_NUMBER;
                else loai = InputType.TYPE_CLASS_TEXT;
                // Password is added as the variation that matches the class: number password when
                // digits only, text password otherwise.
                if (mat) loai |= chiSo ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
                // Set around the type and filter changes so that any text change they cause is not
                // reported.
                inst.mDangDat = true;
                // setInputType restarts the keyboard connection, so it is called only when the
                // type really changes.
                if (inst.mO.getInputType() != loai) inst.mO.setInputType(loai);
                inst.mO.setFilters(maxLen > 0 ? new InputFilter[]{ new InputFilter.LengthFilter(maxLen) } : new InputFilter[0]);
                inst.mO.setHint(mat ? "M\u1eadt kh\u1ea9u" : "Nh\u1eadp ch\u1eef");
                inst.mDangDat = false;
                inst.datChu(chu);
                if (!inst.mHop.isShowing()) inst.mHop.show();
                inst.mO.requestFocus();
                // Posted so the keyboard is requested after the newly shown dialog window can take
                // focus.
                inst.mO.post(() -> {
                    InputMethodManager imm = (InputMethodManager) inst.getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(inst.mO, InputMethodManager.SHOW_IMPLICIT);
                });
            } catch (Exception e) {
                Log.w("MuMain", "showTextInput: " + e);
            }
        });
    }

    /** Đặt lại chữ của hộp đang mở nếu seq khớp và nội dung khác */
    public static void setTextInputText(int seq, String chu) {
        MuMainNativeActivity inst = sInstance;
        if (inst == null) return;
        inst.runOnUiThread(() -> {
            if (inst.mHop == null || inst.mSeq != seq || !inst.mHop.isShowing()) return;
            // Compared first so that an echo of the user's own text does not move the cursor. A
            // null chu never equals, and datChu turns it into "".
            if (!inst.mO.getText().toString().equals(chu)) inst.datChu(chu);
        });
    }

    /** Đóng hộp đang mở nếu seq khớp */
    public static void hideTextInput(int seq) {
        MuMainNativeActivity inst = sInstance;
        if (inst == null) return;
        inst.runOnUiThread(() -> {
            if (inst.mHop == null || !inst.mHop.isShowing()) return;
            // A late hide for an older seq cannot close a newer request.
            if (inst.mSeq != seq) return;
            try {
                InputMethodManager imm = (InputMethodManager) inst.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(inst.mO.getWindowToken(), 0);
                inst.mHop.dismiss();
            } catch (Exception e) {
                Log.w("MuMain", "hideTextInput: " + e);
            }
            // Runs even if dismiss threw, so the system bars are hidden again either way.
            TaiDuLieuActivity.anThanhHeThong(inst);
        });
    }

    /**
     * Set in onCreate and cleared in onDestroy, bracketing the same span in which sInstance is
     * non-null.
     */
    private native void nativeSetKeyboardBridge();
    private native void nativeClearKeyboardBridge();
    private static native void nativeOnInputText(int seq, String chu);
    private static native void nativeOnInputClosed(int seq);
    private static native void nativeOnInputEnter(int seq, String chu);
    private static native void nativeOnKeyEvent(int action, int keyCode, int unicodeChar, int metaState, int repeatCount);
    private static native void nativeOnTextInput(String chu);

    /**
     * Written on the UI thread and read from native threads without locking; each static method
     * copies it once.
     */
    private static MuMainNativeActivity sInstance;

    /**
     * Mở URL trong trình duyệt mặc định; thêm "https://" nếu thiếu scheme.
     */
    public static void openUrlFromNative(String urlRaw) {
        MuMainNativeActivity inst = sInstance;
        // A null or empty URL is ignored before anything is posted.
        if (inst == null || urlRaw == null || urlRaw.isEmpty()) return;
        inst.runOnUiThread(() -> {
            try {
                String url = urlRaw.contains("://") ? urlRaw : ("https://" + urlRaw);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // A failure, such as no app to handle the link, is only logged.
                inst.startActivity(i);
            } catch (Exception e) {
                Log.w("MuMain", "openUrlFromNative: " + e);
            }
        });
    }
}
