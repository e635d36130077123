package spark.common.core;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object for transferring information between client and server.
 * 
 */
public final class Message implements Serializable {
	
	/**
	 * Changing this value makes previously serialized Message instances unreadable by Java
	 * deserialization.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Reserved keys stored inside entityData next to real attributes. The asterisks keep them
	 * apart from ordinary attribute names, and they travel through toJSON and toMessage like any
	 * other entry.
	 */
	public static final String ENTITY_IMAGE = "***entityImage***";
	public static final String ENTITY_GROUP = "***entityGroup***";
	public static final String ENTITY_COLOR = "***entityColor***";
	public static final String ENTITY_LOCATION = "***entityLocation***";
	public static final String ENTITY_INFO = "***entityInfo***";
  
	/**
	 * These patterns are the wire format for dates, times and timestamps, so both peers must use
	 * the same ones. The timestamp pattern is the date and time patterns joined by one space,
	 * which means milliseconds are dropped on a round trip.
	 */
	public static final String internalDateFormatPattern = "yyyy-MM-dd";
	public static final String internalTimeFormatPattern = "HH:mm:ss";
	public static final String internalTimestampFormatPattern = internalDateFormatPattern + " " + internalTimeFormatPattern;
	
	/**
	 * Locale.US keeps digits and separators the same whatever the JVM locale is. These formats
	 * work in the JVM default time zone, not in the message's timezone field.
	 */
	static DateFormat internalDateFormat = new SimpleDateFormat(internalDateFormatPattern, Locale.US);
	static DateFormat internalTimeFormat = new SimpleDateFormat(internalTimeFormatPattern, Locale.US);
	static DateFormat internalTimestampFormat = new SimpleDateFormat(internalTimestampFormatPattern, Locale.US);
	
  /**
   * The entity name that is associated with the data.
   */
  public String entityName = "";
  
  /**<br>
   * This hash map contains the data for the entity.
	 * It can hold data values for a single object or data rows for multiple objects.
   */
  public final HashMap<String, Object> entityData = new HashMap<String, Object>(20);
  
  /**
   * This hash map contains the data types of the entity data.
   */
  public final HashMap<String, String> entityDataTypes = new HashMap<String, String>(20);
  
  /**
   * This array list contains the entity identifier attributes.
   */
  public final ArrayList<String> entityIDs = new ArrayList<String>(3);
  
  /**
   * This array list contains the attributes for querying and searching entities data. 
   * An '*' asterisk means all attributes.
   */
  public final ArrayList<String> entityAttributes = new ArrayList<String>(20);
  
  /**
   * This hash map contains the one-to-many relationships to query back for the requested entity.
   */
  public final LinkedHashMap<String, Integer> entityNodes = new LinkedHashMap<String, Integer>(3);
  
  /**
   * This array list contains information about specific entities.
   */
  public final ArrayList<HashMap<String, Object>> entityRows = new ArrayList<HashMap<String, Object>>(25);
  
  /**
   * This hash map contains attributes and selections for narrowing a query.
   */
  public final LinkedHashMap<String, String> selectionAttributes = new LinkedHashMap<String, String>(3);
  
  /**
   * true if character case is respected; otherwise, false.
   */
  public boolean selectionMatchCase = false;
  
  /**
   * The maximum number of entity rows that can be returned by a query.
   */
  public int rowLimit = -1;
  
  /**
   * The starting query entities row position. 
   */
  public int rowStart = -1;
  
  /**
   * The number of entities rows found.
   */
  public int rowsFound = -1;
  
  /**
   * The service name.
   */
  public String serviceName = "";
  
  /**
   * The action code that defines the service type.
   */
  public int serviceAction = Action.Select;
   
  /**
   * The assigned handler to process the request.<br>
	 * This can be null.
   */
  public String serviceHandler = "";
  
  /**
   * The return code resulting from servicing the request.
   */
  public int returnCode = ReturnCode.Ok;
  
  /**
   * The return message resulting from servicing the request.
   */
  public String returnMsg = "";
  
  /**
   * The client locale.
   */
  public Locale locale = Locale.getDefault();
  
  /**
   * The client time zone.
   */
  public TimeZone timezone = TimeZone.getDefault();
  
  /**
   * The sender of the requesting message.
   */
  public String clientID = "";
  
