/*
 * Lets the user enter a latitude and longitude as degrees, minutes and thousandths of a minute by
 * turning one wheel per part, then writes the result into a Field as text. onCreate builds the
 * wheels and layout, then fills the wheels from the field's value or, if the field is blank, from
 * the controller's last known location. setWheelValues cuts a formatted coordinate string at fixed
 * offsets and selects the matching wheel items, and setFieldValue reads the selected items back
 * into a string of that same layout. The Paste button parses clipboard text into the wheels
 * without closing the dialog, and Set writes the field.
 */
package spark.android.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

import com.aigestudio.wheelpicker.WheelPicker;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;

import spark.common.core.Utilities;

final public class WGS84Dialog extends AlertDialog implements WheelPicker.OnItemSelectedListener, Serializable {
  private static final long serialVersionUID = 1L;
  transient Field field;
  /**
   * True when the field was null or blank in onCreate; the wheels then start from the device
   * location rather than from fieldValue.
   */
  boolean useMyLocation = true;
  String fieldValue;

  /**
   * Hemisphere, degrees, minutes and three single-digit wheels for the fraction of a minute, one
   * set for each axis.
   */
  WheelPicker latNS, latDeg, latMin, latSec1, latSec2, latSec3;
  WheelPicker lonEW, lonDeg, lonMin, lonSec1, lonSec2, lonSec3;

  int indicatorSize;
  int textSize;
  int paddingSmall;
  int paddingLarge;

