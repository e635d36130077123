/*
 * Shows the child entity nodes of a parent entity, either as the top-level list or as a child list
 * under the entity selected in the active list. initList picks the bottom-bar buttons: a
 * delete-mode toggle for a top-level list on local content, or task and detail buttons for a child
 * list. getNodes loads nodes on the calling thread, or offers an offline cached model, then on the
 * UI thread fills items through buildList and showList or replaces them in place on refresh.
 * showList adds parent field labels to the header and task buttons to the footer. The logon and
 * search dialogs are built by a create method and opened by a matching show method; a submitted
 * search runs doSearch. Methods share items, selectedEntity, the deleting flag and the
 * controller's click lock set through lockClick.
 */
package spark.android.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Parcel;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.Attribute;
import spark.client.core.AttributeSchema;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntityListModel;
import spark.client.core.EntitySchema;
import spark.common.core.Utilities;

/* List of entity nodes, shown either as the top level list or as a child list
 * of the selected entity. */
public final class NodeList extends AbstractList {
	/**
	 * The view and dialog fields below are transient, so Java serialization skips them and they
	 * are null after an instance is deserialized.
	 */
	private static final long serialVersionUID = 5l;

	/* Top level delete button visible to user if entity types can be deleted from the device. */
	transient AppCompatImageView deleteButton;
	/* Cancel delete button. */
	transient AppCompatImageView cancelButton;
	/* Map view. */
	transient MapWidget mapWidget;
	/* Dialog for collecting user logon information. */
	transient ActionDialog logonDialog;
	/**
	 * Set by createSearchDialog and opened by showSearchDialog; its cancel runnable sets it back
	 * to null 500 ms after hiding it.
	 */
	transient ActionDialog searchDialog;

	public NodeList(final Entity parent) {
		super(parent);
	}

