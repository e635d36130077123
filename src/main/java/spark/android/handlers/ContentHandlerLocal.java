/*
 * Serves content requests from an on-device SQLite store in which each named file is a table of
 * JSON text rows, and supplies the routines that write, merge, read and size those tables.
 * service() wraps its work in the preService/onInit and onReturn/postService hooks and passes
 * Update, Insert, Delete and Run to the superclass. It then answers List, Select and Count: a
 * request with one id reads the stored record directly, while one with more ids reads a child list
 * inside the parent's JSON or uses the onGetList, onGetView and onGetNodes hooks. Each table has
 * the columns name, id and json; data rows have a null name, and one file record with an empty id
 * keeps a row count in its name as the file name, a colon and the count. The fileName field, set
 * by single-id requests, is shared with later multi-id requests and with removeAll(), and most
 * database methods pass failures to onException instead of throwing, then call
 * SQLiteDatabase.releaseMemory().
 */
package spark.android.handlers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import spark.android.ui.AbstractContentHandler;
import spark.android.ui.Controller;
import spark.client.core.Attribute;
import spark.client.core.AttributeSchema;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntitySchema;
import spark.common.core.Message;
import spark.common.core.Security;

/**
 * Local handler whose read paths turn stored JSON into HashMaps of strings and lists of HashMaps,
 * the shape service() puts into msg.entityRows.
 */
public class ContentHandlerLocal extends AbstractContentHandler
{
	private static final long serialVersionUID = 1L;

	//Member Data
	public String fileName = null;

	//**********************************************************************************************

	public ContentHandlerLocal()
	{
		super();
	}

	//**********************************************************************************************

	//For Home content of the content handler...
	public Comparator<Entity> getHomeComparator()
	{
		//Allow default sort...
		return Entity.entityComparator;
	}

	//**********************************************************************************************

	@Override
	public HashMap<String,Object> onEntityCreate(Message msg) throws Exception
	{
		// No local record is created, so an empty map with no generated values is returned.
		return new HashMap<String,Object>(1);
	}

	//**********************************************************************************************

	@Override
	public boolean onEntityUpdate(Message msg) throws Exception
	{
		// Updates need no extra work at this level and always report success.
		return true;
	}

	//**********************************************************************************************

	@Override
	public boolean onEntityDelete(Message msg) throws Exception
	{
		// Deletes likewise always report success without touching the tables here.
		return true;
	}

	//**********************************************************************************************

	@Override
	public boolean onRunTask(Message msg) throws Exception
	{
		// Task runs are left to the superclass unchanged.
		return super.onRunTask(msg);
	}

	//**********************************************************************************************

