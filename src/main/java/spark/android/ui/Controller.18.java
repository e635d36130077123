package spark.android.ui;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.Space;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ViewAnimator;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import spark.client.core.Content;

/**
 * This activity hosts the list canvas, the map, the top bar menus, dialogs and navigation
 * hand-off.
 */
public final class Controller extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
/* state */

	// max 1 alert dialog at a time
	transient AlertDialog alert;

	// cache of bitmap images
	LruCache<String, Bitmap> bitmapCache;

	// open lists in the order they were opened
	ArrayList<AbstractList> activeLists = new ArrayList<>();

	// pending text-to-speech request
	transient boolean ttsShowPlayer;
	transient CharSequence ttsText;
	transient String ttsTitle;
	transient Locale ttsLocale;

	// maintain app status between calls
	transient MapAdapter mapAdapter;      // a bridge to the Map API
	transient LocationDialog locationDialog; // remember last active Locations List Dialog
	transient GoogleApiClient googleApiClient;

	// reference module objects
	transient DisplayUtilities displayUtilities;
	transient SharedPreferences clientPreferences;

	// remember app view settings
	transient String[] statuses;

	// reference activity components
	transient AppBar topBar;
	/**
	 * Each new popup replaces this reference. Click handlers dismiss whichever popup is current.
	 */
	transient AppBar.PopdownMenu menuDialog; // one menu at a time
	transient ViewAnimator canvas;

	/**
	 * Zero offsets on every axis keep a view in place during a switch.
	 */
	transient TranslateAnimation stay = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	transient AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

	public boolean isSparkDashSupported, isPortraitMode, isSplitScreenMode;

	// coordinate formats for Waze
	final DecimalFormat latFormat;
	final DecimalFormat lonFormat;

	// persist map type
	int mapMode;

/* methods */

/**
 * Open Map Settings dialog.
 * @param googleMap map to update
 * @param preferenceKey preference key
 */
	final void showMapTypeDialog(final GoogleMap googleMap, final String preferenceKey)
	{
		// open map type dialog
		mapMode = clientPreferences.getInt(preferenceKey, GoogleMap.MAP_TYPE_NORMAL);

		// avoid duplicate dialogs re-entering our method
		if (alert != null && alert.isShowing())
		{
			// Cancelling fires the old dialog's dismiss listener, which sets alert to null before
			// the new dialog is assigned.
			alert.cancel();
		}

		// bring up map settings dialog
		alert = new AlertDialog.Builder(this).create();
		alert.setTitle(displayUtilities.getStringResource("Map Type"));
		alert.setCanceledOnTouchOutside(true);
		alert.setCancelable(true);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface view)
			{
				alert = null;
			}
		});

		// setup map types panel
		final String[] modeNames = {displayUtilities.getStringResource("Normal"), displayUtilities.getStringResource("Hybrid"), displayUtilities.getStringResource("Satellite"), displayUtilities.getStringResource("Terrain")};
		final Integer[] modeIDs = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN};
		final RadioGroup group = new RadioGroup(this);
		group.setOrientation(LinearLayout.VERTICAL);
		group.setGravity(Gravity.CENTER_HORIZONTAL);
		group.setGravity(Gravity.CENTER_VERTICAL);
		group.setPadding(0, 0, 0, 0);
		int checked = 0;
		for (int i = 0; i < modeNames.length; i++)
		{
			final AppCompatRadioButton b = new AppCompatRadioButton(this);
			b.setText(modeNames[i]);
			// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 20sp and follows the user's
			// font scale.
			b.setTextSize(2, 20);
			b.setContentDescription(String.valueOf(modeIDs[i]));
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// The content description carries the map type ID as text, set from modeIDs
					// above. It must stay a plain integer string, or this parse throws.
					mapMode = Integer.parseInt(b.getContentDescription().toString());
					googleMap.setMapType(mapMode);

					// save map mode
					final SharedPreferences.Editor edit = clientPreferences.edit();
					edit.putInt(preferenceKey, mapMode);
					edit.apply();
					// Dismissing fires the dismiss listener, which clears alert, so this must come
					// after the preference is saved.
					alert.dismiss();
				}
			});

			// A real ID is needed before group.check can select this button.
			b.setId(View.generateViewId());
			// The saved value is matched against each button's ID. If none matches, checked stays
			// 0, which no generated view ID equals, so no button shows as checked.
			if (clientPreferences.getInt(preferenceKey, GoogleMap.MAP_TYPE_NORMAL) == Integer.parseInt(b.getContentDescription().toString()))
			{
				checked = b.getId();
			}
			group.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		group.check(checked);
		group.setGravity(Gravity.CENTER);
		group.setPadding(0, DisplayUtilities.getPixelsFromDips(24), 0, 0);

		// add buttons
		final LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		// Weighted spaces on both sides center the fixed-width radio group.
		panel.addView(new Space(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		panel.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		panel.addView(new Space(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				// do nothing
			}
		};
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, displayUtilities.getStringResource("Cancel"), cancel);
		alert.setView(panel);
		alert.setCancelable(true);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface view)
			{
				alert = null;
			}
		});
		// A dialog shown on a finishing activity has no valid window, so it is skipped.
		if (!isFinishing())
		{
			alert.show();
		}
	}

