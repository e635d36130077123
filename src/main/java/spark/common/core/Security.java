/*
 * Keeps access rights as one int bitmask that callers set by flag, by whole value or from JSON,
 * and test with allow. The constructor and the fallback in toSecurity both grant only Read and
 * Execute. toJSON and toSecurity carry the mask as a "permissions" number, and clone copies it
 * through Java serialization.
 */
package spark.common.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * Enforces access restrictions to entities, attributes and service actions.
 * 
 */
public final class Security implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	private int permissions = 0;
	
	/**
	 * Security permissions.
	 * 
	 */
	public static class Permission {
		public final static int None = 0;
		/**
		 * All is -1, so every bit is set and allow grants any request.
		 */
		public final static int All = -1;
		public final static int Create = 2;
		public final static int Read = 4;
		public final static int Update = 8;
		public final static int Delete = 16;
		public final static int Execute = 32;
	}

	public Security() {
		// Read (4) plus Execute (32) gives a default mask of 36.
		setPermissions(false, true, false, false, true);
	}
	
	public final int getPermissions() {
		return permissions;
	};
	
	public final void setPermissions(int permissions) {
		this.permissions = permissions;
	};
	
	public final void setPermission(int permission, boolean value) {
		if (value)
			this.permissions |= permission;
		else {
			// Clears only the given bits; with a mask of 36, clearing Read leaves 32.
			this.permissions &= ~permission;
		}
	};
	
	public final void setPermissions(boolean create, boolean read, boolean update, boolean delete, boolean execute) {
		// Resets first, so any flag passed as false ends up cleared.
		this.permissions = 0;
		if (create)
			this.permissions |= Permission.Create;
		if (read)
			this.permissions |= Permission.Read;
		if (update)
			this.permissions |= Permission.Update;
		if (delete)
			this.permissions |= Permission.Delete;
		if (execute)
			this.permissions |= Permission.Execute;
	};
	
	public final boolean allow(int permission) {
		// Every requested bit must be present: a mask of 36 with Read|Update (12) gives 36&12=4,
		// not 12, so false. None (0) always passes.
		return (this.permissions == Permission.All || (this.permissions & permission) == permission);
	};
  
  public final String toJSON() throws Exception {
  	JSONObject jsonObject = new JSONObject();
    jsonObject.put("permissions", permissions);
    String json = jsonObject.toString();
    json = new String(json.getBytes("UTF-8"), "UTF-8");
    return json;
  }
  
  public final void toSecurity(String json) throws Exception {
  	// Input not wrapped in braces falls back to the default 36, but braced JSON without
  	// "permissions" makes getInt throw.
  	if (json == null || json.isEmpty() || !json.startsWith("{") || !json.endsWith("}")) {
  		setPermissions(false, true, false, false, true);
  	}
  	else {
	    JSONObject jsonObject = new JSONObject(json);
	    permissions = jsonObject.getInt("permissions");
  	}
  };
  
  /**
   * Returns a deep copy made through serialization.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
  	// This shallow copy is returned only if the serialization round trip fails.
  	Object copy = super.clone();
	  try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(this);
			out.flush();
			out.close();
	
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			copy = in.readObject();
			in.close();
	  }
	  catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
	  }
	  return copy;
  }
  
}