	@Override
	public Message service(Message msg) throws Exception
	{
		// The setup hooks run before any dispatch, so both the superclass and the code below see
		// an initialised message.
		preService(msg);
		onInit(msg);

		// Preset to Error so that any path below that sets no code of its own, such as an action
		// not handled there, returns Error.
		msg.returnCode = Message.ReturnCode.Error;

		// Write and run actions replace msg with the superclass result, yet processing then
		// continues into the id handling below with that returned message.
		switch(msg.serviceAction)
		{
			case Message.Action.Update:
			case Message.Action.Insert:
			case Message.Action.Delete:
			case Message.Action.Run:
				//Not supported for on device...
				msg=super.service(msg);
				break;
		}

		// With no ids nothing is read and only the closing hooks run.
		if(!msg.entityIDs.isEmpty())
		{
			// The name of the first id field is looked up in entityData, giving the record id that
			// every retrieve() below uses.
			String id=(String)msg.entityData.get(msg.entityIDs.get(0));

			// The number of id fields picks the level: one id addresses a top-level record in the
			// file named by entityName, more ids address an item inside a child list of that
			// record.
			switch(msg.entityIDs.size())
			{
				case 0:

					//Show error as unknown parameters...
					if(msg.serviceAction==Message.Action.Select)
					{
						showWarning(getDisplayUtilities().translateText("An unknown error occurred, please select another and try again."));

						try
						{
							//Deliberately raise an exception so it gets reported...
							int x=9/0;
						}

						catch(Exception x)
						{
							reportException(x);
						}
					}

					msg=super.service(msg);
					break;

				case 1:
				{
					// Kept in the field so later multi-id requests for child nodes, and
					// removeAll(), work on this same table; those calls depend on a single-id
					// request having set it first.
					fileName=msg.entityName;

					// retrieve() gives an empty map, not null, when the table or row is missing,
					// so the branches below end in RecordNotFound for Select and Count.
					HashMap<String,Object> entity=retrieve(fileName, id);
					switch(msg.serviceAction)
					{
						case Message.Action.List:
						{
							msg.entityRows.clear();
							// A List at this level ignores the single record and returns the
							// flattened attributes of every data row in the file.
							msg.entityRows.addAll(retrieveAll(fileName));
							msg.rowsFound=msg.entityRows.size();
							msg.returnCode=(msg.entityRows.isEmpty()? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound);
							break;
						}
						case Message.Action.Select:
						{
							if(entity!=null)
							{
								msg.entityRows.clear();
								// An empty map means the id was not found, leaving the rows empty
								// and the code RecordNotFound.
								if(!entity.isEmpty())
									msg.entityRows.add(entity);
								msg.returnCode=(msg.entityRows.isEmpty()? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound);
							}
							break;
						}

						case Message.Action.Count:
						{
							if(entity!=null)
							{
								// Collects child-node counts in request order; nodes whose list is
								// missing or empty are left out.
								LinkedHashMap<String,Integer> nodes=new LinkedHashMap<String,Integer>(3);
								// Only the node names the caller placed in msg.entityNodes are
								// checked, and their incoming values are replaced. Example: a
								// request for {lines, notes} against a record holding three lines
								// and no notes yields {lines: 3}.
								Iterator<String> iterator=msg.entityNodes.keySet().iterator();
								String node;
								ArrayList<HashMap<String,Object>> items;

								//Check each entity node to see if child nodes exist...
								while(iterator.hasNext())
								{
									node=iterator.next();

									// retrieve() keeps child nodes as ArrayLists and plain
									// attributes as strings, so this cast expects each requested
									// key to name a child node.
									items=(ArrayList<HashMap<String,Object>>)entity.get(node);
									if(items!=null&&!items.isEmpty())
									{
										nodes.put(node, items.size());
										Attribute[] attributes=Content.getInstance().getListAttributes(node);
										// If the node's list has exactly one attribute and its
										// type is HREF, URL or HTML, the row count is replaced with -1.
										if(attributes.length==1&&
											(attributes[0].type==Attribute.Type.HREF||
												attributes[0].type==Attribute.Type.URL||
												attributes[0].type==Attribute.Type.HTML))
										{
											nodes.put(node, -1);
										}
									}
								}

								//Check to see if anything exists...
								msg.entityNodes.clear();
								// The request is replaced by only the nodes that have items, so an
								// empty result leads to RecordNotFound below.
								msg.entityNodes.putAll(nodes);
							}

							//Set return code...
							msg.returnCode=(msg.entityNodes.isEmpty()? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound);
							break;
						}
					}

					break;
				}

				//Nodes, detail...
				default:
				{
					HashMap<String,Object> entity;
					HashMap<String,Object> item;

					switch(msg.serviceAction)
					{
						case Message.Action.List:
						{
							// A subclass may supply the rows itself through onGetList(); a null
							// return falls back to the child list stored in the parent record.
							ArrayList<HashMap<String,Object>> items=onGetList(msg);

							//Total count via onGetList() if available, otherwise generate count of loaded rows...
							if(items!=null)
							{
								msg.entityRows.clear();
								msg.entityRows.addAll(items);
								// Keeps a larger total already set by onGetList(). Example:
								// rowsFound 250 with 50 rows loaded stays 250, while a preset of
								// -1 becomes 50.
								if(msg.rowsFound<0||msg.rowsFound<msg.entityRows.size())
									msg.rowsFound=msg.entityRows.size();

								msg.returnCode=(msg.entityRows.isEmpty()? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound);
							}

							//Default returned attributes of node...
							else
							{
								msg.entityRows.clear();
								// Reads the parent record from the table named by the fileName
								// field and returns the child list stored under msg.entityName.
								entity=retrieve(fileName, id);
								if(entity!=null)
								{
									items=(ArrayList<HashMap<String,Object>>)entity.get(msg.entityName);
									if(items!=null&&!items.isEmpty())
										msg.entityRows.addAll(items);
								}

								msg.rowsFound=msg.entityRows.size();
								msg.returnCode=(msg.entityRows.isEmpty()? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound);
							}

							break;
						}
						case Message.Action.Select:
						{
							//Requested data directly via onGetView() if available...
							entity=onGetView(msg);
							// A record from onGetView() is returned as the single row; a null
							// makes the code search the stored child list instead.
							if(entity!=null)
							{
								msg.entityRows.clear();
								msg.entityRows.add(entity);
								msg.returnCode=(msg.entityRows.isEmpty()? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound);
							}

							//Find requested record in the parent's node list...
							else
							{
								// In this fallback the code stays at the preset Error unless a
								// matching item is found, so a missing parent or item returns
								// Error rather than RecordNotFound.
								msg.entityRows.clear();
								entity=retrieve(fileName, id);
								if(entity!=null)
								{
									ArrayList<HashMap<String,Object>> items=(ArrayList<HashMap<String,Object>>)entity.get(msg.entityName);

									// The record is matched on the second id field. The first
									// match ends the search.
									for(int i=0; items!=null&&i<items.size(); i++)
									{
										item=items.get(i);

										//Based on second id field...
										String id2=msg.entityIDs.get(1);
										// Item values are strings after retrieve(), so the request
										// value must be an equal String to match; a value of any
										// other type never matches.
										if(item.get(id2).equals(msg.entityData.get(id2)))
										{
											//Recreate hash map to unbind JSON...
											HashMap<String,Object> record = new HashMap<String,Object>();
											for(Map.Entry<String,Object> entry : item.entrySet())
											{
												String key = entry.getKey();
												Object value = entry.getValue();
												record.put(key, value);
											}

											//Return single record...
											msg.entityRows.add(record);
											msg.returnCode=(msg.entityRows.isEmpty()? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound);
											break;
										}
									}
								}
							}

							break;
						}
						case Message.Action.Count:
						{
							//Requested node information directly via onGetNodes()...
							LinkedHashMap<String,Integer> nodes=onGetNodes(msg);
							// Without onGetNodes() the code stays at Error, since multi-id Count
							// has no stored fallback.
							if(nodes!=null)
							{
								msg.entityNodes.clear();
								for(Map.Entry<String,Integer> node : nodes.entrySet())
								{
									String key = node.getKey();
									Integer value = node.getValue();
									// A null count is stored as -1, the same marker the single-id
									// Count uses.
									msg.entityNodes.put(key, (value==null? -1:value));
								}
								msg.returnCode=(msg.entityNodes.isEmpty()? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound);
							}

							break;
						}
					}

					break;
				}
			}
		}

		// Hooks run on every path.
		onReturn(msg);
		postService(msg);

		return msg;
	}

