/*
 * Runs the app once as a user would, with no assertions. A fresh SystemDriver registers the sample
 * tracks' media info and then opens the launcher activity and waits for it to settle. The
 * activity's window is then laid out by hand, walked for its visible texts, and drawn into a PNG
 * bitmap.
 */
package com.velneto.chebbilal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: opens the app as a user would, prints the texts on the screen
 * and writes a picture of it to target/start-screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The sample tracks' data sources are registered before launch, so any playback the screen
        // begins while opening already finds them.
        SystemDriver system = new SystemDriver();
        system.playSamples();
        Activity activity = system.launch().get();
        View screen = activity.getWindow().getDecorView();
        // The window is never shown on a display here, so it has no size until it is measured and
        // laid out exactly at 480 x 800; without this, draw paints an empty view.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(screen, "  ");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Walks the views depth first and prints each non-empty TextView text in child order. A view
     * that is not VISIBLE is skipped together with its whole subtree. The indent is passed down
     * unchanged, so every line gets the same two spaces.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
