package spark.android.ui;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntityListModel;

public final class Controller extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * onRestart treats a null instance as a failed start and offers only an exit.
     */
    static Controller instance;

    public transient String[] photoUri;
    public transient String[] fileUri;
    public transient String[] fileName;
    public transient String[] fileSize;

    ExecutorService threadPool;
    ScheduledExecutorService threadPoolDelayed;

    transient Runnable passwordDialogRunnable;
    transient AlertDialog alert;
    transient DisplayUtilities displayUtilities;

    transient String[] messageDialogClientID;
    transient String[] messageDialogUserID;

    transient RelativeLayout drawerPanel;
    transient DrawerLayout rootPanel;
    transient AppBar topBar;
    transient GoogleApiClient googleApiClient;
    public boolean isLocationSupported;
    transient MapAdapter mapAdapter;
    transient ProgressMonitor progressMonitor;
    transient SensorManager sensorManager;
    transient AbstractList.ActionDialog settingsDialog;
    transient VisionDialog visionDialog;

    ArrayList<AbstractList> activeLists = new ArrayList<>();

    transient boolean apiClientResolvingError = false;

    boolean startupDone = false;
    boolean startupError = false;

    boolean restoring = false;
    boolean resuming = false;

    /**
     * Pool threads get a fixed name and an ExceptionHandler, so uncaught exceptions in pool tasks
     * go to it rather than the default handler.
     */
    private static class PoolThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SparkPoolThread");
            t.setUncaughtExceptionHandler(new ExceptionHandler());
            return t;
        }
    }

    /**
     * Rebuilds the UI from a saved bundle. savedInstanceState must not be null. The order is
     * credentials, handler state, lists, the dialogs on the top list, and then app-wide dialogs.
     * With no saved lists, restoring and startupDone are cleared so normal startup runs instead.
     */
    protected void restore(final Bundle savedInstanceState) {
        Log.i(Content.getInstance().appTitle, "-------  restoring Controller");
        if (Content.getInstance().activeContent != null) {
            // The current value is the default, so a missing key leaves the existing credential in
            // place.
            Content.getInstance().activeContent.userID = savedInstanceState.getString("userID", Content.getInstance().activeContent.userID);
            Content.getInstance().activeContent.password = savedInstanceState.getString("password", Content.getInstance().activeContent.password);
        }
        // A failure in the handler's own restore is only logged; list restoration still goes
        // ahead.
        try {
            if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
                ((AbstractContentHandler) Content.getInstance().activeContentHandler).onRestoreInstanceState(savedInstanceState);
            }
        } catch (Exception ex) {
            Log.e(Content.getInstance().appTitle, "onRestoreInstanceState error", ex);
        }

        // Nothing below adds to activeLists directly. If restoring the saved lists leaves it
        // empty, the whole dialog-restoring block is skipped.
        activeLists.clear();
        ArrayList<AbstractList> savedLists = (ArrayList<AbstractList>) savedInstanceState.getSerializable("activeLists");
        if (savedLists != null) {
            // If both flags are set, the wait dialog takes precedence. If neither is set, no
            // progress dialog is shown.
            boolean waitShowing = savedInstanceState.getBoolean("waitShowing", false);
            boolean progressShowing = savedInstanceState.getBoolean("progressShowing", false);
            // A dialog is cancelable unless the bundle says otherwise.
            boolean progressCancelable = savedInstanceState.getBoolean("progressCancelable", true);
            String message = savedInstanceState.getString("progressMessage", null);

            if (waitShowing) {
                showProgressDialog(message, true, progressCancelable);
            } else if (progressShowing) {
                // The saved monitor replaces the current one, and its maximum and count are then
                // set again. A missing int key gives 0.
                progressMonitor = (ProgressMonitor) savedInstanceState.getSerializable("progressMonitor");
                progressMonitor.setMaximumProgress(savedInstanceState.getInt("progressMax"));
                progressMonitor.setCurrentProgress(savedInstanceState.getInt("progressCount"));
                showProgressDialog(message, false, progressCancelable);
            }

            // While the map is showing, the top bar's history, navigation and actions are hidden.
            if (topBar != null && savedInstanceState.getBoolean("mapAdapterShowing", false)) {
                // no up navigation on topBar
                topBar.showHistory(false);
                topBar.showNavigation(false);
                topBar.showActions(false);
            }

            photoUri = savedInstanceState.getStringArray("photoUri");
            fileUri = savedInstanceState.getStringArray("fileUri");
            fileName = savedInstanceState.getStringArray("fileName");
            fileSize = savedInstanceState.getStringArray("fileSize");

            // Per-list bundle keys are prefixed with getListKey(list). Each field is filled from
            // the bundle only if the deserialized list left it null, so values already on the list
            // win.
            for (AbstractList list : savedLists) {
                String listKey = getListKey(list);

                if (list.parentEntity == null) {
                    list.parentEntity = (Entity) savedInstanceState.getSerializable(listKey + ".parentEntity");
                }
                if (list.selectedEntity == null) {
                    list.selectedEntity = (Entity) savedInstanceState.getSerializable(listKey + ".selectedEntity");
                }
                if (list.items == null) {
                    ArrayList<Entity> savedItems = (ArrayList<Entity>) savedInstanceState.getSerializable(listKey + ".items");
                    if (savedItems != null) {
                        // The new model is sized to the saved list, then filled with its entities
                        // in order.
                        list.items = new EntityListModel(savedItems.size());
                        list.items.addAll(savedItems);
                    }
                }

                // validate entity schema
                if (list.parentEntity != null
                        && Content.getInstance().getEntitySchema(list.parentEntity.entityName) != null
                        && (list.selectedEntity == null
                            || Content.getInstance().getEntitySchema(list.selectedEntity.entityName) != null)) {
                    // Reached only when the parent entity's schema is known, and the selected
                    // entity's schema too if there is one. Any other saved list is skipped without
                    // being shown.
                    list.initList();
                    list.destroyWidgets();
                    list.headerContent = savedInstanceState.getString(listKey + ".headerContent");
                    list.footerContent = savedInstanceState.getString(listKey + ".footerContent");

                    if (list.isEntityList) {
                        // While a wait or progress dialog was up, the topmost saved list is left
                        // unshown if its items are empty.
                        if ((waitShowing || progressShowing) && list.items != null && list.items.isEmpty() && list == savedLists.get(savedLists.size() - 1)) {
                            // do nothing
                        } else if (list.parentEntity != null) {
                            EntityList entityList = (EntityList) list;
                            entityList.showList(true);
                            entityList.entityImages = (TreeSet) savedInstanceState.getSerializable(listKey + ":entityImages");
                            entityList.entityColors = (TreeSet) savedInstanceState.getSerializable(listKey + ":entityColors");
                            // A missing key gives 0 locations found and no further pages.
                            entityList.locationsFound = savedInstanceState.getInt(listKey + ":locationsFound", 0);
                            entityList.listBox.hasMore = savedInstanceState.getBoolean(listKey + ":hasMore", false);

                            // restore the redlined option
                            for (AbstractList.HeaderLabel headerLabel : entityList.headerLabels) {
                                // These keys are the labels' own preference keys, not prefixed
                                // with listKey. A missing key gives false, meaning not redlined.
                                headerLabel.isRedlined = savedInstanceState.getBoolean(headerLabel.preferenceKey);
                            }
                            entityList.updateHeaderLabels();

                            entityList.bottomBar.updateVisibility(entityList);
                        }
                    } else {
                        list.showList(true);
                    }

                    list.parentTitle = savedInstanceState.getString(listKey + ":parentTitle");

                    list.listBox.invalidateViews();
                    // getInt defaults to 0, so a missing key scrolls to the top. A saved value of
                    // -1 or less leaves the scroll position alone.
                    int position = savedInstanceState.getInt(listKey + ":scrollPosition");

                    if (position > -1) {
                        list.listBox.scrollToPosition(position);
                    }
                }
            }

            // Dialog state is restored only against the topmost active list. On a node list that
            // is not the home list, the previous entity list owns the entity dialogs.
            if (!activeLists.isEmpty()) {
                AbstractList lastList = getActiveList();

                if (lastList != null) {
                    // A missing key means the list is not inserting.
                    lastList.inserting = savedInstanceState.getBoolean("inserting", false);

                    if (lastList.actionDialogButtonPanel != null) {
                        lastList.actionCancelButton.setEnabled(true);
                        lastList.actionExecuteButton.setEnabled(true);
                        lastList.actionDialogButtonPanel.setVisibility(View.VISIBLE);
                    }

                    resetFocus();

                    if (lastList.isNodeList) {
                        // getActiveList() returns the same list as lastList here.
                        NodeList nodeList = (NodeList) getActiveList();

                        // restore field dialogs
                        if (savedInstanceState.getBoolean("showLogonDialog")) {
                            if (nodeList.logonDialog == null) {
                                nodeList.createLogonDialog();
                            }
                            nodeList.showLogonDialog(true);
                            restoreState(savedInstanceState, (FieldPanel) nodeList.logonDialog.getTag(), "showLogonDialog");
                        }

                        if (lastList.selectedEntity != null) {
                            if (savedInstanceState.getBoolean("showSearchDialog")) {
                                if (nodeList.searchDialog == null) {
                                    nodeList.createSearchDialog();
                                }
                                nodeList.showSearchDialog(true);
                                restoreState(savedInstanceState, (FieldPanel) nodeList.searchDialog.getTag(), "showSearchDialog");
                            }

                            if (savedInstanceState.getBoolean("showViewDialog")) {
                                // A hidden EntityList for the selected entity is built so that
                                // doInsert() can rebuild the view dialog. Field state is restored
                                // only if a dialog was produced.
                                EntityList entityList = new EntityList(lastList.selectedEntity);
                                entityList.hidden = true;
                                entityList.inserting = lastList.inserting;
                                entityList.selectedEntity = lastList.selectedEntity;

                                entityList.doInsert();

                                if (entityList.viewDialog != null) {
                                    restoreState(savedInstanceState, (FieldPanel) entityList.viewDialog.getTag(), "showViewDialog");
                                }
                            }
                        }

                        // on the home list, show the list only when there is something to show and the logon is valid
                        if (activeLists.size() == 1) {
                            // A local handler counts as having home entities even when
                            // contentHomeEntities is empty. Otherwise activeContent is
                            // dereferenced here.
                            boolean hasHomeEntities = (Content.getInstance().isLocalHandler()
                                    || (Content.getInstance().activeContent.contentHomeEntities != null
                                        && !Content.getInstance().activeContent.contentHomeEntities.isEmpty()));
                            boolean hasValidLogon = (!Content.getInstance().isLogonRequired() || Content.getInstance().isLogonValid());
                            nodeList.listBox.setVisibility(hasHomeEntities && hasValidLogon ? View.VISIBLE : View.INVISIBLE);
                        } else {
                            // On deeper node lists, the view, task-list and task dialogs are
                            // reopened on the entity list below the top one.
                            AbstractList previousList = getPreviousList();

                            if (previousList != null && previousList.isEntityList) {
                                EntityList entityList = (EntityList) previousList;

                                if (entityList.selectedEntity != null) {
                                    if (savedInstanceState.getBoolean("showViewDialog")) {
                                        if (entityList.viewDialog == null) {
                                            entityList.createViewDialog();
                                        }

                                        entityList.showViewDialog(true, true);
                                        restoreState(savedInstanceState, (FieldPanel) entityList.viewDialog.getTag(), "showViewDialog");
                                    }

                                    if (savedInstanceState.getBoolean("showTaskList")) {
                                        entityList.showTaskList(true, false);
                                    }

                                    if (savedInstanceState.getBoolean("showTaskDialog")) {
                                        String task = savedInstanceState.getString("task");
                                        // The task dialog is created only if absent. It is then
                                        // shown for the task name saved in the bundle.
                                        if (entityList.taskDialog == null) {
                                            entityList.createTaskDialog(task, entityList.selectedEntity);
                                        }
                                        entityList.showTaskDialog(task, entityList.selectedEntity, true, true);
                                        restoreState(savedInstanceState, (ArrayList<EntityTaskPanel>) entityList.taskDialog.getTag(), "showTaskDialog");
                                    }
                                }
                            }
                        }
                    } else if (lastList.isEntityList) {
                        EntityList entityList = (EntityList) lastList;

                        if (entityList.selectedEntity != null) {
                            if (entityList.items != null) {
                                // Items are re-sorted by their saved sort column before any dialog
                                // is reopened over them.
                                entityList.sort(entityList.items.sortColumn, false);
                            }

                            if (savedInstanceState.getBoolean("showViewDialog")) {
                                if (entityList.viewDialog == null) {
                                    entityList.createViewDialog();
                                }

                                entityList.showViewDialog(true, true);
                                restoreState(savedInstanceState, (FieldPanel) entityList.viewDialog.getTag(), "showViewDialog");
                            }

                            if (savedInstanceState.getBoolean("showTaskList")) {
                                entityList.showTaskList(true, false);
                            }

                            if (savedInstanceState.getBoolean("showTaskDialog")) {
                                String task = savedInstanceState.getString("task");
                                if (entityList.taskDialog == null) {
                                    entityList.createTaskDialog(task, entityList.selectedEntity);
                                }
                                entityList.showTaskDialog(task, entityList.selectedEntity, true, true);
                                restoreState(savedInstanceState, (ArrayList<EntityTaskPanel>) entityList.taskDialog.getTag(), "showTaskDialog");
                            }

                            if (savedInstanceState.getBoolean("showChartDialog")) {
                                if (entityList.chartDialog == null) {
                                    entityList.createChartDialog();
                                }
                                entityList.showChartDialog(true, true);
                            }

                            if (savedInstanceState.getBoolean("showFilterDialog")) {
                                entityList.showFilterDialog(true, true);
                            }

                            if (savedInstanceState.getBoolean("showingCollapse")) {
                                ((AbstractListAdapter) entityList.listBox.getAdapter()).showGroupDialog();
                            }

                            if (savedInstanceState.getBoolean("showDeleteDialog")) {
                                lastList.showDeleteDialog();
                            }
                        }
                    }
                }

                // settingsDialog is read right after showSettings(), so that call must leave it
                // non-null.
                if (savedInstanceState.getBoolean("showSettingsDialog")) {
                    showSettings();
                    restoreState(savedInstanceState, (FieldPanel) settingsDialog.getTag(), "showSettingsDialog");
                }

                boolean webViewerShowing = savedInstanceState.getBoolean("webDialogShowing", false);

                if (webViewerShowing) {
                    showWebDialog(savedInstanceState.getString("webViewerTitle"), savedInstanceState.getString("webViewerFile"),
                            null, null, savedInstanceState.getBoolean("webViewerUseBrowser"), savedInstanceState.getBoolean("webViewerEnableZoom"),
                            savedInstanceState.getBoolean("webViewerShowZoom"));
                }

                boolean mediaPlayerShowing = savedInstanceState.getBoolean("mediaPlayerShowing", false);

                if (mediaPlayerShowing) {
                    showMediaDialog(savedInstanceState.getString("mediaPlayerTitle"), savedInstanceState.getString("mediaPlayerFile"),
                            savedInstanceState.getInt("mediaPlayerType"), savedInstanceState.getInt("mediaPlayerPos"), savedInstanceState.getBoolean("mediaPlayerPlaying"));
                }

                boolean mapAdapterShowing = savedInstanceState.getBoolean("mapAdapterShowing", false);

                if (mapAdapterShowing) {
                    // The map state is applied inside this runnable, which is handed to
                    // showMapAdapter, rather than right away. savedInstanceState is final so the
                    // runnable can capture it.
                    Runnable mapCreate = new Runnable() {
                        @Override
                        public void run() {
                            mapAdapter.items = (EntityListModel) savedInstanceState.getSerializable("mapAdapter.items");
                            mapAdapter.devices = (ArrayList) savedInstanceState.getSerializable("mapAdapter.devices");
                            mapAdapter.init(savedInstanceState);
                        }
                    };
                    showMapAdapter(true, mapCreate);
                }
                if (savedInstanceState.getBoolean("passwordDialogShowing")) {
                    String passwordMessage = savedInstanceState.getString("passwordDialogMessage");
                    // The password dialog is reopened with the callback currently held in
                    // passwordDialogRunnable.
                    showPasswordDialog(passwordMessage, passwordDialogRunnable);
                }

                if (savedInstanceState.getBoolean("messageDialogShowing")) {
                    messageDialogClientID = savedInstanceState.getStringArray("messageDialogClientID");
                    messageDialogUserID = savedInstanceState.getStringArray("messageDialogUserID");
                    showMessageDialog(messageDialogClientID, messageDialogUserID,
                            savedInstanceState.getString("messageDialogMessageTo"), savedInstanceState.getString("messageDialogMessageFrom"));
                }
                if (savedInstanceState.getBoolean("queueDialogShowing")) {
                    showQueueDialog();
                }
                if (savedInstanceState.getBoolean("networkDialogShowing")) {
                    showNetworkDialog();
                }
                if (savedInstanceState.getBoolean("messageSelectorShowing")) {
                    showMessageSelector();
                }
                if (savedInstanceState.getBoolean("statusSelectorShowing")) {
                    showStatusSelector();
                }
                // The drawer is reopened only if it is not already shown, the activity is not
                // finishing, and the root panel exists.
                if (savedInstanceState.getBoolean("drawerShowing", false) && (drawerPanel == null || !drawerPanel.isShown())) {
                    if (!isFinishing() && rootPanel != null) {
                        openDrawer();
                    }
                }
            }
            else {
                // Clearing both flags lets onResume start the sub-app fresh rather than resume it.
                Log.i(Content.getInstance().appTitle, "-------  restoration found no active lists");
                restoring = false;
                startupDone = false;
            }
        }
        else {
            Log.i(Content.getInstance().appTitle, "-------  restoration found no saved lists");
            restoring = false;
            startupDone = false;
        }
    }

    /**
     * Restores field values for every panel of a task dialog. This runs only when a value map was
     * saved under key + ":fields". A field whose name is missing from the map is set to null. The
     * field named by "focused" gets focus, and its dialog is reopened if "dialogOpen" was saved.
     */
    private void restoreState(Bundle savedInstanceState, final ArrayList<EntityTaskPanel> fieldPanels, String key) {
        String focused = savedInstanceState.getString("focused");
        final boolean dialogOpen = savedInstanceState.getBoolean("dialogOpen", false);
        HashMap<String, Object> fieldValues = (HashMap) savedInstanceState.getSerializable(key + ":fields");

        // restore the field values
        if (fieldValues != null) {
            for (EntityTaskPanel fieldPanel : fieldPanels) {
                for (Field field : fieldPanel.fields) {
                    field.setValue(fieldValues.get(field.fieldName));

                    if (focused != null && focused.equals(field.fieldName)) {
                        // post to the ui thread with a delay
                        final View fieldComponent = field.fieldComponent;
                        final View fieldButton = field.actionButton;
                        final int fieldType = field.fieldType;
                        // Two nested delays: focus is requested after 200 ms, and the field's
                        // button is clicked 300 ms after that, so about 500 ms after restore. The
                        // click therefore always follows the focus request.
                        runOnUiThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (fieldComponent != null) {
                                    fieldComponent.requestFocus();
                                }
                                // reopen the field's own dialog, unless its type is one of the excluded ones
                                if (dialogOpen) {
                                    runOnUiThreadDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog is reopened only for fields with an
                                            // action button and a type outside the listed values.
                                            if (fieldButton != null
                                                    && fieldType != 26 && fieldType != 27 && fieldType != 32
                                                    && fieldType != 39 && fieldType != 28) {
                                                // Sound effects are off only around the synthetic
                                                // click, so reopening the dialog makes no click
                                                // sound. Afterwards they are set to enabled,
                                                // whatever they were before.
                                                fieldButton.setSoundEffectsEnabled(false);
                                                fieldButton.performClick();
                                                fieldButton.setSoundEffectsEnabled(true);
                                            }
                                        }
                                    }, 300);
                                }
                            }
                        }, 200);
                    }
                }
            }
        }
    }

    /**
     * Same as the task-panel overload, but for a single field panel.
     */
    private void restoreState(Bundle savedInstanceState, final FieldPanel fieldPanel, String key) {
        String focused = savedInstanceState.getString("focused");
        final boolean dialogOpen = savedInstanceState.getBoolean("dialogOpen", false);
        HashMap<String, Object> fieldValues = (HashMap) savedInstanceState.getSerializable(key + ":fields");

        // restore the field values
        if (fieldValues != null) {
            for (Field field : fieldPanel.fields) {
                field.setValue(fieldValues.get(field.fieldName));

                if (focused != null && focused.equals(field.fieldName)) {
                    // post to the ui thread with a delay
                    final View fieldComponent = field.fieldComponent;
                    final View fieldButton = field.actionButton;
                    final int fieldType = field.fieldType;
                    runOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fieldComponent != null) {
                                fieldComponent.requestFocus();
                            }
                            // reopen the field's own dialog, unless its type is one of the excluded ones
                            if (dialogOpen) {
                                runOnUiThreadDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fieldButton != null
                                                && fieldType != 26 && fieldType != 27 && fieldType != 32
                                                && fieldType != 39 && fieldType != 28) {
                                            fieldButton.setSoundEffectsEnabled(false);
                                            fieldButton.performClick();
                                            fieldButton.setSoundEffectsEnabled(true);
                                        }
                                    }
                                }, 300);
                            }
                        }
                    }, 200);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        Log.i(Content.getInstance().appTitle, "-------  restarting Controller");
        super.onRestart();

        // A missing instance or app title means the process state is unusable. The user gets a
        // non-cancelable alert whose only button calls doExit(0).
        if (instance == null || Content.getInstance().appTitle == null) {
            reportException(new Exception("Unknown error during onRestart"));

            DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface v, int buttonID) {
                    doExit(0);
                }
            };

            // Any alert already showing is cancelled first, so only one is up at a time.
            if (alert != null && alert.isShowing()) {
                alert.cancel();
            }

            alert = new AlertDialog.Builder(Controller.this).create();
            alert.setTitle("Error");
            alert.setMessage("The app failed to start properly. Please restart it.");
            alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("OK"), doit);
            alert.setCancelable(false);

            // The alert is not shown on an activity that is finishing.
            if (!isFinishing()) {
                alert.show();
            }
        } else if (activeLists.isEmpty() && !restoring) {
            // display home
            showHome();
        }
    }

    @Override
    protected void onResume() {
        Log.i(Content.getInstance().appTitle, "-------  resuming Controller");
        super.onResume();
        // Set on every resume; it is not cleared here.
        resuming = true;

        // After a startup error, resume does nothing else, including creating the thread pools.
        if (!startupError) {
            // New pools are built from PoolThreadFactory on each resume. The delayed pool keeps 5
            // core threads.
            threadPool = Executors.newCachedThreadPool(new PoolThreadFactory());
            threadPoolDelayed = Executors.newScheduledThreadPool(5, new PoolThreadFactory());

            // A pending reset replaces all other resume work: no reauthentication, sensors or
            // sub-app start.
            if (Content.getInstance().reset) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doReset();
                    }
                });
            } else {
                if (Content.getInstance().reauthenticate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPasswordDialog(Content.getInstance().message, passwordDialogRunnable);
                        }
                    });
                }

                // The rotation vector sensor is preferred. Without it, gravity (or the
                // accelerometer if there is no gravity sensor) is paired with the magnetic field
                // sensor. All of them report at the UI rate.
                if (isLocationSupported) {
                    if (isRotationSensorAvailable()) {
                        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
                    } else {
                        if (isGravitySensorAvailable()) {
                            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
                        } else {
                            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                        }
                        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
                    }
                }

                updateBackButton();
                resetFocus();
                initDrawer();

                // When a Google API client exists, startup waits on its connection callbacks. It
                // connects only if not already connected or connecting and no error resolution is
                // in progress.
                if (googleApiClient != null) {
                    if (!googleApiClient.isConnected() && !googleApiClient.isConnecting() && !apiClientResolvingError) {
                        googleApiClient.registerConnectionCallbacks(this);
                        googleApiClient.registerConnectionFailedListener(this);
                        googleApiClient.connect();
                    }
                } else if (restoring && !activeLists.isEmpty()) {
                    resumeSubApp();
                } else {
                    startSubApp(getSubAppIndex(), getIntent());
                }

                if (visionDialog != null) {
                    visionDialog.startCameraSource();
                }

                // Clicks are unlocked only at the end of a normal resume.
                lockClick(false);
            }
        }
    }

}
