/*
 * Builds a small lite-mode Google map panel that shows one entity's location with a marker. The
 * constructor reads marker settings from the entity's schema, sizes the panel and resolves the
 * destination. If location permission is granted, it then adds a MapView whose map arrives later
 * in onMapReady. setDestination parses the entity's coordinates and, once the map exists, moves
 * the camera and redraws the marker. resume, pause, lowMemory and destroy pass the host's
 * lifecycle on to the MapView, and getMarkerImage with adjustCenterOffset prepares marker bitmaps.
 */
package spark.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import spark.client.core.Content;
import spark.client.core.Entity;
import spark.common.core.Utilities;

public final class MapLite implements OnMapReadyCallback
{

	/**
	 * Source of the coordinates, title and image; destroy sets it to null, after which
	 * setDestination must not run.
	 */
	transient Entity entity;
	transient MapView mapView;
	transient GoogleMap map;
	/**
	 * Point to center on and mark; setDestination sets it before create uses it for the initial
	 * camera.
	 */
	transient LatLng destinationPoint;
	transient String destinationImage;
	transient FrameLayout mapPanel;
	boolean useImageOnMap;
	/**
	 * When true, a custom image is centered on the point; otherwise its bottom edge is placed
	 * there.
	 */
	boolean mapMarkerCentered;
	String mapPin = "map/map_pin32";
	/**
	 * Width passed when loading a custom marker image.
	 */
	int mapMarkerWidth;
	/**
	 * Panel height in pixels; it stays 0 for a null entity, and create resets it to 0 when
	 * location is not permitted.
	 */
	int height = 0;
		
	public MapLite(Entity entity)
	{
		
		if (entity != null)
		{

			// DEFINE the data source
			this.entity = entity;
			useImageOnMap = Content.getInstance().getEntitySchema(entity.entityName).useImageOnMap;
			mapMarkerCentered = Content.getInstance().getEntitySchema(entity.entityName).mapMarkerCentered;
			mapMarkerWidth = Content.getInstance().getEntitySchema(entity.entityName).mapMarkerWidth;

			// CALCULATE the map size
			height = (Controller.getInstance().isPortraitMode == true ? DisplayUtilities.metrics.heightPixels : DisplayUtilities.metrics.widthPixels) / 5;
			// One fifth of the portrait height, capped at 100 dips; for example, a 1920-pixel
			// height gives 384, which is cut to 300 if 100 dips come to 300 pixels.
			height = Math.min(height, DisplayUtilities.getPixelsFromDips(100));
			
			// Runs before create because the initial camera target is destinationPoint; map is
			// still null here, so only the point is set.
			setDestination();
			
			// CREATE the map panel
	        mapPanel = new FrameLayout(Controller.getInstance())
	        {

		    	// Created on the first draw and reused afterwards.
		    	Paint linePaint;
		    	
	        	@Override
	        	public void onDraw(Canvas canvas)
	        	{
	        	
	            	super.onDraw(canvas);
	        		
	            	// CREATE the line paint
	        		if (linePaint == null)
	        		{
	            		
	        			linePaint = new Paint();
	        			linePaint.setColor(Color.GRAY);
	        			linePaint.setStyle(Paint.Style.STROKE);
	        			linePaint.setStrokeWidth(1f);
	        			
		            }
	        		
	            	// DETERMINE the coordinates
	            	int right = this.getWidth() - 1;
	            	// Last pixel row and column, so the line lies inside the view.
	            	int bottom = this.getHeight() - 1;
	            	
	            	// DRAW the bottom line
	            	canvas.drawLine(0, bottom, right, bottom, linePaint);
	            	
	        	}
		    	
	        };
			
	        // The 1-pixel bottom padding keeps the child map from covering the line drawn in
	        // onDraw.
	        mapPanel.setPadding(0, 0, 0, 1);
	        mapPanel.setFocusable(false);
	        // FrameLayout skips onDraw by default; without this call the bottom line would never
	        // be drawn.
	        mapPanel.setWillNotDraw(false);
	        mapPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
	        
	        create();
			
		}
		
	}
	
	final void create()
	{
	
		if (Controller.getInstance().isLocationPermitted() == false)
		{
			
			// Without permission no MapView is added and the panel stays empty.
			height = 0;
			
		}
		else
		{
		
			MapsInitializer.initialize(Controller.getInstance());
			
			// Lite mode renders a static map image; the camera starts on the destination at zoom
			// 12.
			GoogleMapOptions options = new GoogleMapOptions().liteMode(true).mapToolbarEnabled(false).camera(new CameraPosition.Builder().target(destinationPoint).zoom(12).build());
			mapView = new MapView(Controller.getInstance(), options);
			// MapView needs onCreate before it shows a map; the rest of its lifecycle comes
			// through resume, pause, lowMemory and destroy.
			mapView.onCreate(new Bundle());
			// The map is delivered asynchronously to onMapReady.
			mapView.getMapAsync(this);
			mapPanel.addView(mapView);
			
		}
		
	}
	
