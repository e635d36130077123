package spark.android.ui;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import spark.client.core.Content;
import spark.common.core.Utilities;

// main Activity
public final class Controller extends AppCompatActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	public boolean isLocationSupported;

	transient AppCompatImageView queueButton;
	transient AlertDialog queueDialog;
	Timer networkTestTimer;

	transient LocationDialog locationDialog;

	ArrayList<String> offlineCacheData = new ArrayList<>();
	/**
	 * Both lists are filled and emptied in place, never reassigned, because getOfflineKey tells
	 * them apart by reference.
	 */
	ArrayList<String> offlineQueueData = new ArrayList<>();
	transient SharedPreferences clientPreferences;

	Bundle languageCache;

	private transient WidgetInterface drawerHeaderWidget;
	private transient WidgetInterface drawerFooterWidget;

	transient MapAdapter mapAdapter;

	transient VisionDialog visionDialog;

	transient DisplayUtilities displayUtilities;

	public transient String[] fileName;

	transient GoogleApiClient googleApiClient;

	transient ProgressMonitor progressMonitor;

	transient SensorManager sensorManager;

	ExecutorService threadPool;
	ScheduledExecutorService threadPoolDelayed;

	transient LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				double lat = location.getLatitude();
				double lon = location.getLongitude();
				// The coordinates are joined as "lat, lon" before standardizing, e.g. 51.5 and
				// -0.12 become "51.5, -0.12".
				Content.getInstance().location = Utilities.standardizeLatLon(lat + ", " + lon);
				lastKnownLocation = location;
			}
		}
	};

	boolean startupError = false;

	boolean resuming = false;

	private void resumeSubApp() {

		Log.i(Content.getInstance().appTitle, "-------  resuming "
				+ Content.getInstance().activeContent.contentHandlerName);

		if (isLocationDialogOpen()) {
			locationDialog.resume();
		}

		if (!offlineQueueData.isEmpty()) {

			// The timer is only needed while tasks wait in the queue. onPause cancels it.
			createNetworkTestTimer();
		}

		if (getActiveList() != null) {
			if (getActiveList().viewDialog != null
					&& getActiveList().viewDialog.getTag() != null
					&& ((EntityViewPanel) getActiveList().viewDialog.getTag()).mapLite != null) {
				((EntityViewPanel) getActiveList().viewDialog.getTag()).mapLite
						.resume();
			}
			if (getActiveList().isNodeList
					&& ((NodeList) getActiveList()).mapWidget != null) {
				((NodeList) getActiveList()).mapWidget.mapLite.resume();
			}
		}

		for (AbstractList list : getActiveLists()) {
			if (list != null) {
				list.resumeWidgets();
			}
		}

		if (drawerHeaderWidget != null) {
			drawerHeaderWidget.resume((AbstractContentHandler) Content.getInstance().activeContentHandler);
		}
		if (drawerFooterWidget != null) {
			drawerFooterWidget.resume((AbstractContentHandler) Content.getInstance().activeContentHandler);
		}

		// resume and onIntent have separate try blocks, so an exception in one does not skip the
		// other.
		try {
			if (Content.getInstance().activeContentHandler != null
					&& Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
				((AbstractContentHandler) Content.getInstance().activeContentHandler).resume();
			}
		} catch (Exception e) {
			Log.e(Content.getInstance().appTitle, "resume error", e);
		}

		try {
			// getIntent() returns the same launch intent on every resume unless it is replaced, so
			// onIntent may see one intent more than once.
			if (getIntent() != null && Content.getInstance().activeContentHandler != null
					&& Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
				((AbstractContentHandler) Content.getInstance().activeContentHandler).onIntent(getIntent());
			}
		} catch (Exception e) {
			Log.e(Content.getInstance().appTitle, "onIntent error", e);
		}

		if (isMapOpen()) {
			// Posted to the UI thread, so the map resumes after the current message has finished.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mapAdapter.resume();
				}
			});
		}

		// Cleared only after every component has been resumed.
		resuming = false;

	}

	// ui thread
	@Override
	protected void onPause() {

		Log.i(Content.getInstance().appTitle, "-------  pausing Controller");

		super.onPause();

		// After a startup error the parts below may never have been set up, so only super.onPause
		// runs.
		if(!startupError) {

			// A cancelled java.util.Timer cannot be scheduled again. Setting the field to null
			// lets resume build a new one.
			if (networkTestTimer != null) {
				networkTestTimer.cancel();
				networkTestTimer.purge();
				networkTestTimer = null;
			}

			if (isMapOpen()) {
				mapAdapter.pause();
			}

			if (isLocationDialogOpen()) {
				locationDialog.pause();
			}

			if (getActiveList() != null) {
				if (getActiveList().viewDialog != null
						&& getActiveList().viewDialog.getTag() != null
						&& ((EntityViewPanel) getActiveList().viewDialog.getTag()).mapLite != null) {
					((EntityViewPanel) getActiveList().viewDialog.getTag()).mapLite
							.pause();
				}
				if (getActiveList().isNodeList
						&& ((NodeList) getActiveList()).mapWidget != null) {
					((NodeList) getActiveList()).mapWidget.mapLite.pause();
				}
			}
			for (AbstractList list : getActiveLists()) {
				if (list != null) {
					list.pauseWidgets();
				}
			}

			if (drawerHeaderWidget != null) {
				drawerHeaderWidget.pause((AbstractContentHandler) Content.getInstance().activeContentHandler);
			}
			if (drawerFooterWidget != null) {
				drawerFooterWidget.pause((AbstractContentHandler) Content.getInstance().activeContentHandler);
			}

			try {
				if (Content.getInstance().activeContentHandler != null
						&& Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
					((AbstractContentHandler) Content.getInstance().activeContentHandler).pause();
				}
			} catch (Exception e) {
				Log.e(Content.getInstance().appTitle, "pause error", e);
			}

			if (isLocationSupported && sensorManager != null) {
				// Stops sensor callbacks while the activity is not in the foreground.
				sensorManager.unregisterListener(sensorListener);
			}

			if (visionDialog != null && visionDialog.mCameraSource != null) {
				visionDialog.mCameraSource.stop();
			}
		}
	}

	// ui thread
	@Override
	protected void onStop() {

		Log.i(Content.getInstance().appTitle, "-------  stopping Controller");

		super.onStop();

		if (isMapOpen()) {
			mapAdapter.disconnect();
		}
		if (isLocationDialogOpen()) {
			locationDialog.disconnect();
		}

		// Disconnect GoogleApiClient when stopping Activity
		if (googleApiClient != null && googleApiClient.isConnected()) {
			// Location updates are removed only when the location API is connected. Both listeners
			// must go, or updates would keep arriving after stop.
			if (googleApiClient.hasConnectedApi(LocationServices.API)) {
				LocationServices.FusedLocationApi.removeLocationUpdates(
						googleApiClient, locationListener);
				LocationServices.FusedLocationApi.removeLocationUpdates(
						googleApiClient, navigatingListener);
			}
			if (googleApiClient.hasConnectedApi(Drive.API)) {

			}
			// Callbacks are unregistered before disconnecting, so this activity gets no connection
			// events once stopped.
			googleApiClient.unregisterConnectionCallbacks(this);
			googleApiClient.unregisterConnectionFailedListener(this);
			googleApiClient.disconnect();
		}

		if (progressMonitor != null && progressMonitor.progressDialog != null) {
			progressMonitor.progressDialog.cancel();
		}

		// shutdown() lets tasks already submitted finish but accepts no new ones.
		if (threadPool != null && !threadPool.isShutdown()) {
			threadPool.shutdown();
		}

		if (threadPoolDelayed != null && !threadPoolDelayed.isShutdown()) {
			threadPoolDelayed.shutdown();
		}
	}

	// ***********************************************************************//
	// local storage of queue and other app data                              //
	// ***********************************************************************//

	final void retrieveOfflineData() {

		// Runs off the UI thread. These lists are also read by the UI thread in updateQueueButton.
		runOnPoolThread(new Runnable() {
			@Override
			public void run() {

				// With no preferences, nothing is loaded or stored.
				if (clientPreferences != null) {

					if (offlineCacheData != null) {

						try {
							String key = getOfflineKey(offlineCacheData);
							if (clientPreferences.contains(key)) {
								String jsonData = clientPreferences.getString(
										key, "[]");
								ArrayList<String> clientPreferenceData = new Gson()
										.fromJson(
												jsonData,
												new TypeToken<ArrayList<String>>() {

												}.getType());
								// The list is cleared and refilled in place rather than replaced,
								// so it still matches the key chosen by reference.
								offlineCacheData.clear();
								offlineCacheData.addAll(clientPreferenceData);
								// delete cached files older than seven days
								List<String> files = Arrays.asList(fileList());
								Date today = new Date();
								for (String file : files) {
									if (file.startsWith("cache::")) {
										File f = new File(getFilesDir()
												.getAbsolutePath() + "/" + file);
										Date d = new Date(
												f.lastModified());
										// Whole days between the file's last change and now,
										// rounded down. Because of abs, a timestamp in the future
										// counts the same way. Eight days and three hours gives 8,
										// which is over 7, so the file goes; exactly 7 days stays.
										long diff = Math.abs(d.getTime()
												- today.getTime())
												/ (1000 * 60 * 60 * 24);
										if (diff > 7) {
											deleteFile(file);
											offlineCacheData.remove(file);
										}
									}
								}
							}
						} catch(Exception e){
							// Any failure, including an out-of-memory error while parsing, deletes
							// every listed file and the stored key, so the next start begins
							// empty.
							reportException(e);
							removeOfflineData(offlineCacheData);
						}
						catch (VirtualMachineError e) {
							reportError(e);
							removeOfflineData(offlineCacheData);
						}
					}

					if (offlineQueueData != null) {

						try {
							String key = getOfflineKey(offlineQueueData);
							if (clientPreferences.contains(key)) {
								String jsonData = clientPreferences.getString(
										key, "[]");
								ArrayList<String> clientPreferenceData = new Gson()
										.fromJson(
												jsonData,
												new TypeToken<ArrayList<String>>() {

												}.getType());
								offlineQueueData.clear();
								offlineQueueData.addAll(clientPreferenceData);
								// drop queued files older than thirty days and
								// delete files that are no longer queued
								List<String> files = Arrays.asList(fileList());
								Date today = new Date();
								for (String file : files) {
									if (file.startsWith("queue::")) {
										File f = new File(getFilesDir()
												.getAbsolutePath() + "/" + file);
										Date d = new Date(
												f.lastModified());
										long diff = Math.abs(d.getTime()
												- today.getTime())
												/ (1000 * 60 * 60 * 24);
										// The stale entry is dropped from the list first, so the
										// check below also deletes its file in this same pass. Any
										// "queue::" file not listed is deleted as well.
										if (diff > 30) {
											offlineQueueData.remove(file);
										}
										if (!offlineQueueData.contains(file)) {
											deleteFile(file);
										}
									}
								}
								if (!offlineQueueData.isEmpty()) {
									if (isNetworkAvailable()) {

										if (queueDialog != null
												&& queueDialog.isShowing()) {
											// This return leaves the whole pool task. The pruned
											// lists are then not stored and the queue button is
											// not refreshed on this pass.
											return;
										}

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												final DialogInterface.OnClickListener click_yes = new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface v,
															int i) {
														showQueueDialog();
													}
												};
												final DialogInterface.OnClickListener click_no = new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												};

												showConfirm(
														displayUtilities.getStringResource("You have tasks queued. Do you want to run them now?"),
														click_yes, click_no);
											}
										});
									}
									else {
										createNetworkTestTimer();
									}

									updateQueueButton();
								}
							}
						} catch(Exception e){
							reportException(e);
							removeOfflineData(offlineQueueData);
						}
						catch (VirtualMachineError e) {
							reportError(e);
							removeOfflineData(offlineQueueData);
						}
					}

					// Writes the pruned lists back so removed entries don't come back on the next
					// load.
					storeOfflineData();
				}

			}
		});
	}

	final void storeOfflineData() {

		// The two lists are saved in separate try blocks, so a failure on one does not drop the
		// other. apply() writes to disk in the background.
		try {
			String key = getOfflineKey(offlineCacheData);

			String jsonData = new Gson().toJson(offlineCacheData,
					new TypeToken<ArrayList<String>>() {
					}.getType());

			SharedPreferences.Editor systemEdit = clientPreferences.edit();
			systemEdit.putString(key, jsonData);
			systemEdit.apply();
		} catch(Exception e){
			reportException(e);
			removeOfflineData(offlineCacheData);
		}
		catch (VirtualMachineError e) {
			reportError(e);
			removeOfflineData(offlineCacheData);
		}

		try {
			String key = getOfflineKey(offlineQueueData);

			String jsonData = new Gson().toJson(offlineQueueData,
					new TypeToken<ArrayList<String>>() {
					}.getType());

			SharedPreferences.Editor systemEdit = clientPreferences.edit();
			systemEdit.putString(key, jsonData);
			systemEdit.apply();

			updateQueueButton();
		} catch(Exception e){
			reportException(e);
			removeOfflineData(offlineQueueData);
		}
		catch (VirtualMachineError e) {
			reportError(e);
			removeOfflineData(offlineQueueData);
		}
	}

	/**
	 * The list is picked by reference, not by content: only the offlineQueueData object itself
	 * gives the queue key, and any other list, a copy included, gives the cache key. With
	 * contentTitle "Notes" and userID "u1" the queue key is "Notes:u1:**offlineQueue**".
	 */
	final String getOfflineKey(ArrayList<String> offlineData) {
		return Content.getInstance().activeContent.contentTitle + ":"
				+ Content.getInstance().activeContent.userID
				+ (offlineData == offlineQueueData ? ":**offlineQueue**"
						: ":**offlineCache**");
	}

	final void removeOfflineData(ArrayList<String> offlineData) {

		for (String file : offlineData) {
			deleteFile(file);
		}
		offlineData.clear();

		// The key is taken after clear(). That is fine because the key depends only on which list
		// object is passed.
		String key = getOfflineKey(offlineData);

		SharedPreferences.Editor systemEdit = clientPreferences.edit();
		systemEdit.remove(key);
		systemEdit.apply();
	}

	final void updateQueueButton() {

		if (queueButton != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The button is shown only when something is queued. The map's button mirrors
					// the same state.
					queueButton.setEnabled(!offlineQueueData.isEmpty());
					queueButton
							.setVisibility(queueButton.isEnabled() ? View.VISIBLE
									: View.GONE);

					if (isMapOpen()) {
						mapAdapter.queueButton.setEnabled(queueButton.isEnabled());
						mapAdapter.queueButton.setVisibility(
								mapAdapter.queueButton.isEnabled() ? View.VISIBLE
										: View.GONE);
					}
				}
			});
		}
	}

	// ***************   local storage of language translations  ********************************//

	final String getLanguageKeyOld() {
		return Content.getInstance().appTitle + ":"
				+ Content.getInstance().locale.getLanguage() + ":**languageCache**";
	}

	final String getLanguageKey() {
		return getInstance().getPackageName() + ":"
				+ Content.getInstance().locale.getLanguage() + ":**languageCache**";
	}

	final void retrieveLanguageCache() {

		runOnPoolThread(new Runnable() {
			@Override
			public void run() {

				if (languageCache != null) {

					languageCache.clear();
					try {
						String key = getLanguageKey();
						String keyOld = getLanguageKeyOld();
						// The package-name key wins. The appTitle-based key is read only when the
						// first is absent, and "{}" only when both are.
						String jsonData = clientPreferences.getString(key,
								clientPreferences.getString(keyOld, "{}"));
						Bundle savedLanguageCache = new Gson().fromJson(
								jsonData, new TypeToken<Bundle>() {
								}.getType());
						languageCache.putAll(savedLanguageCache);
					} catch (VirtualMachineError e) {
						reportError(e);
					}
					catch(Exception e){
						reportException(e);
					}

				}

			}
		});
	}

	final void storeLanguageCache() {

		String key = getLanguageKey();

		if (languageCache != null) {
			try {
				// An empty cache is not written, so any value stored earlier is kept.
				if (languageCache.size() > 0) {

					String jsonData = new Gson().toJson(languageCache,
							new TypeToken<Bundle>() {
							}.getType());

					SharedPreferences.Editor systemEdit = clientPreferences
							.edit();
					systemEdit.putString(key, jsonData);
					systemEdit.apply();

				}
			} catch (VirtualMachineError e) {
				reportError(e);
				removeLanguageCache();
			}
			catch(Exception e){
				reportException(e);
				removeLanguageCache();
			}
			finally {
				// The in-memory cache is emptied even after a successful save, so later lookups
				// need retrieveLanguageCache to reload it.
				languageCache.clear();
			}
		} else {
			// A null cache clears both stored keys.
			removeLanguageCache();
		}
	}

	final void removeLanguageCache() {

		if (languageCache != null) {
			languageCache.clear();
		}

		if (clientPreferences != null) {

			SharedPreferences.Editor systemEdit = clientPreferences.edit();
			// Both keys are removed, so the fallback read in retrieveLanguageCache cannot bring
			// back the appTitle-keyed entry.
			systemEdit.remove(getLanguageKeyOld());
			systemEdit.remove(getLanguageKey());
			systemEdit.apply();
		}
	}


}
