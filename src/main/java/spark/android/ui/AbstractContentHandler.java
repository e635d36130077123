/*
 * Connects a client service Message to hooks that subclasses can override. service runs
 * preService, onInit, the hook picked by the message's action, onReturn and postService in that
 * order, and turns each hook's result into rows, node counts and a return code. The default hooks
 * send a copy of the message through NetworkHandler and copy the reply's totals and flags back.
 * Run actions first try a local task class named by the service name. Other methods pass work to
 * the Controller and Content singletons, post UI work to the UI thread, and apply fetched
 * condition and calculation rules to a form's field map.
 */
package spark.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebViewClient;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import spark.client.core.Attribute;
import spark.client.core.AttributeSchema;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntitySchema;
import spark.client.core.TaskInterface;
import spark.client.handlers.ContentHandlerImpl;
import spark.common.core.Message;
import spark.common.core.Utilities;

/**
 * Holds no request state of its own beyond the formatters and the metric flag. Each service call
 * works on the Message passed in, and the helpers reach whatever Controller.getInstance() returns
 * at the time of the call.
 */
public abstract class AbstractContentHandler extends ContentHandlerImpl {

	private static final long serialVersionUID = 1L;

	// *** Public Formatters ***
	public final DateFormat internalDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Time of day on a 24-hour clock, so a quarter past two in the afternoon formats as 14:15:00.
	 * Locale.US keeps digits and separators fixed whatever the device locale.
	 */
	public final DateFormat internalTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
	/**
	 * Joins the date and time patterns with one space. Like the two above it is an instance field,
	 * so each handler gets its own formatter objects.
	 */
	public final DateFormat internalTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	// *** Public Constants ***
	public final boolean showingMetric = !Controller.getInstance().clientPreferences.getBoolean("**preferences**:imperial", true);

	// *** Constructor ***

	public AbstractContentHandler() {
		super();
	}

	// *** Service Extensions ***

	@Override
	public Message service(Message serviceMessage) throws Exception {
		// Only run if not exiting the app
		if (!Controller.getInstance().isFinishing()) {
			// Skipped entirely while the Controller is finishing: no hook runs and the message
			// goes back as it came in. Otherwise the five steps run in this order unless one
			// throws, so onReturn and postService see the return code that the action step settled
			// on.
			this.preService(serviceMessage);
			// Call onInit before the action
			this.onInit(serviceMessage);
			// Run the service based on action (defaults to failed)
			serviceMessage.returnCode = Message.ReturnCode.Error;
			// The return code was just set to Error, so any hook that yields null or false leaves
			// Error in place. Only a usable result moves it to a success code.
			switch (serviceMessage.serviceAction) {
			case Message.Action.List: // Get list
				ArrayList<HashMap<String,Object>> returnRows = onGetList(serviceMessage);
				if (returnRows != null) {
					// The hook's rows replace whatever rows the request carried; they are not
					// added to them.
					serviceMessage.entityRows.clear();
					serviceMessage.entityRows.addAll(returnRows);
					// rowsFound holds the total available, which proxy copies from the reply and
					// which can exceed the page returned. A negative total, or one below the rows
					// actually present, is replaced by the row count: -1 with 20 rows becomes 20,
					// while 120 with 20 rows stays 120.
					if (serviceMessage.rowsFound < 0 || serviceMessage.rowsFound < serviceMessage.entityRows.size())
						serviceMessage.rowsFound = serviceMessage.entityRows.size();
					// An empty list counts as RecordNotFound rather than as an error. A null list
					// from the hook skips this block and leaves Error.
					serviceMessage.returnCode = serviceMessage.entityRows.isEmpty() ? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound;
				}
				break;
			case Message.Action.Select: // Get view
				// onGetView returns null when the reply had no rows, and a null result leaves the
				// Error code.
				HashMap<String,Object> returnRow = onGetView(serviceMessage);
				if (returnRow != null) {
					serviceMessage.entityRows.clear();
					serviceMessage.entityRows.add(returnRow);
					// The list now holds the single row just added, so it is not empty and this
					// step sets RecordFound.
					serviceMessage.returnCode = serviceMessage.entityRows.isEmpty() ? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound;
				}
				break;
			case Message.Action.Count: // Get nodes
				LinkedHashMap<String,Integer> returnNodes = onGetNodes(serviceMessage);
				if (returnNodes != null) {
					serviceMessage.entityNodes.clear();
					for (Map.Entry<String, Integer> node : returnNodes.entrySet()) {
						// Each node name is copied with its count, so a hook result of {Open: 5,
						// Closed: null} is stored as {Open: 5, Closed: -1}.
						Integer count = node.getValue();
						// Unknown counts are stored as -1
						serviceMessage.entityNodes.put(node.getKey(), count == null ? -1 : count);
					}
					// An empty map means RecordNotFound; a null map from the hook leaves Error.
					serviceMessage.returnCode = serviceMessage.entityNodes.isEmpty() ? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound;
				}
				break;
			case Message.Action.Insert: // Add entity
				// The created row becomes the only row on the message; a null row leaves Error.
				HashMap<String,Object> createdRow = onEntityCreate(serviceMessage);
				if (createdRow != null) {
					serviceMessage.entityRows.clear();
					serviceMessage.entityRows.add(createdRow);
					serviceMessage.returnCode = Message.ReturnCode.RecordInserted;
				}
				break;
			case Message.Action.Update: // Update entity
				// Update and Delete report only success or failure, so the hooks return a boolean
				// and the rows on the message are left as they are.
				if (onEntityUpdate(serviceMessage))
					serviceMessage.returnCode = Message.ReturnCode.RecordUpdated;
				break;
			case Message.Action.Delete: // Delete entity
				if (onEntityDelete(serviceMessage))
					serviceMessage.returnCode = Message.ReturnCode.RecordDeleted;
				break;
			case Message.Action.Run: // Run task
				// A failed task keeps Error, or whatever code the task itself set. When the task
				// left no message, or only whitespace, it gets a generic text naming the service,
				// so a failure never reaches onReturn with a blank message.
				if (onRunTask(serviceMessage))
					serviceMessage.returnCode = Message.ReturnCode.Ok;
				else if (serviceMessage.returnMsg == null || serviceMessage.returnMsg.trim().length() == 0)
					serviceMessage.returnMsg = "Unspecified error for: " + serviceMessage.serviceName;
				break;
			default:
				// Actions outside the seven handled above get InvalidAction instead of Error, and
				// they still go through onReturn and postService.
				serviceMessage.returnCode = Message.ReturnCode.InvalidAction;
				break;
			}
			// Call the return function
			this.onReturn(serviceMessage);
			// Run postService
			this.postService(serviceMessage);
		}
		// The same message object is returned, updated in place.
		return serviceMessage;
	}

