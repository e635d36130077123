/*
 * Shows an entity's picture above a row of social-network link buttons. The list's parent entity
 * decides where the data comes from: "me" uses its own data, names containing "startups" go
 * through extractStartup, and all others through extractUser, each keyed by the entity's id.
 * Startups show their "logo_url" image; users show their "image" with a 1-pixel black frame.
 * createButton adds one button for each of four URL keys that holds a non-empty value; each opens
 * its URL in another app and shows a pressed icon while held. A hidden entity keeps its picture
 * but loses the button row.
 */
package com.dranovex.pocketAngel;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.HashMap;

import spark.android.ui.AbstractContentHandler;
import spark.android.ui.AbstractList;
import spark.android.ui.Controller;
import spark.android.ui.DisplayUtilities;
import spark.android.ui.WidgetInterface;
import spark.client.core.Entity;

/**************************************************
 * Widget showing an entity's picture and social-network links.
 **************************************************
 */
@SuppressLint("ViewConstructor")
public class WidgetSocial extends LinearLayout implements WidgetInterface
{
    /**************************************************
     * Create the instance.
     **************************************************
     */
    public WidgetSocial()
    {
        super(Controller.getInstance());
    }

    /**************************************************
     * Create.
     **************************************************
     */
    @Override
    public View create(final AbstractContentHandler rawHandler, AbstractList list) throws Exception
    {
        // create needs a ContentHandlerAngelList; any other handler fails this cast.
        final ContentHandlerAngelList handler = (ContentHandlerAngelList)rawHandler;
        final Entity entity = list.getParentEntity();
        // Only names containing "startups" take the startup path; every other name, including ones
        // containing "jobs", is treated as a user.
        final boolean isStartup = entity.entityName.toLowerCase().contains("startups");
        final String id = (String)entity.entityData.get("id");
        // A missing "hidden" entry gives parseBoolean(null), which is false, so the buttons show.
        final boolean hidden = Boolean.parseBoolean((String)entity.entityData.get("hidden"));
        final HashMap<String, Object> parentData;

        // "me" must match exactly, case included; it is checked before the startup test.
        if (entity.entityName.equals("me"))
            parentData = entity.entityData;
        else if (isStartup)
            parentData = handler.extractStartup((String)entity.entityData.get("id"));
        else
            parentData = handler.extractUser((String)entity.entityData.get("id"));

        final AppCompatImageView logo = new AppCompatImageView(handler.getActivity());
        // CENTER shows the image at its own size, without scaling.
        logo.setScaleType(ImageView.ScaleType.CENTER);
        logo.setAdjustViewBounds(true);

        if (isStartup)
            logo.setImageDrawable(handler.getDrawable((String)parentData.get("logo_url")));
        else
        {
            // The 1-pixel inset on every side lets the black background show through as a thin
            // frame around the user's picture.
            logo.setImageDrawable(new InsetDrawable(
                    handler.getDrawable((String)parentData.get("image")), 1, 1, 1, 1));
            logo.setBackgroundColor(Color.BLACK);
        }

        final LinearLayout buttons = new LinearLayout(handler.getActivity());
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        // Buttons are added left to right in this order, each only when its URL is present.
        createButton(handler, parentData, "facebook_url", "facebook", buttons);
        createButton(handler, parentData, "twitter_url", "twitter", buttons);
        createButton(handler, parentData, "linkedin_url", "linkedin", buttons);
        createButton(handler, parentData, "blog_url", "blogger", buttons);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        // A 16dp gap above the picture.
        addView(new Space(handler.getActivity()), MarginLayoutParams.WRAP_CONTENT, DisplayUtilities.getPixelsFromDips(16));
        addView(logo, MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
        // The button row is built even for hidden entities but only added when the entity is not
        // hidden.
        if (!hidden)
            addView(buttons, MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);

        // The widget is its own view.
        return this;
    }

    /**************************************************
     * Assign social-network buttons.
     **************************************************
     */
    private void createButton(final AbstractContentHandler handler, HashMap<String, Object> parentData,
                              final String key, String name, LinearLayout destination)
    {
        // The value must be a String or the cast throws. Both icons are loaded before the URL is
        // checked, using names such as "twitter.png" and "twitter_pressed.png".
        final String url = (String)parentData.get(key);
        final Drawable icon = handler.getDrawable(name + ".png");
        final Drawable iconPressed = handler.getDrawable(name + "_pressed.png");

        // A null or empty URL adds no button, so the row may hold anywhere from none to four
        // buttons.
        if (url != null && !url.isEmpty())
        {
            final AppCompatImageButton button = new AppCompatImageButton(handler.getActivity());
            button.setImageDrawable(icon);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The URL is handed to whatever app handles ACTION_VIEW for it.
                        handler.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // Only ActivityNotFoundException is caught; it becomes a translated
                        // information message.
                        handler.showInformation(handler.getDisplayUtilities().translateText("No app found to open link"));
                    }
                }
            });
            button.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Only ACTION_DOWN shows the pressed icon; any other action, such as a move,
                    // up or cancel, restores the normal icon.
                    button.setImageDrawable((event.getAction() == MotionEvent.ACTION_DOWN) ? iconPressed : icon);
                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires.
                    return false;
                }
            });
            destination.addView(button, MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
        }
    }

    /**************************************************
     * Destroy.
     **************************************************
     */
    @Override
    public void destroy(AbstractContentHandler contentHandler)
    {
    }

    /**************************************************
     * Event.
     **************************************************
     */
    @Override
    public void connect(AbstractContentHandler contentHandler)
    {
    }

    /**************************************************
     * Event.
     **************************************************
     */
    @Override
    public void pause(AbstractContentHandler contentHandler)
    {
    }

    /**************************************************
     * Event.
     **************************************************
     */
    @Override
    public void resume(AbstractContentHandler contentHandler)
    {
    }

    /**************************************************
     * Event.
     **************************************************
     */
    @Override
    public void update(AbstractContentHandler contentHandler)
    {
    }
}
