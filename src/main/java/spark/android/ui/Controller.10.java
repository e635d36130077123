package spark.android.ui;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import spark.client.core.Content;

public final class Controller extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    transient DrawerLayout rootPanel;
    transient RelativeLayout drawerPanel;
    transient AppCompatImageView logonButton;
    transient AlertDialog passwordDialog;
    transient Runnable passwordDialogRunnable;
    transient String passwordDialogMessage;
    transient AlertDialog messageDialog;
    transient Field messageDialogField;
    transient String[] messageDialogClientID;
    transient String[] messageDialogUserID;
    transient String messageDialogMessageFrom;
    transient AlertDialog messageSelector;
    transient SharedPreferences clientPreferences;
    transient DBHelper dbHelper;
    transient DisplayUtilities displayUtilities;
    transient MapAdapter mapAdapter;
    transient ViewAnimator canvas;
    public boolean isSplitScreenMode;
    transient Location lastKnownLocation;
    transient AbstractList.ActionDialog activeActionDialog;
    static final LinearLayout.LayoutParams fill_wrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    ArrayList<String> offlineCacheData = new ArrayList<>();
    ArrayList<String> offlineQueueData = new ArrayList<>();
    ArrayList<AbstractList> activeLists = new ArrayList<>();
    boolean clickLocked = false;
    transient AppCompatImageView backButton;
    transient View returnButton;
    Stack<View> previousButtons;

    @Override
    public void onBackPressed() {

        // clickLocked stops a second back press, or another locked click, from running while this
        // one is handled. The lock is always released at the end, whichever branch ran.
        if (!clickLocked) {

            lockClick(true);
            if (rootPanel != null && rootPanel.isDrawerOpen(Gravity.LEFT)) {
                closeDrawer();
            } else if (((getActiveList() == null || getActiveList().viewDialog == null) && activeActionDialog == null)
                    || !performReturnButton()) {
                // The return button is tried only while a view dialog or an action dialog is open;
                // if it is not enabled, handling falls through to the map and list steps below.
                if (isMapShowing()) {
                    if (mapAdapter.mapPanel.isOpen()) {
                        mapAdapter.mapPanel.closePane();
                    } else if (mapAdapter.compassMode) {
                        // Sound is turned off around the synthetic click so leaving compass mode
                        // with back makes no click sound.
                        mapAdapter.compassButton.setSoundEffectsEnabled(false);
                        mapAdapter.compassButton.performClick();
                        mapAdapter.compassButton.setSoundEffectsEnabled(true);
                    } else if (mapAdapter.streetMode) {
                        mapAdapter.hideStreetView();
                    } else if (mapAdapter.refreshing) {
                        mapAdapter.setRefreshing(false);
                    } else if (mapAdapter.showRouteSnackbar != null && mapAdapter.showRouteSnackbar.isShownOrQueued()) {
                        // Dismissing the route snackbar undoes the route display. Routes are
                        // removed, optimize mode is turned off, and the stats button and
                        // destination marker come back.
                        mapAdapter.showRouteSnackbar.dismiss();
                        mapAdapter.showRouteSnackbar = null;
                        if (mapAdapter.routeOverlay != null) {
                            mapAdapter.routeOverlay.removeRouteMultiple();
                            mapAdapter.routeOverlay.setOptimizeMode(false);
                        }
                        if (mapAdapter.statsButton != null) {
                            mapAdapter.statsButton.setEnabled(true);
                        }
                        if (mapAdapter.destinationCircleMarker != null) {
                            mapAdapter.destinationCircleMarker.setVisible(true);
                        }
                    } else if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler instanceof AbstractContentHandler && ((AbstractContentHandler) Content.getInstance().activeContentHandler).onBackPressed()) {

                    } else {
                        hideMapAdapter();
                    }
                } else {
                    if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler instanceof AbstractContentHandler && ((AbstractContentHandler) Content.getInstance().activeContentHandler).onBackPressed()) {

                    } else {
                        if (performReturnButton()) {

                        } else {
                            if (!activeLists.isEmpty()) {
                                // Web history inside an entity list is walked back before the list
                                // itself is left.
                                if (getActiveList().isEntityList && ((EntityList) getActiveList()).webContent != null && ((EntityList) getActiveList()).webContent.canGoBack()) {
                                    ((EntityList) getActiveList()).webContent.goBack();
                                } else {
                                    // Leaving the list only happens while the back button is
                                    // visible and enabled and the canvas has a child. Otherwise
                                    // the activity's default back behaviour applies.
                                    if (backButton.isEnabled() && backButton.getVisibility() == View.VISIBLE && canvas.getChildCount() > 0) {
                                        goBack();
                                    } else {
                                        super.onBackPressed();
                                    }
                                }
                            } else {
                                super.onBackPressed();
                            }
                        }
                    }
                }
            }
            lockClick(false);
        }
    }

    /**
     * Returns true only when an enabled return button was clicked.
     */
    private boolean performReturnButton() {
        boolean success = true;
        if (returnButton != null && returnButton.isEnabled()) {
            returnButton.setSoundEffectsEnabled(false);
            returnButton.performClick();
            // The click handler may clear returnButton, for example through restoreReturnButton,
            // so it is checked again before sound is restored.
            if (returnButton != null) {
                returnButton.setSoundEffectsEnabled(true);
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * A null argument is ignored. The current button is pushed even when it is null, so a later
     * restore can bring back "no return button".
     */
    final void setReturnButton(View returnButton) {
        if (returnButton != null) {
            this.previousButtons.push(this.returnButton);
            this.returnButton = returnButton;
        }
    }

    final void restoreReturnButton() {
        // An empty stack leaves no return button rather than failing.
        returnButton = previousButtons.isEmpty() ? null : previousButtons.pop();
    }

    @Override
    public boolean onSearchRequested() {
        // The search key is consumed and opens the home view instead.
        showHome();
        return true;
    }

    final void openDrawer() {
        // The drawer is not opened while the root panel has no children.
        if (!isFinishing() && rootPanel != null && drawerPanel != null && !rootPanel.isDrawerOpen(Gravity.LEFT) && rootPanel.getChildCount() != 0)
            rootPanel.openDrawer(Gravity.LEFT);
    }

    final void closeDrawer() {
        if (!isFinishing() && rootPanel != null && drawerPanel != null && rootPanel.isDrawerOpen(Gravity.LEFT))
            rootPanel.closeDrawer(Gravity.LEFT);
    }

    final void goBack() {
        if (getActiveLists() != null && !getActiveLists().isEmpty()) {
            // In split-screen mode two lists are on screen at once, so going back needs more than
            // two; otherwise more than one. With exactly two lists in split-screen, or one
            // otherwise, the app exits once no tasks are queued.
            if (getActiveLists().size() > (isSplitScreenMode ? 2 : 1)) {
                doGoBack();
            } else {
                doIfNoQueuedTasks(new Runnable() {
                    @Override
                    public void run() {
                        doExit(-1);
                    }
                });
            }
        }
    }

    final void doReset() {
        // The flag is cleared first. An exception part way through then does not leave a reset
        // still pending.
        Content.getInstance().reset = false;
        try {
            // Logout uses the current user ID before Content is reset. A logout failure is
            // reported but does not stop the reset.
            Content.getInstance().activeContentHandler.logout(Content.getInstance().activeContent.userID);
        } catch (Exception e) {
            Content.getInstance().activeContentHandler.onException(e);
        }
        Content.getInstance().reset();
        removeOfflineData(offlineCacheData);
        removeOfflineData(offlineQueueData);
        // Preferences and the database are wiped before showHome and initSettings, so the home
        // view and settings are rebuilt from a cleared state.
        clientPreferences.edit().clear().apply();
        if (dbHelper != null) {
            deleteDatabase(dbHelper.getDatabaseName());
        }
        showHome();
        initSettings();
        Content.getInstance().activeContentHandler.onReset();
        showWarning(displayUtilities.getStringResource("This device was reset."));
    }

    final void showPasswordDialog(final String message, final Runnable action) {
        // Nothing is shown while the activity is finishing or when no logon is required.
        if (!isFinishing() && Content.getInstance().isLogonRequired()) {
            if (passwordDialog != null && passwordDialog.isShowing()) {
                passwordDialog.dismiss();
            }
            final String instructions = displayUtilities.getStringResource("Validate your password.  If you cancel, you'll be logged out.");
            final Field passwordField = new Field(null, "password", "Password", null, 22, 0, 0, true, false, true, false, null, null, null, null);
            final FieldPanel fieldPanel = new FieldPanel(new Field[]{passwordField}, true, false, "horizontal", instructions);
            final Runnable validate = new Runnable() {
                public void run() {
                    final String password = (String) passwordField.getValue();
                    // A blank password re-opens the dialog with a warning. The button press has
                    // already closed the current one.
                    if (password != null && !password.trim().isEmpty()) {
                        // Authentication runs off the UI thread. Dialog changes are posted back to
                        // the UI thread.
                        runOnWorkerThread(new Runnable() {
                            public void run() {
                                try {
                                    Content.getInstance().authenticate(Content.getInstance().activeContent.userID, password);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // On success the reauthenticate flag is cleared and
                                            // the pending action runs on a worker thread.
                                            Content.getInstance().reauthenticate = false;
                                            if (passwordDialog != null && passwordDialog.isShowing()) {
                                                passwordDialog.dismiss();
                                            }
                                            if (action != null) {
                                                runOnWorkerThread(action);
                                            }
                                        }
                                    });
                                } catch (final Exception e) {
                                    // On failure the dialog is shown again with the same message
                                    // and action, so the user can retry until they cancel.
                                    reportException(e);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            showPasswordDialog(message, action);
                                            showWarning(e.getMessage());
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        showPasswordDialog(message, action);
                        showWarning(displayUtilities.getStringResource("Enter a valid password."));
                    }
                }
            };
            final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    validate.run();
                }
            };
            final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling also ends reauthentication and logs the user out, as the
                    // instructions tell them.
                    Content.getInstance().reauthenticate = false;
                    // With more than one list open, the task dialog of the active entity list is
                    // cleared. If the active list is not an entity list, the previous list is
                    // used.
                    if (getActiveLists().size() > 1) {
                        AbstractList activeList = getActiveList();
                        if (activeList != null) {
                            if (activeList.isEntityList) {
                                activeList = (EntityList) activeList;
                            } else {
                                activeList = (EntityList) getPreviousList();
                            }
                            if (activeList != null && ((EntityList) activeList).taskDialog != null) {
                                ((EntityList) activeList).showTaskDialog("", null, false);
                            }
                        }
                    }
                    final Runnable postLogout = new Runnable() {
                        public void run() {
                            displayUtilities.updateActionButton(logonButton, "logon", "Login", false);
                        }
                    };
                    final Runnable logout = new Runnable() {
                        public void run() {
                            logOut();
                        }
                    };
                    // Logout runs on a worker thread. postLogout resets the logon button to its
                    // Login state.
                    runOnWorkerThread(logout, postLogout);
                }
            };
            ((AppCompatTextView) passwordField.getComponent()).setImeActionLabel(displayUtilities.getStringResource("Send"), EditorInfo.IME_ACTION_SEND);
            ((AppCompatTextView) passwordField.getComponent()).setImeOptions(EditorInfo.IME_ACTION_SEND);
            ((AppCompatTextView) passwordField.getComponent()).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean done = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        hideKeyboard(v.getWindowToken());
                        // The keyboard is hidden first, and validation runs 300 ms later on the UI
                        // thread.
                        runOnUiThreadDelayed(validate, 300);
                        done = true;
                    }
                    return done;
                }
            });
            // The message and action are held while the dialog is up and cleared when it is
            // dismissed.
            passwordDialogMessage = message;
            passwordDialogRunnable = action;
            if (passwordDialog != null && passwordDialog.isShowing()) {
                passwordDialog.cancel();
            }
            passwordDialog = new AlertDialog.Builder(this).create();
            passwordDialog.setView(fieldPanel);
            // The dialog cannot be closed by back or an outside touch. Only Send, which may
            // re-open it, or Cancel, which logs out, closes it.
            passwordDialog.setCanceledOnTouchOutside(false);
            passwordDialog.setTitle(displayUtilities.getStringResource("Re-enter your password"));
            passwordDialog.setMessage(message == null || message.trim().isEmpty() ? null : message);
            passwordDialog.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("Send"), ok);
            passwordDialog.setButton(DialogInterface.BUTTON_NEGATIVE, displayUtilities.getStringResource("Cancel"), cancel);
            passwordDialog.setCancelable(false);
            passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface view) {
                    // Cleanup is skipped while the activity is finishing.
                    if (!isFinishing()) {
                        passwordField.dealloc();
                        fieldPanel.dealloc();
                        passwordDialogMessage = null;
                        passwordDialogRunnable = null;
                        passwordDialog = null;
                    }
                }
            });
            if (!isFinishing()) {
                passwordDialog.show();
            }
        }
    }

    final void showMessageSelector() {
        runOnWorkerThread(new Runnable() {
            public void run() {
                final ArrayList<String> clientArray = new ArrayList<>();
                final ArrayList<String> userArray = new ArrayList<>();
                final ArrayList<String> colorArray = new ArrayList<>();
                try {
                    ArrayList<MapAdapter.Device> devices = getDevices(lastKnownLocation);
                    if (devices != null && devices.size() > 0) {
                        for (MapAdapter.Device device : devices) {
                            // Devices without a client ID or user ID are left out, as are this
                            // client and the current user. The three lists stay aligned by index.
                            if (device.clientID != null && !device.clientID.isEmpty() && device.userID != null && !device.userID.isEmpty() && !Content.getInstance().clientID.equals(device.clientID) && !Content.getInstance().activeContent.userID.equals(device.userID)) {
                                clientArray.add(device.clientID);
                                userArray.add(device.userID);
                                colorArray.add(device.color);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A lookup failure is only logged and then treated as having no other devices.
                    Log.e(Content.getInstance().appTitle, "getDevices error", e);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (userArray.size() > 0) {
                            TableRow.LayoutParams twrap_wrap = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            TableLayout.LayoutParams tfill = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            int padding = DisplayUtilities.getPixelsFromDips(8);
                            TableLayout panel = new TableLayout(Controller.this);
                            panel.setGravity(Gravity.CENTER);
                            panel.setOrientation(LinearLayout.VERTICAL);
                            final ArrayList<AppCompatCheckBox> selections = new ArrayList<>();
                            AppCompatCheckBox check;
                            AppCompatImageView icon;
                            AppCompatTextView userID;
                            TableRow row;
                            String user;
                            for (int i = 0; i < clientArray.size(); i++) {
                                user = userArray.get(i);
                                icon = new AppCompatImageView(Controller.this);
                                icon.setImageBitmap(MapOverlays.getDeviceImage("", colorArray.get(i)));
                                icon.setScaleType(ImageView.ScaleType.CENTER);
                                icon.setAdjustViewBounds(true);
                                check = new AppCompatCheckBox(Controller.this);
                                check.setText("");
                                check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                // selections shares its index with clientArray and userArray, and
                                // doit depends on that.
                                selections.add(check);
                                userID = new AppCompatTextView(Controller.this);
                                userID.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                                userID.setText(user);
                                userID.setGravity(Gravity.LEFT);
                                userID.setPadding(padding, padding, padding, padding);
                                row = new TableRow(Controller.this);
                                row.setGravity(Gravity.CENTER);
                                row.setOrientation(TableRow.HORIZONTAL);
                                row.setGravity(Gravity.CENTER);
                                row.addView(icon, twrap_wrap);
                                row.addView(userID, twrap_wrap);
                                row.addView(check, twrap_wrap);
                                panel.addView(row, tfill);
                            }
                            if (panel.getChildCount() > 0) {
                                ScrollView scroller = new ScrollView(Controller.this);
                                scroller.addView(panel, fill_wrap);
                                DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface v, int which) {
                                        // Checked boxes are counted first so the arrays can be
                                        // sized exactly. For example, with three devices where the
                                        // first and third are checked, count is 2 and the arrays
                                        // hold entries 0 and 2 in order.
                                        int count = 0;
                                        for (AppCompatCheckBox check : selections) {
                                            if (check.isChecked()) {
                                                count++;
                                            }
                                        }
                                        // Nothing is sent when no recipient is checked.
                                        if (!isFinishing() && count != 0) {
                                            final String[] clientIDs = new String[count];
                                            final String[] userIDs = new String[count];
                                            count = 0;
                                            for (int i = 0; i < selections.size(); i++) {
                                                final boolean checked = selections.get(i).isChecked();
                                                if (checked) {
                                                    clientIDs[count] = clientArray.get(i);
                                                    userIDs[count] = userArray.get(i);
                                                    count++;
                                                }
                                            }
                                            showMessageDialog(clientIDs, userIDs, null, null);
                                        }
                                    }
                                };
                                final AlertDialog.Builder selectorBuilder = new AlertDialog.Builder(Controller.this).setTitle(displayUtilities.getStringResource("Select message recipients")).setView(scroller).setPositiveButton(displayUtilities.getStringResource("OK"), doit);
                                // Only one selector is shown at a time. The previous one is
                                // cancelled and the field is cleared on dismiss.
                                if (messageSelector != null && messageSelector.isShowing()) {
                                    messageSelector.cancel();
                                }
                                messageSelector = selectorBuilder.create();
                                messageSelector.setCancelable(true);
                                messageSelector.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        messageSelector = null;
                                    }
                                });
                                if (!isFinishing()) {
                                    messageSelector.show();
                                }
                            } else {
                                showInformation(displayUtilities.getStringResource("There are no other devices online."));
                            }
                        } else {
                            showInformation(displayUtilities.getStringResource("There are no other devices online."));
                        }
                    }
                });
            }
        });
    }

    final void showMessageDialog(final String[] clientIDs, final String[] userIDs, String message, String fromMessage) {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialogClientID = clientIDs;
        messageDialogUserID = userIDs;
        messageDialogMessageFrom = fromMessage;
        // Without recipients the dialog is read-only: the message field is hidden and only Close
        // is offered.
        final boolean hasToUser = userIDs != null && userIDs.length > 0;
        final boolean hasFromMessage = fromMessage != null && !fromMessage.isEmpty();
        if (hasFromMessage) {
            // The quoted incoming message is wrapped in gray italic font markup.
            fromMessage = "<font color=gray size=-1><i>\"" + fromMessage + "\"</i></font>";
        }
        final Field messageFrom = new Field(null, "messageFrom", "", null, 1, 0, 0, false, false, true, false, fromMessage, null, null, null);
        messageFrom.setVisible(fromMessage != null && !fromMessage.trim().isEmpty());
        // The label reads "Response" when replying to a received message.
        messageDialogField = new Field(null, "message", hasFromMessage ? "Response" : "Message", null, 1, 0, 0, true, false, hasToUser, false, message, null, null, null);
        ((AppCompatEditText) messageDialogField.getComponent()).setSingleLine(false);
        final FieldPanel fieldPanel = new FieldPanel(new Field[]{messageFrom, messageDialogField}, true, false, "horizontal", null);
        final Runnable send = new Runnable() {
            public void run() {
                final String messageText = (String) messageDialogField.getValue();
                // A blank message only shows a warning, and the dialog has already closed.
                if (messageText != null && !messageText.trim().isEmpty()) {
                    runOnPoolThread(new Runnable() {
                        public void run() {
                            // Sending runs on a pool thread. A missing network is reported on the
                            // UI thread and nothing is sent.
                            if (isNetworkAvailable()) {
                                sendMessage(clientIDs, userIDs, messageText);
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showWarning(displayUtilities.getStringResource("Network is not available to send message."));
                                    }
                                });
                            }
                        }
                    });
                } else {
                    showWarning(displayUtilities.getStringResource("No message entered."));
                }
            }
        };
        final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int which) {
                send.run();
            }
        };
        ((AppCompatEditText) messageDialogField.getComponent()).setImeActionLabel(displayUtilities.getStringResource(hasFromMessage ? "Reply" : "Send"), EditorInfo.IME_ACTION_SEND);
        ((AppCompatEditText) messageDialogField.getComponent()).setImeOptions(EditorInfo.IME_ACTION_SEND);
        ((AppCompatEditText) messageDialogField.getComponent()).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean done = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard(v.getWindowToken());
                    runOnUiThreadDelayed(send, 300);
                    done = true;
                }
                return done;
            }
        });
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(Controller.this).setView(fieldPanel);
        // The list brackets are stripped and the last separator becomes " and ". For example,
        // [ann, bob, cy] gives "ann, bob and cy", and a single user gives just that name.
        String userList = hasToUser ? Arrays.asList(userIDs).toString().replace("[", "").replace("]", "") : "";
        if (!hasToUser || userList.isEmpty()) {
            messageDialogBuilder.setTitle(displayUtilities.getStringResource("Message"));
            messageDialogBuilder.setNegativeButton(displayUtilities.getStringResource("Close"), null);
            messageDialogField.setVisible(false);
        } else {
            int index = userList.lastIndexOf(", ");
            if (index > -1) {
                userList = userList.substring(0, index) + displayUtilities.getStringResource(" and ") + userList.substring(index + 2);
            }
            // The title starts with "Message from " when replying and "Message to " otherwise,
            // followed by the names.
            messageDialogBuilder.setTitle(displayUtilities.getStringResource(hasFromMessage ? "Message from " : "Message to ") + userList);
            messageDialogBuilder.setPositiveButton(displayUtilities.getStringResource(hasFromMessage ? "Reply" : "Send"), ok);
            messageDialogBuilder.setNegativeButton(displayUtilities.getStringResource("Cancel"), null);
        }
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.cancel();
        }
        messageDialog = messageDialogBuilder.create();
        messageDialog.setCancelable(true);
        // Dismissal releases the field and panel and clears the stored recipients and sender text.
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface view) {
                if (messageDialogField != null) {
                    messageDialogField.dealloc();
                    messageDialogField = null;
                }
                fieldPanel.dealloc();
                messageDialogClientID = null;
                messageDialogUserID = null;
                messageDialogMessageFrom = null;
                messageDialog = null;
            }
        });
        if (!isFinishing()) {
            messageDialog.show();
        }
    }
}