	public void onMapReady(GoogleMap googleMap)
	{
		
		map = googleMap;
		
		// CONFIGURE the map for lite mode
		map.setMapType(Controller.getInstance().clientPreferences.getInt("**preferences**:mapType", 1));
		map.setMyLocationEnabled(false);
		map.setTrafficEnabled(false);
		map.setBuildingsEnabled(false);
		map.setIndoorEnabled(false);

        // SHOW the current coordinates
		resume();
        // setDestination ran before the map existed, so it runs again now to move the camera and
        // add the marker.
        setDestination();

	}
	
	public void setDestination()
	{
		
		// GET the destination coordinates
		String latitudeAndLongitude = Utilities.standardizeLatLon(entity.getLocation());
		// A null result is treated as 0,0.
		String[] coordinates = (latitudeAndLongitude != null ? latitudeAndLongitude.split(",") : new String[]{"0", "0"});

		// CHECK the coordinates
		if (coordinates[0].isEmpty() || coordinates[1].isEmpty())
		{
			
			coordinates = new String[]{"0", "0"};
			Controller.getInstance().showSnackbar(Controller.getInstance().displayUtilities.getStringResource("Invalid location found: ") + latitudeAndLongitude, Snackbar.LENGTH_LONG);
			
		}
		
		// DEFINE the destination
		destinationPoint = new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
		destinationImage = (useImageOnMap == true ? entity.getImage() : null);
		
		// UPDATE the map view
		if (map != null)
		{
		    
			map.animateCamera(CameraUpdateFactory.newLatLng(destinationPoint));
			map.clear();
			// The map is cleared first so that only one marker remains. The 0.5,0.5 anchor centers
			// the icon on the point, and with adjustCenterOffset this puts the image's bottom edge
			// on the point.
			map.addMarker(new MarkerOptions().title(Content.getInstance().getEntityTitle(entity)).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(getMarkerImage((destinationImage != null ? destinationImage : mapPin), mapMarkerWidth))).position(destinationPoint));

		}
		
	}

	final void resume()
	{

		if (mapView != null)
		{
		
			mapView.onResume();
			
		}
		
 	}
	
	final void pause()
	{

		if (mapView != null)
		{
			
			mapView.onPause();
			
		}
		
 	}

	final void lowMemory()
	{

		if (mapView != null)
		{

			mapView.onLowMemory();
			
		}
		
	}

	final void destroy()
	{

		if (mapView != null)
		{
			
			if (map != null)
			{
				
				map.clear();
				map = null;
				
			}
			
			// REMOVE all child views
			mapView.onDestroy();
			mapView.removeAllViews();
			mapView = null;
			
		}
		
		entity = null;
		
	}
	
	final Bitmap getMarkerImage(String location)
	{
		
		return getMarkerImage(location, 0);
		
	}
	
	final Bitmap getMarkerImage(String location, int width)
	{
		
		Bitmap bitmap;
		
		// CHECK for the default marker
		if (location.equals(mapPin) == true)
		{
			
			// GET a copy of the default map pin
			bitmap = Controller.getInstance().displayUtilities.getBitmap(mapPin, false, true, 0, 0);
			
		    // ADJUST the map pin center offset
		    bitmap = adjustCenterOffset(bitmap);
			
		}
		else
		{
			
			// CHECK for a valid image
			bitmap = Controller.getInstance().displayUtilities.getBitmap(location, true, true, width, 0);
			
			if (bitmap == null)
			{
				
				// USE the default map pin
				bitmap = getMarkerImage(mapPin);
				
			}
			else
			{
				
				// ADJUST the map pin center offset
				bitmap = (mapMarkerCentered == false ?  adjustCenterOffset(bitmap) : bitmap);
				
			}
			
		} 
		
		return bitmap;
		
	}
	
	/**
	 * Returns a new bitmap twice as tall, with the original drawn in the top half and the bottom
	 * half left transparent; for example, a 40×30 image becomes 40×60, so its center is the
	 * original's bottom edge.
	 */
	final Bitmap adjustCenterOffset(Bitmap bitmap)
	{
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

        // CREATE a drawable of the original
        BitmapDrawable shadow = new BitmapDrawable(DisplayUtilities.resources, bitmap);
        shadow.setBounds(0,  0, width, height);
        
        // CREATE a double-height copy so the bottom of the image sits at the center
        bitmap = Bitmap.createBitmap(shadow.getBounds().width(), shadow.getBounds().height() * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shadow.draw(canvas);
        
        return bitmap;
       
	}
	
}
