package spark.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.LruCache;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.XMLReader;
import spark.client.core.Content;

/**
 * Main activity of the SPARK Client: it manages the SPARK GUI operations.
 */
@SuppressWarnings("serial")
public final class Controller extends AppCompatActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	// Results of the scanners and the file and photo pickers.
	public transient String visionTextFound;
	public transient String[] fileUri;
	public transient String[] fileName;
	public transient String[] fileSize;
	public transient String[] photoUri;

	// True when the screen is in portrait orientation.
	public boolean isPortraitMode;

	public boolean isSparkDashSupported;
	String sparkToken = "", sparkDash;

	// The progress monitor facilitates the cancellation of tasks.
	transient ProgressMonitor progressMonitor;

	// This stores the callbacks that wait for the result of an activity.
	transient NonConfigurationMap nonConfigurationMap;

	// Display helpers for strings, bitmaps and screen metrics.
	transient DisplayUtilities displayUtilities;

	transient DrawerLayout rootPanel;

	// The active barcode or text scanner dialog.
	transient VisionDialog visionDialog;

	// Thread pools for background tasks and delayed background tasks.
	ExecutorService threadPool;
	ScheduledExecutorService threadPoolDelayed;
	ArrayList<WorkerTask> activeTasks = new ArrayList<>();

	// This is the interpolator used for transitions to achieve an ease-in/ease-out
	// effect.
	final static AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

	// This is used for animation which happen to stay the same (instead
	// of moving in an direction.
	transient TranslateAnimation stay = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

	// The 'dbHelper' object gives access to the local database.
	transient DBHelper dbHelper;

	// The bitmapCache keeps loaded bitmaps (images) in memory.
	@SuppressWarnings("deprecation")
	LruCache<String, Bitmap> bitmapCache;

	//=========================================================================
	// Subclasses
	//=========================================================================

	/**
	 * This class runs a task in the background and publishes any
	 * results back to the UI.
	 */
	final class WorkerTask extends AsyncTask<Runnable, Object, Runnable> {
		private static final long serialVersionUID = 5L;
		boolean showProgressDialog=false;
		String message=null;
		boolean indeterminate=true;
		boolean cancelable=false;
		Runnable cancelTask=null;
		boolean finished=false;

		public WorkerTask(boolean showProgressDialog, String message,
								 boolean indeterminate, boolean cancelable) {
			this.showProgressDialog = showProgressDialog;
			// A null or blank message falls back to the progress monitor's generic text.
			this.message = message==null || message.trim().isEmpty() ? progressMonitor.progressWorking : message;
			this.indeterminate = indeterminate;
			this.cancelable = cancelable;

			// Name the calling thread.
			Thread.currentThread().setName("SparkWorkerThread");
		}

		@Override
		protected void onPreExecute() {
			if(!isFinishing()) {
				finished = false;
				// Clear the shared cancel flag so a cancel from an earlier task does not stop this
				// one.
				Controller.getInstance().progressMonitor.cancelled = false;
				Controller.getInstance().activeTasks.add(this);
				if(showProgressDialog) {
					//Use a handler to delay showing the progress for a bit
					Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
						@Override
						public void run() {
							if(!finished) {
								Controller.getInstance().showProgressDialog(message, indeterminate, cancelable);
							}
						}}, 500);
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Runnable doInBackground(Runnable... args) {
			// The arguments are ordered background task, UI task, cancel task, and at least two
			// must be passed. runOnWorkerThread always passes three. The third is not read here;
			// cancellation uses the cancelTask field.
			final Runnable backgroundTask = args[0];
			final Runnable uiTask = args[1];

			// Skip the work if the activity is finishing.
			if(!isFinishing()) {
				// Run the background task.
				if(backgroundTask != null) {
					backgroundTask.run();
				}
			}

			// Return the UI result or null.
			return uiTask;
		}

		@Override
		protected void onPostExecute(Runnable result) {
			// Both the UI task and cleanup run only while the activity is not finishing.
			if(!isFinishing()) {
				// Execute any UI task.
				if (result != null) {
					result.run();
				}

				//Cleanup
				cleanup();
			}
		}

		@Override
		protected void onCancelled() {
			// When cancelled, onPostExecute is not called, so the UI task never runs. Only
			// cancelTask runs, followed by cleanup.
			if(cancelTask!=null) {
				cancelTask.run();
			}

			//Cleanup
			cleanup();
		}

		private void cleanup() {
			// This must be set before the delayed dialog runnable fires, so a finished task never
			// shows a dialog.
			finished = true;
			Controller.getInstance().activeTasks.remove(this);
			// The hide is posted to the UI thread because cleanup can run from either callback.
			Controller.getInstance().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Controller.getInstance().hideProgressDialog();
				}});
		}
	}

	/**
	 * A specialized {@code HashMap} object for keeping objects, such as
	 * callbacks, until they are retrieved.
	 */
	private static class NonConfigurationMap extends HashMap<String, Object> {

		private static final long serialVersionUID = 1L;

		public NonConfigurationMap(int capacity) {
			super(capacity);
		}

		//This always removes the key
		final Object retrieve(String key) {
			// Retrieving always removes the entry, so each stored callback is handed out at most
			// once. A missing key yields null.
			Object value = get(key);
			remove(key);
			return value;
		}
	}

	/**
	 * This helper opens the local database of the application.
	 */
	public static class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context, String name) {
			// Version 1, with an empty onCreate and onUpgrade, so this helper creates no tables
			// itself.
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			//Nothing required
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//Nothing yet
		}

		public final String getDatabaseTableName(String entity) {
			//Null or no entity
			if(entity==null || entity.isEmpty()) {
				// A null or empty entity maps to the fixed table name "unknown".
				return "unknown";
			}

			//Establish a safe table name
			StringBuilder tableName = new StringBuilder();
			tableName.append("_");
			int len = entity.length();
			String c;
			for(int i=0;i<len;++i) {
				// Each character becomes its hex code with no padding, so "ab" gives "_6162_". The
				// name holds only hex digits and underscores, whatever characters the entity
				// contains.
				c = Integer.toHexString((int)entity.charAt(i));
				tableName.append(c);
			}
			tableName.append("_");

			//Return the safe table name
			return tableName.toString();
		}
	}

	/**
	 * This Spark-specific 'TagHandler' implementation adds strikethrough
	 * tags to the tags supported by the default HTML Document.
	 */
	static class TagHandler implements Html.TagHandler {
		public TagHandler() {
			// Nothing to do
		}

		@Override
		public void handleTag(final boolean open_tag, String tag, Editable output,
							  final XMLReader xmlReader) {
			if(open_tag) {
				// strike, s and del are treated alike. Every other tag is left to the default
				// handling.
				if(tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("s") || tag.equalsIgnoreCase("del")) {
					start(output, new Strikethrough());
				}
			}
			else {
				if(tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("s") || tag.equalsIgnoreCase("del")) {
					end(output, Strikethrough.class, new StrikethroughSpan());
				}
			}
		}

		private void start(Editable text, Object mark) {
			int len = text.length();
			// A zero-length SPAN_MARK_MARK at the current end marks where the struck text begins,
			// and it stays at that offset as more text is appended.
			text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
		}

		private void end(Editable text, Class<?> kind, Object repl) {
			int len = text.length();
			Object obj = getLast(text, kind);
			// Strikethrough spans from the most recent open mark up to the current end of the
			// text.
			int where = text.getSpanStart(obj);

			text.removeSpan(obj);

			// When nothing lies between the open and close tags, only the mark is removed and no
			// span is added.
			if (where != len) {
				text.setSpan(repl, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		private Object getLast(Spanned text, Class<?> kind) {
			/*
			 * This knows that the last returned object from getSpans()
			 * will be the most recently added.
			 */
			Object[] objs = text.getSpans(0, text.length(), kind);
			// Returns null when no open mark of that kind exists.
			return objs.length==0 ? null : objs[objs.length-1];
		}

		/**
		 * Marks the start of an open strikethrough tag.
		 */
		private class Strikethrough { }
	}

	/**
	 * This custom {@code ImageGetter} loads the images of HTML text from the
	 * in-memory cache or, when the network is available, through the
	 * {@code displayUtilities}.
	 */
	final class ImageGetter implements Html.ImageGetter {
		Bitmap notFound;
		Drawable blank;

		public ImageGetter() {
			Bitmap bm;

			// This is a placeholder while images load.
			bm = Controller.getInstance().displayUtilities.getBitmap("empty_icon",
					false);
			blank = new BitmapDrawable(DisplayUtilities.resources, bm);

			// This is shown when an image cannot be loaded.
			notFound = Controller.getInstance().displayUtilities.getBitmapFromSVG(
					"misc/image_not_found", null, false, 27, 32);
		}

		@SuppressWarnings({ "deprecation", "NewApi" })
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable;
			Bitmap bitmap;

			try {
				// Cleanup
				if (source == null || source.trim().isEmpty()) {
					return blank;
				}

				// Look for bitmap in in-memory cache.
				bitmap = Controller.getInstance().bitmapCache.get(source);
				if (bitmap == null) {
					// Load the bitmap through the network.
					if (Controller.this.isNetworkAvailable()) {
						bitmap = Controller.getInstance().displayUtilities.getBitmap(source, true,
								true);
					}
					// Show image not found icon.
					else {
						// Without a network the placeholder is used, and the image is not cached.
						bitmap = notFound;
					}
				}

				//Get image bounds
				int bmWidth = bitmap.getWidth();

				//Resize image based on screen width or height (whichever is smallest)
				int maxWidth = DisplayUtilities.metrics.widthPixels;
				// Only images wider than the screen width are scaled. Smaller ones keep their own
				// size.
				if(bmWidth>maxWidth) {
					float width = bitmap.getWidth();
					float height = bitmap.getHeight();
					// The target width is the screen width in portrait or the height in landscape,
					// minus 84 dips. For example, a 1200x800 bitmap with a target of 1080 px and
					// 84 dips at density 3 (252 px) gives 828 px, factor 0.69, and a result of
					// 828x552.
					float dimen = Controller.getInstance().isPortraitMode ? DisplayUtilities.metrics.widthPixels : DisplayUtilities.metrics.heightPixels;
					dimen -= DisplayUtilities.getPixelsFromDips(84);
					float factor = dimen / width;
					bitmap = Bitmap.createScaledBitmap(bitmap, (int) (factor * width), (int) (factor * height), true);
					// The notFound placeholder is never cached, so a later call for the same
					// source tries the network again.
					if(bitmap!=notFound) {
						String name = Controller.getInstance().displayUtilities.getImageCacheName(source, 0, 0, 0);
						Controller.getInstance().bitmapCache.put(name, bitmap);
					}
				}

				// Setup image.
				drawable = Controller.getInstance().displayUtilities.getDrawable(bitmap);
				int width = drawable.getIntrinsicWidth();
				int height = drawable.getIntrinsicHeight();
				drawable.setBounds(0, 0, width, height);
			} catch (Exception e) {
				reportException(e);
				return blank;
			} catch (OutOfMemoryError e) {
				Controller.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Display the message in an error dialog.
						Controller.getInstance().showError(Controller.getInstance().displayUtilities
								.getStringResource("There is not enough memory to load images"));
					}
				});
				return blank;
			}

			return drawable;
		}
	}

	/**
	 * This thread factory creates the threads of the thread pool.
	 */
	private static class PoolThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SparkPoolThread");
			t.setUncaughtExceptionHandler(new ExceptionHandler());
			return t;
		}
	}

	/**
	 * This uncaught exception handler for custom threads delegates to the
	 * original default handler, or reports the exception when there is none.
	 */
	private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
		Thread.UncaughtExceptionHandler originalExceptionHandler;

		public ExceptionHandler() {
			// Never chain to another ExceptionHandler. If one were already the default, delegating
			// to it could loop between handlers.
			if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
				originalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			}
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			if(originalExceptionHandler!=null) {
				originalExceptionHandler.uncaughtException(thread, e);
			}
			else {
				// With no earlier default handler, the throwable is wrapped and reported rather
				// than lost.
				Controller.getInstance().reportException(new Exception("Uncaught exception", e));
			}
		}
	}

	/**
	 * This stream writes each line to the Android log: as info when its name
	 * ends with "out" and as error when its name ends with "err".
	 */
	private static class LogOutputStream extends OutputStream {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String name;
		
		public LogOutputStream(String name) {
			this.name = name;
		}

		@Override
		public void write(int b) throws IOException {
			String msg;
			// Bytes are buffered until a newline, then decoded as one UTF-8 line, so multi-byte
			// characters are never split. The newline itself is not logged. Text after the last
			// newline stays in the buffer, and a name ending in neither "out" nor "err" logs
			// nothing.
			if(b == '\n') {
				msg = new String(bos.toByteArray(), "UTF-8");
				if(name.endsWith("out")) {
					Log.i(Content.getInstance().appTitle, msg);
				}
				if(name.endsWith("err")) {
					Log.e(Content.getInstance().appTitle, msg);
				}
				bos.flush();
				bos.reset();
			}
			else {
				bos.write(b);
			}
		}
		
		@Override
		public void close() {
			try {
				bos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//=========================================================================
	// Instance Methods
	//=========================================================================

	/**
	 * Plays the media content (audio or video) which was identified in an SPARK block.
	 *
	 * @param title       The title that is used when the audio player is minimized.
	 * @param content     The URL or filename of the media content to be played.
	 * @param type        The type of the media content.
	 * @param position    The position at which to start play back.
	 * @param startPlayer Whether to automatically start playing once the audio is queued up.
	 */
	final void playMedia(final String title, final String content, final int type,
								final int position, final boolean startPlayer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.this.showMediaDialog(title, content, type, position, startPlayer);
			}
		});
	}

	/**
	 * Gets the devices of other users from the SparkDash server.
	 */
	@SuppressWarnings("unchecked")
	final ArrayList<MapAdapter.Device> getDevices(Location location) throws Exception {
		ArrayList<MapAdapter.Device> devices = null;

		// Returns null when SparkDash is not supported, when the location is null, or when any
		// error occurs. A valid response with no matching devices gives an empty list.
		if (this.isSparkDashSupported && location!=null) {
			String response;
			HashMap<String, String> propsMapPost = null;

			//For SPARK server
			try {
				//Build the request for server
                propsMapPost = new HashMap<>();
				propsMapPost.put("Content-Type", "application/json");
				propsMapPost.put("Accept", "application/json");
				propsMapPost.put("X-Spark-Token", sparkToken);

				//Call the server
				response = NetworkHandler.getInstance().postUrlContent(sparkDash + "/ServiceAdapterDash?service=devices", null, createDashJSON().toString(), propsMapPost);
				
				//Convert to JSON
				JSONObject jsonObj = new JSONObject(response);
				
				//Parse response
				boolean valid = jsonObj.optString("status", "200").toLowerCase().equals("200");
				if(valid) {
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					devices = new ArrayList<>(jsonArray.length());
					JSONObject json;
					String appPackage;
					for(int i=0; i<jsonArray.length(); i++) {
						//Get the next JSONObject (device)
						json = jsonArray.getJSONObject(i);
												
						//Make sure that no application package is specified OR it matches this client
						appPackage = json.optString("appPackage");
						// The appPackage variable is reused below for the appHandler field. In
						// each case an empty value matches any client or handler.
						if(appPackage.isEmpty() || appPackage.equals(Controller.this.getPackageName())) {
							//Make sure that no application handler is specified OR it matches this content
							appPackage = json.optString("appHandler");
							if(appPackage.isEmpty() || appPackage.equals(Content.getInstance().activeContent.contentHandlerName)) {
								//Get fields
								String clientID = json.optString("clientID");
								String userID = json.optString("userID");
								String latitude = json.optString("latitude");
								String longitude = json.optString("longitude");
								String status = json.optString("status");
								String color = json.optString("color");
								// A missing lifecycle defaults to LoggedOn.
								int lifecycle = json.optInt("lifecycle", MapAdapter.DeviceState.LoggedOn.value);
								
								//Ok
								if(!userID.isEmpty() && !userID.equals(clientID)) {
									if (lifecycle >= MapAdapter.DeviceState.LoggedOut.value) {
										//Create the device
										MapAdapter.Device device = new MapAdapter.Device();
										device.clientID = clientID;
										device.userID = userID;

										//Confirm
										try {
											//Get actual
											double lat = Double.parseDouble(latitude);
											double lng = Double.parseDouble(longitude);

											//Store the location as "latitude,longitude"
											device.location = lat + "," + lng;
											device.status = status;

											//Find the color to use
											if(color.isEmpty()) {
												for (MapAdapter.DeviceState state : MapAdapter.DeviceState.values()) {
													if (state.value == lifecycle) {
														color = state.color;
														break;
													}
												}

												//Still empty
												if (color.isEmpty()) {
													color = MapAdapter.DeviceState.LoggedOut.color;
												}
											}
											device.color = color;
										} catch (NumberFormatException e) {
											Log.e(Content.getInstance().appTitle, "Invalid latitude,longitude for "+userID+": '"+latitude+","+longitude+"'");
										}
										
										//Add device
										devices.add(device);
									}
								}
							}
						}
					}

					//Sort the devices
					Collections.sort(devices);
				}
				else {
					Log.e(Content.getInstance().appTitle, "Invalid response from SparkDash server: "+response);
				}
			}
			catch (Exception e) {
				reportException(e);
				devices = null;
			}
		}

		//Return what we found (if anything)
		return devices;
	}

	/**
	 * This specialized method is used by specific GUI controls to allow the user
	 * to enable location settings at the device level.
	 */
	final void enableLocationSettings() {
		// Ask to "Enable your WiFi" and "Use GPS Satellites" if necessary.
		Intent myIntent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(myIntent);
	}

	/**
	 * Shows the file picker.
	 *
	 * @param afterUpload the callback to run after files are picked
	 * @param mimeTypes the MIME types to pick, or null or empty for any
	 * @param multiple whether several files may be picked
	 */
	@SuppressLint("InlinedApi")
	final void pickFile(final SerializableRunnable afterUpload, final String[] mimeTypes,
						final boolean multiple) {
		// Clear earlier results so the callback never sees a previous pick.
		this.fileUri = null;
		this.fileName = null;
		this.fileSize = null;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes == null || mimeTypes.length<=0 ? new String[]{"*/*"} : mimeTypes);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
		// EXTRA_ALLOW_MULTIPLE is only honoured from KitKat on.
		if(multiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		// All pickers share the "callback" key, so starting another picker before a result arrives
		// replaces this callback.
		this.nonConfigurationMap.put("callback", afterUpload);

		startActivityForResult(intent, 8);
	}

	/**
	 * Shows the save file picker.
	 *
	 * @param afterUpload the callback to run after the file is created
	 * @param mimeType the MIME type of the file, or null or empty for any
	 * @param fileName the suggested file name
	 */
	final void createFile(final SerializableRunnable afterUpload,
						  final String mimeType, final String fileName) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.setType(mimeType==null || mimeType.isEmpty() ? "*/*" : mimeType);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		this.nonConfigurationMap.put("callback", afterUpload);

		startActivityForResult(intent, 9);
	}

	/**
	 * Shows the scanner for barcodes.
	 *
	 * @param afterUpload the callback to run after scanning
	 * @param regex a regular expression to find after scanning
	 */
	final void scanBarcode(SerializableRunnable afterUpload, String regex) {
		if(this.isCameraAvailable()) {
			if(this.isCameraPermitted()) {
				this.visionTextFound = null;
				// Mode 1 is passed for barcodes; scanText passes 2. Any earlier result is cleared
				// first.
				this.visionDialog = new VisionDialog(afterUpload, 1, regex);
				if (!isFinishing()) {
					this.visionDialog.show();
				}
			}
		}
		else {
			//Display the dialog
			showWarning(this.displayUtilities.getStringResource("No rear facing camera to scan for barcodes."));
		}
	}

	/**
	 * Shows the scanner for text.
	 *
	 * @param afterUpload the callback to run after scanning
	 * @param regex a regular expression to find after scanning
	 */
	final void scanText(SerializableRunnable afterUpload, String regex) {
		if(this.isCameraAvailable()) {
			if(this.isCameraPermitted()) {
				this.visionTextFound = null;
				this.visionDialog = new VisionDialog(afterUpload, 2, regex);
				if (!isFinishing()) {
					this.visionDialog.show();
				}
			}
		}
		else {
			//Display the dialog
			showWarning(this.displayUtilities.getStringResource("No rear facing camera to scan for text."));
		}
	}

	/**
	 * Launches the Camera to take a photo.
	 *
	 * @param afterUpload the callback to run after a photo is captured
	 */
	final void takePhoto(SerializableRunnable afterUpload) {
		this.photoUri = null;
		if(this.isCameraAvailable()) {
			if(this.isCameraPermitted()) {
				//Ensure there is a place to save the image
				File dir = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
				if(!dir.exists()) {
					dir.mkdir();
				}

				//Create the File where the photo should go
				try {
					File photoFile = File.createTempFile("tempPhoto", ".jpg", dir);
					// Start an intent to get a photo
					if (photoFile != null) {
						// The path is stored before the camera is launched, so the result handler
						// can find the file the camera writes.
						this.photoUri = new String[]{photoFile.getAbsolutePath()};
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The authority must match a FileProvider declared for the app, or
						// getUriForFile throws.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								FileProvider.getUriForFile(this, "spark.fileprovider", photoFile));

						// The callback is stored only when a camera app can handle the intent.
						if (intent.resolveActivity(getPackageManager()) != null) {
							this.nonConfigurationMap.put("callback", afterUpload);
							startActivityForResult(intent, 5);
						}
						else {
							showWarning(this.displayUtilities
									.getStringResource("There is no camera app for a photo."));
						}
					}
					else {
						showWarning(this.displayUtilities
								.getStringResource("Unable to store a photo."));
					}
				}
				catch (IOException e) {
					showWarning(this.displayUtilities
							.getStringResource("Unable to create file to store a photo."));
					reportException(e);
				}
			}
		}
		else {
			//Display the dialog
			showWarning(this.displayUtilities.getStringResource("No rear facing camera to take a photo."));
		}
	}

	/**
	 * Shows the photo picker.
	 *
	 * @param afterUpload the callback to run after photos are picked
	 * @param multiple whether several photos may be picked
	 */
	final void pickPhoto(final SerializableRunnable afterUpload, final boolean multiple) {
		this.photoUri = null;

		//Start an intent to pick a photo or select one of the installed app's for selecting images.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
		if(multiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		this.nonConfigurationMap.put("callback", afterUpload);
		startActivityForResult(intent, 7);
	}

	/**
	 * Sets the fill, duration and interpolation of a transition animation.
	 *
	 * @param anim The animation to animate.
	 */
	final void setTransitionParameters(Animation anim) {
		if(anim != null) {
			anim.setFillEnabled(true);
			anim.setFillBefore(true);
			anim.setFillAfter(true);
			// The shared stay animation is compared by identity. It keeps the fill settings but
			// gets no duration or easing.
			if(anim != this.stay) {
				// Only moving animations get a duration and easing.
				anim.setDuration(500);
				anim.setInterpolator(interpolator);
			}
		}
	}

	/**
	 * Run the specified task on the UI thread after the specified delay in 
	 * milli-seconds.
	 *
	 * @param task The runnable object to run on the UI thread.
	 * @param delay The time to wait after which to run the task on the UI thread.
	 */
	final void runOnUiThreadDelayed(Runnable task, long delay) {
		// Only run if not shut-down or in the process of shutting down.
		if(!this.isFinishing() && this.rootPanel!=null) {
			// rootPanel's handler posts the task, so nothing runs before the layout is set or once
			// the activity is finishing.
			this.rootPanel.postDelayed(task, delay);
		}
	}

	/**
	 * This is just a conservative wrapper around the ThreadPool in use.
	 * If the ThreadPool is no longer around or ready, then the command
	 * is not executed.
	 *
	 * @param task The runnable task to run in the thread-pool.
	 */
	final void runOnPoolThread(Runnable task) {
		// Tasks are silently dropped when the activity is finishing or the pool is gone or shut
		// down.
		if(!this.isFinishing() && this.threadPool!=null && !this.threadPool.isShutdown()) {
			this.threadPool.execute(task);
		}
	}

	/**
	 * This is just a conservative wrapper around the delayed ThreadPool in use.
	 * If the ThreadPool is no longer around or ready, then the command
	 * is not executed.
	 *
	 * @param task The runnable task to run in the thread-pool.
	 * @param delay The time in milli-seconds to wait after which to run the task in the thread-pool.
	 */
	final void runOnPoolThreadDelayed(Runnable task, long delay) {
		if(!this.isFinishing() && this.threadPoolDelayed!=null && !this.threadPoolDelayed.isShutdown()) {
			this.threadPoolDelayed.schedule(task, delay, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs the specified background task.
	 *
	 * @param task The background task to run on a thread pool.
	 */
	final void runOnWorkerThread(Runnable task) {
		this.runOnWorkerThread(task, null);
	}

	/**
	 * Runs the specified background task and then a single task on the foreground
	 * (UI) thread.
	 *
	 * @param backgroundTask The runnable task to run in a separate thread.
	 * @param uiTask The runnable task to run on the UI, or null for none.
	 */
	final void runOnWorkerThread(Runnable backgroundTask, Runnable uiTask) {
		this.runOnWorkerThread(backgroundTask, uiTask, null, true, null, true, true);
	}

	/**
	 * Runs the specified background task and then a single task on the foreground
	 * (UI) thread.
	 *
	 * @param backgroundTask The runnable task to run in a separate thread.
	 * @param uiTask The runnable task to run on the UI, or null for none.
	 * @param cancelTask The runnable task to run when cancellation occurs.
	 */
	final void runOnWorkerThread(Runnable backgroundTask, Runnable uiTask, Runnable cancelTask) {
		this.runOnWorkerThread(backgroundTask, uiTask, cancelTask, true, null, true, true);
	}

	/**
	 * Runs the specified background task and then a single task on the foreground
	 * (UI) thread.
	 *
	 * @param backgroundTask The runnable task to run in a separate thread.
	 * @param uiTask The runnable task to run on the UI, or null for none.
	 * @param cancelTask The runnable task to run when cancellation occurs.
	 * @param showProgressDialog Whether to show the progress dialog when running.
	 * @param message The message to indicate what is happening.
	 * @param indeterminate Whether the progress is indeterminate.
	 * @param cancelable Whether the task should be allowed to be cancelled.
	 */
	final void runOnWorkerThread(Runnable backgroundTask, Runnable uiTask,
			Runnable cancelTask, boolean showProgressDialog, String message,
			boolean indeterminate, boolean cancelable) {
		if(!this.isFinishing()) {
			WorkerTask task = new WorkerTask(showProgressDialog, message,
					indeterminate, cancelable);
			task.cancelTask = cancelTask;
			// cancelTask is passed both as a field and as the third argument. Only the field is
			// used on cancellation.
			task.execute(backgroundTask, uiTask, cancelTask);
		}
	}

	/**
	 * Returns the helper for the database of this application package,
	 * renaming a database with the old name first.
	 * 
	 * @return An instance of a DBHelper that can query and update the database.
	 */
	public final DBHelper getDBHelper() {
		//Rename a database that uses the old name
		String oldOldDBName = (Content.getInstance().appTitle+" "+Content.getInstance().activeContent.contentTitle).replace(' ', '_');
		String newDBName = this.getPackageName()+".db";
		File oldDB = this.getDatabasePath(oldOldDBName);
		if(oldDB.exists()) {
			oldDB.renameTo(new File(oldDB.getParent(), newDBName));
		}

		//All is done
		if(this.dbHelper==null) {
			// One helper is created per activity and reused afterwards.
			this.dbHelper = new DBHelper(this, newDBName);
		}

		//Return the existing (perhaps renamed) DBHelper
		return this.dbHelper;
	}

	/**
	 * Return a unique ID for this specific device
	 */
	protected String getDeviceUUID() {
		String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		UUID uuid;
		try {
			//Use the Android ID unless it is the known broken value,
			//in which case fall back on a random UUID
			if (!"9774d56d682e549c".equals(androidId)) {
				// A name-based UUID gives the same value every time for the same Android ID. The
				// random fallback differs on each call.
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			} else {
				uuid = UUID.randomUUID();
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		//Return the string version
		return uuid.toString();
	}
}
