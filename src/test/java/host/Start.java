/*
 * Starts the app under Robolectric and follows it from one activity to the next. run builds the
 * first intent from system properties, then for each activity builds it, answers its permission
 * request, settles it, and takes the next started activity from the application's queue. A screen
 * that stays open is printed as an indented view tree and drawn to a PNG file, together with the
 * newest dialog if one is showing. settle judges when a screen is done by comparing text snapshots
 * from describe, and retireAnimatedViews removes children that a finished view animation left
 * behind.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part of starting the app, as a device would, under Robolectric: starts the
 * manifest's launcher activity (or the class named by -Dstart.activity), grants what the
 * manifest asks (-Dstart.deny=true refuses it), follows each activity that one starts, and for
 * each screen that stays open prints its view tree with its texts (and its dialog's) and writes
 * a PNG of it under target/. -Dstart.send=<file> or
 * -Dstart.view=<file> starts it as another app sharing or opening that file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // -Dstart.standin=true runs the stand-in server (stubs/standin) while the app runs.
        if (Boolean.getBoolean("start.standin")) {
            standin.StandIn.start();
        }
        // The stop in the finally block runs whether run returns or throws, and also when the
        // property was not set.
        try {
            run();
        } finally {
            standin.StandIn.stop();
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills requestedPermissions from the manifest; it is null when the
        // manifest asks for none, hence the null check below.
        PackageInfo info = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null && !Boolean.getBoolean("start.deny")) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        String name = System.getProperty("start.activity", "");
        // An empty start.activity means the manifest's launcher intent; otherwise an explicit
        // intent names the given class.
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        // If both properties are set, start.send wins, because share is used whenever it is not
        // empty.
        String share = System.getProperty("start.send", ""), open = System.getProperty("start.view", "");
        if (!share.isEmpty() || !open.isEmpty()) {
            // as another app shares a file (SEND) or opens one (VIEW) with this app
            File file = new File(share.isEmpty() ? open : share);
            // The MIME type is guessed from the file name's extension; an unknown extension gives
            // null.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            Uri uri = Uri.fromFile(file.getAbsoluteFile());
            // The launcher category is removed because the intent now acts as a share or open
            // coming from another app.
            intent.setAction(share.isEmpty() ? Intent.ACTION_VIEW : Intent.ACTION_SEND).removeCategory(Intent.CATEGORY_LAUNCHER);
            // VIEW carries the file as its data along with the type; SEND carries only the type,
            // with the uri in EXTRA_STREAM.
            if (share.isEmpty()) intent.setDataAndType(uri, type);
            else intent.setType(type).putExtra(Intent.EXTRA_STREAM, uri);
        }
        // This is the last dialog printed, so a dialog that stays showing across several screens
        // is printed once.
        Dialog shown = null;
        // The loop ends when nothing more was started, or when the started intent names no
        // component, since only a named class can be built here.
        while (intent != null && intent.getComponent() != null) {
            System.out.println("start: " + intent.getComponent().getClassName());
            // The class is loaded by name and has to be an Activity, or asSubclass throws
            // ClassCastException.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            answerPermissionRequest(activity);
            settle(activity);
            // This takes the next activity that the current one started, or null if it started
            // none.
            intent = shadowOf(app).getNextStartedActivity();
            // each screen that stays open (under the next one, if any) is shown, with its dialog
            if (activity.isFinishing() && intent != null) continue;
            View root = activity.getWindow().getDecorView().getRootView();
            System.out.println("screen: " + activity.getClass().getName()
                    + (activity.isFinishing() ? " (finished)" : ""));
            print(root, "  ");
            write(root, activity.getClass().getSimpleName());
            // The latest dialog can belong to any earlier screen; it is shown only while it is
            // still showing and has not been printed yet.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                View dialogRoot = dialog.getWindow().getDecorView();
                System.out.println("dialog:");
                print(dialogRoot, "  ");
                write(dialogRoot, activity.getClass().getSimpleName() + "-dialog");
            }
        }
    }

    /** Answers the screen's permission request as its user: -Dstart.deny=true refuses it. */
    private static void answerPermissionRequest(Activity activity) {
        // Only the most recent request is answered; null means the screen asked for nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        boolean deny = Boolean.getBoolean("start.deny");
        // Granting on the application first makes later permission checks agree with the results
        // passed in below.
        if (!deny) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // There is one result per permission requested, and all carry the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
        System.out.println("permissions " + (deny ? "refused: " : "granted: ") + Arrays.toString(request.requestedPermissions));
        // The activity's callback is called directly, as the platform would call it once the user
        // had answered.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Lets the screen run as on a device, for two seconds of its clock and on until its view tree
     * has stayed the same for three (at most twenty): its posted work, the work it hands to
     * background threads, its animations and frames.
     */
    private static void settle(Activity activity) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        String last = "";
        // Each pass runs 100 ms of main-looper time, then sleeps 100 ms of real time so background
        // threads can run. It runs at least 20 passes and stops once 30 passes in a row saw the
        // same tree, with 200 passes as the cap. For example, if the tree last changes at pass 5,
        // then same reaches 30 at pass 35 and the loop ends there.
        for (int i = 0, same = 0; i < 200 && (i < 20 || same < 30); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            StringBuilder tree = new StringBuilder();
            describe(root, tree);
            // Text is part of the snapshot, so a label that keeps changing keeps the loop going up
            // to the cap; the first pass never matches the empty starting value.
            same = tree.toString().equals(last) ? same + 1 : 0;
            last = tree.toString();
        }
        // Tidying happens once, after the tree has settled, so that the printed tree and the
        // picture leave out views that are already removed.
        retireAnimatedViews(root);
    }

    private static void describe(View view, StringBuilder tree) {
        // The snapshot holds each view's class, id, visibility and text, with children in order;
        // position and size are not in it, so a view that only moves counts as unchanged.
        tree.append(view.getClass().getName()).append(view.getId()).append(view.getVisibility());
        if (view instanceof TextView) tree.append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), tree);
        }
    }

    /**
     * Robolectric runs a view animation without drawing it, so a view removed when its animation
     * ends stays among its parent's disappearing views, which a device drops at its next frame.
     */
    private static void retireAnimatedViews(View view) {
        if (!(view instanceof ViewGroup)) return;
        // mDisappearingChildren is ViewGroup's private list and is read by reflection; a group
        // without one gives null and is skipped.
        List<View> disappearing = ReflectionHelpers.getField(view, "mDisappearingChildren");
        // Children whose animation has been cleared are dropped; children that still have one
        // stay.
        if (disappearing != null) disappearing.removeIf(child -> child.getAnimation() == null);
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            retireAnimatedViews(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // The id is shown by its resource entry name, such as #toolbar;
                // getResourceEntryName throws a RuntimeException for an id that has none.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        System.out.println(line);
        // The children of a GONE group are left out, while the children of an INVISIBLE group are
        // still printed.
        if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void write(View view, String name) throws Exception {
        // A view that is not laid out has no size, and createBitmap rejects a zero width or
        // height, so no file is written.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // With the native graphics mode set on this class, draw renders real pixels into the
        // bitmap.
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder has to exist
        // already. Names are fixed by screen class, so a later run overwrites the earlier picture.
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
