/*
 * Builds a form panel for one step of an entity task. Content supplies the step's attributes, a
 * Field is made for each, and the array goes to FieldPanel.setFields with the entity's view
 * orientation. taskFields keeps the same Field objects, so getFieldsMap can index them by name
 * afterwards.
 */
package spark.android.ui;

import java.util.ArrayList;
import java.util.HashMap;

import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.client.core.Entity;

/**
 * Class representing a panel with an entity task
 */
public final class EntityTaskPanel extends FieldPanel {
	String task;
	ArrayList<Field> taskFields;

	/**
	 * Create an entity task view panel
	 */
	public EntityTaskPanel(Entity entity, String task, String step, String instructions) {
		super(instructions);
		this.task = task;
		// Hints replace labels whenever the task is configured not to show labels.
		this.useHints = !Content.getInstance().getTaskShowLabels(entity.entityName, task);

		// Add task fields
		this.taskFields = new ArrayList<>();
		Attribute[] taskAttributes = Content.getInstance().getTaskAttributes(entity.entityName, task, step);
		Field[] fields = new Field[taskAttributes.length];
		for (int i=0; i < fields.length; i++) {
			Attribute attr = taskAttributes[i];
			// Editable and required flags are taken from the attribute unchanged, unlike the
			// entity view panel.
			fields[i] = new Field(entity, attr.name, attr.label, attr.instruction, attr.type, attr.length, attr.decimals, attr.editable, attr.required, attr.visible, attr.monitored, null, attr.choices, attr.calculation, attr.pattern);
			this.taskFields.add(fields[i]);
		}
		this.setFields(fields, Content.getInstance().getViewOrientation(entity.entityName));
	}

	/**
	 * Get field map
	 */
	public HashMap<String, Field> getFieldsMap() {
		// A new map is built on each call; if two fields share a name, the later one wins.
		HashMap<String, Field> fieldsMap = new HashMap<>();
		for (Field field : this.taskFields)
			fieldsMap.put(field.fieldName, field);
		return fieldsMap;
	}
}
