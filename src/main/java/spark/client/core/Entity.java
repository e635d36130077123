package spark.client.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import spark.common.core.Utilities;

public final class Entity implements Serializable, Comparable<Entity> {
	private static final long serialVersionUID = 1L;

	public Entity parent;
	public String entityName;
	public ArrayList<String> entityIDs;
	public HashMap<String, Object> entityData;
	public double distance;
	private String entityImage;
	private String entityGroup;
	private String entityLocation;
	private String entityColor;
	private String entityLabel;
	private String entityInfo;
	private int entityCount;

	/**
	 * @param eName
	 * 			The name of the entity to add
	 * @param parentEntity
	 *			The parent of this entity to add
	 */
	public Entity(String eName, Entity parentEntity) {
		// Stays -1 until setCount is called.
		entityCount = -1;
		entityGroup = "";
		entityName = eName;
		parent = parentEntity;
		if (entityName != null && parent != null) {
			EntitySchema entitySchema = Content.getInstance().getEntitySchema(entityName);
			// If no schema is found, entityIDs and entityData are left empty and no setter runs.
			if (entitySchema != null) {
				entityIDs = new ArrayList<String>(entitySchema.IDs.size());
				// entityData must exist before the setters below run, because they write reserved
				// "***...***" keys into it.
				entityData = new HashMap<String, Object>(entitySchema.attributes.size());
				setLabel(entitySchema.label);
				String name;
				setImage(entitySchema.image);
				// Replaces the "" set above with null. getGroup still returns "".
				setGroup(null);
				setLocation(null);
				setColor(null);
				setInfo(null);
				ArrayList<String> idTokens = Content.getInstance().getIDs(entityName);
				// ID values are taken from the parent's data. A name that repeats is added to
				// entityIDs once, and its data entry is simply overwritten.
				for (Iterator<String> it = idTokens.iterator(); it.hasNext();) {
					name = it.next();
					if (!entityIDs.contains(name)) {
						entityIDs.add(name);
					}
					entityData.put(name, parent.entityData.get(name));
				}
				EntitySchema parentEntitySchema = Content.getInstance().getEntitySchema(parent.entityName);
				if (parentEntitySchema != null) {
					if (!parentEntitySchema.listAttributes.isEmpty()) {
						AttributeSchema currAttribute;
						String attName;
						String entityGroupBy;
						// Copies only the first visible parent list attribute that has a non-null
						// value, skipping the child's groupBy attribute. The break stops after
						// one.
						for (int i = 0; i < parentEntitySchema.listAttributes.size(); i++) {
							attName = parentEntitySchema.listAttributes.get(i);
							currAttribute = parentEntitySchema.attributes.get(attName);
							if (currAttribute != null) {
								if (entitySchema.groupBy != null) {
									entityGroupBy = entitySchema.groupBy;
								} else {
									entityGroupBy = "";
								}
								if ((currAttribute.visible) && (!attName.equals(entityGroupBy))) {
									Object label = parent.entityData.get(attName);
									if (label != null) {
										entityData.put(attName, label);
										break;
									}
								}
							}
						}
					}
					// Runs only after the ID and label values have been copied, so the call sees
					// the filled entityIDs and entityData.
					Content.getInstance().setNodeLinkValue(parentEntitySchema, entityName, parent, this.entityIDs, this.entityData);
				}
			} else {
				entityIDs = new ArrayList<String>(0);
				entityData = new HashMap<String, Object>(0);
			}
		} else {
			// With no name or no parent there is no schema lookup, and the label, image and other
			// fields stay null.
			entityIDs = new ArrayList<String>(0);
			entityData = new HashMap<String, Object>(0);
		}
	}

	/**
	 * @return
	 * 			The image path of this entity
	 */
	public final String getImage() {
		return entityImage;
	}

	/**
	 * @param image
	 * 			The image path to set for this entity
	 */
	public final void setImage(String image) {
		entityImage = image;
		// A blank image falls back to the schema image. The key is removed only when both are
		// blank.
		if (entityImage == null || entityImage.trim().isEmpty()) {
			EntitySchema schema = Content.getInstance().getEntitySchema(this.entityName);
			if (schema != null) {
				entityImage = schema.image;
			}
		}
		String key = "***entityImage***";
		if (entityImage == null || entityImage.trim().isEmpty()) {
			entityData.remove(key);
		} else {
			entityData.put(key, entityImage);
		}
	}

