package spark.android.ui;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntityListModel;
import spark.common.core.Utilities;

public final class EntityList extends AbstractList {
	
	transient FilterDialog filterDialog;
	
	transient int locationsFound = 0;
	
	transient int totalRecords = 0;
	
	int count = 0;
	

	/**
	 * An empty or whitespace-only filterValue clears the filter on filterCol instead of setting
	 * one.
	 */
	public final void setFiltered(String filterCol, Object filterValue, boolean hide, boolean matchCase) {
		boolean wasFiltered = this.items.isFiltered(filterCol);
		// Both key forms are removed because the hide flag changes the key, so switching hide on
		// or off must not leave the old entry behind.
		this.items.getFilters().remove(filterCol);
		this.items.getFilters().remove(filterCol+"~");
		this.items.getFiltersMatchCase().remove(filterCol);

		boolean hasFiltered = (filterValue != null && !filterValue.toString().trim().isEmpty());
		if (hasFiltered) {
			// Key is filterCol if not hidden, filterCol + "~" if hidden
			this.items.getFilters().put(filterCol + (hide ? "~" : ""), filterValue);

			this.items.getFiltersMatchCase().put(filterCol, Boolean.toString(matchCase));
		}

		// The list is re-sorted only when a filter was present before or after, so clearing a
		// column that had no filter does nothing.
		if (wasFiltered || hasFiltered) {
			this.resort();
			this.showStats();
		}
		if (this.filterDialog != null) {
			this.filterDialog.setFilterView(filterCol, filterValue, hide);
		}
	}

	
	transient ArrayList<String> listAttributes;

	transient HashMap<String, String> listSelections;

	transient HashMap<String, Object> listSelectionData;

	transient boolean listSelectionMatchCase;



