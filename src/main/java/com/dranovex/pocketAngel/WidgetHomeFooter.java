package com.dranovex.pocketAngel;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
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
import spark.client.core.Content;

/**************************************************
 * Widget to provide buttons for rating the app.
 **************************************************
 */
@SuppressLint("ViewConstructor")
public class WidgetHomeFooter extends BorderedLayout implements WidgetInterface
{
    /**
     * Static, so these weighted params are shared by every instance; weight 1 is for the button.
     */
    static final LinearLayout.LayoutParams fill_wrap1 = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        1);

    /**
     * Weight 2, used for the spacer on each side of the button.
     */
    static final LinearLayout.LayoutParams fill_wrap2 = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        2);

    /**************************************************
     * Create the instance.
     **************************************************
     */
    public WidgetHomeFooter()
    {
        // The Controller singleton is the base class's first argument, and black is its second.
        super(Controller.getInstance(), Color.BLACK);
    }

    /**************************************************
     * Create.
     **************************************************
     */
    @Override
    public View create(final AbstractContentHandler contentHandler, AbstractList list) throws Exception
    {
        // 18dp converted to pixels, the base unit for this panel's padding.
        final int pad = DisplayUtilities.getPixelsFromDips(18);
        AppCompatButton rateApp = new AppCompatButton(contentHandler.getActivity());

        // Only the word "Rate" is translated; the app title from Content is appended as is, after
        // a space.
        rateApp.setText(contentHandler.getDisplayUtilities().translateText("Rate") + " " + Content.getInstance().appTitle);
        rateApp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Uri uri = Uri.parse("market://details?id=" + contentHandler.getActivity().getPackageName());

                try
                {
                    // Starting the activity throws ActivityNotFoundException when no installed app
                    // handles the market scheme.
                    contentHandler.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                catch (ActivityNotFoundException e)
                {
                    // Only that exception is caught and turned into a warning; any other exception
                    // from startActivity is not caught here.
                    contentHandler.showWarning(contentHandler.getDisplayUtilities().translateText("Couldn't launch Google Play"));
                }
            }
        });

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        // Example: pad of 18dp gives 36dp on the left and right and 18dp on the top and bottom.
        setPadding(pad * 2, pad, pad * 2, pad);
        setBackgroundColor(contentHandler.getDisplayUtilities().getAppColor());

        LinearLayout buttonPanel = new LinearLayout(contentHandler.getActivity());
        buttonPanel.setOrientation(LinearLayout.VERTICAL);
        // 6dp of space below the button rows.
        buttonPanel.setPadding(0, 0, 0, DisplayUtilities.getPixelsFromDips(6));

        LinearLayout ratePanel = new LinearLayout(contentHandler.getActivity());
        ratePanel.setOrientation(LinearLayout.HORIZONTAL);

        // Spacer, button and spacer with weights 2, 1 and 2 center the button in its row.
        ratePanel.addView(new Space(contentHandler.getActivity()), fill_wrap2);
        ratePanel.addView(rateApp, fill_wrap1);
        ratePanel.addView(new Space(contentHandler.getActivity()), fill_wrap2);
        buttonPanel.addView(ratePanel, fill_wrap1);

        AppCompatTextView note = new AppCompatTextView(contentHandler.getActivity());
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // The whole markup string, tags included, goes through translateText before Html.fromHtml
        // renders the heading, bold text and line breaks.
        note.setText(Html.fromHtml(contentHandler.getDisplayUtilities().translateText("<h4>NOTICE</h4>Due to an odd influx of 1-star ratings for <b>Pocket Angel</b>, we've decided to remove the app from Google Play. The app provided a simple way for users to see a relationship graph of companies and entrepreneurs. Some search features had to be removed after AngelList dropped previously available API endpoints for 3rd party developers. We wanted to be of service to the AngelList community, but not at the expense of low ratings. <br><br>If you are one of the thousands of users of Pocket Angel, we appreciate your support over the years. Thank you.")));
        note.setTextColor(contentHandler.getDisplayUtilities().getAppColorAccent());
        // The notice spans the panel's full width and is as tall as its text.
        addView(note, MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);

        return this;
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
