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

/**
 * Entity list screen with a bottom bar for insert, delete, distance sort, map, chart and filter.
 * The view and state fields are transient and are rebuilt by initList.
 */
public final class EntityList extends AbstractList
{
    private static final long serialVersionUID = 5L;

    transient AppCompatImageView cancelButton;

    transient AppCompatImageView chartButton;

    transient AbstractList.ActionDialog chartDialog;

    transient AppCompatImageView deleteButton;

    transient AppCompatImageView distanceButton;

    transient AppCompatImageView filterButton;

    transient FilterDialog filterDialog;

    transient FieldPanel filterFields;

    transient AppCompatImageView insertButton;

    transient Entity insertEntity;

    transient String insertTask;

    transient boolean isAutoLoad;

    transient ArrayList<String> listAttributes;

    transient HashMap<String, Object> listSelectionData;

    transient boolean listSelectionMatchCase;

    transient HashMap<String, String> listSelections;

    transient AppCompatImageView mapButton;

    transient AppCompatImageView saveButton;

    transient String showingFilter;

    transient WebView webContent;

    transient boolean navigating = false;

    transient int locationsFound = 0;

    transient int totalRecords = 0;

    transient ArrayList<String> hiddenGroups = new ArrayList<>(4);

    int count = 0;

    boolean taskListItemOpened = false;

    transient Runnable taskRunnable = null;

    static final String iconSymbol = String.valueOf(" \u2588\u2588 ");

    public EntityList(Entity parentEntity)
    {
        super(parentEntity);
    }

