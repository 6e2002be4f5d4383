// The start: Android's launcher's part, done by Robolectric. Brings up the web server stand-in (Host), launches
// BootActivity with the launcher's intent, follows the activities it starts, and writes for each screen reached a
// PNG, a text dump of its views (class, id, text, visibility), and the app's log file, under target/start/.
package stubhost;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.obberen.BootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * Follows the activities Robolectric recorded as started, one per round and at most three, each
 * built, set up and settled before capture; each screen's files are named by its position and the
 * activity's simple class name (screen 2 gives "2-" plus that name), and log files are copied only
 * after the loop.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final File out = new File(System.getProperty("start.out", "target/start"));

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        out.mkdirs();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, BootActivity.class);
        Robolectric.buildActivity(BootActivity.class, launch).setup();
        Intent next;
        for (int screen = 1; screen <= 3 && (next = shadowOf(app).getNextStartedActivity()) != null; screen++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            settle();
            String name = screen + "-" + type.getSimpleName();
            View root = activity.getWindow().getDecorView();
            writePng(root, new File(out, name + ".png"));
            try (PrintWriter dump = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
                dumpViews(root, 0, dump);
            }
            System.out.println("start: " + type.getSimpleName() + " shown; see " + new File(out, name + ".png"));
        }
        File[] logs = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()).listFiles();
        for (File log : logs == null ? new File[0] : logs) {
            Files.copy(log.toPath(), new File(out, log.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Lets the app's background requests answer and their results reach the main thread. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of idle then a 100 ms sleep give background work about three seconds; the
        // last idle runs what the final sleep let arrive.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void writePng(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void dumpViews(View view, int depth, PrintWriter dump) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = "#" + Integer.toHexString(view.getId());
            }
        }
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        dump.println("  ".repeat(depth) + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " id=" + id) + text + " " + visibility);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dumpViews(((ViewGroup) view).getChildAt(i), depth + 1, dump);
            }
        }
    }
}
