package spark.android.ui;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.Attribute;
import spark.client.core.AttributeSchema;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntitySchema;
import spark.common.core.Message;
import spark.common.core.Utilities;

public final class Controller extends AppCompatActivity
		implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	transient ViewAnimator canvas;
	transient AppBar topBar;
	transient MapAdapter mapAdapter;
	transient AppCompatImageView logonButton;
	transient AlertDialog alert;

	ArrayList<AbstractList> activeLists = new ArrayList<>();
	Stack<View> previousButtons;
	transient View returnButton;

	private transient WidgetInterface drawerHeaderWidget, drawerFooterWidget;
	transient AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

	transient TranslateAnimation stay = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f);

	transient SharedPreferences clientPreferences;

	transient DBHelper dbHelper;

	static Controller instance = null;
	boolean isMonitoringLocation;
	private int locationMonitorSeconds;
	private int locationMonitorMeters;

	boolean startupDone = false;
	transient DisplayUtilities displayUtilities;
	
	private void stopSubApp(Runnable callback) {
		if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContent != null) {
			Log.i(Content.getInstance().appTitle, "-------  stopping " + Content.getInstance().activeContent.contentHandlerName);
			if (Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
				if (drawerHeaderWidget != null) {
					drawerHeaderWidget.destroy( (AbstractContentHandler)Content.getInstance().activeContentHandler);
					drawerHeaderWidget = null;
				}
				if (drawerFooterWidget != null) {
					drawerFooterWidget.destroy( (AbstractContentHandler)Content.getInstance().activeContentHandler);
					drawerFooterWidget = null;
				}
			}

			if (isMonitoringLocation) {
				stopLocationMonitor();
			}
			// The progress dialog appears only when an app server is defined, and it is hidden on
			// the UI thread.
			if (isAppServerDefined())
				showProgressDialog(displayUtilities.getStringResource("Stopping") + "...", true, false);

			// Only one of these runs, and logOut already stores offline data itself. Either way
			// the offline data is stored exactly once.
			boolean loggedOn = Content.getInstance().isLogonRequired() && Content.getInstance().isLogonValid();
			if (loggedOn)
				logOut();
			else
				storeOfflineData();

			try {
				Content.getInstance().activeContentHandler.stop();
				// The handler is stopped and Content reset before activeContent is cleared below.
				// An exception here is reported, and the shutdown continues.
				Content.getInstance().reset();
			} catch (Exception e) {
				reportException(e);
			}

			postToDash("Stop", null);

			if (isAppServerDefined())
				runOnUiThread(new Runnable() { @Override public void run() { hideProgressDialog(); }});

			if (dbHelper != null)
				dbHelper.close();

			Content.getInstance().activeContent = null;
			startupDone = false;

			// The callback runs only if a sub app was active; otherwise nothing here runs at all.
			if (callback != null)
				callback.run();
		}
	}

	final boolean isPackageInstalled(String packagename) {
		boolean found = false;

		if ( (packagename != null && packagename.length() != 0)) {
			PackageManager pm = getPackageManager();
			List<PackageInfo> packs = pm.getInstalledPackages(0);
			// This returns false for a null or empty name and true if any installed package
			// matches exactly.
			for(PackageInfo p : packs){
				if(packagename.equals(p.packageName) )
					found = true;
			}
		}

		return found;
	}

	final void startLocationMonitor(int seconds, int meters) {
		Log.i(Content.getInstance().appTitle, "-------  start LocationMonitor");
		// Any running monitor is stopped first, so only one service runs, using the new interval
		// and distance.
		stopLocationMonitor(); 
		Intent locationMonitor = new Intent(this, LocationMonitor.class); 
		locationMonitor.putExtra("seconds", seconds);
		locationMonitor.putExtra("meters", meters);
		startService(locationMonitor); 
		locationMonitorSeconds = seconds; 
		locationMonitorMeters = meters;
	}

	final void stopLocationMonitor() {
		Log.i(Content.getInstance().appTitle, "-------  stop LocationMonitor");
		Intent locationMonitor = new Intent(this, LocationMonitor.class);
		stopService(locationMonitor); 
	}

    public static Controller getInstance() {
        return instance;
    }

    final void showHome() {
		if (isFinishing())
			return;
		if (canvas == null)
			return;
		if (activeLists == null)
			return;

        ArrayList<Entity> contentHomeEntities = new ArrayList<>();

		int i;
        
        // Lists are released newest first. If any remain in activeLists afterwards, only the first
        // one is refreshed below instead of rebuilding home.
        for (i = activeLists.size() - 1; i > -1; i--)
        	activeLists.get(i).dealloc();
        	
		// release map, so that we can rebuild it
		if (isMapOpen())
			mapAdapter.destroy();
  
        canvas.removeAllViews();
        
        if (activeLists.size() == 0) {
	        try {
				if (Content.getInstance().isLocalHandler()) {
					// If contentHomeEntities is empty, get(0) throws, and the outer handler
					// reports it as a configuration error.
					Entity homeEntity = Content.getInstance().activeContent.contentHomeEntities.get(0);
					String homeEntityName = homeEntity != null ? homeEntity.entityName : null;
					Content.getInstance().homeEntityNames.clear();

					SQLiteDatabase db = getDBHelper().getReadableDatabase();
					Cursor rows = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY UPPER(name)", null);
					if (rows.getCount() > 0) {
						rows.moveToFirst();
						while (!rows.isAfterLast()) {
							String tableName = rows.getString(0);
							if (!tableName.equals("android_metadata")) {
								try {
									String realTableName = tableName;
									String realTableCount = "-1";

									// the stored name may carry a count after the first ':'
									Cursor row = db.rawQuery("SELECT name FROM " + tableName + " WHERE name IS NOT NULL", null);
									if (row.getCount() > 0) {
										row.moveToFirst();
										if (row.getCount() > 0) {
											String item = row.getString(0);
											// The stored name has the form "name:count". For
											// example, "Orders:12" gives the name "Orders" and the
											// count "12". Without a ':' the whole value is the
											// name and the count stays "-1". The loop index i is
											// reused here, which is fine because its loop has
											// already finished.
											i = item.indexOf(':');
											if  (i > -1) {
												realTableName = item.substring(0, i);
												realTableCount = item.substring(i+1);
											} else
												realTableName = item;
										}
									}
									row.close();

									// Tables named "unknown", or whose stored name is the text
									// "null", are dropped rather than listed.
									if (tableName.equalsIgnoreCase("unknown") || realTableName.equalsIgnoreCase("null")) {
										String cmd = "drop table if exists " + tableName + ";";
										db.execSQL(cmd);
									} else {
										// Only tables whose stored name differs from the table
										// name become home entries. A table with no non-null name
										// row keeps realTableName equal to tableName and is
										// skipped.
										if (!realTableName.equals(tableName) && homeEntityName != null) {
											((ContentHandlerLocal) Content.getInstance().activeContentHandler).createHomeEntitySchema(realTableName);

											EntitySchema entitySchema = Content.getInstance().getEntitySchema(homeEntityName);
											if (entitySchema != null) {
												String image = entitySchema.nodeImages.get(realTableName);
												// With no image configured for this node, it falls
												// back to the first configured home entity's image.
												if (image == null) {
													ArrayList<Entity> homeEntities = Content.getInstance().activeContent.contentHomeEntities;
													image = homeEntities.get(0).getImage();
												}
												Entity node = new Entity(realTableName, null);
												node.setImage(image);
												// If the count text is not an integer, parseInt
												// throws NumberFormatException. The SQLiteException
												// handler below does not catch it, so it ends the
												// whole home build in the outer handler.
												node.setCount(Integer.parseInt(realTableCount));
												contentHomeEntities.add(node);
												Content.getInstance().homeEntityNames.add(realTableName);
											}
										}
									}

								} catch (SQLiteException e) {
									// On an SQLite error the table's rows are deleted but the
									// table stays. The warning is posted to the UI thread because
									// this code may not be running there.
									db.delete(tableName, null, null);

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showWarning("'" + tableName + "' " + displayUtilities.getStringResource("was deleted due to an internal error. Please reload it."));
										}
									});

								}
							}
							rows.moveToNext();
						}
					}

					rows.close();
					SQLiteDatabase.releaseMemory();

					Collections.sort(contentHomeEntities, ((ContentHandlerLocal)Content.getInstance().activeContentHandler).getHomeComparator());
				}

	        	NodeList nodeList = new NodeList(null);
	        	nodeList.listTitle = Content.getInstance().activeContent.contentTitle;
	        	nodeList.headerContent = Content.getInstance().activeContent.contentHeader;
	        	nodeList.footerContent = Content.getInstance().activeContent.contentFooter;
				nodeList.buildList(Content.getInstance().isLocalHandler() ? contentHomeEntities : Content.getInstance().activeContent.contentHomeEntities);
				// For a remote handler the list stays hidden until updateHome has fetched counts
				// on the worker thread and made it visible.
				nodeList.getListBox().setVisibility(Content.getInstance().isLocalHandler() ? View.VISIBLE : View.INVISIBLE);
				nodeList.showList();

				if (Content.getInstance().isLogonRequired() && !Content.getInstance().isLogonValid())
					doShowLogon();
				else {
					topBar.showBack(true);
					topBar.setLabel(Content.getInstance().activeContent.contentTitle);
					topBar.showHistory(true);
					topBar.showNavigation(true);
					if (!Content.getInstance().isLocalHandler())
						runOnWorkerThread(new Runnable() { @Override public void run() { updateHome(); }});
					else
						nodeList.updateWidgets();
				}

		        // Navigation history is reset only after a full rebuild, never in the refresh
		        // branch.
		        previousButtons.clear();
		        returnButton = null;

			} catch (Exception e) {
			    reportException(e);
				showError(Html.fromHtml(displayUtilities.getStringResource("Error during build of home items from configuration:") + "<p>" + Utilities.getExceptionMessage(e)).toString());
			}
			finally {
				// Clicks are unlocked even when the build fails, so the screen cannot stay locked.
				lockClick(false);
			}
        }
        else {
        	((NodeList)activeLists.get(0)).updateWidgets();
        	topBar.showBack(true);
        	topBar.setLabel(Content.getInstance().activeContent.contentTitle);
        	topBar.showNavigation(true);
        	updateBackButton();

        	lockClick(false);
        }
    }

    final void updateHome() {
		try {
			ArrayList<Entity> nodes = null;
			// With no home entities the service call is skipped, but the UI update below still
			// runs.
			if (!Content.getInstance().activeContent.contentHomeEntities.isEmpty()) {
				Message message = new Message("", Content.getInstance().clientID, Content.getInstance().clientModel, 
						Content.getInstance().app, Content.getInstance().activeContent.userID, Content.getInstance().location, Content.getInstance().locale, Content.getInstance().activeContent.token);
				message.serviceAction = 6;
				nodes = Content.getInstance().activeContent.contentHomeEntities;
				for (Entity node : nodes) {
					if (node == null)
						continue;
					if (Content.getInstance().getEntitySchema(node.entityName) != null
							&& Content.getInstance().getIDs(node.entityName).size() > 0) {
						message.entityData.put(node.entityName, Content.getInstance().getIDs(node.entityName).get(0));
						// Each entity with a schema and at least one ID sends its first ID, with
						// -1 as the node placeholder.
						message.entityNodes.put(node.entityName, -1);
					}
				}
				message = Content.getInstance().activeContentHandler.service(message);
				// Counts and choice preloading are applied only when returnCode is 9. Otherwise
				// the nodes keep their previous counts.
				if (message.returnCode == 9) {
					for (Entity node : nodes) {
						if (node == null)
							continue;
						if (Content.getInstance().getEntitySchema(node.entityName) == null)
							continue;

						// An entity missing from the reply gets a count of -1.
						if (message.entityNodes.containsKey(node.entityName))
							node.setCount(message.entityNodes.get(node.entityName));
						else
							node.setCount(-1);

						if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
							// Failures while loading choice lists or conditions are ignored, so
							// one entity cannot stop the others from loading.
							try {
								((AbstractContentHandler)Content.getInstance().activeContentHandler).getChoiceLists(node.entityName);
							} catch (Exception e1) {
							}
							try {
								((AbstractContentHandler)Content.getInstance().activeContentHandler).getConditions(node.entityName);
							} catch (Exception e1) {
							}
							// Preload the choices of all selection attributes
							EntitySchema entitySchema = Content.getInstance().getEntitySchema(node.entityName);
							if (entitySchema != null) {
								HashMap<String, AttributeSchema> entityAttributes = entitySchema.attributes;
								for(Map.Entry<String, AttributeSchema> entry : entityAttributes.entrySet()) {
									AttributeSchema attributeSchema = entry.getValue();
									if (attributeSchema != null) {
										if (Attribute.isSelectionAttribute(attributeSchema.getType()))
											Content.getInstance().getChoices(node.entityName, attributeSchema.getName());
									}
								}
							}
						}
					}
				}
			}

			// Always update the ui, even if no records are expected
			runOnUiThread(new Runnable() {
				@Override 
				public void run() {
					// This assumes the home list is at index 0 of activeLists. It runs on the UI
					// thread because it touches views.
					NodeList nodeList = (NodeList)activeLists.get(0);
					nodeList.buildList(Content.getInstance().activeContent.contentHomeEntities);
					nodeList.listBox.setVisibility(Content.getInstance().activeContent.contentHomeEntities.isEmpty() ? View.INVISIBLE : View.VISIBLE);
					nodeList.listBox.getAdapter().notifyDataSetChanged();
					nodeList.updateWidgets();
				}
			});
		} catch (final Exception e) { 
		    reportException(e);
		    runOnUiThread(new Runnable() { @Override public void run() { showWarning(Utilities.getExceptionMessage(e)); }});
		}
	}
    
	final void doShowLogon() {
		if (!activeLists.isEmpty()) {
			if (activeLists.get(0).isNodeList) {
				NodeList nodeList = (NodeList)activeLists.get(0);
				nodeList.createLogonDialog();
				nodeList.showLogonDialog(false);
			}
		}
	}

    final void doShowLogout() {

		DialogInterface.OnClickListener doLogout = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Runnable postLogout = new Runnable() { @Override public void run() { displayUtilities.updateActionButton(logonButton, "logon", "Login", false); }};
				Runnable logout = new Runnable() { @Override public void run() { logOut(); }};
				// Logout runs off the UI thread; the logon button is reset afterwards by
				// postLogout.
				runOnWorkerThread(logout, postLogout);
			}
		};

		DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		// Any showing dialog is cancelled before a new one replaces it. The dismiss listener
		// clears the field so a stale dialog is never reused.
		if (alert != null && alert.isShowing())
			alert.cancel();
		alert = new AlertDialog.Builder(this).create();
		alert.setTitle(displayUtilities.getStringResource("Confirm Logout"));
		alert.setMessage(displayUtilities.getStringResource("Do you want to logout?"));
		alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("Yes"), doLogout);
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, displayUtilities.getStringResource("No"), doNothing);
		alert.setCancelable(false);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface view) { alert = null; }
		});
		if (!isFinishing())
			alert.show();
	}

	final void logon() {
		postToDash("Logon", null);
		retrieveOfflineData();
	}

    final void logOut() {
		if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContent != null) {
			try {
				postToDash("Logout", null);
				storeOfflineData();

				Content.getInstance().activeContentHandler.logout(Content.getInstance().activeContent.userID);

				Content.getInstance().reset();
				// After the reset, the home entities go back to the base set configured before
				// logon.
				Content.getInstance().activeContent.contentHomeEntities = Content.getInstance().activeContent.contentHomeEntitiesBase;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						canvas.setInAnimation(fadeIn);
						canvas.setOutAnimation(stay);

						int i;
						// Index 0, the home list, and the first canvas child are kept; everything
						// above them is released.
						for (i = activeLists.size() - 1; i > 0; i--)
							activeLists.get(i).dealloc();
						for (i = canvas.getChildCount() - 1; i > 0; i--)
							canvas.removeViewAt(i);

						if (!activeLists.isEmpty()) {
							NodeList nodeList = (NodeList) activeLists.get(0);
							nodeList.listBox.setVisibility(View.INVISIBLE);
						}

						setTopBarLabel();
						updateBackButton();
					}
				});

				// If notifications were turned on, then remove them
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Pending notifications are cleared on every logout.
				mNotificationManager.cancelAll();
			} catch (Exception e) {
				reportException(e);
			}
		}
    }

    final void initSettings() {
    	// Nothing is done without preferences, active content, its settings list and its title,
    	// because the title is part of every key.
    	if (clientPreferences != null && Content.getInstance().activeContent != null && Content.getInstance().activeContent.contentHomeSettings != null && Content.getInstance().activeContent.contentTitle != null) {
	    	String settingsKey;
	    	boolean nullFound = false;
	    	String value;
	    	SharedPreferences.Editor preferencesEdit = clientPreferences.edit();
	
	    	ArrayList<Attribute> settingsAttrs = Content.getInstance().activeContent.contentHomeSettings;
	    	for (Attribute attribute: settingsAttrs) {
	    		String key = attribute.name;
	
	     		// For example, title "Shop" and setting "server" give the key
	     		// "Shop:**settings**:server".
	     		settingsKey = Content.getInstance().activeContent.contentTitle + ":**settings**:" + key;
				// A stored value wins over the configured default. The default is written back
				// when nothing is stored, and a null result removes the key.
				value = clientPreferences.getString(settingsKey, attribute.value);
				if (value != null)
					preferencesEdit.putString(settingsKey, value);
				else
					preferencesEdit.remove(settingsKey);
				if (attribute.required && TextUtils.isEmpty(value))
					nullFound = true;	// a required setting has no value yet
	    	}
			
			preferencesEdit.apply();
			
			// The settings screen opens if any required setting is still empty after defaults are
			// applied.
			if (nullFound)
				showSettings();
    	}

	}
}
