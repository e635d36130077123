package spark.android.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.AppServer;
import server.DashServer;
import spark.client.core.Content;

/**
 * Starts the app as Android would. The licence check refuses every key, so the start ends in the
 * startup error alert; tests begin behind it: after the refusal this does what onCreate does
 * after the check (load the content configuration, set the active content, build the UI), then
 * resumes the activity, which starts the content item.
 */
final class RunningApp {
    final ActivityController<Controller> activity;
    final Controller controller;
    final AppServer appServer = new AppServer("stubs/server/appserver-data.json");
    final DashServer dashServer = new DashServer();
    // The app sends System.out and System.err to its log; the JVM gets them back at stop().
    private final java.io.PrintStream out = System.out, err = System.err;

    static {
        // the app's log (System.out and System.err go there too) shows in the test output with -Dapp.log
        if (System.getProperty("app.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    private RunningApp(ActivityController<Controller> activity) {
        this.activity = activity;
        this.controller = activity.get();
    }

    /** A device has an ANDROID_ID (the app's client ID); Robolectric's has none until one is set. */
    private static void device() {
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /** The plain start: Android creates and resumes the launcher activity. */
    static RunningApp launch() {
        device();
        RunningApp app = new RunningApp(Robolectric.buildActivity(Controller.class).setup());
        idle();
        return app;
    }

    /**
     * Starts content item number {@code item} of content.xml behind the licence check, with the app
     * server and the dash server on free ports of this machine (content.xml's appServer and the
     * meta-data spark.dashURL are pointed at them).
     */
    static RunningApp start(int item) throws Exception {
        device();
        RunningApp app = new RunningApp(Robolectric.buildActivity(Controller.class));
        int appPort = app.appServer.start(0), dashPort = app.dashServer.start(0);
        app.activity.create();
        Controller c = app.controller;
        idle();
        assertTrue("the licence check refuses the start", c.startupError);
        c.alert.setOnDismissListener(null);
        c.alert.dismiss();

        // onCreate after the licence check
        c.startupError = false;
        c.clientPreferences.edit().putInt("**system**:startApp", item).commit();
        // the dash server and its token, as onCreate gets them after the check
        c.sparkDash = "http://127.0.0.1:" + dashPort;
        c.isSparkDashSupported = true;
        java.util.HashMap<String, String> props = new java.util.HashMap<>();
        props.put("Content-Type", "application/json");
        props.put("X-Spark-License", c.sparkLicense);
        c.sparkToken = new org.json.JSONObject(NetworkHandler.getInstance().postUrlContent(c.sparkDash + "/ServiceAdapterDash?service=token",
                null, c.createDashJSON().toString(), props)).getString("accessToken");
        Content content = Content.getInstance();
        while (content.contentURL.endsWith("/"))
            content.contentURL = content.contentURL.substring(0, content.contentURL.length() - 1);
        org.w3c.dom.Document doc = content.getConfigurationDoc();
        content.getContentConfiguration(doc);
        content.appServer = "http://127.0.0.1:" + appPort;
        c.launcherItems = content.contentItems.size();
        // content.xml's launcherColumns and launcherTitles (absent: unchanged)
        String columns = content.getContentAttribute(doc.getDocumentElement(), "launcherColumns");
        if (!columns.isEmpty())
            c.launcherColumns = Integer.parseInt(columns);
        String titles = content.getContentAttribute(doc.getDocumentElement(), "launcherTitles");
        if (!titles.isEmpty())
            c.launcherTitles = Boolean.parseBoolean(titles);
        // onCreate's rule: content.xml's allowSplitScreen (absent = true), on screens above 160 dpi
        String split = content.getContentAttribute(doc.getDocumentElement(), "allowSplitScreen");
        c.allowSplitScreen = (split.isEmpty() || Boolean.parseBoolean(split)) && DisplayUtilities.metrics.densityDpi > 160;
        call(c, "setActiveContent", c.getSubAppIndex());
        call(c, "initUI");

        app.activity.start().postCreate(null).resume().visible();
        return app;
    }

    /**
     * Lets the app finish the work it has going (worker tasks, pool threads) while its servers
     * still run, then stops: left running, that work would end against stopped servers or post to
     * the main looper of the next test's app.
     */
    void stop() throws Exception {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) controller.threadPool,
            delayed = (java.util.concurrent.ThreadPoolExecutor) controller.threadPoolDelayed;
        try {
            waitFor("the app's work", () -> (controller.activeTasks == null || controller.activeTasks.isEmpty())
                && (pool == null || pool.getActiveCount() + pool.getQueue().size() == 0)
                && (delayed == null || delayed.getActiveCount() + delayed.getQueue().size() == 0));
        } catch (AssertionError stillBusy) {
            // stop all the same
        }
        activity.pause().stop().destroy();
        appServer.stop();
        dashServer.stop();
        System.setOut(out);
        System.setErr(err);
    }

    private static void call(Controller c, String name, Object... args) throws Exception {
        for (Method m : Controller.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                m.invoke(c, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs what is waiting on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: work also goes on in the app's pool threads. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** Saves what the screen shows, the activity and the newest dialog over it, as a PNG. */
    void screenshot(String name) throws Exception {
        View root = controller.getWindow().getDecorView();
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            d.measure(View.MeasureSpec.makeMeasureSpec(w - 40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            canvas.save();
            canvas.translate(20, (h - d.getMeasuredHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first view of the type in the tree under view. */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Robolectric's ViewAnimator shadow swaps the shown child without the in and out animations,
     * whose listeners finish opening and closing the app's lists and dialogs; with this one, which
     * shadows no method, ViewAnimator runs its own code and Robolectric runs the animations.
     */
    @org.robolectric.annotation.Implements(android.widget.ViewAnimator.class)
    public static class RealViewAnimator extends org.robolectric.shadows.ShadowViewGroup {
    }
}
