/*
 * These tests drive the shared Content object through content.xml parsing, handler activation,
 * schema parsing, list sorting and the hasNodes/hasTasks checks. Content.getInstance returns one
 * object for every test, so setUp resets its base URL, active handler and caches before each test.
 * ReplyHandler's static fields let a test fix the handler's replies even though Content, not the
 * test, creates the handler instance from its class name. Each configuration goes through
 * configure, which parses the XML text into a Document for getContentConfiguration.
 */
package spark.client.core;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import spark.client.handlers.ContentHandlerImpl;
import spark.common.core.Security;
import spark.common.core.Utilities;

public class ContentTest {

    /** A handler whose server replies are fixed by the test; created by Content from its name. */
    public static class ReplyHandler extends ContentHandlerImpl {
        /**
         * Static so the handler instance that Content creates by name sees values set by the test;
         * they persist between tests, so each test using them sets both before calling Content.
         */
        static String nodesReply;
        static String tasksReply;

        /**
         * No schema is served, so these tests exercise only the node and task replies.
         */
        @Override public String getSchema(String entityName) { return null; }
        @Override public String hasNodes(String entityName) { return nodesReply; }
        @Override public String hasTasks(String entityName) { return tasksReply; }
    }

    private Content content;

    @Before
    public void setUp() {
        content = Content.getInstance();
        // Relative paths in content.xml resolve against this base: "/top.html" becomes this URL
        // plus "/top.html", as the appHeader and footer asserts check.
        content.contentURL = "file:///android_asset/content";
        content.activeContentHandler = null;
        // The caches would otherwise carry answers across tests; for example, a cached hasNodes
        // result for "student" would survive into the next test.
        content.schemaCache.clear();
        content.securityCache.clear();
        content.securityContentsCache.clear();
    }

    private void configure(String xml) throws Exception {
        content.getContentConfiguration(Utilities.getDocument(xml));
    }

    @Test
    public void contentXmlGivesItemsHomeEntitiesAndSettings() throws Exception {
        // The first item names its handler and footer; the second omits its handler and gives a
        // banner that does not start with '/'.
        configure("<content appServer='http://server' appHeader='/top.html'>"
                + "<contentItem title='Notes' type='local' handler='x.Y' footer='/foot.html' showLogon='true' homeEntityImageWidth='48'>"
                + "<homeEntity name='notes' label='My notes'/><homeEntity name='tags'/>"
                + "<setting name='color' type='CHOICE' choices='red|blue' required='true' value='red'/></contentItem>"
                + "<contentItem title='Second' banner='inline text'/></content>");

        assertEquals("http://server", content.appServer);
        assertEquals("file:///android_asset/content/top.html", content.appHeader);
        assertEquals(2, content.contentItems.size());
        Content.ContentItem notes = content.contentItems.get(0);
        assertEquals("local", notes.contentHandlerType);
        assertEquals("x.Y", notes.contentHandlerName);
        assertEquals("file:///android_asset/content/foot.html", notes.contentFooter);
        assertTrue(notes.contentLogon);
        assertEquals(48, notes.homeEntityImageWidth);
        assertEquals(2, notes.contentHomeEntities.size());
        assertEquals("notes", notes.contentHomeEntities.get(0).entityName);
        Attribute setting = notes.contentHomeSettings.get(0);
        assertEquals("color", setting.name);
        assertEquals(Attribute.Type.CHOICE, setting.type);
        assertTrue(setting.required);

        Content.ContentItem second = content.contentItems.get(1);
        // With no handler attribute the type defaults to "proxy", and the banner text is kept
        // unchanged as the footer.
        assertEquals("proxy", second.contentHandlerType);
        assertEquals("inline text", second.contentFooter);
        assertFalse(second.contentLogon);
        // An absolute URL passes through adjustURL without the base being added.
        assertEquals("http://other/x", content.adjustURL("http://other/x"));
    }

    @Test
    public void setActiveContentCreatesTheNamedHandlerOrNeedsAnAppServer() throws Exception {
        configure("<content><contentItem title='A' handler='" + ReplyHandler.class.getName() + "'/>"
                + "<contentItem title='B' handler='no.such.Handler'/></content>");
        // With only two items, index 7 still activates the first item, as the asserts show.
        content.setActiveContent(7);
        assertSame(content.contentItems.get(0), content.activeContent);
        assertTrue(content.activeContentHandler instanceof ReplyHandler);
        assertTrue(content.handlerIsResident);

        try {
            // Item 1 names a class that cannot be loaded and no appServer is set, so activation
            // must throw the message checked below.
            content.setActiveContent(1);
            fail("a missing handler class without an app server must be refused");
        } catch (Exception e) {
            assertEquals("Neither a valid content handler nor an app server was defined in content.xml", e.getMessage());
        }

        // Once an appServer is set, the same unloadable handler is accepted, but the handler is
        // then not resident.
        configure("<content appServer='http://server'><contentItem title='B' handler='no.such.Handler'/></content>");
        content.setActiveContent(0);
        assertFalse(content.handlerIsResident);
    }