/**
 * Start navigation App with destination.
 *
 * @param destination "lat,lon" coordinates
 * @param label       list header
 */
	final void startNavigation(final String destination, final String label)
	{
		if (destination != null)
		{
			// Spaces are stripped and the value is split at the first comma, so "48.85, 2.35"
			// gives lat 48.85 and lon 2.35. A string without a comma makes substring throw, and
			// non-numeric parts make parseDouble throw.
			final String s = destination.replace(" ", "");
			final int index = s.indexOf(",");
			final double lat = Double.parseDouble(s.substring(0, index));
			final double lon = Double.parseDouble(s.substring(index + 1));
			this.startNavigation(lat, lon, label);
		}
	}

/**
 * Start navigation App with destination.
 *
 * @param lat   destination latitude
 * @param lon   destination longitude
 * @param title list header
 */
	final void startNavigation(final Double lat, final Double lon, final String title)
	{
		final String s = Uri.encode(title); // used as marker name by OsmAnd
		// A missing preference falls back to Google. An unrecognized value reaches the default
		// branch.
		switch (clientPreferences.getString("**preferences**:navigation", "Google"))
		{
			case "Google":
				try
				{
					// URL for Google Maps: "google.navigation:ll=lat,lon&mode=d"
					final String destination = lat.toString() + "," + lon.toString();
					final String uri = "google.navigation:ll=" + destination + "&mode=d";
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore1)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
						}
					};
					// The prompt opens the store listing for the missing app. Declining does
					// nothing.
					showConfirm(displayUtilities.getStringResource("Google Navigation was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "Waze":
				try
				{
					// URL for Waze: "waze://?ll=lat,lon&navigate=yes"
					final String destination = latFormat.format(lat) + "," + lonFormat.format(lon);
					final String uri = "waze://?ll=" + destination + "&navigate=yes";
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore2)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
						}
					};
					showConfirm(displayUtilities.getStringResource("Waze was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "Navigon":
				try
				{
					final Intent intent = new Intent("android.intent.action.navigon.START_PUBLIC");
					// Navigon takes float extras, which keep about seven significant digits. For
					// example, 12.3456789 arrives as 12.345679.
					intent.putExtra("latitude", Float.parseFloat(Double.toString(lat)));
					intent.putExtra("longitude", Float.parseFloat(Double.toString(lon)));
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore3)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.navigon.navigator_one")));
						}
					};
					showConfirm(displayUtilities.getStringResource("Navigon was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "TomTom":
				try
				{
					// URL for TomTom: "geo:lat,lon?navigate=yes"
					final String uri = this.getGeoUri(s, lat, lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					// Setting the package sends the geo intent only to this app. If the app is
					// absent, ActivityNotFoundException leads to the install prompt instead of
					// another geo handler.
					intent.setPackage("com.tomtom.mydrive");
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore4)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tomtom.mydrive")));
						}
					};
					showConfirm(displayUtilities.getStringResource("TomTom was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "MapFactor":
				try
				{
					// URL for MapFactor: "geo:lat,lon?navigate=yes"
					final String uri = this.getGeoUri(s, lat, lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					intent.setPackage("com.mapfactor.navigator");
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore5)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mapfactor.navigator")));
						}
					};
					showConfirm(displayUtilities.getStringResource("MapFactor was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "OsmAnd":
				try
				{
					// OsmAnd marker API: "osmand.api://add_map_marker?lat=...&lon=...&name=..."
					final String lt = String.valueOf(lat);
					final String ln = String.valueOf(lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("osmand.api://add_map_marker?lat=" + lt + "&lon=" + ln + "&name=" + s));
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore6)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.osmand")));
						}
					};
					showConfirm(displayUtilities.getStringResource("OsmAnd was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "Sygic":
				try
				{
					// URL for Sygic: "com.sygic.aura://coordinate|lat|lon|drive"
					final String destination = lat.toString() + "|" + lon.toString() + "|drive";
					final String uri = "com.sygic.aura://coordinate|" + destination;
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore7)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sygic.incar")));
						}
					};
					showConfirm(displayUtilities.getStringResource("Sygic was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "Navmii":
				try
				{
					// URL for Navmii: "geo:lat,lon?navigate=yes"
					final String uri = this.getGeoUri(s, lat, lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					intent.setPackage("com.navfree.android.OSM.USA");
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore8)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.navfree.android.OSM.USA")));
						}
					};
					showConfirm(displayUtilities.getStringResource("Navmii was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "MAPS.ME":
				try
				{
					// URL for MAPS.ME: "geo:lat,lon?navigate=yes"
					final String uri = this.getGeoUri(s, lat, lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					intent.setPackage("com.mapswithme.maps.pro");
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore9)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mapswithme.maps.pro")));
						}
					};
					showConfirm(displayUtilities.getStringResource("MAPS.ME was not found. Do you want to install it?"), yes, null);
				}
				break;
			case "HERE":
				try
				{
					// URL for HERE: "geo:lat,lon?navigate=yes"
					final String uri = this.getGeoUri(s, lat, lon);
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					intent.setPackage("com.here.app.maps");
					startActivity(intent);
				}
				catch (final ActivityNotFoundException ignore9)
				{
					final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.here.app.maps")));
						}
					};
					showConfirm(displayUtilities.getStringResource("HERE was not found. Do you want to install it?"), yes, null);
				}
				break;
			default:
				showInformation(displayUtilities.getStringResource("Select a navigation app in Settings."));
		}
	}