  /**
   * The client model.
   */
  public String clientModel = "";
  
  /**
   * The client app source.
   */
  public String app = "";
  
  /**
   * The user identifier associated with the requesting message.
   */
  public String userID = "";
  
  /**
   * The user location: "lat,lon,alt,timestamp".
   */
  public String location = "";
  
  /**
   * The user authentication token.
   */
  public String token = "";
  
  /**
   * A header, such as Dear Jones.
   */
  public String header = "";
  
  /**
   * A footer, such as "Best Regards".
   */
  public String footer = "";
  
  /**
   * When true, clear caches for entities specified by serviceName.
   */
  public boolean reset = false;
  
  /**
   * When true, server re-authenticate user.
   */
  public boolean reauthenticate = false;
  
  /**
   * When true, server outputs manifest and resource bundles.
   */
  public boolean refresh = false;
  
  /**
	 * Constructs a message object.
	 *
	 */
	public Message() {
	}
  
	/**
	 * Constructs a message object.
	 *
	 * @param entityName
	 *          the entity name
	 * @param clientID
	 *          the client identifier
	 * @param clientModel
	 *          the client model
	 * @param app
	 *          the app associated with the client
	 * @param userID
	 *          the user identifier
	 * @param location
	 *          the user location
	 * @param locale
	 *          the client locale
	 * @param token
	 *          the authentication token
	 *
	 */
	public Message(String entityName, String clientID, String clientModel, String app, String userID, String location, Locale locale, String token) {
	  // The timezone is not a parameter here, so it keeps the JVM default.
	  super();
	  
		this.entityName = entityName;
		this.clientID = clientID;
		this.clientModel = clientModel;
		this.app = app;
		this.userID = userID;
		this.location = location;
		this.locale = locale;
		this.token = token;
	}
	
	/**
	 * Constructs a message object.
	 *
	 * @param parentMsg
	 *          the parent message
	 *
	 */
	public Message(Message parentMsg) throws JSONException {
	  // Sets the identity fields first, then overwrites every field from a JSON round trip of the
	  // parent, so the copy gets its own collections and row maps. Values go through the same
	  // conversions as on the wire: an empty clientID becomes "unknown", and timestamps lose their
	  // milliseconds. If the parent cannot be serialized, toJSON yields an empty string and
	  // toMessage throws on it.
	  this(parentMsg.entityName, parentMsg.clientID, parentMsg.clientModel, parentMsg.app, parentMsg.userID, parentMsg.location, parentMsg.locale, parentMsg.token);
	  
		toMessage(parentMsg.toJSON());
	}
	
  /**
   * Numeric codes carried in serviceAction on the wire; the field defaults to Select (2). Existing
   * values must not be renumbered.
   */
  public static class Action {
  	public static final int List = 1;
  	public static final int Select = 2;
  	public static final int Update = 3;
  	public static final int Insert = 4;
  	public static final int Delete = 5;
  	public static final int Count = 6;
  	public static final int Run = 7;
  }
  
  /**
   * Return service action description for action.
   *
   * @param serviceAction
   *          the service action
   *
   */
  public static String getAction(int serviceAction) {
  	// Any code outside 1 to 7 yields an empty string.
  	String action = "";
  	
  	switch (serviceAction) {
  		case Action.List:
  			action = "List";
  			break;
  		case Action.Select:
  			action = "Select";
  			break;
  		case Action.Update:
  			action = "Update";
  			break;
  		case Action.Insert:
  			action = "Insert";
  			break;
  		case Action.Delete:
  			action = "Delete";
  			break;
  		case Action.Count:
  			action = "Count";
  			break;
  		case Action.Run:
  			action = "Run";
  			break;
  	}
  	
  	return action;
  }
  
