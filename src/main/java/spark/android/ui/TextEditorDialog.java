/*
 * Shows a modal text editor for a Field, with Done, Clear and Cancel buttons above a multi-line
 * edit box. The constructor saves the field's current value; onCreate then calls initUI, which
 * builds the editor, the three buttons and their actions, and stacks them in a vertical layout.
 * Done writes the edited text into the field, Cancel writes back the saved value, and both hide
 * the soft keyboard and dismiss the dialog. Clear only empties the edit box. The back key
 * dismisses without writing anything to the field.
 */
package spark.android.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.Space;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import java.io.Serializable;

final public class TextEditorDialog extends Dialog implements Serializable {
  private static final long serialVersionUID = 1L;
  transient Field field;
  String hint;
  /**
   * Copy of the field's value taken in the constructor. Cancel writes this back, so it reflects
   * the field when the dialog was built, not when it was shown.
   */
  Object originalValue;

  LinearLayout buttonPanel;
  AppCompatEditText editingPanel;

  /**
   * Both are 12 dips converted to pixels: pad sizes the spacers between buttons, padButton the
   * inner padding of each button.
   */
  int pad, padButton;

  transient Runnable clearRunnable, doneRunnable, cancelRunnable;

  public TextEditorDialog(Field field, String hint) {
    super(Controller.getInstance());
    this.field = field;
    this.hint = hint;
    originalValue = field.getValue();
    pad = DisplayUtilities.getPixelsFromDips(12);
    padButton = DisplayUtilities.getPixelsFromDips(12);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The no-title feature is requested before setContentView, because Android rejects window
    // features once content exists. initUI must run before the layout is assembled, since it
    // creates buttonPanel and editingPanel.
    super.onCreate(savedInstanceState);
    // No title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Do UI things
    initUI();
    // Make a LinearLayout
    LinearLayout llv = new LinearLayout(Controller.getInstance());
    llv.setOrientation(LinearLayout.VERTICAL);
    // The button row goes on top and the edit box below it.
    llv.addView(buttonPanel, AbstractList.fill_wrap);
    llv.addView(editingPanel, AbstractList.fill_wrap1);
    llv.setGravity(Gravity.CENTER);
    // Set flags
    setCancelable(false);
    // With cancel on back and outside touch disabled, the dialog closes only through the buttons
    // or the back handling in dispatchKeyEvent.
    setCanceledOnTouchOutside(false);
    // Set content view
    setContentView(llv);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Controller.getInstance().allowImmersive(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  void initUI() {
    // ---------------------------------------------------------------------------
    // Initialize functions
    clearRunnable = new Runnable() {
      @Override
      public void run() {
        // Empties the box but leaves the field alone until Done or Cancel runs.
        editingPanel.setText(null);
        editingPanel.invalidate();
      }
    };
    doneRunnable = new Runnable() {
      @Override
      public void run() {
        // Passes the editor's text object straight to the field. The keyboard is hidden with the
        // editor's window token before dismiss removes the window.
        field.setValue(editingPanel.getText());
        Controller.getInstance().hideKeyboard(editingPanel.getWindowToken());
        dismiss();
      }
    };
    cancelRunnable = new Runnable() {
      @Override
      public void run() {
        // Restores the value captured in the constructor, undoing any change made to the field
        // while the dialog was open.
        field.setValue(originalValue);
        Controller.getInstance().hideKeyboard(editingPanel.getWindowToken());
        dismiss();
      }
    };

    // ---------------------------------------------------------------------------
    // Initialize variables
    String text = (String) field.getValue();

    // ---------------------------------------------------------------------------
    // Create view components
    editingPanel = new AppCompatEditText(Controller.getInstance());
    // The cast above requires the field value to be a String or null; any other type throws
    // ClassCastException here in initUI.
    editingPanel.setGravity(Gravity.TOP);
    editingPanel.setHint(hint);
    editingPanel.setText(text);
    // Single-line text class plus the multi-line flag lets the box wrap and take newlines;
    // sentence caps the first letter of each sentence.
    editingPanel.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    // Puts the cursor after the last character, e.g. "abc" gives selection 3. Skipped for null or
    // empty text, where there is nothing to move past.
    if (text != null && !text.isEmpty())
      editingPanel.setSelection(text.length());

    AppCompatImageView cancel = createButton("editorCancelH", cancelRunnable);
    AppCompatImageView done = createButton("editorDoneH", doneRunnable);
    AppCompatImageView clear = createButton("editorClearH", clearRunnable);

    // ---------------------------------------------------------------------------
    // Add components to panels
    buttonPanel = new LinearLayout(Controller.getInstance());
    buttonPanel.setOrientation(LinearLayout.HORIZONTAL);
    buttonPanel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    // Row order is Done, spacer, Clear, spacer, Cancel, each spacer pad pixels square.
    buttonPanel.addView(done, AbstractList.wrap_wrap);
    buttonPanel.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(pad, pad));
    buttonPanel.addView(clear, AbstractList.wrap_wrap);
    buttonPanel.addView(new Space(Controller.getInstance()), new LinearLayout.LayoutParams(pad, pad));
    buttonPanel.addView(cancel, AbstractList.wrap_wrap);
    buttonPanel.setBackgroundColor(Color.LTGRAY);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      // Acts on the first ACTION_DOWN only, so a held key does not fire dismiss again on each
      // repeat. The event still goes on to super.
      if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
        dismiss();
      }
    }
    return super.dispatchKeyEvent(event);
  }

  // ===========================================================================
  // Create common components
  final AppCompatImageView createButton(String icon, final Runnable action) {
    // Builds the icon button through the shared display utilities, then wires its click to the
    // given action, so the dialog's runnables must be set before this is called.
    AppCompatImageView button = Controller.getInstance().displayUtilities.createActionButton(icon, null, true);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        action.run();
      }
    });
    button.setVisibility(View.VISIBLE);
    button.setPadding(padButton, padButton, padButton, padButton);
    return button;
  }
}
