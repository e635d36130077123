package spark.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import org.json.JSONObject;
import spark.client.core.Attribute;
import spark.client.core.AttributeSchema;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntitySchema;

public final class EntityList extends AbstractList {
    int count = 0;
    transient ActionDialog chartDialog;
    transient FilterDialog filterDialog;
    transient WebView webContent;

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
                while (width * height > 300000) {
                    width *= 0.98;
                    height *= 0.98;
                }
                width = (int) ((float) width / density);
                height = (int) ((float) height / density);
                String type = "";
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
                for (Iterator<Map.Entry<String, ArrayList<Object>>> iter = data.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry<String, ArrayList<Object>> entry = iter.next();
                    String seriesAttribute = entry.getKey();
                    AttributeSchema attributeSchema = entitySchema.attributes.get(seriesAttribute);
                    if (attributeSchema != null) {
                        String seriesLabel = attributeSchema.getLabel();
                        seriesLabel = Controller.getInstance().displayUtilities.getStringResource(seriesLabel);
                        seriesLabel = seriesLabel.replaceAll(" ", "+");
                        chartSeries.append(seriesLabel);
                        for (Iterator<Object> iter2 = entry.getValue().iterator(); iter2.hasNext(); ) {
                            Object seriesElementValue = iter2.next();
                            chartData.append(seriesElementValue);
                            if (iter2.hasNext()) chartData.append(",");
                            minValue = Math.min(minValue, Double.valueOf(seriesElementValue.toString().replace(",", "")));
                            maxValue = Math.max(maxValue, Double.valueOf(seriesElementValue.toString().replace(",", "")));
                        }
                        chartColors.append(colors[index]);
                        if (chartContentType.equals("area"))
                            chartMarkers.append("B,").append(colors[index]).append(",").append(index).append(",0,12,0");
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
            FrameLayout chartPanel = new FrameLayout(Controller.getInstance());
            if (chartComponent != null)
                chartPanel.addView(chartComponent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            chartDialog = new ActionDialog(Controller.getInstance());
            chartDialog.addView(chartPanel, wrap_wrap);
        }
    }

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

    final void showFilter(HeaderLabel headerLabel) {
        showFilter(headerLabel.colName, headerLabel.headerText.getText().toString(), headerLabel.isIconHeader);
    }
}
