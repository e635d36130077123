/*
 * Client-side content handler that forwards most operations through the networkHandler of the
 * shared Content singleton, packing arguments into JSON strings for runMethod. Per-entity
 * permissions live in Content.securityCache: getSecurity builds and fills entries, while the
 * allowed checks only read that cache. Message services surround the network call with preService
 * and postService, which first clear and then copy header, footer, reset, reauthenticate, refresh
 * and message state into Content. encode and decode escape and unescape the five XML special
 * characters.
 */
package spark.client.handlers;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntitySchema;
import spark.common.core.ContentHandlerInterface;
import spark.common.core.Message;
import spark.common.core.Security;

/**
 * Holds no state of its own besides the serial id; all shared state lives in the Content
 * singleton.
 */
public class ContentHandlerImpl implements ContentHandlerInterface, Serializable {
	private static final long serialVersionUID = 1L;

	public ContentHandlerImpl() {
	}

	/**
	 * Params are an empty string, and the reply is discarded.
	 */
	public void start() throws Exception {
		Content.getInstance().networkHandler.runMethod("start", "", null, null);
	}

	public void stop() throws Exception {
		Content.getInstance().networkHandler.runMethod("stop", "", null, null);
	}

	/**
	 * Returns the remote reply string unchanged, without interpreting it.
	 */
	public String authenticate(String userID, String password) throws Exception {
		JSONObject json = new JSONObject();
		json.put("userID", userID);
		json.put("password", password);
		return Content.getInstance().networkHandler.runMethod("authenticate", json.toString(), null, null);
	}

	public void login(String userID) throws Exception {
		JSONObject json = new JSONObject();
		json.put("userID", userID);
		Content.getInstance().networkHandler.runMethod("login", json.toString(), null, null);
	}

	public void logout(String userID) throws Exception {
		JSONObject json = new JSONObject();
		json.put("userID", userID);
		Content.getInstance().networkHandler.runMethod("logout", json.toString(), null, null);
	}

	public void location(String clientID, String userID, String latitude, String longitude) throws Exception {
		JSONObject json = new JSONObject();
		json.put("clientID", clientID);
		json.put("userID", userID);
		json.put("latitude", latitude);
		json.put("longitude", longitude);
		Content.getInstance().networkHandler.runMethod("location", json.toString(), null, null);
	}

	/**
	 * Each entry is copied as a top-level key; with org.json, an entry whose value is null is left
	 * out, and a null map throws NullPointerException.
	 */
	public void settings(java.util.HashMap<String, Object> settings) throws Exception {
		JSONObject json = new JSONObject();

		for (java.util.Map.Entry<String, Object> entry : settings.entrySet()) {
			String setting = entry.getKey();
			Object settingValue = entry.getValue();
			json.put(setting, settingValue);
		}

		Content.getInstance().networkHandler.runMethod("settings", json.toString(), null, null);
	}

	/**
	 * Produces {"entityName":...,"attributeName":...,"lookups":{...}}, with the lookup entries
	 * nested under "lookups".
	 */
	public String lookup(String entityName, String attributeName, java.util.HashMap<String, Object> lookups) throws Exception {
		JSONObject json = new JSONObject();
		json.put("entityName", entityName);
		json.put("attributeName", attributeName);

		JSONObject lookupJson = new JSONObject();

		for (java.util.Map.Entry<String, Object> entry : lookups.entrySet()) {
			String lookup = entry.getKey();
			Object lookupValue = entry.getValue();
			lookupJson.put(lookup, lookupValue);
		}

		json.put("lookups", lookupJson);
		return Content.getInstance().networkHandler.runMethod("lookup", json.toString(), null, null);
	}

	/**
	 * A null entityName returns "" without any network call.
	 */
	public String getSchema(String entityName) throws Exception {
		String s;

		if (entityName == null) {
			s = "";
		} else {
			// For example, "Order" gives contentURL + "/schemas/Order.xml"; the file is fetched
			// directly when isAvailable returns null, otherwise the server is asked by the bare
			// entity name.
			String url = Content.getInstance().contentURL + "/schemas/" + entityName + ".xml";
			s = Content.getInstance().networkHandler.isAvailable(url) == null ? Content.getInstance().networkHandler.getUrlContent(url, null, null) : Content.getInstance().networkHandler.runMethod("getSchema", entityName, null, null);
		}

		return s;
	}

	/**
	 * Passes reset as false, so an existing cache entry is reused as it stands.
	 */
	public String getSecurity(String entityName, String userID) throws Exception {
		return getSecurity(entityName, userID, false);
	}

	public String getSecurity(String entityName, String userID, boolean reset) throws Exception {
		Security security = Content.getInstance().securityCache.get(entityName);

		// A cache hit without reset skips all of this and returns the cached entry's JSON.
		if (reset || security == null) {
			security = new Security();
			security.setPermissions(Content.getInstance().getEntitySchema(entityName).securityPermissions);
			// Cached before the checks below because the allowed methods read the cache; without
			// this they would see the old entry or none at all.
			Content.getInstance().securityCache.put(entityName, security);

			if (Content.getInstance().handlerIsResident) {
				// Re-evaluates each permission through the overridable checks; here they echo the
				// schema-seeded entry, except that createAllowed also grants Create when the
				// schema has an insertTask.
				security.setPermissions(createAllowed(entityName, userID), readAllowed(entityName, userID), updateAllowed(entityName, userID), deleteAllowed(entityName, userID), executeAllowed(entityName, userID));
			}

			if (Content.getInstance().isAppServerDefined()) {
				// Params are the entity name, "||" and the current JSON, for example
				// "Order||{...}".
				String securityJSON = Content.getInstance().networkHandler.runMethod("getSecurity", entityName + "||" + security.toJSON(), null, null);

				// A null or empty reply leaves the locally computed permissions in place, while a
				// non-empty reply is trimmed and applied over them.
				if (securityJSON != null && !securityJSON.isEmpty()) {
					security.toSecurity(securityJSON.trim());
				}
			}
		}

		return security.toJSON();
	}