    @Test
    public void schemaXmlBuildsTheEntitySchema() throws Exception {
        EntitySchema schema = content.createEntitySchema("notes",
                "<schema label='Notes' insertTask='add' offlineCache='true'>\n"
                + "<permissions><permission name='delete' value='true'/><permission name='read' value='false'/></permissions>"
                + "<IDs><ID name='id'/></IDs>"
                + "<listAttributes rowLimit='10' groupBy='kind'><listAttribute name='title'/></listAttributes>"
                + "<viewAttributes><viewAttribute name='title'/><viewAttribute name='body'/></viewAttributes>"
                + "<tasks><task name='archive' title='Archive'><taskAttribute name='when'/></task><task name='add'/></tasks>"
                + "<attributes><attribute name='title' type='TEXT' required='true' length='40'/>"
                + "<attribute name='when' type='DATE' required=''/><attribute name='body' type='HTML' editable='false'/></attributes>"
                + "</schema>");

        assertSame(schema, content.getEntitySchema("notes"));
        assertEquals("Notes", schema.label);
        assertEquals("add", schema.insertTask);
        assertTrue(schema.offlineCache);
        assertEquals(Arrays.asList("id"), schema.IDs);
        // The groupBy attribute is appended after the listAttribute names, giving title then kind.
        assertEquals(Arrays.asList("title", "kind"), schema.listAttributes);
        assertEquals(10, schema.rowLimit);
        assertEquals(Arrays.asList("title", "body"), schema.viewAttributes);
        // getTasks leaves out the schema's insertTask ("add"), while schema.tasks keeps it.
        assertEquals(Arrays.asList("archive"), content.getTasks("notes"));
        assertEquals("the insert task stays in the schema", Arrays.asList("archive", "add"), schema.tasks);
        assertEquals("Archive", schema.taskTitles.get("archive"));
        // Task attributes are keyed by the task name followed by "::".
        assertEquals(Arrays.asList("when"), schema.taskAttributes.get("archive::"));

        Security security = content.securityCache.get("notes");
        assertTrue(security.allow(Security.Permission.Delete));
        assertFalse(security.allow(Security.Permission.Read));
        // Execute is not listed under permissions yet is allowed, so unlisted permissions keep
        // their defaults.
        assertTrue(security.allow(Security.Permission.Execute));

        AttributeSchema title = schema.attributes.get("title");
        assertEquals(Attribute.Type.TEXT, title.getType());
        assertEquals(40, title.getLength());
        assertTrue(title.isRequired());
        // The body attribute has no required flag, so it is false, unlike the empty required flag
        // on when.
        assertTrue("a present but empty flag counts as true", schema.attributes.get("when").isRequired());
        assertEquals(Attribute.Type.DATE, schema.attributes.get("when").getType());
        assertFalse(schema.attributes.get("body").isEditable());
        assertFalse(schema.attributes.get("body").isRequired());
    }

    @Test
    public void listModelSortsDigitsByValueAndFindsTheShownRow() {
        EntityListModel list = new EntityListModel();
        for (String n : new String[] {"10", "9", "100"}) {
            Entity entity = new Entity("part", null);
            entity.entityData.put("n", n);
            list.add(entity);
        }
        Entity ten = list.get(0);
        list.sortColumn = "n";
        // A numeric sort orders "10", "9", "100" as 9, 10, 100; a text sort would give 10, 100, 9.
        list.numericSort = true;
        list.sort();

        assertEquals("9", list.get(0).entityData.get("n"));
        assertEquals("100", list.get(2).entityData.get("n"));
        // After the sort, the entity first added as "10" is found as the same object at index 1.
        assertEquals(1, list.indexOf(ten));
        assertEquals(1, list.lastIndexOf(ten));
    }

    @Test
    public void hasNodesAndHasTasksReadTheHandlerReply() throws Exception {
        configure("<content><contentItem title='A' handler='" + ReplyHandler.class.getName() + "'/></content>");
        // Activating the item makes Content ask ReplyHandler for its node and task replies.
        content.setActiveContent(0);

        // A reply listing a node gives true; an empty tasks array gives false.
        ReplyHandler.nodesReply = "{\"rows\": 1, \"nodes\": [{\"node\": \"Grades\", \"count\": 5}]}";
        ReplyHandler.tasksReply = "{\"tasks\": []}";
        assertTrue(content.hasNodes("student"));
        assertFalse(content.hasTasks("student"));

        ReplyHandler.nodesReply = "{\"rows\": 0}";
        ReplyHandler.tasksReply = null;
        // The answer for "student" is cached, so the changed reply is not read for it.
        assertTrue("the first answer is cached", content.hasNodes("student"));
        assertFalse(content.hasNodes("teacher"));
        // A null reply counts as having no tasks.
        assertFalse("no reply (no app server) means no tasks", content.hasTasks("teacher"));
        // Cache keys take the form entity name, a colon, then the check name.
        assertNull("a failed reply is not cached", content.securityContentsCache.get("teacher:hasTasks"));
    }
}