	/**
	 * @return
	 * 			The name of the group which this entity belongs to
	 */
	public final String getGroup() {
		return entityGroup != null ? entityGroup : "";
	}

	/**
	 * @param group
	 * 			The name of the group to set which this entity belongs to
	 */
	public final void setGroup(String group) {
		entityGroup = group;
		String key = "***entityGroup***";
		if (entityGroup == null || entityGroup.trim().isEmpty()) {
			entityData.remove(key);
		} else {
			entityData.put(key, entityGroup);
		}
	}

	/**
	 * @return
	 * 			The color in hex format (eg: #ff0000) of this entity
	 */
	public final String getColor() {
		return entityColor != null ? entityColor : "";
	}

	/**
	 * @param color
	 * 			The color in hex format (eg: #ff0000) to set for this entity
	 */
	public final void setColor(String color) {
		entityColor = color;
		String key = "***entityColor***";
		// The field keeps any value, but only values starting with "#" are mirrored into
		// entityData. For example, "red" is stored in the field but not in the map.
		if (entityColor == null || entityColor.trim().isEmpty() || !entityColor.startsWith("#")) {
			entityData.remove(key);
		} else {
			entityData.put(key, entityColor);
		}
	}

	/**
	 * @return
	 * 			The location of this entity in string format
	 */
	public final String getLocation() {
		// Falls back to the value mirrored in entityData when the field is null or empty.
		return entityLocation != null && !entityLocation.isEmpty() ? entityLocation : (String) entityData.get("***entityLocation***");
	}

	/**
	 * @param location
	 * 			The location in string format to set for this entity
	 */
	public final void setLocation(String location) {
		// The stored value is the standardized form, and a blank result becomes null.
		entityLocation = Utilities.standardizeLatLon(location);
		String key = "***entityLocation***";
		if (entityLocation == null || entityLocation.trim().isEmpty()) {
			entityLocation = null;
			entityData.remove(key);
		} else {
			entityData.put(key, entityLocation);
		}
	}

	/**
	 * @return
	 * 			The label of this entity
	 */
	public final String getLabel() {
		return entityLabel != null ? entityLabel : "";
	}

	/**
	 * @param label
	 * 			The label to set for this entity
	 */
	public final void setLabel(String label) {
		entityLabel = label;
	}

	/**
	 * @return
	 * 			The count of this entity
	 */
	public final int getCount() {
		return entityCount;
	}

	/**
	 * @param count
	 * 			The count to set for this entity
	 */
	public final void setCount(int count) {
		entityCount = count;
	}

	/**
	 * @return
	 * 			The information for this entity
	 */
	public final String getInfo() {
		return entityInfo != null ? entityInfo : "";
	}

	/**
	 * @param info
	 * 			The information to set for this entity
	 */
	public final void setInfo(String info) {
		entityInfo = info;
	}

	/**
	 * Releases the reference to the parent entity
	 */
	public final void dealloc() {
		// Only the parent reference is dropped. Values already copied from the parent remain in
		// entityData.
		parent = null;
	}

	/**
	 * @return
	 * 			The ID values of this entity, each followed by "|"
	 */
	public final String getIDs() {
		if (entityName != null && entityData != null) {
			EntitySchema entitySchema = Content.getInstance().getEntitySchema(entityName);
			if (entitySchema != null) {
				StringBuilder ids = new StringBuilder();
				// Follows the schema's ID order, not entityIDs. A missing value is appended as
				// "null". For example, IDs [a, b] with only a=1 give "1|null|".
				for (Iterator<String> it = entitySchema.IDs.iterator(); it.hasNext();) {
					ids.append(entityData.get(it.next())).append("|");
				}
				return ids.toString();
			}
		}
		return null;
	}

	@Override
	public final String toString() {
		return "Name: " + entityName + "\nIDs: " + entityIDs + "\nImage: " + entityImage + "\nLabel: " + entityLabel + "\nGroup: " + entityGroup + "\nLocation: " + entityLocation + "\nColor: " + entityColor + "\nInfo: " + entityInfo + "\nCount: " + entityCount + "\nData: " + entityData;
	}

