/*
 * Builds the rows of a RecyclerView from the entities of an AbstractList, which is either an
 * entity list or a node list. The constructor reads the parent entity's schema once to set image
 * size, orientation, card layout, visible list attributes and group sorting, and it builds the
 * shared drawables. Each view holder gets a new ListItem with one line view per list attribute.
 * onBindViewHolder clears that row and refills it through setButton, setEntity and setItem for the
 * entity at the given position. Row buttons, group headers and the group dialog write back into
 * the list's selection, its hiddenGroups and its dialog fields, and dealloc drops the adapter's
 * references.
 */
package spark.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.Space;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import spark.android.handlers.ContentHandlerForm;
import spark.client.core.Attribute;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.client.core.EntitySchema;
import spark.common.core.Utilities;

final public class AbstractListAdapter extends RecyclerView.Adapter<AbstractListAdapter.ListViewHolder>
{
	/**
	 * Owning list: its items, selection, dialogs and hiddenGroups are read and changed from binds
	 * and click handlers; dealloc sets it to null, and the pool-thread callbacks check for that
	 * before they touch it.
	 */
	AbstractList abstractList;
	Drawable emptyDrawable, defaultDrawable;
	Drawable divider;
	Drawable groupExpanded, groupCollapsed;
	/**
	 * Intrinsic height of the theme's list divider; itemPanel paints the divider in a strip of
	 * this height along its bottom edge and pads its content by the same amount.
	 */
	int dividerDim;

	Drawable leftImage, rightImage;
	String defaultImage;
	EntitySchema entitySchema;

	Typeface bold, normal;

	/**
	 * Both start from the parent schema, but setEntity writes imageWidth again on each bind, so
	 * this adapter-wide value follows the last bound row and feeds later cache names built by
	 * setDefaultImage.
	 */
	int imageWidth, imageRounded;
	int dip1Px, dip2Px, dip4Px, dip5Px, dip8Px, dip12Px, dip16Px, dip24Px;

	/**
	 * These three fields run in parallel with ListItem.lines: index i in each refers to the same
	 * attribute. firstVisibleColumn selects the line that is drawn in bold at the larger size.
	 */
	Attribute[] listAttributes;
	boolean[] listAttributeVisibles;
	int firstVisibleColumn;

	boolean useCardLayout;
	DateFormat internalDateFormat, internalTimeFormat, internalTimestampFormat;
	DateFormat groupDateFormat, groupTimeFormat, groupTimestampFormat;
	/**
	 * Parsed destination per entity for compass buttons, created lazily by setButton and cleared
	 * by dealloc.
	 */
	ArrayMap<Entity, Location> destinations;

	boolean showingMetric;
	String orientation;
	/**
	 * Computed once, by the first ListItem constructor that finds them null; every later row
	 * reuses the same kept column indexes and pixel widths.
	 */
	ArrayList<Integer> columnsIndexes, columnsWidth;
	boolean showCounts=true;

	/**
	 * Node-list flags: onBindViewHolder writes them for each entity just before setButton reads
	 * them, so they describe only the row that is being bound.
	 */
	boolean createAllowed, deleteAllowed;
	boolean hasSearchAttributes, hasListAttributes, hasViewAttributes;
	boolean hasNodes;
	boolean isHomeEntity;

	/**
	 * When one of these is set, each bind pushes every group into or out of hiddenGroups. A header
	 * click clears both, so that one group can then be toggled by itself.
	 */
	boolean groupsAllExpanded=false, groupsAllCollapsed=false;

	static final int buttonDim=24;
	static final String compassButtonColor="#78909C";
	static final String deleteButtonColor="#EF5350";
	static final String insertButtonColor="#FFCA28";
	/**
	 * Static initializers read the Controller singleton's display utilities, so these must exist
	 * before the class is first loaded.
	 */
	static final String detailsButtonColor=DisplayUtilities.getColorString(Controller.getInstance().displayUtilities.appColorAccent);
	static final String searchButtonColor=DisplayUtilities.getColorString(Controller.getInstance().displayUtilities.appColorLight);

	public AbstractListAdapter(final AbstractList abstractList, Drawable leftImage, Drawable rightImage, final String entityName)
	{
		this.abstractList=abstractList;
		this.leftImage=leftImage;
		this.rightImage=rightImage;

		// hasNodes and hasViewAttributes are only set for entity lists with a name; otherwise they
		// stay false, which decides the right-hand button in setButton.
		if (entityName!=null && abstractList.isEntityList)
		{
			hasNodes=Content.getInstance().hasNodes(entityName);
			hasViewAttributes=Content.getInstance().hasViewAttributes(entityName);
		}

		// s is the pixel side of the square that both group arrows are drawn in.
		final int s=DisplayUtilities.getPixelsFromDips(12);
		// The divider comes from the theme's listDivider attribute. The typed array is recycled
		// after one read because it is not used again.
		TypedArray typedArray=Controller.getInstance().obtainStyledAttributes(new int[] { android.R.attr.listDivider });
		divider=typedArray.getDrawable(0);
		dividerDim=divider.getIntrinsicHeight();
		typedArray.recycle();

		// Down-pointing chevron used for collapsed groups. With s=36 the points are (0,9), (18,27)
		// and (36,9); integer division keeps them on whole pixels.
		Path path=new Path();
		path.moveTo(0, s/4);
		path.lineTo(s/2, s/2+s/4);
		path.lineTo(s, s/4);
		final Path collapsedPath=path;

		// Up-pointing chevron for expanded groups, the mirror of the collapsed path: (0,27),
		// (18,9) and (36,27) for s=36.
		path=new Path();
		path.moveTo(0, s/2+s/4);
		path.lineTo(s/2, s/4);
		path.lineTo(s, s/2+s/4);
		final Path expandedPath=path;

		final Paint pathLine=new Paint();
		pathLine.setAntiAlias(true);
		pathLine.setDither(true);
		pathLine.setStyle(Paint.Style.FILL_AND_STROKE);
		pathLine.setStrokeCap(Paint.Cap.SQUARE);
		pathLine.setStrokeWidth(1);
		pathLine.setColor(DisplayUtilities.darker(Controller.getInstance().displayUtilities.themeGroupTextColor, 0.1f));

		// Reporting s as the intrinsic size lets setCompoundDrawablesWithIntrinsicBounds give the
		// arrow its bounds. Alpha and color filters are ignored, so the arrow is drawn with
		// pathLine's color only.
		groupExpanded=new Drawable()
		{
			@Override public void draw(Canvas canvas)
			{
				canvas.drawPath(expandedPath, pathLine);
			}
			@Override public void setAlpha(int a) { }
			@Override public void setColorFilter(ColorFilter cf) { }
			@Override public int getIntrinsicWidth() { return s; }
			@Override public int getIntrinsicHeight() { return s; }
			@Override public int getOpacity() { return PixelFormat.OPAQUE; }
		};

		groupCollapsed=new Drawable()
		{
			@Override public void draw(Canvas canvas)
			{
				canvas.drawPath(collapsedPath, pathLine);
			}
			@Override public void setAlpha(int a) { }
			@Override public void setColorFilter(ColorFilter cf) { }
			@Override public int getIntrinsicWidth() { return s; }
			@Override public int getIntrinsicHeight() { return s; }
			@Override public int getOpacity() { return PixelFormat.OPAQUE; }
		};

		// The schema comes from the parent entity, not from entityName. Without a parent the list
		// has no default image, a vertical orientation and no cards.
		entitySchema=abstractList.parentEntity!=null ? Content.getInstance().getEntitySchema(abstractList.parentEntity.entityName) : null;
		imageWidth=entitySchema!=null ? entitySchema.imageWidth : 0;
		imageRounded=entitySchema!=null ? entitySchema.imageRounded : 0;
		defaultImage=entitySchema!=null ? entitySchema.image : null;
		orientation=entitySchema!=null ? entitySchema.listOrientation : "vertical";
		// Card layout is only used for entity lists, even when the schema asks for it.
		useCardLayout=entitySchema!=null && entitySchema.listCardLayout && abstractList.isEntityList;
		// Both typefaces are NORMAL weight; "bold" and "normal" differ only in font family.
		bold=Typeface.create("sans-serif", Typeface.NORMAL);
		normal=Typeface.create("sans-serif-light", Typeface.NORMAL);

		// Placeholder that reserves a column imageWidth dips wide but has zero height, so rows
		// without an image still line up their text.
		emptyDrawable=new BitmapDrawable(DisplayUtilities.resources, Controller.getInstance().displayUtilities.getBitmap("empty_icon"))
		{
			int width=imageWidth>0 ? DisplayUtilities.getPixelsFromDips(imageWidth) : 0;
			@Override public int getIntrinsicWidth() { return width; }
			@Override public int getIntrinsicHeight() { return 0; }
		};

		// A default image that is already cached becomes leftImage at once. Otherwise it is
		// fetched on a pool thread and swapped in later, and rows created before the fetch ends
		// keep the old leftImage.
		if (defaultImage!=null && !defaultImage.isEmpty())
		{
			final String defaultImageName=Controller.getInstance().displayUtilities.getImageCacheName(defaultImage, imageWidth, 0, imageRounded);
			if (Controller.getInstance().bitmapCache.get(defaultImageName)==null)
			{
				Controller.getInstance().runOnPoolThread(new Runnable()
				{
					@Override public void run()
					{
						Controller.getInstance().displayUtilities.fetchEntityImage(defaultImage, abstractList);
						// The field is read again after the fetch, so a dealloc that ran in the
						// meantime, which nulls entitySchema, stops the update.
						final EntitySchema schema=AbstractListAdapter.this.entitySchema;
						if (schema!=null && Controller.getInstance().bitmapCache.get(defaultImageName)!=null)
						{
							defaultDrawable=Controller.getInstance().displayUtilities.getDrawable(Controller.getInstance().bitmapCache.get(defaultImageName));
							AbstractListAdapter.this.leftImage=defaultDrawable;
							if (schema.showImageHeader && !abstractList.entityImages.contains(defaultImage)) abstractList.entityImages.add(defaultImage);
						}
					}
				});
			}
			else
			{
				defaultDrawable=Controller.getInstance().displayUtilities.getDrawable(Controller.getInstance().bitmapCache.get(defaultImageName));
				AbstractListAdapter.this.leftImage=defaultDrawable;
				if (entitySchema.showImageHeader && !abstractList.entityImages.contains(defaultImage)) abstractList.entityImages.add(defaultImage);
			}
		}
		else if (leftImage==null && imageWidth>0) AbstractListAdapter.this.leftImage=emptyDrawable;

		this.dip1Px=DisplayUtilities.getPixelsFromDips(1);
		this.dip2Px=DisplayUtilities.getPixelsFromDips(2);
		this.dip4Px=DisplayUtilities.getPixelsFromDips(4);
		this.dip5Px=DisplayUtilities.getPixelsFromDips(5);
		this.dip8Px=DisplayUtilities.getPixelsFromDips(8);
		this.dip12Px=DisplayUtilities.getPixelsFromDips(12);
		this.dip16Px=DisplayUtilities.getPixelsFromDips(16);
		this.dip24Px=DisplayUtilities.getPixelsFromDips(24);

		internalDateFormat=Content.getInstance().internalDateFormat;
		internalTimeFormat=Content.getInstance().internalTimeFormat;
		internalTimestampFormat=Content.getInstance().internalTimestampFormat;
		groupDateFormat=Content.getInstance().externalDateFormat;
		groupTimeFormat=Content.getInstance().externalTimeFormat;
		groupTimestampFormat=Content.getInstance().externalTimestampFormat;
		// The preference stores the imperial flag, so metric is its negation; with no stored value
		// it defaults to imperial.
		showingMetric=!Controller.getInstance().clientPreferences.getBoolean("**preferences**:imperial", true);
		showCounts=Controller.getInstance().clientPreferences.getBoolean("**preferences**:showCounts", true);

		if (abstractList.isEntityList && entityName!=null && entitySchema!=null)
		{
			// The group-by attribute is hidden as a column because its value appears in the group
			// header instead.
			listAttributes=Content.getInstance().getListAttributes(entityName);
			listAttributeVisibles=new boolean[listAttributes.length];
			Attribute firstVisibleAttr=((EntityList)abstractList).getFirstVisibleAttribute(listAttributes);
			for (int i=0; i<listAttributes.length; i++)
			{
				listAttributeVisibles[i]=listAttributes[i].isVisible() && !(listAttributes[i].name.equals(entitySchema.groupBy));
				if (firstVisibleAttr==listAttributes[i]) firstVisibleColumn=i;
			}

			// Group sorting is turned on only when groupBy names an attribute that exists in the
			// schema; that attribute's type later chooses how the header text is formatted.
			if (entitySchema.groupBy!=null && !entitySchema.groupBy.isEmpty() && entitySchema.attributes.containsKey(entitySchema.groupBy))
			{
				abstractList.items.sortByGroup=true;
				abstractList.items.sortByGroupType=entitySchema.attributes.get(entitySchema.groupBy).getType();
			}
		}
		else
		{
			// Node lists, and lists without a schema, get one visible synthetic attribute, so each
			// row has a single line that setEntity fills with the entity's label or name.
			listAttributes=new Attribute[] { new Attribute("", "", null, 1, 0, 0, false, false, true, false, null, null, null, null) };
			listAttributeVisibles=new boolean[] { true };
		}
	}