  /**
	 * Returns the message in JSON format.
	 *
	 * @return a string in JSON format
	 *
	 */
	public final String toJSON() {
		// Never throws. Any failure is printed and an empty string is returned, so callers must
		// treat "" as a failed serialization.
		String json = "";
		
    try {
      JSONObject jsonObject = new JSONObject();
      
      jsonObject.put("entityIDs", new JSONArray(entityIDs));
      jsonObject.put("entityAttributes", new JSONArray(entityAttributes));
      
      // A JSON object carries no key order, so the insertion order kept by the LinkedHashMap may
      // not survive the trip through toMessage.
      JSONObject nodes = new JSONObject();
      Iterator<?> nodesIter = entityNodes.entrySet().iterator();
      while (nodesIter.hasNext()) {
        @SuppressWarnings("unchecked")
				Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>)nodesIter.next();
        String entityName = entry.getKey();
        Integer entityCount = entry.getValue();
        nodes.put(entityName, entityCount);
      }
      jsonObject.put("entityNodes", nodes);
      
      JSONObject selections = new JSONObject();
      Iterator<?> selectionsIter = selectionAttributes.entrySet().iterator();
      while (selectionsIter.hasNext()) {
        @SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>)selectionsIter.next();
        String name = entry.getKey();
        String value = entry.getValue();
        selections.put(name, value);
      }
      jsonObject.put("selectionAttributes", selections);
      jsonObject.put("selectionMatchCase", selectionMatchCase);
      
      // Row values are written as strings with no type map of their own. toMessage types them from
      // the entityDataTypes written below, which only covers keys present in entityData. A row key
      // with no such entry comes back as the JSON holds it, so an Age of 20 returns as the String
      // "20", not an Integer.
      JSONArray rows = new JSONArray();
      int nRows = entityRows.size();
      for (int i = 0; i < nRows; i++) {
      	HashMap<String, Object> entityData = entityRows.get(i);
      	JSONObject data = new JSONObject();
        Iterator<?> dataIter = entityData.entrySet().iterator();
        while (dataIter.hasNext()) {
          @SuppressWarnings("unchecked")
  				Map.Entry<String, Object> entry = (Map.Entry<String, Object>)dataIter.next();
          String entityName = entry.getKey();
          Object entityValue = entry.getValue();
          String entityType = "";
          // A declared type wins; otherwise the type is inferred from the Java value, and any
          // unrecognized class counts as String.
          if (entityDataTypes.containsKey(entityName))
          	entityType = entityDataTypes.get(entityName);
          else
          	entityType = getDataType(entityValue);
          // Null or blank values become JSON null, except under Boolean, where they become false.
          data.put(entityName, convertDataType(entityValue, entityType, true));
        }
        rows.put(data);
      }
      jsonObject.put("entityRows", rows);
      
      jsonObject.put("rowLimit", rowLimit);
      jsonObject.put("rowStart", rowStart);
      jsonObject.put("rowsFound", rowsFound);
      jsonObject.put("serviceName", serviceName);
      jsonObject.put("serviceAction", serviceAction);
      jsonObject.put("serviceHandler", serviceHandler);
      jsonObject.put("returnCode", returnCode);
      jsonObject.put("returnMsg", returnMsg);
      
      jsonObject.put("entityName", entityName);
      	      
      JSONObject data = new JSONObject();
      JSONObject types = new JSONObject();
      
