package spark.android.ui;

import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.common.core.Utilities;

public final class EntityList extends AbstractList {
	transient String insertTask;
	transient ArrayList<String> listAttributes;
	
  boolean taskListItemOpened = false;
	
	transient Runnable taskRunnable = null;
	
	/**
	 * Builds the task dialog: one EntityTaskPanel per step, or a single panel when the task has no
	 * steps, paged with tabs only when there is more than one panel.
	 */
	final void createTaskDialog(final String task, final Entity entity) {
	  // The looked-up instructions are resolved as a string resource a second time; a null result
	  // skips the second lookup.
	  String dialogInstructions = Controller.getInstance().displayUtilities.getStringResource(Content.getInstance().getTaskInstructions(entity.entityName,task));
		
		if (dialogInstructions != null) {
			dialogInstructions = Controller.getInstance().displayUtilities.getStringResource(dialogInstructions);
		}

		final String[] steps = Content.getInstance().getTaskSteps(entity.entityName, task);
		final ArrayList<EntityTaskPanel> fieldPanels = new ArrayList<EntityTaskPanel>();
		
		// With no steps the single panel gets the empty step name "", which is also used when
		// filling its values below.
		if (steps.length == 0) { //no steps: create the taskDialog with the instructions
		  EntityTaskPanel fieldPanel = new EntityTaskPanel(entity, task, "", dialogInstructions);
		  fieldPanels.add(fieldPanel);
		} else { //one panel per step, each with its own instructions
			for (String step : steps) {
			  // Step instructions use the key task + "::" + step, so task "Ship" with step
			  // "Address" looks up "Ship::Address".
			  String stepInstructions = Controller.getInstance().displayUtilities.getStringResource(Content.getInstance().getTaskInstructions(entity.entityName,task + "::" + step));
				
				if (stepInstructions != null) {
					stepInstructions = Controller.getInstance().displayUtilities.getStringResource(stepInstructions);
				}

				EntityTaskPanel fieldPanel = new EntityTaskPanel(entity, task, step, stepInstructions);
				fieldPanels.add(fieldPanel);
			}
		}

		// Every panel's taskFields receives the fields of all panels, including its own; three
		// panels of two fields each give every panel six taskFields.
		for (EntityTaskPanel fieldPanel : fieldPanels) {
			for (EntityTaskPanel innerFieldPanel : fieldPanels) {
				fieldPanel.taskFields.addAll(Arrays.asList(innerFieldPanel.fields));	
			}
		}

		// Panels were added in step order, so panel i is filled with the attributes of step i.
		if (steps.length == 0) {
			setTaskDialogFieldValues(entity, task, "", fieldPanels.get(0).fields);
		} else {
			int index = 0;
			for (String step : steps) {
				setTaskDialogFieldValues(entity, task, step, fieldPanels.get(index++).fields);
			}
		}
		
		Runnable cancel = new Runnable() {
		  @Override
		  public void run() {
		    showTaskDialog(null, entity, false);
		  }
		};

  	// Must run before the button panel is built, which receives the taskRunnable field as it
  	// stands at that moment.
  	setTaskRunnable(task, entity, fieldPanels, cancel);
		
		taskDialog = new ActionDialog(Controller.getInstance(), getTaskDisplayName(task,""));
		
		ViewGroup buttonPanel = createActionDialogButtons(taskRunnable, cancel, Controller.getInstance().displayUtilities.getStringResource("Finish"), taskDialog, false);
	  
		View taskPanel;
		
		// A single step also yields one panel, which is shown directly without a pager or tabs.
		if (fieldPanels.size() > 1) {
	    final ViewPager stepPager = new ViewPager(Controller.getInstance());

	    PagerAdapter stepPagerAdapter = new PagerAdapter() {
	      @Override
	      public int getCount() { return fieldPanels.size(); }
	      
	      @Override
	      public CharSequence getPageTitle(int position) {
	        String title = getTaskDisplayName(task, steps[position]);
	        
	        // Every tab title except the last gets the step arrow.
	        if (position < steps.length - 1) {
	        	title += taskStepArrow;
	        }

	        return title;
	      }

	      @Override
	      public Object instantiateItem(ViewGroup container, int position) {
	        FieldPanel fieldPanel = fieldPanels.get(position);
	        container.addView(fieldPanel);
	        return fieldPanel;
	      }

	      @Override
	      public boolean isViewFromObject(View view, Object object) {
	        // Each page is the panel view itself, so view and object are compared by identity.
	        return view == object;
	      }

	      @Override
	      public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView(fieldPanels.get(position));
	      }
	      
	      @Override
	      public Parcelable saveState() {
	        // No pager state is saved; pages are always rebuilt from fieldPanels.
	        return null;
	      }
	    };
	    
	    ViewPager.SimpleOnPageChangeListener stepPagerListener = new ViewPager.SimpleOnPageChangeListener() {
	      @Override
	      public void onPageSelected(final int position) {
	        // Selecting a page checks the page before it; page 0 is never checked.
	        if (position != 0) {
	          EntityTaskPanel fieldPanel = fieldPanels.get(position - 1);
	          List<Field> fields = Arrays.asList(fieldPanel.fields);

	          if (hasValidFields(fields)) {
	            // The execute button is enabled only when the last step is reached from a valid
	            // page.
	            actionExecuteButton.setEnabled(position == steps.length - 1);
	          } else if (!hasVisibleFields(Arrays.asList(fieldPanel.fields))) {
	            // A previous page with no visible fields is skipped forward after 300 ms, unless
	            // this is the last step.
	            if (position < steps.length - 1) {
	              Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
	                @Override
	                public void run() {
	                  stepPager.setCurrentItem(position + 1, true);
	                }
	              }, 300);
	            }
	          } else {
	            // A previous page with visible but invalid fields sends the user back to it after
	            // 300 ms.
	            Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
	              @Override
	              public void run() {
	                stepPager.setCurrentItem(position - 1, true);
	              }
	            }, 300);
	          }
	        }
	      }
	    };
	    
	    PagerTabStrip stepTabs = new PagerTabStrip(Controller.getInstance());
	    stepTabs.setTabIndicatorColor(Controller.getInstance().displayUtilities.appColorDark);
	    stepTabs.setBackgroundColor(Color.LTGRAY);

	    ViewPager.LayoutParams paramsTop = new ViewPager.LayoutParams();
			paramsTop.gravity = Gravity.TOP;
			paramsTop.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			paramsTop.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;		

	    stepPager.setAdapter(stepPagerAdapter);
	    stepPager.addOnPageChangeListener(stepPagerListener);
	    stepPager.addView(stepTabs, paramsTop);

	    // Both views need generated ids so the RelativeLayout ABOVE rule can resolve.
	    stepPager.setId(View.generateViewId());

			if (dialogInstructions != null && !dialogInstructions.isEmpty()) {
		    AppCompatTextView instructionsPanel = FieldPanel.createInstructionsPanel(dialogInstructions);
		    instructionsPanel.setId(View.generateViewId());
        
	    	RelativeLayout panel = new RelativeLayout(Controller.getInstance());
		    
		    RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    // The pager fills the space above the instructions, which are pinned to the bottom.
		    top.addRule(RelativeLayout.ABOVE, instructionsPanel.getId());

		    RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				panel.addView(instructionsPanel, bottom);
		    panel.addView(stepPager, top);

		    taskPanel = panel;
			} else {
				taskPanel = stepPager;
			}
			
			// Multi-step dialogs start with execution disabled until the last step is selected.
			actionExecuteButton.setEnabled(false);
		} else {
			taskPanel = fieldPanels.get(0);
		}	  
		
	  taskDialog.addView(taskPanel, fill_fill1);
		taskDialog.addView(buttonPanel, fill_wrap);
		// The panel list travels with the dialog in its tag; showTaskDialog reads it back and
		// clears it on close.
		taskDialog.setTag(fieldPanels);		
	}
	
	/**
	 * Fills fields[i] from taskAttributes[i], so the attributes must be at least as many as the
	 * fields and in the same order. Entity data takes precedence; a missing value falls back to
	 * the attribute's own value.
	 */
	private void setTaskDialogFieldValues(Entity entity, String task, String step, Field[] fields) {
	  Attribute[] taskAttributes = Content.getInstance().getTaskAttributes(entity.entityName, task, step);
	  Field field;
	  Attribute attr;
	  Object value;
	  String s;

	  int index = 0;
	  
	  while (index < fields.length) {
	    attr = taskAttributes[index];
	    value = entity.entityData.get(attr.name);
	    
	    if (value == null) {
	      s = attr.value;
	    } else {
	      s = Content.getInstance().formatValue(attr.name, value, attr.type, attr.decimals, true);
	    }
	    
	    field = fields[index];
                
	    field.setValue(s);
	    index++;
    }
	}
	
	final void showTaskDialog(String task, Entity entity, boolean show) {
	  showTaskDialog(task, entity, show, false);
	}
	
	final void showTaskDialog(final String task, final Entity entity, boolean show, boolean restoring) {
	  if (taskDialog != null) {
	    final ArrayList<EntityTaskPanel> fieldPanels = (ArrayList<EntityTaskPanel>)taskDialog.getTag();
	    
	    if (show) {
	    	// Insert tasks show the list title; other tasks show the entity title.
	    	showActionDialog(true, (insertTask != null) ? listTitle : Content.getInstance().getEntityTitle(entity, true), taskDialog, restoring);
	    	
	      if (Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
	        ((AbstractContentHandler)Content.getInstance().activeContentHandler).onShowTask(entity, task, fieldPanels.get(0).getFieldsMap());
	      }
      } else {	      
	      showActionDialog(false, null, taskDialog, false);
	      
	      if (hidden && !Content.getInstance().getEntitySchema(parentEntity.entityName).showMapOnly && Controller.getInstance().getActiveList().isEntityList) {
	        dealloc();
	      }

		    taskListItemOpened = false;

				Controller.getInstance().topBar.setLabel(parentTitle, false);
				
				if (listHeaderBar != null) {
				}
				
		    // Deferred by 1000 ms; the guard skips the work if the activity is finishing or the
		    // dialog was already cleared.
		    Controller.getInstance().runOnUiThreadDelayed(new Runnable() {
		      @Override
		      public void run() { 
		    		if (!Controller.getInstance().isFinishing() && taskDialog != null) {
			    		if (entity != null) {			    		
				        for (EntityTaskPanel panel : fieldPanels) {
				          for (Field field : panel.fields) {
				            // Field values are copied back into the entity on every close,
				            // including cancel.
				            entity.entityData.put(field.fieldName, field.getValue());
				          }
				        }
			    		}			    		
			    		
			    		for (EntityTaskPanel panel : fieldPanels) {
			    			if (panel != null) panel.dealloc();
			    		}

			  	    taskDialog.setTag(null);
			  	    
			  	    Controller.getInstance().unbindDrawables(taskDialog);
			  	    
			  	    // Setting the dialog to null after unbinding also stops a second delayed run
			  	    // from repeating this work.
			  	    taskDialog = null;
			  	    inserting = false;  
						}			    		
		      }
		    }, 1000);
      }
	  }
	}
	
  /**
   * Variant without field panels that runs the task on selectedEntity.
   */
  final void setTaskRunnable(final String task) {
  	taskRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          if (Content.getInstance().runTask(selectedEntity, task)) {
            postTaskRun(task, selectedEntity);
          }
        } catch (final Exception e) {
        	Controller.getInstance().reportException(e);
        	
        	if (!Content.getInstance().reauthenticate) {
          	Controller.getInstance().reportException(e);
          	

          		Controller.getInstance().runOnUiThread(new Runnable() {
          			@Override
          			public void run() {
          	      Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));          				
          			}
          		});
          	
        	}
        } finally {
        	// When reauthentication is requested, the password dialog receives taskRunnable so the
        	// same task can be retried; otherwise the message is cleared.
        	if (Content.getInstance().reauthenticate) {	        	
          	Controller.getInstance().runOnUiThread(new Runnable() {
            	@Override
            	public void run() {
            	  Controller.getInstance().showPasswordDialog(Content.getInstance().message, taskRunnable);
            	}
          	});
        	} else {
          	Content.getInstance().message = "";
        	}
        }
      }
    };
  }
  
  /**
   * Runs the task with the values entered in the panels, then reports the outcome to the dashboard
   * when supported.
   */
  final void setTaskRunnable(final String task, final Entity entity, final ArrayList<EntityTaskPanel> fieldPanels, final Runnable cancel) {
    //run the task with the values entered in the field panels
  	taskRunnable = new Runnable() {
      @Override
      public void run() {
        for (EntityTaskPanel fieldPanel : fieldPanels) {
        	List<Field> taskFields = Arrays.asList(fieldPanel.fields);
        	
        	// Execution stops at the first panel whose fields are not valid.
        	if (!hasValidFields(taskFields)) {
        		return;
        	} else {
	          // Postpone the task until any field errors are corrected
	          for (Field field : fieldPanel.fields) {
	            if (field.hasError()) {
	              
	            
	            Controller.getInstance().runOnUiThread(
	              new Runnable() {
	                @Override
	                public void run() {
	                  Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Please correct field errors before running the task."));
	                }
	              }
	            );
	            
	            return;
	            }
	          }
        	}
        }
        	
        // Entered values are written into the entity before the task runs, so the task and
        // getTaskData see them.
        try {    
          for (EntityTaskPanel panel : fieldPanels) {
            for (Field field : panel.fields) {
              entity.entityData.put(field.fieldName, field.getValue());
            }
          }
          
          if (task.toLowerCase().startsWith("intent://")) {
            Controller.getInstance().runTaskIntent(entity, task, fieldPanels);
            
            if (Controller.getInstance().isSparkDashSupported) {                        	
  	        	JSONObject eventData = new JSONObject();
  	        	eventData.put("task", task);
              eventData.put("status", "");
              eventData.put("message", "");
              eventData.put("data", getTaskData(entity, fieldPanels));	          		
                
              Controller.getInstance().postToDash("Task", eventData);          		
        	  }
          } else if (Content.getInstance().getTaskCheckNetwork(entity.entityName, task) && !Controller.getInstance().isNetworkAvailable()) {
        		if (offlineQueue) {
        			storeTaskOffline(task, getTaskDisplayName(task, ""), entity, getTaskData(entity, fieldPanels));
        		} else {
        			Controller.getInstance().runOnUiThread(new Runnable() {
  							@Override
  							public void run() {
			              Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("The network or server is not available."));
  							}
  						});
        		}
          } else {
          	boolean runTaskSuccessful = false;
          	
          	if (Content.getInstance().runTask(entity, task)) {
          		postTaskRun(task, entity);
          		runTaskSuccessful = true;
          	} else {
          		postTaskFailure(task, entity, fieldPanels);
          	}
          	
          	if (Controller.getInstance().isSparkDashSupported) {
          		// A separate try keeps a dashboard error from reaching the outer catch and calling
          		// postTaskFailure after a completed run.
          		try {
	          		JSONObject eventData = new JSONObject();
	          		eventData.put("task", task);
	          		eventData.put("status", runTaskSuccessful ? "ok" : "error");
	          		eventData.put("message", Content.getInstance().message);
	          		eventData.put("data", getTaskData(entity, fieldPanels));
	          		
	          		Controller.getInstance().postToDash("Task", eventData);
          		} catch (final Exception eb) {	              
              	Controller.getInstance().reportException(eb);
            	}	          	
          	}
          }
        } catch (final Exception e) {	          
          // On failure the dialog is closed and reset, or the fields are rewritten from entity
          // data on the UI thread.
          postTaskFailure(task, entity, fieldPanels);
         
      		if (Controller.getInstance().isSparkDashSupported) {
              try {
          		JSONObject eventData = new JSONObject();
          		eventData.put("task", task);
          		eventData.put("status", "exception");
          		eventData.put("message", Utilities.getExceptionMessage(e));
          		eventData.put("data", getTaskData(entity, fieldPanels));

          		Controller.getInstance().postToDash("Task", eventData);
              } catch (final Exception eb) {	              
              	Controller.getInstance().reportException(eb);
            	}
          	}
          
        	if (!Content.getInstance().reauthenticate) {
          	Controller.getInstance().reportException(e);
          	
          	Controller.getInstance().runOnUiThread(new Runnable() {
          		@Override
          		public void run() {
          	    Controller.getInstance().showWarning(Controller.getInstance().getExceptionMessage(e));
          		}
          	});
        	}
        } finally {
        	if (Content.getInstance().reauthenticate) {	        	
          	Controller.getInstance().runOnUiThread(new Runnable() {
            	@Override
            	public void run() {
            	  Controller.getInstance().showPasswordDialog(Content.getInstance().message, taskRunnable);
            	}
          	});
        	} else {
          	Content.getInstance().message = "";
        	}
        }
      }
    };
  }
  
  /**
   * Closing the dialog and the reset run on the UI thread; refresh and cleanup run on the calling
   * thread.
   */
  final void postTaskRun(final String task, final Entity entity) {
    Controller.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        boolean showTaskDialog = Content.getInstance().getTaskShowDialog(entity.entityName, task);
        
        if (showTaskDialog) {
          showTaskDialog(task, entity, false);
        }
        
        if (Content.getInstance().reset) {
          Controller.getInstance().doReset();
        }            
      }
    });
    
    if (Content.getInstance().refresh) {
      refreshList();
    }
    
    postTaskRunCleanup(entity);
  }
  
  final void postTaskRunCleanup(Entity entity) {
    if (inserting && insertTask != null) {
      if (Content.getInstance().activeContentHandler instanceof ContentHandlerLocal) {
        // For a local handler the new entity is added only when exactly two lists are active and
        // it is not already present.
        if (Controller.getInstance().getActiveLists().size() == 2 && !items.contains(entity)) {
        	items.addEntity(entity);
        }
        
        postUpdateEntity(entity, inserting, true);
      } else {
        // Other handlers refetch instead; the last argument is one more than the shown plus hidden
        // count, so 20 shown and 3 hidden gives 24.
        getEntities(listAttributes, null, null, 1, items.size() + items.hidden() + 1, false);
      }
    } else {
      postUpdateEntity(entity, inserting, true);
    }
  }
  
  /**
   * A reset takes precedence over rewriting the fields; with null panels and no reset nothing
   * happens.
   */
  final void postTaskFailure(final String task, final Entity entity, final ArrayList<EntityTaskPanel> fieldPanels) {
    if (Content.getInstance().reset) {
    	Controller.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
        	showTaskDialog(task, entity, false);
          Controller.getInstance().doReset();
        }
      });
    } else if (fieldPanels != null) {
    	Controller.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          for (EntityTaskPanel fieldPanel : fieldPanels) {
            for (Field field : fieldPanel.fields) {
            	String fieldName = field.fieldName;
            	Object fieldValue = entity.entityData.get(fieldName);
            	
            	field.setValue(fieldValue);
            }
          }
        }
      });
    }
  }
  
  /**
   * The result is never null. Fields with the same name in several panels keep the value from the
   * last panel.
   */
  public final JSONObject getTaskData(Entity entity, ArrayList<EntityTaskPanel> fieldPanels) {
  	JSONObject entityJSON = null;
  	
  	try {
	  	entityJSON = new JSONObject();
	  	entityJSON.put("entityName", entity.entityName);
	  	
	  	JSONArray entityIDs = new JSONArray();
	  	for (Object entityID : entity.entityIDs) {
	  		entityIDs.put(entityID);
	  	}
	  	entityJSON.put("entityIDs", entityIDs);
	  	
	  	JSONObject taskData = new JSONObject();
	  	if (fieldPanels != null) {
		    for (EntityTaskPanel panel : fieldPanels) {
		      for (Field field : panel.fields) {
		        taskData.put(field.fieldName, field.getValue());
		      }
		    }
	  	}
	  	
	  	entityJSON.put("taskData", taskData);
  	} catch (JSONException e) {
  		e.printStackTrace();
  	}
  	
  	return entityJSON;
  }
}
