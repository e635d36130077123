/*
 * These tests check that a Message keeps its fields through a toJSON and toMessage round trip,
 * including dates, locale and rows, and that toMessage rejects JSON missing required keys. They
 * also check that Security permissions act as combinable flags and survive a JSON copy.
 */
package spark.common.core;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

public class MessageTest {

    @Test
    public void messageSurvivesTheJsonRoundTrip() throws Exception {
        Message sent = new Message();
        sent.entityName = "notes";
        sent.serviceAction = 1;
        sent.rowStart = 26;
        sent.rowLimit = 25;
        sent.entityIDs.add("id");
        sent.entityAttributes.add("title");
        sent.entityNodes.put("tags", 3);
        sent.selectionAttributes.put("title", "a%");
        sent.entityData.put("id", "n1");
        sent.entityData.put("count", 4);
        // A java.sql.Date value comes back as an equal java.sql.Date after the round trip.
        sent.entityData.put("when", java.sql.Date.valueOf("2026-12-17"));
        HashMap<String, Object> row = new HashMap<>();
        row.put("title", "first");
        sent.entityRows.add(row);
        sent.returnCode = 9;
        sent.returnMsg = "found";
        sent.locale = java.util.Locale.CANADA_FRENCH;
        sent.entityData.put("due", "soon");
        // The value is marked as a DATE, but "soon" cannot be read as one, so it arrives as null.
        sent.entityDataTypes.put("due", Message.DataType.DATE);

        Message received = new Message();
        received.toMessage(sent.toJSON());

        assertEquals("notes", received.entityName);
        assertEquals(1, received.serviceAction);
        assertEquals(26, received.rowStart);
        assertEquals(25, received.rowLimit);
        assertEquals(sent.entityIDs, received.entityIDs);
        assertEquals(sent.entityAttributes, received.entityAttributes);
        assertEquals(Integer.valueOf(3), received.entityNodes.get("tags"));
        assertEquals("a%", received.selectionAttributes.get("title"));
        assertEquals("n1", received.entityData.get("id"));
        // Numbers may come back as a different Number type, so only the int value is compared.
        assertEquals(4, ((Number) received.entityData.get("count")).intValue());
        assertEquals(java.sql.Date.valueOf("2026-12-17"), received.entityData.get("when"));
        assertEquals("first", received.entityRows.get(0).get("title"));
        assertEquals(9, received.returnCode);
        assertEquals("found", received.returnMsg);
        assertEquals(java.util.Locale.CANADA_FRENCH, received.locale);
        assertNull("an unreadable date is sent as null", received.entityData.get("due"));

        // a reply that lacks its required keys is refused, not taken half-read
        try {
            // The paging and entity keys are missing, so toMessage must throw a JSONException.
            received.toMessage("{\"entityIDs\":[],\"entityAttributes\":[]}");
            fail("a reply without its paging and entity keys was taken");
        } catch (org.json.JSONException expected) {
        }
    }

    @Test
    public void securityPermissionsCombineAsFlags() throws Exception {
        Security security = new Security();
        // With the default mask of 36, allow succeeds for Read alone but fails for Read combined
        // with Update, so a combined mask needs every flag it contains.
        assertEquals(36, security.getPermissions());
        assertTrue(security.allow(Security.Permission.Read));
        assertFalse(security.allow(Security.Permission.Read | Security.Permission.Update));

        security.setPermissions(Security.Permission.All);
        // Start from All and clear only Create; the other flags, such as Delete, stay set.
        security.setPermission(Security.Permission.Create, false);
        assertFalse(security.allow(Security.Permission.Create));
        assertTrue(security.allow(Security.Permission.Delete));

        Security copy = new Security();
        // toSecurity restores the same mask from the JSON that toJSON produced.
        copy.toSecurity(security.toJSON());
        assertEquals(security.getPermissions(), copy.getPermissions());
    }
}
