/*
 * The start command's host (run by the README's command, not by the test suite): launches
 * LifeActivity under Robolectric with the stand-ins, or PickupActivity (-Dlaunch=pickup) or the
 * campus card screen through EcardPublic.intent (-Dlaunch=ecard), lets the screen settle, prints
 * its texts and writes a PNG of it to target/launch-<name>.png.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.evvonia.kebiao.life.EcardPublic;
import cn.evvonia.kebiao.life.LifeActivity;
import cn.evvonia.kebiao.life.PickupActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launch property picks the screen, and the activity class is taken from the intent's
 * component, which also covers the intent EcardPublic.intent builds. Fifty rounds of idling and 40
 * ms sleeps give worker replies about two seconds before capture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test public void launch() throws Exception {
        String name = System.getProperty("launch", "life");
        Intent intent = "pickup".equals(name) ? new Intent(RuntimeEnvironment.getApplication(), PickupActivity.class)
                : "ecard".equals(name) ? EcardPublic.intent(RuntimeEnvironment.getApplication())
                : new Intent(RuntimeEnvironment.getApplication(), LifeActivity.class);
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(40); }
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/launch-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen written to " + file);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws Exception {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
