package spark.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.location.Location;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import spark.client.core.Content;
import spark.common.core.Utilities;

public final class Controller extends AppCompatActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public boolean isSparkDashSupported = false;
	public boolean isSplitScreenMode = false;
	String sparkDash;
	String sparkToken = "";

	transient Location lastKnownLocation;
	transient DisplayUtilities displayUtilities;

	ArrayList<AbstractList> activeLists = new ArrayList<AbstractList>();

	transient AppBar topBar;
	transient AppCompatImageView backButton;

	/**
	 * Tags act as the icon state: "drawer" or "back". An empty tag means no icon has been set, so
	 * nothing animates; the same tag as the target also skips animation.
	 */
	final void updateBackButton() {
		if (topBar == null) {
			return;
		}

		final String currentIcon = (String) backButton.getTag();
		final String newIcon = showDrawerIcon() ? "drawer" : "back";
		final boolean isDrawerIcon = currentIcon.equals("drawer");
		final boolean isAnimating = !currentIcon.isEmpty()
				&& !currentIcon.equals(newIcon);

		if (isAnimating) {
			final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
			anim.setDuration(300L);

			final DrawerArrowDrawable drawerArrowDrawable = (DrawerArrowDrawable) backButton
					.getDrawable();

			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					if (drawerArrowDrawable != null) {
						drawerArrowDrawable.setDirection(isDrawerIcon ? DrawerArrowDrawable.ARROW_DIRECTION_START
								: DrawerArrowDrawable.ARROW_DIRECTION_END);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The activity may finish or drop the button during the 300 ms run, so the tag
					// and description are only updated if both are still there.
					if (!isFinishing() && backButton != null) {
						backButton.setContentDescription(isDrawerIcon ? "Drawer" : "Back");
						// The tag flips only when the animation ends. A call made while it runs
						// still sees the old tag and starts the same transition again.
						backButton.setTag(isDrawerIcon ? "back" : "drawer");
					}
				}
			});

			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (drawerArrowDrawable != null) {
						drawerArrowDrawable
								.setProgress(isDrawerIcon ? anim
										.getAnimatedFraction() : 1f
										- anim.getAnimatedFraction());
					}
				}
			});
			anim.start();
		}
	}

	/**
	 * In split screen with the map closed, up to two lists still show the drawer. Outside split
	 * screen, only a single list does. With the map open in split screen, it is always back.
	 */
	final boolean showDrawerIcon() {
		return activeLists != null
				&& ((!isMapOpen() && isSplitScreenMode && activeLists.size() <= 2) || (!isSplitScreenMode && activeLists
						.size() <= 1));
	}

	final void unbindDrawables(View view) {
		if (view != null) {
			// Detach background drawables from this view and all of its children.
			if (view.getBackground() != null) {
				// Clearing the callback before removing the background stops the drawable holding
				// a reference back to the view.
				view.getBackground().setCallback(null);
				view.setBackground(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}

	public final String getExceptionMessage(Exception e) {
		String exMsg = e.getMessage();
		// "Unspecified error for: X" keeps the text after the first colon, trimmed, maps it to a
		// task display name, and quotes it after the localized prefix.
		if (exMsg != null && exMsg.startsWith("Unspecified error for: ")) {
			exMsg = exMsg.substring(exMsg.indexOf(':') + 1).trim();
			exMsg = getActiveList().getTaskDisplayName(exMsg, null);
			exMsg = displayUtilities.getStringResource("Unspecified error for ") + "'" + exMsg + "'";
		} else {
			exMsg = Utilities.getExceptionMessage(e);
		}

		return exMsg;
	}

	final void reportError(VirtualMachineError e) {
		this.reportError(e, false);
	}

	final void reportError(VirtualMachineError e, boolean displayMessage) {
		if (!isFinishing()) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			this.logStackTrace(e.toString(), e.getMessage(),
					stringWriter.toString(), displayMessage);
		}
	}

	final void reportException(Exception e) {
		this.reportException(e, false);
	}

	final void reportException(Exception e, boolean displayMessage) {
		if (!isFinishing()) {
			// Network failures are not passed to the content handler. They are printed instead,
			// but they are still logged below.
			boolean isNetworkError = Utilities.getExceptionMessage(e).equals(
					"There is a problem connecting to the server or network. Please try again later.");

			if (Content.getInstance().activeContentHandler != null
					&& !isNetworkError) {
				Content.getInstance().activeContentHandler.onException(e);
			} else {
				e.printStackTrace();
			}

			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			this.logStackTrace(e.toString(), e.getMessage(),
					stringWriter.toString(), displayMessage);
		}
	}

	final void logStackTrace(final String exName, final String exMessage,
			final String stackTrace, final boolean displayMessage) {
		try {
			// Dash reporting takes priority. The app server is used only when Dash is off, and
			// neither is used if both are unavailable.
			if (isSparkDashSupported) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("name", exName);
				jsonObj.put("message", exMessage);
				jsonObj.put("stacktrace", stackTrace);
				postToDash("Exception", jsonObj);
			} else if (isAppServerDefined()) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						// Background priority applies only while logging. The pooled thread is
						// returned at default priority.
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

						try {
							NetworkHandler.getInstance().log(stackTrace);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
					}
				};

				this.runOnPoolThreadDelayed(r, 1000);
			}

			if (displayMessage) {
				StringBuilder sb = new StringBuilder();
				sb.append("appTitle: " + Content.getInstance().appTitle + '\n');
				sb.append("appVersion: " + Content.getInstance().appVersion
						+ '\n');
				sb.append("appBuild: " + Content.getInstance().appBuild + '\n');
				sb.append("appPackage: " + this.getPackageName() + '\n');
				if (Content.getInstance().activeContent != null) {
					sb.append("appHandler: "
							+ Content.getInstance().activeContent.contentHandlerName
							+ '\n');
				}
				sb.append("osVersion: " + Build.VERSION.RELEASE + '\n');
				sb.append("osSDK: " + Build.VERSION.SDK_INT + '\n');
				sb.append("osModel: " + Build.MODEL + '\n');
				sb.append("sparkVersion: " + "1.0" + '\n');
				sb.append("----------------------------------------------------------"
						+ '\n');
				sb.append("error: " + exMessage + '\n');
				sb.append("----------------------------------------------------------"
						+ '\n');
				sb.append(stackTrace);
				createChooser("Send error report", new String[] { "support@vendor.example" },
						"App Error Report", sb.toString(), "text/plain");
			}
		} catch (Exception eLogging) {
			eLogging.printStackTrace();
		}
	}

	final void createChooser(String title, String[] email, String subject,
			String text, String type) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
				.from(this);

		builder.setEmailTo(email).setSubject(subject).setText(text)
				.setType(type).setChooserTitle(title).startChooser();
	}

	final void sendMessage(String[] clientIDs, String[] userIDs, String message) {
		// Nothing is sent unless Dash is supported. Empty IDs are skipped, and the devices array
		// always holds one object.
		if (!isFinishing() && isSparkDashSupported) {
			try {
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObj = new JSONObject();
				if (clientIDs != null) {
					for (String clientID : clientIDs) {
						if (!clientID.isEmpty()) {
							jsonObj.put("clientID", clientID);
						}
					}
				}
				if (userIDs != null) {
					for (String userID : userIDs) {
						if (!userID.isEmpty()) {
							jsonObj.put("userID", userID);
						}
					}
				}

				jsonArray.put(jsonObj);
				jsonObj = new JSONObject();
				jsonObj.put("devices", jsonArray);
				jsonObj.put("message", message);
				this.postToDash("Message", jsonObj);
			} catch (Exception e) {
				reportException(e);
			}
		}
	}

	final void sendStatus(String status) {
		if (!isFinishing() && isSparkDashSupported) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("status", status);
				this.postToDash("Status", jsonObj);
			} catch (Exception e) {
				reportException(e);
			}
		}
	}

	final void sendEvent(JSONObject jsonObj) {
		if (!isFinishing() && isSparkDashSupported) {
			try {
				this.postToDash("Custom", jsonObj);
			} catch (Exception e) {
				reportException(e);
			}
		}
	}

	/**
	 * Missing content or location yields "" in place of the value. Latitude and longitude are then
	 * strings rather than numbers.
	 */
	final JSONObject createDashJSON() throws JSONException {

		JSONObject jsonObj = new JSONObject();
		jsonObj.put("appTitle", Content.getInstance().appTitle);
		jsonObj.put("appVersion", Content.getInstance().appVersion);
		jsonObj.put("appBuild", Content.getInstance().appBuild);
		jsonObj.put("appPackage", this.getPackageName());
		jsonObj.put(
				"appHandler",
				Content.getInstance().activeContent != null ? Content
						.getInstance().activeContent.contentHandlerName : "");

		jsonObj.put("osVersion", Build.VERSION.RELEASE);
		jsonObj.put("osSDK", Build.VERSION.SDK_INT);
		jsonObj.put("osModel", Build.MODEL);

		jsonObj.put("userID",
				Content.getInstance().activeContent != null ? Content
						.getInstance().activeContent.userID : "");
		jsonObj.put("clientID", Content.getInstance().clientID);
		jsonObj.put("latitude",
				lastKnownLocation != null ? lastKnownLocation.getLatitude()
						: "");
		jsonObj.put("longitude",
				lastKnownLocation != null ? lastKnownLocation.getLongitude()
						: "");
		jsonObj.put("sparkVersion", "1.0");

		return jsonObj;
	}

	final void postToDash(String eventName, JSONObject eventData) {
		if (!isFinishing() && eventName != null) {
			// The content handler sees every event, even when Dash reporting is off.
			if (Content.getInstance().activeContentHandler != null
					&& Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
				((AbstractContentHandler) Content.getInstance().activeContentHandler)
						.onEvent(eventName, eventData);
			}

			if (isSparkDashSupported) {
				try {
					final HashMap<String, String> propsMap = new HashMap<String, String>();
					propsMap.put("Content-Type", "application/json");
					propsMap.put("Accept", "application/json");
					propsMap.put("X-Spark-Token", sparkToken);
					final JSONObject jsonObj = createDashJSON();
					jsonObj.put("eventName", eventName);
					// A null payload is sent as an empty object, so eventData is always present.
					jsonObj.put("eventData", eventData == null ? new JSONObject()
							: eventData);

					final Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								String req;
								req = NetworkHandler.getInstance().postUrlContent(
												sparkDash + "/ServiceAdapterDash?service=beacon",
												null, jsonObj.toString(), propsMap);
								final JSONObject jsonRes = new JSONObject(req);
								// A response with no status counts as success. Only an explicit
								// value other than "200" is logged.
								final boolean successRes = jsonRes.optString("status", "200")
												.toLowerCase().equals("200");
								if (!successRes) {
									Log.e(Content.getInstance().appTitle,
											"Invalid response from SparkDash server - " + jsonRes.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};

					// When location services exist but no fix is known yet, posting waits until
					// waitForLocation runs postWait. Every path posts after 200 ms on a pool
					// thread, never on the UI thread.
					if (hasLocationServices()) {
						if (lastKnownLocation == null) {
							final Runnable postWait = new Runnable() {
								public void run() {
									runOnPoolThreadDelayed(r, 200);
								}
							};

							this.waitForLocation(false, 500f, postWait, false);
						} else {
							this.runOnPoolThreadDelayed(r, 200);
						}
					} else {
						this.runOnPoolThreadDelayed(r, 200);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
