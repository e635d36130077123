/*
 * Wraps one entity attribute as an Android form widget, chosen by attribute type and by whether
 * the field is editable. The constructor stores the attribute settings and then calls
 * composeField, which builds fieldComponent, wires its listeners and may build an actionButton
 * that opens a picker, dialog or scanner. setValue turns a value into a string in fieldValue and
 * pushes it into the widget; getValue reads it back, from the widget or from fieldValue depending
 * on type. Choice-driven widgets are filled either straight from a pipe-separated choices string
 * or from a lookup run on a worker thread, with the result applied on the UI thread. The state
 * setters (visibility, editability, required, length, error) post their view changes to the UI
 * thread, and composeField must run before setValue because setValue dispatches on the component's
 * class.
 */
package spark.android.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import spark.client.core.Attribute;
import spark.client.core.AttributeSchema;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.common.core.Utilities;

/**
 * One form field: attribute settings in the field* members, the widget in fieldComponent, and
 * optional surrounding rows that the visibility, editability and error setters touch only when
 * they are non-null.
 */
public final class Field {
	
	/**
	 * Never null after construction, because the constructor substitutes an empty Entity; the
	 * lookup and map code reads entity.entityName through it.
	 */
	Entity  entity;
	String  fieldName;
	String  fieldLabel;
	String  fieldInstruction;
	/**
	 * Selects the widget in composeField and the conversion branches in getValue and setValue, and
	 * is passed to Content.formatValue and parseValue.
	 */
	int     fieldType;
	/**
	 * Maximum character count handed to setLength; composeField overrides it with 18 for PHONE and
	 * 11 for SSN before setLength runs.
	 */
	int     fieldLength;
	/**
	 * Passed to the Content format and parse calls; SliderField also uses it to choose the slider
	 * data type (1 when above zero, else 2) and to allow a decimal point in manual entry.
	 */
	int     fieldDecimals;
	/**
	 * Chooses between the read-only and editable branches of composeField; setRequired, setLength
	 * and setError do nothing unless it is true.
	 */
	boolean fieldEditable;
	boolean fieldRequired;
	boolean fieldVisible;
	/**
	 * Buttons force this to true; setFormatListener turns it off around its own setText and
	 * restores the previous value afterwards.
	 */
	boolean fieldMonitored;
	/**
	 * String form of the current value, produced by Content.formatValue in setValue. For
	 * checkboxes, spinners, sliders, radio groups, list-multiple, rating and lookup fields the
	 * listeners keep it in step with the widget, and getValue reads it instead of the widget.
	 */
	String  fieldValue;
	/**
	 * Either a literal pipe-separated list, a string starting with "choiceList:" that is resolved
	 * through Content.getChoiceList, or null or empty, in which case Content.getChoices is asked
	 * for the entity and field name.
	 */
	String  fieldChoices;
	/**
	 * After composeField it holds the expression with ${name} references already replaced by bare
	 * names, and the referenced names are kept in the component tag.
	 */
	String  fieldCalculation;
	/**
	 * Regular expression that MonitoredField checks against the trimmed text when focus leaves it;
	 * URL, HREF, PHONE, EMAIL and SSN fields overwrite it, and the barcode and OCR scanners
	 * receive it.
	 */
	String  fieldPattern;
	String  fieldSelector = "=";
	/**
	 * The widget for this field; dealloc releases it and sets it to null, after which getValue and
	 * setValue must not be called.
	 */
	View    fieldComponent;
	/**
	 * Image button built by createActionButton; setEditable enables it and shows it, or hides it
	 * with GONE.
	 */
	View    actionButton;
	View    fieldRow;
	View    fieldLabelRow;
	View    fieldInstructionRow;
	/**
	 * Keeps the listener object given to checkboxes, spinners, toggles and sliders; dealloc drops
	 * the reference.
	 */
	Object  fieldListener;
	/**
	 * setRequired shows this with VISIBLE or hides it with INVISIBLE, so the indicator keeps its
	 * layout space either way.
	 */
	View    requiredIndicator;
	
	/**
	 * Text size in scaled pixels for checkboxes, switches, radios and text views; Divider uses
	 * this plus 1.5.
	 */
	static final float      textSize = 17f;
	/**
	 * Matches "${", a letter, any word characters and "}". For example "${total2}" matches, while
	 * "${2x}" does not because the name must start with a letter.
	 */
	private static final Pattern variablePattern = Pattern.compile("\\$\\{[a-zA-Z]+\\w*\\}");
	
	// standard spacing increments
	int s2 = DisplayUtilities.getPixelsFromDips(2);
	/**
	 * Pixel sizes converted from dips when each Field is created; they are used for padding,
	 * insets and drawing offsets throughout the class.
	 */
	int s4 = DisplayUtilities.getPixelsFromDips(4);
	int s8 = DisplayUtilities.getPixelsFromDips(8);
	int s12 = DisplayUtilities.getPixelsFromDips(12);
	int s16 = DisplayUtilities.getPixelsFromDips(16);
	int s20 = DisplayUtilities.getPixelsFromDips(20);
	int s24 = DisplayUtilities.getPixelsFromDips(24);
	int s32 = DisplayUtilities.getPixelsFromDips(32);
	
	/**
	 * Stroke width in pixels for the shared drawing paint, 6 dips converted once per class load.
	 */
	static int        drawingStrokeWidth = DisplayUtilities.getPixelsFromDips(6);
	/**
	 * Shared by every DrawingField.onDraw to stroke the gesture paths read from the stored SVG.
	 */
	static Paint      drawingPaint       = new Paint();
	
	static {
		// Configures the shared paint once: black anti-aliased strokes with round joins and caps,
		// so stroke segments join without visible corners.
		drawingPaint.setColor(Color.BLACK);
		drawingPaint.setTextSize(20 * DisplayUtilities.metrics.scaledDensity);
		drawingPaint.setAntiAlias(true);
		drawingPaint.setDither(true);
		drawingPaint.setStyle(Paint.Style.STROKE);
		drawingPaint.setStrokeJoin(Paint.Join.ROUND);
		drawingPaint.setStrokeCap(Paint.Cap.ROUND);
		drawingPaint.setStrokeWidth(drawingStrokeWidth);
	}
	
	/**
	 * Copies the attribute settings, then builds the widget and applies the label, instruction
	 * and, where possible, the initial value. The order is required, because setLabel and setValue
	 * both act on fieldComponent, which composeField creates.
	 */
	public Field(Entity entity, String fieldName, String fieldLabel, String fieldInstruction,
			  	 int fieldType, int fieldLength, int fieldDecimals, boolean fieldEditable, boolean fieldRequired,
			  	 boolean fieldVisible, boolean fieldMonitored, String fieldValue, String fieldChoices,
			  	 String fieldCalculation, String fieldPattern) {
		// A null entity is replaced by an empty Entity, so later code can read entity.entityName
		// without a null check.
		this.entity            = entity == null ? new Entity("", null) : entity;
		this.fieldName         = fieldName;
		// A null label falls back to Utilities.fixCase of the field name; a given label is looked
		// up through getStringResource.
		this.fieldLabel        = fieldLabel == null ? Utilities.fixCase(fieldName) :
						   		 Controller.getInstance().displayUtilities.getStringResource(fieldLabel);
		this.fieldInstruction  = Controller.getInstance().displayUtilities.getStringResource(fieldInstruction);
		this.fieldType         = fieldType;
		this.fieldLength       = fieldLength;
		this.fieldDecimals     = fieldDecimals;
		this.fieldEditable     = fieldEditable;
		// Attributes that Attribute.isSpecialAttribute reports as special are never required,
		// whatever the caller passes.
		this.fieldRequired     = isSpecialField() ? false : fieldRequired;
		this.fieldVisible      = fieldVisible;
		this.fieldMonitored    = fieldMonitored;
		// The value is formatted before composeField runs, because the choice and slider setup
		// inside composeField read fieldValue.
		this.fieldValue        = Content.getInstance().formatValue(fieldName, fieldValue, fieldType, fieldDecimals, false);
		this.fieldChoices      = fieldChoices;
		this.fieldCalculation  = fieldCalculation;
		this.fieldPattern      = fieldPattern;
		
		// Must come first: it creates fieldComponent, and every later call here dispatches on it.
		this.composeField();
		// Repeats the label resolution and also pushes the text into a Divider's label or a
		// Button's text.
		this.setLabel(fieldLabel);
		this.setInstruction(fieldInstruction);
		// Read-only fields and editable non-selection fields get their value at once;
		// Attribute.isSelectionAttribute decides which editable types wait for their choices.
		if (!fieldEditable || !Attribute.isSelectionAttribute(fieldType))
			this.setValue(fieldValue);	// editable selection fields set their value once their choices are populated
	}
	
	/**
	 * Releases native and bitmap resources held by the widget and drops the listener; call it only
	 * once the field is no longer shown or read.
	 */
	public final void dealloc() {
		if (fieldComponent != null) {
			// The WebView client is detached before destroy, so no client callback reaches this
			// field during teardown.
			if (fieldComponent instanceof WebView) {
				((WebView) fieldComponent).setWebViewClient(null);
				((WebView) fieldComponent).destroy();
			}
			// Image and photo fields free their bitmap, and slider fields free their four thumb
			// bitmaps.
			if (fieldComponent instanceof ImageField) ((ImageField) fieldComponent).recycle();
			if (fieldComponent instanceof SliderField) ((SliderField) fieldComponent).recycle();
			// The tag can hold the radio-id map or the calculation variable set; clearing it drops
			// those references along with the view.
			fieldComponent.setTag(null);
			fieldComponent = null;
		}
		fieldListener = null;
	}
	