      // Every entityData key gets an entry in the output types, even when its type was only
      // inferred, so toMessage can restore typed values.
      Iterator<?> dataIter = entityData.entrySet().iterator();
      while (dataIter.hasNext()) {
        @SuppressWarnings("unchecked")
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>)dataIter.next();
        String entityName = entry.getKey();
        Object entityValue = entry.getValue();
        String entityType = "";
        if (entityDataTypes.containsKey(entityName))
        	entityType = entityDataTypes.get(entityName);
        else
        	entityType = getDataType(entityValue);
        data.put(entityName, convertDataType(entityValue, entityType, true));
        types.put(entityName, entityType);
      }
      jsonObject.put("entityData", data);
      jsonObject.put("entityDataTypes", types);
      
      jsonObject.put("locale", locale.toString());
      jsonObject.put("timezone", timezone.getID());
	    
      // Null or empty client identifiers are written as "unknown", so a round trip never returns
      // them empty.
      String clientValue = "unknown";
      if (clientID != null && clientID.length() > 0)
      	clientValue = clientID;
      jsonObject.put("clientID", clientValue);
      clientValue = "unknown";
      if (clientModel != null && clientModel.length() > 0)
      	clientValue = clientModel;
      jsonObject.put("clientModel", clientValue);
      jsonObject.put("app", app);
      
      // Null user, location and token values are written as empty strings, never as JSON null.
      String userValue = "";
      if (userID != null && userID.length() > 0)
      	userValue = userID;
      jsonObject.put("userID", userValue);
      String loc = "";
      if (location != null)
      	loc = location;
      jsonObject.put("location", loc);
      String tkn = "";
      if (token != null)
      	tkn = token;
      jsonObject.put("token", tkn);
      jsonObject.put("header", header);
      jsonObject.put("footer", footer);
      jsonObject.put("reset", reset);      
      
      jsonObject.put("reauthenticate", reauthenticate);      
      jsonObject.put("refresh", refresh);
      
      json = jsonObject.toString();
      json = new String(json.getBytes("UTF-8"), "UTF-8");	      
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
				
		return json;
	}
  
	
	/**
	 * Extracts JSON tokens and store as message data.
	 *
	 * @param json
	 *          a string in JSON format
	 *
	 */
	public final void toMessage(String json) throws JSONException {
		// Replaces the message contents in the order below. Required keys are read with get
		// methods that throw, and the exception is printed and thrown on to the caller. A missing
		// or mistyped key therefore leaves every field before it replaced and every field after it
		// unchanged. For example, JSON without "entityName" updates the lists and rows but keeps
		// the previous entityData.
		try {
	    JSONObject jsonObject = new JSONObject(json);
	    
	    entityIDs.clear();
	    // Each element is stored as its string form, so numeric IDs come back as strings and a
	    // JSON null becomes "null".
	    ArrayList<String> array = toArray(jsonObject.getJSONArray("entityIDs"));
    	entityIDs.addAll(array);
    	
	    entityAttributes.clear();
	    array = toArray(jsonObject.getJSONArray("entityAttributes"));
    	entityAttributes.addAll(array);
    	
    	entityNodes.clear();
      JSONObject nodes = jsonObject.getJSONObject("entityNodes");
      Iterator<?> nodesIter = nodes.keys();
	    while (nodesIter.hasNext()) {
	      String entityName = (String)nodesIter.next();
		    Integer entityCount = nodes.getInt(entityName);
	      entityNodes.put(entityName, entityCount);
	    }
      
      selectionAttributes.clear();
      JSONObject selections = jsonObject.getJSONObject("selectionAttributes");
      Iterator<?> selectionsIter = selections.keys();
	    while (selectionsIter.hasNext()) {
	      String key = (String)selectionsIter.next();
		    String value = selections.getString(key);
		    selectionAttributes.put(key,  value);
	    }
      
      selectionMatchCase = jsonObject.optBoolean("selectionMatchCase", false);
      
	    // Read before the rows because both the row loop and the entityData loop take their types
	    // from it. A missing "entityDataTypes" object aborts the parse before any row is replaced.
	    JSONObject dataTypes = jsonObject.getJSONObject("entityDataTypes");
	    
	    entityRows.clear();
      JSONArray rows = jsonObject.getJSONArray("entityRows");
      int nRows = rows.length();
      for (int i = 0; i < nRows; i++) {
      	HashMap<String, Object> data = new HashMap<String, Object>();
      	JSONObject row = rows.getJSONObject(i);
	      Iterator<?> rowIter = row.keys();
		    while (rowIter.hasNext()) {
		      String key = (String)rowIter.next();
		      String type = "";
		      if (dataTypes.has(key))
		      	type = dataTypes.getString(key);
		      else
		      	type = getDataType(row.get(key));
		      // Typed conversion from the wire: an Integer value of "1,234" becomes 1234, and a
		      // blank value becomes null. Non-numeric text under a numeric type throws and aborts
		      // the rest of the parse.
		      Object value = convertDataType(row.get(key), type, false);
		      data.put(key,  value);
		    }
		    entityRows.add(data);
      }
      
      // The paging and service values are required. returnCode and returnMsg are optional and
      // default to the same values as the field initializers.
      rowLimit = jsonObject.getInt("rowLimit");
      rowStart = jsonObject.getInt("rowStart");
      rowsFound = jsonObject.getInt("rowsFound");
      serviceName = jsonObject.getString("serviceName");
      serviceAction = jsonObject.getInt("serviceAction");
      serviceHandler = jsonObject.getString("serviceHandler");
      returnCode = jsonObject.optInt("returnCode", ReturnCode.Ok);
      returnMsg = jsonObject.optString("returnMsg", "");
            
      entityName = jsonObject.getString("entityName");
      	      
    	// Cleared only here, after all required scalar keys have been read, so a failure above
    	// keeps the previous entity data.
    	entityData.clear();
    	entityDataTypes.clear();
    	
      JSONObject data = jsonObject.getJSONObject("entityData");
      Iterator<?> dataIter = data.keys();
    	while (dataIter.hasNext()) {
      	String key = (String)dataIter.next();
      	String type = "";
      	if (dataTypes.has(key))
      		type = dataTypes.getString(key);
      	else
      		type = getDataType(data.get(key));
      	Object value = convertDataType(data.get(key), type, false);
      	entityData.put(key,  value);
      	// The resolved type is recorded even when it was only inferred, so getMessageValue can
      	// convert the value later.
      	entityDataTypes.put(key, type);
      }
      
      // A missing locale falls back to the JVM default language. The string is split on "_" into
      // language, country and variant for the Locale constructor.
      String localeValue = Locale.getDefault().getLanguage();
      localeValue = jsonObject.optString("locale", localeValue);
      String[] localeParts = localeValue.split("_", 3);
  		locale = localeParts.length == 1 ? new Locale(localeParts[0]) : localeParts.length == 2 ? new Locale(localeParts[0], localeParts[1]) : new Locale(localeParts[0], localeParts[1], localeParts[2]);
  		// A missing timezone falls back to the JVM default, and an ID that TimeZone does not
  		// recognize yields GMT.
  		String timeZoneID = TimeZone.getDefault().getID();
  		timeZoneID = jsonObject.optString("timezone", timeZoneID);
  		timezone = TimeZone.getTimeZone(timeZoneID);
      
      // Absent keys become empty strings, not null.
      clientID = jsonObject.optString("clientID");
	    clientModel = jsonObject.optString("clientModel");
	    app = jsonObject.optString("app");
      userID = jsonObject.optString("userID");
      location = jsonObject.optString("location");
      token = jsonObject.optString("token");
      header = jsonObject.optString("header");
      footer = jsonObject.optString("footer");
      reset = jsonObject.optBoolean("reset", false);
      
      reauthenticate = jsonObject.optBoolean("reauthenticate", false);
      refresh = jsonObject.optBoolean("refresh", false);
      
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns the entity image.
	 *
	 */
	public final String getEntityImage() {
		// Returns null when unset; throws ClassCastException if the entry holds a non-String
		// value.
		return (String)entityData.get(Message.ENTITY_IMAGE);
	}
	
	/**
	 * Assigns the entity image.
	 *
	 * @param image
	 *          the entity image (ie. Resource key, icon, url)
	 */
	public final void setEntityImage(String image) {
		// Null or blank input removes the key, so the getter returns null rather than an empty
		// string and toJSON never sends a blank image.
		if (image == null || image.trim().isEmpty())
			entityData.remove(Message.ENTITY_IMAGE);
		else
			entityData.put(Message.ENTITY_IMAGE, image);
	}
	
	/**
	 * Returns the entity grouping.
	 *
	 */
	public final String getEntityGroup() {
		return (String)entityData.get(Message.ENTITY_GROUP);
	}
	
	/**
	 * Assigns the entity grouping.
	 *
	 * @param group
	 *          the entity group
	 */
	public final void setEntityGroup(String group) {
		if (group == null || group.trim().isEmpty())
			entityData.remove(Message.ENTITY_GROUP);
		else
			entityData.put(Message.ENTITY_GROUP, group);
	}
	
	/**
	 * Returns the entity color.
	 *
	 */
	public final String getEntityColor() {
		return (String)entityData.get(Message.ENTITY_COLOR);
	}
	
	/**
	 * Assigns the entity color.
	 *
	 * @param color
	 *          the entity color
	 */
	public final void setEntityColor(String color) {
		if (color == null || color.trim().isEmpty())
			entityData.remove(Message.ENTITY_COLOR);
		else
			entityData.put(Message.ENTITY_COLOR, color);
	}
	
	/**
	 * Returns the entity location.
	 *
	 */
	public final String getEntityLocation() {
		return (String)entityData.get(Message.ENTITY_LOCATION);
	}
	
	/**
	 * Assigns the entity location, lat lon.
	 *
	 * @param location
	 *          the entity location
	 */
	public final void setEntityLocation(String location) {
		// Only the result of Utilities.standardizeLatLon is stored; a null or blank result removes
		// the key.
		String locationValue = Utilities.standardizeLatLon(location);
		if (locationValue == null || locationValue.trim().isEmpty())
			entityData.remove(Message.ENTITY_LOCATION);
		else
			entityData.put(Message.ENTITY_LOCATION, locationValue);
	}
	
	/**
	 * Returns the entity info.
	 *
	 */
	public final String getEntityInfo() {
		return (String)entityData.get(Message.ENTITY_INFO);
	}
	
	/**
	 * Assigns the entity info.
	 *
	 * @param info
	 *          the entity info
	 */
	public final void setEntityInfo(String info) {
		if (info == null || info.trim().isEmpty())
			entityData.remove(Message.ENTITY_INFO);
		else
			entityData.put(Message.ENTITY_INFO, info);
	}
	
	/**
	 * Returns true if the attribute is a special message attribute.
	 * (i.e. entityImage, entityGroup, entityColor, entityLocation, entityInfo)
	 * 
	 * @param key
	 *          the message attribute
	 */
	public static boolean isSpecialMessageKey(String key) {
		// Group, color and image must match exactly, while location and info match as suffixes, so
		// "a***entityInfo***" also counts as special. A null key throws NullPointerException.
		return (key.equals(Message.ENTITY_GROUP) ||
						key.equals(Message.ENTITY_COLOR) || 
						key.equals(Message.ENTITY_IMAGE) || 
						key.endsWith(Message.ENTITY_LOCATION) ||
						key.endsWith(Message.ENTITY_INFO));
	}
	
  /**
   * Data that is passed between the client and server is converted to object types
   * when typecasting is specified.
   * Otherwise data is passed around by default as string values.
   * 
   */
  public static class DataType {
  	/**
  	 * These strings are the type names stored in entityDataTypes and sent on the wire, so renaming
  	 * one breaks peers. CHECKBOX has the same value as BOOLEAN, so a checkbox type is handled as
  	 * Boolean everywhere.
  	 */
  	public static final String STRING = "String";
  	public static final String INTEGER = "Integer";
  	public static final String DOUBLE = "Double";
  	public static final String DATE = "Date";
		public static final String TIME = "Time";
		public static final String TIMESTAMP = "Timestamp";
  	public static final String BOOLEAN = "Boolean";
  	public static final String CHECKBOX = "Boolean";
  }
	
	/**
	 * Time and Timestamp are tested before the Date checks because both extend java.util.Date.
	 * Null and unrecognized classes such as Long or Float map to String.
	 */
	public static String getDataType(Object value) {
		String type = DataType.STRING;
		if (value != null) {
			if (value instanceof String)
				type = DataType.STRING;
			else if (value instanceof Integer)
				type = DataType.INTEGER;
			else if (value instanceof Double)
				type = DataType.DOUBLE;
			else if (value instanceof Time)
				type = DataType.TIME;
			else if (value instanceof Timestamp)
				type = DataType.TIMESTAMP;
			else if (value instanceof Date)
				type = DataType.DATE;
			else if (value instanceof java.util.Date)
				type = DataType.DATE;
			else if (value instanceof Boolean)
				type = DataType.BOOLEAN;
		}
		return type;
	}
	
	/**
	 * Unrecognized names map to String.class; a null name throws NullPointerException from the
	 * string switch.
	 */
	public static Class<?> getDataClass(String type) {
		Class<?> dataClass = String.class;
		
		switch (type) {
			case DataType.STRING:
				dataClass = String.class;
				break;
			case DataType.INTEGER:
				dataClass = Integer.class;
				break;
			case DataType.DOUBLE:
				dataClass = Double.class;
				break;
			case DataType.DATE:
				dataClass = Date.class;
				break;
			case DataType.TIME:
				dataClass = Time.class;
				break;
			case DataType.TIMESTAMP:
				dataClass = Timestamp.class;
				break;
			case DataType.BOOLEAN:
				dataClass = Boolean.class;
				break;
		}
			
		return dataClass;	
	}
	
	/**
	 * Normalizes a value to the string form used on the wire: a Long 5 becomes "5", Boolean.TRUE
	 * becomes "true", and dates use the internal patterns. The Time and Timestamp branches must
	 * stay ahead of the java.util.Date branch, for the same subclass reason as in getDataType.
	 * Other types pass through unchanged.
	 */
	public static Object convertData(Object value) {
		if (value != null) {
			if (value instanceof String) {
				// strings are kept as they are
			}
			else if (value instanceof Number) {
				value = value.toString();
			}
			else if (value instanceof Time) {
				synchronized (internalTimeFormat) { value = internalTimeFormat.format((Time)value); }
			}
			else if (value instanceof Timestamp) {
				synchronized (internalTimestampFormat) { value = internalTimestampFormat.format((Timestamp)value); }
			}
			else if (value instanceof Date) {
				synchronized (internalDateFormat) { value = internalDateFormat.format((Date)value); }
			}
			else if (value instanceof java.util.Date) {
				synchronized (internalDateFormat) { value = internalDateFormat.format((java.util.Date)value); }
			}
			else if (value instanceof Boolean) {
				value = value.toString().toLowerCase();
			}
		}
		else
			value = null;
		
		return value;
	}
  
	/**
	 * Converts between the wire form (toJSON true, strings) and typed values (toJSON false). Null,
	 * blank and JSON null all count as absent. On the way out they become JSON null, or false
	 * under Boolean; on the way in they become null. type must not be null when a value is
	 * present. Any type ending in "String" is treated as a string, and unknown types are only
	 * stringified on the way out.
	 */
	public static Object convertDataType(Object value, String type, boolean toJSON) {
		if (value != null && !value.toString().trim().isEmpty() && !value.equals(JSONObject.NULL)) {
			if (type.endsWith(DataType.STRING)) {
				if (toJSON)
					value = value.toString();
				else if (! (value instanceof String))
					value = value.toString();
			}
			else if (type.equals(DataType.INTEGER)) {
				// Commas are stripped before parsing, so "1,234" becomes 1234. Any other
				// non-numeric text throws NumberFormatException to the caller.
				if (toJSON)
					value = value.toString();
				else if (! (value instanceof Integer))
					value = Integer.valueOf(value.toString().replace(",", ""));
			}
			else if (type.equals(DataType.DOUBLE)) {
				if (toJSON)
					value = value.toString();
				else if (! (value instanceof Double))
					value = Double.valueOf(value.toString().replace(",", ""));
			}
			else if (type.equals(DataType.DATE)) {
				value = getDate(value, internalDateFormat, toJSON);
			}
			else if (type.equals(DataType.TIME)) {
				value = getDate(value, internalTimeFormat, toJSON);
			}
			else if (type.equals(DataType.TIMESTAMP)) {
				value = getDate(value, internalTimestampFormat, toJSON);
			}
			else if (type.equals(DataType.BOOLEAN)) {
				// On the way in, "1", "true", "yes" and "on", in any case and ignoring surrounding
				// spaces, mean true; anything else means false.
				if (toJSON)
					value = value.toString();
				else if (! (value instanceof Boolean)) {
					String valueString = value.toString().toLowerCase().trim();
					value = (valueString.equals("1") || valueString.equals("true") || valueString.equals("yes") || valueString.equals("on"));
				}
			}
			else {
				if (toJSON)
					value = value.toString();
			}
		}
		else {
			if (toJSON) {
  			if (type.equals(DataType.BOOLEAN))
  				value = false;
  			else
  				value = JSONObject.NULL;
			}
			else
				value = null;
		}
		return value;
	}
	
	/**
	 * Accepts a Date instance, "today" or "now" in any case for the current moment, text in the
	 * given pattern, or a millisecond count. Reading returns a java.util.Date even for Time and
	 * Timestamp types, so getDataType on the result reports Date. If no form parses, reading
	 * yields null.
	 */
	public static Object getDate(Object value, DateFormat dateFormat, boolean toJSON) {
		java.util.Date dateValue = null;
		if (value != null) {
			if (value instanceof java.util.Date)
				dateValue = (java.util.Date)value;
			else if (value.toString().trim().equalsIgnoreCase("today") || value.toString().trim().equalsIgnoreCase("now"))
				dateValue = new java.util.Date();
			else {
				try {
					synchronized (dateFormat) { dateValue = dateFormat.parse(value.toString()); }
				}
				catch (ParseException e1) {
					// fall back to milliseconds since the epoch
					try {
						dateValue = new java.util.Date(Long.parseLong(value.toString()));
					}
					catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
			if (toJSON && dateValue == null)
				value = JSONObject.NULL;
			else if (toJSON)
				synchronized (dateFormat) { value = dateFormat.format(dateValue); }
			else
				value = dateValue;
		}
		
		return value;
	}
  
  /**
   * Returns the runtime class when a value is present, otherwise the class for the declared type
   * of key. With neither, getDataClass throws.
   */
  public final Class<?> getMessageValueClass(String key, Object value) {
		return value != null ? value.getClass() : getDataClass(entityDataTypes.get(key));
 	}
    
  /**
   * Returns the stored value converted to its declared type. A value with no entry in
   * entityDataTypes is converted by the type inferred from the value itself.
   */
  public final Object getMessageValue(String key) throws Exception {
    String type = entityDataTypes.get(key);
    if (type == null)
      type = getDataType(entityData.get(key));
    return convertDataType(entityData.get(key), type, false);
  }
  
  /**
   * Stores the normalized string form from convertData and leaves entityDataTypes alone.
   * getMessageValue recovers a typed value only when its type has been set separately.
   */
  public final void setMessageValue(Object key, Object value) {
  	value = convertData(value);
    entityData.put(key.toString(), value);
  }
  
  private ArrayList<String> toArray(JSONArray jsonArray) throws JSONException {
  	int size = jsonArray.length();
    ArrayList<String> list = new ArrayList<String>(size);
    for (int i=0; i < size; i++)
      list.add(jsonArray.get(i).toString());
    return list;
  };
    
  /**
	 * A return code indicates the disposition resulting from servicing the request.<br>
   */
  public static class ReturnCode {
  	/**
  	 * Codes sent in returnCode. Ok (1) is both the field default and the fallback when the key is
  	 * absent from the JSON.
  	 */
  	public static final int Ok = 1;
  	public static final int Information = 2;
  	public static final int Error = 3;
  	public static final int Warning = 4;
  	public static final int RecordUpdated = 5;
  	public static final int RecordDeleted = 6;
  	public static final int RecordInserted = 7;
  	public static final int RecordNotFound = 8;
  	public static final int RecordFound = 9;
  	public static final int InvalidAction = 20;
  };
  
  /**
	 * Selection operations are tokens sent between peers to define comparisons made
	 * when searching data.
   */
  public static class SelectionOperation {
  	/**
  	 * Tokens exchanged with peers, so their text must stay exactly as it is.
  	 */
  	public static final String Equals = "=";
  	public static final String NotEquals = "<>";
  	public static final String GreaterThan = ">";
  	public static final String GreaterThanEqual = ">=";
  	public static final String LessThan = "<";
  	public static final String LessThanEqual = "<=";
  	public static final String Soundex = "Soundex";
  	public static final String IgnoreCase = "IgnoreCase";
  }
    
  @Override
  public String toString() {
  	// The token, header, footer, locale, timezone and flags are left out of this text.
  	String messageString = "";
  	
  	messageString = "Message contents: \n";
  	messageString += "app: " + app + "\n";
  	messageString += "clientID: " + clientID + "\n";
  	messageString += "clientModel: " + clientModel + "\n";
  	messageString += "userID: " + userID + "\n";
  	messageString += "location: " + location + "\n";
  	messageString += "entityName: " + entityName + "\n";
  	messageString += "serviceAction: " + Message.getAction(serviceAction) + "\n";
  	messageString += "serviceName: " + serviceName + "\n";
  	messageString += "serviceHandler: " + serviceHandler + "\n";
  	messageString += "entityIDs: " + entityIDs + "\n";
  	messageString += "entityAttributes: " + entityAttributes + "\n";
  	messageString += "entitySelections: " + selectionAttributes + "\n";
  	messageString += "entityData: " + entityData + "\n";
  	messageString += "entityDataTypes: " + entityDataTypes + "\n";
  	messageString += "entityNodes: " + entityNodes + "\n";
  	messageString += "entityRows: " + entityRows + "\n";
    messageString += "rowLimit: " + rowLimit + "\n";
    messageString += "rowStart: " + rowStart + "\n";
    messageString += "rowsFound: " + rowsFound + "\n";
    messageString += "returnCode: " + returnCode + "\n";
    messageString += "returnMsg: " + returnMsg + "\n";

  	return messageString;
  }
  
};
