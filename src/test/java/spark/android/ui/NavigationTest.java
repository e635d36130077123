/*
 * Drives the app under Robolectric through navigation scenarios. Each test starts a RunningApp on
 * one content item by index, polls with RunningApp.waitFor until the Controller reaches a state,
 * then taps views or calls Controller methods and asserts on lists, labels, dialogs and stored
 * preferences. The static helpers wait for the Controller's clickLocked flag to clear before
 * tapping, since a tap during the lock is ignored. The app field holds the running instance so
 * tearDown can stop it after each test. Tests that need a logged-on Directory go through
 * startLoggedOn, which expects the logon dialog to be showing first.
 */
package spark.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import spark.android.handlers.ContentHandlerDefault;
import spark.client.core.Content;
import spark.client.core.Entity;

/**
 * Navigation: the launcher drawer, the home list, back/history/exit, the overflow menu, split
 * screen, the settings dialog, log on/out, password re-entry and reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningApp.RealViewAnimator.class)
public class NavigationTest {
    /**
     * Robolectric's ViewAnimator shadow shows a child without its in/out animation, so the
     * animation listeners that release a list on back never run; this one lets ViewAnimator run
     * as on a device (Robolectric still runs the animations on its clock).
     */

    RunningApp app;

    @After
    public void tearDown() throws Exception {
        // app stays null when RunningApp.start throws, so there is nothing to stop then.
        if (app != null) app.stop();
    }

    // *** helpers ***

    static void clickRow(AbstractList list, int position) throws Exception {
        // findViewHolderForAdapterPosition returns null for a row not yet laid out, so the wait
        // covers both the lock and the layout; the lookup that follows depends on both.
        RunningApp.waitFor("row " + position, () -> !Controller.getInstance().clickLocked && list.listBox.findViewHolderForAdapterPosition(position) != null);
        list.listBox.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** A tap within 600 ms of the last one is ignored (clickLocked); wait as a user would. */
    static void ready(Controller c) throws Exception {
        RunningApp.waitFor("clicks unlocked", () -> !c.clickLocked);
    }

    /** The drawer slides on frames (DrawerLayout.computeScroll); run them until it is open or closed. */
    static void drawer(Controller c, boolean open) throws Exception {
        // Each poll calls computeScroll to advance the slide by one step, because nothing else
        // drives frames here. The check compares against the wanted state, so the same helper
        // waits for either opening or closing.
        RunningApp.waitFor("the drawer", () -> {
            c.rootPanel.computeScroll();
            return c.rootPanel.isDrawerOpen(Gravity.LEFT) == open;
        });
    }

    /**
     * Builds "entityName=count" strings in list order. For example, entities companies (3) and
     * people (4) give a list whose toString is "[companies=3, people=4]", the form the tests
     * compare.
     */
    static List<String> names(AbstractList list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.items.size(); i++) {
            Entity e = list.items.get(i);
            names.add(e.entityName + "=" + e.getCount());
        }
        return names;
    }

    /** The titles of the open popup menu (overflow or history). */
    static List<String> menu(Controller c) {
        List<String> titles = new ArrayList<>();
        // Each title comes from building the item's view through the adapter and casting it to
        // AppBar.PopdownMenuItem.
        for (int i = 0; i < c.menuDialog.list.getAdapter().getCount(); i++)
            titles.add(((AppBar.PopdownMenuItem) c.menuDialog.list.getAdapter().getView(i, null, c.menuDialog.list)).itemText.getText().toString());
        return titles;
    }

    static void pick(Controller c, String title) {
        // indexOf gives -1 for a missing title; the assertion then prints the whole menu.
        // performItemClick gets a null view and the position as both position and id.
        int position = menu(c).indexOf(title);
        assertTrue(title + " in " + menu(c), position >= 0);
        c.menuDialog.list.performItemClick(null, position, position);
    }

    static String message(Dialog d) {
        TextView text = d.findViewById(android.R.id.message);
        // Null when the dialog has no android.R.id.message view.
        return text == null ? null : text.getText().toString();
    }

    /** The app's one alert (warning, confirm) when it shows. */
    static AlertDialog alert(Controller c) {
        // Null both when no alert was ever made and when the last one is no longer showing, so a
        // test can poll for a new alert with alert(c) != null.
        return c.alert != null && c.alert.isShowing() ? c.alert : null;
    }

    static FieldPanel panel(View v) {
        // Depth-first search returning the first FieldPanel in child order, or null when the tree
        // holds none.
        if (v instanceof FieldPanel) return (FieldPanel) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                FieldPanel p = panel(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    /**
     * Throws NullPointerException for a field name not in the panel's map, and ClassCastException
     * when the component is not an EditText.
     */
    static void type(FieldPanel panel, String field, String text) {
        ((EditText) panel.getFieldsMap().get(field).getComponent()).setText(text);
    }

    /** Fills the logon dialog the home list shows and taps Login. */
    static void logon(Controller c, String user, String password) {
        // Assumes the home list is the first active list and its logon dialog is open; the
        // dialog's tag holds its FieldPanel, and the list's action button is Login.
        NodeList home = (NodeList) c.activeLists.get(0);
        FieldPanel panel = (FieldPanel) home.logonDialog.getTag();
        type(panel, "userid", user);
        type(panel, "password", password);
        home.actionExecuteButton.performClick();
    }

    static NodeList startLoggedOn(RunningApp app) throws Exception {
        Controller c = app.controller;
        // The logon dialog appears after startup finishes, so the test waits for startup, a first
        // list and the dialog before typing.
        RunningApp.waitFor("the logon dialog", () -> c.startupDone && !c.activeLists.isEmpty() && ((NodeList) c.activeLists.get(0)).logonDialog != null);
        NodeList home = (NodeList) c.activeLists.get(0);
        logon(c, "demo", "demo");
        // Logged on means the dialog has closed and the home shows Directory's demo counts, so
        // this helper only fits item 1.
        RunningApp.waitFor("the home counts", () -> home.logonDialog == null && names(home).toString().equals("[companies=3, people=4]"));
        return home;
    }

    // *** jobs ***

    @Test
    public void drawerSwitchesContentItems() throws Exception {
        app = RunningApp.start(0);
        Controller c = app.controller;
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null);

        // Switches to item 3, then item 2, leaving Inventory active. On each pass, back on the
        // home list opens the drawer, and a tap on a grid cell picks the item.
        for (int item : new int[] {3, 2}) {
            ready(c);
            c.backButton.performClick();
            drawer(c, true);
            // The grid is the only view inside the drawer panel's first FrameLayout; its four
            // cells match the four titles checked in drawerShowsEachItemsTitle.
            GridView grid = (GridView) ((FrameLayout) c.drawerPanel.getChildAt(0)).getChildAt(0);
            assertEquals(4, grid.getCount());
            grid.performItemClick(grid.getAdapter().getView(item, null, grid), item, item);
            // Waits on the Content singleton's active position as well as a visible list, because
            // a switch runs startup again.
            RunningApp.waitFor("item " + item, () -> Content.getInstance().activeContentPosition == item && c.startupDone
                    && c.getActiveList() != null && c.getActiveList().listBox.getVisibility() == View.VISIBLE);
        }
        // Notebook (local) got a handler of its own, not the Startups one, and Inventory another
        assertTrue(Content.getInstance().activeContentHandler instanceof ContentHandlerDefault);
        assertEquals("Inventory", c.topBar.getLabel());
        RunningApp.waitFor("Inventory's home", () -> names(c.getActiveList()).toString().equals("[products=5, suppliers=2]"));
        // The chosen item's index is stored under "**system**:startApp"; the -1 default would show
        // that nothing was written.
        assertEquals(2, c.clientPreferences.getInt("**system**:startApp", -1));
    }

    /** The drawer shows each content item's title (content.xml: launcherTitles="true"). */
    @Test
    public void drawerShowsEachItemsTitle() throws Exception {
        app = RunningApp.start(0);
        Controller c = app.controller;
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null);
        GridView grid = (GridView) ((FrameLayout) c.drawerPanel.getChildAt(0)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            TextView title = RunningApp.find(grid.getAdapter().getView(i, null, grid), TextView.class);
            // Only visible titles are collected, so a cell whose title is hidden would drop out of
            // the compared list.
            if (title.getVisibility() == View.VISIBLE) titles.add(title.getText().toString());
        }
        assertEquals(List.of("Startups", "Directory", "Inventory", "Notebook"), titles);
    }

    @Test
    public void homeListShowsCounts() throws Exception {
        app = RunningApp.start(0);
        Controller c = app.controller;
        // Item 0 (Startups) shows these four counts once startup has loaded them.
        RunningApp.waitFor("the home counts", () -> c.startupDone && c.getActiveList() != null
                && names(c.getActiveList()).toString().equals("[startups=3, users=3, jobs=4, me=1]"));
        assertEquals(View.VISIBLE, c.getActiveList().listBox.getVisibility());
        assertNull("no warning over the home list", alert(c));
    }

    @Test
    public void backHistoryHomeAndExit() throws Exception {
        // Item 2 is Inventory, whose home rows are products (0) and suppliers (1).
        app = RunningApp.start(2);
        Controller c = app.controller;
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null && c.getActiveList().listBox.getVisibility() == View.VISIBLE);
        // home → suppliers → a supplier's nodes → its products
        clickRow(c.getActiveList(), 1);
        RunningApp.waitFor("suppliers", () -> c.activeLists.size() == 2 && c.getActiveList().items.size() == 2);
        clickRow(c.getActiveList(), 0);
        RunningApp.waitFor("a supplier", () -> c.activeLists.size() == 3);
        clickRow(c.getActiveList(), 0);
        RunningApp.waitFor("its products", () -> c.activeLists.size() == 4 && c.getActiveList().items.size() == 2);

        ready(c);
        c.backButton.performClick();
        // The canvas child count is checked along with the list count, because the back list's
        // view is released only when its out animation ends (see the RealViewAnimator shadow).
        RunningApp.waitFor("back to the supplier", () -> c.activeLists.size() == 3 && c.canvas.getChildCount() == 3);
        assertEquals("Cascade Paper Co.", c.topBar.getLabel());
        ready(c);
        // onBackPressed is the system back path, checked to step back the same way as the back
        // button.
        c.onBackPressed();
        RunningApp.waitFor("back to suppliers", () -> c.activeLists.size() == 2);
        assertEquals("Suppliers", c.topBar.getLabel());

        // history: the lists below the top one, newest first
        clickRow(c.getActiveList(), 1);
        RunningApp.waitFor("the other supplier", () -> c.activeLists.size() == 3);
        // With Inventory → Suppliers → the other supplier open, the history lists the two below
        // the top, newest first: Suppliers, then Inventory.
        c.showHistory(c.topBar.buttonBar);
        assertEquals(List.of("Suppliers", "Inventory"), menu(c));
        pick(c, "Suppliers");
        // Picking from the history pops the lists at once, so this is asserted without waiting.
        assertEquals(2, c.activeLists.size());
        assertEquals("Suppliers", c.topBar.getLabel());

        ready(c);
        c.homeButton.performClick();
        // Home drops to the first list at once; the back button's icon tag changes later, hence
        // the wait.
        assertEquals(1, c.activeLists.size());
        RunningApp.waitFor("the drawer icon", () -> "drawer".equals(c.backButton.getTag()));

        // long press on home: confirm, then exit
        c.homeButton.performLongClick();
        AlertDialog confirm = alert(c);
        assertEquals("Do you want to exit?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending work so the finish started by the positive button takes effect.
        RunningApp.idle();
        assertTrue(c.isFinishing());
        // Robolectric's shadow activity records the result code given to setResult.
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
    }

    @Test
    public void overflowMenu() throws Exception {
        app = RunningApp.start(1);
        Controller c = app.controller;
        RunningApp.waitFor("the logon dialog", () -> c.startupDone && ((NodeList) c.activeLists.get(0)).logonDialog != null);
        c.overflowButton.performClick();
        // Before the logon the menu offers Login. After it, Logout replaces Login and Message is
        // added.
        assertEquals(List.of("Login", "Settings", "Drawer"), menu(c));
        pick(c, "Drawer");
        // Picking an item closes the menu and clears menuDialog before pick returns.
        assertNull(c.menuDialog);
        drawer(c, true);
        ready(c);
        // With the drawer open, back closes the drawer instead of navigating.
        c.onBackPressed();
        drawer(c, false);

        startLoggedOn(app);
        c.overflowButton.performClick();
        assertEquals(List.of("Logout", "Settings", "Message", "Drawer"), menu(c));
        pick(c, "Logout");
        // The logout is only asked here, not confirmed.
        assertEquals("Do you want to logout?", message(alert(c)));
    }

    /**
     * The qualifiers set up a 1024x768 landscape tablet, where the controller is in split-screen
     * mode as soon as start returns.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-xhdpi")
    public void splitScreenOnTabletLandscape() throws Exception {
        app = RunningApp.start(2);
        Controller c = app.controller;
        assertTrue(c.isSplitScreenMode);
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null && c.getActiveList().listBox.getVisibility() == View.VISIBLE);
        clickRow(c.getActiveList(), 1);
        RunningApp.waitFor("suppliers", () -> c.activeLists.size() == 2 && c.getActiveList().items.size() == 2);
        // home and suppliers side by side on one screen
        assertEquals(1, c.canvas.getChildCount());
        assertTrue(c.activeLists.get(0).listBox.isShown() && c.activeLists.get(1).listBox.isShown());
        int[] left = new int[2], right = new int[2];
        c.activeLists.get(0).listBox.getLocationOnScreen(left);
        c.activeLists.get(1).listBox.getLocationOnScreen(right);
        // getLocationOnScreen fills x then y, so index 0 compares horizontal positions: home left
        // of suppliers.
        assertTrue(left[0] < right[0]);
        // The label joins the two visible lists' titles with AbstractList.breadCrumbArrow.
        RunningApp.waitFor("the breadcrumb", () -> ("Inventory" + AbstractList.breadCrumbArrow + "Suppliers").equals(c.topBar.getLabel()));
        assertEquals("drawer", c.backButton.getTag());

        clickRow(c.getActiveList(), 0);
        // A third list takes a second canvas child while the pair keeps the first.
        RunningApp.waitFor("a supplier", () -> c.activeLists.size() == 3 && c.canvas.getChildCount() == 2);
        ready(c);
        c.backButton.performClick();
        RunningApp.waitFor("back to the two lists", () -> c.activeLists.size() == 2 && c.canvas.getChildCount() == 1);
        assertTrue(c.activeLists.get(0).listBox.isShown() && c.activeLists.get(1).listBox.isShown());
    }

    @Test
    public void settingsDialogSavesSettingsAndPreferences() throws Exception {
        // Item 3 is Notebook.
        app = RunningApp.start(3);
        Controller c = app.controller;
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null);
        // The setting's default is written under "Notebook:**settings**:owner" while the app
        // starts, so the test waits for it before opening the dialog.
        RunningApp.waitFor("the setting's default", () -> "me".equals(c.clientPreferences.getString("Notebook:**settings**:owner", null)));
        c.overflowButton.performClick();
        pick(c, "Settings");
        FieldPanel panel = (FieldPanel) c.settingsDialog.getTag();
        assertEquals("me", panel.getFieldsMap().get("owner").getValue());
        type(panel, "owner", "Ann");
        ((CompoundButton) panel.getFieldsMap().get("**preferences**:showCounts").getComponent()).performClick();
        // Save in the settings dialog is the active list's action button, as Login is for the
        // logon dialog.
        c.getActiveList().actionExecuteButton.performClick();
        RunningApp.waitFor("the dialog closes", () -> c.settingsDialog == null);

        assertEquals("Ann", c.clientPreferences.getString("Notebook:**settings**:owner", null));
        assertFalse(c.clientPreferences.getBoolean("**preferences**:showCounts", true));
        // The preference is applied to the live adapter, not only stored.
        assertFalse(((AbstractListAdapter) c.getActiveList().listBox.getAdapter()).showCounts);
        // The owner setting also reaches the app server's settings.
        assertEquals("Ann", app.appServer.settings().optString("owner"));
    }

    @Test
    public void logonAndLogout() throws Exception {
        app = RunningApp.start(1);
        Controller c = app.controller;
        RunningApp.waitFor("the logon dialog", () -> c.startupDone && ((NodeList) c.activeLists.get(0)).logonDialog != null);
        NodeList home = (NodeList) c.activeLists.get(0);
        // The home list stays invisible while the logon is pending.
        assertEquals(View.INVISIBLE, home.listBox.getVisibility());

        logon(c, "demo", "wrong");
        RunningApp.waitFor("the refusal", () -> alert(c) != null);
        assertTrue(message(alert(c)), message(alert(c)).startsWith("Unable to authenticate"));
        assertFalse(Content.getInstance().isLogonValid());
        alert(c).dismiss();

        logon(c, "demo", "demo");
        RunningApp.waitFor("the home counts", () -> home.logonDialog == null && names(home).toString().equals("[companies=3, people=4]"));
        assertEquals(View.VISIBLE, home.listBox.getVisibility());
        // The user ID is kept under "Directory:**logon**:userid" after a successful logon.
        assertEquals("demo", c.clientPreferences.getString("Directory:**logon**:userid", null));

        c.logonButton.performClick();
        // While logged on, the logon button asks for confirmation first; the positive button
        // confirms it.
        c.alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunningApp.waitFor("logged out", () -> !Content.getInstance().isLogonValid() && home.listBox.getVisibility() == View.INVISIBLE);
        // Logging out leaves the token as an empty string.
        assertEquals("", Content.getInstance().activeContent.token);
    }

    /** A wrong password shows the server's refusal and leaves the logon dialog open for another try. */
    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception {
        app = RunningApp.start(1);
        Controller c = app.controller;
        RunningApp.waitFor("the logon dialog", () -> c.startupDone && ((NodeList) c.activeLists.get(0)).logonDialog != null);
        logon(c, "demo", "wrong");
        RunningApp.waitFor("the refusal", () -> alert(c) != null);
        // The message is the app's prefix, a blank line, then the server's text.
        assertEquals("Unable to authenticate: \n\nInvalid user ID or password", message(alert(c)));
        alert(c).dismiss();
        // Logging on afterwards shows the dialog stayed open and still takes the right password.
        startLoggedOn(app);
    }

    @Test
    public void passwordReentryAndReset() throws Exception {
        app = RunningApp.start(1);
        Controller c = app.controller;
        startLoggedOn(app);

        // the server ends the session: opening a list asks for the password again
        app.appServer.endSessions();
        clickRow(c.getActiveList(), 0);
        RunningApp.waitFor("the password dialog", () -> c.passwordDialog != null && c.passwordDialog.isShowing());
        assertEquals("Your session has ended. Please log on again.", message(c.passwordDialog));
        // The password dialog's fields are found by searching its window's view tree.
        FieldPanel panel = panel(c.passwordDialog.getWindow().getDecorView());
        type(panel, "password", "demo");
        c.passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Row 0 is companies, with three records in the demo data.
        RunningApp.waitFor("the companies", () -> c.activeLists.size() == 2 && c.getActiveList().items.size() == 3);
        assertTrue(Content.getInstance().isLogonValid());

        // the server resets this device: logged out, preferences wiped, home with the logon dialog
        app.appServer.resetClient(Content.getInstance().clientID);
        ready(c);
        c.onBackPressed();
        RunningApp.waitFor("home", () -> c.activeLists.size() == 1);
        clickRow(c.getActiveList(), 1);
        RunningApp.waitFor("the reset", () -> alert(c) != null && "This device was reset.".equals(message(alert(c))));
        assertFalse(Content.getInstance().isLogonValid());
        // The reset removes the remembered user ID from the preferences.
        assertNull(c.clientPreferences.getString("Directory:**logon**:userid", null));
        assertEquals(1, c.activeLists.size());
        RunningApp.waitFor("the logon dialog", () -> ((NodeList) c.activeLists.get(0)).logonDialog != null);
    }
}