	/**
	 * The fetch runs on a worker thread, and all list updates are posted to the UI thread.
	 */
	final void getEntities(
			final ArrayList<String> listAttributes, 
			final HashMap<String, String> listSelections, 
			final HashMap<String, Object> listSelectionData, 
			final int rowStart, 
			final int rowLimit, 
			final boolean listSelectionMatchCase) {
		
		if (Controller.getInstance().isFinishing()) {
			return;
		}
		
		this.listTitle = Content.getInstance().getEntityTitle(this.parentEntity, false);

		this.listAttributes = listAttributes;
		this.listSelections = listSelections;
		this.listSelectionData = listSelectionData;
		this.listSelectionMatchCase = listSelectionMatchCase;
		// Filter attribute names are appended to the caller's listAttributes list itself, not to a
		// copy.
		for (Attribute searchAttribute : Content.getInstance().getFilterAttributes(this.parentEntity.entityName)) {
			this.listAttributes.add(searchAttribute.name);
		}

		// A rowStart of 1 means a first page, so the location tally starts over.
		if (rowStart == 1) { this.locationsFound = 0; }

		final ArrayList<Entity> entities = new ArrayList<Entity>(rowLimit);

		try {
			
			// The cache is offered only when offline caching is on and there is no network.
			// Otherwise the server is queried.
			if (this.offlineCache && !Controller.getInstance().isNetworkAvailable()) {
				final String cacheFileName = this.getFileCacheName(this.parentEntity);
				if (Arrays.asList(Controller.getInstance().fileList()).contains(cacheFileName)) {
					DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							// Yes, read cache
							Parcel parcel = Parcel.obtain();
							try {
								byte [] data;

								EntityList.this.items.clear();
								data = Utilities.getBytes(Controller.getInstance().openFileInput(cacheFileName));
								
								parcel.unmarshall(data, 0, data.length);
								parcel.setDataPosition(0);

								EntityListModel items = (EntityListModel)parcel.readSerializable();
								entities.addAll(items);

							}
							catch (Exception e) {
								Controller.getInstance().reportException(e);
								Controller.getInstance().offlineCacheData.remove(cacheFileName);
								Controller.getInstance().deleteFile(cacheFileName);
							}
							finally {
								parcel.recycle();
							}
						}
					};
					Controller.getInstance().showConfirm(Controller.getInstance().displayUtilities.
							getStringResource("The network or server is not available. Do you want to use cached data?"), yes, null);
				}
				else {

					Controller.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.
									getStringResource("The network or server is not available."));

						}
					});

				}
			}
			else {

				// getEntityRecords changes the parent's count. It is kept as totalRecords and the
				// original count is restored.
				int saveCount = this.parentEntity.getCount();
				
				ArrayList<Entity> entityRecords = Content.getInstance().getEntityRecords(this.parentEntity,
						listAttributes,
						listSelections,
						listSelectionData,
						rowStart, 
						rowLimit,
						listSelectionMatchCase,
						true);
				
				this.totalRecords = this.parentEntity.getCount();
				this.parentEntity.setCount(saveCount);

				// If re-authentication is required, the same page request is retried after the
				// password dialog. The finally block skips the list update in this case.
				if (!Controller.getInstance().isFinishing() && Content.getInstance().reauthenticate) {
					final Runnable listRunnable = new Runnable() { public void run() { EntityList.this.getEntities(listAttributes, listSelections, listSelectionData, rowStart, rowLimit, listSelectionMatchCase); } };
					Controller.getInstance().runOnUiThread(new Runnable() {
						public void run() { Controller.getInstance().showPasswordDialog(Content.getInstance().message, listRunnable); }
					});
					return;
				}

				// One record carrying the group key is enough to switch on group sorting.
				if (!this.items.sortByGroup) {
					for (Entity entityRecord : entityRecords) {
						if (entityRecord.entityData.containsKey("***entityGroup***")) {
							this.items.sortByGroup = true;
							break;
						}
					}
				}

				entities.addAll(entityRecords);

			}

			this.headerContent = Content.getInstance().headerContent;
			this.footerContent = Content.getInstance().footerContent;

		}
		catch (Exception e) { 
			Controller.getInstance().reportException(e);
			errorMsg = Controller.getInstance().getExceptionMessage(e);
		}
		finally {
			
			if (!Controller.getInstance().isFinishing() && !Content.getInstance().reauthenticate && this.listBox != null && this.items != null) {

				// refresh is true for a first page that replaces a list that already has items.
				// Those old items are deallocated and cleared.
				final boolean refresh = (rowStart == 1 && !this.items.isEmpty());
				Controller.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						if (EntityList.this.errorMsg != null && EntityList.this.errorMsg.length() > 0) {
							Controller.getInstance().showWarning(EntityList.this.errorMsg);
							EntityList.this.dealloc();
						}
						else {

							if (refresh || entities.isEmpty()) {
								for (Object item : EntityList.this.items) {
									if (item != null) ((Entity)item).dealloc();
								}
								EntityList.this.items.clear();
							}

							// The row count passed here is the new records plus the items already
							// shown.
							EntityList.this.listBox.checkForMore(EntityList.this, entities.size() + EntityList.this.items.count());

							EntityList.this.buildList(entities);

							if (refresh || rowStart > 1 || (entities.isEmpty() && EntityList.this.listBox.isShown())) {
								EntityList.this.listBox.getAdapter().notifyItemRangeInserted(rowStart, entities.size());
								EntityList.this.sort(EntityList.this.items.sortColumn, false);
							}
							else {
								EntityList.this.showList();
								EntityList.this.sort(EntityList.this.items.sortColumn, false);
							}
							
							EntityList.this.getEntityImagesAndLocations(EntityList.this.items);
							
							if (EntityList.this.offlineCache && Controller.getInstance().isNetworkAvailable()) {
								Controller.getInstance().runOnPoolThread(new Runnable() {
									@Override
									public void run() {
										String cacheFileName = EntityList.this.getFileCacheName(EntityList.this.parentEntity);
										Parcel parcel = Parcel.obtain();
										FileOutputStream fos = null;
										try {
											// The old file is deleted first, so an empty list
											// leaves no cache behind.
											Controller.getInstance().deleteFile(cacheFileName);
											Controller.getInstance().offlineCacheData.remove(cacheFileName);
											if (!EntityList.this.items.isEmpty()) {
												EntityListModel items = EntityList.this.getItemsCopy(false);
												fos = Controller.getInstance().openFileOutput(cacheFileName, Context.MODE_PRIVATE);
												parcel.writeSerializable(items);
												fos.write(parcel.marshall());
												// All duplicates are removed so the name is listed
												// exactly once.
												while (Controller.getInstance().offlineCacheData.contains(cacheFileName)) {
													Controller.getInstance().offlineCacheData.remove(cacheFileName);
												}
												Controller.getInstance().offlineCacheData.add(cacheFileName);
											}
										}
										catch (Exception e) {
											Controller.getInstance().reportException(e);
										}
										finally {
											if (fos != null) {
												try { fos.flush(); fos.close(); }
												catch (IOException e) { Controller.getInstance().reportException(e); }
												finally { parcel.recycle(); }
											}
											else {
												parcel.recycle();
											}
											// The offline index is stored even if writing the file
											// failed.
											Controller.getInstance().storeOfflineData();
										}
									}
								});
							}

						}
					}
				});

			}

		}

	}
	

}
