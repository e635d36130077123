package spark.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static spark.android.ui.RecordsTest.*;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.Content;
import spark.client.core.TaskInterface;
import spark.client.handlers.ContentHandlerImpl;
import spark.common.core.Message;

/**
 * Tasks (server, dialog steps, device and intent tasks), the offline task queue and list cache,
 * and restoring the screen after the activity is recreated. Inventory's products (app server)
 * carry the tasks; tasks the bundled content lacks are added to the products schema at run time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningApp.RealViewAnimator.class)
public class TasksTest {
    RunningApp app;
    Controller c;

    @After
    public void tearDown() throws Exception {
        if (app != null) stop(app);
    }

    /** Inventory's products, with the tasks in the XML added to their schema first (null: none). */
    EntityList products(String tasks) throws Exception {
        app = launch(2);
        c = app.controller;
        if (tasks != null)
            Content.getInstance().createEntitySchema("products", "<schema clone=\"products\"><tasks>" + tasks + "</tasks></schema>");
        return open(c, null, "products");
    }

    /** Taps the product's row, which opens its action popup, and taps the task's button there. */
    void runTask(EntityList list, String id, String task) throws Exception {
        tap(c, show(list, "id", id));
        RunningApp.waitFor("the action popup", () -> list.taskListPopup != null && list.taskListPopup.isShowing());
        View button = find(list.taskListPopup.getWindow().getDecorView(), task);
        assertNotNull(task, button);
        tap(c, button);
    }

    /** The view whose content description (a task button's task name) is the text. */
    static View find(View view, String description) {
        if (description.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        return null;
    }

    Map<String, Object> record(String id) {
        for (Map<String, Object> r : app.appServer.records("products"))
            if (id.equals(r.get("id"))) return r;
        return null;
    }

    // *** jobs ***

    /** A server task from the action popup changes the record on the server and in the list. */
    @Test
    public void serverTaskRunsOnTheServer() throws Exception {
        EntityList list = products(null);
        runTask(list, "3", "discontinue");
        RunningApp.waitFor("the task", () -> "discontinued".equals(record("3").get("status")));
        RunningApp.waitFor("the row's status", () -> "discontinued".equals(item(list, "id", "3").entityData.get("status")));
    }

    /** A task with steps shows one page per step; Finish is enabled on the last step and runs it with the values. */
    @Test
    public void taskWithStepsShowsItsStepDialogs() throws Exception {
        EntityList list = products("<task name=\"restock\" title=\"Restock\">"
            + "<taskStep name=\"count\" title=\"Count\"><taskAttribute name=\"quantity\"/></taskStep>"
            + "<taskStep name=\"order\" title=\"Order\"><taskAttribute name=\"category\"/><taskAttribute name=\"price\"/></taskStep></task>");
        runTask(list, "4", "restock");
        RunningApp.waitFor("the task dialog", () -> list.taskDialog != null && list.taskDialog.isShown() && !c.clickLocked);
        @SuppressWarnings("unchecked")
        ArrayList<EntityTaskPanel> steps = (ArrayList<EntityTaskPanel>) list.taskDialog.getTag();
        assertEquals(2, steps.size());
        assertEquals("15", ((EditText) steps.get(0).getFieldsMap().get("quantity").getComponent()).getText().toString());
        ViewPager pager = RunningApp.find(list.taskDialog, ViewPager.class);
        assertEquals("Count", pager.getAdapter().getPageTitle(0).toString().replace(EntityList.taskStepArrow, ""));
        assertEquals("Order", pager.getAdapter().getPageTitle(1).toString());
        assertFalse(list.actionExecuteButton.isEnabled());
        ((EditText) steps.get(0).getFieldsMap().get("quantity").getComponent()).setText("30");
        pager.setCurrentItem(1);
        RunningApp.idle();
        assertTrue(list.actionExecuteButton.isEnabled());
        tap(c, list.actionExecuteButton);
        RunningApp.waitFor("the task", () -> "on order".equals(record("4").get("status")));
        RunningApp.waitFor("the dialog to close", () -> list.taskDialog == null);
        RunningApp.waitFor("the task's report", () -> taskEvent() != null);
        JSONObject event = taskEvent();
        assertEquals("ok", event.getString("status"));
        assertEquals(30, event.getJSONObject("data").getJSONObject("taskData").getInt("quantity"));
    }

    /** The last task report the dash server got. */
    JSONObject taskEvent() throws Exception {
        JSONObject found = null;
        for (JSONObject event : app.dashServer.events())
            if ("Task".equals(event.optString("eventName"))) found = event.getJSONObject("eventData");
        return found;
    }

    /** A device task (TaskInterface): it marks the record's status itself. */
    public static class Relabel implements TaskInterface {
        @Override
        public boolean execute(ContentHandlerImpl handler, Message message) {
            message.entityData.put("status", "labelled " + message.entityData.get("name"));
            return true;
        }
    }

    /** A task class named in the schema runs on the device, not on the server. */
    @Test
    public void deviceTaskRunsOnTheDevice() throws Exception {
        EntityList list = products("<task name=\"spark.android.ui.TasksTest$Relabel\" title=\"Relabel\" showTask=\"false\"/>");
        runTask(list, "4", "spark.android.ui.TasksTest$Relabel");
        RunningApp.waitFor("the row's status", () -> "labelled Stapler".equals(item(list, "id", "4").entityData.get("status")));
        assertEquals("active", record("4").get("status"));
    }

    /** The activity an intent task starts (a device app, say a scanner). */
    public static class Scanner extends android.app.Activity {
    }

    /**
     * An intent task (here with a dialog) starts its activity for result (request code 3) with
     * the record and the task message; the activity's OK result with the message's data reaches
     * the record and closes the dialog.
     */
    @Test
    public void intentTaskStartsItsActivityAndTakesItsResult() throws Exception {
        EntityList list = products("<task name=\"intent://spark.android.ui.TasksTest$Scanner\" title=\"Scan\"><taskAttribute name=\"quantity\"/></task>");
        runTask(list, "4", "intent://spark.android.ui.TasksTest$Scanner");
        RunningApp.waitFor("the task dialog", () -> list.taskDialog != null && list.taskDialog.isShown() && !c.clickLocked);
        tap(c, list.actionExecuteButton);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        RunningApp.waitFor("the started activity", () -> (started[0] = shadowOf(c).getNextStartedActivityForResult()) != null);
        assertEquals(Controller.TASK_ACTIVITY_REQUEST_CODE, started[0].requestCode);
        assertEquals(Scanner.class.getName(), started[0].intent.getComponent().getClassName());
        // What the activity gets and gives back crosses process bounds as a parcel: copies.
        android.os.Bundle extras = copy(started[0].intent.getExtras());
        Message message = (Message) extras.getSerializable("message");
        assertEquals("Stapler", message.entityData.get("name"));
        message.returnCode = Message.ReturnCode.Ok;
        message.entityData.put("status", "scanned");
        shadowOf(c).receiveResult(started[0].intent, android.app.Activity.RESULT_OK, new android.content.Intent().putExtras(copy(extras)));
        RunningApp.waitFor("the row's status", () -> "scanned".equals(item(list, "id", "4").entityData.get("status")));
        RunningApp.waitFor("the dialog to close", () -> list.taskDialog == null);
    }

    /** Turns the device's (mobile) network on or off. */
    void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * With offlineQueue on and no network, a task is saved to a file for later and the queue
     * button appears; when the network is back (checked on resume) the app offers to run the
     * queue, and the task runs on the server.
     */
    @Test
    public void offlineTaskIsQueuedAndRunsWhenTheNetworkIsBack() throws Exception {
        app = launch(2);
        c = app.controller;
        Content.getInstance().createEntitySchema("products", "<schema clone=\"products\" offlineQueue=\"true\"><tasks>"
            + "<task name=\"restock\" title=\"Restock\"><taskAttribute name=\"quantity\"/></task></tasks></schema>");
        EntityList list = open(c, null, "products");
        assertEquals(View.GONE, c.queueButton.getVisibility());
        network(false);
        runTask(list, "4", "restock");
        RunningApp.waitFor("the task dialog", () -> list.taskDialog != null && list.taskDialog.isShown() && !c.clickLocked);
        tap(c, list.actionExecuteButton);
        RunningApp.waitFor("the offer to save it", () -> c.alert != null && c.alert.isShowing());
        assertEquals("The network or server is not available. Do you want to save this task for later?",
            ((android.widget.TextView) c.alert.findViewById(android.R.id.message)).getText().toString());
        c.alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunningApp.waitFor("the queue button", () -> c.queueButton.getVisibility() == View.VISIBLE);
        assertEquals(1, c.offlineQueueData.size());
        assertTrue(java.util.Arrays.asList(c.fileList()).contains(c.offlineQueueData.get(0)));
        assertEquals("active", record("4").get("status"));

        network(true);
        app.activity.pause().resume();
        RunningApp.waitFor("the offer to run the queue", () -> c.networkDialog != null && c.networkDialog.isShowing());
        c.networkDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunningApp.waitFor("the queue", () -> c.queueDialog != null && c.queueDialog.isShowing());
        ListView queued = RunningApp.find(c.queueDialog.getWindow().getDecorView(), ListView.class);
        RunningApp.waitFor("the queued task", () -> queued.getChildCount() == 1);
        queued.getChildAt(0).performClick();
        c.queueDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunningApp.waitFor("the task", () -> "on order".equals(record("4").get("status")));
        RunningApp.waitFor("the task done", () -> !queued.getChildAt(0).isEnabled());
        c.queueDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        RunningApp.waitFor("the queue button to go", () -> c.queueButton.getVisibility() == View.GONE);
        assertTrue(c.offlineQueueData.isEmpty());
    }

    /** With offlineCache on, a list read with the network is kept and, without it, read back from the file. */
    @Test
    public void offlineListIsReadBackWithoutNetwork() throws Exception {
        app = launch(2);
        c = app.controller;
        Content.getInstance().createEntitySchema("products", "<schema clone=\"products\" offlineCache=\"true\"/>");
        open(c, null, "products");
        RunningApp.waitFor("the cached list", () -> c.offlineCacheData.size() == 1 && java.util.Arrays.asList(c.fileList()).contains(c.offlineCacheData.get(0)));
        c.showHome();
        network(false);
        app.appServer.stop();
        EntityList offline = open(c, null, "products");
        RunningApp.waitFor("the offer to use the cache", () -> c.alert != null && c.alert.isShowing());
        assertEquals("The network or server is not available. Do you want to use cached data?",
            ((android.widget.TextView) c.alert.findViewById(android.R.id.message)).getText().toString());
        c.alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunningApp.waitFor("the cached rows", () -> offline.items.size() == 5 && show(offline, "id", "4") != null);
        assertEquals("Stapler", item(offline, "id", "4").entityData.get("name"));
    }

    /**
     * After the activity is recreated (as on a rotation: saved state, new activity, restore), the new one
     * shows the same list and the open record view with the value typed but not yet saved.
     */
    @Test
    public void screenIsRestoredAfterTheActivityIsRecreated() throws Exception {
        app = launch(2);
        c = app.controller;
        EntityList list = open(c, null, "products");
        tap(c, show(list, "id", "4").itemButton);
        type(view(c, list), "quantity", "42");
        app.activity.recreate();
        Controller restored = app.activity.get();
        assertNotSame(c, restored);
        c = restored;
        RunningApp.waitFor("the restored list", () -> c.getActiveList() instanceof EntityList && c.getActiveList().items.size() == 5);
        EntityList again = (EntityList) c.getActiveList();
        assertEquals("products", again.parentEntity.entityName);
        FieldPanel view = view(c, again);
        assertEquals("Stapler", ((EditText) view.getFieldsMap().get("name").getComponent()).getText().toString());
        assertEquals("42", ((EditText) view.getFieldsMap().get("quantity").getComponent()).getText().toString());
    }

    /**
     * Notebook (local): a note opened for edit comes back after the activity is recreated with the
     * title typed but not yet saved, and Save then stores it in SQLite.
     */
    @Test
    public void localNoteIsRestoredAfterTheActivityIsRecreated() throws Exception {
        app = launch(3);
        c = app.controller;
        ContentHandlerLocal local = (ContentHandlerLocal) Content.getInstance().activeContentHandler;
        local.createFile("Groceries");
        local.store("Groceries", "n1", new JSONObject().put("id", "n1").put("title", "Milk"));
        c.showHome();
        EntityList list = open(c, null, "Groceries");
        tap(c, show(list, "id", "n1"));
        type(view(c, list), "title", "Oat milk");
        app.activity.recreate();
        c = app.activity.get();
        RunningApp.waitFor("the restored list", () -> c.getActiveList() instanceof EntityList && c.getActiveList().items.size() == 1);
        EntityList again = (EntityList) c.getActiveList();
        assertEquals("Oat milk", ((EditText) view(c, again).getFieldsMap().get("title").getComponent()).getText().toString());
        save(c, again);
        assertEquals("Oat milk", local.retrieve("Groceries", "n1").get("title"));
    }

    /**
     * Failed tasks are reported: without a network (and no queue) a checked task does not run,
     * and a task the server refuses shows the server's message.
     */
    @Test
    public void failedTasksAreReported() throws Exception {
        EntityList list = products("<task name=\"restock\" title=\"Restock\"><taskAttribute name=\"quantity\"/></task>"
            + "<task name=\"audit\" title=\"Audit\" showTask=\"false\"/>");
        network(false);
        runTask(list, "4", "restock");
        RunningApp.waitFor("the task dialog", () -> list.taskDialog != null && list.taskDialog.isShown() && !c.clickLocked);
        tap(c, list.actionExecuteButton);
        assertEquals("The network or server is not available.", alert(c));
        assertEquals("active", record("4").get("status"));
        assertTrue(c.offlineQueueData.isEmpty());
        tap(c, list.actionCancelButton);
        RunningApp.waitFor("the dialog to close", () -> list.taskDialog == null);

        network(true);
        runTask(list, "4", "audit");
        assertEquals("Unknown task: audit", alert(c));
    }

    static android.os.Bundle copy(android.os.Bundle bundle) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            parcel.setDataPosition(0);
            android.os.Bundle copy = parcel.readBundle(TasksTest.class.getClassLoader());
            copy.keySet();
            return copy;
        } finally {
            parcel.recycle();
        }
    }

}
