/*
 * Builds a bottom-sheet dialog that shows one row per filterable column of an EntityList, with a
 * tappable name on the left and the current filter value on the right. Rows come first from the
 * list's non-icon header labels, then from the content's extra filter attributes. Tapping either
 * part of a row hands control back to the list through showFilter. When the list reports a new
 * value, setFilterView rewrites that row's text. A Clear All button removes every filter. On
 * cancel or dismiss, a delayed cleanup unlinks the dialog from the list and drops its shared
 * state.
 */
package spark.android.ui;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import spark.client.core.Attribute;
import spark.client.core.AttributeSchema;
import spark.client.core.Content;
import spark.client.core.EntitySchema;
import spark.common.core.Utilities;

@SuppressWarnings("unused")
public class FilterDialog extends BottomSheetDialogFragment {

  /**
   * Maps each filter name to the text view showing its value; it is filled by getFilterView, read
   * by setFilterView and Clear All, and set to null in dealloc, so setFilterView must not run
   * after cleanup.
   */
  private HashMap<String, AppCompatTextView> filterViews = new HashMap<>();

  private EntityList entityList;
  private EntitySchema entitySchema;

  LinearLayout panel;
  AppCompatTextView stats;

  /**
   * Must be called before setupDialog, which reads entityList and entitySchema without null
   * checks; the schema is looked up by the list's parent entity name.
   */
  public void setEntityList(EntityList entityList) {
    this.entityList = entityList;

    entitySchema = Content.getInstance().getEntitySchema(entityList.getParentEntity().entityName);
  }