    @Override
    final void initList()
    {
        super.initList();

        isAutoLoad = Content.getInstance().isAutoLoad(parentEntity.entityName);

        // A schema that shows the map only forces the list hidden. This line never clears hidden.
        hidden = hidden || Content.getInstance().getEntitySchema(parentEntity.entityName).showMapOnly;

        listHeaderBar.setOrientation(LinearLayout.HORIZONTAL);
        listHeaderBar.setGravity(Gravity.CENTER);
        headerLabels = new ArrayList<>();

        insertButton = Controller.getInstance().displayUtilities.createActionButton("add", "Insert");

        insertButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every button handler checks the same guards and wraps its work in
                // lockClick(true/false). This refuses clicks while the activity is finishing,
                // before the list exists, or while another action holds the lock.
                if (!Controller.getInstance().isFinishing() && listBox != null && !Controller.getInstance().clickLocked)
                {
                    lockClick(true);
                    doInsert();
                    lockClick(false);
                }
            }
        });

        // Insert appears only when the active content handler allows this user to create this
        // entity.
        insertButton.setEnabled(Content.getInstance().activeContentHandler.createAllowed(parentEntity.entityName, Content.getInstance().activeContent.userID));

        insertButton.setVisibility((insertButton.isEnabled() ? View.VISIBLE : View.GONE));

        deleteButton = Controller.getInstance().displayUtilities.createActionButton("trash", "Delete");

        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!Controller.getInstance().isFinishing() && listBox != null && items != null && !Controller.getInstance().clickLocked)
                {
                    lockClick(true);

                    if (!items.isEmpty())
                    {
                        // Delete mode toggles only when there are items. An empty list always
                        // forces it off.
                        deleting = !deleting;

                        deleteButton.getBackground().setLevel(deleting ? 1 : 0);

                        deleteButton.invalidate();

                        // Entering delete mode while navigating first switches navigation off
                        // through the distance button's own handler, so the sort and
                        // location-listener teardown run as for a user click. The preference is
                        // then set to true so leaving delete mode can turn navigation back on.
                        if (deleting && navigating && distanceButton.getVisibility() == View.VISIBLE)
                        {
                            // Click the distance button
                            distanceButton.setSoundEffectsEnabled(false);
                            distanceButton.performClick();
                            distanceButton.setSoundEffectsEnabled(true);

                            String navigatingKey = Content.getInstance().activeContent.contentTitle + ":**navigating**:" + parentEntity.entityName;

                            SharedPreferences.Editor editor = Controller.getInstance().clientPreferences.edit();

                            // Set "navigating" to true so we can restore navigation mode after delete
                            editor.putBoolean(navigatingKey, true);

                            editor.apply();
                        }

                        // Leaving delete mode re-enters navigation only if the stored flag says it
                        // was on. The key is built as contentTitle + ":**navigating**:" +
                        // entityName; for example, content "Jobs" and entity "Site" give
                        // "Jobs:**navigating**:Site".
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

                    // Any selection is dropped and rows are redrawn so they reflect the new delete
                    // state.
                    selectedEntity = null;

                    listBox.getAdapter().notifyDataSetChanged();

                    lockClick(false);
                }
            }
        });

        // The background level follows the current deleting value: 1 means on, 0 means off.
        deleteButton.getBackground().setLevel(deleting ? 1 : 0);

        deleteButton.setEnabled(Content.getInstance().activeContentHandler.deleteAllowed(parentEntity.entityName, Content.getInstance().activeContent.userID));

        deleteButton.setVisibility((deleteButton.isEnabled() ? View.VISIBLE : View.GONE));

        distanceButton = Controller.getInstance().displayUtilities.createActionButton("distance", "Distance");

        distanceButton.setOnClickListener(new View.OnClickListener()
        {
            // Sort state saved before switching to navigation mode,
            // restored when switching back to normal mode
            String saveSortColumn = null;
            int saveSortPosition = 0;

            @Override
            public void onClick(View v)
            {
                if (!Controller.getInstance().isFinishing() && listBox != null && items != null && !Controller.getInstance().clickLocked)
                {
                    // Without the runtime location permission the settings check is not attempted
                    // at all.
                    if (!Controller.getInstance().isLocationPermitted())
                    {
                        Controller.getInstance().showPermissionFailure(Controller.getInstance().displayUtilities.getStringResource("Location services are not available to sort by distance. Please enable Location in app permissions."));

                        return;
                    }

                    // setAlwaysShow(true) asks the settings API to show its enable-location dialog
                    // without a "never" choice.
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(Controller.getInstance().navigatingRequest).setAlwaysShow(true);

                    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(Controller.getInstance().googleApiClient, builder.build());

                    // The mode switch happens in this callback, not during the click. A
                    // programmatic performClick returns before navigation has changed.
                    result.setResultCallback(new ResultCallback<LocationSettingsResult>()
                    {
                        @Override
                        public void onResult(final LocationSettingsResult result)
                        {
                            // The result can arrive after the activity has started finishing, so
                            // nothing is touched in that case.
                            if (!Controller.getInstance().isFinishing())
                            {
                                Controller.getInstance().checkLocationStates(result.getLocationSettingsStates());

                                switch (result.getStatus().getStatusCode())
                                {
                                    case LocationSettingsStatusCodes.SUCCESS:

                                        lockClick(true);

                                        if (!items.isEmpty())
                                        {
                                            // Save the last sort before switching to navigation mode
                                            if (!navigating)
                                            {
                                                saveSortColumn = items.sortColumn;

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

                                            // Navigation and delete mode are kept exclusive.
                                            // Entering navigation turns delete mode off through
                                            // the delete button's own handler.
                                            if (navigating && deleting && deleteButton.getVisibility() == View.VISIBLE)
                                            {
                                                // Toggle delete mode off
                                                deleteButton.setSoundEffectsEnabled(false);
                                                deleteButton.performClick();
                                                deleteButton.setSoundEffectsEnabled(true);
                                            }

                                            // Header labels stop being clickable while navigating,
                                            // so the user cannot pick a new sort column in that
                                            // mode.
                                            for (HeaderLabel headerLabel : headerLabels)
                                                headerLabel.setClickable(!navigating);

                                            if (navigating)
                                            {
                                                Controller.getInstance().addLocationListeners(true);

                                                for (AppCompatImageView compassButton : compassButtons)
                                                {
                                                    compassButton.invalidate();
                                                }

                                                // With low or unreliable compass accuracy, distance
                                                // sorting still starts, but the user is told to
                                                // calibrate.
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
                                                // Compass buttons are dropped when navigation ends,
                                                // and location listeners are removed.
                                                compassButtons.clear();

                                                Controller.getInstance().removeLocationListeners(true);
                                            }

                                            // The mode is persisted under the same per-content,
                                            // per-entity key that the delete handler reads.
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
                                            // With an empty list, navigation is forced off instead
                                            // of toggled.
                                            navigating = false;

                                            distanceButton.getBackground().setLevel(0);

                                            distanceButton.invalidate();
                                        }

                                        lockClick(false);
                                    break;

                                    // Both failure codes leave navigation off and restore the
                                    // saved column. RESOLUTION_REQUIRED starts the system dialog
                                    // with request code 25 when a resolution exists.
                                    // SETTINGS_CHANGE_UNAVAILABLE only shows a message.
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                                        // The resolution dialog and the UI reset are posted to the
                                        // UI thread.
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
                                                            result.getStatus().startResolutionForResult(Controller.getInstance(), 25);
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

                                    default:
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });

        // The background level follows the current navigating value, while the button itself
        // starts disabled and hidden.
        distanceButton.getBackground().setLevel(navigating ? 1 : 0);

        distanceButton.setEnabled(false);

        distanceButton.setVisibility(View.GONE);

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

        mapButton.setEnabled(false);

        mapButton.setVisibility(View.GONE);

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
                        // A chart dialog is created only when none exists, so repeated clicks do
                        // not stack dialogs.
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

        // The chart button is shown only when the schema defines chart settings.
        chartButton.setEnabled(!Content.getInstance().getEntitySchema(parentEntity.entityName).chart.isEmpty());

        chartButton.setVisibility((chartButton.isEnabled() ? View.VISIBLE : View.GONE));

        filterButton = Controller.getInstance().displayUtilities.createActionButton("filter", "Filter");

        filterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!Controller.getInstance().isFinishing() && listBox != null && items != null && !Controller.getInstance().clickLocked)
                {
                    lockClick(true);

                    // Filtering stays available on an empty list when filters are set, so a filter
                    // that hides every item can still be changed.
                    if ((items.isEmpty() && items.getFilters().isEmpty()))
                    {
                        Controller.getInstance().showInformation(Controller.getInstance().displayUtilities.getStringResource("There are no items in the list."));
                    }
                    else if (filterDialog == null)
                    {
                        // The filter dialog opens only after the 180° rotation ends. The click
                        // lock is released straight away, not when the animation finishes.
                        filterButton.animate().withLayer().rotation(180).setListener(new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animator)
                            {
                                // The activity may finish during the animation, so the dialog is
                                // skipped then.
                                if (!Controller.getInstance().isFinishing())
                                    showFilterDialog(true, false);
                            }
                        }).start();
                    }

                    lockClick(false);
                }
            }
        });

        filterButton.setEnabled(Content.getInstance().hasFilterAttributes(parentEntity.entityName));

        filterButton.setVisibility((filterButton.isEnabled() ? View.VISIBLE : View.GONE));

        // Six slots, one per button, passed to composeBar in this order.
        bottomBarButtons = new AppCompatImageView[6];

        bottomBarButtons[0] = deleteButton;
        bottomBarButtons[1] = chartButton;
        bottomBarButtons[2] = distanceButton;
        bottomBarButtons[3] = filterButton;
        bottomBarButtons[4] = mapButton;
        bottomBarButtons[5] = insertButton;

        bottomBar.composeBar(bottomBarButtons, false);

        configureHeaderBar();
    }

    /**
     * Returns the first non-null visible attribute, skipping the schema's group-by attribute when
     * one is set. Returns null when no attribute qualifies.
     */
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

    /**
     * Entities are appended to the existing items, not replacing them. Sortability is read again
     * from the content on each call.
     */
    final void buildList(ArrayList<Entity> entities)
    {
        items.addAll(entities);

        items.sortable = Content.getInstance().isSortable(parentEntity.entityName);
    }

    @Override
    final void showList()
    {
        showList(false);
    }
}
