package spark.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.view.View;
import android.view.ViewGroup;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.Content;

/** The field types of a note's edit view in the Notebook item (schemas/note.xml) and the dialogs they open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FieldsTest.RealViewAnimator.class)
public class FieldsTest {
    /** Robolectric's ViewAnimator switches views without their animations, whose ends run the app's next steps. */
    @Implements(android.widget.ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {}

    RunningApp app;
    Controller c;
    EntityList list;
    FieldPanel panel;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    /** A phone defines the location and camera permissions (granted here), has a camera and a battery. */
    static void device() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String name : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            shadowOf(pm).addPermissionInfo(info);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(name);
        }
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0));
    }

    /** Starts the Notebook item with the file Groceries holding one note, opens the file and taps the note: its edit view. */
    void editNote() throws Exception {
        device();
        app = RunningApp.start(3);
        c = app.controller;
        w("the home list", () -> c.startupDone && c.getActiveList() != null);
        local().createFile("Groceries");
        local().store("Groceries", "1", new org.json.JSONObject().put("id", "1").put("title", "Shopping"));
        c.showHome();
        w("the file on the home list", () -> c.getActiveList().items.size() == 1);
        row(c.getActiveList().listBox, "Groceries").performClick();
        w("the file's list", () -> c.getActiveList() instanceof EntityList && c.getActiveList().items.size() == 1 && !c.clickLocked);
        list = (EntityList) c.getActiveList();
        row(list.listBox, "Groceries").performClick();
        w("the edit view", () -> list.viewDialog != null && list.saveButton != null);
        panel = (FieldPanel) list.viewDialog.getTag();
    }

    long t0 = System.currentTimeMillis();
    void w(String what, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        RunningApp.waitFor(what, cond);
        System.out.println("DBGT " + what + " " + (System.currentTimeMillis() - t0));
    }

    static ContentHandlerLocal local() {
        return (ContentHandlerLocal) Content.getInstance().activeContentHandler;
    }

    Field field(String name) {
        return panel.getFieldsMap().get(name);
    }

    /** Taps Save and waits until the edit view has closed: the note as the file keeps it. */
    HashMap<String, Object> save() throws Exception {
        list.saveButton.performClick();
        w("the saved note", () -> list.viewDialog == null);
        return local().retrieve("Groceries", "1");
    }

    /** Draws the screen once, as the display does: view animations advance only when drawn. */
    boolean drawn() {
        View root = c.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** The first view of the class in the tree. */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static View row(ViewGroup listBox, String entityName) {
        for (int i = 0; i < listBox.getChildCount(); i++) {
            View v = listBox.getChildAt(i);
            if (v instanceof AbstractListAdapter.ListItem && ((AbstractListAdapter.ListItem) v).entity != null
                    && entityName.equals(((AbstractListAdapter.ListItem) v).entity.entityName)) return v;
        }
        throw new AssertionError("no row " + entityName);
    }

    @Test
    public void textEditorFillsTextAndHtmlFields() throws Exception {
        editNote();
        field("body").actionButton.performClick();
        w("the text editor", () -> c.dialog instanceof TextEditorDialog && c.dialog.isShowing());
        TextEditorDialog editor = (TextEditorDialog) c.dialog;
        editor.editingPanel.setText("Milk\nEggs");
        editor.buttonPanel.getChildAt(0).performClick();   // done
        assertFalse(editor.isShowing());
        assertEquals("Milk\nEggs", field("body").getValue());

        field("page").actionButton.performClick();
        w("the HTML editor", () -> c.dialog != editor && c.dialog.isShowing());
        TextEditorDialog html = (TextEditorDialog) c.dialog;
        html.editingPanel.setText("<b>Bread</b>");
        html.buttonPanel.getChildAt(0).performClick();
        assertEquals("<b>Bread</b>", field("page").getValue());

        HashMap<String, Object> note = save();
        assertEquals("Shopping", note.get("title"));
        assertEquals("Milk\nEggs", note.get("body"));
        assertEquals("<b>Bread</b>", note.get("page"));
        app.screenshot("fields-saved");
    }

    /** Taps the field's action button and waits for the dialog it opens. */
    Dialog open(String name) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        field(name).actionButton.performClick();
        w("the dialog of " + name, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static void press(Dialog dialog, int button) {
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
        RunningApp.idle();
    }

    /** Taps the slider's number (minimum or maximum) and enters a value in the dialog it opens. */
    void enter(Field.SliderField slider, View number, String value) {
        number.performClick();
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        find(entry.getWindow().getDecorView(), android.widget.EditText.class).setText(value);
        press(entry, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void inputsGiveTheirValuesToTheNote() throws Exception {
        editNote();
        DatePickerDialog date = (DatePickerDialog) open("due");
        date.updateDate(2025, 0, 15);
        press(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) open("at");
        time.updateTime(9, 30);
        press(time, DialogInterface.BUTTON_POSITIVE);
        ((AppCompatSpinner) field("priority").getComponent()).setSelection(3);
        AlertDialog tags = (AlertDialog) open("tags");
        tags.getListView().performItemClick(null, 0, 0);
        tags.getListView().performItemClick(null, 2, 2);
        press(tags, DialogInterface.BUTTON_POSITIVE);
        RadioGroup status = (RadioGroup) field("status").getComponent();
        status.getChildAt(0).performClick();
        field("done").getComponent().performClick();
        field("flag").getComponent().performClick();
        Field.SliderField span = (Field.SliderField) field("span").getComponent();
        enter(span, span.minimum, "20");
        enter(span, span.maximum, "60");
        Field.SliderField level = (Field.SliderField) field("level").getComponent();
        enter(level, level.minimum, "7");
        AlertDialog stars = (AlertDialog) open("stars");
        find(stars.getWindow().getDecorView(), AppCompatRatingBar.class).setRating(4.5f);
        press(stars, DialogInterface.BUTTON_POSITIVE);
        app.screenshot("fields-inputs");

        HashMap<String, Object> note = save();
        assertEquals("2025-01-15", note.get("due"));
        assertEquals("09:30:00", note.get("at"));
        assertEquals("High", note.get("priority"));
        assertEquals("home|errand", note.get("tags"));
        assertEquals("Open", note.get("status"));
        assertEquals("yes", note.get("done"));
        assertEquals("true", note.get("flag"));
        assertEquals("20:60", note.get("span"));
        assertEquals("7", note.get("level"));
        assertEquals("4.5", note.get("stars"));
    }

    /** Drags the map in the location dialog to the point: the stand-in map takes no touches, so it moves as the map would. */
    void pan(LocationDialog dialog, double lat, double lon) {
        View mapPanel = (View) dialog.mapView.getParent();
        mapPanel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 10, 10, 0));
        dialog.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(lat, lon)));
        RunningApp.idle();
    }

    @Test
    public void mapDialogSetsLocationAndAddress() throws Exception {
        editNote();
        field("place").actionButton.performClick();
        w("the location dialog", () -> c.locationDialog != null && c.locationDialog.isShowing() && c.locationDialog.map != null);
        pan(c.locationDialog, 40.7128, -74.006);
        press(c.locationDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("40.712800, -74.006000", field("place").getValue());

        android.location.Address found = new android.location.Address(java.util.Locale.US);
        found.setAddressLine(0, "1 Main St");
        found.setAddressLine(1, "Springfield");
        shadowOf(c.geocoder).setFromLocation(java.util.Collections.singletonList(found));
        field("address").actionButton.performClick();
        w("the address dialog", () -> c.locationDialog != null && c.locationDialog.isShowing() && c.locationDialog.map != null);
        app.screenshot("fields-location");
        pan(c.locationDialog, 39.7817, -89.6501);
        press(c.locationDialog, DialogInterface.BUTTON_POSITIVE);
        w("the address", () -> "1 Main St, Springfield".equals(field("address").getValue()));
    }

    @Test
    public void wheelsSetWgs84Coordinates() throws Exception {
        editNote();
        field("spot").getComponent().performLongClick();
        w("the WGS84 dialog", () -> c.wgs84Dialog != null && c.wgs84Dialog.isShowing());
        WGS84Dialog wheels = c.wgs84Dialog;
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) c.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("spot", "40.7128, -74.006"));
        press(wheels, DialogInterface.BUTTON_NEUTRAL);   // Paste
        // one row up on the last latitude digit: 8 becomes 9
        float middle = wheels.latSec3.getHeight() / 2f, row = wheels.latSec3.getHeight() / 3f;
        wheels.latSec3.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, middle, 0));
        wheels.latSec3.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 5, middle - row, 0));
        wheels.latSec3.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 5, middle - row, 0));
        app.screenshot("fields-wgs84");
        press(wheels, DialogInterface.BUTTON_POSITIVE);   // Set
        assertEquals("N 40\u00b0 42.769, W 074\u00b0 00.360", field("spot").getValue());
        assertEquals("N 40\u00b0 42.769, W 074\u00b0 00.360", save().get("spot"));
    }
}
