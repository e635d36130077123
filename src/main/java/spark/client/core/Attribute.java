/*
 * Holds the definition of one attribute: an Attribute instance carries its name, label, type code,
 * size, flags, value and rule strings. The nested Type class and the static predicates work on
 * plain int type codes. Type turns a type name into its code and back, and maps a code to the name
 * of the data type that stores its value. The predicates group codes into categories such as
 * numeric, text, date or selection; the groups overlap, so one code can answer true to several of
 * them. Nothing here checks that a stored type is a known code, and unknown names and codes both
 * fall back to TEXT.
 */
package spark.client.core;

import java.io.Serializable;

/**
 * This class provides a storage location for a single attribute.
 */
public final class Attribute implements Serializable {
    /**
     * Integer codes for attribute kinds. Codes 1 to 43 run without gaps and DIVIDER is 50, so 44
     * to 49 are unused; getTypeOf maps them to "TEXT" and getValueOf never returns them.
     */
    public static class Type {

        /**
         * These are the values stored in Attribute.type and compared by every predicate below.
         */
        public static final int TEXT = 1;
        public static final int TEXTAREA = 2;
        public static final int TEXTNUMERIC = 3;
        public static final int INTEGER = 4;
        public static final int DECIMAL = 5;
        public static final int NUMERIC = 6;
        /**
         * BOOLEAN is checkable and stored as "Boolean", but it is not a selection kind.
         */
        public static final int BOOLEAN = 7;
        public static final int CHOICE = 8;
        public static final int CHOICEIMAGE = 9;
        public static final int DATE = 10;
        public static final int TIME = 11;
        public static final int TIMESTAMP = 12;
        public static final int URL = 13;
        public static final int PHONE = 14;
        public static final int EMAIL = 15;
        public static final int IMAGE = 16;
        public static final int ADDRESS = 17;
        public static final int LOCATION = 18;
        public static final int BINARY = 19;
        public static final int CURRENCY = 20;
        public static final int HTML = 21;
        public static final int PASSWORD = 22;
        public static final int HREF = 23;
        public static final int RATING = 24;
        /**
         * A spatial kind, like ADDRESS and LOCATION; no other predicate includes these three.
         */
        public static final int WGS84 = 25;
        public static final int FILE = 26;
        public static final int AUDIO = 27;
        public static final int VIDEO = 28;
        public static final int BARCODE = 29;
        public static final int RANGE = 30;
        public static final int LISTMULTIPLE = 31;
        public static final int SIGNATURE = 32;
        public static final int LOOKUP = 33;
        public static final int PHOTO = 34;
        public static final int SSN = 35;
        /**
         * TOGGLE is checkable and a selection kind, but getDataType stores it as "String", unlike
         * BOOLEAN and CHECKBOX.
         */
        public static final int TOGGLE = 36;
        public static final int CHECKBOX = 37;
        public static final int RADIOGROUP = 38;
        public static final int DRAWING = 39;
        public static final int CHOICECOLOR = 40;
        public static final int OCR = 41;
        public static final int SEEK = 42;
        public static final int BUTTON = 43;
        /**
         * Stands apart from the consecutive run of codes; isSpecialAttribute groups it with
         * BUTTON.
         */
        public static final int DIVIDER = 50;

        /**
         * Matching ignores case and surrounding whitespace: " date " becomes "DATE" and returns
         * 10. Any name not listed, the empty string included, returns TEXT (1) instead of failing,
         * so a misspelled name quietly becomes a text attribute. A null name throws
         * NullPointerException from toUpperCase.
         */
        public static final int getValueOf(String type) {
            // The case labels cover all 44 defined codes, each under its constant's own name, so
            // getValueOf(getTypeOf(c)) == c for every defined c.
            switch(type.toUpperCase().trim()) {
                case "TEXT": return TEXT;
                case "TEXTAREA": return TEXTAREA;
                case "TEXTNUMERIC": return TEXTNUMERIC;
                case "INTEGER": return INTEGER;
                case "NUMERIC": return NUMERIC;
                case "DECIMAL": return DECIMAL;
                case "BOOLEAN": return BOOLEAN;
                case "TOGGLE": return TOGGLE;
                case "CHOICE": return CHOICE;
                case "CHOICECOLOR": return CHOICECOLOR;
                case "CHOICEIMAGE": return CHOICEIMAGE;
                case "DATE": return DATE;
                case "TIME": return TIME;
                case "TIMESTAMP": return TIMESTAMP;
                case "URL": return URL;
                case "PHONE": return PHONE;
                case "EMAIL": return EMAIL;
                case "IMAGE": return IMAGE;
                case "ADDRESS": return ADDRESS;
                case "LOCATION": return LOCATION;
                case "BINARY": return BINARY;
                case "CURRENCY": return CURRENCY;
                case "HTML": return HTML;
                case "PASSWORD": return PASSWORD;
                case "HREF": return HREF;
                case "RATING": return RATING;
                case "WGS84": return WGS84;
                case "FILE": return FILE;
                case "AUDIO": return AUDIO;
                case "VIDEO": return VIDEO;
                case "BARCODE": return BARCODE;
                case "RANGE": return RANGE;
                case "LISTMULTIPLE": return LISTMULTIPLE;
                case "SIGNATURE": return SIGNATURE;
                case "LOOKUP": return LOOKUP;
                case "PHOTO": return PHOTO;
                case "SSN": return SSN;
                case "CHECKBOX": return CHECKBOX;
                case "RADIOGROUP": return RADIOGROUP;
                case "DIVIDER": return DIVIDER;
                case "DRAWING": return DRAWING;
                case "OCR": return OCR;
                case "SEEK": return SEEK;
                case "BUTTON": return BUTTON;
                // Fallback for unknown names; a blank name also reaches it once trimmed to the
                // empty string.
                default: return TEXT;
            }
        }