//
// private methods
//

	// geo URI that asks the app to navigate; the title is not used
	private final String getGeoUri(final String title, final Double lat, final Double lon)
	{
		final String lt = lat.toString();
		final String ln = lon.toString();
		final String uri = "geo:" + lt + "," + ln + "?navigate=yes";
		return uri;
	}

/**
 * Display list history.
 *
 * @param item action bar layout
 */
	final void showHistory(final LinearLayout item)
	{
		if (item != null)
		{
			final int indent = DisplayUtilities.getPixelsFromDips(8);

			// display menu - filter out display list
			final int size = activeLists.size() - 1;
			// icon size
			final int dim = 22;
			final Drawable homeIcon = displayUtilities.getDrawableFromSVG("action/home", null, false, dim, dim, "#ffffff", 255);
			final Drawable navigateIcon = displayUtilities.getDrawableFromSVG("list/chevron", null, false, dim, dim, "#ffffff", 255);
			final Drawable folderIcon = displayUtilities.getDrawableFromSVG("list/folder", null, false, dim, dim, "#ffffff", 255);
			final ArrayList<String> titleArray = new ArrayList<>(size);
			final ArrayList<Drawable> iconArray = new ArrayList<>(size);
			for (int i = 0; i < size; i++)
			{
				// The menu runs from newest to oldest. When i == size - 1 the entry is
				// activeLists.get(0), the first list opened, which gets the home icon unless it is
				// an entity list.
				final AbstractList list = activeLists.get(size - 1 - i);
				if (!list.hidden) // skip hidden lists
				{
					titleArray.add(list.listTitle);
					iconArray.add(list.isEntityList ? folderIcon : i == size - 1 ? homeIcon : navigateIcon);
				}
			}
			menuDialog = topBar.new PopdownMenu(this, item, titleArray, iconArray);
			menuDialog.list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
				{
					// dismiss menu dialog
					if (menuDialog != null)
					{
						menuDialog.dismiss();
					}
					if (!Controller.this.isFinishing() && canvas != null)
					{
						// The revealed view fades in. "stay" is a zero-distance translation, so
						// the outgoing view leaves without moving.
						canvas.setInAnimation(fadeIn);
						canvas.setOutAnimation(stay);

						// close the lists above the selected one
						for (int i = 0; i < (position + (isSplitScreenMode ? 0 : 1)); i++)
						{
							final AbstractList currentList = getActiveList();
							final AbstractList previousList = getPreviousList();

							// Both children are captured before the removal. The previous one is
							// looked up again by indexOfChild because removing the top child can
							// shift indexes.
							final View currentCanvas = canvas.getChildAt(canvas.getChildCount() - 1);
							final View previousCanvas = canvas.getChildAt(canvas.getChildCount() - 2);
							if (currentCanvas != null)
							{
								canvas.removeViewAt(canvas.indexOfChild(currentCanvas));
							}
							if (previousCanvas != null)
							{
								// The view beneath is shown after the top view is removed.
								canvas.setDisplayedChild(canvas.indexOfChild(previousCanvas));
							}

							// release the closed list
							if (currentList != null && previousList != null)
							{
								if (isSplitScreenMode)
								{
									if (currentList.isEntityList)
									{
										currentList.dealloc();
										previousList.dealloc();
									}
									else
									{
										currentList.dealloc();
									}
								}
								else // not splitScreen
								{
									currentList.dealloc();
									if (previousList != null && previousList.isNodeList)
									{
										if (previousList.emptyText != null)
										{
											previousList.emptyText = null;
										}
										if (previousList.dualPanelSwitcher != null)
										{
											previousList.dualPanelSwitcher.removeAllViews();
											previousList.dualPanelSwitcher = null;
										}
									}
								}
							}
							if (isSplitScreenMode)
							{
								// This second increment of the loop counter makes split screen
								// advance by two per pass.
								i++;
							}
						}

						if (!activeLists.isEmpty())
						{
							// bring back Floating Action Buttons and show result only for active List
							final AbstractList lastList = getActiveList();
							if (lastList != null)
							{
								// A hidden list left on top is released rather than shown.
								if (lastList.hidden)
								{
									lastList.dealloc();
								}
								else if (lastList.isEntityList)
								{
									final EntityList entityList = (EntityList) lastList;
									if (entityList.navigating)
									{
										// Location updates resume when the revealed entity list
										// was navigating.
										addLocationListeners(true);
									}
								}
								// The floating button returns only if it is meant to be visible
								// but currently moved away.
								if ((lastList.floatingActionButton.getVisibility() == View.VISIBLE) && lastList.floatingActionButton.isHidden())
								{
									lastList.floatingActionButton.moveButton(true);
								}
							}
						}

						// update top bar label and back button
						setTopBarLabel();
						updateBackButton();
					}
				}
			});

			// set top-level menu position
			menuDialog.showAsDropDown(item, topBar.backPanel.getWidth() - (indent / 2), -item.getHeight() + indent);
		}
	}

