/*
 * Builds the visual layers for a Google Maps view owned by a MapAdapter. These are cached marker
 * bitmaps, labelled device markers, an info bubble view, a destination target drawable, entity
 * markers with optional radius circles, a compass view, a satellite sky plot with signal bars, and
 * driving routes. The nested overlay classes read and write shared MapAdapter state, such as the
 * marker and circle maps, the route timer and the mode flags, and most map changes are posted
 * through Controller's UI thread. A route request flows from getSelectedRoute or getOptimizedRoute
 * to getRoute, which builds RouteDirections on a worker thread. RouteDirections queries the
 * Directions web service in batches, then showRoute draws the line and fits the camera on the UI
 * thread. Pixel sizes are converted from dips once in the constructor and shared by all nested
 * classes.
 */
package spark.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import spark.client.core.Content;
import spark.client.core.Entity;
import spark.common.core.Utilities;

public final class MapOverlays
  {
  static final char degree = '\u00b0';
  static final char plusMinus = '\u00b1';
  /**
   * mapPin is the default marker image, used when no name is given and as the fallback when a
   * named image cannot be loaded; devicePin is the base image that getDeviceImage tints per
   * device.
   */
  static final String mapPin = "map/map_pin32";
  static final String devicePin = "map/device_pin32";

  MapAdapter mapAdapter;
  /**
   * Keyed by image name. When an image fails to load, its name is stored pointing at the pin
   * bitmap, so later lookups for that name go straight to the pin.
   */
  ArrayMap<String,Bitmap> markerImageCache = new ArrayMap<String,Bitmap>();

  /**
   * Dip sizes turned into pixels once and read by the nested overlays; for example s64 is 128 px
   * at density 2.
   */
  int s2,s4,s6,s8,s10,s16,s18,s24,s36,s64;

  public MapOverlays(MapAdapter mapAdapter)
    {
    this.mapAdapter = mapAdapter;

    s2 = DisplayUtilities.getPixelsFromDips(2f);
    s4 = DisplayUtilities.getPixelsFromDips(4f);
    s6 = DisplayUtilities.getPixelsFromDips(6f);
    s8 = DisplayUtilities.getPixelsFromDips(8f);
    s10 = DisplayUtilities.getPixelsFromDips(10f);
    s16 = DisplayUtilities.getPixelsFromDips(16f);
    s18 = DisplayUtilities.getPixelsFromDips(18f);
    s24 = DisplayUtilities.getPixelsFromDips(24f);
    s36 = DisplayUtilities.getPixelsFromDips(36f);
    s64 = DisplayUtilities.getPixelsFromDips(64f);
    }

  /**
   * Returns the cached bitmap for imageName, rebuilding it when it is absent or recycled. The
   * default pin is always passed through adjustCenterOffset; other images are offset only when
   * mapMarkerCentered is false. An image that cannot be loaded falls back to the pin, and the
   * result is cached under the requested name.
   */
  final Bitmap getMarkerImage(String imageName, int imageWidth)
    {
    Bitmap markerImage = null;

    // A null name is treated as the default pin, so the cache never gets a null key.
    if (imageName == null)
      imageName = mapPin;

    markerImage = markerImageCache.get(imageName);

    if (markerImage == null || markerImage.isRecycled())
      {
      if (imageName.equals(mapPin))
        markerImage = adjustCenterOffset(Controller.getInstance().displayUtilities.getBitmap(mapPin, false, true, imageWidth));
      else
        {
        markerImage = Controller.getInstance().displayUtilities.getBitmap(imageName, true, true, imageWidth);

        if (markerImage == null)
          markerImage = getMarkerImage(mapPin,imageWidth);
        else
          if (!mapAdapter.mapMarkerCentered)
            markerImage = adjustCenterOffset(markerImage);
        }

      if (markerImage != null)
        markerImageCache.put(imageName, markerImage);
      }

    return markerImage;
    }

  /**
   * Draws a device marker: the device pin tinted with the device color, and below it, when a user
   * ID is present, a rounded dark label holding the ID. The label is centered under the pin and
   * wraps inside a box that is 36 to 100 dp wide.
   */
  static final Bitmap getDeviceImage(String userID, String deviceColor)
    {
    int s = DisplayUtilities.getPixelsFromDips(4f);
    int pad = DisplayUtilities.getPixelsFromDips(8f);
    int min = DisplayUtilities.getPixelsFromDips(36f);

    // An ID made only of whitespace counts as no label, so padding stays zero and the bitmap is
    // just the pin.
    boolean showLabel = userID != null && !userID.trim().isEmpty();
    int padding = showLabel ? pad : 0;

    TextPaint textPaint = new TextPaint();
    textPaint.setColor(Color.WHITE);
    textPaint.setAntiAlias(true);
    textPaint.setSubpixelText(true);
    textPaint.setDither(true);
    textPaint.setTextSize(14f * DisplayUtilities.metrics.scaledDensity);

    String color = deviceColor;

    if (color == null || color.isEmpty())
      color = MapAdapter.DeviceState.LoggedOn.color;

    Bitmap pin = Controller.getInstance().displayUtilities.getBitmap(devicePin, false);

    // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
    // deviceColor must be a color string it accepts, such as "#RRGGBB".
    pin = DisplayUtilities.getTintedBitmap(pin, Color.parseColor(color));

    int wImage = pin.getWidth();
    int hImage = pin.getHeight();

    float titleWidth = 0f;

    if (showLabel)
      titleWidth = textPaint.measureText(userID);

    float width = 0f;

    // Clamp example at density 2: a 50 px name is widened to the 72 px minimum, and a 300 px name
    // is capped at 200 px and wraps onto more lines.
    if (showLabel)
      width = Math.min(Math.max(min,titleWidth),DisplayUtilities.getPixelsFromDips(100f));

    // With no label the width is 0, and only the zero padding affects the size computed below.
    StaticLayout userLayout = new StaticLayout((userID != null ? userID : ""), textPaint, (int)width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);

    RectF background = new RectF();
    background.set(0, 0, userLayout.getWidth() + padding, userLayout.getHeight() + padding);

    // Example: a 64x64 pin with a 140x50 label box gives a 140x114 bitmap, with the pin drawn at x
    // = 70 - 32 = 38.
    int w = Math.max(wImage, (int)background.width());
    int h = hImage + (showLabel ? (int)background.height() : 0);

    Paint bgPaint = new Paint();
    bgPaint.setAlpha(180);
    bgPaint.setAntiAlias(true);
    // The gradient runs over the label text height only, from dark gray to black, and is clamped
    // below that.
    bgPaint.setShader(new LinearGradient(0, 0, 0, userLayout.getHeight(), new int[] {Color.DKGRAY, Color.BLACK, Color.BLACK}, null, Shader.TileMode.CLAMP));
    bgPaint.setDither(true);

    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    BitmapDrawable destination = new BitmapDrawable(Controller.getInstance().displayUtilities.resources, bmp);

    canvas.save();

    // Draw the pin
    canvas.drawBitmap(pin, (w / 2) - (wImage / 2), 0, textPaint);

    // Draw the label
    if (showLabel)
      {
      // Moves below the pin for the box, then insets by half the padding so the text sits in the
      // middle of the box.
      canvas.translate(0, hImage);

      canvas.drawRoundRect(background, s, s, bgPaint);
      canvas.translate(padding / 2, padding / 2);
      userLayout.draw(canvas);
      }

    canvas.restore();
    destination.draw(canvas);

    return bmp;
    }

  // Doubles the image height so that the bottom of the marker image sits at the bitmap's center
  final Bitmap adjustCenterOffset(Bitmap markerImage)
    {
    // Example: a 32x40 image becomes 32x80 with the image in rows 0 to 40 and transparency below,
    // so an anchor of (0.5, 0.5) puts the image's bottom edge on the map position.
    int w = markerImage.getWidth();
    int h = markerImage.getHeight();
    Bitmap adjustedImage = Bitmap.createBitmap(w, h*2, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(adjustedImage);
    BitmapDrawable d = new BitmapDrawable(Controller.getInstance().displayUtilities.resources, markerImage);
    d.setBounds(0,0, w, h);
    d.draw(c);
    return adjustedImage;
    }

  /**
   * A clickable view that draws a rounded info bubble with a downward pointer, holding a bold
   * title, an optional snippet and an optional info line; all sizes are fixed in the constructor.
   */
  final class BubbleOverlay extends View
    {
    Spanned title, snippet, info;
    TextPaint titlePaint, snippetPaint, infoPaint;
    StaticLayout titleLayout, snippetLayout, infoLayout;
    int pad = 0;
    int t1 = 0;
    int t2 = 0;
    int alpha = 180;
    RectF titleRect = new RectF();
    RectF snippetRect = new RectF();
    RectF infoRect = new RectF();
    RectF bubbleRect = new RectF();
    Path triangle = new Path();

    Paint trianglePaint;
    Paint bubblePaint;

    public BubbleOverlay(String markerData)
      {
      super(Controller.getInstance());

      if (markerData == null)
        markerData = "";

      // Tokens are title, snippet and info. StringTokenizer merges adjacent delimiters, so "A||C"
      // yields the snippet "C" and an empty info. Title and snippet are parsed as HTML; info stays
      // plain text.
      StringTokenizer s = new StringTokenizer(markerData,"|");
      title = Html.fromHtml((s.hasMoreTokens() ? s.nextToken() : ""), Controller.getInstance().htmlImageGetter, Controller.getInstance().htmlTagHandler);
      snippet = Html.fromHtml((s.hasMoreTokens() ? s.nextToken() : ""), Controller.getInstance().htmlImageGetter, Controller.getInstance().htmlTagHandler);
      info = new SpannedString((s.hasMoreTokens() ? s.nextToken() : ""));
      
      pad = s18;
      t1 = s8;
      t2 = s10;

      titlePaint = new TextPaint();
      titlePaint.setColor(Color.WHITE);
      titlePaint.setAntiAlias(true);
      titlePaint.setSubpixelText(true);
      titlePaint.setDither(true);
      titlePaint.setTextSize(17f * DisplayUtilities.metrics.scaledDensity);

      snippetPaint = new TextPaint();
      snippetPaint.setColor(Color.LTGRAY);
      snippetPaint.setAntiAlias(true);
      snippetPaint.setSubpixelText(true);
      snippetPaint.setDither(true);
      snippetPaint.setTextSize(14f * DisplayUtilities.metrics.scaledDensity);

      infoPaint = new TextPaint();
      infoPaint.setColor(Color.LTGRAY);
      infoPaint.setAntiAlias(true);
      infoPaint.setSubpixelText(true);
      infoPaint.setDither(true);
      infoPaint.setTextSize(13f * DisplayUtilities.metrics.scaledDensity);

      int tw = (int)StaticLayout.getDesiredWidth(title, titlePaint);
      int sw = (int)StaticLayout.getDesiredWidth(snippet, snippetPaint);
      int iw = (int)StaticLayout.getDesiredWidth(info, infoPaint);

      // The text width is the wider of title and snippet, at least 36 dp and at most 220 dp; the
      // info width iw is not used here. Example at density 2: a 500 px title gives w = 440.
      int w = Math.min(Math.max(Math.max(s36,tw),Math.max(s36,sw)),DisplayUtilities.getPixelsFromDips(220f));

      // Each layout is w + pad wide, and the bubble adds another pad; drawing translates by pad /
      // 2, so the margin is split evenly on both sides.
      titleLayout = new StaticLayout(title, titlePaint, w + pad, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
      titleRect.set(0, 0, titleLayout.getWidth(), titleLayout.getHeight());

      snippetLayout = new StaticLayout(snippet, snippetPaint, w + pad, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
      // An empty snippet or info adds zero size, so the bubble keeps no blank lines for it.
      snippetRect.set(0, 0, (snippet.length() > 0 ? snippetLayout.getWidth() : 0), (snippet.length() > 0 ? snippetLayout.getHeight() : 0));

      infoLayout = new StaticLayout(info, infoPaint, w + pad, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
      infoRect.set(0, 0, (info.length() > 0 ? infoLayout.getWidth() : 0), (info.length() > 0 ? infoLayout.getHeight() : 0));

      // Example: a 40 px title, a 30 px snippet, no info and pad 36 give a bubble 106 px tall;
      // onMeasure then adds t2 for the pointer.
      bubbleRect.set(0, 0, Math.max(titleRect.width(), snippetRect.width()) + pad, titleRect.height() + snippetRect.height() + infoRect.height() + pad);

      // The pointer's apex is at the origin and its base is t2 above it, t1 to each side. onDraw
      // moves the apex to the bottom center of the view, so the base meets the bubble's lower
      // edge.
      triangle.moveTo(0, 0);
      triangle.lineTo(-t1, -t2);
      triangle.lineTo(t1, -t2);
      triangle.lineTo(0, 0);
      triangle.close();

      trianglePaint = new Paint();
      trianglePaint.setAlpha(alpha);
      trianglePaint.setAntiAlias(true);
      trianglePaint.setDither(true);
      trianglePaint.setStyle(Paint.Style.FILL);
      trianglePaint.setShader(new LinearGradient(0, 0, 0, t2, new int[] {Color.BLACK, Color.DKGRAY}, null, Shader.TileMode.CLAMP));
      
      bubblePaint = new Paint();
      bubblePaint.setAlpha(alpha);
      bubblePaint.setAntiAlias(true);
      bubblePaint.setStyle(Paint.Style.FILL);
      bubblePaint.setShader(new LinearGradient(0, 0, 0, titleLayout.getHeight(), new int[] {Color.DKGRAY, Color.BLACK, Color.BLACK}, null, Shader.TileMode.CLAMP));
      bubblePaint.setDither(true);

      setClickable(true);
      setHapticFeedbackEnabled(true);
      }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
      // Extra height t2 leaves room for the pointer under the bubble.
      setMeasuredDimension((int)bubbleRect.width(),(int)(bubbleRect.height() + t2));
      }

    @Override
    public void onDraw(Canvas canvas)
      {
      super.onDraw(canvas);

      // Nothing is drawn in compass mode or when the title is empty, but the view keeps its
      // measured size and stays clickable.
      if (mapAdapter.compassMode || title.length() <= 0)
        return;

      // Draw the bubble background
      canvas.drawRoundRect(bubbleRect, s8, s8, bubblePaint);

      // Draw the bubble triangle
      canvas.save();
      canvas.translate(bubbleRect.width()/2f, bubbleRect.height() + t2);
      canvas.drawPath(triangle, trianglePaint);
      canvas.restore();

      // Draw the title text
      canvas.save();
      canvas.translate(pad / 2, pad / 2);
      titleLayout.draw(canvas);
      canvas.restore();

      // Draw the snippet text
      if (snippet.length() > 0)
        {
        canvas.save();
        // The snippet starts below the title, and the info below both; empty parts have zero
        // height, so the offsets still add up.
        canvas.translate(pad / 2, pad / 2 + titleRect.height());
        snippetLayout.draw(canvas);
        canvas.restore();
        }

      // Draw the info text
      if (info.length() > 0)
        {
        canvas.save();
        canvas.translate(pad / 2, pad / 2 + titleRect.height() + snippetRect.height());
        infoLayout.draw(canvas);
        canvas.restore();
        }
      }
    }

  /**
   * A drawable that marks a destination: a red ring at least 64 dp wide, with the destination
   * image centered on it inside a square padded by 6 dp on each side.
   */
  final class DestinationOverlay extends BitmapDrawable
    {
    Bitmap destinationImage;
    Paint targetPaint;
    float offset = 0f;
    int dim = 0;
    int pad = s6;
    int max = s64;
    RectF oval = new RectF();

    public DestinationOverlay(Bitmap destinationImage)
      {
      this.destinationImage = destinationImage;

      int w = destinationImage.getWidth();
      int h = destinationImage.getHeight();
      // Example at density 2, with a 40x30 image: dim starts at 40, is raised to max = 128, then
      // grows to 152 with the padding.
      dim = Math.max(w,h);

      if (dim < max)
        dim = max;

      dim += pad * 2;

      this.setBounds(0,0,dim,dim);

      // offset centers the max-sized square that holds the ring: (152 - 128) / 2 = 12, so the
      // ring's center is 64 + 12 = 76, the middle of 152.
      offset = (dim - max) / 2;

      targetPaint = new Paint();
      targetPaint.setAntiAlias(true);
      targetPaint.setDither(true);
      targetPaint.setStyle(Paint.Style.STROKE);
      targetPaint.setStrokeWidth(s2);
      targetPaint.setColor(Color.RED);
      targetPaint.setAlpha(180);

      // The ring is inset by pad inside a max x max square, so in the example it spans 12 to 116
      // before the offset is applied.
      oval.set(pad, pad, max - pad, max - pad);
      }

    @Override
    public void draw(Canvas canvas)
      {
      canvas.save();
      canvas.translate(offset, offset);
      canvas.drawOval(oval, targetPaint);
      canvas.restore();
      // The image is centered on the whole square; in the example it is drawn at x (152 - 40) / 2
      // = 56.
      canvas.drawBitmap(destinationImage, (dim - destinationImage.getWidth()) / 2, (dim - destinationImage.getHeight()) / 2, null);
      }
    }

  /**
   * Keeps one map marker per device clientID in mapAdapter.deviceMarkers, adding, updating and
   * removing them on the UI thread.
   */
  final class DevicesOverlay
    {
    public DevicesOverlay() { }

    /**
     * Updates or adds every listed device, then removes markers whose clientID is missing from the
     * list.
     */
    final void setItems(ArrayList<MapAdapter.Device> devices)
      {
      ArrayList<String> clientIDs = new ArrayList<String>(devices.size());

      for (MapAdapter.Device device : devices)
        {
        setItem(device);
        // IDs are collected even for devices that setItem skips, such as the active user's own
        // device, so those markers are not removed here. setItem and removeItem only post work, so
        // the map changes after this method returns.
        clientIDs.add(device.clientID);
        }

      // Remove the devices that are not in the list anymore.
      for (String clientID : new ArrayList<String>(mapAdapter.deviceMarkers.keySet()))
        if (!clientIDs.contains(clientID))
          removeItem(clientID);
     }

    /**
     * Only acts when clientID, userID and location are set and the device does not belong to the
     * active user. All marker work is posted to the UI thread, as the map must be changed there.
     */
    final void setItem(MapAdapter.Device device)
      {
      if (device.clientID != null && device.userID != null && device.location != null && !device.userID.equals(Content.getInstance().activeContent.userID))
        Controller.getInstance().runOnUiThread(new Runnable()
          {
          public void run()
            {
            LatLng point = null;
            // The standardized string is only checked for emptiness; the coordinates are parsed
            // from the raw location.
            String latLon = Utilities.standardizeLatLon(device.location);

            if (!(latLon == null || latLon.trim().isEmpty()))
              {
              StringTokenizer latLonS = new StringTokenizer(device.location, ",");

              // Needs exactly two comma tokens, such as "47.6,-122.3". Otherwise point stays null,
              // so a new device gets no marker and a known one keeps its old position.
              if (latLonS.countTokens() == 2)
                point = new LatLng(Double.parseDouble(latLonS.nextToken()),Double.parseDouble(latLonS.nextToken()));
              }

            if (!mapAdapter.deviceMarkers.containsKey(device.clientID))
              {
              if (point != null)
                {
                // Title carries the status and snippet the user ID; z-index 10 draws devices above
                // entity markers (5) and route lines (1).
                MarkerOptions item = new MarkerOptions()
                .position(point)
                .title(device.status)
                .snippet(device.userID)
                .icon(BitmapDescriptorFactory.fromBitmap(getDeviceImage(device.userID,device.color)))
                .anchor(0.5f, 0.5f).infoWindowAnchor(0.5f,0.25f)
                .flat(false)
                .draggable(false)
                .zIndex(10);

                Marker marker = mapAdapter.map.addMarker(item);
                mapAdapter.deviceMarkers.put(device.clientID, marker);
                }
              }
            else
              {
              // If the info window is showing, make sure we redisplay it
              Marker marker = mapAdapter.deviceMarkers.get(device.clientID);
              boolean infoWindowShowing = marker.isInfoWindowShown();

              if (point != null)
                marker.setPosition(point);

              // An empty status or color leaves the previous title or icon in place.
              if (!device.status.isEmpty())
                marker.setTitle(device.status);

              if (!(device.clientID.isEmpty() || device.userID.isEmpty()))
                marker.setSnippet(device.userID);

              if (!(device.userID.isEmpty() || device.color.isEmpty()))
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(getDeviceImage(device.userID,device.color)));

              if (infoWindowShowing)
                marker.showInfoWindow();
              }

            // Invalidating the map view redraws it after the marker changes.
            mapAdapter.mapView.invalidate();
            }
          });
      }

    /**
     * Posts removal to the UI thread; an unknown clientID does nothing, so removing the same ID
     * twice does no harm.
     */
    final void removeItem(String clientID)
      {
      Controller.getInstance().runOnUiThread(new Runnable()
        {
        public void run()
          {
          if (mapAdapter.deviceMarkers.containsKey(clientID))
            {
            // The marker is taken off the map first, then dropped from the map of markers.
            mapAdapter.deviceMarkers.get(clientID).remove();
            mapAdapter.deviceMarkers.remove(clientID);
            mapAdapter.mapView.invalidate();
            }
          }
        });
      }
    }

  /**
   * Adds entity markers, or cluster items when clustering is on, and optional radius circles. It
   * also records each marker image name that has been shown.
   */
  final class EntitiesOverlay
    {
    final ArrayMap<String,Entity> entityMap = new ArrayMap<String,Entity>(20);
    /**
     * Sorted by image name. setItem adds each new name as true and never overwrites an existing
     * value.
     */
    final TreeMap<String,Boolean> visibleIcons = new TreeMap<String,Boolean>(new ArrayMap<String,Boolean>(10));

    /**
     * -1 marks the color as not yet resolved; it is computed on the first circle and reused for
     * all later ones.
     */
    private int circleColor = -1;

    public EntitiesOverlay() { }

    /**
     * The lists are parallel and indexed by latLons, so every list needs at least latLons.size()
     * entries. An empty labels list skips everything, including the recluster.
     */
    final void setItems(ArrayList<String> labels, ArrayList<String> extras, ArrayList<String> infos, ArrayList<String> latLons, ArrayList<String> icons)
      {
      if (!labels.isEmpty())
        {
        for (int i = 0; i < latLons.size(); i++)
          if (!(latLons.get(i) == null || latLons.get(i).trim().isEmpty()))
            {
            // Accepts "45.5, -122.6" and "45.5,-122.6"; both give ["45.5", "-122.6"].
            String[] ss = (latLons.get(i).contains(", ") ? latLons.get(i).split(", ") : latLons.get(i).split(","));
            double lat = Double.parseDouble(ss[0]);
            double lon = Double.parseDouble(ss[1]);

            String title = labels.get(i);
            String extra = extras.get(i);

            // Builds the same "label|extra|info" title that setItem builds, for example
            // "Depot|Dock 3|Open", so createItemID can find a marker that was already added.
            if (!TextUtils.isEmpty(extra))
              title += "|" + extra;

            String info = infos.get(i);

            if (!TextUtils.isEmpty(info))
              title += "|" + info;

            // Only items with no existing marker are added; markers already present are left
            // untouched.
            String itemID = mapAdapter.createItemID(lat,lon,title);
            Marker marker = mapAdapter.getMarker(itemID);

            if (marker == null)
              setItem(labels.get(i),extras.get(i),infos.get(i),latLons.get(i),icons.get(i));
            }

        // One recluster after the batch, in addition to the one setItem does for each item.
        if (mapAdapter.clustering)
          mapAdapter.recluster();
        }
      }

    /**
     * An empty latLon puts the marker at 0,0. An empty label uses the formatted coordinates as the
     * title. A null or empty name uses the default pin.
     */
    public void setItem(String label, String extra, String info, String latLon, String name)
      {
      Double latitude = 0.0;
      Double longitude = 0.0;

      if (!(latLon == null || latLon.trim().isEmpty()))
        {
        String[] ss = (latLon.contains(", ") ? latLon.split(", ") : latLon.split(","));
        latitude = Double.parseDouble(ss[0]);
        longitude = Double.parseDouble(ss[1]);
        }

      LatLng point = new LatLng(latitude.doubleValue(), longitude.doubleValue());

      String imageName = mapPin;

      if (!(name == null || name.isEmpty()))
        imageName = name;

      if (!visibleIcons.containsKey(imageName))
        visibleIcons.put(imageName, true);

      String title = (TextUtils.isEmpty(label) ? Controller.getInstance().latFormat.format(latitude) + "," + Controller.getInstance().lonFormat.format(longitude) : label);

      if (!TextUtils.isEmpty(extra))
        title += "|" + extra;

      if (!TextUtils.isEmpty(info))
       title += "|" + info;

      // The snippet holds the image name, which removeRouteMultiple reads back to restore the
      // icon. The marker is hidden while a heatmap is shown or its icon type is turned off.
      MarkerOptions options = new MarkerOptions()
      .position(point)
      .title(title)
      .snippet(imageName)
      .icon(BitmapDescriptorFactory.fromBitmap(getMarkerImage(imageName,mapAdapter.mapMarkerWidth)))
      .anchor(0.5f, 0.5f).infoWindowAnchor(0.5f,0.25f)
      .visible(mapAdapter.heatmapOverlay == null && mapAdapter.isIconVisible(imageName))
      .flat(mapAdapter.mapMarkerFlat)
      .draggable(false);

      options = options.zIndex(5);
      String itemID = mapAdapter.createItemID(options);

      // With clustering on, the cluster manager holds the item and no Marker or circle is made
      // here.
      if (mapAdapter.clustering)
        {
        MapAdapter.MapClusterItem mapItem = new MapAdapter.MapClusterItem(options, itemID);
        mapAdapter.clusterManager.addItem(mapItem);
        mapAdapter.recluster();
        }
      else
        {
        Marker marker = mapAdapter.map.addMarker(options);
        // Registered under itemID so that getMarker and the route code can find it again.
        mapAdapter.mapMarkers.put(itemID, marker);

        setItemCircle(marker);
        }
      }

    /**
     * Adds one filled circle around a marker, only when mapMarkerCircleRadius is positive and no
     * circle exists yet for the marker's item ID.
     */
    public void setItemCircle(Marker marker)
      {
      if (marker != null)
        if (mapAdapter.mapMarkerCircleRadius > 0)
          {
          String itemID = mapAdapter.createItemID(marker);

          if (!mapAdapter.mapMarkerCircles.containsKey(itemID))
            {
            if (circleColor == -1)
              {
              // A configured color string wins; otherwise the app accent color is used at alpha 80
              // of 255, about 31 percent opacity.
              if (mapAdapter.mapMarkerCircleColor != null)
                circleColor = Color.parseColor(mapAdapter.mapMarkerCircleColor);
              else
                {
                int baseColor = Controller.getInstance().displayUtilities.appColorAccent;
                circleColor = Color.argb(80, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
                }
              }

            // The circle copies the marker's position, visibility and z-index only at creation;
            // later changes to the marker are not mirrored.
            Circle circle = mapAdapter.getMap().addCircle(new CircleOptions()
              .center(marker.getPosition())
              .radius(mapAdapter.mapMarkerCircleRadius)
              .strokeWidth(0).fillColor(circleColor)
              .visible(marker.isVisible())
              .zIndex(marker.getZIndex()));

            mapAdapter.mapMarkerCircles.put(itemID, circle);
            }
          }
      }
    }

  /**
   * A full-view compass: a ring with eight cardinal labels that turns against the device heading,
   * a two-tone arrow rotated by a relative azimuth, and a center dot. It draws only in compass
   * mode.
   */
  final class CompassOverlay extends View
    {
    /**
     * Starting at -pi/2 puts the first label, N, at the top because screen y grows downward;
     * thetaInc is 45 degrees for the eight labels.
     */
    final static double thetaStatic = -Math.PI / 2;
    Path arrow1 = new Path();
    Path arrow2 = new Path();
    String[] cardinals = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
    double thetaInc = 2 * Math.PI / cardinals.length;
    Paint compassPaint = new Paint();
    Paint linePaint = new Paint();
    Paint textPaint = new TextPaint();
    Paint arrowLine = new Paint();
    Paint arrowPaint1 = new Paint();
    Paint arrowPaint2 = new Paint();
    Paint backgroundPaint = new Paint();
    /**
     * a1 is the arrow's half length, a2 is the depth of the tail notch, and a3 is the half width
     * of each tail.
     */
    int a1 = DisplayUtilities.getPixelsFromDips(70f);
    int a2 = DisplayUtilities.getPixelsFromDips(60f);
    int a3 = DisplayUtilities.getPixelsFromDips(15f);
    Bitmap ring = Controller.getInstance().displayUtilities.getBitmap("map/compass_ring");
    int ringRadius = ring.getWidth() / 2;
    int innerRadius = ringRadius - DisplayUtilities.getPixelsFromDips(42f);
    Bitmap north = Controller.getInstance().displayUtilities.getBitmap("map/compass_triangle_blue");
    int northW = north.getWidth() / 2;
    int northH = north.getHeight() / 2;
    Bitmap dot = Controller.getInstance().displayUtilities.getBitmap("map/compass_ball_blue");
    int dotW = dot.getWidth() / 2;
    int dotH = dot.getHeight() / 2;
    float bearing;
    float heading;
    int w,h,cx,cy;
    float th, x, y, tw;
    double theta;
    Paint paint;
    String cardinal;

    public CompassOverlay()
      {
      super(Controller.getInstance());

      // The halves share the tip (0, a1) and the notch (0, -a2), and flare to opposite sides at
      // -a1. Each is filled in a different red and outlined, for a shaded look.
      arrow1.moveTo(0, a1);
      arrow1.lineTo(-a3, -a1);
      arrow1.lineTo(0, -a2);
      arrow1.close();

      arrow2.moveTo(0, a1);
      arrow2.lineTo(a3, -a1);
      arrow2.lineTo(0, -a2);
      arrow2.close();

      compassPaint.setStyle(Paint.Style.FILL);
      compassPaint.setAntiAlias(true);

      linePaint.setColor(Color.GRAY);
      linePaint.setStyle(Paint.Style.STROKE);
      linePaint.setAntiAlias(true);
      linePaint.setDither(true);
      linePaint.setStrokeWidth(1.25f * DisplayUtilities.metrics.density);

      textPaint.setColor(Color.BLACK);
      textPaint.setAntiAlias(true);
      textPaint.setSubpixelText(true);
      textPaint.setDither(true);
      textPaint.setTextSize(14f * DisplayUtilities.metrics.scaledDensity);
      textPaint.setTypeface(Typeface.DEFAULT_BOLD);

      arrowLine.setColor(Color.BLACK);
      arrowLine.setStyle(Paint.Style.STROKE);
      arrowLine.setStrokeCap(Paint.Cap.ROUND);
      arrowLine.setStrokeJoin(Paint.Join.ROUND);
      arrowLine.setAntiAlias(true);
      arrowLine.setDither(true);
      arrowLine.setStrokeWidth(1f);

      arrowPaint1.setColor(Color.rgb(220, 20, 60));
      arrowPaint1.setAntiAlias(true);
      arrowPaint1.setDither(true);
      arrowPaint1.setStrokeWidth(1f);

      arrowPaint2.setColor(Color.rgb(150, 20, 60));
      arrowPaint2.setAntiAlias(true);
      arrowPaint2.setDither(true);
      arrowPaint2.setStrokeWidth(1f);

      backgroundPaint.setColor(Color.WHITE);
      backgroundPaint.setAntiAlias(true);
      backgroundPaint.setDither(true);

      // The view starts hidden.
      setVisibility(INVISIBLE);
      }

    /**
     * Stores the angles and requests a redraw. postInvalidate may be called off the UI thread, and
     * onDraw reads the stored values later.
     */
    final void animateTo(float bearing, float heading)
      {
      this.bearing = bearing;
      this.heading = heading;
      postInvalidate();
      }

    @Override
    public void onDraw(Canvas canvas)
      {
      super.onDraw(canvas);

      if (mapAdapter == null || !mapAdapter.compassMode)
        return;

      w = getWidth();
      h = getHeight();
      cx = w / 2;
      cy = h / 2;

      float azimuthRelative = Utilities.azimuthRelative(bearing, heading);

      // Alpha is reapplied on each draw, so a change to mapAdapter.alpha shows without rebuilding
      // the paints.
      compassPaint.setAlpha(mapAdapter.alpha);
      linePaint.setAlpha(mapAdapter.alpha);
      textPaint.setAlpha(mapAdapter.alpha);
      backgroundPaint.setAlpha(mapAdapter.alpha);
      arrowPaint1.setAlpha(mapAdapter.alpha);
      arrowPaint2.setAlpha(mapAdapter.alpha);
      arrowLine.setAlpha(mapAdapter.alpha);

      canvas.drawRect(0,0,w,h, backgroundPaint);

      canvas.drawBitmap(ring, cx - ringRadius, cy - ringRadius, compassPaint);
      canvas.drawCircle(cx, cy, ringRadius, linePaint);
      canvas.drawCircle(cx, cy, innerRadius, linePaint);

      // Draw the north arrow
      canvas.save();
      // The first rotation turns the arrow's downward tip to point up; then it is turned by the
      // relative azimuth in degrees around the center.
      canvas.rotate(180f, cx, cy);
      canvas.rotate(azimuthRelative, cx, cy);
      canvas.translate(cx,cy);
      canvas.drawPath(arrow1, arrowPaint1);
      canvas.drawPath(arrow1, arrowLine);
      canvas.drawPath(arrow2, arrowPaint2);
      canvas.drawPath(arrow2, arrowLine);
      canvas.restore();

      // Draw the cardinal directions
      canvas.save();
      // The ring of labels is turned by -heading. Each text label is then turned back by +heading
      // around its own point, so it stays upright.
      canvas.rotate(-heading, cx, cy);
      theta = thetaStatic;
      for (int i = 0; i < cardinals.length; i++, theta+=thetaInc)
        {
        // Example: i = 2 ("E") has theta = 0, so it sits at (cx + innerRadius, cy) before the
        // canvas rotation.
        x = (float)(cx + innerRadius*Math.cos(theta));
        y = (float)(cy + innerRadius*Math.sin(theta));
        cardinal = cardinals[i];
        paint = (i == 0 ? arrowPaint1 : textPaint);
        tw = paint.measureText(cardinal);
        th = paint.getTextSize();
        canvas.save();

        // The first slot shows the north triangle bitmap instead of the text "N".
        if (i == 0)
          canvas.drawBitmap(north, x - northW, y - northH, linePaint);
        else
          {
          canvas.rotate(heading, x, y);
          canvas.drawText(cardinal, x - tw/2, y + th/2, textPaint);
          }

        canvas.restore();
        }
      canvas.restore();

      canvas.drawBitmap(dot, cx - dotW, cy - dotH, null);
      }
    }

  /**
   * Requests, draws and clears driving routes: one line to a single destination, or one line
   * through the entities listed in routeWaypointsOrder.
   */
  final class RouteOverlay
    {
    final int routeWidth = DisplayUtilities.getPixelsFromDips(5f);
    final int routeColor = Color.rgb(5, 150, 200);
    final int routeMultipleColor = DisplayUtilities.lighter(routeColor,0.4f);

    boolean optimizeMode = false;
    RouteDirections routeDirections;
    /**
     * Item IDs of the route waypoints, in insertion order; the keys set both the waypoint order
     * and the markers whose icons are restored.
     */
    LinkedHashMap<String,Integer> routeWaypointsOrder = new LinkedHashMap<String,Integer>();
    Polyline routeLine,routeLineMultiple;

    /**
     * Largest number of waypoints sent in one Directions request; more are split into batches.
     */
    final static int routeLimit = 20;
    
    public RouteOverlay() { }

    final void removeRoute()
      {
      if (routeLine != null)
        {
        routeLine.remove();
        routeLine = null;
        }

      mapAdapter.routing = false;
      mapAdapter.copyright.setVisibility(View.GONE);

      if (routeDirections != null)
        routeDirections.routeStats = "";

      if (mapAdapter.statsButton != null)
        mapAdapter.statsButton.setStats();

      if (mapAdapter.mapList != null)
        mapAdapter.mapList.invalidateViews();

      // Cancels the task, purges it from the timer and drops both references, so the next route
      // starts with a fresh timer.
      if (mapAdapter.routeTimer != null)
        {
        mapAdapter.routeTimerTask.cancel();
        mapAdapter.routeTimerTask = null;
        mapAdapter.routeTimer.purge();
        mapAdapter.routeTimer = null;
        }
      }

    /**
     * Clears a multi-point route: restores each waypoint marker's normal icon and z-index, empties
     * the order, removes the line and resets the same status as removeRoute.
     */
    final void removeRouteMultiple()
      {
      Marker marker;

      for (String itemID : routeWaypointsOrder.keySet())
        if ((marker = mapAdapter.getMarker(itemID)) != null)
          {
          // The snippet is the image name stored by EntitiesOverlay.setItem, and 5 is the usual
          // entity z-index.
          marker.setIcon(BitmapDescriptorFactory.fromBitmap(getMarkerImage(marker.getSnippet(),mapAdapter.mapMarkerWidth)));
          marker.setZIndex(5f);
          }

      routeWaypointsOrder.clear();

      if (routeLineMultiple != null)
        {
        routeLineMultiple.remove();
        routeLineMultiple = null;
        }

      mapAdapter.routing = false;
      mapAdapter.copyright.setVisibility(View.GONE);

      if (routeDirections != null)
        routeDirections.routeStats = "";

      if (mapAdapter.statsButton != null)
        mapAdapter.statsButton.setStats();

      if (mapAdapter.mapList != null)
        mapAdapter.mapList.invalidateViews();
      }

    /**
     * Routes from the last known location to the selected entity. It returns false when nothing is
     * selected, the API is unsupported, there is no network or no location is known. Otherwise it
     * returns true once the request is queued. Each else pairs with the nearest if, so the chain
     * sits inside the selected-entity check.
     */
    final boolean getSelectedRoute()
      {
      boolean routed = false;

      if (mapAdapter.selectedEntity != null && Controller.getInstance().isApiSupported)
        if (!Controller.getInstance().isNetworkAvailable())
          Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Network not available to get route."));
        else if (Controller.getInstance().getLastKnownLocation() == null)
          Controller.getInstance().runOnUiThread(new Runnable() { public void run() { Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Unable to get your current location.")); }});
        else
          {
          Controller.getInstance().runOnUiThread(new Runnable() { public void run()
            {
            // Remove the displayed info window
            if (mapAdapter.destinationCircleMarker != null)
              mapAdapter.destinationCircleMarker.hideInfoWindow();

            // Clears any earlier single route and hides the destination info window on the UI
            // thread.
            removeRoute();
            }});

          double[] latLon = Utilities.getLatLon(mapAdapter.selectedEntity.getLocation());
          Location myLocation =  Controller.getInstance().getLastKnownLocation();
          double startLat = myLocation.getLatitude();
          double startLon = myLocation.getLongitude();
          double endLat = latLon[0];
          double endLon = latLon[1];

          // No waypoints and no optimizing, so the request is a plain start-to-destination route
          // that is then shown.
          routed = getRoute(startLat,startLon,endLat,endLon,null,false,true);
          }

      return routed;
      }

    /**
     * Builds an optimized route through all listed waypoints from the current location, ending at
     * the waypoint farthest from the start. Returns false in the same cases as getSelectedRoute.
     */
    final boolean getOptimizedRoute()
      {
      boolean routed = false;

      if (!Controller.getInstance().isApiSupported)
        ;
      else
        if (!Controller.getInstance().isNetworkAvailable())
          Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Network not available to get route."));
        else
          if (Controller.getInstance().getLastKnownLocation() == null)
            Controller.getInstance().runOnUiThread(new Runnable() { public void run() { Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Unable to get your current location.")); }});
          else
            {
            Controller.getInstance().runOnUiThread(new Runnable() { public void run()
                { if (mapAdapter.destinationCircleMarker != null) mapAdapter.destinationCircleMarker.hideInfoWindow(); }});

            Location myLocation = Controller.getInstance().getLastKnownLocation();
            double startLat = myLocation.getLatitude();
            double startLon = myLocation.getLongitude();

            // Find the point furthest from the starting position and use it as our end point
            double endLat = startLat, endLon = startLon;
            // The starting distance is 0, so any waypoint farther than the start wins. Example:
            // waypoints 2 km and 5 km away give the 5 km one as the end point. With no waypoints,
            // the end point stays at the start.
            double distance = Utilities.distance(startLat,startLon,endLat,endLon), testDistance;
            LatLng latLon;

            for (String itemID : routeWaypointsOrder.keySet())
              {
              latLon = mapAdapter.getPosition(itemID);

              if (latLon != null && distance < (testDistance = Utilities.distance(startLat,startLon,latLon.latitude,latLon.longitude)))
                {
                distance = testDistance;
                endLat = latLon.latitude;
                endLon = latLon.longitude;
                }
              }

            // A null waypoint map means the ones already in routeWaypointsOrder are used.
            routed = getRoute(startLat,startLon,endLat,endLon,null,true,true);
            }

      return routed;
      }

    /**
     * Always returns true. The route is fetched on a worker thread, and its result reaches the map
     * later through showRoute when show is set.
     */
    final boolean getRoute(double startLat, double startLon, double endLat, double endLon, LinkedHashMap<String,Integer> waypoints, final boolean optimize, final boolean show)
      {
      final boolean hasWaypoints = !(waypoints == null || waypoints.isEmpty());

      // A non-empty waypoint map is handed to the adapter before routeWaypointsOrder is read
      // below.
      if (hasWaypoints)
        mapAdapter.setWaypointsOrder(waypoints);

      final ArrayList<LatLng> wp = new ArrayList<LatLng>();

      if (hasWaypoints || optimize)
        {
        LatLng latLng;

        // Positions follow the key order; IDs with no known position are skipped.
        for (String itemID : routeWaypointsOrder.keySet())
          if ((latLng = mapAdapter.getPosition(itemID)) != null)
            wp.add(latLng);
        }

      // Final copies are needed because the anonymous runnable below cannot capture the non-final
      // parameters.
      final double sLat = startLat;
      final double sLon = startLon;
      final double eLat = endLat;
      final double eLon = endLon;

      Runnable getDirections =  new Runnable() { public void run()
        {
        if (!Controller.getInstance().isNetworkAvailable())
          Controller.getInstance().runOnUiThread(new Runnable() { public void run() { reset(optimize); Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Network is not available to get route directions.")); }});
        else
          {
          // RouteDirections does its network calls in its constructor, so it is built here on the
          // worker thread; routeDirections is assigned from that thread.
          routeDirections = new RouteDirections(mapAdapter,sLat,sLon,eLat,eLon,wp,optimize);

          if (show)
            showRoute(routeDirections);
          }
        }};

      // On cancel, optimize mode clears the multi-point route; otherwise the adapter's route
      // runnable is run.
      Runnable cancel = new Runnable() { public void run() { reset(optimize); }};

      Controller.getInstance().progressMonitor.setProgressMessage(Controller.getInstance().displayUtilities.getStringResource("Getting route directions") + "...");
      Controller.getInstance().runOnWorkerThread(getDirections, null, cancel);

      return true;
      }

    /**
     * Posts the drawing to the UI thread and always returns true. The drawing is skipped if the
     * activity is finishing, the map is gone or the path is empty.
     */
    final boolean showRoute(final RouteDirections routeDirections)
      {
      Runnable showDirections = new Runnable() { public void run()
        {
        if (Controller.getInstance().isFinishing() || mapAdapter == null || mapAdapter.mapView == null || routeDirections.routePath.isEmpty())
          return;

        LatLngBounds.Builder builder;
        Location myLocation;

        // Single-destination routes go to routeLine and the others to routeLineMultiple, which is
        // why removeRoute and removeRouteMultiple each clear only one of them.
        if (!routeDirections.hasWaypoints && !routeDirections.optimize)
          {
          routeLine = mapAdapter.map.addPolyline(new PolylineOptions()
                 .addAll(routeDirections.routePath)
                 .clickable(false)
                 .width(routeWidth)
                 .color(routeColor)
                 .zIndex(1));

          if (routeLine != null)
            Controller.getInstance().showSnackbar(Controller.getInstance().displayUtilities.getStringResource("Route shown. To remove, tap the distance button."),0);
          }
        else
          {
          routeLineMultiple = mapAdapter.map.addPolyline(new PolylineOptions()
                 .addAll(routeDirections.routePath)
                 .clickable(false)
                 .width(routeWidth)
                 .color(routeMultipleColor)
                 .zIndex(1));

          if (routeLineMultiple != null)
            if (routeDirections.optimize)
              {
              // Optimize mode ends once the optimized line is on the map.
              setOptimizeMode(false);
              Controller.getInstance().showSnackbar(Controller.getInstance().displayUtilities.getStringResource("Optimized route shown. To remove, long-press the distance button."),0);
              }
            else
              if (routeDirections.routePath.size() > 1)
                Controller.getInstance().showSnackbar(Controller.getInstance().displayUtilities.getStringResource("Route shown between waypoints"),0);
          }

        mapAdapter.copyright.setText(Html.fromHtml(TextUtils.expandTemplate(mapAdapter.templateCopyright, routeDirections.copyrights).toString(),Controller.getInstance().htmlImageGetter, Controller.getInstance().htmlTagHandler));
        mapAdapter.statsButton.setStats();
        mapAdapter.mapList.invalidateViews();

        myLocation = mapAdapter.getMyLocation();

        // Without a current location the camera is not moved.
        if (myLocation != null)
          {
          builder = new LatLngBounds.Builder();
          builder.include(new LatLng(myLocation.getLatitude(),myLocation.getLongitude()));

          for (LatLng point : routeDirections.routePath)
            builder.include(point);

          LatLngBounds bounds = builder.build();

          // The bounds always hold at least the current location, so build has a point; the 48 dp
          // padding keeps the route away from the screen edges.
          CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, DisplayUtilities.getPixelsFromDips(48f));

          mapAdapter.map.animateCamera(cameraUpdate);
          }
        }};

      Controller.getInstance().runOnUiThread(showDirections);

      return true;
      }

    protected void setOptimizeMode(boolean optimizeMode)
      {
      this.optimizeMode = optimizeMode;
      }

    // Used to invoke the client route runnable upon a cancel of a route making
    protected void reset(boolean optimize)
      {
      // Optimize mode is turned off together with clearing the partial multi-point route.
      if (optimize)
        {
        removeRouteMultiple();
        setOptimizeMode(false);
        }
      else
        mapAdapter.routeRunnable.run();
      }
    
    // Route decoration functions

    protected Bitmap getRouteMarkerImage(String markerNumber, Bitmap markerImage)
      {
      // Returns a copy of markerImage with a numbered badge drawn over its center, at the same
      // size and pixel format as the original.
      Bitmap overlayImage = (new RouteMarker(markerImage, markerNumber)).getBitmap();

      Bitmap combined = Bitmap.createBitmap(markerImage.getWidth(), markerImage.getHeight(), markerImage.getConfig());
      Canvas comboImage = new Canvas(combined);
      comboImage.drawBitmap(markerImage, new Matrix(), null);
      comboImage.drawBitmap(overlayImage, 0f, 0f, null);

      return combined;
      }

    /**
     * Draws a 16 dp rounded white square with a thin outline in the route color and the marker
     * number inside. It is centered in a transparent bitmap the size of the marker image.
     */
    class RouteMarker
      {
      int dim = s16;
      RectF bounds;
      String text;
      int w, h;
      Paint paint = new Paint();
      Paint linePaint = new Paint();
      TextPaint textPaint = new TextPaint();

      public RouteMarker(Bitmap overlayImage, String text)
        {
        this.text = text;
        w = overlayImage.getWidth();
        h = overlayImage.getHeight();
        bounds = new RectF(0, 0, dim, dim);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(s2);
        paint.setColor(Color.WHITE);

        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1f);
        linePaint.setColor(routeColor);

        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(14f * DisplayUtilities.metrics.scaledDensity);
        }

      public Bitmap getBitmap()
        {
        // Centers the text in the square. Example with dim 32, ascent -28 and descent 7: the
        // baseline is 16 + 14 - 3.5 = 26.5.
        float textWidth = (bounds.width() - StaticLayout.getDesiredWidth(text, textPaint)) / 2f;
        float textHeight = bounds.centerY() + Math.abs(textPaint.ascent())/2f - textPaint.descent()/2f;

        Bitmap overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);

        // Moves the square to the middle of the bitmap before it is drawn.
        canvas.translate((w - bounds.width())/2f, (h - bounds.height())/2f);
        canvas.drawRoundRect(bounds, s2, s2, paint);
        canvas.drawRoundRect(bounds, s2, s2, linePaint);
        canvas.drawText(text, 0, text.length(), textWidth, textHeight, textPaint);

        return overlay;
        }
      }

    /**
     * Draws a single thick line with round caps, vertical when orientation is 1 and horizontal
     * otherwise. Alpha and color filters are ignored, and the drawable reports itself as opaque.
     */
    class RouteIcon extends Drawable
      {
      int iconWidth = -1;
      int iconHeight = -1;
      Paint iconPaint;
      int orientation;

      /**
       * 1 = vertical, 0 = horizontal.
       */
      public RouteIcon(int width, int height, int orientation, int color)
        {
        iconWidth = width;
        iconHeight = height;
        this.orientation = orientation;

        iconPaint = new Paint();
        iconPaint.setColor(color);
        iconPaint.setAntiAlias(true);
        iconPaint.setDither(true);
        iconPaint.setStyle(Paint.Style.STROKE);
        // The stroke is as thick as the icon's cross size: the width for a vertical line, the
        // height for a horizontal one.
        iconPaint.setStrokeWidth(orientation == 1 ? iconWidth : iconHeight);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        }

      @Override
      public void draw(Canvas canvas)
        {
        if (orientation == 1)
          canvas.drawLine(0, 0, 0, iconHeight, iconPaint);
        else
          canvas.drawLine(0, 0, iconWidth, 0, iconPaint);
        }

      @Override
      public int getIntrinsicWidth()
        {
        return iconWidth;
        }

      @Override
      public int getIntrinsicHeight()
        {
        return iconHeight;
        }

      @Override
      public void setAlpha(int alpha) { }

      @Override
      public void setColorFilter(ColorFilter cf) { }

      @Override
      public int getOpacity()
        {
        return PixelFormat.OPAQUE;
        }
      }
    }

  public static class RouteDirections
    {
    ArrayList<LatLng> routePath;
    String copyrights;
    String routeStats;
    boolean hasWaypoints;
    boolean optimize;
    String warnings;

    public RouteDirections(final MapAdapter mapAdapter, final double startLat, final double startLon, final double endLat, final double endLon, final ArrayList<LatLng> waypoints, final boolean optimize)
      {
      hasWaypoints = !(waypoints == null || waypoints.isEmpty());
      this.optimize = optimize;
      routePath = new ArrayList<LatLng>();

      LinkedList<LatLng> routeWaypointsStack = new LinkedList<LatLng>();

      // Null positions are dropped, and the list keeps the waypoint order.
      if (hasWaypoints || optimize)
        for (LatLng latLng : waypoints)
          if (latLng != null)
            routeWaypointsStack.add(latLng);

      JSONObject json;
      double sLat = startLat, sLon = startLon, eLat = endLat, eLon = endLon;
      boolean advance = false;
      ArrayList<LatLng> waypointsBatch = new ArrayList<LatLng>();

      // Repeat the loop as many times as needed to include all waypoints
      while ((!advance || !routeWaypointsStack.isEmpty()) && !Controller.getInstance().progressMonitor.isCancelled())
        {
        // The loop runs at least once because advance starts false. It keeps going while waypoints
        // remain and stops early when the progress monitor is cancelled. Each pass pops up to
        // routeLimit waypoints from the front, so the order is kept.
        waypointsBatch.clear();

        // Get the first X batch of waypoints to process
        if (hasWaypoints || optimize)
          while (waypointsBatch.size() < RouteOverlay.routeLimit && !routeWaypointsStack.isEmpty())
            waypointsBatch.add(routeWaypointsStack.pop());

        // If there is more than one batch, start with the last end point and make it the new start
        if (advance)
          {
          // From the second batch on, the origin is the previous destination, so the batches chain
          // end to end.
          sLat = eLat;
          sLon = eLon;
          }

        advance = true;

        // Without optimizing, each batch ends at its last waypoint. Example: 45 waypoints make
        // batches of 20, 20 and 5, for three requests. With optimizing, the end point never
        // changes, so after the first batch the origin equals that end point.
        if (!optimize && waypointsBatch.size() > 0)
          {
          eLat = waypointsBatch.get(waypointsBatch.size() - 1).latitude;
          eLon = waypointsBatch.get(waypointsBatch.size() - 1).longitude;
          }

        // Imperial units are used unless the preference is explicitly set to false.
        boolean showingMetric = !Controller.getInstance().clientPreferences.getBoolean("**preferences**:imperial", true);

        StringBuilder route = new StringBuilder("https://maps.googleapis.com/maps/api/directions/json")
        .append("?origin=").append(sLat).append(",").append(sLon)
        .append("&destination=").append(eLat).append(",").append(eLon)
        .append("&sensor=true&mode=driving&alternatives=false&units=")
        .append(showingMetric ? "metric" : "imperial")
        .append("&language=").append(Content.getInstance().locale.getLanguage())
        .append("&key=").append(Controller.getInstance().apiLicenseKey);

        // Optimize mode ignores the order position numbers
        if (!waypointsBatch.isEmpty())
          {
          StringBuilder waypointList = new StringBuilder();

          for (LatLng wp : waypointsBatch)
            {
            // Waypoints equal to the origin or destination are left out, so they are not sent
            // twice.
            if ((wp.latitude == sLat && wp.longitude == sLon) || (wp.latitude == eLat && wp.longitude == eLon))
              continue;

            waypointList.append(wp.latitude).append(",").append(wp.longitude).append("|");
            }

          if (!waypointList.toString().isEmpty())
            {
            route.append("&waypoints=");

            if (optimize)
              route.append("optimize:true|");

            // Drops the trailing '|' left by the loop above.
            route.append(waypointList.toString().substring(0,waypointList.toString().length() - 1));
            }
          }

        try
          {
          String jsonString = NetworkHandler.getInstance().getUrlContent(route.toString(), null, null);

          json = new JSONObject(jsonString);

          String status = json.getString("status");

          if (status.equalsIgnoreCase("OK"))
            {
            JSONArray routes = json.getJSONArray("routes");
            JSONObject mainRoute = routes.getJSONObject(0);
            JSONArray warningsArray = mainRoute.getJSONArray("warnings");
            String warnings = "";

            for (int i = 0; i < warningsArray.length(); i++)
              {
              warnings += warningsArray.getString(i);

              if (i < warningsArray.length() - 1)
                warnings += '\n';
              }

            copyrights = mainRoute.getString("copyrights");
            routeStats = mainRoute.getJSONArray("legs").getJSONObject(0).getJSONObject("duration").getString("text");

            // When the service returns warnings, they are shown and no points are added from this
            // batch.
            if (warnings.isEmpty())
              {
              // Add the returned points to our returned route path
              for (int i = 0; i < routes.length(); i++)
                {
                JSONObject routeObject = routes.getJSONObject(i);
                JSONObject overviewPolyline = routeObject.getJSONObject("overview_polyline");
                String encodedLine = overviewPolyline.getString("points");

                // Each batch appends its decoded overview line, so routePath grows into one path
                // across all batches.
                routePath.addAll(PolyUtil.decode(encodedLine));
                }
              }
            else
              Controller.getInstance().showWarning(warnings);
            }
          else
            Controller.getInstance().runOnUiThread(new Runnable() { public void run()
              {
              // Each known failure status gets its own message; any other status is shown as it
              // was received.
              if (status.equalsIgnoreCase("NOT_FOUND"))
                Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("No route found to the destination."));
              else
                if (status.equalsIgnoreCase("OVER_QUERY_LIMIT"))
                  Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("This device has exceeded the maximum route queries for the day."));
                else
                  if (status.equalsIgnoreCase("MAX_WAYPOINTS_EXCEEDED"))
                    Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("You can only select 23 markers to route."));
                  else
                    if (status.equalsIgnoreCase("ZERO_RESULTS"))
                      Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Unable to determine routes for all the markers."));
                    else
                      Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Error when getting route information: ") + status);
              }});
            }
        catch (final Exception e)
          {
          // A failed batch is reported and shown, and the loop goes on with the next batch.
          Controller.getInstance().reportException(e);
          Controller.getInstance().runOnUiThread(new Runnable() {
            public void run()
              { Controller.getInstance().showWarning(
                Controller.getInstance().displayUtilities.getStringResource("Unable to get route directions:") + " " + Utilities.getExceptionMessage(e)); }});
          }
        }
      }
    }

  /**
   * A full-view GPS sky plot that draws each satellite by azimuth and elevation, turned by the
   * compass heading, with a bar chart of signal-to-noise per PRN along the bottom. It draws only
   * in satellite mode.
   */
  final class SatelliteOverlay extends View
    {
    final static int maxSatellites = 32;
    Paint linePaint = new Paint();
    Paint textPaint = new TextPaint();
    Paint degreePaint = new Paint();
    Paint backgroundPaint = new Paint();
    Paint paintUsed = new Paint();
    Paint paintUnused = new Paint();
    Paint paintNoFix = new Paint();
    Bitmap dot = Controller.getInstance().displayUtilities.getBitmap("map/compass_ball_blue");
    Bitmap arrow = Controller.getInstance().displayUtilities.getBitmap("map/compass_triangle_blue");
    Bitmap satelliteUsed = Controller.getInstance().displayUtilities.getBitmap("map/satellite_ball_green");
    Bitmap satelliteUnused = Controller.getInstance().displayUtilities.getBitmap("map/satellite_ball_yellow");
    Bitmap satelliteNoFix = Controller.getInstance().displayUtilities.getBitmap("map/satellite_ball_red");
    int xAdjustment = satelliteUsed.getWidth()/2;
    int yAdjustment = satelliteUsed.getHeight()/2;
    /**
     * One slot per satellite, filled in elsewhere; mX and mY hold the unit direction worked out
     * from each azimuth on every draw.
     */
    double[] mX = new double[maxSatellites];
    double[] mY = new double[maxSatellites];
    int[] mPrns = new int[maxSatellites];
    float[] mElevation = new float[maxSatellites];
    float[] mAzimuth = new float[maxSatellites];
    float[] mSnrs = new float[maxSatellites];
    /**
     * One int of used-in-fix flags. PRN p maps to bit 1 << (32 - p), so PRN 1 is bit 31 and PRN 32
     * is bit 0.
     */
    int[] mUsedInFixMask = new int[1];
    String north = "N";
    String degree30 = "30\u00B0";
    String degree60 = "60\u00B0";
    double plotRadius, theta, rad, scalePlot;
    int radius, radius30, radius60; // Radii
    float heading;
    int x,y,w,h,baseline,maxHeight,barWidth,slotWidth,slot;float scaleBar,left; // Bar graph
    int cx,cy; // Compass

    public SatelliteOverlay()
      {
      super(Controller.getInstance());

      linePaint.setColor(Color.BLACK);
      linePaint.setStyle(Paint.Style.STROKE);
      linePaint.setAntiAlias(true);
      linePaint.setDither(true);
      linePaint.setStrokeWidth(1.25f * DisplayUtilities.metrics.density);
      linePaint.setTextSize(17f * DisplayUtilities.metrics.scaledDensity);

      textPaint.setColor(Color.BLACK);
      textPaint.setAntiAlias(true);
      textPaint.setSubpixelText(true);
      textPaint.setDither(true);
      textPaint.setStrokeWidth(1.25f * DisplayUtilities.metrics.density);
      textPaint.setTextSize(17f * DisplayUtilities.metrics.scaledDensity);

      degreePaint.setColor(Color.RED);
      degreePaint.setStyle(Paint.Style.FILL_AND_STROKE);
      degreePaint.setAntiAlias(true);
      degreePaint.setDither(true);
      degreePaint.setStrokeWidth(1.25f * DisplayUtilities.metrics.density);
      degreePaint.setTextSize(17f * DisplayUtilities.metrics.scaledDensity);

      backgroundPaint.setColor(Color.WHITE);

      paintUsed.setColor(Color.GREEN);
      paintUsed.setAntiAlias(true);
      paintUsed.setDither(true);
      paintUsed.setStyle(Paint.Style.FILL);
      paintUsed.setStrokeWidth(1);

      paintUnused.setColor(Color.YELLOW);
      paintUnused.setAntiAlias(true);
      paintUnused.setDither(true);
      paintUnused.setStyle(Paint.Style.FILL);
      paintUnused.setStrokeWidth(1);

      paintNoFix.setColor(Color.RED);
      paintNoFix.setAntiAlias(true);
      paintNoFix.setDither(true);
      paintNoFix.setStyle(Paint.Style.STROKE);
      paintNoFix.setStrokeWidth(1);
      }

    @Override
    public void onDraw(Canvas canvas)
      {
      super.onDraw(canvas);

      if (mapAdapter == null || !mapAdapter.satelliteMode)
        return;

      w = canvas.getWidth();
      h = canvas.getHeight();
      cx = w/2;
      cy = h/2;
      heading = mapAdapter.headingCompass;

      // The outer circle is the horizon and sits 24 dp inside the smaller view side.
      radius = Math.min(w,h)/2 - s24; // Outer circle
      radius30 = radius*2/3;
      radius60 = radius/3;

      // Pixels per degree of elevation. radius30 and radius60 match elevations 30 and 60, since
      // (90 - 30) * radius / 90 = 2 * radius / 3.
      scalePlot = radius/90.0; // Degrees length to satellite plot

      for (int i = 0; i < maxSatellites; i++) // Pre-compute plotting trigonometry
        {
        // Turns a compass azimuth into a screen angle: azimuth 0 gives (0, -1), straight up, and
        // azimuth 90 gives (1, 0), to the right.
        theta = -(mAzimuth[i] - 90f);
        rad = theta * Math.PI / 180;
        mX[i] = Math.cos(rad);
        mY[i] = -Math.sin(rad);
        }

      // Draw the plot background
      canvas.drawRect(0,0,w,h, backgroundPaint);
      canvas.drawPaint(backgroundPaint);

      // Draw the 30 and 60 indicators
      canvas.drawCircle(cx, cy, radius, linePaint);
      canvas.drawText(degree30, cx - degreePaint.measureText(degree30)/2, cy - radius30 - s4, degreePaint);
      canvas.drawCircle(cx, cy, radius30, linePaint);
      canvas.drawText(degree60, cx - degreePaint.measureText(degree60)/2, cy - radius60 - s4, degreePaint);
      canvas.drawCircle(cx, cy, radius60, linePaint);

      // Draw the north-south east-west lines and direction text
      canvas.save();
      // The rings' axes, the north label and the satellites all turn with -heading so north tracks
      // true north.
      canvas.rotate(-heading, cx, cy);
      canvas.drawLine(cx, cy - radius60, cx, cy - radius, linePaint);
      canvas.drawLine(cx, cy + radius60, cx, cy + radius, linePaint);
      canvas.drawLine(cx - radius60, cy, cx - radius, cy, linePaint);
      canvas.drawLine(cx + radius60, cy, cx + radius, cy, linePaint);
      canvas.drawText(north, cx - textPaint.measureText(north)/2, cy - radius, textPaint);
      canvas.drawBitmap(arrow, cx - arrow.getWidth()/2, cy - radius, linePaint);

      for (int i=0; i < maxSatellites; i++)
        if (mElevation[i] >= 90 || mAzimuth[i] <= 0 || (mPrns[i] <= 0 || mPrns[i] > maxSatellites))
          continue;
        else
          {
          // The zenith (elevation 90) is at the center and the horizon is on the outer circle;
          // subtracting the adjustments gives the bitmap's top-left corner.
          plotRadius = (90 - mElevation[i]) * scalePlot;
          x = (int)Math.round(cx + (mX[i] * plotRadius) - xAdjustment);
          y = (int)Math.round(cy + (mY[i] * plotRadius) - yAdjustment);
          canvas.save();
          canvas.rotate(heading, x, y);
          // Green means used in the fix, yellow means tracked but unused, and red means no fix
          // mask or no signal. Example: PRN 5 is used when bit 1 << 27 is set.
          if (mUsedInFixMask[0] != 0 && !(mSnrs[i] <= 0))
            if ((mUsedInFixMask[0] & (1 << (maxSatellites - mPrns[i]))) != 0)
              canvas.drawBitmap(satelliteUsed, x, y, linePaint);
            else
              canvas.drawBitmap(satelliteUnused, x, y, linePaint);
          else
            canvas.drawBitmap(satelliteNoFix, x, y, linePaint);
          // The PRN number is drawn with its baseline at the bitmap's top-left corner.
          canvas.drawText(String.valueOf(mPrns[i]), x, y, textPaint);
          canvas.restore();
          }
      canvas.restore();

      // Draw the SNR bar chart
      baseline = h;
      maxHeight = DisplayUtilities.getPixelsFromDips(100f);
      scaleBar = (float)maxHeight / 100f;
      // 32 equal slots across the width; for example 1080 px gives 33 px slots, so PRN 7 starts at
      // x 198.
      slotWidth = w / maxSatellites;
      barWidth = slotWidth;

      // Draw baseline
      canvas.drawLine(0, baseline, w, baseline, linePaint);

      slot = 0;
      for (int i=1; i <= maxSatellites; i++)
        {
        // Slot i - 1 holds PRN i. Tick marks at PRNs 5, 10, 15, 20, 25 and 30 are 10 dp tall, and
        // the rest are 6 dp tall.
        left = slot * slotWidth;

        // Draw tick mark
        canvas.drawLine(left, baseline - DisplayUtilities.getPixelsFromDips((i==5||i==10||i==15||i==20||i==25||i==30) ? 10f : 6f), left, baseline, linePaint);

        // Draw bar
        for (int j = 0; j < maxSatellites; j++)
          if (mPrns[j] > 0 && mPrns[j] == i)
            {
            // The clamp is written back into the SNR array, so the plot above also sees 0 on later
            // draws.
            if (mSnrs[j] < 0)
              mSnrs[j] = 0; // No negative bars

            if (mUsedInFixMask[0] == 0)
              canvas.drawRect(left + 1, baseline - (mSnrs[j] * scaleBar), left + barWidth, baseline, paintNoFix);
            else
              if ((mUsedInFixMask[0] & (1 << (maxSatellites - mPrns[j]))) != 0)
                canvas.drawRect(left + 1, baseline - (mSnrs[j] * scaleBar), left + barWidth, baseline, paintUsed);
              else
                canvas.drawRect(left + 1, baseline - (mSnrs[j] * scaleBar), left + barWidth, baseline, paintUnused);

            // Each bar is outlined in black over its colored fill; an SNR of 100 reaches the full
            // 100 dp height.
            canvas.drawRect(left, baseline - (mSnrs[j] * scaleBar), left + barWidth, baseline, linePaint);
            }

        slot++;
        }

      // Draw the dot
      canvas.drawBitmap(dot, cx - dot.getWidth()/2, cy - dot.getHeight()/2, null);
      }
    }
  }
