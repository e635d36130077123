package spark.android.ui;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.Attribute;
import spark.client.core.AttributeSchema;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntitySchema;

@SuppressWarnings({"rawtypes", "unused", "unchecked"})
public final class EntityList extends AbstractList {

    transient boolean navigating = false;
    transient AppCompatImageView cancelButton = null, saveButton = null;
    transient int locationsFound = 0, totalRecords = 0;
    transient Entity insertEntity = null;

    public final boolean updateEntity(final HashMap<String, Object> newEntity) {

        // Snapshot of the record before any change: it supplies the key values re-applied below,
        // and it is what the record is restored to when a save fails.
        final EntitySchema s = Content.getInstance().getEntitySchema(parentEntity.entityName);
        boolean success = false;
        final HashMap<String, Object> oldEntity = new HashMap<>();
        oldEntity.putAll(inserting ? insertEntity.entityData : selectedEntity.entityData);

        try {
            if (Content.getInstance().isLocalHandler()) {
                // The first name returned by getIDs is used as the primary key attribute.
                final String pk = (String) Content.getInstance().getIDs(inserting ? insertEntity.entityName : selectedEntity.entityName).get(0);
                // Read before entityData is touched, so the local store is given the key as
                // supplied in this update.
                String oldPK = (String) newEntity.get(pk);
                if (inserting) {
                    insertEntity.entityData.clear();
                    insertEntity.entityData.putAll(newEntity);
                    // Key attributes always come from the snapshot, so values in newEntity never
                    // replace a record's IDs.
                    for (String id : insertEntity.entityIDs) {
                        insertEntity.entityData.put(id, oldEntity.get(id));
                    }
                    final Entity e = Content.getInstance().insertEntity(insertEntity, !hidden);
                    if (e != null) {
                        selectedEntity = e;
                        updateSpecialFields(newEntity, s);
                        items.addEntity(selectedEntity);
                        totalRecords++;
                        // The parent's count is adjusted only when it is zero or more; negative
                        // counts are left as they are.
                        if (parentEntity.getCount() > -1) {
                            parentEntity.setCount(parentEntity.getCount() + 1);
                        }
                        postUpdateEntity(selectedEntity, true, true);
                        ((ContentHandlerLocal) Content.getInstance().activeContentHandler).store(selectedEntity.entityName, oldPK, selectedEntity, s);
                    }
                } else {
                    // keep the existing key value when the update does not supply one
                    if (oldPK == null || oldPK.length() == 0) {
                        // Fall back to the key the record already has and write it into newEntity,
                        // so the local store and the merge below both carry it.
                        oldPK = (String) selectedEntity.entityData.get(pk);
                        newEntity.put(pk, oldPK);
                    }
                    selectedEntity.entityData.clear();
                    selectedEntity.entityData.putAll(newEntity);
                    for (String id : selectedEntity.entityIDs) {
                        selectedEntity.entityData.put(id, oldEntity.get(id));
                    }
                    if (Content.getInstance().updateEntity(selectedEntity)) {
                        updateSpecialFields(newEntity, s);
                        // Rebuild from the snapshot overlaid with the update, so attributes absent
                        // from newEntity keep their previous values.
                        selectedEntity.entityData.clear();
                        selectedEntity.entityData.putAll(oldEntity);
                        selectedEntity.entityData.putAll(newEntity);
                        ((ContentHandlerLocal) Content.getInstance().activeContentHandler).update(selectedEntity.entityName, oldPK, selectedEntity.entityData, s);
                        postUpdateEntity(selectedEntity, false, true);
                    } else {
                        selectedEntity.entityData.clear();
                        selectedEntity.entityData.putAll(oldEntity);
                    }
                }
            } else {
                if (inserting) {
                    insertEntity.entityData.clear();
                    insertEntity.entityData.putAll(newEntity);
                    for (String id : insertEntity.entityIDs) {
                        insertEntity.entityData.put(id, oldEntity.get(id));
                    }
                    Entity e = Content.getInstance().insertEntity(insertEntity, !hidden);

                    if (e != null) {
                        selectedEntity = e;
                        updateSpecialFields(newEntity, s);
                        items.addEntity(selectedEntity);
                        totalRecords++;
                        if (parentEntity.getCount() > -1) {
                            parentEntity.setCount(parentEntity.getCount() + 1);
                        }
                        postUpdateEntity(selectedEntity, true, true);
                    } else {
                        AbstractList parentList = Controller.getInstance().getActiveList();
                        if (parentList != null && parentList.isNodeList) {
                            ((NodeList) parentList).adjustNodeCount(parentEntity, 1);
                            ((NodeList) parentList).listBox.getAdapter().notifyItemChanged(((NodeList) parentList).listBox.positionOf(parentEntity));
                        }
                    }
                } else {
                    selectedEntity.entityData.clear();
                    selectedEntity.entityData.putAll(newEntity);
                    for (String id : selectedEntity.entityIDs) {
                        selectedEntity.entityData.put(id, oldEntity.get(id));
                    }
                    if (Content.getInstance().updateEntity(selectedEntity)) {
                        // On a non-local handler the view attributes are fetched again after the
                        // update; applied last, they override both the snapshot and the submitted
                        // values.
                        final Entity e = Content.getInstance().getEntityRecord(selectedEntity, Content.getInstance().getEntitySchema(selectedEntity.entityName).viewAttributes);
                        updateSpecialFields(newEntity, s);
                        selectedEntity.entityData.clear();
                        selectedEntity.entityData.putAll(oldEntity);
                        selectedEntity.entityData.putAll(newEntity);
                        selectedEntity.entityData.putAll(e.entityData);
                        postUpdateEntity(selectedEntity, false, true);
                    } else {
                        selectedEntity.entityData.clear();
                        selectedEntity.entityData.putAll(oldEntity);
                    }
                }
            }

            // updateEntity is called from a worker thread, so dialog work is posted to the UI
            // thread. The dialog closes only when the view dialog is open and no task dialog is.
            Controller.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    if (viewDialog != null && taskDialog == null) {
                        showViewDialog(false);
                        Controller.getInstance().showSnackbar(Controller.getInstance().displayUtilities.getStringResource("Save was successful"), Toast.LENGTH_SHORT);
                    }
                }
            });
            success = true;
        } catch (final Exception e) {
            Controller.getInstance().reportException(e);
            Controller.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));
                }
            });
            // Any exception restores selectedEntity from the snapshot and makes the method return
            // false.
            selectedEntity.entityData.clear();
            selectedEntity.entityData.putAll(oldEntity);
            success = false;
        }
        return success;
    }

    // Applies side effects of saved values to selectedEntity: location, the ***entity...*** marker
    // keys, and grouping. locationsFound is kept in step as a location appears or disappears.
    private void updateSpecialFields(final HashMap<String, Object> newData, final EntitySchema s) {
        int lastLocations = locationsFound;

        if (Controller.getInstance().hasLocationServices()) {
            for (Map.Entry<String, Object> entry : newData.entrySet()) {
                String attrKey = entry.getKey();
                Object attrData = entry.getValue();
                AttributeSchema as = s.attributes.get(attrKey);
                if (as != null) {
                    int attrType = as.getType();
                    // A location that is null or empty counts as absent before the change;
                    // afterwards only null counts as absent.
                    boolean hadLoc = (selectedEntity.getLocation() != null && !selectedEntity.getLocation().isEmpty());
                    // Type 17 values are passed to getLatLonFromAddress; if that throws, the
                    // location is cleared rather than left stale.
                    if (attrType == 17) {
                        try {
                            selectedEntity.setLocation(Controller.getInstance().getLatLonFromAddress((String) attrData, false, false));
                        } catch (Exception e) {
                            selectedEntity.setLocation(null);
                        }
                    } else if (attrType == 18 || attrType == 25) {
                        selectedEntity.setLocation((String) attrData);
                    }
                    boolean hasLoc = (selectedEntity.getLocation() != null);
                    if (hadLoc && !hasLoc) {
                        --locationsFound;
                    }
                    if (!hadLoc && hasLoc) {
                        ++locationsFound;
                    }
                }
            }
            // The bottom bar is rebuilt only when the count changed. Example: 0 to 1 turns the
            // location option on, 1 to 0 turns it off.
            if (lastLocations != locationsFound) {
                Controller.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        configureBottomBar(locationsFound > 0);
                    }
                });
            }
        }

        // The marker keys set display properties directly and are applied whether or not location
        // services exist.
        if (newData.containsKey("***entityImage***")) {
            selectedEntity.setImage((String) newData.get("***entityImage***"));
        }
        if (newData.containsKey("***entityGroup***")) {
            selectedEntity.setGroup((String) newData.get("***entityGroup***"));
        }
        if (newData.containsKey("***entityColor***")) {
            selectedEntity.setColor((String) newData.get("***entityColor***"));
        }
        if (newData.containsKey("***entityInfo***")) {
            selectedEntity.setInfo((String) newData.get("***entityInfo***"));
        }

        // Without groupBy, group sorting switches on once the entity has a group. With a groupBy
        // that is a known attribute, the group comes from that attribute and its type sets the
        // sort type. A groupBy naming no attribute changes nothing.
        if (s.groupBy == null || s.groupBy.isEmpty()) {
            if (selectedEntity.getGroup() != null) {
                items.sortByGroup = true;
            }
        } else if (s.attributes.containsKey(s.groupBy)) {
            if (newData.containsKey(s.groupBy)) {
                selectedEntity.setGroup((String) newData.get(s.groupBy));
            }
            items.sortByGroup = true;
            items.sortByGroupType = s.attributes.get(s.groupBy).getType();
        }
    }

    public final boolean deleteSelectedEntity() {
        boolean success = false;
        if (selectedEntity != null) {
            try {
                if (Content.getInstance().isLocalHandler()) {
                    // Key name and key value are read before deleteEntity, so the local store is
                    // still given the key the record had.
                    String pk = (String) Content.getInstance().getIDs(selectedEntity.entityName).get(0);
                    if (pk != null) {
                        String oldPK = (String) selectedEntity.entityData.get(pk);
                        String entityName = selectedEntity.entityName;
                        if (Content.getInstance().deleteEntity(selectedEntity)) {
                            ((ContentHandlerLocal) Content.getInstance().activeContentHandler).remove(entityName, oldPK);
                            removeEntity();
                            success = true;
                        }
                    }
                } else {
                    if (Content.getInstance().deleteEntity(selectedEntity)) {
                        removeEntity();
                        success = true;
                    }
                }
            } catch (final Exception e) {
                Controller.getInstance().reportException(e);
                Controller.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));
                    }
                });
                success = false;
            }
        }
        return success;
    }

    // Removal from the list runs 500 ms later on the UI thread. A second step refreshes the
    // previous list and resorts only after four times the item remove-animation duration. Example:
    // a 120 ms remove animation gives a 480 ms wait, so the animation is not cut short.
    final void removeEntity() {
        final Runnable runnable = new Runnable() {
            public void run() {
                if (selectedEntity != null) {
                    int position = listBox.positionOf(selectedEntity);
                    items.remove(selectedEntity);
                    // While navigating, the adapter position is one less than positionOf.
                    listBox.getAdapter().notifyItemRemoved(position - (navigating ? 1 : 0));
                    totalRecords--;
                    if (parentEntity.getCount() > -1) {
                        parentEntity.setCount(parentEntity.getCount() - 1);
                    }
                    // Moved only when the whole list is on screen after the removal, i.e. the
                    // first and last items are both visible.
                    if (floatingActionButton != null && floatingActionButton.wasShown() && listBox.getFirstVisiblePosition() == 0 && listBox.getLastVisiblePosition() == items.size() - 1) {
                        floatingActionButton.moveButton(true);
                    }
                    Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                        public void run() {
                            if (Controller.getInstance().activeLists.size() > 1) {
                                Controller.getInstance().getPreviousList().listBox.getAdapter().notifyDataSetChanged();
                            }
                            resort();
                        }
                    }, (listBox.getItemAnimator().getRemoveDuration() * 4));
                }
            }
        };
        Controller.getInstance().runOnUiThreadDelayed(runnable, 500L);
    }

    // Fetches the full record on a worker thread, then builds and shows the dialog on the UI
    // thread. Does nothing while a dialog is open or nothing is selected.
    final void showEntityDetail() {
        if (viewDialog == null && selectedEntity != null) {
            Controller.getInstance().runOnWorkerThread(new Runnable() {
                public void run() {
                    try {
                        EntitySchema s = Content.getInstance().getEntitySchema(selectedEntity.entityName);
                        if (s != null) {
                            ArrayList<String> attrs = new ArrayList<>(Content.getInstance().getEntitySchema(selectedEntity.entityName).viewAttributes.size());
                            List<Attribute> viewAttrs = Content.getInstance().getViewAttributes(selectedEntity.entityName);
                            // Only view attributes that have a schema entry are fetched; the
                            // others are reported and skipped.
                            for (Attribute a : viewAttrs) {
                                AttributeSchema as = s.attributes.get(a.name);
                                if (as != null) {
                                    attrs.add(a.name);
                                } else {
                                    Controller.getInstance().reportException(new Exception("No attribute schema found for: " + selectedEntity.entityName + "/" + a.name));
                                }
                            }
                            Entity e = Content.getInstance().getEntityRecord(selectedEntity, attrs);
                            selectedEntity.entityData.putAll(e.entityData);
                            Controller.getInstance().runOnUiThread(new Runnable() {
                                public void run() {
                                    createViewDialog();
                                    showViewDialog(true);
                                }
                            });
                        }
                    } catch (final Exception e) {
                        Controller.getInstance().reportException(e);
                        Controller.getInstance().runOnUiThread(new Runnable() {
                            public void run() {
                                Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));
                            }
                        });
                    }
                    // Runs on every path, including a missing schema or an exception, so clicks
                    // are always unlocked again.
                    lockClick(false);
                }
            });
        }
    }

    // Returns the buttons in the order save, cancel.
    private AppCompatImageView[] createViewButtons(final FieldPanel fieldPanel) {
        cancelButton = Controller.getInstance().displayUtilities.createActionButton("cancel", "Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When verifyClose returns true, the dialog stays open.
                if (!Controller.getInstance().isFinishing() && listBox != null && viewDialog != null && !verifyClose()) {
                    lockClick(true);
                    // Closing waits 300 ms after hiding the keyboard so the dialog is not
                    // dismissed while the keyboard is still going away.
                    if (Controller.getInstance().isKeyboardOpen()) {
                        Controller.getInstance().hideKeyboard(fieldPanel.getWindowToken());
                        Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                            public void run() {
                                showViewDialog(false);
                            }
                        }, 300L);
                    } else {
                        showViewDialog(false);
                    }
                    lockClick(false);
                }
            }
        });
        cancelButton.setVisibility(View.VISIBLE);
        saveButton = Controller.getInstance().displayUtilities.createActionButton("save", "Save");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Controller.getInstance().isFinishing() && listBox != null && !Controller.getInstance().clickLocked && viewDialog != null) {
                    lockClick(true);
                    final HashMap<String, Object> newValues = getUpdates();
                    // An empty result from getUpdates saves nothing and only reports that no
                    // changes were found.
                    if (!newValues.isEmpty()) {
                        ArrayList<String> nullFound = new ArrayList<>(1);
                        final FieldPanel fieldPanel = (FieldPanel) viewDialog.getTag();
                        for (final Field f : fieldPanel.fields) {
                            f.setError(null);
                            Object o = f.getValue();
                            // A field fails if it is required, editable and empty (null or empty
                            // text), or if it is an edit text that already shows an error. Every
                            // field's previous error is cleared first.
                            if (f.fieldRequired && f.isEditable() && (o == null || o.toString().length() == 0)) {
                                nullFound.add(f.fieldLabel);
                                f.setError(Controller.getInstance().displayUtilities.getStringResource("required"));
                            } else {
                                if (f.fieldComponent instanceof AppCompatEditText && ((AppCompatEditText) f.fieldComponent).getError() != null) {
                                    nullFound.add(f.fieldLabel);
                                }
                            }
                        }
                        if (!nullFound.isEmpty()) {
                            // The resource key is chosen by the number of failures. Example:
                            // fields A and B give "Fields {0} must have a valid value." with {0}
                            // as "[A, B]".
                            final String message = Controller.getInstance().displayUtilities.getStringResource("Field" + (nullFound.size() > 1 ? "s" : "") + " {0} must have a valid value.", new Object[]{nullFound.toString()});
                            if (Controller.getInstance().isKeyboardOpen()) {
                                Controller.getInstance().hideKeyboard(fieldPanel.getWindowToken());
                                Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                                    public void run() {
                                        Controller.getInstance().showInformation(message);
                                    }
                                }, 300L);
                            } else {
                                Controller.getInstance().showInformation(message);
                            }
                        } else {
                            if (Controller.getInstance().isKeyboardOpen()) {
                                Controller.getInstance().hideKeyboard(fieldPanel.getWindowToken());
                                Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                                    public void run() {
                                        // The save runs on a worker thread; after the keyboard
                                        // closes it is posted through the UI thread first so the
                                        // 300 ms delay applies.
                                        Controller.getInstance().runOnWorkerThread(new Runnable() {
                                            public void run() {
                                                updateEntity(newValues);
                                            }
                                        });
                                    }
                                }, 300L);
                            } else {
                                Controller.getInstance().runOnWorkerThread(new Runnable() {
                                    public void run() {
                                        updateEntity(newValues);
                                    }
                                });
                            }
                        }
                    } else {
                        if (Controller.getInstance().isKeyboardOpen()) {
                            Controller.getInstance().hideKeyboard(fieldPanel.getWindowToken());
                            Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
                                public void run() {
                                    Controller.getInstance().showInformation(Controller.getInstance().displayUtilities.getStringResource("No changes found."));
                                }
                            }, 300L);
                        } else {
                            Controller.getInstance().showInformation(Controller.getInstance().displayUtilities.getStringResource("No changes found."));
                        }
                    }
                    lockClick(false);
                }
            }
        });
        // Save is enabled when the handler allows updates for this user, or when a new record is
        // being inserted. When disabled, it is hidden.
        saveButton.setEnabled(Content.getInstance().activeContentHandler.updateAllowed(parentEntity.entityName, Content.getInstance().activeContent.userID) || inserting);
        saveButton.setVisibility(saveButton.isEnabled() ? View.VISIBLE : View.GONE);
        return new AppCompatImageView[]{saveButton, cancelButton};
    }

}
