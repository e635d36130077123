/*
 * Shows the records of one entity type under a parent entity as a list that can be sorted and
 * filtered, and drives every action on those records. getEntities fetches a page on the thread
 * that calls it and posts the result to the UI thread, where buildList, showList and sort rebuild
 * the shared items model, the header labels and the adapter. getEntityImagesAndLocations then
 * counts records that have a location, so configureBottomBar can offer distance sorting and the
 * map. A row tap goes through doEntitySelection to a node list, a link, the showTaskList popup,
 * the detail dialog of createViewDialog and showViewDialog, or the map. Saves and task runs flow
 * through updateEntity or taskRunnable into postUpdateEntity, which resorts and notifies the
 * adapter after a delay; most click handlers bracket their work with lockClick and skip it while
 * Controller.clickLocked is set.
 */
package spark.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import java.util.ArrayList;
import java.util.HashMap;
import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.client.core.Entity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.support.v4.widget.Space;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import java.util.Iterator;
import spark.common.core.Utilities;
import android.support.v7.widget.AppCompatEditText;
import java.util.List;
import java.util.Map;
import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.AttributeSchema;
import spark.client.core.EntitySchema;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatButton;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Window;
import android.widget.ScrollView;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.webkit.WebSettings;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RadioGroup;
import spark.client.core.EntityListModel;
import android.os.Process;
import android.webkit.WebViewClient;

/**
 * A final list screen built on AbstractList. The serialVersionUID marks it for Java serialization.
 * Every instance field declared here is transient except count and taskListItemOpened, so views,
 * dialogs and query state are rebuilt rather than restored.
 */
@SuppressWarnings({"rawtypes", "unused", "unchecked"})
public final class EntityList extends AbstractList
{
    private static final long serialVersionUID = 5L;

    // Cancel action of the open detail dialog. createViewButtons makes it and it is set to null
    // when that dialog closes. The Show More button and the back button reach it through
    // performClick.
    transient AppCompatImageView cancelButton;

    transient AppCompatImageView chartButton;

    // Non-null from the moment a chart is built until one second after it is cancelled; the chart
    // button builds a new dialog only while this is null.
    transient AbstractList.ActionDialog chartDialog;

    transient AppCompatImageView deleteButton;

    transient AppCompatImageView distanceButton;

    transient AppCompatImageView filterButton;

    // The filter fragment while it is open. setFiltered pushes each change into it, and showStats
    // writes into its stats view instead of a snackbar.
    transient FilterDialog filterDialog;

    // Field panel inside the column filter popup; it is deallocated and cleared when that popup is
    // dismissed or the list is deallocated.
    transient FieldPanel filterFields;

    transient AppCompatImageView insertButton;

    // Blank record being created while inserting is true; updateEntity, getUpdates and
    // createViewDialog use it in place of selectedEntity during that time.
    transient Entity insertEntity;

    // Insert task named by the schema, or null when insertion uses the plain detail dialog. When
    // it is set, showTaskDialog titles the dialog with the list title, and postTaskRunCleanup
    // handles the newly created record.
    transient String insertTask;

    // Copied from Content in initList; while false, the delayed check in showList reports how many
    // of the total records are loaded.
    transient boolean isAutoLoad;

    // Arguments of the last getEntities call, kept so refreshList can repeat the same query;
    // getEntities also appends every filter attribute name to this list.
    transient ArrayList<String> listAttributes;

    transient HashMap<String, Object> listSelectionData;

    transient boolean listSelectionMatchCase;

    transient HashMap<String, String> listSelections;

    transient AppCompatImageView mapButton;

    transient AppCompatImageView saveButton;

    // Column whose filter popup is on screen, or null once that popup is dismissed.
    transient String showingFilter;

    // Web view of the chart or of a single-record HTML page; chart cancel and dealloc destroy it
    // and set it to null.
    transient WebView webContent;

    // True while the list is sorted by distance from the device. In that mode sort ignores column
    // names, header labels stop reacting to taps, and location listeners stay registered.
    transient boolean navigating = false;

    // Number of records with a non-empty location. getEntities sets it to zero on a first-page
    // fetch, and getEntityImagesAndLocations and updateSpecialFields move it. Any value above zero
    // lets configureBottomBar enable the distance and map buttons.
    transient int locationsFound = 0;

    // Total record count reported by the last fetch, which can exceed items.size() when only one
    // page is loaded. showStats and the delayed check in showList compare the two, as in 20 loaded
    // of 57.
    transient int totalRecords = 0;

    transient ArrayList<String> hiddenGroups = new ArrayList<>(4);

    int count = 0;

    // Set when a choice in the task popup opens the detail or task dialog. While set,
    // showViewDialog keeps the title that showTaskList saved instead of reading the popup's title,
    // and the popup's cancel listener leaves the top bar to that dialog. Closing either dialog
    // clears it.
    boolean taskListItemOpened = false;

    //for task dialog
    transient Runnable taskRunnable = null;

    // Text of the combined color and image header column: two solid block characters padded with
    // spaces.
    static final String iconSymbol = String.valueOf(" \u2588\u2588 ");

    // Only hands the parent entity to AbstractList; buttons, headers and the bottom bar are built
    // in initList.
    public EntityList(Entity parentEntity)
    {
        super(parentEntity);
    }