	/**
	 * Sends a copy of the message, then copies seven reply fields back onto the request. The
	 * return code and rows are not copied here: each hook reads them from the returned reply, and
	 * service sets the request's code itself.
	 */
	private Message proxy(Message proxyMessage) throws Exception {
		// Proxy through the runService; the reply's total and status (what lists and postService
		// read) go back on the request
		Message returnMessage = NetworkHandler.getInstance().runService(new Message(proxyMessage), null, null);
		proxyMessage.rowsFound = returnMessage.rowsFound;
		proxyMessage.header = returnMessage.header;
		proxyMessage.footer = returnMessage.footer;
		proxyMessage.reset = returnMessage.reset;
		proxyMessage.reauthenticate = returnMessage.reauthenticate;
		proxyMessage.refresh = returnMessage.refresh;
		proxyMessage.returnMsg = returnMessage.returnMsg;
		return returnMessage;
	}

	public void pause() throws Exception {
		// May be overridden in a subclass
	}

	public void resume() throws Exception {
		// May be overridden in a subclass
	}

	public void onInit(Message serviceMessage) throws Exception {
		// Called from service before every service action
	}

	/**
	 * Default list fetch. The reply rows are returned as they are; service then copies them onto
	 * the request and derives the return code from them.
	 */
	public ArrayList<HashMap<String,Object>> onGetList(Message listMessage) throws Exception {
		Message returnMessage = proxy(listMessage);
		// Load the rows
		return returnMessage.entityRows;
	}

	/**
	 * Takes the first row of the reply and ignores any others; a reply with no rows gives null.
	 */
	public HashMap<String,Object> onGetView(Message entityMessage) throws Exception {
		HashMap<String,Object> returnEntityRow = null;
		Message returnMessage = proxy(entityMessage);
		// Load the row
		if (!returnMessage.entityRows.isEmpty()) {
			returnEntityRow = returnMessage.entityRows.get(0);
		}
		return returnEntityRow;
	}

	/**
	 * Returns the reply's node-count map, in which service later replaces null counts with -1.
	 */
	public LinkedHashMap<String,Integer> onGetNodes(Message entityMessage) throws Exception {
		Message returnMessage = proxy(entityMessage);
		// Load the rows
		return returnMessage.entityNodes;
	}

	/**
	 * Works like onGetView: the server's first row, or null when it sent none, which keeps the
	 * request at Error.
	 */
	public HashMap<String,Object> onEntityCreate(Message entityMessage) throws Exception {
		HashMap<String,Object> returnEntityRow = null;
		Message returnMessage = proxy(entityMessage);
		// Load the row
		if (!returnMessage.entityRows.isEmpty()) {
			returnEntityRow = returnMessage.entityRows.get(0);
		}
		return returnEntityRow;
	}

	/**
	 * True only for a RecordUpdated reply; any other code, including Ok, counts as failure.
	 */
	public boolean onEntityUpdate(Message entityMessage) throws Exception {
		Message returnMessage = proxy(entityMessage);
		// Check the return code
		return returnMessage.returnCode == Message.ReturnCode.RecordUpdated;
	}

	/**
	 * True only for a RecordDeleted reply; any other code counts as failure.
	 */
	public boolean onEntityDelete(Message entityMessage) throws Exception {
		Message returnMessage = proxy(entityMessage);
		// Check the return code
		return returnMessage.returnCode == Message.ReturnCode.RecordDeleted;
	}

	/**
	 * Treats the service name as a fully qualified class name. A class that is found must have a
	 * public no-argument constructor and implement TaskInterface, and its execute result is the
	 * answer. A missing class sends the message itself, not a copy, to the server, where only an
	 * Ok code counts as success. Any other failure, such as a missing constructor, a failed cast
	 * or an exception in execute, is caught and turned into Error.
	 */
	public boolean onRunTask(Message taskMessage) throws Exception {
		boolean success = true;
		String taskName = taskMessage.serviceName;
		try {
			Class<?> taskClass = Class.forName(taskName);
			Constructor<?> taskConstructor = taskClass.getConstructor();
			TaskInterface task = (TaskInterface)taskConstructor.newInstance();
			success = task.execute(this, taskMessage);
		} catch (ClassNotFoundException cnfe) {
			// Not a local task, so run it on the server and check the return code
			if (NetworkHandler.getInstance().runService(taskMessage, null, null).returnCode != Message.ReturnCode.Ok)
				success = false;
		} catch (Exception e) {
			// Record the error
			e.printStackTrace();
			success = false;
			taskMessage.returnCode = Message.ReturnCode.Error;
			// A message the task set before failing is kept. Only a blank one is filled, with the
			// translated prefix, a blank line and the exception text.
			if (taskMessage.returnMsg == null || taskMessage.returnMsg.length() == 0)
				taskMessage.returnMsg = Content.getInstance().getLanguageResource("Error running '" + taskName + "': ") + "\n\n" + Utilities.getExceptionMessage(e);
		}
		return success;
	}

	public void onLocationChanged(final Location location) {
	}
	
	public void onReturn(Message returnMessage) throws Exception {
		// May be implemented in subclass to check the returnCode
		// and returnMsg for success or failure of the service run
	}

	//*** Event Extensions ***

	public void onFieldValueChange(Entity entityContext, String fieldName, Object fieldValue, HashMap<String, Field> fieldsMap) {
	}

	public void onFieldFocusChange(Entity entityContext, String fieldName, boolean hasFocus, HashMap<String, Field> fieldsMap) {
	}

	//*** Intent Extensions ***

	public void onIntent(Intent intent) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	//*** Settings Extensions ***

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	//*** UI Extensions ***

	public void onShowSettings(HashMap<String,Field> settingFields) {
	}

	public void onShowList(AbstractList list) {
	}

	public void onShowView(Entity entityContext, HashMap<String,Field> viewField) {
	}

	public void onShowTask(Entity entityContext, String taskName, HashMap<String,Field> taskFields) {
	}

	public void onStatusChange(String statusText) {
	}

	public void onConnected(Bundle connectionHint) {
	}

	public void onEntitySelected(Entity entityContext) {
	}

	public void onDrawerOpened(WidgetInterface drawerHeaderWidget, WidgetInterface drawerFooterWidget) {
	}

	public void onMapOpened(MapAdapter mapAdapter) {
	}

	public void onMapClosed(MapAdapter mapAdapter) {
	}

	public void onMapCameraIdle(MapAdapter mapAdapter) {
	}

