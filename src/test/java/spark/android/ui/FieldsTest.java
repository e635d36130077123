/*
 * Robolectric tests of a record's edit view, with each field driven as a user would drive it and
 * its stored value checked afterwards. device() first sets up the permissions, camera, camera app,
 * battery state and FileProvider cache. editNote then starts the Notebook item, stores one note in
 * the file Groceries through the local content handler, opens the file and taps the note. That
 * fills the shared list and panel fields, which field, open, type and save then read. save closes
 * the edit view and reads the stored note back, after which reopen must run before fields can be
 * used again. Dialogs are found through ShadowDialog, results of started activities are fed back
 * through the controller's shadow, and one test runs against the app server item through
 * RecordsTest.
 */
package spark.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.AppCompatSpinner;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.text.TextBlock;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.Content;

/**
 * A note's edit view in the Notebook item (local SQLite; schemas/note.xml with note_choices.xml and
 * note_conditions.xml): each kind of field, driven as a user would, and the dialogs it opens; the
 * photo also in a person's record of the Directory item, which the app server keeps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RunningApp.RealViewAnimator.class)
public class FieldsTest {
    /**
     * Set once the app starts; tearDown only stops it when it exists.
     */
    RunningApp app;
    Controller c;
    /**
     * The Groceries file's list, which owns the edit view and its Save button.
     */
    EntityList list;
    /**
     * The fields of the edit view that is currently open, taken from its dialog tag; it belongs to
     * a closed view after save until reopen replaces it.
     */
    FieldPanel panel;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.stop();
    }

    /** A phone defines the location and camera permissions (granted here) and has a camera, a camera app and a battery. */
    static void device() throws Exception {
        // FileProvider keeps the folders it shares for the whole process; each test has new ones
        java.lang.reflect.Field shared = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so it is reached by reflection.
        shared.setAccessible(true);
        ((java.util.Map<?, ?>) shared.get(null)).clear();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Each permission is first made known to the package manager and then granted, so the
        // app's permission checks pass without a prompt.
        for (String name : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            shadowOf(pm).addPermissionInfo(info);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(name);
        }
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A resolvable activity for ACTION_IMAGE_CAPTURE, so the app finds a camera app to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "device.camera";
        camera.activityInfo.name = "device.camera.Camera";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // A sticky broadcast is returned at once to any later receiver registration; EXTRA_PLUGGED
        // 0 reports a device on battery.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    /** Starts the Notebook item with the file Groceries holding one note, opens the file and taps the note: its edit view. */
    void editNote() throws Exception {
        // The note's minimal content: only an id and a title.
        editNote(new JSONObject().put("id", "1").put("title", "Shopping"));
    }

    void editNote(JSONObject note) throws Exception {
        device();
        app = RunningApp.start(3);
        c = app.controller;
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null);
        // The file and the note are created after startup, so the home list shown at startup does
        // not include them.
        local().createFile("Groceries");
        local().store("Groceries", "1", note);
        // Showing home again builds the home list, which now has the Groceries file as its one
        // row.
        c.showHome();
        RunningApp.waitFor("the file on the home list", () -> c.getActiveList().items.size() == 1);
        row(c.getActiveList().listBox, "Groceries").performClick();
        // The file's list has to be an EntityList with the single note, and taps have to be
        // accepted before reopen taps again.
        RunningApp.waitFor("the file's list", () -> c.getActiveList() instanceof EntityList && c.getActiveList().items.size() == 1 && !c.clickLocked);
        list = (EntityList) c.getActiveList();
        reopen();
    }

    /** Taps the note on the file's list: its edit view. */
    void reopen() throws Exception {
        RunningApp.waitFor("taps", () -> !c.clickLocked);
        row(list.listBox, "Groceries").performClick();
        // The Save button is checked as well, because the edit view is only usable once its
        // buttons exist.
        RunningApp.waitFor("the edit view", () -> list.viewDialog != null && list.saveButton != null && !c.clickLocked);
        panel = (FieldPanel) list.viewDialog.getTag();
    }

    static ContentHandlerLocal local() {
        // The cast holds only while the Notebook item's local handler is active.
        return (ContentHandlerLocal) Content.getInstance().activeContentHandler;
    }

    static View row(ViewGroup listBox, String entityName) {
        // Searches only attached children, without scrolling, since the lists here hold one row.
        for (int i = 0; i < listBox.getChildCount(); i++) {
            View v = listBox.getChildAt(i);
            if (v instanceof AbstractListAdapter.ListItem && entityName.equals(((AbstractListAdapter.ListItem) v).entity.entityName)) return v;
        }
        throw new AssertionError("no row " + entityName);
    }

    Field field(String name) {
        // Returns null for a name the panel does not have, and callers then fail with a
        // NullPointerException.
        return panel.getFieldsMap().get(name);
    }

    /** Taps Save and waits until the edit view has closed: the note as the file keeps it. */
    HashMap<String, Object> save() throws Exception {
        RunningApp.waitFor("taps", () -> !c.clickLocked);   // the app takes no taps for 600 ms after each step
        list.saveButton.performClick();
        // The view dialog being null means the edit view closed after a successful save; a
        // validation alert keeps it open and the wait times out.
        RunningApp.waitFor("the saved note", () -> list.viewDialog == null);
        return local().retrieve("Groceries", "1");
    }


    /** Taps the field's action button and waits for the dialog it opens. */
    Dialog open(String name) throws Exception {
        // The dialog shown before the tap, so the wait can tell when a new one appears.
        Dialog before = ShadowDialog.getLatestDialog();
        field(name).actionButton.performClick();
        RunningApp.waitFor("the dialog of " + name, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static void press(Dialog dialog, int button) {
        // Support dialogs and framework dialogs have separate AlertDialog classes; date and time
        // pickers extend the framework one and take the second branch.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
        // Lets the button's handler and whatever it posts run before the caller checks the result.
        RunningApp.idle();
    }

    void type(String name, String text) {
        // Focus comes first so that the text changes while the field has focus, as when a user
        // types.
        field(name).getComponent().requestFocus();
        ((EditText) field(name).getComponent()).setText(text);
        RunningApp.idle();
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0 and no meta keys are set; only the action and
        // position matter here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Waits for the activity the app starts for a result. */
    IntentForResult started(String what) throws Exception {
        // Peeking leaves the intent in the queue; the get below takes it, so each started activity
        // is handed out once.
        RunningApp.waitFor(what, () -> shadowOf(c).peekNextStartedActivityForResult() != null);
        return shadowOf(c).getNextStartedActivityForResult();
    }

    @Test
    public void textEditorFillsTextAndHtmlFields() throws Exception {
        editNote();
        TextEditorDialog editor = (TextEditorDialog) open("body");
        editor.editingPanel.setText("Milk\nEggs");
        // The first child of the button panel is the done button, which writes the text into the
        // field and closes the editor.
        editor.buttonPanel.getChildAt(0).performClick();   // done
        assertFalse(editor.isShowing());
        assertEquals("Milk\nEggs", field("body").getValue());

        TextEditorDialog html = (TextEditorDialog) open("page");
        html.editingPanel.setText("<b>Bread</b>");
        html.buttonPanel.getChildAt(0).performClick();
        assertEquals("<b>Bread</b>", field("page").getValue());

        HashMap<String, Object> note = save();
        assertEquals("Milk\nEggs", note.get("body"));
        assertEquals("<b>Bread</b>", note.get("page"));
    }

    @Test
    public void dateTimeFieldKeepsThePickedDateAndTime() throws Exception {
        editNote();
        // Both pickers open together and the latest shown dialog is the date picker, so the time
        // picker is the second to last one shown.
        DatePickerDialog date = (DatePickerDialog) open("remind");   // over the time dialog
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        // Months count from 0, so month 6 is July, which is saved as 2027-07-04.
        date.updateDate(2027, 6, 4);
        press(date, DialogInterface.BUTTON_POSITIVE);
        time.updateTime(7, 15);
        press(time, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2027-07-04 07:15:00", save().get("remind"));
        reopen();
        // The reopened field shows the stored timestamp in the content's external timestamp
        // format.
        assertEquals(Content.getInstance().externalTimestampFormat.format(new java.util.GregorianCalendar(2027, 6, 4, 7, 15).getTime()),
            ((TextView) field("remind").getComponent()).getText().toString());
    }

    @Test
    public void multiChoiceNoteSavesAndReopens() throws Exception {
        // The note starts with two tags, and both saves that follow must leave them as they are.
        editNote(new JSONObject().put("id", "1").put("title", "Shopping").put("tags", "home|work"));
        // Only the title is edited, while the tags field is left untouched.
        type("title", "Groceries");
        save();
        reopen();
        type("title", "Shopping");
        save();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // the closed forms free their fields while their rows animate out
        assertEquals("home|work", local().retrieve("Groceries", "1").get("tags"));
    }

    /** Taps the slider's number (its minimum or maximum) and enters the value in the dialog that opens. */
    static void enter(View number, String value) {
        number.performClick();
        // The number's click opened the entry dialog, so it is the latest dialog.
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first EditText takes the value.
        RunningApp.find(entry.getWindow().getDecorView(), EditText.class).setText(value);
        press(entry, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void inputsGiveTheirValuesToTheNote() throws Exception {
        editNote();
        DatePickerDialog date = (DatePickerDialog) open("due");
        // Month 0 is January, saved as 2025-01-15.
        date.updateDate(2025, 0, 15);
        press(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) open("at");
        time.updateTime(9, 30);
        press(time, DialogInterface.BUTTON_POSITIVE);
        ((AppCompatSpinner) field("priority").getComponent()).setSelection(3);   // (blank), Low, Normal, High
        AlertDialog tags = (AlertDialog) open("tags");
        // Picks items 0 and 2 of the multi-choice list; the stored value joins them with a bar,
        // home|errand.
        tags.getListView().performItemClick(null, 0, 0);
        tags.getListView().performItemClick(null, 2, 2);
        press(tags, DialogInterface.BUTTON_POSITIVE);
        ((RadioGroup) field("status").getComponent()).getChildAt(0).performClick();
        field("done").getComponent().performClick();
        // The done and flag checkboxes store their checked state differently, as "yes" and as
        // "true".
        field("flag").getComponent().performClick();
        Field.SliderField span = (Field.SliderField) field("span").getComponent();
        enter(span.minimum, "20");
        // A range slider stores its minimum and maximum as min:max, here 20:60.
        enter(span.maximum, "60");
        // This slider stores a single value, taken from its minimum.
        enter(((Field.SliderField) field("level").getComponent()).minimum, "7");
        AlertDialog stars = (AlertDialog) open("stars");
        // The rating bar inside the stars dialog, set to four and a half.
        RunningApp.find(stars.getWindow().getDecorView(), AppCompatRatingBar.class).setRating(4.5f);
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
        // The range slider's two ends, 20 and 60, joined by a colon.
        assertEquals("20:60", note.get("span"));
        assertEquals("7", note.get("level"));
        assertEquals("4.5", note.get("stars"));
    }

    /**
     * Taps the field's map button; once the location dialog shows, the GPS has a fix (which ends the
     * app's 30-second wait for one).
     */
    LocationDialog mapOf(String name) throws Exception {
        field(name).actionButton.performClick();
        // The dialog is usable only once its map object exists.
        RunningApp.waitFor("the location dialog", () -> c.locationDialog != null && c.locationDialog.isShowing() && c.locationDialog.map != null);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.6062);
        fix.setLongitude(-122.3321);
        fix.setAccuracy(5);
        // The fix gets the current wall clock time and elapsed realtime, both fresh.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // Latches true once the app's wait dialog has appeared, and stays true afterwards.
        boolean[] waiting = {false};   // "Getting location..." while the app waits
        RunningApp.waitFor("the fix", () -> {
            waiting[0] |= c.progressMonitor.waitDialog != null;
            // Locations are simulated only once the app is waiting, and again on each pass, until
            // the wait dialog closes.
            if (waiting[0]) shadowOf((android.location.LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // Done when the app has both started waiting and stopped waiting, which means it
            // received the fix.
            return waiting[0] && c.progressMonitor.waitDialog == null;
        });
        return c.locationDialog;
    }

    /** Drags the map of the location dialog to the point: the stand-in map takes no touches, so it moves as the map would. */
    static void pan(LocationDialog dialog, double lat, double lon) {
        // A move touch on the map's parent is how the dialog learns that the user dragged the map.
        touch((View) dialog.mapView.getParent(), MotionEvent.ACTION_MOVE, 10, 10);
        // The camera is moved in code to the target point, as a drag would move it.
        dialog.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
        RunningApp.idle();
    }

    @Test
    public void mapDialogSetsLocationAndAddress() throws Exception {
        editNote();
        LocationDialog map = mapOf("place");
        pan(map, 40.7128, -74.006);
        press(map, DialogInterface.BUTTON_POSITIVE);   // Select
        // The selected point is written with six decimals each: 40.7128 becomes 40.712800.
        assertEquals("40.712800, -74.006000", field("place").getValue());

        // the device's geocoder (Robolectric's) names the place; its service and Google's web API are not reachable here
        Address found = new Address(Locale.US);
        found.setAddressLine(0, "1 Main St");
        found.setAddressLine(1, "Springfield");
        // The shadowed geocoder answers any reverse lookup with this one address.
        shadowOf(c.geocoder).setFromLocation(Collections.singletonList(found));
        map = mapOf("address");
        app.screenshot("fields-location");
        pan(map, 39.7817, -89.6501);
        press(map, DialogInterface.BUTTON_POSITIVE);
        // The address lines are joined with a comma and a space; the lookup finishes later, so the
        // test waits for it.
        RunningApp.waitFor("the address", () -> "1 Main St, Springfield".equals(field("address").getValue()));
    }

    @Test
    public void wheelsSetWgs84Coordinates() throws Exception {
        editNote();
        // A long click on the field opens the coordinate wheels dialog.
        field("spot").getComponent().performLongClick();
        RunningApp.waitFor("the WGS84 dialog", () -> c.wgs84Dialog != null && c.wgs84Dialog.isShowing());
        WGS84Dialog wheels = c.wgs84Dialog;
        ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("spot", "40.7128, -74.006"));
        // Pasting loads the clipboard text into the wheels: 0.7128 degrees times 60 is 42.768
        // minutes, and 0.006 degrees is 0.36 minutes, shown west because it is negative.
        press(wheels, DialogInterface.BUTTON_NEUTRAL);   // Paste
        // the last digit of the latitude one row on: 8 becomes 9
        float middle = wheels.latSec3.getHeight() / 2f, row = wheels.latSec3.getHeight() / 3f;
        touch(wheels.latSec3, MotionEvent.ACTION_DOWN, 5, middle);
        // Dragging up by one row turns the last latitude digit one step.
        touch(wheels.latSec3, MotionEvent.ACTION_MOVE, 5, middle - row);
        touch(wheels.latSec3, MotionEvent.ACTION_UP, 5, middle - row);
        app.screenshot("fields-wgs84");
        press(wheels, DialogInterface.BUTTON_POSITIVE);   // Set
        // The latitude ends as 42.769 after the turn; the longitude is padded to three degree
        // digits and two minute digits.
        assertEquals("N 40\u00b0 42.769, W 074\u00b0 00.360", field("spot").getValue());
        assertEquals("N 40\u00b0 42.769, W 074\u00b0 00.360", save().get("spot"));
    }

    /** A solid square of the colour as a PNG file: what a camera or the gallery hands over. */
    static void image(File file, int color) throws Exception {
        // An 8 by 8 bitmap filled with one colour, so any pixel that is read shows that colour.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    int photoColor() {
        // The cast assumes the photo view holds a BitmapDrawable once a photo is set.
        Bitmap b = ((BitmapDrawable) ((Field.PhotoField) field("photo").getComponent()).getDrawable()).getBitmap();
        // The centre pixel is read, so scaling or compression at the edges does not matter.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void cameraAndGalleryGiveThePhoto() throws Exception {
        editNote();
        // The positive button of the photo dialog chooses the camera.
        press(open("photo"), DialogInterface.BUTTON_POSITIVE);   // Camera
        IntentForResult shot = started("the camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(5, shot.requestCode);
        // The file is written at the path the app stored in photoUri before it started the camera.
        image(new File(c.photoUri[0]), Color.RED);   // the camera app writes the photo where it was asked to
        // The camera result has no data intent, because the photo is already in the file.
        shadowOf(c).receiveResult(shot.intent, Activity.RESULT_OK, null);
        RunningApp.waitFor("the photo", () -> field("photo").getValue() != null);
        assertEquals(Color.RED, photoColor());

        // The negative button chooses the gallery.
        press(open("photo"), DialogInterface.BUTTON_NEGATIVE);   // Gallery
        IntentForResult pick = started("the gallery");
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(7, pick.requestCode);
        File picked = new File(c.getCacheDir(), "picked.png");
        image(picked, Color.BLUE);
        // The gallery result carries the picked file's URI as its data.
        shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        RunningApp.waitFor("the picked photo", () -> photoColor() == Color.BLUE);
    }

    /**
     * Directory (app server): a person's photo from the camera, then one from the gallery, is kept
     * by the server and shown again when the record is reopened (as a JPEG: colours move a little).
     */
    @Test
    public void photoIsKeptOnTheAppServer() throws Exception {
        device();
        app = RecordsTest.launch(1);
        c = app.controller;
        NodeList home = (NodeList) c.getActiveList();
        RunningApp.waitFor("the logon dialog", () -> home.logonDialog != null);
        RecordsTest.type((FieldPanel) home.logonDialog.getTag(), "userid", "demo");
        RecordsTest.type((FieldPanel) home.logonDialog.getTag(), "password", "demo");
        RecordsTest.tap(c, home.actionExecuteButton);
        RunningApp.waitFor("the logon", () -> Content.getInstance().isLogonValid() && home.logonDialog == null);
        list = RecordsTest.open(c, null, "people");
        File picked = new File(c.getCacheDir(), "picked.png");
        image(picked, Color.BLUE);
        // The first pass takes a red photo from the camera and the second pass a blue one from the
        // gallery.
        for (int color : new int[]{Color.RED, Color.BLUE}) {   // camera, then gallery
            RecordsTest.tap(c, RecordsTest.show(list, "id", "1").itemButton);
            panel = RecordsTest.view(c, list);
            press(open("photo"), color == Color.RED ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            IntentForResult asked = started("the camera or the gallery");
            if (color == Color.RED) image(new File(c.photoUri[0]), Color.RED);
            // Only the gallery result carries a data URI, since the camera writes its file
            // directly.
            shadowOf(c).receiveResult(asked.intent, Activity.RESULT_OK, color == Color.RED ? null : new Intent().setData(Uri.fromFile(picked)));
            RunningApp.waitFor("the photo", () -> photoColor() == color);
            RecordsTest.save(c, list);
            RecordsTest.tap(c, RecordsTest.show(list, "id", "1").itemButton);
            panel = RecordsTest.view(c, list);
            // The summed difference of the red and blue channels must stay under 8, which allows
            // for JPEG shifting the colours slightly.
            RunningApp.waitFor("the photo shown again", () -> Math.abs(Color.red(photoColor()) - Color.red(color)) + Math.abs(Color.blue(photoColor()) - Color.blue(color)) < 8);
            // The field holds exactly what the server stored for the first person.
            assertEquals(app.appServer.records("people").get(0).get("photo"), field("photo").getValue());
            // Cancel closes the view so that the next pass can open it again.
            RecordsTest.tap(c, list.cancelButton);
            RunningApp.waitFor("the view to close", () -> list.viewDialog == null);
        }
    }

    @Test
    public void drawingDialogSignsTheNote() throws Exception {
        editNote();
        DrawingDialog pad = (DrawingDialog) open("signature");
        View paper = pad.gestureView;
        float w = paper.getWidth(), h = paper.getHeight();
        touch(paper, MotionEvent.ACTION_DOWN, w / 4, h / 4);
        // Ten moves of w/20 and h/20 each carry the stroke from a quarter to three quarters of the
        // pad along the diagonal.
        for (int i = 1; i <= 10; i++) touch(paper, MotionEvent.ACTION_MOVE, w / 4 + i * w / 20, h / 4 + i * h / 20);
        touch(paper, MotionEvent.ACTION_UP, 3 * w / 4, 3 * h / 4);
        RunningApp.idle();
        app.screenshot("fields-signature");
        // The first child of the button panel is done, which stores the drawing as SVG.
        pad.buttonPanel.getChildAt(0).performClick();   // done
        String svg = (String) field("signature").getValue();
        assertTrue(svg, svg.contains("<polyline"));
        // The stored signature is the same SVG string the field held.
        assertEquals(svg, save().get("signature"));
    }

    @Test
    public void scansFillBarcodeAndTextFields() throws Exception {
        editNote();
        field("code").actionButton.performClick();
        RunningApp.waitFor("the barcode scanner", () -> c.visionDialog != null && c.visionDialog.isShowing());
        VisionDialog scanner = c.visionDialog;
        Barcode barcode = new Barcode();
        barcode.displayValue = "4006381333931";
        // The four corners frame the barcode on screen.
        barcode.cornerPoints = new Point[]{new Point(20, 20), new Point(220, 20), new Point(220, 90), new Point(20, 90)};
        SparseArray<Barcode> barcodes = new SparseArray<>();
        barcodes.put(1, barcode);
        // The frame is fed to the scanner's detector, as the camera would feed it.
        scanner.mDetector.feed(new Detector.Detections<>(barcodes));   // as the camera would
        RunningApp.idle();
        // The snackbar action takes what has been detected so far; with one barcode, it fills the
        // field and closes the scanner.
        scanner.snackbar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();   // Detections
        RunningApp.waitFor("the barcode", () -> "4006381333931".equals(field("code").getValue()));
        assertFalse(scanner.isShowing());

        field("scan").actionButton.performClick();
        // The text scanner is a new vision dialog, not the closed barcode scanner.
        RunningApp.waitFor("the text scanner", () -> c.visionDialog != null && c.visionDialog != scanner && c.visionDialog.isShowing());
        VisionDialog reader = c.visionDialog;
        SparseArray<TextBlock> blocks = new SparseArray<>();
        blocks.put(1, new TextBlock("INV-2041", new Rect(20, 20, 220, 90)));
        reader.mDetector.feed(new Detector.Detections<>(blocks));
        RunningApp.idle();
        app.screenshot("fields-ocr");
        int[] at = new int[2];
        reader.mGraphicOverlay.getLocationOnScreen(at);   // a tap on the green box
        // The point 100, 50 from the overlay's corner lies inside the text block's box, which
        // spans 20 to 220 across and 20 to 90 down.
        touch(reader.mContent, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 50);
        touch(reader.mContent, MotionEvent.ACTION_UP, at[0] + 100, at[1] + 50);
        RunningApp.waitFor("the text", () -> "INV-2041".equals(field("scan").getValue()));
        // Tapping a block fills the field and closes the reader.
        assertFalse(reader.isShowing());
    }

    @Test
    public void filePickerAndCreatorHandBackTheFile() throws Exception {
        editNote();
        field("file").actionButton.performClick();
        IntentForResult pick = started("the file picker");
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker is asked only for plain text files, using request code 8.
        assertEquals(8, pick.requestCode);
        assertArrayEquals(new String[]{"text/plain"}, pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // A content URI as a document picker would return it; the field keeps it as a string.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        RunningApp.waitFor("the picked file", () -> picked.toString().equals(field("file").getValue()));
        assertEquals(picked.toString(), save().get("file"));

        // the content handler (for a device task, say) has a file made the same way
        String[] made = new String[1];
        ((AbstractContentHandler) Content.getInstance().activeContentHandler).createFile((SerializableRunnable) () -> made[0] = c.fileUri[0], "text/plain", "Groceries.txt");
        IntentForResult create = started("the file creator");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // Creating a file uses request code 9 and passes the suggested name as the title.
        assertEquals(9, create.requestCode);
        assertEquals("Groceries.txt", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri created = Uri.parse("content://com.android.providers.downloads.documents/document/13");
        shadowOf(c).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(created));
        RunningApp.waitFor("the created file", () -> created.toString().equals(made[0]));
    }

    @Test
    public void mediaDialogPlaysAudioAndVideo() throws Exception {
        editNote();
        String clip = Content.getInstance().appServer + "/media/clip.mp3";   // never fetched: the player is Robolectric's
        // Robolectric's player only plays sources that have media info registered; this one lasts
        // 5000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, Uri.parse(clip)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        type("audio", clip);
        field("audio").actionButton.performClick();
        RunningApp.waitFor("the audio player", () -> c.mediaDialog != null && c.mediaDialog.isShowing());
        MediaDialog player = c.mediaDialog;
        assertEquals("Audio", player.mediaPlayerTitle);
        // Tapping the media image starts playing.
        player.mediaImage.performClick();   // play
        RunningApp.waitFor("the audio playing", () -> player.mediaPlayer.isPlaying());

        String movie = Content.getInstance().appServer + "/media/trip.mp4";
        type("video", movie);
        field("video").actionButton.performClick();
        RunningApp.waitFor("the video player", () -> c.mediaDialog != null && c.mediaDialog != player && c.mediaDialog.isShowing());
        // Opening the video dialog closes the audio one.
        assertFalse(player.isShowing());
        VideoView video = RunningApp.find(c.mediaDialog.getWindow().getDecorView(), VideoView.class);
        assertEquals(movie, shadowOf(video).getVideoURIString());
    }

    @Test
    public void lookupFindsAPersonOnTheAppServer() throws Exception {
        editNote();
        AlertDialog search = (AlertDialog) open("people");
        FieldPanel lookups = RunningApp.find(search.getWindow().getDecorView(), FieldPanel.class);
        ((EditText) lookups.getFieldsMap().get("name").getComponent()).setText("Priya*");
        press(search, DialogInterface.BUTTON_POSITIVE);   // Find
        RunningApp.waitFor("the people found", () -> ShadowDialog.getLatestDialog() != search && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only one person matches the pattern.
        assertEquals(1, found.getListView().getAdapter().getCount());
        // Picking the row stores the chosen person as a JSON string in the field.
        found.getListView().performItemClick(null, 0, 0);
        JSONObject person = new JSONObject((String) field("people").getValue());
        assertEquals("Priya Shah", person.getString("name"));
        assertEquals("555-0141", person.getString("phone"));
        assertEquals(person.toString(), save().get("people"));
    }

    @Test
    public void lookupSearchesAgainAndClears() throws Exception {
        // The person is stored as JSON, in the form the lookup itself writes.
        String priya = new JSONObject().put("id", "3").put("company_id", "2").put("name", "Priya Shah").put("title", "Dispatcher")
            .put("email", "priya@blueharbor.example").put("phone", "555-0141").put("city", "Portland").toString();   // as the lookup stores it
        editNote(new JSONObject().put("id", "1").put("title", "Shopping").put("people", priya));
        AlertDialog search = (AlertDialog) open("people");
        FieldPanel lookups = RunningApp.find(search.getWindow().getDecorView(), FieldPanel.class);
        // The lookup dialog opens filled with the stored person's values, so they are cleared and
        // only the name narrows the search.
        for (Field f : lookups.getFieldsMap().values()) ((EditText) f.getComponent()).setText("");   // the row's values, as the note's schema names them
        ((EditText) lookups.getFieldsMap().get("name").getComponent()).setText("Leo*");
        press(search, DialogInterface.BUTTON_POSITIVE);   // Find
        RunningApp.waitFor("the people found", () -> ShadowDialog.getLatestDialog() != search && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("Leo Martin", new JSONObject((String) field("people").getValue()).getString("name"));

        assertEquals("Leo Martin", new JSONObject((String) save().get("people")).getString("name"));
        reopen();
        // The neutral button of the lookup dialog clears the field.
        press(open("people"), DialogInterface.BUTTON_NEUTRAL);   // Clear
        assertNull(field("people").getValue());
    }

    @Test
    public void calculationFollowsItsFields() throws Exception {
        editNote();
        type("qty", "3");
        type("price", "2.50");
        // 3 times 2.50 gives 7.5, with no tolerance allowed.
        assertEquals(7.5, (Double) field("total").getValue(), 0);
        type("qty", "4");
        // Changing one input recalculates the total: 4 times 2.50 is 10.0.
        assertEquals(10.0, (Double) field("total").getValue(), 0);
        // The total is saved as text with two decimals.
        assertEquals("10.00", save().get("total"));
    }

    @Test
    public void conditionsAndChoiceListsOfTheNoteApply() throws Exception {
        editNote();
        // note_choices.xml
        SpinnerAdapter categories = ((AppCompatSpinner) field("category").getComponent()).getAdapter();
        // Three choices come from the choice list, with Household in the third place.
        assertEquals(3, categories.getCount());
        assertEquals("Household", categories.getItem(2));

        // note_conditions.xml: the reason shows and is required once the note is closed
        assertFalse(field("reason").isVisible());
        ((RadioGroup) field("status").getComponent()).getChildAt(1).performClick();   // Closed
        RunningApp.idle();
        assertTrue(field("reason").isVisible());
        assertTrue(field("reason").isRequired());
        RunningApp.waitFor("taps", () -> !c.clickLocked);
        list.saveButton.performClick();
        // Saving with the required reason still empty raises this alert instead of closing the
        // edit view.
        assertEquals("Field [Reason] must have a valid value.", ((TextView) c.alert.findViewById(android.R.id.message)).getText().toString());
        // The alert is dismissed so the edit view takes input again.
        c.alert.dismiss();
        type("reason", "Sold out");

        // an error while the quantity is over 5
        type("qty", "7");
        // Seven is over the limit of 5, so the field shows the condition's error.
        assertEquals("Too many", ((TextView) field("qty").getComponent()).getError().toString());
        type("qty", "3");
        // A value within the limit removes the error.
        assertNull(((TextView) field("qty").getComponent()).getError());

        HashMap<String, Object> note = save();
        assertEquals("Closed", note.get("status"));
        assertEquals("Sold out", note.get("reason"));
    }

    @Test
    public void dialogsCancelClearAndEnterByHand() throws Exception {
        editNote();
        type("body", "Milk");
        TextEditorDialog editor = (TextEditorDialog) open("body");
        editor.editingPanel.setText("Eggs");
        // The fifth child of the button panel is cancel, which closes the editor and keeps the
        // field's earlier value.
        editor.buttonPanel.getChildAt(4).performClick();   // cancel
        assertEquals("Milk", field("body").getValue());

        type("place", "40.7128, -74.006");
        // The location dialog's neutral button clears the field that was typed in.
        press(mapOf("place"), DialogInterface.BUTTON_NEUTRAL);   // Clear
        assertNull(field("place").getValue());

        Object level = field("level").getValue();
        // An empty entry leaves the slider's value as it was.
        enter(((Field.SliderField) field("level").getComponent()).minimum, "");   // an emptied box sets nothing
        assertEquals(level, field("level").getValue());

        field("code").actionButton.performClick();
        RunningApp.waitFor("the barcode scanner", () -> c.visionDialog != null && c.visionDialog.isShowing());
        VisionDialog scanner = c.visionDialog;
        // With nothing detected yet, the snackbar action opens a dialog instead of filling the
        // field.
        scanner.snackbar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();   // Detections: none yet
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        // Its neutral button, Manual, opens a dialog for typing the code.
        press(none, DialogInterface.BUTTON_NEUTRAL);   // Manual
        AlertDialog manual = (AlertDialog) ShadowDialog.getLatestDialog();
        RunningApp.find(manual.getWindow().getDecorView(), EditText.class).setText("12345");
        press(manual, DialogInterface.BUTTON_POSITIVE);
        RunningApp.waitFor("the code entered", () -> "12345".equals(field("code").getValue()));
    }

    @Test
    public void savedNoteShowsEachValueAgain() throws Exception {
        // Stored values for every field, in the form save writes them.
        JSONObject saved = new JSONObject().put("title", "Shopping").put("body", "Milk\nEggs").put("page", "<b>Bread</b>")
            .put("due", "2025-01-15").put("at", "09:30:00").put("priority", "High").put("category", "Food").put("tags", "home|errand")
            .put("status", "Open").put("done", "yes").put("flag", "true").put("span", "20:60").put("level", "7").put("stars", "4.5")
            .put("place", "40.712800, -74.006000").put("address", "1 Main St, Springfield").put("spot", "N 40\u00b0 42.769, W 074\u00b0 00.360")
            .put("code", "4006381333931").put("scan", "INV-2041").put("file", "content://documents/1").put("audio", "http://media/a.mp3")
            .put("people", new JSONObject().put("name", "Priya Shah").put("phone", "555-0141").toString()).put("qty", "3").put("price", "2.50").put("total", "7.50");
        // A copy of the JSON gets the id, so the loop below checks only the field values.
        editNote(new JSONObject(saved.toString()).put("id", "1"));
        for (java.util.Iterator<String> names = saved.keys(); names.hasNext(); ) {
            Field f = field(names.next());
            // Each field's value is formatted back with the content's formatter and must match the
            // stored string.
            assertEquals(f.fieldName, saved.get(f.fieldName), Content.getInstance().formatValue(f.fieldName, f.getValue(), f.fieldType, f.fieldDecimals, true));
        }
        assertTrue(((android.widget.CompoundButton) field("done").getComponent()).isChecked());
        assertTrue(((android.widget.CompoundButton) field("flag").getComponent()).isChecked());
        // The first radio button, Open, is the checked one.
        assertTrue(((android.widget.RadioButton) ((RadioGroup) field("status").getComponent()).getChildAt(0)).isChecked());   // Open
        // Loading the note does not count as an edit, so there are no pending updates.
        assertTrue(list.getUpdates().isEmpty());   // nothing to save
    }
}
