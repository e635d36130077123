/*
 * Builds one entity schema per form section from an XML form description fetched for each home
 * entity, registers it with Content and tracks which form is being viewed. On login, each home
 * entity's XML is streamed and pull-parsed. Each "section" becomes a serialized entity schema
 * whose attributes come from that section's "element" and choice children. Its qualified name is
 * inserted into the home schema's nodes in document order. onInit either enables list refresh on
 * home schemas or records the active form and its "_id" value, and convertJsonToJava turns JSON
 * records into nested maps using those section nodes.
 */
package spark.android.handlers;

import android.util.Xml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import spark.android.ui.AbstractContentHandler;
import spark.android.ui.NetworkHandler;
import spark.client.core.Content;
import spark.client.core.EntitySchema;
import spark.common.core.Message;
import spark.common.core.Utilities;

public abstract class ContentHandlerForm extends AbstractContentHandler {

    /**
     * Serves as the ID attribute name in every generated section schema and as the key read from
     * message entity data in onInit.
     */
    public static final String form_id = "_id";
    public static final String form_geo = "_geoJSON";
    private static final long serialVersionUID = 1L;

    /**
     * Both fields are set only in onInit, and only when the message names a home entity; they stay
     * null until then.
     */
    public String activeForm;
    public String activeFormID;

    @Override
    public void start() throws Exception {
    }

    @Override
    public void stop() throws Exception {
    }

    /**
     * The try wraps the whole loop, so the first home entity that fails to parse ends the loop and
     * later home entities get no section schemas.
     */
    @Override
    public void login(String userID) throws Exception {
        // Parse all active form schemas
        try {
            for (Object homeEntity : Content.getInstance().homeEntityNames) {
                getFormSchemas(homeEntity.toString());
            }
        } catch (Exception ignore) {
            // The failure is reported and shown as a warning instead of being rethrown, so login
            // itself still completes.
            reportException(ignore);
            showWarning("Unable to parse form schema:" + "\n\n" + ignore);
        }

    }

    @Override
    public void onInit(Message m) throws Exception {

        // An empty entity name turns on swipe refresh for every home entity whose schema exists;
        // home entities without a schema are skipped.
        if (m.entityName.isEmpty()) {

            for (Object homeEntity : Content.getInstance().homeEntityNames) {
                EntitySchema schema = Content.getInstance().getEntitySchema(homeEntity.toString());
                // Include ability to Refresh list for current form
                if (schema != null) {
                    schema.listSwipeRefresh = true;
                }
            }

        } else if (isHomeEntity(m.entityName)) {

            // The "_id" value is cast to String, so a non-String ID throws ClassCastException; a
            // message naming a non-home entity leaves the active form unchanged.
            activeForm = m.entityName;
            activeFormID = (String) m.entityData.get(form_id);
        }

    }


    // RETRIEVE FORM SCHEMA(S)
    // --------------------------------------------------------------------------------------------
    public InputStream getFormSchemasStream(String homeEntity) throws Exception {
        // Get the XML file containing the form schema for this home entity
        String url = Content.getInstance().contentURL + "/schemas/" + homeEntity + "_data.xml";
        // Check for available resource from server
        if (NetworkHandler.getInstance().isAvailable(url) == null) {
            // The URL is contentURL + "/schemas/" + entity + "_data.xml", so entity "orders" gives
            // ".../schemas/orders_data.xml". A null result from isAvailable means the resource can
            // be fetched; any non-null result makes this return null, and getFormSchemas then does
            // nothing. The method is public and not final, so a subclass can supply the stream
            // another way.
            return NetworkHandler.getInstance().getUrlContentStream(url, null, null);
        }
        return null;
    }

