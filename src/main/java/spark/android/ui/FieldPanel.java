/*
 * Builds a scrolling form of labeled input widgets from an array of Field objects and wires their
 * change events to the active content handler. setFields lays out each non-null field as table
 * rows: an optional label row, a component row with a required dot and an optional action button
 * or operator spinner, and an optional instruction row. It then wraps the table in a bordered
 * ScrollerPanel. With hints, text and spinner labels become floating labels that fade in once the
 * field has a value. Monitored fields, and fields a calculation depends on, are hooked by
 * setMonitored, which reports new values to the handler. dealloc tears down fields and views after
 * a delay.
 */
package spark.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.Space;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import spark.client.core.Attribute;
import spark.client.core.Content;

/**
 * Vertical container whose children are a ScrollerPanel holding the field table and, when panel
 * instructions exist, an instructions view below it; setFields rebuilds both from scratch on every
 * call.
 */
public class FieldPanel extends LinearLayout {
	
	//Duration of the floating label animation
	final static long ANIMATION_DURATION = 200;
	
	final static Typeface font =Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	/**
	 * Shared layout parameter objects named width_height, with a trailing 1 for weight 1; the t
	 * prefix marks TableRow params and tfill is the TableLayout row param. The same instances are
	 * passed to many addView calls, so changing a field on one affects every later view added with
	 * it.
	 */
	final static TableRow.LayoutParams twrap_wrap=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	final static TableRow.LayoutParams twrap_wrap1=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1);
	final static TableRow.LayoutParams tfill_wrap=new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	final static TableRow.LayoutParams tfill_wrap1=new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1);
	final static TableRow.LayoutParams tfill_fill=new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	final static TableLayout.LayoutParams tfill=new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	final static LinearLayout.LayoutParams wrap_wrap=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	final static LinearLayout.LayoutParams wrap_wrap1=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1);
	final static LinearLayout.LayoutParams fill_wrap=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	final static LinearLayout.LayoutParams fill_wrap1=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1);
	final static LinearLayout.LayoutParams fill_fill=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

	/**
	 * Current field array. It may be null, in which case setFields builds no table. It may also
	 * hold null entries, which layout, lookup and the required check skip.
	 */
	Field[] fields;
	/**
	 * Table built by setFields when fields is non-null; it keeps its old reference if setFields is
	 * later called with null, and dealloc empties it.
	 */
	TableLayout table;
	/**
	 * When true, labels move into hints, prompts, button text or floating labels, and the
	 * horizontal layout is never used.
	 */
	boolean useHints=false;
	/**
	 * When true, editable date or numeric fields that are not sliders get an operator spinner
	 * beside the component.
	 */
	boolean showOperandSelector=false;
	
	//Auxiliary "Required" status indicator
	final Drawable requiredBall=new Drawable() {
		
		// Paints are created lazily on the first draw and reused afterwards.
		Paint ballPaint=null;
		Paint ballLine=null;
		// ballSize is both the intrinsic width and height and the square the dot is centred in;
		// setFields also reserves this width as right padding for the required column. At density
		// 2 it is 40px with a 10px radius.
		int ballSize=DisplayUtilities.getPixelsFromDips(20);
		int radius=DisplayUtilities.getPixelsFromDips(5);
		
		// Alpha requests are dropped; the paint keeps the fully opaque colour set in draw.
		@Override
		public void setAlpha(int alpha) {
			//Ignore. Not Implemented
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			//Ignore. Not Implemented
		}

		@Override
		public int getOpacity() {
			//Only the ball is painted, the rest is transparent
			return PixelFormat.TRANSLUCENT;
		}
		
		@Override
		public int getIntrinsicWidth() {
			return ballSize;
		}
		
		@Override
		public int getIntrinsicHeight() {
			return ballSize;
		}
		
		// Paints a filled dot and then a 1px outline at the same centre. Coordinates come from
		// ballSize, not getBounds(), so the dot always sits at (ballSize/2, ballSize/2) from the
		// canvas origin the host provides. For example, at density 2 it is centred at (20,20) with
		// radius 10.
		@Override
		public void draw(Canvas canvas) {
			//Initialize
			if(ballPaint==null) {
				ballPaint=new Paint();
				ballPaint.setAntiAlias(true);
				ballPaint.setDither(true);
				ballPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				ballLine=new Paint();
				ballLine.setAntiAlias(true);
				ballLine.setDither(true);
				ballLine.setStyle(Paint.Style.STROKE);
				ballLine.setStrokeWidth(1f);
				//Colors
				ballPaint.setColor(0xFFFF0000);
				// The outline colour is derived from the fill using darker with factor 0.3, so
				// changing the fill also changes the outline.
				ballLine.setColor(DisplayUtilities.darker(ballPaint.getColor(), 0.3));
			}
			//Draw
			canvas.drawCircle(ballSize/2, ballSize/2, radius, ballPaint);
			canvas.drawCircle(ballSize/2, ballSize/2, radius, ballLine);
		}
	};
	
	/**
	 * Panel-level HTML instructions, shown below the scroller only when setFields runs with a
	 * non-null array.
	 */
	String instructions;
	
	//Variable Dimensions
	int spacing2;
	/**
	 * These and spacing2 hold pixel sizes for the dp values in their names and are computed once
	 * in the constructor; at density 2, spacing8 is 16px and spacing16 is 32px.
	 */
	int spacing4;
	int spacing6;
	int spacing8;
	int spacing12;
	int spacing16;
	/**
	 * Extra bottom padding added to the table when a required field exists, leaving room below the
	 * legend row.
	 */
	int requiredPadding;

	/**
	 * Builds a panel with no fields. With a null array setFields adds no child views, so the
	 * stored instructions appear only after a later setFields call with a non-null array.
	 */
	public FieldPanel(String instructions) {
		this(null, false, false, "auto", instructions);
	}
	
	/**
	 * The view context is always the Controller singleton. The spacing values must be computed
	 * before setFields, because the layout and padding code reads them. A blank or "auto"
	 * fieldOrientation is resolved inside setFields from the device type and rotation.
	 */
	public FieldPanel(Field[] fields, boolean useHints, boolean showOperandSelector, String fieldOrientation, String instructions) {
		super(Controller.getInstance());
		//Hints
		this.useHints=useHints;
		//Show Comparator Selector
		this.showOperandSelector=showOperandSelector;
		//Set
		this.instructions=instructions;
		//Get actual dimensions
		spacing2=DisplayUtilities.getPixelsFromDips(2);
		spacing4=DisplayUtilities.getPixelsFromDips(4);
		spacing6=DisplayUtilities.getPixelsFromDips(6);
		spacing8=DisplayUtilities.getPixelsFromDips(8);
		spacing12=DisplayUtilities.getPixelsFromDips(12);
		spacing16=DisplayUtilities.getPixelsFromDips(16);
		// The legend reserve equals the 16dp spacing.
		requiredPadding=spacing16;
		//Build the fields
		setFields(fields, fieldOrientation);
		
		//Smother Keys!
		setClickable(true);
		
		//Align content to the top
		setGravity(Gravity.TOP);
		
		//If we might change children
		LayoutTransition transition = new LayoutTransition();
		// Animates children being added or removed, for example when setFields replaces the
		// scroller.
		setLayoutTransition(transition);
		
		//Self
		setOrientation(LinearLayout.VERTICAL);

	}
	
	/**
	 * Schedules teardown 800 ms later on this view's message queue, and does nothing if the
	 * activity is finishing by then. The run calls dealloc on each field and empties the array,
	 * unbinds and clears the table, destroys the map of an EntityViewPanel, and finally unbinds
	 * and removes this panel's own children. Callers cannot assume anything is released when this
	 * method returns.
	 */
	public final void dealloc() {
		//De-allocate
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// The whole release is skipped while the activity is finishing.
				if (!Controller.getInstance().isFinishing()) {
					if(FieldPanel.this instanceof EntityTaskPanel) {
						// An EntityTaskPanel keeps its fields in taskFields; those are released
						// and the list is cleared, and the inherited array is replaced with an
						// empty one.
						ArrayList<Field> taskFields=((EntityTaskPanel)FieldPanel.this).taskFields;
						for(Field field : taskFields) {
							field.dealloc();
						}
						taskFields.clear();
						((EntityTaskPanel)FieldPanel.this).fields=new Field[0];
					} else {
						// fields is null when the panel was built without fields, so there is
						// nothing to release.
						if(fields!=null) {
							for(Field field : fields) {
								field.dealloc();
							}
							// An empty array rather than null lets getFieldsMap, which iterates
							// fields without a null check, still return an empty map afterwards.
							fields=new Field[0];
						}
					}
					if(table!=null) {
						// unbindDrawables is applied while the rows are still attached, then the
						// rows are dropped.
						Controller.getInstance().unbindDrawables(table);
						table.removeAllViews();
					}
					
					//Release the map
					if(FieldPanel.this instanceof EntityViewPanel) {
						// The map is destroyed once and the reference is nulled, so a second run
						// does not touch it again.
						MapLite mapLite=((EntityViewPanel)FieldPanel.this).mapLite;
						if(mapLite!=null) {
							mapLite.destroy();
							((EntityViewPanel)FieldPanel.this).mapLite=null;
						}
					}

					//Dealloc
					Controller.getInstance().unbindDrawables(FieldPanel.this);
					// Last step: the scroller and instruction views are removed from this panel.
					FieldPanel.this.removeAllViews();
				}
			}
		}, 800);
	}
	
	/**
	 * Returns true as soon as one non-null field is required, editable and visible according to
	 * its flags at call time. setFields uses the result twice: for the extra table padding before
	 * rows are added, and for the legend row after them.
	 */
	public final boolean hasRequiredFields() {
		if(fields!=null) {
			for(Field field:fields) {
				if(field!=null && field.fieldRequired && field.fieldEditable && field.fieldVisible) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Replaces the panel contents with a new layout for the given fields. A null array only clears
	 * the panel. An empty array builds a table set to INVISIBLE inside the scroller. Each non-null
	 * field is linked to its rows through fieldRow, fieldLabelRow and fieldInstructionRow, and
	 * gets a new requiredIndicator view.
	 */
	public final void setFields(Field[] fields, String fieldOrientation) {
		
		//Save
		this.fields=fields;
		
		//Sanity
		removeAllViews();
		
		//Optimize field orientation
		if(fieldOrientation==null || fieldOrientation.trim().isEmpty() || fieldOrientation.equalsIgnoreCase("auto")) {
			// Phones in portrait stack the label above the component; tablets and landscape put
			// label, dot and component in one row. Any value other than "horizontal" (ignoring
			// case) is treated as stacked, and hints also force stacking.
			if (!Controller.getInstance().isTablet && !Controller.getInstance().isLandscapeMode) {
				fieldOrientation="vertical";
			} else {
				fieldOrientation="horizontal";
			}
		}
		
		//Check
		boolean horizontalOrientation = (!useHints && fieldOrientation.equalsIgnoreCase("horizontal"));
		
		//Table Layout
		if(fields!=null) {
			
			//The table layout
			table=new TableLayout(Controller.getInstance());
			//Apply center to get the handlers on center
			table.setGravity(Gravity.CENTER);
			table.setWillNotDraw(false);
			table.setId(View.generateViewId());
			
			//If we might change children
			LayoutTransition transition = new LayoutTransition();
			// Rows added or hidden later, such as floating label rows, animate within the table.
			table.setLayoutTransition(transition);
			
			//padding
			table.setPadding(0, spacing8, 0, spacing8+(hasRequiredFields() ? requiredPadding : 0));
			
			//Hide children
			table.setVisibility(fields.length>0 ? View.VISIBLE : View.INVISIBLE);
			
			//Get metrics
			DisplayMetrics metrics = DisplayUtilities.metrics;
			
			//Dimensions
			final int maxPixels=(int)((metrics.widthPixels)*0.3f);
			
			//Fields already under monitoring
			Set<Field> monitoredFields=new HashSet<>();
			
			//Add Pairs
			for(final Field field : fields) {
				
				// Null entries produce no rows at all.
				if(field==null) {
					continue;
				}
				
				//Are we size restricted?
				boolean fixedSizeComponent=(
						(field.fieldComponent instanceof AppCompatEditText && field.fieldLength>0) ||
						field.fieldComponent instanceof AppCompatSpinner ||
						field.fieldComponent instanceof Field.DrawingField ||
						field.fieldComponent instanceof Field.ImageField ||
						field.fieldComponent instanceof AppCompatRatingBar ||
						field.fieldComponent instanceof AppCompatCheckBox ||
						field.fieldComponent instanceof SwitchCompat ||
						field.fieldComponent instanceof RadioGroup
					);
				
				//Centered Component
				boolean centeredComponent=(
						field.fieldComponent instanceof Field.DrawingField ||
						field.fieldComponent instanceof Field.ImageField
					);
				
				//Fixed label (radio group, checkbox, switch and slider)
				boolean fixedLabelComponent=(
						field.fieldComponent instanceof RadioGroup ||
						field.fieldComponent instanceof Field.SliderField ||
						field.fieldComponent instanceof AppCompatCheckBox ||
						field.fieldComponent instanceof SwitchCompat
					);

				//Should we include the operand selector?
				final boolean withOperand=(
						field.fieldEditable && showOperandSelector && (field.isDateField() || field.isNumericField()) && !field.isSliderField()
					);
				
				//Instructions?
				boolean hasInstructions=(field.fieldInstruction!=null && !field.fieldInstruction.isEmpty());

				//Should have a visible label
				boolean showFieldLabel=(!useHints || 
						(useHints && 
						(centeredComponent || // Centered
						fixedLabelComponent || //LabeledLabels (bad bad naming)
						(!field.fieldEditable) //Non Editable always have labels
						))); //Fixed Labels also have a label
				
				//Should we to float the label
				boolean showFloatingLabel=(// Hint supported
						(
								(useHints && 
									(field.fieldComponent instanceof AppCompatEditText || 
									field.fieldComponent instanceof AppCompatTextView || 
									field.fieldComponent instanceof AppCompatSpinner)
								)
						) &&
						(!fixedLabelComponent) && //LabeledLabels are ignored (bad bad naming)
						(field.fieldEditable) //Non Editable always have labels
					);
				
				//Do we have a calculation
				if(field.hasCalculation()) {
					// For a calculated field, the component's tag holds the set of variable names
					// it depends on. Each field in this array with a matching name is monitored,
					// and the per-entity reverse map (source field name → calculated field names)
					// gains this field's name once. The map is then stored in Content.calculations
					// and the calculated field is reset to 0. Example: if the total field's tag is
					// {price, qty}, the map gains price→[total] and qty→[total]. Variable names
					// with no matching field are ignored.
					HashMap<String, ArrayList<String>> calculations = Content.getInstance().getCalculations(field.entity.entityName);
					@SuppressWarnings("unchecked")
					Set<String> variables=((TreeSet<String>)field.fieldComponent.getTag());
					for(String variable : variables) {
						for(Field calculationField : fields) {
							if(calculationField!=null && calculationField.fieldName.equals(variable)) {
								//Set this calculation field as monitored
								if(monitoredFields.add(calculationField)) {
									// add returns false for a field already hooked in this build,
									// so a source used by several calculations, or also flagged
									// fieldMonitored, gets its listeners only once.
									setMonitored(calculationField);
								}
								//Calculated field
								if(!calculations.containsKey(calculationField.fieldName)) {
									// The list for a source is created the first time that source
									// is referenced.
									calculations.put(calculationField.fieldName, new ArrayList<String>());
								}
								//Check calculations field
								if(!calculations.get(calculationField.fieldName).contains(field.fieldName)) {
									// The contains check keeps each calculated field listed once
									// per source.
									calculations.get(calculationField.fieldName).add(field.fieldName);
								}
							}
						}
					}
					// The updated map is stored under the entity name, so Content holds this
					// version afterwards.
					Content.getInstance().calculations.put(field.entity.entityName, calculations);
					//Reset value
					field.setValue(0);
				}

				//No label for empty labels or special fields
				if(TextUtils.isEmpty(field.fieldLabel) || field.isSpecialField()) {
					// Label rules up to here: without hints every field gets a fixed label. With
					// hints, only drawing or image fields, radio groups, sliders, checkboxes,
					// switches and non-editable fields keep one. Editable text-view, edit-text and
					// spinner components that are not in that fixed-label group get a floating
					// label instead, which starts hidden. Empty labels and special fields then
					// clear both options.
					showFieldLabel=false;
					showFloatingLabel=false;
				}
				
				//Create the label
				AppCompatTextView fieldLabel = (showFieldLabel || (showFloatingLabel)) ? new AppCompatTextView(Controller.getInstance()) : null;
				
				//Make the row
				TableRow row=new TableRow(Controller.getInstance());
				//Center All items
				row.setGravity(Gravity.CENTER);
				
				//What we got?
				if(field.fieldComponent instanceof CompoundButton) {
					// With hints, a checkbox or switch shows the field label as its own text,
					// styled like the other labels, instead of using a separate label view.
					if(useHints) {
						((CompoundButton)field.fieldComponent).setText(field.fieldLabel);
						setLabelProperties((CompoundButton)field.fieldComponent);
						showFieldLabel=false;
					}
				}
				else if(field.fieldComponent instanceof AppCompatEditText){
					// The label becomes the hint. When the field is visible at build time, a
					// watcher fades the floating label in once field.getValue() is non-empty and
					// fades it out when the value becomes empty. The watcher reads the field value
					// rather than the typed text.
					if(useHints){
						((AppCompatEditText)field.fieldComponent).setHint(field.fieldLabel);
						showFieldLabel=false;
						//Attach Floating Label. Not even for LabeledLabels!
						if(showFloatingLabel && field.isVisible()) {
							// This is the label view created above; it is non-null because
							// showFloatingLabel is true in this branch.
							final AppCompatTextView view=fieldLabel;
							((AppCompatEditText)field.fieldComponent).addTextChangedListener(new TextWatcher() {

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

								@Override
								public void afterTextChanged(Editable s) {
									//Animate the view visible
									if((field.getValue()!=null && !field.getValue().toString().isEmpty())){
										//Show view
										showFloatingLabel(view);
									} else {
										hideFloatingLabel(view);
									}
								}
							});
						}
					}
				}
				else if(field.fieldComponent instanceof AppCompatSpinner){
					//Spinners have an implicit hint
					if(useHints) {
						((AppCompatSpinner)field.fieldComponent).setPrompt(field.fieldLabel);
						// The prompt replaces the label. The spinner's existing item listener is
						// wrapped so that it still runs before the floating label is updated.
						showFieldLabel=false;
						//Attach Floating Label. Not even for LabeledLabels!
						if(showFloatingLabel && field.isVisible()) {
							final OnItemSelectedListener fieldListener = ((AppCompatSpinner)field.fieldComponent).getOnItemSelectedListener();
							// The wrapper calls the captured listener without a null check, so the
							// spinner is expected to have a listener before setFields.
							// setMonitored also wraps whatever listener it finds, so whichever
							// wrapper is attached later runs outermost.
							final AppCompatTextView labelView=fieldLabel;
							((AppCompatSpinner)field.fieldComponent).setOnItemSelectedListener(new OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									//Chain update
									fieldListener.onItemSelected(parent, view, position, id);
									//Check data
									Object value=field.getValue();
									// A non-blank selection shows the label 100 ms later on the UI
									// thread; a blank selection hides it immediately.
									if(value!=null && !value.toString().trim().isEmpty()){
										Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
											public void run() {
												showFloatingLabel(labelView);
											}
										},100);
									} else {
										hideFloatingLabel(labelView);
									}
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {
									//Chain Update
									fieldListener.onNothingSelected(parent);
									//Hide
									hideFloatingLabel(labelView);
								}
							});
						}
					}
				}
				//Shared layout
				if(showFieldLabel || showFloatingLabel) {
					//Main View
					fieldLabel.setText(field.fieldLabel);
					// Labels wrap to at most two lines.
					fieldLabel.setMaxLines(2);
					// Horizontal fixed labels sit right-aligned and vertically centred beside the
					// component; stacked and floating labels sit bottom-left above it.
					fieldLabel.setGravity((horizontalOrientation && !showFloatingLabel) ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.BOTTOM | Gravity.LEFT);
					// Floating labels start GONE and are revealed by showFloatingLabel.
					fieldLabel.setVisibility((showFloatingLabel ? View.GONE : View.VISIBLE));
					// In the horizontal layout, labels of radio groups, sliders, checkboxes and
					// switches are not width-capped.
					if(horizontalOrientation && !showFloatingLabel && !fixedLabelComponent) {
						//Max Dimension, beyond this point ellipsis dots
						fieldLabel.setMaxWidth(maxPixels);
						//Set the ellipsis behavior
						fieldLabel.setEllipsize(TextUtils.TruncateAt.END);
						//Label padding right
						fieldLabel.setPadding(0, 0, spacing4, 0);
					}
					//Allow the option to copy contents to the clipboard
					fieldLabel.setOnLongClickListener(new View.OnLongClickListener() {
						
						// Long-pressing a label copies the field's current value as plain text,
						// with the label as the clip description, and shows a short toast.
						// Returning false leaves the long click unconsumed.
						@Override
						public boolean onLongClick(View v) {
							//Get fieldValue
							Object value=field.getValue();
							// Nothing is copied, and no toast is shown, when the value is null.
							if(value!=null){
								//Copy
								ClipboardManager clipboard=(ClipboardManager)Controller.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText(field.fieldLabel, value.toString());
								clipboard.setPrimaryClip(clip);
								//Message Msg
								String msg=Controller.getInstance().displayUtilities.getStringResource("Value copied to clipboard");
								//Show panel in toast
								final Toast toast=Toast.makeText(Controller.getInstance(), msg, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.BOTTOM,0,0);
								toast.show();
							}
							return false;
						}
					});
					//Apply properties
					setLabelProperties(fieldLabel);
				}
				
				//Enable Monitoring on this field
				if(field.fieldMonitored && monitoredFields.add(field)) {
					// Fields flagged as monitored are hooked here unless the calculation pass
					// above already hooked them.
					setMonitored(field);
				}

				//Component panel
				ViewGroup componentPanel;
				// Drawing and image components are centred in a LinearLayout; when an action
				// button exists, the component takes weight 1 and the button follows it.
				if(centeredComponent) {
					componentPanel=new LinearLayout(Controller.getInstance());
					((LinearLayout)componentPanel).setGravity(Gravity.CENTER);
					if(field.actionButton!=null) {
						componentPanel.addView(field.fieldComponent, wrap_wrap1);
						componentPanel.addView(field.actionButton, wrap_wrap);
					} else {
						componentPanel.addView(field.fieldComponent, wrap_wrap);
					}
				} else {
					// Other components are pinned bottom-left in a RelativeLayout, with the action
					// button pinned bottom-right and the component constrained to the button's
					// left.
					componentPanel=new RelativeLayout(Controller.getInstance());
					RelativeLayout.LayoutParams componentLeft;
					// Wrap width applies to edit texts with a positive fieldLength, spinners,
					// drawing and image fields, rating bars, checkboxes, switches and radio
					// groups; every other component stretches across the panel.
					if(fixedSizeComponent) {
						componentLeft=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					} else {
						componentLeft=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					}
					componentLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					componentLeft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					//Add the action button
					if(field.actionButton!=null) {
						RelativeLayout.LayoutParams componentRight=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						componentRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						componentRight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						// The LEFT_OF rule below needs a real view id to reference the button.
						field.actionButton.setId(View.generateViewId());
						componentLeft.addRule(RelativeLayout.LEFT_OF, field.actionButton.getId());
						componentPanel.addView(field.actionButton, componentRight);
					}
					//With operand selector?
					View componentView=null;
					// withOperand requires showOperandSelector and an editable date or numeric
					// field that is not a slider. The component and an operator spinner then sit
					// side by side in a horizontal LinearLayout that takes the component's slot.
					if(withOperand) {
						//Operand selector
						AppCompatSpinner operandSelector = getOperandSelector(field);
						LinearLayout componentOperand=new LinearLayout(Controller.getInstance());
						componentView=componentOperand;
						componentOperand.setOrientation(LinearLayout.HORIZONTAL);
						componentOperand.addView(field.fieldComponent, wrap_wrap);
						componentOperand.addView(operandSelector, wrap_wrap);
					}
					//Fix componentView
					if(!withOperand) {
						// Otherwise the component itself fills the slot.
						componentView=field.fieldComponent;
					}
					componentPanel.addView(componentView, componentLeft);
				}

				//Required indicator
				field.requiredIndicator = createRequiredIndicator();
				// The indicator is always added so the columns stay aligned; fields that are not
				// both editable and required hide it with INVISIBLE, which keeps its width.
				field.requiredIndicator.setVisibility(field.fieldEditable && field.fieldRequired ? View.VISIBLE : View.INVISIBLE);
				
				//Extra row padding depending on the fieldType
				final int rowPadding=(field.fieldType==Attribute.Type.CHECKBOX || 
										field.fieldType==Attribute.Type.BOOLEAN ||
										field.fieldType==Attribute.Type.RATING ||
										field.fieldType==Attribute.Type.TOGGLE ? spacing2 :
										(field.fieldType==Attribute.Type.CHOICEIMAGE ||
										field.fieldType==Attribute.Type.CHOICECOLOR ||
										field.fieldType==Attribute.Type.SIGNATURE ||
										field.fieldType==Attribute.Type.DRAWING ? spacing6 : 
										(field.fieldType==Attribute.Type.SEEK ||
												field.fieldType==Attribute.Type.RANGE ? spacing2: 0)));
				//Padding bottom
				final int rowPaddingBottom=(field.fieldType==Attribute.Type.CHECKBOX || 
										field.fieldType==Attribute.Type.BOOLEAN ||
										field.fieldType==Attribute.Type.SEEK ||
										field.fieldType==Attribute.Type.RANGE ||
										field.fieldType==Attribute.Type.RATING ||
										field.fieldType==Attribute.Type.TOGGLE ? spacing6 : spacing8);
				
				// DIVIDER fields reserve no width for the required ball on the right.
				int requiredStatusWidth=(field.fieldType==Attribute.Type.DIVIDER ? 0 : requiredBall.getIntrinsicWidth());
				//Padding distribution
				int leftPadding=spacing8;
				// Rows of checkbox, boolean, rating, toggle, seek and range fields get 2dp top
				// padding; image or colour choice, signature and drawing rows get 6dp; others get
				// 0. Bottom padding is 6dp for checkbox, boolean, seek, range, rating and toggle
				// rows, 8dp for the rest, and 0 when an instruction row follows. Right padding is
				// 8dp plus the dot width when stacked or using hints, 12dp when horizontal, minus
				// any action button padding. At density 2 with no button, that is 56px versus
				// 24px.
				int rightPadding=(useHints || (!horizontalOrientation) ? spacing8+requiredStatusWidth-(field.actionButton==null ? 0 : field.actionButton.getPaddingRight()) : spacing12-(field.actionButton==null ? 0 : field.actionButton.getPaddingRight()));
				//Apply paddings
				row.setPadding(leftPadding, rowPadding, rightPadding, (hasInstructions ? 0 : rowPaddingBottom));
				
				//Using 3 components layout
				if(horizontalOrientation && !showFloatingLabel) {
					//Label
					if(showFieldLabel) {
						// The horizontal row has three cells: label, required dot, then the
						// component with weight 1.
						row.addView(fieldLabel, tfill_wrap);
					} else {
						//Replace with "fake" view
						AppCompatTextView fill=new AppCompatTextView(Controller.getInstance());
						// An empty text view keeps the first cell present, so label-less fields
						// still line up with labelled rows.
						row.addView(fill, twrap_wrap);
					}
					//Add
					row.addView(field.requiredIndicator, twrap_wrap);
					// The component cell takes weight 1, so it absorbs the row's remaining width.
					row.addView(componentPanel, tfill_wrap1);
				} else {
					if(showFieldLabel || (showFloatingLabel)) {
						//Left blank in this case
						AppCompatTextView requiredStatusFiller=new AppCompatTextView(Controller.getInstance());
						// The filler is padded and capped to the dot width, so the label in the
						// row above starts where the component below starts.
						requiredStatusFiller.setPadding(requiredStatusWidth, 0, 0, 0);
						requiredStatusFiller.setMaxWidth(requiredStatusWidth);
						// The label row gets the component row's left padding, 12dp on top to
						// separate it from the previous field, and 8dp below for editable choice
						// or image fields.
						Space labelFiller=new Space(Controller.getInstance());
						//Compose
						TableRow labels=new TableRow(Controller.getInstance());
						//Pad the labels upwards
						labels.setPadding(row.getPaddingLeft(), spacing12, 0, (field.fieldEditable && (field.isChoiceField() || field.isImageField())) ? spacing8 : 0);
						labels.addView(labelFiller, twrap_wrap);
						labels.addView(requiredStatusFiller, twrap_wrap);
						labels.addView(fieldLabel, tfill_wrap1);
						//Initial Hidden
						labels.setVisibility((showFloatingLabel ? View.GONE : View.VISIBLE));
						// Floating label rows start GONE and disabled. showFloatingLabel and
						// hideFloatingLabel reach this row through the label's parent, so the
						// label must stay a direct child of this TableRow.
						labels.setEnabled(!showFloatingLabel);
						//Add
						table.addView(labels, tfill);
						//Save the label row
						field.fieldLabelRow=labels;
					}
					//Add
					Space labelSpacer=new Space(Controller.getInstance());
					// The stacked component row keeps the same three cells, with an empty Space in
					// place of the label.
					row.addView(labelSpacer, twrap_wrap);
					row.addView(field.requiredIndicator, twrap_wrap);
					row.addView(componentPanel, tfill_wrap1);
				}
				
				//Add the component
				table.addView(row, tfill);
				
				//Instruction Row?
				if(hasInstructions) {
					//Fillers
					Space requiredStatusFiller=new Space(Controller.getInstance());
					Space labelFiller=new Space(Controller.getInstance());
					//Instruction field
					AppCompatTextView instructionPanel=new AppCompatTextView(Controller.getInstance());
					// HTML is rendered with the controller's image getter and tag handler.
					instructionPanel.setText(Html.fromHtml(field.fieldInstruction, Controller.getInstance().htmlImageGetter, Controller.getInstance().htmlTagHandler));
					instructionPanel.setTextColor(Controller.getInstance().displayUtilities.themeFieldInstructionColor);
					instructionPanel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					instructionPanel.setPadding(0,0,0,0);
					//Containing Panel
					FrameLayout instructionContainer=new FrameLayout(Controller.getInstance());
					instructionContainer.setPadding(spacing6, 0, 0, 0);
					instructionContainer.addView(instructionPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
					//Compose
					TableRow instructionsLayout=new TableRow(Controller.getInstance());
					//Align Top as with the label
					instructionsLayout.setGravity(Gravity.TOP);
					//Distribute padding
					instructionsLayout.setPadding(row.getPaddingLeft(), field.fieldEditable ? (field.isChoiceField() ? spacing8 : 0):spacing8, row.getPaddingRight(), 0);
					//Add the spacers
					instructionsLayout.addView(labelFiller, twrap_wrap);
					instructionsLayout.addView(requiredStatusFiller, twrap_wrap);
					//Instruction Panel
					instructionsLayout.addView(instructionContainer, tfill_wrap1);
					//Save
					field.fieldInstructionRow=instructionsLayout;
					//Add
					table.addView(instructionsLayout, tfill);
				}
				
				//Save the template row
				field.fieldRow=row;
				
				//Initial visibility
				field.setVisible(field.fieldVisible);
				
				//Initialize Field label visibility for those who have float or absent labels
				if(showFloatingLabel && field.isVisible() && field.getValue()!=null) {
					//Show initial
					showFloatingLabel(fieldLabel);
				}
			}
			
			//Any field
			if(hasRequiredFields()) {
				//Required indicators
				AppCompatTextView indicator = new AppCompatTextView(Controller.getInstance());
				// The legend row, added after all fields, shows the shared dot followed by "=
				// required" in gray, right-aligned in the weighted third cell.
				indicator.setText("= "+Controller.getInstance().displayUtilities.getStringResource("required"));
				indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				indicator.setTextColor(Color.GRAY);
				indicator.setCompoundDrawablesWithIntrinsicBounds(requiredBall, null, null, null); 
				indicator.setCompoundDrawablePadding(0);
				indicator.setGravity(Gravity.RIGHT);
				
				//Special FrameLayout to bring out the legend for required indicator
				FrameLayout fieldGroup=new FrameLayout(Controller.getInstance());
				fieldGroup.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
				
				//Final Row
				TableRow requiredlegend=new TableRow(Controller.getInstance());
				// 12dp of space sits above the legend and 12dp to its right.
				requiredlegend.setPadding(0, spacing12, spacing12, 0);
				requiredlegend.addView(new Space(Controller.getInstance()), twrap_wrap);
				requiredlegend.addView(new Space(Controller.getInstance()), twrap_wrap);
				requiredlegend.addView(fieldGroup, twrap_wrap1);
				table.addView(requiredlegend, tfill);
			}
			
			//Scroller Panel
			ScrollerPanel scrollerPanel = new ScrollerPanel(Controller.getInstance(), table);
			//Add to viewport
			addView(scrollerPanel,fill_wrap);
						
			//Add instruction label, if any
			if(!TextUtils.isEmpty(instructions)) {
				// Panel instructions go under the scroller with weight 1, and only when a field
				// array was given.
				addView(createInstructionsPanel(instructions), fill_wrap1);
			}
		}		
	}

	/**
	 * Hooks the component's change event so that new values reach the active content handler, and
	 * does nothing unless that handler is an AbstractContentHandler. Each branch calls any earlier
	 * listener first and then notifies onFieldValueChange, checkConditions and checkCalculations,
	 * in that order. Buttons and photo fields are exceptions, described at their branches. The
	 * branch order matters: a component matching an earlier instanceof test never reaches a later
	 * one. Focus changes are hooked as well.
	 */
	final void setMonitored(final Field field) {
		// The handler type is checked only here; each event re-reads activeContentHandler and
		// casts it at that time.
		if(Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
			//Based on component type
			if(field.fieldComponent instanceof CompoundButton) {
				// The earlier listener comes from field.fieldListener, not from the button, so
				// this replaces any listener set directly on the button.
				final OnCheckedChangeListener fieldListener = (OnCheckedChangeListener)field.fieldListener;
				((CompoundButton)field.fieldComponent).setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						//Chain update
						if(fieldListener!=null) {
							fieldListener.onCheckedChanged(buttonView, isChecked);
						}
						//Update field value, toggles use their own choices
						if(field.fieldType==Attribute.Type.TOGGLE) {
							// Toggles store choices[0] when checked and choices[1] when not; other
							// compound buttons store "true" or "false".
							String[] choices = field.getToggleChoices(field.fieldName);
							field.fieldValue=(isChecked ? choices[0] : choices[1]);
						} else {
							field.fieldValue=Boolean.toString(isChecked);
						}
						//Notify
						((AbstractContentHandler)Content.getInstance().activeContentHandler).onFieldValueChange(field.entity, field.fieldName, field.fieldValue, getFieldsMap());
						//Notify Conditionals
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkConditions(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
						//Notify Calculations
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkCalculations(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
					}
				});
			} else if(field.fieldComponent instanceof AppCompatButton) {
				((AppCompatButton)field.fieldComponent).setOnClickListener(new View.OnClickListener() {
					
					// A click reports the stored fieldValue unchanged and runs neither conditions
					// nor calculations; setOnClickListener replaces any existing click listener.
					@Override
					public void onClick(View v) {
						//Notify
						((AbstractContentHandler)Content.getInstance().activeContentHandler).onFieldValueChange(field.entity, field.fieldName, field.fieldValue, getFieldsMap());
					}
				});
			} else if (field.fieldComponent instanceof Field.SliderField) {
				//Single value slider
				if(field.fieldType==Attribute.Type.SEEK) {
					// SEEK is the single-value seekbar; any other slider is treated as a range
					// seekbar.
					final OnSeekbarChangeListener fieldListener = (OnSeekbarChangeListener) field.fieldListener;
					((CrystalSeekbar)((Field.SliderField)field.fieldComponent).slider).setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
						
						// The single seekbar stores String.valueOf(value), for example "25" for an
						// Integer value of 25.
						@Override
						public void valueChanged(Number value) {
							//Chain update
							if(fieldListener!=null) {
								fieldListener.valueChanged(value);
							}
							//Update field value
							field.fieldValue=String.valueOf(value);
							//Notify
							((AbstractContentHandler)Content.getInstance().activeContentHandler).onFieldValueChange(field.entity, field.fieldName, field.fieldValue, getFieldsMap());
							//Notify Conditionals
							((AbstractContentHandler)Content.getInstance().activeContentHandler).checkConditions(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
							//Notify Calculations
							((AbstractContentHandler)Content.getInstance().activeContentHandler).checkCalculations(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
						}
					});
				} else {
					// Range seekbars store "min:max", for example "10:40" for Integer values 10
					// and 40.
					final OnRangeSeekbarChangeListener fieldListener = (OnRangeSeekbarChangeListener) field.fieldListener;
					((CrystalRangeSeekbar)((Field.SliderField)field.fieldComponent).slider).setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
						
						@Override
						public void valueChanged(Number minValue, Number maxValue) {
							//Chain update
							if(fieldListener!=null) {
								fieldListener.valueChanged(minValue , maxValue);
							}
							//Update field value
							field.fieldValue=minValue + ":" + maxValue;
							//Notify
							((AbstractContentHandler)Content.getInstance().activeContentHandler).onFieldValueChange(field.entity, field.fieldName, field.fieldValue, getFieldsMap());
							//Notify Conditionals
							((AbstractContentHandler)Content.getInstance().activeContentHandler).checkConditions(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
							//Notify Calculations
							((AbstractContentHandler)Content.getInstance().activeContentHandler).checkCalculations(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
						}
					});
				}
			} else if (field.fieldComponent instanceof AppCompatSpinner) {
				//Spinner
				final OnItemSelectedListener fieldListener = ((AppCompatSpinner)field.fieldComponent).getOnItemSelectedListener();
				((AppCompatSpinner)field.fieldComponent).setOnItemSelectedListener(new OnItemSelectedListener() {
					
					// Stores the text of the selected adapter item; whitespace-only items become
					// null, so they are reported as no value.
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						//Chain update
						if(fieldListener!=null) {
							fieldListener.onItemSelected(parent, view, position, id);
						}
						//Update field value
						field.fieldValue=((AppCompatSpinner)parent).getAdapter().getItem(position).toString();
						// A whitespace-only item counts as empty.
						if(field.fieldValue.trim().isEmpty()){
							field.fieldValue=null;
						}
						//Notify
						((AbstractContentHandler)Content.getInstance().activeContentHandler).onFieldValueChange(field.entity, field.fieldName, field.fieldValue, getFieldsMap());
						//Notify Conditionals
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkConditions(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
						//Notify Calculations
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkCalculations(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
					}

					// Clearing the selection nulls the value and reports null.
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						//Chain update
						if(fieldListener!=null) {
							fieldListener.onNothingSelected(parent);
						}
						//Update field state
						field.fieldValue=null;
						//Notify
						((AbstractContentHandler)Content.getInstance().activeContentHandler).onFieldValueChange(field.entity, field.fieldName, null, getFieldsMap());
						//Notify Conditionals
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkConditions(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
						//Notify Calculations
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkCalculations(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
					}
				});
			} else if(field.fieldComponent instanceof RadioGroup) {
				((RadioGroup)field.fieldComponent).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					// The radio group's tag maps each choice value to its button id. The entry
					// whose id equals checkedId supplies the value, and fieldValue stays null when
					// none matches, for example for the -1 that clearCheck reports.
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						//Store value
						field.fieldValue=null;
						//Parse tag
						@SuppressWarnings("unchecked")
						HashMap<String, Integer> radios=(HashMap<String, Integer>) group.getTag();
						//Enumerate
						for(Map.Entry<String, Integer> entry : radios.entrySet()) {
							//Proper extraction
							String value=entry.getKey();
							// The Integer id is unboxed when compared with checkedId, so the ids
							// are compared by value.
							Integer id=entry.getValue();
							//Found?
							if(id==checkedId) {
								//Save
								field.fieldValue=value;
							}
						}
						//Notify
						((AbstractContentHandler)Content.getInstance().activeContentHandler).onFieldValueChange(field.entity, field.fieldName, field.fieldValue, getFieldsMap());
						//Notify Conditionals
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkConditions(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
						//Notify Calculations
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkCalculations(field.entity.entityName, field.fieldName, field.fieldValue, getFieldsMap());
					}
				});
			} else if(field.fieldComponent instanceof Field.PhotoField) {
				((Field.PhotoField)field.fieldComponent).addPhotoChangeListener(new Field.PhotoChangeListener() {
					// The new uri is passed straight through; fieldValue is not updated here.
					@Override
					public void onPhotoChanged(String uri) {
						//Proper extraction
						String value=uri;
						//Notify
						((AbstractContentHandler)Content.getInstance().activeContentHandler).onFieldValueChange(field.entity, field.fieldName, value, getFieldsMap());
						//Notify Conditionals
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkConditions(field.entity.entityName, field.fieldName, value, getFieldsMap());
						//Notify Calculations
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkCalculations(field.entity.entityName, field.fieldName, value, getFieldsMap());
					}
				});
			} else if(field.fieldComponent instanceof Field.ListMultipleField) {
				((Field.ListMultipleField)field.fieldComponent).addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged(Editable s) {
						// Changes made while the component is in its preDrawing state are not
						// reported; otherwise the field's current value is sent, or null when it
						// is blank.
						if(!((Field.ListMultipleField)field.fieldComponent).preDrawing) {
							Object value=field.getValue();
							if(value==null || value.toString().trim().isEmpty()) {
								value=null;
							}
							//Notify
							((AbstractContentHandler)Content.getInstance().activeContentHandler).onFieldValueChange(field.entity, field.fieldName, value, getFieldsMap());
							//Notify Conditionals
							((AbstractContentHandler)Content.getInstance().activeContentHandler).checkConditions(field.entity.entityName, field.fieldName, value, getFieldsMap());
							//Notify Calculations
							((AbstractContentHandler)Content.getInstance().activeContentHandler).checkCalculations(field.entity.entityName, field.fieldName, value, getFieldsMap());
						}
					}
					
				});
			} else if(field.fieldComponent instanceof AppCompatEditText || field.fieldComponent instanceof AppCompatTextView) {
				((TextView)field.fieldComponent).addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					// Sends the text formatted by Content.formatValue for the field's type and
					// decimals, with empty text passed as null. fieldValue is not set here.
					@Override
					public void afterTextChanged(Editable s) {
						//Field value
						String value=Content.getInstance().formatValue(field.fieldName, (s.length() >0 ? String.valueOf(s) : null), field.fieldType, field.fieldDecimals, true);
						//Notify
						((AbstractContentHandler)Content.getInstance().activeContentHandler).onFieldValueChange(field.entity, field.fieldName, value, getFieldsMap());
						//Notify Conditionals
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkConditions(field.entity.entityName, field.fieldName, value, getFieldsMap());
						//Notify Calculations
						((AbstractContentHandler)Content.getInstance().activeContentHandler).checkCalculations(field.entity.entityName, field.fieldName, value, getFieldsMap());
					}
				});
			}
			
			//Chain focus changes
			final OnFocusChangeListener focusListener = field.fieldComponent.getOnFocusChangeListener();
			// Runs after the type-specific hook for every component: any existing focus listener
			// is called first, then onFieldFocusChange is reported.
			field.fieldComponent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					//Chain update
					if(focusListener!=null) {
						focusListener.onFocusChange(v, hasFocus);
					}
					//Focus
					((AbstractContentHandler)Content.getInstance().activeContentHandler).onFieldFocusChange(field.entity, field.fieldName, hasFocus, getFieldsMap());
				}
			});
		}
	}
	
	/**
	 * Shared label style: theme label colour, 14sp sans-serif-light, with fake bold added to the
	 * existing paint flags. It is used for label views and, with hints, for checkbox and switch
	 * text.
	 */
	final void setLabelProperties(TextView view) {
		//Style
		view.setTextColor(Controller.getInstance().displayUtilities.themeFieldLabelColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		view.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		view.setPaintFlags(view.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
	}
	
	/**
	 * Builds a new name-to-field map from the current array on each call, skipping null entries;
	 * when names repeat, the later field wins. Listeners call it once per notification, so each
	 * change event builds up to three maps reflecting the fields at event time. The array itself
	 * must be non-null.
	 */
	public HashMap<String, Field> getFieldsMap() {
		//Control map
		final HashMap<String, Field> fieldsMap=new HashMap<>();
		for(Field field:fields) {
			if(field!=null) {
				fieldsMap.put(field.fieldName, field);
			}
		}
		return fieldsMap;
	}
	
	/**
	 * Only acts when the label is not already VISIBLE, so repeated text changes do not restart the
	 * fade. It makes the parent label row visible and enabled, then fades the label from alpha 0
	 * to 1 over 200 ms in a hardware layer.
	 */
	final void showFloatingLabel(final AppCompatTextView fieldLabel) {
		if(fieldLabel.getVisibility()!=View.VISIBLE) {
			((TableRow)fieldLabel.getParent()).setVisibility(View.VISIBLE);
			((TableRow)fieldLabel.getParent()).setEnabled(true);
			fieldLabel.setAlpha(0f);
			fieldLabel.setVisibility(View.VISIBLE);
			fieldLabel.animate().alpha(1f).withLayer().setDuration(ANIMATION_DURATION).setListener(null).start();
		}
	}
	
	/**
	 * Fades a visible label from 1 to 0 over 200 ms, then sets the label and its parent TableRow
	 * to GONE and disables the row. The end step is skipped if the activity is finishing by then,
	 * and the parent must be the TableRow built in setFields.
	 */
	final void hideFloatingLabel(final AppCompatTextView fieldLabel) {
		//Only when visible
		if(fieldLabel.getVisibility()==View.VISIBLE) {
			fieldLabel.setAlpha(1f);
			//Animate
			fieldLabel.animate().alpha(0f).withLayer().setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
				public void onAnimationEnd(Animator animation) {
					if (!Controller.getInstance().isFinishing()) {
						fieldLabel.setVisibility(View.GONE);
						((TableRow)fieldLabel.getParent()).setVisibility(View.GONE);
						((TableRow)fieldLabel.getParent()).setEnabled(false);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Builds the operator spinner for a field. The displayed list shows =, <, >, and the
	 * less-or-equal, greater-or-equal and not-equal symbols; each position maps to the export
	 * string at the same index in values. For example, picking position 3 sets fieldSelector to
	 * "<=", and clearing the selection resets it to "=". The initial selection is the index of the
	 * field's current selector in values.
	 */
	final AppCompatSpinner getOperandSelector(final Field field) {
		//Displayed comparators
		String[] operands = new String[]{
				String.valueOf('='),
				String.valueOf('<'),
				String.valueOf('>'),
				String.valueOf((char)0x2264),//LTE
				String.valueOf((char)0x2265),//GTE
				String.valueOf((char)0x2260) //NEQ
		};
		//Export values
		final List<String> values=Arrays.asList("=","<",">","<=",">=","<>");

		//Operand selector
		AppCompatSpinner spinner=new AppCompatSpinner(Controller.getInstance());
		// The closed spinner shows 19sp text limited to 2 ems so it stays narrow beside the
		// component; the drop-down rows use the same 19sp size as single-choice items.
		spinner.setAdapter(new ArrayAdapter<String>(Controller.getInstance(), android.R.layout.simple_spinner_item, operands) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final AppCompatTextView view=(AppCompatTextView)super.getView(position, convertView, parent);
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				view.setMaxEms(2);
				return view;
			}
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				final AppCompatCheckedTextView view=(AppCompatCheckedTextView)super.getDropDownView(position, convertView, parent);
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				return view;
			}
		});
		//Listen
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				//Selector
				field.fieldSelector=values.get(position).trim();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				//Default
				field.fieldSelector="=";
			}
		});
		((ArrayAdapter<String>)spinner.getAdapter()).setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		//Set the initial value
		spinner.setSelection(values.indexOf(field.fieldSelector));
		return spinner;
	}	
	
	/**
	 * Static helper that builds the panel-level instructions view: HTML rendered with the
	 * controller's image getter and tag handler, left-aligned at 16sp in the instruction colour,
	 * 12dp padding on the left, right and bottom, and a generated id.
	 */
	static AppCompatTextView createInstructionsPanel(String instructions) {
		final int pad=DisplayUtilities.getPixelsFromDips(12);
		AppCompatTextView instructionsPanel = new AppCompatTextView(Controller.getInstance());
		instructionsPanel.setText(Html.fromHtml(instructions, Controller.getInstance().htmlImageGetter, Controller.getInstance().htmlTagHandler));
		instructionsPanel.setGravity(Gravity.LEFT);
		instructionsPanel.setTextColor(Controller.getInstance().displayUtilities.themeFieldInstructionColor);
		instructionsPanel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		instructionsPanel.setPadding(pad,0,pad,pad);
		instructionsPanel.setId(View.generateViewId());
		return instructionsPanel;
	}

	/**
	 * Each call makes a new text view with the shared dot on its right, capped at the dot's width
	 * so it takes a single narrow cell; setFields sets its visibility per field.
	 */
	final AppCompatTextView createRequiredIndicator() {
		AppCompatTextView requiredIndicator = new AppCompatTextView(Controller.getInstance());
		requiredIndicator.setCompoundDrawablesWithIntrinsicBounds(null, null, requiredBall, null);
		requiredIndicator.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		requiredIndicator.setMaxWidth(requiredBall.getIntrinsicWidth());
		return requiredIndicator;
	}
	
	/**
	 * Frames the field table. A ScrollView holding the table sits inside 12dp side and 8dp
	 * vertical padding, plus a 4dp shadow band at the bottom. onDraw paints the background
	 * rectangle, a gray border and a gradient shadow under it.
	 */
	private class ScrollerPanel extends LinearLayout {
		
		// Scaled dimensions
		Rect rect=new Rect();
		Rect rectS=new Rect();
		/**
		 * Light gray used both for the border and as the opaque end of the shadow gradient.
		 */
		int borderColor=0xFFCCCCCC;
		//Size
		int dimX=spacing12;
		int dimY=spacing8;
		int panelWidth;
		int panelHeight;
		/**
		 * Height of the shadow band, and the extra bottom padding reserved for it.
		 */
		int shadowRadius=spacing4;
		//Position
		float x;
		float y;
		//Paints
		Paint shadowPaint=new Paint();
		Paint fieldpanelPaint;
		Paint linePaint;
		
		public ScrollerPanel(Context context, TableLayout table) {
			super(context);

			//Shadow
			shadowPaint.setAntiAlias(true);
			shadowPaint.setDither(true);
			// Vertical gradient from the border colour at y=0 to transparent at y=shadowRadius,
			// clamped beyond that. It is in canvas coordinates, so onDraw translates to the
			// panel's bottom edge before drawing the shadow rect from y=0.
			shadowPaint.setShader(new LinearGradient(0, 0, 0, shadowRadius, new int[]{borderColor, 0}, null, Shader.TileMode.CLAMP));

			//Fill
			fieldpanelPaint=new Paint();
	        fieldpanelPaint.setAntiAlias(true);
	        fieldpanelPaint.setDither(true);
	        fieldpanelPaint.setColor(Controller.getInstance().displayUtilities.themeFieldPanelBackground);
	        fieldpanelPaint.setStyle(Paint.Style.FILL);

	        //Border
	        linePaint=new Paint();
			// Border lines are drawn 2px wide without anti-aliasing.
			linePaint.setAntiAlias(false);
			linePaint.setDither(false);
			linePaint.setColor(borderColor);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(2f);

			//Leave room for the border and the shadow
			setPadding(dimX,dimY,dimX,dimY+shadowRadius);
			//Self
			setWillNotDraw(false);
			// The earlier setWillNotDraw(false) is what makes onDraw run for this LinearLayout.
			setOrientation(LinearLayout.VERTICAL);
			ScrollView scroller = new ScrollView(context);
			scroller.addView(table, fill_wrap);
			// With fillViewport false, the table keeps its own height inside the scroller instead
			// of stretching to fill it.
			scroller.setFillViewport(false);
			addView(scroller, fill_wrap);
			
			//Id
			setId(View.generateViewId());
		}
		
		/**
		 * The panel spans the padded area, less 1px in each direction. Example at density 2 (dimX
		 * 24, dimY 16, shadow 8) on a 1080x600 view: panelWidth 1080-1-48=1031 and panelHeight
		 * 600-1-8-32=559. Children such as the scroller are drawn after onDraw, so they appear on
		 * top of this background.
		 */
		@Override	
		public void onDraw(Canvas canvas) {
			//Initialize
			super.onDraw(canvas);
			
			panelWidth=getWidth()-1-dimX*2;
			panelHeight=getHeight()-1-shadowRadius-dimY*2;
			
			//Bounds
			rect.set(0, 0, panelWidth, panelHeight);
			// The shadow rect is shifted 1px right, spans the panel width and is shadowRadius
			// tall.
			rectS.set(1, 0, panelWidth+1, shadowRadius);
			
			//Paint the panel background
			canvas.save();
			// Moves the origin into the padding so the rect and lines use panel-relative
			// coordinates.
			canvas.translate(dimX, dimY);
			canvas.drawRect(rect, fieldpanelPaint);
			//Paint the border
			canvas.drawLine(0, 0, 0, panelHeight, linePaint);
			canvas.drawLine(panelWidth, panelHeight, panelWidth, 0, linePaint);
			canvas.drawLine(panelWidth, 0, 0, 0, linePaint);
			canvas.drawLine(0, panelHeight, panelWidth, panelHeight, linePaint);
			canvas.restore();
			
			//Paint the shadow
			canvas.save();
			// Starts the shadow at the panel's bottom edge, where the gradient is opaque gray,
			// fading out downwards.
			canvas.translate(dimX, dimY+panelHeight);
			canvas.drawRect(rectS, shadowPaint);
			canvas.restore();	
		}
	}
}
