package spark.android.ui;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.common.core.Utilities;

public final class Controller extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    static final LinearLayout.LayoutParams fill_wrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    static final LinearLayout.LayoutParams fill_fill1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
    transient SharedPreferences clientPreferences;
    ArrayList<AbstractList> activeLists = new ArrayList<>();
    transient AbstractList.ActionDialog settingsDialog;
    transient DisplayUtilities displayUtilities;
    transient MapAdapter mapAdapter;
    String apiLicenseKey;
    public boolean isLocationSupported;
    public boolean isMappingSupported;
    public boolean isLandscapeSupported;
    boolean allowSplitScreen;

    final void showSettings() {
        hideProgressDialog();
        final ArrayList<Field> preferencesFields = getPreferenceFields();
        final ArrayList<Attribute> settingsAttrs = Content.getInstance().activeContent.contentHomeSettings;
        // The form lists the content's own settings first and the local preferences after them, in
        // one array sized for both. The second loop continues from the index the first one leaves
        // off at.
        final Field[] fields = new Field[preferencesFields.size() + settingsAttrs.size()];
        int i = 0;
        for (final Attribute attr : settingsAttrs) {
            final String value = clientPreferences.getString(Content.getInstance().activeContent.contentTitle + ":**settings**:" + attr.name, attr.value);
            fields[i] = new Field(null, attr.name, attr.label, attr.instruction, attr.type, attr.length, attr.decimals,
                    attr.editable, attr.required, attr.visible, attr.monitored, value, attr.choices, attr.calculation, attr.pattern);
            i ++;
        }
        for (final Field field : preferencesFields) fields[i++] = field;
        final String settingsInstructions = displayUtilities.getStringResource("Change the settings, then tap Save");
        // With no list open, a temporary NodeList hosts the dialog. closeList records this so
        // cancel can deallocate that list again.
        final boolean closeList = getActiveList() == null;
        if (closeList) activeLists.add(new NodeList(null));
        final FieldPanel fieldPanel = new FieldPanel(fields, true, false, "horizontal", settingsInstructions);
        // An open logon dialog is hidden while settings are shown. Cancel recreates and re-shows
        // it, based on this flag captured now.
        final boolean logonDialogOpen = getActiveList().isNodeList && ((NodeList) getActiveList()).logonDialog != null;
        if (logonDialogOpen) getActiveList().showActionDialog(false, null, ((NodeList) getActiveList()).logonDialog,false);
        final Runnable cancel = new Runnable() {
            public void run() {
                // A null settingsDialog means the dialog was already dismissed, so a second cancel
                // does nothing.
                if (settingsDialog != null && getActiveList() != null) {
                    getActiveList().showActionDialog(false, null, settingsDialog,false);
                    // Clearing the dialog, its tag and the field panel waits 500 ms. It is skipped
                    // if the activity is finishing by then.
                    runOnUiThreadDelayed(new Runnable() {
                        public void run() {
                            if (!isFinishing() && settingsDialog != null) {
                                settingsDialog.setTag(null);
                                settingsDialog = null;
                                fieldPanel.dealloc();
                                if (getActiveList() != null) {
                                    if (logonDialogOpen) {
                                        ((NodeList) getActiveList()).createLogonDialog();
                                        ((NodeList) getActiveList()).showLogonDialog(false);
                                    }
                                    if (closeList) getActiveList().dealloc();
                                }
                            }
                        }
                    }, 500L);
                }
            }
        };
        final Runnable execute = new Runnable() {
            public void run() {
                if (settingsDialog != null) {
                    try {
                        final HashMap<String, Object> settings = new HashMap<>();
                        for (final Field field : fields) {
                            // Only content settings go to the content handler. Fields whose names
                            // carry the "**preferences**:" prefix, and special field types, are
                            // left out.
                            if (!Attribute.isSpecialAttribute(field.fieldType) && !field.fieldName.startsWith("**preferences**:"))
                                settings.put(field.fieldName, field.getValue());
                        }
                        // The handler runs before anything is written to SharedPreferences. If it
                        // throws, no setting or preference is saved, the warning is shown and the
                        // dialog stays open.
                        Content.getInstance().activeContentHandler.settings(settings);
                        // This is read before the edit is applied so a change in clustering can be
                        // detected after saving.
                        final boolean isClusterMarkersPre = clientPreferences.getBoolean("**preferences**:clusterMarkers", true);
                        final SharedPreferences.Editor preferencesEdit = clientPreferences.edit();
                        for (final Field field : fields) {
                            if (!Attribute.isSpecialAttribute(field.fieldType)) {
                                final int type = field.fieldType;
                                String key = field.fieldName;
                                final Object value =  field.getValue();
                                // Content settings are always stored as strings under the
                                // per-content key. A null value removes the key, so the attribute
                                // default returns next time.
                                if (!key.startsWith("**preferences**:")) {
                                    key = Content.getInstance().activeContent.contentTitle + ":**settings**:" + key;
                                    if (value != null) preferencesEdit.putString(key, value.toString());
                                    else preferencesEdit.remove(key);
                                } else if (value != null) {
                                    // Checkable preferences are stored as booleans because they
                                    // are read back with getBoolean. A string stored under the
                                    // same key would make getBoolean throw ClassCastException.
                                    if (Attribute.isCheckableAttribute(type)) preferencesEdit.putBoolean(key, Boolean.parseBoolean(value.toString()));
                                    else preferencesEdit.putString(key, value.toString());
                                    // After choosing a navigation app that is not installed, the
                                    // user is offered its store page. Declining changes nothing;
                                    // the choice stays saved either way.
                                    if (key.equals("**preferences**:navigation")) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                // These cases must match the choice names listed for
                                                // the navigation field in getPreferenceFields. A
                                                // value with no matching case shows nothing.
                                                switch (value.toString()) {
                                                    case "Google": 
                                                        if (!isAppInstalled("com.google.android.apps.maps")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Google Navigation was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "Waze": 
                                                        if (!isAppInstalled("com.waze")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Waze was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "Navigon": 
                                                        if (!isAppInstalled("com.navigon.navigator_one")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.navigon.navigator_one")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Navigon was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "TomTom": 
                                                        if (!isAppInstalled("com.tomtom.mydrive")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tomtom.mydrive")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("TomTom was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "MapFactor": 
                                                        if (!isAppInstalled("com.mapfactor.navigator")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mapfactor.navigator")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("MapFactor was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "MAPS.ME": 
                                                        if (!isAppInstalled("com.mapswithme.maps.pro")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mapswithme.maps.pro")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Maps.me was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "Navmii": 
                                                        if (!isAppInstalled("com.navfree.android.OSM.USA")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.navfree.android.OSM.USA")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Navmii was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "OsmAnd": 
                                                        if (!isAppInstalled("net.osmand")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.osmand")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("OsmAnd was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "Sygic": 
                                                        if (!isAppInstalled("com.sygic.incar")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sygic.incar")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("Sygic was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                    case "HERE": 
                                                        if (!isAppInstalled("com.here.app.maps")) {
                                                            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.here.app.maps")));
                                                                }
                                                            };
                                                            showConfirm(displayUtilities.getStringResource("HERE was not found. Do you want to install it?"), yes, null);
                                                        }
                                                        break;
                                                }
                                            }
                                        });
                                    }
                                } else preferencesEdit.remove(key);
                            }
                        }
                        // apply() writes to disk asynchronously, but the in-memory values are
                        // updated at once. The getBoolean calls below therefore see the new
                        // values.
                        preferencesEdit.apply();
                        // Destination line and pulsing circles are applied to the open map right
                        // away. Clustering is not; the user is only told to reopen the map.
                        if (isMapOpen()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mapAdapter.destinationLine != null) mapAdapter.destinationLine.setVisible(clientPreferences.getBoolean("**preferences**:destinationLine", true));
                                    if (mapAdapter.circleAnimator != null) {
                                        if (clientPreferences.getBoolean("**preferences**:pulsatingCircles", true)) {
                                            if (!mapAdapter.circleAnimator.isRunning()) mapAdapter.circleAnimator.start();
                                        } else if (mapAdapter.circleAnimator.isRunning()) mapAdapter.circleAnimator.end();
                                    }
                                    final boolean isClusterMarkersPost = clientPreferences.getBoolean("**preferences**:clusterMarkers", true);
                                    if (isClusterMarkersPre != isClusterMarkersPost) showInformation(displayUtilities.getStringResource("Close and re-open map to see cluster changes."));
                                }
                            });
                        }
                        // When translation is off, the language cache is removed after saving.
                        if (!clientPreferences.getBoolean("**preferences**:translate", false)) removeLanguageCache();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Every open list picks up the unit and count preferences, then is
                                // redrawn. Imperial defaults to true, so lists show imperial units
                                // until the preference is turned off.
                                for (AbstractList list : activeLists) {
                                    ((AbstractListAdapter) list.listBox.getAdapter()).showingMetric = !Controller.getInstance().clientPreferences.getBoolean("**preferences**:imperial", true);
                                    ((AbstractListAdapter) list.listBox.getAdapter()).showCounts = clientPreferences.getBoolean("**preferences**:showCounts", true);
                                    list.listBox.invalidateViews();
                                }
                                // The dialog closes only after a successful save. On an exception,
                                // cancel is not run and the entered values stay on screen.
                                cancel.run();
                            }
                        });
                    } catch (final Exception exc) {
                        reportException(exc);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showWarning(Utilities.getExceptionMessage(exc));
                            }
                        });
                    }
                }
            }
        };
        // The dialog must be assigned before the buttons are created and shown. execute and cancel
        // both do nothing while settingsDialog is null.
        settingsDialog = new AbstractList.ActionDialog(this);
        final ViewGroup buttonPanel = getActiveList().createActionDialogButtons(execute, cancel, displayUtilities.getStringResource("Save"), settingsDialog, false);
        // 1 is LinearLayout.VERTICAL: the field panel sits above the button row.
        settingsDialog.setOrientation(1);
        // The field panel takes the remaining height with weight 1, and the buttons keep their own
        // height.
        settingsDialog.addView(fieldPanel, AbstractList.fill_fill1);
        settingsDialog.addView(buttonPanel, AbstractList.fill_wrap);
        settingsDialog.setBackgroundColor(DisplayUtilities.grayBackground);
        // The tag holds the field panel until cancel clears it together with settingsDialog.
        settingsDialog.setTag(fieldPanel);
        getActiveList().showActionDialog(true, displayUtilities.getStringResource("Settings"), settingsDialog,false);
        // The content handler's hook runs after the dialog is shown and receives the fields built
        // above.
        if (Content.getInstance().activeContentHandler instanceof AbstractContentHandler) ((AbstractContentHandler) Content.getInstance().activeContentHandler).onShowSettings(fieldPanel.getFieldsMap());
    }

    /**
     * Builds the local preference fields, each prefilled from SharedPreferences. The default
     * passed here must equal the default used wherever the same key is read elsewhere. For
     * example, clusterMarkers, showCounts, destinationLine and pulsatingCircles default to true;
     * translate defaults to false.
     */
    final ArrayList<Field> getPreferenceFields() {
        final ArrayList<Field> preferences = new ArrayList<>();
        // Divider names carry no "**preferences**:" prefix, so the save loop does not treat them
        // as preferences.
        final Field divPref = new Field(null, "preferencesDiv", "Preferences", null, 50, 0, 0, false, false, true, false, null, null, null, null);
        preferences.add(divPref);
        final boolean showCountsValue = clientPreferences.getBoolean("**preferences**:showCounts", true);
        final Field showCounts = new Field(null, "**preferences**:showCounts", "Show Record Counts", "Show record counts in lists.", 7, 0, 0, true, false, true, false, Boolean.toString(showCountsValue), null, null, null);
        preferences.add(showCounts);
        // Dual screen is offered only when the app both allows split screen and supports
        // landscape.
        if (allowSplitScreen && isLandscapeSupported) {
            final boolean dualScreenLandscapeValue = clientPreferences.getBoolean("**preferences**:dualScreenLandscape", true);
            final Field dualScreenLandscape = new Field(null, "**preferences**:dualScreenLandscape", "Dual Screen in Landscape", "Show split screen when in landscape orientation.", 7, 0, 0, true, false, true, false, Boolean.toString(dualScreenLandscapeValue), null, null, null);
            preferences.add(dualScreenLandscape);
        }
        // Translation is offered only with a non-empty license key and a default language other
        // than English. The label names the device's display language, for example "Auto Translate
        // to Deutsch".
        if (apiLicenseKey != null && !apiLicenseKey.isEmpty() && !Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
            final boolean translateValue = clientPreferences.getBoolean("**preferences**:translate", false);
            final Field translate = new Field(null, "**preferences**:translate", "Auto Translate to " + Locale.getDefault().getDisplayLanguage(), "Auto translate labels and messages. Use of this feature may slow down the app the first time translations are done.", 7, 0, 0, true, false, true, false, Boolean.toString(translateValue), null, null, null);
            preferences.add(translate);
        }
        // All map preferences appear only when both mapping and location are supported. Without
        // them, the map keys keep whatever value is already stored or their defaults.
        if (isMappingSupported && isLocationSupported) {
            final Field divMap = new Field(null, "mapDiv", "Maps", null, 50, 0, 0, false, false, true, false, null, null, null, null);
            preferences.add(divMap);
            final boolean imperialValue = clientPreferences.getBoolean("**preferences**:imperial", true);
            final Field imperial = new Field(null, "**preferences**:imperial", "Imperial Units", "Use Imperial units instead of Metric for distance.", 7, 0, 0, true, false, true, false, Boolean.toString(imperialValue), null, null, null);
            preferences.add(imperial);
            final boolean clusterMarkersValue = clientPreferences.getBoolean("**preferences**:clusterMarkers", true);
            final Field clusterMarkers = new Field(null, "**preferences**:clusterMarkers", "Cluster Map Markers", "Cluster the map markers when zoomed out.", 7, 0, 0, true, false, true, false, Boolean.toString(clusterMarkersValue), null, null, null);
            preferences.add(clusterMarkers);
            final boolean destinationLineValue = clientPreferences.getBoolean("**preferences**:destinationLine", true);
            final Field destinationLine = new Field(null, "**preferences**:destinationLine", "Show Line to Destination", "Show red line from your location to destination.", 7, 0, 0, true, false, true, false, Boolean.toString(destinationLineValue), null, null, null);
            preferences.add(destinationLine);
            final boolean pulsatingCirclesValue = clientPreferences.getBoolean("**preferences**:pulsatingCircles", true);
            final Field pulsatingCircles = new Field(null, "**preferences**:pulsatingCircles", "Show Pulsating Circles", "Show blue circles radiating out from your location.", 7, 0, 0, true, false, true, false, Boolean.toString(pulsatingCirclesValue), null, null, null);
            preferences.add(pulsatingCircles);
            final boolean fitOnMapValue = clientPreferences.getBoolean("**preferences**:fitOnMap", false);
            final Field fitOnMap = new Field(null, "**preferences**:fitOnMap", "Fit All on Map", "Zoom map to fit all markers when opening the map.", 7, 0, 0, true, false, true, false, Boolean.toString(fitOnMapValue), null, null, null);
            preferences.add(fitOnMap);
            final boolean showNearestOnMapValue = clientPreferences.getBoolean("**preferences**:showNearestOnMap", true);
            final Field showNearestOnMap = new Field(null, "**preferences**:showNearestOnMap", "Show Nearest on Map", "Center on nearest marker when opening the map.", 7, 0, 0, true, false, true, false, Boolean.toString(showNearestOnMapValue), null, null, null);
            preferences.add(showNearestOnMap);
            // Navigation is stored as a string and defaults to "Google". Each name in the choices
            // string must match a case in the save handler's switch, or no install prompt is shown
            // for it.
            final String navigationValue = clientPreferences.getString("**preferences**:navigation", "Google");
            final Field navigation = new Field(null, "**preferences**:navigation", "Navigation", "Select the app to use for turn-by-turn navigation.", 8, 0, 0, true, false, true, false, navigationValue, "Google | Waze | Navigon | Navmii | OsmAnd | Sygic | MapFactor | MAPS.ME | HERE", null, null);
            preferences.add(navigation);
        }
        return preferences;
    }

}
