/*
 * Builds one centered button that follows or unfollows the list's parent entity through the
 * content handler. The entity's name decides whether it is treated as a startup or a user, and its
 * data supplies the id, name and hidden flag; for a visible entity the handler's isFollowing picks
 * the first label. Each click runs follow or unfollow on a worker thread, chosen by the button's
 * current label, then swaps the label on the UI thread, so the label text doubles as the follow
 * state. A hidden entity is never looked up, and the whole widget is set GONE. The other lifecycle
 * callbacks do nothing.
 */
package com.dranovex.pocketAngel;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;

import spark.android.ui.AbstractContentHandler;
import spark.android.ui.AbstractList;
import spark.android.ui.BorderedLayout;
import spark.android.ui.Controller;
import spark.android.ui.DisplayUtilities;
import spark.android.ui.WidgetInterface;
import spark.client.core.Entity;

/**************************************************
 * Toggle follow for the current entity.
 **************************************************
 */
public class WidgetAddFollows extends BorderedLayout implements WidgetInterface
{
    /**
     * Full-width, wrap-height params with layout weight 1, given to the button so it sits between
     * two weight-2 spacers. The params are static, so one object is shared by every instance of
     * the widget.
     */
    static final LinearLayout.LayoutParams fill_wrap1 = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        1);

    /**
     * Weight-2 params for the spacers on each side of the button.
     */
    static final LinearLayout.LayoutParams fill_wrap2 = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        2);

    static final LinearLayout.LayoutParams fill_wrap4 = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        4);

    /**************************************************
     * Create the instance.
     **************************************************
     */
    public WidgetAddFollows()
    {
        // The Controller singleton is the base class's first argument, so the widget can be built
        // with no arguments before create supplies a handler and a list.
        super(Controller.getInstance(), Color.GRAY);
    }

    /**************************************************
     * Create.
     **************************************************
     */
    @Override
    public View create(AbstractContentHandler rawHandler, AbstractList list) throws Exception
    {
        // 8dp converted to pixels for the current screen, used below as the button row's top and
        // bottom padding.
        final int pixels8 = DisplayUtilities.getPixelsFromDips(8);
        // create needs a ContentHandlerAngelList; any other handler fails this cast with a
        // ClassCastException, which create throws on.
        final ContentHandlerAngelList handler = (ContentHandlerAngelList)rawHandler;
        final Entity entity = list.getParentEntity();

        // Example: an entity named "Startups" lowercases to "startups" and becomes type "Startup";
        // a name containing "jobs" also becomes "Startup"; any other name, such as "me", becomes
        // "User".
        final boolean isStartup = entity.entityName.toLowerCase().contains("startups") || entity.entityName.toLowerCase().contains("jobs");
        final String type;

        if (isStartup)
            type = "Startup";
        else
            type = "User";

        // The entries read here must be Strings or the casts throw. A missing "hidden" entry gives
        // parseBoolean(null), which is false, so the widget shows.
        final String id = (String)entity.entityData.get("id");
        final String name = (String)entity.entityData.get("name");
        final boolean hidden = Boolean.parseBoolean((String)entity.entityData.get("hidden"));
        // A hidden entity counts as not followed without asking the handler.
        final boolean isFollowing = hidden ? false : handler.isFollowing(type, id);

        AppCompatButton button = new AppCompatButton(rawHandler.getActivity(),
            null, android.R.attr.buttonStyleSmall);
        // The first label reflects the handler's answer; after this the label text is the only
        // record of whether the entity is followed.
        button.setText(rawHandler.getDisplayUtilities().translateText(isFollowing ? "Unfollow" : "Follow"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        button.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        final String followType = type;

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // follow and unfollow run off the UI thread; every label change is posted back
                // through runOnUiThread.
                handler.runOnWorkerThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The state is read from the label, compared with the translated
                            // "Follow" so it matches what was set above. A label of "Follow" means
                            // follow now; any other text means unfollow.
                            if (button.getText().toString().equals(handler.getDisplayUtilities().translateText("Follow")))
                            {
                                handler.follow(followType, id, name);
                                handler.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The label flips only after follow returns without
                                        // throwing.
                                        button.setText(handler.getDisplayUtilities().translateText("Unfollow"));
                                    }
                                });
                            }
                            else
                            {
                                // Reached for any label other than the translated "Follow",
                                // including "Unfollow".
                                handler.unfollow(followType, id, name);
                                handler.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        button.setText(handler.getDisplayUtilities().translateText("Follow"));
                                    }
                                });
                            }
                        }
                        catch (Exception e)
                        {
                            // On failure the label keeps its old text, so the next click tries the
                            // same action again.
                            rawHandler.reportException(e);
                        }
                    }
                }, null);

            }
        });

        // This bordered layout itself becomes a vertical, centered column holding the button row.
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);

        LinearLayout buttonPanel = new LinearLayout(rawHandler.getActivity());
        buttonPanel.setOrientation(LinearLayout.HORIZONTAL);

        // Spacer, button and spacer with weights 2, 1 and 2 keep the button centered in the row.
        buttonPanel.addView(new Space(rawHandler.getActivity()), fill_wrap2);
        buttonPanel.addView(button, fill_wrap1);
        buttonPanel.addView(new Space(rawHandler.getActivity()), fill_wrap2);
        buttonPanel.setPadding(0, pixels8, 0, pixels8);
        addView(buttonPanel, MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);

        // Hidden entities still get the full view built, but it takes no space in the list.
        setVisibility((hidden) ? View.GONE : View.VISIBLE);

        // The widget is its own view.
        return this;
    }

    /**************************************************
     * Destroy.
     **************************************************
     */
    @Override
    public void destroy(AbstractContentHandler rawHandler)
    {
    }

    /**************************************************
     * Event.
     **************************************************
     */
    @Override
    public void connect(AbstractContentHandler rawHandler)
    {
    }

    /**************************************************
     * Event.
     **************************************************
     */
    @Override
    public void pause(AbstractContentHandler rawHandler)
    {
    }

    /**************************************************
     * Event.
     **************************************************
     */
    @Override
    public void resume(AbstractContentHandler rawHandler)
    {
    }

    /**************************************************
     * Event.
     **************************************************
     */
    @Override
    public void update(AbstractContentHandler rawHandler)
    {
    }
}
