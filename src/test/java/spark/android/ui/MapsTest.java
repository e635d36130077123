/*
 * Drives the running app under Robolectric through its map and location features. startAt grants
 * location permission and simulates a GPS fix before the app starts. Each test opens lists by
 * clicking home rows, waits for asynchronous state with RunningApp.waitFor, and then checks
 * MapAdapter, list and dialog fields directly. Helpers lay the decor view out at 480 by 800 so
 * rows and map views exist, search views by text or type, and respect the controller's click lock.
 * startAt sets the shared fields app, c and locationManager, so it must run before any other
 * helper.
 */
package spark.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import spark.client.core.Content;
import spark.client.core.Entity;

/**
 * Maps and location: the map of a list or a record (markers, clusters, map types, compass, the
 * dash server's devices), sort by distance, navigate to, the small maps of the detail view and the
 * node list header, and background location reporting. Suppliers (Inventory) and companies
 * (Directory) carry a LOCATION attribute; Ridge Office Supply is in Spokane, Cascade Paper Co. in
 * Tacoma.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    /**
     * Expected marker and camera positions; assertAt compares against them within 1e-6 degrees, so
     * they must match the stored record locations to that precision.
     */
    static final LatLng TACOMA = new LatLng(47.2529, -122.4443), SPOKANE = new LatLng(47.6588, -117.426);
    /**
     * Stays null until startAt runs, which is why tearDown checks app before stopping it.
     */
    RunningApp app;
    Controller c;
    LocationManager locationManager;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.stop();
    }

    /** A device with location: the platform defines the permission, it is granted, GPS is on and has a fix. */
    void startAt(int item, double lat, double lon) throws Exception {
        // The permission is registered with the shadow package manager before it is granted, so
        // permission checks find a defined and granted permission.
        PermissionInfo fine = new PermissionInfo();
        fine.name = Manifest.permission.ACCESS_FINE_LOCATION;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(fine);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // a device always has the sticky battery broadcast the map reads
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // GPS is enabled and given a fix before RunningApp.start, so the app can read a location
        // from its first launch.
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveTo(lat, lon);
        app = RunningApp.start(item);
        c = app.controller;
        // A non-empty home list is required because row() must find the entity rows the tests
        // click next.
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null && !c.getActiveList().items.isEmpty());
    }

    void moveTo(double lat, double lon) {
        // The fix gets a recent timestamp and a 5 m accuracy; simulateLocation hands it to the
        // location manager, and idle lets the app process it before the caller asserts.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        RunningApp.idle();
    }

    /** Lays the screen out as a device would draw it. */
    void layout() {
        View root = c.getWindow().getDecorView();
        // Exact 480 by 800 specs force a full measure and layout pass, so the RecyclerView binds
        // rows into that area and views get non-zero sizes.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The row view of the active list's item named name (a home entity or a record's "name"). */
    View row(String name) throws Exception {
        AbstractList list = c.getActiveList();
        for (int i = 0; i < list.items.size(); i++) {
            Entity e = list.items.get(i);
            // Home rows match on entityName and record rows on their name data value; the first
            // match wins, so with duplicate names the earlier row is returned.
            if (name.equals(e.entityName) || name.equals(e.entityData.get("name"))) {
                final int position = i;
                // Scrolling alone does not create the view holder, so each poll of the wait lays
                // the screen out again until the holder for that position exists.
                list.listBox.scrollToPosition(i);
                RunningApp.waitFor("row " + name, () -> { layout(); return list.listBox.findViewHolderForAdapterPosition(position) != null; });
                return list.listBox.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // When no item matches, the test fails here instead of the helper returning null.
        throw new AssertionError("no row " + name);
    }

    /** Clicks once the app takes clicks again (it locks them for 600 ms after each). */
    void click(View view) throws Exception {
        // Polling lets the 600 ms lock run out; performClick returns false when the view has no
        // click listener, which the assertion catches.
        RunningApp.waitFor("clicks", () -> !c.clickLocked);
        assertTrue(view.performClick());
    }

    EntityList openList(String entity, int rows) throws Exception {
        click(row(entity));
        // Both the entity-list flag and the expected row count are checked, because until then the
        // active list may still be home or only partly loaded.
        RunningApp.waitFor(entity, () -> c.getActiveList().isEntityList && c.getActiveList().items.size() == rows);
        EntityList list = (EntityList) c.getActiveList();
        // the records' locations are read after the list shows; the map button shows when they are
        RunningApp.waitFor("the map button", () -> list.mapButton.getVisibility() == View.VISIBLE);
        return list;
    }

    MapAdapter openMap(EntityList list) throws Exception {
        click(list.mapButton);
        return mapShown();
    }

    MapAdapter mapShown() throws Exception {
        // Polls until the adapter's map field is non-null; the layout that follows gives the map
        // view and its toolbar a size.
        RunningApp.waitFor("the map", () -> c.mapAdapter.map != null);
        layout();
        return c.mapAdapter;
    }

    /** Long-presses a row and clicks an item of its task list. */
    void task(String rowName, String item) throws Exception {
        EntityList list = (EntityList) c.getActiveList();
        // Long-press bypasses click(), so the click lock is waited out here as well.
        RunningApp.waitFor("clicks", () -> !c.clickLocked);
        row(rowName).performLongClick();
        RunningApp.idle();
        // The popup belongs to the list rather than the row, so its items are searched in the
        // popup's own window.
        click(find(list.taskListPopup.getWindow().getDecorView(), item, View.class));
    }

    static <T extends View> T find(View view, String text, Class<T> type) {
        // A null text matches any view of the given type; otherwise only a TextView with exactly
        // that text matches. The search is depth-first, checks a parent before its children, and
        // returns the first match.
        if (type.isInstance(view) && (text == null || (view instanceof TextView && text.equals(((TextView) view).getText().toString()))))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), text, type);
            if (found != null) return found;
        }
        return null;
    }

    static String names(AbstractList list) {
        StringBuilder names = new StringBuilder();
        // Each name is followed by a semicolon, so an order check is a single string comparison,
        // such as "Cascade Paper Co.;Ridge Office Supply;".
        for (int i = 0; i < list.items.size(); i++) names.append(list.items.get(i).entityData.get("name")).append(';');
        return names.toString();
    }

    static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }

    @Test
    public void listMapPlacesClusteredMarkersWithCompassAndMapType() throws Exception {
        // Starts item 2 at 47.66, -117.43, close to the SPOKANE constant, so Ridge Office Supply
        // is the nearer supplier.
        startAt(2, 47.66, -117.43);
        MapAdapter map = openMap(openList("suppliers", 2));
        // clustering is on by default: the cluster manager holds the items and renders each as a marker
        assertEquals(2, map.clusterManager.getAlgorithm().getItems().size());
        // The cluster renderer adds markers asynchronously, so the wait needs a marker for every
        // overlay entity, and exactly two entities.
        RunningApp.waitFor("the rendered markers", () -> {
            for (String id : map.entitiesOverlay.entityMap.keySet()) if (map.getMarker(id) == null) return false;
            return map.entitiesOverlay.entityMap.size() == 2;
        });
        for (String id : map.entitiesOverlay.entityMap.keySet())
            assertAt(id.contains("Ridge") ? SPOKANE : TACOMA, map.getMarker(id).getPosition());

        // the side list selects a record: distance shown, compass available
        assertEquals(2, map.mapListAdapter.getCount());
        // The side list's order is not fixed, so the Ridge position is worked out first: 0 if it
        // is the first item, otherwise 1.
        int ridge = ((Entity) map.mapListAdapter.getItem(0)).entityData.get("name").equals("Ridge Office Supply") ? 0 : 1;
        map.mapList.performItemClick(null, ridge, ridge);
        assertEquals("Ridge Office Supply", map.selectedEntity.entityData.get("name"));
        assertAt(SPOKANE, map.map.getCameraPosition().target);
        assertTrue(map.statsButton.getText().toString().endsWith("miles"));
        click(map.compassButton);
        assertTrue(map.compassMode);
        assertEquals(View.VISIBLE, map.compassOverlay.getVisibility());
        // The first back press only leaves compass mode; the map stays open until the second press
        // further down.
        c.onBackPressed();
        assertFalse(map.compassMode);

        // map type from the toolbar's layer button, kept in the preferences
        ViewGroup toolbar = (ViewGroup) map.mapView.getChildAt(2);
        click(((ViewGroup) toolbar.getChildAt(0)).getChildAt(0));
        RunningApp.idle();
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Hybrid", View.class));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.map.getMapType());
        // The chosen type is stored under the mapType preference key; the 0 default applies only
        // if nothing was saved.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, c.clientPreferences.getInt("**preferences**:mapType", 0));

        // Waits for the lock from the Hybrid click to clear before pressing back, then waits until
        // the map reports closed.
        RunningApp.waitFor("clicks", () -> !c.clickLocked);
        c.onBackPressed();
        RunningApp.waitFor("the map closed", () -> !c.isMapOpen());
    }

    /** Another device reports to the dash server, as the app's postToDash does. */
    void otherDevice(String clientID, String userID, String event) throws Exception {
        // The body carries a fixed position of 47.60, -122.30, this app's package name and an
        // event name such as Logon, Logout or Stop.
        HashMap<String, String> props = new HashMap<>();
        props.put("Content-Type", "application/json");
        JSONObject body = new JSONObject().put("clientID", clientID).put("userID", userID).put("appPackage", c.getPackageName())
            .put("latitude", 47.60).put("longitude", -122.30).put("eventName", event);
        NetworkHandler.getInstance().postUrlContent(c.sparkDash + "/ServiceAdapterDash?service=beacon", null, body.toString(), props);
    }

    @Test
    public void dashDevicesShowWithTheirStateAndLeave() throws Exception {
        startAt(1, 47.61, -122.33);
        // Clustering is switched off and committed before the map opens, so each record and device
        // gets its own marker.
        c.clientPreferences.edit().putBoolean("**preferences**:clusterMarkers", false).commit();
        // Two devices report with different events, which should give one logged-on and one
        // logged-out device.
        otherDevice("tablet-2", "ann", "Logon");
        otherDevice("phone-3", "bob", "Logout");
        NodeList home = (NodeList) c.getActiveList();
        RunningApp.waitFor("the logon dialog", () -> home.logonDialog != null && home.logonDialog.isShown());
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        // The first two EditTexts in view order are filled as the user name and the password.
        collect(home.logonDialog, fields);
        fields.get(0).setText("demo");
        fields.get(1).setText("demo");
        RunningApp.idle();
        click(find(home.logonDialog, "Login", View.class));
        // Logon counts as done once the active content holds a non-empty token.
        RunningApp.waitFor("the logon", () -> !Content.getInstance().activeContent.token.isEmpty());

        MapAdapter map = openMap(openList("companies", 3));
        // without clustering every record has its own marker
        assertEquals(3, map.mapMarkers.size());
        // Devices arrive from the dash server asynchronously, so the wait is for both device
        // markers.
        RunningApp.waitFor("the devices", () -> map.deviceMarkers.size() == 2);
        HashMap<String, String> colors = new HashMap<>();
        // Colours are keyed by user ID, so each user's device can be checked against the colour of
        // its DeviceState.
        for (MapAdapter.Device device : map.devices) colors.put(device.userID, device.color);
        assertEquals(MapAdapter.DeviceState.LoggedOn.color, colors.get("ann"));
        assertEquals(MapAdapter.DeviceState.LoggedOut.color, colors.get("bob"));

        // a device that stops leaves the map at the next refresh
        otherDevice("phone-3", "bob", "Stop");
        click(map.refreshButton);
        // After the Stop event and a refresh, tablet-2 must be the only device marker left.
        RunningApp.waitFor("the device gone", () -> map.deviceMarkers.keySet().equals(java.util.Collections.singleton("tablet-2")));
    }

    @Test
    public void distanceButtonOrdersRowsByDistanceAndItsCompassOpensTheMap() throws Exception {
        startAt(2, 47.66, -117.43);
        EntityList list = openList("suppliers", 2);
        assertEquals(View.VISIBLE, list.distanceButton.getVisibility());
        // Before sorting, Cascade comes first; sorting by distance from near Spokane should put
        // Ridge first.
        assertEquals("Cascade Paper Co.;Ridge Office Supply;", names(list));
        click(list.distanceButton);
        RunningApp.waitFor("navigating", () -> list.navigating);
        assertEquals("Ridge Office Supply;Cascade Paper Co.;", names(list));
        // Moving the fix to near Tacoma while navigating reorders the list as soon as moveTo has
        // idled, so Cascade is nearest again.
        moveTo(47.25, -122.44);
        assertEquals("Cascade Paper Co.;Ridge Office Supply;", names(list));

        // each row's compass opens the map in compass mode on its record
        RunningApp.waitFor("the compass button", () -> find(row("Cascade Paper Co."), null, AbstractListAdapter.ListItemCompassButton.class) != null);
        click(find(row("Cascade Paper Co."), null, AbstractListAdapter.ListItemCompassButton.class));
        MapAdapter map = mapShown();
        assertTrue(map.compassMode);
        assertEquals("Cascade Paper Co.", map.selectedEntity.entityData.get("name"));
    }

    @Test
    public void recordTaskListShowsItOnTheMapAndNavigatesToIt() throws Exception {
        startAt(2, 47.66, -117.43);
        openList("suppliers", 2);
        task("Cascade Paper Co.", "Navigate to");
        // Navigate to starts an activity whose navigation URI is built from the record's stored
        // latitude and longitude and uses mode d.
        Intent navigation = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("google.navigation:ll=47.2529,-122.4443&mode=d", navigation.getData().toString());

        task("Cascade Paper Co.", "Show on Map");
        MapAdapter map = mapShown();
        // Show on Map opens a map of that single record, selected and centred at its location.
        assertEquals(1, map.items.size());
        assertEquals("Cascade Paper Co.", map.selectedEntity.entityData.get("name"));
        assertAt(TACOMA, map.map.getCameraPosition().target);
        assertTrue(map.compassButton.isEnabled());
    }

    @Test
    public void nodeListHeaderAndDetailViewShowSmallMaps() throws Exception {
        startAt(2, 47.66, -117.43);
        EntityList list = openList("suppliers", 2);
        // a record with nodes opens its node list, whose empty header becomes the map widget
        click(row("Ridge Office Supply"));
        RunningApp.waitFor("the node list", () -> c.getActiveList().isNodeList && c.getActiveList().getWidgets() != null);
        NodeList nodes = (NodeList) c.getActiveList();
        // The node list's first widget is the map widget; its MapLite counts as ready once its map
        // is non-null.
        MapLite headerMap = ((MapWidget) nodes.getWidgets().get(0)).mapLite;
        RunningApp.waitFor("the header map", () -> headerMap.map != null);
        assertAt(SPOKANE, headerMap.map.getCameraPosition().target);
        assertTrue(headerMap.mapPanel.isShown());

        // the node list's task button offers the record's details, with their own small map
        click(nodes.bottomBarButtons[1]);
        RunningApp.idle();
        click(find(list.taskListPopup.getWindow().getDecorView(), "Show Details", View.class));
        // The dialog's tag holds its EntityViewPanel, and the wait also requires that panel's
        // small map to exist.
        RunningApp.waitFor("the detail view", () -> list.viewDialog != null && ((EntityViewPanel) list.viewDialog.getTag()).mapLite.map != null);
        MapLite detailMap = ((EntityViewPanel) list.viewDialog.getTag()).mapLite;
        assertAt(SPOKANE, detailMap.map.getCameraPosition().target);
        assertTrue(detailMap.mapPanel.isShown());
    }

    @Test
    public void locationMonitorReportsFixesToTheAppServerAndTheDash() throws Exception {
        startAt(2, 47.66, -117.43);
        // content handlers start it through their API; Android then creates the service
        ((AbstractContentHandler) Content.getInstance().activeContentHandler).startLocationMonitor(30, 10);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationMonitor.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the service is built from the
        // captured intent and driven through create and startCommand.
        ServiceController<LocationMonitor> service = Robolectric.buildService(LocationMonitor.class, started).create().startCommand(0, 1);
        RunningApp.waitFor("monitoring", () -> c.isMonitoringLocation);

        // The new fix is what the monitor must report; the app server stores it as the strings
        // 47.7 and -117.4.
        moveTo(47.70, -117.40);
        String clientID = Content.getInstance().clientID;
        RunningApp.waitFor("the app server's location", () -> app.appServer.client(clientID) != null && app.appServer.client(clientID).has("latitude"));
        assertEquals("47.7", app.appServer.client(clientID).getString("latitude"));
        assertEquals("-117.4", app.appServer.client(clientID).getString("longitude"));
        // The dash must receive a Location event whose eventData carries the same latitude string.
        RunningApp.waitFor("the dash event", () -> {
            for (JSONObject event : app.dashServer.events())
                if (event.optString("eventName").equals("Location") && event.getJSONObject("eventData").optString("latitude").equals("47.7")) return true;
            return false;
        });
        // Destroying the service must clear the controller's monitoring flag.
        service.destroy();
        assertFalse(c.isMonitoringLocation);
    }

    static void collect(View view, java.util.List<EditText> fields) {
        // Depth-first collection keeps the EditTexts in layout order, which the logon test relies
        // on when it fills the first two.
        if (view instanceof EditText) fields.add((EditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
    }
}