	/**
	 * Reruns the map list's current query from row 1, using its own attributes, selections,
	 * selection data, row limit and case setting, so a refresh returns the list to its first page.
	 */
	public void onMapRefresh(final MapAdapter mapAdapter, final LatLngBounds visibleBounds) {
		// Go refresh the entity list
		EntityList entityList = mapAdapter.entityList;
		entityList.getEntities(entityList.listAttributes, entityList.listSelections, entityList.listSelectionData, 1, entityList.rowLimit, entityList.listSelectionMatchCase);
	}

	public void onMapInfoWindowClick(MapAdapter mapAdapter, Marker marker, boolean create) {
	}

	//*** Service Methods ***

	public final GoogleApiClient getGoogleApiClient() {
		// These accessors read the Controller at call time, so their results follow the current
		// activity state rather than a value captured when the handler was built.
		return Controller.getInstance().getGoogleApiClient();
	}

	/**
	 * Hands the runnable to the Controller. The show and hide helpers below go through this
	 * method, so they can be called from worker threads.
	 */
	public final void runOnUiThread(Runnable r) {
		Controller.getInstance().runOnUiThread(r);
	}

	public final void runOnUiThreadDelayed(Runnable r, long millis) {
		Controller.getInstance().runOnUiThreadDelayed(r, millis);
	}
	
	/**
	 * The log method below passes its sending work here.
	 */
	public final void runOnPoolThread(Runnable r) {
		Controller.getInstance().runOnPoolThread(r);
	}
	
	public final void runOnPoolThreadDelayed(Runnable r, long millis) {
		Controller.getInstance().runOnPoolThreadDelayed(r, millis);
	}

	/**
	 * The shorter overloads all end in the seven-argument form. Cancellable, animated and
	 * cancel-on-touch are true unless given, and there is no message or cancel task unless given.
	 */
	public final void runOnWorkerThread(Runnable workerTask) {
		runOnWorkerThread(workerTask, null);
	}
	
	public final void runOnWorkerThread(Runnable workerTask, Runnable uiTask) {
		runOnWorkerThread(workerTask, uiTask, null, true, null, true, true);
	}
	
	public final void runOnWorkerThread(Runnable workerTask, Runnable uiTask, Runnable cancelTask) {
		runOnWorkerThread(workerTask, uiTask, cancelTask, true, null, true, true);
	}

	public final void runOnWorkerThread(Runnable workerTask, Runnable uiTask, boolean isCancellable, String message) {
		runOnWorkerThread(workerTask, uiTask, null, isCancellable, message, true, true);
	}
	
	/**
	 * uiTask and cancelTask may be null; the Controller decides how the three runnables are
	 * scheduled.
	 */
	public final void runOnWorkerThread(Runnable workerTask, Runnable uiTask, Runnable cancelTask, boolean isCancellable, String message, boolean animation, boolean cancelOnTouch) {
		Controller.getInstance().runOnWorkerThread(workerTask, uiTask, cancelTask, isCancellable, message, animation, cancelOnTouch);
	}

	public final boolean isNetworkAvailable(boolean checkServer) {
		return Controller.getInstance().isNetworkAvailable(checkServer);
	}

	public final boolean isLandscapeMode() {
		return Controller.getInstance().isLandscapeMode;
	}
	
	public final boolean isTablet() {
		return Controller.getInstance().isTablet;
	}
	
	public final boolean isSplitScreenMode() {
		return Controller.getInstance().isSplitScreenMode;
	}

	public final boolean isHomeEntity(String entityTitle) {
		return Content.getInstance().isHomeEntity(entityTitle);
	}

	/**
	 * Stored under a system key rather than a content setting, so the value is not scoped by
	 * content title. apply() writes in the background and does not report failure.
	 */
	public final void setSubAppStart(int index) {
		// Save it to the client preferences
		SharedPreferences clientPreferences = Controller.getInstance().clientPreferences;
		SharedPreferences.Editor clientPreferencesEditor = clientPreferences.edit();
		clientPreferencesEditor.putInt("**system**:startApp", index);
		clientPreferencesEditor.apply();
	}

	public final void showSnackbar(CharSequence text, int duration) {
		// Shows no action button: the text and listener are null and the colour is -1.
		showSnackbar(text, duration, null, -1, null);
	}
	
