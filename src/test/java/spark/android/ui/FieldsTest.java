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

    /** A phone defines the location and camera permissions (granted here), has a camera, a camera app and a battery. */
    static void device() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String name : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            shadowOf(pm).addPermissionInfo(info);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(name);
        }
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "device.camera";
        camera.activityInfo.name = "device.camera.Camera";
        shadowOf(pm).addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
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
        w("the edit view", () -> list.viewDialog != null && list.saveButton != null && !c.clickLocked);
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
        w("clicks", () -> !c.clickLocked);   // the app takes no taps for 600 ms after each step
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

    /** A solid square of the colour as a PNG file: what a camera or the gallery hands over. */
    static void image(java.io.File file, int color) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The colour in the middle of the photo field's image. */
    int photoColor() {
        android.graphics.drawable.Drawable d = ((Field.PhotoField) field("photo").getComponent()).getDrawable();
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void cameraAndGalleryGiveThePhoto() throws Exception {
        editNote();
        press(open("photo"), DialogInterface.BUTTON_POSITIVE);   // Camera
        org.robolectric.shadows.ShadowActivity.IntentForResult shot = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(5, shot.requestCode);
        image(new java.io.File(c.photoUri[0]), android.graphics.Color.RED);   // the camera app writes the photo
        shadowOf(c).receiveResult(shot.intent, android.app.Activity.RESULT_OK, null);
        w("the photo", () -> field("photo").getValue() != null);
        assertEquals(android.graphics.Color.RED, photoColor());

        press(open("photo"), DialogInterface.BUTTON_NEGATIVE);   // Gallery
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(7, pick.requestCode);
        java.io.File picked = new java.io.File(c.getCacheDir(), "picked.png");
        image(picked, android.graphics.Color.BLUE);
        shadowOf(c).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        w("the picked photo", () -> photoColor() == android.graphics.Color.BLUE);
        app.screenshot("fields-photo");
    }

    /** A finger stroke across the view. */
    static void stroke(View view) {
        float w = view.getWidth(), h = view.getHeight();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, w / 4, h / 4, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i * 10, android.view.MotionEvent.ACTION_MOVE, w / 4 + i * w / 20, h / 4 + i * h / 20, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 120, android.view.MotionEvent.ACTION_UP, 3 * w / 4, 3 * h / 4, 0));
        RunningApp.idle();
    }

    @Test
    public void drawingDialogSignsTheNote() throws Exception {
        editNote();
        DrawingDialog pad = (DrawingDialog) open("signature");
        stroke(pad.gestureView);
        app.screenshot("fields-signature");
        pad.buttonPanel.getChildAt(0).performClick();   // done
        String svg = (String) field("signature").getValue();
        assertTrue(svg, svg.contains("<polyline"));
        assertEquals(svg, save().get("signature"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scansFillBarcodeAndTextFields() throws Exception {
        editNote();
        field("code").actionButton.performClick();
        w("the barcode scanner", () -> c.visionDialog != null && c.visionDialog.isShowing());
        VisionDialog scanner = c.visionDialog;
        com.google.android.gms.vision.barcode.Barcode barcode = new com.google.android.gms.vision.barcode.Barcode();
        barcode.displayValue = "4006381333931";
        barcode.cornerPoints = new android.graphics.Point[]{new android.graphics.Point(20, 20), new android.graphics.Point(220, 20), new android.graphics.Point(220, 90), new android.graphics.Point(20, 90)};
        android.util.SparseArray<com.google.android.gms.vision.barcode.Barcode> barcodes = new android.util.SparseArray<>();
        barcodes.put(1, barcode);
        scanner.mDetector.feed(new com.google.android.gms.vision.Detector.Detections<>(barcodes));   // as the camera would
        RunningApp.idle();
        scanner.snackbar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();   // Detections
        w("the barcode", () -> "4006381333931".equals(field("code").getValue()));
        assertFalse(scanner.isShowing());

        field("scan").actionButton.performClick();
        w("the text scanner", () -> c.visionDialog != null && c.visionDialog != scanner && c.visionDialog.isShowing());
        VisionDialog reader = c.visionDialog;
        android.util.SparseArray<com.google.android.gms.vision.text.TextBlock> blocks = new android.util.SparseArray<>();
        blocks.put(1, new com.google.android.gms.vision.text.TextBlock("INV-2041", new android.graphics.Rect(20, 20, 220, 90)));
        reader.mDetector.feed(new com.google.android.gms.vision.Detector.Detections<>(blocks));
        RunningApp.idle();
        app.screenshot("fields-ocr");
        int[] at = new int[2];
        reader.mGraphicOverlay.getLocationOnScreen(at);   // tap the green box
        reader.mContent.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 50, 0));
        reader.mContent.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, at[0] + 100, at[1] + 50, 0));
        w("the text", () -> "INV-2041".equals(field("scan").getValue()));
        assertFalse(reader.isShowing());
    }

    /** Waits for the activity the app starts for a result. */
    org.robolectric.shadows.ShadowActivity.IntentForResult started(String what) throws Exception {
        w(what, () -> shadowOf(c).peekNextStartedActivityForResult() != null);
        return shadowOf(c).getNextStartedActivityForResult();
    }

    @Test
    public void filePickerAndCreatorHandBackTheFile() throws Exception {
        editNote();
        field("file").actionButton.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = started("the file picker");
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(8, pick.requestCode);
        assertArrayEquals(new String[]{"text/plain"}, pick.intent.getStringArrayExtra(android.content.Intent.EXTRA_MIME_TYPES));
        android.net.Uri picked = android.net.Uri.parse("content://com.android.providers.downloads.documents/document/12");
        shadowOf(c).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        w("the picked file", () -> picked.toString().equals(field("file").getValue()));
        assertEquals(picked.toString(), save().get("file"));

        // a content handler (or a device task) has a file made the same way
        String[] made = new String[1];
        ((AbstractContentHandler) Content.getInstance().activeContentHandler).createFile((SerializableRunnable) () -> made[0] = c.fileUri[0], "text/plain", "Groceries.txt");
        org.robolectric.shadows.ShadowActivity.IntentForResult create = started("the file creator");
        assertEquals(android.content.Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(9, create.requestCode);
        assertEquals("Groceries.txt", create.intent.getStringExtra(android.content.Intent.EXTRA_TITLE));
        android.net.Uri created = android.net.Uri.parse("content://com.android.providers.downloads.documents/document/13");
        shadowOf(c).receiveResult(create.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(created));
        w("the created file", () -> created.toString().equals(made[0]));
    }

    @Test
    public void mediaDialogPlaysAudioAndVideo() throws Exception {
        editNote();
        String clip = Content.getInstance().appServer + "/media/clip.mp3";   // never fetched: the player is Robolectric's
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(c, android.net.Uri.parse(clip)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));   // the device can decode it
        ((android.widget.EditText) field("audio").getComponent()).setText(clip);
        field("audio").actionButton.performClick();
        w("the audio player", () -> c.mediaDialog != null && c.mediaDialog.isShowing());
        MediaDialog player = c.mediaDialog;
        assertEquals("Audio", player.mediaPlayerTitle);
        player.mediaImage.performClick();   // play
        w("the audio playing", () -> player.mediaPlayer.isPlaying());

        String movie = Content.getInstance().appServer + "/media/trip.mp4";
        ((android.widget.EditText) field("video").getComponent()).setText(movie);
        field("video").actionButton.performClick();
        w("the video player", () -> c.mediaDialog != null && c.mediaDialog != player && c.mediaDialog.isShowing());
        assertFalse(player.isShowing());
        android.widget.VideoView video = find(c.mediaDialog.getWindow().getDecorView(), android.widget.VideoView.class);
        assertEquals(android.net.Uri.parse(movie), shadowOf(video).getVideoURIString() == null ? null : android.net.Uri.parse(shadowOf(video).getVideoURIString()));
        app.screenshot("fields-video");
    }

    @Test
    public void lookupFindsAPersonOnTheAppServer() throws Exception {
        editNote();
        AlertDialog search = (AlertDialog) open("people");
        FieldPanel lookups = find(search.getWindow().getDecorView(), FieldPanel.class);
        ((android.widget.EditText) lookups.getFieldsMap().get("name").getComponent()).setText("Priya*");
        press(search, DialogInterface.BUTTON_POSITIVE);   // Find
        w("the people found", () -> ShadowDialog.getLatestDialog() != search && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, found.getListView().getAdapter().getCount());
        found.getListView().performItemClick(null, 0, 0);
        org.json.JSONObject person = new org.json.JSONObject((String) field("people").getValue());
        assertEquals("Priya Shah", person.getString("name"));
        assertEquals("555-0141", person.getString("phone"));
        assertEquals(person.toString(), save().get("people"));
    }

    void type(String name, String text) {
        field(name).getComponent().requestFocus();
        ((android.widget.EditText) field(name).getComponent()).setText(text);
        RunningApp.idle();
    }

    @Test
    public void calculationFollowsItsFields() throws Exception {
        editNote();
        type("qty", "3");
        type("price", "2.50");
        assertEquals(7.5, (Double) field("total").getValue(), 0);
        type("qty", "4");
        assertEquals(10.0, (Double) field("total").getValue(), 0);
        assertEquals("10.00", save().get("total"));
    }

    @Test
    public void conditionsAndChoiceListsOfTheNoteApply() throws Exception {
        editNote();
        // note_choices.xml
        android.widget.SpinnerAdapter categories = ((AppCompatSpinner) field("category").getComponent()).getAdapter();
        assertEquals(3, categories.getCount());
        assertEquals("Household", categories.getItem(2));

        // note_conditions.xml: the reason shows and is required once the note is closed
        assertFalse(field("reason").isVisible());
        ((RadioGroup) field("status").getComponent()).getChildAt(1).performClick();   // Closed
        RunningApp.idle();
        assertTrue(field("reason").isVisible());
        assertTrue(field("reason").isRequired());
        w("clicks", () -> !c.clickLocked);
        list.saveButton.performClick();
        assertEquals("Fields [Reason] must have a valid value.".replace("Fields", "Field"), ((TextView) c.alert.findViewById(android.R.id.message)).getText().toString());
        c.alert.dismiss();
        type("reason", "Sold out");

        // an error while the quantity is over 5
        type("qty", "7");
        assertEquals("Too many", ((TextView) field("qty").getComponent()).getError().toString());
        type("qty", "3");
        assertNull(((TextView) field("qty").getComponent()).getError());

        HashMap<String, Object> note = save();
        assertEquals("Closed", note.get("status"));
        assertEquals("Sold out", note.get("reason"));
    }
}
