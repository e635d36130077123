package com.dranovex.pocketAngel;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;

import com.google.android.gms.appinvite.AppInviteInvitation;

import spark.android.ui.AbstractContentHandler;
import spark.android.ui.AbstractList;
import spark.android.ui.Controller;
import spark.android.ui.DisplayUtilities;
import spark.android.ui.WidgetInterface;
import spark.client.core.Content;

/**************************************************
 * Widget to provide buttons for rating the app.
 **************************************************
 */
@SuppressLint("ViewConstructor")
public class WidgetRateApp extends LinearLayout implements WidgetInterface
{
    /**
     * Static weighted params shared by every instance; weight 1 is given to each button.
     */
    static final LinearLayout.LayoutParams fill_wrap1 = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        1);

    /**
     * Weight 2, used for the spacers on each side of each button.
     */
    static final LinearLayout.LayoutParams fill_wrap2 = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        2);

    /**************************************************
     * Create the instance.
     **************************************************
     */
    public WidgetRateApp()
    {
        // The Controller singleton is the LinearLayout's context, so the widget can be built with
        // no arguments before create runs.
        super(Controller.getInstance());
    }

    /**************************************************
     * Create.
     **************************************************
     */
    @Override
    public View create(final AbstractContentHandler contentHandler, AbstractList list) throws Exception
    {
        AppCompatButton rateApp = new AppCompatButton(contentHandler.getActivity());
        // Only the word "Rate" is translated; the app title from Content is appended after a
        // space.
        rateApp.setText(contentHandler.getDisplayUtilities().translateText("Rate") + " " + Content.getInstance().appTitle);
        rateApp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Uri uri = Uri.parse("market://details?id=" + contentHandler.getActivity().getPackageName());

                try
                {
                    // Throws ActivityNotFoundException when no installed app handles the market
                    // scheme.
                    contentHandler.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                catch (ActivityNotFoundException e)
                {
                    // Only that exception is caught; the user gets a translated warning instead of
                    // a crash.
                    contentHandler.showWarning(contentHandler.getDisplayUtilities().translateText("Couldn't launch Google Play"));
                }
            }
        });

        AppCompatButton inviteApp = new AppCompatButton(contentHandler.getActivity());
        inviteApp.setText(contentHandler.getDisplayUtilities().translateText("Invite Others"));
        inviteApp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The builder's argument is the invite screen's title; both it and the message are
                // translated before use.
                Intent intent = new AppInviteInvitation.IntentBuilder(
                    contentHandler.getDisplayUtilities().translateText("Invite others to use Pocket Angel"))
                        .setMessage(contentHandler.getDisplayUtilities().translateText("Use the Pocket Angel app for mobile access to AngelList"))
                    .build();

                // Started for a result on the Controller with request code 100, so any result
                // comes back to the Controller's activity-result handling under that code.
                Controller.getInstance().startActivityForResult(intent, 100);
            }
        });

        // The widget itself is a vertical, centered column.
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        LinearLayout buttonPanel = new LinearLayout(contentHandler.getActivity());
        buttonPanel.setOrientation(LinearLayout.VERTICAL);
        // 6dp of space below the two button rows.
        buttonPanel.setPadding(0, 0, 0, DisplayUtilities.getPixelsFromDips(6));

        LinearLayout ratePanel = new LinearLayout(contentHandler.getActivity());
        ratePanel.setOrientation(LinearLayout.HORIZONTAL);

        // Spacer, button and spacer with weights 2, 1 and 2 center the rate button.
        ratePanel.addView(new Space(contentHandler.getActivity()), fill_wrap2);
        ratePanel.addView(rateApp, fill_wrap1);
        ratePanel.addView(new Space(contentHandler.getActivity()), fill_wrap2);
        buttonPanel.addView(ratePanel, fill_wrap1);

        // No orientation is set, so this row uses LinearLayout's default, horizontal, like
        // ratePanel.
        LinearLayout invitePanel = new LinearLayout(contentHandler.getActivity());
        invitePanel.addView(new Space(contentHandler.getActivity()), fill_wrap2);
        invitePanel.addView(inviteApp, fill_wrap1);
        invitePanel.addView(new Space(contentHandler.getActivity()), fill_wrap2);
        buttonPanel.addView(invitePanel, fill_wrap1);

        // The column of rows fills the widget's width and wraps its height.
        addView(buttonPanel, MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);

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