  final static char degree = '\u00B0';
  /**
   * Shared by both row panels; weight 0 keeps each row at its content width.
   */
  final static LinearLayout.LayoutParams wrap_wrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
    LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);

  public WGS84Dialog(Context context, Field field) {
    super(context);
    this.field = field;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // These sizes are read by getPicker, so they must be set before the first picker below is
    // built.
    textSize = DisplayUtilities.getPixelsFromDips(26);
    indicatorSize = DisplayUtilities.getPixelsFromDips(2);
    paddingSmall = DisplayUtilities.getPixelsFromDips(8);
    paddingLarge = DisplayUtilities.getPixelsFromDips(16);

    latNS = getPicker(new String[]{"N", "S"});
    // Yields 91 items "00°" to "90°"; the degree sign is part of each item, so parsed and written
    // values carry it.
    latDeg = getPicker(0, 90, "00" + degree);
    latMin = getPicker(0, 59, "00");
    latSec1 = getPicker(0, 9, "0");
    latSec2 = getPicker(0, 9, "0");
    latSec3 = getPicker(0, 9, "0");

    lonEW = getPicker(new String[]{"E", "W"});
    // Yields 181 items "000°" to "180°", three digits wide so longitude degrees always take four
    // characters with the sign.
    lonDeg = getPicker(0, 180, "000" + degree);
    lonMin = getPicker(0, 59, "00");
    lonSec1 = getPicker(0, 9, "0");
    lonSec2 = getPicker(0, 9, "0");
    lonSec3 = getPicker(0, 9, "0");

    fieldValue = (String)field.getValue();
    // A value of only spaces counts as empty, so such a field also starts from the device
    // location.
    useMyLocation = (fieldValue == null || fieldValue.trim().isEmpty());

    DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Set writes the wheels into the field; Cancel and outside touch leave the field
        // untouched.
        setFieldValue();
      }
    };
    DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Just dismiss
      }
    };
    // Placeholder so AlertDialog creates the neutral button; its real click handling is installed
    // in onShow.
    DialogInterface.OnClickListener pasteAction = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        // Don't do anything here
      }
    };


    // Buttons and the view are set before super.onCreate, which is where AlertDialog builds its
    // layout from them.
    setButton(AlertDialog.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Set"), okAction);
    setButton(AlertDialog.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancelAction);
    setButton(AlertDialog.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("Paste"), pasteAction);

    AppCompatTextView lat = new AppCompatTextView(Controller.getInstance());
    lat.setGravity(Gravity.LEFT);
    lat.setPadding(paddingLarge * 2, paddingSmall, 0, 0);
    lat.setTextColor(Controller.getInstance().displayUtilities.themeFieldLabelColor);
    lat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    lat.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    lat.setPaintFlags(lat.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG); // fake bold
    lat.setText(Controller.getInstance().displayUtilities.getStringResource("Latitude"));

    AppCompatTextView lon = new AppCompatTextView(Controller.getInstance());
    lon.setGravity(Gravity.LEFT);
    lon.setPadding(paddingLarge * 2, paddingSmall, 0, 0);
    lon.setTextColor(Controller.getInstance().displayUtilities.themeFieldLabelColor);
    lon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    lon.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    lon.setPaintFlags(lon.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG); // fake bold
    lon.setText(Controller.getInstance().displayUtilities.getStringResource("Longitude"));

    LinearLayout panelLat = new LinearLayout(Controller.getInstance());
    panelLat.setOrientation(LinearLayout.HORIZONTAL);
    panelLat.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    panelLat.setLayoutParams(wrap_wrap);
    // Single-item pickers act as fixed separators: getPicker disables any picker with one item, so
    // these cannot be scrolled and only add spacing or the decimal point.
    panelLat.addView(getPicker(new String[]{" "}));
    panelLat.addView(latNS);
    panelLat.addView(getPicker(new String[]{"  "}));
    panelLat.addView(latDeg);
    panelLat.addView(getPicker(new String[]{" "}));
    panelLat.addView(latMin);
    panelLat.addView(getPicker(new String[]{"."}));
    panelLat.addView(latSec1);
    panelLat.addView(latSec2);
    panelLat.addView(latSec3);
    panelLat.addView(getPicker(new String[]{" "}));

    LinearLayout panelLon = new LinearLayout(Controller.getInstance());
    panelLon.setOrientation(LinearLayout.HORIZONTAL);
    panelLon.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    panelLon.setLayoutParams(wrap_wrap);
    panelLon.addView(getPicker(new String[]{" "}));
    panelLon.addView(lonEW);
    panelLon.addView(getPicker(new String[]{" "}));
    panelLon.addView(lonDeg);
    panelLon.addView(getPicker(new String[]{" "}));
    panelLon.addView(lonMin);
    panelLon.addView(getPicker(new String[]{"."}));
    panelLon.addView(lonSec1);
    panelLon.addView(lonSec2);
    panelLon.addView(lonSec3);
    panelLon.addView(getPicker(new String[]{" "}));

    AppCompatTextView instructions = new AppCompatTextView(Controller.getInstance());
    instructions.setGravity(Gravity.CENTER);
    instructions.setTextColor(Color.GRAY);
    instructions.setBackgroundColor(Color.WHITE);
    instructions.setPadding(paddingLarge, paddingSmall, paddingLarge, paddingSmall);
    instructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    instructions.setText(Controller.getInstance().displayUtilities.getStringResource("Enter WGS84 coordinates by scrolling the wheel for each number. Tap the PASTE button to paste coordinates from the clipboard."));

    LinearLayout content = new LinearLayout(Controller.getInstance());
    content.setOrientation(LinearLayout.VERTICAL);
    content.setHorizontalGravity(Gravity.CENTER);
    content.setVerticalGravity(Gravity.TOP);
    content.setClickable(false);
    content.addView(lat, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    content.addView(panelLat, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    content.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(0, paddingSmall));
    content.addView(lon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    content.addView(panelLon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    content.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(0, paddingSmall));
    content.addView(instructions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    setTitle(field.fieldLabel);
    setOwnerActivity(Controller.getInstance());
    setCancelable(true);
    setCanceledOnTouchOutside(true);
    setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface view) {
        // When the activity is finishing the controller's reference is left as is; otherwise it is
        // cleared so a new dialog can be made later.
        if (!Controller.getInstance().isFinishing())
          Controller.getInstance().wgs84Dialog = null;
      }
    });
    setOnShowListener(new OnShowListener(){
      @Override
      public void onShow(DialogInterface dialog) {
        // Replacing the button's own listener after show keeps AlertDialog from auto-dismissing on
        // Paste, so the user can check the pasted values before pressing Set.
        Button button = getButton(BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ClipboardManager clipboard = (ClipboardManager) Controller.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
              // Clips without text (e.g. a URI or intent) have nothing to paste
              CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
              // Clips without text, such as a URI or intent, give null here and are ignored.
              if (clipText == null)
                return;
              String pasteData = clipText.toString();
              // The parsed pair is rejoined as "lat, lon" so setWheelValues can run it through the
              // same conversion used for the device location.
              double[] latLon = Utilities.getLatLon(pasteData);
              setWheelValues(latLon[0] + ", " + latLon[1]);
            }
          }
        });
      }
    });
    setView(content);

    // When the field is blank and no location is known, the wheels keep the pickers' default
    // selection.
    if (useMyLocation) {
      Location myLocation = Controller.getInstance().lastKnownLocation;
      if (myLocation != null)
        setWheelValues(myLocation.getLatitude() + ", " + myLocation.getLongitude());
    } else
      setWheelValues(fieldValue);

    super.onCreate(savedInstanceState);
  }

  final void setWheelValues(String location) {
    // The offsets below expect the layout that setFieldValue writes, e.g. "N 45° 12.345, E 123°
    // 06.789": the text before the comma is latitude, the text after it is longitude, each
    // trimmed.
    String wgs84 = Utilities.convertLatLonToWGS84(location);
    String wgs84Lat = wgs84.substring(0, wgs84.indexOf(',')).trim();
    String wgs84Lon = wgs84.substring(wgs84.indexOf(',') + 1).trim();

    String wgs84LatNS = wgs84Lat.substring(0,1);
    // For "N 45° 12.345": index 0 is the hemisphere, 2 to 4 "45°", 6 to 7 "12", 8 the point, and
    // 9, 10 and 11 the digits 3, 4, 5.
    String wgs84LatDeg = wgs84Lat.substring(2,5);
    String wgs84LatMin = wgs84Lat.substring(6,8);
    String wgs84LatSec1 = wgs84Lat.substring(9,10);
    String wgs84LatSec2 = wgs84Lat.substring(10,11);
    String wgs84LatSec3 = wgs84Lat.substring(11,12);

    // Each wheel is set to the position of the matching string in its data list, so a part must
    // match an item exactly, including leading zeros and the degree sign.
    latNS.setSelectedItemPosition(latNS.getData().indexOf(wgs84LatNS));
    latDeg.setSelectedItemPosition(latDeg.getData().indexOf(wgs84LatDeg));
    latMin.setSelectedItemPosition(latMin.getData().indexOf(wgs84LatMin));
    latSec1.setSelectedItemPosition(latSec1.getData().indexOf(wgs84LatSec1));
    latSec2.setSelectedItemPosition(latSec2.getData().indexOf(wgs84LatSec2));
    latSec3.setSelectedItemPosition(latSec3.getData().indexOf(wgs84LatSec3));

    String wgs84LonEW = wgs84Lon.substring(0,1);
    // Longitude degrees are one character wider, so every offset after it is one higher than in
    // latitude: for "E 123° 06.789", 2 to 5 is "123°", 7 to 8 "06", 10 to 12 "789".
    String wgs84LonDeg = wgs84Lon.substring(2,6);
    String wgs84LonMin = wgs84Lon.substring(7,9);
    String wgs84LonSec1 = wgs84Lon.substring(10,11);
    String wgs84LonSec2 = wgs84Lon.substring(11,12);
    String wgs84LonSec3 = wgs84Lon.substring(12,13);

    lonEW.setSelectedItemPosition(lonEW.getData().indexOf(wgs84LonEW));
    lonDeg.setSelectedItemPosition(lonDeg.getData().indexOf(wgs84LonDeg));
    lonMin.setSelectedItemPosition(lonMin.getData().indexOf(wgs84LonMin));
    lonSec1.setSelectedItemPosition(lonSec1.getData().indexOf(wgs84LonSec1));
    lonSec2.setSelectedItemPosition(lonSec2.getData().indexOf(wgs84LonSec2));
    lonSec3.setSelectedItemPosition(lonSec3.getData().indexOf(wgs84LonSec3));
  }

  final void setFieldValue() {
    // Reads the item text under each wheel; the fields are joined below as hemisphere, space,
    // degrees, space, minutes, point, three digits, then ", " and the longitude in the same form.
    String latNSValue = String.valueOf(latNS.getData().get(latNS.getCurrentItemPosition()));
    String latDegValue = String.valueOf(latDeg.getData().get(latDeg.getCurrentItemPosition()));
    String latMinValue = String.valueOf(latMin.getData().get(latMin.getCurrentItemPosition()));
    String latSec1Value = String.valueOf(latSec1.getData().get(latSec1.getCurrentItemPosition()));
    String latSec2Value = String.valueOf(latSec2.getData().get(latSec2.getCurrentItemPosition()));
    String latSec3Value = String.valueOf(latSec3.getData().get(latSec3.getCurrentItemPosition()));
    String lonEWValue = String.valueOf(lonEW.getData().get(lonEW.getCurrentItemPosition()));
    String lonDegValue = String.valueOf(lonDeg.getData().get(lonDeg.getCurrentItemPosition()));
    String lonMinValue = String.valueOf(lonMin.getData().get(lonMin.getCurrentItemPosition()));
    String lonSec1Value = String.valueOf(lonSec1.getData().get(lonSec1.getCurrentItemPosition()));
    String lonSec2Value = String.valueOf(lonSec2.getData().get(lonSec2.getCurrentItemPosition()));
    String lonSec3Value = String.valueOf(lonSec3.getData().get(lonSec3.getCurrentItemPosition()));
    field.setValue(
      latNSValue + " " + latDegValue + " " + latMinValue + "." + latSec1Value + latSec2Value + latSec3Value + ", " +
      lonEWValue + " " + lonDegValue + " " + lonMinValue + "." + lonSec1Value + lonSec2Value + lonSec3Value);
    field.setError(null);
    // Clearing the reference after writing means the dialog cannot update the field again.
    field = null;
  }

  @Override
  public void onStop() {
    // Clears the controller's dialog reference whenever the dialog stops, while the dismiss
    // listener also clears it unless the activity is finishing.
    Controller.getInstance().wgs84Dialog = null;
    super.onStop();
  }

  @Override
  public void onItemSelected(WheelPicker wheelPicker, Object o, int i) {

  }

  final WheelPicker getPicker(int min, int max, String format) {
    DecimalFormat fmt = new DecimalFormat(format);
    // Builds one item for each value from min to max inclusive, e.g. 0 to 59 with "00" gives 60
    // items "00" to "59".
    String[] data = new String[max - min + 1];
    for (int i = 0; i < data.length; i++)
      data[i] = fmt.format(min + i);
    return getPicker(data);
  }

  final WheelPicker getPicker(String[] data) {
    WheelPicker picker = new WheelPicker(Controller.getInstance());
    picker.setAtmospheric(true);
    picker.setCurtain(true);
    picker.setCurved(false);
    // Only wheels with more than two items wrap around, so the N/S and E/W wheels stop at their
    // ends.
    picker.setCyclic(data.length > 2);
    picker.setIndicator(true);
    picker.setIndicatorColor(Controller.getInstance().displayUtilities.appColorAccent);
    picker.setIndicatorSize(indicatorSize);
    picker.setItemAlign(2);
    picker.setItemTextColor(Color.LTGRAY);
    picker.setSelectedItemTextColor(Color.DKGRAY);
    picker.setItemTextSize(textSize);
    picker.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
    picker.setVisibleItemCount(3);
    picker.setData(Arrays.asList(data));
    // One-item pickers are disabled, which makes the separator pickers fixed.
    picker.setEnabled(data.length > 1);
    return picker;
  }
}
