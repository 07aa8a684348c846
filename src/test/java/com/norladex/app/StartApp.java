/*
 * The app's start, with Robolectric as its host: the site stand-in in stubs/ comes up, a session
 * cookie in the web view's store stands in for signing in on the site's own page, and the launcher
 * activity from the manifest starts as Android starts it. Once the feed has loaded it prints the
 * texts on screen, what the web view was asked to load, and saves a picture of the screen as
 * target/screen.png. The README's start command runs it; its name keeps it out of `mvn test`.
 */
package com.norladex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import site.FeedStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        HttpsServer site = FeedStub.start(Paths.get("stubs", "posts.json"));
        try {
            CookieManager.getInstance().setCookie(SiteLinks.HOME, "session=signed-in");
            Activity app = AppHost.launch().get();
            AppHost.await(() -> AppHost.shown(app, ProgressBar.class).isEmpty());

            System.out.println("== " + app.getTitle() + " ==");
            AppHost.texts(app).forEach(System.out::println);
            for (WebView web : AppHost.shown(app, WebView.class)) {
                System.out.println("[web view] " + web.getUrl());
            }
            View screen = app.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (OutputStream file = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            System.out.println("Screen saved as target/screen.png");
        } finally {
            site.stop(0);
        }
    }
}
