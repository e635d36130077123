/*
 * Builds the form panel for viewing or inserting one entity. It adds a small map only when
 * mapping, location services and the API client are all available and the entity's location is
 * non-empty and contains a comma. Each view attribute becomes a Field whose editability depends on
 * the content handler's permissions. After setFields, one pass sets visibility and a second pass
 * sets the formatted values.
 */
package spark.android.ui;

import java.util.ArrayList;

import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.client.core.Entity;

/**
 * Class representing a panel with an entity view
 */
public final class EntityViewPanel extends FieldPanel {
	transient MapLite mapLite;

	/**
	 * Create an entity view panel
	 */
	public EntityViewPanel(Entity entity, boolean inserting) {
		super(null);
		String location = entity.getLocation();
		// Hints are used when the view is configured without labels.
		this.useHints = !Content.getInstance().getViewLabels(entity.entityName);
		// Create map view if entity has location
		this.mapLite = (Controller.getInstance().isMappingSupported && Controller.getInstance().hasLocationServices() && Controller.getInstance().getGoogleApiClient().isConnected() && location != null && !location.isEmpty() && location.contains(",")) ? new MapLite(entity) : null;
		// Add view fields
		ArrayList<String> ids = Content.getInstance().getIDs(entity.entityName);
		Attribute[] viewAttributes = Content.getInstance().getViewAttributes(entity.entityName);
		Field[] fields = new Field[viewAttributes.length];
		for (int i=0; i < fields.length; i++) {
		    Attribute attr = viewAttributes[i];
			// Since && binds tighter than ||, inserting needs only create permission, while
			// editing needs update permission and the attribute must not be an ID; ID attributes
			// therefore stay editable on insert.
			boolean allowEdit = (inserting && Content.getInstance().activeContentHandler.createAllowed(entity.entityName, Content.getInstance().activeContent.userID) || !inserting && Content.getInstance().activeContentHandler.updateAllowed(entity.entityName, Content.getInstance().activeContent.userID) && !ids.contains(attr.name));
			// A field counts as required only when it is also editable.
			fields[i] = new Field(entity, attr.name, attr.label, attr.instruction, attr.type, attr.length, attr.decimals, attr.editable && allowEdit, attr.required && attr.editable && allowEdit, attr.visible, attr.monitored, null, attr.choices, attr.calculation, attr.pattern);
		}
		this.setFields(fields, Content.getInstance().getViewOrientation(entity.entityName));
		// Set field values
		String fieldValue;
		for (int i=0; i < fields.length; i++) {
			Attribute attr = viewAttributes[i];
			// The attribute's own value is the fallback when the entity has no data for it;
			// otherwise the stored value is formatted for display.
			fieldValue = attr.value;
			Object value = entity.entityData.get(attr.name);
			if (value != null)
				fieldValue = Content.getInstance().formatValue(attr.name, value, attr.type, attr.decimals, true);
			boolean fieldVisible = attr.visible;
			// Empty read-only fields are hidden unless they are calculated, special or checkable,
			// since those may still show something.
			if ((fieldValue == null || fieldValue.trim().isEmpty()) && !fields[i].fieldEditable && !fields[i].hasCalculation() && !Attribute.isSpecialAttribute(fields[i].fieldType) && !Attribute.isCheckableAttribute(fields[i].fieldType))
				fieldVisible = false;
			fields[i].setVisible(fieldVisible);
		}
		// Values are applied only after every field's visibility has been set.
		for (int i=0; i < fields.length; i++) {
			Attribute attr = viewAttributes[i];
			fieldValue = attr.value;
			Object value = entity.entityData.get(attr.name);
			if (value != null)
				fieldValue = Content.getInstance().formatValue(attr.name, value, attr.type, attr.decimals, true);
			fields[i].setValue(fieldValue);
		}
	}
}
