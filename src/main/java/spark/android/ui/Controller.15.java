package spark.android.ui;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationSettingsRequest;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONObject;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.common.core.Utilities;

/**
 * Activity hosting the app's alert, web, location and queued-task dialogs; also receives the
 * GoogleApiClient connection callbacks.
 */
public final class Controller extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  /**
   * Line-break constants used by convertText to turn plain-text breaks into HTML.
   */
  static final String LF = String.valueOf('\n');
  static final String CR = String.valueOf('\r');
  static final String CRLF = CR + LF;
  public boolean isSparkDashSupported;
  /**
   * File names of queued offline tasks. Each file holds a marshalled Parcel containing one Bundle,
   * read back in showQueueDialog.
   */
  ArrayList<String> offlineQueueData = new ArrayList<>();
  ArrayList<AbstractList> activeLists = new ArrayList<>();
  DialogInterface.OnCancelListener resetClickLock;
  transient AlertDialog alert;
  transient ViewAnimator canvas;
  transient Drawable confirmIcon;
  transient Dialog dialog;
  transient DisplayUtilities displayUtilities;
  transient Drawable informationIcon;
  transient ImageGetter htmlImageGetter;
  transient LocationDialog locationDialog;
  transient AlertDialog queueDialog;
  transient GoogleApiClient googleApiClient;
  transient MapAdapter mapAdapter;
  transient TagHandler htmlTagHandler;
  transient Drawable warningIcon;
  transient WebDialog webDialog;

  final void showQueueDialog() {
    hideProgressDialog();
    // Computed once and captured by the adapter and layout below.
    final int pixels8Dip = DisplayUtilities.getPixelsFromDips(8), pixels12Dip = DisplayUtilities.getPixelsFromDips(12), pixels18Dip = DisplayUtilities.getPixelsFromDips(18);
    // These lists run parallel to offlineQueueData: index i in each describes the file at index i.
    // Every read below relies on them staying the same length.
    ArrayList<Entity> entityArray = new ArrayList<>();
    ArrayList<String> taskArray = new ArrayList<>(), taskTitleArray = new ArrayList<>(), taskDataArray = new ArrayList<>(), taskTimestampArray = new ArrayList<>(), entityTitleArray = new ArrayList<>();
    ArrayList<AppCompatCheckBox> checkboxArray = new ArrayList<>();
    ArrayList<Boolean> completedArray = new ArrayList<>(), deletedArray = new ArrayList<>();
    if(!offlineQueueData.isEmpty())
      for(Iterator<String> iter = offlineQueueData.iterator(); iter.hasNext();) {
        String file = iter.next();
        Parcel parcel = Parcel.obtain();
        try {
          byte[] data = Utilities.getBytes(openFileInput(file));
          parcel.unmarshall(data, 0, data.length);
          parcel.setDataPosition(0);
          Bundle taskBundle = parcel.readBundle();
          Entity selectedEntity = (Entity)taskBundle.getSerializable("selectedEntity");
          String task = taskBundle.getString("task"), taskTimestamp = taskBundle.getString("taskTimestamp"), taskTitle = taskBundle.getString("taskTitle"), taskData = taskBundle.getString("taskData"), entityTitle = taskBundle.getString("entityTitle");
          entityArray.add(selectedEntity);
          taskArray.add(task);
          taskTimestampArray.add(taskTimestamp);
          taskTitleArray.add(taskTitle);
          taskDataArray.add(taskData);
          entityTitleArray.add(entityTitle);
          StringBuilder html = new StringBuilder();
          html.append("<html><body>");
          html.append("<b>").append(taskTitle).append("</b>");
          html.append("<br><u><font color=gray>").append(taskTimestamp).append("</font></u>");
          html.append("<br><i>").append(entityTitle).append("</i>");
          html.append("</body></html>");
          // These checkboxes are never attached to a view. They hold each row's text, checked and
          // enabled state, and getView copies from them into the recycled row views.
          AppCompatCheckBox checkbox = new AppCompatCheckBox(this);
          checkbox.setText(Html.fromHtml(html.toString()));
          checkboxArray.add(checkbox);
          completedArray.add(FALSE);
          deletedArray.add(FALSE);
        }
        catch(Exception e) {
          reportException(e);
          iter.remove();
          updateQueueButton();
        }
        finally {
          parcel.recycle();
        }
      }
    AppCompatTextView viewMeasurer = new AppCompatTextView(this);
    viewMeasurer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
    int maxWidth = 0;
    // Widest title at 17sp plus 8dip padding on each side; null titles are skipped.
    for(int i = 0; i < taskTitleArray.size(); i++)
      if(taskTitleArray.get(i) != null)
        maxWidth = Math.max(maxWidth, (int)(viewMeasurer.getPaint().measureText(taskTitleArray.get(i)) + pixels8Dip * 2));
    // The density is cast to int before multiplying, so with density 2.75 the cap is 2 * 400 =
    // 800px rather than 1100px. The 18dip is added after capping.
    maxWidth = pixels18Dip + Math.min(maxWidth, (int)DisplayUtilities.metrics.density * 400);
    final int maxWidthx = maxWidth;
    final BaseAdapter adapter = new BaseAdapter() {
      @Override
      public int getCount() {
        return offlineQueueData.size();
      }

      @Override
      public Object getItem(int position) {
        return position;
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
        final AppCompatCheckBox item;
        if(convertView != null && convertView instanceof AppCompatCheckBox)
          item = (AppCompatCheckBox)convertView;
        else {
          item = new AppCompatCheckBox(Controller.this);
          item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
          item.setCompoundDrawablePadding(pixels12Dip);
          item.setPadding(pixels18Dip, pixels8Dip, pixels18Dip, pixels8Dip);
        }
        // Row state is reloaded from the model checkbox every time, because the same view may have
        // shown another position.
        item.setText(checkboxArray.get(position).getText());
        item.setChecked(checkboxArray.get(position).isChecked());
        item.setEnabled(checkboxArray.get(position).isEnabled());
        item.setVisibility(checkboxArray.get(position).getVisibility());
        item.setMaxWidth(maxWidthx);
        // The listener is replaced on every bind so a recycled view writes back to its current
        // position. Submit and Delete read the checked state from the model checkbox.
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            checkboxArray.get(position).setChecked(isChecked);
          }
        });
        return item;
      }
    };
    final ListView list = new ListView(this);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    list.setClickable(true);
    list.setAdapter(adapter);
    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layout.addRule(RelativeLayout.ALIGN_TOP);
    layout.addRule(RelativeLayout.CENTER_IN_PARENT);
    layout.addRule(RelativeLayout.ALIGN_BOTTOM);
    RelativeLayout panel = new RelativeLayout(this);
    panel.addView(list, layout);
    panel.setPadding(pixels8Dip, 0, 0, 0);
    // Runs on a pool thread. Only rows that are checked and not yet completed or deleted are run;
    // a missing network shows a message instead.
    final Runnable submitRunnable = new Runnable() {
      @Override
      public void run() {
        if(!isFinishing())
          if(isNetworkAvailable())
            for(int i = 0; i < offlineQueueData.size(); i++) {
              final Entity entity = entityArray.get(i);
              if(entity != null) {
                final String task = taskArray.get(i), taskTimestamp = taskTimestampArray.get(i), taskTitle = taskTitleArray.get(i), taskData = taskDataArray.get(i), entityTitle = entityTitleArray.get(i);
                final AppCompatCheckBox checkbox = checkboxArray.get(i);
                final Boolean completed = completedArray.get(i), deleted = deletedArray.get(i);
                final int ix = i;
                // Runs synchronously on the same pool thread; only the UI updates are posted to
                // the main thread.
                Runnable execute = new Runnable() {
                  @Override
                  public void run() {
                    try {
                      if(checkbox.isChecked() && !completed && !deleted) {
                        // Prefer the live instance with the same IDs from the map or a matching
                        // open list, falling back to the queued copy.
                        Entity entityX = entity;
                        String entityIDs = entity.getIDs();
                        if(isMapShowing()) {
                          for(Entity item : mapAdapter.items)
                            if(item.getIDs().equals(entityIDs)) {
                              entityX = item;
                              break;
                            }
                        }
                        else
                          for(AbstractList list : activeLists)
                            if(list.parentEntity != null && list.parentEntity.entityName.equals(entity.entityName)) {
                              for(Entity item : list.items)
                                if(item.getIDs().equals(entityIDs)) {
                                  entityX = item;
                                  break;
                                }
                            }
                        boolean success;
                        // The assignment keeps the outcome for the dashboard event below, which is
                        // posted for failures too.
                        if(success = entityX != null && Content.getInstance().runTask(entityX, task)) {
                          if(isMapShowing())
                            mapAdapter.entityList.postTaskRunCleanup(entityX);
                          else
                            for(AbstractList list : activeLists)
                              if(list.parentEntity != null && list.parentEntity.entityName.equals(entityX.entityName)) {
                                if(list.isEntityList) {
                                  EntityList entityList = (EntityList)list;
                                  entityList.postTaskRunCleanup(entityX);
                                }
                                else {
                                  ((NodeList)list).getNodes(true);
                                  if(getPreviousList() != null && getPreviousList().isEntityList && Content.getInstance().refresh)
                                    ((EntityList)getPreviousList()).refreshList();
                                }
                              }
                          runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              // Marking the row completed makes Delete and a second Finish skip
                              // it, and lets onDismiss remove its file.
                              completedArray.set(ix, TRUE);
                              deletedArray.set(ix, FALSE);
                              StringBuilder html = new StringBuilder();
                              html.append("<html><body>");
                              html.append("<b>").append(taskTitle).append("</b>");
                              html.append("<br><u><font color=gray>").append(taskTimestamp).append("</font></u>");
                              html.append("<br><i>").append(entityTitle).append("</i>");
                              html.append("<br>").append("<font color=#00897b>").append(displayUtilities.getStringResource("Task completed successfully")).append("</font>");
                              html.append("</body></html>");
                              checkbox.setText(Html.fromHtml(html.toString()));
                              // Disabled so a finished task cannot be checked and run again.
                              checkbox.setEnabled(false);
                              checkbox.invalidate();
                            }
                          });
                        }
                        if(isSparkDashSupported)
                          try {
                            JSONObject eventData = new JSONObject();
                            eventData.put("task", task);
                            eventData.put("status", success ? "ok" : "error");
                            eventData.put("message", Content.getInstance().message);
                            eventData.put("data", taskData);
                            postToDash("Task", eventData);
                          }
                          catch(Exception e) {
                            reportException(e);
                          }
                      }
                    }
                    catch(Exception e) {
                      reportException(e);
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          // On an exception the row stays uncompleted, so its file is kept and the
                          // task can be retried later.
                          completedArray.set(ix, FALSE);
                          deletedArray.set(ix, FALSE);
                          StringBuilder html = new StringBuilder();
                          html.append("<html><body>");
                          html.append("<b>").append(taskTitle).append("</b>");
                          html.append("<br><u><font color=gray>").append(taskTimestamp).append("</font></u>");
                          html.append("<br><i>").append(entityTitle).append("</i>");
                          html.append("<br>").append("<font color=#e84e40>").append(displayUtilities.getStringResource("Task error:")).append(" ").append(Utilities.getExceptionMessage(e)).append("</font>");
                          html.append("</body></html>");
                          checkbox.setText(Html.fromHtml(html.toString()));
                          checkbox.invalidate();
                        }
                      });
                    }
                    finally {
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          // The visible rows only pick up the model checkbox changes when they are
                          // rebound.
                          list.invalidateViews();
                        }
                      });
                    }
                  }
                };
                execute.run();
                // Called from the pool thread after each queued entity.
                hideProgressDialog();
              }
            }
          else
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showInformation(displayUtilities.getStringResource("The network or server is unavailable to run queued tasks."));
              }
            });
      }
    };
    // Deleting only marks the rows. The files are removed in onDismiss, so nothing is lost until
    // the dialog closes.
    final Runnable deleteRunnable = new Runnable() {
      @Override
      public void run() {
        if(!isFinishing()) {
          for(int i = 0; i < offlineQueueData.size(); i++) {
            AppCompatCheckBox checkbox = checkboxArray.get(i);
            Boolean completed = completedArray.get(i), deleted = deletedArray.get(i);
            if(checkbox.isChecked() && !completed && !deleted) {
              String taskTitle = taskTitleArray.get(i), taskTimestamp = taskTimestampArray.get(i), entityTitle = entityTitleArray.get(i);
              completedArray.set(i, FALSE);
              deletedArray.set(i, TRUE);
              StringBuilder html = new StringBuilder();
              html.append("<html><body>");
              html.append("<b>").append(taskTitle).append("</b>");
              html.append("<br><u><font color=gray>").append(taskTimestamp).append("</font></u>");
              html.append("<br><i>").append(entityTitle).append("</i>");
              html.append("<br>").append("<font color=maroon>").append(displayUtilities.getStringResource("Task deleted")).append("</font>");
              html.append("</body></html>");
              //noinspection WrongConstant
              checkbox.setPaintFlags(checkbox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
              checkbox.setText(Html.fromHtml(html.toString()));
              checkbox.setEnabled(false);
              checkbox.invalidate();
            }
          }
          // Rebinds the rows so they show the marked text and disabled state.
          list.invalidateViews();
        }
      }
    };
    // AlertDialog buttons dismiss the dialog after their listener runs. Finish and Delete get View
    // listeners in onShow so they leave it open; Close keeps this listener and dismisses.
    final DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        //intentionally empty; the button click listeners are replaced once the dialog is shown
      }
    };
    // The old dialog's dismiss listener still runs and cleans up its own rows.
    if(queueDialog != null && queueDialog.isShowing())
      queueDialog.cancel();
    queueDialog = new AlertDialog.Builder(this).create();
    queueDialog.setTitle(displayUtilities.getStringResource("Queued Tasks"));
    queueDialog.setView(panel);
    // Back and outside touches cannot close it, so leaving always goes through Close and the
    // cleanup in onDismiss.
    queueDialog.setCancelable(false);
    queueDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface view) {
        if(!isFinishing())
          if(!offlineQueueData.isEmpty()) {
            // i counts original positions; removal goes through the iterator, so the status lists
            // stay indexed as they were built.
            int i = 0;
            for(Iterator<String> iter = offlineQueueData.iterator(); iter.hasNext();) {
              String file = iter.next();
              Boolean completed = completedArray.get(i);
              Boolean deleted = deletedArray.get(i);
              if(completed || deleted) {
                deleteFile(file);
                iter.remove();
              }
              i++;
            }
            // Persists the shortened queue after completed and deleted entries are removed.
            storeOfflineData();
            queueDialog = null;
          }
      }
    });
    queueDialog.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("Finish"), doNothing); //listener overridden below
    queueDialog.setButton(DialogInterface.BUTTON_NEUTRAL, displayUtilities.getStringResource("Close"), doNothing);
    queueDialog.setButton(DialogInterface.BUTTON_NEGATIVE, displayUtilities.getStringResource("Delete"), doNothing); //listener overridden below
    queueDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // Buttons only exist once the dialog is shown, so their listeners are swapped here.
        if(!isFinishing() && queueDialog != null && queueDialog.isShowing()) {
          queueDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // The progress dialog goes up before the background run, which hides it.
              showProgressDialog(displayUtilities.translateText("Running") + "...");
              runOnPoolThread(submitRunnable);
            }
          });
          queueDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              deleteRunnable.run();
            }
          });
        }
      }
    });
    if(!isFinishing())
      queueDialog.show();
  }

  /**
   * CRLF must be replaced first, so that "a\r\nb" becomes "a<p/>b". Replacing LF first would give
   * "a<br/><br/>b". Null yields an empty span.
   */
  final Spanned convertText(String text) {
    return text == null ? Html.fromHtml("<html></html>") : Html.fromHtml(text.replaceAll(CRLF, "<p/>").replaceAll(CR, "<br/>").replaceAll(LF, "<br/>"), htmlImageGetter, htmlTagHandler);
  }

  final void showSnackbar(CharSequence msg, int duration) {
    // No action; the color -1 is unused without action text.
    showSnackbar(msg, duration, null, -1, null);
  }

  final void showSnackbar(CharSequence msg, int duration, CharSequence actionText, int actionTextColor, View.OnClickListener actionListener) {
    // The message is parsed as HTML. Null or blank messages are ignored, as is any call while
    // finishing.
    if(!isFinishing() && msg != null && !msg.toString().trim().isEmpty())
      Snackbar.make(canvas, Html.fromHtml(msg.toString()), duration).setAction(actionText, actionListener).setActionTextColor(actionTextColor).show();
  }

  final void showInformation(String msg) {
    if(!isFinishing() && msg != null && !msg.trim().isEmpty()) {
      hideProgressDialog();
      // Only one alert is kept. Cancelling the previous one runs its cancel listener.
      if(alert != null && alert.isShowing())
        alert.cancel();
      alert = new AlertDialog.Builder(this).create();
      alert.setTitle(displayUtilities.getStringResource("Information"));
      alert.setIcon(informationIcon);
      alert.setMessage(convertText(msg));
      alert.setCancelable(true);
      alert.setCanceledOnTouchOutside(true);
      // resetClickLock runs on back press or an outside touch.
      alert.setOnCancelListener(resetClickLock);
      if(!isFinishing())
        alert.show();
    }
  }

  final void showWarning(String msg) {
    if(!isFinishing() && msg != null && !msg.trim().isEmpty()) {
      hideProgressDialog();
      if(alert != null && alert.isShowing())
        alert.cancel();
      alert = new AlertDialog.Builder(this).create();
      alert.setTitle(displayUtilities.getStringResource("Warning"));
      alert.setIcon(warningIcon);
      alert.setMessage(convertText(msg));
      alert.setCancelable(true);
      alert.setCanceledOnTouchOutside(true);
      alert.setOnCancelListener(resetClickLock);
      if(!isFinishing())
        alert.show();
    }
  }

  final void showError(String msg) {
    if(!isFinishing() && msg != null && !msg.trim().isEmpty()) {
      hideProgressDialog();
      if(alert != null && alert.isShowing())
        alert.cancel();
      alert = new AlertDialog.Builder(this).create();
      alert.setTitle(displayUtilities.getStringResource("Error"));
      alert.setIcon(warningIcon);
      alert.setMessage(convertText(msg));
      alert.setCancelable(true);
      alert.setCanceledOnTouchOutside(true);
      alert.setOnCancelListener(resetClickLock);
      if(!isFinishing())
        alert.show();
    }
  }

  /**
   * Unlike the other alerts, a blank message is still shown and is not converted from HTML.
   */
  final void showConfirm(String msg, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
    if(alert != null && alert.isShowing())
      alert.cancel();
    alert = new AlertDialog.Builder(this).create();
    alert.setTitle(displayUtilities.getStringResource("Confirm"));
    alert.setIcon(confirmIcon);
    alert.setMessage(msg);
    alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("Yes"), yes);
    alert.setButton(DialogInterface.BUTTON_NEGATIVE, displayUtilities.getStringResource("No"), no);
    // Not cancellable, so the user must answer Yes or No. The field is cleared when the dialog is
    // dismissed.
    alert.setCancelable(false);
    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface view) {
        alert = null;
      }
    });
    if(!isFinishing())
      alert.show();
  }

  final void showDialog(String title, View content) {
    if(!isFinishing()) {
      hideProgressDialog();
      if(dialog != null && dialog.isShowing())
        dialog.cancel();
      dialog = new AppCompatDialog(this);
      dialog.setTitle(title);
      // Content fills the dialog in both directions.
      dialog.setContentView(content, AbstractList.fill_fill);
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      dialog.setOnCancelListener(resetClickLock);
      if(!isFinishing())
        dialog.show();
    }
  }

  final void hideDialog() {
    if(!isFinishing()) {
      hideProgressDialog();
      if(!isFinishing()) {
        dialog.dismiss();
        // Replacing the content detaches the previous view from this dialog, so the same view can
        // be passed to showDialog again.
        dialog.setContentView(new AppCompatTextView(this));
        dialog = null;
      }
    }
  }

  final void showWebDialog(String title, String content, WebViewClient client, Runnable dismissRunnable, boolean useBrowserForExternalLinks, boolean enableZoom, boolean showZoomControls) {
    // Null or empty content shows nothing and leaves any current web dialog open.
    if(!isFinishing() && content != null && content.length() != 0) {
      hideProgressDialog();
      if(webDialog != null)
        webDialog.dismiss();
      webDialog = new WebDialog(this, title, content, client, dismissRunnable, useBrowserForExternalLinks, enableZoom, showZoomControls);
      if(!isFinishing())
        webDialog.show();
    }
  }

  final void showLocationDialog(Field field) {
    if(!isFinishing())
      if(!isLocationPermitted())
        showPermissionFailure(displayUtilities.getStringResource("Location services are not available to show the location dialog. Please enable them in Android settings and app permissions, then restart the app."));
      else {
        hideProgressDialog();
        if(isLocationDialogOpen())
          locationDialog.dismiss();
        locationDialog = new LocationDialog(this, field);
        // The dialog's own location request is checked against the device settings before it is
        // used.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
            .addLocationRequest(locationDialog.locationRequest)
            .setAlwaysShow(true);
        checkLocationSettings(googleApiClient, builder, 22);
      }
  }
}