    // Runs the superclass setup first, then makes the six bottom bar buttons and gives each its
    // click handler. Each button is enabled or hidden by the active content handler's permissions
    // and by the entity schema. Distance and map start disabled and hidden; configureBottomBar
    // turns them on once located records are counted.
    @Override
    final void initList()
    {
        super.initList();

        isAutoLoad = Content.getInstance().isAutoLoad(parentEntity.entityName);

        // A schema that shows only the map forces the list hidden; a list that is already hidden
        // stays hidden.
        hidden = hidden || Content.getInstance().getEntitySchema(parentEntity.entityName).showMapOnly;

        listHeaderBar.setOrientation(LinearLayout.HORIZONTAL);
        listHeaderBar.setGravity(Gravity.CENTER);
        headerLabels = new ArrayList<>();

        // Insert opens either the insert task or an empty detail dialog through doInsert.
        insertButton = Controller.getInstance().displayUtilities.createActionButton("add", "Insert");

        insertButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every bottom bar handler uses the same guard: the activity is not finishing, the
                // list view exists and no other click is being handled. The lockClick pair around
                // doInsert keeps a second tap out while it runs.
                if (!Controller.getInstance().isFinishing() && listBox != null && !Controller.getInstance().clickLocked)
                {
                    lockClick(true);
                    doInsert();
                    lockClick(false);
                }
            }
        });

        // Insertion needs create permission for this entity and the current user; without it the
        // button is not shown at all.
        insertButton.setEnabled(Content.getInstance().activeContentHandler.createAllowed(parentEntity.entityName, Content.getInstance().activeContent.userID));

        insertButton.setVisibility((insertButton.isEnabled() ? View.VISIBLE : View.GONE));

        // Delete removes nothing by itself. It toggles delete mode, in which the rows are redrawn
        // for deletion.
        deleteButton = Controller.getInstance().displayUtilities.createActionButton("trash", "Delete");

        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!Controller.getInstance().isFinishing() && listBox != null && items != null && !Controller.getInstance().clickLocked)
                {
                    lockClick(true);

                    // Delete mode can be switched on only when the list has records; an empty list
                    // always turns it off.
                    if (!items.isEmpty())
                    {
                        deleting = !deleting;

                        // The button background uses drawable level 1 for the active state and 0
                        // for the idle one; distance and filter use the same convention.
                        deleteButton.getBackground().setLevel(deleting ? 1 : 0);

                        deleteButton.invalidate();

                        // Delete and distance modes exclude each other. Turning delete on while
                        // navigating clicks the distance button in code. That handler ignores
                        // clicks while clickLocked is set, so the lock is dropped for the call and
                        // taken again afterwards, with sound muted so the synthetic click is
                        // silent.
                        if (deleting && navigating && distanceButton.getVisibility() == View.VISIBLE)
                        {
                            // Click the distance button
                            distanceButton.setSoundEffectsEnabled(false);
                            Controller.getInstance().clickLocked = false;
                            distanceButton.performClick();
                            lockClick(true);
                            distanceButton.setSoundEffectsEnabled(true);

                            // The preference key joins the content title, a marker and the entity
                            // name, for example "Sales:**navigating**:Customer", so each list of
                            // each content keeps its own flag.
                            String navigatingKey = Content.getInstance().activeContent.contentTitle + ":**navigating**:" + parentEntity.entityName;

                            SharedPreferences.Editor editor = Controller.getInstance().clientPreferences.edit();

                            // Set "navigating" to true so we can restore navigation mode after delete
                            editor.putBoolean(navigatingKey, true);

                            // The stored flag lets the later exit from delete mode see that
                            // navigation was on before.
                            editor.apply();
                        }

                        // Leaving delete mode reads the saved flag and, when it is true, clicks
                        // the distance button in code again.
                        if (!deleting && distanceButton.getVisibility() == View.VISIBLE)
                        {
                            String navigatingKey = Content.getInstance().activeContent.contentTitle + ":**navigating**:" + parentEntity.entityName;

                            boolean wasNavigating = Controller.getInstance().clientPreferences.getBoolean(navigatingKey, false);

                            if (wasNavigating)
                            {
                                // Click the distance button
                                distanceButton.setSoundEffectsEnabled(false);
                                distanceButton.performClick();
                                distanceButton.setSoundEffectsEnabled(true);
                            }
                        }
                    }
                    else
                    {
                        deleting = false;

                        deleteButton.getBackground().setLevel(0);
                        deleteButton.invalidate();
                    }

                    // Any selection is dropped and every row is rebound, so the rows redraw for
                    // the new mode.
                    selectedEntity = null;

                    listBox.getAdapter().notifyDataSetChanged();

                    lockClick(false);
                }
            }
        });

        deleteButton.getBackground().setLevel(deleting ? 1 : 0);

        deleteButton.setEnabled(Content.getInstance().activeContentHandler.deleteAllowed(parentEntity.entityName, Content.getInstance().activeContent.userID));

        deleteButton.setVisibility((deleteButton.isEnabled() ? View.VISIBLE : View.GONE));

        // Distance toggles navigation mode, which sorts by distance from the device and tracks its
        // location.
        distanceButton = Controller.getInstance().displayUtilities.createActionButton("distance", "Distance");

        distanceButton.setOnClickListener(new View.OnClickListener()
        {
            // Sort state saved before switching to navigation mode,
            // restored when switching back to normal mode
            String saveSortColumn = null;
            // Both saved values are fields of this one listener object, so the column and scroll
            // position saved when navigation starts survive until the next click ends it.
            int saveSortPosition = 0;

            @Override
            public void onClick(View v)
            {
                if (!Controller.getInstance().isFinishing() && listBox != null && items != null && !Controller.getInstance().clickLocked)
                {
                    // Without location permission the mode never changes; a failure message is
                    // shown and nothing else happens.
                    if (!Controller.getInstance().isLocationPermitted())
                    {
                        Controller.getInstance().showPermissionFailure(Controller.getInstance().displayUtilities.getStringResource("Location services are not available to sort by distance. Please enable Location in app permissions."));

                        return;
                    }

                    // The check against the device location settings is asynchronous. The mode
                    // changes only inside the callback, once Play services reports whether
                    // navigatingRequest can be met; setAlwaysShow asks for the settings dialog to
                    // be shown when a resolution is needed.
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(Controller.getInstance().navigatingRequest).setAlwaysShow(true);

                    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(Controller.getInstance().googleApiClient, builder.build());

                    result.setResultCallback(new ResultCallback<LocationSettingsResult>()
                    {
                        @Override
                        public void onResult(final LocationSettingsResult result)
                        {
                            // The callback can arrive after the activity has started finishing; it
                            // is ignored in that case.
                            if (!Controller.getInstance().isFinishing())
                            {
                                Controller.getInstance().checkLocationStates(result.getLocationSettingsStates());

                                switch (result.getStatus().getStatusCode())
                                {
                                    case LocationSettingsStatusCodes.SUCCESS:

                                        // The lock is taken only in the success branch, after the
                                        // settings check has returned, and is released at the end
                                        // of that branch.
                                        lockClick(true);

                                        // Only a non-empty list can enter or leave navigation; an
                                        // empty one is forced out of it below.
                                        if (!items.isEmpty())
                                        {
                                            // Save the last sort before switching to navigation mode
                                            if (!navigating)
                                            {
                                                saveSortColumn = items.sortColumn;

                                                // The scroll position is saved so that leaving
                                                // navigation can scroll back. For example, the list
                                                // returns to row 35 after the distance sort moved it
                                                // to row 0.
                                                saveSortPosition = scrollPosition;
                                            }
                                            else
                                            {
                                                // Restore the last sort column before navigating
                                                items.sortColumn = saveSortColumn;
                                            }

                                            // Toggle navigation mode
                                            navigating = !navigating;

                                            distanceButton.getBackground().setLevel(navigating ? 1 : 0);

                                            distanceButton.invalidate();

                                            // Mirror of the delete handler. Entering navigation
                                            // turns delete mode off with a silent synthetic click,
                                            // with the lock dropped around it so the delete
                                            // handler accepts the click.
                                            if (navigating && deleting && deleteButton.getVisibility() == View.VISIBLE)
                                            {
                                                // Toggle delete mode off
                                                deleteButton.setSoundEffectsEnabled(false);
                                                Controller.getInstance().clickLocked = false;
                                                deleteButton.performClick();
                                                lockClick(true);
                                                deleteButton.setSoundEffectsEnabled(true);
                                            }

                                            // Header taps sort by a column, so they are disabled
                                            // while the order is by distance.
                                            for (HeaderLabel headerLabel : headerLabels)
                                                headerLabel.setClickable(!navigating);

                                            if (navigating)
                                            {
                                                // Listeners are registered only in navigation mode
                                                // and removed when it ends. Compass buttons redraw
                                                // for the new heading data, and their list is
                                                // emptied when navigation ends.
                                                Controller.getInstance().addLocationListeners(true);

                                                for (AppCompatImageView compassButton : compassButtons)
                                                {
                                                    compassButton.invalidate();
                                                }

                                                // A low or unreliable compass accuracy only adds a
                                                // long centred toast; navigation mode is entered
                                                // anyway.
                                                if (Controller.getInstance().accuracyCompass == SensorManager.SENSOR_STATUS_ACCURACY_LOW || Controller.getInstance().accuracyCompass == SensorManager.SENSOR_STATUS_UNRELIABLE)
                                                {
                                                    final CharSequence warning = Controller.getInstance().displayUtilities.getStringResource("Compass accuracy is low. Calibrate it by waving the device in a figure 8 motion.");

                                                    final Toast toast = Toast.makeText(Controller.getInstance(), warning, Toast.LENGTH_LONG);

                                                    toast.setGravity(Gravity.CENTER, 0, 0);

                                                    toast.show();
                                                }
                                            }
                                            else
                                            {
                                                compassButtons.clear();

                                                Controller.getInstance().removeLocationListeners(true);
                                            }

                                            // The new mode is stored under the same key that the
                                            // delete handler and showList use.
                                            String navigatingKey = Content.getInstance().activeContent.contentTitle + ":**navigating**:" + parentEntity.entityName;

                                            SharedPreferences.Editor editor = Controller.getInstance().clientPreferences.edit();

                                            editor.putBoolean(navigatingKey, navigating);

                                            editor.apply();

                                            // Re-sort the list for the current mode
                                            sort(items.sortColumn, false);

                                            // If we're in navigation mode, we move to the top of the list
                                            // otherwise, we're back to normal mode and scroll to old position
                                            listBox.scrollToPosition(navigating ? 0 : saveSortPosition);
                                        }
                                        else
                                        {
                                            // Empty list: the mode is turned off and the button
                                            // shown idle, with nothing saved.
                                            navigating = false;

                                            distanceButton.getBackground().setLevel(0);

                                            distanceButton.invalidate();
                                        }

                                        lockClick(false);
                                    break;

                                    // Both statuses are handled on the UI thread. A status with a
                                    // resolution starts the system settings dialog, whose result
                                    // returns to the activity under
                                    // LOCATION_SETTINGS_DISTANCE_REQUEST_CODE; a change that is
                                    // unavailable shows a failure message. In both cases the mode
                                    // is left off.
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                                        Controller.getInstance().runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (result.getStatus().getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
                                                {
                                                    try
                                                    {
                                                        if (result.getStatus().hasResolution())
                                                            result.getStatus().startResolutionForResult(Controller.getInstance(), Controller.LOCATION_SETTINGS_DISTANCE_REQUEST_CODE);
                                                    }
                                                    catch (IntentSender.SendIntentException e)
                                                    {
                                                        Controller.getInstance().reportException(e);
                                                    }
                                                }
                                                else
                                                {
                                                    Controller.getInstance().showLocationFailure(Controller.getInstance().displayUtilities.getStringResource("Location services are not available to sort by distance. Please enable them in settings."));
                                                }

                                                // Set navigation mode to defaults
                                                items.sortColumn = saveSortColumn;

                                                navigating = false;

                                                distanceButton.getBackground().setLevel(0);

                                                distanceButton.invalidate();
                                            }
                                        });
                                    break;

                                    // Any other status leaves the mode and the button unchanged.
                                    default:
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });

        // The level follows navigating, but the button starts disabled and hidden until
        // configureBottomBar learns that some record has a location.
        distanceButton.getBackground().setLevel(navigating ? 1 : 0);

        distanceButton.setEnabled(false);

        distanceButton.setVisibility(View.GONE);

        // Map shows all records of this list on the map.
        mapButton = Controller.getInstance().displayUtilities.createActionButton("map", "Map");

        mapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!Controller.getInstance().isFinishing() && listBox != null && items != null && !Controller.getInstance().clickLocked)
                {
                    lockClick(true);

                    if (!items.isEmpty())
                    {
                        try
                        {
                            // Building markers for every record can exhaust memory. That error is
                            // caught and reported as a warning instead of ending the activity.
                            Controller.getInstance().showOnMap(Content.getInstance().getEntityTitle(parentEntity, true), EntityList.this, false);
                        }
                        catch (OutOfMemoryError outOfMemoryError)
                        {
                            Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Not enough memory to process all the records."));
                        }
                    }
                    else
                    {
                        Controller.getInstance().showInformation(Controller.getInstance().displayUtilities.getStringResource("No items in the list."));
                    }

                    lockClick(false);
                }
            }
        });

        // Map starts disabled and hidden for the same reason as distance; configureBottomBar also
        // requires mapping support before enabling it.
        mapButton.setEnabled(false);

        mapButton.setVisibility(View.GONE);

        // Chart builds the chart dialog once; while chartDialog is non-null, further taps do
        // nothing.
        chartButton = Controller.getInstance().displayUtilities.createActionButton("chart", "Chart");

        chartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!Controller.getInstance().isFinishing() && listBox != null && items != null && !Controller.getInstance().clickLocked)
                {
                    lockClick(true);

                    if (!items.isEmpty())
                    {
                        if (chartDialog == null)
                        {
                            createChartDialog();

                            showChartDialog(true, false);
                        }
                    }
                    else
                    {
                        Controller.getInstance().showInformation(Controller.getInstance().displayUtilities.getStringResource("There are no items in the list."));
                    }

                    lockClick(false);
                }
            }
        });

        // The chart is offered only when the schema's chart text is non-empty.
        chartButton.setEnabled(!Content.getInstance().getEntitySchema(parentEntity.entityName).chart.isEmpty());

        chartButton.setVisibility((chartButton.isEnabled() ? View.VISIBLE : View.GONE));

        // Filter opens the filter dialog after the button turns half a revolution.
        filterButton = Controller.getInstance().displayUtilities.createActionButton("filter", "Filter");

        filterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!Controller.getInstance().isFinishing() && listBox != null && items != null && !Controller.getInstance().clickLocked)
                {
                    lockClick(true);

                    // The dialog opens unless the list is empty and has no filters. An empty list
                    // with active filters still opens it, so those filters can be changed.
                    if ((items.isEmpty() && items.getFilters().isEmpty()))
                    {
                        Controller.getInstance().showInformation(Controller.getInstance().displayUtilities.getStringResource("There are no items in the list."));
                    }
                    else if (filterDialog == null)
                    {
                        // The dialog is shown from onAnimationEnd, after lockClick(false) has
                        // already run, so the lock does not cover the animation.
                        filterButton.animate().withLayer().rotation(180).setListener(new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animator)
                            {
                                if (!Controller.getInstance().isFinishing())
                                    showFilterDialog(true, false);
                            }
                        }).start();
                    }

                    lockClick(false);
                }
            }
        });

        // Offered only when the schema defines filter attributes.
        filterButton.setEnabled(Content.getInstance().hasFilterAttributes(parentEntity.entityName));

        filterButton.setVisibility((filterButton.isEnabled() ? View.VISIBLE : View.GONE));

        // Six slots in a fixed order: delete, chart, distance, filter, map, insert. composeBar
        // receives them in this order whether each is visible or not.
        bottomBarButtons = new AppCompatImageView[6];

        bottomBarButtons[0] = deleteButton;
        bottomBarButtons[1] = chartButton;
        bottomBarButtons[2] = distanceButton;
        bottomBarButtons[3] = filterButton;
        bottomBarButtons[4] = mapButton;
        bottomBarButtons[5] = insertButton;

        bottomBar.composeBar(bottomBarButtons, false);

        // The header padding depends on the orientation of the list adapter; configureHeaderBar
        // does nothing when no adapter is set.
        configureHeaderBar();
    }

    // Returns the first non-null visible attribute, skipping the schema's group-by column, or null
    // when there is none. For the attributes [id (hidden), region (the group-by), name] it returns
    // name. sort and showList use it as the default sort column and as the web view column.
    final Attribute getFirstVisibleAttribute(Attribute[] attributes)
    {
        String groupByName = "";

        if (entitySchema != null && entitySchema.groupBy != null)
            groupByName = entitySchema.groupBy;

        // Find the first visible attribute that is not the group-by attribute
        for (Attribute attribute : attributes)
        {
            if (attribute != null && attribute.visible)
            {
                if (attribute.name.equals(groupByName))
                    continue;

                return attribute;
            }
        }

        return null;
    }

    // Appends without clearing, so callers that replace the list must clear items first. The
    // sortable flag is read again from Content on each call.
    final void buildList(ArrayList<Entity> entities)
    {
        items.addAll(entities);

        items.sortable = Content.getInstance().isSortable(parentEntity.entityName);
    }

    // Shorthand for a fresh show, not a restore.
    @Override
    final void showList()
    {
        showList(false);
    }

	// Prepares the header bar and delayed hints before the superclass shows the list. When
	// Content.reset is set it only defers to the superclass. Otherwise it may switch to a web view
	// and builds one header label per list attribute; for a fresh show it also schedules a check
	// one second later.
	@Override
	final void showList(boolean restoring) {
		if (Content.getInstance().reset)
			super.showList(restoring);
		else {
			boolean showingWebView = false;
			Attribute[] attrs = Content.getInstance().getListAttributes(parentEntity.entityName);
			String columnName;
			// Headers need both list attributes and loaded items; without them only the delayed
			// check and the superclass call run.
			if (attrs.length > 0 && items != null) {
				Attribute attr = getFirstVisibleAttribute(attrs);
				// A single list column with exactly one non-null row, on a schema capped at one
				// row, whose first visible attribute is HREF, URL or HTML is shown as a web view
				// instead of rows. If that view cannot be built the list is deallocated and
				// nothing below runs.
				if (attr != null && attrs.length == 1 && items.size() == 1 && items.get(0) != null && Content.getInstance().getEntitySchema(parentEntity.entityName).rowLimit == 1 && (attr.type == Attribute.Type.HREF || attr.type == Attribute.Type.URL || attr.type == Attribute.Type.HTML)) {
					// buildWebView returns false both when it opened the link in another app and
					// when it failed. In either case the list is released and the superclass never
					// shows it.
					showingWebView = buildWebView(attr, restoring);
					if (!showingWebView) {
						dealloc();
						return;
					}
				}
				//set up header bar
				headerLabels.clear();
				// showHeaders also decides the visibility of the whole header bar below.
				boolean visible = Content.getInstance().getEntitySchema(parentEntity.entityName).showHeaders;
				if (visible) {
					// The icon column counts distinct non-blank colors and images across the
					// loaded records. contains skips duplicates, so three rows colored red, red
					// and blue give two colors.
					if (Content.getInstance().getEntitySchema(parentEntity.entityName).showImageHeader) {
						ArrayList<String> countColor = new ArrayList<String>(4);
						ArrayList<String> countImage =  new ArrayList<String>(4);
						for (Entity entity: items) {
							if (entity != null) {
								if (entity.getColor() != null && !entity.getColor().trim().isEmpty() && !countColor.contains(entity.getColor()))
									countColor.add(entity.getColor());
								if (entity.getImage() != null && !entity.getImage().trim().isEmpty() && !countImage.contains(entity.getImage()))
									countImage.add(entity.getImage());
							}
						}
						// an icon column only when the rows differ in color or image
						if (countColor.size() > 1 || countImage.size() > 1) {
							// The column name joins both pseudo-column markers. updateHeaderLabels
							// recognises this name and shows a filter marker when either colors or
							// images are filtered.
							HeaderLabel iconHeader = new HeaderLabel("***entityColor******entityImage***", iconSymbol);
							LinearLayout.LayoutParams params;
							// The spacer before the icon header is 20dp wide when colors vary and
							// 16dp when only images vary.
							listHeaderBar.addView(new Space(Controller.getInstance()), params = new LinearLayout.LayoutParams(DisplayUtilities.getPixelsFromDips(countColor.size() > 1 ? 20.0F : 16.0F), LinearLayout.LayoutParams.WRAP_CONTENT));
							listHeaderBar.addView(iconHeader, wrap_wrap);
						}
						countColor.clear();
						countImage.clear();
					}
					// One label per list attribute, in schema order, so hidden columns still take
					// a place in the bar.
					for (Attribute columnAttr : attrs) {
						columnName = columnAttr.name;
						String columnLabel = columnAttr.label;
						// A null label falls back to the column name passed through
						// Utilities.fixCase and then translated. An empty label stays empty, which
						// marks the column blank. Any other label is translated.
						if (columnLabel == null)
							columnLabel = Controller.getInstance().displayUtilities.getStringResource(Utilities.fixCase(columnName));
						else if (!columnLabel.isEmpty())
							columnLabel = Controller.getInstance().displayUtilities.getStringResource(columnLabel);
						else
							columnLabel = "";
						HeaderLabel headerLabel = new HeaderLabel(columnName, columnLabel);
						// HREF or PHOTO columns and invisible attributes still get a header
						// label, but it is hidden.
						headerLabel.setVisibility(columnAttr.type == Attribute.Type.HREF || columnAttr.type == Attribute.Type.PHOTO || !columnAttr.visible ? View.GONE : View.VISIBLE);
						
						// Blank labels are hidden and flagged, and updateHeaderLabels skips labels
						// whose text is blank.
						if (columnLabel.trim().isEmpty()) {
							headerLabel.setVisibility(View.GONE);
							headerLabel.isBlank = true;
						}
						// The group-by column's label is always hidden and flagged isGroupBy,
						// whatever its type or text.
						if (entitySchema != null && columnName.equals(entitySchema.groupBy)) {
							headerLabel.setVisibility(View.GONE);
							headerLabel.isGroupBy = true;
						}
						// A one-column list whose label equals the list title, ignoring case and
						// outer spaces, hides that label; the title "Notes" and the label " notes"
						// match.
						if (attrs.length == 1) {
							if (listTitle != null && columnLabel.trim().equalsIgnoreCase(listTitle.trim()))
								headerLabel.setVisibility(View.GONE);
						}
						listHeaderBar.addView(headerLabel, wrap_wrap2);
					}
				}
				// An empty list never shows the header bar, even when the schema asks for headers.
				if (items.isEmpty())
					visible = false;
				if (visible) {
					listHeaderBar.setVisibility(LinearLayout.VISIBLE);
				} else
					listHeaderBar.setVisibility(LinearLayout.GONE);
			}

			// Skipped when restoring and when a web view has replaced the rows. One second later
			// it clears any saved navigation flag, so a freshly shown list starts outside
			// navigation mode. It also shows the record count when more records exist than are
			// loaded.
			if (!restoring && !showingWebView) {
				Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
					@Override
					public void run() {
						// dealloc sets distanceButton to null, so null here means the list was
						// released during the delay.
						if (!Controller.getInstance().isFinishing() && distanceButton != null) {
							String navigatingKey = Content.getInstance().activeContent.contentTitle + ":**navigating**:" + parentEntity.entityName;
							boolean wasNavigating = Controller.getInstance().clientPreferences.getBoolean(navigatingKey, false);
							if (wasNavigating) {
								Controller.getInstance().clientPreferences.edit().putBoolean(navigatingKey, false).apply();
							}
							// Example: not auto-loading, 20 of 57 records loaded, last visible row
							// 9. Then 9 < 19 and 20 < 57, so showStats shows "Showing 20 of 57
							// records".
							if (!isAutoLoad && listBox.getLastVisiblePosition() < items.size() - 1 && items.size() < totalRecords) {
								showStats();
							}
						}
					}
				}, 1000);
			}


			// Runs for restores and fresh shows alike, after the headers are in place.
			super.showList(restoring);
		}
	}

	// Applies the current sort again after the records changed. Group sorting is switched on when
	// any record carries a group pseudo-field and is never switched off here. Indexes are rebuilt
	// before sorting, and the direction is kept because switchOrder is false.
	public final void resort() {
		if (!items.sortByGroup) {
			for (Entity entityRecord: items) {
				if (entityRecord.entityData.containsKey("***entityGroup***")) {
					items.sortByGroup = true;
					break;
				}
			}
		}
		items.reallocateIndexes();
		sort(items.sortColumn, false);
	}

	// Sorts the items, then refreshes the rows and header markers. Nothing happens without list
	// attributes, or when the list is not sortable, grouped or sorted by distance. In navigation
	// mode the order is by distance from the last known location and stays unchanged when no
	// location is known. Otherwise colName decides, and switchOrder flips the direction.
	final void sort(String colName, boolean switchOrder) {
		if (items != null) {
			if (Content.getInstance().getListAttributes(parentEntity.entityName).length == 0)
				;
			else if (items.sortable || items.sortByGroup || items.sortByDistance) {
				if (navigating) {
					Location location = Controller.getInstance().getLastKnownLocation();
					if (location != null) {
						double[] latLon = new double[] {location.getLatitude(), location.getLongitude()};
						items.sortByColumn(null, latLon, false);
					}
				} else if (items.sortable || items.sortByGroup) {
					AppCompatTextView text = null;
					boolean updateSortTip = false;
					boolean switching = false;
					boolean firstTime = false;
					// A null column means no sort has been chosen yet. The first visible attribute
					// is used with its type's default direction, and firstTime keeps this first
					// sort from showing a toast.
					if (colName == null) {
						firstTime = true;
						Attribute attr = getFirstVisibleAttribute(Content.getInstance().getListAttributes(parentEntity.entityName));
						if (attr != null) {
							colName = attr.name;
							items.sortAscending = items.sortAscending(attr.type);
						}
					}
					if (colName != null) {
						// The color and image pseudo-columns always sort ascending and never flip.
						if (colName.equals("***entityImage***") || colName.equals("***entityColor***")) {
							switchOrder = false;
							items.sortAscending = true;
						}
						// updateSortTip marks a change of column. switching is set only after the
						// first sort, when the column changed or the direction flipped. Tapping
						// the sorted "Name" header again sets switchOrder, so switching becomes
						// true and the toast reads "Sorted by Name" with the new arrow.
						if (items.sortColumn == null || !colName.equals(items.sortColumn))
							updateSortTip = true;
						if (!firstTime && (switchOrder || updateSortTip))
							switching = true;
						items.sortByColumn(colName, null, switchOrder);
						text = new AppCompatTextView(Controller.getInstance());
						// For the two pseudo-columns the toast text is always set, so every later
						// sort on them shows a toast, including resort calls with switchOrder
						// false.
						if (colName.equals("***entityImage***"))
							text.setText(Controller.getInstance().displayUtilities.getStringResource("Grouped by image"));
						else if (colName.equals("***entityColor***"))
							text.setText(Controller.getInstance().displayUtilities.getStringResource("Grouped by color"));
						else if ((switching || (firstTime && headerLabels != null))) {
							for (HeaderLabel headerLabel : headerLabels) {
								if (headerLabel.colName.equals(colName)) {
									String t = headerLabel.headerText.getText().toString().trim();
									if (!t.isEmpty()) {
										text.setText(Controller.getInstance().displayUtilities.getStringResource("Sorted by {0} ", new Object[] {t}));
										// The direction arrow is left out when the list is empty.
										text.setCompoundDrawablesWithIntrinsicBounds(null, null, items.isEmpty() ? null : (items.sortAscending ? sortInd_ascending : sortInd_descending), null);
									}
									break;
								}
							}
						}

						// On the first sort the text may be filled for a header but is never
						// shown, because firstTime blocks the toast.
						if (!firstTime && text.getText() != null && !text.getText().toString().isEmpty()) {
							text.setBackgroundResource(android.R.drawable.toast_frame);
							text.setTextColor(Color.WHITE);

							Toast toast = Toast.makeText(Controller.getInstance(), "", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(text);
							toast.show();
						}
					}

				}
				// Runs after every branch, including a distance sort with no known location.
				if (listBox != null)
					listBox.getAdapter().notifyDataSetChanged();
				updateHeaderLabels();
			}
		}
	}

	// Draws sort and filter markers on visible header labels whose text is not blank: the filter
	// mark on the left, the sort arrow on the right. Nothing happens while the header bar is
	// hidden or has no labels.
	final void updateHeaderLabels() {
		if (listHeaderBar != null && listHeaderBar.getVisibility() == View.VISIBLE && headerLabels != null && !headerLabels.isEmpty() && items != null) {
			String col;
			Drawable filtered;
			Drawable sorted;
			for (HeaderLabel headerLabel: headerLabels) {
				if (!headerLabel.headerText.getText().toString().trim().isEmpty()) {
					// The label's content description is read as its column name.
					col = headerLabel.headerText.getContentDescription().toString();
					// An arrow is shown only on the sorted column, and only while column or group
					// sorting is allowed.
					if (isSortedBy(col) && (items.sortable || items.sortByGroup))
						sorted = items.sortAscending ? sortInd_ascending : sortInd_descending;
					else
						sorted = null;
					if (items.isFiltered(col))
						filtered = filterInd;
					else
						filtered = null;
					// The combined icon column counts as filtered when either the color or the
					// image pseudo-column has a filter.
					if (col.equals("***entityColor******entityImage***")) {
						filtered = null;
						if (items.isFiltered("***entityColor***") || items.isFiltered("***entityImage***"))
							filtered = filterInd;
					}
					headerLabel.headerText.setCompoundDrawablesWithIntrinsicBounds(filtered, null, sorted, null);
				}
			}
			listHeaderBar.invalidate();
		}

	}

	// Runs the last query again from the first row, up to rowLimit rows. The refresh indicator
	// turns on at once on the UI thread and the fetch runs on a pool thread. A separate runnable,
	// posted after getEntities returns, turns the indicator off; getEntities posts its own list
	// update. The catch covers only failures while posting.
	public final void refreshList() {
		try {
			Controller.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A swipe-refresh layout shows its spinner; other lists use the activity's
					// progress indicator.
					if (swipeRefresh) {
						if (listLayout != null)
							((SwipeRefreshLayout) listLayout).setRefreshing(true);
						swipeRefreshing = true;
					} else
						Controller.getInstance().setProgressVisible(true);
					Controller.getInstance().runOnPoolThread(new Runnable() {
						@Override
						public void run() {
							getEntities(listAttributes, listSelections, listSelectionData, 1, rowLimit, listSelectionMatchCase);
							Controller.getInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (swipeRefresh) {
										if (listLayout != null)
											((SwipeRefreshLayout) listLayout).setRefreshing(false);
										swipeRefreshing = false;
									} else
										Controller.getInstance().setProgressVisible(false);
								}});
						}});
				}});
		} catch (Exception e) {
			Controller.getInstance().reportException(e);
		}
	}

	// Makes an entity the selection and tells a handler that extends AbstractContentHandler. The
	// entity is scrolled into view when it lies outside the visible rows: with rows 10 to 18
	// visible, an entity at position 25 causes a scroll and one at 12 does not. Null only clears
	// the selection.
	public final void setEntitySelection(final Entity entity) {
			selectedEntity = entity;
			if (entity != null) {
				if (Content.getInstance().activeContentHandler instanceof AbstractContentHandler) 
					((AbstractContentHandler) Content.getInstance().activeContentHandler).onEntitySelected(entity);
				if (listBox != null) {
					int position = listBox.positionOf(entity);
					int firstPos = listBox.getFirstVisiblePosition();
					int lastPos = listBox.getLastVisiblePosition();
					if ((position < firstPos || position >  lastPos)) {
						Controller.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listBox.scrollToPosition(position);
							}
						});
					}
				}
			}
	}

	// Opens whatever a tapped row leads to, in this order: child nodes, the first HREF list
	// attribute with a value, tasks or actionable fields, view attributes, the record's location,
	// and finally its first spatial attribute with a value. The click lock taken first is released
	// on every path, either here or by the method the path hands off to.
	public final void doEntitySelection() {
		lockClick(true);
		if (Content.getInstance().hasNodes(selectedEntity.entityName)) {
			final NodeList nodeList = new NodeList(selectedEntity);
			nodeList.selectedEntity = selectedEntity;
			// The node list stays hidden when the entity has no visible nodes; its first node is
			// then opened directly after loading.
			nodeList.hidden = !Content.getInstance().hasVisibleNodes(selectedEntity.entityName);
			Controller.getInstance().runOnWorkerThread(new Runnable() {
				@Override
				public void run() {
					// Nodes load on a worker thread; selecting the first node is posted back to
					// the UI thread.
					nodeList.getNodes(false);
					if (nodeList.hidden) {
						Controller.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (nodeList.items.size() > 0) {
									nodeList.selectedEntity = nodeList.items.get(0);
									nodeList.doNodeSelection();
								}
							}
						});
					}
					lockClick(false);
				}
			});
		} else {
			// Only the first HREF list attribute with a non-null value is used; the method returns
			// after handling it.
			Attribute[] attrs = Content.getInstance().getListAttributes(selectedEntity.entityName);
			for (Attribute attr: attrs) {
				if (attr.type == Attribute.Type.HREF) {
					String content = (String) selectedEntity.entityData.get(attr.name);
					if (content != null) {
						if (content.toLowerCase().startsWith("widget://")) {
							NodeList nodeList = new NodeList(selectedEntity);
							nodeList.selectedEntity = selectedEntity;
							nodeList.listTitle = Content.getInstance().getEntityTitle(selectedEntity, true);
							nodeList.footerContent = content;
							nodeList.showList();
						} else if (content.toLowerCase().startsWith("http://") || content.toLowerCase().startsWith("https://")) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
							Controller.getInstance().startActivity(browserIntent);
						} else {
							final String title = Content.getInstance().getEntityTitle(selectedEntity, true);
							Controller.getInstance().showWebDialog(title, content, null, null, false, true, false);
						}
						lockClick(false);
						return;
					}
				}
			}
			// The task popup opens when the schema has tasks and the user may run them, or when
			// some list field offers a call, mail or link. showTaskList releases the lock itself,
			// as does showEntityDetail.
			if (Content.getInstance().hasTasks(selectedEntity.entityName) && Content.getInstance().activeContentHandler.executeAllowed(selectedEntity.entityName, Content.getInstance().activeContent.userID))
				showTaskList(true, true);
			else if (hasActionableFields()) {
				showTaskList(true, true);
			} else if (Content.getInstance().hasViewAttributes(selectedEntity.entityName))
				showEntityDetail();
			else {
				// A record with a non-empty location goes straight to the map.
				boolean hasLocation = selectedEntity.getLocation() != null && !selectedEntity.getLocation().isEmpty();
				if (hasLocation) {
					String label = Content.getInstance().getEntityTitle(selectedEntity, true);
					Controller.getInstance().showOnMap(label, selectedEntity, false);
				} else {
					String value;
					// Otherwise the first spatial attribute with a value decides, and the loop
					// stops there whether or not a map is shown. The map needs an enabled map
					// button, location services and a non-empty standardized coordinate. Failures
					// on the pool thread end without a message.
					for (Attribute attr: attrs) {
						int type = attr.type;
						if (Attribute.isSpatialAttribute(type)) {
							value = (String) selectedEntity.entityData.get(attr.name);
							if (value != null) {
								if (mapButton.isEnabled() && Controller.getInstance().hasLocationServices()) {
									final String attrValue = value;
									Controller.getInstance().runOnPoolThread(new Runnable() {
										@Override
										public void run() {
											try {
												// an ADDRESS value is geocoded first
												String latLon = Utilities.standardizeLatLon(type == Attribute.Type.ADDRESS ? Controller.getInstance().getLatLonFromAddress(attrValue, true, true) : attrValue);
												if (latLon != null && !latLon.isEmpty()) {
													Controller.getInstance().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															try {
																String label = Content.getInstance().getEntityTitle(selectedEntity, true);
																Controller.getInstance().showOnMap(label, selectedEntity, false);
															} catch (Exception e) {
																Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Unable to show this location on a map."));
															}
														}});
												}
											} catch (Exception e) {
											}

										}});
								}
								break;
							}
						}
					}
				}
				// Only the map and no-action paths reach this release.
				lockClick(false);
			}
		}
	}

	final boolean hasActionableFields() {
		boolean hasFields = false;
		int attrType;
		Object value;
		boolean attrVisible;
		Attribute[] listAttributes = Content.getInstance().getListAttributes(parentEntity.entityName);
		for (Attribute listAttr : listAttributes) {
			attrType = listAttr.type;
			attrVisible = listAttr.visible;
			value = selectedEntity.entityData.get(listAttr.name);
			if (value != null) {
				if ((attrType == Attribute.Type.PHONE && Controller.getInstance().isPhoneAvailable()) || attrType == Attribute.Type.EMAIL || ((attrType == Attribute.Type.URL || attrType == Attribute.Type.HREF) && !value.toString().toLowerCase().startsWith("widget://")) || (attrType == Attribute.Type.HTML && !attrVisible)) {
					hasFields = true;
					break;
				}
			}
		}
		return hasFields;
	}

	public final boolean isInserting() { 
		return inserting;
	}

	// Inserts a record of this list's own entity type.
	final void doInsert() {
		doInsert(parentEntity.entityName, parentEntity);
	}

	// Starts an insert of entityName, giving the new record the parent field of the given entity.
	// With an insert task it shows that task's dialog, runs it as an intent, or runs it on a
	// worker thread. Without one it opens the detail dialog in insert mode. An active node list
	// also receives a reference to the dialog, and errors are reported and shown as a warning.
	final void doInsert(String entityName, Entity parentEntity) {
		if (!Controller.getInstance().isFinishing() && listBox != null) {
			try {
				insertEntity = new Entity(entityName, parentEntity.parent);
				inserting = true;
				insertTask = Content.getInstance().getEntitySchema(insertEntity.entityName).insertTask;
				if (insertTask != null) {
					boolean showDialog = Content.getInstance().getTaskShowDialog(insertEntity.entityName, insertTask);
					if (showDialog) {
						// A task dialog already on screen is left alone, so a second insert tap
						// does not stack dialogs.
						if (taskDialog == null) {
								createTaskDialog(insertTask, insertEntity);
								showTaskDialog(insertTask, insertEntity, true);
						}
						if (Controller.getInstance().getActiveList().isNodeList)
								Controller.getInstance().getActiveList().taskDialog = taskDialog;
					} else {
						if (insertTask.toLowerCase().startsWith("intent://"))
							Controller.getInstance().runTaskIntent(insertEntity, insertTask, null);
						else {
							setTaskRunnable(insertTask);
							Controller.getInstance().runOnWorkerThread(taskRunnable);
						}
					}
				} else {
					// The same guard applies to the detail dialog.
					if (viewDialog == null) {
						createViewDialog();
						showViewDialog(true);
						if (Controller.getInstance().getActiveList().isNodeList)
							Controller.getInstance().getActiveList().viewDialog = viewDialog;
					}
				}
			} catch (Exception e) {
				Controller.getInstance().reportException(e);
				Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));
			}
		}
	}

    // Saves the edited values for the record being inserted or edited and returns true when no
    // exception occurred. A copy of the record's data is taken first so a failure can put it back.
    // ID fields are always restored from that copy after the new values are copied in, so an edit
    // never changes them. A local content handler also receives the change through store or
    // update, keyed by the first ID. Other handlers change only through Content, and an edit then
    // reads the record again.
    public final boolean updateEntity(final HashMap<String, Object> newEntity) {

        final EntitySchema s = Content.getInstance().getEntitySchema(parentEntity.entityName);
        boolean success = false;
        final HashMap<String, Object> oldEntity = new HashMap<>();
        // Copy of the data before editing; every restore path puts this back.
        oldEntity.putAll(inserting ? insertEntity.entityData : selectedEntity.entityData);

        try {
            if (Content.getInstance().isLocalHandler()) {
                // The first ID name serves as the primary key for the local store.
                final String pk = Content.getInstance().getIDs(inserting ? insertEntity.entityName : selectedEntity.entityName).get(0);
                // oldPK is read from the new values; for an insert it is passed to store as given.
                String oldPK = (String) newEntity.get(pk);
                if (inserting) {
                    insertEntity.entityData.clear();
                    insertEntity.entityData.putAll(newEntity);
                    for (String id : insertEntity.entityIDs) {
                        insertEntity.entityData.put(id, oldEntity.get(id));
                    }
                    // A null result means the insert did not happen, and the list and counters
                    // stay unchanged.
                    final Entity e = Content.getInstance().insertEntity(insertEntity, !hidden);
                    if (e != null) {
                        selectedEntity = e;
                        updateSpecialFields(newEntity, s);
                        items.addEntity(selectedEntity);
                        // totalRecords and any tracked parent count grow by one; a parent count of
                        // -1 means the count is unknown and is left alone.
                        totalRecords++;
                        if (parentEntity.getCount() > -1) {
                            parentEntity.setCount(parentEntity.getCount() + 1);
                        }
                        postUpdateEntity(selectedEntity, true, true);
                        ((ContentHandlerLocal) Content.getInstance().activeContentHandler).store(selectedEntity.entityName, oldPK, selectedEntity, s);
                    }
                } else {
                    // keep the existing key value when the update does not supply one
                    if (oldPK == null || oldPK.length() == 0) {
                        oldPK = (String) selectedEntity.entityData.get(pk);
                        newEntity.put(pk, oldPK);
                    }
                    selectedEntity.entityData.clear();
                    selectedEntity.entityData.putAll(newEntity);
                    for (String id : selectedEntity.entityIDs) {
                        selectedEntity.entityData.put(id, oldEntity.get(id));
                    }
                    // On success the record's data becomes the old data overlaid with the new
                    // values, so fields outside the edit keep their values. On failure the copy is
                    // restored.
                    if (Content.getInstance().updateEntity(selectedEntity)) {
                        updateSpecialFields(newEntity, s);
                        selectedEntity.entityData.clear();
                        selectedEntity.entityData.putAll(oldEntity);
                        selectedEntity.entityData.putAll(newEntity);
                        ((ContentHandlerLocal) Content.getInstance().activeContentHandler).update(selectedEntity.entityName, oldPK, selectedEntity.entityData, s);
                        postUpdateEntity(selectedEntity, false, true);
                    } else {
                        selectedEntity.entityData.clear();
                        selectedEntity.entityData.putAll(oldEntity);
                    }
                }
            } else {
                if (inserting) {
                    insertEntity.entityData.clear();
                    insertEntity.entityData.putAll(newEntity);
                    for (String id : insertEntity.entityIDs) {
                        insertEntity.entityData.put(id, oldEntity.get(id));
                    }
                    Entity e = Content.getInstance().insertEntity(insertEntity, !hidden);

                    if (e != null) {
                        selectedEntity = e;
                        updateSpecialFields(newEntity, s);
                        items.addEntity(selectedEntity);
                        totalRecords++;
                        if (parentEntity.getCount() > -1) {
                            parentEntity.setCount(parentEntity.getCount() + 1);
                        }
                        postUpdateEntity(selectedEntity, true, true);
                    } else {
                        // When the insert returns null and the active list is a node list, that
                        // list's count for the parent grows by one and its row is redrawn.
                        AbstractList parentList = Controller.getInstance().getActiveList();
                        if (parentList != null && parentList.isNodeList) {
                            ((NodeList) parentList).adjustNodeCount(parentEntity, 1);
                            ((NodeList) parentList).listBox.getAdapter().notifyItemChanged(((NodeList) parentList).listBox.positionOf(parentEntity));
                        }
                    }
                } else {
                    selectedEntity.entityData.clear();
                    selectedEntity.entityData.putAll(newEntity);
                    for (String id : selectedEntity.entityIDs) {
                        selectedEntity.entityData.put(id, oldEntity.get(id));
                    }
                    if (Content.getInstance().updateEntity(selectedEntity)) {
                        // The record is read again with its view attributes, and those values are
                        // applied last, after the old and the new ones, so stored values take
                        // precedence.
                        final Entity e = Content.getInstance().getEntityRecord(selectedEntity, Content.getInstance().getEntitySchema(selectedEntity.entityName).viewAttributes);
                        updateSpecialFields(newEntity, s);
                        selectedEntity.entityData.clear();
                        selectedEntity.entityData.putAll(oldEntity);
                        selectedEntity.entityData.putAll(newEntity);
                        selectedEntity.entityData.putAll(e.entityData);
                        postUpdateEntity(selectedEntity, false, true);
                    } else {
                        selectedEntity.entityData.clear();
                        selectedEntity.entityData.putAll(oldEntity);
                    }
                }
            }

            // Closing the detail dialog and the success snackbar run on the UI thread, and only
            // when a detail dialog is open and no task dialog is.
            Controller.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    if (viewDialog != null && taskDialog == null) {
                        showViewDialog(false);
                        Controller.getInstance().showSnackbar(Controller.getInstance().displayUtilities.getStringResource("Save was successful"), Toast.LENGTH_SHORT);
                    }
                }
            });
            success = true;
        } catch (final Exception e) {
            Controller.getInstance().reportException(e);
            Controller.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));
                }
            });
            // Any exception restores the edited record from the snapshot and makes the method
            // return false.
            final Entity restored = inserting ? insertEntity : selectedEntity;
            restored.entityData.clear();
            restored.entityData.putAll(oldEntity);
            success = false;
        }
        return success;
    }

    // Applies the pseudo-fields and location of saved values to selectedEntity and keeps the
    // counters in step. With location services, each changed ADDRESS, LOCATION or WGS84 value
    // recomputes the location and moves locationsFound by one when a record gains or loses it. A
    // changed count reconfigures the bottom bar on the UI thread. For example, saving a record
    // without a location with an address that geocodes moves the count from 0 to 1, which shows
    // distance and map.
    private void updateSpecialFields(final HashMap<String, Object> newData, final EntitySchema s) {
        int lastLocations = locationsFound;

        if (Controller.getInstance().hasLocationServices()) {
            for (Map.Entry<String, Object> entry : newData.entrySet()) {
                String attrKey = entry.getKey();
                Object attrData = entry.getValue();
                // Keys without an attribute schema, such as the pseudo-fields, are skipped here
                // and handled below.
                AttributeSchema as = s.attributes.get(attrKey);
                if (as != null) {
                    int attrType = as.getType();
                    boolean hadLoc = (selectedEntity.getLocation() != null && !selectedEntity.getLocation().isEmpty());
                    // ADDRESS values are passed to getLatLonFromAddress; if that throws, the
                    // location is cleared rather than left stale.
                    if (attrType == Attribute.Type.ADDRESS) {
                        try {
                            selectedEntity.setLocation(Controller.getInstance().getLatLonFromAddress((String) attrData, false, false));
                        } catch (Exception e) {
                            selectedEntity.setLocation(null);
                        }
                    } else if (attrType == Attribute.Type.LOCATION || attrType == Attribute.Type.WGS84) {
                        selectedEntity.setLocation((String) attrData);
                    }
                    boolean hasLoc = (selectedEntity.getLocation() != null);
                    if (hadLoc && !hasLoc) {
                        --locationsFound;
                    }
                    if (!hadLoc && hasLoc) {
                        ++locationsFound;
                    }
                }
            }
            if (lastLocations != locationsFound) {
                Controller.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        configureBottomBar(locationsFound > 0);
                    }
                });
            }
        }

        // The image, group, color and info pseudo-fields are copied onto the entity's own
        // properties whenever present, even without location services.
        if (newData.containsKey("***entityImage***")) {
            selectedEntity.setImage((String) newData.get("***entityImage***"));
        }
        if (newData.containsKey("***entityGroup***")) {
            selectedEntity.setGroup((String) newData.get("***entityGroup***"));
        }
        if (newData.containsKey("***entityColor***")) {
            selectedEntity.setColor((String) newData.get("***entityColor***"));
        }
        if (newData.containsKey("***entityInfo***")) {
            selectedEntity.setInfo((String) newData.get("***entityInfo***"));
        }

        // Without a schema group-by, group sorting turns on once the entity has a group. With a
        // group-by attribute in the schema, the group comes from that attribute and
        // sortByGroupType takes the attribute's type.
        if (s.groupBy == null || s.groupBy.isEmpty()) {
            if (selectedEntity.getGroup() != null) {
                items.sortByGroup = true;
            }
        } else if (s.attributes.containsKey(s.groupBy)) {
            if (newData.containsKey(s.groupBy)) {
                selectedEntity.setGroup((String) newData.get(s.groupBy));
            }
            items.sortByGroup = true;
            items.sortByGroupType = s.attributes.get(s.groupBy).getType();
        }
    }

    // Deletes the selection through Content and, on success, removes it from the list. A local
    // content handler also drops the stored record by entity name and first ID, both read before
    // the delete. Returns false with no selection, on a refused delete, when a local handler has
    // no primary key name, and on any exception, which is also reported and shown.
    public final boolean deleteSelectedEntity() {
        boolean success = false;
        if (selectedEntity != null) {
            try {
                if (Content.getInstance().isLocalHandler()) {
                    String pk = Content.getInstance().getIDs(selectedEntity.entityName).get(0);
                    if (pk != null) {
                        String oldPK = (String) selectedEntity.entityData.get(pk);
                        String entityName = selectedEntity.entityName;
                        if (Content.getInstance().deleteEntity(selectedEntity)) {
                            ((ContentHandlerLocal) Content.getInstance().activeContentHandler).remove(entityName, oldPK);
                            removeEntity();
                            success = true;
                        }
                    }
                } else {
                    if (Content.getInstance().deleteEntity(selectedEntity)) {
                        removeEntity();
                        success = true;
                    }
                }
            } catch (final Exception e) {
                Controller.getInstance().reportException(e);
                Controller.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));
                    }
                });
                success = false;
            }
        }
        return success;
    }

    // Removes the selected record from the list half a second after the call. It finds the
    // record's index before removing it, notifies the adapter of that removal, and lowers
    // totalRecords and any tracked parent count. The floating action button moves when all rows
    // now fit on screen. After four times the item animator's remove duration, for example 480 ms
    // for a 120 ms animation, the previous list is rebound and this list resorted.
    final void removeEntity() {
        final Runnable runnable = new Runnable() {
            public void run() {
                if (selectedEntity != null) {
                    int position = items.indexOf(selectedEntity);
                    items.remove(selectedEntity);
                    listBox.getAdapter().notifyItemRemoved(position);
                    totalRecords--;
                    if (parentEntity.getCount() > -1) {
                        parentEntity.setCount(parentEntity.getCount() - 1);
                    }
                    if (floatingActionButton != null && floatingActionButton.wasShown() && listBox.getFirstVisiblePosition() == 0 && listBox.getLastVisiblePosition() == items.size() - 1) {
                        floatingActionButton.moveButton(true);
                    }
                    Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                        public void run() {
                            if (Controller.getInstance().activeLists.size() > 1) {
                                Controller.getInstance().getPreviousList().listBox.getAdapter().notifyDataSetChanged();
                            }
                            resort();
                        }
                    }, (listBox.getItemAnimator().getRemoveDuration() * 4));
                }
            }
        };
        Controller.getInstance().runOnUiThreadDelayed(runnable, 500L);
    }

    // Loads the full record and opens the detail dialog; does nothing while a detail dialog exists
    // or when nothing is selected. On a worker thread it collects the view attributes that have a
    // schema, reporting any without one, fetches the record with them and merges the values into
    // the selection. The dialog is then built and shown on the UI thread, and the click lock is
    // released at the end whether or not this worked.
    final void showEntityDetail() {
        if (viewDialog == null && selectedEntity != null) {
            Controller.getInstance().runOnWorkerThread(new Runnable() {
                public void run() {
                    try {
                        EntitySchema s = Content.getInstance().getEntitySchema(selectedEntity.entityName);
                        if (s != null) {
                            ArrayList<String> attrs = new ArrayList<>(Content.getInstance().getEntitySchema(selectedEntity.entityName).viewAttributes.size());
                            Attribute[] viewAttrs = Content.getInstance().getViewAttributes(selectedEntity.entityName);
                            for (Attribute a : viewAttrs) {
                                AttributeSchema as = s.attributes.get(a.name);
                                if (as != null) {
                                    attrs.add(a.name);
                                } else {
                                    Controller.getInstance().reportException(new Exception("No attribute schema found for: " + selectedEntity.entityName + "/" + a.name));
                                }
                            }
                            Entity e = Content.getInstance().getEntityRecord(selectedEntity, attrs);
                            selectedEntity.entityData.putAll(e.entityData);
                            Controller.getInstance().runOnUiThread(new Runnable() {
                                public void run() {
                                    createViewDialog();
                                    showViewDialog(true);
                                }
                            });
                        }
                    } catch (final Exception e) {
                        Controller.getInstance().reportException(e);
                        Controller.getInstance().runOnUiThread(new Runnable() {
                            public void run() {
                                Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));
                            }
                        });
                    }
                    lockClick(false);
                }
            });
        }
    }

    // Makes the Save and Cancel buttons that showViewDialog puts on the top bar, returned in that
    // order.
    private AppCompatImageView[] createViewButtons(final FieldPanel fieldPanel) {
        cancelButton = Controller.getInstance().displayUtilities.createActionButton("cancel", "Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike Save, Cancel does not check clickLocked, so synthetic clicks from other
                // handlers reach it while a lock is held. It closes the dialog only when
                // verifyClose did not open a save prompt; an open keyboard is hidden first and the
                // close waits 300 ms.
                if (!Controller.getInstance().isFinishing() && listBox != null && viewDialog != null && !verifyClose()) {
                    lockClick(true);
                    if (Controller.getInstance().isKeyboardOpen()) {
                        Controller.getInstance().hideKeyboard(fieldPanel.getWindowToken());
                        Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                            public void run() {
                                showViewDialog(false);
                            }
                        }, 300L);
                    } else {
                        showViewDialog(false);
                    }
                    lockClick(false);
                }
            }
        });
        cancelButton.setVisibility(View.VISIBLE);
        saveButton = Controller.getInstance().displayUtilities.createActionButton("save", "Save");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save gathers the changes, checks required fields, and hands valid changes to
                // updateEntity on a worker thread.
                if (!Controller.getInstance().isFinishing() && listBox != null && !Controller.getInstance().clickLocked && viewDialog != null) {
                    lockClick(true);
                    final HashMap<String, Object> newValues = getUpdates();
                    if (!newValues.isEmpty()) {
                        ArrayList<String> nullFound = new ArrayList<>(1);
                        final FieldPanel fieldPanel = (FieldPanel) viewDialog.getTag();
                        // Every field's error is cleared first. An empty required editable field
                        // gets a "required" error, and a text field that already shows an error is
                        // listed too.
                        for (final Field f : fieldPanel.fields) {
                            f.setError(null);
                            Object o = f.getValue();
                            if (f.fieldRequired && f.isEditable() && (o == null || o.toString().length() == 0)) {
                                nullFound.add(f.fieldLabel);
                                f.setError(Controller.getInstance().displayUtilities.getStringResource("required"));
                            } else {
                                if (f.fieldComponent instanceof AppCompatEditText && ((AppCompatEditText) f.fieldComponent).getError() != null) {
                                    nullFound.add(f.fieldLabel);
                                }
                            }
                        }
                        if (!nullFound.isEmpty()) {
                            // The list is rendered by ArrayList.toString, so two bad fields give
                            // "Fields [Name, City] must have a valid value." and one gives "Field
                            // [Name] must have a valid value."
                            final String message = Controller.getInstance().displayUtilities.getStringResource("Field" + (nullFound.size() > 1 ? "s" : "") + " {0} must have a valid value.", new Object[]{nullFound.toString()});
                            if (Controller.getInstance().isKeyboardOpen()) {
                                Controller.getInstance().hideKeyboard(fieldPanel.getWindowToken());
                                Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                                    public void run() {
                                        Controller.getInstance().showInformation(message);
                                    }
                                }, 300L);
                            } else {
                                Controller.getInstance().showInformation(message);
                            }
                        } else {
                            // With the keyboard open, the save waits 300 ms after hiding it;
                            // otherwise the worker starts at once.
                            if (Controller.getInstance().isKeyboardOpen()) {
                                Controller.getInstance().hideKeyboard(fieldPanel.getWindowToken());
                                Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                                    public void run() {
                                        Controller.getInstance().runOnWorkerThread(new Runnable() {
                                            public void run() {
                                                updateEntity(newValues);
                                            }
                                        });
                                    }
                                }, 300L);
                            } else {
                                Controller.getInstance().runOnWorkerThread(new Runnable() {
                                    public void run() {
                                        updateEntity(newValues);
                                    }
                                });
                            }
                        }
                    } else {
                        if (Controller.getInstance().isKeyboardOpen()) {
                            Controller.getInstance().hideKeyboard(fieldPanel.getWindowToken());
                            Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                                public void run() {
                                    Controller.getInstance().showInformation(Controller.getInstance().displayUtilities.getStringResource("No changes found."));
                                }
                            }, 300L);
                        } else {
                            Controller.getInstance().showInformation(Controller.getInstance().displayUtilities.getStringResource("No changes found."));
                        }
                    }
                    lockClick(false);
                }
            }
        });
        // Saving needs update permission, except while inserting, when Save is always enabled.
        saveButton.setEnabled(Content.getInstance().activeContentHandler.updateAllowed(parentEntity.entityName, Content.getInstance().activeContent.userID) || inserting);
        saveButton.setVisibility(saveButton.isEnabled() ? View.VISIBLE : View.GONE);
        return new AppCompatImageView[]{saveButton, cancelButton};
    }

	// Builds the detail dialog for the record being inserted or for the selection. A map preview
	// goes above the fields when the panel has one and this is not an insert. The panel is stored
	// as the dialog's tag, from which getUpdates, verifyClose, Save and showViewDialog read the
	// fields. The click lock taken here is released when the opening animation of showViewDialog
	// ends.
	final void createViewDialog() {
		this.lockClick(true);
		EntityViewPanel viewPanel = new EntityViewPanel(this.inserting ? this.insertEntity : this.selectedEntity, this.inserting);
		this.viewDialog = new AbstractList.ActionDialog(Controller.getInstance());
		if(!this.inserting && viewPanel.mapLite != null) {
			this.viewDialog.addView(viewPanel.mapLite.mapPanel);
		}
		this.viewDialog.addView(viewPanel, fill_wrap1);
		this.viewDialog.setTag(viewPanel);
		// Users who may not update an entity with child nodes get a Show More button. It closes
		// the dialog through Cancel and, 700 ms later, runs doEntitySelection, which then opens
		// the node list.
		if(!this.inserting && Content.getInstance().hasNodes(this.selectedEntity.entityName) && !Content.getInstance().activeContentHandler.updateAllowed(this.selectedEntity.entityName, Content.getInstance().activeContent.userID)){
			int buttonHeight = 12;
			// Both drawables are the same icon, one opaque and one fully transparent. The
			// invisible copy on the left balances the arrow on the right, so the text stays
			// centred.
			Drawable downArrow = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/more", null, false, buttonHeight, buttonHeight, "#000000", 255);
			Drawable transparent = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/more", null, false, buttonHeight, buttonHeight, "#000000", 0);
			AppCompatButton showMore = new AppCompatButton(Controller.getInstance());
			showMore.setText(Controller.getInstance().displayUtilities.getStringResource("Show More"));
			showMore.setCompoundDrawablesWithIntrinsicBounds(transparent, null, downArrow, null);
			showMore.setCompoundDrawablePadding(s8);
			showMore.setGravity(Gravity.CENTER);
			showMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(EntityList.this.cancelButton != null) {
						EntityList.this.cancelButton.setSoundEffectsEnabled(false);
						EntityList.this.cancelButton.performClick();
						EntityList.this.cancelButton.setSoundEffectsEnabled(true);
						Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
							@Override
							public void run() {
								if(!Controller.getInstance().isFinishing()){
									doEntitySelection();
								}
							}
						}, 700);
					}
				}
			});
			FrameLayout panel = new FrameLayout(Controller.getInstance());
			panel.addView(showMore, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			viewDialog.addView(panel, fill_wrap);
		}
	}

	// Shows or hides the detail dialog with the default slide animation.
	final void showViewDialog(boolean turnOn) {
		showViewDialog(turnOn, false);
	}

	// Switches the canvas to the detail dialog or back. Nothing happens while finishing, without a
	// canvas, top bar or dialog, or when asked to open a dialog that is already visible. Opening
	// slides down, or fades in when sideWays is set, and puts Save and Cancel on the top bar when
	// the animation ends. Closing slides back up, restores the top bar, and removes and releases
	// the dialog 700 ms later. During those 700 ms viewDialog is still set, so doInsert and
	// showEntityDetail do nothing.
	final void showViewDialog(final boolean turnOn, final boolean sideWays) {
		if (!Controller.getInstance().isFinishing() && Controller.getInstance().canvas != null && Controller.getInstance().topBar != null && this.viewDialog != null) {
			if(!turnOn || !this.viewDialog.isShown()) {
				this.lockClick(true);

				if(turnOn){
					Animation.AnimationListener animationListener = new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// The parent's top bar buttons and title are saved when the animation
							// starts, before they are replaced. When the task popup opened this
							// dialog, the popup already saved the title and hid the actions, so
							// they are read again only when that is not the case or when the map
							// is open.
							if(!taskListItemOpened || Controller.getInstance().isMapOpen()) {
								EntityList.this.parentActionButtons = Controller.getInstance().topBar.extraButtons;
							}
							if(!taskListItemOpened) {
								EntityList.this.parentTitle = Controller.getInstance().topBar.getLabel();
								if (floatingActionButton != null && floatingActionButton.wasShown()) {
									floatingActionButton.animate().alpha(0.0f).withLayer().start();
									floatingActionButton.setVisibility(View.GONE);
								}
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (!Controller.getInstance().isFinishing() && Controller.getInstance().topBar != null) {
								Controller.getInstance().topBar.showNavigation(false);
								Controller.getInstance().topBar.showBack(false);
								Controller.getInstance().topBar.showActions(true, createViewButtons((FieldPanel) viewDialog.getTag()));

								// Save is shown only when it is enabled and at least one field is
								// visible, editable and enabled.
								if (saveButton != null) {
									boolean button = false;
									for (Field field : ((FieldPanel) viewDialog.getTag()).fields) {
										if (field.isVisible() && field.isEditable() && field.fieldComponent.isEnabled()) {
											button = true;
											break;
										}
									}
									saveButton.setVisibility(saveButton.isEnabled() && button ? View.VISIBLE : View.GONE);
									// When saving is possible, the system back key asks
									// verifyClose first and cancels only when no prompt appeared;
									// otherwise back acts as Cancel.
									if (saveButton.isEnabled()) {
										Button backButton = new AppCompatButton(Controller.getInstance());
										backButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Ask to save pending changes; if there is nothing to confirm, cancel
												if(!verifyClose()){
													if(cancelButton != null){
														cancelButton.setSoundEffectsEnabled(false);
														cancelButton.performClick();
														cancelButton.setSoundEffectsEnabled(true);
													}
												}
											}
										});
										Controller.getInstance().setReturnButton(backButton);
									} else {
										Controller.getInstance().setReturnButton(cancelButton);
									}
								}

								String label = null;
								if(inserting){
									label = Controller.getInstance().displayUtilities.getStringResource("Insert new record");
								} else {
									label = Content.getInstance().getEntityTitle(selectedEntity, true);
								}
								if (label != null) {
									Controller.getInstance().topBar.setLabel(label, false);
								}

								// The listener is removed once it has run, so later canvas
								// transitions do not run it again; the drawer stays closed while
								// the dialog is up.
								Controller.getInstance().canvas.getInAnimation().setAnimationListener(null);
								Controller.getInstance().rootPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

								EntityList.this.lockClick(false);
							}
						}
					};
					// The content handler's onShowView hook receives the selection and the panel's
					// field map before the animation starts.
					EntityViewPanel tagContent = (EntityViewPanel)viewDialog.getTag();
					if (Content.getInstance().activeContentHandler instanceof AbstractContentHandler){
						((AbstractContentHandler)Content.getInstance().activeContentHandler).onShowView(selectedEntity, tagContent.getFieldsMap());
					}
					Controller.getInstance().canvas.setInAnimation(sideWays ? Controller.getInstance().fadeIn : Controller.getInstance().moveDown);
					Controller.getInstance().canvas.setOutAnimation(Controller.getInstance().stay);
					Controller.getInstance().canvas.getInAnimation().setAnimationListener(animationListener);
					Controller.getInstance().canvas.getOutAnimation().setAnimationListener(null);
					Controller.getInstance().canvas.addView(viewDialog, fill_fill);
					Controller.getInstance().canvas.showNext();
				} else {
					Animation.AnimationListener animationListener = new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							EntityViewPanel tagContent = (EntityViewPanel)viewDialog.getTag();
							// The map preview stops taking taps while the dialog slides away.
							if(!inserting && tagContent.mapLite != null){
								tagContent.mapLite.mapView.setClickable(false);
								tagContent.mapLite.mapPanel.setClickable(false);
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (!Controller.getInstance().isFinishing() && Controller.getInstance().topBar != null) {
								Controller.getInstance().topBar.setLabel(parentTitle);
								Controller.getInstance().topBar.showNavigation(!Controller.getInstance().isMapOpen());
								Controller.getInstance().topBar.showBack(true);
								Controller.getInstance().topBar.showActions(Controller.getInstance().isMapShowing(), parentActionButtons);
								if(floatingActionButton != null && floatingActionButton.wasShown()) {
									floatingActionButton.setAlpha(0.0f);
									floatingActionButton.setVisibility(View.VISIBLE);
									floatingActionButton.animate().alpha(1.0f).withLayer().start();
								}
								Controller.getInstance().restoreReturnButton();
								Controller.getInstance().resetFocus();

								Controller.getInstance().canvas.getOutAnimation().setAnimationListener(null);
								Controller.getInstance().rootPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

								// A hidden list that is not map-only is released once its dialog
								// closes, when the active list is a node list.
								if(hidden && !Content.getInstance().getEntitySchema(parentEntity.entityName).showMapOnly && Controller.getInstance().getActiveList().isNodeList){
									dealloc();
								}

								taskListItemOpened = false;
								EntityList.this.inserting = false;

								EntityList.this.lockClick(false);

								Controller.getInstance().topBar.setLabel(parentTitle, false);

								// The dialog view stays in the canvas for 700 ms; then it is
								// removed, its panel released and its drawables unbound.
								Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
									@Override
									public void run() {
										if (!Controller.getInstance().isFinishing() && viewDialog != null) {
											Controller.getInstance().canvas.removeView(viewDialog);
											FieldPanel fieldPanel = (FieldPanel) viewDialog.getTag();
											if (fieldPanel != null) {
												fieldPanel.dealloc();
											}
											viewDialog.setTag(null);
											Controller.getInstance().unbindDrawables(viewDialog);
											viewDialog = null;
										}
									}
								}, 700);

								// Save and Cancel are built again the next time the dialog opens.
								EntityList.this.cancelButton = null;
								EntityList.this.saveButton = null;
							}
						}
					};
					Controller.getInstance().canvas.setInAnimation(Controller.getInstance().stay);
					Controller.getInstance().canvas.setOutAnimation(Controller.getInstance().moveBackUp);
					Controller.getInstance().canvas.getInAnimation().setAnimationListener(null);
					Controller.getInstance().canvas.getOutAnimation().setAnimationListener(animationListener);
					Controller.getInstance().canvas.showPrevious();
				}
			}
		}
	}

	// Asks whether to save pending changes and returns true when it showed that prompt, which
	// tells callers not to close the dialog themselves. It prompts only when there are changes,
	// the dialog exists and Save is visible, and then only about visible fields.
	final boolean verifyClose() {
		boolean result = false;

		final HashMap<String, Object> updates = getUpdates();

		if(updates != null && !updates.isEmpty() && viewDialog != null && saveButton != null && saveButton.getVisibility() == View.VISIBLE){
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface p1, int p2) {
					// Yes saves through a silent click on Save; No closes the dialog and drops the
					// changes.
					saveButton.setSoundEffectsEnabled(false);
					saveButton.performClick();
					if(saveButton != null) {
						saveButton.setSoundEffectsEnabled(true);
					}
				}
			};
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface p1, int p2) {
					showViewDialog(false);
				}
			};
			// The text lists the labels of the visible changed fields. The separator depends on
			// the position among all changes, so a hidden last field leaves ", ]": changes to the
			// visible Name and the hidden Code give "[Name, ]", which is trimmed to "[Name]".
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			Iterator<String> it = updates.keySet().iterator();
			while(it.hasNext()) {
				Field field = ((FieldPanel)viewDialog.getTag()).getFieldsMap().get(it.next());
				if(field.isVisible()) {
					builder.append(field.fieldLabel);
					if (it.hasNext()) {
						builder.append(", ");
					}
				}
			}
			builder.append("]");
			String changes = builder.toString();
			if(changes.endsWith(", ]")){
				changes = changes.substring(0, changes.lastIndexOf(", ]")) + "]";
			}
			// When every changed field is hidden the text is "[]", no prompt appears, and the
			// method returns false.
			if(changes.length() > "[]".length()){
				Controller.getInstance().showConfirm(Controller.getInstance().displayUtilities.getStringResource("Save changes to {0}?", new Object[]{changes}), positiveListener, negativeListener);
				result = true; //Returning true so that CancelAction is aborted
			}
		}

		return result;
	}

	/** Collects the changed values of the fields in the view dialog */
	final HashMap<String, Object> getUpdates(){
		// The field's value and the record's stored value both go through formatValue with the
		// field's type and decimals, so they are compared as formatted text. While inserting,
		// every field with a non-null formatted value counts. For an edit, a field counts when the
		// two differ, but an unchecked box over an empty old value is not a change. Without a
		// dialog the map is empty.
		HashMap<String, Object> result = new HashMap<String, Object>(10);
		if(this.viewDialog != null) {
			FieldPanel fieldPanel = (FieldPanel) viewDialog.getTag();
			Field[] fields = fieldPanel.fields;
			int size = fields.length;
			for (int i = 0; i < size; i++) {
				Field field = fields[i];
				Object objectValue = field.getValue();
				Object formattedValue = Content.getInstance().formatValue(field.fieldName, objectValue, field.fieldType, field.fieldDecimals, true);
				Object oldValue = Content.getInstance().formatValue(field.fieldName, (this.inserting ? this.insertEntity : this.selectedEntity).entityData.get(field.fieldName), field.fieldType, field.fieldDecimals, true);
				if (this.inserting) {
					if (formattedValue != null) {
						result.put(field.fieldName, formattedValue);
					}
				} else if (formattedValue != oldValue && (formattedValue == null || oldValue == null || !formattedValue.toString().equals(oldValue.toString())) && (!Attribute.isCheckableAttribute(field.fieldType) || ((CompoundButton) field.fieldComponent).isChecked() || oldValue != null && !oldValue.toString().isEmpty())) {//valueChanged
					result.put(field.fieldName, formattedValue);
				}
			}
		}
		return result;
	}

	// Brings one saved or loaded record into the list's shared state and, 700 ms later on the UI
	// thread, into the map and the rows. It turns on group sorting for a record with a group,
	// fetches each new entity image once when the schema shows an image header, collects distinct
	// colors, and derives a missing location. With selectEntity set it also resorts, notifies the
	// adapter at the record's new position, and scrolls to a newly inserted record.
	final void postUpdateEntity(final Entity entity, final boolean insert, final boolean selectEntity) {
		if(entity.entityData.containsKey("***entityGroup***")){
			this.items.sortByGroup = true;
		}
		if(entity.getImage() != null && !this.entityImages.contains(entity.getImage()) && this.entitySchema.showImageHeader) {
			Controller.getInstance().displayUtilities.fetchEntityImage(entity.getImage(), this);
			if(this.entityImages != null && entity.getImage() != null && !this.entityImages.contains(entity.getImage())) {
				this.entityImages.add(entity.getImage());
			}
		}
		if(this.entityColors != null && entity.getColor() != null && !this.entityColors.contains(entity.getColor())) {
			this.entityColors.add(entity.getColor());
		}
		// A location is derived only when the entity has none. ADDRESS goes through address
		// lookup, and any failure leaves the location null. LOCATION and WGS84 store the field value
		// as is; other types are ignored.
		if(entity.getLocation() == null){
			int geoType = Content.getInstance().getGeoType(entity);
			if(geoType > -1){
				String geoName = Content.getInstance().getGeoName(entity);
				switch (geoType) {
					case Attribute.Type.ADDRESS:
						try {
							entity.setLocation(Controller.getInstance().getLatLonFromAddress((String) entity.entityData.get(geoName), false, false));
						} catch (Exception e) {
							entity.setLocation((String) null);
						}
						break;
					case Attribute.Type.LOCATION:
					case Attribute.Type.WGS84:
						entity.setLocation((String) entity.entityData.get(geoName));
						break;
				}
			}
		}
		// Also runs for records loaded in bulk by getEntityImagesAndLocations, which passes
		// selectEntity false, so only the map is touched then.
		Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
			@Override
			public void run() {
				// The map is updated only when it is open and shows this list.
				if(Controller.getInstance().isMapOpen() && Controller.getInstance().mapAdapter.entityList == EntityList.this){
					if(insert){
						Controller.getInstance().mapAdapter.insertEntity(entity);
					} else {
						Controller.getInstance().mapAdapter.updateEntity(entity);
					}
				}
				if(selectEntity){
					if(!hidden && listBox != null){
						resort();
						int position = listBox.positionOf(entity);
						if(insert){
							listBox.getAdapter().notifyItemInserted(position);
							listBox.scrollToPosition(position);
						} else {
							listBox.getAdapter().notifyItemChanged(position);
						}
						listBox.invalidateViews();
					}
					// A new record changes the parent list's row, so the previous list is rebound.
					if(insert && Controller.getInstance().activeLists.size() > 1){
						Controller.getInstance().getPreviousList().listBox.getAdapter().notifyDataSetChanged();
					}
				}
			}
		}, 700);
	}

	// Builds and shows the popup of actions for the selected record: details, map and navigation,
	// call, email, links, adding child records and the entity's tasks. With a single action,
	// autoClick set and no tasks, that action runs at once. With no action, the detail dialog
	// opens or a toast says there is nothing more. The popup takes over the top bar while it shows
	// and gives it back when cancelled.
	final void showTaskList(boolean showDetails, boolean autoClick)
	{
		if(selectedEntity == null || listBox == null)
			return;
		
		// An older popup is cancelled first, which runs its cancel listener.
		if(taskListPopup != null)
			taskListPopup.cancel();
		
		//show popup menu
		LinearLayout taskPanel = new LinearLayout(Controller.getInstance());
		taskPanel.setOrientation(LinearLayout.VERTICAL);
		taskPanel.setPadding(s12, s8, s12, s8);
		taskPanel.setBackgroundColor(Controller.getInstance().displayUtilities.appColorDark);
		
		Drawable icon;
		Button button;
		int iconSize = 20;
		
		//show details
		if(showDetails && viewDialog == null && Content.getInstance().hasViewAttributes(selectedEntity.entityName))
		{
			// Show Details needs showDetails, no open detail dialog and some view attributes. Its
			// click sets taskListItemOpened, so the detail dialog keeps the title saved here.
			icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/details", null, false, iconSize, iconSize, "#ffffff", 255);
			button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Show Details"), icon);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(taskListPopup != null && taskListPopup.isShowing())
						taskListPopup.cancel();
					
					taskListItemOpened = true;
					showEntityDetail();
				}
			});
			
			taskPanel.addView(button, fill_wrap);
		}
		
		//add 'show on map'
		if(selectedEntity.getLocation() != null && Controller.getInstance().hasLocationServices())
		{
			// Map actions need a location and location services. With the map closed the popup
			// offers Show on Map. With the map open and showing and no detail dialog, split screen
			// offers Go Back for a visible list, and full screen offers Show More for an entity
			// with nodes.
			if(Controller.getInstance().isMappingSupported)
			{
				//normal mode
				if(!Controller.getInstance().isMapOpen())
				{
					icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/map", null, false, iconSize, iconSize, "#ffffff", 255);
					button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Show on Map"), icon);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(taskListPopup != null && taskListPopup.isShowing())
								taskListPopup.cancel();
										
							final String label = Content.getInstance().getEntityTitle(selectedEntity, true);
							Controller.getInstance().showOnMap(label, selectedEntity, false);
						}
					});
	
					taskPanel.addView(button, fill_wrap);
				}
				
				else if(viewDialog == null && Controller.getInstance().isMapShowing())
				{
					//split screen mode
					if(Controller.getInstance().isSplitScreenMode)
					{
						if(!hidden)
						{
							icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/back", null, false, iconSize, iconSize, "#ffffff", 255);
							button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Go Back"), icon);
							button.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									if(taskListPopup != null && taskListPopup.isShowing())
										taskListPopup.cancel();
														
									// Go Back hides an open map and, after one second, opens the
									// selection's actions again when the active list is an entity
									// list.
									if(Controller.getInstance().isMapOpen())
									{
										Controller.getInstance().restoreReturnButton();
										Controller.getInstance().hideMapAdapter();
									}
									
									if(Controller.getInstance().getActiveList().isEntityList)
									{
										Controller.getInstance().runOnUiThreadDelayed(new Runnable()
										{
				                            @Override
				                            public void run()
				                            {
				                            	doEntitySelection();
				                            }
				                        }, 1000L);
									}
								}
							});
							
							taskPanel.addView(button, fill_wrap);
						}
					}
					
					//full screen mode
					else
					{
						if(Content.getInstance().hasNodes(selectedEntity.entityName))
						{
							icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/more", null, false, iconSize, iconSize, "#ffffff", 255);
							button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Show More"), icon);
							button.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									if(taskListPopup != null && taskListPopup.isShowing())
										taskListPopup.cancel();
									
									// Show More acts on the active list when it is an entity list
									// and otherwise on the previous one, and hides the top bar's
									// actions and navigation 500 ms later.
									EntityList entityList = (EntityList)(Controller.getInstance().getActiveList().isEntityList ? Controller.getInstance().getActiveList() : Controller.getInstance().getPreviousList());
									entityList.doEntitySelection();
									Controller.getInstance().runOnUiThreadDelayed(new Runnable()
									{
			                            @Override
			                            public void run()
			                            {
			                            	Controller.getInstance().topBar.showActions(false);
			                            	Controller.getInstance().topBar.showNavigation(false);
			                            }
			                        }, 500L);
								}
							});
							
							taskPanel.addView(button, fill_wrap);
						}
					}
				}
	        }
			
			//nav to
			icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/navigate", null, false, iconSize, iconSize, "#ffffff", 255);
			// Navigate to is offered for every record with a location when location services
			// exist, even when mapping is not supported.
			button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Navigate to"), icon);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(taskListPopup != null && taskListPopup.isShowing())
						taskListPopup.cancel();
					
					Controller.getInstance().startNavigation(selectedEntity.getLocation(), Content.getInstance().getEntityTitle(selectedEntity));
				}
			});
	
			taskPanel.addView(button, fill_wrap);
		}
		
		//add buttons for phone, email and link attributes
		Attribute[] listAttributes = Content.getInstance().getListAttributes(selectedEntity.entityName);
		// Each list attribute with a value can add one button: a call for a phone number when
		// telephony exists, an email, or a link for a URL or HREF that is not a widget or for a
		// hidden HTML field.
		for(Attribute listAttr : listAttributes)
		{
			final String attrName = listAttr.name;
			final int attrType = listAttr.type;
			final boolean attrVisible = listAttr.visible;
			final Object value = selectedEntity.entityData.get(listAttr.name);

			if(value != null)
			{
				//check type
				if(attrType == Attribute.Type.PHONE && Controller.getInstance().isPhoneAvailable())
				{
					icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/phone", null, false, iconSize, iconSize, "#ffffff", 255);
					button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Call Number"), icon);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(taskListPopup != null && taskListPopup.isShowing())
								taskListPopup.cancel();
							
							Controller.getInstance().startActivity(new Intent("android.intent.action.VIEW", Uri.parse("tel:" + value.toString())));
						}
					});
				
					taskPanel.addView(button, fill_wrap);
				}
				
				else if(attrType == Attribute.Type.EMAIL)
				{
					icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/email", null, false, iconSize, iconSize, "#ffffff", 255);
					button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Send Email"), icon);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(taskListPopup != null && taskListPopup.isShowing())
								taskListPopup.cancel();
							
							Controller.getInstance().createChooser(Controller.getInstance().displayUtilities.getStringResource("Send Email"), new String[]{value.toString()}, "", "", "message/rfc822");
						}
					});
					
					taskPanel.addView(button, fill_wrap);
				}
				
				else if(((attrType == Attribute.Type.URL || attrType == Attribute.Type.HREF) && !value.toString().toLowerCase().startsWith("widget://")) || (attrType == Attribute.Type.HTML && !attrVisible))
				{
					// Link label: the attribute's label translated, or Utilities.fixCase of its
					// name when the label is blank.
					String label = listAttr.label;
					if(label == null || label.trim().isEmpty())
						label = Utilities.fixCase(attrName);
					
					else
						label = Controller.getInstance().displayUtilities.getStringResource(label);
					
					icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/link", null, false, iconSize, iconSize, "#ffffff", 255);
					button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Show {0}", new Object[]{label}), icon);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(taskListPopup != null && taskListPopup.isShowing())
								taskListPopup.cancel();
							
							// Zoom controls are enabled only for HREF values.
							final boolean showZoom = attrType == Attribute.Type.HREF;
							final String uri = value.toString();
										
							// Inline HTML opens in the web dialog, and any text between <title>
							// and </title becomes its heading. For "<html><title>Menu</title>…",
							// start points at "<title>", and start + 7 skips that seven-character
							// tag, giving "Menu".
							if(uri.toLowerCase().startsWith("<html>"))
							{
								String title = null;
								if(uri.toLowerCase().contains("<title>"))
								{
									int start = uri.toLowerCase().indexOf("<title>");
									int end = uri.toLowerCase().indexOf("</title");
									
									title = uri.substring(start + 7, end);
								}
								
								Controller.getInstance().showWebDialog(title, uri, null, null, true, showZoom, showZoom);
							}
							
							else if(uri.toLowerCase().startsWith("file"))
							{
								//PDF file
								if(uri.toLowerCase().endsWith(".pdf"))
								{
									// A file value ending in .pdf goes to an external PDF viewer,
									// with a warning when no app can take it; other file values
									// open in the web dialog.
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.setDataAndType(Uri.parse(uri), "application/pdf");
									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									try
									{
										Controller.getInstance().startActivity(intent);
									}
									
									catch (ActivityNotFoundException e)
									{
										Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("No app found to view PDFs."));
									}
								}
								
								//other local files
								else
								{
									String title = null;
									if(uri.toLowerCase().contains("<title>"))
									{
										int start = uri.toLowerCase().indexOf("<title>");
										int end = uri.toLowerCase().indexOf("</title");
										
										title = uri.substring(start + 7, end);
									}
									
									Controller.getInstance().showWebDialog(title, uri, null, null, true, showZoom, showZoom);
								}
							}
							
							else if(attrType == Attribute.Type.URL || attrType == Attribute.Type.HREF)
							{
								//web link
			          			if(NetworkHandler.getInstance().isAvailable(uri) == null)
								{
									// A null result from isAvailable counts as usable and the link
									// opens in an external app; any other result shows a warning
									// with the link.
									try
									{
										Controller.getInstance().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uri)));
									}
									
									catch (ActivityNotFoundException e)
									{
										Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("No app found to open link."));
									}
								}
								
								else
									Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Not able to open link:") + " " + uri);
							}
						}
					});
					
					taskPanel.addView(button, fill_wrap);
				}
			}
		}
		
		//add node links
		EntitySchema schema = Content.getInstance().getEntitySchema(parentEntity.entityName);
		if(!schema.nodes.isEmpty())
		{
			boolean fillerAdded = false;
			for (String node : schema.nodes)
			{
				if (Content.getInstance().activeContentHandler.createAllowed(node, Content.getInstance().activeContent.userID) && Content.getInstance().hasViewAttributes(node))
				{
					if(!fillerAdded)
					{
						View filler = new AppCompatTextView(Controller.getInstance());
						if (taskPanel.getChildCount() > 0)
						{
							taskPanel.addView(filler, fill_wrap);
							fillerAdded = true;
						}
					}
					
					icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/add", null, false, iconSize, iconSize, "#ffffff", 255);
					button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Add ") + Content.getInstance().getEntitySchema(node).label, icon);
	
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(taskListPopup != null && taskListPopup.isShowing())
								taskListPopup.cancel();
							
							taskListItemOpened = true;
							
							lockClick(true);
							// Starts the insert with the selection as the source of the new
							// record's parent.
							doInsert(node, selectedEntity);
							lockClick(false);
						}
					});
	
					taskPanel.addView(button, fill_wrap);
				}
			}
		}
		
		
		boolean tasksShowing = false;
		ArrayList<String> taskNames;
		
		//hide these tasks on map
		boolean noDisplayTask = Controller.getInstance().getActiveList().isNodeList && showTasksOnList;
		
		// Tasks are left out when the active list is a node list and showTasksOnList is set.
		if (!noDisplayTask)
		{
			if (Content.getInstance().hasTasks(selectedEntity.entityName) && Content.getInstance().activeContentHandler.executeAllowed(selectedEntity.entityName, Content.getInstance().activeContent.userID))
			{
				//get all tasks for selected entity first
				taskNames = Content.getInstance().getTasks(selectedEntity.entityName);
				
				//add tasks
				if (!taskNames.isEmpty())
				{
					String[] taskNamesDisplay = new String[taskNames.size()];
					String[] taskIcons = new String[taskNames.size()];
					
					for (int i = 0; i < taskNames.size(); i++)
					{
						String task = taskNames.get(i);
						// tasksShowing becomes true as soon as the entity has any task, even if
						// none turns out to be visible, and that alone prevents the single-action
						// shortcut.
						taskNamesDisplay[i] = getTaskDisplayName(task, "");
						taskIcons[i] = Content.getInstance().getTaskImage(selectedEntity.entityName, task);
						tasksShowing = true;
					}
					
					//add empty view
					View filler = new AppCompatTextView(Controller.getInstance());
					// A spacer separates the fixed actions from the tasks, but only when fixed
					// actions exist; it is removed again if no task is visible.
					if (taskPanel.getChildCount() > 0)
						taskPanel.addView(filler, fill_wrap);
					
					//add tasks
					boolean taskAdded = false;
					for (int i = 0; i < taskNamesDisplay.length; i++)
					{
						//output only allowed tasks (visible and security)
						if (Content.getInstance().activeContentHandler.isTaskVisible(selectedEntity, taskNames.get(i), Content.getInstance().activeContent.userID))
						{
							taskAdded = true;
							// A task whose display name is blank adds a spacer instead of a
							// button, and only after an existing child.
							if(taskNamesDisplay[i].trim().isEmpty())
							{
								if(taskPanel.getChildCount() > 0)
								{
									filler = new AppCompatTextView(Controller.getInstance());
									taskPanel.addView(filler, fill_wrap);
								}
							}

							else
							{
								final Button b = createTaskListButton(taskNamesDisplay[i], null);
								// The real task name is carried in the content description so the
								// click handler can read it from the button.
								b.setContentDescription(taskNames.get(i));
	
								b.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// Task buttons check the click lock themselves. A dialog
										// task opens its dialog unless one is already open. Other
										// tasks run 500 ms later on a pool thread: intent tasks
										// through runTaskIntent, the rest through
										// setTaskRunnable's runnable on a worker thread.
										if(!Controller.getInstance().clickLocked)
										{
											lockClick(true);
											
											if(taskListPopup != null && taskListPopup.isShowing())
												taskListPopup.cancel();
		
											final String task = b.getContentDescription().toString();
											final boolean taskShowDialog = Content.getInstance().getTaskShowDialog(selectedEntity.entityName, task);
		
											//create formfile for task and show dialog
											if(taskShowDialog)
											{
												if(taskDialog == null)
												{
													taskListItemOpened = true;
													createTaskDialog(task, selectedEntity);
													showTaskDialog(task, selectedEntity, true);
												}
											}
			
											//run task in background
											else
											{
												Controller.getInstance().runOnPoolThreadDelayed(new Runnable()
							                    {
							                    	@Override
							                        public void run()
							                    	{
							                    		if(task.toLowerCase().startsWith("intent://"))
							                    			Controller.getInstance().runTaskIntent(selectedEntity, task, null);
							                    		
							                    		else
							                    		{
							                    			setTaskRunnable(task);
								                    		Controller.getInstance().runOnWorkerThread(taskRunnable);
							                    		}
							                        }
							                    }, 500L);
											}
											
											lockClick(false);
		        						}
									}
								});
	
								//add task icon
								if(taskIcons[i] != null && taskIcons[i].trim().length() > 0)
								{
									// Task icons are drawn at size 24 on the right of the button.
									Bitmap image = Controller.getInstance().displayUtilities.getBitmap(taskIcons[i], true, true, 24);
									BitmapDrawable drawable = new BitmapDrawable(DisplayUtilities.resources, image);
									b.setCompoundDrawablePadding(s4);
									b.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
								}
	
								taskPanel.addView(b, fill_wrap);
							}
						}
					}
					
					//remove spacer if no tasks loaded
					if(!taskAdded)
						taskPanel.removeView(filler);
				}
			}
		}

		// Spacers are added only after an existing child, so a lone child is always a button.
		// Example: a record whose only action is an email address, with autoClick set and no
		// tasks, starts the email chooser without a popup.
		int buttonCount = taskPanel.getChildCount();

		if(buttonCount == 1 && autoClick && !tasksShowing)
		{
			taskPanel.getChildAt(0).setSoundEffectsEnabled(false);
			taskPanel.getChildAt(0).performClick();
			taskPanel.getChildAt(0).setSoundEffectsEnabled(true);
		}
		
		else if(buttonCount > 0)
		{
			// The fading edge of the scroll view uses the app's light color.
			ScrollView scroller = new ScrollView(Controller.getInstance())
			{
				@Override
				public int getSolidColor()
				{
					return Controller.getInstance().displayUtilities.appColorLight;
				}
			};
			
			scroller.addView(taskPanel, fill_fill);
			scroller.setVerticalFadingEdgeEnabled(true);
			scroller.setHorizontalFadingEdgeEnabled(false);

			//create/show
			if(taskListPopup != null && taskListPopup.isShowing())
				taskListPopup.cancel();
			
			taskListPopup = new Dialog(Controller.getInstance());
			taskListPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
			taskListPopup.setContentView(scroller, fill_fill);
			// Touching outside the popup or pressing back cancels it.
			taskListPopup.setCanceledOnTouchOutside(true);
			taskListPopup.setCancelable(true);

			//handle back clicks (cancel dialog)
			taskListPopup.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface v)
				{
					// On cancel the popup reference is cleared. Unless a popup item opened a
					// dialog, which now owns the top bar, the bar is restored for what lies under
					// the popup: the detail dialog, the map or the list. The rows are rebound in
					// every case.
					taskListPopup = null;

					//skip when the activity is finishing
					if (!Controller.getInstance().isFinishing() && Controller.getInstance().topBar != null)
					{
						if(!taskListItemOpened)
						{
							//restore action items
							if (viewDialog != null)
								Controller.getInstance().topBar.showActions(true);
							
							else if (Controller.getInstance().isMapShowing())
							{
								Controller.getInstance().topBar.showNavigation(false);
								Controller.getInstance().topBar.showActions(true);
							}
							
							else if (!Controller.getInstance().isMapOpen())
								Controller.getInstance().topBar.showNavigation(true);
							
							Controller.getInstance().topBar.showBack(true);
							Controller.getInstance().topBar.setLabel(parentTitle);
						}
						
						//refresh list
						if (listBox != null)
							listBox.getAdapter().notifyDataSetChanged();
					}
				}
			});

			//set label and show
			if (!Controller.getInstance().isFinishing())
			{
				// Before showing, the current title is saved as parentTitle, and the bar shows the
				// record's title with no navigation, back button or actions.
				parentTitle = Controller.getInstance().topBar.getLabel();
				Controller.getInstance().topBar.setLabel(Content.getInstance().getEntityTitle(selectedEntity, true), true);
				Controller.getInstance().topBar.showNavigation(false);
				Controller.getInstance().topBar.showBack(false);
				Controller.getInstance().topBar.showActions(false);
				listBox.getAdapter().notifyDataSetChanged();

				taskListPopup.show();
			}
		}
		
		//just show entity form
		else
		{
			// With no buttons at all, the details open when the entity has view attributes;
			// otherwise a short toast appears.
			if(Content.getInstance().hasViewAttributes(selectedEntity.entityName))
				showEntityDetail();
			
			//no tasks to show
			else
			{
				Toast tst = Toast.makeText(Controller.getInstance(), Controller.getInstance().displayUtilities.getStringResource("No additional information to display"), Toast.LENGTH_SHORT);
				tst.setGravity(Gravity.CENTER, 0, 0);
				tst.show();
			}
		}
		
		// Released here on every path, including when the popup is still on screen.
		lockClick(false);
	}

	// Builds the dialog for running a task on an entity. A task without steps gets one panel with
	// the task's instructions; a task with steps gets one panel per step, each with the step's
	// instructions looked up under "task::step". Panels are filled from the entity, the Finish
	// button runs the runnable from setTaskRunnable, and several panels are placed in a pager with
	// tabs. The panel list becomes the dialog's tag, which showTaskDialog reads.
	final void createTaskDialog(final String task, final Entity entity) {
	  // The instructions key passes through getStringResource, and a non-null result is translated
	  // a second time.
	  String dialogInstructions = Controller.getInstance().displayUtilities.getStringResource(Content.getInstance().getTaskInstructions(entity.entityName,task));
		
		if (dialogInstructions != null) {
			dialogInstructions = Controller.getInstance().displayUtilities.getStringResource(dialogInstructions);
		}

		final String[] steps = Content.getInstance().getTaskSteps(entity.entityName, task);
		final ArrayList<EntityTaskPanel> fieldPanels = new ArrayList<EntityTaskPanel>();
		
		if (steps.length == 0) { //no steps: create the taskDialog with the instructions
		  EntityTaskPanel fieldPanel = new EntityTaskPanel(entity, task, "", dialogInstructions);
		  fieldPanels.add(fieldPanel);
		} else { //one panel per step, each with its own instructions
			for (String step : steps) {
			  String stepInstructions = Controller.getInstance().displayUtilities.getStringResource(Content.getInstance().getTaskInstructions(entity.entityName,task + "::" + step));
				
				if (stepInstructions != null) {
					stepInstructions = Controller.getInstance().displayUtilities.getStringResource(stepInstructions);
				}

				EntityTaskPanel fieldPanel = new EntityTaskPanel(entity, task, step, stepInstructions);
				fieldPanels.add(fieldPanel);
			}
		}

		// Every panel's taskFields receives the fields of all panels, itself included, so each
		// step can reach the fields of every step.
		for (EntityTaskPanel fieldPanel : fieldPanels) {
			for (EntityTaskPanel innerFieldPanel : fieldPanels) {
				fieldPanel.taskFields.addAll(Arrays.asList(innerFieldPanel.fields));	
			}
		}

		if (steps.length == 0) {
			setTaskDialogFieldValues(entity, task, "", fieldPanels.get(0).fields);
		} else {
			int index = 0;
			for (String step : steps) {
				setTaskDialogFieldValues(entity, task, step, fieldPanels.get(index++).fields);
			}
		}
		
		Runnable cancel = new Runnable() {
		  @Override
		  public void run() {
		    showTaskDialog(null, entity, false);
		  }
		};

  	// The runnable is built before the buttons because createActionDialogButtons attaches it to
  	// Finish.
  	setTaskRunnable(task, entity, fieldPanels, cancel);
		
		taskDialog = new ActionDialog(Controller.getInstance(), getTaskDisplayName(task,""));
		
		ViewGroup buttonPanel = createActionDialogButtons(taskRunnable, cancel, Controller.getInstance().displayUtilities.getStringResource("Finish"), taskDialog, false);
	  
		View taskPanel;
		
		if (fieldPanels.size() > 1) {
	    final ViewPager stepPager = new ViewPager(Controller.getInstance());

	    PagerAdapter stepPagerAdapter = new PagerAdapter() {
	      @Override
	      public int getCount() { return fieldPanels.size(); }
	      
	      @Override
	      public CharSequence getPageTitle(int position) {
	        // Tab titles show the step's display name, followed by taskStepArrow on every step
	        // except the last; the steps [Address, Confirm] give "Address" with the arrow, then
	        // "Confirm".
	        String title = getTaskDisplayName(task, steps[position]);
	        
	        if (position < steps.length - 1) {
	        	title += taskStepArrow;
	        }

	        return title;
	      }

	      @Override
	      public Object instantiateItem(ViewGroup container, int position) {
	        FieldPanel fieldPanel = fieldPanels.get(position);
	        container.addView(fieldPanel);
	        return fieldPanel;
	      }

	      @Override
	      public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	      }

	      @Override
	      public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView(fieldPanels.get(position));
	      }
	      
	      @Override
	      public Parcelable saveState() {
	        return null;
	      }
	    };
	    
	    ViewPager.SimpleOnPageChangeListener stepPagerListener = new ViewPager.SimpleOnPageChangeListener() {
	      @Override
	      public void onPageSelected(final int position) {
	        // Arriving at page p checks page p-1. If that page is valid, Finish is enabled only on
	        // the last page. A previous page without visible fields moves the pager forward after
	        // 300 ms unless p is the last page. Otherwise the pager returns to p-1 after 300 ms:
	        // with three steps and step one invalid, moving to step two springs back to step one.
	        if (position != 0) {
	          EntityTaskPanel fieldPanel = fieldPanels.get(position - 1);
	          List<Field> fields = Arrays.asList(fieldPanel.fields);

	          if (hasValidFields(fields)) {
	            actionExecuteButton.setEnabled(position == steps.length - 1);
	          } else if (!hasVisibleFields(Arrays.asList(fieldPanel.fields))) {
	            if (position < steps.length - 1) {
	              Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
	                @Override
	                public void run() {
	                  stepPager.setCurrentItem(position + 1, true);
	                }
	              }, 300);
	            }
	          } else {
	            Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
	              @Override
	              public void run() {
	                stepPager.setCurrentItem(position - 1, true);
	              }
	            }, 300);
	          }
	        }
	      }
	    };
	    
	    PagerTabStrip stepTabs = new PagerTabStrip(Controller.getInstance());
	    stepTabs.setTabIndicatorColor(Controller.getInstance().displayUtilities.appColorDark);
	    stepTabs.setBackgroundColor(Color.LTGRAY);

	    ViewPager.LayoutParams paramsTop = new ViewPager.LayoutParams();
			paramsTop.gravity = Gravity.TOP;
			paramsTop.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			paramsTop.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;		

	    stepPager.setAdapter(stepPagerAdapter);
	    stepPager.addOnPageChangeListener(stepPagerListener);
	    stepPager.addView(stepTabs, paramsTop);

	    // The RelativeLayout rules below refer to views by id, so both views need generated ids.
	    stepPager.setId(View.generateViewId());

			if (dialogInstructions != null && !dialogInstructions.isEmpty()) {
		    AppCompatTextView instructionsPanel = FieldPanel.createInstructionsPanel(dialogInstructions);
		    instructionsPanel.setId(View.generateViewId());
        
	    	RelativeLayout panel = new RelativeLayout(Controller.getInstance());
		    
		    // The instructions are pinned to the bottom, and the pager fills the space above them.
		    RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    top.addRule(RelativeLayout.ABOVE, instructionsPanel.getId());

		    RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				panel.addView(instructionsPanel, bottom);
		    panel.addView(stepPager, top);

		    taskPanel = panel;
			} else {
				taskPanel = stepPager;
			}
			
			// Finish starts disabled in a dialog with several steps; the page listener enables it
			// on the last step.
			actionExecuteButton.setEnabled(false);
		} else {
			taskPanel = fieldPanels.get(0);
		}	  
		
	  taskDialog.addView(taskPanel, fill_fill1);
		taskDialog.addView(buttonPanel, fill_wrap);
		taskDialog.setTag(fieldPanels);		
	}

	// Fills one panel's fields from the entity. Fields and the step's task attributes are matched
	// by index, so there must be at least as many attributes as fields. A stored value is
	// formatted for its type; a missing value takes the attribute's default value.
	private void setTaskDialogFieldValues(Entity entity, String task, String step, Field[] fields) {
	  Attribute[] taskAttributes = Content.getInstance().getTaskAttributes(entity.entityName, task, step);
	  Field field;
	  Attribute attr;
	  Object value;
	  String s;

	  int index = 0;
	  
	  while (index < fields.length) {
	    attr = taskAttributes[index];
	    value = entity.entityData.get(attr.name);
	    
	    if (value == null) {
	      s = attr.value;
	    } else {
	      s = Content.getInstance().formatValue(attr.name, value, attr.type, attr.decimals, true);
	    }
	    
	    field = fields[index];
                
	    field.setValue(s);
	    index++;
    }
	}

	final void showTaskDialog(String task, Entity entity, boolean show) {
	  showTaskDialog(task, entity, show, false);
	}

	// Opens or closes the task dialog; nothing happens when none exists. Opening titles it with
	// the list title for an insert task, or with the record's title otherwise, and calls the
	// onShowTask hook with the first panel's fields. Closing hides it, releases a hidden list that
	// is not map-only when the active list is an entity list, and restores the title. One second
	// later it copies each panel's values into the entity, releases the panels, and clears the
	// dialog and the insert flag.
	final void showTaskDialog(final String task, final Entity entity, boolean show, boolean restoring) {
	  if (taskDialog != null) {
	    final ArrayList<EntityTaskPanel> fieldPanels = (ArrayList<EntityTaskPanel>)taskDialog.getTag();
	    
	    if (show) {
	    	showActionDialog(true, (insertTask != null) ? listTitle : Content.getInstance().getEntityTitle(entity, true), taskDialog, restoring);
	    	
	      if (Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
	        ((AbstractContentHandler)Content.getInstance().activeContentHandler).onShowTask(entity, task, fieldPanels.get(0).getFieldsMap());
	      }
      } else {	      
	      showActionDialog(false, null, taskDialog, false);
	      
	      if (hidden && !Content.getInstance().getEntitySchema(parentEntity.entityName).showMapOnly && Controller.getInstance().getActiveList().isEntityList) {
	        dealloc();
	      }

		    taskListItemOpened = false;

				Controller.getInstance().topBar.setLabel(parentTitle, false);
				
				if (listHeaderBar != null) {
				}
				
		    Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
		      @Override
		      public void run() { 
		    		if (!Controller.getInstance().isFinishing() && taskDialog != null) {
			    		if (entity != null) {			    		
				        for (EntityTaskPanel panel : fieldPanels) {
				          // The entity keeps the last values entered in the dialog, even after a
				          // cancel.
				          for (Field field : panel.fields) {
				            entity.entityData.put(field.fieldName, field.getValue());
				          }
				        }
			    		}			    		
			    		
			    		for (EntityTaskPanel panel : fieldPanels) {
			    			if (panel != null) panel.dealloc();
			    		}

			  	    taskDialog.setTag(null);
			  	    
			  	    Controller.getInstance().unbindDrawables(taskDialog);
			  	    
			  	    taskDialog = null;
			  	    inserting = false;  
						}			    		
		      }
		    }, 1000);
      }
	  }
	}

  // Builds taskRunnable for a task run on the current selection without a dialog. On success
  // postTaskRun updates the list. Exceptions are reported and, unless Content asks for
  // re-authentication, shown. In finally, a re-authentication request opens the password dialog
  // with taskRunnable as the retry; otherwise Content's message is cleared.
  final void setTaskRunnable(final String task) {
  	taskRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          if (Content.getInstance().runTask(selectedEntity, task)) {
            postTaskRun(task, selectedEntity);
          }
        } catch (final Exception e) {
        	Controller.getInstance().reportException(e);
        	
        	if (!Content.getInstance().reauthenticate) {
          	Controller.getInstance().reportException(e);
          	

          		Controller.getInstance().runOnUiThread(new Runnable() {
          			@Override
          			public void run() {
          	      Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));          				
          			}
          		});
          	
        	}
        } finally {
        	if (Content.getInstance().reauthenticate) {	        	
          	Controller.getInstance().runOnUiThread(new Runnable() {
            	@Override
            	public void run() {
            	  // taskRunnable is read when the password dialog is built, so the retry is
            	  // whichever runnable was set last.
            	  Controller.getInstance().showPasswordDialog(Content.getInstance().message, taskRunnable);
            	}
          	});
        	} else {
          	Content.getInstance().message = "";
        	}
        }
      }
    };
  }

  // Builds taskRunnable for a task dialog. It stops silently when a panel fails validation and
  // with a warning when a field shows an error. Otherwise all panel values are written into the
  // entity, and the task is sent as an intent, queued or warned about when a required network is
  // missing, or run through Content followed by postTaskRun or postTaskFailure. When the dashboard
  // is supported, each outcome is posted as a Task event with status empty, ok, error or
  // exception. Re-authentication is handled in finally, as in the other setTaskRunnable.
  final void setTaskRunnable(final String task, final Entity entity, final ArrayList<EntityTaskPanel> fieldPanels, final Runnable cancel) {
    //run the task with the values entered in the field panels
  	taskRunnable = new Runnable() {
      @Override
      public void run() {
        for (EntityTaskPanel fieldPanel : fieldPanels) {
        	List<Field> taskFields = Arrays.asList(fieldPanel.fields);
        	
        	if (!hasValidFields(taskFields)) {
        		return;
        	} else {
	          // Postpone the task until any field errors are corrected
	          for (Field field : fieldPanel.fields) {
	            if (field.hasError()) {
	              
	            
	            Controller.getInstance().runOnUiThread(
	              new Runnable() {
	                @Override
	                public void run() {
	                  Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Please correct field errors before running the task."));
	                }
	              }
	            );
	            
	            return;
	            }
	          }
        	}
        }
        	
        try {    
          for (EntityTaskPanel panel : fieldPanels) {
            for (Field field : panel.fields) {
              entity.entityData.put(field.fieldName, field.getValue());
            }
          }
          
          if (task.toLowerCase().startsWith("intent://")) {
            Controller.getInstance().runTaskIntent(entity, task, fieldPanels);
            
            if (Controller.getInstance().isSparkDashSupported) {                        	
  	        	JSONObject eventData = new JSONObject();
  	        	eventData.put("task", task);
              eventData.put("status", "");
              eventData.put("message", "");
              eventData.put("data", getTaskData(entity, fieldPanels));	          		
                
              Controller.getInstance().postToDash("Task", eventData);          		
        	  }
          } else if (Content.getInstance().getTaskCheckNetwork(entity.entityName, task) && !Controller.getInstance().isNetworkAvailable()) {
        		// When a task that needs the network finds it down, offlineQueue decides between
        		// offering to queue the task and a plain warning.
        		if (offlineQueue) {
        			storeTaskOffline(task, getTaskDisplayName(task, ""), entity, getTaskData(entity, fieldPanels));
        		} else {
        			Controller.getInstance().runOnUiThread(new Runnable() {
  							@Override
  							public void run() {
			              Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("The network or server is not available."));
  							}
  						});
        		}
          } else {
          	boolean runTaskSuccessful = false;
          	
          	// runTaskSuccessful only sets the status sent to the dashboard.
          	if (Content.getInstance().runTask(entity, task)) {
          		postTaskRun(task, entity);
          		runTaskSuccessful = true;
          	} else {
          		postTaskFailure(task, entity, fieldPanels);
          	}
          	
          	if (Controller.getInstance().isSparkDashSupported) {
          		try {
	          		JSONObject eventData = new JSONObject();
	          		eventData.put("task", task);
	          		eventData.put("status", runTaskSuccessful ? "ok" : "error");
	          		eventData.put("message", Content.getInstance().message);
	          		eventData.put("data", getTaskData(entity, fieldPanels));
	          		
	          		Controller.getInstance().postToDash("Task", eventData);
          		} catch (final Exception eb) {	              
              	Controller.getInstance().reportException(eb);
            	}	          	
          	}
          }
        } catch (final Exception e) {	          
          // A thrown exception goes through the same failure path as a refused run.
          postTaskFailure(task, entity, fieldPanels);
         
      		if (Controller.getInstance().isSparkDashSupported) {
              try {
          		JSONObject eventData = new JSONObject();
          		eventData.put("task", task);
          		eventData.put("status", "exception");
          		eventData.put("message", Utilities.getExceptionMessage(e));
          		eventData.put("data", getTaskData(entity, fieldPanels));

          		Controller.getInstance().postToDash("Task", eventData);
              } catch (final Exception eb) {	              
              	Controller.getInstance().reportException(eb);
            	}
          	}
          
        	if (!Content.getInstance().reauthenticate) {
          	Controller.getInstance().reportException(e);
          	
          	Controller.getInstance().runOnUiThread(new Runnable() {
          		@Override
          		public void run() {
          	    Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));
          		}
          	});
        	}
        } finally {
        	if (Content.getInstance().reauthenticate) {	        	
          	Controller.getInstance().runOnUiThread(new Runnable() {
            	@Override
            	public void run() {
            	  Controller.getInstance().showPasswordDialog(Content.getInstance().message, taskRunnable);
            	}
          	});
        	} else {
          	Content.getInstance().message = "";
        	}
        }
      }
    };
  }

  // Finishes a successful task. On the UI thread it closes the task's dialog if the task uses one
  // and resets the app when Content asks. A refresh request runs the list query again, and then
  // postTaskRunCleanup places the record in the list.
  final void postTaskRun(final String task, final Entity entity) {
    Controller.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        boolean showTaskDialog = Content.getInstance().getTaskShowDialog(entity.entityName, task);
        
        if (showTaskDialog) {
          showTaskDialog(task, entity, false);
        }
        
        if (Content.getInstance().reset) {
          Controller.getInstance().doReset();
        }            
      }
    });
    
    if (Content.getInstance().refresh) {
      refreshList();
    }
    
    postTaskRunCleanup(entity);
  }

  // After an insert task, a local content handler adds the record when exactly two lists are open
  // and the record is not yet in the items, then posts it as an insert. Other handlers fetch again
  // from row 1 with one row more than the loaded and hidden records, for example 24 rows with 20
  // shown and 3 hidden. Any other task posts the record as an update.
  final void postTaskRunCleanup(Entity entity) {
    if (inserting && insertTask != null) {
      if (Content.getInstance().activeContentHandler instanceof ContentHandlerLocal) {
        if (Controller.getInstance().getActiveLists().size() == 2 && !items.contains(entity)) {
        	items.addEntity(entity);
        }
        
        postUpdateEntity(entity, inserting, true);
      } else {
        getEntities(listAttributes, null, null, 1, items.size() + items.hidden() + 1, false);
      }
    } else {
      postUpdateEntity(entity, inserting, true);
    }
  }

  // After a failed task: when Content asks for a reset, the dialog closes and the app resets;
  // otherwise each dialog field is refilled from the entity's data on the UI thread. Nothing
  // happens when there are no panels and no reset.
  final void postTaskFailure(final String task, final Entity entity, final ArrayList<EntityTaskPanel> fieldPanels) {
    if (Content.getInstance().reset) {
    	Controller.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
        	showTaskDialog(task, entity, false);
          Controller.getInstance().doReset();
        }
      });
    } else if (fieldPanels != null) {
    	Controller.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          for (EntityTaskPanel fieldPanel : fieldPanels) {
            for (Field field : fieldPanel.fields) {
            	String fieldName = field.fieldName;
            	Object fieldValue = entity.entityData.get(fieldName);
            	
            	field.setValue(fieldValue);
            }
          }
        }
      });
    }
  }

  // Packs a task's data as JSON: {"entityName": name, "entityIDs": [ids], "taskData": {field:
  // value}}. taskData is empty when there are no panels. A JSONException is printed, and the
  // object built so far is returned.
  public final JSONObject getTaskData(Entity entity, ArrayList<EntityTaskPanel> fieldPanels) {
  	JSONObject entityJSON = null;
  	
  	try {
	  	entityJSON = new JSONObject();
	  	entityJSON.put("entityName", entity.entityName);
	  	
	  	JSONArray entityIDs = new JSONArray();
	  	for (Object entityID : entity.entityIDs) {
	  		entityIDs.put(entityID);
	  	}
	  	entityJSON.put("entityIDs", entityIDs);
	  	
	  	JSONObject taskData = new JSONObject();
	  	if (fieldPanels != null) {
		    for (EntityTaskPanel panel : fieldPanels) {
		      for (Field field : panel.fields) {
		        taskData.put(field.fieldName, field.getValue());
		      }
		    }
	  	}
	  	
	  	entityJSON.put("taskData", taskData);
  	} catch (JSONException e) {
  		e.printStackTrace();
  	}
  	
  	return entityJSON;
  }

    // Offers to queue a task while the network is down; the question is asked on the UI thread.
    // Yes writes a bundle with the entity, task name, a medium-style timestamp, the task and
    // entity titles and the data as JSON text into a private file named by getFileQueueName. It
    // then adds the name to the offline queue, updates the queue button, saves the queue state,
    // closes the dialog and starts the network test timer. No only closes the dialog.
    final void storeTaskOffline(String task, String taskTitle, Entity entity, JSONObject taskData) {
        DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface v, int i) {
                Date ts = new Date();
                Bundle taskBundle = new Bundle();
                taskBundle.putSerializable("selectedEntity", entity);
                taskBundle.putString("task", task);
                taskBundle.putString("taskTimestamp", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(ts));
                taskBundle.putString("taskTitle", taskTitle);
                taskBundle.putString("taskData", taskData.toString());
                taskBundle.putString("entityTitle", Content.getInstance().getEntityTitle(entity, true));
                Parcel parcel = Parcel.obtain();
                FileOutputStream fos = null;
                try {
                    String queueFileName = getFileQueueName(entity, task, ts);
                    fos = Controller.getInstance().openFileOutput(queueFileName, Context.MODE_PRIVATE);
                    parcel.writeBundle(taskBundle);
                    fos.write(parcel.marshall());
                    Controller.getInstance().offlineQueueData.add(queueFileName);
                    Controller.getInstance().updateQueueButton();
                } catch (Exception e) {
                    Controller.getInstance().reportException(e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (final IOException e) {
                            Controller.getInstance().reportException(e);
                        }
                    }
                    // The parcel is recycled and the queue state saved even when writing failed.
                    parcel.recycle();
                    Controller.getInstance().storeOfflineData();
                }
                showTaskDialog(task, entity, false);
                Controller.getInstance().createNetworkTestTimer();
            }
        };
        DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface v, int i) {
                showTaskDialog(task, entity, false);
            }
        };
        Controller.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Controller.getInstance().showConfirm(Controller.getInstance().displayUtilities.getStringResource("The network or server is not available. Do you want to save this task for later?"), yes, no);
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    final void createChartDialog() {
        EntitySchema entitySchema = Content.getInstance().getEntitySchema(parentEntity.entityName);
        if (entitySchema != null) {
            lockClick(true);
            View chartComponent = null;
            int width = DisplayUtilities.metrics.widthPixels;
            int height = DisplayUtilities.metrics.heightPixels - Controller.getInstance().topBar.barHeight - s12;
            String chartContent = entitySchema.chart;
            if (chartContent.toLowerCase().startsWith("widget://")) { // Create widget
                try {
                    String widgetName = chartContent.substring(9);
                    Class<?> widgetClass = Class.forName(widgetName);
                    Constructor<?> widgetConstructor = widgetClass.getConstructor();
                    WidgetInterface widgetInstance = (WidgetInterface) widgetConstructor.newInstance();
                    View widget = widgetInstance.create((AbstractContentHandler) Content.getInstance().activeContentHandler, this);
                    if (widgets == null)
                        widgets = new ArrayList<>(1);
                    widgets.add(widgetInstance);
                    chartComponent = widget;
                } catch (Exception e) {
                    Controller.getInstance().reportException(e);
                    Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Error creating widget:") + "\n\n" + e);
                }
            } else if (chartContent.toLowerCase().startsWith("http") || chartContent.toLowerCase().startsWith("file")) { // Content defined by URL or file URL
                webContent = new WebView(Controller.getInstance());
                webContent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                webContent.setBackgroundColor(Color.WHITE);
                webContent.setFocusable(true);
                webContent.setVerticalScrollBarEnabled(false);
                webContent.setHorizontalScrollBarEnabled(false);
                webContent.getSettings().setGeolocationEnabled(true);
                webContent.getSettings().setDefaultTextEncodingName("UTF-8");
                webContent.getSettings().setJavaScriptEnabled(true);
                webContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webContent.addJavascriptInterface(Content.getInstance().activeContentHandler, "sparkJavascriptInterface");
                webContent.loadUrl(chartContent);
                chartComponent = webContent;
            } else { // Create html fragment for Google Charts API
                // Exactly two tokens are required: "pie:status" gives the type "pie" and the
                // series "status", while "bar" alone or "bar:a:b" shows the format warning.
                StringTokenizer parse = new StringTokenizer(chartContent, ":"); // Token 1 must be the chart type. Token 2 must be the list of one or more attributes to chart.
                if (parse.countTokens() != 2) {
                    Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Chart option in schema must in the format of:") + " '&lt;chart type&gt;:&lt;chart series 1&gt;,&lt;chart series 2&gt;, ... &lt;chart series n&gt;'");
                    return;
                }
                String chartContentType = parse.nextToken().trim().toLowerCase();
                String chartContentSeries = parse.nextToken().trim();
                StringTokenizer parse2 = new StringTokenizer(chartContentSeries, ","); // Validate there are one or more chart series
                if (parse2.countTokens() < 1) {
                    Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Chart option in schema must in the format of:") + " '&lt;chart type&gt;:&lt;chart series 1&gt;,&lt;chart series 2&gt;, ... &lt;chart series n&gt;'");
                    return;
                }
                ArrayList<String> series = new ArrayList<>(4);
                while (parse2.hasMoreTokens()) {
                    series.add(parse2.nextToken().trim());
                }
                LinkedHashMap<String, ArrayList<Object>> data = new LinkedHashMap<>(parse2.countTokens());
                // Series names without an attribute schema are skipped.
                for (String seriesElement : series) {
                    AttributeSchema attributeSchema = entitySchema.attributes.get(seriesElement);
                    if (attributeSchema != null) {
                        boolean textSeries = (Attribute.isTextAttribute(attributeSchema.getType()) || Attribute.isSelectionAttribute(attributeSchema.getType()));
                        ArrayList<Object> seriesData = new ArrayList<>(items.size());
                        for (Object item : items) {
                            Entity entity = (Entity) item;
                            if (entity != null && entity.entityName != null) {
                                Object dataElement = entity.entityData.get(seriesElement);
                                if (dataElement != null) {
                                    // Text and selection series count how often each value occurs
                                    // and store each value as its own entry keyed by that value;
                                    // the statuses Open, Closed, Open give Open=[2] and
                                    // Closed=[1]. Numeric series keep each value as text under the
                                    // attribute name, and values that are not numbers become "0".
                                    if (textSeries) { // Text or selection attribute: count occurrences of each value
                                        String element = dataElement.toString();
                                        if (data.containsKey(element)) {
                                            seriesData = data.get(element);
                                            Integer count = (Integer) seriesData.get(0) + 1;
                                            seriesData.set(0, count);
                                        } else {
                                            seriesData = new ArrayList<>(1);
                                            seriesData.add(1);
                                        }
                                        data.put(element, seriesData);
                                    } else {
                                        try {
                                            Double.parseDouble(dataElement.toString());
                                        } catch (Exception e) {
                                            dataElement = "0";
                                        }
                                        seriesData.add(dataElement.toString()); // Non-text series: just store the value
                                    }
                                }
                            }
                        }
                        if (!textSeries)
                            data.put(seriesElement, seriesData);
                    }
                }
                webContent = new WebView(Controller.getInstance());
                webContent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                webContent.setBackgroundColor(Color.WHITE);
                webContent.setFocusable(true);
                webContent.setVerticalScrollBarEnabled(false);
                webContent.setHorizontalScrollBarEnabled(false);
                webContent.getSettings().setJavaScriptEnabled(true);
                webContent.getSettings().setGeolocationEnabled(true);
                webContent.getSettings().setDefaultTextEncodingName("UTF-8");
                webContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webContent.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                float density = DisplayUtilities.metrics.density; // Clamp width and height so that we don't build an image that is too large
                // The image shrinks by 2% per step until its area is at most 300000 pixels, then
                // is converted to density-independent units. For 600 by 600 the steps give 588,
                // 576, 564, 552 and then 540 by 540, which is 291600; at density 2 the size sent
                // is 270x270.
                while (width * height > 300000) {
                    width *= 0.98;
                    height *= 0.98;
                }
                width = (int) ((float) width / density);
                height = (int) ((float) height / density);
                String type = "";
                // Schema chart types become the service's type codes. bar and bar_vertical share
                // one code, as do line and area; any other type leaves the code empty.
                switch (chartContentType) { // Convert the given chart type into one that's allowed by Google
                    case "bar":
                        type = "bvg";
                        break;
                    case "bar_vertical":
                        type = "bvg";
                        break;
                    case "bar_horizontal":
                        type = "bhg";
                        break;
                    case "bar_vertical_stacked":
                        type = "bvs";
                        break;
                    case "bar_horizontal_stacked":
                        type = "bhs";
                        break;
                    case "line":
                        type = "lc";
                        break;
                    case "area":
                        type = "lc";
                        break;
                    case "pie":
                        type = "p";
                        break;
                }
                String[] colors = {"FF7575", "6A6AFF", "27DE55", "BF00BF", "2897B7", "DFE32D", "AD8BFE"};
                StringBuilder chartSeries = new StringBuilder();
                StringBuilder chartData = new StringBuilder();
                StringBuilder chartColors = new StringBuilder();
                StringBuilder chartMarkers = new StringBuilder();
                int index = 0;
                double minValue = 0;
                double maxValue = 0;
                // Each entry adds a legend label, its data, a color and a marker. Labels come from
                // the attribute's label, or for a counted text value from the value itself; they
                // are translated and spaces become '+'. Values within a series are joined by ','
                // and series by '|'. Colors cycle through the seven in the table by series index.
                for (Iterator<Map.Entry<String, ArrayList<Object>>> iter = data.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry<String, ArrayList<Object>> entry = iter.next();
                    String seriesAttribute = entry.getKey();
                    AttributeSchema attributeSchema = entitySchema.attributes.get(seriesAttribute);
                    // A text series is keyed by each value it counted, and that value labels it.
                    if (attributeSchema != null || !entry.getValue().isEmpty()) {
                        String seriesLabel = attributeSchema != null ? attributeSchema.getLabel() : seriesAttribute;
                        seriesLabel = Controller.getInstance().displayUtilities.getStringResource(seriesLabel);
                        seriesLabel = seriesLabel.replaceAll(" ", "+");
                        chartSeries.append(seriesLabel);
                        for (Iterator<Object> iter2 = entry.getValue().iterator(); iter2.hasNext(); ) {
                            Object seriesElementValue = iter2.next();
                            chartData.append(seriesElementValue);
                            if (iter2.hasNext()) chartData.append(",");
                            // minValue and maxValue start at 0, so the axis range always includes
                            // zero: the values 5 and 12 give "chxr=0,0.0,12.0". Commas are removed
                            // before parsing.
                            minValue = Math.min(minValue, Double.valueOf(seriesElementValue.toString().replace(",", "")));
                            maxValue = Math.max(maxValue, Double.valueOf(seriesElementValue.toString().replace(",", "")));
                        }
                        chartColors.append(colors[index % colors.length]);
                        if (chartContentType.equals("area"))
                            chartMarkers.append("B,").append(colors[index % colors.length]).append(",").append(index).append(",0,12,0");
                        else
                            chartMarkers.append("N,000000,").append(index).append(",-1,12,,c");
                        index++;
                        if (iter.hasNext()) {
                            chartSeries.append("|");
                            chartData.append("|");
                            chartColors.append(",");
                            chartMarkers.append("|");
                        }
                    }
                }
                StringBuilder chartUrl = new StringBuilder("https://chart.googleapis.com/chart?");
                chartUrl.append("cht=").append(type);
                chartUrl.append("&chdl=").append(chartSeries.toString());
                chartUrl.append("&chd=t:").append(chartData.toString());
                chartUrl.append("&chco=").append(chartColors.toString());
                chartUrl.append("&chm=").append(chartMarkers.toString());
                chartUrl.append("&chxr=0,").append(minValue).append(",").append(maxValue);
                // Horizontal bar types put the value axis on x and all others on y; the legend
                // position follows landscape mode.
                chartUrl.append("&chxt=").append(chartContentType.contains("horizontal") ? "x" : "y");
                chartUrl.append("&chds=a");
                chartUrl.append("&chbh=a");
                chartUrl.append("&chs=").append(width).append("x").append(height);
                chartUrl.append("&chdls=000000,18");
                chartUrl.append("&chg=10,10");
                chartUrl.append("&chdlp=").append(Controller.getInstance().isLandscapeMode ? "b" : "bv");
                String chartHtml = "<html><body><div style='text-align:center;'><img src=" + chartUrl.toString() + " border=1 style='border-color:gray'></div></body></html>";
                webContent.loadDataWithBaseURL(null, chartHtml, "text/html", "UTF-8", null);
                chartComponent = webContent;
            }
            // The dialog is built even when no chart component was made, for example when the
            // widget failed, and then stays empty.
            FrameLayout chartPanel = new FrameLayout(Controller.getInstance());
            if (chartComponent != null)
                chartPanel.addView(chartComponent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            chartDialog = new ActionDialog(Controller.getInstance());
            chartDialog.addView(chartPanel, wrap_wrap);
        }
    }

    // Shows or hides the chart dialog. Showing also makes the cancel button, which empties and
    // hides the dialog and one second later destroys the web view and clears the dialog; until
    // then the chart button does nothing.
    final void showChartDialog(boolean show, boolean restoring) {
        if (!Controller.getInstance().isFinishing() && Controller.getInstance().topBar != null) {
            if (show) {
                actionCancelButton = new AppCompatButton(Controller.getInstance());
                actionCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Controller.getInstance().isFinishing() && listBox != null && !Controller.getInstance().clickLocked) {
                            chartDialog.removeAllViews();
                            showChartDialog(false, false);
                            Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (webContent != null) {
                                        webContent.destroy();
                                        webContent = null;
                                    }
                                    actionCancelButton = null;
                                    chartDialog = null;
                                }
                            }, 1000);
                        }
                    }
                });
            }
            showActionDialog(show, listTitle, chartDialog, restoring);
        }
    }

    // Shows a new filter fragment bound to this list, or dismisses and drops the current one.
    final void showFilterDialog(boolean show, boolean restoring) {
        if (show) {
            filterDialog = new FilterDialog();
            filterDialog.setEntityList(this);
            filterDialog.show(Controller.getInstance().getSupportFragmentManager(), filterDialog.getTag());
        } else if (filterDialog != null) {
            filterDialog.dismiss();
            filterDialog = null;
        }
    }

    // Opens the column filter popup for a header label, using its column name, its shown text and
    // its icon flag.
    final void showFilter(HeaderLabel headerLabel) {
        showFilter(headerLabel.colName, headerLabel.headerText.getText().toString(), headerLabel.isIconHeader);
    }

    // Builds and shows the filter dialog for a column, or for the icon header when isIconHeader is set.
    public final void showFilter(final String colName, String colLabel, boolean isIconHeader) {

        // Builds the popup for one column's filter according to the column type, then shows it.
        // The icon column gets check boxes for each color and image. Choice and multi-list columns
        // get a multi-select of the choices. Slider, numeric and date columns get min and max
        // fields or a slider. Text columns get a pattern with show or hide and match case. Filter
        // values are stored as braced strings through setFiltered, and a column of any other type
        // gets an empty popup.
        if(filterPopup != null && filterPopup.isShowing())
            filterPopup.cancel();
        filterPopup = new AlertDialog.Builder(Controller.getInstance()).create();

        final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int i) { }
        };

        LinearLayout layout = new LinearLayout(Controller.getInstance());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);

        if(isIconHeader) {
            Object filterImageValue = items.getFilters().get("***entityImage***");
            Object filterColorValue = items.getFilters().get("***entityColor***");
            final ArrayList<String> visibleImages = new ArrayList<>(4);
            final ArrayList<String> visibleColors = new ArrayList<>(4);
            LinearLayout panel = new LinearLayout(Controller.getInstance()); // image and color table
            panel.setOrientation(LinearLayout.HORIZONTAL);
            panel.addView(new Space(Controller.getInstance()));
            // Colors get a column only when there is more than one color; images below follow the
            // same rule.
            if(entityColors.size() > 1) {
                LinearLayout panelColors = new LinearLayout(Controller.getInstance());
                panelColors.setOrientation(LinearLayout.VERTICAL);
                panelColors.setVerticalGravity(android.view.Gravity.TOP);
                panelColors.setHorizontalGravity(android.view.Gravity.CENTER);
                for (final String listColor : entityColors) {
                    LinearLayout colorBar = new LinearLayout(Controller.getInstance());
                    // A blank color is shown as white.
                    colorBar.setBackgroundColor(Color.parseColor(listColor == null || listColor.trim().isEmpty() ? "#ffffff" : listColor.trim()));
                    colorBar.setPadding(s8, s8, s8, s8); // sets width of color block
                    AppCompatCheckBox check = new AppCompatCheckBox(Controller.getInstance());
                    check.setText("");
                    check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    check.setPadding(s4, s4, s4, s4); // sets 'touch' size
                    // The listener is attached before setChecked, so each box that starts checked
                    // adds its color to visibleColors through its own change event.
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            visibleColors.remove(listColor);
                            if(isChecked)
                                visibleColors.add(listColor);
                        }
                    });
                    // A box starts checked when there is no color filter or the filter text
                    // contains " color,"; with the filter "{ #ff0000, #0000ff,}" the colors
                    // #ff0000 and #0000ff are checked.
                    check.setChecked(filterColorValue == null || filterColorValue.toString().contains(" " + listColor + ","));
                    AppCompatTextView spacer = new AppCompatTextView(Controller.getInstance()); // spacer between button and text
                    spacer.setText("   ");
                    LinearLayout row = new LinearLayout(Controller.getInstance());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(android.view.Gravity.CENTER);
                    row.addView(colorBar, new LinearLayout.LayoutParams(Controller.getInstance().displayUtilities.itemColorBarWidth, LinearLayout.LayoutParams.MATCH_PARENT)); // sets height of display block
                    row.addView(spacer, wrap_wrap);
                    row.addView(check, wrap_wrap);
                    row.setPadding(0, s4, 0, s4); // give some space between colors
                    panelColors.addView(row, fill_wrap);
                }
                FrameLayout frame = new FrameLayout(Controller.getInstance()); // centers vertically
                frame.addView(panelColors, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                panel.addView(frame, fill_wrap1);
                if(entityImages.size() > 1)
                    panel.addView(new Space(Controller.getInstance()));
            }
            if(entityImages.size() > 1) {
                LinearLayout panelImages = new LinearLayout(Controller.getInstance());
                panelImages.setOrientation(LinearLayout.VERTICAL);
                panelImages.setVerticalGravity(android.view.Gravity.TOP);
                panelImages.setHorizontalGravity(android.view.Gravity.CENTER);
                for (final String listImage : entityImages) {
                    AppCompatImageView image = new AppCompatImageView(Controller.getInstance());
                    image.setBackground(Controller.getInstance().displayUtilities.getDrawable(Controller.getInstance().displayUtilities.getBitmap(listImage, true, true, entitySchema.imageWidth)));
                    image.setPadding(s8, s8, s8, s8); // place on 'touch' size
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    image.setAdjustViewBounds(true);
                    AppCompatCheckBox check = new AppCompatCheckBox(Controller.getInstance());
                    check.setText("");
                    check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    check.setPadding(s4, s4, s4, s4); // sets 'touch' size
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            visibleImages.remove(listImage);
                            if(isChecked)
                                visibleImages.add(listImage);
                        }
                    });
                    check.setChecked(filterImageValue == null || filterImageValue.toString().contains(" " + listImage + ","));
                    AppCompatTextView spacer = new AppCompatTextView(Controller.getInstance()); // spacer between button and text
                    spacer.setText("   ");
                    LinearLayout row = new LinearLayout(Controller.getInstance());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(android.view.Gravity.CENTER);
                    row.addView(image, wrap_wrap);
                    row.addView(spacer, wrap_wrap);
                    row.addView(check, wrap_wrap);
                    row.setPadding(0, s4, 0, s4); // give some space between images
                    panelImages.addView(row, fill_wrap);
                }
                FrameLayout frame = new FrameLayout(Controller.getInstance()); // centers vertically
                frame.addView(panelImages, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                panel.addView(frame, fill_wrap1);
            }
            panel.addView(new Space(Controller.getInstance()));
            ScrollView scroller = new ScrollView(Controller.getInstance()); // scrolls if entityImages/Color's too large to fit on screen
            scroller.addView(panel, fill_wrap);
            layout.addView(scroller, fill_wrap1);
            final DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int i) {
                    if(Controller.getInstance().isFinishing()) return;
                    StringBuilder filteredImages = new StringBuilder();
                    // The filter lists the checked values as "{ a, b,}" and is written only when
                    // some value is unchecked. With all boxes checked the text stays empty and
                    // setFiltered removes the filter.
                    if(!entityImages.isEmpty() && visibleImages.size() < entityImages.size()) {
                        filteredImages.append("{");
                        for(String image : visibleImages)
                            filteredImages.append(" ").append(image).append(",");
                        filteredImages.append("}");
                    }
                    setFiltered("***entityImage***", filteredImages.toString(), false, false);
                    StringBuilder filteredColors = new StringBuilder();
                    if(!entityColors.isEmpty() && visibleColors.size() < entityColors.size()) {
                        filteredColors.append("{");
                        for(String color : visibleColors)
                            filteredColors.append(" ").append(color).append(",");
                        filteredColors.append("}");
                    }
                    setFiltered("***entityColor***", filteredColors.toString(), false, false);
                }
            };
            // Clear removes both pseudo-column filters.
            DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int i) {
                    setFiltered("***entityImage***", null, false, false);
                    setFiltered("***entityColor***", null, false, false);
                }
            };
            filterPopup.setTitle(Controller.getInstance().displayUtilities.getStringResource("Show Selected"));
            filterPopup.setView(layout);
            filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Filter"), doit);
            filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("Clear"), clear);
            filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
        }
        else {
            final AttributeSchema attributeSchema = entitySchema.attributes.get(colName);
            if(attributeSchema != null) {
                // LISTMULTIPLE attributes use the same multiple-choice editor as choice attributes.
                if (Attribute.isChoiceAttribute(attributeSchema.getType()) || attributeSchema.getType() == Attribute.Type.LISTMULTIPLE) {
                    String instructions = Controller.getInstance().displayUtilities.getStringResource("Select all items to show in the list.");
                    // The selections field is always a LISTMULTIPLE whatever the column type, and takes
                    // the column's choices, value, calculation and pattern.
                    final Field filterChoices = new Field(null, "filterChoices", Controller.getInstance().displayUtilities.getStringResource("Selections"), null, Attribute.Type.LISTMULTIPLE, 0, 0, true, false, true, false, attributeSchema.getValue(), attributeSchema.getChoices(), attributeSchema.getCalculation(), attributeSchema.getPattern());
                    filterFields = new spark.android.ui.FieldPanel(new Field[]{filterChoices}, true, false, "horizontal", instructions);
                    final DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            setFiltered(colName, null, false, false);
                        }
                    };
                    final DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            // The selections become "{choices}" and are passed with matchCase set.
                            if (filterChoices != null) {
                                Object choices = filterChoices.getValue();
                                if (choices != null)
                                    setFiltered(colName, "{" + choices.toString() + "}", false, true);
                            }
                        }
                    };
                    // The current filter sits under the column name, or under the name with "~"
                    // appended when it hides rows. Its braces are stripped before it fills the
                    // field, so "{Open,Closed}" gives "Open,Closed".
                    Object filterValue = null;
                    if (items.getFilters().containsKey(colName))
                        filterValue = items.getFilters().get(colName);
                    else if (items.getFilters().containsKey(colName + "~"))
                        filterValue = items.getFilters().get(colName + "~");
                    if (filterValue != null) {
                        String value = filterValue.toString();
                        if (value.startsWith("{") && value.endsWith("}"))
                            value = value.substring(1, filterValue.toString().length() - 1);
                        filterChoices.setValue(value);
                    }
                    else filterChoices.setValue(null);
                    layout.addView(filterFields, fill_wrap);
                    filterPopup.setTitle(Controller.getInstance().displayUtilities.getStringResource("Filter by {0}", new Object[]{colLabel}));
                    filterPopup.setView(layout);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Filter"), doit);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("Clear"), clear);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
                } else if (Attribute.isSliderAttribute(attributeSchema.getType()) || Attribute.isNumericAttribute(attributeSchema.getType()) || Attribute.isDateAttribute(attributeSchema.getType())) {
                    final AppCompatRadioButton less = new AppCompatRadioButton(Controller.getInstance());
                    final AppCompatRadioButton more = new AppCompatRadioButton(Controller.getInstance());
                    // SEEK shows the slider wording; every other type in this branch shows the
                    // min/max wording.
                    String instructions = Controller.getInstance().displayUtilities.getStringResource(attributeSchema.getType() == Attribute.Type.SEEK ? "Set slider to filter records." : "Set min/max values to filter records.");
                    String type = Attribute.isDateAttribute(attributeSchema.getType()) ? "date" : "value";
                    final Field filterMin = new Field(null, "filterMin", Controller.getInstance().displayUtilities.getStringResource("Min " + type), null, attributeSchema.getType(), attributeSchema.getLength(), attributeSchema.getDecimals(), true, false, true, false, attributeSchema.getValue(), attributeSchema.getChoices(), attributeSchema.getCalculation(), attributeSchema.getPattern());
                    final Field filterMax = new Field(null, "filterMax", Controller.getInstance().displayUtilities.getStringResource("Max " + type), null, attributeSchema.getType(), attributeSchema.getLength(), attributeSchema.getDecimals(), true, false, true, false, attributeSchema.getValue(), attributeSchema.getChoices(), attributeSchema.getCalculation(), attributeSchema.getPattern());
                    final Field filterRange = new Field(null, "filterRange", Controller.getInstance().displayUtilities.getStringResource(attributeSchema.getType() == Attribute.Type.RANGE ? "Range" : "Number"), null, attributeSchema.getType(), attributeSchema.getLength(), attributeSchema.getDecimals(), true, false, true, false, attributeSchema.getValue(), attributeSchema.getChoices(), attributeSchema.getCalculation(), attributeSchema.getPattern());
                    // A slider column uses a single field; other types in this branch use min and
                    // max fields.
                    filterFields = new spark.android.ui.FieldPanel(Attribute.isSliderAttribute(attributeSchema.getType()) ? new Field[]{filterRange} : new Field[]{filterMin, filterMax}, true, false, "horizontal", instructions);
                    less.setText(Controller.getInstance().displayUtilities.getStringResource("Less than"));
                    less.setChecked(false);
                    // Less and More uncheck each other through their listeners; More starts
                    // checked.
                    less.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            more.setChecked(!isChecked);
                        }
                    });
                    more.setText(Controller.getInstance().displayUtilities.getStringResource("More than"));
                    more.setChecked(true);
                    more.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            less.setChecked(!isChecked);
                        }
                    });
                    final DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            setFiltered(colName, null, false, false);
                        }
                    };
                    final DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            // SEEK values become "{v:*}" for More and "{*:v}" for Less; other
                            // slider values become "{v}".
                            if(Attribute.isSliderAttribute(attributeSchema.getType())) {
                                Object value = filterRange.getValue();
                                if(value != null) {
                                    if(attributeSchema.getType() == Attribute.Type.SEEK) {
                                        if(more.isChecked())
                                            value = "{" + value.toString() + ":*}";
                                        else value = "{*:" + value.toString() + "}";
                                    }
                                    else value = "{" + value.toString() + "}";
                                }
                                setFiltered(colName, value, false, false);
                            }
                            else {
                                // Min and max become "{min:max}", with "*" for a missing bound: a
                                // min of 10 and no max give "{10:*}".
                                Object min = filterMin.getValue();
                                Object max = filterMax.getValue();
                                String mn, mx;
                                if(Attribute.isDateAttribute(attributeSchema.getType())) {
                                    DateFormat dateFormat;
                                    // Bounds are formatted with the internal format of their type:
                                    // DATE uses the date format, TIME the time format, any other date
                                    // type the timestamp format.
                                    if(attributeSchema.getType() == Attribute.Type.DATE)  dateFormat = Content.getInstance().internalDateFormat;
                                    else if(attributeSchema.getType() == Attribute.Type.TIME)  dateFormat = Content.getInstance().internalTimeFormat;
                                    else dateFormat = Content.getInstance().internalTimestampFormat; // TIMESTAMP
                                    mn = min != null ? dateFormat.format((Date) min) : "*";
                                    mx = max != null ? dateFormat.format((Date) max) : "*";
                                } else {
                                    mn = min != null ? min.toString() : "*";
                                    mx = max != null ? max.toString() : "*";
                                }
                                setFiltered(colName, "{" + mn + ":" + mx + "}", false, false);
                            }
                        }
                    };
                    Object filterValue = null;
                    if(items.getFilters().containsKey(colName))
                        filterValue = items.getFilters().get(colName);
                    else if(items.getFilters().containsKey(colName + "~"))
                        filterValue = items.getFilters().get(colName + "~");
                    if(filterValue != null) {
                        String value = filterValue.toString();
                        if(value.startsWith("{") && value.endsWith("}"))
                            value = value.substring(1, filterValue.toString().length() - 1);
                        // Stored filters are split on ':', and a "*" side leaves its field empty.
                        String[] valueMinMax = value.split(":");
                        if(Attribute.isSliderAttribute(attributeSchema.getType())) {
                            if(attributeSchema.getType() == Attribute.Type.SEEK) {
                                // For SEEK the side that is not "*" gives the slider value and
                                // picks the direction: "{*:7}" sets 7 and checks Less.
                                if(!valueMinMax[0].equals("*")) {
                                    filterRange.setValue(valueMinMax[0]);
                                    more.setChecked(true);
                                }
                                if(!valueMinMax[1].equals("*")) {
                                    filterRange.setValue(valueMinMax[1]);
                                    less.setChecked(true);
                                }
                            }
                            else filterRange.setValue(valueMinMax[0] + ":" + valueMinMax[1]);
                        }
                        else {
                            if(!valueMinMax[0].equals("*"))
                                filterMin.setValue(valueMinMax[0]);
                            if(!valueMinMax[1].equals("*"))
                                filterMax.setValue(valueMinMax[1]);
                        }
                    }
                    else {
                        filterMin.setValue(null);
                        filterMax.setValue(null);
                        filterRange.setValue(null);
                    }
                    // The Less/More choice and its "or equal to" note appear only for SEEK. For
                    // other types the two buttons are built but never added.
                    if(attributeSchema.getType() == Attribute.Type.SEEK) {
                        RadioGroup lessMore = new RadioGroup(Controller.getInstance());
                        lessMore.setOrientation(LinearLayout.HORIZONTAL);
                        lessMore.addView(less, wrap_wrap);
                        lessMore.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(s24, 0));
                        lessMore.addView(more, wrap_wrap);
                        lessMore.setPadding(s10, s10, s10, 0);
                        lessMore.setGravity(android.view.Gravity.CENTER);
                        AppCompatTextView lessMoreNote = new AppCompatTextView(Controller.getInstance());
                        lessMoreNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        lessMoreNote.setTextColor(0xFF000000);
                        lessMoreNote.setGravity(android.view.Gravity.CENTER);
                        lessMoreNote.setPadding(0, 0, 0, 0);
                        lessMoreNote.setText(Controller.getInstance().displayUtilities.getStringResource("or equal to"));
                        layout.addView(lessMore, fill_wrap);
                        layout.addView(lessMoreNote, fill_wrap);
                    }
                    layout.addView(filterFields, fill_wrap);
                    filterPopup.setTitle(Controller.getInstance().displayUtilities.getStringResource("Filter by {0}", new Object[]{colLabel}));
                    filterPopup.setView(layout);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Filter"), doit);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("Clear"), clear);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
                } else if (Attribute.isTextAttribute(attributeSchema.getType())) {
                    final AppCompatRadioButton show = new AppCompatRadioButton(Controller.getInstance());
                    final AppCompatRadioButton hide = new AppCompatRadioButton(Controller.getInstance());
                    String instructions = Controller.getInstance().displayUtilities.getStringResource("Enter text to filter records.<br>(Note: use * for wildcards)");
                    final Field filterField = new Field(null, "filter", Controller.getInstance().displayUtilities.getStringResource("Filter value"), null, attributeSchema.getType(), attributeSchema.getLength(), attributeSchema.getDecimals(), true, false, true, false, attributeSchema.getValue(), attributeSchema.getChoices(), attributeSchema.getCalculation(), attributeSchema.getPattern());
                    // Match Case is a boolean field whose component serves as the check box.
                    final Field filterMatchCase = new Field(null, "matchCase", Controller.getInstance().displayUtilities.getStringResource("Match Case"), null, Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, null, null, null, null);
                    filterFields = new spark.android.ui.FieldPanel(new Field[]{filterField, filterMatchCase}, true, false, "horizontal", instructions);
                    final AppCompatCheckBox matchCase = (AppCompatCheckBox) filterMatchCase.getComponent();
                    show.setText(Controller.getInstance().displayUtilities.getStringResource("Show"));
                    show.setChecked(true);
                    show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            hide.setChecked(!isChecked);
                        }
                    });
                    hide.setText(Controller.getInstance().displayUtilities.getStringResource("Hide"));
                    hide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            show.setChecked(!isChecked);
                        }
                    });
                    final DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            setFiltered(colName, null, false, false);
                        }
                    };
                    // With Hide checked, setFiltered stores the pattern under the hidden key;
                    // matchCase comes from the check box.
                    final DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            if (filterField != null)
                                setFiltered(colName, filterField.getValue(), hide.isChecked(), matchCase.isChecked());
                        }
                    };
                    Object filterValue = null;
                    // An existing filter under the plain name selects Show, and one under the "~"
                    // name selects Hide.
                    if (items.getFilters().containsKey(colName)) {
                        show.setChecked(true);
                        filterValue = items.getFilters().get(colName);
                    } else if (items.getFilters().containsKey(colName + "~")) {
                        hide.setChecked(true);
                        filterValue = items.getFilters().get(colName + "~");
                    }
                    if (filterValue != null) {
                        filterField.setValue(filterValue);
                    }
                    else {
                        filterField.setValue(null);
                        show.setChecked(true);
                    }
                    // The match-case flag is stored as text for each column; a missing entry reads
                    // as false.
                    matchCase.setChecked(Boolean.parseBoolean(items.getFiltersMatchCase().get(colName)));
                    RadioGroup showHide = new RadioGroup(Controller.getInstance());
                    showHide.setOrientation(LinearLayout.HORIZONTAL);
                    showHide.addView(show, wrap_wrap);
                    showHide.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(s24, 0));
                    showHide.addView(hide, wrap_wrap);
                    showHide.setPadding(s10, s10, s10, s10);
                    showHide.setGravity(android.view.Gravity.CENTER);
                    layout.addView(showHide, fill_wrap);
                    layout.addView(filterFields, fill_wrap);
                    filterPopup.setTitle(Controller.getInstance().displayUtilities.getStringResource("Filter by {0}", new Object[]{colLabel}));
                    filterPopup.setView(layout);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Filter"), doit);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("Clear"), clear);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
                }
            }
        }

        // The popup cannot be cancelled, so only its buttons close it.
        filterPopup.setCancelable(false);

        filterPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if(filterFields != null) {
                    filterFields.dealloc();
                    filterFields = null;
                }
                filterPopup = null;
                showingFilter = null;
                // After dismissal the filter button shows its active image while any filter
                // remains, and the layout's drawables are unbound 800 ms later.
                filterButton.getBackground().setLevel(items.getFilters().isEmpty() ? 0 : 1); // drawable uses .setLevel to switch images
                filterButton.invalidate();
                canvas.postDelayed(new Runnable() {
                    public void run() { Controller.getInstance().unbindDrawables(layout); }
                }, 800);
            }
        });

        if(!Controller.getInstance().isFinishing())
            filterPopup.show();

        // Set after show, naming the column now on screen.
        showingFilter = colName;
    }

	// Replaces the filter on one column. The shown key, the hidden key with "~" and the match-case
	// entry are all removed first, so a column has at most one filter. A non-blank value is then
	// stored under the shown or hidden key with its match-case flag. The list is resorted and the
	// counts shown only when the column had or now has a filter, so clearing an unfiltered column
	// changes nothing. An open filter fragment is always told.
	public final void setFiltered(String filterCol, Object filterValue, boolean hide, boolean matchCase) {
		boolean wasFiltered = this.items.isFiltered(filterCol);
		this.items.getFilters().remove(filterCol);
		this.items.getFilters().remove(filterCol+"~");
		this.items.getFiltersMatchCase().remove(filterCol);

		boolean hasFiltered = (filterValue != null && !filterValue.toString().trim().isEmpty());
		if (hasFiltered) {
			// Key is filterCol if not hidden, filterCol + "~" if hidden
			this.items.getFilters().put(filterCol + (hide ? "~" : ""), filterValue);

			this.items.getFiltersMatchCase().put(filterCol, Boolean.toString(matchCase));
		}

		if (wasFiltered || hasFiltered) {
			this.resort();
			this.showStats();
		}
		if (this.filterDialog != null) {
			this.filterDialog.setFilterView(filterCol, filterValue, hide);
		}
	}

	// Loads one page of records for this list and posts the result to the UI thread. The query
	// arguments are stored for refreshList, and every filter attribute is added to listAttributes.
	// When offline with caching on, it offers the cached list; otherwise it asks Content for the
	// records. A rowStart of 1 means a first page, which replaces the list, while later rows are
	// appended.
	final void getEntities(
			final ArrayList<String> listAttributes, 
			final HashMap<String, String> listSelections, 
			final HashMap<String, Object> listSelectionData, 
			final int rowStart, 
			final int rowLimit, 
			final boolean listSelectionMatchCase) {
		
		if (Controller.getInstance().isFinishing()) {
			return;
		}
		
		this.listTitle = Content.getInstance().getEntityTitle(this.parentEntity, false);

		this.listAttributes = listAttributes;
		this.listSelections = listSelections;
		this.listSelectionData = listSelectionData;
		this.listSelectionMatchCase = listSelectionMatchCase;
		for (Attribute searchAttribute : Content.getInstance().getFilterAttributes(this.parentEntity.entityName)) {
			if (!this.listAttributes.contains(searchAttribute.name))
				this.listAttributes.add(searchAttribute.name);
		}

		// A first page starts the location count again from zero.
		if (rowStart == 1) { this.locationsFound = 0; }

		final ArrayList<Entity> entities = new ArrayList<Entity>(rowLimit);

		try {
			
			if (this.offlineCache && !Controller.getInstance().isNetworkAvailable()) {
				final String cacheFileName = this.getFileCacheName(this.parentEntity);
				// With the network down and caching on, the cache file decides: if it exists the
				// user is asked whether to use it, otherwise a warning is shown. In both cases no
				// records are fetched.
				if (Arrays.asList(Controller.getInstance().fileList()).contains(cacheFileName)) {
					DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							// Yes, read cache
							Parcel parcel = Parcel.obtain();
							try {
								byte [] data;

								EntityList.this.items.clear();
								data = Utilities.getBytes(Controller.getInstance().openFileInput(cacheFileName));
								
								parcel.unmarshall(data, 0, data.length);
								parcel.setDataPosition(0);

								EntityListModel items = (EntityListModel)parcel.readSerializable();
								entities.addAll(items);
								// the list was built (empty) while this was asked: show the cached rows
								buildList(entities);
								resort();

							}
							catch (Exception e) {
								Controller.getInstance().reportException(e);
								Controller.getInstance().offlineCacheData.remove(cacheFileName);
								Controller.getInstance().deleteFile(cacheFileName);
								Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Error getting entities:") + "\n\n" + Controller.getInstance().getExceptionMessage(e));
							}
							finally {
								parcel.recycle();
							}
						}
					};
					// this runs on a worker thread; the dialog is shown on the UI thread
					Controller.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							Controller.getInstance().showConfirm(Controller.getInstance().displayUtilities.
									getStringResource("The network or server is not available. Do you want to use cached data?"), yes, null);
						}
					});
				}
				else {

					Controller.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.
									getStringResource("The network or server is not available."));

						}
					});

				}
			}
			else {

				// getEntityRecords writes the total matching count into the parent. That count
				// goes into totalRecords, and the parent's own count is restored.
				int saveCount = this.parentEntity.getCount();
				
				ArrayList<Entity> entityRecords = Content.getInstance().getEntityRecords(this.parentEntity,
						listAttributes,
						listSelections,
						listSelectionData,
						rowStart, 
						rowLimit,
						listSelectionMatchCase,
						true);
				
				this.totalRecords = this.parentEntity.getCount();
				this.parentEntity.setCount(saveCount);

				// When Content asks to re-authenticate, the password dialog gets a runnable that
				// repeats this exact call, and nothing is posted; the finally block also skips the
				// update because the flag is still set.
				if (!Controller.getInstance().isFinishing() && Content.getInstance().reauthenticate) {
					final Runnable listRunnable = new Runnable() { public void run() { EntityList.this.getEntities(listAttributes, listSelections, listSelectionData, rowStart, rowLimit, listSelectionMatchCase); } };
					Controller.getInstance().runOnUiThread(new Runnable() {
						public void run() { Controller.getInstance().showPasswordDialog(Content.getInstance().message, listRunnable); }
					});
					return;
				}

				// Group sorting turns on when any fetched record has a group.
				if (!this.items.sortByGroup) {
					for (Entity entityRecord : entityRecords) {
						if (entityRecord.entityData.containsKey("***entityGroup***")) {
							this.items.sortByGroup = true;
							break;
						}
					}
				}

				entities.addAll(entityRecords);

			}

			this.headerContent = Content.getInstance().headerContent;
			this.footerContent = Content.getInstance().footerContent;

		}
		catch (Exception e) { 
			Controller.getInstance().reportException(e);
			// The message is shown on the UI thread below, and the list is then released.
			errorMsg = Controller.getInstance().getExceptionMessage(e);
		}
		finally {
			
			if (!Controller.getInstance().isFinishing() && !Content.getInstance().reauthenticate && this.listBox != null && this.items != null) {

				// refresh marks a first page that arrives while records exist. Both a refresh and
				// an empty first page release and clear the old records before the new ones are
				// added.
				final boolean refresh = (rowStart == 1 && !this.items.isEmpty());
				Controller.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						if (EntityList.this.errorMsg != null && EntityList.this.errorMsg.length() > 0) {
							Controller.getInstance().showWarning(EntityList.this.errorMsg);
							EntityList.this.dealloc();
						}
						else {

							if (refresh || (rowStart == 1 && entities.isEmpty())) {
								for (Object item : EntityList.this.items) {
									if (item != null) ((Entity)item).dealloc();
								}
								EntityList.this.items.clear();
							}

							// checkForMore receives the count of the new records plus the kept
							// ones.
							EntityList.this.listBox.checkForMore(EntityList.this, entities.size() + EntityList.this.items.count());

							EntityList.this.buildList(entities);

							// Refreshes, later pages and an empty visible list only notify the
							// adapter from rowStart for the new count; the first display of a list
							// goes through showList instead. Example: rowStart 21 with 20 records
							// notifies 20 items from position 21.
							if (refresh || rowStart > 1 || (entities.isEmpty() && EntityList.this.listBox.isShown())) {
								EntityList.this.listBox.getAdapter().notifyItemRangeInserted(rowStart, entities.size());
								EntityList.this.sort(EntityList.this.items.sortColumn, false);
							}
							else {
								EntityList.this.showList();
								EntityList.this.sort(EntityList.this.items.sortColumn, false);
							}
							
							// Images and locations are worked out for all items, not only the new
							// page.
							EntityList.this.getEntityImagesAndLocations(EntityList.this.items);
							
							// With caching on and the network up, the list is written to its cache
							// file on a pool thread. The old file and its name are removed first.
							// A non-empty list is copied, serialized into a parcel and written,
							// and its name is added to offlineCacheData only once. The cache state
							// is saved even when writing failed.
							if (EntityList.this.offlineCache && Controller.getInstance().isNetworkAvailable()) {
								Controller.getInstance().runOnPoolThread(new Runnable() {
									@Override
									public void run() {
										String cacheFileName = EntityList.this.getFileCacheName(EntityList.this.parentEntity);
										Parcel parcel = Parcel.obtain();
										FileOutputStream fos = null;
										try {
											Controller.getInstance().deleteFile(cacheFileName);
											Controller.getInstance().offlineCacheData.remove(cacheFileName);
											if (!EntityList.this.items.isEmpty()) {
												EntityListModel items = EntityList.this.getItemsCopy(false);
												fos = Controller.getInstance().openFileOutput(cacheFileName, Context.MODE_PRIVATE);
												parcel.writeSerializable(items);
												fos.write(parcel.marshall());
												while (Controller.getInstance().offlineCacheData.contains(cacheFileName)) {
													Controller.getInstance().offlineCacheData.remove(cacheFileName);
												}
												Controller.getInstance().offlineCacheData.add(cacheFileName);
											}
										}
										catch (Exception e) {
											Controller.getInstance().reportException(e);
										}
										finally {
											if (fos != null) {
												try { fos.flush(); fos.close(); }
												catch (IOException e) { Controller.getInstance().reportException(e); }
												finally { parcel.recycle(); }
											}
											else {
												parcel.recycle();
											}
											Controller.getInstance().storeOfflineData();
										}
									}
								});
							}

						}
					}
				});

			}

		}

	}

  /** Fetches the entity image, then updates the given records on a pool thread and counts those with a location. **/
  final void getEntityImagesAndLocations(final ArrayList<Entity> entityRecords)
  {
    // Starts the schema's image fetch, then half a second later on a pool thread at background
    // priority. postUpdateEntity runs with selectEntity false, and only while this list is still
    // active. Back on the UI thread the progress indicator is hidden. A visible list updates its
    // bottom bar and redraws rows in navigation mode; a hidden map-only list instead refreshes an
    // open map.
    EntitySchema entitySchema = Content.getInstance().getEntitySchema(parentEntity.entityName);
    if(entitySchema != null)
    {
      Controller.getInstance().displayUtilities.fetchEntityImage(entitySchema.image, this);
      Runnable fetchThread = new Runnable()
      {
        @Override
        public void run()
        {
          Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
          Thread.currentThread().setName("SparkImageFetchThreadPool");
          Controller.getInstance().runOnUiThread(new Runnable()
          {
            @Override
            public void run() { Controller.getInstance().setProgressVisible(true); } });
          for(Entity entity: entityRecords)
          {
            if(entity != null
                    && Controller.getInstance().getActiveLists().contains(EntityList.this)
                    && !Controller.getInstance().isFinishing())
            {
              postUpdateEntity(entity, false, false);
              locationsFound += (entity.getLocation() != null && !entity.getLocation().isEmpty())? 1: 0;
            }
          }
          if (!Controller.getInstance().isFinishing())
            Controller.getInstance().runOnUiThread(new Runnable() { @Override public void run()
            {
              Controller.getInstance().setProgressVisible(false);
              if(!hidden)
              {
                configureBottomBar(locationsFound > 0);
                if(navigating && listBox != null)
                  listBox.getAdapter().notifyDataSetChanged();
              }
              else if(locationsFound > 0
                      && Content.getInstance().getEntitySchema(parentEntity.entityName).showMapOnly
                      && Controller.getInstance().isMapOpen()) // a map opened later shows the items in onMapReady
              {
                Controller.getInstance().mapAdapter.updateItems(false);
              }
            }});
          // The pool thread is reused, so its priority is set back to the default.
          Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        }
      };
      Controller.getInstance().runOnPoolThreadDelayed(fetchThread, 500);
    }
  }

  // Pads the right edge of the header by s24 + s8 plus the scrollbar width when rows are
  // horizontal and the entity has view or search attributes or nodes, the user may delete or
  // create, or location services exist. Other lists keep their padding.
  final void configureHeaderBar()
  {
    AbstractListAdapter adapter = (AbstractListAdapter) listBox.getAdapter();
    if (adapter != null
        && adapter.orientation.equalsIgnoreCase("horizontal")
        && (Content.getInstance().hasViewAttributes(parentEntity.entityName)
            || Content.getInstance().hasSearchAttributes(parentEntity.entityName)
            || Content.getInstance().hasNodes(parentEntity.entityName)
            || Content.getInstance().activeContentHandler.deleteAllowed(parentEntity.entityName,
                Content.getInstance().activeContent.userID)
            || Content.getInstance().activeContentHandler.createAllowed(parentEntity.entityName,
                Content.getInstance().activeContent.userID)
            || Controller.getInstance().hasLocationServices()))
      listHeaderBar.setPadding(0, 0, s24 + s8 + listBox.getVerticalScrollbarWidth(), 0);
  }

  // Shows distance and map when status is true and hides them otherwise, together with each
  // button's parent container. Map also needs mapping support and stays off for a local content
  // handler while the map is open. A hidden or released list is skipped.
  final void configureBottomBar(boolean status)
  {
    if(!Controller.getInstance().isFinishing() && bottomBar != null && distanceButton != null && mapButton != null && !hidden)
    {
      distanceButton.setEnabled(status);
      distanceButton.setVisibility(distanceButton.isEnabled()? View.VISIBLE: View.GONE);
      ((LinearLayout) distanceButton.getParent()).setVisibility(distanceButton.getVisibility());
      mapButton.setEnabled(status && Controller.getInstance().isMappingSupported);
      if (Content.getInstance().isLocalHandler() && Controller.getInstance().isMapOpen())
        mapButton.setEnabled(false);
      mapButton.setVisibility(!mapButton.isEnabled()? View.GONE: View.VISIBLE);
      ((LinearLayout) mapButton.getParent()).setVisibility(mapButton.getVisibility());
      bottomBar.updateVisibility(this);
    }
  }

  // Shows the first record's value of attr in place of the rows, or hands it to another app. HTML
  // loads as page data with JavaScript and the content handler interface, and its http, mailto and
  // usable tel links open in other apps. Any other value that isAvailable accepts opens in an
  // external viewer and returns false, as do an unusable link and a missing value after their
  // warnings. A false result makes showList release the list.
  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  final boolean buildWebView(Attribute attr, boolean restoring)
  {
    boolean success = true;
    String url = (String) items.get(0).entityData.get(attr.name);
    if(url != null)
    {
      if(attr.type == Attribute.Type.HTML)
      {
        webContent = new WebView(Controller.getInstance());
        webContent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webContent.getSettings().setGeolocationEnabled(true);
        webContent.getSettings().setDefaultTextEncodingName("UTF-8");
        webContent.getSettings().setDefaultFontSize(17);
        webContent.getSettings().setJavaScriptEnabled(true);
        webContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webContent.addJavascriptInterface(Content.getInstance().activeContentHandler, "sparkJavascriptInterface");
        webContent.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
          boolean override;
          if(url.toLowerCase().startsWith("http")
              || url.toLowerCase().startsWith("mailto:")
              || (url.toLowerCase().startsWith("tel:") && Controller.getInstance().isPhoneAvailable()))
          {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try { Controller.getInstance().startActivity(intent); }
            catch(ActivityNotFoundException anf) { Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("No app found to open link.")); }
            override = true;
          }
          else
            override = super.shouldOverrideUrlLoading(view, url);
          return override;
        }});
        webContent.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        listHeaderBar.setVisibility(View.GONE);
        listBox.setVisibility(View.GONE);
        DisplayUtilities.Shadow shadow = Controller.getInstance().displayUtilities.new Shadow(
            Controller.getInstance(), Controller.getInstance().displayUtilities.shadowRadius, 0);
        // The canvas is emptied and rebuilt as a shadow strip, the web view and the footer.
        canvas.removeAllViews();
        canvas.addView(shadow, ViewGroup.LayoutParams.MATCH_PARENT, Controller.getInstance().displayUtilities.shadowRadius);
        canvas.addView(webContent, fill_fill);
        canvas.addView(footer, fill_wrap);
      }
      else if(NetworkHandler.getInstance().isAvailable(url) == null)
      {
        success = false;
        try { Controller.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch(ActivityNotFoundException anf) { Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("No app found to open link.")); }
      }
      else
      {
        success = false;
        Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Invalid URI:") + " " + url);
      }
    }
    else
    {
      success = false;
      Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("No valid content found."));
    }
    return success;
  }

  // Reports how many records are shown, plus how many are hidden when filters exist, in the open
  // filter fragment or otherwise in a snackbar. With 20 loaded of 57 the text is "Showing 20 of 57
  // records"; with all 57 loaded it is "Showing 57 records", and with one record "Showing 1
  // record". Nothing is shown when the text is blank.
  final void showStats()
  {
    String s, stats;
    int size = items.size();
    if(size < totalRecords)
    {
      s = (totalRecords > 1) ? "records" : "record";
      stats = Controller.getInstance().displayUtilities.getStringResource("Showing {0} of {1} " + s,
          new Object[]{size, totalRecords});
    }
    else
    {
      s = (size > 1) ? "Showing {0} records" : (size > 0) ? "Showing {0} record" : "";
      stats = Controller.getInstance().displayUtilities.getStringResource(s, new Object[]{size});
    }
    if(!items.getFilters().isEmpty())
      stats += "  " + Controller.getInstance().displayUtilities.getStringResource("({0} hidden)", new Object[]{items.hidden()});
    if(!stats.trim().isEmpty())
    {
      if(filterDialog != null && filterDialog.stats != null) // filter dialog is showing
        filterDialog.stats.setText(stats);
      else
        Controller.getInstance().showSnackbar(stats, 0);
    }
  }

  // Cancels an open task popup before the superclass disposes of its own dialogs.
  @Override
  void disposeDialogs()
  {
    if(taskListPopup != null && taskListPopup.isShowing()) { taskListPopup.cancel(); taskListPopup = null; }
    super.disposeDialogs();
  }

  // Releases this list's own resources before the superclass does: location listeners, the web
  // view, every button, the stored query and the filter panel. The buttons become null, and
  // delayed runnables test for that, as showList's check of distanceButton does.
  @Override
  final void dealloc()
  {
    Controller.getInstance().removeLocationListeners(navigating);
    if(webContent != null)
    {
      if(webContent.getParent() != null)
        ((ViewGroup) webContent.getParent()).removeView(webContent);
      webContent.setWebViewClient(null);
      webContent.removeAllViews();
      webContent.destroy();
      webContent = null;
    }
    Controller.getInstance().unbindDrawables(insertButton);
    Controller.getInstance().unbindDrawables(saveButton);
    Controller.getInstance().unbindDrawables(cancelButton);
    Controller.getInstance().unbindDrawables(deleteButton);
    Controller.getInstance().unbindDrawables(distanceButton);
    Controller.getInstance().unbindDrawables(mapButton);
    Controller.getInstance().unbindDrawables(chartButton);
    Controller.getInstance().unbindDrawables(filterButton);
    insertButton = null;
    saveButton = null;
    cancelButton = null;
    deleteButton = null;
    distanceButton = null;
    mapButton = null;
    chartButton = null;
    filterButton = null;
    if(listAttributes != null) { listAttributes.clear(); }
    if(listSelections != null) { listSelections.clear(); }
    if(listSelectionData != null) { listSelectionData.clear(); }
    if(hiddenGroups != null) { hiddenGroups.clear(); }
    if(filterFields != null) { filterFields.dealloc(); filterFields = null; }
    super.dealloc();
  }
}
