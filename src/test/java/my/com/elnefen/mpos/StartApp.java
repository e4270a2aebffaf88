package my.com.elnefen.mpos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import app.config2.ConfigReader;
import facade.ConfigFacade;
import settings.Environment;
import settings.SettingsStore;
import stubs.backend.BackendServer;

/**
 * The README's start command (not a test: run it with -Dtest=StartApp): starts the backend stand-in on a free
 * loopback port, points the app's settings at it, starts the app from its launcher, follows the routing to the
 * first screen and prints that screen's activity and visible texts; the screen is drawn to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; getPort gives the one actually bound.
        BackendServer server = new BackendServer(0, Paths.get("stubs/backend/merchants.json"));
        server.start();
        try {
            ConfigFacade.initialize(RuntimeEnvironment.getApplication(), Environment.production);
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream("src/main/res/raw/production.properties")) {
                settings.load(in);
            }
            settings.setProperty("SERVER_PORT", String.valueOf(server.getPort()));
            // Built only for what its constructor does with these settings; the instance is not
            // kept.
            new ConfigReader(new SettingsStore(settings));
            System.out.println("backend stand-in on 127.0.0.1:" + server.getPort());

            List<Activity> screens = AppStart.run();
            // AppStart returns the screens in the order they came to the front, so the last one is
            // in front.
            Activity front = screens.get(screens.size() - 1);
            for (Activity screen : screens) {
                System.out.println("started: " + screen.getClass().getName());
            }
            System.out.println("in front: " + front.getClass().getName());
            View screen = front.getWindow().getDecorView();
            printTexts(screen);
            // The bitmap takes the decor view's laid-out size. The NATIVE graphics mode makes draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Writing fails with FileNotFoundException if the target directory does not exist.
            try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start-screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            server.stop();
        }
    }

    /**
     * Skips any view that is not shown, with all its children. For a TextView it prints the text,
     * or the hint when the text is empty, then recurses into children in order.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
