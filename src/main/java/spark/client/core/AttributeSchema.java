/*
 * Builds an attribute definition from string inputs, parsing each into a typed field with a
 * default. It exposes the result through getters, plus setters for the four flags. A missing or
 * empty type becomes TEXT, and any other name goes through Attribute.Type.getValueOf, so unknown
 * names also become TEXT. A missing or empty length or decimals becomes 0.
 */
package spark.client.core;

import java.io.Serializable;

/**
 * This class provides a storage location for an attribute schema.
 */
public final class AttributeSchema implements Serializable {
    private static final long serialVersionUID = 1;

    String name;
    String label;
    String instruction;
    int type;
    int length;
    int decimals;
    boolean editable;
    boolean required;
    boolean visible;
    boolean monitored;
    String value;
    String choices;
    String calculation;
    String pattern;

    public AttributeSchema(String name, String label, String instruction, String type,  String length, String decimals,
                           String editable, String required, String visible, String monitored, String value, String choices,
                           String calculation, String pattern) {

        this.name = name;
        this.label = label;
        this.instruction = instruction;
        this.type = ((type == null) || (type.length() == 0)) ? Attribute.Type.TEXT : Attribute.Type.getValueOf(type);
        // Non-empty text must be a plain integer: "12" gives 12, while " 12" or "1.5" throws
        // NumberFormatException out of the constructor.
        this.length = ((length == null) || (length.length() == 0)) ? 0 : Integer.parseInt(length);
        this.decimals = ((decimals == null) || (decimals.length() == 0)) ? 0 : Integer.parseInt(decimals);
        // Flags default to true when missing or empty. Otherwise only "true", in any case, gives
        // true, so "yes" or "1" gives false. The same rule sets required, visible and monitored,
        // so an attribute with none of these given is editable, required, visible and monitored.
        this.editable = (editable == null) || (editable.length() == 0) || Boolean.parseBoolean(editable);
        this.required = (required == null) || (required.length() == 0) || Boolean.parseBoolean(required);
        this.visible = (visible == null) || (visible.length() == 0) || Boolean.parseBoolean(visible);
        this.monitored = (monitored == null) || (monitored.length() == 0) || Boolean.parseBoolean(monitored);
        this.value = value;
        this.choices = choices;
        this.calculation = calculation;
        this.pattern = pattern;
    }

    public final String getName() {
        return name;
    }

    public final String getLabel() {
        return label;
    }

    public final String getInstruction() {
        return instruction;
    }

    public final int getType() {
        return type;
    }

    public final int getLength() {
        return length;
    }

    public final int getDecimals() {
        return decimals;
    }

    public final String getChoices() {
        return choices;
    }

    public final String getCalculation() {
        return calculation;
    }

    public final String getPattern() {
        return pattern;
    }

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
     * A blank or whitespace-only calculation counts as none.
     */
    public final boolean hasCalculation() {
        return (calculation != null && !calculation.trim().isEmpty());
    }

    public final boolean hasPattern() {
        return (pattern != null && !pattern.trim().isEmpty());
    }

    /**
     * Returns the attribute value.
     */
    public final String getValue() {
        return value;
    }

    /**
     * Only the four flags have setters.
     */
    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    public final void setRequired(boolean required) {
        this.required = required;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }
}
