/*
 * Stand-in for the tablet's launcher: the README's start command
 * (mvn -B test -Dtest=TabletStart) starts MainActivity in the tablet host, prints the texts the
 * screen shows and writes a picture of it to target/tablet-start.png.
 */
package com.ixlebex.stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlebex.probe.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h1280dp", shadows = ShadowPairedDevice.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletStart {

    @Test
    public void start() throws Exception {
        TabletHost host = TabletHost.install();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class);
        launcher.setup();
        host.run(1500);

        View screen = launcher.get().getWindow().getDecorView();
        if (screen.getWidth() == 0) {
            DisplayMetrics display = screen.getResources().getDisplayMetrics();
            screen.measure(
                    View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, display.widthPixels, display.heightPixels);
        }
        System.out.println("==== 屏幕 (MainActivity) ====");
        printTexts(screen);

        File png = new File("target", "tablet-start.png");
        png.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(png)) {
            if (!picture.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IllegalStateException("PNG not written");
            }
        }
        System.out.println("==== 截图: " + png.getAbsolutePath() + " ====");

        launcher.pause().stop().destroy();
        host.shutdown();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