/**
 * Display overflow menu.
 *
 * @param item action bar layout
 */
	final void showOverflow(final LinearLayout item)
	{
		if (item != null)
		{
			final int indent = DisplayUtilities.getPixelsFromDips(8);

			// prepare menu items
			final Drawable settingsIcon = displayUtilities.getOverflowIcon("settings");
			// The icon is picked from the logon state when the menu is built. The click handler
			// checks the state again before choosing between logon and logout.
			final Drawable logonIcon = displayUtilities.getOverflowIcon(!Content.getInstance().isLogonValid() ? "logon" : "logout");
			final Drawable messageIcon = displayUtilities.getOverflowIcon("message");
			final Drawable statusIcon = displayUtilities.getOverflowIcon("status");
			final Drawable drawerIcon = displayUtilities.getOverflowIcon("drawer");

			// display menu
			final ArrayList<String> titleArray = new ArrayList<>(5);
			final ArrayList<Drawable> iconArray = new ArrayList<>(5);
			if (isPortraitMode)
			{
				if (Content.getInstance().isLogonRequired())
				{
					titleArray.add(displayUtilities.getStringResource(!Content.getInstance().isLogonValid() ? "Login" : "Logout"));
					iconArray.add(logonIcon);
				}
				if (Content.getInstance().areSettingsDefined())
				{
					titleArray.add(displayUtilities.getStringResource("Settings"));
					iconArray.add(settingsIcon);
				}
				if (Content.getInstance().isLogonRequired() && Content.getInstance().isLogonValid() && isSparkDashSupported)
				{
					titleArray.add(displayUtilities.getStringResource("Message"));
					iconArray.add(messageIcon);
				}
			}
			// Status appears in both orientations, but only when statuses exist and a valid logon
			// is present on a supported dash.
			if (statuses != null && statuses.length > 0 && (Content.getInstance().isLogonRequired() && Content.getInstance().isLogonValid() && isSparkDashSupported))
			{
				titleArray.add(displayUtilities.getStringResource("Status"));
				iconArray.add(statusIcon);
			}
			// Drawer is always the last item and the only one shown in every mode.
			titleArray.add(displayUtilities.getStringResource("Drawer"));
			iconArray.add(drawerIcon);
			menuDialog = topBar.new PopdownMenu(this, item, titleArray, iconArray);
			menuDialog.list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
				{
					// dismiss menu dialog
					if (menuDialog != null)
					{
						menuDialog.dismiss();
					}
					// Clicks are matched by Drawable identity, not by position, because the set
					// and order of items depend on orientation and logon state. This relies on the
					// five icons being distinct objects.
					if (iconArray.get(position) == messageIcon)
					{
						if (Content.getInstance().isLogonValid())
						{
							showMessageSelector();
						}
						else
						{
							doShowLogon();
						}
					}
					else if (iconArray.get(position) == statusIcon)
					{
						showStatusSelector();
					}
					else if (iconArray.get(position) == settingsIcon)
					{
						showSettings();
					}
					else if (iconArray.get(position) == logonIcon)
					{
						if (!Content.getInstance().isLogonValid())
						{
							doShowLogon();
						}
						else
						{
							doShowLogout();
						}
					}
					else if (iconArray.get(position) == drawerIcon)
					{
						openDrawer();
					}
				}
			});

			// set top-level menu position
			menuDialog.showAsDropDown(item, item.getWidth() - menuDialog.maxWidth - indent, -item.getHeight() + indent);
		}
	}