	//**********************************************************************************************

	public void createHomeEntitySchema(String entityName) throws Exception
	{
		// Does nothing if a schema already exists or if the home schema is missing. Otherwise it
		// clones the first home entity's schema, security and conditions under this name (loading
		// that entity's choice lists too). contentHomeEntities must not be empty.
		EntitySchema schema=(Content.getInstance().getEntitySchema(entityName));
		// An existing schema is kept untouched, so repeated calls for the same name do nothing.
		if(schema==null)
		{
			//Get home definition...
			String homeEntityName = Content.getInstance().activeContent.contentHomeEntities.get(0).entityName;

			//Add node based on home definition...
			EntitySchema homeSchema = Content.getInstance().getEntitySchema(homeEntityName);
			if(homeSchema!=null)
			{
				//Create new...
				schema=(EntitySchema)homeSchema.clone();
				// Only the label changes; attributes and other settings come from the clone of the
				// home entity's schema.
				schema.label=entityName;

				//Add to content...
				Content.getInstance().putEntitySchema(entityName, schema);

				//Bind security rights...
				Security entitySecurity=Content.getInstance().getEntitySecurity(homeEntityName);
				// Security is copied only when the home entity has an entry; otherwise the new
				// name gets none in securityCache.
				if(entitySecurity!=null)
					Content.getInstance().securityCache.put(entityName, (Security)entitySecurity.clone());

				//Bind choice lists and conditions of the home definition (failures ignored, as for other items)...
				try
				{
					// The two loader calls run before the lookup of the home conditions; any
					// exception stops the rest of this block without being reported, leaving the
					// schema and security already added in place.
					getChoiceLists(homeEntityName);
					getConditions(homeEntityName);
					Content.getInstance().conditions.put(entityName, Content.getInstance().getConditions(homeEntityName));
				}
				catch(Exception e) {}
			}
		}
	}

	//**********************************************************************************************


	//*** DATABASE INTERFACE **********************************************************************
	//**********************************************************************************************

	final public boolean recordExists(String fileName, String where, String[] whereArgs)
	{
		// A missing table counts as no match and skips the query.
		if(!fileExists(fileName))
			return false;

		String tablename = getTableName(fileName);
		SQLiteDatabase db = Controller.getInstance().getDBHelper().getReadableDatabase();
		Cursor dbCursor = null;
		boolean results = false;
		try
		{
			// The limit of one row is enough to prove existence; where and whereArgs follow
			// SQLiteDatabase.query rules, so a null where matches any row, the file record
			// included.
			dbCursor = db.query(tablename, null, where, whereArgs, null, null, null, "1");
			if(dbCursor!=null)
			{
				results =  dbCursor.getCount() > 0;
				if(!dbCursor.isClosed()) dbCursor.close();
			}
		}

		catch (Exception e)
		{
			// A query failure is reported and the method returns false.
			onException(e);
		}

		SQLiteDatabase.releaseMemory();
		return results;
	}

