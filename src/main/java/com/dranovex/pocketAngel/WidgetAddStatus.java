/*
 * Builds a status-entry bar: a multi-line text field beside an image send button, laid out in a
 * RelativeLayout. The send button starts disabled, and a text watcher enables it whenever the
 * field holds at least one character. A click reads the text and passes it to the handler's status
 * method on a worker thread; only a true result clears the field on the UI thread, which makes the
 * watcher disable the button again. Failures go to handler.onException and leave the text in
 * place. The other lifecycle callbacks are empty.
 */
package com.dranovex.pocketAngel;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import spark.android.ui.AbstractContentHandler;
import spark.android.ui.AbstractList;
import spark.android.ui.BorderedLayout;
import spark.android.ui.Controller;
import spark.android.ui.DisplayUtilities;
import spark.android.ui.WidgetInterface;

/**************************************************
 * Display a form to update the user status.
 **************************************************
 */
@SuppressLint("ViewConstructor")
public class WidgetAddStatus extends BorderedLayout implements WidgetInterface
{
    /**************************************************
     * Create the instance.
     **************************************************
     */
    public WidgetAddStatus()
    {
        // The Controller singleton is the base class's first argument, letting the widget be built
        // with no arguments before create runs.
        super(Controller.getInstance(), Color.GRAY);
    }

    /**************************************************
     * Create.
     **************************************************
     */
    @Override
    public View create(AbstractContentHandler rawHandler, AbstractList list) throws Exception
    {
        // create needs a ContentHandlerAngelList; any other handler fails this cast.
        final ContentHandlerAngelList handler = (ContentHandlerAngelList)rawHandler;
        final AppCompatEditText status = new AppCompatEditText(handler.getActivity());
        final AppCompatImageButton send = new AppCompatImageButton(handler.getActivity());
        // Sizes converted from dp to pixels, used for the button and outer padding below.
        final int pixels2 = DisplayUtilities.getPixelsFromDips(2);
        final int pixels4 = DisplayUtilities.getPixelsFromDips(4);
        final int pixels8 = DisplayUtilities.getPixelsFromDips(8);

        status.setHint(handler.getDisplayUtilities().translateText("Enter a status update"));
        // Bottom gravity keeps the text anchored to the bottom of the field as it grows toward its
        // four-line limit.
        status.setGravity(Gravity.BOTTOM);
        status.setMaxLines(4);
        // Plain text, with the first letter of each sentence capitalized and newlines allowed.
        status.setInputType(
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        );
        status.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Example: typing "a" gives length 1 and enables send; deleting back to empty
                // gives 0 and disables it. It also runs when the field is cleared after a
                // successful send.
                send.setEnabled(s.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
        });

        // The icon is loaded by file name through the handler.
        send.setImageBitmap(handler.getBitmap("send.png"));
        send.setBackgroundColor(Color.TRANSPARENT);
        // A generated id is needed so the text field's LEFT_OF rule can point at this button.
        send.setId(View.generateViewId());
        // 8dp on the left and right, 2dp on top, none at the bottom.
        send.setPadding(pixels8, pixels2, pixels8, 0);
        // Starts disabled because the field starts empty and the watcher only fires on a change.
        send.setEnabled(false);
        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handler.runOnWorkerThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The text is captured when the worker task runs, not when the button was
                        // clicked.
                        String statusText = status.getText().toString();
                        try
                        {
                            // The field is cleared only when status returns true; a false result
                            // leaves the text for another try.
                            if (handler.status(statusText, true))
                            {
                                handler.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Clearing fires the text watcher with length 0, which
                                        // disables send until new text is typed.
                                        status.setText(null);
                                    }
                                });
                            }
                        }
                        catch (Exception e)
                        {
                            // The text stays in the field, so the user can send it again.
                            handler.onException(e);
                        }
                    }
                }, null);
            }
        });

        RelativeLayout.LayoutParams paramsLeft = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With ALIGN_PARENT_LEFT, this keeps the field between the left edge and the send button,
        // so it cannot run under the button.
        paramsLeft.addRule(RelativeLayout.LEFT_OF, send.getId());
        paramsLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsLeft.addRule(RelativeLayout.CENTER_VERTICAL);

        RelativeLayout.LayoutParams paramsRight = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The send button is pinned to the right edge and centered vertically.
        paramsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsRight.addRule(RelativeLayout.CENTER_VERTICAL);

        RelativeLayout panel = new RelativeLayout(rawHandler.getActivity());
        panel.addView(send, paramsRight);
        panel.addView(status, paramsLeft);
        addView(panel);

        setGravity(Gravity.BOTTOM);
        // 8dp on the left and 4dp on the other three sides around the whole bar.
        setPadding(pixels8, pixels4, pixels4, pixels4);
        setBackgroundColor(Color.WHITE);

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
