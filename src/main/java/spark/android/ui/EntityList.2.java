package spark.android.ui;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.support.v4.widget.Space;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.common.core.Utilities;

public final class EntityList extends AbstractList {

	static final String iconSymbol = " \u2588\u2588 ";

	transient AppCompatImageView distanceButton;
	transient AppCompatImageView mapButton;
	transient boolean navigating = false;
	transient int totalRecords = 0;
	transient ArrayList<String> listAttributes;
	transient HashMap<String, String> listSelections;
	transient HashMap<String, Object> listSelectionData;
	transient boolean listSelectionMatchCase;
	transient boolean isAutoLoad;
	transient Runnable taskRunnable = null;
	transient Entity insertEntity;
	transient String insertTask;

	@Override
	final void showList(boolean restoring) {
		if (Content.getInstance().reset)
			super.showList(restoring);
		else {
			boolean showingWebView = false;
			Attribute[] attrs = Content.getInstance().getListAttributes(parentEntity.entityName);
			String columnName;
			if (attrs.length > 0 && items != null) {
				Attribute attr = getFirstVisibleAttribute(attrs);
				// A single list column with exactly one non-null row, on a schema capped at one
				// row, whose first visible attribute has type 23, 13 or 21 is shown as a web view
				// instead of rows. If that view cannot be built the list is deallocated and
				// nothing below runs.
				if (attr != null && attrs.length == 1 && items.size() == 1 && items.get(0) != null && Content.getInstance().getEntitySchema(parentEntity.entityName).rowLimit == 1 && (attr.type == 23 || attr.type == 13 || attr.type == 21)) {
					showingWebView = buildWebView(attr, restoring);
					if (!showingWebView) {
						dealloc();
						return;
					}
				}
				//set up header bar
				headerLabels.clear();
				boolean visible = Content.getInstance().getEntitySchema(parentEntity.entityName).showHeaders;
				if (visible) {
					if (Content.getInstance().getEntitySchema(parentEntity.entityName).showImageHeader) {
						ArrayList<String> countColor = new ArrayList<String>(4);
						ArrayList<String> countImage =  new ArrayList<String>(4);
						for (Entity entity: items) {
							if (entity != null) {
								if (entity.getColor() != null && !entity.getColor().trim().isEmpty() && !countColor.contains(entity.getColor()))
									countColor.add(entity.getColor());
								if (entity.getImage() != null && !entity.getImage().trim().isEmpty() && !countImage.contains(entity.getImage()))
									countImage.add(entity.getImage());
							}
						}
						// an icon column only when the rows differ in color or image
						if (countColor.size() > 1 || countImage.size() > 1) {
							// The icon column's name joins the color and image keys so that
							// updateHeaderLabels can recognise it and show its filter mark for
							// either key.
							HeaderLabel iconHeader = new HeaderLabel("***entityColor******entityImage***", iconSymbol);
							LinearLayout.LayoutParams params;
							// The spacer is 20 dips wide when rows differ in color and 16 dips
							// when only images differ.
							listHeaderBar.addView(new Space(Controller.getInstance()), params = new LinearLayout.LayoutParams(DisplayUtilities.getPixelsFromDips(countColor.size() > 1 ? 20.0F : 16.0F), LinearLayout.LayoutParams.WRAP_CONTENT));
							listHeaderBar.addView(iconHeader, wrap_wrap);
						}
						countColor.clear();
						countImage.clear();
					}
					for (Attribute columnAttr : attrs) {
						columnName = columnAttr.name;
						String columnLabel = columnAttr.label;
						if (columnLabel == null)
							columnLabel = Controller.getInstance().displayUtilities.getStringResource(Utilities.fixCase(columnName));
						else if (!columnLabel.isEmpty())
							columnLabel = Controller.getInstance().displayUtilities.getStringResource(columnLabel);
						else
							columnLabel = "";
						HeaderLabel headerLabel = new HeaderLabel(columnName, columnLabel);
						// Columns of type 23 or 34 and invisible attributes still get a header
						// label, but it is hidden.
						headerLabel.setVisibility(columnAttr.type == 23 || columnAttr.type == 34 || !columnAttr.visible ? View.GONE : View.VISIBLE);
						
						// A blank label hides the column even when its attribute is visible.
						if (columnLabel.trim().isEmpty()) {
							headerLabel.setVisibility(View.GONE);
							headerLabel.isBlank = true;
						}
						// The group-by column is hidden because rows are already grouped by it.
						if (entitySchema != null && columnName.equals(entitySchema.groupBy)) {
							headerLabel.setVisibility(View.GONE);
							headerLabel.isGroupBy = true;
						}
						// With a single column, a header that repeats the list title is hidden.
						// The match ignores case and surrounding spaces.
						if (attrs.length == 1) {
							if (listTitle != null && columnLabel.trim().equalsIgnoreCase(listTitle.trim()))
								headerLabel.setVisibility(View.GONE);
						}
						listHeaderBar.addView(headerLabel, wrap_wrap2);
					}
				}
				// Headers are never shown over an empty list, even when the schema asks for them.
				if (items.isEmpty())
					visible = false;
				if (visible) {
					listHeaderBar.setVisibility(LinearLayout.VISIBLE);
				} else
					listHeaderBar.setVisibility(LinearLayout.GONE);
			}

			if (!restoring && !showingWebView) {
				// This runs one second later, so it checks again that the activity is alive and
				// the view still exists. Stats are shown only when auto-load is off, the last row
				// is off screen and fewer rows are loaded than totalRecords.
				Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
					@Override
					public void run() {
						if (!Controller.getInstance().isFinishing() && distanceButton != null) {
							String navigatingKey = Content.getInstance().activeContent.contentTitle + ":**navigating**:" + parentEntity.entityName;
							boolean wasNavigating = Controller.getInstance().clientPreferences.getBoolean(navigatingKey, false);
							if (wasNavigating) {
								Controller.getInstance().clientPreferences.edit().putBoolean(navigatingKey, false);
								Controller.getInstance().clientPreferences.edit().apply();
							}
							if (!isAutoLoad && listBox.getLastVisiblePosition() < items.size() - 1 && items.size() < totalRecords) {
								showStats();
							}
						}
					}
				}, 1000);
			}