        /**
         * Inverse of getValueOf. It returns the constant's own name, found through a chain of
         * equality tests. For example, getTypeOf(25) is "WGS84" and getValueOf("WGS84") is 25. Any
         * other number, such as 0 or 44, returns "TEXT", which cannot be told apart from the
         * result for code 1.
         */
        public static final String getTypeOf(int type) {
            return (type == Attribute.Type.TEXT) ? "TEXT" :
                    (type == Attribute.Type.TEXTAREA) ? "TEXTAREA" :
                            (type == Attribute.Type.TEXTNUMERIC) ? "TEXTNUMERIC" :
                                    (type == Attribute.Type.INTEGER) ? "INTEGER" :
                                            (type == Attribute.Type.NUMERIC) ? "NUMERIC" :
                                                    (type == Attribute.Type.DECIMAL) ? "DECIMAL" :
                                                            (type == Attribute.Type.BOOLEAN) ? "BOOLEAN" :
                                                                    (type == Attribute.Type.CHOICE) ? "CHOICE" :
                                                                            (type == Attribute.Type.CHOICEIMAGE) ? "CHOICEIMAGE" :
                                                                                    (type == Attribute.Type.CHOICECOLOR) ? "CHOICECOLOR":
                                                                                            (type == Attribute.Type.DATE) ? "DATE" :
                                                                                                    (type == Attribute.Type.TIME) ? "TIME" :
                                                                                                            (type == Attribute.Type.TIMESTAMP) ? "TIMESTAMP" :
                                                                                                                    (type == Attribute.Type.URL) ? "URL" :
                                                                                                                            (type == Attribute.Type.PHONE) ? "PHONE" :
                                                                                                                                    (type == Attribute.Type.EMAIL) ? "EMAIL" :
                                                                                                                                            (type == Attribute.Type.IMAGE) ? "IMAGE" :
                                                                                                                                                    (type == Attribute.Type.ADDRESS) ? "ADDRESS" :
                                                                                                                                                            (type == Attribute.Type.LOCATION) ? "LOCATION" :
                                                                                                                                                                    (type == Attribute.Type.BINARY) ? "BINARY" :
                                                                                                                                                                            (type == Attribute.Type.CURRENCY) ? "CURRENCY" :
                                                                                                                                                                                    (type == Attribute.Type.HTML) ? "HTML" :
                                                                                                                                                                                            (type == Attribute.Type.PASSWORD) ? "PASSWORD" :
                                                                                                                                                                                                    (type == Attribute.Type.HREF) ? "HREF" :
                                                                                                                                                                                                            (type == Attribute.Type.RATING) ? "RATING" :
                                                                                                                                                                                                                    (type == Attribute.Type.WGS84) ? "WGS84" :
                                                                                                                                                                                                                            (type == Attribute.Type.FILE) ? "FILE" :
                                                                                                                                                                                                                                    (type == Attribute.Type.AUDIO) ? "AUDIO" :
                                                                                                                                                                                                                                            (type == Attribute.Type.VIDEO) ? "VIDEO" :
                                                                                                                                                                                                                                                    (type == Attribute.Type.BARCODE) ? "BARCODE" :
                                                                                                                                                                                                                                                            (type == Attribute.Type.RANGE) ? "RANGE" :
                                                                                                                                                                                                                                                                    (type == Attribute.Type.LISTMULTIPLE) ? "LISTMULTIPLE" :
                                                                                                                                                                                                                                                                            (type == Attribute.Type.SIGNATURE) ? "SIGNATURE" :
                                                                                                                                                                                                                                                                                    (type == Attribute.Type.LOOKUP) ? "LOOKUP" :
                                                                                                                                                                                                                                                                                            (type == Attribute.Type.PHOTO) ? "PHOTO" :
                                                                                                                                                                                                                                                                                                    (type == Attribute.Type.SSN) ? "SSN" :
                                                                                                                                                                                                                                                                                                            (type == Attribute.Type.TOGGLE) ? "TOGGLE" :
                                                                                                                                                                                                                                                                                                                    (type == Attribute.Type.CHECKBOX) ? "CHECKBOX" :
                                                                                                                                                                                                                                                                                                                            (type == Attribute.Type.RADIOGROUP) ? "RADIOGROUP" :
                                                                                                                                                                                                                                                                                                                                    (type == Attribute.Type.DIVIDER) ? "DIVIDER" :
                                                                                                                                                                                                                                                                                                                                                    (type == Attribute.Type.DRAWING) ? "DRAWING" :
                                                                                                                                                                                                                                                                                                                                                            (type == Attribute.Type.OCR) ? "OCR" :
                                                                                                                                                                                                                                                                                                                                                                    (type == Attribute.Type.SEEK) ? "SEEK" :
                                                                                                                                                                                                                                                                                                                                                                            (type == Attribute.Type.BUTTON) ? "BUTTON" : "TEXT";
        }

