/*
 * Shows a borderless dialog that plays one media file, given as a URI string, with an optional
 * title bar holding a close button. onCreate builds the layout and checks with NetworkHandler that
 * the file can be reached. Audio gets a start/stop image button that drives a MediaPlayer; every
 * other type gets a VideoView with a MediaController. The audio path runs play, then prepareAsync,
 * then the prepared listener, which seeks and starts. Dismissing releases the player, and onStop
 * clears the Controller's reference to this dialog.
 */
package spark.android.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.Serializable;

import spark.client.core.Attribute;

/**
 * Player for media.
 */
@SuppressLint("SetJavaScriptEnabled")
public final class MediaDialog extends Dialog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Put before the title text so it sits a little way in from the left edge of the title bar.
     */
    static final String spaces = "   ";
    LinearLayout mContent;
    AppCompatTextView mTitleView;
    MediaController mediaController;
    MediaPlayer mediaPlayer;
    AppCompatImageView mediaImage;
    /**
     * On the audio button, mediaStart shows while idle and mediaStop shows while playing; they are
     * swapped in the click, prepared, completion and play paths.
     */
    Bitmap mediaStart, mediaStop;
    String mediaPlayerTitle;
    String mediaPlayerFile;
    int mediaPlayerType;
    /**
     * Offset passed to MediaPlayer.seekTo once the player is prepared, so it is in milliseconds;
     * play overwrites it before each prepare.
     */
    int mediaPlayerPosition;
    /**
     * Read only on the audio path, to start playback as soon as the view is built.
     */
    boolean startPlayer;
    /**
     * Eight dips converted to pixels, used as padding on every side of the buttons made by
     * createButton.
     */
    int pad;

    /**
     * Both icons are rendered from SVG at 32 by 32. requestWindowFeature must come before any
     * content is set, which holds because setContentView runs later in onCreate.
     */
    public MediaDialog(Context context, String title, String file, int type, int position, boolean start) {
        super(context);
        mediaPlayerTitle = title;
        mediaPlayerFile = file;
        mediaPlayerType = type;
        mediaPlayerPosition = position;
        int scale = 32;
        pad = DisplayUtilities.getPixelsFromDips(8);
        mediaStart = Controller.getInstance().displayUtilities.getBitmapFromSVG("field/media-start", null, scale,
                scale);
        mediaStop = Controller.getInstance().displayUtilities.getBitmapFromSVG("field/media-stop", null, scale, scale);
        startPlayer = start;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleanup is skipped while the Controller is finishing.
                if (!Controller.getInstance().isFinishing()) {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        // The player is stopped, then reset, then released, and the field is
                        // nulled. Setting the type to -1 means it no longer matches the audio
                        // type.
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaPlayerTitle = null;
                        mediaPlayerFile = null;
                        mediaPlayerType = -1;
                    }
                    if (mediaController != null) {
                        mediaController.hide();
                        mediaController = null;
                    }
                    // Drops the views built in onCreate.
                    mContent.removeAllViews();
                    mContent = null;
                }
            }
        });
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of a back press dismisses, so holding the key does not call
        // dismiss again. The event still goes on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            dismiss();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setHorizontalGravity(Gravity.CENTER);
        mContent.setVerticalGravity(Gravity.CENTER);
        mContent.setBackgroundColor(DisplayUtilities.grayBackground);
        // Titles that are null or only whitespace get no title bar, so the dialog then has no
        // close button.
        if (mediaPlayerTitle != null && !mediaPlayerTitle.trim().isEmpty()) {
            setUpTitle();
        }
        if (mediaPlayerFile != null && !mediaPlayerFile.trim().isEmpty()) {
            // A null result means the file is reachable. Any other result is a message, shown as a
            // warning, and the dialog opens without a media panel.
            String msg = NetworkHandler.getInstance().isAvailable(mediaPlayerFile.trim());
            if (msg == null) {
                setUpMediaView();
            } else {
                Controller.getInstance().showWarning(msg);
            }
        }
        setContentView(mContent);
        // The size is set again after setContentView so the window wraps the content built here.
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onStop() {
        Controller.getInstance().mediaDialog = null;
        super.onStop();
    }

    private void setUpTitle() {
        ColorDrawable backgroundDrawable = new ColorDrawable(Controller.getInstance().displayUtilities.appColor);
        mTitleView = new AppCompatTextView(getContext());
        mTitleView.setText(spaces + mediaPlayerTitle);
        mTitleView.setSingleLine();
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                MediaDialog.this.dismiss();
            }
        };
        AppCompatImageView close = createButton("cancel", r);
        LinearLayout titlePanel = new LinearLayout(getContext());
        titlePanel.setOrientation(LinearLayout.HORIZONTAL);
        titlePanel.setBackground(backgroundDrawable);
        // The title takes weight 1 and fills the width left over; the close button takes weight 0
        // and keeps its natural size.
        titlePanel.addView(mTitleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, 1));
        titlePanel.addView(close, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                0));
        mContent.addView(titlePanel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
    }

    private void setUpMediaView() {
        // Sixty-four dips of padding around the audio icon make the tap target much larger than
        // the 32-pixel bitmap.
        int padding = DisplayUtilities.getPixelsFromDips(64);
        FrameLayout mediaPanel = new FrameLayout(getContext());
        mediaPanel.setBackgroundColor(DisplayUtilities.grayBackground);
        mediaPanel.setEnabled(true);
        mediaPanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        mediaController = new MediaController(getContext());
        mediaController.setEnabled(true);
        // The controller is anchored to the whole content layout, not just the media panel.
        mediaController.setAnchorView(mContent);
        // AUDIO is played with a start/stop button instead of a video view
        if (mediaPlayerType == Attribute.Type.AUDIO) {
            mediaImage = new AppCompatImageView(getContext());
            mediaImage.setImageBitmap(mediaStart);
            mediaImage.setPadding(padding, padding, padding, padding);
            mediaImage.setScaleType(ImageView.ScaleType.CENTER);
            mediaImage.setAdjustViewBounds(true);
            mediaImage.setClickable(true);
            mediaImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaImage.setImageBitmap(mediaStart);
                    } else {
                        // play(0) sets the stored position to 0, so a tap after a stop or after
                        // completion starts from the beginning.
                        play(0);
                    }
                }
            });
            mediaImage.setOnTouchListener(new DisplayUtilities.TouchRippleListener(mediaImage, Color.WHITE, true));
            mediaPanel.addView(mediaImage);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // prepareAsync returns at once, so playback only begins here. The icon
                    // switches to stop, the player seeks to the stored position, then starts.
                    mediaImage.setImageBitmap(mediaStop);
                    mediaPlayer.seekTo(mediaPlayerPosition);
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Once the track ends, the start icon is shown again so the next tap calls
                    // play.
                    mediaImage.setImageBitmap(mediaStart);
                }
            });
            // Starts at the position given to the constructor, for example 15000 to begin fifteen
            // seconds in.
            if (startPlayer) {
                play(mediaPlayerPosition);
            }
        } else {
            // The VideoView does its own playback, so the mediaPlayer field stays null on this
            // path and the dismiss cleanup only hides the controller.
            VideoView videoView = new VideoView(getContext());
            videoView.setVideoURI(Uri.parse(mediaPlayerFile));
            videoView.setMediaController(mediaController);
            videoView.setBackgroundColor(DisplayUtilities.grayBackground);
            mediaController.setMediaPlayer(videoView);
            mediaPanel.addView(videoView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        mContent.addView(mediaPanel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * The action runs on click, and the button gets the shared padding and a white ripple on
     * touch.
     */
    final AppCompatImageView createButton(String base, final Runnable action) {
        final AppCompatImageView button = Controller.getInstance().displayUtilities.createActionButton(base, null);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                action.run();
            }
        });
        button.setVisibility(View.VISIBLE);
        button.setPadding(pad, pad, pad, pad);
        button.setOnTouchListener(new DisplayUtilities.TouchRippleListener(button, Color.WHITE, true));
        return button;
    }

    final void play(int position) {
        try {
            // The position is stored first because the prepared listener reads it later to seek.
            mediaPlayerPosition = position;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaImage.setImageBitmap(mediaStart);
            }
            // reset returns the player to its idle state so that setDataSource may be called, even
            // on a player that was already used.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(getContext(), Uri.parse(mediaPlayerFile));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Controller.getInstance().reportException(e);
            Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Error playing media:") + "\n\n" + e);
            mContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 500);
        }
    }
}
