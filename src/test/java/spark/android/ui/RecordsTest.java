package spark.android.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ViewAnimator;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.Content;
import spark.client.core.Entity;

/**
 * Records: view and edit, insert and delete, through the back ends: the app server (Inventory,
 * database type; Directory, proxy type with logon) and on-device SQLite (Notebook).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningApp.RealViewAnimator.class)
public class RecordsTest {
    RunningApp app;
    Controller c;

    @After
    public void tearDown() throws Exception {
        if (app != null) stop(app);
    }

    Controller start(int item) throws Exception {
        app = launch(item);
        c = app.controller;
        return c;
    }

    /** Stops once the app's worker and pool threads are idle: left running, their work would reach the next test. */
    static void stop(RunningApp app) throws Exception {
        Controller c = app.activity.get();
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) c.threadPool,
            delayed = (java.util.concurrent.ThreadPoolExecutor) c.threadPoolDelayed;
        RunningApp.waitFor("the app's work", () -> c.activeTasks.isEmpty() && pool.getActiveCount() + pool.getQueue().size() == 0
            && delayed.getActiveCount() + delayed.getQueue().size() == 0);
        app.stop();
    }

    /** Starts the item with a fresh Content, as a new process has (the singleton outlives a test). */
    static RunningApp launch(int item) throws Exception {
        Content.getInstance().activeContentHandler = null;
        RunningApp app = RunningApp.start(item);
        Controller c = app.controller;
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null);
        return app;
    }

    /** The row of the list whose entity has the value (null field: the entity's name). */
    static AbstractListAdapter.ListItem row(AbstractList list, String field, String value) {
        for (int i = 0; i < list.listBox.getChildCount(); i++) {
            View v = list.listBox.getChildAt(i);
            if (v instanceof AbstractListAdapter.ListItem) {
                Entity e = ((AbstractListAdapter.ListItem) v).entity;
                if (e != null && value.equals(String.valueOf(field == null ? e.entityName : e.entityData.get(field))))
                    return (AbstractListAdapter.ListItem) v;
            }
        }
        return null;
    }

    /** The row of the entity, scrolled into view as a user would, once the list holds it. */
    static AbstractListAdapter.ListItem show(AbstractList list, String field, String value) throws Exception {
        RunningApp.waitFor("the item " + value, () -> {
            if (row(list, field, value) != null) return true;
            Entity e = field == null ? null : item(list, field, value);
            if (e != null) list.listBox.scrollToPosition(list.listBox.positionOf(e));
            return false;
        });
        return row(list, field, value);
    }

    /** Taps a view once the app takes taps again (it locks them for 600 ms after each step). */
    static void tap(Controller c, View view) throws Exception {
        RunningApp.waitFor("taps", () -> !c.clickLocked);
        view.performClick();
    }

    /** Taps the row of the active list and waits for the entity list it opens. */
    static EntityList open(Controller c, String field, String value) throws Exception {
        AbstractList from = c.getActiveList();
        RunningApp.waitFor("the row " + value, () -> row(from, field, value) != null);
        tap(c, row(from, field, value));
        RunningApp.waitFor("the list", () -> c.getActiveList() != from && c.getActiveList() instanceof EntityList && !c.clickLocked);
        return (EntityList) c.getActiveList();
    }

    /** The fields of the list's view dialog, once it is open. */
    static FieldPanel view(Controller c, EntityList list) throws Exception {
        RunningApp.waitFor("the record view", () -> list.viewDialog != null && list.saveButton != null && !c.clickLocked);
        return (FieldPanel) list.viewDialog.getTag();
    }

    static void type(FieldPanel panel, String field, String text) {
        ((EditText) panel.getFieldsMap().get(field).getComponent()).setText(text);
    }

    /** Taps Save and waits for the view to close. */
    static void save(Controller c, EntityList list) throws Exception {
        tap(c, list.saveButton);
        RunningApp.waitFor("the view to close", () -> list.viewDialog == null);
    }

    Map<String, Object> record(String entity, String id) {
        for (Map<String, Object> r : app.appServer.records(entity))
            if (id.equals(r.get("id"))) return r;
        return null;
    }

    /** The text of the app's alert, once one shows (then closed). */
    static String alert(Controller c) throws Exception {
        RunningApp.waitFor("the alert", () -> c.alert != null && c.alert.isShowing());
        String text = ((android.widget.TextView) c.alert.findViewById(android.R.id.message)).getText().toString();
        c.alert.dismiss();
        return text;
    }

    static Entity item(AbstractList list, String field, String value) {
        for (Entity e : list.items)
            if (value.equals(String.valueOf(e.entityData.get(field)))) return e;
        return null;
    }

    // *** jobs ***

    /** Inventory: the details button opens the record's view; an edit saved there reaches the server. */
    @Test
    public void recordViewEditsTheRecordOnTheServer() throws Exception {
        start(2);
        EntityList list = open(c, null, "products");
        tap(c, show(list, "id", "4").itemButton);
        FieldPanel view = view(c, list);
        assertEquals("Stapler", ((EditText) view.getFieldsMap().get("name").getComponent()).getText().toString());
        type(view, "quantity", "42");
        save(c, list);
        assertEquals("42", record("products", "4").get("quantity"));
        assertEquals("42", String.valueOf(item(list, "id", "4").entityData.get("quantity")));
    }

    /** Inventory: the insert button (create is allowed) opens an empty record view; Save inserts it on the server. */
    @Test
    public void insertButtonAddsARecordOnTheServer() throws Exception {
        start(2);
        EntityList list = open(c, null, "products");
        assertEquals(View.VISIBLE, list.insertButton.getVisibility());
        tap(c, list.insertButton);
        FieldPanel view = view(c, list);
        assertEquals("", ((EditText) view.getFieldsMap().get("name").getComponent()).getText().toString());
        type(view, "name", "Scissors");
        type(view, "quantity", "10");
        save(c, list);
        Map<String, Object> added = record("products", "6");
        assertEquals("Scissors", added.get("name"));
        assertEquals("10", added.get("quantity"));
        RunningApp.waitFor("the new row", () -> item(list, "name", "Scissors") != null);
        assertEquals("6", item(list, "name", "Scissors").entityData.get("id"));
    }

    /** Inventory: the trash (delete is allowed) turns the rows' buttons into delete buttons; Yes deletes on the server. */
    @Test
    public void trashDeletesARecordOnTheServer() throws Exception {
        start(2);
        EntityList list = open(c, null, "products");
        assertEquals(View.VISIBLE, list.deleteButton.getVisibility());
        tap(c, list.deleteButton);
        AbstractListAdapter.ListItem row = show(list, "id", "5");
        RunningApp.waitFor("the delete button", () -> row.itemButton instanceof AbstractListAdapter.ListItemDeleteButton);
        tap(c, row.itemButton);
        assertEquals("Delete this? It cannot be undone.", ((android.widget.TextView) list.deleteDialog.findViewById(android.R.id.message)).getText().toString());
        list.deleteDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        RunningApp.waitFor("the row to go", () -> item(list, "id", "5") == null);
        assertNull(record("products", "5"));
        assertEquals(4, app.appServer.records("products").size());
    }

    /**
     * Directory (proxy type): after the logon (demo/demo), a company's people list inserts a
     * person linked to the company; the server numbers it (the form also carries the company's
     * key under the person's own ID name, which the server does not take as the key).
     */
    @Test
    public void childListInsertsThroughTheProxyAfterTheLogon() throws Exception {
        start(1);
        NodeList home = (NodeList) c.getActiveList();
        RunningApp.waitFor("the logon dialog", () -> home.logonDialog != null);
        FieldPanel logon = (FieldPanel) home.logonDialog.getTag();
        type(logon, "userid", "demo");
        type(logon, "password", "demo");
        tap(c, home.actionExecuteButton);
        RunningApp.waitFor("the logon", () -> Content.getInstance().isLogonValid() && home.logonDialog == null);
        EntityList companies = open(c, null, "companies");
        tap(c, show(companies, "id", "1"));
        RunningApp.waitFor("the company's nodes", () -> c.getActiveList() instanceof NodeList && c.getActiveList() != home && row(c.getActiveList(), null, "people") != null);
        EntityList people = open(c, null, "people");
        RunningApp.waitFor("the company's people", () -> people.items.size() == 2);
        tap(c, people.insertButton);
        type(view(c, people), "name", "Ana Ruiz");
        save(c, people);
        Map<String, Object> added = record("people", "5");
        assertEquals("Ana Ruiz", added.get("name"));
        assertEquals("1", added.get("company_id"));
        assertEquals("Maria Lopez", record("people", "1").get("name"));
        RunningApp.waitFor("the new row", () -> people.items.size() == 3);
    }

    /**
     * Notebook (local): a note inserted, edited and deleted in the file Groceries is stored,
     * updated and removed in the file's SQLite table (keys are the user's: the device numbers
     * nothing).
     */
    @Test
    public void localFileKeepsItsRecordsInSqlite() throws Exception {
        start(3);
        ContentHandlerLocal local = (ContentHandlerLocal) Content.getInstance().activeContentHandler;
        local.createFile("Groceries");
        c.showHome();
        EntityList list = open(c, null, "Groceries");
        tap(c, list.insertButton);
        FieldPanel view = view(c, list);
        type(view, "id", "n1");
        type(view, "title", "Milk");
        save(c, list);
        assertEquals("Milk", local.retrieve("Groceries", "n1").get("title"));

        tap(c, show(list, "id", "n1"));
        view = view(c, list);
        assertFalse(view.getFieldsMap().get("id").isEditable());
        type(view, "title", "Oat milk");
        save(c, list);
        assertEquals("Oat milk", local.retrieve("Groceries", "n1").get("title"));
        assertEquals(1, local.retrieveAll("Groceries").size());

        tap(c, list.deleteButton);
        AbstractListAdapter.ListItem row = show(list, "id", "n1");
        RunningApp.waitFor("the delete button", () -> row.itemButton instanceof AbstractListAdapter.ListItemDeleteButton);
        tap(c, row.itemButton);
        list.deleteDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        RunningApp.waitFor("the row to go", () -> list.items.isEmpty());
        assertTrue(local.retrieveAll("Groceries").isEmpty());

        tap(c, list.deleteButton);   // delete mode off: no row is selected
        tap(c, list.insertButton);
        view = view(c, list);
        type(view, "id", "n2");
        type(view, "title", "Bread");
        save(c, list);
        assertEquals("Bread", local.retrieve("Groceries", "n2").get("title"));
    }

    /** Save sends nothing when nothing changed or a required field is empty, and says so. */
    @Test
    public void saveNeedsAChangeAndTheRequiredFields() throws Exception {
        start(2);
        EntityList list = open(c, null, "products");
        tap(c, show(list, "id", "4").itemButton);
        FieldPanel view = view(c, list);
        tap(c, list.saveButton);
        assertEquals("No changes found.", alert(c));
        type(view, "name", "");
        tap(c, list.saveButton);
        assertEquals("Field [Name] must have a valid value.", alert(c));
        assertNotNull(list.viewDialog);
        assertEquals("Stapler", record("products", "4").get("name"));
    }
}