        /**
         * Convert the attribute type to a data key type.
         */
        public static final String getDataType(int type, int decimals) {
            // Whole-number kinds give "Integer", fractional ones "Double", BOOLEAN and CHECKBOX
            // give "Boolean", and the three date kinds give their own names. Everything else,
            // including TOGGLE, CHOICE and unknown codes, gives "String".
            switch (type) {
                case INTEGER:
                case NUMERIC:
                    return "Integer";
                case DECIMAL:
                case CURRENCY:
                // RATING is "Double" whatever decimals is.
                case RATING:
                    return "Double";
                case BOOLEAN:
                case CHECKBOX:
                    return "Boolean";
                case DATE:
                    return "Date";
                case TIME:
                    return "Time";
                case TIMESTAMP:
                    return "Timestamp";
                case SEEK:
                case RANGE:
                    // Only SEEK and RANGE read decimals. RANGE with decimals 2 gives "Double";
                    // with 0 or a negative value it gives "Integer".
                    return (decimals > 0) ? "Double" : "Integer";
                case PHOTO:
                    // PHOTO gives "String", the same result as the default branch.
                    return "String";
                default:
                    return "String";
            }
        }
    }

    /**
     * DIVIDER and BUTTON are the only two special codes.
     */
    public final static boolean isSpecialAttribute(int attributeType) {
        return attributeType == Attribute.Type.DIVIDER ||
                attributeType == Attribute.Type.BUTTON;
    }

    /**
     * RATING counts as a slider alongside SEEK and RANGE, and all three are numeric too.
     */
    public final static boolean isSliderAttribute(int attributeType) {
        return attributeType == Attribute.Type.SEEK ||
                attributeType == Attribute.Type.RANGE ||
                attributeType == Attribute.Type.RATING;
    }

    /**
     * Seven codes count as numeric, including the three slider kinds and CURRENCY. TEXTNUMERIC is
     * not one of them.
     */
    public final static boolean isNumericAttribute(int attributeType) {
        return attributeType == Attribute.Type.INTEGER ||
                attributeType == Attribute.Type.NUMERIC ||
                attributeType == Attribute.Type.DECIMAL ||
                attributeType == Attribute.Type.SEEK ||
                attributeType == Attribute.Type.RANGE ||
                attributeType == Attribute.Type.RATING ||
                attributeType == Attribute.Type.CURRENCY;
    }

    /**
     * Covers free text, scanned input (BARCODE, OCR) and several choice kinds (LISTMULTIPLE,
     * CHOICE, LOOKUP, RADIOGROUP), so CHOICE is both a text and a choice kind. URL, EMAIL, PHONE,
     * PASSWORD and HTML are not included.
     */
    public final static boolean isTextAttribute(int attributeType) {
        return attributeType == Attribute.Type.TEXT ||
                attributeType == Attribute.Type.TEXTAREA ||
                attributeType == Attribute.Type.TEXTNUMERIC ||
                attributeType == Attribute.Type.BARCODE ||
                attributeType == Attribute.Type.OCR ||
                attributeType == Attribute.Type.LISTMULTIPLE ||
                attributeType == Attribute.Type.CHOICE ||
                attributeType == Attribute.Type.LOOKUP ||
                attributeType == Attribute.Type.RADIOGROUP;
    }