	@Override public int getItemCount()
	{
		// Hidden items are left out of the count; with 10 items of which 2 are hidden, the adapter
		// reports 8 rows.
		return abstractList!=null && abstractList.items!=null ? abstractList.items.count()-abstractList.items.hidden() : 0;
	}

	public boolean isEmpty()
	{
		return getItemCount()==0;
	}

	@Override public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// viewType is only passed on; each holder gets a new ListItem built with the adapter's
		// current left and right images.
		return new ListViewHolder(abstractList, new ListItem(leftImage, rightImage), viewType);
	}

	@Override public void onBindViewHolder(ListViewHolder viewHolder, int position)
	{
		// A null entity leaves the row exactly as it was last bound.
		Entity entity=abstractList!=null && abstractList.items!=null && !abstractList.items.isEmpty() ? abstractList.items.get(position) : null;
		if (entity==null) return;

		// Node rows can belong to different entity types, so search, list, home, create and delete
		// flags are looked up per entity. This must happen before setButton reads them below.
		if (abstractList.isNodeList)
		{
			hasSearchAttributes=Content.getInstance().hasSearchAttributes(entity.entityName);
			hasListAttributes=Content.getInstance().hasListAttributes(entity.entityName);
			isHomeEntity=Content.getInstance().isHomeEntity(entity.entityName);
			createAllowed=Content.getInstance().activeContentHandler.createAllowed(entity.entityName, Content.getInstance().activeContent.userID);
			deleteAllowed=Content.getInstance().activeContentHandler.deleteAllowed(entity.entityName, Content.getInstance().activeContent.userID);
		}

		ListItem item=(ListItem)viewHolder.itemView;
		// Resets lines, image, color, flags and the previous button, so nothing from the entity
		// this holder showed before carries over.
		item.clear();
		String info=null;

		if (abstractList.isEntityList)
		{
			EntityList entityList=(EntityList)abstractList;
			// When the distance button's background is at level 1, the badge shows the formatted
			// distance, and a negative distance gives no badge; otherwise it shows the trimmed
			// info text.
			if (entityList.distanceButton.getBackground().getLevel()==1)
			{
				float distance=(float)entity.distance;
				info=distance>=0 ? Utilities.formatDistance(distance, showingMetric) : null;
			}
			else info=entity.getInfo().trim();
			item.setButton(entity);

			String group=entity.getGroup().trim();
			if (!group.isEmpty())
			{
				// Under a global collapse or expand, the flags are applied to this group as it
				// binds, so groups scrolled into view later follow the same choice.
				if (groupsAllCollapsed && !entityList.hiddenGroups.contains(group)) entityList.hiddenGroups.add(group);
				if (groupsAllExpanded && entityList.hiddenGroups.contains(group)) entityList.hiddenGroups.remove(group);
			}
			boolean groupHidden=entityList.hiddenGroups.contains(group);

			Entity previousEntity=position>0 ? abstractList.items.get(position-1) : null;
			// A header appears only on the first row of each run of equal group values. With
			// groups A, A, B at positions 0 to 2, rows 0 and 2 get headers.
			boolean showGroupLabel=!group.isEmpty() && (previousEntity==null || !previousEntity.getGroup().equals(group));

			if (showGroupLabel)
			{
				// count the consecutive items that share this group
				int count=1;
				int size=abstractList.items.size();
				// With groups A, A, B and position 0, the loop counts position 1, stops at the B,
				// and the count is 2.
				for (int i=position+1; i<size; i++)
				{
					if (abstractList.items.get(i).getGroup().equals(group)) count++;
					else break;
				}

				String groupLabelText=group;
				// Date, time and timestamp groups are parsed from the internal format and shown in
				// the external one. On a parse failure the trace is printed and the raw group
				// value stays as the label.
				try
				{
					switch (abstractList.items.sortByGroupType)
					{
						case Attribute.Type.DATE:
							groupLabelText=groupDateFormat.format(internalDateFormat.parse(group));
							break;
						case Attribute.Type.TIME:
							groupLabelText=groupTimeFormat.format(internalTimeFormat.parse(group));
							break;
						case Attribute.Type.TIMESTAMP:
							groupLabelText=groupTimestampFormat.format(internalTimestampFormat.parse(group));
							break;
						default:
							groupLabelText=Html.fromHtml(group, Controller.getInstance().htmlImageGetter, Controller.getInstance().htmlTagHandler).toString();
							break;
					}
				}
				catch (Exception e) { e.printStackTrace(); }

				item.groupLabel.setText(groupLabelText);
				item.groupLabel.setVisibility(View.VISIBLE);
				// The count goes into the content description because the groupInfo drawable reads
				// it from there to draw the badge.
				item.groupLabel.setContentDescription(String.valueOf(count));
				// The tag keeps the raw group value, which header clicks add to or remove from
				// hiddenGroups, not the formatted label.
				item.groupLabel.setTag(group);
				item.groupLabel.setCompoundDrawablesWithIntrinsicBounds(groupHidden ? groupCollapsed : groupExpanded, null, item.groupInfo, null);
			}
			else
			{
				item.groupLabel.setText("");
				item.groupLabel.setVisibility(View.GONE);
				item.groupLabel.setContentDescription(null);
				item.groupLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			// A hidden group hides only the item panel, so a collapsed group still shows its
			// header row.
			item.itemPanel.setVisibility(groupHidden ? View.GONE : View.VISIBLE);
			item.setColor(entity.getColor());
		}
		else if (abstractList.isNodeList)
		{
			if (entity.getImage()==null)
			{
				// Node entities without their own image use the list's folder icon; the row's
				// leftImage is updated too, so later setImage calls keep it.
				item.leftImage=abstractList.folderIcon;
				item.leftIcn.setImageDrawable(abstractList.folderIcon);
			}
			item.setButton(entity);
			// A count of -1 or less gives no badge; counts of 0 and above are formatted with the
			// content's integer format.
			if (entity.getCount()>-1) info=Content.getInstance().integerFormat.format(entity.getCount());
		}

		// Padding is set again on each bind; the left side is wider to separate the icon from the
		// color bar.
		item.leftIcn.setPadding(dip12Px, dip8Px, dip8Px, dip8Px);
		if (item.itemButton!=null)
		{
			// The button takes the right icon's place at the end of the panel. clear removes it on
			// the next bind, so the panel never holds it twice.
			item.rightIcn.setVisibility(View.GONE);
			item.itemPanel.addView(item.itemButton, AbstractList.wrap_fill);
		}
		item.setEntity(entity, info, true);
		// These flags are read by itemPanel's onDraw, which paints the selection, delete tint and
		// split-screen arrow.
		item.selected=entity==abstractList.selectedEntity;
		item.drawSelected=(abstractList.isNodeList && Controller.getInstance().isSplitScreenMode)
			|| (abstractList.isEntityList && ((EntityList)abstractList).taskListPopup!=null && ((EntityList)abstractList).taskListPopup.isShowing());
		item.drawSelectedArrow=item.selected && item.drawSelected && abstractList.isNodeList && Controller.getInstance().isSplitScreenMode;
		item.drawDelete=abstractList.deleting && abstractList.deleteDialog!=null && abstractList.deleteDialog.isShowing();
		// A count below -1 hides the row; an entity row keeps the collapsed-group state set above.
		if (entity.getCount()<-1 || !abstractList.isEntityList) item.itemPanel.setVisibility(entity.getCount()<-1 ? View.GONE : View.VISIBLE);
		// The panel paints in onDraw, so the row is invalidated to repaint with the new flags.
		item.invalidate();
	}

	final void dealloc()
	{
		listAttributes=null;
		if (destinations!=null)
		{
			destinations.clear();
			destinations=null;
		}
		rightImage=null;
		leftImage=null;
		emptyDrawable=null;
		defaultDrawable=null;
		groupExpanded=null;
		groupCollapsed=null;
		bold=null;
		normal=null;
		divider=null;
		abstractList=null;
		entitySchema=null;
	}


	/**
	 * One list row: a vertical layout with an optional group header above a frame. The frame holds
	 * itemPanel (color bar, left icon, line container with the info badge, right icon and, when
	 * present, a button) with a selector view on top.
	 */
	public final class ListItem extends LinearLayout
	{
		/**
		 * Badge geometry worked out in infoDrawable.draw; infoAdjust moves the badge left by pad
		 * when no button is shown.
		 */
		int infoAdjust;
		float infoWidth, infoHeight;
		boolean selected, drawSelected, drawDelete, drawSelectedArrow;
		private String info;
		Entity entity;
		Drawable selector;
		Drawable leftImage;
		ViewGroup itemView;
		float fontAdjust=0;
		final int pad=dip8Px;
		final int buttonWidth=DisplayUtilities.getPixelsFromDips(buttonDim);
		ListItemButton itemButton;
		ListIcon leftIcn, rightIcn;
		LinearLayout itemColorBar;
		LinearLayout itemPanel;
		AppCompatTextView groupLabel;
		View[] lines;

		ListItem(Drawable leftImage, Drawable rightImage)
		{
			this(leftImage, rightImage, -1);
		}

		ListItem(Drawable leftImage, Drawable rightImage, int linesToShow)
		{
			this(leftImage, rightImage, linesToShow, false);
		}

		ListItem(Drawable leftImage, Drawable rightImage, int linesToShow, boolean isMapList)
		{
			super(Controller.getInstance());

			// Each row gets its own selectableItemBackground drawable, so pressed states don't
			// spread to other rows.
			TypedArray typedArray=Controller.getInstance().obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
			selector=typedArray.getDrawable(0);
			typedArray.recycle();

			// infoPaint and the two badge paints are adapter fields shared by every row, so each
			// new row sets them again. The last row built decides the badge size for all rows:
			// 13sp normally, 12sp for a map list.
			infoPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
			infoPaint.setTextSize((14+ (isMapList ? -2 : -1)) * DisplayUtilities.metrics.scaledDensity);
			infoPaint.setColor(Controller.getInstance().displayUtilities.appColorDark);
			infoPaint.setAntiAlias(true);
			infoPaint.setSubpixelText(true);
			infoPaint.setDither(true);

			infoBackgroundPaint.setColor(Color.parseColor("#fafafa"));
			infoBackgroundPaint.setAntiAlias(true);
			infoBackgroundPaint.setDither(true);
			infoBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			infoBackgroundPaint.setStrokeWidth(1);

			infoBackgroundLine.setColor(Color.DKGRAY);
			infoBackgroundLine.setAntiAlias(true);
			infoBackgroundLine.setDither(true);
			infoBackgroundLine.setStyle(Paint.Style.STROKE);
			infoBackgroundLine.setStrokeWidth(1);

			infoHeight=infoPaint.getTextSize();
			setOrientation(VERTICAL);

			leftIcn=new ListIcon(leftImage);
			leftIcn.setClickable(false);
			rightIcn=new ListIcon(rightImage);
			rightIcn.setClickable(true);

			// leftIcn must exist before setDefaultImage runs, because setImage writes to it.
			if (leftImage!=null) this.leftImage=leftImage;
			else setDefaultImage();

			itemColorBar=new LinearLayout(Controller.getInstance());
			// The right padding of the color bar spaces it from the icon when it is shown; it
			// starts hidden until setColor gets a color code.
			itemColorBar.setPadding(0, 0, dip12Px, 0);
			itemColorBar.setVisibility(View.GONE);

			itemPanel=new LinearLayout(Controller.getInstance())
			{
				Paint backgroundPaint, selectorPaint, buttonBackgroundPaint, deletePaint, selectedPaint, listBoxPaint, fillPaint;

				@Override
				public void onDraw(Canvas canvas)
				{
					super.onDraw(canvas);

					// The paints are created on the first draw and then reused on every later draw
					// of this panel.
					if (backgroundPaint==null)
					{
						backgroundPaint=new Paint();
						backgroundPaint.setAntiAlias(true);
						backgroundPaint.setDither(true);
						backgroundPaint.setColor(Color.WHITE);
						backgroundPaint.setStyle(Paint.Style.FILL);

						listBoxPaint=new Paint();
						listBoxPaint.setAntiAlias(true);
						listBoxPaint.setDither(true);
						listBoxPaint.setColor(Color.WHITE);
						listBoxPaint.setStyle(Paint.Style.FILL);

						buttonBackgroundPaint=new Paint();
						buttonBackgroundPaint.setAntiAlias(true);
						buttonBackgroundPaint.setDither(true);
						buttonBackgroundPaint.setColor(Color.parseColor("#f1f1f1"));
						buttonBackgroundPaint.setStyle(Paint.Style.FILL);

						selectorPaint=new Paint();
						selectorPaint.setAntiAlias(true);
						selectorPaint.setDither(true);
						selectorPaint.setColor(Color.GRAY);
						selectorPaint.setStyle(Paint.Style.FILL_AND_STROKE);

						selectedPaint=new Paint();
						selectedPaint.setAntiAlias(true);
						selectedPaint.setDither(true);
						selectedPaint.setColor(Color.parseColor("#E0E0E0"));
						selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);

						deletePaint=new Paint();
						deletePaint.setAntiAlias(true);
						deletePaint.setDither(true);
						deletePaint.setColor(Color.argb(60, 232, 78, 64));
						deletePaint.setStyle(Paint.Style.FILL_AND_STROKE);

						fillPaint=new Paint();
						fillPaint.setAntiAlias(true);
						fillPaint.setDither(true);
						fillPaint.setColor(AbstractList.backgroundDarkColor);
						fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					}

					final int width=getWidth();
					final int height=getHeight();
					final int adjust=dip5Px;

					// Selected rows are painted with the delete tint or the selected fill only
					// while drawSelected or drawDelete is on; otherwise the row is painted white.
					if (selected && (drawSelected || drawDelete)) canvas.drawRect(0, 0, width-1, height-1, drawDelete ? deletePaint : selectedPaint);
					else canvas.drawRect(0, 0, width-1, height-1, backgroundPaint);

					// A light strip is painted behind a visible button, as wide as the button's
					// measured width.
					if (itemButton!=null && itemButton.getVisibility()==VISIBLE) canvas.drawRect(width-itemButton.getMeasuredWidth()-1, 1, width-1, height-1, buttonBackgroundPaint);
					// A square of side 2*dip5Px, rotated 45 degrees about the middle of the right
					// edge, is half clipped by the view, leaving a triangle that points into the
					// row.
					if (drawSelectedArrow)
					{
						canvas.save();
						canvas.rotate(45, width, height/2);
						canvas.drawRect(width-adjust, height/2-adjust, width+adjust, height/2+adjust, selectorPaint);
						canvas.restore();
					}

					// The divider starts after the color bar and icon, and the strip under them is
					// painted white, so the line appears only under the text. Card layouts draw no
					// divider.
					if (!useCardLayout && divider!=null)
					{
						int left=0;

						if (itemColorBar.getVisibility()==VISIBLE) left+=itemColorBar.getWidth();
						if (leftIcn.getVisibility()==VISIBLE) left+=leftIcn.getWidth();
						final int right=width-1;

						canvas.drawRect(0, height-dividerDim, left, height, listBoxPaint);
						divider.setBounds(left, height-dividerDim, right, height);
						divider.draw(canvas);
						itemPanel.setPadding(0, 0, 0, dividerDim);
					}
				}
			};
			itemPanel.setOrientation(HORIZONTAL);
			itemPanel.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			itemPanel.setWillNotDraw(false);

			// One line view per list attribute, chosen by the attribute type; lines[i] always
			// matches listAttributes[i], even for hidden attributes.
			lines=new View[listAttributes.length];
			for (int i=0; i<listAttributes.length; i++)
			{
				switch (listAttributes[i].type)
				{
					case Attribute.Type.HTML:
						lines[i]=new ListItemHtmlView(Controller.getInstance());
						break;
					case Attribute.Type.PHOTO:
						lines[i]=new ListItemPhotoView(Controller.getInstance());
						break;
					case Attribute.Type.RATING:
						lines[i]=new ListItemRatingView(Controller.getInstance());
						break;
					case Attribute.Type.BOOLEAN:
					case Attribute.Type.CHECKBOX:
						lines[i]=new ListItemCheckBoxView(Controller.getInstance());
						break;
					case Attribute.Type.IMAGE:
						lines[i]=new ListItemImageView(Controller.getInstance());
						break;
					default:
						lines[i]=new ListItemTextView(Controller.getInstance(), isMapList);
				}
			}

			// Horizontal means a table-like grid of columns, used only for entity lists whose
			// schema orientation is "horizontal" in any letter case.
			boolean isHorizontal=abstractList.isEntityList && orientation.equalsIgnoreCase("horizontal");
			if (columnsIndexes==null)
			{
				columnsIndexes=new ArrayList<>(listAttributeVisibles.length);
				if (isHorizontal) columnsWidth=new ArrayList<>(listAttributeVisibles.length);

				int linesCount=0;
				for (int i=0; i<lines.length; i++)
				{
					// A line becomes a column when it is visible and the linesToShow limit is not
					// yet reached. With a limit of 2 and visible attributes 0, 2 and 3, the
					// columns are 0 and 2.
					if (lines[i]!=null && (linesToShow<=0 || linesCount<linesToShow) && listAttributeVisibles[i])
					{
						columnsIndexes.add(i);
						if (isHorizontal)
						{
							int length;
							final AppCompatTextView textPaint=new AppCompatTextView(Controller.getInstance());
							final EntityList entityList=(EntityList)abstractList;
							if (Attribute.isCheckableAttribute(listAttributes[i].type))
							{
								// Checkable columns take the minimum width of their check box view
								// instead of a measured text width.
								length=lines[i].getMinimumWidth();
								columnsWidth.add(length);
							}
							else
							{
								// The width is measured with the typeface the column will be drawn
								// in; the first kept column is measured in the bold face.
								textPaint.setTypeface(linesCount==0 ? bold : normal);
								length=listAttributes[i].length;
								// Selection columns widen to their longest choice. With
								// "Low|Medium|High" and a length of 4, the length becomes 6. An
								// empty list, or one starting with "choiceList:", is fetched from
								// the content.
								if (Attribute.isSelectionAttribute(listAttributes[i].type))
								{
									String choices=listAttributes[i].choices;
									try
									{
										if (choices==null || choices.isEmpty() || choices.startsWith("choiceList:")) choices=Content.getInstance().getChoices(entityList.getParentEntity().entityName, listAttributes[i].name);
										final StringTokenizer tokens=new StringTokenizer(choices, "|");
										while (tokens.hasMoreTokens()) length=Math.max(length, tokens.nextToken().trim().length());
									}
									catch (final Exception e) { Controller.getInstance().reportException(e); }
								}
								// Date and spatial types use fixed character counts instead of the
								// attribute length.
								if (Attribute.isDateAttribute(listAttributes[i].type))
								{
									// date, time and timestamp
									if (listAttributes[i].type==Attribute.Type.DATE) length=10;
									if (listAttributes[i].type==Attribute.Type.TIME) length=8;
									if (listAttributes[i].type==Attribute.Type.TIMESTAMP) length=18;
								}
								if (Attribute.isCheckableAttribute(listAttributes[i].type)) length=3;
								if (Attribute.isSpatialAttribute(listAttributes[i].type))
								{
									if (listAttributes[i].type==Attribute.Type.WGS84) length=26;
									if (listAttributes[i].type==Attribute.Type.LOCATION) length=20;
								}
								// A zero length falls back to 10 characters; the width is then
								// measured on a string of that many 'o' letters and kept at 10
								// dips or more.
								if (length==0) length=10;
								final int padMin=DisplayUtilities.getPixelsFromDips(10);
								String padString=Utilities.padLeft("", length, 'o');
								length=Math.max((int)StaticLayout.getDesiredWidth(padString, textPaint.getPaint()), padMin);
								// TEXTAREA columns get no width of their own.
								if (listAttributes[i].type==Attribute.Type.TEXTAREA) length=0;
								columnsWidth.add(length);
							}
						}
						linesCount++;
					}
				}

				if (isHorizontal)
				{
					// The width available to the columns is the first active list's box, minus
					// panel padding, both icons, the color bar and the side padding of each kept
					// line.
					int adjustedWidth=DisplayUtilities.getMeasuredWidth(Controller.getInstance().getActiveLists().get(0).listBox);
					adjustedWidth-=itemPanel.getPaddingLeft();
					adjustedWidth-=itemPanel.getPaddingRight();
					if (leftIcn!=null) adjustedWidth-=DisplayUtilities.getMeasuredWidth(leftIcn);
					if (rightIcn!=null) adjustedWidth-=DisplayUtilities.getMeasuredWidth(rightIcn);
					if (itemColorBar!=null) adjustedWidth-=DisplayUtilities.getMeasuredWidth(itemColorBar);
					for (int index : columnsIndexes)
					{
						View line=lines[index];
						adjustedWidth-=line.getPaddingLeft();
						adjustedWidth-=line.getPaddingRight();
					}

					int totalWidth=0;
					for (int colWidth : columnsWidth) totalWidth+=colWidth;
					// Widths move by one pixel per column on each pass until the total crosses the
					// target. Growing three columns of 100, 100 and 90 toward 300 stops at a total
					// of 302.
					if (totalWidth>adjustedWidth)
					{
						while (totalWidth>adjustedWidth)
							for (int i=0; i<columnsWidth.size(); i++)
							{
								int nw=columnsWidth.get(i)-1;
								columnsWidth.set(i, nw);
								totalWidth--;
							}
					}
					else
					{
						while (totalWidth<adjustedWidth)
							for (int i=0; i<columnsWidth.size(); i++)
							{
								int nw=columnsWidth.get(i)+1;
								columnsWidth.set(i, nw);
								totalWidth++;
							}
					}
				}
			}

			if (isHorizontal)
			{
				// The grid's column count is the number of all list attributes, not just the kept
				// ones.
				itemView=new GridLayout(Controller.getInstance());
				((GridLayout)itemView).setUseDefaultMargins(false);
				((GridLayout)itemView).setOrientation(GridLayout.HORIZONTAL);
				((GridLayout)itemView).setColumnCount(listAttributeVisibles.length);
			}
			else
			{
				itemView=new LinearLayout(Controller.getInstance());
				((LinearLayout)itemView).setOrientation(VERTICAL);
				((LinearLayout)itemView).setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			}

			// Rows are at least 40 dips tall. Node lists that show counts get extra right padding
			// so the count badge does not cover the text.
			itemView.setMinimumHeight(dip24Px+dip16Px);
			itemView.setPadding(dip8Px, dip8Px, abstractList.isNodeList && showCounts ? dip16Px+dip8Px : dip8Px, dip8Px);
			for (int i=0; i<columnsIndexes.size(); i++)
			{
				View line=lines[columnsIndexes.get(i)];

				if (isHorizontal)
				{
					// columnsWidth is indexed like columnsIndexes, so column i gets the width
					// computed for the i-th kept line.
					int length=columnsWidth.get(i);
					GridLayout.LayoutParams itemSpec=new GridLayout.LayoutParams();
					itemSpec.width=length;
					itemSpec.height=GridLayout.LayoutParams.WRAP_CONTENT;
					itemSpec.setGravity(Gravity.FILL);
					itemSpec.setMargins(0, 0, dip8Px, 0);
					itemView.addView(line, itemSpec);
				}
				else itemView.addView(line, AbstractList.wrap_wrap);
			}
			FrameLayout itemViewPanel=new FrameLayout(Controller.getInstance());
			itemViewPanel.addView(itemView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The badge is drawn as the frame's foreground, above the line views, for entity lists
			// and for node lists that show counts.
			if (abstractList.isEntityList || (abstractList.isNodeList && showCounts)) itemViewPanel.setForeground(infoDrawable);

			// The order of children here decides the layout: color bar, left icon, the weighted
			// line frame, then the right icon. A button added during bind goes after the right
			// icon.
			itemPanel.addView(itemColorBar, new LinearLayout.LayoutParams(Controller.getInstance().displayUtilities.itemColorBarWidth, LinearLayout.LayoutParams.MATCH_PARENT));

			itemPanel.addView(leftIcn, AbstractList.wrap_wrap);
			itemPanel.addView(itemViewPanel, AbstractList.fill_wrap1);
			itemPanel.addView(rightIcn, AbstractList.wrap_wrap);

			if (abstractList.isEntityList)
			{
				groupLabel=new AppCompatTextView(Controller.getInstance())
				{
					Paint linePaint;

					@Override
					public void onDraw(Canvas canvas)
					{
						// Gray lines are drawn along the header's top and bottom; card layouts
						// also get side lines, so the header looks like a box.
						super.onDraw(canvas);
						if (linePaint==null)
						{
							linePaint=new Paint();
							linePaint.setAntiAlias(false);
							linePaint.setDither(false);
							linePaint.setColor(Color.GRAY);
							linePaint.setStyle(Paint.Style.STROKE);
							linePaint.setStrokeWidth(1f);
						}
						canvas.drawLine(0, 1, getWidth()-1, 1, linePaint);
						canvas.drawLine(0, getHeight()-2, getWidth()-1, getHeight()-2, linePaint);
						if (useCardLayout)
						{
							canvas.drawLine(0, 1, 0, getHeight()-2, linePaint);
							canvas.drawLine(getWidth()-1, 1, getWidth()-1, getHeight()-2, linePaint);
						}
					}
				};
				groupLabel.setWillNotDraw(false);
				groupLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				groupLabel.setBackgroundColor(Controller.getInstance().displayUtilities.themeGroupBarBackground);
				groupLabel.setTextColor(Controller.getInstance().displayUtilities.themeGroupTextColor);
				groupLabel.setPadding(dip8Px, dip4Px, dip8Px, dip4Px);
				groupLabel.setVisibility(GONE);
				groupLabel.setFocusable(false);
				// New headers start with the expanded arrow; bind replaces it depending on whether
				// the group is hidden.
				groupLabel.setCompoundDrawablesWithIntrinsicBounds(groupExpanded, null, showCounts ? groupInfo : null, null);
				groupLabel.setCompoundDrawablePadding(dip8Px);
				// Clicking a header adds its raw group value to, or removes it from, hiddenGroups, then
				// redraws the list.
				groupLabel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The tag holds the raw group value set in onBindViewHolder, which is the
						// key used in hiddenGroups.
						String groupText=(String)groupLabel.getTag();
						if (((EntityList)abstractList).hiddenGroups.contains(groupText)) ((EntityList)abstractList).hiddenGroups.remove(groupText);
						else ((EntityList)abstractList).hiddenGroups.add(groupText);
						groupsAllCollapsed=false;
						groupsAllExpanded=false;
						abstractList.listBox.invalidateViews();
					}
				});
				groupLabel.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						// A long press opens the dialog that collapses or expands every group.
						showGroupDialog();
						return true;
					}
				});
				addView(groupLabel, AbstractList.fill_wrap);
			}

			// The selector view sits above the panel in the same frame, so pressed feedback covers
			// the whole row.
			View itemPanelSelector=new View(Controller.getInstance());
			itemPanelSelector.setBackground(selector);

			final FrameLayout itemPanelFrame;
			if (useCardLayout)
			{
				itemPanelFrame=new CardView(Controller.getInstance());
				((CardView)itemPanelFrame).setCardBackgroundColor(Color.WHITE);
				((CardView)itemPanelFrame).setUseCompatPadding(true);
				((CardView)itemPanelFrame).setCardElevation(5);
				((CardView)itemPanelFrame).setRadius(5);
				((CardView)itemPanelFrame).setPreventCornerOverlap(false);
				((CardView)itemPanelFrame).setContentPadding(0, 0, 0, 0);
				// Card layout pads the list box itself so the cards don't touch its edges.
				abstractList.listBox.setPadding(dip8Px, dip8Px, dip8Px, dip8Px);
			}
			else itemPanelFrame=new FrameLayout(Controller.getInstance());
			itemPanelFrame.addView(itemPanel, AbstractList.fill_wrap);
			itemPanelFrame.addView(itemPanelSelector, AbstractList.fill_fill);
			addView(itemPanelFrame, AbstractList.fill_wrap);

			invalidate();
		}

		void setDefaultImage()
		{
			if (defaultImage!=null && !defaultImage.isEmpty())
			{
				final String defaultImageName=Controller.getInstance().displayUtilities.getImageCacheName(defaultImage, imageWidth, 0, imageRounded);
				if (Controller.getInstance().bitmapCache.get(defaultImageName)!=null) setImage(defaultImageName, defaultDrawable, false);
			}
			else
			{
				if (imageWidth>0) setImage("_*empty*_", emptyDrawable, false);
				else setImage(null, null, false);
			}
		}

		void clear()
		{
			for (int i=0; i<lines.length; i++)
				setItem(lines[i], listAttributes[i].type, null, listAttributeVisibles[i]);
			info=null;
			selected=false;
			drawDelete=false;
			drawSelected=false;
			drawSelectedArrow=false;
			entity=null;

			setDefaultImage();
			setColor(null);

			if (itemButton!=null) itemPanel.removeView(itemButton);
			if (abstractList.isEntityList)
				if (itemView.getChildAt(itemView.getChildCount()-1) instanceof Space) itemView.removeViewAt(itemView.getChildCount()-1);
		}

		/**
		 * Each line's visibility is the schema flag combined with any header label of the same
		 * name; for entity lists the values come in list-attribute order.
		 */
		void setEntity(final Entity entity, final String info, boolean checkHidden)
		{
			this.entity=entity;
			boolean visible;
			String s;

			String[] itemValues=Content.getInstance().getEntityListValues(entity, abstractList.isEntityList);

			for (int i=0; i<lines.length; i++)
			{
				visible=listAttributeVisibles[i];

				if (checkHidden && visible && abstractList.isEntityList)
				{
					for (AbstractList.HeaderLabel headerLabel : abstractList.headerLabels)
						if (headerLabel.colName.equals(listAttributes[i].name))
						{
							visible=headerLabel.isVisible();
							break;
						}
				}

				// When fewer values than lines are returned, the lines without a value keep the
				// empty text that clear gave them.
				if (i<=itemValues.length-1)
				{
					s=abstractList.isEntityList ? itemValues[i] : (!entity.getLabel().isEmpty() ? entity.getLabel() : entity.entityName);
					setItem(entity, lines[i], listAttributes[i].type, s, visible);
				}
			}

			this.info=info;
			// The badge is a drawable, so it has to be invalidated to show the new text.
			infoDrawable.invalidateSelf();

			final String image=entity.getImage();
			// The home list is the node list that is first among the active lists.
			boolean isHomeList=(abstractList.isNodeList && abstractList==Controller.getInstance().activeLists.get(0));
			boolean hasImage=image!=null && !image.trim().isEmpty() && (abstractList.isNodeList || (Content.getInstance().getEntitySchema(entity.entityName)!=null && Content.getInstance().getEntitySchema(entity.entityName).useImageOnList));
			// This writes the adapter's imageWidth. Home node lists use the content's home width;
			// other node lists use 0 with an image and 24 without; entity lists keep their current
			// width.
			imageWidth=abstractList.isNodeList ? (isHomeList ? Content.getInstance().activeContent.homeEntityImageWidth : (hasImage ? 0 : 24)) : (imageWidth>0 ? imageWidth : 0);

			if (hasImage)
			{
				// The cache key includes width and rounding, so the same image at another size is
				// cached apart. Node list images are never rounded.
				final String imageName=Controller.getInstance().displayUtilities.getImageCacheName(image, imageWidth, 0, abstractList.isNodeList ? 0 : imageRounded);
				if (abstractList.isNodeList)
				{
					// Node list images are loaded on the calling thread. Values with a "@string/"
					// prefix or an ".svg" suffix are rendered as SVG, other values as bitmaps, and
					// the image is set only if the cache then holds it.
					if (Controller.getInstance().bitmapCache.get(imageName)==null)
					{
						if (image.startsWith("@string/") || image.endsWith(".svg"))
						{
							try { Controller.getInstance().displayUtilities.getBitmapFromSVG(image, (String)null, true, imageWidth, 0); }
							catch (Exception e) { Controller.getInstance().reportException(e); }
						}
						else Controller.getInstance().displayUtilities.getBitmap(image, true, true, imageWidth);
					}
					if (Controller.getInstance().bitmapCache.get(imageName)!=null)
						setImage(imageName, Controller.getInstance().displayUtilities.getDrawable(Controller.getInstance().bitmapCache.get(imageName)), false);
				}
				else
				{
					// Entity list images come from the cache at once or are fetched on a pool
					// thread, unless the activity is finishing.
					if (Controller.getInstance().bitmapCache.get(imageName)!=null)
						setImage(imageName, Controller.getInstance().displayUtilities.getDrawable(Controller.getInstance().bitmapCache.get(imageName)), false);
					else
					{
						if (!Controller.getInstance().isFinishing())
						{
							Runnable fetchThread=new Runnable()
							{
								@Override public void run()
								{
									// The early exits make the fetch stop quietly once dealloc has
									// nulled the adapter's references.
									if (entitySchema==null || abstractList==null || abstractList.entityImages==null) return;
									Controller.getInstance().displayUtilities.fetchEntityImage(image, abstractList);
									if (Controller.getInstance().isFinishing() || entitySchema==null || abstractList==null || abstractList.entityImages==null) return;

									if (entitySchema.showImageHeader && !abstractList.entityImages.contains(image)) abstractList.entityImages.add(image);
									if (entitySchema.showImageHeader && !abstractList.entityImages.contains(entity.getImage())) abstractList.entityImages.add(entity.getImage());

									// Also warms the cache for IMAGE columns of this
									// entity.
									Attribute[] attrs=Content.getInstance().getListAttributes(entity.entityName);
									for (Attribute att : attrs)
									{
										if (att.type==Attribute.Type.IMAGE)
										{
											String image=(String)entity.entityData.get(att.name);
											Controller.getInstance().displayUtilities.getBitmap(image, true);
										}
									}

									// The image is applied on the UI thread only if the row still
									// shows the same entity, since the holder may have been bound
									// again during the fetch; fade=true cross-fades it in.
									if (!Controller.getInstance().isFinishing() && Controller.getInstance().bitmapCache!=null && Controller.getInstance().bitmapCache.get(imageName)!=null)
									{
										Controller.getInstance().runOnUiThread(new Runnable()
										{
											@Override public void run()
											{
												if (abstractList!=null && abstractList.listBox!=null && ListItem.this.entity==entity)
													setImage(imageName, Controller.getInstance().displayUtilities.getDrawable(Controller.getInstance().bitmapCache.get(imageName)), true);
											}
										});
									}
								}
							};

							Controller.getInstance().runOnPoolThread(fetchThread);
						}
					}
				}
			}
			else setImage(null, leftImage, false);

			setColor(entity.getColor());

			// A spacer half the badge text height is added under the lines so the bottom badge
			// doesn't cover the last line; clear removes it on the next bind.
			if (abstractList.isEntityList && !TextUtils.isEmpty(info))
			{
				Space space=new Space(Controller.getInstance());
				itemView.addView(space, new LinearLayout.LayoutParams(0, (int)infoPaint.getTextSize()/2));
			}
		}

		void setDevice(MapAdapter.Device device)
		{
			boolean hasStatus=device.status!=null && !device.status.trim().isEmpty();
			setItem(lines[0], listAttributes[0].type, device.userID, true);
			if (lines.length>1)
			{
				setItem(lines[1], listAttributes[1].type, device.status, hasStatus && lines[1] instanceof ListItemTextView);
				for (int i=2; i<lines.length; i++) setItem(lines[i], listAttributes[i].type, null, false);
			}
		}

		void setItem(View line, int type, String text, boolean visible)
		{
			setItem(null, line, type, text, visible);
		}

		void setItem(Entity entity, View line, int type, String text, boolean visible)
		{
			// Visibility is applied first, and only text lines can change it afterwards.
			if (line==null || abstractList==null) return;
			line.setVisibility(visible ? VISIBLE : GONE);

			boolean noText=text==null || text.trim().isEmpty();

			if (line instanceof ListItemTextView)
			{
				ListItemTextView textLine=(ListItemTextView)line;

				// Node rows and the first visible column use the sans-serif face at 17sp; other
				// columns use the light face at 14sp, each plus fontAdjust.
				if (abstractList.isNodeList)
				{
					textLine.setTypeface(bold);
					textLine.setTextColor(Color.BLACK);
					textLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17+fontAdjust);
				}
				else if (line==lines[firstVisibleColumn])
				{
					textLine.setTypeface(bold);
					textLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17+fontAdjust);
					textLine.setTextColor(Color.BLACK);
				}
				else
				{
					textLine.setTypeface(normal);
					textLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14+fontAdjust);
					textLine.setTextColor(Color.BLACK);
				}

				// HREF is always hidden. URL is shown as plain text, while other text is
				// parsed as HTML.
				if (type==Attribute.Type.HREF) textLine.setVisibility(GONE);
				else if (type==Attribute.Type.URL)
					textLine.setText(noText ? "" : text);
				else
				{
					textLine.setText(noText ? "" : Html.fromHtml(text, Controller.getInstance().htmlImageGetter, Controller.getInstance().htmlTagHandler));
					// Numeric attributes are right-aligned so their digits line up across rows.
					textLine.setGravity((Attribute.isNumericAttribute(type) ? Gravity.RIGHT : Gravity.LEFT)|Gravity.CENTER_VERTICAL);
				}
			}
			else if (line instanceof ListItemRatingView)
			{
				// A value that cannot be parsed gives 0 stars; "3.5" shows three and a half of the
				// five stars, which step by halves.
				Float rating=0f;
				if (!noText)
				{
					try { rating=Float.parseFloat(text); }
					catch (NumberFormatException e) { rating=0f; }
				}
				((ListItemRatingView)line).setRating(rating);
			}
			else if (line instanceof ListItemImageView)
			{
				((ListItemImageView)line).setImage(noText ? null : text);
			}
			else if (line instanceof ListItemCheckBoxView)
			{
				((ListItemCheckBoxView)line).setChecked(Boolean.parseBoolean(noText ? "false" : text));
			}
			else if (line instanceof ListItemHtmlView)
			{
				((ListItemHtmlView)line).loadDataWithBaseURL(null, noText ? "<html><body>&nbsp;</body></html>" : text, "text/html", "UTF-8", null);
			}
			else if (line instanceof ListItemPhotoView && entity!=null)
			{
				// The photo is cached under the entity name followed by each non-null ID value; an
				// entity "Item" with ID 7 gives "Item.7". The photo goes into the row's left icon.
				final StringBuilder imageName=new StringBuilder(entity.entityName);
				for (String id : Content.getInstance().getIDs(entity.entityName))
				{
					Object idValue=entity.entityData.get(id);
					if (idValue!=null) imageName.append(".").append(idValue);
				}

				Bitmap image=Controller.getInstance().getBitmapCache().get(imageName.toString());
				if (image!=null && !image.isRecycled()) setImage(imageName.toString(), new BitmapDrawable(DisplayUtilities.resources, image), false);
				else if (!noText)
				{
					int imageWidth=Content.getInstance().getEntitySchema(entity.entityName).imageWidth;
					// A schema image width of zero or less falls back to 100 dips.
					if (imageWidth<=0) imageWidth=100;

					// Remote values are fetched on a pool thread only when the network is up, and
					// they are applied on the UI thread only if the row still shows that entity.
					if (text.toLowerCase().startsWith("http://") || text.toLowerCase().startsWith("https://") || text.toLowerCase().startsWith("file://"))
					{
						if (Controller.getInstance().isNetworkAvailable())
						{
							final int imageWidthx=imageWidth;
							final String s=text;
							Controller.getInstance().runOnPoolThread(new Runnable()
							{
								@Override public void run()
								{
									Bitmap bitmap=Controller.getInstance().displayUtilities.getBitmap(s, true, true, imageWidthx);
									if (bitmap==null) return;
									Controller.getInstance().getBitmapCache().put(imageName.toString(), bitmap);

									Controller.getInstance().runOnUiThread(new Runnable()
									{
										@Override public void run()
										{
											if (ListItem.this.entity==entity) setImage(imageName.toString(), new BitmapDrawable(DisplayUtilities.resources, bitmap), false);
										}
									});
								}
							});
						}
					}
					else if (text.toLowerCase().endsWith("</svg>"))
					{
						// Inline SVG text is rendered on the calling thread and cached under the
						// same name.
						image=Controller.getInstance().displayUtilities.getBitmapFromSVG("", text, true, imageWidth, 0);
						Controller.getInstance().getBitmapCache().put(imageName.toString(), image);
						setImage(imageName.toString(), new BitmapDrawable(DisplayUtilities.resources, image), false);
					}
					else
					{
						// Any other value is decoded as base64 and scaled to imageWidth dips,
						// keeping its aspect ratio: at 1.5 density a 200x100 bitmap becomes
						// 150x75. The source bitmap is recycled once it has been scaled.
						Bitmap bitmap=DisplayUtilities.base64Decode(text);
						if (imageWidth>0 && bitmap!=null)
						{
							float width=bitmap.getWidth();
							float height=bitmap.getHeight();
							float scaled=(float)DisplayUtilities.getPixelsFromDips(imageWidth)/width;
							image=Bitmap.createScaledBitmap(bitmap, (int)(scaled*width), (int)(scaled*height), true);
							bitmap.recycle();
						}
						else image=bitmap;
						Controller.getInstance().getBitmapCache().put(imageName.toString(), image);
						setImage(imageName.toString(), new BitmapDrawable(DisplayUtilities.resources, image), false);
					}
				}
			}
		}

		/**
		 * Entity rows choose delete, then compass, then details, and otherwise only show or hide
		 * the right icon. An existing button of the right type is kept rather than built again.
		 */
		void setButton(Entity entity)
		{
			if (abstractList.isEntityList)
			{
				if (((EntityList)abstractList).deleting)
				{
					if (itemButton==null || !(itemButton instanceof ListItemDeleteButton)) itemButton=new ListItemDeleteButton();
				}
				else if (((EntityList)abstractList).navigating)
				{
					// The map's initial capacity is the list's row limit, and each entity's parsed
					// destination is cached there.
					if (destinations==null) destinations=new ArrayMap<>(abstractList.rowLimit);

					Location destination=destinations.get(entity);
					if (destination==null)
					{
						String destinationS=entity.getLocation();
						// The location must be "lat,lon" with at least two characters before the
						// comma; "45.1,-93.2" gives latitude 45.1 and longitude -93.2.
						if (destinationS!=null && destinationS.indexOf(',')>1)
						{
							int i=destinationS.indexOf(',');
							try
							{
								double lat2=Double.parseDouble(destinationS.substring(0, i));
								double lon2=Double.parseDouble(destinationS.substring(i+1));
								destination=new Location("0,0");
								destination.setLatitude(lat2);
								destination.setLongitude(lon2);

								destinations.put(entity, destination);
							}
							catch (NumberFormatException e) { Controller.getInstance().reportException(e); }
						}
					}

					if (itemButton==null || !(itemButton instanceof ListItemCompassButton))
					{
						itemButton=new ListItemCompassButton();
						// Each new compass button is added to the list's compassButtons.
						abstractList.compassButtons.add(itemButton);
					}

					((ListItemCompassButton)itemButton).setDestination(entity.distance>=0 ? destination : null);
				}
				else if (hasViewAttributes)
				{
					if (itemButton==null || !(itemButton instanceof ListItemDetailsButton))
						itemButton=new ListItemDetailsButton();
				}
				else if (hasNodes)
				{
					itemButton=null;
					rightIcn.setVisibility(VISIBLE);
				}
				else
				{
					itemButton=null;
					rightIcn.setVisibility(GONE);
				}
			}
			else
			{
				// Node rows choose delete when it is allowed, then search, then insert, then the
				// right icon alone, using the flags set in onBindViewHolder for this entity.
				if (((NodeList)abstractList).deleting && deleteAllowed)
				{
					if (itemButton==null || !(itemButton instanceof ListItemDeleteButton))
						itemButton=new ListItemDeleteButton();
				}
				else if (hasSearchAttributes && (abstractList.parentEntity==null || !isHomeEntity))
				{
					if (itemButton==null || !(itemButton instanceof ListItemSearchButton))
						itemButton=new ListItemSearchButton();
				}
				else if (createAllowed && !Content.getInstance().isLocalHandler())
				{
					if (itemButton==null || !(itemButton instanceof ListItemInsertButton))
						itemButton=new ListItemInsertButton();
				}
				else if (hasListAttributes)
				{
					itemButton=null;
					rightIcn.setVisibility(VISIBLE);
				}
				else if (hasViewAttributes)
				{
					itemButton=null;
					rightIcn.setVisibility(INVISIBLE);
					if (entity.getImage()==null && Content.getInstance().activeContentHandler instanceof ContentHandlerForm)
					{
						// A count of -2 marks the document as edited and picks the edit icon
						// instead of the plain one.
						boolean updated=entity.getCount()==-2;
						leftImage=updated ? abstractList.documentEditIcon : abstractList.documentIcon;
						leftIcn.setImageDrawable(updated ? abstractList.documentEditIcon : abstractList.documentIcon);
					}
				}
				else
				{
					itemButton=null;
					rightIcn.setVisibility(INVISIBLE);
				}
			}
		}

		/**
		 * The drawable is replaced only when the image name differs from the one in the icon's
		 * tag. With fade, and both an old and a new image, the two cross-fade over 300 ms;
		 * leftImage and the tag are updated in every case.
		 */
		void setImage(final String imageName, final Drawable image, boolean fade)
		{
			String currentImageName=(String)leftIcn.getTag();
			Drawable currentImage;
			if (currentImageName==null || !currentImageName.equals(imageName))
			{
				currentImage=leftIcn.getDrawable();
				if (!fade || image==null || currentImage==null) leftIcn.setImageDrawable(image);
				else
				{
					TransitionDrawable transitionDrawable=new TransitionDrawable(new Drawable[] { currentImage, image });
					transitionDrawable.setCrossFadeEnabled(true);
					leftIcn.setImageDrawable(transitionDrawable);
					transitionDrawable.startTransition(300);
				}
			}

			leftImage=image;
			leftIcn.setTag(imageName);
			leftIcn.setVisibility(image==null ? GONE : VISIBLE);
		}

		void setColor(String colorCode)
		{
			if (colorCode!=null && !colorCode.isEmpty())
			{
				int color=0;
				// An unparsable code is reported, and the bar is still shown with color 0, which
				// is fully transparent.
				try { color=Color.parseColor(colorCode); }
				catch (Exception e) { Controller.getInstance().reportException(e); }
				itemColorBar.setBackgroundColor(color);
				itemColorBar.setVisibility(View.VISIBLE);
			}
			else itemColorBar.setVisibility(View.GONE);
		}

		/**
		 * Draws the info text in a rounded box at the right of the line container: centered
		 * vertically for node lists and near the bottom for entity lists.
		 */
		final Drawable infoDrawable=new Drawable()
		{
			float x, y;
			RectF rect=new RectF();

			@Override
			public void draw(Canvas canvas)
			{
				if (!TextUtils.isEmpty(info))
				{
					infoWidth=infoPaint.measureText(info);
					infoHeight=Math.abs(infoPaint.ascent());
					infoAdjust=abstractList.isEntityList && itemButton==null && !Controller.getInstance().isMapShowing() ? pad : 0;

					// With a width of 400, infoWidth 60, pad 16, infoAdjust 16 and dip2Px 4, x is
					// 400-60-16-16-4 = 304. The max keeps the box at least pad/2 from the left
					// edge.
					x=Math.max(pad/2, itemView.getWidth()-infoWidth-infoAdjust-pad-dip2Px);
					if (abstractList.isNodeList) y=Math.max(pad/2, itemView.getHeight()/2-infoHeight/2-infoPaint.descent()/2);
					else y=Math.max(pad/2, itemView.getHeight()-infoHeight-infoPaint.descent()-dip4Px);

					rect.set(x-pad/2, y-pad/2, x+infoWidth+pad/2, y+infoHeight+pad/2);
					canvas.drawRoundRect(rect, 2, 2, infoBackgroundPaint);
					canvas.drawRoundRect(rect, 2, 2, infoBackgroundLine);

					canvas.drawText(info, x, y+infoHeight-infoPaint.descent()/2, infoPaint);
				}
			}

			@Override public void setAlpha(int a) { }
			@Override public void setColorFilter(ColorFilter cf) { }
			@Override public int getOpacity() { return PixelFormat.OPAQUE; }
		};

		/**
		 * Draws the group count stored in the header's content description inside a rounded box,
		 * at its own origin beside the header text.
		 */
		final Drawable groupInfo=new Drawable()
		{
			String group;
			int width, height;
			float x, y;
			RectF rect=new RectF();

			@Override
			public void draw(Canvas canvas)
			{
				group=(String)groupLabel.getContentDescription();
				if (group==null || group.isEmpty()) return;
				width=getInfoWidth();
				height=getInfoHeight();
				x=0;
				y=-height/2-infoPaint.ascent();
				rect.set(x-pad, y-pad-height/2, x+width+pad, y+pad/2);
				canvas.drawRoundRect(rect, 2, 2, infoBackgroundPaint);
				canvas.drawRoundRect(rect, 2, 2, infoBackgroundLine);

				canvas.drawText(group, x, y, infoPaint);
			}

			@Override public void setAlpha(int a) { }
			@Override public void setColorFilter(ColorFilter cf) { }
			@Override public int getOpacity() { return PixelFormat.OPAQUE; }
			// The reported width is the measured count text plus pad, so the header leaves room
			// for the badge; it is pad alone when there is no count.
			@Override public int getMinimumWidth() { return getInfoWidth()+pad; }
			@Override public int getIntrinsicWidth() { return getInfoWidth()+pad; }

			private int getInfoWidth()
			{
				String group=(String)groupLabel.getContentDescription();
				return group!=null ? (int)infoPaint.measureText(group) : 0;
			}

			private int getInfoHeight()
			{
				return (int)infoPaint.getTextSize();
			}
		};
	}

	/**
	 * Adds click handling to a row; the handlers read the ListItem's entity at click time, so they
	 * work after the row is bound again.
	 */
	static class ListViewHolder extends RecyclerView.ViewHolder
	{
		public ListViewHolder(final AbstractList abstractList, final ListItem listItem, int viewType)
		{
			super(listItem);
			if (abstractList.isNodeList)
			{
				itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!Controller.getInstance().clickLocked)
						{
							NodeList nodeList=((NodeList)abstractList);
							// The click lock is held while the node is selected and its dialog or
							// selection runs, and it is released afterwards.
							nodeList.lockClick(true);
							nodeList.setNodeSelection(listItem.entity);

							// If a logon is needed but not valid, the logon dialog comes first.
							// Otherwise the search dialog appears when the schema asks for it; in
							// either case it opens only if the list has no dialog of that kind
							// yet.
							if (Content.getInstance().isLogonRequired() && !Content.getInstance().isLogonValid())
							{
								if (nodeList.logonDialog==null)
								{
									nodeList.createLogonDialog();
									nodeList.showLogonDialog(false);
								}
							}
							else if (Content.getInstance().hasSearchAttributes(nodeList.selectedEntity.entityName) && Content.getInstance().getEntitySchema(nodeList.selectedEntity.entityName).searchShowDialog)
							{
								if (nodeList.searchDialog==null)
								{
									nodeList.createSearchDialog();
									nodeList.showSearchDialog(false);
								}
							}
							else nodeList.doNodeSelection();
							nodeList.lockClick(false);
						}
					}
				});
			}
			else
			{
				// Entity rows open the clicked entity right after selecting it.
				itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!Controller.getInstance().clickLocked && abstractList.isEntityList)
						{
							EntityList entityList=((EntityList)abstractList);
							entityList.setEntitySelection(listItem.entity);
							entityList.doEntitySelection();
						}
					}
				});

				itemView.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						// The long press is consumed only when the selection took effect and the
						// task list was shown.
						boolean longClickConsumed=false;
						if (!Controller.getInstance().clickLocked && abstractList.isEntityList)
						{
							EntityList entityList=((EntityList)abstractList);
							entityList.setEntitySelection(listItem.entity);
							if (entityList.selectedEntity!=null)
							{
								entityList.showTaskList(true, false);
								longClickConsumed=true;
							}
						}
						return longClickConsumed;
					}
				});
			}
		}
	}

	/**
	 * Shared by the info badge and the group badge of every row; each ListItem constructor sets
	 * them again.
	 */
	final TextPaint infoPaint=new TextPaint();
	final Paint infoBackgroundPaint=new Paint();
	final Paint infoBackgroundLine=new Paint();

	/**
	 * Round button drawn from paths: the normal state paints the colored circle, and the pressed
	 * state paints a highlight and a darker circle. Subclasses add their glyph to overlay after
	 * this constructor runs.
	 */
	class ListItemButton extends ListIcon
	{
		final Path circle=new Path();
		final Paint circleLine=new Paint();
		final Paint circlePaint=new Paint();
		final Paint circlePressedPaint=new Paint();
		final Paint circlePressedLine=new Paint();
		final Path overlay=new Path();
		final Paint overlayPaint=new Paint();

		float width=0.0f, height=0.0f, radius=0.0f;

		public ListItemButton(String color, int w, int h)
		{
			if (this.width <= 0) this.width = 4f;
			this.width = DisplayUtilities.getPixelsFromDips(w);
			this.height = DisplayUtilities.getPixelsFromDips(h);
			// The circle is centered in the width x height box with a radius of half the width.
			this.radius = this.width/2;

			this.circle.reset();
			this.circle.addCircle(this.width/2, this.height/2, this.radius, Path.Direction.CW);
			this.circle.close();

			this.circlePaint.setAntiAlias(true);
			this.circlePaint.setDither(true);
			this.circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

			this.circleLine.setAntiAlias(true);
			this.circleLine.setDither(true);
			this.circleLine.setStyle(Paint.Style.STROKE);
			this.circleLine.setStrokeWidth(1);

			this.circlePaint.setColor(Color.parseColor(color));
			this.circleLine.setColor(this.circlePaint.getColor());

			this.circlePressedLine.setAntiAlias(true);
			this.circlePressedLine.setDither(true);
			this.circlePressedLine.setStyle(Paint.Style.STROKE);
			this.circlePressedLine.setStrokeWidth(1);
			this.circlePressedLine.setColor(Color.parseColor("#424242"));

			this.circlePressedPaint.setAntiAlias(true);
			this.circlePressedPaint.setDither(true);
			this.circlePressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			this.circlePressedPaint.setColor(Color.parseColor("#616161"));

			this.overlay.reset();
			this.overlayPaint.setColor(Color.WHITE);
			this.overlayPaint.setAntiAlias(true);
			this.overlayPaint.setDither(true);
			// The instanceof check works inside the base constructor because the object already
			// has its subclass type; details glyphs are filled, other glyphs are stroked.
			this.overlayPaint.setStyle(this instanceof ListItemDetailsButton ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
			this.overlayPaint.setStrokeJoin(Paint.Join.MITER);
			this.overlayPaint.setStrokeCap(Paint.Cap.SQUARE);
			this.overlayPaint.setStrokeWidth(dip2Px);

			Drawable icon=new Drawable()
			{
				@Override public void setAlpha(int a) { }
				@Override public void setColorFilter(ColorFilter cf) { }
				@Override public int getIntrinsicWidth() { return (int)width; }
				@Override public int getIntrinsicHeight() { return (int)height; }
				@Override public int getOpacity() { return PixelFormat.OPAQUE; }

				@Override
				public void draw(Canvas canvas)
				{
					canvas.drawPath(circle, circlePressedPaint);
					canvas.drawPath(circle, circlePaint);
					canvas.drawPath(circle, circleLine);
					canvas.drawPath(overlay, overlayPaint);
				}
			};

			Drawable iconPressed=new Drawable()
			{
				@Override public void setAlpha(int a) { }
				@Override public void setColorFilter(ColorFilter cf) { }
				@Override public int getIntrinsicWidth() { return (int)width; }
				@Override public int getIntrinsicHeight() { return (int)height; }
				@Override public int getOpacity() { return PixelFormat.OPAQUE; }

				@Override
				public void draw(Canvas canvas)
				{
					canvas.drawColor(Controller.getInstance().displayUtilities.themePressedHighlightColor);
					canvas.drawPath(circle, circlePressedPaint);
					canvas.drawPath(circle, circlePressedLine);
					canvas.drawPath(overlay, overlayPaint);
				}
			};

			int statePressed=android.R.attr.state_pressed;
			int stateEnabled=android.R.attr.state_enabled;

			StateListDrawable drawables=new StateListDrawable();
			// A negative state in a state list means "not in that state", so this entry is the
			// normal, not-pressed look.
			drawables.addState(new int[] { stateEnabled, -statePressed }, icon);
			drawables.addState(new int[] { stateEnabled, statePressed }, iconPressed);
			setImageDrawable(drawables);

			setClickable(true);
			setLongClickable(false);
			setOnTouchListener(new DisplayUtilities.TouchRippleListener(this, Color.parseColor(color), true));
			// All buttons share one listener that tells them apart by class.
			setOnClickListener(listItemButtonListener);
			setSoundEffectsEnabled(true);
			setHapticFeedbackEnabled(true);
		}
	}

	final class ListItemInsertButton extends ListItemButton
	{
		public ListItemInsertButton() { this(buttonDim, buttonDim); }
		public ListItemInsertButton(int w, int h)
		{
			super(insertButtonColor, w, h);
			// The arms of the plus are l=width/4 long on each side of the center. At 48 pixels,
			// the lines run from 12 to 36 both ways.
			final float l=this.width/2/2;
			overlay.moveTo(this.width/2, this.height/2-l);
			overlay.lineTo(this.width/2, this.height/2+l);
			overlay.moveTo(this.width/2-l, this.height/2);
			overlay.lineTo(this.width/2+l, this.height/2);
		}
	}

	final class ListItemSearchButton extends ListItemButton
	{
		public ListItemSearchButton() { this(buttonDim, buttonDim); }
		public ListItemSearchButton(int w, int h)
		{
			super(searchButtonColor, w, h);
			final float cx=this.width/2;
			final float cy=this.height/2;
			final float r=dip5Px;
			final float d=dip1Px;
			final double thetaInc=Math.PI/4;
			final double thetaStatic=-Math.PI/2;
			// The magnifier's ring has a 5 dip radius and is moved up and left by 1 dip. The
			// handle runs at -π/2+3π/4 = π/4, down and to the right, from the ring out to the
			// button's radius.
			final float x1=(float)(cx-d+r*Math.cos(thetaStatic+3*thetaInc));
			final float y1=(float)(cy-d+r*Math.sin(thetaStatic+3*thetaInc));
			final float x2=(float)(cx-d+(radius-d)*Math.cos(thetaStatic+3*thetaInc));
			final float y2=(float)(cy-d+(radius-d)*Math.sin(thetaStatic+3*thetaInc));

			overlay.addCircle(cx-d, cy-d, r, Path.Direction.CW);
			overlay.moveTo(x1, y1);
			overlay.lineTo(x2, y2);
		}
	}

	final class ListItemDeleteButton extends ListItemButton
	{
		public ListItemDeleteButton() { this(buttonDim, buttonDim); }
		public ListItemDeleteButton(int w, int h)
		{
			super(deleteButtonColor, w, h);
			// One horizontal stroke half the button's width long forms a minus sign.
			final float l=this.width/2/2;
			overlay.moveTo(this.width/2-l, this.height/2);
			overlay.lineTo(this.width/2+l, this.height/2);
		}
	}

	final class ListItemDetailsButton extends ListItemButton
	{
		public ListItemDetailsButton() { this(buttonDim, buttonDim); }
		public ListItemDetailsButton(int w, int h)
		{
			super(detailsButtonColor, w, h);
			final float cx=this.width/2;
			// A small dot sits at a quarter of the height, with a vertical stroke below it running
			// to near the bottom.
			final float d=this.height/4;

			overlay.addCircle(cx, d, dip2Px/2, Path.Direction.CW);
			overlay.moveTo(cx, dip5Px+d);
			overlay.lineTo(cx, height-d+dip1Px);
		}
	}

	final class ListItemCompassButton extends ListItemButton
	{
		static final int convert=360*10;
		Location destination;
		final Path arrow=new Path();
		final Paint arrowPaint=new Paint();
		float w, h, cx, cy;

		public ListItemCompassButton() { this(buttonDim, buttonDim); }
		public ListItemCompassButton(int w, int h)
		{
			super(compassButtonColor, w, h);
			// The inner ring has half the button's radius; four short ticks sit between it and the
			// edge at the top, right, bottom and left.
			final float r=this.radius/2, l=this.radius-r;
			overlay.addCircle(this.width/2, this.height/2, r, Path.Direction.CW);

			overlay.moveTo(this.width/2, l);
			overlay.lineTo(this.width/2, l/2);
			overlay.moveTo(this.width-l, this.height/2);
			overlay.lineTo(this.width-l/2, this.height/2);
			overlay.moveTo(this.width/2, this.height-l);
			overlay.lineTo(this.width/2, this.height-l/2);
			overlay.moveTo(l, this.height/2);
			overlay.lineTo(l/2, this.height/2);

			int stroke=dip4Px;
			// The arrow path points up from the origin with a small head at its tip, so that
			// rotating the canvas turns it toward the target.
			arrow.moveTo(0, 0);
			arrow.lineTo(0, -this.height/2);
			arrow.lineTo(-stroke, -this.height/2);
			arrow.lineTo(0, -this.height/2-stroke-stroke/3);
			arrow.lineTo(stroke, -this.height/2);
			arrow.lineTo(0, -this.height/2);
			arrow.close();

			arrowPaint.setColor(Color.rgb(220, 20, 60));
			arrowPaint.setAntiAlias(true);
			arrowPaint.setDither(true);
			arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			arrowPaint.setStrokeCap(Paint.Cap.ROUND);
			arrowPaint.setStrokeJoin(Paint.Join.MITER);
			arrowPaint.setStrokeWidth(stroke);
		}

		public void setDestination(Location destination) { this.destination=destination; }

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			final Location location=Controller.getInstance().getLastKnownLocation();
			// No arrow is drawn without a last known location, without a destination, or while the
			// button is pressed.
			if (location==null || destination==null || isPressed()) return;
			w=getWidth();
			h=getHeight();
			cx=w/2;
			cy=h/2;
			// The bearing to the destination is made relative to the compass heading. The canvas
			// is rotated about the center and then moved so the arrow's origin sits at the center.
			final float azimuthRelative=Utilities.azimuthRelative(location.bearingTo(destination), Controller.getInstance().headingCompass);
			canvas.save();
			canvas.rotate(azimuthRelative, cx, cy);
			canvas.translate(cx, cy);
			canvas.drawPath(arrow, arrowPaint);
			canvas.restore();
		}
	}

	class ListIcon extends AppCompatImageView
	{
		public ListIcon()
		{
			super(Controller.getInstance());
			init();
		}

		public ListIcon(Drawable icon)
		{
			super(Controller.getInstance());
			init();
			setImageDrawable(icon);
		}

		/**
		 * Icons are not focusable and don't take long presses, so the row keeps focus and
		 * long-press handling.
		 */
		void init()
		{
			setLongClickable(false);
			setFocusable(false);
			setFocusableInTouchMode(false);
			setScaleType(ImageView.ScaleType.CENTER);
			setAdjustViewBounds(true);
			setPadding(dip8Px, dip8Px, dip8Px, dip8Px);
			setDrawingCacheEnabled(false);
		}
	}

	final class ListItemTextView extends AppCompatTextView
	{
		/**
		 * Text lines wrap over several lines and take no clicks or focus, so taps go to the row.
		 */
		public ListItemTextView(Context context, boolean isMapList)
		{
			super(context);
			setPadding(0, dip2Px, 0, dip2Px);
			setClickable(false);
			setLongClickable(false);
			setFocusable(false);
			setFocusableInTouchMode(false);
			setCursorVisible(false);
			setGravity(Gravity.CENTER_VERTICAL);
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 14+(isMapList ? -1 : 0));
			setHorizontallyScrolling(false);
			setSingleLine(false);
		}
	}

	final class ListItemRatingView extends AppCompatRatingBar
	{
		public ListItemRatingView(Context context)
		{
			super(context, null, android.R.attr.ratingBarStyleSmall);
			setPadding(0, dip2Px, 0, dip2Px);
			setClickable(false);
			setLongClickable(false);
			setFocusable(false);
			setFocusableInTouchMode(false);
			setIsIndicator(true);
			setNumStars(5);
			setStepSize(0.5f);
		}
	}

	final class ListItemCheckBoxView extends AppCompatCheckBox
	{
		public ListItemCheckBoxView(Context context)
		{
			super(context);
			setPadding(0, dip2Px, 0, dip2Px);
			setClickable(false);
			setLongClickable(false);
			setFocusable(false);
			setFocusableInTouchMode(false);
		}
	}

	/**
	 * The web view shows HTML list values with JavaScript and geolocation off; it is disabled and
	 * has no scroll bars.
	 */
	static class ListItemHtmlView extends WebView
	{
		public ListItemHtmlView(Context context)
		{
			super(context);
			setPadding(0, 0, 0, 0);
			setClickable(false);
			setLongClickable(false);
			setFocusable(false);
			setFocusableInTouchMode(false);
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			setBackgroundColor(0);
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
			setScrollContainer(false);
			setEnabled(false);
			getSettings().setJavaScriptEnabled(false);
			getSettings().setGeolocationEnabled(false);
			getSettings().setDefaultTextEncodingName("UTF-8");
			getSettings().setDefaultFontSize(16);
			getSettings().setLoadsImagesAutomatically(true);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev)
		{
			// Touch events are never handled here, so they stay with the row.
			return false;
		}
	}

	final class ListItemImageView extends AppCompatImageView
	{
		public ListItemImageView(Context context)
		{
			super(context);
			setPadding(0, dip2Px, 0, dip2Px);
			setClickable(false);
			setLongClickable(false);
			setFocusable(false);
			setFocusableInTouchMode(false);
			setScaleType(ScaleType.CENTER);
			setAdjustViewBounds(true);
		}

		/**
		 * The requested image name goes into the content description while a pool thread loads it.
		 * The result is applied only if the description still matches, so a row bound again in the
		 * meantime keeps its new image.
		 */
		void setImage(final String image)
		{
			if (image==null || image.isEmpty())
			{
				setImageDrawable(null);
				setContentDescription("");
			}
			else
			{
				if (Controller.getInstance().bitmapCache.get(image)!=null) setImageDrawable(Controller.getInstance().displayUtilities.getDrawable(image, true));
				else
				{
					setImageDrawable(null);
					setContentDescription(image);
					Controller.getInstance().runOnPoolThread(new Runnable()
					{
						@Override public void run()
						{
							final Drawable drawable=Controller.getInstance().displayUtilities.getDrawable(image, true);
							if (Controller.getInstance().isFinishing()) return;
							Controller.getInstance().runOnUiThread(new Runnable()
							{
								@Override public void run()
								{
									if (getContentDescription().toString().equals(image)) setImageDrawable(drawable);
								}
							});
						}
					});
				}
			}
		}
	}

	static class ListItemPhotoView extends View
	{
		public ListItemPhotoView(Context context)
		{
			super(context);
		}
	}

	/**
	 * Collapse sets a flag so that each later bind adds its group to hiddenGroups; expand clears
	 * hiddenGroups and sets the opposite flag. A dialog that is still open is cancelled before the
	 * new one replaces it.
	 */
	final void showGroupDialog()
	{
		DialogInterface.OnClickListener collapseAll=new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface v, int i)
			{
				if (!Controller.getInstance().isFinishing())
				{
					AbstractListAdapter.this.groupsAllCollapsed=true;
					AbstractListAdapter.this.groupsAllExpanded=false;
					abstractList.listBox.invalidateViews();
					abstractList.collapsePopup.dismiss();
					abstractList.collapsePopup=null;
				}
			}
		};

		DialogInterface.OnClickListener expandAll=new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface v, int i)
			{
				if (!Controller.getInstance().isFinishing())
				{
					AbstractListAdapter.this.groupsAllCollapsed=false;
					AbstractListAdapter.this.groupsAllExpanded=true;
					((EntityList)abstractList).hiddenGroups.clear();
					abstractList.listBox.invalidateViews();
					abstractList.collapsePopup.dismiss();
					abstractList.collapsePopup=null;
				}
			}
		};

		AlertDialog.Builder collapsePopupBuilder=new AlertDialog.Builder(Controller.getInstance())
			.setTitle(Controller.getInstance().displayUtilities.getStringResource("Group Headers"))
			.setCancelable(true)
			.setPositiveButton(Controller.getInstance().displayUtilities.getStringResource("Expand"), expandAll)
			.setNeutralButton(Controller.getInstance().displayUtilities.getStringResource("Collapse"), collapseAll)
			.setMessage(Controller.getInstance().displayUtilities.getStringResource("Collapse/expand all group headers"));

		if (abstractList.collapsePopup!=null && abstractList.collapsePopup.isShowing()) abstractList.collapsePopup.cancel();
		abstractList.collapsePopup=collapsePopupBuilder.create();
		abstractList.collapsePopup.show();
	}

	/**
	 * A single listener serves every row button; the row is three parents up, through itemPanel
	 * and its frame.
	 */
	View.OnClickListener listItemButtonListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ListItemButton button=(ListItemButton)v;
			if (!Controller.getInstance().isFinishing() && abstractList!=null && abstractList.items!=null && abstractList.listBox!=null && button!=null && !Controller.getInstance().clickLocked)
			{
				final ListItem parentListItem=(ListItem)(v.getParent().getParent().getParent());
				// The row's entity is selected before the click lock is taken, so the dialogs
				// below act on it.
				if (abstractList.isNodeList) ((NodeList)abstractList).setNodeSelection(parentListItem.entity);
				else ((EntityList)abstractList).setEntitySelection(parentListItem.entity);
				abstractList.lockClick(true);

				if (button instanceof ListItemDetailsButton) ((EntityList)abstractList).showEntityDetail();
				else if (button instanceof ListItemDeleteButton) abstractList.showDeleteDialog();
				else if (button instanceof ListItemSearchButton)
				{
					// Without a valid logon, the logon dialog opens and the handler returns at
					// once.
					if (Content.getInstance().isLogonRequired() && !Content.getInstance().isLogonValid())
					{
						((NodeList)abstractList).createLogonDialog();
						((NodeList)abstractList).showLogonDialog(false);
						return;
					}

					if (((NodeList)abstractList).searchDialog==null)
					{
						((NodeList)abstractList).createSearchDialog();
						((NodeList)abstractList).showSearchDialog(false);
					}
				}
				else if (button instanceof ListItemInsertButton)
				{
					if (Content.getInstance().isLogonRequired() && !Content.getInstance().isLogonValid())
					{
						((NodeList)abstractList).createLogonDialog();
						((NodeList)abstractList).showLogonDialog(false);
						return;
					}

					if (abstractList.viewDialog==null)
					{
						// Insert creates a hidden entity list for the selected node entity and
						// starts an insert from it, unless the list already has a view dialog.
						EntityList entityList=new EntityList(abstractList.selectedEntity);
						entityList.hidden=true;
						entityList.selectedEntity=abstractList.selectedEntity;
						entityList.doInsert();
					}
				}
				else if (button instanceof ListItemCompassButton)
				{
					// The compass shows the selected entity on the map only when the map is not
					// open yet.
					if (!Controller.getInstance().isMapOpen()) Controller.getInstance().showOnMap(abstractList.selectedEntity, true);
				}
				abstractList.lockClick(false);
			}
		}
	};
}