/**
 * Hide keyboard.
 */
	final void hideKeyboard(final IBinder windowToken)
	{
		final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding is attempted only while an input is accepting text.
		if (imm.isAcceptingText())
		{
			imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

/**
 * Test if keyboard is open.
 *
 * @return true if open
 */
	final boolean isKeyboardOpen()
	{
		final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.isAcceptingText();
	}

/**
 * Run pending finalizers.
 */
	final void freeMemory()
	{
		// This only runs finalizers already pending. It does not itself start a garbage
		// collection.
		System.runFinalization();
	}

	// return object state
	public final boolean isMapOpen()
	{
		// The map counts as open only when both the adapter and its map view exist.
		return this.mapAdapter != null && this.mapAdapter.mapView != null;
	}

	public final boolean isMapShowing()
	{
		// canvas must be set whenever a map is open. This returns true only when the map panel is
		// the current view.
		return this.isMapOpen() && canvas.getCurrentView() == this.mapAdapter.mapPanel;
	}

	// location dialog on the stack
	final boolean isLocationDialogOpen()
	{
		return locationDialog != null;
	}

	public final GoogleApiClient getGoogleApiClient()
	{
		return this.googleApiClient;
	}

	public final LruCache<String, Bitmap> getBitmapCache()
	{
		return bitmapCache;
	}

/** speech process: store the request and check the TTS data first (request code 2) */
	final void speakText(final String title, final String text, final Locale language, final boolean showPlayer)
	{
		ttsTitle = title;
		ttsText = text;
		// A null language falls back to the content's locale.
		ttsLocale = (language != null) ? language : Content.getInstance().locale;
		ttsShowPlayer = showPlayer;
		final Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// The tts fields hold this request until the check result with code 2 arrives. A second
		// call before then overwrites them.
		startActivityForResult(checkIntent, 2);
	}
}
