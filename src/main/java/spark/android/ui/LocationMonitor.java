/*
 * Runs as a started Android service that follows the device through the Google Play fused location
 * provider and passes each fix to the active content handler and, when enabled, to the dashboard
 * through Controller.postToDash. onCreate checks the fine-location permission and builds the
 * GoogleApiClient. onStartCommand reads the refresh interval and distance, builds the
 * LocationRequest and listener, and connects. onConnected registers the listener once the client
 * is connected, and onDestroy unregisters it, disconnects and quits the helper looper. The service
 * stops itself when the Controller activity is missing or finishing, and
 * Controller.isMonitoringLocation is set true when updates are registered and false in onDestroy.
 */
package spark.android.ui;

import android.Manifest;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import org.json.JSONObject;

import spark.client.core.Content;

public final class LocationMonitor extends android.app.Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

	/**
	 * Helper thread that runs its own Looper; locationHandler is created on it, and its looper is
	 * quit in onDestroy and on each new start command.
	 */
	Thread locationThread;
	GoogleApiClient googleApiClient;
	LocationRequest locationRequest;
	LocationListener locationListener;
	Handler locationHandler;
	/**
	 * Update interval and minimum displacement from the latest start intent; both stay 0 until
	 * onStartCommand sets them.
	 */
	int refreshSeconds = 0;
	int refreshMeters = 0;
	
	
	
	@Override
	public IBinder onBind(Intent arg)
	{
	
		// Returning null means clients cannot bind; the service is only started.
		return null;
	
	}

	@Override
	public void onCreate()
	{
		
		super.onCreate();
		
		// OPTIMIZATION: if controller disappears, kill the service
		if ((Controller.getInstance() == null) || (Controller.getInstance().isFinishing() == true))
		{
			
			// Returning here means no client is built, so onStartCommand will stop the service
			// again if it is called.
			this.stopSelf();
			return;
			
		}

		// ACQUIRE the location definition
		if (this.isLocationPermitted() == true)
		{
			
			// Only built when ACCESS_FINE_LOCATION is already granted; connecting happens later in
			// onStartCommand, and the connection callbacks come back to this service.
			googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		
		}
		else
		{
			// OPTIMIZATION: if location is not enabled, kill the service
			this.stopSelf();
			
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		
		// OPTIMIZATION: if controller disappears, kill the service
		if ((Controller.getInstance() == null) || (Controller.getInstance().isFinishing() == true) || (googleApiClient == null))
		{
			
			// A null googleApiClient means onCreate found no permission, so there is nothing to
			// connect.
			this.stopSelf();
			
		}
		else
		{
			
			Log.i(Content.getInstance().appTitle, "-------  starting LocationMonitor");
			
			// INITIALIZE the location handler
			if (locationHandler != null)
			{
				
				// On a repeated start command the previous looper is quit so its thread's
				// Looper.loop returns and that thread ends before a new one is made.
				locationHandler.getLooper().quit();
				
			}
			
			locationThread = new Thread(new Runnable()
			{

				public void run()
				{
					
					try
					{
						
						// Looper.prepare must run before the Handler is created on this thread,
						// and Looper.loop blocks until the looper is quit.
						Looper.prepare(); 
						locationHandler = new Handler(); 
						Looper.loop(); 
					
					}
					catch (Exception exc)
					{
	
						Controller.getInstance().reportException(exc);
		
					}
					
				}
	           }, "LocationMonitorThread");
			
			locationThread.setPriority(Thread.MAX_PRIORITY);
			
			if ((locationThread.isAlive() == false) && (locationThread.isInterrupted() == false))
			{
				
				locationThread.start();
				
			}
			
			// With START_STICKY the system may restart the service with a null intent, so both
			// values fall back to 60 seconds and 100 meters; for example, seconds=30 gives an
			// interval of 30000 ms.
			refreshSeconds = (intent == null ? 60 : intent.getIntExtra("seconds", 60));
			refreshMeters = (intent == null ? 100 : intent.getIntExtra("meters", 100));
			// Interval and fastest interval are equal, so fixes come no more often than every
			// refreshSeconds, and only after a move of at least refreshMeters.
			locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(refreshSeconds * 1000).setFastestInterval(refreshSeconds * 1000).setSmallestDisplacement(refreshMeters);
			if ((locationListener != null) && (googleApiClient.isConnected() == true))
			{
				
				// The old listener is unregistered before it is replaced so that fixes are not
				// delivered to two listeners.
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
				
			}
			
			locationListener = new LocationListener()
			{
				
				public void onLocationChanged(Location location)
				{
					
					// Fixes are dropped while the Controller is gone or finishing, or while a
					// required logon is not valid.
					if ((Controller.getInstance() != null) && (Controller.getInstance().isFinishing() == false) && ((Content.getInstance().isLogonRequired() == false) || (Content.getInstance().isLogonValid() == true)))
					{
					
						// SEND the data to the cloud server
						if ((location != null) && (Content.getInstance().activeContentHandler != null))
						{
							
							try
							{
								
								String clientID = Content.getInstance().clientID;
								String userID = Content.getInstance().activeContent.userID;
								String latitude = String.valueOf(location.getLatitude());
								String longitude = String.valueOf(location.getLongitude());
								// Coordinates go out as decimal strings from String.valueOf; for
								// example, a latitude of 51.5 becomes "51.5".
								Content.getInstance().activeContentHandler.location(clientID, userID, latitude, longitude);
								
								// SEND the data to the SparkDash server
								if (Controller.getInstance().isSparkDashSupported == true)
								{
									
									JSONObject params = new JSONObject();
								   	params.put("latitude", latitude);
								   	params.put("longitude", longitude);
									Controller.getInstance().postToDash("Location", params);
									
								}
				
							}
							catch (Exception exc)
							{
				
								// If either send fails, the failure is reported through the
								// Controller and later fixes still arrive.
								Controller.getInstance().reportException(exc);
				
							}
							
						}
						
					}
					
				}
				
			};
			
			// connect is asynchronous; when it succeeds, onConnected registers the request and
			// listener.
			googleApiClient.connect();
			
			// connect does nothing on a client that is already connected, so onConnected would not
			// fire again; this call registers the new request and listener directly.
			if (googleApiClient.isConnected() == true)
			{
				
				onConnected(null);
				
			}
			
		    // setAlwaysShow(true) asks for the location settings dialog to be shown; the check
		    // goes to the Controller with the monitor request code.
		    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);
		    Controller.getInstance().checkLocationSettings(googleApiClient, builder, Controller.LOCATION_SETTINGS_MONITOR_REQUEST_CODE);

		}
		
		// START_STICKY asks the system to recreate the service after it is killed, which is why
		// the intent above may be null.
		return Service.START_STICKY;
		
	}
	
	@Override
	public void onDestroy()
	{
	
		Log.i(Content.getInstance().appTitle, "-------  stopping LocationMonitor");
		
		if (locationThread != null)
		{
			
			locationThread.interrupt();
			
		}
		
		locationThread = null;
		
		if ((googleApiClient != null) && (googleApiClient.isConnected() == true))
		{
			
			// Updates are removed while the client is still connected, before the disconnect
			// below.
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
			
		}
		
		if (googleApiClient != null)
		{
			
			googleApiClient.disconnect();
			
		}
		
		googleApiClient = null;
		
		if (locationHandler != null)
		{
			
			// Quitting the looper makes the helper thread's Looper.loop return.
			locationHandler.getLooper().quit();
			
		}
		
		locationHandler = null;
		
		if (Controller.getInstance() != null)
		{
			
			Controller.getInstance().isMonitoringLocation = false;
			
		}
		
		super.onDestroy();
	
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{

		// Registration needs a live Controller, a connected client and locationThread set; the
		// last of these holds only after onStartCommand has run and before onDestroy.
		if ((Controller.getInstance() != null) && (Controller.getInstance().isFinishing() == false) && (locationThread != null) && (googleApiClient != null) && (googleApiClient.isConnected() == true))
		{
		
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
			Controller.getInstance().isMonitoringLocation = true;
			
		}
		
	}
	
	@Override
	public void onConnectionSuspended(int cause)
	{

		// On suspension the listener is removed if the client still reports connected; onConnected
		// registers it again when the connection returns.
		if ((googleApiClient != null) && (googleApiClient.isConnected() == true))
		{
		
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
			
		}
		
	}
    
	@Override
	public void onConnectionFailed(ConnectionResult location)
	{

		// DO NOTHING

	}
	
	/**
	 * Returns true only when fine location is already granted. Otherwise it asks the user through
	 * the Controller activity and returns false, so onCreate stops the service; the answer goes to
	 * the Controller under PERMISSIONS_MONITOR_LOCATION_REQUEST_CODE.
	 */
	private final boolean isLocationPermitted()
	{
		
		boolean permitted = false;

		if (ContextCompat.checkSelfPermission(this,  Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			
			permitted = true;
			
		}
		else
		{
			
		    // When the system says a rationale should be shown, a dialog explains it first, and
		    // the request is made once that dialog is dismissed.
		    if (ActivityCompat.shouldShowRequestPermissionRationale(Controller.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION))
		    {
	              
				// The dialog is built and shown on the activity's UI thread.
				Controller.getInstance().runOnUiThread(new Runnable()
				{

					public void run()
					{
	
						if ((Controller.getInstance().alert != null) && (Controller.getInstance().alert.isShowing() == true))
						{
	
							// Any dialog that is already showing is cancelled so that only this
							// one is on screen.
							Controller.getInstance().alert.cancel();
							
						}
						
						Controller.getInstance().alert = new AlertDialog.Builder(Controller.getInstance()).create();
						Controller.getInstance().alert.setTitle(Controller.getInstance().displayUtilities.getStringResource("Location Permission"));
						Controller.getInstance().alert.setMessage(Controller.getInstance().displayUtilities.getStringResource("Location services must be allowed for the app to run."));
						// Dismissing the dialog, including with back, leads to the permission
						// request in onDismiss.
						Controller.getInstance().alert.setCancelable(true);
						Controller.getInstance().alert.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							
						    public void onDismiss(DialogInterface dialog)
						    {

						    	// REDISPLAY the permission request
								ActivityCompat.requestPermissions(Controller.getInstance(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Controller.PERMISSIONS_MONITOR_LOCATION_REQUEST_CODE);
						    	
						    }

						});

						// The dialog is shown only while the activity is not finishing.
						if (Controller.getInstance().isFinishing() == false)
						{
								
							Controller.getInstance().alert.show();

						}

					}

				});

		    }
		    else
		    {
	
		        // REQUEST the permission
				ActivityCompat.requestPermissions(Controller.getInstance(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Controller.PERMISSIONS_MONITOR_LOCATION_REQUEST_CODE);
		    
		    }
			
		}

		return permitted;
		
	}
	
}
