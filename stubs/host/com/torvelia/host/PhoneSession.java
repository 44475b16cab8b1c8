// Stand-in for a person starting the app on a phone (run by Launcher; not a test, the name keeps
// surefire away): sets up the phone (Phone), puts the pictures of the folder named by -Dphotos into
// DCIM/Camera and the media store, starts the launcher activity from the launcher intent, presses
// Agree on the first-launch terms, follows each activity the app starts, and for each screen saves a
// PNG under target/screens/ and prints its visible texts, toasts and dialogs.
package com.torvelia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvelia.photato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowPhoneMediaScanner.class, ShadowPhoneCamera.class, ShadowPhoneGeocoder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {

    private static final File SCREENS = new File("target/screens");
    private static final int MAX_SCREENS = 10;

    private int screen;
    private Dialog lastDialog;
    private int toastCount;

    @Test
    public void run() throws Exception {
        // the first native decode from a file sets up JNI class references, which can abort the JVM on a worker thread
        warmUpFileDecode();
        Phone.start(new File("target/server-data"));
        try {
            addPictures();
            SCREENS.mkdirs();
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ActivityController<? extends Activity> previous = null;
            // The loop stops after MAX_SCREENS screens, or once the app starts no further activity
            // of its own; unlike a person, the session never presses Back and never leaves the
            // app.
            while (intent != null && screen < MAX_SCREENS) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                if (previous != null) leave(previous);
                Activity activity = controller.get();
                settle();
                show(activity);

                View agree = activity.findViewById(R.id.btnAgree);
                // Agree is the only control the session presses; every other screen is saved and
                // printed but never touched, so screens behind other buttons are never reached.
                if (agree != null && agree.isShown()) {
                    System.out.println("  -> pressed Agree");
                    agree.performClick();
                    settle();
                }
                intent = nextStarted(activity);
                previous = controller;
            }
        } finally {
            Phone.stop();
        }
    }

    private static void warmUpFileDecode() throws IOException {
        File file = File.createTempFile("warm-up", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BitmapFactory.decodeFile(file.getPath());
        file.delete();
    }

    private static void addPictures() throws IOException {
        String folder = System.getProperty("photos");
        if (folder == null || folder.isEmpty()) {
            System.out.println("No -Dphotos=FOLDER given: the phone has no pictures.");
            return;
        }
        File[] files = new File(folder).listFiles();
        if (files == null) throw new IOException("Not a folder: " + folder);
        Arrays.sort(files);
        int count = 0;
        for (File f : files) {
            String name = f.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            int type = MediaStoreProvider.mediaTypeOf(ext);
            if (f.isFile() && (type == 1 || type == 3)) {
                Phone.addPicture(f);
                count++;
            }
        }
        System.out.println("Put " + count + " pictures and videos of " + folder + " into " + Phone.cameraFolder());
    }

    /** Lets the main looper run 3 s of phone time while background tasks work. */
    private static void settle() throws InterruptedException {
        // Twelve rounds of 250 ms give 3 s of main-looper time, but the real sleeps add up to only
        // about 1.2 s, so background work slower than that may not have finished when the screen
        // is saved.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void leave(ActivityController<? extends Activity> controller) {
        if (controller.get().isFinishing()) controller.pause().stop().destroy();
        else controller.pause().stop();
    }

    /** The next activity the app started, made explicit; null when none, or when it is another app's. */
    private static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        if (next.getComponent() == null) {
            ResolveInfo ri = activity.getPackageManager().resolveActivity(next, 0);
            if (ri == null || !ri.activityInfo.packageName.equals(activity.getPackageName())) {
                System.out.println("  -> started outside the app: " + next);
                return null;
            }
            next.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        return next;
    }

    private void show(Activity activity) throws IOException {
        screen++;
        String name = String.format(Locale.US, "%02d-%s", screen, activity.getClass().getSimpleName());
        System.out.println("== Screen " + name + " (target/screens/" + name + ".png)");
        save(activity.getWindow().getDecorView(), new File(SCREENS, name + ".png"));
        printTexts(activity.getWindow().getDecorView(), "  ");

        // Only the latest dialog is looked at, so if one step shows two dialogs, only the second
        // is saved and printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            System.out.println("  dialog (target/screens/" + name + "-dialog.png):");
            save(dialog.getWindow().getDecorView(), new File(SCREENS, name + "-dialog.png"));
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
        // Only the newest toast's text is printed, even if several toasts were shown since the
        // last screen.
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void save(View view, File file) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                System.out.println(indent + text.toString().trim().replaceAll("\\s*\n\\s*", " / "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