	/**
	 * Builds fieldComponent in one of three ways. DIVIDER and BUTTON are built the same whether or
	 * not the field is editable; read-only types get display widgets; editable types get input
	 * widgets, often with an action button. The editable branch ends by parsing any calculation
	 * and applying setLength.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	final void composeField() {
		if (fieldType == Attribute.Type.DIVIDER) {
			
			// The Divider constructor reads fieldLabel, which the Field constructor has already
			// resolved at this point.
			fieldComponent = new Divider(Controller.getInstance());
			
		} else if (fieldType == Attribute.Type.BUTTON) {
			
			fieldComponent = new AppCompatButton(Controller.getInstance());
			fieldComponent.setClickable(fieldEditable);	// only clickable when being edited
			fieldComponent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			fieldMonitored = true;	// buttons are always monitored
			
		} else if (!fieldEditable){
			
	    	// Read-only branch: the widgets only display the value, and setValue fills them.
	    	switch(fieldType) {
		    	case Attribute.Type.TEXTAREA:
	    			// Text longer than 150 characters is trimmed only when it exceeds that limit
	    			// by more than 50. For example, 180 characters gives a difference of 30, so
	    			// the text is shown in full; 260 characters gives 110, so it is trimmed with a
	    			// "show more" link.
	    			fieldComponent = new ExpandableTextField(Controller.getInstance(),150,50);
	    			break;
	    			
				case Attribute.Type.BOOLEAN:
				case Attribute.Type.CHECKBOX:
					// The disabled checkbox shows the stored boolean but cannot be toggled.
					fieldComponent = new BorderlessCheckBox(Controller.getInstance());
		    		((AppCompatCheckBox) fieldComponent).setEnabled(false);
	    			((AppCompatCheckBox) fieldComponent).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
					break;
					
		        case Attribute.Type.IMAGE:
					fieldComponent = new ImageField(Controller.getInstance());
					fieldComponent.setEnabled(false);
		        	break;
		        	
	    		case Attribute.Type.HTML:
			        // HTML is rendered with JavaScript enabled and no cache, and setValue loads
			        // fieldValue into it as UTF-8 HTML.
			        fieldComponent = new WebView(Controller.getInstance());
			        ((WebView) fieldComponent).setLayerType(View.LAYER_TYPE_HARDWARE, null);
			        ((WebView) fieldComponent).setPadding(0, fieldComponent.getPaddingTop(), 0, fieldComponent.getPaddingBottom());
			        ((WebView) fieldComponent).setBackgroundColor(Controller.getInstance().displayUtilities.themeFieldPanelBackground);
			        ((WebView) fieldComponent).getSettings().setGeolocationEnabled(true);
			        ((WebView) fieldComponent).getSettings().setDefaultTextEncodingName("UTF-8");
			        ((WebView) fieldComponent).getSettings().setDefaultFontSize(17);
			        ((WebView) fieldComponent).getSettings().setJavaScriptEnabled(true);
			        ((WebView) fieldComponent).getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			        // expose the content handler to page scripts
			        ((WebView) fieldComponent).addJavascriptInterface(Content.getInstance().activeContentHandler, "sparkJavascriptInterface");
					break;
					
				case Attribute.Type.RATING:
					// Small five-star indicator with half-star steps; setValue parses fieldValue
					// as a float, and a missing or unparseable value shows zero stars.
					fieldComponent = new AppCompatRatingBar(Controller.getInstance(), null, android.R.attr.ratingBarStyleSmall);
					((AppCompatRatingBar) fieldComponent).setEnabled(false);
					((AppCompatRatingBar) fieldComponent).setIsIndicator(true);
					((AppCompatRatingBar) fieldComponent).setStepSize(0.5f);
					((AppCompatRatingBar) fieldComponent).setNumStars(5);
					((AppCompatRatingBar) fieldComponent).setBackgroundColor(Controller.getInstance().displayUtilities.themeFieldPanelBackground);
					((AppCompatRatingBar) fieldComponent).setPadding(0, s4, 0, s4);
					break;
					
	    		case Attribute.Type.LISTMULTIPLE:
	    			// ListMultipleField turns the pipe-separated value into a checklist during its
	    			// own pre-draw pass.
	    			fieldComponent = new ListMultipleField(Controller.getInstance());
				    break;
					
		        case Attribute.Type.SIGNATURE:
		        case Attribute.Type.DRAWING: {
	    	    	// The drawing box is half the screen width with a 1.8 aspect ratio; for
	    	    	// example, a 1080-pixel-wide screen gives 540 by 300 pixels.
	    	    	int width  = (int) (DisplayUtilities.metrics.widthPixels * 0.50);
	    	    	int height = (int) (width / 1.8);
					fieldComponent = new DrawingField(Controller.getInstance(), width, height);
					fieldComponent.setEnabled(false);
		        	break; }
		        	
		        case Attribute.Type.PHOTO:
					fieldComponent = new PhotoField(Controller.getInstance());
					fieldComponent.setEnabled(false);
		        	break;
		        	
				case Attribute.Type.TOGGLE:
					fieldComponent = new SwitchCompat(Controller.getInstance());
					((SwitchCompat) fieldComponent).setEnabled(false);
					((SwitchCompat) fieldComponent).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
					// Literal choices fill the switch at once; otherwise the choices are looked up
					// on a worker thread and applied on the UI thread.
					if (fieldChoices != null && !fieldChoices.isEmpty() && !fieldChoices.startsWith("choiceList:")) {
		    	    	populateToggle(fieldChoices);
					} else {
						// The worker posts populateToggle even when the lookup returns null,
						// because populateToggle ignores null or empty choices; the isFinishing
						// check skips UI work while the activity is closing.
						Controller.getInstance().runOnWorkerThread(
							new Runnable() {
								@Override
								public void run() {
									try {
										String choiceList = fieldChoices != null && fieldChoices.startsWith("choiceList:") ?
											Content.getInstance().getChoiceList(fieldChoices) :
											Content.getInstance().getChoices((entity != null ? entity.entityName : ""), fieldName);
										if (!Controller.getInstance().isFinishing())
											Controller.getInstance().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														populateToggle(choiceList);
													}
												}
											);
									} catch (Exception e) {
										Controller.getInstance().reportException(e);
									}
								}
							}
						);
					}
					break;
					
	    		default:
	    	    	// getText is overridden so callers, getValue included, receive dates, times
	    	    	// and timestamps in the internal format rather than the displayed one. If
	    	    	// parsing fails, the exception is reported and the displayed text is returned
	    	    	// unchanged.
	    	    	fieldComponent = new AppCompatTextView(Controller.getInstance()) {
	    	    	    @Override
	    	    	    public CharSequence getText() {
	    	    		    CharSequence text = super.getText();
	    	    		    if (text != null && !text.toString().isEmpty()) {
	    			    	    // NOTE: retrieve text in the type associated with the Field (the internal format)
	    			    	    try {
	    				    	    switch (fieldType) {
										case Attribute.Type.DATE: {
											Date date = Content.getInstance().externalDateFormat.parse(text.toString());
											text = Content.getInstance().internalDateFormat.format(date);
											break; }
										case Attribute.Type.TIME: {
											Date date = Content.getInstance().externalTimeFormat.parse(text.toString());
											text = Content.getInstance().internalTimeFormat.format(date);
											break; }
										case Attribute.Type.TIMESTAMP: {
											Date date = Content.getInstance().externalTimestampFormat.parse(text.toString());
											text = Content.getInstance().internalTimestampFormat.format(date);
											break; }
	    				    	    }
	    			    	    } catch (Exception e) {
									Controller.getInstance().reportException(e);
	    			    	    }
	    		    	    }
	    		    	    return text;
	    	    	    }
	    	    	};
	    	    	((AppCompatTextView) fieldComponent).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	    	    	((AppCompatTextView) fieldComponent).setHorizontallyScrolling(false);
	    	    	// Read-only text views get type-specific link behavior; the link text itself
	    	    	// is set later by setValue.
	    	    	switch (fieldType) {
	    	    		case Attribute.Type.URL:
		    	    		((AppCompatTextView) fieldComponent).setAutoLinkMask(Linkify.WEB_URLS);
		    	    		((AppCompatTextView) fieldComponent).setMovementMethod(LinkMovementMethod.getInstance());
		    	    		// setClickable re-enables focus and clicks on the read-only text view
		    	    		// so that the auto-linked text can be tapped.
		    	    		setClickable();
		    	    		break;
		    	    		
	    	    		case Attribute.Type.PHONE:
			    			// Phone numbers become dial links only when
			    			// Controller.isPhoneAvailable is true; otherwise they stay plain text.
			    			if (Controller.getInstance().isPhoneAvailable()) {
			    		    	((AppCompatTextView) fieldComponent).setAutoLinkMask(Linkify.PHONE_NUMBERS);
			    		    	((AppCompatTextView) fieldComponent).setMovementMethod(LinkMovementMethod.getInstance());
			    				setClickable();
			    			}
			    			break;
			    			
	    	    		case Attribute.Type.EMAIL:
			    	    	((AppCompatTextView) fieldComponent).setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
			    	    	((AppCompatTextView) fieldComponent).setMovementMethod(LinkMovementMethod.getInstance());
			    			setClickable();
							break;
							
	    	    		case Attribute.Type.ADDRESS:
	    	    		case Attribute.Type.LOCATION:
	    	    		case Attribute.Type.WGS84:
							// The view is only made clickable here; setValue attaches the map link
							// after resolving coordinates, and only if mapping is supported,
							// location services exist and no map is already open.
							if (Controller.getInstance().isMappingSupported && Controller.getInstance().hasLocationServices() && !Controller.getInstance().isMapOpen())
								setClickable();
							break;
							
	    	    		// HREF fields show placeholder text, and the real URL sits in the content
	    	    		// description, where setValue puts it. On finger-up this movement method
	    	    		// opens that URL after a network check.
	    	    		case Attribute.Type.HREF: {
							LinkMovementMethod linkListener =
								new LinkMovementMethod() {
									@Override
									public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_UP) {
									        final CharSequence value = fieldComponent.getContentDescription();
									        if (value != null && !value.toString().isEmpty()) {
									        	final String url = value.toString();
									        	// The availability check runs on a pool thread;
									        	// NetworkHandler.isAvailable returns null when the
									        	// link can be opened and a message otherwise.
									        	Controller.getInstance().runOnPoolThread(
									        		new Runnable() {
									        			public void run() {
									        				String msg = NetworkHandler.getInstance().isAvailable(url);
									        		        if (msg == null) {
									        		        	try {
									        		            	// If no installed activity can handle the view
									        		            	// intent, startActivity throws, and a warning is
									        		            	// shown on the UI thread instead.
									        		            	Controller.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
									        		        	} catch (Exception e) {
										        		        	Controller.getInstance().runOnUiThread(
										        		        		new Runnable() {
										        		        			public void run() {
												        		        	Controller.getInstance().showWarning(
													        		        	Controller.getInstance().displayUtilities.getStringResource("No app found to open the link.")
													        		        );
										        		        		}
										        		        	}
										        		        );
									        		        	}
									        		        } else {
									        		        	Controller.getInstance().runOnUiThread(
									        		        		new Runnable() {
									        		        			public void run() {
											        		        		Controller.getInstance().showWarning(msg);
									        		        			}
									        		        		}
									        		        	);
									        		        }
									        			}
									        		}
									        	);
									        }
										}
								    	// Returning true for every event keeps the default link
								    	// handling from also acting on the touch.
								    	return true;
									}
			                    };
						    Linkify.addLinks(
						    	(AppCompatTextView) fieldComponent,
						    	Pattern.compile(((AppCompatTextView) fieldComponent).getText().toString()),
								null
						    );
						    ((AppCompatTextView) fieldComponent).setMovementMethod(linkListener);
						    setClickable();
							break; }
							
	    	    		case Attribute.Type.AUDIO:
	    	    		case Attribute.Type.VIDEO: {
			    	    	// Hides the keyboard and asks Controller to play the URL held by the
			    	    	// field; an empty value does nothing.
			    	    	Runnable playAction = new Runnable() {
			    	    		public void run() {
			    	    			Object value = getValue();
			    	    			if (value != null && !value.toString().isEmpty()) {
				    	    			String url = value.toString();
				    	    			Controller.getInstance().hideKeyboard(fieldComponent.getWindowToken());
				    	    			Controller.getInstance().playMedia(fieldLabel, url, fieldType, 0, false);
			    	    			}
			    	    		}
			    	    	};
							// autoClick is false, so only the button starts playback and a tap on
							// the text itself does not.
							actionButton = createActionButton("media", playAction, false);
	    	    			break; }
	    	    	}
	    	    	break;
	    	}
			// Calculated read-only fields have their ${name} references replaced, their dependents
			// tagged and their component disabled.
			if (hasCalculation())
				fieldCalculation = parseCalculationVariables(fieldCalculation.trim());
			
		} else {
			
			// Editable branch: most cases pick input and key settings and an optional action
			// button.
			switch(fieldType) {
				case Attribute.Type.TEXT:
					// MonitoredField is used only when a pattern exists, because its only added
					// behavior is pattern validation on focus loss and paste cleanup.
					fieldComponent = TextUtils.isEmpty(fieldPattern) ? new AppCompatEditText(Controller.getInstance()) : new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setSingleLine();
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					break;
					
				case Attribute.Type.TEXTAREA: {
					fieldComponent = TextUtils.isEmpty(fieldPattern) ? new AppCompatEditText(Controller.getInstance()) : new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			    	// Opens the text editor dialog for this field; autoClick is true, so tapping
			    	// the field itself also opens it.
			    	Runnable htmlAction = new Runnable() {
	                   	@Override
	                   	public void run() {
	                   		Controller.getInstance().dialog = new TextEditorDialog(Field.this, fieldLabel);
	                   		Controller.getInstance().dialog.show();
	                   	}
	                };
	                actionButton = createActionButton("text",htmlAction,true);
					break; }
					
	    		case Attribute.Type.TEXTNUMERIC:
					// Digits only, unsigned and with no format listener, so the text is never
					// reformatted when focus changes.
					fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setSingleLine();
					((AppCompatEditText) fieldComponent).setKeyListener(DigitsKeyListener.getInstance(false, false));
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					((AppCompatEditText) fieldComponent).setGravity(Gravity.LEFT);
					break;
					
		        case Attribute.Type.INTEGER:
		    	    // Signed digits; setFormatListener reformats the text through
		    	    // Content.formatValue each time focus is gained or lost.
		    	    fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setSingleLine();
		    	    ((AppCompatEditText) fieldComponent).setKeyListener(DigitsKeyListener.getInstance(true, false));
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					setFormatListener((AppCompatEditText) fieldComponent);
					break;
					
				case Attribute.Type.DECIMAL:
				case Attribute.Type.CURRENCY:
		    	    // Signed digits plus a decimal point, reformatted on focus changes like
		    	    // INTEGER.
		    	    fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setSingleLine();
		    	    ((AppCompatEditText) fieldComponent).setKeyListener(DigitsKeyListener.getInstance(true, true));
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					setFormatListener((AppCompatEditText) fieldComponent);
					break;
					
	    		case Attribute.Type.NUMERIC:
					// Unsigned digits without a decimal point, but still reformatted on focus
					// changes.
					fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setSingleLine();
					((AppCompatEditText) fieldComponent).setKeyListener(DigitsKeyListener.getInstance(false, false));
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					setFormatListener((AppCompatEditText) fieldComponent);
					break;
					
	        	case Attribute.Type.BOOLEAN:
	        	case Attribute.Type.CHECKBOX:
					fieldComponent = new BorderlessCheckBox(Controller.getInstance());
					// Keeps fieldValue as "true" or "false" to match the checkbox; getValue and
					// hasError read that string.
					fieldListener = new CompoundButton.OnCheckedChangeListener() {
			        	@Override
			        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							fieldValue = Boolean.toString(isChecked);
							fieldComponent.requestFocus();
			        	}
					};
		    		((AppCompatCheckBox) fieldComponent).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			    	((AppCompatCheckBox) fieldComponent).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) fieldListener);
					break;
					
		        case Attribute.Type.CHOICE:
		        case Attribute.Type.CHOICEIMAGE:
		        case Attribute.Type.CHOICECOLOR: {
					// Spinner that draws the prompt as a hint while no value is chosen, and three
					// one-pixel lines along its bottom edge.
					fieldComponent = new AppCompatSpinner(Controller.getInstance()) {
						TextPaint paint;
						CharSequence prompt;
						int indent = DisplayUtilities.getPixelsFromDips(4);
						Paint linePaintTop;
						Paint linePaintMiddle;
						Paint linePaintBottom;
						String label;
				        float textSize = Controller.getInstance().displayUtilities.themeTextSize;
				        int hintColor = Controller.getInstance().displayUtilities.themeTextHintColor;
				        
						@Override
		                protected void onDraw(Canvas canvas) {
		                    super.onDraw(canvas);

		                    if (fieldComponent != null) {
		                    	// The paints are created on the first draw and reused for later
		                    	// draws.
		                    	if (paint == null) {
		                    		paint = new TextPaint();
		                    		paint.setColor(hintColor);
		                    		paint.setTextSize(textSize);
		                    		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		                    		paint.setAntiAlias(true);
		                    		paint.setSubpixelText(true);
		                    		paint.setDither(true);
		                    	}
		                    	if (linePaintTop == null) {	// bars for bottom of spinner
		                    		linePaintTop = new Paint();
		                    		linePaintTop.setStrokeWidth(1f); 
		                    		linePaintTop.setColor(Color.parseColor("#FEF5DD"));
		                    		linePaintMiddle = new Paint();
		                    		linePaintMiddle.setStrokeWidth(1f); 
		                    		linePaintMiddle.setColor(Color.parseColor("#F7EED7"));
		                    		linePaintBottom = new Paint();
		                    		linePaintBottom.setStrokeWidth(1f); 
		                    		linePaintBottom.setColor(Color.parseColor("#F9F0D9"));
		                    	}
		                    	// The line colors are recomputed on every draw, so a change made
		                    	// by setEditable shows on the next redraw.
		                    	linePaintTop.setColor(Color.parseColor(isEnabled() ? "#F7EFD7" : "#FEF5DD"));
		                    	linePaintMiddle.setColor(Color.parseColor(isEnabled() ? "#848073" : "#F7EED7"));
		                    	linePaintBottom.setColor(Color.parseColor(isEnabled() ? "#A8A291" : "#F9F0D9"));
		        				prompt = ((AppCompatSpinner) fieldComponent).getPrompt();
		            			// The hint is drawn only while fieldValue is blank. The label is
		            			// cached after the first draw, and the minimum width is set once
		            			// to the text width plus 32 dips.
		            			if (prompt != null && (fieldValue == null || fieldValue.trim().isEmpty())) {
		            				if (label == null || label.trim().isEmpty()) {
		            					label = prompt.toString();
		            					int minWidth = (int) (paint.measureText(label) + s32);	// set as close to fit as possible
		            					fieldComponent.setMinimumWidth(minWidth);
		            				}
						        	// Centers the text vertically from the paint metrics. For
						        	// example, a height of 100 with ascent -20 and descent 5 gives
						        	// 50 + 10 - 2.5, so the baseline is at 57.5.
						        	float y = fieldComponent.getHeight()/2 + Math.abs(paint.ascent())/2 - paint.descent()/2 ;
		                    		canvas.drawText(label, s4, y, paint);
		                    	}
		    					// The three lines are inset 4 dips from each side and sit 3, 2 and
		    					// 1 pixels above the bottom edge.
		    					float startX = indent;
		    					float startY = canvas.getHeight();
		    					float stopX = canvas.getWidth() - indent;
		    					float stopY = canvas.getHeight();
		    					canvas.drawLine(startX, startY - 3, stopX, stopY - 3, linePaintTop);
		    					canvas.drawLine(startX, startY - 2, stopX, stopY - 2, linePaintMiddle);
		    					canvas.drawLine(startX, startY - 1, stopX, stopY - 1, linePaintBottom);
		                    }
		                }
					};
					final AppCompatSpinner spinner = (AppCompatSpinner) fieldComponent;
					spinner.setWillNotDraw(false);
					fieldListener = new AdapterView.OnItemSelectedListener() {
			        	@Override
			        	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
							// A blank entry (the optional first item) is stored as null, so
							// getValue returns null for it.
							fieldValue = ((AppCompatSpinner) fieldComponent).getAdapter().getItem(position).toString();
							if (fieldValue.trim().isEmpty()) fieldValue = null;
							spinner.requestFocus();
							spinner.invalidate();
			        	}
			        	@Override
			        	public void onNothingSelected(AdapterView<?> parent) {
			        		// Having no selection clears the value in the same way as picking the
			        		// blank entry.
			        		fieldValue = null;
			            	spinner.requestFocus();
			            	spinner.invalidate();
			        	}
					};
		        	spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) fieldListener);
		        	spinner.setFocusable(true);
					// Literal choices are applied at once; a null result from the worker lookup
					// leaves the spinner empty.
					if (fieldChoices != null && !fieldChoices.isEmpty() && !fieldChoices.startsWith("choiceList:")) {
		    	    	populateChoice(fieldChoices);
					} else {
						Controller.getInstance().runOnWorkerThread(
							new Runnable() {
								@Override
								public void run() {
									try {
										String choiceList = fieldChoices != null && fieldChoices.startsWith("choiceList:") ?
											Content.getInstance().getChoiceList(fieldChoices) :
											Content.getInstance().getChoices((entity != null ? entity.entityName : ""), fieldName);
										if (choiceList != null && !Controller.getInstance().isFinishing())
											Controller.getInstance().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														populateChoice(choiceList);
													}
												}
											);
									} catch (Exception e) {
										Controller.getInstance().reportException(e);
									}
								}
							}
						);
					}
					break; }
					
				// TYPE_NULL keeps the keyboard from typing into the field, so the date comes from
				// the picker only.
				case Attribute.Type.DATE: {
					fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setSingleLine();
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_NULL);
					
					// Puts the picked year, month and day into a calendar holding the current
					// time, formats it in the external date format, and clears any error shown.
					final DatePickerDialog.OnDateSetListener dateListener =
						new DatePickerDialog.OnDateSetListener() {	
				            @Override
				            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				            	Calendar c = Calendar.getInstance();
				            	c.set(Calendar.YEAR, year);
				            	c.set(Calendar.MONTH, monthOfYear);
				            	c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				            	if (fieldComponent != null) 
				            		((AppCompatEditText) fieldComponent).setText(
				                    	fieldType == Attribute.Type.DATE ?
				                    	Content.getInstance().externalDateFormat.format(c.getTime()) :
				                    	Content.getInstance().externalTimestampFormat.format(c.getTime())
				                    );
				                setError(null);
				            }
				        };
			            
					// Opens the picker at the date already shown; empty or unparseable text throws
					// ParseException, and the picker then starts at the current date.
					Runnable dateAction = new Runnable() {
		                   	@Override
		                   	public void run() {
		                   		AppCompatEditText text = ((AppCompatEditText) fieldComponent);
		                   		String value = text.getEditableText().toString();
		                   		Date date = new Date();
		                   		try {
		                   			date = Content.getInstance().externalDateFormat.parse(value);
		                   		} catch (ParseException ignore) {}			                   		
		        				Calendar c = Calendar.getInstance();
		        				c.setTime(date);
	    						int mYear = c.get(Calendar.YEAR);
	    						int mMonth = c.get(Calendar.MONTH);
	    						int mDay = c.get(Calendar.DAY_OF_MONTH);
		        				new DatePickerDialog(
		        					Controller.getInstance(),
		        					dateListener, 
		        					mYear, mMonth, mDay
	        					).show();
		                   	}
		                };
		                actionButton = createActionButton("calendar",dateAction,true);
					break; }
					
				// Same scheme as DATE, but with a time picker; the false argument to
				// TimePickerDialog asks for 12-hour display.
				case Attribute.Type.TIME: {
					fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setSingleLine();
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_NULL);
					
					final TimePickerDialog.OnTimeSetListener timeListener =
						new TimePickerDialog.OnTimeSetListener() {
							@Override
				            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				            	// Only the hour and minute are set; the date part comes from the
				            	// current day and is not shown by the external time format.
				            	Calendar c = Calendar.getInstance();
				            	c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				            	c.set(Calendar.MINUTE, minute);
				                if (fieldComponent != null) ((AppCompatEditText) fieldComponent).setText(Content.getInstance().externalTimeFormat.format(c.getTime()));
				                setError(null);
				            }
				        };
			            
					Runnable timeAction = new Runnable() {
		                   	@Override
		                   	public void run() {
		                   		AppCompatEditText text = (AppCompatEditText) fieldComponent;
		                   		String value = text.getEditableText().toString();
		    					Date date = new Date();
		                   		try {
		                   			date = Content.getInstance().externalTimeFormat.parse(value);
		                   		} catch (ParseException ignore) {}			                   		
		        				Calendar c = Calendar.getInstance();
		        				c.setTime(date);
	    						int mHour = c.get(Calendar.HOUR_OF_DAY);
	    						int mMinute = c.get(Calendar.MINUTE);	    						
		        				new TimePickerDialog(
		        					Controller.getInstance(), 
		        					timeListener, 
		                        	mHour, mMinute, false).show();
		                   	}
		                };
		                actionButton = createActionButton("clock",timeAction,true);
					break; }
					
				// Timestamps use separate date and time pickers. Each listener first parses the
				// text already shown, so picking a new day keeps the displayed hour and minute,
				// and picking a new time keeps the displayed day.
				case Attribute.Type.TIMESTAMP: {
					fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setSingleLine();
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_NULL);
					
					final DatePickerDialog.OnDateSetListener timestampListener =
						new DatePickerDialog.OnDateSetListener() {
							@Override
				            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				            	Calendar c = Calendar.getInstance();
				            	if (fieldComponent != null) try {
				            		c.setTime(Content.getInstance().externalTimestampFormat.parse(((AppCompatEditText) fieldComponent).getEditableText().toString()));
				            	} catch (ParseException ignore) {}
				            	c.set(Calendar.YEAR, year);
				            	c.set(Calendar.MONTH, monthOfYear);
				            	c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				            	if (fieldComponent != null) ((AppCompatEditText) fieldComponent).setText(Content.getInstance().externalTimestampFormat.format(c.getTime()));
				                setError(null);
				            }
				        };
				    final TimePickerDialog.OnTimeSetListener timestampTimeListener =
						new TimePickerDialog.OnTimeSetListener() {
							@Override
				            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				            	Calendar c = Calendar.getInstance();
				            	if (fieldComponent != null) try {
				            		c.setTime(Content.getInstance().externalTimestampFormat.parse(((AppCompatEditText) fieldComponent).getEditableText().toString()));
				            	} catch (ParseException ignore) {}
				            	c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				            	c.set(Calendar.MINUTE, minute);
				            	if (fieldComponent != null) ((AppCompatEditText) fieldComponent).setText(Content.getInstance().externalTimestampFormat.format(c.getTime()));
				                setError(null);
				            }
				        };			            
					// Reads the current timestamp to seed both pickers, falling back to the
					// current moment when the text cannot be parsed.
					Runnable timestampAction = new Runnable() {
		                   	@Override
		                   	public void run() {
		                   		AppCompatEditText text = (AppCompatEditText) fieldComponent;
		                   		String value = text.getEditableText().toString();
		                   		Date date = new Date();
		                   		try {
		                   			date = Content.getInstance().externalTimestampFormat.parse(value);
		                   		} catch (ParseException ignore) {}			                   		
		        				Calendar c = Calendar.getInstance();
		        				c.setTime(date);
	    						int mYear = c.get(Calendar.YEAR);
	    						int mMonth = c.get(Calendar.MONTH);
	    						int mDay = c.get(Calendar.DAY_OF_MONTH);
	    						int mHour = c.get(Calendar.HOUR_OF_DAY);
	    						int mMinute = c.get(Calendar.MINUTE);
	    						// Both dialogs are shown from one action; each writes only its own
	    						// part through its listener.
	    						new TimePickerDialog(
    								Controller.getInstance(), 
    								timestampTimeListener, 
    								mHour, mMinute,	false).show();
		        				new DatePickerDialog(
		        					Controller.getInstance(), 
		        					timestampListener, 
		        					mYear, mMonth,	mDay).show();
		                   	}
		                };
	                	actionButton = createActionButton("timestamp",timestampAction,true);
					break; }

				case Attribute.Type.URL:
				case Attribute.Type.HREF:
					// The configured pattern is replaced by the platform web-URL pattern, which
					// MonitoredField checks when focus leaves the field.
					fieldPattern = Patterns.WEB_URL.pattern();
					fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					break;
					
				case Attribute.Type.PHONE:
					// Uses the platform phone pattern and an 18-character limit; the formatting
					// watcher also copies every change into fieldValue.
					fieldPattern = Patterns.PHONE.pattern();
					fieldLength = 18;
					fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setSingleLine();
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					((AppCompatEditText) fieldComponent).setKeyListener(DialerKeyListener.getInstance());
					((AppCompatEditText) fieldComponent).addTextChangedListener(
						new PhoneNumberFormattingTextWatcher() {
							@Override
							public void afterTextChanged(Editable s) {
								fieldValue = s.toString();
							}
						}
					);
		    	    // The dial button exists only when Controller.isPhoneAvailable is true; it
		    	    // builds a tel: URI from getValue, or from an empty string when there is no
		    	    // value.
		    	    if (Controller.getInstance().isPhoneAvailable()) {
		    	    	Runnable phoneAction = new Runnable() {
		                   	@Override
		                   	public void run() {
			                    	Controller.getInstance().startActivity(new Intent(
				    					Intent.ACTION_VIEW, 
				    					Uri.parse("tel:" +
				    					(getValue() != null  ?  getValue().toString() : "")
				    				)));
		                   	}
		                };
		                actionButton = createActionButton("phone",phoneAction,false);
		    	    }
					break;

				case Attribute.Type.EMAIL: {
					// The address is checked against the platform email pattern; the button hands
					// the address to a chooser with the message/rfc822 type.
					fieldPattern = Patterns.EMAIL_ADDRESS.pattern();
					fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);	
					Runnable emailAction = new Runnable() {
	                   	@Override
	                   	public void run() {
	                   		Controller.getInstance().createChooser(
            					Controller.getInstance().displayUtilities.getStringResource("Send Email"),
            					new String[] {(getValue() != null ? getValue().toString() : "")},
            					"",
                    			"",
                    			"message/rfc822");
	                   	}
	                };
	                actionButton = createActionButton("email",emailAction,false);
					break; }
					
		        case Attribute.Type.IMAGE:
					fieldComponent = new ImageField(Controller.getInstance());
		        	break;
		        	
				case Attribute.Type.ADDRESS:
					fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					// The location dialog button is added only when location services exist;
					// autoClick also opens it on a tap.
					if (Controller.getInstance().hasLocationServices()) {
		                Runnable locationAction = new Runnable() {
		                   	@Override
		                   	public void run() {
		                   		Controller.getInstance().showLocationDialog(Field.this);
		                   	}
		                };
		                actionButton = createActionButton("address",locationAction,true);
					}
					break;
					
				case Attribute.Type.LOCATION:
				case Attribute.Type.WGS84: {
					// When focus leaves, the text is replaced by getValue, which for these types
					// passes the text through Content.formatValue, so the display always shows the
					// normalized form.
					fieldComponent = new MonitoredField(Controller.getInstance()) {
						@Override
						public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
							if (!focused)
								((AppCompatEditText) fieldComponent).setText((String) getValue());
							super.onFocusChanged(focused, direction, previouslyFocusedRect);
						}
					};
					((AppCompatEditText) fieldComponent).setMaxLines(2);
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					
					// WGS84 fields add a long-press editor dialog and a default instruction when
					// none was given.
					if (fieldType == Attribute.Type.WGS84) {
						((AppCompatEditText) fieldComponent).setOnLongClickListener(
							new View.OnLongClickListener() {
				                @Override
				                public boolean onLongClick(View view) {
				                	Controller.getInstance().showWGS84Dialog(Field.this);
				                    return true;
				                }
				            }
						);
						if (fieldInstruction == null || fieldInstruction.isEmpty())
							fieldInstruction = Controller.getInstance().displayUtilities.getStringResource("Long-press the field to enter location data with a WGD84 editor.");
					}
					Runnable addressAction = new Runnable() {
	                   	@Override
	                   	public void run() {
		                   	Controller.getInstance().showLocationDialog(Field.this);
	                   	}
	                };
	                actionButton = createActionButton("gps",addressAction,false);
					break; }

				case Attribute.Type.BINARY:
					// Binary values get a plain text view even in editable mode, so they have no
					// input control.
					fieldComponent = new AppCompatTextView(Controller.getInstance());
					break;
					
		        case Attribute.Type.HTML: {
					// Editable HTML is plain multi-line text, and the editor dialog offers the
					// richer editing.
					fieldComponent = new AppCompatEditText(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			    	Runnable richTitle = new Runnable() {
	                   	@Override
	                   	public void run() {
	                   		Controller.getInstance().dialog = new TextEditorDialog(Field.this, fieldLabel);
	                   		Controller.getInstance().dialog.show();
	                   	}
	                };
	                actionButton = createActionButton("text",richTitle,true);
					break; }

				case Attribute.Type.PASSWORD: {
					// add inspection mode toggle button
					final Drawable eyeShow = Controller.getInstance().displayUtilities.getDrawableFromSVG("field/eye-show", null, 28, 28);
					final Drawable eyeHide = Controller.getInstance().displayUtilities.getDrawableFromSVG("field/eye-hide", null, 28, 28);
					fieldComponent = new AppCompatEditText(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setSingleLine();
					((AppCompatEditText) fieldComponent).setTransformationMethod(new PasswordTransformationMethod());
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					((AppCompatEditText) fieldComponent).setOnTouchListener(
						new View.OnTouchListener() {
							// Visibility state held by this listener only; it starts hidden,
							// matching the password transformation set below.
							boolean passwordIsVisible = false;
							@SuppressLint("ClickableViewAccessibility")
							@Override
							public boolean onTouch(View view, MotionEvent event) {
			                   	// Did they tap on the password toggle?
			                   	int      xLeft   = fieldComponent.getWidth() - fieldComponent.getPaddingRight() - (passwordIsVisible ? eyeHide.getIntrinsicWidth() : eyeShow.getIntrinsicWidth());
			                   	boolean  hit     = event.getX() > xLeft ? true : false;
			                   	     
			                   	if (hit) {
			                   		// if up, cancel or outside, then toggle the password visibility
			                   		if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
				                   		passwordIsVisible = !passwordIsVisible;
				                   		((AppCompatEditText) fieldComponent).setInputType(passwordIsVisible ?
				                   			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
				                   			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
				                   		);
				                   		((AppCompatEditText) fieldComponent).setCompoundDrawablesWithIntrinsicBounds(null, null, passwordIsVisible ? eyeHide : eyeShow, null);
			                   		}
			                   	}
			                   	return hit;  // consume the touchEvent if it was a hit
							}
						}
					);
					((AppCompatEditText) fieldComponent).setCompoundDrawablesWithIntrinsicBounds(null, null, eyeShow, null);
		        	break; }
		        	
		        case Attribute.Type.RATING: {
					// The rating is shown as a number in non-typed text and chosen in a dialog
					// holding a five-star bar.
					fieldComponent = new MonitoredField(Controller.getInstance());
		    	    ((AppCompatEditText) fieldComponent).setSingleLine();
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_NULL);
					Runnable ratingAction = new Runnable() {
	                   @Override
	                   public void run() {
		                   	// Blank or unparseable values start the dialog bar at zero.
		                   	Float value= 0f;
		                   	if (fieldValue != null && !fieldValue.trim().isEmpty()) {
		                   		try { value = Float.parseFloat(fieldValue); } catch (NumberFormatException ignore) {}
		                   	}
	                		final AppCompatRatingBar rating = new AppCompatRatingBar(Controller.getInstance(), null, android.R.attr.ratingBarStyle);
		                	rating.setIsIndicator(false);
		                	rating.setStepSize(0.5f);
		                	rating.setNumStars(5);
		                	rating.setRating(value);
		                	LinearLayout layout = new LinearLayout(Controller.getInstance());
		                	layout.setOrientation(LinearLayout.VERTICAL);
		                	layout.addView(rating, AbstractList.wrap_wrap);
		                	layout.setGravity(Gravity.CENTER);
		                	final Runnable doit = new Runnable() {
		                		@Override
		                		public void run() {
		                    		// Stores the rating as a float string, for example "3.5", and
		                    		// shows the same text in the field.
		                    		fieldValue = Float.toString(rating.getRating());
			                    	((AppCompatEditText) fieldComponent).setText(fieldValue);
		                		}
		                	};
		                	DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			                	@Override
			               		public void onClick(DialogInterface dialogInterface, int i) {
			               			doit.run();
			               		}
			               	};
		               		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			                	@Override
			               		public void onClick(DialogInterface dialogInterface, int i) {
			               		}
			        		};
		               		DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
			                	@Override
			               		public void onClick(DialogInterface dialogInterface, int i) {
			               			// Clear sets the value 0 through setValue rather than null.
			               			setValue(0);
			               		}
			        		};
			               	AlertDialog dialog = new AlertDialog.Builder(Controller.getInstance()).create();
			               	dialog.setTitle(fieldLabel);
			               	dialog.setView(layout);
			               	dialog.setCancelable(true);
		                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Done"), ok);
		                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
		                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("clear"), clear);
		                    if (!Controller.getInstance().isFinishing()) dialog.show();
	                   }
	                };
                    actionButton = createActionButton("rating",ratingAction,true);
					break; }
					
				case Attribute.Type.FILE: {
					fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_NULL);
					// The MIME type list is shared with fileAction by reference, so types added
					// later by the worker are seen by the next pick. Tabs in literal choices are
					// treated like pipes.
					final ArrayList<String> mimeTypes = new ArrayList<String>();
		  	    	if (fieldChoices != null && !fieldChoices.isEmpty() && !fieldChoices.startsWith("choiceList:")) {
		  	    		String choices = fieldChoices.replaceAll("\t", "|");
		  	    		StringTokenizer st = new StringTokenizer(choices, "|");
			  	        while (st.hasMoreTokens())
			  	        	mimeTypes.add(st.nextToken());
		  	    	} else {
		  	    		Controller.getInstance().runOnWorkerThread(
			  				new Runnable() {
			  					@Override
			  					public void run() {
									try {
										String choiceList = fieldChoices != null && fieldChoices.startsWith("choiceList:") ?
											Content.getInstance().getChoiceList(fieldChoices) :
											Content.getInstance().getChoices((entity != null ? entity.entityName : ""), fieldName);
										if (choiceList != null && !Controller.getInstance().isFinishing())
							       			Controller.getInstance().runOnUiThread(
					       						new Runnable() {
					       							public void run() {
					       				  	    		StringTokenizer st = new StringTokenizer(choiceList, "|");
					       	  				  	        while (st.hasMoreTokens())
					       	  				  	        	mimeTypes.add(st.nextToken());
					       							}
					       						}
				       						);
									} catch (Exception e) {
										Controller.getInstance().reportException(e);
									}
			  					}
			  				}
		  	    		);
		  	    	}
		  	    	// Reads the first picked URI from Controller.fileUri and then clears it, so a
		  	    	// later callback does not reuse a stale pick.
		  	    	SerializableRunnable fileCallback = new SerializableRunnable() {
						private static final long serialVersionUID = 1L;
			            public void run() {
			            	if (Controller.getInstance().fileUri != null) setValue(Controller.getInstance().fileUri[0]);
			            	Controller.getInstance().fileUri = null;
			            }
					};
					Runnable fileAction = new Runnable() {
	                   	@Override
	                   	public void run() {
	                   		Controller.getInstance().hideKeyboard(fieldComponent.getWindowToken());
	                   		Controller.getInstance().pickFile(fileCallback, mimeTypes.toArray(new String[mimeTypes.size()]), false);
	                   	}
	                };
	                actionButton = createActionButton("file",fileAction,true);
	                break; }
	                
		        case Attribute.Type.AUDIO:
		        case Attribute.Type.VIDEO: {
			    	fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    	    	Runnable playAction = new Runnable() {
	    	    		public void run() {
	    	    			Object value = getValue();
	    	    			if (value != null && !value.toString().isEmpty()) {
		    	    			String url = value.toString();
		    	    			Controller.getInstance().playMedia(fieldLabel, url, fieldType, 0, false);
	    	    			}
	    	    		}
	    	    	};
					actionButton = createActionButton("media", playAction, false);
		        	break; }
		        	
				case Attribute.Type.BARCODE: {
					fieldComponent = new AppCompatEditText(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			        // Waits 300 ms before copying Controller.visionTextFound into the field;
			        // nothing is written when no text was found.
			        SerializableRunnable barcodeCallback = new SerializableRunnable() {
						private static final long serialVersionUID = 1L;
						public void run() {
		                    Controller.getInstance().runOnUiThreadDelayed(
		                       new Runnable() {
		                    	   public void run() {
		                    		   if (Controller.getInstance().visionTextFound != null) ((AppCompatEditText) getComponent()).setText(Controller.getInstance().visionTextFound);
		                    	   }
		                       }, 300
		                   );
			            }
					};
	                Runnable barcodeAction = new Runnable() {
	                   	@Override
	                   	public void run() {
	                   		Controller.getInstance().hideKeyboard(fieldComponent.getWindowToken());
	                   		Controller.getInstance().scanBarcode(barcodeCallback, fieldPattern);
	                   	}
	                };
	                actionButton = createActionButton("barcode",barcodeAction,false);
					break; }
					
	    		case Attribute.Type.RANGE:
	    		case Attribute.Type.SEEK: {
	    			// The original value is captured before the slider is built and is applied
	    			// only after populateRange has set the minimum, maximum and step.
	    			String values = fieldValue;
	    			fieldComponent = new SliderField(Controller.getInstance(), fieldType);
					if (fieldChoices != null && !fieldChoices.isEmpty() && !fieldChoices.startsWith("choiceList:")) {
	   	    	    	populateRange(fieldChoices);
	   	    	    	setValue(values);
					} else {
						Controller.getInstance().runOnWorkerThread(
							new Runnable() {
								@Override
								public void run() {
									try {
										String choiceList = fieldChoices != null && fieldChoices.startsWith("choiceList:") ?
											Content.getInstance().getChoiceList(fieldChoices) :
											Content.getInstance().getChoices((entity != null ? entity.entityName : ""), fieldName);
										if (choiceList != null && !Controller.getInstance().isFinishing())
											Controller.getInstance().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														populateRange(choiceList);
									    				setValue(values);
													}
												}
											);
									} catch (Exception e) {
										Controller.getInstance().reportException(e);
									}
								}
							}
						);
					}
					break; }
					
		        case Attribute.Type.LISTMULTIPLE: {
		        	// List-multiple editing rebuilds three parallel lists each time the dialog
		        	// opens: display labels, raw values and checked flags, all indexed alike.
		        	fieldComponent = new ListMultipleField(Controller.getInstance());
					final ArrayList<Spanned>  choicesList    = new ArrayList<Spanned>();
					final ArrayList<String>   choicesValue   = new ArrayList<String>();
					final ArrayList<Boolean>  choicesChecked = new ArrayList<Boolean>();
					
					// Dialog checkbox clicks update the checked flag at the same index as the
					// choice.
					final DialogInterface.OnMultiChoiceClickListener choicesDialogListener = new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int position, boolean isChecked) {
							choicesChecked.set(position, isChecked);
						}
					};
					
					// Unresolved choices are fetched on a worker and stored back into
					// fieldChoices; no UI update is needed, because multiAction reads fieldChoices
					// each time it runs.
					if (fieldChoices == null || fieldChoices.isEmpty() || fieldChoices.startsWith("choiceList:")) {
						Controller.getInstance().runOnWorkerThread(
							new Runnable() {
								@Override
								public void run() {
									try {
										if (fieldChoices != null && fieldChoices.startsWith("choiceList:"))
											Content.getInstance().getChoiceList(fieldChoices);
										else
											Content.getInstance().getChoices((entity != null ? entity.entityName : ""), fieldName);
										fieldChoices = fieldChoices != null && fieldChoices.startsWith("choiceList:") ?
											Content.getInstance().getChoiceList(fieldChoices) :
											Content.getInstance().getChoices((entity != null ? entity.entityName : ""), fieldName);
									} catch (Exception e) {
										Controller.getInstance().reportException(e);
									}
								}
							}
						);
					}
					
					Runnable multiAction = new Runnable() {
	                   	@Override
	                   	public void run() {
							choicesValue.clear();
	                   		choicesList.clear();
	                   		choicesChecked.clear();
							String choicesText = fieldChoices;
							// Tabs count as separators; choices that are still null or unresolved
							// "choiceList:" text give an empty list.
							StringTokenizer tempTokens = new StringTokenizer(choicesText == null || choicesText.startsWith("choiceList:") ? "" : choicesText.replaceAll("\t", "|"), "|");
							while (tempTokens.hasMoreTokens()) {
								String value = tempTokens.nextToken().trim();
								choicesValue.add(value);
		                   		// Labels are rendered as HTML for display, while the raw strings
		                   		// are kept for matching against the stored value.
		                   		choicesList.add(Html.fromHtml(
		            			    value, 
		            			    Controller.getInstance().htmlImageGetter,
		            			    Controller.getInstance().htmlTagHandler)
		                   		);
		                   		choicesChecked.add(Boolean.FALSE);
							}
							
		                   	for (int i = 0; i < choicesChecked.size(); i++) choicesChecked.set(i, false);

		                   	// Each stored token is matched exactly against the trimmed choice
		                   	// values; unknown tokens are logged and left unchecked.
		                   	String  value = (String) getValue();
	    					if (value != null && !value.trim().isEmpty()) {
	    						StringTokenizer valueTokens = new StringTokenizer(value.trim(), "|");
		    					while (valueTokens.hasMoreTokens()) {
		    						String tokenValue = valueTokens.nextToken().trim();
		    						int position = choicesValue.indexOf(tokenValue);
		    						if (position > -1)
			    						choicesChecked.set(position, true);
		    						else
		    							Log.e(Content.getInstance().appTitle, "Listmultiple selection value: " + tokenValue + " not found for: " + fieldName);
		    					}
	    					}
		                   	
		                   	final Spanned[]  choices    = new Spanned[choicesList.size()];
		                	for (int i = 0; i < choices.length; i++) choices[i] = choicesList.get(i);
		                	final boolean[]  checked    = new boolean[choicesChecked.size()];
		                	for (int i = 0; i < checked.length; i++) checked[i] = choicesChecked.get(i);

		        			final Runnable doit = new Runnable() {
		                    	@Override
		                    	public void run() {
		                    		// Joins the checked values with pipes and drops the trailing
		                    		// pipe. For example, checking A and C builds "A|C|", which
		                    		// becomes "A|C"; with nothing checked the value is the empty
		                    		// string.
		                    		StringBuilder stringBuilder = new StringBuilder();
        							for (int i = 0; i < choicesChecked.size(); i++) {
        								if (choicesChecked.get(i))
        									stringBuilder.append(choicesValue.get(i)).append("|");
        							}
        							
        							if (stringBuilder.length() > 1) stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
        							setValue(stringBuilder.toString());
		                    	}
		                    };

		        			DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
		        				@Override
		        				public void onClick(DialogInterface dialogInterface, int i) {
		        					doit.run();
		        				}
		        			};
		        			
		        			DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
		        				@Override
		        				public void onClick(DialogInterface dialogInterface, int i) {}
		        			};
		        			
		        			DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
		        				@Override
		        				public void onClick(DialogInterface dialogInterface, int i) {
		        					// Clear stores null, which setValue turns into the empty
		        					// display text.
		        					setValue(null);
		        				}
		        			};
		        			
							AlertDialog.Builder builder = new AlertDialog.Builder(Controller.getInstance());
							builder.setTitle(fieldLabel);
							builder.setPositiveButton(Controller.getInstance().displayUtilities.getStringResource("Done"), ok);
							builder.setNegativeButton(Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
							builder.setNeutralButton(Controller.getInstance().displayUtilities.getStringResource("Clear"), clear);
							builder.setMultiChoiceItems(choices, checked, choicesDialogListener);						
							AlertDialog dialog = builder.create();
							dialog.setCancelable(true);
							if (!Controller.getInstance().isFinishing()) dialog.show();
	                   	}
	                };
	                actionButton = createActionButton("list_multiple",multiAction,true);
					break; }

		        case Attribute.Type.SIGNATURE: {
	    	    	int width  = (int) (DisplayUtilities.metrics.widthPixels * 0.50);
	    	    	int height = (int) (width / 1.8);
					// Signatures use the same sized drawing box as the read-only case, with a
					// dialog that asks the user to sign.
					fieldComponent = new DrawingField(Controller.getInstance(),width,height);
					Runnable drawingAction = new Runnable() {
	                   	@Override
	                   	public void run() {
							new DrawingDialog(Field.this, Controller.getInstance().displayUtilities.getStringResource("Sign your name here")).show();
	                   	}
	                };
	                actionButton = createActionButton("signature",drawingAction,true);
		        	break; }
		        	
				// The lookup value is a JSON object mapping search attributes to values. The
				// dialog builds one Field per key from the entity schema, runs the search and
				// copies a chosen row back.
				case Attribute.Type.LOOKUP: {
					fieldComponent = new AppCompatEditText(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_NULL);
							
					Runnable dataAction = new Runnable() {
						@Override
						public void run() {
							try {
								// An empty value, or a missing entity, is replaced by "{}" in
								// fieldValue itself before parsing.
								fieldValue = fieldValue != null && !fieldValue.trim().isEmpty() && entity != null ? fieldValue : "{}";
								JSONObject valuesMap = new JSONObject(fieldValue);
								// The array has one slot per JSON key; keys without a schema leave
								// null slots, which every later loop skips.
								final Field[] fields = new Field[valuesMap.length()];
								int index = 0;
								Iterator<String> valuesKeys = valuesMap.keys();
								while (valuesKeys.hasNext()) {
									String key = valuesKeys.next();
									String keyValue = valuesMap.getString(key);
									// Empty strings, JSON nulls and the text "null" all count as
									// no value.
									if (keyValue.isEmpty() || keyValue.equals(JSONObject.NULL) || keyValue.equalsIgnoreCase("null")) keyValue = null;
									
									AttributeSchema attr = Content.getInstance().getEntitySchema(entity.entityName).attributes.get(key);
									if (attr != null) {
										fields[index] = new Field(entity, key, attr.getLabel(), null, attr.getType(), 0, 0, attr.isEditable(), attr.isRequired(), attr.isVisible(),
																  attr.isMonitored(), keyValue, null, null, null);
									} else {
										fields[index] = null;
										Log.e(Content.getInstance().appTitle, "No attribute schema found for: " + entity.entityName + "/" + key);
									}
									index++;
								}
								String instruction = Controller.getInstance().displayUtilities.getStringResource("Enter search information, then tap the Find button");
								final FieldPanel fieldPanel = new FieldPanel(fields, true, false, "vertical", instruction); 
							
								// build the clear handler
								final Runnable clearRunnable = new Runnable() {
									@Override
									public void run() {
										try {
											JSONObject json = new JSONObject();
											for (final Field field : fields)
												if (field != null) json.put(field.fieldName, JSONObject.NULL);
											setValue(json.toString());
										} catch (JSONException e) {
											Controller.getInstance().reportException(e);
										}
									}
								};
								DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface v, int i) {
										clearRunnable.run();
									}
								};
									
								// build the action handler for the find button
								DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(DialogInterface v, int i) {
				                    	Controller.getInstance().runOnWorkerThread(
			                       			new Runnable() {
			                       				public void run() {
			                       					try {
					                                	// Only visible panel fields with non-blank values
					                                	// become search criteria; when there are none, the
					                                	// lookup is cleared and the user is told so.
					                                	HashMap<String,Object> lookup = new HashMap<String,Object>();
					                                	for (final Field field : fields)
					                                		if (field != null && field.fieldVisible && field.getValue() != null && !field.getValue().toString().trim().isEmpty()) lookup.put(field.fieldName, field.getValue());
					                                	if (lookup.isEmpty()) {
		            	                            		Controller.getInstance().runOnUiThread(
	                				                			new Runnable() {
	                				                				public void run() {
	                				                    				clearRunnable.run();
						                                				Controller.getInstance().showInformation(
						                                					Controller.getInstance().displayUtilities.getStringResource("No valid value was entered into the lookup.")
					                            		    			);
	                				                				}
	                				                			}
						                                	);
					                                	} else {
					                                		// The search runs in the content handler on this
					                                		// worker thread; a null or blank reply is treated as
					                                		// an empty array.
					                                		String returnedLookup = Content.getInstance().activeContentHandler.lookup(entity.entityName, fieldName, lookup);
					                                		if (returnedLookup == null || returnedLookup.trim().isEmpty()) returnedLookup = "[]";
					                                		final JSONArray array = new JSONArray(returnedLookup);
							                                Controller.getInstance().runOnUiThread(
							                                	new Runnable() {
							                                		public void run() {
							                                			if (array.length() > 0) {
							                                				// Each result row lists the non-empty values of its
							                                				// visible attributes, one per line.
							                                				BaseAdapter adapter = new BaseAdapter() {
							                                					@Override
							                                					public int getCount() {
							                                						return array.length();
							                                					}
							                                					@Override
							                                					public Object getItem(int index) {
							                                						Object o = null;
							                                						try {
							                                							o = array.get(index);
							                                						} catch (JSONException e) {
							                                							Controller.getInstance().reportException(e);
							                                						}
							                                						return o;
							                                					}
							                                					@Override
							                                					public long getItemId(int position) {
							                                						return position;
							                                					}
							                                					@Override
							                                					public View getView(int position, View convertView, ViewGroup parent) {
							                                						AppCompatTextView view = null;
							                                						try {
							                            	                			JSONObject row = array.getJSONObject(position);
						                                	                			StringBuilder sb = new StringBuilder();
							                            	                			final Iterator<String> keys = row.keys();
							        										    		while (keys.hasNext()) {
												                            				String key = keys.next();
												       										AttributeSchema attr = Content.getInstance().getEntitySchema(entity.entityName).attributes.get(key);
												       										if (attr != null) {
												       											if (attr.isVisible()) {
												       												String keyValue = row.getString(key);
												       												if (!(keyValue.isEmpty() || keyValue.equals(JSONObject.NULL) || keyValue.equalsIgnoreCase("null")))
												       													sb.append(keyValue).append('\n');
												       											}
												       										} else {
												       											Log.e(Content.getInstance().appTitle, "No attribute schema found for: " + entity.entityName + "/" + key);
												       										}
												       									}
												       									// The trailing newline is removed so the row text
												       									// does not end with a blank line.
												       									if (sb.length() > 0) sb.delete(sb.length() - 1, sb.length());
												       									// A recycled text view is reused and only its text
												       									// is replaced; new views also get padding and a 15sp
												       									// size.
												       									if (convertView != null && convertView instanceof AppCompatTextView) {
												       										view = (AppCompatTextView) convertView;
												       										view.setText(sb.toString());
												       									} else {
												       										view = new AppCompatTextView(Controller.getInstance());
												       										view.setText(sb.toString());
												       										view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
												                                			view.setPadding(s24, s16, s24, s16);
												       									}
							                            	                		} catch (JSONException e) {
							                            	                			Controller.getInstance().reportException(e);
							                            	                		}
							                            	                		return view;
							                                					}
								                                			};
									                                		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									                                    		@Override
									                                    		public void onClick(DialogInterface dialog, int which) {
									                        						try {
									                        	            			// Picking a row stores the whole row as the lookup
									                        	            			// value and copies each key's value into the panel
									                        	            			// field with the same name.
									                        	            			final JSONObject row = array.getJSONObject(which);
									                        	            			setValue(row.toString());
									                        	            			final Iterator<String> keys = row.keys();
									                        							while (keys.hasNext()) {
									                        	                			String key = keys.next();
									                        	                			String keyValue = row.getString(key);
									                        	                			if (keyValue.isEmpty() || keyValue.equals(JSONObject.NULL) || keyValue.equalsIgnoreCase("null")) keyValue = null;
									                        	                			for (Field field : fields) {
									                        	                				if (field != null && field.fieldName.equals(key)) field.setValue(keyValue);
									                        	                			}
									                        	                		}
									                        	            		} catch (JSONException e) {
									                        	            			Controller.getInstance().reportException(e);
									                        	            		}
									                                    		}
									                                		};
									                                		AlertDialog.Builder alert = new AlertDialog.Builder(Controller.getInstance());
									                                		alert.setTitle(Controller.getInstance().displayUtilities.getStringResource("Select one"));
									                                		alert.setAdapter(adapter, listener);
									                                		if (!Controller.getInstance().isFinishing()) alert.show();
							                                			} else {
							                                				Controller.getInstance().showWarning(
								                                				Controller.getInstance().displayUtilities.getStringResource("No records found.")
							                                				);
							                                			}
							                                		}
							                                	}
							                                );
					                                	}
						                            } catch (final Exception e) {
						                                Controller.getInstance().reportException(e);
						                                Controller.getInstance().runOnUiThread(
						                                	new Runnable() {
						                                		public void run() {
						                                			// Any failure in the search is reported and its
						                                			// message shown on the UI thread.
						                                			Controller.getInstance().showWarning(e.getMessage());
						                                		}
						                                	}
						                                );
						                            }
			                       				} 
			                       			}
			                			);
									}
					            };

			                  	// build and show the field panel
			                    final AlertDialog alert = new AlertDialog.Builder(Controller.getInstance())
			                        .setTitle(fieldLabel)
			                        .setPositiveButton(Controller.getInstance().displayUtilities.getStringResource("Find"), doit)
									.setNeutralButton(Controller.getInstance().displayUtilities.getStringResource("Clear"), clear)
								  	.setNegativeButton(Controller.getInstance().displayUtilities.getStringResource("Cancel"), null)
			                        .setView(fieldPanel) 
			                        .create();
			                    alert.setCancelable(true);
			    				alert.setOnDismissListener(
			    					new DialogInterface.OnDismissListener() {
			    						@Override
			    						public void onDismiss(DialogInterface v) {
			    							// Dismissing the dialog releases the panel's fields.
			    							fieldPanel.dealloc();
			    						}
			    					}
			    			    );
			                   	if (!Controller.getInstance().isFinishing()) alert.show();
			                } catch (Exception e) {
			                	Controller.getInstance().reportException(e);
			                }
						}
					};
				    actionButton = createActionButton("lookup",dataAction,true);

					// Literal choices of the form "key=value|key" give the initial search object
					// through populateLookup.
					if (fieldChoices != null && !fieldChoices.isEmpty() && !fieldChoices.startsWith("choiceList:")) {
						populateLookup(fieldChoices);
					} else {
						Controller.getInstance().runOnWorkerThread(
							new Runnable() {
				                 public void run() {
									try {
										String choiceList = fieldChoices != null && fieldChoices.startsWith("choiceList:") ?
											Content.getInstance().getChoiceList(fieldChoices) :
											Content.getInstance().getChoices((entity != null ? entity.entityName : ""), fieldName);
										if (choiceList != null && !Controller.getInstance().isFinishing())
											Controller.getInstance().runOnUiThread(
												new Runnable() {
													public void run() {
														populateLookup(choiceList);
													}
												}
											);
									} catch (Exception e) {
										Controller.getInstance().reportException(e);
									}
								}
							}
						);
					}		    		
			    	break; }
					
		        case Attribute.Type.PHOTO: {
					fieldComponent = new PhotoField(Controller.getInstance());
					// Loads the first URI in Controller.photoUri into the photo field and then
					// clears it, so it is not applied twice.
					SerializableRunnable callback = new SerializableRunnable() {
						private static final long serialVersionUID = 1L;
			            public void run() {
			            	if (Controller.getInstance().photoUri != null) ((PhotoField) getComponent()).setImage(Controller.getInstance().photoUri[0]);
			            	Controller.getInstance().photoUri = null;
			            }
					};
					final Runnable photoAction = new Runnable() {
	                   	@Override
	                   	public void run() {
	    	    	        DialogInterface.OnClickListener camera = new DialogInterface.OnClickListener() {
	    	    	        	public void onClick(DialogInterface dialog, int item) {
	    	    	        		Controller.getInstance().hideKeyboard(fieldComponent.getWindowToken());
		                    		Controller.getInstance().takePhoto(callback);
	    	    	        	}
	    	    	        };
	    	    	        DialogInterface.OnClickListener gallery = new DialogInterface.OnClickListener() {
	    	    	        	public void onClick(DialogInterface dialog, int item) {
	    	    	        		Controller.getInstance().hideKeyboard(fieldComponent.getWindowToken());
	    	    	        		Controller.getInstance().pickPhoto(callback, false);
	    	    	        	}
	    	    	        };
	    	    	        DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
	    	    	        	public void onClick(DialogInterface dialog, int item) {
	    	    	        		setValue(null);
	    	    	        	}
	    	    	        };
	    	    	        AlertDialog photoChooser = new AlertDialog.Builder(Controller.getInstance()).create();
	    	    	        photoChooser.setTitle(fieldLabel);
	    	    	        photoChooser.setMessage(Controller.getInstance().displayUtilities.getStringResource("Use camera or select from gallery?"));
	    	    	        photoChooser.setCanceledOnTouchOutside(true);
	    	    	        photoChooser.setCancelable(true);
	    	    	        photoChooser.setButton(DialogInterface.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Camera"), camera);
	    	    	        photoChooser.setButton(DialogInterface.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("Clear"), clear);
	    	    	        photoChooser.setButton(DialogInterface.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Gallery"), gallery);
	    	    	        if (!Controller.getInstance().isFinishing()) photoChooser.show();
	    	    		}
	                };
	    	    	fieldComponent.setClickable(fieldEditable); 	// only clickable if it can be edited
	    	    	// Any touch on the photo opens the chooser; returning false lets the view
	    	    	// still handle the event.
	    	    	fieldComponent.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							photoAction.run();
							return false;	// don't consume the event
						}
	    	    	});
					actionButton = createActionButton("camera",photoAction,true);
		        	break; }

	    		case Attribute.Type.SSN:
	    			// Three digits, an optional dash or space, two digits, another optional
	    			// separator and four digits, for example "123-45-6789", which is 11 characters
	    			// and matches the length limit.
	    			fieldPattern = "^\\d{3}[- ]?\\d{2}[- ]?\\d{4}$";
					fieldLength = 11;
					fieldComponent = new MonitoredField(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setSingleLine();
					((AppCompatEditText) fieldComponent).setKeyListener(DigitsKeyListener.getInstance(true, false));
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    			break;
	    			
				case Attribute.Type.TOGGLE:
					fieldComponent = new SwitchCompat(Controller.getInstance());
					// Checked maps to the first toggle choice and unchecked to the second; the
					// choices come from the content description that populateToggle stores.
					fieldListener = new CompoundButton.OnCheckedChangeListener() {
			        	@Override
			        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				        	String[] choices = getToggleChoices(fieldName);
							fieldValue = isChecked ? choices[0] : choices[1];
							fieldComponent.requestFocus();
			        	}
					};
					((SwitchCompat) fieldComponent).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		        	((SwitchCompat) fieldComponent).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) fieldListener);
					if (fieldChoices != null && !fieldChoices.isEmpty() && !fieldChoices.startsWith("choiceList:")) {
		    	    	populateToggle(fieldChoices);
					} else {
						Controller.getInstance().runOnWorkerThread(
							new Runnable() {
								@Override
								public void run() {
									try {
										String choiceList = fieldChoices != null && fieldChoices.startsWith("choiceList:") ?
											Content.getInstance().getChoiceList(fieldChoices) :
											Content.getInstance().getChoices((entity != null ? entity.entityName : ""), fieldName);
										if (!Controller.getInstance().isFinishing())
											Controller.getInstance().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														populateToggle(choiceList);
													}
												}
											);
									} catch (Exception e) {
										Controller.getInstance().reportException(e);
									}
								}
							}
						);
					}
					break;
					
		        case Attribute.Type.RADIOGROUP:
		        	// Radio buttons are added by populateRadioGroup once the choices are known.
		        	fieldComponent = new RadioGroup(Controller.getInstance());
		        	((RadioGroup) fieldComponent).setOrientation(RadioGroup.VERTICAL);
		        	((RadioGroup) fieldComponent).setFocusable(true);
					if (fieldChoices != null && !fieldChoices.isEmpty() && !fieldChoices.startsWith("choiceList:")) {
		        		populateRadioGroup(fieldChoices);
					} else {
						Controller.getInstance().runOnWorkerThread(
							new Runnable() {
								@Override
								public void run() {
									try {
										String choiceList = fieldChoices != null && fieldChoices.startsWith("choiceList:") ?
											Content.getInstance().getChoiceList(fieldChoices) :
											Content.getInstance().getChoices((entity != null ? entity.entityName : ""), fieldName);
										if (choiceList != null && !Controller.getInstance().isFinishing())
											Controller.getInstance().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														populateRadioGroup(choiceList);
													}
												}
											);
									} catch (Exception e) {
										Controller.getInstance().reportException(e);
									}
								}
							}
						);
					}
		        	break;

		        case Attribute.Type.DRAWING: {
	    	    	int width  = (int) (DisplayUtilities.metrics.widthPixels * 0.50);
	    	    	int height = (int) (width / 1.8);
					fieldComponent = new DrawingField(Controller.getInstance(),width,height);
					Runnable drawingAction = new Runnable() {
	                   	@Override
	                   	public void run() {
							// Drawing fields open the same dialog as signatures, but without a
							// prompt.
							new DrawingDialog(Field.this, null).show();
	                   	}
	                };
	                actionButton = createActionButton("drawing",drawingAction,true);
		        	break; }
		        	
		        case Attribute.Type.OCR: {
					fieldComponent = new AppCompatEditText(Controller.getInstance());
					((AppCompatEditText) fieldComponent).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			        // Waits 300 ms, then copies the recognized text into the field when there is
			        // any.
			        SerializableRunnable textScanCallback = new SerializableRunnable() {
						private static final long serialVersionUID = 1L;
						public void run() {
		                    Controller.getInstance().runOnUiThreadDelayed(
		                       new Runnable() {
		                    	   public void run() {
		                    		   if (Controller.getInstance().visionTextFound != null) ((AppCompatEditText) getComponent()).setText(Controller.getInstance().visionTextFound);
		                    	   }
		                       }, 300
		                   );
			            }
					};
	                Runnable textAction = new Runnable() {
	                   	@Override
	                   	public void run() {
			        	    Controller.getInstance().hideKeyboard(fieldComponent.getWindowToken());
			    	    	Controller.getInstance().scanText(textScanCallback, fieldPattern);  
	                   	}
	                };
	                actionButton = createActionButton("ocr",textAction,false);
		        	break; }
					
	    		default: {
					// Unknown types show a localized message naming the field instead of an input.
					fieldComponent = new AppCompatTextView(Controller.getInstance());
					String msg = Controller.getInstance().displayUtilities.getStringResource(
						"{0} has an invalid type", new Object[] {fieldLabel}
				    );
					((AppCompatTextView) fieldComponent).setText(msg);
					break; }
			}
			fieldComponent.setSoundEffectsEnabled(true);
			if (hasCalculation())
				fieldCalculation = parseCalculationVariables(fieldCalculation.trim());
			// Applies the length filter and the watcher that clears errors; this runs only for
			// editable, non-special fields.
			setLength(fieldLength);
		}
	}
	
	/**
	 * Fills the spinner from pipe-separated choices, or for list-multiple fields keeps the raw
	 * string for the dialog. Blank tokens are dropped, optional choice fields get a blank first
	 * entry, and the value is applied once the adapter exists.
	 */
	final void populateChoice(String choices) {
		if (choices != null && !choices.isEmpty()) {
    		if (fieldType == Attribute.Type.LISTMULTIPLE) {
    			// List-multiple fields keep the raw choices, which the selection dialog parses
    			// each time it opens.
    			fieldChoices = choices;	// list-multiple fields keep the raw choices for their selection dialog
    		} else {
				ArrayList<String>  valuesList = new ArrayList<String>();
		       	StringTokenizer tempTokens = new StringTokenizer(choices, "|");
				while (tempTokens.hasMoreTokens()) {
					String value = tempTokens.nextToken().trim();
					if (!value.isEmpty())
						valuesList.add(value);
				}
				// Blank tokens were already dropped, so an optional choice field gets a blank
				// entry at position 0. For example, "Red|Green" becomes "", "Red", "Green".
				if (!fieldRequired && (fieldType == Attribute.Type.CHOICE || fieldType == Attribute.Type.CHOICEIMAGE || fieldType == Attribute.Type.CHOICECOLOR) &&
					(valuesList.isEmpty() || !valuesList.get(0).trim().isEmpty()))		// add a blank option
					valuesList.add(0, ""); 
    		
				final String[] values = valuesList.toArray(new String[valuesList.size()]);
				ArrayAdapter<String> spinnerAdapter =
			        new ArrayAdapter<String>(Controller.getInstance(), android.R.layout.simple_spinner_item, values) {
				    	// The measured height of a fresh edit text gives blank image rows a
				    	// standard height.
				    	int defaultSize   = DisplayUtilities.getMeasuredHeight(new AppCompatEditText(Controller.getInstance()));
				    	int defaultWidth  = DisplayUtilities.getPixelsFromDips(100);
				    	int defaultHeight = DisplayUtilities.getPixelsFromDips(56);
			        	@Override
			        	public View getView(int position, View convertView, ViewGroup parent) {
			        		AppCompatTextView  view  = (AppCompatTextView) super.getView(position, convertView, parent);
			        		switch(fieldType) {
			        			case Attribute.Type.CHOICE:
					            	view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.6f);
					            	view.setSingleLine(false);
			        				break;
			        			case Attribute.Type.CHOICEIMAGE: {
			        				// Image rows look the choice text up as a drawable; the row at
			        				// position 0 is drawn without an image.
			        				Drawable drawable = position == 0 ? null : Controller.getInstance().displayUtilities.getDrawable(values[position], true);
			        				if (drawable != null) {
				        				view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
				        				view.setHeight(drawable.getIntrinsicHeight());
				            			view.setText(null);
			        				} else {
				        				view.setCompoundDrawables(null, null, null, null);
				        				view.setHeight(defaultSize);
			            				view.setText("");
			        				}
			        				break; }
			        			case Attribute.Type.CHOICECOLOR: {
			        				// Color rows pass the choice text to Color.parseColor, so each
			        				// choice past position 0 must be a color string the platform
			        				// accepts.
			        				String color = position == 0 ? null : values[position];
			        				view.setMinimumWidth(defaultWidth);
			        				view.setMinimumHeight(defaultHeight);
			        				if (color != null) {
			            				view.setBackgroundColor(Color.parseColor(color));
			            				view.setText(null);
			        				} else {
		            					view.setBackgroundColor(Color.TRANSPARENT);
			            				view.setText("");
			        				}
			        				break; }
			        		}
			        		return view;
			        	}
			        	@Override
			        	public View getDropDownView(int position, View convertView, ViewGroup parent) {
			        		View  view  = null;
			        		switch(fieldType) {
			        			case Attribute.Type.CHOICE: {
			        				final AppCompatCheckedTextView checkView  = (AppCompatCheckedTextView) super.getDropDownView(position, convertView, parent);
			        				view = checkView;
						            checkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.6f);
						            // The single-line change is posted to the view's queue, so it
						            // runs after this call returns.
						            checkView.post(
						                new Runnable() {
						                    @Override
						                    public void run() {
								            	checkView.setSingleLine(false);
						                    }
						                }
						            );
			        				break; }
			        			case Attribute.Type.CHOICEIMAGE: {
			        				Drawable drawable = position == 0 ? null : Controller.getInstance().displayUtilities.getDrawable(values[position], true);
			        				final AppCompatTextView decorView = (AppCompatTextView) super.getView(position, convertView, parent);
			        				view = decorView;
			        				if (drawable != null) {
				        				decorView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
				        				decorView.setHeight(drawable.getIntrinsicHeight());
				            			decorView.setText(null);
			        				} else {
				        				decorView.setCompoundDrawables(null, null, null, null);
				        				// A blank dropdown row takes its height from the drawable
				        				// of the choice at index 1.
				        				decorView.setHeight(Controller.getInstance().displayUtilities.getDrawable(values[1], true).getIntrinsicHeight());
				            			decorView.setText("");
			        				}
			        				break; }
			        			case Attribute.Type.CHOICECOLOR: {
			        				String color = position == 0 ? null : values[position];
			        				final AppCompatTextView decorView = (AppCompatTextView) super.getView(position, convertView, parent);
			        				view = decorView;
			        				decorView.setMinimumWidth(defaultWidth);
			        				decorView.setMinimumHeight(defaultHeight);
			        				if (color != null) {
			        					decorView.setBackgroundColor(Color.parseColor(color));
			        					decorView.setText(null);						        			
			        				} else {
					        			decorView.setBackgroundColor(Color.TRANSPARENT);
					        			decorView.setText("");
			        				}
			        				break; }
			        		}
			        		return view;
			        	}
			        };
			        spinnerAdapter.setDropDownViewResource(
			        	android.R.layout.simple_list_item_single_choice	// gives radiobutton to prefix choices
			        );
				AppCompatSpinner spinner	= (AppCompatSpinner) fieldComponent;
				if (spinner != null) {
					spinner.setAdapter(spinnerAdapter);
					spinner.setFocusable(true);
	        		// An existing value is re-selected; otherwise the first entry is selected,
	        		// which is the blank entry for optional fields.
	        		if (fieldValue != null)	{
	        			setValue(fieldValue);
	        		} else {
	        			if (values.length > 0)
	        				setValue(values[0]);
	        		}
			    }
    		}
		}
	}
	
	/**
	 * Reads the slider range from "max", "min|max" or "min|max|step"; any other token count keeps
	 * the defaults of 1, 1 and 1. For example, "0|100|5" gives 0 to 100 in steps of 5, and "10"
	 * gives 1 to 10 in steps of 1.
	 */
	final void populateRange(String choices) {
		if (choices != null && !choices.isEmpty()) {
			String  min  = "1";
			String  max  = "1";
			String  inc  = "1";
      		StringTokenizer tempTokens = new StringTokenizer(choices, "|");
			switch (tempTokens.countTokens()) {
				case 1:	// only a single token, so treat it as just the max (min='1' and increment='1')
						max = tempTokens.nextToken();
						break;
				case 2:	// two tokens, so treat it as the range (min and max) (increment='1')
						min = tempTokens.nextToken();
						max = tempTokens.nextToken();
						break;
				case 3:	// three tokens, so treat as normal (min, max, and increment)
						min = tempTokens.nextToken();
						max = tempTokens.nextToken();
						inc = tempTokens.nextToken();
						break;
			}
			((SliderField) fieldComponent).populate(min, max, inc);
		}
	}
	
	/**
	 * Turns "key=value|key" choices into the initial lookup object, with keys trimmed and missing
	 * values set to JSON null. For example, "name=abc|code" becomes {"name":"abc","code":null}.
	 */
	final void populateLookup(String choices) {		
		if (choices != null && !choices.isEmpty()) {
			JSONObject  valuesList = new JSONObject();
		   	StringTokenizer tempTokens = new StringTokenizer(choices, "|");
			while (tempTokens.hasMoreTokens()) {
				try {
					StringTokenizer lookup = new StringTokenizer(tempTokens.nextToken().trim(), "=");
					String key = lookup.nextToken().trim();
					valuesList.put(key, lookup.hasMoreTokens() ? lookup.nextToken() : JSONObject.NULL);
		    	} catch (JSONException e) {
		    		Controller.getInstance().reportException(e);
				}					
			}
			// Goes through setValue so that the display text is rebuilt from the new object.
			this.setValue(valuesList.toString());
		}
	}
	
	/**
	 * Stores the choices in the content description, where getToggleChoices reads them, sets
	 * capitalized on and off labels when exactly two tokens exist, and checks the switch when
	 * fieldValue equals the first choice.
	 */
	final void populateToggle(String choices) {
		if (choices != null && !choices.isEmpty()) {
			SwitchCompat switchView	= (SwitchCompat) fieldComponent;
			if (switchView != null) {
				switchView.setContentDescription(choices);
				StringTokenizer tokens = new StringTokenizer(choices, "|");
				if (tokens.countTokens() == 2) {
					String on  = tokens.nextToken();
					String off = tokens.nextToken();
					// make toggle title at least capitalized
					on = on.length() > 1 ? on.substring(0, 1).toUpperCase() + on.substring(1) : on.toUpperCase();
					off = off.length() > 1 ? off.substring(0, 1).toUpperCase() + off.substring(1) : off.toUpperCase();
					switchView.setTextOn(on);
					switchView.setTextOff(off);
				} else {
					Log.e(Content.getInstance().appTitle, Controller.getInstance().displayUtilities.getStringResource("Toggle attributes must have only 2 choice values"));
				}
        		if (fieldValue != null)	{
        			String[] choiceValues = getToggleChoices(fieldName);
        			switchView.setChecked(fieldValue.equals(choiceValues[0]));
        		}
			}
		}
	}
	
	/**
	 * Splits the stored choices at the first pipe, so "yes|no" gives "yes" and "no". It expects a
	 * pipe to be present when any choices are stored, falls back to On and Off when none are
	 * stored, and ignores its parameter.
	 */
	final String[] getToggleChoices(String fieldName) {
		String choices = (String) fieldComponent.getContentDescription();
		String[] ss;
		if (choices == null || choices.isEmpty()) {
			ss = new String[]{"On", "Off"};
		} else {
			int index = choices.indexOf('|');
			String on = choices.substring(0, index);
			String off = choices.substring(index + 1);
			ss = new String[]{on, off};
		}
		return ss;
	}

	/**
	 * Adds one radio button per token and keeps a text-to-id map in the component tag, which
	 * setValue uses to check the matching button.
	 */
	final void populateRadioGroup(String choices) {
		if (choices != null && !choices.isEmpty()) {
			final HashMap<String,Integer> radios = new HashMap<String,Integer>();
			final StringTokenizer tempTokens = new StringTokenizer(choices, "|");
			while (tempTokens.hasMoreTokens()) {
				final String text = tempTokens.nextToken();
				final AppCompatRadioButton radio = new AppCompatRadioButton(Controller.getInstance());
				radio.setText(text);
				radio.setChecked(false);
				radio.setLongClickable(true);
				// Long-pressing a radio offers to clear the value.
				radio.setOnLongClickListener(clearListener);
				radio.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				radio.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Only the button being checked writes fieldValue; unchecking does not
							// clear it.
							if (radio.isChecked()) fieldValue = text;
						}
					}
				);
				((RadioGroup) fieldComponent).addView(radio, AbstractList.wrap_wrap);
				// The id is read after addView because RadioGroup gives children without an id a
				// generated one as they are added.
				radios.put(text, radio.getId());
			}
			fieldComponent.setTag(radios);
    		// Re-applies a value that was set before the radios existed.
    		if (fieldValue != null) setValue(fieldValue);
		}
	}
	
	/**
	 * Shows a confirm dialog that clears the value, but only when there is a non-blank value;
	 * otherwise it returns false, so the long press is not consumed.
	 */
	final View.OnLongClickListener clearListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (getValue() != null && !getValue().toString().trim().isEmpty()) {
		        DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
		       		@Override
		        	public void onClick(DialogInterface dialogInterface, int i) {
		        		setValue(null);
					}
		       	};
		       	DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
		       		@Override
					public void onClick(DialogInterface dialogInterface, int i) {}
		       	};
	
		        AlertDialog clearPopup = new AlertDialog.Builder(Controller.getInstance()).create();
		        clearPopup.setTitle(fieldLabel);
		        clearPopup.setMessage(Controller.getInstance().displayUtilities.getStringResource("Clear out the value?"));
		        clearPopup.setCanceledOnTouchOutside(true);
		        clearPopup.setCancelable(true);
		        clearPopup.setButton(DialogInterface.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Clear"), clear);
		        clearPopup.setButton(DialogInterface.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
		        if (!Controller.getInstance().isFinishing()) clearPopup.show();
		        return true;
			} else {
				return false;
			}
		}
	};
	
	/**
	 * Assumes the component is a text view; composeField calls it only for read-only text fields.
	 */
	final void setClickable() {
		AppCompatTextView viewText	= (AppCompatTextView) fieldComponent;
		viewText.setFocusable(true);
		viewText.setFocusableInTouchMode(true);
		viewText.setClickable(true);
		viewText.setLinksClickable(true);
		viewText.setSelectAllOnFocus(true);
		viewText.setEnabled(true);
		viewText.setHapticFeedbackEnabled(true);
		viewText.setSoundEffectsEnabled(true);
	}
	
	/**
	 * Reformats the text each time focus is gained or lost, passing hasFocus to
	 * Content.formatValue. fieldMonitored is turned off around the setText and then restored.
	 */
	final void setFormatListener(final AppCompatEditText edit) {
		edit.setOnFocusChangeListener(
			new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
		        	boolean wasMonitored = fieldMonitored;
		        	fieldMonitored = false;
					edit.setText(Content.getInstance().formatValue(fieldName, edit.getText(), fieldType, fieldDecimals, hasFocus));
					fieldMonitored = wasMonitored;
				}
			}
		);
	}
	
	/**
	 * Returns the value in the field's internal form. Type checks for rating, toggle, boolean and
	 * lookup come first; after them the component class decides. The order matters, because a
	 * switch is also a CompoundButton, and DrawingField and ListMultipleField are also edit texts.
	 */
	public final Object getValue() {
		Object o;
		if (fieldType == Attribute.Type.RATING) {
        	// Ratings are parsed from fieldValue, not from the widget.
        	o = Content.getInstance().parseValue(fieldName, fieldValue, fieldType, fieldDecimals, true);
		} else {
			if (fieldType == Attribute.Type.TOGGLE) {
	        	String[] choiceValues = getToggleChoices(fieldName);
	        	// Toggles read the live switch state and return one of the two choice strings.
	        	o = ((SwitchCompat) fieldComponent).isChecked() ? choiceValues[0] : choiceValues[1];
			} else if (fieldType == Attribute.Type.BOOLEAN || fieldType == Attribute.Type.CHECKBOX) {
	        	// Boolean.parseBoolean returns false for null, so this branch gives "true" or
	        	// "false" and never null.
	        	Boolean b = Boolean.parseBoolean(fieldValue);
	        	o = Boolean.toString(b);
			} else if (fieldType == Attribute.Type.LOOKUP) {
	    		// A lookup counts as empty unless at least one key holds a real value; an object
	    		// whose values are all null gives null.
	    		if (fieldValue == null || fieldValue.trim().isEmpty() || fieldValue.trim().equals("{}")) {
	    			o = null;
	    		} else {
	        		// value is a JSON object representation of what was found
	        		try {
		    			JSONObject valuesMap = new JSONObject(fieldValue);
		    			boolean found = false;
		    			Iterator<String> valuesKeys = valuesMap.keys();
		    			while (valuesKeys.hasNext()) {
		    				String key = valuesKeys.next();
		    				String keyValue = valuesMap.getString(key);
		    				if (!(keyValue.isEmpty() || keyValue.equals(JSONObject.NULL) || keyValue.equalsIgnoreCase("null"))) {
		    					found = true;
		    					break;
			    			}
		    			}
		    			o = found ? fieldValue : null;
	        		} catch (JSONException e) {
	        			Controller.getInstance().reportException(e);
	        			o = null;
	        		}
	    		}
			} else if (fieldComponent instanceof ImageField || fieldComponent instanceof DrawingField) {
	        	// value is kept in the content description
	        	CharSequence value = fieldComponent.getContentDescription();
	        	// Image and drawing values live in the content description; blank gives null, and
	        	// other values are trimmed.
	        	o = value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
			} else if (fieldComponent instanceof CompoundButton) {
	        	o = Boolean.toString(Boolean.parseBoolean(fieldValue));
			} else if ((fieldComponent instanceof AppCompatSpinner) || (fieldComponent instanceof SliderField) || (fieldComponent instanceof ListMultipleField)) {
	        	// Blank values from spinners, sliders and list-multiple fields give null.
	        	o = (fieldValue == null || fieldValue.trim().isEmpty()) ? null : fieldValue;
	    	} else if (fieldComponent instanceof AppCompatEditText) {
				Editable value = ((AppCompatEditText) fieldComponent).getText();
	    		// NOTE: retrieve value in the type associated with the Field (the internal format)
				if (value != null && !value.toString().isEmpty()) {
			        try {
			        	switch (fieldType) {
			        		case Attribute.Type.DATE:
			        			// Date types return a Date object straight from the switch; if
			        			// parsing fails, the exception is reported and the value falls
			        			// through to parseValue.
			        			return Content.getInstance().externalDateFormat.parse(value.toString().trim());
			        		case Attribute.Type.TIME:
			        			return Content.getInstance().externalTimeFormat.parse(value.toString().trim());
			        		case Attribute.Type.TIMESTAMP:
			        			return Content.getInstance().externalTimestampFormat.parse(value.toString().trim());
							case Attribute.Type.LOCATION:
							case Attribute.Type.WGS84:
								// Location values are normalized with formatValue, using the true
								// flag.
								return Content.getInstance().formatValue(fieldName, value.toString().trim(), fieldType, fieldDecimals, true);
			        	}
			        } catch (Exception e) {
			        	Controller.getInstance().reportException(e);
					}
				}
				// All other edit text values go through Content.parseValue with the true flag.
				o = Content.getInstance().parseValue(fieldName, value, fieldType, fieldDecimals, true);
	    	} else if (fieldComponent instanceof AppCompatTextView) {
				o = Content.getInstance().parseValue(fieldName, ((AppCompatTextView) fieldComponent).getText(), fieldType, fieldDecimals, true);
	    	} else {
	    		o = fieldValue;
	    	}
		}
    	return o;
	}
	
	/**
	 * Formats the value into fieldValue with the false flag, replaces "here" for spatial fields,
	 * then updates the widget. The instanceof order matters: SwitchCompat before CompoundButton,
	 * DrawingField and ListMultipleField before the edit text case, PhotoField before ImageField,
	 * and edit text before text view, since each later type is a superclass of an earlier one.
	 */
	public final void setValue(Object value) {
		fieldValue = Content.getInstance().formatValue(fieldName, value, fieldType, fieldDecimals, false);

		// handle special "here" value and replace with the current location as needed by field
	    if (isSpatialField() && value != null && value.toString().trim().equalsIgnoreCase("here")) {
	        Location location = Controller.getInstance().getLastKnownLocation();
	        if (location != null) {
			    try {
					if (fieldType == Attribute.Type.ADDRESS) 
		                fieldValue = Controller.getInstance().getFormattedAddressFromLatLon(location.getLatitude(), location.getLongitude());
					if (fieldType == Attribute.Type.LOCATION) 
		                fieldValue = Utilities.standardizeLatLon(location.getLatitude() + "," + location.getLongitude());
					if (fieldType == Attribute.Type.WGS84) 
		                fieldValue = Utilities.convertLatLonToWGS84(location.getLatitude(), location.getLongitude());
			    } catch (Exception e) {
					// If the location cannot be converted, the trace is printed and fieldValue
					// keeps the formatted input.
					e.printStackTrace();
				}
	        }
	    }
				
		if (fieldComponent instanceof SwitchCompat) {
    		String[] choiceValues = getToggleChoices(fieldName);
	    	((SwitchCompat) fieldComponent).setChecked(fieldValue == null ? false : fieldValue.equals(choiceValues[0]));
		} else if (fieldComponent instanceof RadioGroup) {
        	// A value found in the radio map checks its button; an unknown or empty value clears
        	// every button.
        	if (fieldValue != null && !fieldValue.isEmpty()) {
        		@SuppressWarnings("unchecked")
				HashMap<String,Integer> radios = (HashMap<String,Integer>) fieldComponent.getTag();
        		if (radios.containsKey(fieldValue)) {
                	((RadioGroup) fieldComponent).check(radios.get(fieldValue));
        		} else {
                	((RadioGroup) fieldComponent).clearCheck();
        		}
        	} else {
              	((RadioGroup) fieldComponent).clearCheck();
        	}
		} else if (fieldComponent instanceof CompoundButton) {
        	// value is true or false
        	boolean status = Boolean.parseBoolean(fieldValue);
        	((CompoundButton) fieldComponent).setChecked(status);
		} else if (fieldComponent instanceof DrawingField) {
			DrawingField drawingField = (DrawingField) fieldComponent;
        	drawingField.setContentDescription(fieldValue);	// remember current value
        	drawingField.setText(fieldValue == null ? null : " ");	// mark whether it has content or not
		} else if (fieldComponent instanceof PhotoField) {
			PhotoField photoField = (PhotoField) fieldComponent;
			// An empty value shows the placeholder. http, https and file values are loaded through
			// setImage, text ending in "</svg>" is rendered as SVG, and anything else is decoded
			// as base64.
			if (fieldValue == null || fieldValue.trim().isEmpty()) {
				photoField.setImageDrawable(photoField.placeHolderImage);
			} else {
				if (fieldValue.toLowerCase().startsWith("http://") || fieldValue.toLowerCase().startsWith("https://") || fieldValue.toLowerCase().startsWith("file://")) {
					photoField.setImage(fieldValue);
				} else {
					if (fieldValue.toLowerCase().endsWith("</svg>"))
				        photoField.setImageDrawable(Controller.getInstance().displayUtilities.getDrawableFromSVG(fieldName, fieldValue, true, 0, 0));
					else
				        photoField.setImageDrawable(new BitmapDrawable(DisplayUtilities.resources, DisplayUtilities.base64Decode(fieldValue)));	
				}
			}
    		photoField.setContentDescription(fieldValue);	// remember current value
		} else if (fieldComponent instanceof ImageField) {
			ImageField imageField = (ImageField) fieldComponent;
			// Null, empty, web and SVG values go through setImage, which for null only frees the
			// old bitmap; anything else is decoded as base64.
			if (fieldValue == null || fieldValue.isEmpty() || fieldValue.toLowerCase().startsWith("http://") || fieldValue.toLowerCase().startsWith("https://") || fieldValue.toLowerCase().endsWith("</svg>")) 
				imageField.setImage(fieldValue);
			else
			    imageField.setImageDrawable(new BitmapDrawable(DisplayUtilities.resources, DisplayUtilities.base64Decode(fieldValue)));	
			imageField.setContentDescription(fieldValue);
		} else if (fieldComponent instanceof AppCompatEditText) {
			switch (fieldType) {
		        case Attribute.Type.LISTMULTIPLE: {
		        	// When the value changes, the text is cleared so ListMultipleField rebuilds
		        	// the checklist on its next pre-draw.
		        	fieldValue = (fieldValue == null || fieldValue.trim().isEmpty()) ? "" : fieldValue;
					AppCompatEditText  choice = ((AppCompatEditText) fieldComponent);	// clear the displayed text so it gets rebuilt
					CharSequence text = choice.getText();
					if (text == null || text.toString().trim().isEmpty()) text = "";
					if (!fieldValue.equals(text)) choice.setText(null);
		        	break; }
				case Attribute.Type.LOOKUP: {
		    		// value is a JSON object representation of what was found
		    		if ((fieldValue == null || fieldValue.trim().isEmpty()) && fieldChoices != null && !fieldChoices.isEmpty() && !fieldChoices.startsWith("choiceList:")) {
		    			// populateLookup calls setValue again with a non-empty object, so this
		    			// recursion stops after one level.
		    			populateLookup(fieldChoices);	// an emptied lookup gets its search fields back
		    			break;
		    		}
		    		// The display is HTML with a bold translated label and the formatted value for
		    		// each visible key that holds a value, the entries separated by paragraph
		    		// tags.
		    		fieldValue = (fieldValue == null || fieldValue.trim().isEmpty()) ?  "{}" : fieldValue;
		    		AppCompatEditText  data = ((AppCompatEditText) fieldComponent);
		    		try {
		    			JSONObject valuesMap = new JSONObject(fieldValue);
		    			if (valuesMap.length() > 0) {
			    			boolean found = false;
		        			StringBuilder text = new StringBuilder();
		        			Iterator<String> valuesKeys = valuesMap.keys();
		        			while (valuesKeys.hasNext()) {
		            			String key = valuesKeys.next();
		            			String keyValue = valuesMap.getString(key);
		    					if (!(keyValue.isEmpty() || keyValue.equals(JSONObject.NULL) || keyValue.equalsIgnoreCase("null"))) {
		            				AttributeSchema attr = Content.getInstance().getEntitySchema(entity.entityName).attributes.get(key);
		            				if (attr != null) {
		            					keyValue = Content.getInstance().formatValue(attr.getName(), keyValue, attr.getType(), attr.getDecimals(), false);
		            					if (attr.isVisible() && keyValue != null) {
				                			text.append("<b>").append(Controller.getInstance().displayUtilities.getStringResource(attr.getLabel())).append("</b><br>");
				                			text.append(keyValue);
				                			found = true;
				            			}
		        					} else {
		        		    			Log.e(Content.getInstance().appTitle, "No attribute schema found for: " + entity.entityName + "/" + key);	        						
		        					}
		    					}
		    					// A separator is added after an entry whenever more keys follow;
		    					// if the last keys are empty it is left trailing, and the next
		    					// line removes it.
		    					if (found && valuesKeys.hasNext()) text.append("<p>");
		        			}
		        			if (text.toString().endsWith("<p>")) text.delete(text.length() - 3, text.length());
		        			// When nothing visible holds a value the text is cleared, but
		        			// fieldValue keeps the object.
		        			data.setText(found ? Html.fromHtml(text.toString()) : null);
		    			} else {
		        			data.setText(null);
		        			fieldValue = "{}";
		    			}
		    		} catch (JSONException e) {
		    			Controller.getInstance().reportException(e);
		    			// Unparseable JSON clears the display and resets the value to "{}".
		    			data.setText(null);
		    			fieldValue = "{}";
		    		}
		    		break; }
		        default: {
					// Blank values set null text, so the edit text shows its hint.
					String data = (fieldValue == null || fieldValue.trim().isEmpty()) ? "" : fieldValue;
					((AppCompatEditText) fieldComponent).setText(data.isEmpty() ? null : data);
					break; }
			}
		} else if (fieldComponent instanceof AppCompatTextView) {
			final AppCompatTextView textField = ((AppCompatTextView) fieldComponent);
			if (fieldValue == null) {
				textField.setText(null);
			} else {
				try {
					switch (fieldType) {
						case Attribute.Type.URL:
							// The auto-link mask set in composeField turns the URL text into a
							// link.
							textField.setText(fieldValue);
							break;
						case Attribute.Type.ADDRESS:
						case Attribute.Type.LOCATION:
						case Attribute.Type.WGS84:
							textField.setText(fieldValue);
					    	// Resolves coordinates on a pool thread (by geocoding for ADDRESS)
					    	// and, if any are found, attaches a tap handler that opens them in a
					    	// maps app.
					    	Controller.getInstance().runOnPoolThread(
					    		new Runnable() {
					    			public void run() {
					    				try {
						    				final String latLon = Utilities.standardizeLatLon(fieldType == Attribute.Type.ADDRESS ?
						    					Controller.getInstance().getLatLonFromAddress(fieldValue, true, true) :
						    					fieldValue);
						    				if (latLon != null && !latLon.isEmpty()) {
						    					final Runnable mapAction = new Runnable() {
				                                	 public void run() {
				                                		 try {
					                                   			// Builds "geo:0,0?q=lat,lon(title — label)" with
					                                   			// spaces removed from the coordinates; for example,
					                                   			// "12.5, -3.25" becomes "12.5,-3.25".
					                                   			Uri  gmmIntentUri = Uri.parse("geo:0,0?q=" + latLon.replace(" ", "") + "(" + Content.getInstance().getEntityTitle(entity) + " \u2014 " + fieldLabel + ")");
							                     				Intent  mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
							                     				mapIntent.setPackage("com.google.android.apps.maps");
							                     				if (mapIntent.resolveActivity(Controller.getInstance().getPackageManager()) != null) {
							                     					Controller.getInstance().startActivity(mapIntent);
						   	    		                		} else {
							                                   		Controller.getInstance().showWarning(
						   		                                   		Controller.getInstance().displayUtilities.getStringResource("You need Google Maps installed to see the location on a map.")
							                                   		);
						   	    		    	                }
				                                		 } catch (final Exception e) {
					                                		 Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Unable to show this location on a map."));
				                                		 } finally {
						                                	 // The click lock is released in every outcome; the
						                                	 // touch handler below sets it before scheduling this
						                                	 // action.
						                                	 Controller.getInstance().lockClick(false);
				                                		 }
				                                	 }
				                                };
				                                if (!Controller.getInstance().isFinishing() && fieldComponent != null) {
				                                	LinkMovementMethod linkListener = new LinkMovementMethod() {
				                                		@Override
				                                		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
				                                			if (MotionEvent.ACTION_UP ==  event.getAction()) {
							                        			Controller.getInstance().lockClick(true);
				                                				// The map opens 100 ms after finger-up; every touch
				                                				// is consumed, so the default link handling does not
				                                				// run.
				                                				Controller.getInstance().runOnUiThreadDelayed(mapAction, 100);
				                                			}
				                                			return true;
				                                		}
			                                		};
						    						Controller.getInstance().runOnUiThread(
						    							new Runnable() {
						    								public void run() {
						    									try {
						    										Linkify.addLinks(textField, Pattern.compile(fieldValue), null);
						    										textField.setMovementMethod(linkListener);
						    									} catch (Exception ignore) {}
						    								}
						    							}
						    						);
				                                }
						    				}
					    				} catch (Exception ignore) {}
					    			}
					    		}
						    );
					        break;
						case Attribute.Type.HREF: {
							// HREF text views show a translated underlined placeholder, while the
							// real URL goes into the content description for the touch handler in
							// composeField.
							Spanned fieldValueUnderlined = Html.fromHtml("<u><i>" + Controller.getInstance().displayUtilities.getStringResource("(Touch here to view)") + "</i></u>");
							textField.setText(fieldValueUnderlined, TextView.BufferType.SPANNABLE);
					        textField.setContentDescription(fieldValue);	// put original value into content description for later retrieval
					        textField.setTextColor(Controller.getInstance().displayUtilities.appColor);
					        break; }
					    default:
							// Other read-only values are rendered as HTML with the controller's
							// image getter and tag handler.
							textField.setText(Html.fromHtml(fieldValue, Controller.getInstance().htmlImageGetter, Controller.getInstance().htmlTagHandler));
							break;
					}
				} catch (Exception e) {
					Controller.getInstance().reportException(e);
				}
			}
		} else if (fieldComponent instanceof AppCompatRatingBar) {
			Float value1;
			// A null or unparseable rating shows zero stars.
			if (fieldValue == null) {
				value1 = 0f;
			} else {
				try { value1 = Float.parseFloat(fieldValue); } catch (NumberFormatException e) {value1 = 0f;}
			}
			((AppCompatRatingBar) fieldComponent).setRating(value1);
		} else if (fieldComponent instanceof WebView) {
			// A null value loads an empty page and also stores that page markup in fieldValue.
			if (fieldValue == null) fieldValue = "<html></html>";
	        ((WebView) fieldComponent).loadDataWithBaseURL(null, fieldValue, "text/html", "UTF-8", null);
		} else if (fieldComponent instanceof AppCompatSpinner) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<String>  adapter	= (ArrayAdapter<String>) ((AppCompatSpinner) fieldComponent).getAdapter();
			if (adapter != null) {
				// Null selects position 0, the blank entry for optional fields; a value not in the
				// adapter is logged and the selection is left unchanged.
				int position = fieldValue == null ? 0 : adapter.getPosition(fieldValue);
				if (position > -1)
					((AppCompatSpinner) fieldComponent).setSelection(position);
				else
					Log.e(Content.getInstance().appTitle, "Choice selection value: '" + fieldValue + "' not found for: " + fieldName);
			}
		} else if (fieldComponent instanceof SliderField && fieldValue != null) {
			// SEEK values are one float. RANGE values are "min:max" split at the first colon, for
			// example "10:40"; a value without a colon is ignored.
			if (fieldType == Attribute.Type.SEEK) {
	        	((CrystalSeekbar) ((SliderField) fieldComponent).slider).setMinStartValue(Float.parseFloat(fieldValue)).apply();
	        	((CrystalSeekbar) ((SliderField) fieldComponent).slider).invalidate();
			} else {
				String valueS = fieldValue.toString();
				if (valueS.contains(":")) {
					int index = valueS.indexOf(':');
					String minmax[] = {valueS.substring(0, index), valueS.substring(index + 1)}; // split on the first ':' character
		        	((CrystalRangeSeekbar) ((SliderField) fieldComponent).slider).setMinStartValue(Float.parseFloat(minmax[0])).setMaxStartValue(Float.parseFloat(minmax[1])).apply();
		        	((CrystalRangeSeekbar) ((SliderField) fieldComponent).slider).invalidate();
				}
			}
   		}
	}
	
	public final String getName() {
		return fieldName;
	}
	
	public final View getComponent() {
		return fieldComponent;
	}
	
	/**
	 * Shows the field only when the request and the content handler's isFieldVisible check both
	 * agree; the label row also needs to be enabled. The change runs on the UI thread, so
	 * fieldVisible updates after this call returns.
	 */
	public final void setVisible(final boolean visible) {
		Controller.getInstance().runOnUiThread(
			new Runnable() {
				public void run() {
					boolean isVisible;
					if (visible && Content.getInstance().activeContentHandler.isFieldVisible(entity, fieldName, Content.getInstance().activeContent.userID)) {
						isVisible = true;
					} else {
						isVisible = false;
					}
					if (fieldLabelRow != null) {
						fieldLabelRow.setVisibility(isVisible && fieldLabelRow.isEnabled() ? View.VISIBLE : View.GONE);
						fieldLabelRow.invalidate();
					}
					if (fieldRow != null) {
						fieldRow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
						fieldRow.invalidate();
					}
					if (fieldInstructionRow != null) {
						fieldInstructionRow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
						fieldInstructionRow.invalidate();
					}
					fieldVisible = isVisible;
				}
			}
		);
	}
	
	/**
	 * Same resolution as the constructor: null falls back to the case-fixed field name, and other
	 * labels are translated.
	 */
	public final void setLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel == null ? Utilities.fixCase(fieldName) :
						  Controller.getInstance().displayUtilities.getStringResource(fieldLabel);
		if (fieldLabelRow != null) {
			fieldLabelRow.invalidate();
		}
		if (fieldType == Attribute.Type.DIVIDER) {
			Divider div = ((Divider) fieldComponent);
			// The divider label is rendered as HTML.
			if (div != null && div.dividerLabel != null)
				div.dividerLabel.setText(Html.fromHtml(fieldLabel));
		}
		if (fieldType == Attribute.Type.BUTTON) {
			((AppCompatButton) fieldComponent).setText(fieldLabel);
		}
	}
	
	/**
	 * Special fields keep their instruction unchanged.
	 */
	public final void setInstruction(String fieldInstruction) {
		if (!isSpecialField()) {
			this.fieldInstruction = Controller.getInstance().displayUtilities.getStringResource(fieldInstruction);
			if (fieldInstructionRow != null) fieldInstructionRow.invalidate();
		}
	}
	
	/**
	 * Stores the flag and posts the enable change. Radio buttons are enabled one by one, since
	 * enabling the group alone does not enable them, and the action button is hidden with GONE
	 * when editing is off.
	 */
	public final void setEditable(final boolean editable) {
		if (!isSpecialField()) {
			fieldEditable = editable;
			Controller.getInstance().runOnUiThread(
				new Runnable() {
					public void run() {
						fieldComponent.setEnabled(editable);
						if (fieldComponent instanceof RadioGroup) {
							RadioGroup group = (RadioGroup) fieldComponent;
							for (int index = 0; index < group.getChildCount(); index++)
								group.getChildAt(index).setEnabled(editable);
						}
						if (actionButton != null) {
							actionButton.setEnabled(editable);
							actionButton.setVisibility(editable ? View.VISIBLE : View.GONE);
						}
						if (fieldRow != null) fieldRow.invalidate();
					}
				}
			);
		}
	}
	
	/**
	 * Applies only to editable, non-special fields; the indicator uses INVISIBLE rather than GONE,
	 * so the row layout does not shift.
	 */
	public final void setRequired(final boolean required) {
		if (fieldEditable && !isSpecialField()) {
			Controller.getInstance().runOnUiThread(
				new Runnable() {
					public void run() {
						fieldRequired = required;
						if (requiredIndicator != null) requiredIndicator.setVisibility(fieldRequired ? View.VISIBLE : View.INVISIBLE);
						if (fieldRow != null) fieldRow.invalidate();
					}
				}
			);
		}
	}
	
	/**
	 * For edit texts, a positive length installs a character limit and sets the width in ems. A
	 * watcher is added on each call that clears any error once text is present.
	 */
	public final void setLength(final int length) {
		if (fieldEditable && !isSpecialField()) {
			Controller.getInstance().runOnUiThread(
				new Runnable() {
	            	@Override
	            	public void run() {
	    				if (fieldComponent instanceof AppCompatEditText) {
	    					AppCompatEditText  edit = (AppCompatEditText) fieldComponent;
	    	    			// Zero or negative lengths leave the text unlimited.
	    	    			if (length > 0) {
								edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
		    	    			edit.setEms(length);
	    		    	    }
	    	    			edit.addTextChangedListener(
	    	    				new TextWatcher() {
									@Override
									public void onTextChanged(CharSequence s, int start, int before, int count) {
									}
									@Override
									public void beforeTextChanged(CharSequence s, int start, int count, int after) {
									}
									@Override
									public void afterTextChanged(Editable s) {
	                	                if ((s != null && s.length() > 0) && hasError()) setError(null);
									}
	    	    				}
	    	    			);
	    				}
	    				// fieldLength is updated on the UI thread, after the filter is installed.
	    				fieldLength = length;
	                }
	            }
	        );
		}
	}
	
	/**
	 * Shows a translated error on the text component, or clears it when given null; only editable,
	 * non-special fields with a TextView component are affected, and the change is posted to the
	 * UI thread.
	 */
	public final void setError(final String error) {
		if (fieldEditable && !isSpecialField()) {
	    	Controller.getInstance().runOnUiThread(
        		new Runnable() {
            		@Override
            		public void run() {
            			if (fieldComponent instanceof TextView) {
		                    if (error != null) {
		                    	SpannableStringBuilder errorMsg = new SpannableStringBuilder(Controller.getInstance().displayUtilities.getStringResource(error));
	        	                ((TextView) fieldComponent).setError(errorMsg);
		                    } else {
	    	                	((TextView) fieldComponent).setError(null);
		                    }
	                        if (fieldRow != null) fieldRow.invalidate();
            			}
	                }
	            }
	        );
		}
	}
	
	/**
	 * Text components report whether they currently show error text; other components report an
	 * error when the field is required and fieldValue is empty. Special fields never report one.
	 */
	public final boolean hasError() {
		boolean hasError = false;
		if (!isSpecialField()) {
	    	if (fieldComponent instanceof TextView) {
	    		CharSequence  error = ((TextView) fieldComponent).getError();
	            hasError = error == null || error.length() <= 0 ? false : true;
	        } else {
		        hasError = fieldRequired && TextUtils.isEmpty(fieldValue);
	        }
		}
        return hasError;
	}

	/**
	 * Replaces the choices and refills the spinner, resolving "choiceList:" or schema choices on a
	 * worker thread as composeField does.
	 */
	public final void setChoices(String choices) {
		this.fieldChoices = choices;
		if (fieldChoices != null && !fieldChoices.isEmpty() && !fieldChoices.startsWith("choiceList:")) {
			populateChoice(fieldChoices);
		} else {
			Controller.getInstance().runOnWorkerThread(
				new Runnable() {
					@Override
					public void run() {
						try {
							String choiceList = fieldChoices != null && fieldChoices.startsWith("choiceList:") ?
								Content.getInstance().getChoiceList(fieldChoices) :
								Content.getInstance().getChoices((entity != null ? entity.entityName : ""), fieldName);
							if (choiceList != null && !Controller.getInstance().isFinishing())
				       			Controller.getInstance().runOnUiThread(
		       						new Runnable() {
		       							public void run() {
		       								populateChoice(choiceList);
		       							}
		       						}
	       						);
						} catch (Exception e) {
							Controller.getInstance().reportException(e);
						}
					}
				}
			);
		}
	}
	
	/**
	 * The field is assigned first because parseCalculationVariables checks hasCalculation, which
	 * reads this field, not its argument.
	 */
	public final void setCalculation(String calculation) {
		this.fieldCalculation = calculation;
		this.fieldCalculation = parseCalculationVariables(calculation);
	}
	
	public final boolean isNumericField()	{ return Attribute.isNumericAttribute(fieldType); }
	public final boolean isDateField()		{ return Attribute.isDateAttribute(fieldType); }
	public final boolean isChoiceField()	{ return Attribute.isChoiceAttribute(fieldType); }
	public final boolean isSpatialField()	{ return Attribute.isSpatialAttribute(fieldType); }
	public final boolean isImageField()		{ return Attribute.isImageAttribute(fieldType); }
	public final boolean isSliderField()	{ return Attribute.isSliderAttribute(fieldType); }
	public final boolean isSpecialField()	{ return Attribute.isSpecialAttribute(fieldType); }
	public final boolean isVisible()		{ return fieldVisible; }
	public final boolean isEditable()		{ return fieldEditable; }
	public final boolean isRequired()		{ return fieldRequired; }
	public final boolean isMonitored()		{ return fieldMonitored; }
	public final boolean isEnabled()		{ return fieldComponent.isEnabled(); }
	
	/**
	 * Blank or whitespace-only calculations count as none.
	 */
	public final boolean hasCalculation() {
		return fieldCalculation != null && !fieldCalculation.trim().isEmpty();
	}
	
	/** Replaces the unescaped ${name} variable references in a calculation with the bare variable names,
	 *  keeps the referenced names in the component tag and disables the component.
	 *  
	 * @param calculation is a string containing the expression to be evaluated
	 * @return a string containing the preprocessed expression
	 */
	private String parseCalculationVariables(String calculation) {
		// Collects each ${name} not escaped by an odd number of backslashes, replaces those
		// references with the bare names, keeps the sorted set of names in the component tag and
		// disables the component. For example, in "\${a}" the single backslash skips a, while in
		// "\\${a}" the two backslashes still count it.
		if (hasCalculation()) {
			Set<String> vars = new TreeSet<>();
			Matcher variableMatcher = variablePattern.matcher(calculation);
			while (variableMatcher.find()) {
				int n = 0;
				// Counts the backslashes directly before the match to decide whether the reference
				// is escaped.
				for (int i = variableMatcher.start() - 1; i >= 0 && calculation.charAt(i) == '\\'; i--) {
					n += 1;
				}
				if (n % 2 == 0) {
					String var = calculation.substring(variableMatcher.start() + 2, variableMatcher.end() - 1);
					if (!vars.contains(var)) vars.add(var);
				}
			}
			for (String var : vars) {
				calculation = calculation.replaceAll("\\$\\{" + var + "\\}", var);
			}
			fieldComponent.setTag(vars);	// and keep the list of dependents
			fieldComponent.setEnabled(false);	// can't be clicked-on
		}
		return calculation;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	final AppCompatImageView createActionButton(String image, final Runnable action, boolean autoClick) {
		// The image is loaded from the SVG named "button/" plus the given name.
		Drawable buttonImage = new BitmapDrawable(null, Controller.getInstance().displayUtilities.getBitmapFromSVG("button/" + image, null, 30, 30));
		final Runnable closeKeyboard = new Runnable() {
        	@Override
        	public void run() {
			    Controller.getInstance().hideKeyboard(fieldComponent.getWindowToken());        		
        	}
        };
		AppCompatImageView  button = new AppCompatImageView(Controller.getInstance()) {
			Paint focusPaint;
			RectF rect;
			@Override
			public void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// A rounded focus ring is drawn while the button has focus; its rectangle is inset
				// 12 dips and is computed on the first focused draw.
				if (hasFocus()) {
					if (focusPaint == null) {
						focusPaint = new Paint();
						focusPaint.setColor(Controller.getInstance().displayUtilities.appColor);
						focusPaint.setStrokeWidth(1f); 
						focusPaint.setStyle(Paint.Style.STROKE);
						rect = new RectF(s12, s12, canvas.getWidth() - s12, canvas.getHeight() - s12);
					}
					canvas.drawRoundRect(rect, s2, s2, focusPaint);
				}
			}
		};
		button.setFocusable(true);
		button.setImageDrawable(buttonImage);
		button.setOnClickListener(
    		new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (fieldComponent != null) fieldComponent.requestFocus();
                    // Both steps are delayed by 10 ms, so the focus request takes effect before
                    // the keyboard is hidden and the action runs.
                    Controller.getInstance().runOnUiThreadDelayed(closeKeyboard,10);
                    Controller.getInstance().runOnUiThreadDelayed(action,10);
                }
    		}
		);
		button.setSoundEffectsEnabled(true);
		button.setHapticFeedbackEnabled(true);
		button.setClickable(true);
		button.setLongClickable(true);
		button.setOnLongClickListener(clearListener);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(s8, s8, 0, s8);
		button.setOnTouchListener(new DisplayUtilities.TouchRippleListener(button, Controller.getInstance().displayUtilities.themeLongPressedHighlightColor, true));
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setAdjustViewBounds(true);
		
		// Disabled components, such as calculated fields, are made not focusable.
		fieldComponent.setFocusable(fieldComponent.isEnabled()); // only focusable if enabled
		
		if (autoClick) {	// tapping the field also runs the action
			fieldComponent.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							fieldComponent.requestFocus();
		                    Controller.getInstance().runOnUiThreadDelayed(closeKeyboard,10);
		                    Controller.getInstance().runOnUiThreadDelayed(action,10);
						}
						return false;	// don't consume the event
					}
				}
			);
		}
		return button;
	}
	
	/**
	 * A plain subclass; getValue and setValue treat it through its CompoundButton type.
	 */
	static class BorderlessCheckBox extends AppCompatCheckBox {
		public BorderlessCheckBox(Context context) {
			super(context);
		}
	}
	
	/**
	 * A section heading: the label above a 2-dip bar in the theme divider color, with 24 dips of
	 * space above.
	 */
	public class Divider extends LinearLayout {
		
		final int          dividerHeight  = DisplayUtilities.getPixelsFromDips(2);
		AppCompatTextView  dividerLabel;
		
		public Divider(Context context) {
			super(context);
			dividerLabel = new AppCompatTextView(context);
			dividerLabel.setText(fieldLabel);
			dividerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 1.5f);	// make divider font a little bigger
			dividerLabel.setTextColor(Controller.getInstance().displayUtilities.themeFieldDividerColor);
			LinearLayout dividerBar = new LinearLayout(context);
			dividerBar.setBackgroundColor(Controller.getInstance().displayUtilities.themeFieldDividerColor);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setPadding(0, s24, s8, 0);
			this.addView(dividerLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			this.addView(dividerBar,   new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
		}
	}
	
	/**
	 * Multi-line edit text without a cursor that shows the pipe-separated value as a checklist.
	 */
	public class ListMultipleField extends AppCompatEditText {
		boolean preDrawing = false;
		
		public ListMultipleField(Context context) {
			super(context);
			this.setSingleLine(false);
			this.setCursorVisible(false);
			this.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
		
		@Override
		public boolean onPreDraw() {
			AppCompatEditText  choice = this;
			CharSequence text = choice.getText();
			if (fieldValue != null && !fieldValue.isEmpty() && (text == null || text.toString().isEmpty())) {
				String appColor = DisplayUtilities.getColorString(Controller.getInstance().displayUtilities.appColorDark);
				StringBuilder sb = new StringBuilder();
				StringTokenizer tokens = new StringTokenizer(fieldValue, "|");
				while (tokens.hasMoreTokens()) {
					String itemValue = tokens.nextToken().trim();
					if (!itemValue.isEmpty()) {
						sb.append("<font color='").append(appColor).append("' style='font-weight:bold'>");
						sb.append("\u2713").append('\t');
						sb.append("</font>");
						sb.append(itemValue);
						if (tokens.hasMoreTokens()) sb.append("<br>"); 
					}
				}
	            // preDrawing is true only while the generated text is being set.
	            preDrawing = true;
	            Spanned textValue = Html.fromHtml(
	        		sb.toString(), 
	        		Controller.getInstance().htmlImageGetter,
	        		Controller.getInstance().htmlTagHandler
	        	);
				choice.setText(textValue);
	            preDrawing = false;
			}
	        // Returning true lets the current draw pass go ahead.
	        return true;
	    }
	}
	
	/**
	 * Fixed-size box that draws the stored SVG strokes over a white background with a gray border;
	 * its value lives in the content description that setValue stores.
	 */
	public class DrawingField extends AppCompatEditText {
		SVG        svg;
		String     svgContent;
		Picture    svgPicture;
		Rect       rect         = new Rect();
		int        width;
		int        height;
		float      scaleW;
		float      scaleH;
		Paint      linePaint;
		Paint      backgroundPaint;
		
		public DrawingField(Context context, int width, int height) {
			super(context);
			this.width  = width;
			this.height = height;
			this.linePaint = new Paint();
			linePaint.setAntiAlias(false);
			linePaint.setDither(false);
			linePaint.setStrokeWidth(1f); 
			linePaint.setColor(Color.LTGRAY);
			this.backgroundPaint = new Paint();
			backgroundPaint.setColor(Color.WHITE);
			backgroundPaint.setStyle(Paint.Style.FILL);
			this.setCursorVisible(false);
			this.setInputType(InputType.TYPE_NULL);
			this.setMaxHeight(height);
			this.setMaxWidth(width);
			this.setMinHeight(height);
			this.setMinWidth(width);
			this.setWillNotDraw(false);
		}
		
		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			// The border is drawn one pixel inside the width and height, so the right and bottom
			// lines stay visible.
			int w = getWidth()-1;
			int h = getHeight()-1;
			canvas.save();
			rect.set(0, 0, w, h);
			canvas.drawRect(rect, backgroundPaint);
			canvas.drawLine(0, 0, 0, h, linePaint);
			canvas.drawLine(0, h, w, h, linePaint);
			canvas.drawLine(w, h, w, 0, linePaint);
			canvas.drawLine(w, 0, 0, 0, linePaint);
			canvas.restore();
			super.onDraw(canvas);
			try {
	            // setValue sets a single space as text when there is a value, so the SVG is parsed
	            // and drawn again on every frame while the field holds a drawing.
	            if (getText() != null) {
		        	svgContent = (String) getValue();
		            if (svgContent != null && !svgContent.trim().isEmpty()) {
			        	svg = SVG.getFromString(svgContent);
			            svgPicture = svg.renderToPicture();
			            canvas.save();
	                    // A view wider than the box draws at the box size, centered horizontally;
	                    // otherwise the drawing is scaled to the view. For example, an 800 by 444
	                    // picture in a 540 by 300 box scales by 0.675 on both axes.
	                    if (getWidth() > width) {
	                    	scaleW = (float) width / svgPicture.getWidth();
	                        scaleH = (float) height / svgPicture.getHeight();
	                        canvas.translate((getWidth() - width) / 2, 0);
	                    } else {
	                    	scaleW = (float) getWidth() / svgPicture.getWidth();
	                        scaleH = (float) getHeight() / svgPicture.getHeight();
	                    }
			            canvas.scale(scaleW, scaleH);
			            // Strokes are drawn from the gesture paths in the SVG, using the shared
			            // drawing paint.
			            ArrayList<GestureStroke> gestureStrokes = DrawingDialog.getGestureStrokesFromSVG(svgContent, false);
			   			for (GestureStroke stroke : gestureStrokes) {
			   	      		canvas.drawPath(stroke.getPath(), drawingPaint);
			   			}
			            canvas.restore();
		            }
	            }
			} catch (SVGParseException e) {
				Log.e(Content.getInstance().appTitle, "DrawingField problem:  " + e);
			}
		}
	}

	/**
	 * Image view that loads bitmaps from URIs or SVG text and keeps its source in the content
	 * description.
	 */
	public class ImageField extends AppCompatImageView {
		public ImageField(Context context) {
			super(context);
			this.setAdjustViewBounds(true);
			this.setScaleType(ScaleType.FIT_CENTER);
			this.setPadding(s4, s4, s4, s4);
		}
		
		/**
		 * Clears the image and recycles the bitmap of any bitmap drawable still attached.
		 */
		void recycle() {
			setImageBitmap(null);
			Drawable previousDrawable = getDrawable();
	        if (previousDrawable != null && ((BitmapDrawable)previousDrawable).getBitmap() != null) ((BitmapDrawable)previousDrawable).getBitmap().recycle();
		}
		
		/**
		 * SVG text is rendered at once; other URIs are loaded on a pool thread and set on the UI
		 * thread. Running out of memory is reported and shown as a warning, and the content
		 * description is set to the URI in every case.
		 */
		public void setImage(final String uri) {
			recycle();
			if (uri != null) {
				try {
					if (uri.toLowerCase().trim().endsWith("</svg>")) {
						Bitmap bitmap = Controller.getInstance().displayUtilities.getBitmapFromSVG("", uri, 0, 0);						
				        setImageDrawable(new BitmapDrawable(DisplayUtilities.resources, bitmap));
					} else {
				    	Controller.getInstance().runOnPoolThread(
				    		new Runnable() {
				    			public void run() {
									final Bitmap bitmap = Controller.getInstance().displayUtilities.getBitmap(uri, true, false);
			                   		Controller.getInstance().runOnUiThread(
						    			new Runnable() {
						    				public void run() { 
						    					setImageDrawable(new BitmapDrawable(DisplayUtilities.resources, bitmap));
						    				}
						    			}
			                   		);
				   				}
		                	}
		                );
					}
				} catch (final OutOfMemoryError e) {
					Controller.getInstance().reportException(new Exception("Not enough memory to get image: " + uri));
					Controller.getInstance().runOnUiThread(
	               	   	new Runnable() {
		             		@Override
		             		public void run() {
		                		Controller.getInstance().showWarning(
		                			Controller.getInstance().displayUtilities.getStringResource("Not enough memory to get image:") + " " + uri
		                		);
		              		}
		               	}
		           	);
				} catch (Exception e) {
					Controller.getInstance().reportException(e);
				}
				setContentDescription(uri);
			}
		}
		
		/**
		 * Renders the given SVG data, or the named SVG when the data is empty, and stores the SVG
		 * text as the value.
		 */
		public void setImageSVG(final String svgName, String svgData, int width, int height) {
			recycle();
			String imageSVG = svgData != null && !svgData.isEmpty() ? svgData : Controller.getInstance().displayUtilities.getImageSVG(svgName);
			try {
				Bitmap bitmap = Controller.getInstance().displayUtilities.getBitmapFromSVG(svgName, imageSVG, width, height);
				setImageDrawable(new BitmapDrawable(DisplayUtilities.resources, bitmap));
				setContentDescription(imageSVG);
			} catch (final OutOfMemoryError e) {
				Controller.getInstance().reportException(new Exception("Not enough memory to get image: " + svgName));
				Controller.getInstance().runOnUiThread(
               	   	new Runnable() {
	             		@Override
	             		public void run() {
	                		Controller.getInstance().showWarning(
	                			Controller.getInstance().displayUtilities.getStringResource("Not enough memory to get image:") + " " + svgName
	                		);
	              		}
	               	}
	           	);
			} catch (Exception e) {
				Controller.getInstance().reportException(e);
			}
		}
	}

	/**
	 * Notified with the source URI after a photo has loaded.
	 */
	interface PhotoChangeListener {
        void onPhotoChanged(String imageUri);
    }
	
	/**
	 * Image field that stores a photo as base64 in its content description and shows a placeholder
	 * when empty.
	 */
	public class PhotoField extends ImageField {
		private final ArrayList<PhotoChangeListener>  listenerList = new ArrayList<PhotoChangeListener>(1);
		Drawable            placeHolderImage = Controller.getInstance().displayUtilities.getDrawable(
		                                            		Controller.getInstance().displayUtilities.getBitmapFromSVG("field/placeholder", null, 200, 150)
		                                       			);
		
		public PhotoField(Context context) {
			super(context);
			setImageDrawable(placeHolderImage);
			setPadding(s4, s4, s4, s4);
		}
		
		@Override
		public void setImage(final String imageUri) {
			// Loads the bitmap, stores its base64 form as the value, shows it and notifies the
			// listeners. On a null bitmap or any failure the value is cleared, which shows the
			// placeholder, and the source file is deleted in every outcome.
			recycle();
			if (imageUri != null) {
				try {
					Bitmap bitmap = DisplayUtilities.getBitmapFromImage(imageUri);
					if (bitmap != null) {
						String base64 = DisplayUtilities.base64Encode(bitmap);
	           			setContentDescription(base64);
		       			setImageDrawable(new BitmapDrawable(DisplayUtilities.resources, bitmap));
		       	        for (PhotoChangeListener listener : listenerList) listener.onPhotoChanged(imageUri);
					} else {
						// Calls the enclosing Field's setValue, which resets the photo to the
						// placeholder.
						setValue(null);
					}
	           	} catch (final OutOfMemoryError e) {
					Controller.getInstance().reportException(new Exception("Not enough memory to display a photo"));
					Controller.getInstance().runOnUiThread(
	               	   	new Runnable() {
		             		@Override
		             		public void run() {
		                		Controller.getInstance().showWarning(
		                			Controller.getInstance().displayUtilities.getStringResource("Not enough memory to display the photo.")
		                		);
		              		}
		               	}
		           	);
					setValue(null);
				} catch (Exception e) {
					Controller.getInstance().reportException(e);
					setValue(null);
				} finally {
					deletePhoto(imageUri);	// remove the source image file
				}
			} else {
				setValue(null);
			}
	    }
		
		public void addPhotoChangeListener(PhotoChangeListener listener) {
	        listenerList.add(listener);
	    }
		
		/**
		 * Deletes only an existing regular file; URIs that are not local paths are left alone.
		 */
		public void deletePhoto(String uri) {
			File  dest = new File(uri);
            if (dest.exists() && dest.isFile()) dest.delete();
		}
	}

	/**
	 * Text view that trims long text behind a "show more" link and toggles to the full text with
	 * "show less".
	 */
	public class ExpandableTextField extends AppCompatTextView {

		private boolean trim = true;
	    private int trimLength;
	    private int trimMinDiff;
		private CharSequence originalText;
		private CharSequence trimmedText;
		private BufferType bufferType;
		private SpannableString SHOW_MORE;
		private SpannableString SHOW_LESS;

		public ExpandableTextField(Context context, int limit, int minDiff) {
			super(context);

	        trimLength = limit;
	        trimMinDiff = minDiff;
	        
	        String color = DisplayUtilities.getColorString(Controller.getInstance().displayUtilities.appColorDark);
	        ClickableSpan clickableSpan = new ClickableSpan() {
	        	@Override
	        	public void onClick(View textView) {
	        		// Flips between the trimmed and the full text when either link is tapped.
	        		trim = !trim;
	        		switchText();
	        	}
	        	@Override
	        	public void updateDrawState(TextPaint ds) {
	        	    super.updateDrawState(ds);
	        	    ds.setUnderlineText(false);
	        	}
	        };

	        SHOW_MORE = new SpannableString(Html.fromHtml("<br><i><font color=" + color + ">(" + Controller.getInstance().displayUtilities.getStringResource("show more") + ")</font></i>"));
	        SHOW_MORE.setSpan(clickableSpan, 0, SHOW_MORE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        
	        SHOW_MORE.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, SHOW_MORE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        

	        SHOW_LESS = new SpannableString(Html.fromHtml("<br><i><font color=" + color + ">(" + Controller.getInstance().displayUtilities.getStringResource("show less") + ")</font></i>"));
	        SHOW_LESS.setSpan(clickableSpan, 0, SHOW_LESS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        
	        SHOW_LESS.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, SHOW_LESS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        

		    this.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	    	this.setHorizontallyScrolling(false);
	    	this.setMovementMethod(LinkMovementMethod.getInstance());
	    	this.setHighlightColor(Color.TRANSPARENT);
		}
		
		@Override
		public void setText(CharSequence text, BufferType type) {
			// originalText must be set before getTrimmedText runs, because that method reads the
			// field rather than its parameter.
			originalText = text;
			trimmedText = getTrimmedText(text);
			bufferType = type;
			switchText();
		}

		private void switchText() {
			super.setText(getDisplayableText(), bufferType);
		}
		
		private CharSequence getDisplayableText() {
			// The "show less" link is appended only when the text was long enough to be trimmed,
			// which is what marks the view clickable.
			return trim ? trimmedText : (isClickable() ? TextUtils.concat(originalText, SHOW_LESS) : originalText);
		}

		private CharSequence getTrimmedText(CharSequence text) {
			CharSequence result;
			// The text is ellipsized to the pixel width of its first trimLength characters,
			// followed by the "show more" link.
			if (originalText != null && originalText.toString().length() > trimLength && (originalText.toString().length() - trimLength) > trimMinDiff) {
				setClickable(true);
		        int trimSpanLength = (int) getPaint().measureText(originalText.toString().substring(0, trimLength));
		        result = TextUtils.concat(TextUtils.ellipsize(originalText, getPaint(), trimSpanLength, TextUtils.TruncateAt.END), SHOW_MORE);
			} else {
				setClickable(false);
				result = originalText;
			}
			return result;
		}
	}

	/**
	 * Edit text that strips HTML from pasted text and checks its content against fieldPattern when
	 * it loses focus.
	 */
	public class MonitoredField extends AppCompatEditText {
       	public MonitoredField(Context context) {
			super(context);
        }
        
		@Override
		public boolean onTextContextMenuItem(int id) {
			switch (id) {
		        case android.R.id.paste:
		            // On paste, the clipboard's first item is replaced by its text with HTML tags
		            // removed, before the default paste runs.
		            ClipboardManager clipboard = (ClipboardManager) Controller.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		            if (clipboard.hasPrimaryClip()) {
		                ClipData clip = ClipData.newPlainText("MonitoredField text", Utilities.removeHtmlTags(clipboard.getPrimaryClip().getItemAt(0).coerceToText(Controller.getInstance()).toString()));
		                clipboard.setPrimaryClip(clip);
		            }
		            break;
		    }
			return super.onTextContextMenuItem(id);
		}
		
		@Override
		public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			// if regex format is specified for this field then validate the entry
			if (!TextUtils.isEmpty(fieldPattern) && !focused){
				Editable text = getText();
				if (text != null && (!text.toString().trim().isEmpty())) {
					Pattern pattern = Pattern.compile(fieldPattern);
					Matcher matcher = pattern.matcher(text.toString().trim());
					if(!matcher.matches())
						setError(Controller.getInstance().displayUtilities.getStringResource("Invalid format"));
					else 
	                	setError(null);
				}
			}
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
    }
	
	/**
	 * Slider with value labels above it: one thumb for SEEK, two for RANGE. Tapping a label opens
	 * a manual entry dialog, and slider changes are written into fieldValue.
	 */
	public class SliderField extends LinearLayout {
		
		View                 slider;
		AppCompatTextView    minimum;
		AppCompatTextView    maximum;
		Bitmap               thumbLeft        = createThumb(Controller.getInstance().displayUtilities.getAppColorAccent(), false);
		Bitmap               thumbRight       = createThumb(Controller.getInstance().displayUtilities.getAppColorAccent(), false);
		Bitmap               thumbLeftPressed = createThumb(Controller.getInstance().displayUtilities.getAppColor(), true);
		Bitmap               thumbRightPressed= createThumb(Controller.getInstance().displayUtilities.getAppColor(), true);
		float                min;
		float                max;
		
		public SliderField(final Context context, int type) {
			super(context);
			final int edge = DisplayUtilities.getPixelsFromDips(8);
	        OnClickListener listener = new OnClickListener() {
	            @Override
	            public void onClick(final View view) {
		            final AppCompatEditText  editText = new AppCompatEditText(context);
		            editText.setGravity(Gravity.CENTER_HORIZONTAL);
		            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		            if (fieldDecimals > 0) editText.setInputType(editText.getInputType() | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					editText.setText(((AppCompatTextView) view).getText());
					
					FrameLayout editPanel = new FrameLayout(context);
					editPanel.addView(editText, new FrameLayout.LayoutParams(DisplayUtilities.getPixelsFromDips(48), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
					
				    DialogInterface.OnClickListener set = new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int i) {
	            			float   value;
	            			try {
	            				// Non-numeric entries close the dialog without any change.
	            				value = Float.parseFloat(editText.getText().toString());
	            			} catch (NumberFormatException e) {
	            				return;
	            			}
	            			boolean error = false;
				            if (fieldType == Attribute.Type.SEEK) {
				            	CrystalSeekbar  seekBar = (CrystalSeekbar) SliderField.this.slider;
			        			// SEEK entries must lie within the populated minimum and maximum.
			        			if (value >= min && value <= max)
			        				seekBar.setMinStartValue(value).apply();
			        			else
			        				error = true;
				            } else {
				            	CrystalRangeSeekbar  seekBar = (CrystalRangeSeekbar) SliderField.this.slider;
				            	// A new range minimum must also stay below the selected maximum,
				            	// and a new maximum above the selected minimum; otherwise the user
				            	// is told the value is out of range.
				            	if (view == minimum) {
			            			if (value >= min && value <= max && value < seekBar.getSelectedMaxValue().doubleValue())
			            				seekBar.setMinStartValue(value).apply();
			            			else
			            				error = true;
				            	} else {
				            		if (value >= min && value <= max && value > seekBar.getSelectedMinValue().doubleValue())
			            				seekBar.setMaxStartValue(value).apply();
				            		else
				            			error = true;
				            	}
				            }
				            if (error) Controller.getInstance().showInformation(Controller.getInstance().displayUtilities.getStringResource("The value entered was outside allowed range."));
				        }
				    };
				
				    DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int i) {
				        }
				    };
					
				    AlertDialog dialog = new AlertDialog.Builder(context).create();
				    dialog.setTitle(Controller.getInstance().displayUtilities.getStringResource("Manual Entry"));
			        dialog.setView(editPanel);	            	        		
				    dialog.setCanceledOnTouchOutside(true);
				    dialog.setCancelable(true);
				    dialog.setButton(DialogInterface.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Set"), set);
				    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
				    if (!Controller.getInstance().isFinishing()) dialog.show();
	            }
	        };
			minimum = new AppCompatTextView(context);
			minimum.setGravity(Gravity.RIGHT);
			minimum.setId(View.generateViewId());
			minimum.setOnTouchListener(
				new DisplayUtilities.TouchRippleListener(minimum, Color.GRAY, false, true)
	        );
			minimum.setOnClickListener(listener);
			
			maximum = new AppCompatTextView(context);
			maximum.setGravity(Gravity.LEFT);
			maximum.setId(View.generateViewId());
			// SEEK hides the maximum label but keeps its space with INVISIBLE.
			maximum.setVisibility(type == Attribute.Type.SEEK ? View.INVISIBLE : View.VISIBLE);
			maximum.setOnTouchListener(
				new DisplayUtilities.TouchRippleListener(maximum, Color.GRAY, false, true)
	        );
			maximum.setOnClickListener(listener);
			
	        final RelativeLayout.LayoutParams leftLayout = new RelativeLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.WRAP_CONTENT,
	    		RelativeLayout.LayoutParams.WRAP_CONTENT
	    	);
	        leftLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        
	        final RelativeLayout.LayoutParams rightLayout = new RelativeLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.WRAP_CONTENT,
	    		RelativeLayout.LayoutParams.WRAP_CONTENT
	    	);
	        rightLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, minimum.getId());
	        
	        RelativeLayout textPanel = new RelativeLayout(context);
	        textPanel.setPadding(edge, 0, edge, 0);
			textPanel.addView(minimum, leftLayout);
	        textPanel.addView(maximum, rightLayout);
	
			if (type == Attribute.Type.SEEK) {	// only has a single slider thumb
				slider = new CrystalSeekbar(context)
					.setBarColor(Color.LTGRAY)
					.setBarHighlightColor(Controller.getInstance().displayUtilities.getAppColorAccent())
					.setCornerRadius(4f)
					.setDataType((fieldDecimals > 0) ? 1 : 2)
					.setLeftThumbBitmap(thumbLeft)
					.setLeftThumbHighlightBitmap(thumbLeftPressed)
				;
				slider.setPadding(s12, 0, s12, 0);
				maximum.setText(null);
		        fieldListener = new OnSeekbarChangeListener() {
		        	@Override
		            public void valueChanged(Number value) {
	        			// A SEEK value is stored as the number's string.
	        			fieldValue = String.valueOf(value);
	        			minimum.setText(String.valueOf(value));
		            }
		        };
		        ((CrystalSeekbar) slider).setOnSeekbarChangeListener((OnSeekbarChangeListener) fieldListener);
			} else {	// has both left and right slider thumbs
				slider = new CrystalRangeSeekbar(context)
					.setBarColor(Color.LTGRAY)
					.setBarHighlightColor(Controller.getInstance().displayUtilities.getAppColorAccent())
					.setCornerRadius(4f)
					.setDataType((fieldDecimals > 0) ? 1 : 2)
					.setLeftThumbBitmap(thumbLeft)
					.setLeftThumbHighlightBitmap(thumbLeftPressed)
					.setRightThumbBitmap(thumbRight)
					.setRightThumbHighlightBitmap(thumbRightPressed)
				;
				slider.setPadding(s12, 0, s12, 0);
		        fieldListener = new OnRangeSeekbarChangeListener() {
		        	@Override
		            public void valueChanged(Number min, Number max) {
	        			// Stored as "min:max", the same form setValue parses for RANGE.
	        			fieldValue = min + ":" + max;
	        			minimum.setText(String.valueOf(min));
	        			maximum.setText(String.valueOf(max));
		            }
		     	};
		        ((CrystalRangeSeekbar) slider).setOnRangeSeekbarChangeListener((OnRangeSeekbarChangeListener) fieldListener);
			}
			
	    	// Sets the enclosing field's component to this slider while it is being built; the
	    	// caller assigns the same object.
	    	fieldComponent = this;
			this.setOrientation(LinearLayout.VERTICAL);
	     	this.addView(textPanel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    	this.addView(slider,    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		
		/**
		 * Stores min and max for the manual entry checks, then applies the minimum, maximum and
		 * step to the slider.
		 */
		final void populate(String min, String max, String inc) {
			this.min = Float.parseFloat(min);
			this.max = Float.parseFloat(max);
			if (fieldType == Attribute.Type.SEEK) {
	        	((CrystalSeekbar) slider).setMinValue(Float.parseFloat(min)).apply();
	        	((CrystalSeekbar) slider).setMaxValue(Float.parseFloat(max)).apply();
	        	((CrystalSeekbar) slider).setSteps(Float.parseFloat(inc)).apply();
			} else {
	        	((CrystalRangeSeekbar) slider).setMinValue(Float.parseFloat(min)).apply();
	        	((CrystalRangeSeekbar) slider).setMaxValue(Float.parseFloat(max)).apply();
	        	((CrystalRangeSeekbar) slider).setSteps(Float.parseFloat(inc)).apply();
			}
		}
    	
		/**
		 * Draws a thumb bitmap as a padding circle with a ball inside. For example, at density 2
		 * the padding is 12 pixels and the ball 16, giving radius 28, a 56 by 56 bitmap and an
		 * inner circle of radius 16. The padding ring is transparent unless fillPadding is true,
		 * which the pressed thumbs use.
		 */
		final Bitmap createThumb(int color, boolean fillPadding) {
			// a thumb is drawn as two concentric circles, the padding and the ball
			int pad    = DisplayUtilities.getPixelsFromDips(6);
			int ball   = DisplayUtilities.getPixelsFromDips(8);
			int radius = ball + pad;
			int diameter = radius + radius;
			Paint padPaint = new Paint();
			padPaint.setAntiAlias(true);
			padPaint.setDither(true);
			padPaint.setStyle(Paint.Style.FILL);
			padPaint.setColor(fillPadding ? color : Color.TRANSPARENT);
			Paint ballPaint = new Paint();
			ballPaint.setAntiAlias(true);
			ballPaint.setDither(true);
			ballPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			ballPaint.setColor(color);
			Bitmap thumb = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
			Canvas canvasRight = new Canvas(thumb);
			canvasRight.drawCircle(radius, radius, radius, padPaint);
			canvasRight.drawCircle(radius, radius, radius - pad, ballPaint);
			canvasRight.save();
			return thumb;
		}
	
		/**
		 * Recycles each thumb and sets it to null, so a second call does nothing.
		 */
		final void recycle() {
			if (thumbLeft        != null) { thumbLeft.recycle();        thumbLeft        = null; }
			if (thumbLeftPressed != null) { thumbLeftPressed.recycle(); thumbLeftPressed = null; }
			if (thumbRight       != null) { thumbRight.recycle();       thumbRight       = null; }
			if (thumbRightPressed!= null) { thumbRightPressed.recycle();thumbRightPressed= null; }
		}
		
	}
}