	/**
	 * Posted to the UI thread so that callers on worker threads can use it.
	 */
	public final void showSnackbar(final CharSequence text, final int duration, final CharSequence actionText, final int actionTextColor, final View.OnClickListener actionListener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showSnackbar(text, duration, actionText, actionTextColor, actionListener);
			}
		});
	}

	/**
	 * The dialog is built on the UI thread, but the Controller's alert field is read as soon as
	 * the runnable is handed over. The caller gets the new dialog only when that runnable has
	 * already run by then.
	 */
	public final AlertDialog showInformation(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showInformation(msg);
			}
		});
		return Controller.getInstance().alert;
	}

	/**
	 * Returns the alert with the same timing as showInformation.
	 */
	public final AlertDialog showWarning(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showWarning(msg);
			}
		});
		return Controller.getInstance().alert;
	}

	/**
	 * Returns the alert with the same timing as showInformation.
	 */
	public final AlertDialog showError(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showError(msg);
			}
		});
		return Controller.getInstance().alert;
	}

	/**
	 * Returns the alert with the same timing as showInformation; the yes and no listeners go to
	 * the Controller unchanged.
	 */
	public final AlertDialog showConfirm(final String msg, final DialogInterface.OnClickListener yes, final DialogInterface.OnClickListener no) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showConfirm(msg, yes, no);
			}
		});
		return Controller.getInstance().alert;
	}

	public final void hideKeyboard(IBinder token) {
		Controller.getInstance().hideKeyboard(token);
	}

	/**
	 * Checks for a null alert before asking whether it is showing, so the result is false before
	 * any alert has been made.
	 */
	public final boolean isAlertShowing() {
		return Controller.getInstance().alert != null && Controller.getInstance().alert.isShowing();
	}

	/**
	 * Short form: no custom WebViewClient or completion task, and the external, zoom and buttons
	 * flags are all false.
	 */
	public final void showWebDialog(final String title, final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showWebDialog(title, url, null, null, false, false, false);
			}
		});
	}
	
	public final void showWebDialog(final String title, final String url, final WebViewClient webViewClient, final Runnable completionTask, final boolean external, final boolean zoom, final boolean buttons) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showWebDialog(title, url, webViewClient, completionTask, external, zoom, buttons);
			}
		});
	}

	/**
	 * The finishing and null checks run on the UI thread when the runnable executes, not when it
	 * is posted, so a dialog opened in between is also closed. Clearing the field makes later
	 * calls do nothing.
	 */
	public final void hideWebDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!Controller.getInstance().isFinishing() && Controller.getInstance().webDialog != null) {
					Controller.getInstance().webDialog.dismiss();
					Controller.getInstance().webDialog = null;
				}
			}
		});
	}

	/**
	 * Needs an active list when the runnable runs. The cast assumes that a list with an open view
	 * dialog is an EntityList.
	 */
	public final void hideViewDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!Controller.getInstance().isFinishing() && Controller.getInstance().getActiveList().viewDialog != null) {
					((EntityList)getActiveList()).showViewDialog(false);
				}
			}
		});
	}

	/**
	 * Makes the same checks as hideViewDialog, for the task dialog, and passes the active list's
	 * selected entity along as the dialog closes.
	 */
	public final void hideTaskDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!Controller.getInstance().isFinishing() && Controller.getInstance().getActiveList().taskDialog != null) {
					((EntityList)getActiveList()).showTaskDialog(null, Controller.getInstance().getActiveList().selectedEntity, false, false);
				}
			}
		});
	}

	public final void showMediaDialog(final String title, final String url, final int type, final int time, final boolean pause) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showMediaDialog(title, url, type, time, pause);
			}
		});
	}

	/**
	 * Uses the same pattern as hideWebDialog, for the media dialog.
	 */
	public final void hideMediaDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!Controller.getInstance().isFinishing() && Controller.getInstance().mediaDialog != null) {
					Controller.getInstance().mediaDialog.dismiss();
					Controller.getInstance().mediaDialog = null;
				}
			}
		});
	}

	/**
	 * These call Controller.runOnUiThread directly instead of using this class's wrapper; both
	 * reach the same method.
	 */
	public final void openDrawer() {
		Controller.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().openDrawer();
			}
		});
	}

	public final void closeDrawer() {
		Controller.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().closeDrawer();
			}
		});
	}
	
	public final void goBack() {
		Controller.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().goBack();
			}
		});
	}
	
	public final void showProgress() {
		Controller.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().setProgressVisible(true);
			}
		});
	}

	public final void hideProgress() {
		Controller.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().setProgressVisible(false);
			}
		});
	}
	
	public final void showProgressDialog(final String message, final boolean indeterminate, final boolean cancellable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showProgressDialog(message, indeterminate, cancellable);
			}
		});
	}

	public final void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().hideProgressDialog();
			}
		});
	}
	
	/**
	 * The URL transfer methods below also pass this monitor.
	 */
	public final ProgressMonitor getProgressMonitor() {
		return Controller.getInstance().progressMonitor;
	}
	
	/**
	 * Returns the dialog with the same timing as showInformation: the Controller's dialog field is
	 * read right after posting.
	 */
	public final Dialog showDialog(final String title, final View dialog) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showDialog(title, dialog);
			}
		});
		return Controller.getInstance().dialog;
	}

	public final void hideDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().hideDialog();
			}
		});
	}

	/**
	 * Makes the same Controller call as openDrawer.
	 */
	public final void showDrawer() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().openDrawer();
			}
		});
	}

	public final void showHome() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showHome();
			}
		});
	}

	public final void showOnMap(final String title, final EntityList entityList, final boolean navigationLink) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showOnMap(title, entityList, navigationLink);
			}
		});
	}

	public final void showOnMap(final Entity entityContext, final boolean navigationLink) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showOnMap(entityContext, navigationLink);
			}
		});
	}

	/**
	 * Wraps the single entity in a one-element array and uses the array form.
	 */
	public final void showOnMap(final String title, final Entity entityContext, final boolean navigationLink) {
		showOnMap(title, new Entity[]{entityContext}, navigationLink);
	}

	public final void showOnMap(final String title, final Entity[] entityContexts, final boolean navigationLink) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().showOnMap(title, entityContexts, navigationLink);
			}
		});
	}

	/**
	 * A closed map, or a null or empty waypoint map, shows the same translated warning. Otherwise
	 * the route overlay is asked for a route, with optimize passed through.
	 */
	public final void showRouteOnMap(double startLatitude, double startLongitude, double endLatitude, double endLongitude, LinkedHashMap<String,Integer> waypoints, boolean optimize) {
		if (!Controller.getInstance().isMapOpen() || waypoints == null || waypoints.size() == 0) {
			showWarning(getDisplayUtilities().translateText("The map is not open to display a route."));
		} else {
			// The map was just checked open, so getMapAdapter returns the Controller's adapter
			// here.
			getMapAdapter().routeOverlay.getRoute(startLatitude, startLongitude, endLatitude, endLongitude, waypoints, optimize, true);
		}
	}

	public final void showRouteOnMap(MapOverlays.RouteDirections routeDirections) {
		if (!Controller.getInstance().isMapOpen() || routeDirections == null) {
			showWarning(getDisplayUtilities().translateText("The map is not open to display a route."));
		} else {
			getMapAdapter().routeOverlay.showRoute(routeDirections);
		}
	}

	/**
	 * Null whenever the map is not open, so callers must check the result.
	 */
	public final MapAdapter getMapAdapter() {
		MapAdapter mapAdapter = null;
		if (Controller.getInstance().isMapOpen()) {
			mapAdapter = Controller.getInstance().mapAdapter;
		}
		return mapAdapter;
	}
	
	public final Address getAddress(final double latitude, final double longitude) throws Exception {
		return Controller.getInstance().getAddressFromLatLon(latitude, longitude);
	}
	
	public final String getFormattedAddress(final double latitude, final double longitude) throws Exception {
		return Controller.getInstance().getFormattedAddressFromLatLon(latitude, longitude);
	}
	
	public final String getLatLonFromAddress(final String address, final boolean interactive, final boolean showProgress) throws Exception {
		return Controller.getInstance().getLatLonFromAddress(address, interactive, showProgress);
	}

	public final Location getLastKnownLocation() {
	    return Controller.getInstance().getLastKnownLocation();
	}

	public final void waitForLocation(final boolean sendPing, final float desiredAccuracy, final Runnable completionTask, final boolean showDialog) {
		Controller.getInstance().waitForLocation(sendPing, desiredAccuracy, completionTask, showDialog);
	}
	
	public final void setStatuses(String[] statuses) {
		Controller.getInstance().setStatuses(statuses);
	}
	
	public final void setStatus(String status) {
		Controller.getInstance().setStatus(status);
	}
	
	public final void startLocationMonitor(final int interval, final int distance) {
		Controller.getInstance().startLocationMonitor(interval, distance);
	}

	public final void stopLocationMonitor() {
		Controller.getInstance().stopLocationMonitor();
	}

	/**
	 * Transfers report to the Controller's progress monitor; deleteUrlContent passes no monitor.
	 */
	public final String getUrlContent(String url, HashMap<String,String> headerData) throws Exception {
		return NetworkHandler.getInstance().getUrlContent(url, getProgressMonitor(), headerData);
	}

	public final InputStream getUrlContentStream(String url, HashMap<String,String> headerData) throws Exception {
		return NetworkHandler.getInstance().getUrlContentStream(url, getProgressMonitor(), headerData);
	}

	public final String putUrlContent(String url, String content, HashMap<String,String> headerData) throws Exception {
		return NetworkHandler.getInstance().putUrlContent(url, getProgressMonitor(), content, headerData);
	}

	public final InputStream putUrlContentStream(String url, String content, HashMap<String,String> headerData) throws Exception {
		return NetworkHandler.getInstance().putUrlContentStream(url, getProgressMonitor(), content, headerData);
	}

	public final String postUrlContent(String url, String content, HashMap<String,String> headerData) throws Exception {
		return NetworkHandler.getInstance().postUrlContent(url, getProgressMonitor(), content, headerData);
	}

	public final InputStream postUrlContentStream(String url, String content, HashMap<String,String> headerData) throws Exception {
		return NetworkHandler.getInstance().postUrlContentStream(url, getProgressMonitor(), content, headerData);
	}

	public final String deleteUrlContent(String url, HashMap<String,String> headerData) throws Exception {
		return NetworkHandler.getInstance().deleteUrlContent(url, headerData);
	}

	public final void speakText(final String title, final String text, final Locale locale, final boolean confirm) {
		Controller.getInstance().speakText(title, text, locale, confirm);
	}

	public final void playMedia(final String title, final String text, final int type, final int seconds, final boolean background) {
		Controller.getInstance().playMedia(title, text, type, seconds, background);
	}
	
	public final void pickFile(final SerializableRunnable completionTask, final String[] mimeTypes, final boolean allowMultiple) {
		Controller.getInstance().pickFile(completionTask, mimeTypes, allowMultiple);
	}

	public final void createFile(final SerializableRunnable completionTask, final String mimeType, final String fileName) {
		Controller.getInstance().createFile(completionTask, mimeType, fileName);
	}
	
	public final void takePhoto(final SerializableRunnable completionTask) {
		Controller.getInstance().takePhoto(completionTask);
	}

	/**
	 * Maps to the Controller's pickPhoto.
	 */
	public final void selectPhoto(final SerializableRunnable completionTask, final boolean allowMultiple) {
		Controller.getInstance().pickPhoto(completionTask, allowMultiple);
	}

	public final void scanBarcode(final SerializableRunnable completionTask, final String fieldID) {
		Controller.getInstance().scanBarcode(completionTask, fieldID);
	}
	
	public final void scanText(final SerializableRunnable completionTask, final String fieldID) {
		Controller.getInstance().scanText(completionTask, fieldID);
	}
	
	public final SharedPreferences getPreferences() {
		// Return the client preferences
		return Controller.getInstance().clientPreferences;
	}

	/**
	 * No default: a setting that is not stored gives null.
	 */
	public final String getSetting(final String settingName) {
		return getSetting(settingName, null);
	}

	/**
	 * With no active content the title is null, and the three-argument form then returns the
	 * default anyway.
	 */
	public final String getSetting(final String settingName, String defaultValue) {
		// Get the content title (none without an active content)
		String contentTitle = Content.getInstance().activeContent != null ? Content.getInstance().activeContent.contentTitle : null;
		return getSetting(contentTitle, settingName, defaultValue);
	}

	/**
	 * Keys combine the content title and the setting name: title Sales and name zoom give
	 * "Sales:**settings**:zoom", so each content keeps its own values. The stored value wins only
	 * when the key exists. Settings are read only while some content is active, even when a title
	 * is passed in.
	 */
	public final String getSetting(final String contentTitle, final String settingName, String defaultValue) {
		// Settings are only available while there is an active content
		if (Content.getInstance().activeContent != null) {
			String clientKey = contentTitle + ":**settings**:" + settingName;
			if (Controller.getInstance().clientPreferences.contains(clientKey)) {
				String storedValue = Controller.getInstance().clientPreferences.getString(clientKey, defaultValue);
				if (storedValue != null)
					defaultValue = storedValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Writes under the active content's title, using the same key shape that getSetting reads. A
	 * null value removes the key, and with no active content nothing is written.
	 */
	public final void putSetting(final String settingName, final String settingValue) {
		// We can only store content settings if we have an active content
		if (Content.getInstance().activeContent != null) {
			// Get the client properties
			SharedPreferences.Editor clientPreferencesEditor = Controller.getInstance().clientPreferences.edit();
			// Get the content title
			String contentTitle = Content.getInstance().activeContent.contentTitle;
			// Remember the setting in the client properties
			if (settingValue != null)
				clientPreferencesEditor.putString(contentTitle + ":**settings**:" + settingName, settingValue);
			else
				clientPreferencesEditor.remove(contentTitle + ":**settings**:" + settingName);
			clientPreferencesEditor.apply();
		}
	}

	/**
	 * Removal is putSetting with a null value.
	 */
	public final void removeSetting(final String settingName) {
		putSetting(settingName, null);
	}

	public final Bitmap getBitmap(final String svgName) {
		// Each image helper here passes true for the argument after the name; what that flag
		// controls is decided by the display utilities.
		return getDisplayUtilities().getBitmap(svgName, true);
	}
	
	public final Bitmap getBitmap(final String bitmapName, int width, int radius) {
		return getDisplayUtilities().getBitmap(bitmapName, true, true, width, radius);
	}
	
	public final Bitmap getBitmapFromSVG(final String name, final String data, final int width, final int height) {
		return getDisplayUtilities().getBitmapFromSVG(name, data, true, width, height);
	}
	
	public final BitmapDrawable getDrawable(final String bitmapName) {
		return getDisplayUtilities().getDrawable(bitmapName, true);
	}
	
	public final BitmapDrawable getDrawableFromSVG(final String name, final String data, final int width, final int height) {
		return getDisplayUtilities().getDrawableFromSVG(name, data, true, width, height);
	}
	
	public final DisplayUtilities getDisplayUtilities() {
		return Controller.getInstance().displayUtilities;
	}

	public final EntitySchema getEntitySchema(String entityName) {
		return Content.getInstance().getEntitySchema(entityName);
	}

	public final Attribute[] getViewAttributes(String entityName) {
		return Content.getInstance().getViewAttributes(entityName);
	}

	public final Attribute[] getListAttributes(String entityName) {
		return Content.getInstance().getListAttributes(entityName);
	}

	public final Attribute[] getFilterAttributes(String entityName) {
		return Content.getInstance().getFilterAttributes(entityName);
	}

	/**
	 * Reads the active list's selection, so an active list must exist.
	 */
	public final Entity getSelectedEntity() {
		return Controller.getInstance().getActiveList().selectedEntity;
	}

	public final AbstractList getActiveList() {
		return Controller.getInstance().getActiveList();
	}

	public final AbstractList getPreviousList() {
		return Controller.getInstance().getPreviousList();
	}

	public final ArrayList<AbstractList> getLists() {
		return Controller.getInstance().getActiveLists();
	}

	/**
	 * Dereferences the active content, so this may only be called while some content is active.
	 */
	public final String getUserID() {
		return Content.getInstance().activeContent.userID;
	}

	/**
	 * Reads the preference on every call, while showingMetric was fixed when this handler was
	 * built. With no stored preference, imperial defaults to true, so both give false.
	 */
	public final boolean preferenceIsMetric() {
		return !Controller.getInstance().clientPreferences.getBoolean("**preferences**:imperial", true);
	}
	
	/**
	 * Sets the flag on the Controller's canvas view from the UI thread.
	 */
	public final void setKeepScreenOn(final boolean keepScreenOn) {
		Controller.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().canvas.setKeepScreenOn(keepScreenOn);
			}
		});
	}

	public final Controller.DBHelper getDBHelper() {
		return Controller.getInstance().getDBHelper();
	}
	
	public final void showLogon() {
		Controller.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().doShowLogon();
			}
		});
	}

	/**
	 * Returns at once: false when logon is required and the current logon is not valid, true
	 * otherwise. With showLogon set and a node list active, the logon dialog is also built and
	 * shown on the UI thread; the result does not wait for the user.
	 */
	public final boolean isUserAuthenticated(boolean showLogon) {
		boolean authenticated = true;
		if (Content.getInstance().isLogonRequired() && !Content.getInstance().isLogonValid()) {
			authenticated = false;
			if (showLogon) {
				final AbstractList activeList = Controller.getInstance().getActiveList();
				if (activeList != null && activeList.isNodeList) {
					// Create the logon dialog
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((NodeList)activeList).createLogonDialog();
							((NodeList)activeList).showLogonDialog(false);
						}
					});
				}
			}
		}
		return authenticated;
	}
	
	public final Activity getActivity() {
		return Controller.getInstance();
	}

	public final Intent getIntent() {
		// Returns the intent that started the controller
		return Controller.getInstance().getIntent();
	}

	/**
	 * Builds a blank Entity of the given name, seeds its identifiers, then lets Content fetch the
	 * records. A key already in entityIDs is not added twice, but its value is still overwritten;
	 * a null map means no identifiers. rowStart and rowLimit select the page, counting from 1 as
	 * onMapRefresh does.
	 */
	public final ArrayList<Entity> getEntities(String entityName, HashMap<String,String> entityIDs, ArrayList<String> listAttributes, HashMap<String,String> listSelections, HashMap<String,Object> listSelectionData, int rowStart, int rowLimit, boolean matchCase, boolean condenseJSON) throws Exception {
		// Create a blank entity context
		Entity entityContext = new Entity(entityName, null);
		// Copy any provided identifiers
		if (entityIDs != null) {
			for (Map.Entry<String, String> entityID : entityIDs.entrySet()) {
				String entityIDK = entityID.getKey();
				String entityIDV = entityID.getValue();
				if (!entityContext.entityIDs.contains(entityIDK))
					entityContext.entityIDs.add(entityIDK);
				entityContext.entityData.put(entityIDK, entityIDV);
			}
		}
		return Content.getInstance().getEntityRecords(entityContext, listAttributes, listSelections, listSelectionData, rowStart, rowLimit, matchCase, condenseJSON);
	}
	
	/**
	 * Seeds identifiers the same way as getEntities, but fetches one record with the given view
	 * attributes.
	 */
	public final Entity getEntity(String entityName, HashMap<String,String> entityIDs, ArrayList<String> viewAttributes) throws Exception {
		// Create a blank entity context
		Entity entityContext = new Entity(entityName, null);
		// Copy any provided identifiers
		if (entityIDs != null) {
			for (Map.Entry<String, String> entityID : entityIDs.entrySet()) {
				String entityIDK = entityID.getKey();
				String entityIDV = entityID.getValue();
				if (!entityContext.entityIDs.contains(entityIDK))
					entityContext.entityIDs.add(entityIDK);
				entityContext.entityData.put(entityIDK, entityIDV);
			}
		}
		return Content.getInstance().getEntityRecord(entityContext, viewAttributes);
	}

	/**
	 * Only an entity list can remove its selected entity; other lists, or no list, are left alone.
	 */
	public final void removeSelectedEntityFromList() {
		// Check if the active list is valid
		AbstractList activeList = Controller.getInstance().getActiveList();
		if (activeList != null && activeList.isEntityList) {
			((EntityList)activeList).removeEntity();
		}
	}

	/**
	 * Fills Content's shared choiceLists map from the content's "<entity>_choices.xml" schema.
	 * Returns at once when the map already has a key equal to entityName. Parse and I/O failures
	 * propagate to the caller after the stream is closed.
	 */
	public final void getChoiceLists(String entityName) throws Exception {
		String choice_list_id;
		String choice_list_values;
		
		// Check if entityName is already loaded
		if (Content.getInstance().choiceLists.containsKey(entityName)) {
			return;
		}
		
		// Load the schema if it exists
		String choicesURL = Content.getInstance().contentURL + "/schemas/" + entityName + "_choices.xml";
		// Fetching goes ahead only when isAvailable returns null for the URL. Any other result
		// leaves the choice lists unchanged, and no error is raised.
		if (NetworkHandler.getInstance().isAvailable(choicesURL) == null) {
			choice_list_id = null;

			InputStream schemaIn = NetworkHandler.getInstance().getUrlContentStream(choicesURL, null, null);
			try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser choicesParse = factory.newPullParser();
			choicesParse.setInput(new InputStreamReader(schemaIn, "UTF-8"));
			// Each choiceList start tag sets the current list id and stores an empty string for
			// it. Each choice after it appends a pipe and its text, so choices A and B give
			// "|A|B". nextText moves the parser to the choice's end tag, so next() continues after
			// that tag.
			for (int choicesEventType = choicesParse.getEventType(); choicesEventType != XmlPullParser.END_DOCUMENT; choicesEventType = choicesParse.next()) {
				switch (choicesEventType) {
				case XmlPullParser.START_TAG:
					String choicesTag = choicesParse.getName();
					if (choicesTag.equals("choiceList")) {
						// Read the attributes
						choice_list_id = choicesParse.getAttributeValue("", "id");
						// Add the list
						Content.getInstance().choiceLists.put(choice_list_id, "");
					} else if (choicesTag.equals("choice")) {
						choice_list_values = Content.getInstance().choiceLists.get(choice_list_id);
						// Read the text node
						String choicesData = choicesParse.nextText();
						// Record the choice
						Content.getInstance().choiceLists.put(choice_list_id, choice_list_values + "|" + choicesData);
					}
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
			}
			} finally {
				// Closed in finally, so a parse error does not leave the stream open.
				schemaIn.close();
			}
		}
	}

	/**
	 * Loads the content's "<entity>_conditions.xml" and stores each condition element's text under
	 * its name attribute in Content's condition map for this entity. It then prepares the schemas
	 * of the entity's node entities. Each stored text is a JSON array of rules of the kind
	 * checkConditions reads.
	 */
	public final void getConditions(String entityName) throws Exception {
		String condition_field_id;
	
		// Check if entityName is already loaded
		if (Content.getInstance().choiceLists.containsKey(entityName)) {
			return;
		}
		
		// Load the schema if it exists
		String conditionsURL = Content.getInstance().contentURL + "/schemas/" + entityName + "_conditions.xml";
		// As with choice lists, only a null result from isAvailable lets the download go ahead.
		if (NetworkHandler.getInstance().isAvailable(conditionsURL) == null) {
			condition_field_id = null;

			InputStream conditionsIn = NetworkHandler.getInstance().getUrlContentStream(conditionsURL, null, null);
			try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser conditionsParse = factory.newPullParser();
			conditionsParse.setInput(new InputStreamReader(conditionsIn, "UTF-8"));
			for (int conditionsEventType = conditionsParse.getEventType(); conditionsEventType != XmlPullParser.END_DOCUMENT; conditionsEventType = conditionsParse.next()) {
				switch (conditionsEventType) {
				case XmlPullParser.START_TAG:
					String conditionsTag = conditionsParse.getName();
					if (conditionsTag.equals("condition")) {
						// Read the attributes
						condition_field_id = conditionsParse.getAttributeValue("", "name");
						// Read the text node
						String conditionData = conditionsParse.nextText();
						// Record the condition
						Content.getInstance().getConditions(entityName).put(condition_field_id, conditionData);
					}
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
			}
			
			} finally {
				conditionsIn.close();
			}
			// Second pass, over the node entities named in this entity's schema. For each node
			// attribute with rules stored under this entity, that attribute is first set to the
			// opposite of the rule's effect: hidden for visible, optional for required. Every
			// attribute a rule tests is flagged as monitored.
			EntitySchema entitySchema = Content.getInstance().getEntitySchema(entityName);
			for (String entityNode : entitySchema.nodes) {
				EntitySchema nodeSchema = Content.getInstance().getEntitySchema(entityNode);
				HashMap<String, AttributeSchema> nodeAttributes = nodeSchema.attributes;
				for (String nodeAttribute : nodeAttributes.keySet()) {
					if (Content.getInstance().conditions.containsKey(entityName) && Content.getInstance().conditions.get(entityName).containsKey(nodeAttribute)) {
						// The rule text is parsed again for each node attribute that shares its
						// name. Malformed text throws JSONException out of this method.
						JSONArray conditionsList = new JSONArray(Content.getInstance().conditions.get(entityName).get(nodeAttribute));
						for (int c = 0; c < conditionsList.length(); c++) {
							JSONObject json = conditionsList.getJSONObject(c);
							String action = json.getString("type");
							JSONArray conditions = json.getJSONArray("conditions");
							AttributeSchema attribute = Content.getInstance().getEntitySchema(entityNode).attributes.get(nodeAttribute);
							if (attribute != null) {
								// Set the default states to opposite of what they should be
								if (action.equals("visible") ) {
									attribute.setVisible(false);
								} else if (action.equals("required") ) {
									attribute.setRequired(false);
								}
							}
							for (int i = 0; i < conditions.length(); i++) {
								JSONObject condition = conditions.getJSONObject(i);
								String name = condition.getString("name");
								AttributeSchema nameSchema = Content.getInstance().getEntitySchema(entityNode).attributes.get(name);
								if (nameSchema != null)
									nameSchema.setMonitored(true);
							}
						}						
					}
				}
			}
		}
	}

	/**
	 * Re-evaluates every rule for the fields in the map. The rules come from the condition text
	 * stored for item, keyed by the name of the controlled field, and look like [{type: visible,
	 * scope: all, conditions: [{name: status, operator: equal to, value: Open}]}]. A JSONException
	 * anywhere is reported and ends evaluation for all remaining fields.
	 */
	protected final void checkConditions(final String item, final String tabName, final Object value, final HashMap<String,Field> fields) {
		// Find out if entityName has any conditions
		try {
			if (Content.getInstance().conditions.containsKey(item)) {
				HashMap<String, String> conditions = Content.getInstance().getConditions(item);
				for (Map.Entry<String, Field> conditionField : fields.entrySet()) {
					String conditionName = conditionField.getKey();
					Field field = conditionField.getValue();
					if (conditions.containsKey(conditionName)) {
						JSONArray conditionsList = new JSONArray(conditions.get(conditionName));
						for (int c = 0; c < conditionsList.length(); c++) {
							JSONObject json = conditionsList.getJSONObject(c);
							String action = json.getString("type");	//Only responding to 'visible, required, error' at this time
							// scope defaults to all, which ANDs the tests; any ORs them. bAll
							// starts true only for all, so with no tests all gives true and any
							// gives false. Any other scope text always gives false.
							String scope = json.optString("scope", "all");
							String message = json.optString("message", "");
							JSONArray jsonConditions = json.getJSONArray("conditions");
							boolean bAll = scope.equals("all");
							boolean bSkip = false;
							for (int i = 0; i < jsonConditions.length(); i++) {
								JSONObject condition = jsonConditions.getJSONObject(i);
								String name = condition.getString("name");
								String conditionValue = condition.optString("value", "");
								String operator = condition.getString("operator");
								// Make sure we're not looking for a field value to compare to
								if ( conditionValue.startsWith("$(") && conditionValue.endsWith(")") ) {
									String valueName = conditionValue.substring(2, conditionValue.length() - 1);
									if (fields.containsKey(valueName)) {
										conditionValue = fields.get(valueName).toString();
									} else {
										conditionValue = "";
									}
								}
								// Operators may be written with spaces: "equal to" becomes
								// equal_to. An operator not listed below leaves eval false.
								operator = operator.replaceAll(" ", "_");
								Boolean validateValue = false;
								// Empty means null or zero-length text, both for the rule value
								// here and for the field value tested below.
								if (conditionValue == null || conditionValue.isEmpty()) {
									validateValue = true;
								}
								if (fields.containsKey(name)) {
									Object test = fields.get(name).getValue();
									Boolean validateTest = false;
									if (test == null || test.toString().isEmpty()) {
										validateTest = true;
									}
									boolean eval = false;
									// equal_to holds when both values are non-empty and equal by
									// Object.equals, or when both are empty, so a non-string field
									// value never equals the text. not_equal_to is its exact
									// opposite. contains, starts_with, great_than and less_than
									// need both values non-empty. The last two compare strings, so
									// "10" counts as less than "9".
									switch(operator) {
										case "equal_to":
											if ( (!validateTest && test.equals(conditionValue))
												|| (validateTest && validateValue) ) {
												eval = true;
											}
											break;
										case "not_equal_to":
											if ( (!validateTest && !test.equals(conditionValue))
												|| (validateTest && !validateValue) ) {
												eval = true;
											}
											break;
										case "is_empty":
											eval = validateTest;
											break;
										case "is_not_empty":
											if (!validateTest) {
												eval = true;
											}
											break;
										case "contains":
											if (!validateTest && !validateValue && test.toString().contains(conditionValue)) {
												eval = true;
											}
											break;
										case "starts_with":
											if (!validateTest && !validateValue && test.toString().startsWith(conditionValue)) {
												eval = true;
											}
											break;
										case "great_than":
											if (!validateTest && !validateValue && (test.toString().compareTo(conditionValue) > 0) ) {
												eval = true;
											}
											break;
										case "less_than":
											if (!validateTest && !validateValue && (test.toString().compareTo(conditionValue) < 0) ) {
												eval = true;
											}
											break;
									}
									// any stops at the first true test, and if no test is true the
									// result is the last test's false. all turns false at the
									// first false test and stays false.
									if (scope.equals("any")) {
										bAll = eval;
										if (bAll) {
											break;
										}
									} else if (scope.equals("all")) {
										if (eval && bAll) {
											bAll = true;
										} else {
											bAll = false;
										}
									}
								} else {
									// We can't find the field so skip it
									bSkip = true;
								}
							}
							// If any tested field is missing from the map, the whole rule is
							// skipped and the field keeps its state. With any, tests after a true
							// result are never reached, so a missing field among them does not
							// cause a skip.
							if (!bSkip) {
								switch (action) {
									case "visible":
										// visible and required take the combined result directly.
										// A field that ends up hidden also has its value cleared
										// to null.
										field.setVisible(bAll);
										if (!field.isVisible())
											field.setValue(null);
										break;
									case "required":
										field.setRequired(bAll);
										break;
									case "error":
										// The message, or "Error" when there is none, is looked up
										// as a string resource. It is shown while the rule holds
										// and cleared when it does not.
										DisplayUtilities displayUtilities = getDisplayUtilities();
										if (message.isEmpty())
											message = "Error";
										message = displayUtilities.getStringResource(message);
										field.setError( bAll ? message : null);
										break;
								}
							}
						}
					}
				}
			}
		} catch(JSONException e) {
			reportException(e);
		}
	}

	/**
	 * Recomputes the fields whose formulas use the field that just changed. Content's calculations
	 * for the entity map a field key to the keys of the fields that depend on it. Each target with
	 * a calculation is evaluated with exp4j, using the variable names kept as a TreeSet in its
	 * component's tag. A failure is printed and reported and leaves that target unchanged, while
	 * the other targets still run.
	 */
	protected final void checkCalculations(String entityType, String changedFieldKey, Object changedFieldValue, HashMap<String,Field> entityFields) {
		if (Content.getInstance().calculations.containsKey(entityType)) {
			HashMap<String, ArrayList<String>> calculations = Content.getInstance().getCalculations(entityType);
			ArrayList<String> calculationTargets = calculations.get(changedFieldKey);
			if (calculationTargets != null) {
				for (String calcFieldKey : calculationTargets) {
					Field calcField = entityFields.get(calcFieldKey);
					if (calcField != null && calcField.hasCalculation()) {
						String calculation = calcField.fieldCalculation.trim();
						@SuppressWarnings("unchecked")
						TreeSet<String> arguments = (TreeSet<String>)calcField.fieldComponent.getTag();
						try {
							Expression expression = new ExpressionBuilder(calculation).variables(arguments).build();
							for (String variable : arguments) {
								Field mathField = entityFields.get(variable);
								// A variable gets its field's value only when the field exists,
								// has a value and is numeric; otherwise it gets 0. With the
								// formula qty * price, qty 3 and price empty, the result is 0.0. A
								// numeric field whose text does not parse as a double throws and
								// ends evaluation for this target.
								expression.setVariable(variable, Double.parseDouble((mathField != null && mathField.getValue() != null && mathField.isNumericField() ? mathField.getValue() : 0d).toString()));
							}
							// The result is always stored as a Double, even when all inputs are
							// whole numbers.
							calcField.setValue(Double.valueOf(expression.evaluate()));
						} catch(Exception e) {
							e.printStackTrace();
							reportException(e);
						}
					}
				}
			}
		}
	}
		
	public final boolean runTask(Entity entityContext, String taskName) throws Exception {
		boolean success;
		if (taskName.toLowerCase().startsWith("intent://")) {
			Controller.getInstance().runTaskIntent(entityContext, taskName, null);
			success = true;
		} else {
			success = Content.getInstance().runTask(entityContext, taskName);
		}
		return success;
	}
	
	public final void setReturnButton(View returnButton) {
		Controller.getInstance().setReturnButton(returnButton);
	}
	
	public final void restoreReturnButton() {
		Controller.getInstance().restoreReturnButton();
	}

	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * Runs on a pool thread at background priority and returns at once. The text goes to the app
	 * server when one is defined, and to the dash as a Log event with a text field when the dash
	 * is supported. Each send is tried separately, so one failing does not stop the other. The
	 * thread's priority is set back to the default afterwards.
	 */
	public final void log(final String text) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				// Check if there is a server logging defined
				if (Controller.getInstance().isAppServerDefined()) {
					try {
						NetworkHandler.getInstance().log(text);
					} catch (Exception e) {
						reportException(e);
					}
				}
				// Check if SparkDash logging
				if (Controller.getInstance().isSparkDashSupported) {
					try {
						JSONObject event = new JSONObject();
						event.put("text", text);
						Controller.getInstance().postToDash("Log", event);
					} catch (Exception e) {
						reportException(e);
					}
				}
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
			}
		};
		Controller.getInstance().runOnPoolThread(run);
	}

	public final void reportException(final Exception e) {
		Controller.getInstance().reportException(e);
	}
	
	public final void sendEvent(JSONObject event) {
		Controller.getInstance().sendEvent(event);
	}

    public final void sendMessage(String[] toMobileIdentifiers, String[] toUsers, String message) {
    	// Pass to controller
    	Controller.getInstance().sendMessage(toMobileIdentifiers, toUsers, message);
    }

    public final void sendStatus(String status) {
    	// Pass to controller
    	Controller.getInstance().sendStatus(status);
    }

    public void onNotification(JSONObject event) {
    }
    
    public void onEvent(String action, JSONObject data) {
    }

}
