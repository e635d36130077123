package spark.android.ui;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.HashMap;
import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntitySchema;

public final class EntityList extends AbstractList
{
  transient AppCompatImageView deleteButton, insertButton, cancelButton, chartButton, distanceButton, filterButton, mapButton,
          saveButton;
  transient ArrayList<String> listAttributes;
  transient HashMap<String, String> listSelections;
  transient HashMap<String, Object> listSelectionData;
  transient WebView webContent;
  transient boolean navigating = false;
  transient int locationsFound = 0, totalRecords = 0;
  transient FieldPanel filterFields;
  transient ArrayList<String> hiddenGroups = new ArrayList<>(4);
  transient FilterDialog filterDialog;

  /** Fetches the entity image, then updates the given records on a pool thread and counts those with a location. **/
  final void getEntityImagesAndLocations(final ArrayList<Entity> entityRecords)
  {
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
                      && Content.getInstance().getEntitySchema(parentEntity.entityName).showMapOnly)
              {
                while(!Controller.getInstance().isMapOpen()); // wait for map activity to start
                Controller.getInstance().mapAdapter.updateItems(false);
              }
            }});
          Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        }
      };
      Controller.getInstance().runOnPoolThreadDelayed(fetchThread, 500);
    }
  }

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

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  final boolean buildWebView(Attribute attr, boolean restoring)
  {
    boolean success = true;
    String url = (String) items.get(0).entityData.get(attr.name);
    if(url != null)
    {
      if(attr.type == 21)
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

  @Override
  void disposeDialogs()
  {
    if(taskListPopup != null && taskListPopup.isShowing()) { taskListPopup.cancel(); taskListPopup = null; }
    super.disposeDialogs();
  }

  @Override
  final void dealloc()
  {
    Controller.getInstance().removeLocationListeners(navigating);
    if(webContent != null)
    {
      footer.removeView(webContent);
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
