/*
 * Keeps the client's shared state in one lazily created instance: the content items read from a
 * configuration document, the active item and its handler, login details, and caches of entity
 * schemas, attribute arrays, choices and security. Schema text from the active handler is parsed
 * by createEntitySchema into schemaCache. Nearly every query method reads that cache through
 * getEntitySchema. Record operations build a Message from an Entity with setMessageData, tag data
 * types with setMessageDataTypes, pass it to the handler's service method, and copy the reply back
 * into Entity objects, parsing values with parseValue. The expected order is: set contentURL and
 * networkHandler, load the configuration, choose an item with setActiveContent, then authenticate
 * and query.
 */
package spark.client.core;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import spark.client.handlers.ContentHandlerImpl;
import spark.common.core.Message;
import spark.common.core.Security;
import spark.common.core.Utilities;

public final class Content implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Created by getInstance on first use. Static fields are never serialized, so the transient
     * modifier changes nothing here.
     */
    static transient Content instance;

    //contentItems from content.xml
    public ArrayList<ContentItem> contentItems;
    /**
     * Null until setActiveContent succeeds. isLocalHandler, isLogonValid, the record methods and
     * most others dereference it without a null check, so they need an active item first.
     */
    public ContentItem activeContent = null;
    /**
     * Replaced only when the named handler class is found and built by reflection. When
     * setActiveContent falls back to an app server, this keeps whatever handler was set before.
     */
    public ContentHandlerImpl activeContentHandler = null;
    /**
     * Index into contentItems of the active item. setActiveContent replaces any out-of-range
     * request with 0 before storing it.
     */
    public int activeContentPosition = 0;

    //app items from content.xml
    public String appTitle;
    public String appHeader;
    public String appFooter;
    public String appServer;

    //app state
    public String app;
    public int appBuild;
    public String appVersion;
    /**
     * Rebuilt by setHomeEntityNames. isHomeEntity calls contains on it directly, so that method
     * needs this list to have been built at least once.
     */
    public ArrayList<String> homeEntityNames;
    public String headerContent = "";
    public String footerContent = "";
    /**
     * These four values are reset to false or empty by setActiveContent, and this class only ever
     * clears them.
     */
    public boolean reset = false;
    public boolean reauthenticate = false;
    public boolean refresh = false;
    public String message = "";

    //device location
    public String location;

    //mobile device and preference data
    public String clientID;
    public String clientModel;
    /**
     * Set to the default locale by getInstance and passed into every Message built here. Being
     * transient, it is not restored by deserialization.
     */
    public transient Locale locale;

    //cache data
    public final HashMap<String, EntitySchema> schemaCache = new HashMap<>();
    /**
     * Built attribute arrays keyed by entity name plus view type, for example "Order:list" or
     * "Order:task:ship:step:pack". Once a key is stored, later schema changes are not reflected
     * until reset clears the cache.
     */
    public final HashMap<String, Attribute[]> attributeCache = new HashMap<>();
    /**
     * Choice strings keyed by entity, attribute and criteria text. getChoices always uses empty
     * criteria, so keys look like "Order:status:{}".
     */
    public final HashMap<String, String> choicesCache = new HashMap<>();
    /**
     * Choice list id to pipe-delimited choices, read by getChoiceList when a handler answers with
     * a "choiceList:" reference.
     */
    public final HashMap<String, String> choiceLists = new HashMap<>();
    /**
     * Per-entity maps that getConditions creates on first request. Callers change the stored map
     * directly.
     */
    public final HashMap<String, HashMap<String, String>> conditions = new HashMap<>();
    public final HashMap<String, HashMap<String, ArrayList<String>>> calculations = new HashMap<>();

    //security cache
    public final HashMap<String, Security> securityCache = new HashMap<>();
    /**
     * Boolean answers cached under keys such as "Order:hasTasks" and "Order:hasNodes".
     * createEntitySchema pre-fills the hasTasks key when a schema has a tasks section.
     */
    public final HashMap<String, Boolean> securityContentsCache = new HashMap<>();

    //number and date formats
    public final NumberFormat integerFormat = NumberFormat.getIntegerInstance(Locale.getDefault());
    public final NumberFormat decimalFormat = DecimalFormat.getNumberInstance(Locale.getDefault());
    public final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
    public final DateFormat externalDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    public final DateFormat externalTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    public final DateFormat externalTimestampFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * The internal patterns use Locale.US, so the text exchanged with the handler does not depend
     * on the device locale. The external formats are used for text shown to the user.
     */
    public final DateFormat internalDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public final DateFormat internalTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public final DateFormat internalTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    //content handler
    public transient NetworkHandlerInterface networkHandler;
    /**
     * Base address of the content. getConfigurationDoc appends "/content.xml" to it, and adjustURL
     * prefixes it to paths that start with a slash.
     */
    public String contentURL;
    /**
     * True after setActiveContent loads the handler class locally. False when the class is missing
     * and an app server is configured instead.
     */
    public boolean handlerIsResident = false;

    /**
     * Synchronized so that concurrent first calls create only one instance. The locale is filled
     * in before the instance is handed out.
     */
    public static synchronized Content getInstance() {
        if (instance == null) {
            instance = new Content();
            instance.locale = Locale.getDefault();
        }
        return instance;
    }

    /**
     * Compares the active item's handler type ignoring case. A null type gives false. This and the
     * next two checks need activeContent to be set.
     */
    public final boolean isLocalHandler() {
        return ( (activeContent.contentHandlerType != null) && (activeContent.contentHandlerType.equalsIgnoreCase("local"))
                );
    }

    public final boolean isDatabaseHandler() {
        return ( (activeContent.contentHandlerType != null) && (activeContent.contentHandlerType.equalsIgnoreCase("database"))
                );
    }

    public final boolean isProxyHandler() {
        return ( (activeContent.contentHandlerType != null) && (activeContent.contentHandlerType.equalsIgnoreCase("proxy"))
                );
    }

    /**
     * Holds the item's showLogon setting as parsed by getContentConfiguration.
     */
    public final boolean isLogonRequired() {
        return (activeContent.contentLogon);
    }

    /**
     * A logon counts as valid only when the user ID is non-empty, differs from the device's
     * clientID, and a password is present. For example, a user ID equal to clientID is treated as
     * not logged on even when a password is stored.
     */
    public final boolean isLogonValid() {
        return ( (activeContent.userID != null && ! activeContent.userID.isEmpty())
                && (! activeContent.userID.equals(Content.getInstance().clientID))
                && (activeContent.password != null && ! activeContent.password.isEmpty())
                );
    }

    /**
     * True only when the active item declared at least one setting element in the configuration.
     */
    public final boolean areSettingsDefined() {
        return ( (activeContent.contentHomeSettings != null) && ! activeContent.contentHomeSettings.isEmpty() );
    }

    /**
     * Fetches the configuration text with no extra arguments. A null or empty reply becomes an
     * exception carrying the language-resource message, before any parsing is tried.
     */
    public final Document getConfigurationDoc() throws Exception {
        //get the content configuration document
        String contentLocation = this.contentURL + "/content.xml";
        String config = networkHandler.getUrlContent( contentLocation, null, null );
        if ((config == null) || config.isEmpty()) throw new Exception( getLanguageResource("Did not obtain a valid configuration.  Please check your network connection.") );

        //return the configuration document
        return Utilities.getDocument(config);
    }

    /**
     * Rebuilds contentItems from the document, one ContentItem per contentItem element, in
     * document order. When docContent is null, only the header and footer are cleared and the
     * previous items stay in place.
     */
    public final void getContentConfiguration( Document docContent ) throws Exception {
        //reset the content header and footer
        this.headerContent = "";
        this.footerContent = "";

        //get the contentItem data
        if (docContent != null) {

            //get the attributes
            this.appServer = getContentAttribute(docContent.getDocumentElement(), "appServer");
            this.appHeader = adjustURL( getContentAttribute(docContent.getDocumentElement(), "appHeader") );
            // The footer is read from appFooter when the root has that attribute, and from
            // appBanner otherwise. A relative path then gets contentURL in front of it through
            // adjustURL.
            this.appFooter = adjustURL( getContentAttribute(docContent.getDocumentElement(), docContent.getDocumentElement().hasAttribute("appFooter") ? "appFooter" : "appBanner") );

            //get the content items
            NodeList contentNodes = docContent.getElementsByTagName("contentItem");
            int length = contentNodes.getLength();
            // A fresh list replaces the old one, so any ContentItem objects held elsewhere are no
            // longer part of this configuration after the call.
            this.contentItems = new ArrayList<>(length);

            //create the content options
            for (int i = 0; i < length; i++) {
                Element contentNode = (Element) contentNodes.item(i);
                ContentItem contentItem = new ContentItem();
                this.contentItems.add( contentItem );

                //get the attributes
                contentItem.contentImage = getContentAttribute( contentNode, "image" );
                contentItem.contentTitle = getContentAttribute( contentNode, "title" );
                // A missing or empty type attribute defaults to "proxy", so isProxyHandler is true
                // for items that do not name a type.
                contentItem.contentHandlerType = getContentAttribute( contentNode, "type", "proxy" );
                // The handler attribute wins over name when both exist. setActiveContent loads
                // this value as a fully qualified class name.
                contentItem.contentHandlerName = getContentAttribute( contentNode, contentNode.hasAttribute("handler") ? "handler" : "name" );
                contentItem.contentHeader = adjustURL( getContentAttribute( contentNode, "header" ) );
                contentItem.contentFooter = adjustURL( getContentAttribute( contentNode, contentNode.hasAttribute("footer") ? "footer" : "banner" ) );
                // parseBoolean gives true only for the text "true" in any case. Missing, empty or
                // any other text means no logon screen.
                contentItem.contentLogon = Boolean.parseBoolean( getContentAttribute( contentNode, "showLogon" ) );
                // A missing or empty width defaults to "0". Non-numeric text makes parseInt throw,
                // which aborts the whole configuration load.
                contentItem.homeEntityImageWidth = Integer.parseInt( getContentAttribute(contentNode, "homeEntityImageWidth", "0") );

                //init the home entity list
                contentItem.contentHomeEntitiesBase = new ArrayList<>();
                contentItem.contentHomeEntities = new ArrayList<>();

                //get the home entities
                NodeList homeEntities = contentNode.getElementsByTagName("homeEntity");
                if (homeEntities.getLength() > 0) {
                    getHomeEntities(contentItem, homeEntities);
                }

                //init the home setting list
                contentItem.contentHomeSettings = new ArrayList<>();

                //get the settings
                NodeList homeSettings = contentNode.getElementsByTagName("setting");
                if (homeSettings.getLength() > 0) {
                    getHomeSettings(contentItem, homeSettings);
                }
            }
        }
    }

    /**
     * Only values starting with "/" are treated as relative. For example, contentURL "base" and
     * "/img/a.png" give "base/img/a.png". Absolute values, values without the slash, and null are
     * returned unchanged.
     */
    public final String adjustURL( String url ) {
        return ((url != null) && url.startsWith("/") ? this.contentURL + url : url);
    }

    /**
     * Builds home entities from XML and stores the same Entity objects in both the current list
     * and the base list. The base copy is what the JSON variant merges onto later.
     */
    private void getHomeEntities( ContentItem contentItem, NodeList homeNodes ) {
        //initialize as needed
        String name;
        String image;
        String label;

        //process the homeEntities
        int homeEntitiesCount = homeNodes.getLength();
        ArrayList<Entity> entities = new ArrayList<>(homeEntitiesCount);
        for (int i = 0; i < homeEntitiesCount; i++) {
            Element homeNode = (Element) homeNodes.item(i);

            //get the homeEntity entries
            name = homeNode.getAttribute("name");
            image = homeNode.getAttribute("image");
            label = homeNode.getAttribute("label");

            //add the entity entry
            Entity homeEntity = new Entity(name, null);
            // getAttribute returns an empty string for a missing attribute, so the empty check
            // also covers an absent image or label.
            if (! image.isEmpty()) homeEntity.setImage( image );
            if (! label.isEmpty()) homeEntity.setLabel( label );
            entities.add(homeEntity);
        }

        //store the homeEntities
        contentItem.contentHomeEntities.clear();
        contentItem.contentHomeEntities.addAll( entities );
        contentItem.contentHomeEntitiesBase.clear();
        contentItem.contentHomeEntitiesBase.addAll( entities );
    }

    /**
     * Builds home entities from a JSON array returned by authentication. getString throws when an
     * entry has no name. optString gives an empty string for a missing image or label.
     */
    private void getHomeEntities( ContentItem contentItem, JSONArray homeArray ) throws Exception {
        //initialize as needed
        String name;
        String image;
        String label;

        //process the homeEntities
        int homeEntitiesCount = homeArray.length();
        ArrayList<Entity> entities = new ArrayList<>(homeEntitiesCount);
        for (int i = 0; i < homeEntitiesCount; i++) {
            JSONObject homeObject = homeArray.getJSONObject(i);

            //get the homeEntity entries
            name = homeObject.getString("name");
            image = homeObject.optString("image");
            label = homeObject.optString("label");

            //add the entity entry
            Entity homeEntity = new Entity(name, null);
            if (! image.isEmpty()) homeEntity.setImage( image );
            if (! label.isEmpty()) homeEntity.setLabel( label );
            entities.add(homeEntity);
        }

        //merge the base homeEntities with the new ones
        contentItem.contentHomeEntities.clear();
        contentItem.contentHomeEntities.addAll( contentItem.contentHomeEntitiesBase );
        for (int i = 0; i < entities.size(); i++) {
            if (! contentItem.contentHomeEntities.contains( entities.get(i) )) {
                contentItem.contentHomeEntities.add( entities.get(i) );
            }
        }
    }

    /**
     * Turns each setting element into an Attribute using the same defaults as schema attributes.
     * Attributes that are absent come back as null from getNodeValue, and the checks below then
     * supply defaults.
     */
    private void getHomeSettings( ContentItem contentItem, NodeList settingNodes ) {
        ArrayList<Attribute> settings = new ArrayList<>();
        for (int i = 0; i < settingNodes.getLength(); i++) {
            Element settingNode = (Element) settingNodes.item(i);

            //get the entries
            String attrName = getNodeValue(settingNode, "name");
            String attrLabel = getNodeValue(settingNode, "label");
            String attrInstruction = getNodeValue(settingNode, "instructions");
            String attrType = getNodeValue(settingNode, "type");
            String attrLength = getNodeValue(settingNode, "length");
            String attrDecimals = getNodeValue(settingNode, "decimals");
            String attrEditable = getNodeValue(settingNode, "editable", "true");
            String attrRequired = getNodeValue(settingNode, "required", "false");
            String attrVisible = getNodeValue(settingNode, "visible", "true");
            String attrMonitored = getNodeValue(settingNode, "monitored", "false");
            String attrValue = getNodeValue(settingNode, "value");
            String attrChoices = getNodeValue(settingNode, "choices");
            String attrCalculation = getNodeValue(settingNode, "calculation");
            String attrPattern = getNodeValue(settingNode, "pattern");

            //convert the type if possible
            int type;
            // An empty or missing type becomes TEXT. Otherwise the type name is converted by
            // Attribute.Type.getValueOf.
            if ( (attrType != null) && (attrType.length() != 0) ) {
                type = Attribute.Type.getValueOf( attrType );
            } else {
                type = Attribute.Type.TEXT;
            }

            //convert the length if possible
            int length;
            // Length and decimals default to 0. Non-numeric text makes parseInt throw, and that
            // propagates out of getContentConfiguration.
            if ( (attrLength != null) && (attrLength.length() != 0) ) {
                length = Integer.parseInt( attrLength );
            } else {
                length = 0;
            }

            //convert the decimals if possible
            int decimals;
            if ( (attrDecimals != null) && (attrDecimals.length() != 0) ) {
                decimals = Integer.parseInt( attrDecimals );
            } else {
                decimals = 0;
            }

            //convert the editable if possible
            boolean editable;
            // These flags default to editable, not required, visible and not monitored. An empty
            // attribute gets the same default as a missing one.
            if ( (attrEditable != null) && (attrEditable.length() != 0) ) {
                editable = Boolean.parseBoolean( attrEditable );
            } else {
                editable = true;
            }

            //convert the required if possible
            boolean required;
            if ( (attrRequired != null) && (attrRequired.length() != 0) ) {
                required = Boolean.parseBoolean( attrRequired );
            } else {
                required = false;
            }

            //convert the visible if possible
            boolean visible;
            if ( (attrVisible != null) && (attrVisible.length() != 0) ) {
                visible = Boolean.parseBoolean( attrVisible );
            } else {
                visible = true;
            }

            //convert the monitored if possible
            boolean monitored;
            if ( (attrMonitored != null) && (attrMonitored.length() != 0) ) {
                monitored = Boolean.parseBoolean( attrMonitored );
            } else {
                monitored = false;
            }

            //create the attribute
            Attribute attr = new Attribute(attrName, attrLabel, attrInstruction,
                    type, length, decimals, editable, required, visible, monitored, attrValue, attrChoices, attrCalculation, attrPattern
            );
            settings.add(attr);
        }

        //store as needed
        contentItem.contentHomeSettings.clear();
        contentItem.contentHomeSettings.addAll( settings );
    }

    /**
     * Missing or empty attributes give an empty string.
     */
    public final String getContentAttribute( Element contentNode, String attr ) throws Exception {
        return getContentAttribute( contentNode, attr, "" );
    }

    /**
     * Unlike getNodeValue, an attribute that is present but empty is treated the same as a missing
     * one and replaced by the default.
     */
    public final String getContentAttribute( Element contentNode, String attr, String defaultValue ) {
        String value = contentNode.getAttribute( attr );
        if ( (value == null) || (value.length() <= 0) ) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Selects a content item, clears per-session display state, and loads its handler. A position
     * past the end or below zero becomes 0. For example, with three items, position 5 or -1
     * selects item 0. An empty list leaves position 0, and get(0) then throws. A null list makes
     * the call do nothing.
     */
    public final void setActiveContent( int position ) throws Exception {
        if ( this.contentItems != null ) {
            if ( (position > (this.contentItems.size() - 1)) || (position < 0) ) {
                position = 0;
            }
            if ( this.contentItems.get( position ) != null ) {
                this.activeContent = this.contentItems.get( position );
                this.activeContentPosition = position;

                //reset the header and footer
                this.headerContent = "";
                this.footerContent = "";
                this.reset = false;
                this.reauthenticate = false;
                this.refresh = false;
                this.message = "";

                //set the content handler
                try {
                    // The handler name must be a loadable class with a public no-argument
                    // constructor whose instance is a ContentHandlerImpl. Instantiation failures
                    // and a failed cast are not caught here and propagate to the caller.
                    Class<?> handlerClass = Class.forName( this.activeContent.contentHandlerName );
                    Constructor<?> handlerConstructor = handlerClass.getConstructor();
                    this.activeContentHandler = (ContentHandlerImpl) handlerConstructor.newInstance();
                    this.handlerIsResident = true;
                } catch ( ClassNotFoundException e ) {
                    if ( (appServer != null) && ! appServer.isEmpty() ) {
                        this.handlerIsResident = false;
                    } else {
                        throw new Exception("Neither a valid content handler nor an app server was defined in content.xml");
                    }
                } catch ( NoSuchMethodException e ) {
                    throw new Exception("The constructor for " + this.activeContent.contentHandlerName + " is invalid");
                }
            }
        }
    }

    /**
     * Rebuilds the name list in home-entity order, then fills any empty image or label from the
     * entity's schema. The list is left empty when there is no active item or no home-entity list.
     * getEntitySchema may fetch and parse schemas from the handler during this loop.
     */
    public final void setHomeEntityNames() {
        //set the home entity names
        homeEntityNames = new ArrayList<>();
        if ( (activeContent == null) || (activeContent.contentHomeEntities == null) ) return;
        for (int i = 0; i < activeContent.contentHomeEntities.size(); i++) {
            Entity homeEntity = activeContent.contentHomeEntities.get(i);
            homeEntityNames.add( homeEntity.entityName );

            //update image and label as needed
            EntitySchema entitySchema = getEntitySchema( homeEntity.entityName );
            if ( entitySchema != null ) {
                String image = homeEntity.getImage();
                if ( (image == null) || image.isEmpty() ) {
                    homeEntity.setImage( entitySchema.image );
                }
                String label = homeEntity.getLabel();
                if ( (label == null) || label.isEmpty() ) {
                    homeEntity.setLabel( entitySchema.label );
                }
            }
        }
    }

    /**
     * Returns the schema's own IDs list rather than a copy, so changes made by the caller change
     * the cached schema. With no schema, a new empty list is returned.
     */
    public final ArrayList<String> getIDs( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return entitySchema != null ? entitySchema.IDs : new ArrayList<String>( 1 );
    }

    /**
     * Works on a copy of the task list, so removing the insert task does not change the schema.
     * For example, tasks [add, ship] with insertTask "add" give [ship].
     */
    public final ArrayList<String> getTasks( String entityName ) {
        ArrayList<String> tasks;
        EntitySchema entitySchema = getEntitySchema( entityName );
        if ( entitySchema != null ) {
            tasks = new ArrayList<>( entitySchema.tasks );
        } else {
            tasks = new ArrayList<>( 1 );
        }
        if ( (entitySchema != null) && (entitySchema.insertTask != null) ) tasks.remove( entitySchema.insertTask );
        return tasks;
    }

    /**
     * Asks the handler to authenticate, stores the credentials on the active item, reads an
     * optional token and home-entity list from the JSON reply, and then calls the handler's login.
     */
    public final void authenticate( String userID, String password ) throws Exception {
        try {
            String jsonResponse = this.activeContentHandler.authenticate( userID, password );

            //store for later use
            this.activeContent.userID = userID;
            this.activeContent.password = password;
            this.activeContent.token = "";

            //process json data as needed
            if ( (jsonResponse != null) && ! jsonResponse.trim().isEmpty() ) {
                JSONObject jsonObject = new JSONObject( jsonResponse.trim() );
                if (jsonObject.has("token")) this.activeContent.token = jsonObject.getString("token").trim();
                // Home entities from the reply are merged onto the configured base list, and then
                // the name list and schema images and labels are refreshed.
                if (jsonObject.has("homeEntities")) {
                    getHomeEntities(this.activeContent, jsonObject.getJSONArray("homeEntities"));
                    setHomeEntityNames();
                }
            }

            //login is successful
            this.activeContentHandler.login( userID );
        } catch ( Exception e ) {
            // Any failure is rethrown with the language-resource prefix and the message text from
            // Utilities.getExceptionMessage.
            throw new Exception(getLanguageResource("Unable to authenticate: ") + "\n\n" + Utilities.getExceptionMessage(e));
        }
    }

    /**
     * Clears the schema, attribute, security and choice caches and blanks the active item's
     * credentials. choiceLists, conditions, calculations and securityContentsCache are not
     * touched.
     */
    public final void reset() {
        //clear internal cache
        schemaCache.clear();
        attributeCache.clear();
        securityCache.clear();
        choicesCache.clear();

        //clear login details
        if ( this.activeContent != null ) {
            this.activeContent.userID = "";
            this.activeContent.password = "";
            this.activeContent.token = "";
        }
    }

    /**
     * Counts the child records of each node entity of the parent and returns one Entity per node
     * to show, each with its image and count. There is no work when the parent has no schema or no
     * nodes. Nodes whose schema is missing, or whose security denies Read, are skipped.
     */
    public final ArrayList<Entity> getEntityNodes( Entity entityContext ) throws Exception {
        ArrayList<Entity> nodes = new ArrayList<>();

        //get the node schema and return empty if non-existent
        EntitySchema entitySchema = getEntitySchema( entityContext.entityName );
        if ( (entitySchema == null) || entitySchema.nodes.isEmpty() ) return nodes;

        // The database handler gets one Count message per node. Every other handler gets a single
        // Count message listing all nodes at once.
        if ( isDatabaseHandler() ) {
            //assemble metadata then get node details
            for ( int n = 0; n < entitySchema.nodes.size(); n++ ) {
                String nodeName = entitySchema.nodes.get( n );
                if ( (getEntitySchema( nodeName ) != null) && getEntitySecurity( nodeName ).allow( Security.Permission.Read ) ) {
                    // Each message is addressed to the node entity and carries the client, user,
                    // location, locale and token.
                    Message message = new Message(nodeName, clientID, clientModel, app, activeContent.userID, location, locale, activeContent.token);
                    message.serviceAction = Message.Action.Count;

                    //set the entity ID data
                    ArrayList<String> ids = getIDs( nodeName );
                    // The node's ID values are taken from the parent's data under the same names.
                    // IDs the parent does not hold are sent as null.
                    for ( String id : ids ) {
                        if ( ! message.entityIDs.contains( id ) ) message.entityIDs.add( id );
                        message.entityData.put( id, entityContext.entityData.get( id ) );
                    }
                    // -1 is a placeholder count for the node, expected to be replaced by the
                    // handler's reply.
                    message.entityNodes.put( nodeName, -1 );

                    //place the parent data into the node
                    setNodeLinkValue( entitySchema, nodeName, entityContext, message.entityIDs, message.entityData );

                    //set the data types and send the message
                    setMessageDataTypes(message);
                    message = this.activeContentHandler.service( message );

                    //add node for records containing data or where permitted
                    if ( message.returnCode == Message.ReturnCode.RecordFound ) {
                        Integer nodeCount = message.entityNodes.get( nodeName );
                        // A node is shown when it has records, or when it is empty but the user
                        // may create records in it.
                        if ( message.entityNodes.containsKey( nodeName ) && ( (nodeCount > 0) || Content.getInstance().securityCache.get( nodeName ).allow( Security.Permission.Create ) ) ) {
                            //add the node
                            Entity node = new Entity( nodeName, entityContext );
                            node.setImage( entitySchema.nodeImages.get( nodeName ) );
                            node.setCount( nodeCount );
                            nodes.add( node );
                        }
                    }
                }
            }
        } else {
            //set the metadata
            Message message = new Message(entityContext.entityName, clientID, clientModel, app, activeContent.userID, location, locale, activeContent.token);
            message.serviceAction = Message.Action.Count;

            //set the IDs
            for (int i = 0; i < entitySchema.IDs.size(); i++) {
                String id = entitySchema.IDs.get(i);
                if ( ! message.entityIDs.contains( id ) ) message.entityIDs.add( id );
                message.entityData.put( id, entityContext.entityData.get( id ) );
            }

            //set the list of nodes allowed
            for (int i = 0; i < entitySchema.nodes.size(); i++) {
                String nodeName = entitySchema.nodes.get(i);
                if ( (getEntitySchema( nodeName ) != null) && getEntitySecurity( nodeName ).allow( Security.Permission.Read ) ) {
                    //create the node
                    message.entityNodes.put(nodeName, -1);

                    //place the parent data into the node
                    setNodeLinkValue( entitySchema, nodeName, entityContext, message.entityIDs, message.entityData );
                }
            }

            //exit if no nodes exist
            if ( message.entityNodes.isEmpty() ) return nodes;

            //set the data types and send the message
            setMessageDataTypes( message );
            message = this.activeContentHandler.service( message );
            if ( message.returnCode == Message.ReturnCode.RecordFound ) {
                //parse the results
                for ( Map.Entry<String, Integer> entry: message.entityNodes.entrySet() ) {
                    String nodeName = entry.getKey();
                    Integer nodeCount = entry.getValue();

                    //add node for records containing data
                    if ( message.entityNodes.containsKey( nodeName ) && (nodeCount != null) && (isLocalHandler() || (nodeCount > 0)) ) {
                        //add the node
                        Entity node = new Entity( nodeName, entityContext );
                        node.setImage( entitySchema.nodeImages.get( nodeName ) );
                        node.setCount( nodeCount );
                        nodes.add( node );
                    }
                }
            }
        }

        return nodes;
    }

    /**
     * Applies the parent-to-child link for one node. The link text holds "childID:parentID" pairs
     * separated by spaces or commas. Each child ID is added to entityIDs, and the parent's value,
     * converted to the attribute's data type, is put under the child ID. The child schema's
     * attribute is also marked not editable.
     */
    public final void setNodeLinkValue( EntitySchema entitySchema, String nodeName, Entity entityContext, ArrayList<String> entityIDs, HashMap<String,Object> entityData ) {
        //restore the node link entry
        String links = entitySchema.nodeLinks.get( nodeName );
        if ( links != null ) {
            // Commas become spaces and runs of spaces collapse to one. For example, " a:x, b:y"
            // becomes "a:x b:y", which gives the tokens "a:x" and "b:y".
            links = links.trim().replaceAll( ",", " " );
            while ( links.contains( "  " ) ) {
                //remove extra spaces
                links = links.replaceAll( "  ", " " );
            }

            //process the link tokens
            StringTokenizer st = new StringTokenizer( links, " " );
            while ( st.hasMoreTokens() ) {
                String join = st.nextToken();
                int delimiter = join.indexOf( ':' );
                // Tokens without a colon are ignored. Only the first colon splits the token, so
                // "a:b:c" gives child "a" and parent "b:c".
                if ( delimiter > -1 ) {
                    //add the child's field to the ID list to be retrieved
                    String childID = join.substring( 0, delimiter ).trim();
                    String parentID = join.substring( delimiter + 1 ).trim();
                    if ( ! entityIDs.contains( childID ) ) entityIDs.add( childID );

                    //add the parent's data where the parent is an attribute
                    if ( entitySchema.attributes.containsKey( parentID ) ) {
                        //get the parent data and convert datatype as needed
                        Object parentValue = entityContext.entityData.get( parentID );
                        // When the parent entity lacks the value, the record is read again with
                        // that attribute requested. A failed read is printed and the value stays
                        // null.
                        if ( parentValue == null ) {
                            ArrayList<String> attributes = new ArrayList<>();
                            attributes.add( parentID );
                            try {
                                Entity entity = getEntityRecord( entityContext, attributes );
                                parentValue = entity.entityData.get( parentID );
                            } catch ( Exception e ) {
                                e.printStackTrace();
                            }
                        }
                        // The value is converted to the data type derived from the parent
                        // attribute's type and decimals before being stored under the child's ID.
                        parentValue = Message.convertDataType( parentValue, Attribute.Type.getDataType( entitySchema.attributes.get( parentID ).type, entitySchema.attributes.get( parentID ).decimals ), false );

                        entityData.put( childID, parentValue );
                    }

                    //mark the foreign key as not editable so the user doesn't change it
                    EntitySchema childSchema = Content.getInstance().getEntitySchema( nodeName );
                    if ( childSchema != null ) {
                        AttributeSchema attributeSchema = childSchema.attributes.get( childID );
                        if ( attributeSchema != null ) {
                            attributeSchema.editable = false;
                        } else {
                            String msg = "Attribute schema not found for '" + childID + "' in '" + nodeName + "' (node link in '" + entityContext.entityName + "')";
                            System.err.println( msg );
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the parent side of every "child:parent" token across all node links, in map order
     * and keeping duplicates. For example, links "a:x b:y" and "c:x" give x, y and x. Tokens are
     * split on spaces only, which matches links stored by createEntitySchema after commas are
     * replaced.
     */
    public final ArrayList<String> getNodeLinkIDs( EntitySchema entitySchema ) {
        ArrayList<String> parentIDs = new ArrayList<>();

        //extract the parent fields from all nodes
        String nodeLinks;
        for ( Map.Entry<String,String> entry : entitySchema.nodeLinks.entrySet() ) {
            nodeLinks = entry.getValue();
            if ( nodeLinks != null ) {
                StringTokenizer st = new StringTokenizer( nodeLinks, " " );
                while ( st.hasMoreTokens() ) {
                    String join = st.nextToken();
                    int delimiter = join.indexOf( ':' );
                    if ( delimiter > -1 ) {
                        //add the parent's field
                        String parentID = join.substring( delimiter + 1 ).trim();
                        parentIDs.add( parentID );
                    }
                }
            }
        }

        return parentIDs;
    }

    /**
     * Lists records of the context's entity through a List message, passing row paging, selection
     * operators and values, and case matching, then returns one Entity per returned row with its
     * values parsed. The context entity's count is set to the total rows found.
     */
    public final ArrayList<Entity> getEntityRecords( Entity entityContext, ArrayList<String> attributes, HashMap<String,String> selections, HashMap<String,Object> selectionData, int rowStart, int rowLimit, boolean matchCase, boolean listOnly ) throws Exception {
        //get the schema
        EntitySchema entitySchema = getEntitySchema( entityContext.entityName );

        //init storage
        ArrayList<Entity> entityRecords = new ArrayList<>();

        //create the message
        Message message = new Message(entityContext.entityName, clientID, clientModel, app, activeContent.userID, location, locale, activeContent.token);
        message.serviceAction = Message.Action.List;
        message.rowStart = rowStart;
        message.rowLimit = rowLimit;
        // -1 marks "not reported". If the handler leaves it negative, the number of returned rows
        // is used instead.
        message.rowsFound = -1;

        //set driving entity and other selection data attributes
        setMessageData(message, entityContext, false, false);

        //include any attributes to be retrieved but not in the list
        //this allows attributes that are used only for the search to be taken into account
        if (attributes != null) {
            for (String attribute : attributes) {
                if (!message.entityAttributes.contains(attribute)) message.entityAttributes.add(attribute);
            }
        }

        //pass the selection data to the DTO
        if (selectionData != null) message.entityData.putAll(selectionData);

        //clear and add the selections to the message
        message.selectionAttributes.clear();
        if (selections != null) {
            for (Map.Entry<String, String> entry : selections.entrySet()) {
                String selectionName = entry.getKey();
                String selectionOperation = entry.getValue();
                message.selectionAttributes.put(selectionName, selectionOperation);
            }
        }
        message.selectionMatchCase = matchCase;

        //set the data types and send the message
        setMessageDataTypes(message);
        message = this.activeContentHandler.service( message );

        //get the data from the message
        if (message.rowsFound < 0) message.rowsFound = message.entityRows.size();
        entityContext.setCount( message.rowsFound );
        ArrayList<HashMap<String, Object>> rows = message.entityRows;
        int count = rows.size();
        for (int i = 0; i < count; i++) {
            HashMap<String, Object> row = rows.get(i);
            // The row is parsed in place, so the same typed values are then copied into the
            // entity.
            row = cleanData( row, entitySchema );
            // These reserved keys carry display properties of the row and are read before the
            // entity is built. They stay in entityData as well.
            Object image = row.get( "***entityImage***" );
            Object group = row.get( "***entityGroup***" );
            Object color = row.get( "***entityColor***" );
            Object location = row.get( "***entityLocation***" );
            Object info = row.get( "***entityInfo***" );
            Entity entity = new Entity( message.entityName, entityContext );
            entity.entityData.putAll( row );

            //add properties if not null
            if (image != null) entity.setImage(image.toString());
            if (group != null) entity.setGroup(group.toString());
            if (color != null) entity.setColor(color.toString());
            if (location != null) entity.setLocation(location.toString());
            if (info != null) entity.setInfo(info.toString());

            //if the schema exists
            if ( entitySchema != null ) {
                // The row has already been copied in full. These loops only make sure each listed
                // attribute, or each schema attribute, has a key, set to null when the row lacked
                // it.
                if ( listOnly ) {
                    //get the data for the list
                    for (String listAttribute : entitySchema.listAttributes) {
                        entity.entityData.put(listAttribute, row.get(listAttribute)); //we iterate the attributes and pick up any data associated to it
                    }
                } else {
                    //get the data for viewing
                    for (String attribute : entitySchema.attributes.keySet()) {
                        entity.entityData.put(attribute, row.get(attribute)); //we iterate the attributes and pick up any data associated to it
                    }
                }

                //determine if there is group for the entity and set if that is the case
                String groupBy = entitySchema.groupBy;
                if ((groupBy != null) && !groupBy.isEmpty()) {
                    if (row.containsKey(groupBy)) {
                        Object value = row.get(groupBy);
                        AttributeSchema attributeSchema = entitySchema.attributes.get(groupBy);
                        if (attributeSchema != null) {
                            // The group uses the internal, locale-independent format, so values
                            // that format the same land in the same group.
                            String valueString = Content.getInstance().formatValue(attributeSchema.getName(), value, attributeSchema.getType(), attributeSchema.getDecimals(), true);
                            // A group-by PHOTO attribute gives an empty group. The group set
                            // here replaces any group taken from the special key above.
                            if  (attributeSchema.getType() == Attribute.Type.PHOTO) valueString = "";
                            entity.setGroup(valueString);
                        }
                    }
                }
            }

            //add the entity
            entityRecords.add( entity );
        }

        return entityRecords;
    }

    /**
     * Selects one record through a Select message that sends all non-null context data. It returns
     * a new Entity that holds the first returned row, parsed. When no rows come back, the Entity
     * has no data.
     */
    public final Entity getEntityRecord( Entity entityContext, ArrayList<String> attributes ) throws Exception {
        //get the schema
        EntitySchema entitySchema = getEntitySchema( entityContext.entityName );

        //create the message
        Message message = new Message(entityContext.entityName, clientID, clientModel, app, activeContent.userID, location, locale, activeContent.token);
        message.serviceAction = Message.Action.Select;

        //set the metadata and data parts
        setMessageData(message, entityContext, true, false);

        //include any attributes to be retrieved but not in the list
        //this allows attributes that are used only for the search to be taken into account
        if (attributes != null) {
            for (String attribute : attributes) {
                if (!message.entityAttributes.contains(attribute)) message.entityAttributes.add(attribute);
            }
        }

        //set the data types and send the message
        setMessageDataTypes(message);
        message = this.activeContentHandler.service( message );

        //return the data
        Entity entity = new Entity( message.entityName, entityContext );
        if (! message.entityRows.isEmpty()) {
            HashMap<String, Object> row = message.entityRows.get(0);
            row = cleanData( row, entitySchema );
            entity.entityData.putAll( row );
            // Each requested attribute gets a key, set to null when the row lacked it.
            if (attributes != null) {
                for (String attribute : attributes) {
                    entity.entityData.put(attribute, row.get(attribute)); //we iterate the attributes and pick up any data associated to it
                }
            }
        }
        return entity;
    }

    /**
     * Parses each value that has a schema attribute into its internal typed form, changing the
     * given map and returning it. Keys without a schema attribute, or all keys when the schema is
     * null, keep their values. Putting a new value for a key that already exists does not change
     * the map's structure, so the loop over entrySet can continue.
     */
    public HashMap<String,Object> cleanData( HashMap<String,Object> entityData, EntitySchema entitySchema ) {
        for ( Map.Entry<String,Object> entry : entityData.entrySet() ) {
            String key = entry.getKey();
            Object value = entry.getValue();

            //parse the value if possible
            if (entitySchema != null) {
                AttributeSchema attributeSchema = entitySchema.attributes.get(key);
                if (attributeSchema != null) {
                    entityData.put(key, parseValue(attributeSchema.name, value, attributeSchema.type, attributeSchema.decimals, true));
                }
            }
        }

        return entityData;
    }

    public final Security getEntitySecurity(String entityName) {
        return getEntitySecurity(entityName, false);
    }

    /**
     * Starts from the schema's stored permissions, then applies the handler's answer and caches
     * the result. If the handler throws, nothing is cached and the schema-only Security is
     * returned. Returns null when there is neither a cached entry nor a schema. With reset true
     * but no schema, the old cached entry is returned.
     */
    public final Security getEntitySecurity( String entityName, boolean reset ) {
        Security security = securityCache.get( entityName );
        if ( reset || (security == null) ) {
            if ( getEntitySchema( entityName ) != null ) {
                security = new Security();
                security.setPermissions(getEntitySchema(entityName).securityPermissions);
                if ( activeContentHandler != null ) {
                    try {
                        security.toSecurity( activeContentHandler.getSecurity( entityName, activeContent.userID, reset ) );
                        securityCache.put( entityName, security );
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                } else {
                    securityCache.put( entityName, security );
                }
            }
        }
        return security;
    }

    /**
     * Refreshes every cached security entry from the handler. The keys are copied to an array
     * first because getEntitySecurity writes back into securityCache during the loop. Keys ending
     * in ":hasTasks" or ":hasNodes" are skipped.
     */
    public final void updateSecurity() {
        String[] keys;
        if (securityCache != null) {
            //reset the security cache
            keys = securityCache.keySet().toArray(new String[securityCache.size()]);
            for (String entityName : keys) {
                if (!entityName.endsWith(":hasTasks") && !entityName.endsWith(":hasNodes")) getEntitySecurity(entityName, true);
            }
        }
    }

    /**
     * A schema with nodes answers true at once. Otherwise the cached answer is used, or the
     * handler is asked for JSON whose "nodes" array must be non-empty. A failed call returns false
     * without caching, so the next call asks again.
     */
    public final boolean hasNodes( String entityName ) {
        boolean result;
        //return true if the schema has nodes
        EntitySchema entitySchema = getEntitySchema( entityName );
        if ( (entitySchema != null) && ! entitySchema.nodes.isEmpty() ) {
            result = true;
        } else {
            //check the contents security cache
            result = false;
            Boolean has = securityContentsCache.get( entityName + ":hasNodes" );
            if ( has == null ) {
                try {
                    //store it in the cache
                    JSONArray reply = new JSONObject( this.activeContentHandler.hasNodes( entityName ) ).optJSONArray( "nodes" );
                    has = (reply != null) && (reply.length() > 0);
                    securityContentsCache.put( entityName + ":hasNodes", has );
                } catch ( Exception e ) {
                    return result;
                }
            }
            result = has;
        }
        return result;
    }

    public final boolean hasVisibleNodes( String entityName ) {
        //return true if the schema has nodes
        EntitySchema entitySchema = getEntitySchema( entityName );
        // Returns showNodes only when the schema exists and lists nodes. Otherwise returns false.
        return (entitySchema != null) && ! entitySchema.nodes.isEmpty() ? entitySchema.showNodes : false;
    }

    public final int countNodes( String entityName ) {
        //return the number of nodes
        EntitySchema entitySchema = getEntitySchema( entityName );
        return (entitySchema != null) && ! entitySchema.nodes.isEmpty() ? entitySchema.nodes.size() : 0;
    }

    /**
     * Works the same way as hasNodes with the "tasks" array. createEntitySchema stores the answer
     * up front when the schema has a tasks section, so those entities skip the handler call.
     */
    public final boolean hasTasks( String entityName ) {
        boolean result;
        //return true if the schema has tasks
        EntitySchema entitySchema = getEntitySchema( entityName );
        if ((entitySchema != null) && !entitySchema.tasks.isEmpty()) {
            result = true;
        } else {
            //check the contents security cache
            result = false;
            Boolean has = securityContentsCache.get( entityName + ":hasTasks" );
            if ( has == null ) {
                try {
                    //store it in the cache
                    JSONArray reply = new JSONObject( this.activeContentHandler.hasTasks( entityName ) ).optJSONArray( "tasks" );
                    has = (reply != null) && (reply.length() > 0);
                    securityContentsCache.put( entityName + ":hasTasks", has );
                } catch ( Exception e ) {
                    return result;
                }
            }
            result = has;
        }
        return result;
    }

    /**
     * Runs a named task through a Run message that sends all context data, including nulls. The
     * reply data is copied into the context before the return code is checked, so output reaches
     * the context even on failure. Ok gives true, Error throws with the handler's message or a
     * default, and any other code gives false.
     */
    public final boolean runTask( Entity entityContext, String task ) throws Exception {
        boolean result;

        //get metadata
        Message message = new Message(entityContext.entityName, clientID, clientModel, app, activeContent.userID, location, locale, activeContent.token);
        message.serviceAction = Message.Action.Run;
        message.serviceName = task;

        //set the metadata and data parts
        setMessageData(message, entityContext, true, true);

        //set the data types and send the message
        setMessageDataTypes(message);
        message = this.activeContentHandler.service( message );

        //store the output to the current record
        storeEntityMessageData( entityContext, message );

        //return the results
        if ( message.returnCode == Message.ReturnCode.Ok ) {
            result = true;
        } else if ( message.returnCode == Message.ReturnCode.Error ) {
            if ( (message.returnMsg != null) && ! message.returnMsg.trim().isEmpty() ) {
                throw new Exception( message.returnMsg );
            } else {
                throw new Exception( "Unspecified error for: " + task );
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Inserts the context as a new record, sending non-null values only. The first returned row,
     * which may carry generated IDs, is merged into the context. The method returns null unless
     * retrieveAfterInsert is set and a schema exists. Any return code other than RecordInserted
     * throws with the handler's message or a localized default.
     */
    public final Entity insertEntity( Entity entityContext, boolean retrieveAfterInsert ) throws Exception {
        //get the schema
        EntitySchema entitySchema = getEntitySchema( entityContext.entityName );

        //get metadata
        Message message = new Message(entityContext.entityName, clientID, clientModel, app, activeContent.userID, location, locale, activeContent.token);
        message.serviceAction = Message.Action.Insert;

        //set the metadata and data parts
        setMessageData(message, entityContext, true, false);

        //set the data types and send the message
        setMessageDataTypes(message);
        message = this.activeContentHandler.service(message);

        //return the results
        if (message.returnCode == Message.ReturnCode.RecordInserted) {
            //return the Entity record
            Entity entityRecord = null;

            //transfer returned data to the message
            if (!message.entityRows.isEmpty()) {
                message.entityData.putAll(message.entityRows.get(0));
                entityContext.entityData.putAll(message.entityData);
            }

            //re-read the record as needed
            if ((retrieveAfterInsert) && (entitySchema != null)) {
                // The re-read asks for the list attributes and relies on IDs returned by the
                // insert having been merged into the context just above.
                entityRecord = getEntityRecord(entityContext, entitySchema.listAttributes);

                //store the output to the current record
                storeEntityMessageData(entityRecord, message);
            }
            return entityRecord;
        } else {
            String msg = message.returnMsg;
            if ( (msg == null) || (msg.trim().length() == 0) ) msg = getLanguageResource( "Insert unsuccessful" );
            throw new Exception( msg );
        }
    }

    /**
     * Updates with allowNull true, so values cleared by the user are sent as nulls. The method
     * either returns true or throws, because any return code other than RecordUpdated ends in an
     * exception.
     */
    public final boolean updateEntity( Entity entityContext ) throws Exception {
        //get metadata
        Message message = new Message(entityContext.entityName, clientID, clientModel, app, activeContent.userID, location, locale, activeContent.token);
        message.serviceAction = Message.Action.Update;

        //set the metadata and data parts
        setMessageData(message, entityContext, true, true);

        //set the data types and send the message
        setMessageDataTypes(message);
        message = this.activeContentHandler.service( message );

        //store the output to the current record
        if (message.returnCode == Message.ReturnCode.RecordUpdated) {
            storeEntityMessageData( entityContext, message );
        } else {
            String msg = message.returnMsg;
            if ( (msg == null) || msg.trim().isEmpty() ) msg = getLanguageResource( "Update unsuccessful" );
            throw new Exception( msg );
        }

        return message.returnCode == Message.ReturnCode.RecordUpdated;
    }

    /**
     * With includeEntityData false, only ID values go to the handler. The method returns true on
     * RecordDeleted and otherwise throws with the handler's message or a localized default.
     */
    public final boolean deleteEntity( Entity entityContext ) throws Exception {
        //get metadata
        Message message = new Message(entityContext.entityName, clientID, clientModel, app, activeContent.userID, location, locale, activeContent.token);
        message.serviceAction = Message.Action.Delete;

        //set the metadata and data parts
        setMessageData(message, entityContext, false, false);

        //set the data types and send the message
        setMessageDataTypes(message);
        message = this.activeContentHandler.service( message );

        //return the results
        if (message.returnCode == Message.ReturnCode.RecordDeleted) {
            //successfully deleted the entity
            return true;
        } else {
            String msg = message.returnMsg;
            if ( (msg == null) || (msg.trim().length() == 0) ) msg = getLanguageResource( "Delete unsuccessful" );
            throw new Exception( msg );
        }
    }

    /**
     * Copies the context into the message, with the schema as a guide. The schema's IDs come
     * first, then the context's IDs and their values, then other data. Non-ID keys are sent only
     * when includeEntityData is set, and nulls only when allowNull is set. Only keys that are
     * schema attributes are added to entityAttributes. For example, data {id:7, name:null, tmp:1}
     * with attributes id and name gives [id] and {id:7, tmp:1} when nulls are refused. With nulls
     * allowed, it gives [id, name] plus name:null. Without a schema, nothing is copied.
     */
    private void setMessageData(Message message, Entity entityContext, boolean includeEntityData, boolean allowNull) {
        //set driving entity
        EntitySchema entitySchema = getEntitySchema(entityContext.entityName);
        if (entitySchema != null) {
            //set the entity's attributes then ensure the ID fields are always present
            message.entityIDs.addAll(entitySchema.IDs);
            message.entityAttributes.addAll(entitySchema.IDs);

            //pass the ID parts to the DTO
            for (int i = 0; i < entityContext.entityIDs.size(); i++) {
                String id = entityContext.entityIDs.get(i);
                if (!message.entityIDs.contains(id)) message.entityIDs.add(id);
                message.entityData.put(id, entityContext.entityData.get(id));
                if (!message.entityAttributes.contains(id)) message.entityAttributes.add(id);
            }

            //pass the visible and other attribute data to the DTO but use the attributes in the schema as the driver
            for (String attribute : entityContext.entityData.keySet()) {
                Object value = entityContext.entityData.get(attribute);
                if ((!includeEntityData) && (!message.entityAttributes.contains(attribute))) continue;
                if ((!allowNull) && (value == null)) continue; //this prevents nulls from being sent
                message.entityData.put(attribute, value);
                if ((entitySchema.attributes.containsKey(attribute)) && (!message.entityAttributes.contains(attribute))) message.entityAttributes.add(attribute);
            }

            //set properties
            message.setEntityInfo(entityContext.getInfo());
            message.setEntityImage(entityContext.getImage());
            message.setEntityGroup(entityContext.getGroup());
            message.setEntityColor(entityContext.getColor());
            message.setEntityLocation(entityContext.getLocation());
        }
    }

    /**
     * Sets a data type for each attribute in the message, skipping the reserved special keys.
     * Schema attributes use their declared type and decimals. Any other key gets a type inferred
     * from its current value.
     */
    private void setMessageDataTypes(Message message) {
        //set the data type
        EntitySchema entitySchema = getEntitySchema(message.entityName);
        if (entitySchema != null) {
            for (String key : message.entityAttributes) {
                if (!Message.isSpecialMessageKey(key)) {
                    AttributeSchema attributeSchema = entitySchema.attributes.get(key);
                    if (attributeSchema != null) {
                        message.entityDataTypes.put(key, Attribute.Type.getDataType(attributeSchema.type, attributeSchema.decimals));
                    } else {
                        message.entityDataTypes.put(key, Message.getDataType(message.entityData.get(key)));
                    }
                }
            }
        }
    }

    /**
     * Copies all reply data into the entity, then applies the reserved display keys and the
     * schema's groupBy value. These values are cast to String, so a non-String value under those
     * keys throws ClassCastException. The group comes from the raw value here, whereas
     * getEntityRecords formats it first.
     */
    public final void storeEntityMessageData( Entity entityContext, Message message ) {
        //store the output to the current record
        entityContext.entityData.putAll(message.entityData);

        //handle properties
        if (message.entityData.containsKey("***entityImage***")) entityContext.setImage((String) message.entityData.get("***entityImage***"));
        if (message.entityData.containsKey("***entityGroup***")) entityContext.setGroup((String) message.entityData.get("***entityGroup***"));
        if (message.entityData.containsKey("***entityColor***")) entityContext.setColor((String) message.entityData.get("***entityColor***"));
        if (message.entityData.containsKey("***entityLocation***")) entityContext.setLocation((String) message.entityData.get("***entityLocation***"));
        if (message.entityData.containsKey("***entityInfo***")) entityContext.setInfo((String) message.entityData.get("***entityInfo***"));

        //determine if there is group for the entity and set if that is the case
        EntitySchema entitySchema = getEntitySchema( message.entityName );
        if (entitySchema != null) {
            String groupBy = entitySchema.groupBy;
            if ((groupBy != null) && !groupBy.isEmpty()) {
                if (message.entityData.containsKey(groupBy)) entityContext.setGroup((String) message.entityData.get(groupBy));
            }
        }
    }

    /**
     * Returns the text to show for an entity. When it is not in a list, that is one title. In a
     * list, each list attribute's value is formatted externally, in the same order as the list
     * attributes. No list attributes gives one empty string. Any exception gives one "**error**"
     * entry.
     */
    public final String[] getEntityListValues( Entity entityContext, boolean isEntityList ) {
        String[] values;

        //get the details for this entity if it is part of a list
        if ( ! isEntityList ) {
            String title = getEntityTitle(entityContext, false);
            values = new String[]{ title };
        } else {
            try {
                //get the values to display
                Attribute[] listAttributes = this.getListAttributes( entityContext.entityName );
                if ( listAttributes.length > 0 ) {
                    values = new String[listAttributes.length];
                    for ( int i = 0; i < listAttributes.length; i++ ) {
                        Object o = "";
                        if ( (listAttributes.length > i) && (listAttributes[ i ] != null) ) {
                            o = entityContext.entityData.get( listAttributes[ i ].name );
                        }
                        values[ i ] = this.formatValue( listAttributes[ i ].name, o, listAttributes[ i ].type, listAttributes[ i ].decimals, false );
                    }
                } else {
                    values = new String[]{ "" };
                }
            } catch ( Exception e ) {
                e.printStackTrace();
                values = new String[]{ "**error**" };
            }
        }

        return values;
    }

    public final String getEntityTitle( Entity entityContext ) {
        //pass the request along
        return getEntityTitle( entityContext, true );
    }

    /**
     * With listEntity set and a schema present, the title is the first visible list attribute
     * holding a non-null value, formatted externally, falling back to the schema label. Otherwise
     * it is the entity's label, or its name when the label is empty. For example, with list
     * attributes code (hidden) and name, it uses name when set and the schema label when not. A
     * null entity gives an empty string.
     */
    public final String getEntityTitle( Entity entityContext, boolean listEntity ) {
        String s;

        //get the details for this entity
        if ( entityContext == null ) return "";

        //look for the best data if this is an entity in a list context
        if ( listEntity ) {
            EntitySchema entitySchema = getEntitySchema( entityContext.entityName );
            if ( entitySchema != null ) {
                Attribute[] listAttributes = getListAttributes( entityContext.entityName );
                for ( Attribute attr : listAttributes ) {
                    if ( attr.visible ) {
                        HashMap<String,Object> map = entityContext.entityData;
                        Object value = map.get( attr.name );
                        if ( value != null ) {
                            return formatValue( attr.name, value, attr.type, attr.decimals, false );
                        }
                    }
                }
                return entitySchema.label;
            }
        }

        //use the label if there is one
        if ( ! entityContext.getLabel().isEmpty() ) return entityContext.getLabel();

        //no label was found so return the name of the entity
        s = entityContext.entityName;

        return s;
    }

    public final boolean hasSearchAttributes( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return ( (entitySchema != null) && ! entitySchema.searchAttributes.isEmpty() );
    }

    public final Attribute[] getSearchAttributes( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        // Attribute arrays are built once per entity and view type and then come from
        // attributeCache. No schema gives an empty array.
        return entitySchema != null ? getAttributes(entitySchema, entitySchema.searchAttributes, "search") : new Attribute[] {};
    }

    public final boolean hasFilterAttributes( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return ( (entitySchema != null) && ! entitySchema.filterAttributes.isEmpty() );
    }

    public final Attribute[] getFilterAttributes( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return entitySchema != null ? getAttributes(entitySchema, entitySchema.filterAttributes, "filter") : new Attribute[] {};
    }

    public final String getSearchInstructions( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return (entitySchema != null) ? entitySchema.searchInstructions : "";
    }

    public final boolean hasViewAttributes( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return ( (entitySchema != null) && ! entitySchema.viewAttributes.isEmpty() );
    }

    public final Attribute[] getViewAttributes( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return entitySchema != null ? getAttributes(entitySchema, entitySchema.viewAttributes, "view") : new Attribute[] {};
    }

    public final String getViewOrientation( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        // "auto" is the orientation used when no schema exists.
        return (entitySchema != null) ? entitySchema.labelOrientation : "auto";
    }

    public final boolean getViewLabels( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        // With no schema, labels are shown.
        return (entitySchema == null) || entitySchema.showLabels;
    }

    public final boolean hasListAttributes( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return ( (entitySchema != null) && ! entitySchema.listAttributes.isEmpty() );
    }

    public final Attribute[] getListAttributes( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return entitySchema != null ? getAttributes(entitySchema, entitySchema.listAttributes, "list") : new Attribute[] {};
    }

    public final String getTaskTitle( String entityName, String task ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        // Returns null for an unknown task and an empty string only when the schema is missing.
        return entitySchema != null ? entitySchema.taskTitles.get( task ) : "";
    }

    public final String getTaskImage( String entityName, String task ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return entitySchema != null ? entitySchema.taskImages.get( task ) : "";
    }

    public final Attribute[] getTaskAttributes(String entityName, String task, String step) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        // Task attributes are keyed "task::step". An empty step gives "task::", which matches
        // attributes declared directly under the task.
        return entitySchema != null ? getAttributes(entitySchema, entitySchema.taskAttributes.get( task + "::" + step ), "task:" + task + ":step:" + step) : new Attribute[] {};
    }

    public final String getTaskInstructions( String entityName, String task ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return entitySchema != null ? entitySchema.taskInstructions.get( task ) : "";
    }

    public final String[] getTaskSteps( String entityName, String task ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        // taskSteps is keyed by task name and lists the step names in document order. Null or
        // empty names are dropped.
        return entitySchema != null ? getSteps(entitySchema, entitySchema.taskSteps.get(task)) : new String[] {};
    }

    public final String getTaskStepTitle( String entityName, String task, String step ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        // Step titles and instructions share the task maps under keys of the form "task::step".
        return entitySchema != null ? entitySchema.taskTitles.get( task + "::" + step ) : "";
    }

    public final String getTaskStepInstructions( String entityName, String task, String step ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return entitySchema != null ? entitySchema.taskInstructions.get( task + "::" + step ) : "";
    }

    /**
     * A missing setting means true. A missing schema means false. Any text other than "true", in
     * any case, means false.
     */
    public final boolean getTaskShowDialog( String entityName, String task ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        if ( entitySchema != null ) {
            String show = entitySchema.taskShowDialogs.get( task );
            return (show == null) || show.equalsIgnoreCase( "true" );
        } else {
            return false;
        }
    }

    public final boolean getTaskShowLabels( String entityName, String task ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        if ( entitySchema != null ) {
            String show = entitySchema.taskShowLabels.get( task );
            return (show == null) || show.equalsIgnoreCase( "true" );
        } else {
            return false;
        }
    }

    public final boolean getTaskCheckNetwork( String entityName, String task ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        if ( entitySchema != null ) {
            String check = entitySchema.taskCheckNetworks.get( task );
            return (check == null) || check.equalsIgnoreCase( "true" );
        } else {
            return false;
        }
    }

    /**
     * Maps each schema attribute name to its numeric type code. Empty when the schema is missing.
     */
    public final HashMap<String,Integer> getAttributesDataTypes( String entityName ) {
        HashMap<String,Integer> dataTypes = new HashMap<>();

        //get the entity schema and return if non-existent
        EntitySchema entitySchema = getEntitySchema( entityName );
        if ( entitySchema == null ) return dataTypes;

        //store the data types
        for ( String key: entitySchema.attributes.keySet() ) {
            AttributeSchema attributeSchema = entitySchema.attributes.get( key );
            if ( attributeSchema != null ) {
                int type = attributeSchema.type;
                dataTypes.put( key, type );
            }
        }

        return dataTypes;
    }

    public final boolean isAppServerDefined() {
        return ( (appServer != null) && ! appServer.isEmpty() );
    }

    public final boolean isSortable( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        // Sortable by default when there is no schema. Auto-load and swipe-refresh below default
        // to false.
        return (entitySchema == null) || entitySchema.listSortable;
    }

    public final boolean isAutoLoad( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return (entitySchema != null) && entitySchema.listAutoLoad;
    }

    public final boolean isSwipeRefresh( String entityName ) {
        EntitySchema entitySchema = getEntitySchema( entityName );
        return (entitySchema != null) && entitySchema.listSwipeRefresh;
    }

    /**
     * Depends on homeEntityNames having been built by setHomeEntityNames.
     */
    public final boolean isHomeEntity( String entityName ) {
        //determine if the entity is on the home page list
        return homeEntityNames.contains( entityName );
    }

    /**
     * Returns the name of the geographic list attribute to use for the entity, or null when there
     * is none.
     */
    public final String getGeoName( Entity entityContext ) {
        //must have a schema to proceed
        if ((entityContext == null) || (entityContext.entityName == null) ) return null;

        //iterate the attributes and if at least one has a geo field, return the field name or null
        Attribute[] attributes = this.getListAttributes( entityContext.entityName );
        for ( Attribute attr : attributes ) {
            // LOCATION, WGS84 and ADDRESS are the ones this code treats as location fields. The first list
            // attribute of those types with a non-blank value is chosen.
            if ( (attr.type == Attribute.Type.LOCATION) || (attr.type == Attribute.Type.WGS84) || (attr.type == Attribute.Type.ADDRESS) ) {
                //if the destination attribute is non-null and non-empty return it otherwise look for the next valid field
                Object attrValue = entityContext.entityData.get( attr.name );
                if ( (attrValue != null) && ! attrValue.toString().trim().isEmpty() ) {
                    return attr.name;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same selection as getGeoName but returns the attribute's type code, or -1 when no
     * list attribute qualifies.
     */
    public final int getGeoType( Entity entityContext ) {
        //must have a schema to proceed
        if ( (entityContext == null) || (entityContext.entityName == null) ) return -1;

        //iterate the attributes and if at least one has a geo field, return the field type or -1
        Attribute[] attributes = this.getListAttributes( entityContext.entityName );
        for ( Attribute attr : attributes ) {
            if ( (attr.type == Attribute.Type.LOCATION) || (attr.type == Attribute.Type.WGS84) || (attr.type == Attribute.Type.ADDRESS) ) {
                //if the destination attribute is non-null and non-empty return it otherwise look for the next valid field
                Object attrValue = entityContext.entityData.get( attr.name );
                if ( (attrValue != null) && ! attrValue.toString().trim().isEmpty() ) {
                    return attr.type;
                }
            }
        }
        return -1;
    }

    /**
     * Fetches the choices for one attribute, caching them per entity and attribute. A
     * "choiceList:" reply is swapped for the stored list, a null reply becomes an empty string,
     * and tabs become pipes. For example, "a\tb" is cached as "a|b". Empty results are cached too,
     * so they are not requested again until reset.
     */
    public final String getChoices( String entityName, String attributeName ) throws Exception {
        LinkedHashMap<String,Object> criteria = new LinkedHashMap<>();
        String key = entityName + ":" + attributeName + ":" + criteria.toString();
        String choices = Content.getInstance().choicesCache.get( key );
        if ( choices == null ) {
            choices = this.activeContentHandler.getChoices( entityName, attributeName, criteria );
            if ( choices != null ) {
                //strip out the choiceList if it exists
                if ( choices.startsWith( "choiceList:" ) ) choices = getChoiceList( choices );
            } else {
                choices = "";
            }

            //ensure the choices are delimited with the pipe "|" character
            choices = choices.replaceAll( "\t", "|" );

            choicesCache.put( key, choices );
        }
        return choices;
    }

    /**
     * Takes the id between the first colon and the first pipe, or the end of the text. For
     * example, "choiceList:colors|x" and "choiceList:colors" both look up "colors". An unknown id
     * gives an empty string.
     */
    public final String getChoiceList( String choiceList ) {
        String choices = "";
        int start = choiceList.indexOf( ":" ) + 1;
        String id = choiceList.substring( start, choiceList.contains( "|" ) ? choiceList.indexOf( "|" ) : choiceList.length() );
        if ( choiceLists.containsKey( id ) ) {
            choices = choiceLists.get( id );
        }
        return choices;
    }

    /**
     * Creates an empty map for an entity on first use and returns the stored map, so edits by the
     * caller persist.
     */
    public final HashMap<String,String> getConditions( String entityName ) {
        if ( ! conditions.containsKey( entityName ) ) {
            conditions.put( entityName, new HashMap<String,String>() );
        }
        return conditions.get( entityName );
    }

    public final HashMap<String,ArrayList<String>> getCalculations( String entityName ) {
        if ( ! calculations.containsKey( entityName ) ) {
            calculations.put( entityName, new HashMap<String, ArrayList<String>>() );
        }
        return calculations.get( entityName );
    }

    /**
     * Builds Attribute objects from the schema for the named attributes and caches the array under
     * "entity:type". On a cache hit, the attrs argument is not looked at again. Empty or null
     * names are skipped. Names without a schema attribute are reported on standard error and left
     * out, so the array can be shorter than attrs.
     */
    private Attribute[] getAttributes( EntitySchema entitySchema, ArrayList<String> attrs, String type ) {
        //create the return array
        Attribute[] attributeArray;
        String key = entitySchema.name + ":" + type;
        attributeArray = attributeCache.get( key );

        if ( attributeArray == null ) {
            //local
            ArrayList<Attribute> attributes = new ArrayList<>();

            //get the attributes
            if ( attrs != null ) {
                for ( String attributeName : attrs ) {
                    if ( (attributeName != null) && ! attributeName.isEmpty() ) {
                        AttributeSchema attributeSchema = entitySchema.attributes.get( attributeName );
                        if ( attributeSchema != null ) {
                            String attributeLabel = attributeSchema.label;
                            String attributeInstruction = attributeSchema.instruction;
                            int attributeType = attributeSchema.type;
                            int attributeLength = attributeSchema.length;
                            int attributeDecimals = attributeSchema.decimals;
                            boolean attributeEditable = attributeSchema.editable;
                            boolean attributeRequired = attributeSchema.required;
                            boolean attributeVisible = attributeSchema.visible;
                            boolean attributeMonitored = attributeSchema.monitored;
                            String attributeValue = attributeSchema.value;
                            String attributeChoices = attributeSchema.choices;
                            String attributeCalculation = attributeSchema.calculation;
                            String attributePattern = attributeSchema.pattern;

                            //create the attribute
                            Attribute attr = new Attribute(attributeName, attributeLabel, attributeInstruction,
                                    attributeType, attributeLength, attributeDecimals, attributeEditable, attributeRequired, attributeVisible, attributeMonitored, attributeValue, attributeChoices, attributeCalculation, attributePattern
                            );
                            attributes.add( attr );
                        } else {
                            String msg = "Attribute schema not found for attribute '" + attributeName + "' in '" + key + "'";
                            System.err.println( msg );
                        }
                    }
                }
            }

            //create the node array
            int aCount = attributes.size();
            attributeArray = new Attribute[aCount];
            for ( int i = 0; i < aCount; i++ ) {
                attributeArray[ i ] = attributes.get( i );
            }

            //store the array
            attributeCache.put( key, attributeArray );
        }
        return attributeArray;
    }

    /**
     * Copies the step names in order, dropping null or empty entries. A null list gives an empty
     * array.
     */
    private String[] getSteps( EntitySchema entitySchema, ArrayList<String> steps ) {
        //create the return array
        String[] ss;

        //get the steps
        if ( steps != null ) {
            ArrayList<String> stepList = new ArrayList<>( steps.size() );
            for ( String stepName : steps ) {
                if ( (stepName != null) && ! stepName.isEmpty() ) {
                    stepList.add( stepName );
                }
            }

            //create the step array
            int aCount = stepList.size();
            ss = new String[aCount];
            for ( int i = 0; i < aCount; i++ ) {
                ss[ i ] = stepList.get( i );
            }
        } else {
            ss = new String[0];
        }

        return ss;
    }

    /**
     * Returns the key itself with one surrounding pair of asterisks removed when present. For
     * example, "*Save*" gives "Save", "***" gives "*", and "**" is returned unchanged because it
     * is only two characters. Null or empty gives an empty string.
     */
    public final String getLanguageResource( String key ) {
        if ( (key == null) || (key.length() == 0) ) return "";

        //strip the surrounding asterisks if present
        if ( key.startsWith( "*" ) && key.endsWith( "*" ) && (key.length() > 2) ) {
            key = key.substring( 1, key.length() - 1 );
        }

        return key;
    }

    /**
     * Converts a value to its typed internal form. Null, empty or "NaN" give null. If a conversion
     * throws, the error is printed and the value is returned as it was before that step, usually
     * the input itself.
     */
    public final Object parseValue( String attributeName, Object attributeValue, int attributeType, int attributeDecimals, boolean internalFormat ) {
        try {
            if ( (attributeValue != null) && !attributeValue.toString().isEmpty() && !attributeValue.toString().equals( "NaN" ) ) {
                switch (attributeType) {
                    case Attribute.Type.INTEGER:
                    case Attribute.Type.NUMERIC:
                        //convert to integer
                        if ( ! (attributeValue instanceof Integer) ) {
                            // Values that are already Integer are left alone. Other values are
                            // parsed by the integer format, which stops at a fraction, so "12.7"
                            // gives 12. A result outside the int range makes Integer.valueOf
                            // throw, and the value stays unconverted.
                            attributeValue = Integer.valueOf( integerFormat.parse( attributeValue.toString() ).toString() );
                        }
                        break;
                    case Attribute.Type.DECIMAL:
                        //convert to double
                        decimalFormat.setMaximumFractionDigits( attributeDecimals );
                        decimalFormat.setMinimumFractionDigits( attributeDecimals );
                        if ( ! (attributeValue instanceof Double) ) {
                            // Commas are removed before parsing, so "1,234.5" gives 1234.5 as a
                            // Double.
                            attributeValue = Double.valueOf( decimalFormat.parse( attributeValue.toString().replace( ",", "" ) ).toString() );
                        }
                        break;
                    case Attribute.Type.DATE:
                        //convert to a date
                        try {
                            if ( ! (attributeValue instanceof Date) ) {
                                if (internalFormat) {
                                    attributeValue = internalDateFormat.parse(attributeValue.toString());
                                } else {
                                    attributeValue = externalDateFormat.parse(attributeValue.toString());
                                }
                            }
                        } catch ( ParseException e ) {
                            // Text that fails the date pattern is read as epoch milliseconds. Text
                            // that is neither throws NumberFormatException, which the outer catch
                            // reports.
                            attributeValue = new Date( Long.parseLong( attributeValue.toString() ) );
                        }
                        break;
                    case Attribute.Type.TIME:
                        //convert to a time
                        try {
                            if ( ! (attributeValue instanceof Date) ) {
                                if (internalFormat) {
                                    attributeValue = internalTimeFormat.parse(attributeValue.toString());
                                } else {
                                    attributeValue = externalTimeFormat.parse(attributeValue.toString());
                                }
                            }
                        } catch ( ParseException e ) {
                            attributeValue = new Date( Long.parseLong( attributeValue.toString() ) );
                        }
                        break;
                    case Attribute.Type.TIMESTAMP:
                        //convert to a timestamp
                        try {
                            if ( ! (attributeValue instanceof Date) ) {
                                if (internalFormat) {
                                    attributeValue = internalTimestampFormat.parse(attributeValue.toString());
                                } else {
                                    attributeValue = externalTimestampFormat.parse(attributeValue.toString());
                                }
                            }
                        } catch ( ParseException e ) {
                            attributeValue = new Date( Long.parseLong( attributeValue.toString() ) );
                        }
                        break;
                    case Attribute.Type.LOCATION:
                    case Attribute.Type.WGS84:
                        //remove line breaks
                        attributeValue = attributeValue.toString().replace( "\n", "" );
                        break;
                    case Attribute.Type.CURRENCY:
                        //set the max fraction digits
                        if ( ! (attributeValue instanceof Number) ) {
                            try {
                                currencyFormat.setMaximumFractionDigits( attributeDecimals );
                                currencyFormat.setMinimumFractionDigits( attributeDecimals );
                                attributeValue = currencyFormat.parse( attributeValue.toString() );
                            } catch ( ParseException e ) {
                                decimalFormat.setMaximumFractionDigits( attributeDecimals );
                                decimalFormat.setMinimumFractionDigits( attributeDecimals );
                                attributeValue = decimalFormat.parse( attributeValue.toString() );
                            }
                        }
                        break;
                    case Attribute.Type.RATING:
                        //set the max fraction digits
                        decimalFormat.setMaximumFractionDigits( attributeDecimals );
                        decimalFormat.setMinimumFractionDigits( attributeDecimals );
                        // Unlike DECIMAL, commas are not removed before the rating is parsed.
                        if ( ! (attributeValue instanceof Number) ) {
                            attributeValue = decimalFormat.parse( attributeValue.toString() );
                        }
                        break;
                    default:
                        // Every other type is stored as its string form.
                        attributeValue = attributeValue.toString();
                        break;
                }
            } else {
                //set null
                attributeValue = null;
            }
        } catch ( Exception e ) {
            System.err.println( "parseValue error for '" + attributeName + "' with fieldType of '" +
                    Attribute.Type.getTypeOf( attributeType ) + "' and value '" + attributeValue + "' -- " + attributeValue.getClass() + " -- " + e );
            e.printStackTrace();
        }
        return attributeValue;
    }

    /**
     * Produces display or wire text for a value by type. internalFormat chooses the fixed US
     * patterns for dates and times and plain decimals for currency. A null or blank value gives
     * null, except for BOOLEAN and CHECKBOX, which give "false". If formatting throws, the error
     * is printed and null is returned.
     */
    public final String formatValue( String attributeName, Object attributeValue, int attributeType, int attributeDecimals, boolean internalFormat ) {
        String s = null;
        try {
            if ( (attributeValue != null) && ! attributeValue.toString().trim().isEmpty() ) {
                switch ( attributeType ) {
                    case Attribute.Type.INTEGER:
                    case Attribute.Type.NUMERIC:
                        //set value
                        Number integer = integerFormat.parse( attributeValue.toString() );
                        String value = integerFormat.format( integer );
                        // NUMERIC drops the grouping separator. Under a comma-grouping locale, 1234
                        // formats as "1,234" for INTEGER and "1234" for NUMERIC.
                        if ( attributeType == Attribute.Type.NUMERIC ) value = value.replace( ",", "" );
                        s = value;
                        break;
                    case Attribute.Type.DECIMAL:
                        //set the max fraction digits
                        decimalFormat.setMaximumFractionDigits( attributeDecimals );
                        decimalFormat.setMinimumFractionDigits( attributeDecimals );

                        //set value
                        Number number = decimalFormat.parse( attributeValue.toString() );
                        // The fraction digits are fixed to the attribute's decimals. With decimals
                        // 2 and a dot-decimal locale, "3.5" gives "3.50".
                        s = decimalFormat.format( number );
                        break;
                    case Attribute.Type.BOOLEAN:
                    case Attribute.Type.CHECKBOX:
                        //always use server format or convert to true or false without regard to the external format
                        value = attributeValue.toString().toLowerCase().trim();
                        // "1", "true", "yes" and "on", ignoring case and surrounding blanks, give
                        // "true". Anything else gives "false".
                        s = ((value.equals( "1" )) || (value.equals( "true" )) || (value.equals( "yes" )) || (value.equals( "on" )) ? Boolean.TRUE : Boolean.FALSE).toString();
                        break;
                    case Attribute.Type.DATE:
                        //convert to a date
                        Date dateValue;
                        if ( !(attributeValue instanceof Date) ) {
                            // "today" and "now" stand for the current moment. Other text is tried
                            // against the internal pattern, then the external one, then as epoch
                            // milliseconds.
                            if ( attributeValue.toString().equalsIgnoreCase( "today" ) || attributeValue.toString().equalsIgnoreCase( "now" ) ) {
                                dateValue = new Date();
                            } else {
                                //check for internal and external formats
                                try {
                                    dateValue = internalDateFormat.parse(attributeValue.toString());
                                } catch (ParseException e) {
                                    try {
                                        dateValue = externalDateFormat.parse(attributeValue.toString());
                                    } catch (ParseException e2) {
                                        dateValue = new Date(Long.parseLong(attributeValue.toString()));
                                    }
                                }
                            }
                        } else {
                            dateValue = (Date) attributeValue;
                        }

                        if ( dateValue != null ) {
                            s = internalFormat ? internalDateFormat.format(dateValue) : externalDateFormat.format(dateValue);
                        }
                        break;
                    case Attribute.Type.TIME:
                        //convert to a time
                        Date timeValue;
                        if ( !(attributeValue instanceof Date) ) {
                            if ( attributeValue.toString().equalsIgnoreCase( "today" ) || attributeValue.toString().equalsIgnoreCase( "now" ) ) {
                                timeValue = new Date();
                            } else {
                                //check for internal and external formats
                                try {
                                    timeValue = internalTimeFormat.parse(attributeValue.toString());
                                } catch (ParseException e) {
                                    try {
                                        timeValue = externalTimeFormat.parse(attributeValue.toString());
                                    } catch (ParseException e2) {
                                        timeValue = new Date(Long.parseLong(attributeValue.toString()));
                                    }
                                }
                            }
                        } else {
                            timeValue = (Date) attributeValue;
                        }

                        if ( timeValue != null ) {
                            s = internalFormat ? internalTimeFormat.format(timeValue) : externalTimeFormat.format(timeValue);
                        }
                        break;
                    case Attribute.Type.TIMESTAMP:
                        //convert to a timestamp
                        Date timestampValue;
                        if ( !(attributeValue instanceof Date) ) {
                            if ( attributeValue.toString().equalsIgnoreCase( "today" ) || attributeValue.toString().equalsIgnoreCase( "now" ) ) {
                                timestampValue = new Date();
                            } else {
                                //check for internal and external formats
                                try {
                                    timestampValue = internalTimestampFormat.parse(attributeValue.toString());
                                } catch (ParseException e) {
                                    try {
                                        timestampValue = externalTimestampFormat.parse(attributeValue.toString());
                                    } catch (ParseException e2) {
                                        timestampValue = new Date(Long.parseLong(attributeValue.toString()));
                                    }
                                }
                            }
                        } else {
                            timestampValue = (Date) attributeValue;
                        }

                        if ( timestampValue != null ) {
                            s = internalFormat ? internalTimestampFormat.format(timestampValue) : externalTimestampFormat.format(timestampValue);
                        }
                        break;
                    case Attribute.Type.LOCATION:
                        //standardize the latitude/longitude
                        s = Utilities.standardizeLatLon( attributeValue.toString() );
                        break;
                    case Attribute.Type.WGS84:
                        //convert to WGS84
                        s = Utilities.convertLatLonToWGS84( attributeValue.toString() );
                        break;
                    case Attribute.Type.CURRENCY:
                        //set the max fraction digits
                        decimalFormat.setMaximumFractionDigits( attributeDecimals );
                        decimalFormat.setMinimumFractionDigits( attributeDecimals );
                        currencyFormat.setMaximumFractionDigits( attributeDecimals );
                        currencyFormat.setMinimumFractionDigits( attributeDecimals );

                        //set value
                        try {
                            Number currency = currencyFormat.parse( attributeValue.toString() );
                            // Internal output is a plain decimal with no currency symbol. External
                            // output uses the locale's currency format. For example, with 2
                            // decimals, 5 gives "5.00" internally.
                            s = internalFormat ? decimalFormat.format( currency ) : currencyFormat.format( currency );
                        } catch ( ParseException e ) {
                            Number currency = decimalFormat.parse( attributeValue.toString() );
                            s = internalFormat ? decimalFormat.format( currency ) : currencyFormat.format( currency );
                        }
                        break;
                    case Attribute.Type.RATING:
                        //set the max fraction digits
                        decimalFormat.setMaximumFractionDigits( attributeDecimals );
                        decimalFormat.setMinimumFractionDigits( attributeDecimals );

                        //set value
                        s = decimalFormat.format( attributeValue instanceof Number ? attributeValue : decimalFormat.parse( attributeValue.toString() ) );
                        break;
                    case Attribute.Type.RANGE:
                    case Attribute.Type.SEEK:
                        s = attributeValue.toString();
                        break;
                    default:
                        s = attributeValue.toString();
                        break;
                }
            } else if ( (attributeType == Attribute.Type.BOOLEAN) || (attributeType == Attribute.Type.CHECKBOX) ) {
                s = Boolean.FALSE.toString();
            }
        } catch ( Exception e ) {
            System.err.println( "formatValue error for '" + attributeName + "' with fieldType of '" +
                    Attribute.Type.getTypeOf( attributeType ) + "' and value '" + attributeValue + "' -- " + attributeValue.getClass() + " -- " + e );
            e.printStackTrace();
        }

        return s;
    }

    /**
     * A null schema removes the entry, so getEntitySchema fetches that name again on the next
     * lookup.
     */
    public final void putEntitySchema(String name, EntitySchema schema) {
        //store the Entity schema in the cache
        if ( schema != null ) {
            schemaCache.put( name, schema );
        } else {
            schemaCache.remove( name );
        }
    }

    /**
     * Returns the cached schema, or asks the active handler for the schema text and builds it,
     * which also caches it. Null is returned when there is no handler, the text is empty, or
     * building fails. Failed lookups are not cached, so each call asks the handler again. Empty
     * text for a non-local handler is reported on standard error.
     */
    public final EntitySchema getEntitySchema( String name ) {
        EntitySchema schema = null;

        //get the cached entity schema
        if ( schemaCache.containsKey( name ) ) {
            //get the schema
            schema = schemaCache.get( name );
        } else {
            //get the schema from the content handler
            try {
                if ( activeContentHandler == null ) {
                    System.err.println( "Active content handler has not been set" );
                } else {
                    String schemaText = activeContentHandler.getSchema( name );
                    if ( (schemaText != null) && ! schemaText.isEmpty() ) {
                        //continue on to create the Entity
                        schema = createEntitySchema( name, schemaText );
                    } else {
                        schemaCache.remove( name );
                        if (! isLocalHandler()) System.err.println( "Entity schema not found for '" + name + "'" );
                    }
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        return schema;
    }

    /**
     * Builds a schema from XML text and caches it. When the root names a clone, the schema starts
     * as a copy of that entity's schema and its security. Each section then adds to or overrides
     * what was inherited. Settings not given in the XML keep the inherited or default value.
     */
    public final EntitySchema createEntitySchema( String name, String schemaText ) throws Exception {
        EntitySchema schema = null;

        //get entity schema xml document
        Document schemaDocument = Utilities.getDocument( schemaText.replace( "\r\n", "" ).replace( "\r", "" ).replace( "\n", "" ) );
        if (schemaDocument == null) throw new Exception( "No schema XML found for '" + name + "'" );

        //is the schema a clone
        String clone;
        clone = getNodeValue(schemaDocument.getDocumentElement(), "clone");
        if ( (clone != null) && ! clone.isEmpty() ) {
            //get the clone schema
            EntitySchema cloneSchema = getEntitySchema( clone );
            if (cloneSchema != null) {
                //use the clone as the base
                schema = (EntitySchema) cloneSchema.clone();
                schema.name = name;

                //clone the security
                Security cloneSecurity = securityCache.get( clone );
                if (cloneSecurity != null) securityCache.put( name, (Security)cloneSecurity.clone() );
            }
        }

        //schema must be cloned or a new one created
        if ( schema == null ) {
            schema = new EntitySchema( name );
            // Without a clone, the label defaults to the name passed through Utilities.fixCase,
            // and the image to null.
            schema.label = Utilities.fixCase( name );
            schema.image = null;
        }

        //create separate data objects
        String label;
        String image;

        //get entity schema attributes
        label = getNodeValue(schemaDocument.getDocumentElement(), "label", schema.label);
        schema.label = label;
        image = getNodeValue(schemaDocument.getDocumentElement(), "image", schema.image);
        schema.image = image;
        schema.useImageOnList = Boolean.parseBoolean( getNodeValue(schemaDocument.getDocumentElement(), "useImageOnList", Boolean.toString( schema.useImageOnList ) ) );
        schema.useImageOnMap = Boolean.parseBoolean( getNodeValue(schemaDocument.getDocumentElement(), "useImageOnMap", Boolean.toString( schema.useImageOnMap ) ) );
        schema.insertTask = getNodeValue(schemaDocument.getDocumentElement(), "insertTask", schema.insertTask);

        //technology settings
        schema.offlineCache = Boolean.parseBoolean( getNodeValue(schemaDocument.getDocumentElement(), "offlineCache", Boolean.toString( schema.offlineCache ) ) );
        schema.offlineQueue = Boolean.parseBoolean( getNodeValue(schemaDocument.getDocumentElement(), "offlineQueue", Boolean.toString( schema.offlineQueue ) ) );
        schema.showDevicesOnMap = Boolean.parseBoolean( getNodeValue(schemaDocument.getDocumentElement(), "showDevicesOnMap", Boolean.toString( schema.showDevicesOnMap ) ) );

        //map Marker Settings
        schema.mapMarkerWidth = Integer.parseInt( getNodeValue(schemaDocument.getDocumentElement(), "mapMarkerWidth", Integer.toString( schema.mapMarkerWidth ) ) );
        schema.mapMarkerCircleColor = getNodeValue(schemaDocument.getDocumentElement(), "mapMarkerCircleColor", schema.mapMarkerCircleColor);
        schema.mapMarkerCircleRadius = Integer.parseInt( getNodeValue(schemaDocument.getDocumentElement(), "mapMarkerCircleRadius", Integer.toString( schema.mapMarkerCircleRadius ) ) );
        schema.mapMarkerFlat = Boolean.parseBoolean( getNodeValue(schemaDocument.getDocumentElement(), "mapMarkerFlat", Boolean.toString( schema.mapMarkerFlat ) ) );
        schema.mapMarkerCentered = Boolean.parseBoolean( getNodeValue(schemaDocument.getDocumentElement(), "mapMarkerCentered", Boolean.toString( schema.mapMarkerCentered ) ) );

        //map Overlay Settings
        schema.mapOverlayEnabled = Boolean.parseBoolean( getNodeValue(schemaDocument.getDocumentElement(), "mapOverlayEnabled", Boolean.toString( schema.mapOverlayEnabled ) ) );
        schema.mapStatsEnabled = Boolean.parseBoolean( getNodeValue(schemaDocument.getDocumentElement(), "mapStatsEnabled", Boolean.toString( schema.mapStatsEnabled ) ) );
        schema.mapPreloadEnabled = Boolean.parseBoolean( getNodeValue(schemaDocument.getDocumentElement(), "mapPreloadEnabled", Boolean.toString( schema.mapPreloadEnabled ) ) );

        //get or create the security
        Security security = securityCache.get( name );
        if ( security == null ) {
            security = new Security();
            securityCache.put( name, security );
        }

        //security permissions can be stored at the entity level
        //the current values are kept for the permissions not being changed
        NodeList permissionNodes = schemaDocument.getElementsByTagName("permissions");
        // Only the permissions that are named change. The others keep the values the Security
        // already held, which may be inherited from the clone or set earlier.
        if ((permissionNodes != null) && (permissionNodes.getLength() > 0)) {
            HashMap<String,String> permissions;

            //get the permissions
            permissions = extractNodes(schemaDocument, "permissions", "permission", "name", "value");

            //update the security
            if (permissions.containsKey("create")) {
                boolean create = Boolean.parseBoolean(permissions.get("create"));
                security.setPermissions(create, security.allow(Security.Permission.Read), security.allow(Security.Permission.Update), security.allow(Security.Permission.Delete), security.allow(Security.Permission.Execute));
            }
            if (permissions.containsKey("read")) {
                boolean read = Boolean.parseBoolean(permissions.get("read"));
                security.setPermissions(security.allow(Security.Permission.Create), read, security.allow(Security.Permission.Update), security.allow(Security.Permission.Delete), security.allow(Security.Permission.Execute));
            }
            if (permissions.containsKey("update")) {
                boolean update = Boolean.parseBoolean(permissions.get("update"));
                security.setPermissions(security.allow(Security.Permission.Create), security.allow(Security.Permission.Read), update, security.allow(Security.Permission.Delete), security.allow(Security.Permission.Execute));
            }
            if (permissions.containsKey("delete")) {
                boolean delete = Boolean.parseBoolean(permissions.get("delete"));
                security.setPermissions(security.allow(Security.Permission.Create), security.allow(Security.Permission.Read), security.allow(Security.Permission.Update), delete, security.allow(Security.Permission.Execute));
            }
            if (permissions.containsKey("execute")) {
                boolean execute = Boolean.parseBoolean(permissions.get("execute"));
                security.setPermissions(security.allow(Security.Permission.Create), security.allow(Security.Permission.Read), security.allow(Security.Permission.Update), security.allow(Security.Permission.Delete), execute);
            }
        }

        //store the entity permissions in the schema
        schema.securityPermissions = security.getPermissions();

        //get the unique entity IDs
        ArrayList<String> ids;
        NodeList idNodes = schemaDocument.getElementsByTagName("IDs");
        if ((idNodes != null) && (idNodes.getLength() > 0)) {
            //get the IDs from the clones
            String cloneIDs = getNodeValue(idNodes.item(0), "clone", null);
            if ( (cloneIDs != null) && ! cloneIDs.trim().isEmpty() ) {
                StringTokenizer clones = new StringTokenizer(cloneIDs, ",");
                while (clones.hasMoreTokens()) {
                    EntitySchema cloneSchema = getEntitySchema( clones.nextToken() );
                    if (cloneSchema != null) {
                        //add clone and local IDs then clean up dups
                        schema.IDs.addAll( cloneSchema.IDs );
                        schema.IDs = new ArrayList<>( new LinkedHashSet<>( schema.IDs ) );
                    }
                }
            }

            //get IDs for this schema
            ids = extractNodes(schemaDocument, "IDs", "ID", "name");
            schema.IDs.addAll( ids );
        }

        //get the search attributes
        ArrayList<String> searchAttributes;
        NodeList searchNodes = schemaDocument.getElementsByTagName("searchAttributes");
        if ((searchNodes != null) && (searchNodes.getLength() > 0)) {
            //get the search attributes from the clones
            String cloneSearch = getNodeValue(searchNodes.item(0), "clone", null);
            if ( (cloneSearch != null) && ! cloneSearch.trim().isEmpty() ) {
                StringTokenizer clones = new StringTokenizer(cloneSearch, ",");
                while (clones.hasMoreTokens()) {
                    EntitySchema cloneSchema = getEntitySchema( clones.nextToken() );
                    if (cloneSchema != null) {
                        //add clone and local search attributes and the clean up the dups
                        schema.searchAttributes.addAll( cloneSchema.searchAttributes );
                        schema.searchAttributes = new ArrayList<>( new LinkedHashSet<>( schema.searchAttributes ) );
                    }
                }
            }

            //get the search attributes for this schema
            searchAttributes = extractNodes(schemaDocument, "searchAttributes", "searchAttribute", "name");
            schema.searchAttributes.addAll( searchAttributes );

            //get the search instructions and flags
            schema.searchInstructions = getNodeValue(searchNodes.item(0), "instructions", schema.searchInstructions);
            // searchShowDialog is read from the attribute named showSearch.
            schema.searchShowDialog = Boolean.parseBoolean( getNodeValue(searchNodes.item(0), "showSearch", Boolean.toString( schema.searchShowDialog ) ) );
            schema.searchShowLabels = Boolean.parseBoolean( getNodeValue(searchNodes.item(0), "showLabels", Boolean.toString( schema.searchShowLabels ) ) );
            schema.searchShowRemember = Boolean.parseBoolean( getNodeValue(searchNodes.item(0), "showRemember", Boolean.toString( schema.searchShowRemember ) ) );
        }

        //get the filter attributes
        ArrayList<String> filterAttributes;
        NodeList filterNodes = schemaDocument.getElementsByTagName("filterAttributes");
        if ((filterNodes != null) && (filterNodes.getLength() > 0)) {
            //get the filter attributes from the clones
            String cloneFilter = getNodeValue(filterNodes.item(0), "clone", null);
            if ( (cloneFilter != null) && ! cloneFilter.trim().isEmpty() ) {
                StringTokenizer clones = new StringTokenizer(cloneFilter, ",");
                while (clones.hasMoreTokens()) {
                    EntitySchema cloneSchema = getEntitySchema( clones.nextToken() );
                    if (cloneSchema != null) {
                        //add clone and local filter attributes and the clean up the dups
                        schema.filterAttributes.addAll( cloneSchema.filterAttributes );
                        schema.filterAttributes = new ArrayList<>( new LinkedHashSet<>( schema.filterAttributes ) );
                    }
                }
            }

            //get the filter attributes for this schema
            filterAttributes = extractNodes(schemaDocument, "filterAttributes", "filterAttribute", "name");
            schema.filterAttributes.addAll( filterAttributes );
        }

        //get the list attributes
        ArrayList<String> listAttributes;
        NodeList listNodes = schemaDocument.getElementsByTagName("listAttributes");
        if ((listNodes != null) && (listNodes.getLength() > 0)) {
            //get the list attributes from the clones
            String cloneList = getNodeValue(listNodes.item(0), "clone", null);
            if ( (cloneList != null) && ! cloneList.trim().isEmpty() ) {
                StringTokenizer clones = new StringTokenizer(cloneList, ",");
                while (clones.hasMoreTokens()) {
                    EntitySchema cloneSchema = getEntitySchema( clones.nextToken() );
                    if (cloneSchema != null) {
                        //add clone and local list attributes then clean up dups
                        schema.listAttributes.addAll( cloneSchema.listAttributes );
                        schema.listAttributes = new ArrayList<>( new LinkedHashSet<>( schema.listAttributes ) );
                    }
                }
            }

            //get the list attributes for this schema
            listAttributes = extractNodes(schemaDocument, "listAttributes", "listAttribute", "name");
            schema.listAttributes.addAll( listAttributes );

            //get the sort flag and row limit
            schema.listSortable = Boolean.parseBoolean( getNodeValue(listNodes.item(0), "sortable", Boolean.toString( schema.listSortable ) ) );
            schema.rowLimit = Integer.parseInt( getNodeValue(listNodes.item(0), "rowLimit", Integer.toString(schema.rowLimit)) );
            schema.showHeaders = Boolean.parseBoolean( getNodeValue(listNodes.item(0), "showHeaders", Boolean.toString( schema.showHeaders ) ) );
            // The image header is enabled only when useImageOnList is also true. That flag was
            // read earlier in this method, so this line must stay after it.
            schema.showImageHeader = Boolean.parseBoolean( getNodeValue(listNodes.item(0), "showImageHeader", Boolean.toString( schema.showImageHeader ) ) ) && schema.useImageOnList;
            schema.imageWidth = Integer.parseInt( getNodeValue(listNodes.item(0), "imageWidth", Integer.toString( schema.imageWidth ) ) );
            schema.imageRounded = Integer.parseInt( getNodeValue(listNodes.item(0), "imageRounded", Integer.toString( schema.imageRounded ) ) );
            // chart defaults to an empty string rather than to the inherited value.
            schema.chart = getNodeValue(listNodes.item(0), "chart", "");

            //Flags and orientation
            schema.listAutoLoad = Boolean.parseBoolean( getNodeValue(listNodes.item(0), "autoLoad", Boolean.toString( schema.listAutoLoad ) ) );
            schema.listSwipeRefresh = Boolean.parseBoolean( getNodeValue(listNodes.item(0), "swipeRefresh", Boolean.toString( schema.listSwipeRefresh ) ) );
            schema.listCardLayout = Boolean.parseBoolean( getNodeValue(listNodes.item(0), "cardLayout", Boolean.toString( schema.listCardLayout ) ) );
            schema.listOrientation = getNodeValue(listNodes.item(0), "orientation", schema.listOrientation);
            schema.showMapOnly = Boolean.parseBoolean( getNodeValue(listNodes.item(0), "showMapOnly", Boolean.toString( schema.showMapOnly ) ) );

            //group by attribute
            schema.groupBy = getNodeValue(listNodes.item(0), "groupBy", schema.groupBy);
            // The groupBy attribute is added to the list attributes when missing, so list rows
            // always carry the value used to group them.
            if ( (schema.groupBy != null) && ! schema.groupBy.trim().isEmpty() ) {
                if ( ! schema.listAttributes.contains( schema.groupBy ) ) schema.listAttributes.add( schema.groupBy );
            }
        }

        //get the view attributes
        ArrayList<String> viewAttributes;
        NodeList viewNodes = schemaDocument.getElementsByTagName("viewAttributes");
        if ((viewNodes != null) && (viewNodes.getLength() > 0)) {
            //get the view attributes from the clones
            String cloneView = getNodeValue(viewNodes.item(0), "clone", null);
            if ( (cloneView != null) && ! cloneView.trim().isEmpty() ) {
                StringTokenizer clones = new StringTokenizer(cloneView, ",");
                while (clones.hasMoreTokens()) {
                    EntitySchema cloneSchema = getEntitySchema( clones.nextToken() );
                    if (cloneSchema != null) {
                        //add clone and local view attributes and the clean up the dups
                        schema.viewAttributes.addAll( cloneSchema.viewAttributes );
                        schema.viewAttributes = new ArrayList<>( new LinkedHashSet<>( schema.viewAttributes ) );
                    }
                }
            }

            //get the view attributes for this schema
            viewAttributes = extractNodes(schemaDocument, "viewAttributes", "viewAttribute", "name");
            schema.viewAttributes.addAll( viewAttributes );
        }

        //get any related entities associated with this schema IE: detail data
        ArrayList<String> nodes;
        NodeList nodesNodes = schemaDocument.getElementsByTagName("nodes");
        if ((nodesNodes != null) && (nodesNodes.getLength() > 0)) {
            //get the nodes from the clones
            String cloneNode = getNodeValue(nodesNodes.item(0), "clone", null);
            if ( (cloneNode != null) && ! cloneNode.trim().isEmpty() ) {
                StringTokenizer clones = new StringTokenizer(cloneNode, ",");
                while (clones.hasMoreTokens()) {
                    EntitySchema cloneSchema = getEntitySchema( clones.nextToken() );
                    if (cloneSchema != null) {
                        //add clone and local nodes and the clean up the dups
                        schema.nodes.addAll( cloneSchema.nodes );
                        schema.nodes = new ArrayList<>( new LinkedHashSet<>( schema.nodes ) );
                    }
                }
            }

            //get the nodes for this schema
            nodes = extractNodes(schemaDocument, "nodes", "node", "name");
            schema.nodes.addAll( nodes );

            //get the node flags
            schema.sortNodes = Boolean.parseBoolean( getNodeValue(nodesNodes.item(0), "sort", Boolean.toString( schema.sortNodes ) ) );
            schema.showTasksOnList = Boolean.parseBoolean( getNodeValue(nodesNodes.item(0), "showTasksOnList", Boolean.toString( schema.showTasksOnList ) ) );
            schema.showNodes = Boolean.parseBoolean( getNodeValue(nodesNodes.item(0), "showNodes", Boolean.toString( schema.showNodes ) ) );

            //get the node links
            if ( ! schema.nodes.isEmpty() ) {
                // Link and image settings are read from every node element in the document. Names
                // that are not in the nodes list are stored as well.
                NodeList nodeNodes = schemaDocument.getElementsByTagName("node");
                if ((nodeNodes != null) && (nodeNodes.getLength() > 0)) {
                    //read the children nodes to create node links
                    int length = nodeNodes.getLength();
                    for (int i = 0; i < length; i++) {
                        Node nodeNode = nodeNodes.item(i);
                        String nodeName = getNodeValue(nodeNode, "name");
                        if (nodeName != null) {
                            //get the node link
                            String nodeLinks = getNodeValue(nodeNode, "link");
                            if (nodeLinks != null) {
                                //use spaces as the delimiter instead of commas
                                nodeLinks = nodeLinks.replace(',', ' ');

                                //store the join nodes
                                schema.nodeLinks.put(nodeName, nodeLinks);
                            }

                            //get the image or null if not defined
                            String nodeImage = getNodeValue(nodeNode, "image");
                            if (nodeImage != null) {
                                schema.nodeImages.put(nodeName, nodeImage);
                            }
                        }
                    }
                }
            }
        }

        //get the tasks associated with this schema
        ArrayList<String> tasks;
        HashMap<String,String> taskValues;
        HashMap<String,ArrayList<String>> taskAttributes;
        HashMap<String,ArrayList<String>> taskSteps;
        NodeList tasksNodes = schemaDocument.getElementsByTagName("tasks");
        if ((tasksNodes != null) && (tasksNodes.getLength() > 0)) {
            //get the tasks from the clones
            String cloneTask = getNodeValue(tasksNodes.item(0), "clone", null);
            if ( (cloneTask != null) && ! cloneTask.trim().isEmpty() ) {
                StringTokenizer clones = new StringTokenizer(cloneTask, ",");
                while (clones.hasMoreTokens()) {
                    EntitySchema cloneSchema = getEntitySchema( clones.nextToken() );
                    if (cloneSchema != null) {
                        //add clone and local tasks and the clean up the dups
                        schema.tasks.addAll( cloneSchema.tasks );
                        schema.tasks = new ArrayList<>( new LinkedHashSet<>( schema.tasks ) );
                        schema.taskTitles.putAll( cloneSchema.taskTitles );
                        schema.taskImages.putAll( cloneSchema.taskImages );
                        schema.taskShowDialogs.putAll( cloneSchema.taskShowDialogs );
                        schema.taskShowLabels.putAll( cloneSchema.taskShowLabels );
                        schema.taskCheckNetworks.putAll( cloneSchema.taskCheckNetworks );
                        schema.taskInstructions.putAll( cloneSchema.taskInstructions );
                        schema.taskAttributes.putAll( cloneSchema.taskAttributes );
                        schema.taskSteps.putAll( cloneSchema.taskSteps );
                    }
                }
            }

            //get the tasks for this schema
            tasks = extractNodes(schemaDocument, "tasks", "task", "name");
            schema.tasks.addAll( tasks );

            //store if there are tasks and no need to go to the server
            securityContentsCache.put( name + ":hasTasks", ! schema.tasks.isEmpty() );

            if ( ! schema.tasks.isEmpty() ) {
                //get the task titles
                taskValues = extractTaskElement(schemaDocument, "task", "title");
                schema.taskTitles.putAll( taskValues );

                //get the task images
                taskValues = extractTaskElement(schemaDocument, "task", "image");
                schema.taskImages.putAll( taskValues );

                //get the task show dialogs
                taskValues = extractTaskElement(schemaDocument, "task", "showTask");
                schema.taskShowDialogs.putAll( taskValues );

                //get the task show labels
                taskValues = extractTaskElement(schemaDocument, "task", "showLabels");
                schema.taskShowLabels.putAll( taskValues );

                //get the task check networks
                taskValues = extractTaskElement(schemaDocument, "task", "checkNetwork");
                schema.taskCheckNetworks.putAll( taskValues );

                //get the task instructions
                taskValues = extractTaskElement(schemaDocument, "task", "instructions");
                schema.taskInstructions.putAll( taskValues );

                //get the task attributes
                taskAttributes = extractTaskAttributes(schemaDocument, "taskAttribute", "name");
                schema.taskAttributes.putAll( taskAttributes );

                //get the task steps
                taskSteps = extractTaskAttributes(schemaDocument, "taskStep", "name");
                schema.taskSteps.putAll( taskSteps );

                //get the task step titles
                taskValues = extractTaskStepElement(schemaDocument, "taskStep", "title");
                schema.taskTitles.putAll( taskValues );

                //get the task step instructions
                taskValues = extractTaskStepElement(schemaDocument, "taskStep", "instructions");
                schema.taskInstructions.putAll( taskValues );
            }
        }

        //get the attributes associated with this schema
        HashMap<String,AttributeSchema> attributeSchema;
        NodeList attributeNodes = schemaDocument.getElementsByTagName( "attributes" );
        if ( (attributeNodes != null) && (attributeNodes.getLength() > 0) ) {
            //get the attributes from the clones
            String cloneAttribute = getNodeValue(attributeNodes.item(0), "clone", null);
            if ( (cloneAttribute != null) && ! cloneAttribute.trim().isEmpty() ) {
                StringTokenizer clones = new StringTokenizer(cloneAttribute, ",");
                while (clones.hasMoreTokens()) {
                    EntitySchema cloneSchema = getEntitySchema( clones.nextToken() );
                    if (cloneSchema != null) {
                        //add the clone attributes
                        schema.attributes.putAll( cloneSchema.attributes );
                    }
                }
            }

            //get the entity schema attribute information
            attributeSchema = new HashMap<>();

            //get attributes for this schema
            String attrName;
            String attrLabel;
            String attrInstruction;
            String attrType;
            String attrLength;
            String attrDecimals;
            String attrEditable;
            String attrRequired;
            String attrVisible;
            String attrMonitored;
            String attrValue;
            String attrChoices;
            String attrCalculation;
            String attrPattern;
            NodeList attributeList = schemaDocument.getElementsByTagName( "attribute" );
            int length = attributeList.getLength();
            for ( int i = 0; i < length; i++ ) {
                Node node = attributeList.item( i );
                //only attributes directly under the attributes node
                if ( node.getParentNode().getNodeName().equals( "attributes" ) ) {
                    //get the entries
                    attrName = getNodeValue(node, "name");
                    attrLabel = getNodeValue(node, "label");
                    attrInstruction = getNodeValue(node, "instructions");
                    attrType = getNodeValue(node, "type");
                    attrLength = getNodeValue(node, "length");
                    attrDecimals = getNodeValue(node, "decimals");
                    attrEditable = getNodeValue(node, "editable", "true");
                    attrRequired = getNodeValue(node, "required", "false");
                    attrVisible = getNodeValue(node, "visible", "true");
                    attrMonitored = getNodeValue(node, "monitored", "false");
                    attrValue = getNodeValue(node, "value");
                    attrChoices = getNodeValue(node, "choices");
                    attrCalculation = getNodeValue(node, "calculation");
                    attrPattern = getNodeValue(node, "pattern");

                    //create the references
                    AttributeSchema attrSchema = new AttributeSchema(attrName, attrLabel, attrInstruction,
                            attrType, attrLength, attrDecimals, attrEditable, attrRequired, attrVisible, attrMonitored, attrValue, attrChoices, attrCalculation, attrPattern
                    );

                    //put the item into the collection
                    attributeSchema.put( attrName, attrSchema );
                }
            }
            // Own attributes are added after the cloned ones, so they replace cloned attributes
            // with the same name.
            schema.attributes.putAll( attributeSchema );

            //get the label orientation from parent node
            schema.labelOrientation = getNodeValue(attributeNodes.item(0), "orientation", schema.labelOrientation);

            //flags
            schema.showLabels = Boolean.parseBoolean( getNodeValue(attributeNodes.item(0), "showLabels", Boolean.toString( schema.showLabels ) ) );
        }

        //cache the schema
        putEntitySchema( name, schema );

        //load the node schemas
        if ( !schema.nodes.isEmpty() ) {
            for ( int i = 0; i < schema.nodes.size(); i++ ) {
                getEntitySchema( schema.nodes.get( i ) );
            }
        }

        return schema;
    }

    /**
     * Collects the named attribute from elements whose direct parent has the given tag, in
     * document order. Empty values are skipped and each value is kept only once.
     */
    private ArrayList<String> extractNodes( Document document, String parentName, String nodeName, String attributeName ) {
        ArrayList<String> collection = new ArrayList<>();

        //get the collection items
        NodeList nodes = document.getElementsByTagName( nodeName );
        if ( nodes != null ) {
            int length = nodes.getLength();
            for ( int i = 0; i < length; i++ ) {
                Node node = nodes.item( i );
                if ( node.getParentNode().getNodeName().equals( parentName ) ) {
                    String value = getNodeValue(node, attributeName);
                    if ( (value != null) && ! value.isEmpty() ) {
                        if ( ! collection.contains( value ) ) collection.add( value );
                    }
                }
            }
        }

        return collection;
    }

    /**
     * Maps each element's name attribute to its value attribute, keeping the first occurrence of
     * each name. For example, permission elements "read"/"false" and "read"/"true" give
     * read=false. Missing attributes are stored as null.
     */
    private HashMap<String,String> extractNodes( Document document, String parentName, String nodeName, String attributeName, String attributeValue ) {
        HashMap<String,String> collection = new HashMap<>();

        //get the collection items
        NodeList nodes = document.getElementsByTagName( nodeName );
        if ( nodes != null ) {
            int length = nodes.getLength();
            for ( int i = 0; i < length; i++ ) {
                Node node = nodes.item( i );
                if ( node.getParentNode().getNodeName().equals( parentName ) ) {
                    String name = getNodeValue(node, attributeName);
                    if ( ! collection.containsKey( name ) ) {
                        String value = getNodeValue(node, attributeValue);
                        collection.put( name, value );
                    }
                }
            }
        }

        return collection;
    }

    /**
     * Maps each matching element's name to the given attribute, wherever the element sits. When a
     * name repeats, the later element wins, and a missing attribute is stored as null.
     */
    private HashMap<String,String> extractTaskElement( Document document, String nodeName, String attributeName ) {
        HashMap<String,String> mapCollection = new HashMap<>();
        NodeList nodes = document.getElementsByTagName( nodeName );
        String task;
        String attributeValue;
        int length = nodes.getLength();
        for ( int i = 0; i < length; i++ ) {
            Node node = nodes.item( i );
            task = getNodeValue(node, "name");
            attributeValue = getNodeValue(node, attributeName);
            mapCollection.put( task, attributeValue );
        }
        return mapCollection;
    }

    /**
     * Keys each step by its parent's name and its own name. For example, step "pack" inside task
     * "ship" gives "ship::pack".
     */
    private HashMap<String,String> extractTaskStepElement( Document document, String nodeName, String attributeName ) {
        HashMap<String,String> mapCollection = new HashMap<>();
        NodeList nodes = document.getElementsByTagName( nodeName );
        String task;
        String step;
        String attributeValue;
        int length = nodes.getLength();
        for ( int i = 0; i < length; i++ ) {
            Node node = nodes.item( i );
            task = getNodeValue(node.getParentNode(), "name");
            step = getNodeValue(node, "name");
            attributeValue = getNodeValue(node, attributeName);
            mapCollection.put( task + "::" + step, attributeValue );
        }
        return mapCollection;
    }

    /**
     * Groups the given attribute of each matching element under its parent's name, in document
     * order. For taskAttribute elements, the key gains a step part. For example, an attribute in
     * step "pack" of task "ship" goes under "ship::pack", and one directly under "ship" goes under
     * "ship::".
     */
    private HashMap<String,ArrayList<String>> extractTaskAttributes( Document document, String nodeName, String attributeName ) {
        HashMap<String,ArrayList<String>> mapCollection = new HashMap<>();
        NodeList nodes = document.getElementsByTagName( nodeName );
        String parent;
        String attributeValue;
        int length = nodes.getLength();
        for ( int i = 0; i < length; i++ ) {
            Node node = nodes.item( i );
            parent = getNodeValue(node.getParentNode(), "name");
            attributeValue = getNodeValue(node, attributeName);
            if ( nodeName.equals( "taskAttribute" ) ) {
                if (node.getParentNode().getNodeName().equals( "taskStep" )) {
                    //use the task step and task name
                    parent = getNodeValue(node.getParentNode().getParentNode(), "name") + "::" + parent;
                } else {
                    //use only the task and use the separator to indicate there is no step
                    parent = parent + "::";
                }
            }
            ArrayList<String> collection = mapCollection.get( parent );
            if ( collection == null ) collection = new ArrayList<>();
            collection.add( attributeValue );
            mapCollection.put( parent, collection );
        }
        return mapCollection;
    }

    public final String getNodeValue( Node node, String attributeName ) {
        return getNodeValue(node, attributeName, null);
    }

    /**
     * Unlike getContentAttribute, an attribute that is present but empty returns an empty string.
     * Only a missing attribute or a null node gives the default. The node must be an Element, or
     * the cast throws.
     */
    public final String getNodeValue( Node node, String attributeName, String defaultValue ) {
        Element nodeElement = (Element) node;
        return nodeElement != null ? nodeElement.hasAttribute( attributeName ) ? nodeElement.getAttribute( attributeName ) : defaultValue : defaultValue;
    }

    /**
     * One entry of the configuration: how to display it, which handler serves it, its home
     * entities and settings, and the credentials and token of the current login.
     */
    public static class ContentItem implements Serializable {
        private static final long serialVersionUID = 5L;

        //content properties
        public String userID = "";
        public String password = "";
        public String token = "";
        public String contentImage;
        public String contentTitle;
        public String contentHandlerType;
        public String contentHandlerName;
        public String contentHeader;
        public String contentFooter;
        public boolean contentLogon;
        public int homeEntityImageWidth;
        /**
         * contentHomeEntities is what is shown. contentHomeEntitiesBase keeps the configured
         * entities, so entities from authentication can be merged onto it again without building
         * up duplicates.
         */
        public ArrayList<Entity> contentHomeEntities;
        public ArrayList<Entity> contentHomeEntitiesBase;
        public ArrayList<Attribute> contentHomeSettings;
    }
}
