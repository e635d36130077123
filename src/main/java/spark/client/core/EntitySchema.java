/*
 * Holds the display, search, task, map and security settings of one named entity as public mutable
 * fields, with each collection field created empty. Lists such as tasks and nodes sit beside maps
 * keyed by string that carry per-entry titles, images, instructions, flags and steps. clone()
 * yields a deep copy by writing the object to an in-memory object stream and reading it back, so a
 * successful copy shares no lists or maps with the original.
 */
package spark.client.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable is what lets clone() round-trip the object through object streams, and Cloneable
 * keeps super.clone() from throwing CloneNotSupportedException.
 */
public final class EntitySchema implements Serializable, Cloneable {
    /**
     * Fixed so the stream written in clone() reads back as the same class version.
     */
    private static final long serialVersionUID = 1L;

    public String name;
	public String label;
	public String image;
	public String insertTask;

	/**
	 * The constructor capacities are only initial sizes; every list and map grows as entries are
	 * added.
	 */
	public java.util.ArrayList<String> IDs = new java.util.ArrayList<>(3);
	public java.util.ArrayList<String> searchAttributes = new java.util.ArrayList<>(5);
	public String searchInstructions = null;
    public boolean searchShowDialog = false;
	public boolean searchShowLabels = false;
    public boolean searchShowRemember = true;
	public java.util.ArrayList<String> filterAttributes = new java.util.ArrayList<>(3);
	public java.util.ArrayList<String> listAttributes = new java.util.ArrayList<>(3);
	public java.util.ArrayList<String> viewAttributes = new java.util.ArrayList<>(10);
	public java.util.ArrayList<String> nodes = new java.util.ArrayList<>(5);
	public java.util.HashMap<String, String> nodeLinks = new java.util.HashMap<>(5);
	public java.util.HashMap<String, String> nodeImages = new java.util.HashMap<>(5);
	public java.util.ArrayList<String> tasks = new java.util.ArrayList<>(3);
	public java.util.HashMap<String, String> taskTitles = new java.util.HashMap<>(3);
	public java.util.HashMap<String, String> taskImages = new java.util.HashMap<>(3);
	public java.util.HashMap<String, java.util.ArrayList<String>> taskAttributes = new java.util.HashMap<>(3);
	public java.util.HashMap<String, String> taskInstructions = new java.util.HashMap<>(3);
    /**
     * These three maps store their flags as strings, unlike the boolean search flags above.
     */
    public java.util.HashMap<String, String> taskShowDialogs = new java.util.HashMap<>(3);
    public java.util.HashMap<String, String> taskShowLabels = new java.util.HashMap<>(3);
    public java.util.HashMap<String, String> taskCheckNetworks = new java.util.HashMap<>(3);
	public java.util.HashMap<String, java.util.ArrayList<String>> taskSteps = new java.util.HashMap<>(3);
	public java.util.HashMap<String, AttributeSchema> attributes = new java.util.HashMap<>(20);

	public int rowLimit = 25;

	public String chart = "";
	public String labelOrientation = "auto";

	public boolean useImageOnList = true;
	public boolean useImageOnMap = true;

	public boolean showLabels = true;
	public boolean showHeaders = true;
	public boolean showImageHeader = false;
    public boolean showDevicesOnMap = false;
    public boolean showTasksOnList = false;
	public boolean showMapOnly = false;
	public boolean showNodes = true;

    public boolean listSortable = true;
    public boolean listAutoLoad = false;
	public boolean listSwipeRefresh = false;
	public boolean listCardLayout = false;
	public String listOrientation = "vertical";

    public boolean sortNodes = true;

	public boolean offlineCache = false;
	public boolean offlineQueue = false;

	public String groupBy = "";

	public int imageWidth = 0;
	public int imageRounded = 0;

    public boolean mapMarkerCentered = true;
    public boolean mapOverlayEnabled = false;
    public boolean mapStatsEnabled = false;
    public boolean mapPreloadEnabled = false;
    public int mapMarkerWidth = 0;
    public int mapMarkerCircleRadius = 0;
    public String mapMarkerCircleColor = null;
    public boolean mapMarkerFlat = false;

	/**
	 * ContentHandlerImpl.getSecurity uses this value as the starting permission set of a freshly
	 * built Security cache entry.
	 */
	public int securityPermissions = 0;

	/**
	 * Only the name is set here; every other field keeps the default written above, and a null
	 * name is stored as given.
	 */
	public EntitySchema(String name) {
		this.name = name;
	}

	// BEGIN SECTION: Cloning

	// Deep copy through serialization; falls back to the shallow copy on failure
	@Override
	public Object clone() throws CloneNotSupportedException {
        // Taken first so there is a copy to return if serialization fails; that copy shares every
        // list and map with this object.
        Object clone = super.clone();

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            // Writes the whole reachable graph, including the AttributeSchema values; any object
            // in it that cannot be serialized throws, and the catch below handles it.
            out.writeObject(this);
            out.flush();
            out.close();

            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            // The deserialized object replaces the shallow copy, giving fresh lists and maps.
            clone = in.readObject();
            in.close();
        } catch (Exception e) {
            // Any failure, whether IO or class lookup, is only printed, so the caller receives the
            // shallow copy without an exception.
            e.printStackTrace();
        }

        return clone;
	}

	// END SECTION: Cloning
}
