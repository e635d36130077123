package com.dranovex.pocketAngel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import spark.android.ui.AbstractContentHandler;
import spark.android.ui.NetworkHandler;
import spark.client.core.Content;
import spark.common.core.Message;

/**
 * The app's content handler, named in content.xml and created by Content.setActiveContent.
 * Lists, records, nodes and edits go to the app server, as for any proxy item. For the widgets it
 * reads and writes the startup network's data on the same server, through lookup (reads) and
 * service messages (writes):
 * <ul>
 * <li>the signed-in user: lookup("me", "id", {}) → the one "me" record;</li>
 * <li>follows: entity "follows" {id, user_id, type ("Startup"/"User"), followed_id, name}, read
 * with lookup("follows", "followed_id", {user_id, type, followed_id}), written with insert and
 * delete messages;</li>
 * <li>statuses: entity "statuses" {id, user_id, text, created}, written with insert messages;</li>
 * <li>records: lookup("startups" or "users", "id", {id}).</li>
 * </ul>
 */
public class ContentHandlerAngelList extends AbstractContentHandler {
    private static final long serialVersionUID = 1L;

    public ContentHandlerAngelList() {
        super();
    }

    // *** Widget calls ***

    /** Whether the signed-in user follows the startup or user (type "Startup" or "User"). */
    public boolean isFollowing(String type, String id) throws Exception {
        return id != null && !id.isEmpty() && findFollows(type, id).length() > 0;
    }

    public void follow(String type, String id, String name) throws Exception {
        if (id == null || id.isEmpty()) throw new Exception("Nothing selected to follow.");
        if (isFollowing(type, id)) return;
        Message message = message("follows", Message.Action.Insert);
        message.entityData.put("user_id", myID());
        message.entityData.put("type", type);
        message.entityData.put("followed_id", id);
        message.entityData.put("name", name);
        check(send(message), Message.ReturnCode.RecordInserted, "Unable to follow " + (name != null ? name : id));
    }

    public void unfollow(String type, String id, String name) throws Exception {
        if (id == null || id.isEmpty()) throw new Exception("Nothing selected to unfollow.");
        JSONArray follows = findFollows(type, id);
        for (int i = 0; i < follows.length(); i++) {
            Message message = message("follows", Message.Action.Delete);
            message.entityData.put("id", follows.getJSONObject(i).getString("id"));
            check(send(message), Message.ReturnCode.RecordDeleted, "Unable to unfollow " + (name != null ? name : id));
        }
    }

    /**
     * Posts a status update for the signed-in user; true when the server stored it. With
     * showOnDevices the text also becomes this device's status for the other devices (dash).
     */
    public boolean status(String text, boolean showOnDevices) throws Exception {
        if (text == null || text.trim().isEmpty()) return false;
        Message message = message("statuses", Message.Action.Insert);
        message.entityData.put("user_id", myID());
        message.entityData.put("text", text.trim());
        message.entityData.put("created", new SimpleDateFormat(Message.internalTimestampFormatPattern, Locale.US).format(new Date()));
        boolean stored = send(message).returnCode == Message.ReturnCode.RecordInserted;
        if (stored && showOnDevices) sendStatus(text.trim());
        return stored;
    }

    /** The startup's record: id, name, logo_url, facebook_url, twitter_url, linkedin_url, blog_url, … */
    public HashMap<String, Object> extractStartup(String id) throws Exception {
        return record("startups", id);
    }

    /** The user's record: id, name, image, facebook_url, twitter_url, linkedin_url, blog_url, … */
    public HashMap<String, Object> extractUser(String id) throws Exception {
        return record("users", id);
    }

    // *** Helpers ***

    private JSONArray lookupRows(String entityName, String attributeName, HashMap<String, Object> lookups) throws Exception {
        String reply = lookup(entityName, attributeName, lookups);
        return reply == null || reply.trim().isEmpty() ? new JSONArray() : new JSONArray(reply);
    }

    private JSONArray findFollows(String type, String id) throws Exception {
        HashMap<String, Object> lookups = new HashMap<>();
        lookups.put("user_id", myID());
        lookups.put("type", type);
        lookups.put("followed_id", id);
        return lookupRows("follows", "followed_id", lookups);
    }

    /** The signed-in user's id (the "me" record). */
    private String myID() throws Exception {
        JSONArray me = lookupRows("me", "id", new HashMap<String, Object>());
        if (me.length() == 0) throw new Exception("No signed-in user was found on the server.");
        return me.getJSONObject(0).getString("id");
    }

    private HashMap<String, Object> record(String entityName, String id) throws Exception {
        HashMap<String, Object> lookups = new HashMap<>();
        lookups.put("id", id);
        JSONArray rows = lookupRows(entityName, "id", lookups);
        if (rows.length() == 0) throw new Exception("No record " + id + " in " + entityName + ".");
        JSONObject row = rows.getJSONObject(0);
        HashMap<String, Object> data = new HashMap<>();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, row.isNull(key) ? null : row.get(key).toString());
        }
        return data;
    }

    private Message message(String entityName, int action) {
        Content content = Content.getInstance();
        Message message = new Message(entityName, content.clientID, content.clientModel, content.app,
            content.activeContent != null ? content.activeContent.userID : "", content.location, content.locale,
            content.activeContent != null ? content.activeContent.token : "");
        message.serviceAction = action;
        message.entityIDs.add("id");
        return message;
    }

    private Message send(Message message) throws Exception {
        return NetworkHandler.getInstance().runService(message, null, null);
    }

    private static void check(Message reply, int expected, String failure) throws Exception {
        if (reply.returnCode != expected)
            throw new Exception(reply.returnMsg != null && !reply.returnMsg.isEmpty() ? reply.returnMsg : failure);
    }
}
