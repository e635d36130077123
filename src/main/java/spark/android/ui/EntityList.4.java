package spark.android.ui;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import java.util.HashMap;
import java.util.Iterator;
import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.client.core.Entity;

/**
 * Shows the selected entity, or a new one being inserted, in a view dialog slid over the list. It
 * swaps the top bar, back button and drawer state while the dialog is open and restores them on
 * close.
 */
public final class EntityList extends AbstractList {

	transient AppCompatImageView cancelButton;

	transient AppCompatImageView saveButton;

	boolean taskListItemOpened = false;

	transient Entity insertEntity;

	/**
	 * Locks clicks before building; the unlock happens only at the end of the open animation in
	 * showViewDialog. The map panel is added only when viewing an existing entity.
	 */
	final void createViewDialog() {
		this.lockClick(true);
		EntityViewPanel myFieldPannel = new EntityViewPanel(this.inserting ? this.insertEntity : this.selectedEntity, this.inserting);
		this.viewDialog = new AbstractList.ActionDialog(Controller.getInstance());
		if(!this.inserting && myFieldPannel.mapLite != null) {
			this.viewDialog.addView(myFieldPannel.mapLite.mapPanel);
		}
		this.viewDialog.addView(myFieldPannel, fill_wrap1);
		this.viewDialog.setTag(myFieldPannel);
		// Show More appears only for an existing entity that has nodes and that the active user
		// may not update.
		if(!this.inserting && Content.getInstance().hasNodes(this.selectedEntity.entityName) && !Content.getInstance().activeContentHandler.updateAllowed(this.selectedEntity.entityName, Content.getInstance().activeContent.userID)){
			int buttonHeight = 12;
			Drawable downArrow = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/more", null, false, buttonHeight, buttonHeight, "#000000", 255);
			// A fully transparent copy of the icon sits on the left to balance the arrow on the
			// right, so the label stays centred.
			Drawable transparent = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/more", null, false, buttonHeight, buttonHeight, "#000000", 0);
			AppCompatButton showMore = new AppCompatButton(Controller.getInstance());
			showMore.setText(Controller.getInstance().displayUtilities.getStringResource("Show More"));
			showMore.setCompoundDrawablesWithIntrinsicBounds(transparent, null, downArrow, null);
			showMore.setCompoundDrawablePadding(s8);
			showMore.setGravity(Gravity.CENTER);
			showMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the dialog through the cancel button, then selects the entity. If
					// there is no cancel button, the click does nothing.
					if(EntityList.this.cancelButton != null) {
						// Sound is muted around the programmatic click so no click sound plays,
						// then turned back on.
						EntityList.this.cancelButton.setSoundEffectsEnabled(false);
						EntityList.this.cancelButton.performClick();
						EntityList.this.cancelButton.setSoundEffectsEnabled(true);
						// The 700 ms wait matches the delay before a closed dialog is removed from
						// the canvas.
						Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
							@Override
							public void run() {
								if(!Controller.getInstance().isFinishing()){
									doEntitySelection();
								}
							}
						}, 700);
					}
				}
			});
			FrameLayout panel = new FrameLayout(Controller.getInstance());
			panel.addView(showMore, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			viewDialog.addView(panel, fill_wrap);
		}
	}

	final void showViewDialog(boolean turnOn) {
		showViewDialog(turnOn, false);
	}

	final void showViewDialog(final boolean turnOn, final boolean sideWays) {
		if (!Controller.getInstance().isFinishing() && Controller.getInstance().canvas != null && Controller.getInstance().topBar != null && this.viewDialog != null) {
			// Closing always proceeds. Opening proceeds only if the dialog is not already shown,
			// so it is never added to the canvas twice.
			if(!turnOn || !this.viewDialog.isShown()) {
				this.lockClick(true);

				if(turnOn){
					Animation.AnimationListener animationListener = new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// The parent's buttons and title are saved so that closing can restore
							// them. They are not overwritten when a task list item opened the
							// dialog, except for the buttons while the map is open.
							if(!taskListItemOpened || Controller.getInstance().isMapOpen()) {
								EntityList.this.parentActionButtons = Controller.getInstance().topBar.extraButtons;
							}
							if(!taskListItemOpened) {
								EntityList.this.parentTitle = Controller.getInstance().topBar.getLabel();
								if (floatingActionButton != null && floatingActionButton.wasShown()) {
									floatingActionButton.animate().alpha(0.0f).withLayer().start();
									floatingActionButton.setVisibility(View.GONE);
								}
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// If the activity is finishing or the top bar is gone, clicks stay
							// locked.
							if (!Controller.getInstance().isFinishing() && Controller.getInstance().topBar != null) {
								Controller.getInstance().topBar.showNavigation(false);
								Controller.getInstance().topBar.showBack(false);
								Controller.getInstance().topBar.showActions(true, createViewButtons((FieldPanel) viewDialog.getTag()));

								// Save is shown only when it is enabled and at least one field is
								// visible, editable and enabled.
								if (saveButton != null) {
									boolean button = false;
									for (Field field : ((FieldPanel) viewDialog.getTag()).fields) {
										if (field.isVisible() && field.isEditable() && field.fieldComponent.isEnabled()) {
											button = true;
											break;
										}
									}
									saveButton.setVisibility(saveButton.isEnabled() && button ? View.VISIBLE : View.GONE);
									if (saveButton.isEnabled()) {
										// With an enabled save button, the back button first
										// offers to save pending changes.
										Button backButton = new AppCompatButton(Controller.getInstance());
										backButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Ask to save pending changes; if there is nothing to confirm, cancel
												if(!verifyClose()){
													if(cancelButton != null){
														cancelButton.setSoundEffectsEnabled(false);
														cancelButton.performClick();
														cancelButton.setSoundEffectsEnabled(true);
													}
												}
											}
										});
										Controller.getInstance().setReturnButton(backButton);
									} else {
										Controller.getInstance().setReturnButton(cancelButton);
									}
								}

								String label = null;
								if(inserting){
									label = Controller.getInstance().displayUtilities.getStringResource("Insert new record");
								} else {
									label = Content.getInstance().getEntityTitle(selectedEntity, true);
								}
								if (label != null) {
									Controller.getInstance().topBar.setLabel(label, false);
								}

								// The listener is cleared after it fires, so later canvas
								// transitions do not run it again.
								Controller.getInstance().canvas.getInAnimation().setAnimationListener(null);
								// The drawer stays locked closed while the dialog is open; it is
								// unlocked again on close.
								Controller.getInstance().rootPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

								EntityList.this.lockClick(false);
							}
						}
					};
					EntityViewPanel tagContent = (EntityViewPanel)viewDialog.getTag();
					if (Content.getInstance().activeContentHandler instanceof AbstractContentHandler){
						((AbstractContentHandler)Content.getInstance().activeContentHandler).onShowView(selectedEntity, tagContent.getFieldsMap());
					}
					// sideWays fades the dialog in instead of moving it down.
					Controller.getInstance().canvas.setInAnimation(sideWays ? Controller.getInstance().fadeIn : Controller.getInstance().moveDown);
					Controller.getInstance().canvas.setOutAnimation(Controller.getInstance().stay);
					Controller.getInstance().canvas.getInAnimation().setAnimationListener(animationListener);
					Controller.getInstance().canvas.getOutAnimation().setAnimationListener(null);
					Controller.getInstance().canvas.addView(viewDialog, fill_fill);
					Controller.getInstance().canvas.showNext();
				} else {
					Animation.AnimationListener animationListener = new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							EntityViewPanel tagContent = (EntityViewPanel)viewDialog.getTag();
							if(!inserting && tagContent.mapLite != null){
								tagContent.mapLite.mapView.setClickable(false);
								tagContent.mapLite.mapPanel.setClickable(false);
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (!Controller.getInstance().isFinishing() && Controller.getInstance().topBar != null) {
								Controller.getInstance().topBar.setLabel(parentTitle);
								Controller.getInstance().topBar.showNavigation(!Controller.getInstance().isMapOpen());
								Controller.getInstance().topBar.showBack(true);
								Controller.getInstance().topBar.showActions(Controller.getInstance().isMapShowing(), parentActionButtons);
								if(floatingActionButton != null && floatingActionButton.wasShown()) {
									floatingActionButton.setAlpha(0.0f);
									floatingActionButton.setVisibility(View.VISIBLE);
									floatingActionButton.animate().alpha(1.0f).withLayer().start();
								}
								Controller.getInstance().restoreReturnButton();
								Controller.getInstance().resetFocus();

								Controller.getInstance().canvas.getOutAnimation().setAnimationListener(null);
								Controller.getInstance().rootPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

								if(hidden && !Content.getInstance().getEntitySchema(parentEntity.entityName).showMapOnly && Controller.getInstance().getActiveList().isNodeList){
									dealloc();
								}

								taskListItemOpened = false;
								EntityList.this.inserting = false;

								EntityList.this.lockClick(false);

								Controller.getInstance().topBar.setLabel(parentTitle, false);

								// Removal is delayed and re-checks viewDialog, because a newer
								// dialog may already have replaced or cleared it.
								Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
									@Override
									public void run() {
										if (!Controller.getInstance().isFinishing() && viewDialog != null) {
											Controller.getInstance().canvas.removeView(viewDialog);
											FieldPanel fieldPanel = (FieldPanel) viewDialog.getTag();
											if (fieldPanel != null) {
												fieldPanel.dealloc();
											}
											viewDialog.setTag(null);
											Controller.getInstance().unbindDrawables(viewDialog);
											viewDialog = null;
										}
									}
								}, 700);

								// The buttons are cleared at once, so verifyClose and Show More do
								// nothing for a closing dialog.
								EntityList.this.cancelButton = null;
								EntityList.this.saveButton = null;
							}
						}
					};
					Controller.getInstance().canvas.setInAnimation(Controller.getInstance().stay);
					Controller.getInstance().canvas.setOutAnimation(Controller.getInstance().moveBackUp);
					Controller.getInstance().canvas.getInAnimation().setAnimationListener(null);
					Controller.getInstance().canvas.getOutAnimation().setAnimationListener(animationListener);
					Controller.getInstance().canvas.showPrevious();
				}
			}
		}
	}

	/**
	 * Returns true only when a save confirmation was shown, so the caller must abort its cancel.
	 * Otherwise it returns false and the caller closes as usual.
	 */
	final boolean verifyClose() {
		boolean result = false;

		final HashMap<String, Object> updates = getUpdates();

		if(updates != null && !updates.isEmpty() && viewDialog != null && saveButton != null && saveButton.getVisibility() == View.VISIBLE){
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface p1, int p2) {
					saveButton.setSoundEffectsEnabled(false);
					saveButton.performClick();
					// Clicking save can lead into the close path, which sets saveButton to null.
					if(saveButton != null) {
						saveButton.setSoundEffectsEnabled(true);
					}
				}
			};
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface p1, int p2) {
					showViewDialog(false);
				}
			};
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			Iterator<String> it = updates.keySet().iterator();
			while(it.hasNext()) {
				// Every changed field name is expected in the panel's field map. Hidden fields are
				// left out of the list.
				Field field = (Field) ((FieldPanel)viewDialog.getTag()).getFieldsMap().get(it.next());
				if(field.isVisible()) {
					builder.append(field.fieldLabel);
					// The separator depends on whether more keys follow, not on whether they are
					// visible. Changes to A (visible) and B (hidden) give "[A, ]", which is
					// trimmed to "[A]". HashMap order makes the label order vary.
					if (it.hasNext()) {
						builder.append(", ");
					}
				}
			}
			builder.append("]");
			String changes = builder.toString();
			if(changes.endsWith(", ]")){
				changes = changes.substring(0, changes.lastIndexOf(", ]")) + "]";
			}
			// If only hidden fields changed, the result is "[]" and no confirmation is shown.
			if(changes.length() > "[]".length()){
				Controller.getInstance().showConfirm(Controller.getInstance().displayUtilities.getStringResource("Save changes to {0}?", new Object[]{changes}), positiveListener, negativeListener);
				result = true; //Returning true so that CancelAction is aborted
			}
		}

		return result;
	}

	/** Collects the changed values of the fields in the view dialog */
	final HashMap<String, Object> getUpdates(){
		// Never returns null; with no dialog, the map is empty.
		HashMap<String, Object> result = new HashMap<String, Object>(10);
		if(this.viewDialog != null) {
			FieldPanel fieldPanel = (FieldPanel) viewDialog.getTag();
			Field[] fields = fieldPanel.fields;
			int size = fields.length;
			for (int i = 0; i < size; i++) {
				Field field = fields[i];
				Object objectValue = field.getValue();
				Object formattedValue = Content.getInstance().formatValue(field.fieldName, objectValue, field.fieldType, field.fieldDecimals, true);
				Object oldValue = Content.getInstance().formatValue(field.fieldName, this.selectedEntity.entityData.get(field.fieldName), field.fieldType, field.fieldDecimals, true);
				// When inserting, every non-null formatted value counts.
				if (this.inserting) {
					if (formattedValue != null) {
						result.put(field.fieldName, formattedValue);
					}
				} else if (formattedValue != oldValue && (formattedValue == null || oldValue == null || !formattedValue.toString().equals(oldValue.toString())) && (!Attribute.isCheckableAttribute(field.fieldType) || ((CompoundButton) field.fieldComponent).isChecked() || oldValue != null && !oldValue.toString().isEmpty())) {//valueChanged
					result.put(field.fieldName, formattedValue);
				}
			}
		}
		return result;
	}

	final void postUpdateEntity(final Entity entity, final boolean insert, final boolean selectEntity) {
		// An entity carrying this group key switches the list to sorting by group.
		if(entity.entityData.containsKey("***entityGroup***")){
			this.items.sortByGroup = true;
		}
		// Each distinct image is fetched once, and only when the schema shows an image header.
		if(entity.getImage() != null && !this.entityImages.contains(entity.getImage()) && this.entitySchema.showImageHeader) {
			Controller.getInstance().displayUtilities.fetchEntityImage(entity.getImage(), this);
			if(this.entityImages != null && entity.getImage() != null && !this.entityImages.contains(entity.getImage())) {
				this.entityImages.add(entity.getImage());
			}
		}
		if(this.entityColors != null && entity.getColor() != null && !this.entityColors.contains(entity.getColor())) {
			this.entityColors.add(entity.getColor());
		}
		// A location is derived only when the entity has none. Type 17 goes through address
		// lookup, and any failure leaves the location null. Types 18 and 25 store the field value
		// as is; other types are ignored.
		if(entity.getLocation() == null){
			int geoType = Content.getInstance().getGeoType(entity);
			if(geoType > -1){
				String geoName = Content.getInstance().getGeoName(entity);
				switch (geoType) {
					case 17:
						try {
							entity.setLocation(Controller.getInstance().getLatLonFromAddress((String) entity.entityData.get(geoName), false, false));
						} catch (Exception e) {
							entity.setLocation((String) null);
						}
						break;
					case 18:
					case 25:
						entity.setLocation((String) entity.entityData.get(geoName));
						break;
				}
			}
		}
		Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
			@Override
			public void run() {
				// The map is updated only while it shows this list.
				if(Controller.getInstance().isMapOpen() && Controller.getInstance().mapAdapter.entityList == EntityList.this){
					if(insert){
						Controller.getInstance().mapAdapter.insertEntity(entity);
					} else {
						Controller.getInstance().mapAdapter.updateEntity(entity);
					}
				}
				if(selectEntity){
					if(!hidden && listBox != null){
						// Resort runs first, so positionOf returns the entity's place in the new
						// order.
						resort();
						int position = listBox.positionOf(entity);
						if(insert){
							listBox.getAdapter().notifyItemInserted(position);
							listBox.scrollToPosition(position);
						} else {
							listBox.getAdapter().notifyItemChanged(position);
						}
						listBox.invalidateViews();
					}
					// After an insert, the previous list is refreshed too when more than one list
					// is active.
					if(insert && Controller.getInstance().activeLists.size() > 1){
						Controller.getInstance().getPreviousList().listBox.getAdapter().notifyDataSetChanged();
					}
				}
			}
		}, 700);
	}

}