    /**
     * Sections must be nested as section > element > choice tags. Every section's fixed child tags
     * must appear in the exact order read below, or the parser's require check throws and parsing
     * stops.
     */
    final void getFormSchemas(String homeEntity) throws Exception {
        assert homeEntity != null;

        // Get entity schema
        InputStream is = getFormSchemasStream(homeEntity);
        if (is != null) {
            // The finally block closes the stream whether parsing succeeds or throws.
            try {
            EntitySchema homeSchema = Content.getInstance().getEntitySchema(homeEntity);
            assert homeSchema != null;

            // Local vars
            String sectionName = null;
            String tagContent;
            // Insertion index into the home schema's nodes: starting at 0 puts the sections first,
            // in document order, ahead of any nodes already there.
            int sectionNumber = 0;
            // Holds one ordered map per element of the current section and is replaced at each
            // section start, so elements never carry over between sections.
            ArrayList<LinkedHashMap<String, String>> elementsInfo = null;
            XmlSerializer serializer = null;
            StringWriter writer = null;
            String sectionLabel = null;

            // create a new pull parser factory
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces off, the require calls in getTagContent can match plain tag names
            // using the empty namespace.
            factory.setNamespaceAware(false);

            // use the factory to create a xml pull parser
            XmlPullParser parser = factory.newPullParser();

            // specify our stream as it's input
            Reader reader = new InputStreamReader(is, "UTF-8");
            parser.setInput(reader);

            // loop through the events and until our parser reaches the end of the document
            int parserEvent = parser.getEventType();

            // getTagContent advances the parser past the child tags it reads, so this loop never
            // sees those children; any other tag not handled below is ignored.
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                // get the name of the tag
                String elementName;

                // determine what type of event we are looking at and perform different actions
                // depending on the event and tag names
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:

                        elementName = parser.getName();

                        switch (elementName) {

                            // The section's first two children must be sectionID and then
                            // sectionLabel.
                            case "section":
                                // Create a list to store all element attributes
                                elementsInfo = new ArrayList<>();

                                // Create schema for section
                                serializer = Xml.newSerializer();
                                writer = new StringWriter();
                                serializer.setOutput(writer);
                                serializer.startDocument("UTF-8", true);
                                serializer.startTag("", "entity");

                                // General section attributes
                                sectionName = getTagContent(parser, "sectionID");
                                sectionLabel = getTagContent(parser, "sectionLabel");
                                if (sectionLabel == null || sectionLabel.isEmpty()) {
                                    // An empty or absent label falls back to the case-fixed
                                    // section ID.
                                    sectionLabel = Utilities.fixCase(sectionName);
                                }
                                serializer.attribute("", "label", sectionLabel);

                                // Section permissions
                                serializer.startTag("", "permissions");
                                // Every generated section gets the same permissions: update
                                // allowed, create and delete refused.
                                serializer.startTag("", "permission");
                                serializer.attribute("", "name", "create");
                                serializer.attribute("", "value", "false");
                                serializer.endTag("", "permission");
                                serializer.startTag("", "permission");
                                serializer.attribute("", "name", "update");
                                serializer.attribute("", "value", "true");
                                serializer.endTag("", "permission");
                                serializer.startTag("", "permission");
                                serializer.attribute("", "name", "delete");
                                serializer.attribute("", "value", "false");
                                serializer.endTag("", "permission");
                                serializer.endTag("", "permissions");

                                // Section IDs
                                serializer.startTag("", "IDs");
                                // The section's only ID is the "_id" field.
                                serializer.startTag("", "ID");
                                serializer.attribute("", "name", form_id);
                                serializer.endTag("", "ID");
                                serializer.endTag("", "IDs");

                                break;

                            // All ten child tags must follow in exactly this order; a missing or
                            // reordered one makes require throw and aborts the whole file.
                            case "element":
                                // General element attributes
                                LinkedHashMap<String, String> elementInfo = new LinkedHashMap<>();
                                storeTagContent(elementInfo, parser, "elementID");
                                storeTagContent(elementInfo, parser, "elementLabel");
                                storeTagContent(elementInfo, parser, "elementInstructions");
                                storeTagContent(elementInfo, parser, "elementType");
                                storeTagContent(elementInfo, parser, "elementRequired");
                                storeTagContent(elementInfo, parser, "elementEditable");
                                storeTagContent(elementInfo, parser, "elementVisible");
                                storeTagContent(elementInfo, parser, "elementLength");
                                storeTagContent(elementInfo, parser, "elementDecimals");
                                storeTagContent(elementInfo, parser, "elementDefault");
                                // Placeholder for first choice option
                                elementInfo.put("elementChoices", "");
                                assert elementsInfo != null;
                                elementsInfo.add(elementInfo);

                                break;

                            // Each choice-like tag holds one choiceValue and belongs to the most
                            // recent element. Values "Yes" and "No" build "Yes|No|", and the
                            // trailing bar is removed when the section ends. A choice before any
                            // element in its section makes get(-1) throw.
                            case "choice":
                            case "range":
                            case "toggle":
                            case "listmultiple":
                            case "radiogroup":
                                // List of choices for element
                                tagContent = getTagContent(parser, "choiceValue").trim();
                                assert elementsInfo != null;
                                int last = elementsInfo.size() - 1;
                                String elementChoices = elementsInfo.get(last).get("elementChoices");
                                elementChoices += tagContent + "|";
                                elementsInfo.get(last).put("elementChoices", elementChoices);
                                break;

                        }
                        break;

                    case XmlPullParser.END_TAG:

                        elementName = parser.getName();

                        // Closing a section writes the view list, the attributes and the end of
                        // the document, then registers the finished schema.
                        if (elementName.equals("section")) {

                            // Finialize creation of section schema
                            assert serializer != null;
                            // The view list names only the elements, in document order, without
                            // "_id".
                            serializer.startTag("", "viewAttributes");
                            for (LinkedHashMap<String, String> element : elementsInfo) {
                                serializer.startTag("", "viewAttribute");
                                serializer.attribute("", "name", element.get("elementID"));
                                serializer.endTag("", "viewAttribute");
                            }
                            serializer.endTag("", "viewAttributes");

                            serializer.startTag("", "attributes");
                            serializer.attribute("", "orientation", "auto");

                            // Include ID attribute as first item in the array
                            serializer.startTag("", "attribute");
                            serializer.attribute("", "name", form_id);
                            serializer.attribute("", "type", "text");
                            serializer.endTag("", "attribute");

                            for (LinkedHashMap<String, String> element : elementsInfo) {
                                serializer.startTag("", "attribute");
                                serializer.attribute("", "name", element.get("elementID"));
                                serializer.attribute("", "label", element.get("elementLabel"));
                                // Instructions are written only when the element had non-empty
                                // text for them.
                                if (element.get("elementInstructions").length() > 0) {
                                    serializer.attribute("", "instructions", element.get("elementInstructions"));
                                }
                                // decodeType maps the raw element type to a schema type; unknown
                                // types become "text".
                                serializer.attribute("", "type", decodeType(element.get("elementType")));
                                // A flag is true only for "1" or a case-insensitive "true"; values
                                // such as "0", "yes" or an empty string give "false".
                                serializer.attribute("", "required", element.get("elementRequired").equals("1") || element.get("elementRequired").equalsIgnoreCase("true") ? "true" : "false");
                                serializer.attribute("", "editable", element.get("elementEditable").equals("1") || element.get("elementEditable").equalsIgnoreCase("true") ? "true" : "false");
                                serializer.attribute("", "visible", element.get("elementVisible").equals("1") || element.get("elementVisible").equalsIgnoreCase("true") ? "true" : "false");
                                // Length, decimals and default are copied as read, after line
                                // breaks and repeated spaces have been squeezed.
                                serializer.attribute("", "length", element.get("elementLength"));
                                serializer.attribute("", "decimals", element.get("elementDecimals"));
                                serializer.attribute("", "value", element.get("elementDefault"));

                                serializer.attribute("", "monitored", "false");

                                // Choices for elements
                                String eType = element.get("elementType");
                                // These names are matched against the raw type ignoring case,
                                // like decodeType.
                                String lType = eType.toLowerCase();
                                // "Choice (single)" and "Choice (multiple)" both start with
                                // "choice", and "Listmultiple" matches too, so every type that
                                // decodeType maps to a choice list gets a choices attribute.
                                if (lType.startsWith("choice") || lType.equals("range") || lType.equals("listmultiple") || lType.equals("toggle") || lType.endsWith("radiogroup")) {
                                    String choices = element.get("elementChoices");
                                    // This removes the single trailing bar left by the choice
                                    // appends; an element with no choices keeps an empty string.
                                    if (choices.endsWith("|")) {
                                        choices = choices.substring(0, choices.length() - 1);
                                    }
                                    serializer.attribute("", "choices", choices);
                                }

                                // Initial values for elements overrides default value
                                if (element.get("elementValue") != null) {
                                    serializer.attribute("", "value", element.get("elementValue"));
                                }

                                serializer.endTag("", "attribute");
                            }
                            serializer.endTag("", "attributes");
                            // The serializer writes into the StringWriter, so the schema text is
                            // complete only after the flushes below.
                            serializer.endTag("", "entity");

                            // Create schema for section
                            serializer.endDocument();
                            serializer.flush();
                            writer.flush();
                            writer.close();
                            // Add schema to ContentSchema
                            Content.getInstance().createEntitySchema(homeEntity + "." + sectionName, writer.toString());
                            // Add new section schema to parent schema nodes
                            homeSchema.nodes.add(sectionNumber, homeEntity + "." + sectionName);
                            sectionNumber++;

                        }

                        // Set after every end tag, this stops the home schema from re-sorting the
                        // nodes and keeps the order inserted above.
                        homeSchema.sortNodes = false;
                        break;

                }

                // get next event/tag in document
                parserEvent = parser.next();

            }

            } finally {
                // The stream is closed here; this method never closes the InputStreamReader
                // wrapping it.
                is.close();
            }
        }

    }

    /**
     * Returns the text after the first dot: "inspection.general" gives "general", "a.b.c" gives
     * "b.c", and a name without a dot comes back unchanged.
     */
    final String getSectionName(String schema) {
        if (schema.contains(".")) {
            return schema.substring(schema.indexOf(".") + 1);
        } else {
            return schema;
        }
    }

    /**
     * A null JSON object or a form without a schema gives an empty map. For a home form, keys
     * naming one of its section nodes become lists of maps. Each entry is converted again with the
     * same form name, so nested section keys are expanded the same way. Every other key keeps its
     * raw JSON value, including JSONObject.NULL.
     */
    final Map<String, Object> convertJsonToJava(String form, JSONObject json) throws Exception {

        Map<String, Object> data = new HashMap<>();

        if (json != null) {

            EntitySchema schema = Content.getInstance().getEntitySchema(form);
            if (schema != null) {

                boolean isHome = isHomeEntity(form);
                Iterator<String> sections = json.keys();
                while (sections.hasNext()) {
                    String key = sections.next();
                    if (isHome && schema.nodes.contains(key)) {
                        ArrayList<Map<String, Object>> arrayList = new ArrayList<>();
                        // Values under section keys are expected to be JSON arrays; optJSONArray
                        // gives null for anything else, which leaves the section empty.
                        JSONArray arrayJSON = json.optJSONArray(key);
                        for (int i = 0; arrayJSON != null && i < arrayJSON.length(); i++) {
                            // getJSONObject throws if an array entry is not a JSON object, which
                            // aborts the whole conversion.
                            JSONObject jsonObject = arrayJSON.getJSONObject(i);
                            arrayList.add(convertJsonToJava(form, jsonObject));
                        }
                        data.put(key, arrayList);
                    } else {
                        data.put(key, json.opt(key));
                    }
                }
            }
        }

        return data;
    }

    /**
     * True for Java null, JSONObject.NULL, or any value whose trimmed text is "null" in any case,
     * so the string " NULL " counts as null.
     */
    final boolean isNull(Object value) {
        return value == null || value == JSONObject.NULL || value.equals(JSONObject.NULL) || value.toString().trim().equalsIgnoreCase("null");
    }

    /**
     * Always 0 here; it is package-private and not final, so a subclass in this package can
     * override it.
     */
    int getRecordCount(String entityName, HashMap<String, Object> criteria) throws Exception {
        return 0;
    }

    // HELPER METHODS
    // --------------------------------------------------------------------------------------------
    private String stripCRLF(String str) {
        // Line breaks and tabs become spaces, and the loop then collapses runs, so "a\r\n\tb"
        // becomes "a b". Leading and trailing spaces are kept.
        String strip = str.replace("\r\n", " ").replace("\r", " ").replace("\n", " ").replace("\t", " ");
        while (strip.contains("  ")) {
            strip = strip.replace("  ", " ");

        }
        return strip;
    }

    private String getTagContent(XmlPullParser xmlParser, String tagInfo) throws Exception {
        // nextTag skips whitespace to the next tag, which must be a start tag named tagInfo.
        // nextText leaves the parser on the matching end tag, so the main loop's next() resumes
        // after this child.
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, "", tagInfo);
        String tagContent = stripCRLF(xmlParser.nextText());
        xmlParser.require(XmlPullParser.END_TAG, "", tagInfo);
        return tagContent;
    }

    private void storeTagContent(LinkedHashMap<String, String> map, XmlPullParser xmlParser, String tagInfo) throws Exception {
        // Keys are the tag names themselves, such as "elementID", and the insertion order matches
        // the read order.
        map.put(tagInfo, getTagContent(xmlParser, tagInfo));
    }

    /**
     * Matches ignore case: "Choice (single)" or "Choice" give "choice", "Choice (multiple)" or
     * "Listmultiple" give "listmultiple", and "Checkbox" gives "boolean". Each other listed name
     * gives its lowercase form, and anything else, including "Email", gives "text".
     */
    private String decodeType(String elementType) {
        return !elementType.equalsIgnoreCase("Choice (single)") && !elementType.equalsIgnoreCase("Choice")
                ?
                !elementType.equalsIgnoreCase("Choice (multiple)") && !elementType.equalsIgnoreCase("Listmultiple")
                        ?
                        elementType.equalsIgnoreCase("Text") ? "text"
                                :
                                elementType.equalsIgnoreCase("Textnumeric") ? "textnumeric"
                                        :
                                        elementType.equalsIgnoreCase("Textarea") ? "textarea"
                                                :
                                                elementType.equalsIgnoreCase("Number") ? "number"
                                                        :
                                                        elementType.equalsIgnoreCase("Integer") ? "integer"
                                                                :
                                                                elementType.equalsIgnoreCase("Numeric") ? "numeric"

                                                                        :
                                                                        elementType.equalsIgnoreCase("Photo") ? "photo"
                                                                                :
                                                                                elementType.equalsIgnoreCase("Signature") ? "signature"
                                                                                        :
                                                                                        elementType.equalsIgnoreCase("Drawing") ? "drawing"
                                                                                                :
                                                                                                elementType.equalsIgnoreCase("Barcode") ? "barcode"

                                                                                                        :
                                                                                                        elementType.equalsIgnoreCase("Date") ? "date"
                                                                                                                :
                                                                                                                elementType.equalsIgnoreCase("Time") ? "time"
                                                                                                                        :
                                                                                                                        elementType.equalsIgnoreCase("Timestamp") ? "timestamp"

                                                                                                                                :
                                                                                                                                elementType.equalsIgnoreCase("Checkbox") ? "boolean"
                                                                                                                                        :


                                                                                                                                        elementType.equalsIgnoreCase("Range") ? "range"

                                                                                                                                                : elementType.equalsIgnoreCase("Address") ? "address"
                                                                                                                                                : elementType.equalsIgnoreCase("Location") ? "location"
                                                                                                                                                : elementType.equalsIgnoreCase("Toggle") ? "toggle"
                                                                                                                                                : elementType.equalsIgnoreCase("Phone") ? "phone"
                                                                                                                                                : elementType.equalsIgnoreCase("Rating") ? "rating"
                                                                                                                                                : elementType.equalsIgnoreCase("RadioGroup") ? "radiogroup"

                                                                                                                                                        : "text"
                        :
                        "listmultiple"
                :
                "choice";
    }

    // Active form currently being viewed
    public final String getActiveForm() {
        // Null until onInit has seen a message naming a home entity.
        return activeForm;
    }

    // ID value of active form instance currently being viewed
    public final String getActiveFormID() {
        // Holds the "_id" from the last home-entity message, and can be null if that message
        // carried no ID.
        return activeFormID;
    }

}
