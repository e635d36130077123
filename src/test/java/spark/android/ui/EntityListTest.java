/*
 * Robolectric tests that start the app on a numbered item and drive its entity lists only through
 * their views: taps, scrolls, header clicks, dialogs and popups. The start helper fills the shared
 * app and controller fields, and every other helper reads the active list from that controller, so
 * each test calls start first and tearDown stops whatever was started. The row helper scrolls the
 * RecyclerView-style listBox until the wanted entity has a bound child view. The open helper taps
 * that row and then waits for a different list of the requested class. Some tests change the
 * loaded schema before opening a list, and assertions read the list's items, header labels,
 * dialogs and snackbars.
 */
package spark.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntitySchema;
import spark.common.core.Message;

/**
 * The entity list jobs, driven through the lists' own views: paging, sort, groups, refresh,
 * search, filter, chart, child nodes and the action popup. Inventory (item 2, served by the app
 * server) holds suppliers and their products. The bundled schemas set no small rowLimit, groupBy
 * or chart there, so those tests set them on the loaded schema, as its XML attributes would.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityListTest {
    /**
     * Set by start; it stays null when a test fails before starting, which tearDown relies on.
     */
    RunningApp app;
    Controller c;

    @After
    public void tearDown() throws Exception {
        // Nothing to stop if start never ran or failed before assigning the app.
        if (app == null) return;
        app.stop();
    }

    // *** helpers ***

    void start(int item) throws Exception {
        app = RunningApp.start(item);
        c = app.controller;
        // Waiting for a non-empty home list makes sure the first row lookup on it has entities to
        // match.
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null && !c.getActiveList().items.isEmpty());
    }

    static EntitySchema schema(String name) {
        // The schema object the app has loaded, so setting rowLimit, groupBy, chart or
        // listAttributes on it before a list opens changes that list as its XML attributes would.
        return Content.getInstance().getEntitySchema(name);
    }

    /** The row view of the list that shows the entity (a node by name, a record by id); scrolls to it. */
    static AbstractListAdapter.ListItem row(AbstractList list, String name, String id) throws Exception {
        // A one-element array, because the lambda below cannot assign a local variable.
        final AbstractListAdapter.ListItem[] found = new AbstractListAdapter.ListItem[1];
        // waitFor runs the lambda again and again until it returns true, so scrolling and binding
        // may take several passes.
        RunningApp.waitFor("row " + name + " " + id, () -> {
            // Scrolls to every matching position in turn, so when id is null the last matching
            // item decides where the list ends up.
            for (int i = 0; i < list.items.size(); i++)
                if (is(list.items.get(i), name, id)) list.listBox.scrollToPosition(i);
            // Lets the pending layout run so that the scrolled-to rows exist as child views.
            RunningApp.idle();
            // Only attached children are searched, which is why the scroll above is needed for
            // rows off screen.
            for (int i = 0; i < list.listBox.getChildCount(); i++) {
                AbstractListAdapter.ListItem item = (AbstractListAdapter.ListItem) list.listBox.getChildAt(i);
                if (is(item.entity, name, id)) found[0] = item;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static boolean is(Entity e, String name, String id) {
        // A null id matches any record of the entity; otherwise the id attribute is compared in
        // its String.valueOf form, so a stored 3 matches "3".
        return e != null && e.entityName.equals(name) && (id == null || id.equals(String.valueOf(e.entityData.get("id"))));
    }

    /** Taps a row of the active list and waits until a new list of that type is active. */
    <T extends AbstractList> T open(String name, String id, Class<T> type) throws Exception {
        // Taken before the tap so that the wait below can tell when another list has become
        // active.
        AbstractList from = c.getActiveList();
        row(from, name, id).performClick();
        // The wait also needs clickLocked to clear, so that the caller's next tap is not ignored.
        RunningApp.waitFor(name + " opened", () -> c.getActiveList() != from && type.isInstance(c.getActiveList()) && !c.clickLocked);
        return type.cast(c.getActiveList());
    }

    EntityList products() throws Exception {
        EntityList list = open("products", null, EntityList.class);
        // The bundled products data gives five rows, and the sort, group, filter and chart tests
        // rely on that count.
        RunningApp.waitFor("the products", () -> list.items.size() == 5);
        return list;
    }

    static List<String> column(EntityList list, String attribute) {
        List<String> values = new ArrayList<>();
        // String.valueOf turns a missing attribute into "null" instead of throwing.
        for (int i = 0; i < list.items.size(); i++) values.add(String.valueOf(list.items.get(i).entityData.get(attribute)));
        return values;
    }

    static AbstractList.HeaderLabel header(EntityList list, String column) {
        for (AbstractList.HeaderLabel label : list.headerLabels) if (label.colName.equals(column)) return label;
        // Fails the test with the column name when the list has no such header.
        throw new AssertionError("no header " + column);
    }

    static List<String> texts(View view, List<String> into) {
        // Collects only visible, non-empty text views, depth first in child order, so popup
        // entries come out in the order they are shown.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    /** Clicks the text view under root that shows this text. */
    static void tap(View root, String text) {
        // The walk does not stop at the first match: every text view under root that shows exactly
        // this text is clicked.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) root.performClick();
        else if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) tap(((ViewGroup) root).getChildAt(i), text);
    }

    /** Scrolls past the end of the list, then takes the "more" snackbar's Show action. */
    static void more(EntityList list, int rows) throws Exception {
        // Scrolls far beyond the loaded rows so that the list sees its end and offers the next
        // page.
        list.listBox.scrollBy(0, 5000);
        RunningApp.waitFor("the more snackbar", () -> list.more.isShownOrQueued());
        list.more.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The wait requires exactly this many rows, so a page that is too short or too long times
        // out.
        RunningApp.waitFor(rows + " rows", () -> list.items.size() == rows);
    }

    // *** entity list: paging, sort, groups, refresh ***

    /** Inventory is forwarded by the default handler: the server's total must reach the list. */
    @Test
    public void pagingOffersMoreRowsUntilTheTotal() throws Exception {
        // With rowLimit 2 and 5 products, the pages hold 2, then 2 more (4), then the last 1 (5).
        start(2);
        schema("products").rowLimit = 2;
        EntityList list = open("products", null, EntityList.class);
        RunningApp.waitFor("the first page", () -> list.items.size() == 2);
        // The total comes from the server's answer for the first page, not from the two rows
        // loaded so far.
        assertEquals(5, list.totalRecords);
        more(list, 4);
        more(list, 5);
        // Five distinct ids across three pages shows that no page repeated or skipped a row.
        assertEquals(5, new java.util.HashSet<>(column(list, "id")).size());
    }

    @Test
    public void headerSortsByColumnAndSecondTapReverses() throws Exception {
        start(2);
        EntityList list = products();
        // The first row before any header tap, in the list's default order.
        assertEquals("Ballpoint pens (10)", list.items.get(0).entityData.get("name"));
        header(list, "price").performClick();
        RunningApp.idle();
        // A text sort would order "1.99" before "12.00" and put id 4 second, so this order shows
        // the prices compared as numbers.
        assertEquals(List.of("5", "2", "3", "1", "4"), column(list, "id")); // 1.99 2.49 3.75 4.99 12.00: numeric
        header(list, "price").performClick();
        RunningApp.idle();
        // The second tap on the same header reverses the previous order exactly.
        assertEquals(List.of("4", "1", "3", "2", "5"), column(list, "id"));
    }

    @Test
    public void groupByShowsGroupHeadersThatCollapse() throws Exception {
        start(2);
        schema("products").groupBy = "category";
        EntityList list = products();
        // Rows are ordered by their group value, so the three Paper rows are next to each other.
        assertEquals(List.of("Desk", "Paper", "Paper", "Paper", "Writing"), column(list, "category"));
        // Index 1 is the first Paper row, the one that carries the group's header label.
        AbstractListAdapter.ListItem first = row(list, "products", list.items.get(1).entityData.get("id").toString());
        assertEquals("Paper", first.groupLabel.getText().toString());
        // The label's content description holds the group's row count, 3 for Paper.
        assertEquals("3", first.groupLabel.getContentDescription());
        first.groupLabel.performClick();
        // Collapsing rebinds the rows, so the test waits until layout and adapter updates have
        // finished.
        RunningApp.waitFor("the rows bound again", () -> !list.listBox.isLayoutRequested() && !list.listBox.hasPendingAdapterUpdates());
        assertTrue(list.hiddenGroups.contains("Paper"));
        // Row 1 is expected in the collapsed group and row 4 outside it, so only the first is
        // hidden.
        assertEquals(View.GONE, row(list, "products", "1").itemPanel.getVisibility());
        assertEquals(View.VISIBLE, row(list, "products", "4").itemPanel.getVisibility());
    }

    @Test
    public void swipeRefreshFetchesTheListAgain() throws Exception {
        start(2);
        EntityList list = products();
        // another device adds a product
        Message insert = new Message("products", "other", "test", "test", "", "", java.util.Locale.US, "");
        insert.serviceAction = Message.Action.Insert;
        // Names id as the key attribute of the record to insert.
        insert.entityIDs.add("id");
        insert.entityData.put("name", "Ink");
        assertEquals(Message.ReturnCode.RecordInserted, NetworkHandler.getInstance().runService(insert, null, null).returnCode);
        assertTrue(list.listLayout instanceof SwipeRefreshLayout);
        // The private listener is read by reflection and called directly, as a completed swipe
        // gesture would call it.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.listLayout)).onRefresh();
        // Six rows is the five earlier products plus the inserted one, and swipeRefreshing must
        // also be false, meaning the fetch has finished.
        RunningApp.waitFor("the new product", () -> list.items.size() == 6 && !list.swipeRefreshing);
        assertTrue(column(list, "name").contains("Ink"));
    }

    // *** search ***

    @Test
    public void searchDialogSendsTheCriteria() throws Exception {
        start(2);
        NodeList home = (NodeList) c.getActiveList();
        // The item button of the products node row opens its search dialog, not the list itself.
        row(home, "products", null).itemButton.performClick();
        RunningApp.waitFor("the search dialog", () -> home.searchDialog != null && home.searchDialog.isShown());
        FieldPanel panel = (FieldPanel) home.searchDialog.getTag();
        ((TextView) panel.fields[0].getComponent()).setText("*PAPER*");
        home.actionExecuteButton.performClick();
        RunningApp.waitFor("the found products", () -> c.getActiveList() instanceof EntityList && !c.clickLocked);
        EntityList list = (EntityList) c.getActiveList();
        RunningApp.waitFor("1 row", () -> list.items.size() == 1);
        assertEquals("Copy paper A4", list.items.get(0).entityData.get("name"));
    }

    // *** filter ***

    @Test
    public void filterDialogHidesTheRowsThatDoNotMatch() throws Exception {
        start(2);
        EntityList list = products();
        list.filterButton.performClick();
        RunningApp.waitFor("the filter dialog", () -> list.filterDialog != null && list.filterDialog.panel != null);
        List<String> rows = texts(list.filterDialog.panel, new ArrayList<>());
        // The message shows the collected texts when "Status" is missing from them.
        assertTrue(rows.toString(), rows.contains("Status"));
        tap(list.filterDialog.panel, "Status"); // a filter attribute, not a list column
        RunningApp.idle();
        AlertDialog popup = list.filterPopup;
        assertNotNull(popup);
        ((TextView) list.filterFields.fields[0].getComponent()).setText("discontinued");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RunningApp.idle();
        // The adapter shows one row while the loaded items still hold all five, four of them
        // hidden by the filter.
        assertEquals(1, list.listBox.getAdapter().getItemCount());
        assertEquals("Sticky notes", list.items.get(0).entityData.get("name"));
        assertEquals(4, list.items.hidden());
    }

    // *** chart ***

    @Test
    public void chartButtonShowsTheChartOfTheListedValues() throws Exception {
        start(2);
        // The chart spec names the chart type and the attributes to plot, as the schema's XML
        // attribute would.
        schema("products").chart = "bar:price,quantity";
        EntityList list = products();
        // The chart button shows only because the schema now has a chart.
        assertEquals(View.VISIBLE, list.chartButton.getVisibility());
        list.chartButton.performClick();
        RunningApp.idle();
        assertNotNull(list.chartDialog);
        assertTrue(list.chartDialog.isShown());
        String html = shadowOf(list.webContent).getLastLoadDataWithBaseURL().data;
        // the values of the loaded records, series by series, in the image URL of the outside chart host
        assertTrue(html, html.contains("<img src=https://chart.googleapis.com/chart?cht=bvg&chdl=Price|Quantity&chd=t:4.99,2.49,3.75,12,1.99|120,300,80,15,0&"));
    }

    // *** child nodes ***

    @Test
    public void recordWithNodesOpensItsChildList() throws Exception {
        start(2);
        EntityList suppliers = open("suppliers", null, EntityList.class);
        RunningApp.waitFor("the suppliers", () -> suppliers.items.size() == 2);
        // Supplier 2 has child nodes, so tapping it opens a NodeList instead of a record view.
        NodeList nodes = open("suppliers", "2", NodeList.class);
        RunningApp.waitFor("the nodes", () -> nodes.items.size() == 1);
        assertEquals("products", nodes.items.get(0).entityName);
        // The child node counts the supplier's 3 products.
        assertEquals(3, nodes.items.get(0).getCount());
        EntityList products = open("products", null, EntityList.class);
        RunningApp.waitFor("the supplier's products", () -> products.items.size() == 3);
        // The child list holds only the products whose supplier_id is the tapped supplier's.
        assertEquals(List.of("2", "2", "2"), column(products, "supplier_id"));
    }

    // *** action popup ***

    @Test
    public void rowWithTasksOpensTheActionPopup() throws Exception {
        start(2);
        EntityList list = products();
        row(list, "products", "3").performClick();
        RunningApp.idle();
        assertNotNull(list.taskListPopup);
        assertTrue(list.taskListPopup.isShowing());
        List<String> entries = texts(list.taskListPopup.getWindow().getDecorView(), new ArrayList<>());
        // Product 3 offers Show Details plus two tasks, in this order.
        assertEquals(List.of("Show Details", "Discontinue", "Reactivate"), entries);
    }

    /** Directory: logs on (demo/demo) through the logon dialog its home list opens. */
    void logon() throws Exception {
        NodeList home = (NodeList) c.getActiveList();
        RunningApp.waitFor("the logon dialog", () -> home.logonDialog != null);
        FieldPanel panel = (FieldPanel) home.logonDialog.getTag();
        ((TextView) panel.fields[1].getComponent()).setText("demo");
        ((TextView) panel.fields[2].getComponent()).setText("demo");
        home.actionExecuteButton.performClick();
        // The logon is done once the content reports a valid logon, the dialog is gone and taps
        // are accepted again.
        RunningApp.waitFor("the logon", () -> Content.getInstance().isLogonValid() && home.logonDialog == null && !c.clickLocked);
    }

    /** The actionable values are the tapped record's, not the list's parent's. */
    @Test
    public void rowWithAnEmailOpensTheActionPopup() throws Exception {
        start(1);
        logon();
        // Adding email to the listed attributes gives the list rows an actionable value.
        schema("people").listAttributes.add("email");
        // Dropping the cached attribute list for people makes the list build its columns again,
        // email included.
        Content.getInstance().attributeCache.remove("people:list");
        EntityList list = open("people", null, EntityList.class);
        row(list, "people", "3").performClick();
        RunningApp.idle();
        assertNotNull(list.taskListPopup);
        assertEquals(List.of("Show Details", "Send Email"), texts(list.taskListPopup.getWindow().getDecorView(), new ArrayList<>()));
        tap(list.taskListPopup.getWindow().getDecorView(), "Send Email");
        // The tap starts a chooser, whose EXTRA_INTENT is the mail intent addressed to the tapped
        // person.
        android.content.Intent chooser = shadowOf(c).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"priya@blueharbor.example"}, mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL));
    }

    @Test
    public void chartOfATextAttributeCountsItsValues() throws Exception {
        start(2);
        schema("products").chart = "pie:category";
        EntityList list = products();
        list.chartButton.performClick();
        RunningApp.idle();
        String html = shadowOf(list.webContent).getLastLoadDataWithBaseURL().data;
        // A text attribute is charted as counts per value: 3 Paper, 1 Writing and 1 Desk, which
        // adds up to the 5 rows.
        assertTrue(html, html.contains("cht=p&chdl=Paper|Writing|Desk&chd=t:3|1|1&"));
    }

    /** The next page starts after every loaded row, the ones a filter hides included. */
    @Test
    public void pagingUnderAFilterContinuesAfterTheLoadedRows() throws Exception {
        start(2);
        schema("products").rowLimit = 2;
        EntityList list = open("products", null, EntityList.class);
        RunningApp.waitFor("the first page", () -> list.items.size() == 2);
        // Of the two loaded rows only one matches the name, so the other is hidden but stays
        // loaded.
        list.setFiltered("name", "Envelopes C5", false, false);
        RunningApp.idle();
        // size() counts only the shown rows, which here is 1.
        assertEquals(1, list.items.size());
        list.listBox.scrollBy(0, 5000);
        RunningApp.waitFor("the more snackbar", () -> list.more.isShownOrQueued());
        list.more.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        // count() includes hidden rows, so the second page brings the total loaded to 4.
        RunningApp.waitFor("4 rows", () -> list.items.count() == 4);
        // loaded automatically on reaching the end
        list.isAutoLoad = true;
        list.listBox.scrollBy(0, 5000);
        RunningApp.waitFor("5 rows", () -> list.items.count() == 5);
        List<String> ids = new ArrayList<>();
        for (Entity e : list.items) ids.add(e.entityData.get("id").toString()); // every loaded row, hidden ones too
        // Ids 1 to 5 with no gap or repeat show that each page started after the 2 and then 4
        // loaded rows, not after the 1 shown.
        assertEquals(List.of("1", "2", "3", "4", "5"), ids);
    }
}
