/*
 * The launcher screen. It runs this process's update check, which looks at what is on the device: an
 * updated game library in the app's private files, used unless it once failed to load, else the APK's
 * libmain.so. It then sets sDaKiemCapNhat, the only place that does, opens MuMainNativeActivity and
 * finishes. It also hides the system bars for both activities.
 */
package com.telvitro.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;

public class TaiDuLieuActivity extends Activity {

    // Tiến trình này đã kiểm cập nhật chưa
    static boolean sDaKiemCapNhat;

    // Mã game cập nhật: một file cố định trong thư mục riêng của app
    private static File maCapNhat(Context c) {
        return new File(new File(c.getFilesDir(), "capnhat"), "libmain.so");
    }

    // Kept in SharedPreferences so that the mark outlasts the process that failed to load.
    private static SharedPreferences caiDat(Context c) {
        return c.getSharedPreferences("cap_nhat", Context.MODE_PRIVATE);
    }

    /** Đường dẫn mã game cần nạp: bản cập nhật nếu có và chưa bị đánh dấu, không thì bản trong APK. */
    static String maGameCanNap(Context c) {
        File capNhat = maCapNhat(c);
        if (capNhat.isFile() && !caiDat(c).getBoolean("khong_nap_duoc", false)) return capNhat.getAbsolutePath();
        return new File(c.getApplicationInfo().nativeLibraryDir, "libmain.so").getAbsolutePath();
    }

    /** Đánh dấu bản cập nhật không nạp được; từ đó về sau dùng bản trong APK. */
    static void danhDauKhongNapDuoc(Context c) {
        // commit, not apply: the mark is on disk before the fallback load is tried.
        caiDat(c).edit().putBoolean("khong_nap_duoc", true).commit();
    }

    /** Ẩn thanh trạng thái và thanh điều hướng (immersive sticky). */
    static void anThanhHeThong(Activity a) {
        a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        anThanhHeThong(this);
        // Kiểm cập nhật: mã game nào đang có trên máy
        Log.i("MuMain", "kiem cap nhat: " + maGameCanNap(this));
        sDaKiemCapNhat = true;
        startActivity(new Intent(this, MuMainNativeActivity.class));
        finish();
    }
}