			super.showList(restoring);
		}
	}

	public final void resort() {
		// Grouping turns on once any row carries a group key. It is never turned off here.
		if (!items.sortByGroup) {
			for (Entity entityRecord: items) {
				if (entityRecord.entityData.containsKey("***entityGroup***")) {
					items.sortByGroup = true;
					break;
				}
			}
		}
		items.reallocateIndexes();
		// This re-applies the current sort column without flipping the order.
		sort(items.sortColumn, false);
	}

	final void sort(String colName, boolean switchOrder) {
		if (items != null) {
			// With no list attributes nothing is sorted, and the adapter and headers are not
			// refreshed.
			if (Content.getInstance().getListAttributes(parentEntity.entityName).length == 0)
				;
			else if (items.sortable || items.sortByGroup || items.sortByDistance) {
				// While navigating, rows are ordered by distance from the last known location and
				// colName is ignored. Without a location fix the order stays as it is.
				if (navigating) {
					Location location = Controller.getInstance().getLastKnownLocation();
					if (location != null) {
						double[] latLon = new double[] {location.getLatitude(), location.getLongitude()};
						items.sortByColumn(null, latLon, false);
					}
				} else if (items.sortable || items.sortByGroup) {
					AppCompatTextView text = null;
					boolean updateSortTip = false;
					boolean switching = false;
					boolean firstTime = false;
					// A null column marks the initial sort: it uses the first visible attribute in
					// its type's default direction, and no toast is shown.
					if (colName == null) {
						firstTime = true;
						Attribute attr = getFirstVisibleAttribute(Content.getInstance().getListAttributes(parentEntity.entityName));
						if (attr != null) {
							colName = attr.name;
							items.sortAscending = items.sortAscending(attr.type);
						}
					}
					if (colName != null) {
						// Image and color groupings are always ascending and never toggled.
						if (colName.equals("***entityImage***") || colName.equals("***entityColor***")) {
							switchOrder = false;
							items.sortAscending = true;
						}
						if (items.sortColumn == null || !colName.equals(items.sortColumn))
							updateSortTip = true;
						// This counts as switching when the caller flipped the order or picked a
						// different column.
						if (!firstTime && (switchOrder || updateSortTip))
							switching = true;
						items.sortByColumn(colName, null, switchOrder);
						text = new AppCompatTextView(Controller.getInstance());
						if (colName.equals("***entityImage***"))
							text.setText(Controller.getInstance().displayUtilities.getStringResource("Grouped by image"));
						else if (colName.equals("***entityColor***"))
							text.setText(Controller.getInstance().displayUtilities.getStringResource("Grouped by color"));
						else if ((switching || (firstTime && headerLabels != null))) {
							for (HeaderLabel headerLabel : headerLabels) {
								if (headerLabel.colName.equals(colName)) {
									String t = headerLabel.headerText.getText().toString().trim();
									if (!t.isEmpty()) {
										text.setText(Controller.getInstance().displayUtilities.getStringResource("Sorted by {0} ", new Object[] {t}));
										// An empty list gets no sort arrow.
										text.setCompoundDrawablesWithIntrinsicBounds(null, null, items.isEmpty() ? null : (items.sortAscending ? sortInd_ascending : sortInd_descending), null);
									}
									break;
								}
							}
						}

						// The toast appears only for user-initiated sorts that produced a message.
						if (!firstTime && text.getText() != null && !text.getText().toString().isEmpty()) {
							text.setBackgroundResource(android.R.drawable.toast_frame);
							text.setTextColor(Color.WHITE);

							Toast toast = Toast.makeText(Controller.getInstance(), "", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(text);
							toast.show();
						}
					}

				}
				if (listBox != null)
					listBox.getAdapter().notifyDataSetChanged();
				updateHeaderLabels();
			}
		}
	}



	final void updateHeaderLabels() {
		if (listHeaderBar != null && listHeaderBar.getVisibility() == View.VISIBLE && headerLabels != null && !headerLabels.isEmpty() && items != null) {
			String col;
			Drawable filtered;
			Drawable sorted;
			for (HeaderLabel headerLabel: headerLabels) {
				// Columns with blank text keep their current drawables.
				if (!headerLabel.headerText.getText().toString().trim().isEmpty()) {
					col = headerLabel.headerText.getContentDescription().toString();
					// The sort arrow appears only on the sorted column, and only while the list is
					// sortable or grouped.
					if (isSortedBy(col) && (items.sortable || items.sortByGroup))
						sorted = items.sortAscending ? sortInd_ascending : sortInd_descending;
					else
						sorted = null;
					if (items.isFiltered(col))
						filtered = filterInd;
					else
						filtered = null;
					if (col.equals("***entityColor******entityImage***")) {
						filtered = null;
						if (items.isFiltered("***entityColor***") || items.isFiltered("***entityImage***"))
							filtered = filterInd;
					}
					headerLabel.headerText.setCompoundDrawablesWithIntrinsicBounds(filtered, null, sorted, null);
				}
			}
			listHeaderBar.invalidate();
		}

	}


	public final void refreshList() {
		try {
			// The refresh indicator is set on the UI thread, the fetch runs on a pool thread, and
			// the indicator is cleared back on the UI thread. The fetch restarts at record 1 with
			// rowLimit rows, using the last stored attributes and selections.
			Controller.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (swipeRefresh) {
						if (listLayout != null)
							((SwipeRefreshLayout) listLayout).setRefreshing(true);
						swipeRefreshing = true;
					} else
						Controller.getInstance().setProgressVisible(true);
					Controller.getInstance().runOnPoolThread(new Runnable() {
						@Override
						public void run() {
							getEntities(listAttributes, listSelections, listSelectionData, 1, rowLimit, listSelectionMatchCase);
							Controller.getInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (swipeRefresh) {
										if (listLayout != null)
											((SwipeRefreshLayout) listLayout).setRefreshing(false);
										swipeRefreshing = false;
									} else
										Controller.getInstance().setProgressVisible(false);
								}});
						}});
				}});
		} catch (Exception e) {
			Controller.getInstance().reportException(e);
		}
	}

	/**
	 * The selection is stored even when it is null. A null entity then triggers no callback and no
	 * scroll.
	 */
	public final void setEntitySelection(final Entity entity) {
			selectedEntity = entity;
			if (entity != null) {
				if (Content.getInstance().activeContentHandler instanceof AbstractContentHandler) 
					((AbstractContentHandler) Content.getInstance().activeContentHandler).onEntitySelected(entity);
				if (listBox != null) {
					int position = listBox.positionOf(entity);
					int firstPos = listBox.getFirstVisiblePosition();
					int lastPos = listBox.getLastVisiblePosition();
					// The list scrolls only when the selected row is outside the visible range.
					if ((position < firstPos || position >  lastPos)) {
						Controller.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listBox.scrollToPosition(position);
							}
						});
					}
				}
			}
	}

	public final void doEntitySelection() {
		// Clicks stay locked while the selection is handled. On the node path the lock is released
		// on the worker thread once the nodes have loaded.
		lockClick(true);
		if (Content.getInstance().hasNodes(selectedEntity.entityName)) {
			final NodeList nodeList = new NodeList(selectedEntity);
			nodeList.selectedEntity = selectedEntity;
			nodeList.hidden = !Content.getInstance().hasVisibleNodes(selectedEntity.entityName);
			Controller.getInstance().runOnWorkerThread(new Runnable() {
				@Override
				public void run() {
					nodeList.getNodes(false);
					// For hidden nodes the first node is selected automatically once loaded. With
					// no nodes nothing happens.
					if (nodeList.hidden) {
						Controller.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (nodeList.items.size() > 0) {
									nodeList.selectedEntity = nodeList.items.get(0);
									nodeList.doNodeSelection();
								}
							}
						});
					}
					lockClick(false);
				}
			});
		} else {
			Attribute[] attrs = Content.getInstance().getListAttributes(selectedEntity.entityName);
			for (Attribute attr: attrs) {
				if (attr.type == 23) {
					String content = (String) selectedEntity.entityData.get(attr.name);
					if (content != null) {
						if (content.toLowerCase().startsWith("widget://")) {
							NodeList nodeList = new NodeList(selectedEntity);
							nodeList.selectedEntity = selectedEntity;
							nodeList.listTitle = Content.getInstance().getEntityTitle(selectedEntity, true);
							nodeList.footerContent = content;
							nodeList.showList();
						} else if (content.toLowerCase().startsWith("http://") || content.toLowerCase().startsWith("https://")) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
							Controller.getInstance().startActivity(browserIntent);
						} else {
							final String title = Content.getInstance().getEntityTitle(selectedEntity, true);
							Controller.getInstance().showWebDialog(title, content, null, null, false, true, false);
						}
						lockClick(false);
						return;
					}
				}
			}
			// Precedence is: tasks the user may execute, then actionable fields, then a detail
			// view, then a map.
			if (Content.getInstance().hasTasks(selectedEntity.entityName) && Content.getInstance().activeContentHandler.executeAllowed(selectedEntity.entityName, Content.getInstance().activeContent.userID))
				showTaskList(true, true);
			else if (hasActionableFields()) {
				showTaskList(true, true);
			} else if (Content.getInstance().hasViewAttributes(selectedEntity.entityName))
				showEntityDetail();
			else {
				boolean hasLocation = selectedEntity.getLocation() != null && !selectedEntity.getLocation().isEmpty();
				if (hasLocation) {
					String label = Content.getInstance().getEntityTitle(selectedEntity, true);
					Controller.getInstance().showOnMap(label, selectedEntity, false);
				} else {
					String value;
					for (Attribute attr: attrs) {
						int type = attr.type;
						// Only the first spatial attribute with a value is used. The loop stops
						// there even when the map button is disabled or location services are
						// missing.
						if (Attribute.isSpatialAttribute(type)) {
							value = (String) selectedEntity.entityData.get(attr.name);
							if (value != null) {
								if (mapButton.isEnabled() && Controller.getInstance().hasLocationServices()) {
									final String attrValue = value;
									Controller.getInstance().runOnPoolThread(new Runnable() {
										@Override
										public void run() {
											try {
												// type 17 holds an address that is geocoded first
												String latLon = Utilities.standardizeLatLon(type == 17 ? Controller.getInstance().getLatLonFromAddress(attrValue, true, true) : attrValue);
												// A failed lookup or an empty result shows nothing.
												// Lookup exceptions are dropped without a message.
												if (latLon != null && !latLon.isEmpty()) {
													Controller.getInstance().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															try {
																String label = Content.getInstance().getEntityTitle(selectedEntity, true);
																Controller.getInstance().showOnMap(label, selectedEntity, false);
															} catch (Exception e) {
																Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Unable to show this location on a map."));
															}
														}});
												}
											} catch (Exception e) {
											}

										}});
								}
								break;
							}
						}
					}
				}
				lockClick(false);
			}
		}
	}

	final boolean hasActionableFields() {
		boolean hasFields = false;
		int attrType;
		Object value;
		boolean attrVisible;
		Attribute[] listAttributes = Content.getInstance().getListAttributes(parentEntity.entityName);
		for (Attribute listAttr : listAttributes) {
			attrType = listAttr.type;
			attrVisible = listAttr.visible;
			value = parentEntity.entityData.get(listAttr.name);
			if (value != null) {
				if ((attrType == 14 && Controller.getInstance().isPhoneAvailable()) || attrType == 15 || ((attrType == 13 || attrType == 23) && !value.toString().toLowerCase().startsWith("widget://")) || (attrType == 21 && !attrVisible)) {
					hasFields = true;
					break;
				}
			}
		}
		return hasFields;
	}
	
	public final boolean isInserting() { 
		return inserting;
	}
	
	final void doInsert() {
		doInsert(parentEntity.entityName, parentEntity);
	}
	
	final void doInsert(String entityName, Entity parentEntity) {
		// Nothing happens while the activity is finishing or before the list view exists.
		if (!Controller.getInstance().isFinishing() && listBox != null) {
			try {
				// The new entity takes the parent of the given entity as its own parent.
				insertEntity = new Entity(entityName, parentEntity.parent);
				inserting = true;
				insertTask = Content.getInstance().getEntitySchema(insertEntity.entityName).insertTask;
				if (insertTask != null) {
					boolean showDialog = Content.getInstance().getTaskShowDialog(insertEntity.entityName, insertTask);
					if (showDialog) {
						// A task dialog is created only when none is already open. A node list
						// that is active shares the same dialog.
						if (taskDialog == null) {
								createTaskDialog(insertTask, insertEntity);
								showTaskDialog(insertTask, insertEntity, true);
						}
						if (Controller.getInstance().getActiveList().isNodeList)
								Controller.getInstance().getActiveList().taskDialog = taskDialog;
					} else {
						if (insertTask.toLowerCase().startsWith("intent://"))
							Controller.getInstance().runTaskIntent(insertEntity, insertTask, null);
						else {
							setTaskRunnable(insertTask);
							Controller.getInstance().runOnWorkerThread(taskRunnable);
						}
					}
				} else {
					// Without an insert task the entity is edited in a view dialog, which is
					// shared with an active node list.
					if (viewDialog == null) {
						createViewDialog();
						showViewDialog(true);
						if (Controller.getInstance().getActiveList().isNodeList)
							Controller.getInstance().getActiveList().viewDialog = viewDialog;
					}
				}
			} catch (Exception e) {
				// Failures are both reported and shown to the user as a warning.
				Controller.getInstance().reportException(e);
				Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));
			}
		}
	}

}
