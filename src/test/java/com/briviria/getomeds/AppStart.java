package com.briviria.getomeds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android would: the manifest's launcher, then the activity it
 * starts. Prints the URL that the WebView loaded and saves target/start.png.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        LoginActivity launcher = Robolectric.setupActivity(LoginActivity.class);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        WebViewActivity app = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView webView = app.findViewById(R.id.webView);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());

        View screen = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
