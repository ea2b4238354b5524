/*
 * Starts MainActivity under Robolectric with external storage reported as mounted and prints the
 * main screen's three status texts. It then draws the window's decor view into a bitmap and writes
 * that bitmap out as a PNG. Native graphics mode makes the canvas produce real pixels.
 */
package com.tortavo.molconstr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command: starts MainActivity as Android does, with its storage mounted,
 * prints the main screen's status texts and draws its window to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        // Set before the activity is built, so that startup sees mounted storage and does not take
        // the storage-dialog path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int id : new int[]{R.id.status_info, R.id.status_shaping, R.id.status_tutor}) {
            System.out.println(((android.widget.TextView) activity.findViewById(id)).getText());
        }
        View window = activity.getWindow().getDecorView();
        // setupActivity has already laid out the window, so its width and height give the bitmap's
        // size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream is closed even if
        // compressing fails.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the main screen: target/main-screen.png");
    }
}
