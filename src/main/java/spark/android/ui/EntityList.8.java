package spark.android.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import spark.client.core.Attribute;
import spark.client.core.AttributeSchema;
import spark.client.core.Content;

public final class EntityList extends AbstractList {

    transient String showingFilter; // filter menu being shown

    transient spark.android.ui.FieldPanel filterFields;

    transient AppCompatImageView filterButton;


    // Builds and shows the filter dialog for a column, or for the icon header when isIconHeader is set.
    public final void showFilter(final String colName, String colLabel, boolean isIconHeader) {

        // Only one filter dialog is kept open; a visible one is cancelled before filterPopup is
        // replaced, and onDismiss sets filterPopup back to null.
        if(filterPopup != null && filterPopup.isShowing())
            filterPopup.cancel();
        filterPopup = new AlertDialog.Builder(Controller.getInstance()).create();

        // Does nothing on purpose: the dialog closes itself on any button press, so Cancel just
        // leaves the filters as they were.
        final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int i) { }
        };

        LinearLayout layout = new LinearLayout(Controller.getInstance());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);

        if(isIconHeader) {
            // Image and color filters are stored under these two fixed keys; doit and clear below
            // write the same keys, so the spellings must match.
            Object filterImageValue = items.getFilters().get("***entityImage***");
            Object filterColorValue = items.getFilters().get("***entityColor***");
            final ArrayList<String> visibleImages = new ArrayList<>(4);
            final ArrayList<String> visibleColors = new ArrayList<>(4);
            LinearLayout panel = new LinearLayout(Controller.getInstance()); // image and color table
            panel.setOrientation(LinearLayout.HORIZONTAL);
            panel.addView(new Space(Controller.getInstance()));
            // The color column is built only when there are at least two colors; with one color
            // there is nothing to choose between.
            if(entityColors.size() > 1) {
                LinearLayout panelColors = new LinearLayout(Controller.getInstance());
                panelColors.setOrientation(LinearLayout.VERTICAL);
                panelColors.setVerticalGravity(android.view.Gravity.TOP);
                panelColors.setHorizontalGravity(android.view.Gravity.CENTER);
                for (final String listColor : entityColors) {
                    LinearLayout colorBar = new LinearLayout(Controller.getInstance());
                    // A null or blank color is drawn white; Color.parseColor throws
                    // IllegalArgumentException on any other string it cannot parse.
                    colorBar.setBackgroundColor(Color.parseColor(listColor == null || listColor.trim().isEmpty() ? "#ffffff" : listColor.trim()));
                    colorBar.setPadding(s8, s8, s8, s8); // sets width of color block
                    AppCompatCheckBox check = new AppCompatCheckBox(Controller.getInstance());
                    check.setText("");
                    check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    check.setPadding(s4, s4, s4, s4); // sets 'touch' size
                    // The listener is attached before setChecked below, so the initial check puts
                    // the color into visibleColors. A box left unchecked fires nothing and stays
                    // out of the list.
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Remove before add keeps each color in visibleColors at most once,
                            // however often the box is toggled.
                            visibleColors.remove(listColor);
                            if(isChecked)
                                visibleColors.add(listColor);
                        }
                    });
                    // A missing filter means every color is shown. Otherwise a color counts as
                    // shown when the stored text contains " color,", the form doit writes, e.g. "{
                    // #ff0000, #00ff00,}".
                    check.setChecked(filterColorValue == null || filterColorValue.toString().contains(" " + listColor + ","));
                    AppCompatTextView spacer = new AppCompatTextView(Controller.getInstance()); // spacer between button and text
                    spacer.setText("   ");
                    LinearLayout row = new LinearLayout(Controller.getInstance());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(android.view.Gravity.CENTER);
                    row.addView(colorBar, new LinearLayout.LayoutParams(Controller.getInstance().displayUtilities.itemColorBarWidth, LinearLayout.LayoutParams.MATCH_PARENT)); // sets height of display block
                    row.addView(spacer, wrap_wrap);
                    row.addView(check, wrap_wrap);
                    row.setPadding(0, s4, 0, s4); // give some space between colors
                    panelColors.addView(row, fill_wrap);
                }
                FrameLayout frame = new FrameLayout(Controller.getInstance()); // centers vertically
                frame.addView(panelColors, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                panel.addView(frame, fill_wrap1);
                // The middle Space goes in only when both the color and the image columns are
                // present.
                if(entityImages.size() > 1)
                    panel.addView(new Space(Controller.getInstance()));
            }
            if(entityImages.size() > 1) {
                LinearLayout panelImages = new LinearLayout(Controller.getInstance());
                panelImages.setOrientation(LinearLayout.VERTICAL);
                panelImages.setVerticalGravity(android.view.Gravity.TOP);
                panelImages.setHorizontalGravity(android.view.Gravity.CENTER);
                for (final String listImage : entityImages) {
                    AppCompatImageView image = new AppCompatImageView(Controller.getInstance());
                    image.setBackground(Controller.getInstance().displayUtilities.getDrawable(Controller.getInstance().displayUtilities.getBitmap(listImage, true, true, entitySchema.imageWidth)));
                    image.setPadding(s8, s8, s8, s8); // place on 'touch' size
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    image.setAdjustViewBounds(true);
                    AppCompatCheckBox check = new AppCompatCheckBox(Controller.getInstance());
                    check.setText("");
                    check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    check.setPadding(s4, s4, s4, s4); // sets 'touch' size
                    // Same rule as for colors: remove, then add if checked, so visibleImages holds
                    // each image once, and the initial setChecked fills it.
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            visibleImages.remove(listImage);
                            if(isChecked)
                                visibleImages.add(listImage);
                        }
                    });
                    // A null filter checks every image; otherwise the match uses the " name," form
                    // written by doit.
                    check.setChecked(filterImageValue == null || filterImageValue.toString().contains(" " + listImage + ","));
                    AppCompatTextView spacer = new AppCompatTextView(Controller.getInstance()); // spacer between button and text
                    spacer.setText("   ");
                    LinearLayout row = new LinearLayout(Controller.getInstance());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(android.view.Gravity.CENTER);
                    row.addView(image, wrap_wrap);
                    row.addView(spacer, wrap_wrap);
                    row.addView(check, wrap_wrap);
                    row.setPadding(0, s4, 0, s4); // give some space between images
                    panelImages.addView(row, fill_wrap);
                }
                FrameLayout frame = new FrameLayout(Controller.getInstance()); // centers vertically
                frame.addView(panelImages, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                panel.addView(frame, fill_wrap1);
            }
            panel.addView(new Space(Controller.getInstance()));
            ScrollView scroller = new ScrollView(Controller.getInstance()); // scrolls if entityImages/Color's too large to fit on screen
            scroller.addView(panel, fill_wrap);
            layout.addView(scroller, fill_wrap1);
            final DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int i) {
                    // Skips writing filters when the activity is finishing.
                    if(Controller.getInstance().isFinishing()) return;
                    StringBuilder filteredImages = new StringBuilder();
                    // A filter string is written only when at least one image is unchecked, e.g. 3
                    // images with 2 checked give "{ a, b,}". With all checked an empty string is
                    // passed; with none checked it is "{}".
                    if(!entityImages.isEmpty() && visibleImages.size() < entityImages.size()) {
                        filteredImages.append("{");
                        for(String image : visibleImages)
                            filteredImages.append(" ").append(image).append(",");
                        filteredImages.append("}");
                    }
                    setFiltered("***entityImage***", filteredImages.toString(), false, false);
                    StringBuilder filteredColors = new StringBuilder();
                    // Same rule for colors: an empty string when all are checked, a braced list
                    // otherwise.
                    if(!entityColors.isEmpty() && visibleColors.size() < entityColors.size()) {
                        filteredColors.append("{");
                        for(String color : visibleColors)
                            filteredColors.append(" ").append(color).append(",");
                        filteredColors.append("}");
                    }
                    setFiltered("***entityColor***", filteredColors.toString(), false, false);
                }
            };
            DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int i) {
                    // Clear passes null for both keys, whereas Filter with everything checked
                    // passes an empty string.
                    setFiltered("***entityImage***", null, false, false);
                    setFiltered("***entityColor***", null, false, false);
                }
            };
            filterPopup.setTitle(Controller.getInstance().displayUtilities.getStringResource("Show Selected"));
            filterPopup.setView(layout);
            filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Filter"), doit);
            filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("Clear"), clear);
            filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
        }
        else {
            final AttributeSchema attributeSchema = entitySchema.attributes.get(colName);
            if(attributeSchema != null) {
                // Attributes of type 31 use the same multiple-choice editor as choice attributes.
                if (Attribute.isChoiceAttribute(attributeSchema.getType()) || attributeSchema.getType() == 31) {
                    String instructions = Controller.getInstance().displayUtilities.getStringResource("Select all items to show in the list.");
                    // The selections field always has type 31 whatever the column type, and takes
                    // the column's choices, value, calculation and pattern.
                    final Field filterChoices = new Field(null, "filterChoices", Controller.getInstance().displayUtilities.getStringResource("Selections"), null, 31, 0, 0, true, false, true, false, attributeSchema.getValue(), attributeSchema.getChoices(), attributeSchema.getCalculation(), attributeSchema.getPattern());
                    filterFields = new spark.android.ui.FieldPanel(new Field[]{filterChoices}, true, false, "horizontal", instructions);
                    final DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            setFiltered(colName, null, false, false);
                        }
                    };
                    final DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            if (filterChoices != null) {
                                Object choices = filterChoices.getValue();
                                // A null selection leaves the existing filter unchanged. Here the
                                // fourth argument is true, while the text branch fills it from
                                // Match Case.
                                if (choices != null)
                                    setFiltered(colName, "{" + choices.toString() + "}", false, true);
                            }
                        }
                    };
                    // A stored filter may sit under colName or under colName + "~"; the text
                    // branch below ties the "~" key to Hide. The plain key wins when both exist.
                    Object filterValue = null;
                    if (items.getFilters().containsKey(colName))
                        filterValue = items.getFilters().get(colName);
                    else if (items.getFilters().containsKey(colName + "~"))
                        filterValue = items.getFilters().get(colName + "~");
                    if (filterValue != null) {
                        String value = filterValue.toString();
                        // The enclosing braces that doit adds are removed before the value goes
                        // back into the field, e.g. "{a,b}" becomes "a,b".
                        if (value.startsWith("{") && value.endsWith("}"))
                            value = value.substring(1, filterValue.toString().length() - 1);
                        filterChoices.setValue(value);
                    }
                    else filterChoices.setValue(null);
                    layout.addView(filterFields, fill_wrap);
                    filterPopup.setTitle(Controller.getInstance().displayUtilities.getStringResource("Filter by {0}", new Object[]{colLabel}));
                    filterPopup.setView(layout);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Filter"), doit);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("Clear"), clear);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
                } else if (Attribute.isSliderAttribute(attributeSchema.getType()) || Attribute.isNumericAttribute(attributeSchema.getType()) || Attribute.isDateAttribute(attributeSchema.getType())) {
                    final AppCompatRadioButton less = new AppCompatRadioButton(Controller.getInstance());
                    final AppCompatRadioButton more = new AppCompatRadioButton(Controller.getInstance());
                    // Type 42 shows the slider wording; every other type in this branch shows the
                    // min/max wording.
                    String instructions = Controller.getInstance().displayUtilities.getStringResource(attributeSchema.getType() == 42 ? "Set slider to filter records." : "Set min/max values to filter records.");
                    String type = Attribute.isDateAttribute(attributeSchema.getType()) ? "date" : "value";
                    final Field filterMin = new Field(null, "filterMin", Controller.getInstance().displayUtilities.getStringResource("Min " + type), null, attributeSchema.getType(), attributeSchema.getLength(), attributeSchema.getDecimals(), true, false, true, false, attributeSchema.getValue(), attributeSchema.getChoices(), attributeSchema.getCalculation(), attributeSchema.getPattern());
                    final Field filterMax = new Field(null, "filterMax", Controller.getInstance().displayUtilities.getStringResource("Max " + type), null, attributeSchema.getType(), attributeSchema.getLength(), attributeSchema.getDecimals(), true, false, true, false, attributeSchema.getValue(), attributeSchema.getChoices(), attributeSchema.getCalculation(), attributeSchema.getPattern());
                    final Field filterRange = new Field(null, "filterRange", Controller.getInstance().displayUtilities.getStringResource(attributeSchema.getType() == 30 ? "Range" : "Number"), null, attributeSchema.getType(), attributeSchema.getLength(), attributeSchema.getDecimals(), true, false, true, false, attributeSchema.getValue(), attributeSchema.getChoices(), attributeSchema.getCalculation(), attributeSchema.getPattern());
                    // Slider attributes get one range field. Numeric and date attributes get
                    // separate min and max fields.
                    filterFields = new spark.android.ui.FieldPanel(Attribute.isSliderAttribute(attributeSchema.getType()) ? new Field[]{filterRange} : new Field[]{filterMin, filterMax}, true, false, "horizontal", instructions);
                    less.setText(Controller.getInstance().displayUtilities.getStringResource("Less than"));
                    less.setChecked(false);
                    // Less and More mirror each other. The recursion stops because setChecked to
                    // the value a button already has fires no change.
                    less.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            more.setChecked(!isChecked);
                        }
                    });
                    more.setText(Controller.getInstance().displayUtilities.getStringResource("More than"));
                    // More is the default direction.
                    more.setChecked(true);
                    more.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            less.setChecked(!isChecked);
                        }
                    });
                    final DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            setFiltered(colName, null, false, false);
                        }
                    };
                    final DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            if(Attribute.isSliderAttribute(attributeSchema.getType())) {
                                Object value = filterRange.getValue();
                                if(value != null) {
                                    if(attributeSchema.getType() == 42) {
                                        if(more.isChecked())
                                            value = "{" + value.toString() + ":*}";
                                        else value = "{*:" + value.toString() + "}";
                                    }
                                    else value = "{" + value.toString() + "}";
                                }
                                // An empty slider passes null, which clears the filter just as the
                                // Clear button does.
                                setFiltered(colName, value, false, false);
                            }
                            else {
                                Object min = filterMin.getValue();
                                Object max = filterMax.getValue();
                                String mn, mx;
                                if(Attribute.isDateAttribute(attributeSchema.getType())) {
                                    DateFormat dateFormat;
                                    // Bounds are formatted with the internal format of their type:
                                    // 10 uses the date format, 11 the time format, any other date
                                    // type the timestamp format.
                                    if(attributeSchema.getType() == 10)  dateFormat = Content.getInstance().internalDateFormat;
                                    else if(attributeSchema.getType() == 11)  dateFormat = Content.getInstance().internalTimeFormat;
                                    else dateFormat = Content.getInstance().internalTimestampFormat; // TIMESTAMP
                                    // A missing bound becomes "*", an open end, e.g. min 3 and no
                                    // max give "{3:*}", and no bounds at all give "{*:*}".
                                    mn = min != null ? dateFormat.format((Date) min) : "*";
                                    mx = max != null ? dateFormat.format((Date) max) : "*";
                                } else {
                                    mn = min != null ? min.toString() : "*";
                                    mx = max != null ? max.toString() : "*";
                                }
                                setFiltered(colName, "{" + mn + ":" + mx + "}", false, false);
                            }
                        }
                    };
                    Object filterValue = null;
                    if(items.getFilters().containsKey(colName))
                        filterValue = items.getFilters().get(colName);
                    else if(items.getFilters().containsKey(colName + "~"))
                        filterValue = items.getFilters().get(colName + "~");
                    if(filterValue != null) {
                        String value = filterValue.toString();
                        if(value.startsWith("{") && value.endsWith("}"))
                            value = value.substring(1, filterValue.toString().length() - 1);
                        // Stored ranges are "min:max" with "*" for an open end, the form written
                        // by doit.
                        String[] valueMinMax = value.split(":");
                        if(Attribute.isSliderAttribute(attributeSchema.getType())) {
                            if(attributeSchema.getType() == 42) {
                                // For type 42 the side that is not "*" gives the slider value and
                                // picks the direction: "{*:7}" sets 7 and checks Less.
                                if(!valueMinMax[0].equals("*")) {
                                    filterRange.setValue(valueMinMax[0]);
                                    more.setChecked(true);
                                }
                                if(!valueMinMax[1].equals("*")) {
                                    filterRange.setValue(valueMinMax[1]);
                                    less.setChecked(true);
                                }
                            }
                            else filterRange.setValue(valueMinMax[0] + ":" + valueMinMax[1]);
                        }
                        else {
                            if(!valueMinMax[0].equals("*"))
                                filterMin.setValue(valueMinMax[0]);
                            if(!valueMinMax[1].equals("*"))
                                filterMax.setValue(valueMinMax[1]);
                        }
                    }
                    else {
                        // With no stored filter all three fields are reset, whichever of them this
                        // attribute shows.
                        filterMin.setValue(null);
                        filterMax.setValue(null);
                        filterRange.setValue(null);
                    }
                    // The Less/More choice and its "or equal to" note appear only for type 42. For
                    // other types the two buttons are built but never added.
                    if(attributeSchema.getType() == 42) {
                        RadioGroup lessMore = new RadioGroup(Controller.getInstance());
                        lessMore.setOrientation(LinearLayout.HORIZONTAL);
                        lessMore.addView(less, wrap_wrap);
                        lessMore.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(s24, 0));
                        lessMore.addView(more, wrap_wrap);
                        lessMore.setPadding(s10, s10, s10, 0);
                        lessMore.setGravity(android.view.Gravity.CENTER);
                        AppCompatTextView lessMoreNote = new AppCompatTextView(Controller.getInstance());
                        lessMoreNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        lessMoreNote.setTextColor(0xFF000000);
                        lessMoreNote.setGravity(android.view.Gravity.CENTER);
                        lessMoreNote.setPadding(0, 0, 0, 0);
                        lessMoreNote.setText(Controller.getInstance().displayUtilities.getStringResource("or equal to"));
                        layout.addView(lessMore, fill_wrap);
                        layout.addView(lessMoreNote, fill_wrap);
                    }
                    layout.addView(filterFields, fill_wrap);
                    filterPopup.setTitle(Controller.getInstance().displayUtilities.getStringResource("Filter by {0}", new Object[]{colLabel}));
                    filterPopup.setView(layout);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Filter"), doit);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("Clear"), clear);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
                } else if (Attribute.isTextAttribute(attributeSchema.getType())) {
                    final AppCompatRadioButton show = new AppCompatRadioButton(Controller.getInstance());
                    final AppCompatRadioButton hide = new AppCompatRadioButton(Controller.getInstance());
                    String instructions = Controller.getInstance().displayUtilities.getStringResource("Enter text to filter records.<br>(Note: use * for wildcards)");
                    final Field filterField = new Field(null, "filter", Controller.getInstance().displayUtilities.getStringResource("Filter value"), null, attributeSchema.getType(), attributeSchema.getLength(), attributeSchema.getDecimals(), true, false, true, false, attributeSchema.getValue(), attributeSchema.getChoices(), attributeSchema.getCalculation(), attributeSchema.getPattern());
                    final Field filterMatchCase = new Field(null, "matchCase", Controller.getInstance().displayUtilities.getStringResource("Match Case"), null, 7, 0, 0, true, false, true, false, null, null, null, null);
                    filterFields = new spark.android.ui.FieldPanel(new Field[]{filterField, filterMatchCase}, true, false, "horizontal", instructions);
                    final AppCompatCheckBox matchCase = (AppCompatCheckBox) filterMatchCase.getComponent();
                    show.setText(Controller.getInstance().displayUtilities.getStringResource("Show"));
                    show.setChecked(true);
                    // Show and Hide mirror each other the same way as Less and More.
                    show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            hide.setChecked(!isChecked);
                        }
                    });
                    hide.setText(Controller.getInstance().displayUtilities.getStringResource("Hide"));
                    hide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            show.setChecked(!isChecked);
                        }
                    });
                    final DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            setFiltered(colName, null, false, false);
                        }
                    };
                    final DialogInterface.OnClickListener doit = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            if (filterField != null)
                                setFiltered(colName, filterField.getValue(), hide.isChecked(), matchCase.isChecked());
                        }
                    };
                    Object filterValue = null;
                    // The key that holds the stored filter decides which radio button starts
                    // checked.
                    if (items.getFilters().containsKey(colName)) {
                        show.setChecked(true);
                        filterValue = items.getFilters().get(colName);
                    } else if (items.getFilters().containsKey(colName + "~")) {
                        hide.setChecked(true);
                        filterValue = items.getFilters().get(colName + "~");
                    }
                    if (filterValue != null) {
                        // Unlike the choice and range branches, the stored text is put back into
                        // the field as it is, without removing braces.
                        filterField.setValue(filterValue);
                    }
                    else {
                        filterField.setValue(null);
                        show.setChecked(true);
                    }
                    // Match Case is stored per column as a string; a missing entry gives null,
                    // which parseBoolean treats as false.
                    matchCase.setChecked(Boolean.parseBoolean((String) items.getFiltersMatchCase().get(colName)));
                    RadioGroup showHide = new RadioGroup(Controller.getInstance());
                    showHide.setOrientation(LinearLayout.HORIZONTAL);
                    showHide.addView(show, wrap_wrap);
                    showHide.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(s24, 0));
                    showHide.addView(hide, wrap_wrap);
                    showHide.setPadding(s10, s10, s10, s10);
                    showHide.setGravity(android.view.Gravity.CENTER);
                    layout.addView(showHide, fill_wrap);
                    layout.addView(filterFields, fill_wrap);
                    filterPopup.setTitle(Controller.getInstance().displayUtilities.getStringResource("Filter by {0}", new Object[]{colLabel}));
                    filterPopup.setView(layout);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, Controller.getInstance().displayUtilities.getStringResource("Filter"), doit);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, Controller.getInstance().displayUtilities.getStringResource("Clear"), clear);
                    filterPopup.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"), cancel);
                }
            }
        }

        // Back and outside taps cannot close the dialog, so it closes only through its three
        // buttons, and each of them leads to onDismiss.
        filterPopup.setCancelable(false);

        filterPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // The field panel is released and cleared on every dismissal, so the next
                // showFilter starts without a leftover panel.
                if(filterFields != null) {
                    filterFields.dealloc();
                    filterFields = null;
                }
                filterPopup = null;
                showingFilter = null;
                // Level 0 shows the filter button's image for "no filters", level 1 the image for
                // "filters active".
                filterButton.getBackground().setLevel(items.getFilters().isEmpty() ? 0 : 1); // drawable uses .setLevel to switch images
                filterButton.invalidate();
                // The dialog's views are unbound 800 ms after dismissal rather than at once.
                canvas.postDelayed(new Runnable() {
                    public void run() { Controller.getInstance().unbindDrawables(layout); }
                }, 800);
            }
        });

        // No dialog is shown while the activity is finishing.
        if(!Controller.getInstance().isFinishing())
            filterPopup.show();

        // Records the column whose filter is open; onDismiss sets it back to null.
        showingFilter = colName;
    }
}