  /**
   * Cleanup runs 400 ms later on the UI thread. It rotates the list's filter button by 180
   * degrees, clears the list's back-reference to this dialog, and empties the shared fields. Both
   * cancel and dismiss call it.
   */
  private void dealloc() {
    Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
      @Override
      public void run() {
        if (entityList != null) {
          if (entityList.filterButton != null)
            entityList.filterButton.animate().withLayer().rotationBy(180).setListener(null).start();
          entityList.filterDialog = null;
          entityList = null;
        }
        if (filterViews != null) {
          filterViews.clear();
          filterViews = null;
        }
        entitySchema = null;
      }
    }, 400);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    dealloc();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    dealloc();
  }



  /**
   * Shared row layout params: every row is added with tfill, full width and wrap-content height.
   */
  static final TableLayout.LayoutParams tfill = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  static final TableLayout.LayoutParams twrap = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
  /**
   * dateFormatIn parses stored dates of the form yyyy-MM-dd; dateFormatOut re-renders them in the
   * device locale's short style for display.
   */
  static final DateFormat dateFormatIn = new SimpleDateFormat("yyyy-MM-dd");
  static final DateFormat dateFormatOut = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

  @Override
  public void setupDialog(Dialog dialog, int style) {
    super.setupDialog(dialog, style);

    // pad is 12 dp converted to pixels. Padding throughout is in multiples or fractions of it, for
    // example the table's inner padding of pad * 2.
    final int pad = DisplayUtilities.getPixelsFromDips(12);

    final int shadowRadius = DisplayUtilities.getPixelsFromDips(4);

    final Paint shadowPaint = new Paint();
    shadowPaint.setAntiAlias(true);
    shadowPaint.setDither(true);
    // The shadow gradient fades from light grey to transparent over shadowRadius pixels
    // vertically; CLAMP keeps the end colours outside that band.
    shadowPaint.setShader(new LinearGradient(0, 0, 0, shadowRadius, new int[]{0xffcccccc, 0x00000000}, null, Shader.TileMode.CLAMP));

    final Paint fieldpanelPaint = new Paint();
    fieldpanelPaint.setAntiAlias(true);
    fieldpanelPaint.setDither(true);
    fieldpanelPaint.setColor(Controller.getInstance().displayUtilities.themeFieldPanelBackground);
    fieldpanelPaint.setStyle(Paint.Style.FILL);

    final Paint linePaint = new Paint();
    linePaint.setAntiAlias(false);
    linePaint.setDither(false);
    linePaint.setColor(0xffcccccc);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(2);

    TableLayout table = new TableLayout(Controller.getInstance()) {

      Rect rect = new Rect();
      Rect rectS = new Rect();
      int w;
      int h;
      float x;
      float y;

      @Override
      public void onDraw(Canvas canvas) {
        // The box height leaves shadowRadius pixels free at the bottom of the view, so the shadow
        // band drawn below the box still falls inside the table's own bounds.
        w = this.getWidth() - 1;
        h = this.getHeight() - 1 - shadowRadius;

        rect.set(0, 0, w, h);
        rectS.set(1, 0, w + 1, shadowRadius);

        // box
        canvas.drawRect(rect, fieldpanelPaint);
        canvas.drawLine(0, 0, 0, h, linePaint);
        canvas.drawLine(w, h, w, 0, linePaint);
        canvas.drawLine(w, 0, 0, 0, linePaint);
        canvas.drawLine(0, h, w, h, linePaint);

        canvas.save();
        // Moving the origin to the box's bottom edge lets rectS, defined from y = 0, paint the
        // gradient just under the box; save/restore undoes the shift before the children draw.
        canvas.translate(0, h);
        canvas.drawRect(rectS, shadowPaint);
        canvas.restore();

        super.onDraw(canvas);
      }
    };
    table.setGravity(Gravity.CENTER);
    table.setColumnStretchable(1, true);
    table.setGravity(Gravity.CENTER);
    // Without this, a ViewGroup skips onDraw and the custom box and shadow would not appear.
    table.setWillNotDraw(false);
    table.setId(View.generateViewId());
    table.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);

    AppCompatTextView title = new AppCompatTextView(Controller.getInstance());
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    title.setTextColor(Color.BLACK);
    title.setText(Controller.getInstance().displayUtilities.getStringResource("Select a Filter"));
    title.setPadding(pad, pad, pad, pad);
    title.setGravity(Gravity.LEFT);

    stats = new AppCompatTextView(Controller.getInstance());
    stats.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    stats.setTextColor(Controller.getInstance().displayUtilities.getAppColor());
    stats.setPadding(pad, 0, pad, (pad / 2));
    stats.setGravity(Gravity.CENTER);

    // Header labels are walked from last to first, so rows appear in reverse header order;
    // icon-only headers get no row.
    for (int i = entityList.headerLabels.size() - 1; i > -1; i--) {
      final AbstractList.HeaderLabel headerLabel = entityList.headerLabels.get(i);
      if (!headerLabel.isIconHeader) {
        String label = headerLabel.headerText.getText().toString();

        TableRow tr = new TableRow(Controller.getInstance());
        tr.addView(getFilterButton(headerLabel.colName, label));
        tr.addView(getFilterView(headerLabel.colName, label));

        table.addView(tr, tfill);
      }
    }

    // Extra filter attributes follow the header rows. When an attribute's label is empty, its name
    // is case-fixed for display; otherwise the label is localised.
    for (Attribute attribute : Content.getInstance().getFilterAttributes(entityList.getParentEntity().entityName)) {
      String label;
      if (TextUtils.isEmpty(attribute.label))
        label = Utilities.fixCase(attribute.name);
      else
        label = Controller.getInstance().displayUtilities.getStringResource(attribute.label);

      TableRow tr = new TableRow(Controller.getInstance());
      tr.addView(getFilterButton(attribute.name, label));
      tr.addView(getFilterView(attribute.name, label));

      table.addView(tr, tfill);
    }

    // An empty row at the end of the table acts as a spacer.
    table.addView(new TableRow(Controller.getInstance()), tfill);

    AppCompatTextView instruction = new AppCompatTextView(Controller.getInstance());
    instruction.setText(Controller.getInstance().displayUtilities.getStringResource("Select one or more filters for the list."));
    instruction.setGravity(Gravity.LEFT);
    instruction.setTextColor(Controller.getInstance().displayUtilities.themeFieldInstructionColor);
    instruction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    instruction.setPadding(0, pad, 0, pad);

    AppCompatButton apply = new AppCompatButton(Controller.getInstance());
    apply.setBackgroundColor(Color.TRANSPARENT);
    apply.setText(Controller.getInstance().displayUtilities.getStringResource("Close"));
    apply.setTextColor(Controller.getInstance().displayUtilities.getAppColor());
    apply.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });
    apply.setGravity(Gravity.RIGHT);

    AppCompatButton clear = new AppCompatButton(Controller.getInstance());
    clear.setBackgroundColor(Color.TRANSPARENT);
    clear.setText(Controller.getInstance().displayUtilities.getStringResource("Clear All"));
    clear.setTextColor(Controller.getInstance().displayUtilities.getAppColor());
    clear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Keys are copied into a separate list first, so the loop does not walk the live key set
        // while setFiltered runs for each one. The map is then cleared, the filter button's
        // background is reset to level 0, every value view is blanked, and the headers are
        // invalidated so they redraw.
        ArrayList<String> atts = new ArrayList<>();
        atts.addAll(entityList.items.getFilters().keySet());
        for (String att : atts)
          entityList.setFiltered(att, null, false, false);
        entityList.items.getFilters().clear();
        entityList.filterButton.getBackground().setLevel(0);
        for (AppCompatTextView filterView : filterViews.values())
          filterView.setText(null);
        for (AbstractList.HeaderLabel headerLabel : entityList.headerLabels)
          headerLabel.headerText.invalidate();
      }
    });
    clear.setGravity(Gravity.RIGHT);

    RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    clearParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

    RelativeLayout buttonPanel = new RelativeLayout(Controller.getInstance());

    RelativeLayout.LayoutParams applyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    applyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, clear.getId());

    buttonPanel.addView(clear, clearParams);
    buttonPanel.addView(apply, applyParams);

    panel = new LinearLayout(Controller.getInstance());
    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    panel.setLayoutParams(llParams);
    panel.setOrientation(LinearLayout.VERTICAL);

    panel.addView(title);
    panel.addView(stats);
    panel.addView(table);
    panel.addView(instruction);
    panel.addView(buttonPanel);

    panel.setLayoutTransition(new LayoutTransition());

    panel.setPadding(pad, pad, pad, 0);

    // Called once stats has been created and added to the panel.
    entityList.showStats();

    dialog.setContentView(panel);

    // The peek height is set 200 ms later because the panel needs a parent bottom-sheet view and a
    // measurable height, and neither is in place until setContentView has taken effect.
    Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
      @Override
      public void run() {
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) panel.getParent());
        mBehavior.setPeekHeight(DisplayUtilities.getMeasuredHeight(panel));
      }
    }, 200);
  }

  /**
   * Builds the right-aligned, accent-coloured name cell. A null label falls back to the case-fixed
   * name; otherwise the label is localised. On click it passes true as showFilter's third argument
   * only for the single combined name literal.
   */
  private View getFilterButton(final String name, final String label) {
    AppCompatTextView filterName = new AppCompatTextView(Controller.getInstance());
    filterName.setBackgroundColor(Color.TRANSPARENT);
    filterName.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
    filterName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    filterName.setText(label == null ? Utilities.fixCase(name) : Controller.getInstance().displayUtilities.getStringResource(label));
    filterName.setTextColor(Controller.getInstance().displayUtilities.getAppColorAccent());
    filterName.setOnTouchListener(new DisplayUtilities.TouchRippleListener(filterName, Color.GRAY, false, false));
    filterName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        entityList.showFilter(name, label, name.equals("***entityColor******entityImage***"));
      }
    });

    LinearLayout filterNamePanel = new LinearLayout(Controller.getInstance());
    filterNamePanel.setOrientation(LinearLayout.HORIZONTAL);
    filterNamePanel.setGravity(Gravity.RIGHT);

    filterNamePanel.addView(filterName, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    return filterNamePanel;
  }


  /**
   * Builds the value cell, registers it in filterViews under name, and fills it from the list's
   * current filters. It adds 12 dp of left padding and a quarter of that to the bottom. On click
   * it always passes false to showFilter.
   */
  View getFilterView(final String name, final String label) {
    final int pad = DisplayUtilities.getPixelsFromDips(12);

    AppCompatTextView filterView = new AppCompatTextView(Controller.getInstance());
    filterView.setGravity(Gravity.LEFT | Gravity.BOTTOM);
    filterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    filterView.setHorizontallyScrolling(true);
    filterView.setPadding(pad, filterView.getPaddingTop(), filterView.getPaddingRight(), filterView.getPaddingBottom() + pad / 4);
    filterView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        entityList.showFilter(name, label, false);
      }
    });
    filterViews.put(name, filterView);

    Object filterValue = entityList.items.getFilters().get(name);
    boolean hideIt = false;
    if (filterValue == null) {
      // a filter stored under the "~" suffix hides the matching entries
      filterValue = entityList.items.getFilters().get(name + "~");
      if (filterValue != null)
        hideIt = true;
    }

    setFilterView(name, filterValue, hideIt);

    return filterView;
  }

  /**
   * Formats filterValue for the row registered under name. Choice and multi-list values become
   * checkmark bullets. Slider, date and numeric values become a range. Any other value is shown as
   * is. A null value blanks the row.
   */
  void setFilterView(String name, Object filterValue, boolean hideIt) {
    AppCompatTextView filterView = filterViews.get(name);
    if (filterValue != null) {
      AttributeSchema attributeSchema = entitySchema.attributes.get(name);
      if (Attribute.isChoiceAttribute(attributeSchema.getType()) || (attributeSchema.getType() == Attribute.Type.LISTMULTIPLE)) {
        // Surrounding braces are stripped before formatting. For example, {Red|Blue} becomes
        // Red|Blue, then a bullet+Red<br>bullet+Blue HTML string, so each pipe-separated choice
        // sits on its own checked line.
        if (filterValue.toString().startsWith("{") && filterValue.toString().endsWith("}"))
          filterValue = filterValue.toString().substring(1, filterValue.toString().length() - 1);
        final String check = "\u2713";
        String appColor = DisplayUtilities.getColorString(Controller.getInstance().displayUtilities.appColorDark);
        String colorBullet = "<font color='" + appColor + "' style='font-weight:bold'>" + check + "\t" + "</font>";
        String sb = colorBullet + filterValue;
        filterValue = sb.toString().replace("|", "<br>" + colorBullet);
      } else if (Attribute.isSliderAttribute(attributeSchema.getType()) || Attribute.isDateAttribute(attributeSchema.getType()) || Attribute.isNumericAttribute(attributeSchema.getType())) {
        if (filterValue.toString().startsWith("{") && filterValue.toString().endsWith("}"))
          filterValue = filterValue.toString().substring(1, filterValue.toString().length() - 1);

        // Range values are expected as low:high and are split at the first colon. For example,
        // {5:10} gives values 5 and 10, which fill the {0} to {1} resource.
        String sp = filterValue.toString();
        int i = sp.indexOf(':');

        String[] values = new String[]{sp.substring(0, i), sp.substring(i + 1)};

        if (Attribute.isDateAttribute(attributeSchema.getType())) {
          // If parsing fails, the raw strings are kept. If only the second date fails, the first
          // has already been reformatted.
          try {
            values[0] = dateFormatOut.format(dateFormatIn.parse(values[0]));
            values[1] = dateFormatOut.format(dateFormatIn.parse(values[1]));
          } catch (ParseException e) {
            // swallow
          }
        }
        filterValue = Controller.getInstance().displayUtilities.getStringResource("{0}  to  {1}", values);
      }

      // The result is rendered as HTML so the bullet colour and bold styling apply. Hidden filters
      // get the localised (hide) suffix in italics.
      filterView.setText(Html.fromHtml(filterValue.toString() + (hideIt ? Controller.getInstance().displayUtilities.getStringResource(" <i>(hide)</i>") : "")));
    } else {
      filterView.setText(null);
    }

    // Changing the text can change the panel's height, so the peek height is re-measured. This is
    // skipped before setupDialog has built the panel.
    if (panel != null) {
      BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) panel.getParent());
      mBehavior.setPeekHeight(DisplayUtilities.getMeasuredHeight(panel));
    }
  }
}
