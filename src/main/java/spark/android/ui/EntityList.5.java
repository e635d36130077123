package spark.android.ui;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import java.util.ArrayList;
import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.client.core.EntitySchema;
import spark.common.core.Utilities;

/**
 * Holds the action popup for the selected entity; the transient fields are left out of Java
 * serialization.
 */
public final class EntityList extends AbstractList
{	
	transient ArrayList<String> listAttributes;
	transient AppCompatImageView mapButton;
	
	/**
	 * Set when a popup choice opens another view, so the cancel listener leaves the top bar to
	 * that view instead of restoring it.
	 */
	boolean taskListItemOpened = false;
	
	//for task dialog
	transient Runnable taskRunnable = null;
	
	
	/**
	 * Builds a popup of actions for selectedEntity: details, map, navigation, contact and link
	 * attributes, child inserts and tasks. With one button, autoClick and no tasks, that button is
	 * clicked directly. With no buttons, the detail form or a toast is shown instead.
	 */
	final void showTaskList(boolean showDetails, boolean autoClick)
	{
		// Nothing to act on without a selection and a list to refresh.
		if(selectedEntity == null || listBox == null)
			return;
		
		// Only one popup at a time; cancelling runs its cancel listener, which clears
		// taskListPopup.
		if(taskListPopup != null)
			taskListPopup.cancel();
		
		//show popup menu
		LinearLayout taskPanel = new LinearLayout(Controller.getInstance());
		taskPanel.setOrientation(LinearLayout.VERTICAL);
		taskPanel.setPadding(s12, s8, s12, s8);
		taskPanel.setBackgroundColor(Controller.getInstance().displayUtilities.appColorDark);
		
		Drawable icon;
		Button button;
		int iconSize = 20;
		
		//show details
		if(showDetails && viewDialog == null && Content.getInstance().hasViewAttributes(selectedEntity.entityName))
		{
			icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/details", null, false, iconSize, iconSize, "#ffffff", 255);
			button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Show Details"), icon);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(taskListPopup != null && taskListPopup.isShowing())
						taskListPopup.cancel();
					
					// The detail view takes over the top bar, so the cancel listener must not
					// restore it.
					taskListItemOpened = true;
					showEntityDetail();
				}
			});
			
			taskPanel.addView(button, fill_wrap);
		}
		
		//add 'show on map'
		if(selectedEntity.getLocation() != null && Controller.getInstance().hasLocationServices())
		{
			if(Controller.getInstance().isMappingSupported)
			{
				//normal mode
				if(!Controller.getInstance().isMapOpen())
				{
					icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/map", null, false, iconSize, iconSize, "#ffffff", 255);
					button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Show on Map"), icon);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(taskListPopup != null && taskListPopup.isShowing())
								taskListPopup.cancel();
										
							final String label = Content.getInstance().getEntityTitle(selectedEntity, true);
							Controller.getInstance().showOnMap(label, selectedEntity, false);
						}
					});
	
					taskPanel.addView(button, fill_wrap);
				}
				
				else if(viewDialog == null && Controller.getInstance().isMapShowing())
				{
					//split screen mode
					if(Controller.getInstance().isSplitScreenMode)
					{
						// In split screen, Go Back is offered only while this list is not hidden.
						if(!hidden)
						{
							icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/back", null, false, iconSize, iconSize, "#ffffff", 255);
							button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Go Back"), icon);
							button.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									if(taskListPopup != null && taskListPopup.isShowing())
										taskListPopup.cancel();
														
									if(Controller.getInstance().isMapOpen())
									{
										Controller.getInstance().restoreReturnButton();
										Controller.getInstance().hideMapAdapter();
									}
									
									if(Controller.getInstance().getActiveList().isEntityList)
									{
										// Selection is redone a second after the map adapter is
										// hidden, and only if the active list is still an entity
										// list.
										Controller.getInstance().runOnUiThreadDelayed(new Runnable()
										{
				                            @Override
				                            public void run()
				                            {
				                            	doEntitySelection();
				                            }
				                        }, 1000L);
									}
								}
							});
							
							taskPanel.addView(button, fill_wrap);
						}
					}
					
					//full screen mode
					else
					{
						// Show More is offered only if the entity type has child nodes.
						if(Content.getInstance().hasNodes(selectedEntity.entityName))
						{
							icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/more", null, false, iconSize, iconSize, "#ffffff", 255);
							button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Show More"), icon);
							button.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									if(taskListPopup != null && taskListPopup.isShowing())
										taskListPopup.cancel();
									
									// Assumes that either the active list or the previous list is
									// an EntityList.
									EntityList entityList = (EntityList)(Controller.getInstance().getActiveList().isEntityList ? Controller.getInstance().getActiveList() : Controller.getInstance().getPreviousList());
									entityList.doEntitySelection();
									Controller.getInstance().runOnUiThreadDelayed(new Runnable()
									{
			                            @Override
			                            public void run()
			                            {
			                            	// Hides the top bar items after the selection has had
			                            	// time to take effect.
			                            	Controller.getInstance().topBar.showActions(false);
			                            	Controller.getInstance().topBar.showNavigation(false);
			                            }
			                        }, 500L);
								}
							});
							
							taskPanel.addView(button, fill_wrap);
						}
					}
				}
	        }
			
			//nav to
			icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/navigate", null, false, iconSize, iconSize, "#ffffff", 255);
			button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Navigate to"), icon);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(taskListPopup != null && taskListPopup.isShowing())
						taskListPopup.cancel();
					
					Controller.getInstance().startNavigation(selectedEntity.getLocation(), Content.getInstance().getEntityTitle(selectedEntity));
				}
			});
	
			taskPanel.addView(button, fill_wrap);
		}
		
		//add buttons for phone, email and link attributes
		Attribute[] listAttributes = Content.getInstance().getListAttributes(selectedEntity.entityName);
		for(Attribute listAttr : listAttributes)
		{
			final String attrName = listAttr.name;
			final int attrType = listAttr.type;
			final boolean attrVisible = listAttr.visible;
			// A null value adds no button for that attribute.
			final Object value = selectedEntity.entityData.get(listAttr.name);

			if(value != null)
			{
				//check type
				if(attrType == 14 && Controller.getInstance().isPhoneAvailable())
				{
					icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/phone", null, false, iconSize, iconSize, "#ffffff", 255);
					button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Call Number"), icon);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(taskListPopup != null && taskListPopup.isShowing())
								taskListPopup.cancel();
							
							Controller.getInstance().startActivity(new Intent("android.intent.action.VIEW", Uri.parse("tel:" + value.toString())));
						}
					});
				
					taskPanel.addView(button, fill_wrap);
				}
				
				else if(attrType == 15)
				{
					icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/email", null, false, iconSize, iconSize, "#ffffff", 255);
					button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Send Email"), icon);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(taskListPopup != null && taskListPopup.isShowing())
								taskListPopup.cancel();
							
							Controller.getInstance().createChooser(Controller.getInstance().displayUtilities.getStringResource("Send Email"), new String[]{value.toString()}, "", "", "message/rfc822");
						}
					});
					
					taskPanel.addView(button, fill_wrap);
				}
				
				else if(((attrType == 13 || attrType == 23) && !value.toString().toLowerCase().startsWith("widget://")) || (attrType == 21 && !attrVisible))
				{
					String label = listAttr.label;
					// With no label, the attribute name is shown through fixCase; otherwise the
					// label is looked up as a string resource.
					if(label == null || label.trim().isEmpty())
						label = Utilities.fixCase(attrName);
					
					else
						label = Controller.getInstance().displayUtilities.getStringResource(label);
					
					icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/link", null, false, iconSize, iconSize, "#ffffff", 255);
					button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Show {0}", new Object[]{label}), icon);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(taskListPopup != null && taskListPopup.isShowing())
								taskListPopup.cancel();
							
							// Zoom controls are enabled only for type 23 values.
							final boolean showZoom = attrType == 23;
							final String uri = value.toString();
										
							if(uri.toLowerCase().startsWith("<html>"))
							{
								String title = null;
								if(uri.toLowerCase().contains("<title>"))
								{
									int start = uri.toLowerCase().indexOf("<title>");
									int end = uri.toLowerCase().indexOf("</title");
									
									// 7 is the length of "<title>". For
									// "<html><title>Map</title>", start = 6, end = 16, and
									// substring(13, 16) gives "Map".
									title = uri.substring(start + 7, end);
								}
								
								Controller.getInstance().showWebDialog(title, uri, null, null, true, showZoom, showZoom);
							}
							
							else if(uri.toLowerCase().startsWith("file"))
							{
								//PDF file
								if(uri.toLowerCase().endsWith(".pdf"))
								{
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.setDataAndType(Uri.parse(uri), "application/pdf");
									// setFlags replaces the flags, so only
									// FLAG_GRANT_READ_URI_PERMISSION stays on the intent.
									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									try
									{
										Controller.getInstance().startActivity(intent);
									}
									
									catch (ActivityNotFoundException e)
									{
										Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("No app found to view PDFs."));
									}
								}
								
								//other local files
								else
								{
									String title = null;
									if(uri.toLowerCase().contains("<title>"))
									{
										int start = uri.toLowerCase().indexOf("<title>");
										int end = uri.toLowerCase().indexOf("</title");
										
										title = uri.substring(start + 7, end);
									}
									
									Controller.getInstance().showWebDialog(title, uri, null, null, true, showZoom, showZoom);
								}
							}
							
							else if(attrType == 13 || attrType == 23)
							{
								//web link
			          			if(NetworkHandler.getInstance().isAvailable(uri) == null)
								{
									try
									{
										Controller.getInstance().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uri)));
									}
									
									catch (ActivityNotFoundException e)
									{
										Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("No app found to open link."));
									}
								}
								
								else
									Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Not able to open link:") + " " + uri);
							}
						}
					});
					
					taskPanel.addView(button, fill_wrap);
				}
			}
		}
		
		//add node links
		EntitySchema schema = Content.getInstance().getEntitySchema(parentEntity.entityName);
		if(!schema.nodes.isEmpty())
		{
			boolean fillerAdded = false;
			for (String node : schema.nodes)
			{
				if (Content.getInstance().activeContentHandler.createAllowed(node, Content.getInstance().activeContent.userID) && Content.getInstance().hasViewAttributes(node))
				{
					if(!fillerAdded)
					{
						View filler = new AppCompatTextView(Controller.getInstance());
						if (taskPanel.getChildCount() > 0)
						{
							taskPanel.addView(filler, fill_wrap);
							fillerAdded = true;
						}
					}
					
					icon = Controller.getInstance().displayUtilities.getDrawableFromSVG("tasks/add", null, false, iconSize, iconSize, "#ffffff", 255);
					final String nodex = node;
					button = createTaskListButton(Controller.getInstance().displayUtilities.getStringResource("Add ") + Content.getInstance().getEntitySchema(node).label, icon);
	
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(taskListPopup != null && taskListPopup.isShowing())
								taskListPopup.cancel();
							
							taskListItemOpened = true;
							
							// Clicks stay locked while the insert is started.
							lockClick(true);
							doInsert(nodex, selectedEntity);
							lockClick(false);
						}
					});
	
					taskPanel.addView(button, fill_wrap);
				}
			}
		}
		
		
		boolean tasksShowing = false;
		ArrayList<String> taskNames;
		
		//hide these tasks on map
		boolean noDisplayTask = Controller.getInstance().getActiveList().isNodeList && showTasksOnList;
		
		if (!noDisplayTask)
		{
			if (Content.getInstance().hasTasks(selectedEntity.entityName) && Content.getInstance().activeContentHandler.executeAllowed(selectedEntity.entityName, Content.getInstance().activeContent.userID))
			{
				//get all tasks for selected entity first
				taskNames = Content.getInstance().getTasks(selectedEntity.entityName);
				
				//add tasks
				if (!taskNames.isEmpty())
				{
					String[] taskNamesDisplay = new String[taskNames.size()];
					String[] taskIcons = new String[taskNames.size()];
					
					for (int i = 0; i < taskNames.size(); i++)
					{
						String task = taskNames.get(i);
						taskNamesDisplay[i] = getTaskDisplayName(task, "");
						taskIcons[i] = Content.getInstance().getTaskImage(selectedEntity.entityName, task);
						// Set for any task of this type, even one hidden below, so any task at all
						// stops the auto-click.
						tasksShowing = true;
					}
					
					//add empty view
					View filler = new AppCompatTextView(Controller.getInstance());
					// The spacer is added only after other buttons. It is removed again below if
					// no task passes the visibility check.
					if (taskPanel.getChildCount() > 0)
						taskPanel.addView(filler, fill_wrap);
					
					//add tasks
					boolean taskAdded = false;
					for (int i = 0; i < taskNamesDisplay.length; i++)
					{
						//output only allowed tasks (visible and security)
						if (Content.getInstance().activeContentHandler.isTaskVisible(selectedEntity, taskNames.get(i), Content.getInstance().activeContent.userID))
						{
							taskAdded = true;
							// A task whose display name is blank acts as a separator and gets no
							// button.
							if(taskNamesDisplay[i].trim().isEmpty())
							{
								if(taskPanel.getChildCount() > 0)
								{
									filler = new AppCompatTextView(Controller.getInstance());
									taskPanel.addView(filler, fill_wrap);
								}
							}

							else
							{
								final Button b = createTaskListButton(taskNamesDisplay[i], null);
								// The task name is stored here and read back in the click handler.
								b.setContentDescription(taskNames.get(i));
	
								b.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// The click lock keeps a task from starting twice on
										// repeated taps.
										if(!Controller.getInstance().clickLocked)
										{
											lockClick(true);
											
											if(taskListPopup != null && taskListPopup.isShowing())
												taskListPopup.cancel();
		
											final String task = b.getContentDescription().toString();
											final boolean taskShowDialog = Content.getInstance().getTaskShowDialog(selectedEntity.entityName, task);
		
											//create formfile for task and show dialog
											if(taskShowDialog)
											{
												// No second task dialog is opened while one exists.
												if(taskDialog == null)
												{
													taskListItemOpened = true;
													createTaskDialog(task, selectedEntity);
													showTaskDialog(task, selectedEntity, true);
												}
											}
			
											//run task in background
											else
											{
												Controller.getInstance().runOnPoolThreadDelayed(new Runnable()
							                    {
							                    	@Override
							                        public void run()
							                    	{
							                    		if(task.toLowerCase().startsWith("intent://"))
							                    			Controller.getInstance().runTaskIntent(selectedEntity, task, null);
							                    		
							                    		else
							                    		{
							                    			setTaskRunnable(task);
								                    		Controller.getInstance().runOnWorkerThread(taskRunnable);
							                    		}
							                        }
							                    }, 500L);
											}
											
											// The lock is released once the task is scheduled or
											// the dialog is opened, not when the task finishes.
											lockClick(false);
		        						}
									}
								});
	
								//add task icon
								if(taskIcons[i] != null && taskIcons[i].trim().length() > 0)
								{
									Bitmap image = Controller.getInstance().displayUtilities.getBitmap(taskIcons[i], true, true, 24);
									BitmapDrawable drawable = new BitmapDrawable(DisplayUtilities.resources, image);
									b.setCompoundDrawablePadding(s4);
									// The task icon sits on the right of the text.
									b.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
								}
	
								taskPanel.addView(b, fill_wrap);
							}
						}
					}
					
					//remove spacer if no tasks loaded
					if(!taskAdded)
						taskPanel.removeView(filler);
				}
			}
		}

		// Spacers count here too, but a spacer is never the only child, since it is added only
		// after a button.
		int buttonCount = taskPanel.getChildCount();

		if(buttonCount == 1 && autoClick && !tasksShowing)
		{
			// Sound is muted so the automatic click plays no click sound.
			taskPanel.getChildAt(0).setSoundEffectsEnabled(false);
			taskPanel.getChildAt(0).performClick();
			taskPanel.getChildAt(0).setSoundEffectsEnabled(true);
		}
		
		else if(buttonCount > 0)
		{
			ScrollView scroller = new ScrollView(Controller.getInstance())
			{
				@Override
				public int getSolidColor()
				{
					// Reporting a solid color lets the scroll view draw its fading edge in the
					// app's light color.
					return Controller.getInstance().displayUtilities.appColorLight;
				}
			};
			
			scroller.addView(taskPanel, fill_fill);
			scroller.setVerticalFadingEdgeEnabled(true);
			scroller.setHorizontalFadingEdgeEnabled(false);

			//create/show
			if(taskListPopup != null && taskListPopup.isShowing())
				taskListPopup.cancel();
			
			taskListPopup = new Dialog(Controller.getInstance());
			taskListPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
			taskListPopup.setContentView(scroller, fill_fill);
			taskListPopup.setCanceledOnTouchOutside(true);
			taskListPopup.setCancelable(true);

			//handle back clicks (cancel dialog)
			taskListPopup.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface v)
				{
					// Cleared so a later call does not try to cancel a popup that is already gone.
					taskListPopup = null;

					//skip when the activity is finishing
					if (!Controller.getInstance().isFinishing() && Controller.getInstance().topBar != null)
					{
						if(!taskListItemOpened)
						{
							//restore action items
							if (viewDialog != null)
								Controller.getInstance().topBar.showActions(true);
							
							else if (Controller.getInstance().isMapShowing())
							{
								Controller.getInstance().topBar.showNavigation(false);
								Controller.getInstance().topBar.showActions(true);
							}
							
							else if (!Controller.getInstance().isMapOpen())
								Controller.getInstance().topBar.showNavigation(true);
							
							Controller.getInstance().topBar.showBack(true);
							// Restores the title that was saved when the popup opened.
							Controller.getInstance().topBar.setLabel(parentTitle);
						}
						
						//refresh list
						if (listBox != null)
							listBox.getAdapter().notifyDataSetChanged();
					}
				}
			});

			//set label and show
			if (!Controller.getInstance().isFinishing())
			{
				// Saved so the cancel listener can restore it.
				parentTitle = Controller.getInstance().topBar.getLabel();
				Controller.getInstance().topBar.setLabel(Content.getInstance().getEntityTitle(selectedEntity, true), true);
				Controller.getInstance().topBar.showNavigation(false);
				Controller.getInstance().topBar.showBack(false);
				Controller.getInstance().topBar.showActions(false);
				listBox.getAdapter().notifyDataSetChanged();

				taskListPopup.show();
			}
		}
		
		//just show entity form
		else
		{
			// Without buttons, the detail form is the only thing left to show.
			if(Content.getInstance().hasViewAttributes(selectedEntity.entityName))
				showEntityDetail();
			
			//no tasks to show
			else
			{
				Toast tst = Toast.makeText(Controller.getInstance(), Controller.getInstance().displayUtilities.getStringResource("No additional information to display"), Toast.LENGTH_SHORT);
				tst.setGravity(Gravity.CENTER, 0, 0);
				tst.show();
			}
		}
		
		// Reached on every path except the early return at the top.
		lockClick(false);
	}
}
