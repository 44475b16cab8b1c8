package com.torvelia.photato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torvelia.host.Phone;
import com.torvelia.libs.ui.image.ThumbnailDiskCacheThread;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.recommend.RecommendManager;
import com.torvelia.photato.view.drawer.settings.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the phone stand-ins (server, storage, cameras, media store) around a fresh
 * app. Robolectric keeps the app's static singletons between tests, so they start empty again here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startPhone() throws Exception {
        Phone.start();
        setStatic(PhotoManager.class, "instance", null);
        PhotoManager.createInstance(RuntimeEnvironment.getApplication());
        ((Map<?, ?>) getStatic(PhotoInfo.class, "photoMap")).clear();
        setStatic(RecommendManager.class, "curRecommendInfo", null);
        setStatic(SettingsFragment.class, "tagCovers", null);
        ThumbnailDiskCacheThread.clearInstance();
    }

    @After
    public void stopPhone() throws Exception {
        ThumbnailDiskCacheThread.clearInstance();
        Phone.stop();
        // the next test's app initializes Parse again, which Parse refuses while its statics hold the last one
        Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    /** Starts an activity as the app would, through create, start, resume and the first layout. */
    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller.get();
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's worker threads run until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(20);
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }
}