	public boolean createAllowed(String entityName, String userID) {
		Security security = Content.getInstance().securityCache.get(entityName);
		EntitySchema schema = Content.getInstance().getEntitySchema(entityName);
		// Create is granted by the cached permission or by a non-null insertTask, even when no
		// cache entry exists yet.
		return (security != null && security.allow(Security.Permission.Create)) || (schema != null && schema.insertTask != null);
	}

	/**
	 * With no cached entry this and the next three checks return false; userID is not consulted.
	 */
	public boolean readAllowed(String entityName, String userID) {
		Security security = Content.getInstance().securityCache.get(entityName);
		return (security != null && security.allow(Security.Permission.Read));
	}

	public boolean updateAllowed(String entityName, String userID) {
		Security security = Content.getInstance().securityCache.get(entityName);
		return (security != null && security.allow(Security.Permission.Update));
	}

	public boolean deleteAllowed(String entityName, String userID) {
		Security security = Content.getInstance().securityCache.get(entityName);
		return (security != null && security.allow(Security.Permission.Delete));
	}

	public boolean executeAllowed(String entityName, String userID) {
		Security security = Content.getInstance().securityCache.get(entityName);
		return (security != null && security.allow(Security.Permission.Execute));
	}

	/**
	 * Defaults are no refresh and every field and task visible; subclasses can override these
	 * since none is final.
	 */
	public boolean refreshAllowed(String entityName, String userID) {
		return false;
	}

	public boolean isFieldVisible(Entity entity, String fieldName, String userID) {
		return true;
	}

	public boolean isTaskVisible(Entity entity, String taskName, String userID) {
		return true;
	}

	/**
	 * Same JSON shape as lookup, with entries nested under "criteria"; a null criteria map throws
	 * NullPointerException.
	 */
	public String getChoices(String entityName, String attributeName, java.util.HashMap<String, Object> criteria) throws Exception {
		JSONObject json = new JSONObject();
		json.put("entityName", entityName);
		json.put("attributeName", attributeName);

		JSONObject criteriaMap = new JSONObject();

		for (Map.Entry<String, Object> entry : criteria.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			criteriaMap.put(key, value);
		}

		json.put("criteria", criteriaMap);
		return Content.getInstance().networkHandler.runMethod("getChoices", json.toString(), null, null);
	}

	/**
	 * Final so no subclass can skip clearing the state left over from the previous call in both
	 * Content and the message.
	 */
	public final void preService(Message message) {
		Content.getInstance().headerContent = "";
		Content.getInstance().footerContent = "";
		Content.getInstance().reset = false;
		Content.getInstance().reauthenticate = false;
		Content.getInstance().refresh = false;
		Content.getInstance().message = "";

		message.reset = false;
		message.reauthenticate = false;
		message.refresh = false;
	}

	public Message service(Message message) throws Exception {
		preService(message);

		// The request leaves with returnCode Error, and only the reply is handed to postService.
		message.returnCode = Message.ReturnCode.Error;
		Message reply = Content.getInstance().networkHandler.runService(message, null, null);
		// Skipped if runService throws, which leaves Content in the cleared state set by
		// preService.
		postService(reply);
		return reply;
	}

	public final void postService(Message message) {
		Content.getInstance().headerContent = Content.getInstance().adjustURL(message.header);
		Content.getInstance().footerContent = Content.getInstance().adjustURL(message.footer);
		// Reset needs both the reply flag and a non-empty entity name; a reset flag with
		// entityName "" gives false.
		Content.getInstance().reset = message.reset && !message.entityName.isEmpty();
		Content.getInstance().reauthenticate = message.reauthenticate;
		Content.getInstance().refresh = message.refresh;
		Content.getInstance().message = message.returnMsg;
	}

	/**
	 * A null argument returns null with no call; a reply that is not valid JSON makes the
	 * JSONObject constructor throw.
	 */
	public JSONObject service(JSONObject jsonObject) throws Exception {
		if (jsonObject != null) {
			jsonObject = new JSONObject(Content.getInstance().networkHandler.runMethod("service", jsonObject.toString(), null, null));
		}

		return jsonObject;
	}

	/**
	 * Sends the entity name itself as params rather than wrapping it in JSON.
	 */
	public String hasNodes(String entityName) throws Exception {
		return Content.getInstance().networkHandler.runMethod("hasNodes", entityName, null, null);
	}

	public String hasTasks(String entityName) throws Exception {
		return Content.getInstance().networkHandler.runMethod("hasTasks", entityName, null, null);
	}

	/**
	 * Empty hook for subclasses.
	 */
	public void onReset() {
	}

	/**
	 * The exception is only printed, not rethrown.
	 */
	public void onException(Exception e) {
		e.printStackTrace();
	}

	protected final String encode(String s) {
		// "&" is replaced first so the entities added by later replacements are not escaped again,
		// e.g. "a<b" gives "a&lt;b". Null or empty input gives "".
		return (s != null && s.length() > 0 ? s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;") : "");
	}

	/**
	 * Reverses encode; "&amp;" is replaced last so "&amp;lt;" decodes to "&lt;" rather than "<",
	 * and null or empty input gives "".
	 */
	protected final String decode(String s) {
		return (s != null && s.length() > 0 ? s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&") : "");
	}
}
