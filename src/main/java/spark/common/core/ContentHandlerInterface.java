package spark.common.core;

import java.util.HashMap;

/**
 * Contract the server uses to drive a content handler. start and stop control its lifecycle, and
 * settings supplies configuration as a map keyed by the names listed on that method. Most queries
 * answer with a JSON string in the layout shown on each method, so callers parse the reply rather
 * than receive typed objects. service is the one call that takes and returns a Message, which
 * carries entity data, selections and row paging in both directions. lookup does not follow the
 * JSON rule: it may return either a JSON response or raw file content, so callers must not assume
 * its result parses as JSON. Every method declares Exception, so each call site has to handle any
 * failure, checked or unchecked.
 */
public interface ContentHandlerInterface {
	/**
	 * Starts a server.
	 *
	 * @throws Exception
	 *
	 */
	void start() throws Exception;

	/**
	 * Stops a server.
	 *
	 * @throws Exception
	 *
	 */
	void stop() throws Exception;

	/**
	 * Updates server parameters.
	 * HashMap<String, Object> parameters =
	 * handler - handler name
	 * host - host name
	 * port - host port
	 * secure - secure (ssl)
	 * scripts - scripts folder
	 * credentials - storage folder
	 * datastore - datastore properties
	 * userid - datastore user name
	 * password - datastore password
	 *
	 * @param parameters
	 * 				the server parameters
	 * @throws Exception
	 *
	 */
	void settings(HashMap<String, Object> parameters) throws Exception;

	/**
	 * Authenticates a user.
	 *
	 * @param id
	 *          the user id
	 * @param password
	 *          the password
	 *
	 * @return a JSON string
	 *
	 * @throws Exception
	 *
	 */
	String authenticate(String id, String password) throws Exception;

	/**
	 * Processes a client login.
	 *
	 * @param client
	 *          the client
	 *
	 * @throws Exception
	 *
	 */
	void login(String client) throws Exception;

	/**
	 * Processes a client logout.
	 *
	 * @param client
	 *          the client
	 *
	 * @throws Exception
	 *
	 */
	void logout(String client) throws Exception;

	/**
	 * Processes a client location.
	 *
	 * @param client
	 *          the client name
	 * @param model
	 *          the client model
	 * @param location
	 *          the lat, lon location
	 * @param timestamp
	 *          the location timestamp
	 *
	 * @throws Exception
	 *
	 */
	void location(String client, String model, String location, String timestamp) throws Exception;

	/**
	 * Processes a service request.
	 * When finished return a message with the response data.
	 *
	 * @param request
	 *          a message with the request data
	 *
	 * @throws Exception
	 *
	 */
	Message service(Message request) throws Exception;

	/**
	 * Returns the metadata for a specific entity.
	 * Format the JSON as follows:
	 * {"serviceName": "API", "entityIDs": ["StudentID", ...], "header": "Students", "footer": "", "entityAttributes": ["StudentID", ...],
	 * 	"entities": [
	 * 	{"entityName": "students", "entityLabel": "Students",
	 * 	 "attributes": [
	 * 	  {"attributeName": "StudentID", "attributeType": "Integer", "attributeLabel": "Student ID", "attributeInfo": "", "attributeTip": "Primary Key", "attributeDisplay": "Y", "attributeAlign": "", "attributeWidth": 100, "choices": ""},
	 * 	  {"attributeName": "LastName", "attributeType": "String", "attributeLabel": "Last Name", "attributeInfo": "", "attributeTip": "", "attributeDisplay": "Y", "attributeAlign": "", "attributeWidth": 250, "choices": ""},
	 * 	  ...
	 * 	]},
	 * 	{"entityName": "classes", "entityLabel": "Classes", "attributes": [...]},
	 * 	{"entityName": "uploads", "entityLabel": "Uploads", "attributes": [...]},
	 * 	...
	 * ]}
	 *
	 * @param selectionAttributes
	 *          selection attributes (string name1, string value1, string name2, string value2, ...)
	 * @return
	 *          a JSON string
	 *
	 * @throws Exception
	 *
	 */
	String getSchema(String selectionAttributes) throws Exception;

	/**
	 * Returns the security for a specific entity.
	 * Format the JSON as follows:
	 * {"entity": [
	 * 	{"Students": "1"},
	 * 	{"Classes": "1"},
	 * 	{"Staff": "1"},
	 * 	...
	 * ]}
	 *
	 * @param entityName
	 *          the entity name
	 * @param entityID
	 *          the entity ID
	 * @return
	 *          a JSON string
	 *
	 * @throws Exception
	 *
	 */
	String getSecurity(String entityName, String entityID) throws Exception;

	/**
	 * Returns the choice labels for a specific choice source.
	 * Format the JSON as follows:
	 * {"choices": [
	 * 	{"label": "Freshman", "value": "9"},
	 * 	{"label": "Sophomore", "value": "10"},
	 * 	{"label": "Junior", "value": "11"},
	 * 	{"label": "Senior", "value": "12"}
	 * ]}
	 *
	 * @param choiceName
	 *          the choice attribute name
	 * @param entityName
	 *          the entity name
	 * @param choicesFor
	 *          "selection" if for a selection dialog
	 * @return
	 *          a JSON string
	 *
	 * @throws Exception
	 *
	 */
	String getChoices(String choiceName, String entityName, HashMap<String, Object> choicesFor) throws Exception;

	/**
	 * Returns the one-many node counts for a specific entity.
	 * Format the JSON as follows:
	 * {"rows": 1,
	 * 	"nodes": [
	 * 	{"node": "Advisors", "count": 15},
	 * 	{"node": "Grades", "count": 5},
	 * 	{"node": "Contacts", "count": 5}
	 * 	]}
	 *
	 * @param entityName
	 *          the entity name
	 * @return
	 *          a JSON string
	 *
	 * @throws Exception
	 *
	 */
	String hasNodes(String entityName) throws Exception;

	/**
	 * Returns the tasks for a specific entity.
	 * Format the JSON as follows:
	 * {"tasks": [
	 * 	{"task": "newStudent", "label": "Add Student", "icon": "icon", "confirm": "Y|N"},
	 * 	{"task": "mailMerge", "label": "Mail Merge", "icon": "icon", "confirm": "Y|N"},
	 * 	...
	 * ]}
	 *
	 * @param entityName
	 *          the entity name
	 * @return
	 *          a JSON string
	 *
	 * @throws Exception
	 *
	 */
	String hasTasks(String entityName) throws Exception;

	/**
	 * Returns either a JSON string containing a MESSAGE_RESPONSE in JSON format or 
	 * file content.
	 *
	 * @param lookupName
	 *          a lookup name
	 * @param lookupKey
	 *          a lookup value
	 * @param lookupData
	 *          parameters for lookup (e.g. data fields, headers, client, ...)
	 * @return
	 *          message or file content
	 *
	 * @throws Exception
	 *
	 */
	String lookup(String lookupName, String lookupKey, HashMap<String, Object> lookupData) throws Exception;

}