	/**
	 * @return
	 * 			The JSON object form of this entity
	 */
	public final JSONObject toJSON() {
		JSONObject entityJSON = new JSONObject();
		try {
			entityJSON.put("entityName", entityName);

			JSONArray entityIDs = new JSONArray();
			for (String entityIDToken : this.entityIDs) {
				entityIDs.put(entityIDToken);
			}
			entityJSON.put("entityIDs", entityIDs);

			JSONObject entityData = new JSONObject();
			for (Map.Entry<String, Object> entry : this.entityData.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				entityData.put(key, value);
			}
			entityJSON.put("entityData", entityData);
			// org.json drops a key whose value is null, so unset fields are left out; fromJSON
			// checks has() for each of them.
			entityJSON.put("entityImage", this.entityImage);
			entityJSON.put("entityGroup", this.entityGroup);
			entityJSON.put("entityLocation", this.entityLocation);
			entityJSON.put("entityColor", this.entityColor);
			entityJSON.put("entityLabel", this.entityLabel);
			entityJSON.put("entityInfo", this.entityInfo);
			entityJSON.put("entityCount", this.entityCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entityJSON;
	}

	/**
	 * @param entityJSON
	 * 		The JSON object to convert into this entity
	 */
	public final void fromJSON(JSONObject entityJSON) {
		try {
			this.entityName = entityJSON.getString("entityName");

			JSONArray entityIDs = entityJSON.getJSONArray("entityIDs");
			for (int i = 0; i < entityIDs.length(); i++) {
				// Appends to the existing entityIDs and entityData rather than replacing them, so
				// both must already be non-null. A JSONException part way through leaves the
				// earlier fields applied.
				this.entityIDs.add(entityIDs.getString(i));
			}

			JSONObject entityData = entityJSON.getJSONObject("entityData");
			Iterator<String> keys = entityData.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = entityData.get(key);
				this.entityData.put(key, value);
			}

			if (entityJSON.has("entityImage")) {
				// Fields are assigned directly, bypassing the setters, so the reserved keys in
				// entityData come only from the JSON's own entityData.
				this.entityImage = entityJSON.getString("entityImage");
			}

			if (entityJSON.has("entityGroup")) {
				this.entityGroup = entityJSON.getString("entityGroup");
			}

			if (entityJSON.has("entityLocation")) {
				this.entityLocation = entityJSON.getString("entityLocation");
			}

			if (entityJSON.has("entityColor")) {
				this.entityColor = entityJSON.getString("entityColor");
			}

			if (entityJSON.has("entityLabel")) {
				this.entityLabel = entityJSON.getString("entityLabel");
			}

			if (entityJSON.has("entityInfo")) {
				this.entityInfo = entityJSON.getString("entityInfo");
			}

			if (entityJSON.has("entityCount")) {
				this.entityCount = entityJSON.getInt("entityCount");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final int compareTo(Entity entity) {
		return compareEntities(this, entity);
	}

	public static Comparator<Entity> entityComparator = new Comparator<Entity>() {
		@Override
		public int compare(Entity entity1, Entity entity2) {
			return compareEntities(entity1, entity2);
		}
	};

	/**
	 * @param entity1
	 * 			The first entity to compare
	 * @param entity2
	 *			The second entity to compare
	 * @return
	 * 		A negative value if the first entity comes before the second, a positive value if it comes after,
	 * 		zero if their labels (or names) are equal ignoring case; null entities come last
	 */
	private static int compareEntities(Entity entity1, Entity entity2) {
		int i;
		// Null entities sort last. When both are null, the result is 0.
		if (entity1 == null) {
			i = entity2 == null ? 0 : 1;
		} else if (entity2 == null) {
			i = -1;
		} else {
			// An empty label falls back to entityName, and the comparison ignores case.
			String value1 = !entity1.getLabel().isEmpty() ? entity1.getLabel() : (entity1.entityName != null ? entity1.entityName : "");
			String value2 = !entity2.getLabel().isEmpty() ? entity2.getLabel() : (entity2.entityName != null ? entity2.entityName : "");
			i = value1.compareToIgnoreCase(value2);
		}
		return i;
	}
}
