package spark.android.ui;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.HashMap;
import spark.client.core.Content;

/**
 * Activity that records its lists, dialogs and session settings into the instance-state Bundle,
 * and receives Google API client connection callbacks.
 */
public final class Controller extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    boolean allowSplitScreen;
    public boolean isGcmSupported;
    public boolean isSparkDashSupported;
    ArrayList<AbstractList> activeLists = new ArrayList<>();
    int launcherColumns = 1;
    boolean launcherTitles = false;
    int launcherItems = 0;
    String gcmClient;
    String gcmToken;
    String sparkDash;
    String sparkLicense;
    String sparkToken="";
    transient boolean apiClientResolvingError = false;
    transient int apiClientResultCode = -1;
    boolean startupDone = false;
    transient ViewAnimator canvas;
    transient RelativeLayout drawerPanel;
    transient MapAdapter mapAdapter;
    transient LocationDialog locationDialog;
    transient WebDialog webDialog;
    transient ProgressMonitor progressMonitor;
    transient MediaDialog mediaDialog;
    transient AlertDialog queueDialog;
    transient AlertDialog networkDialog;
    transient AlertDialog passwordDialog;
    transient AlertDialog messageDialog;
    transient AlertDialog messageSelector;
    transient AlertDialog statusSelector;
    transient String[] statuses;
    transient AbstractList.ActionDialog settingsDialog;
    transient String passwordDialogMessage;
    transient String messageDialogMessageFrom;
    transient Field messageDialogField;
    transient String[] messageDialogClientID;
    transient String[] messageDialogUserID;
    public transient String[] photoUri;
    public transient String[] fileUri;
    public transient String[] fileName;
    public transient String[] fileSize;

    /**
     * Content-handler state is saved first. Everything else is saved only when at least one list
     * is active, so with no lists not even launcher, license or GCM keys reach the Bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(Content.getInstance().appTitle, "-------  saving Controller");
        super.onSaveInstanceState(savedInstanceState);
        // A failure in the content handler's own save is logged and swallowed, so the list and
        // dialog state below is still written.
        try {
            if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler
                    instanceof AbstractContentHandler) {
                ((AbstractContentHandler) Content.getInstance().activeContentHandler)
                        .onSaveInstanceState(savedInstanceState);
            }
        } catch (Exception e) {
            Log.e(Content.getInstance().appTitle, "onSaveInstanceState error", e);
        }
        // Each "showing" check below resets dialogShowing to false first, because one flag is
        // reused for every dialog.
        if (activeLists.isEmpty())
            Log.i(Content.getInstance().appTitle, "-------  saving found no lists");
        else {
            boolean dialogShowing;
            if (Content.getInstance().activeContent != null) {
                savedInstanceState.putString("userID", Content.getInstance().activeContent.userID);
                savedInstanceState.putString("password", Content.getInstance().activeContent.password);
            }
            savedInstanceState.putStringArray("photoUri", photoUri);
            savedInstanceState.putStringArray("fileUri", fileUri);
            savedInstanceState.putStringArray("fileName", fileName);
            savedInstanceState.putStringArray("fileSize", fileSize);
            if (isMapOpen()) {
                mapAdapter.saveInstanceState(savedInstanceState);
                savedInstanceState.putBoolean("mapAdapterShowing", true);
            }
            if (queueDialog != null && queueDialog.isShowing())
                savedInstanceState.putBoolean("queueDialogShowing", true);
            if (networkDialog != null && networkDialog.isShowing())
                savedInstanceState.putBoolean("networkDialogShowing", true);
            // The list array is stored whole. Each list's fields are also written under keys
            // prefixed with its uuID, so two lists sharing a uuID would overwrite each other's
            // entries.
            savedInstanceState.putSerializable("activeLists", activeLists);
            if (!activeLists.isEmpty()) {
                for (AbstractList list : activeLists) {
                    if (list.floatingActionButton != null)
                        list.floatingActionButton.moveButton(true);
                    String listKey = getListKey(list);
                    savedInstanceState.putSerializable(listKey + ".items", list.items);
                    savedInstanceState.putSerializable(listKey + ".parentEntity", list.parentEntity);
                    savedInstanceState.putSerializable(listKey + ".selectedEntity", list.selectedEntity);
                    savedInstanceState.putString(listKey + ".headerContent", list.headerContent);
                    savedInstanceState.putString(listKey + ".footerContent", list.footerContent);
                    // Redline flags are keyed by the label's preferenceKey alone, not by list. A
                    // label key that appears in several lists keeps only the value from the last
                    // list written.
                    if (list.headerLabels != null)
                        for (AbstractList.HeaderLabel headerLabel : list.headerLabels)
                            savedInstanceState.putBoolean(headerLabel.preferenceKey, headerLabel.isRedlined);
                    if (list.isEntityList) {
                        EntityList entityList = (EntityList) list;
                        savedInstanceState.putSerializable(listKey + ":" + "entityImages", entityList.entityImages);
                        savedInstanceState.putSerializable(listKey + ":" + "entityColors", entityList.entityColors);
                        savedInstanceState.putInt(listKey + ":" + "locationsFound", entityList.locationsFound);
                        // hasMore is stored as false when the list has no listBox.
                        savedInstanceState.putBoolean(listKey + ":" + "hasMore", entityList.listBox != null
                                && entityList.listBox.hasMore);
                    }
                    savedInstanceState.putString(listKey + ":" + "parentTitle", list.parentTitle);
                    savedInstanceState.putInt(listKey + ":" + "scrollPosition", list.scrollPosition);
                }
                // Dialog state is kept only for the active list, plus the entity list beneath it
                // when the active list is a node list.
                AbstractList lastList = getActiveList();
                if (lastList != null) {
                    savedInstanceState.putBoolean("inserting", lastList.inserting);
                    if (lastList.isNodeList) {
                        NodeList nodeList = (NodeList) lastList;
                        if (nodeList.searchDialog != null)
                            storeState(savedInstanceState, (FieldPanel)nodeList.searchDialog.getTag(),
                                    "showSearchDialog");
                        // A logon dialog counts as open only while it is the last, topmost child
                        // of the canvas. The task and settings dialogs below use the same test.
                        if (nodeList.logonDialog != null && nodeList.logonDialog ==
                                canvas.getChildAt(canvas.getChildCount() - 1))
                                storeState(savedInstanceState, (FieldPanel)nodeList.logonDialog.getTag(),
                                        "showLogonDialog");
                        if (nodeList.viewDialog != null)
                            storeState(savedInstanceState, (FieldPanel) nodeList.viewDialog.getTag(),
                                    "showViewDialog");
                        // With a single list there is no previous list to inspect.
                        if (activeLists.size() > 1) {
                            AbstractList previousList = getPreviousList();
                            if (previousList != null && previousList.isEntityList) {
                                EntityList entityList = (EntityList)previousList;
                                // This uses the same "showViewDialog" key as the node list's view
                                // dialog. If both exist, these fields replace the node list's
                                // under "showViewDialog:fields".
                                if (entityList.viewDialog != null)
                                    storeState(savedInstanceState, (FieldPanel)entityList.viewDialog.getTag(),
                                            "showViewDialog");
                                if (entityList.taskDialog != null && entityList.taskDialog ==
                                        canvas.getChildAt(canvas.getChildCount() - 1)) {
                                    // The task dialog's tag must be a non-empty list of
                                    // EntityTaskPanel. The task name is read from its first panel.
                                    savedInstanceState.putString("task", ((EntityTaskPanel)((ArrayList<EntityTaskPanel>)
                                            entityList.taskDialog.getTag()).get(0)).task);
                                    storeState(savedInstanceState, (ArrayList<EntityTaskPanel>)
                                            entityList.taskDialog.getTag(), "showTaskDialog");
                                }
                                dialogShowing = false;
                                if (entityList.taskListPopup != null && entityList.taskListPopup.isShowing())
                                    dialogShowing = true;
                                if (dialogShowing)
                                    savedInstanceState.putBoolean("showTaskList", true);
                            }
                        }
                    }
                    else if (lastList.isEntityList) {
                        EntityList entityList = (EntityList)lastList;
                        if (entityList.viewDialog != null)
                            storeState(savedInstanceState, (FieldPanel) entityList.viewDialog.getTag(),
                                    "showViewDialog");
                        dialogShowing = false;
                        if (entityList.deleteDialog != null && entityList.deleteDialog.isShowing())
                            dialogShowing = true;
                        if (dialogShowing)
                            savedInstanceState.putBoolean("showDeleteDialog", true);
                        dialogShowing = false;
                        if (entityList.taskListPopup != null && entityList.taskListPopup.isShowing())
                            dialogShowing = true;
                        if (dialogShowing)
                            savedInstanceState.putBoolean("showTaskList", true);
                        if (entityList.taskDialog != null && entityList.taskDialog ==
                                canvas.getChildAt(canvas.getChildCount() - 1)) {
                            savedInstanceState.putString("task", ((EntityTaskPanel)((ArrayList<EntityTaskPanel>)
                                    entityList.taskDialog.getTag()).get(0)).task);
                            storeState(savedInstanceState, (ArrayList<EntityTaskPanel>)entityList.taskDialog.getTag(),
                                    "showTaskDialog");
                        }
                        // The chart and filter dialogs are flagged whenever they exist, without
                        // checking whether they are showing, and none of their fields are kept.
                        if (entityList.chartDialog != null)
                            savedInstanceState.putBoolean("showChartDialog", true);
                        if (entityList.filterDialog != null)
                            savedInstanceState.putBoolean("showFilterDialog", true);
                        dialogShowing = false;
                        if (entityList.collapsePopup != null && entityList.collapsePopup.isShowing())
                            dialogShowing = true;
                        if (dialogShowing)
                            savedInstanceState.putBoolean("showingCollapse", true);
                    }
                }
                if (settingsDialog != null)
                    if (settingsDialog == canvas.getChildAt(canvas.getChildCount() - 1))
                        storeState(savedInstanceState, (FieldPanel) settingsDialog.getTag(),
                                "showSettingsDialog");
            }
            else
                Log.i(Content.getInstance().appTitle, "-------  saving found no active lists");
            dialogShowing = false;
            if (drawerPanel != null && drawerPanel.getVisibility() == View.VISIBLE)
                dialogShowing = true;
            if (dialogShowing)
                savedInstanceState.putBoolean("drawerShowing", true);
            dialogShowing = false;
            // progressMonitor is dereferenced without a null check, so it must exist before any
            // list becomes active.
            if (progressMonitor.waitDialog != null && progressMonitor.waitDialog.isShowing())
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("waitShowing", true);
                // progressCancelable may also be written by the progress branch below. Both writes
                // take the same monitor value.
                savedInstanceState.putBoolean("progressCancelable", progressMonitor.cancelable);
            }
            dialogShowing = false;
            if (progressMonitor.progressDialog != null && progressMonitor.progressDialog.isShowing())
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("progressShowing", true);
                savedInstanceState.putInt("progressCount", progressMonitor.progressDialog.progressCount);
                savedInstanceState.putInt("progressMax", progressMonitor.progressDialog.progressMax);
                savedInstanceState.putString("progressMessage", progressMonitor.progressText);
                // The whole monitor is stored as well as its individual counts and message.
                savedInstanceState.putSerializable("progressMonitor", progressMonitor);
                savedInstanceState.putBoolean("progressCancelable", progressMonitor.cancelable);
            }
            dialogShowing = false;
            // A web dialog is saved only when it has no custom WebViewClient and no pending
            // dismiss runnable. A dialog with either is not recreated from these keys.
            if (webDialog != null && webDialog.isShowing() && webDialog.mWebViewClient == null && webDialog
                    .mDismissRunnable == null)
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("webDialogShowing", true);
                savedInstanceState.putString("webViewerTitle", webDialog.mTitle);
                savedInstanceState.putString("webViewerFile", webDialog.mContent);
                savedInstanceState.putBoolean("webViewerUseBrowser", webDialog.mUseBrowser);
                savedInstanceState.putBoolean("webViewerEnableZoom", webDialog.mEnableZoom);
                savedInstanceState.putBoolean("webViewerShowZoom", webDialog.mShowZoom);
            }
            dialogShowing = false;
            if (mediaDialog != null && mediaDialog.isShowing())
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("mediaPlayerShowing", true);
                savedInstanceState.putBoolean("mediaPlayerPlaying", mediaDialog.mediaPlayer.isPlaying());
                savedInstanceState.putString("mediaPlayerTitle", mediaDialog.mediaPlayerTitle);
                savedInstanceState.putString("mediaPlayerFile", mediaDialog.mediaPlayerFile);
                savedInstanceState.putInt("mediaPlayerType", mediaDialog.mediaPlayerType);
                savedInstanceState.putInt("mediaPlayerPos", mediaDialog.mediaPlayer.getCurrentPosition());
            }
            dialogShowing = false;
            if (passwordDialog != null && passwordDialog.isShowing())
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("passwordDialogShowing", true);
                savedInstanceState.putString("passwordDialogMessage", passwordDialogMessage);
            }
            dialogShowing = false;
            // The message dialog is saved only when it has a recipient field. That field's value
            // must be a String, or the cast fails.
            if (messageDialog != null && messageDialog.isShowing() && messageDialogField != null)
                dialogShowing = true;
            if (dialogShowing) {
                savedInstanceState.putBoolean("messageDialogShowing", true);
                savedInstanceState.putStringArray("messageDialogClientID", messageDialogClientID);
                savedInstanceState.putStringArray("messageDialogUserID", messageDialogUserID);
                savedInstanceState.putString("messageDialogMessageTo", (String)messageDialogField.getValue());
                savedInstanceState.putString("messageDialogMessageFrom", messageDialogMessageFrom);
            }
            dialogShowing = false;
            if (messageSelector != null && messageSelector.isShowing())
                dialogShowing = true;
            if (dialogShowing)
                savedInstanceState.putBoolean("messageSelectorShowing", true);
            dialogShowing = false;
            if (statusSelector != null && statusSelector.isShowing())
                dialogShowing = true;
            if (dialogShowing)
                savedInstanceState.putBoolean("statusSelectorShowing", true);
            savedInstanceState.putInt("launcherItems", launcherItems);
            savedInstanceState.putInt("launcherColumns", launcherColumns);
            savedInstanceState.putBoolean("launcherTitles", launcherTitles);
            savedInstanceState.putBoolean("allowSplitScreen", allowSplitScreen);
            savedInstanceState.putStringArray("statuses", statuses);
            savedInstanceState.putBoolean("apiClientResolvingError", apiClientResolvingError);
            savedInstanceState.putInt("apiClientResultCode", apiClientResultCode);
            savedInstanceState.putBoolean("startupDone", startupDone);
            savedInstanceState.putBoolean("isSparkDashSupported", isSparkDashSupported);
            savedInstanceState.putString("sparkLicense", sparkLicense);
            savedInstanceState.putString("sparkDash", sparkDash);
            savedInstanceState.putString("sparkToken", sparkToken);
            savedInstanceState.putBoolean("isGcmSupported", isGcmSupported);
            // GCM client and token are written only when GCM is supported, so readers must expect
            // both keys to be absent otherwise.
            if (isGcmSupported) {
                savedInstanceState.putString("gcmClient", gcmClient);
                savedInstanceState.putString("gcmToken", gcmToken);
            }
            // The location dialog is cancelled and the progress dialog hidden only after their
            // state is recorded. Moving these earlier would save "progressShowing" as false.
            if (isLocationDialogOpen())
                locationDialog.cancel();
            hideProgressDialog();
        }
    }

    /**
     * Marks dialogType as showing even when the panel or its fields are null. In that case no
     * ":fields" map is written.
     */
    private void storeState(Bundle savedInstanceState, FieldPanel fieldPanel, String dialogType) {
        savedInstanceState.putBoolean(dialogType, true);
        if (fieldPanel != null && fieldPanel.fields != null) {
            HashMap<String,Object> dialogFields = new HashMap<>();
            // Values are keyed by field name, so a repeated name keeps the last value. "focused"
            // and "dialogOpen" are shared keys across all dialogs, so the last focused field seen
            // wins.
            for (Field field : fieldPanel.fields) {
                dialogFields.put(field.fieldName, field.getValue());
                if (field.fieldComponent != null && field.fieldComponent.hasFocus()) {
                    savedInstanceState.putString("focused", field.fieldName);
                    // dialogOpen is true when the focused field's panel lacks window focus, for
                    // example while another window sits over it.
                    savedInstanceState.putBoolean("dialogOpen", !fieldPanel.hasWindowFocus());
                }
            }
            savedInstanceState.putSerializable(dialogType + ":" + "fields", dialogFields);
        }
    }

    /**
     * The fields of every panel go into one map, so a name repeated across panels keeps the value
     * of the later panel.
     */
    private void storeState(Bundle savedInstanceState, ArrayList<EntityTaskPanel> fieldPanels, String dialogType) {
        savedInstanceState.putBoolean(dialogType, true);
        if (fieldPanels != null) {
            HashMap<String,Object> dialogFields = new HashMap<>();
            for (EntityTaskPanel fieldPanel : fieldPanels)
                if (fieldPanel.fields != null)
                    for (Field field : fieldPanel.fields) {
                        dialogFields.put(field.fieldName, field.getValue());
                        if (field.fieldComponent.hasFocus()) {
                            savedInstanceState.putString("focused", field.fieldName);
                            savedInstanceState.putBoolean("dialogOpen", !fieldPanel.hasWindowFocus());
                        }
                    }
            savedInstanceState.putSerializable(dialogType + ":" + "fields", dialogFields);
        }
    }

    /**
     * The uuID is the prefix for every per-list key in the Bundle.
     */
    private String getListKey(AbstractList list) {
        return list.uuID;
    }

}
