package spark.android.ui;

import android.view.View;

import spark.client.core.Entity;

/**
 * Forwards widget lifecycle calls to a MapLite; create must run first because every other method
 * uses mapLite.
 */
public class MapWidget implements WidgetInterface
{

	transient MapLite mapLite;

	@Override
	public View create(AbstractContentHandler contentHandler, AbstractList widget) throws Exception
	{
		
		// GET the selected entity
		Entity entity = contentHandler.getSelectedEntity();
		
		// CREATE the map view
		mapLite = new MapLite(entity);

		return mapLite.mapPanel;
		
	}

	@Override
	public void update(AbstractContentHandler contentHandler)
	{
		
		// COORDINATES must be updated every time
		mapLite.setDestination();
		
	}

	@Override
	public void pause(AbstractContentHandler contentHandler)
	{

		mapLite.pause();
		
	}

	@Override
	public void resume(AbstractContentHandler contentHandler)
	{
		
		mapLite.resume();
		
	}
	
	@Override
	public void connect(AbstractContentHandler contentHandler)
	{
		
		// COORDINATES must be updated on connect
		mapLite.setDestination();
		
	}

	@Override
	public void destroy(AbstractContentHandler contentHandler)
	{
		
		// CLOSE all open resources
		mapLite.destroy();
		// Any lifecycle call after destroy would dereference null.
		mapLite = null;
		
	}

}
