package spark.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;

import spark.android.handlers.ContentHandlerDefault;
import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntitySchema;
import spark.common.core.Message;

public final class Controller extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    ArrayList<String> offlineQueueData = new ArrayList<>();
    ArrayList<WorkerTask> activeTasks = new ArrayList<>();
    ArrayList<AbstractList> activeLists = new ArrayList<>();
    /**
     * Moves the view from x = 0 to x = its own width, sliding it out to the right. stay below
     * moves nothing and serves as the in animation for going back.
     */
    transient TranslateAnimation slideBackOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF, 1.00f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    transient TranslateAnimation stay = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF, 0.00f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    transient DisplayUtilities displayUtilities;
    transient ViewAnimator canvas;
    transient String[] statuses;
    transient int appScreenOrientation;
    transient DrawerLayout rootPanel;
    transient AppBar topBar;
    transient LinearLayout statusBar;
    transient AlertDialog statusSelector;
    transient RelativeLayout drawerPanel;
    transient AppCompatImageView overflowButton;
    transient MapAdapter mapAdapter;
    public boolean isSplitScreenMode;

    /**
     * The prompt appears only when tasks are queued and the network is available. "Yes" opens the
     * queue dialog and does not run the runnable. "No", or no prompt at all, runs it. A null
     * runnable is allowed.
     */
    private void doIfNoQueuedTasks(final Runnable runnable) {
        if (!this.offlineQueueData.isEmpty() && isNetworkAvailable()) {
            DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int i) {
                    showQueueDialog();
                }
            };
            DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            };
            showConfirm(this.displayUtilities.getStringResource("You have tasks queued. Do you want to run them before closing?"), yes, no);
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    private void doExit(int resultCode) {
        // Finishes with an empty Intent as result data, not null.
        setResult(resultCode, new Intent());
        finish();
    }

    private void doGoBack() {
        if (!(isFinishing() || this.canvas == null)) {
            // Running tasks are cancelled with interruption, and the list is emptied before the
            // transition starts.
            for (WorkerTask task1 : this.activeTasks) {
                task1.cancel(true);
            }
            this.activeTasks.clear();
            hideProgressDialog();
            final AbstractList currentList = getActiveList();
            final AbstractList previousList = getPreviousList();
            View currentCanvas = this.canvas.getChildAt(this.canvas.getChildCount() - 1);
            // ViewGroup.getChildAt returns null for an index out of range, so with only one child
            // previousCanvas is null and the views are left as they are.
            View previousCanvas = this.canvas.getChildAt(this.canvas.getChildCount() - 2);
            this.canvas.setInAnimation(this.stay);
            this.canvas.setOutAnimation(this.slideBackOut);
            // The same slideBackOut instance is reused on every back step, so this listener is
            // removed again when the animation ends; otherwise it would fire on later transitions.
            this.canvas.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    if (!(isFinishing())) {
                        canvas.getOutAnimation().setAnimationListener(null);
                        if (isSplitScreenMode) {
                            // In split screen an entity list is shown alongside the list before
                            // it, so both are released; any other list releases only itself.
                            if (currentList.isEntityList) {
                                currentList.dealloc();
                                previousList.dealloc();
                            } else {
                                currentList.dealloc();
                            }
                        } else {
                            currentList.dealloc();
                            if (!(previousList == null || !previousList.isNodeList)) {
                                if (previousList.emptyText != null) {
                                    previousList.emptyText = null;
                                }
                                if (previousList.dualPanelSwitcher != null) {
                                    previousList.dualPanelSwitcher.removeAllViews();
                                    previousList.dualPanelSwitcher = null;
                                }
                            }
                        }
                        // When the map is showing, its buttons take over the top bar. Otherwise
                        // the new top list sets the label and back button, or home is shown when
                        // no lists remain.
                        if (isMapShowing()) {
                            topBar.setExtraButtons(new AppCompatImageView[] {mapAdapter.refreshButton, mapAdapter.compassButton, mapAdapter.overflowButton});
                            topBar.showActions(true);
                        } else if (!(activeLists.isEmpty())) {
                            EntityList entityList;
                            AbstractList lastList = getActiveList();
                            if (lastList != null) {
                                if (lastList.hidden) {
                                    lastList.dealloc();
                                } else if (lastList.isEntityList) {
                                    entityList = (EntityList) lastList;
                                    if (entityList.navigating) {
                                        addLocationListeners(true);
                                    }
                                }
                                if (lastList.floatingActionButton != null && lastList.floatingActionButton.getVisibility() == View.VISIBLE && lastList.floatingActionButton.isHidden() && lastList.floatingActionButton.isAttached()) {
                                    lastList.floatingActionButton.moveButton(true);
                                }
                            }
                            setTopBarLabel();
                            updateBackButton();
                        } else {
                            showHome();
                        }
                        resetFocus();
                    }
                }
            });
            // The previous child is displayed before the current one is removed, which starts the
            // out animation on the current view; removing first would shift the indices and lose
            // the outgoing view.
            if (previousCanvas != null) {
                this.canvas.setDisplayedChild(this.canvas.indexOfChild(previousCanvas));
            }
            if (currentCanvas != null) {
                this.canvas.removeViewAt(this.canvas.indexOfChild(currentCanvas));
            }
        }
    }

    final void setTopBarLabel() {
        if (!(isFinishing() || getActiveList() == null || this.topBar == null || getActiveList() == null)) {
            String title = getActiveList().listTitle;
            // In split screen an entity list shows a breadcrumb. For example, "Orders" followed by
            // "Order 12" becomes "Orders" + breadCrumbArrow + "Order 12".
            if (this.isSplitScreenMode && getActiveList().isEntityList && getPreviousList() != null) {
                title = getPreviousList().listTitle + AbstractList.breadCrumbArrow + title;
            }
            this.topBar.setLabel(title);
            this.topBar.showHistory(true);
        }
    }

    final void showStatusSelector() {
        if (!(this.statuses == null || this.statuses.length == 0)) {
            AlertDialog.Builder selectorBuilder = new AlertDialog.Builder(this).setTitle(this.displayUtilities.getStringResource("Select your status")).setItems(this.statuses, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int index) {
                    setStatus(statuses[index]);
                }
            }).setNeutralButton(this.displayUtilities.getStringResource("Clear"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int index) {
                    setStatus(null);
                }
            }).setNegativeButton(this.displayUtilities.getStringResource("Cancel"), null);
            // An open selector is cancelled before it is replaced, so only one is ever showing.
            // The dismiss listener clears the field once a dialog closes.
            if (this.statusSelector != null && this.statusSelector.isShowing()) {
                this.statusSelector.cancel();
            }
            this.statusSelector = selectorBuilder.create();
            this.statusSelector.setCancelable(true);
            this.statusSelector.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    statusSelector = null;
                }
            });
            if (!(isFinishing())) {
                this.statusSelector.show();
            }
        }
    }

    final void setStatus(String status) {
        // A null or empty status fades the bar out over 400 ms and then empties it. The content
        // handler and sendStatus still receive the status in that case, which may be null.
        if (status == null || status.isEmpty()) {
            this.statusBar.animate().alpha(0.0f).withLayer().setDuration(400).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    if (!(isFinishing())) {
                        statusBar.setVisibility(View.GONE);
                        statusBar.removeAllViews();
                    }
                }
            }).start();
        } else {
            AppCompatTextView statusText = new AppCompatTextView(this);
            statusText.setText(status);
            statusText.setTextSize(2, 15.0f);
            statusText.setTextColor(this.displayUtilities.appColorLight);
            statusText.setAllCaps(true);
            this.statusBar.removeAllViews();
            this.statusBar.addView(statusText);
            this.statusBar.setAlpha(0.0f);
            this.statusBar.setVisibility(View.VISIBLE);
            // setListener(null) clears the fade-out listener left on the view's animator, which
            // would otherwise hide the bar and remove the new text when this fade-in ends.
            this.statusBar.animate().alpha(1.0f).withLayer().setDuration(400).setListener(null).setStartDelay(300).start();
        }
        if (!(Content.getInstance().activeContentHandler == null || !(Content.getInstance().activeContentHandler instanceof AbstractContentHandler))) {
            ((AbstractContentHandler) Content.getInstance().activeContentHandler).onStatusChange(status);
        }
        sendStatus(status);
    }

    final void setStatuses(String[] statuses) {
        this.statuses = statuses;
    }

    final void resetFocus() {
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    final void setScreenOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    final void resetScreenOrientation() {
        setRequestedOrientation(this.appScreenOrientation);
    }

    final void toggleImmersive(Window window) {
        if (Build.VERSION.SDK_INT >= 19) {
            // The flags are read from this activity's window and written to the given window. XOR
            // flips each bit, so a second call on the same window restores the first state.
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            int newUiOptions = uiOptions;
            newUiOptions = newUiOptions ^ 4;
            newUiOptions ^= 2;
            newUiOptions ^= 256;
            newUiOptions ^= 1024;
            newUiOptions ^= 512;
            window.getDecorView().setSystemUiVisibility(newUiOptions ^ 4096);
        }
    }

    final void allowImmersive(final Dialog dialog) {
        if (Build.VERSION.SDK_INT >= 19) {
            // The flag is set before the dialog is shown and cleared once it is showing.
            // updateViewLayout then applies the changed attributes to the window that is already
            // attached.
            dialog.getWindow().setFlags(8, 8);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface d) {
                    if (!(isFinishing() || dialog == null || !dialog.isShowing())) {
                        dialog.getWindow().clearFlags(8);
                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = -1;
                        lp.height = -1;
                        dialog.getWindow().setAttributes(lp);
                        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        dialog.getWindow().setSoftInputMode(48);
                        if (Build.VERSION.SDK_INT >= 19) {
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        }
                    }
                }
            });
            // Restores translucent status on the dialog window, because onShow cleared it.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                }
            });
        }
    }

    final void runTaskIntent(Entity entity, String task, ArrayList<EntityTaskPanel> fieldPanels) {
        if (!(entity == null || task == null)) {
            // Everything from index 9 on is taken as a fully qualified class name. A task shorter
            // than 9 characters throws StringIndexOutOfBoundsException, which propagates to the
            // caller.
            final String taskIntent = task.substring(9);
            try {
                Class<?> taskIntentClass = Class.forName(taskIntent);
                Content content = Content.getInstance();
                EntitySchema entitySchema = content.getEntitySchema(entity.entityName);
                // Without a schema for the entity, no activity is started and no warning is shown.
                if (entitySchema != null) {
                    Message message = new Message(entity.entityName, content.clientID, content.clientModel, content.app, content.activeContent.userID, content.location, content.locale, content.activeContent.token);
                    message.serviceAction = 7;
                    message.serviceName = task;
                    // The schema IDs come first, then the entity's IDs that are not already
                    // present, in order. For example, schema [A, B] and entity [B, C] give [A, B,
                    // C]. Duplicates within the schema list are kept.
                    message.entityIDs.addAll(entitySchema.IDs);
                    for (int i = 0; i < entity.entityIDs.size(); i++) {
                        String id = entity.entityIDs.get(i);
                        if (!message.entityIDs.contains(id)) {
                            message.entityIDs.add(id);
                        }
                    }
                    message.entityData.putAll(entity.entityData);
                    Intent intent = new Intent(this, taskIntentClass);
                    intent.putExtra("entity", entity);
                    intent.putExtra("message", message);
                    intent.putExtra("task", task);
                    intent.putExtra("fieldPanels", fieldPanels);
                    startActivityForResult(intent, 3);
                }
            } catch (ClassNotFoundException e2) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showWarning(new StringBuilder().append(displayUtilities.getStringResource("Task intent class not found for")).append(" '").append(taskIntent).append("'.").toString());
                    }
                });
            }
        }
    }

    /**
     * Sets active content in runtime
     *
     * @param position the index of the content
     */
    private void setActiveContent(int position) throws Exception {
        // A content handler is created only when the content has none: a local handler if
        // isLocalHandler is true, otherwise the default one.
        Content.getInstance().setActiveContent(position);
        if (Content.getInstance().activeContentHandler == null) {
            if (Content.getInstance().isLocalHandler()) {
                Content.getInstance().activeContentHandler = new ContentHandlerLocal();
            } else {
                Content.getInstance().activeContentHandler = new ContentHandlerDefault();
            }
        }
        if (this.topBar != null) {
            // Top bar changes are posted with runOnUiThread rather than applied directly; on the
            // UI thread they run at once.
            runOnUiThread(new Runnable() {
                public void run() {
                    topBar.showBack(true);
                    topBar.setLabel(Content.getInstance().activeContent.contentTitle);
                    topBar.showHistory(false);
                    topBar.showNavigation(true);
                }
            });
        }
        Content.getInstance().setHomeEntityNames();
        // Security is updated here only when no logon is required.
        if (!Content.getInstance().isLogonRequired()) {
            Content.getInstance().updateSecurity();
        }
    }

    private void initDrawer() {
        if (!(isFinishing() || this.rootPanel == null)) {
            // The old drawer panel is removed before the new one is added, so the root never holds
            // two drawer panels.
            if (this.drawerPanel != null) {
                this.rootPanel.removeView(this.drawerPanel);
            }
            this.drawerPanel = getDrawerPanel();
            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(-1, -1, 3);
            this.rootPanel.addView(this.drawerPanel, params);
        }
    }
}