    /**
     * The three codes that getDataType maps to "Date", "Time" and "Timestamp".
     */
    public final static boolean isDateAttribute(int attributeType) {
        return (attributeType == Attribute.Type.DATE ||
                attributeType == Attribute.Type.TIME ||
                attributeType == Attribute.Type.TIMESTAMP);
    }

    /**
     * Only the three CHOICE kinds. LISTMULTIPLE, LOOKUP and RADIOGROUP are left out here, though
     * isSelectionAttribute accepts them.
     */
    public final static boolean isChoiceAttribute(int attributeType) {
        return (attributeType == Attribute.Type.CHOICE ||
                attributeType == Attribute.Type.CHOICEIMAGE ||
                attributeType == Attribute.Type.CHOICECOLOR);
    }

    /**
     * PHOTO, SIGNATURE and DRAWING count as images alongside IMAGE, and getDataType gives all four
     * "String".
     */
    public final static boolean isImageAttribute(int attributeType) {
        return (attributeType == Attribute.Type.IMAGE ||
                attributeType == Attribute.Type.SIGNATURE ||
                attributeType == Attribute.Type.DRAWING ||
                attributeType == Attribute.Type.PHOTO);
    }

    /**
     * ADDRESS, LOCATION and WGS84 appear in no other predicate in this class.
     */
    public final static boolean isSpatialAttribute(int attributeType) {
        return attributeType == Attribute.Type.ADDRESS ||
                attributeType == Attribute.Type.LOCATION ||
                attributeType == Attribute.Type.WGS84;
    }

    /**
     * TOGGLE is checkable, but unlike BOOLEAN and CHECKBOX it is stored as "String" by
     * getDataType.
     */
    public final static boolean isCheckableAttribute(int attributeType) {
        return (attributeType == Attribute.Type.BOOLEAN ||
                attributeType == Attribute.Type.CHECKBOX ||
                attributeType == Attribute.Type.TOGGLE);
    }

    /**
     * The broadest group, with nine codes. It overlaps the choice, slider, text and checkable
     * predicates, includes TOGGLE but not BOOLEAN or CHECKBOX, and includes SEEK and RANGE but not
     * RATING.
     */
    public final static boolean isSelectionAttribute(int attributeType) {
        return (attributeType == Attribute.Type.CHOICE ||
                attributeType == Attribute.Type.CHOICEIMAGE ||
                attributeType == Attribute.Type.CHOICECOLOR ||
                attributeType == Attribute.Type.LISTMULTIPLE ||
                attributeType == Attribute.Type.TOGGLE ||
                attributeType == Attribute.Type.SEEK ||
                attributeType == Attribute.Type.RANGE ||
                attributeType == Attribute.Type.LOOKUP ||
                attributeType == Attribute.Type.RADIOGROUP);
    }

    private static final long serialVersionUID = 1;

    public String name;
    public String label;
    public String instruction;
    /**
     * A code from Attribute.Type. It is stored as given, so it may be a number that no constant
     * names.
     */
    public int type;
    public int length;
    public int decimals;
    public boolean editable;
    public boolean required;
    public boolean visible;
    public boolean monitored;
    /**
     * Held as text whatever the type.
     */
    public String value;
    public String choices;
    public String calculation;
    public String pattern;

    public final boolean isEditable() {
        return editable;
    }

    public final boolean isRequired() {
        return required;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isMonitored() {
        return monitored;
    }

    /**
     * Whitespace-only text counts as no calculation, so "  " gives false.
     */
    public final boolean hasCalculation() {
        return (calculation != null && !calculation.trim().isEmpty());
    }

    /**
     * Same blank rule as hasCalculation, applied to the pattern.
     */
    public final boolean hasPattern() {
        return (pattern != null && !pattern.trim().isEmpty());
    }

    /**
     * Stores each argument unchanged, with no parsing, defaults or checks, unlike AttributeSchema,
     * which parses strings and fills in defaults.
     */
    public Attribute(String name, String label, String instruction, int type, int length, int decimals, boolean editable,
                     boolean required, boolean visible, boolean monitored, String value, String choices, String calculation,
                     String pattern) {

        this.name = name;
        this.label = label;
        this.instruction = instruction;
        this.type = type;
        this.length = length;
        this.decimals = decimals;
        this.editable = editable;
        this.required = required;
        this.visible = visible;
        this.monitored = monitored;
        this.value = value;
        this.choices = choices;
        this.calculation = calculation;
        this.pattern = pattern;
    }
}