	@Override
	final void initList() {
		// Runs first because the header bar and bottom bar configured below are used right after
		// it returns.
		super.initList();

		// Vertical stacking puts each parent field label that showList adds on its own row.
		listHeaderBar.setOrientation(LinearLayout.VERTICAL);
		listHeaderBar.setGravity(Gravity.LEFT);

		// Delete button created only for the top level list view.
		if (Content.getInstance().isLocalHandler() && Controller.getInstance().canvas.getChildCount() <= (Controller.getInstance().isSplitScreenMode ? 2 : 1) ) {
			deleteButton = Controller.getInstance().displayUtilities.createActionButton("trash", "Delete");
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					// Ignores taps while the activity is finishing, before the list view or items
					// exist, or while another click holds the lock.
					if (! Controller.getInstance().isFinishing() && (listBox != null) && (items != null) && ! Controller.getInstance().clickLocked) {
						lockClick(true);
						if (! items.isEmpty()) {
							// Each tap flips delete mode; background level 1 marks delete mode and
							// level 0 normal mode, and the status bar turns red while deleting.
							deleting = ! deleting;
							deleteButton.getBackground().setLevel(deleting ? 1 : 0);
							deleteButton.invalidate();
							// The status bar tint is only changed on KitKat (API 19) and later.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								Controller.getInstance().tintManager.setStatusBarTintColor(deleting ?
									Color.parseColor("#EF5350") : Controller.getInstance().displayUtilities.appColor);
							}
						}
						else {
							// With no rows there is nothing to delete, so delete mode is forced
							// off instead of toggled.
							deleting = false;
							deleteButton.getBackground().setLevel(0);
							deleteButton.invalidate();
						}
						// Selection is cleared and every row is rebound so the rows redraw for the
						// new value of deleting.
						selectedEntity = null;
						listBox.getAdapter().notifyDataSetChanged();
						lockClick(false);
					}
				}
			});

			deleteButton.setVisibility(View.VISIBLE);
			// Starts the button at the current mode, so a list rebuilt while deleting is true
			// keeps level 1.
			deleteButton.getBackground().setLevel(deleting ? 1 : 0);

			// When neither branch runs, bottomBarButtons keeps whatever value it had before
			// composeBar is called.
			bottomBarButtons = new AppCompatImageView[] { deleteButton };
		}
		// If there are multiple levels to navigate, the list will be a child list.
		// Create buttons for showing the task list and entity detail view.
		else if (parentEntity != null && Controller.getInstance().activeLists.size() > 1 && Controller.getInstance().getActiveList().isEntityList) {
			final EntityList list = ((EntityList) Controller.getInstance().getActiveList());
			// Stops before any buttons are built; bottomBar.composeBar is then not called either.
			if (list == null) {
				return;
			}
			// Navigation needs mapping support, location services and a parent entity that has a
			// location; any one missing disables it.
			final boolean navigationAvailable = Controller.getInstance().isMappingSupported && Controller.getInstance().hasLocationServices() && (parentEntity.getLocation() != null);

			final AppCompatImageView tasksButton = Controller.getInstance().displayUtilities.createActionButton("tasks", "Task");
			tasksButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					if (! Controller.getInstance().isFinishing() && (listBox != null) && ! Controller.getInstance().clickLocked) {
						list.showTaskList(true, false);
					}
				}
			});
			// Enabled when tasks are not already shown in the footer and the parent type has tasks
			// the current user may execute, or when navigation is available. Example:
			// showTasksOnList true and no parent location gives a disabled, hidden button.
			tasksButton.setEnabled((!showTasksOnList && Content.getInstance().hasTasks(parentEntity.entityName) && Content.getInstance().activeContentHandler.executeAllowed(parentEntity.entityName, Content.getInstance().activeContent.userID)) || navigationAvailable);
			tasksButton.setVisibility(tasksButton.isEnabled() ? View.VISIBLE : View.GONE);

			final AppCompatImageView entityDetailButton = Controller.getInstance().displayUtilities.createActionButton("details", "Detail");
			entityDetailButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					if (! Controller.getInstance().isFinishing() && (listBox != null) && ! Controller.getInstance().clickLocked) {
						list.showEntityDetail();
					}
				}
			});
			// Requires view attributes and a hidden tasks button, so at most one of the two
			// buttons is ever visible.
			entityDetailButton.setEnabled(Content.getInstance().hasViewAttributes(parentEntity.entityName) && (tasksButton.getVisibility() == View.GONE));
			entityDetailButton.setVisibility(entityDetailButton.isEnabled() ? View.VISIBLE : View.GONE);

			// Both buttons are always passed; composeBar receives the gone one as well.
			bottomBarButtons = new AppCompatImageView[] { entityDetailButton, tasksButton };
		}
		bottomBar.composeBar(bottomBarButtons, false);
	}

	// Populate list based on child entities in the entity list model.
	final void buildList(final ArrayList<Entity> values) {
		// Filters and rows are cleared so the list holds only the values passed in.
		items.getFilters().clear();
		items.getFiltersMatchCase().clear();
		items.clear();
		for (final Entity entity : values) {
			// If the entity schema is missing or reading is not allowed, do not include in the list.
			if ((Content.getInstance().getEntitySchema(entity.entityName) == null)
				|| !Content.getInstance().activeContentHandler.readAllowed(entity.entityName, Content.getInstance().activeContent.userID)) {
				// Rejected entities are deallocated, not just skipped, so the caller must not use
				// them afterwards.
				entity.dealloc();
				continue;
			}
			items.addEntity(entity);
		}
		// Turning sorting off keeps rows in the order given, which getNodes may already have
		// sorted.
		items.sortable = false;
	}

	@Override
	final void showList() {
		// A plain call is never treated as a restore.
		showList(false);
	}

	@Override
	final void showList(boolean restoring) {
		// While content is being reset, only the superclass display runs, with no header labels or
		// task footer.
		if (Content.getInstance().reset) {
			super.showList(restoring);
			return;
		}
		// A hidden list builds no header or footer but still reaches super.showList below.
		if (! hidden) {
			final AbstractList list = Controller.getInstance().getActiveList();
			// The labels read values from the active list's selected entity and format them with
			// the parent entity's schema.
			if ((parentEntity != null) && (list != null) && list.isEntityList) {
				final EntityList activeEntityList = (EntityList) list;

				// If the parent entity list has multiple fields, show them all.
				if (listHeaderBar.getChildCount() == 0) {
					// With a single header column there is nothing to show beyond the title.
					if (activeEntityList.headerLabels.size() > 1) {
						final EntitySchema parentSchema = Content.getInstance().getEntitySchema(parentEntity.entityName);

						// Walks the columns from last to first, so the labels appear in reverse
						// column order: columns A, B, C give rows C, B, A.
						for (int i = (activeEntityList.headerLabels.size() - 1); i >= 0; i--) {
							final HeaderLabel headerLabel = activeEntityList.headerLabels.get(i);
							// Skips icon, redlined and group-by columns and hidden columns, except
							// hidden ones that are blank.
							if (headerLabel.isIconHeader || headerLabel.isRedlined || headerLabel.isGroupBy || ((headerLabel.getVisibility() == View.GONE) && !headerLabel.isBlank)) {
								continue;
							}
							// Columns with no value in the selected entity produce no label.
							final Object value = activeEntityList.selectedEntity.entityData.get(headerLabel.colName);
							if (value != null) {
								final AttributeSchema attr = parentSchema.attributes.get(headerLabel.colName);
								final String displayText = Content.getInstance().formatValue(headerLabel.colName, value, attr.getType(), attr.getDecimals(), false);
								// A value whose text equals the entity title is left out so the
								// title is not repeated.
								if (!displayText.equals(Content.getInstance().getEntityTitle(activeEntityList.selectedEntity))) {
									final AppCompatTextView label = new AppCompatTextView(Controller.getInstance());
									// The formatted text is rendered as HTML, so markup in a value
									// is interpreted.
									label.setText(android.text.Html.fromHtml(displayText));
									label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
									label.setTextColor(Controller.getInstance().displayUtilities.themeAppTitleColor);
									label.setFocusable(false);
									label.setFocusableInTouchMode(false);
									label.setClickable(false);
									label.setLongClickable(false);
									label.setSingleLine(true);
									label.setEllipsize(TextUtils.TruncateAt.END);
									// The s65 left padding indents the labels; text is cut to one
									// line ending in an ellipsis.
									label.setPadding(s65, 0, s24, 0);
									label.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

									listHeaderBar.addView(label, MATCH_PARENT, WRAP_CONTENT);
								}
							}
						}
						// The s8-high spacer goes below the labels only when at least one label
						// was added.
						if (listHeaderBar.getChildCount() > 0) {
							listHeaderBar.addView(new android.support.v4.widget.Space(Controller.getInstance()), MATCH_PARENT, s8);
						}
					}
				}
				Controller.getInstance().removeLocationListeners(activeEntityList.navigating);

				// Same permission test as the tasks button in initList, but used when tasks are
				// shown directly on the list.
				if (showTasksOnList && Content.getInstance().hasTasks(parentEntity.entityName) && Content.getInstance().activeContentHandler.executeAllowed(parentEntity.entityName, Content.getInstance().activeContent.userID)) {
					final ArrayList<String> taskNames = Content.getInstance().getTasks(parentEntity.entityName);
					if (! taskNames.isEmpty()) {
						// Display names and icons are parallel arrays indexed like taskNames.
						String[] taskNamesDisplay = new String[taskNames.size()];
						for (int i = 0; i < taskNames.size(); i++) {
							taskNamesDisplay[i] = activeEntityList.getTaskDisplayName(taskNames.get(i), "");
						}
						String[] taskIcons = new String[taskNames.size()];
						for (int i = 0; i < taskNames.size(); i++) {
							taskIcons[i] = Content.getInstance().getTaskImage(parentEntity.entityName, taskNames.get(i));
						}

						// If tasks are configured for the list, show them on the footer.
						final LinearLayout taskPanel = new LinearLayout(Controller.getInstance());
						taskPanel.setOrientation(LinearLayout.VERTICAL);
						taskPanel.addView(new android.support.v4.widget.Space(Controller.getInstance()), new LinearLayout.LayoutParams(MATCH_PARENT, s8));
						for (int i = 0; i < taskNamesDisplay.length; i++) {
							// A null or blank icon name gives a button with no image.
							final BitmapDrawable image = ((taskIcons[i] == null) || (taskIcons[i].trim().length() == 0)) ? null : Controller.getInstance().displayUtilities.getDrawable(taskIcons[i], true, false);
							final AppCompatButton b = createTaskListButton(taskNamesDisplay[i], image);
							b.setBackgroundColor(Controller.getInstance().displayUtilities.appColorDark);
							// The raw task name is kept in the content description because the
							// button text shows the display name, which can differ; the click
							// handler reads it back.
							b.setContentDescription(taskNames.get(i));
							b.setPadding(s24, b.getPaddingTop(), s24, b.getPaddingBottom());

							b.setOnClickListener(new View.OnClickListener() {
								public void onClick(final View view) {
									if (! Controller.getInstance().clickLocked) {
										lockClick(true);
										final String task = b.getContentDescription().toString();

										final boolean taskShowDialog = Content.getInstance().getTaskShowDialog(activeEntityList.selectedEntity.entityName, task);
										if (taskShowDialog) {
											// A dialog is created and shown only when the active
											// list has no task dialog yet, so a second tap does
											// not open another.
											if (activeEntityList.taskDialog == null) {
												activeEntityList.createTaskDialog(task, activeEntityList.selectedEntity);
												activeEntityList.showTaskDialog(task, activeEntityList.selectedEntity, true);
											}
										}
										else if (task.toLowerCase().startsWith("intent://")) {
											Controller.getInstance().runTaskIntent(activeEntityList.selectedEntity, task, null);
										}
										else {
											activeEntityList.setTaskRunnable(task);
											Controller.getInstance().runOnWorkerThread(activeEntityList.taskRunnable);
										}
										// The lock is released once the task is dispatched, not
										// when a worker-thread task finishes.
										lockClick(false);
									}
								}
							});

							b.setGravity(Gravity.CENTER);
							taskPanel.addView(b, fill_wrap);
						}
						taskPanel.addView(new android.support.v4.widget.Space(Controller.getInstance()), new LinearLayout.LayoutParams(MATCH_PARENT, s8));
						// Index 0 puts the task panel above anything already in the footer.
						footer.addView(taskPanel, 0, wrap_wrap);

						footer.setVisibility(View.VISIBLE);
						// Fades the footer in to full opacity using a hardware layer during the
						// animation.
						footer.animate().alpha(1).withLayer().start();
					}
				}
			}
			if (bottomBar != null) {
				// Bottom bar visibility is recomputed after the header and footer changes.
				bottomBar.updateVisibility(NodeList.this);
			}
		}
		super.showList(restoring);
	}

	/**
	 * Builds the dialog but does not open it; showLogonDialog does. The click lock is set on entry
	 * and is not released in this method.
	 */
	final void createLogonDialog() {
		lockClick(true);
		// Preference keys are scoped by content title, e.g. a title Sales gives
		// Sales:**logon**:userid and Sales:**logon**:remember.
		final String useridKey = Content.getInstance().activeContent.contentTitle + ":**logon**:userid";
		final String rememberKey = Content.getInstance().activeContent.contentTitle + ":**logon**:remember";
		final String useridValue = Controller.getInstance().clientPreferences.getString(useridKey, null);
		// Remember Me defaults to the string true when nothing has been saved yet.
		final String rememberValue = Controller.getInstance().clientPreferences.getString(rememberKey, "true");

		final String instruction = Controller.getInstance().displayUtilities.getStringResource("Enter your log in credentials.");

		final Field pictureField = new Field(selectedEntity, "logo", "", null, Attribute.Type.IMAGE, 0, 0, false, false, true, false, null, null, null, null);
		// The user ID field starts with the saved ID, or empty when none was stored.
		final Field userField = new Field(selectedEntity, "userid", "User ID", null, Attribute.Type.TEXT, 0, 0, true, false, true, false, useridValue, null, null, null);
		final Field passwordField = new Field(selectedEntity, "password", "Password", null, Attribute.Type.PASSWORD, 0, 0, true, false, true, false, null, null, null, null);
		final Field rememberField = new Field(selectedEntity, "remember", "Remember Me", null, Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, rememberValue, null, null, null);

		// The picture shows the content image of the current sub-app.
		final String homeIcon = Content.getInstance().contentItems.get(Controller.getInstance().getSubAppIndex()).contentImage;
		final Bitmap pictureImage = Controller.getInstance().displayUtilities.getBitmap(homeIcon, true, true);
		((AppCompatImageView) pictureField.getComponent()).setImageBitmap(pictureImage);

		((AppCompatEditText) userField.getComponent()).setInputType(InputType.TYPE_CLASS_TEXT);
		// Kept so executeRunnable can read the checkbox state when Login is pressed.
		final AppCompatCheckBox rememberCheckBox = (AppCompatCheckBox) rememberField.getComponent();

		// After the panel is built, the checkbox is restyled to 17 sp with the user field's hint
		// color.
		final FieldPanel attrPanel = new FieldPanel(new Field[] { pictureField, userField, passwordField, rememberField }, true, false, "horizontal", instruction);
		((AppCompatCheckBox) rememberField.getComponent()).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		((AppCompatCheckBox) rememberField.getComponent()).setTextColor(((AppCompatEditText) userField.getComponent()).getCurrentHintTextColor());

		// Hides the dialog, then 500 ms later deallocates the field panel held in its tag and
		// clears logonDialog; the null checks make a repeated cancel do nothing.
		final Runnable cancelRunnable = new Runnable() {
			public void run() {
				if (logonDialog != null) {
					showActionDialog(false, null, logonDialog, false);
					Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
						public void run() {
							if (! Controller.getInstance().isFinishing() && (logonDialog != null)) {
								final FieldPanel fieldPanel = (FieldPanel) logonDialog.getTag();
								if(fieldPanel != null) {
									fieldPanel.dealloc();
								}
								logonDialog.setTag(null);
								logonDialog = null;
							}
						}
					}, 500);
				}
			}
		};

		// Both fields are required. On success authentication, the security update, the home
		// update and logon run in that order. On the UI thread the dialog then closes, the logon
		// button becomes Logout and preferences are saved. On failure the dialog stays open and
		// the exception message is shown.
		final Runnable executeRunnable = new Runnable() {
			public void run() {
				if (logonDialog != null) {
					final String user = (String) userField.getValue();
					final String password = (String) passwordField.getValue();
					final boolean remember = rememberCheckBox.isChecked();

					// A missing or empty user ID or password only shows a warning; authenticate is
					// not called.
					if ((user == null) || (user.isEmpty()) || (password == null) || (password.isEmpty())) {
						Controller.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								Controller.getInstance().showWarning(
									Controller.getInstance().displayUtilities.getStringResource("Please enter both your User ID and Password."));
							}
						});
					}
					else {
						try {
							Content.getInstance().authenticate(user, password);
							Content.getInstance().updateSecurity();
							Controller.getInstance().updateHome();
							Controller.getInstance().logon();

							Controller.getInstance().runOnUiThread(new Runnable() {
								public void run() {
									cancelRunnable.run();
									Controller.getInstance().displayUtilities.updateActionButton(
										Controller.getInstance().logonButton, "logout", "Logout", false);

									final SharedPreferences.Editor editor = Controller.getInstance().clientPreferences.edit();
									// The user ID is stored only when Remember Me is checked and
									// removed otherwise; the flag itself is always saved.
									if (remember) {
										editor.putString(useridKey, user);
									}
									else {
										editor.remove(useridKey);
									}
									// Saved as the string true or false, which is the form read
									// back at dialog creation.
									editor.putString(rememberKey, Boolean.valueOf(remember).toString());
									editor.apply();
								}
							});
						}
						catch (final Exception e) {
							Controller.getInstance().reportException(e);
							Controller.getInstance().runOnUiThread(new Runnable() {
								public void run() {
									Controller.getInstance().showWarning(e.getMessage());
								}
							});
						}
					}
				}
			}
		};

		final String dialogTitle = Controller.getInstance().displayUtilities.getStringResource("Log In");
		logonDialog = new ActionDialog(Controller.getInstance(), dialogTitle);

		// The execute runnable is wired to a button labeled Login and the cancel runnable to the
		// dismiss action.
		final ViewGroup buttonPanel = createActionDialogButtons(executeRunnable, cancelRunnable,
			Controller.getInstance().displayUtilities.getStringResource("Login"), logonDialog, false);
		logonDialog.addView(attrPanel, fill_fill1);
		logonDialog.addView(buttonPanel, fill_wrap);
		// The tag holds the field panel so the cancel runnable can deallocate it later.
		logonDialog.setTag(attrPanel);
	}

	final void showLogonDialog(final boolean restoring) {
		// createLogonDialog must run first, since this only displays logonDialog; the content
		// title is the dialog title.
		showActionDialog(true, Content.getInstance().activeContent.contentTitle, logonDialog, restoring);
	}

	/**
	 * Builds, but does not open, the search form for selectedEntity; showSearchDialog opens it.
	 */
	final void createSearchDialog() {
		lockClick(true);
		final Attribute[] searchAttributes = Content.getInstance().getSearchAttributes(selectedEntity.entityName);
		// Keys are per content and entity, and each field appends its name, e.g.
		// Sales:**search**:Order plus :status.
		final String searchSelectorKey = Content.getInstance().activeContent.contentTitle + ":**searchSelector**:" + selectedEntity.entityName;
		final String searchKey = Content.getInstance().activeContent.contentTitle + ":**search**:" + selectedEntity.entityName;
		final String searchRememberKey = Content.getInstance().activeContent.contentTitle + ":**searchRemember**:" + selectedEntity.entityName;

		// One slot more than the attribute count holds the remember field at the end, so
		// searchFields[i] matches searchAttributes[i] for every i below the count.
		final Field[] searchFields = new Field[searchAttributes.length + 1];
		for (int i = 0; i < searchAttributes.length; i++) {
			final Attribute entityAttribute = searchAttributes[i];
			searchFields[i] = new Field(selectedEntity, entityAttribute.name, entityAttribute.label, entityAttribute.instruction,
				entityAttribute.type, entityAttribute.length, entityAttribute.decimals, true, entityAttribute.required,
				entityAttribute.visible, entityAttribute.monitored, null, entityAttribute.choices, entityAttribute.calculation, entityAttribute.pattern);
			// Date and numeric fields restore their saved comparison selector and default to =.
			if (searchFields[i].isDateField() || searchFields[i].isNumericField()) {
				searchFields[i].fieldSelector = Controller.getInstance().clientPreferences.getString(searchSelectorKey + ":" + entityAttribute.name, "=");
			}
		}
		final String rememberValue = Controller.getInstance().clientPreferences.getString(searchRememberKey, "true");
		final Field rememberField = new Field(null, "remember", "Remember Search", null, Attribute.Type.BOOLEAN, 0, 0, true, false, true, false, rememberValue, null, null, null);
		// The remember field is shown only when the entity schema enables it.
		rememberField.setVisible(Content.getInstance().getEntitySchema(selectedEntity.entityName).searchShowRemember);

		searchFields[searchAttributes.length] = rememberField;

		// Database handlers get a fixed wildcard hint; other handlers use the schema's search
		// instructions, localized when present.
		String instruction = Content.getInstance().isDatabaseHandler() ?
				"Enter criteria for retrieving records.  Wildcards ('*') and placeholders ('?') may be used in a search field." :
					Content.getInstance().getSearchInstructions(selectedEntity.entityName);
		if (instruction != null) {
			instruction = Controller.getInstance().displayUtilities.getStringResource(instruction);
		}
		// With no search attributes the instruction is emptied, leaving only the remember field.
		if (searchAttributes.length == 0) {
			instruction = "";
		}

		final AppCompatCheckBox rememberCheckBox = ((AppCompatCheckBox) rememberField.getComponent());
		// Labels are hidden unless the schema's searchShowLabels is set.
		final FieldPanel attrPanel = new FieldPanel(searchFields, !Content.getInstance().getEntitySchema(selectedEntity.entityName).searchShowLabels, true, "horizontal", instruction);
		// Saved values are restored only when the checkbox starts checked; a missing saved value
		// falls back to the attribute's own value.
		if (rememberCheckBox.isChecked()) {
			for (int i = 0; i < searchAttributes.length; i++) {
				final Attribute searchAttr = searchAttributes[i];
				final String fieldValue = Controller.getInstance().clientPreferences.getString(searchKey + ":" + searchAttr.name, searchAttr.value);
				if (fieldValue != null) {
					// The stored text is parsed into a typed value, then formatted for display.
					searchFields[i].setValue(Content.getInstance().formatValue(searchAttr.name, Content.getInstance().parseValue(searchAttr.name, fieldValue, searchAttr.type, searchAttr.decimals, true),
						searchAttr.type, searchAttr.decimals, false));
				}
			}
		}

		// Same deferred cleanup as the logon dialog, applied to searchDialog.
		final Runnable cancelRunnable = new Runnable() {
			public void run() {
				if (searchDialog != null) {
					showActionDialog(false, null, searchDialog, false);
					Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
						public void run() {
							if (! Controller.getInstance().isFinishing() && (searchDialog != null)) {
								final FieldPanel fieldPanel = (FieldPanel) searchDialog.getTag();
								if(fieldPanel != null) {
									fieldPanel.dealloc();
								}
								searchDialog.setTag(null);
								searchDialog = null;
							}
						}
					}, 500);
				}
			}
		};

		final Runnable executeRunnable = new Runnable() {
			public void run() {
				if (searchDialog != null) {
					// Capacity equal to the attribute count with load factor 1 lets each map hold
					// every field without resizing.
					final HashMap<String, String> searchSelections = new HashMap<String, String>(searchAttributes.length, 1);
					final HashMap<String, Object> searchData = new HashMap<String, Object>(searchAttributes.length, 1);

					// Values are remembered only when the box is checked and the remember option
					// is visible.
					final boolean remember = rememberCheckBox.isChecked() && Content.getInstance().getEntitySchema(selectedEntity.entityName).searchShowRemember;

					// Every search field except the remember field adds its selector and value,
					// including null values.
					for(final Field field : searchFields) {
						if (field == rememberField) {
							continue;
						}
						final Object fieldValue = field.getValue();
						searchSelections.put(field.fieldName, field.fieldSelector);
						searchData.put(field.fieldName, fieldValue);
					}

					// Preferences are written only when there is at least one search attribute.
					if (searchAttributes.length > 0) {
						final String searchSelectorKey = Content.getInstance().activeContent.contentTitle + ":**searchSelector**:" + selectedEntity.entityName;
						final String searchKey = Content.getInstance().activeContent.contentTitle + ":**search**:" + selectedEntity.entityName;
						final String searchRememberKey = Content.getInstance().activeContent.contentTitle + ":**searchRemember**:" + selectedEntity.entityName;
						String fieldValue;
						final SharedPreferences.Editor editor = Controller.getInstance().clientPreferences.edit();
						for (int i = 0; i < searchAttributes.length; i++) {
							final Field field = searchFields[i];
							fieldValue = Content.getInstance().formatValue(field.fieldName, field.getValue(), field.fieldType, field.fieldDecimals, true);
							// A non-empty value is stored only when remember is on; otherwise the
							// saved value is removed, so clearing a field or unchecking the box
							// erases it.
							if ((fieldValue != null) && !fieldValue.isEmpty() && remember) {
								editor.putString(searchKey + ":" + field.fieldName, Content.getInstance().formatValue(field.fieldName, fieldValue, field.fieldType, field.fieldDecimals, true));
								if (field.isDateField() || field.isNumericField()) {
									// Only date and numeric fields have their selector saved.
									editor.putString(searchSelectorKey + ":" + field.fieldName, field.fieldSelector);
								}
							}
							else {
								editor.remove(searchKey + ":" + field.fieldName);
							}
						}
						editor.putString(searchRememberKey, Boolean.valueOf(remember).toString());
						editor.apply();
					}

					// Closes the dialog on the UI thread and runs the search 500 ms later, always
					// without case matching.
					Controller.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							cancelRunnable.run();

							Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
								public void run() {
									if (! Controller.getInstance().isFinishing()) {
										doSearch(searchSelections, searchData, false);
									}
								}
							}, 500);
						}
					});
				}
			}
		};
		final String dialogTitle = Controller.getInstance().displayUtilities.getStringResource("Search");
		searchDialog = new ActionDialog(Controller.getInstance(), dialogTitle, false);

		final ViewGroup buttonPanel = createActionDialogButtons(executeRunnable,
			cancelRunnable, Controller.getInstance().displayUtilities.getStringResource("Find"), searchDialog, false);
		searchDialog.addView(attrPanel, fill_fill1);
		searchDialog.addView(buttonPanel, fill_wrap);
		searchDialog.setTag(attrPanel);
	}

	final void showSearchDialog(final boolean restoring) {
		// Requires createSearchDialog to have run; the dialog is titled with the selected entity's
		// title.
		showActionDialog(true, Content.getInstance().getEntityTitle(selectedEntity, false), searchDialog, restoring);
	}

	// Execute search for the selected entity.
	final void doSearch(final HashMap<String, String> searchSelections, final HashMap<String, Object> searchData, final boolean matchCase) {
		// Entities with list attributes get a new result EntityList filled on a worker thread.
		// Otherwise an entity with view attributes opens its detail view directly, and an entity
		// with neither shows nothing.
		if (Content.getInstance().hasListAttributes(selectedEntity.entityName)) {
			final EntityList list = new EntityList(selectedEntity);
			list.selectedEntity = selectedEntity;

			// Attribute names are collected before the worker thread starts.
			final ArrayList<String> listAttributes = new ArrayList<String>(Content.getInstance().getEntitySchema(selectedEntity.entityName).listAttributes.size());
			for (final Attribute att : Content.getInstance().getListAttributes(selectedEntity.entityName)) {
				listAttributes.add(att.name);
			}
			Controller.getInstance().runOnWorkerThread(new Runnable() {
				public void run() {
					lockClick(true);
					// Fetches from position 1 up to the list's row limit; the lock is held during
					// the fetch and released in finally even on error.
					try {
						list.getEntities(listAttributes, searchSelections, searchData, 1, list.rowLimit, matchCase);
					}
					catch (final Exception e) {
						Controller.getInstance().reportException(e);
						Controller.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Error getting entities:") + "\n\n" + Controller.getInstance().getExceptionMessage(e));
							}
						});
					}
					finally {
						lockClick(false);
					}
				}
			}, null);
		}
		else {
			if (Content.getInstance().hasViewAttributes(selectedEntity.entityName)) {
				// After 600 ms, a hidden EntityList for the selected entity opens its detail view
				// without showing a list.
				Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
					public void run() {
						final EntityList list = new EntityList(selectedEntity);
						list.hidden = true;
						list.selectedEntity = selectedEntity;
						list.showEntityDetail();
					}
				}, 600);
			}
			// In this branch the lock is released at once, before the delayed detail view opens.
			lockClick(false);
		}
	}
	// Set the node selection and notify the content handler.
	public final void setNodeSelection(final Entity entity) {
		// The selection is stored even when null; the handler is notified only for a non-null
		// entity once the list view exists.
		this.selectedEntity = entity;

		if ((entity != null) && (listBox != null) && (Content.getInstance().activeContentHandler instanceof AbstractContentHandler)) {
			((AbstractContentHandler) Content.getInstance().activeContentHandler).onEntitySelected(selectedEntity);
		}
	}
	public final void doNodeSelection() {
		// Runs doSearch with null criteria maps, so it needs a non-null selectedEntity.
		doSearch(null, null, false);
	}
	final void getNodes(boolean refresh) {
		if (! Controller.getInstance().isFinishing()) {
			// The title comes from the parent entity, and the node schema size only sets the
			// initial capacity.
			listTitle = Content.getInstance().getEntityTitle(parentEntity, true);
			final ArrayList<Entity> nodes = new ArrayList<Entity>(Content.getInstance().getEntitySchema(parentEntity.entityName).nodes.size());
			// Reset so the UI step below treats an empty string as no error.
			errorMsg = "";

			try {
				// The cache is used only when offline caching is on and the network is
				// unavailable; it is loaded only after the user confirms.
				if (offlineCache && ! Controller.getInstance().isNetworkAvailable()) {
					final String cacheFileName = getFileCacheName(parentEntity);
					final String[] cacheFiles = Controller.getInstance().fileList();
					// The cache file name is looked up among the app's private files.
					if (Arrays.asList(cacheFiles).contains(cacheFileName)) {
						final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								final Parcel parcel = Parcel.obtain();
								try {
									final byte[] marshalled = Utilities.getBytes(Controller.getInstance().openFileInput(cacheFileName));
									parcel.unmarshall(marshalled, 0, marshalled.length);
									// The read position must go back to 0 after unmarshalling, or
									// readSerializable would read from the end of the data.
									parcel.setDataPosition(0);
									final EntityListModel model = (EntityListModel) parcel.readSerializable();

									items.clear();
									buildList(model);
									showList();
								}
								catch (final Exception e) {
									e.printStackTrace();
									Controller.getInstance().reportException(e);
									Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Error getting entities:") + "\n\n" + Controller.getInstance().getExceptionMessage(e));
								}
								finally {
									// The parcel is recycled on success and on error.
									parcel.recycle();
								}
							}
						};
						Controller.getInstance().showConfirm(Controller.getInstance().displayUtilities.getStringResource("The network or server is not available. Do you want to use cached data?"), ok, null);
					}
					else {
						Controller.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("The network or server is not available."));
							}
						});
					}
				}
				else {
					// Online, nodes are fetched for selectedEntity and sorted with
					// entityComparator when the schema's sortNodes is set.
					nodes.addAll(Content.getInstance().getEntityNodes(selectedEntity));

					if (Content.getInstance().getEntitySchema(selectedEntity.entityName).sortNodes) {
						Collections.sort(nodes, Entity.entityComparator);
					}
				}

				// Replace an empty header by a map if the parent entity has a location.
				if (! hidden) {
					// Header and footer content are copied from Content on each load of a visible
					// list.
					headerContent = Content.getInstance().headerContent;
					footerContent = Content.getInstance().footerContent;

					if (((headerContent == null) || headerContent.isEmpty()) && Controller.getInstance().isMappingSupported && Controller.getInstance().hasLocationServices() && (parentEntity.getLocation() != null)) {
						// This widget URI names the MapWidget class as header content.
						headerContent = "widget://spark.android.ui.MapWidget";
					}
				}
			}
			catch (final Exception e) {
				Controller.getInstance().reportException(e);
				// The message is not shown here; the UI step below shows it and deallocates the
				// list.
				errorMsg = Controller.getInstance().getExceptionMessage(e);
			}
			finally {
				// The UI step runs only while items exists, and when not finishing unless this is
				// a refresh.
				if ((refresh || ! Controller.getInstance().isFinishing()) && (items != null)) {
					Controller.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							// An error shows a warning and deallocates this list; non-empty nodes
							// fill the list; empty nodes on a first load show a message or a task
							// list and deallocate; empty nodes on refresh only release the lock.
							if (! errorMsg.isEmpty()) {
								Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource(errorMsg));
								dealloc();
							}
							else if (! nodes.isEmpty()) {
								if (refresh) {
									// On refresh the old entities are deallocated and replaced
									// directly by the new nodes, without the schema and read
									// checks that buildList applies.
									for(int i = 0; i < items.size(); i++) {
										final Entity entity = items.get(i);
										if (entity != null) {
											entity.dealloc();
										}
									}
									items.getFilters().clear();
									items.getFiltersMatchCase().clear();
									items.clear();
									items.addAll(nodes);
									items.sortable = false;
									if (bottomBar != null) {
										bottomBar.updateVisibility(NodeList.this);
									}
								}
								else {
									buildList(nodes);
									showList();
								}
								// The adapter is notified after both the refresh and the
								// first-load case.
								listBox.getAdapter().notifyDataSetChanged();
							}
							else if (! refresh) {
								final AbstractList list = Controller.getInstance().getActiveList();
								if ((list == null) || Controller.getInstance().isMapShowing()) {
									Controller.getInstance().showInformation(Controller.getInstance().displayUtilities.getStringResource("There is no additional information to show."));
								}
								else {
									// Falls back to the previous list when the active list is not
									// an EntityList, then shows its task list.
									final EntityList entityList = (EntityList) (list.isEntityList ? list : Controller.getInstance().getPreviousList());
									if (entityList != null) {
										entityList.showTaskList(true, true);
									}
								}
								dealloc();
							}
							// The click lock is released on every path of the UI step.
							lockClick(false);
						}
					});
				}
			}
		}
	}
	/* Refresh the list of child entity nodes from the entity list model. */
	public final void refreshNodes() {
		// Reloads in refresh mode, which replaces the rows in place instead of rebuilding the
		// view.
		getNodes(true);
	}
	/* Delete the selected node. */
	public final boolean deleteSelectedNode() {
		// Returns false when nothing is selected.
		return deleteNode(selectedEntity);
	}
	/* Delete the specified node. */
	final public boolean deleteNode(final Entity node) {
		if (node == null) {
			return false;
		}
		boolean result;
		// With no rows left, a local handler deletes the whole database; otherwise it deletes the
		// file named after the node's entity.
		if (Content.getInstance().isLocalHandler() && items.isEmpty()) {
			result = ((ContentHandlerLocal) Content.getInstance().activeContentHandler).deleteDatabase();
		}
		else {
			result = ((ContentHandlerLocal) Content.getInstance().activeContentHandler).deleteFile(node.entityName);
		}
		// On success the row is removed 500 ms later on the UI thread; the result is returned
		// before the row is gone.
		if (result) {
			final Runnable r = new Runnable() {
				public void run() {
					if (node != null) {
						// The position is taken before removal so notifyItemRemoved gets the index
						// the row had.
						final int position = items.indexOf(node);
						items.remove(node);
						listBox.getAdapter().notifyItemRemoved(position);
						// When the first row is visible and the last visible position equals the
						// new row count, the floating button is moved.
						if ((floatingActionButton != null) && floatingActionButton.wasShown() && (listBox.getFirstVisiblePosition() == 0) && (listBox.getLastVisiblePosition() == items.size())) {
							floatingActionButton.moveButton(true);
						}
					}
				}
			};
			Controller.getInstance().runOnUiThreadDelayed(r, 500);
		}
		return result;
	}
	/* Update the entity image of the specified node or user data object. */
	final public void setNodeImage(final Entity entity, final String path) {
		entity.setImage(path);
		// All visible rows are redrawn to show the new image.
		listBox.invalidateViews();
	}
	final public void setNodeImage(final String entityName, final String path) {
		// Only the first item with a matching name is updated; no match leaves the list unchanged.
		for (final Object obj : items) {
			final Entity entity = (Entity) obj;
			if (entity.entityName.equals(entityName)) {
				setNodeImage(entity, path);
				break;
			}
		}
	}
	/* Update the entity label of the specified node or user data object. */
	final public void setNodeLabel(final Entity entity, final String label) {
		// All visible rows are redrawn to show the new label.
		entity.setLabel(label);
		listBox.invalidateViews();
	}
	final public void setNodeLabel(final String entityName, final String label) {
		// Updates only the first item whose entity name matches.
		for (final Object obj : items) {
			final Entity entity = (Entity) obj;
			if (entity.entityName.equals(entityName)) {
				setNodeLabel(entity, label);
				break;
			}
		}
	}
	/* Update the entity count of the specified node or user data object. */
	final public void setNodeCount(final Entity entity, final int count) {
		// All visible rows are redrawn to show the new count.
		entity.setCount(count);
		listBox.invalidateViews();
	}
	final public void setNodeCount(final String entityName, final int count) {
		// Updates only the first item whose entity name matches.
		for (final Object obj : items) {
			final Entity entity = (Entity) obj;
			if (entity.entityName.equals(entityName)) {
				setNodeCount(entity, count);
				break;
			}
		}
	}
	/* Adjust the entity count of the specified node or user data object. */
	final public void adjustNodeCount(final Entity entity, final int increment) {
		// Adds the increment to the current count; a negative increment lowers it, e.g. 5 with -2
		// gives 3.
		entity.setCount(entity.getCount() + increment);
		listBox.invalidateViews();
	}
	final public void adjustNodeCount(final String entityName, final int increment) {
		// Adjusts only the first item whose entity name matches.
		for (final Object obj : items) {
			final Entity entity = (Entity) obj;
			if (entity.entityName.equals(entityName)) {
				adjustNodeCount(entity, increment);
				break;
			}
		}
	}
	@Override
	final void dealloc() {
		// Release the delete and cancel buttons.
		Controller.getInstance().unbindDrawables(deleteButton);
		// Drawables are unbound and both references cleared before the superclass releases the
		// rest of the list.
		Controller.getInstance().unbindDrawables(cancelButton);
		deleteButton = null;
		cancelButton = null;

		super.dealloc();
	}
}