	//**********************************************************************************************

	final public void store(String fileName, String id, Entity entity, EntitySchema schema) throws Exception
	{
		//Unbind entity...
		JSONObject data=new JSONObject();

		String key;
		Object value;
		AttributeSchema attribute;
		// Every entry is written, formatted through the schema when the key has one; keys without
		// a schema keep their raw value, and only the non-special ones are logged.
		Iterator<Map.Entry<String,Object>> iterator=entity.entityData.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<String,Object> pair=iterator.next();
			key=pair.getKey();
			value=pair.getValue();

//FORMAT BASED ON ATTRIBUTE SCHEMA...
			attribute=schema.attributes.get(key);
			if(attribute!=null)
			{
				value=Content.getInstance().formatValue(attribute.getName(), value, attribute.getType(), attribute.getDecimals(), true);
				// PHOTO attributes are always stored as null, whatever formatValue() returned.
				if(attribute.getType() == Attribute.Type.PHOTO)
					value = null;
			}

			else if(!Message.isSpecialMessageKey(key))
				Log.e(Content.getInstance().appTitle, "No attribute schema found for: "+entity.entityName+"/"+key);

			data.put(key, value);
		}

		// The JSON overload does the insert, so the table must already exist through createFile().
		store(fileName, id, data);
	}

	//**********************************************************************************************

	final public void store(String fileName, String id, JSONObject data) throws Exception
	{
		String tablename = getTableName(fileName);
		SQLiteDatabase db = Controller.getInstance().getDBHelper().getWritableDatabase();
		try
		{
			// If the insert throws, setTransactionSuccessful() is skipped and endTransaction()
			// rolls the change back, with the error going to onException.
			db.beginTransaction();

			ContentValues values = new ContentValues();
			// A null name marks a data row, which retrieveAll() selects and the row-count queries
			// skip.
			values.putNull("name");
			values.put("id", id);
			values.put("json", data.toString());

			// The table has no unique key on id, so storing an id twice adds a second row, and the
			// id lookups read only one of them; the file record's count is not changed here.
			db.insertOrThrow(tablename, "", values);

			db.setTransactionSuccessful();
		}

		catch(Exception x)
		{
			onException(x);
		}

		finally
		{
			db.endTransaction();
		}

		SQLiteDatabase.releaseMemory();
	}

	//**********************************************************************************************

	final public void update(String fileName, String id, HashMap<String,Object> entityData, EntitySchema schema) throws Exception
	{
		String tablename = getTableName(fileName);
		// No table or a null id makes the call do nothing.
		if(!tableExists(tablename) || id == null)
			return;

		SQLiteDatabase db=Controller.getInstance().getDBHelper().getWritableDatabase();
		try
		{
			db.beginTransaction();

			// The current JSON is read first so new values are merged into it instead of replacing
			// the whole row.
			Cursor dbCursor = db.query(tablename, new String[]{"id, json"}, "id=?", new String[]{id}, null, null, "id");
			if(dbCursor != null)
			{
				// A missing id changes nothing, but the transaction still commits.
				if(dbCursor.getCount() > 0)
				{
					dbCursor.moveToFirst();
					JSONObject data=new JSONObject(dbCursor.getString(1));

					//Add any new content...
					String key;
					Object value;
					AttributeSchema attribute;
					Iterator<Map.Entry<String,Object>> iterator=entityData.entrySet().iterator();
					while(iterator.hasNext())
					{
						// Keys that already hold a JSONArray in the stored row keep it, so child
						// lists survive a parent update; other keys are formatted and overwritten.
						// Example: stored {name: A, lines: [..]} updated with {name: B, lines: x}
						// becomes {name: B, lines: [..]}.
						Map.Entry<String,Object> pair=iterator.next();
						key=pair.getKey();
						value=pair.getValue();

						//Prevent file updates overwriting child details...
						if(!data.has(key)||(!(data.get(key) instanceof JSONArray)))
						{
//FORMAT BASED ON ATTRIBUTE SCHEMA...
							attribute=schema.attributes.get(key);
							if(attribute!=null)
							{
								value=Content.getInstance().formatValue(attribute.getName(), value, attribute.getType(), attribute.getDecimals(), true);
								if(attribute.getType() == Attribute.Type.PHOTO)
									value = null;
							}

							else if(!Message.isSpecialMessageKey(key))
								Log.e(Content.getInstance().appTitle, "No attribute schema found for: "+key);

							data.put(key, value);
						}
					}

					//Store again...
					ContentValues values = new ContentValues();
					values.putNull("name");
					values.put("id", id);
					values.put("json", data.toString());
					// The row is rewritten with a null name so it stays a data row; every row with
					// this id receives the merged JSON.
					db.update(tablename, values, "id=?", new String[]{id});
				}

				if(!dbCursor.isClosed()) dbCursor.close();
			}

			db.setTransactionSuccessful();
		}

		catch(Exception x)
		{
			onException(x);
		}

		finally
		{
			db.endTransaction();
		}

		SQLiteDatabase.releaseMemory();
	}

	//**********************************************************************************************

	final public void update(String fileName, String id, JSONObject updateData) throws Exception
	{
		String tablename = getTableName(fileName);
		if(!tableExists(tablename) || id == null)
			return;

		SQLiteDatabase db=Controller.getInstance().getDBHelper().getWritableDatabase();
		try
		{
			db.beginTransaction();

			Cursor dbCursor = db.query(tablename, new String[]{"id, json"}, "id=?", new String[]{id}, null, null, "id");
			if(dbCursor != null)
			{
				if(dbCursor.getCount() > 0)
				{
					dbCursor.moveToFirst();
					JSONObject data=new JSONObject(dbCursor.getString(1));

					Iterator<String> iterator;
					// Unlike the map overload, each key is copied as given with no schema
					// formatting, so arrays in updateData replace stored child lists.
					for(iterator = updateData.keys(); iterator.hasNext();)
					{
						String key = iterator.next();
						Object node = updateData.get(key);
						data.put(key, node);
					}

					ContentValues values = new ContentValues();
					values.putNull("name");
					values.put("id", id);
					values.put("json", data.toString());
					db.update(tablename, values, "id=?", new String[]{id});
				}

				if(!dbCursor.isClosed()) dbCursor.close();
			}

			db.setTransactionSuccessful();
		}

		catch(Exception x)
		{
			onException(x);
		}

		finally
		{
			db.endTransaction();
		}

		SQLiteDatabase.releaseMemory();
	}

	//**********************************************************************************************

	final public void remove(String fileName, String id)
	{
		String tablename = getTableName(fileName);
		if(!tableExists(tablename) || id == null)
			return;

		SQLiteDatabase db=Controller.getInstance().getDBHelper().getWritableDatabase();
		try
		{
			db.beginTransaction();
			// Removes every row with this id; the count in the file record is left as it was.
			db.delete(tablename, "id=?", new String[]{id});
			db.setTransactionSuccessful();
		}

		catch(Exception x)
		{
			onException(x);
		}

		finally
		{
			db.endTransaction();
		}

		SQLiteDatabase.releaseMemory();
	}

	//**********************************************************************************************

	final public void removeAll()
	{
		// Works on the fileName field rather than a parameter, so it empties the table of the last
		// single-id request.
		String tablename = getTableName(fileName);
		if(!tableExists(tablename))
			return;

		SQLiteDatabase db=Controller.getInstance().getDBHelper().getWritableDatabase();
		try
		{
			db.beginTransaction();
			// With no where clause the file record is deleted too, so getFileRowCount() then
			// returns 0 and the two count setters update no row until createTable() runs again.
			db.delete(tablename, null, null);
			db.setTransactionSuccessful();
		}

		catch(Exception x)
		{
			onException(x);
		}

		finally
		{
			db.endTransaction();
		}

		SQLiteDatabase.releaseMemory();
	}

	//**********************************************************************************************

	final public HashMap<String,Object> retrieve(String fileName, String id)
	{
		String tablename = getTableName(fileName);
		// This map is returned on a missing table, null id, missing row or error as well, so
		// callers never receive null.
		HashMap<String,Object> jsonEntity=new HashMap<String,Object>(10);
		if(!tableExists(tablename) || id == null)
			return jsonEntity;

		SQLiteDatabase db=Controller.getInstance().getDBHelper().getReadableDatabase();
		try
		{
			Cursor dbCursor = db.query(tablename, new String[]{"id, json"}, "id=?", new String[]{id}, null, null, "id");
			if(dbCursor != null)
			{
				if(dbCursor.getCount() > 0)
				{
					dbCursor.moveToFirst();
					JSONObject row=new JSONObject(dbCursor.getString(1));

					//Append to hash map...
					Iterator<String> iterator;
					// Top-level non-array values become their string form; arrays become lists of
					// maps.
					for(iterator = row.keys(); iterator.hasNext();)
					{
						String key = iterator.next();
						Object node = row.get(key);

						//Attribute...
						if(!(node instanceof JSONArray))
							jsonEntity.put(key, node.toString());

						//Node...
						else
						{
						 	// Each array element becomes a map of its non-array fields as strings,
						 	// an element that is not an object adds an empty map, and an empty
						 	// array leaves the key out of the result.
						 	JSONArray rows=(JSONArray)node;
							ArrayList<HashMap<String,Object>> nodeList=new ArrayList<HashMap<String,Object>>(rows.length());

							for(int i=0;i<rows.length();i++)
							{
								node=rows.get(i);

								HashMap<String,Object> jsonEntity2=new HashMap<String,Object>(5);

								if(node instanceof JSONObject)
								{
								 	JSONObject row2=(JSONObject)node;

									Iterator<String> iterator2;
									for(iterator2 = row2.keys(); iterator2.hasNext();)
								 	{
										String key2 = iterator2.next();
										Object node2 = row2.get(key2);

										//Save field, nested nodes are skipped...
										if(!(node2 instanceof JSONArray))
											jsonEntity2.put(key2, node2.toString());
								 	}
								}

								nodeList.add(jsonEntity2);
						 	}

							//Save node with list...
							if(!nodeList.isEmpty())
								jsonEntity.put(key, nodeList);
						}
					}
				}

				if(!dbCursor.isClosed()) dbCursor.close();
			}
		}

		catch(Exception x)
		{
			onException(x);
		}

		SQLiteDatabase.releaseMemory();
		return jsonEntity;
	}

	//**********************************************************************************************

	final public JSONObject retrieveJSON(String fileName, String id) throws Exception
	{
		String tablename = getTableName(fileName);
		JSONObject data=new JSONObject();
		// Returns the stored JSON as is, child arrays included, or an empty object when the table,
		// id or row is missing.
		if(!tableExists(tablename) || id == null)
			return data;

		SQLiteDatabase db=Controller.getInstance().getDBHelper().getWritableDatabase();
		try
		{
			db.beginTransaction();

			Cursor dbCursor = db.query(tablename, new String[]{"id, json"}, "id=?", new String[]{id}, null, null, "id");
			if(dbCursor != null)
			{
				if(dbCursor.getCount() > 0)
				{
					dbCursor.moveToFirst();
					data=new JSONObject(dbCursor.getString(1));
				}

				if(!dbCursor.isClosed()) dbCursor.close();
			}

			db.setTransactionSuccessful();
		}

		catch(Exception x)
		{
			onException(x);
		}

		finally
		{
			db.endTransaction();
		}

		SQLiteDatabase.releaseMemory();
		return data;
	}

	//**********************************************************************************************

	final public ArrayList<HashMap<String,Object>> retrieveAll(String fileName)
	{
		String tablename = getTableName(fileName);
		ArrayList<HashMap<String,Object>> model=new ArrayList<HashMap<String,Object>>(100);
		if(!tableExists(tablename))
			return model;

		// Only rows with a null name are read, so the file record is skipped; from each row the
		// arrays are dropped and other values turned to strings.
		SQLiteDatabase db=Controller.getInstance().getDBHelper().getReadableDatabase();
		try
		{
			//Retrieve rows...
			Cursor dbCursor = db.query(tablename, new String[]{"id, json"}, "name IS NULL", null, null, null, null);
			if(dbCursor != null)
			{
				if(dbCursor.getCount() > 0 && dbCursor.getColumnCount() > 0)
				{
					dbCursor.moveToFirst();
					while(!dbCursor.isAfterLast())
					{
						HashMap<String,Object> jsonEntity=new HashMap<String,Object>(10);
						JSONObject row;

						try
						{
							// A row whose JSON does not parse is reported and skipped, and the
							// loop goes on to the next row.
							row=new JSONObject(dbCursor.getString(1));

							//Append to hash map...
							Iterator<String> iterator;
							for(iterator = row.keys(); iterator.hasNext();)
							{
								String key = iterator.next();
								Object node = row.get(key);

								//Attribute...
								if(!(node instanceof JSONArray))
									jsonEntity.put(key, node.toString());

								//Ignore nodes...
							}

							model.add(jsonEntity);
						}

						catch(JSONException x)
						{
							onException(x);
						}

						dbCursor.moveToNext();
					}
				}

				if(!dbCursor.isClosed()) dbCursor.close();
			}
		}

		catch(Exception x)
		{
			onException(x);
		}

		SQLiteDatabase.releaseMemory();
		return model;
	}

	//**********************************************************************************************
	//*** TABLE INTERFACE **************************************************************************
	//**********************************************************************************************

	public final void createFile(String filename) throws Exception
	{
		// createTable() drops any table of that name first, so calling this on an existing file
		// erases its rows.
		createTable(filename);
	}

	//**********************************************************************************************

	public final boolean fileExists(String filename)
	{
		String tablename = getTableName(filename);
		return tableExists(tablename);
	}

	//**********************************************************************************************

	final boolean tableExists(String tablename)
	{
		//Check existence of table...
		boolean result = false;
		SQLiteDatabase db = Controller.getInstance().getDBHelper().getReadableDatabase();
		try
		{
			// Looks up sqlite_master by exact table name with a bound argument; String.valueOf
			// turns a null name into the text null.
			Cursor dbCursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tablename)});
			if(dbCursor != null)
			{
				result = dbCursor.getCount() > 0;
				if(!dbCursor.isClosed()) dbCursor.close();
			}
		}

		catch(Exception e)
		{
			onException(e);
		}

		SQLiteDatabase.releaseMemory();
		return result;
	}

	//**********************************************************************************************

	final String getTableName(String filename)
	{
		// Every table operation here maps file names through the database helper, so callers pass
		// file names, not table names.
		return Controller.getInstance().getDBHelper().getDatabaseTableName(filename);
	}

	//**********************************************************************************************

	final String createTable(String filename) throws Exception
	{
		//Recreate table, row data is held as JSON...
		String tablename = getTableName(filename);
		// The drop, create and seed insert share one transaction, so a failure in any of them
		// rolls all of them back.
		StringBuilder delete=new StringBuilder("drop table if exists ").append(tablename).append(";");
		StringBuilder create=new StringBuilder("create table ").append(tablename).append(" (name text, id text not null, json text not null);");

		SQLiteDatabase db = Controller.getInstance().getDBHelper().getWritableDatabase();
		try
		{
			db.beginTransaction();

			//Delete table...
			db.execSQL(delete.toString());
			db.execSQL(create.toString());

			//Create file record for row count...
			ContentValues values = new ContentValues();
			// Seeds the file record with a count of 0. Example: file orders gives name orders:0
			// with empty id and json, which the count setters later find by the empty id.
			values.put("name", filename +":"+ 0);
			values.put("id", "");
			values.put("json", "");

			db.insertOrThrow(tablename, "", values);

			db.setTransactionSuccessful();
		}

		catch(Exception x)
		{
			onException(x);
		}

		finally
		{
			db.endTransaction();
		}

		SQLiteDatabase.releaseMemory();
		return tablename;
	}

	//**********************************************************************************************

	public final boolean deleteFile(String fileName)
	{
		String tablename = getTableName(fileName);
		boolean result=deleteTable(tablename);

		// onDeleted() runs only when the drop completed.
		if(result)
			onDeleted(fileName);

		return result;
	}

	//**********************************************************************************************

	public void onDeleted(String fileName)
	{
		//Hook for subclasses after a file has been deleted...
	}

	//**********************************************************************************************
	final boolean deleteTable(String tablename)
	{
		if(tablename==null)
			return false;

		boolean result=false;
		// Because of if exists, dropping an absent table still succeeds and returns true.
		StringBuilder delete = new StringBuilder("drop table if exists ").append(tablename).append(";");
		SQLiteDatabase db = Controller.getInstance().getDBHelper().getWritableDatabase();
		try
		{
			db.beginTransaction();
			db.execSQL(delete.toString());
			result=true;
			db.setTransactionSuccessful();
		}

		catch(SQLException e)
		{
			// Only SQLException is caught; any other exception propagates after endTransaction()
			// runs.
			onException(e);
		}

		finally
		{
			db.endTransaction();
		}

		SQLiteDatabase.releaseMemory();
		return result;
	}

	//**********************************************************************************************

	public final boolean deleteDatabase()
	{
		// Works on the helper's whole database name rather than on one file's table.
		return Controller.getInstance().deleteDatabase(Controller.getInstance().getDBHelper().getDatabaseName());
	}

	//**********************************************************************************************
	//*** FILE INTERFACE ***************************************************************************
	//**********************************************************************************************

	public final int getFileRowCount(String fileName)
	{
		String tablename = getTableName(fileName);
		// -1 tells a missing table apart from a count of 0.
		if(!tableExists(tablename))
			return -1;

		//Get count...
		int count = 0;
		SQLiteDatabase db = Controller.getInstance().getDBHelper().getReadableDatabase();
		try
		{
			Cursor dbCursor=db.rawQuery("SELECT name FROM "+tablename+" WHERE name IS NOT NULL", null);
			if(dbCursor.getCount() > 0)
			{
				dbCursor.moveToFirst();
				String filedata=dbCursor.getString(0);
				// The count is the text after the first colon. Example: name orders:12 yields 12;
				// no file record or no colon yields 0, and a non-numeric tail makes parseInt
				// throw, which is reported and 0 returned.
				int x=filedata.indexOf(':');
				if(x>-1)
					count = Integer.parseInt(filedata.substring(x+1));
			}

			if(!dbCursor.isClosed()) dbCursor.close();
		}

		catch(Exception x)
		{
			onException(x);
		}

		SQLiteDatabase.releaseMemory();
		return count;
	}

	//**********************************************************************************************

	public final void setFileRowCount(String fileName, int count)
	{
		String tablename = getTableName(fileName);
		if(!tableExists(tablename))
			return;

		SQLiteDatabase db=Controller.getInstance().getDBHelper().getWritableDatabase();
		try
		{
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put("name", fileName + ":" + count);
			values.put("id", "");
			values.put("json", "");

			// Matches the file record by its empty id, so data rows are untouched; the value
			// replaces the count, e.g. 7 for orders gives orders:7.
			db.update(tablename, values, "id=?", new String[]{""});

			db.setTransactionSuccessful();
		}

		catch(Exception x)
		{
			onException(x);
		}

		finally
		{
			db.endTransaction();
		}

		SQLiteDatabase.releaseMemory();
	}

	//**********************************************************************************************

	public final void adjustFileRowCount(String fileName, int increment)
	{
		String tablename = getTableName(fileName);
		if(!tableExists(tablename))
			return;

		SQLiteDatabase db=Controller.getInstance().getDBHelper().getWritableDatabase();
		try
		{
			db.beginTransaction();

			// Reading and writing happen in one transaction so the increment applies to the value
			// just read. Example: orders:5 with increment -2 becomes orders:3, and a missing count
			// starts from 0.
			int count = 0;
			Cursor dbCursor=db.rawQuery("SELECT name FROM "+tablename+" WHERE name IS NOT NULL", null);
			if(dbCursor!=null)
			{
				if(dbCursor.getCount() > 0)
				{
					dbCursor.moveToFirst();
					String filedata=dbCursor.getString(0);
					int x=filedata.indexOf(':');
					if(x>-1)
						count = Integer.parseInt(filedata.substring(x+1));
				}

				if(!dbCursor.isClosed()) dbCursor.close();
			}

			ContentValues values = new ContentValues();
			values.put("name", fileName + ":" + (count+=increment));
			values.put("id", "");
			values.put("json", "");

			db.update(tablename, values, "id=?", new String[]{""});

			db.setTransactionSuccessful();
		}

		catch(Exception x)
		{
			onException(x);
		}

		finally
		{
			db.endTransaction();
		}

		SQLiteDatabase.releaseMemory();
	}

	//**********************************************************************************************

	final public JSONObject convertToJSON(HashMap<String,Object> item) throws Exception
	{
		JSONObject data=new JSONObject();
		String key;
		Object node;
		Iterator<Map.Entry<String,Object>> iterator=item.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<String,Object> pair=iterator.next();
			key=pair.getKey();
			node=pair.getValue();

			// ArrayList values become a JSONArray of objects, one level deep, with each sub-map's
			// values put as they are; any other value is put directly.
			if(node instanceof ArrayList)
			{
				JSONArray list=new JSONArray();
				ArrayList<HashMap<String,Object>> subList=(ArrayList<HashMap<String,Object>>)node;
				for(HashMap<String,Object> subItem : subList)
				{
					JSONObject subData=new JSONObject();
					Iterator<Map.Entry<String,Object>> iterator2=subItem.entrySet().iterator();
					while(iterator2.hasNext())
					{
						Map.Entry<String,Object> pair2=iterator2.next();
						String key2=pair2.getKey();
						Object node2=pair2.getValue();
						subData.put(key2, node2);
					}
					list.put(subData);
				}
				data.put(key, list);
			}

			else
				data.put(key, node);
		}

		return data;
	}

	//**********************************************************************************************

	final public JSONObject convertToJSON(ArrayList<HashMap<String,Object>> items)
	{
		JSONObject result=null;

		try
		{
			StringBuilder buffer = new StringBuilder();
			// Appends each item's JSON text into one buffer and parses the joined text as a single
			// object; any exception is reported and null returned.
			for(HashMap<String,Object> item : items)
				buffer.append(convertToJSON(item));

			result=new JSONObject(buffer.toString());
		}

		catch(Exception x)
		{
			onException(x);
		}

		return result;
	}

	//**********************************************************************************************
}
