/*
 * Shows a back-camera preview in a dialog and runs either a Google Mobile Vision barcode detector
 * or a text recognizer on it. Results that match an optional regular expression get green boxes on
 * an overlay. The user picks a value by tapping a box, by choosing from the snackbar's
 * "Detections" list, or by typing it in. onCreate builds the views, detector and camera source,
 * and onStart asks the preview to start. The preview starts the camera once its surface exists,
 * then finds the Camera by reflection so the seek bar and pinch gestures can zoom. onCapture
 * stores the chosen string in Controller.visionTextFound, cancels the dialog (which runs dealloc)
 * and then runs the callback.
 */
package spark.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inner classes are non-static, so they read and write this dialog's fields directly: mPattern,
 * mCamera, seekbar, detections, snackbar, mTone and mContent.
 */
public class VisionDialog extends Dialog implements Serializable { // NO_UCD (serializable)
    private static final long serialVersionUID = 1L;
    /**
     * createCameraSource checks only for BARCODE, so any other type value, including OCR, gets a
     * text recognizer.
     */
    static final int BARCODE = 1;
    static final int OCR = 2;
    FrameLayout mContent;
    CameraSourcePreview mPreview;
    /**
     * The same overlay instance is handed to the preview and to the detector processor, so the
     * boxes the processor adds are the ones the preview sizes and the tap handler hit-tests.
     */
    GraphicOverlay<VisionGraphic> mGraphicOverlay;
    /**
     * Set only by the reflection lookup in CameraSourcePreview.startIfReady and never cleared
     * here; while it is null, the seek bar and pinch handlers do nothing.
     */
    Camera mCamera;
    CameraSource mCameraSource;
    Detector mDetector;
    /**
     * Run after a capture, once Controller.visionTextFound holds the chosen string.
     */
    Runnable mCallback;
    AppCompatSeekBar seekbar;
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleGestureDetector;
    /**
     * Null means every detection is accepted; otherwise matches() requires the whole detected
     * string to match, not just a substring.
     */
    Pattern mPattern;
    int mType;
    Snackbar snackbar;
    ToneGenerator mTone;
    /**
     * A sorted, duplicate-free set of the strings seen since the snackbar was last built; the sort
     * order is also the order of the chooser list.
     */
    TreeSet<String> detections = new TreeSet<>();
    /**
     * Read once when the dialog is constructed, so a rotation afterwards is not reflected in the
     * layout or overlay sizing.
     */
    final boolean isPortraitMode = Controller.getInstance().isPortraitMode; // Device Orientation
    public VisionDialog(SerializableRunnable callback,int type, String pattern) {
        super(Controller.getInstance());
        mCallback = callback;
        mType = type;
        if(!TextUtils.isEmpty(pattern)) {
            // Only a non-empty pattern is compiled; an invalid one makes Pattern.compile throw
            // from this constructor.
            mPattern = Pattern.compile(pattern);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaleGestureDetector = new ScaleGestureDetector(Controller.getInstance(), new ScaleListener());
        gestureDetector = new GestureDetector(Controller.getInstance(), new CaptureGestureListener());
        mGraphicOverlay = new GraphicOverlay<>(Controller.getInstance());
        mPreview = new CameraSourcePreview(Controller.getInstance());
        int pad = DisplayUtilities.getPixelsFromDips(8);
        seekbar = new AppCompatSeekBar(Controller.getInstance());
        // A colour of -1 is opaque white (all bits set), so the bar and thumb are tinted white
        // over the preview.
        seekbar.getProgressDrawable().setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
        seekbar.getThumb().setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
        seekbar.setPadding(pad*2, pad, pad*2, pad);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Fires for programmatic setProgress calls as well, because fromUser is not checked,
            // so the pinch handler and startIfReady also pass through here.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(mCamera != null)
                {
                    Camera.Parameters params = mCamera.getParameters();
                    if(params != null)
                    {
                        try
                        {
                            // Smooth zoom is preferred when available; startSmoothZoom returns at
                            // once and the camera animates toward the target level.
                            if (params.isSmoothZoomSupported())
                                mCamera.startSmoothZoom(progress);
                            else if (params.isZoomSupported()) {
                                params.setZoom(progress);
                                mCamera.setParameters(params);
                            }
                        } catch (Exception exc) {
                            Controller.getInstance().reportException(exc);
                        }
                    }
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Stays disabled until startIfReady has obtained the Camera and set the bar's range from
        // its maximum zoom.
        seekbar.setEnabled(false);
        mContent = new FrameLayout(Controller.getInstance());
        // Order sets stacking: the preview is at the bottom, the overlay with its boxes above it,
        // and the seek bar on top.
        mContent.addView(mPreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mContent.addView(mGraphicOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mContent.addView(seekbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        mContent.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Both detectors are called before the results are combined, so each sees every
                // event; writing the two calls inside a||b would short-circuit and starve the tap
                // detector during a pinch.
                boolean a = scaleGestureDetector.onTouchEvent(motionEvent);
                boolean b = gestureDetector.onTouchEvent(motionEvent);
                return a || b;
            }
        });

        setContentView(mContent);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        // Also fires from onCapture's cancel() call, so a capture and a user cancel both free the
        // camera, clear Controller.visionDialog and re-enable the list action buttons disabled in
        // the snackbar's onShown.
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                dealloc();
                Controller.getInstance().visionDialog = null;
                if(Controller.getInstance().activeListActionDialog != null)
                {
                    Controller.getInstance().activeListActionDialog.actionCancelButton.setEnabled(true);
                    Controller.getInstance().activeListActionDialog.actionExecuteButton.setEnabled(true);
                }
            }
        });

        // Must come after mGraphicOverlay is created, because the processors keep the overlay
        // reference they are given here.
        createCameraSource();
        createSnackbar();
    }

    /**
     * Builds and shows a new indefinite snackbar and then empties detections, so each rebuild
     * after a dialog starts a fresh collection of results.
     */
    private void createSnackbar()
    {
        snackbar = Snackbar.make(mContent, Controller.getInstance().displayUtilities.getStringResource("Tap green box to capture " + ( mType == BARCODE ? "barcode." : "text.")), Snackbar.LENGTH_INDEFINITE);
        // The colour is chosen before the clear at the end of this method; the first build is
        // yellow, and a rebuild after the set had entries starts green even though the set is then
        // emptied.
        snackbar.setActionTextColor(detections.size() ==0 ? Color.YELLOW : Color.GREEN);
        snackbar.setAction(Controller.getInstance().displayUtilities.getStringResource("Detections"), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Chooses by count: none opens a prompt to scan again or enter text manually,
                // exactly one is captured at once, and several open a chooser.
                if(detections.size() == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Controller.getInstance());
                    builder.setMessage(Controller.getInstance().displayUtilities.getStringResource("The scanner hasn't detected anything yet. Either scan again or use manual entry."));
                    builder.setCancelable(false);
                    builder.setNegativeButton(Controller.getInstance().displayUtilities.getStringResource("Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel and Scan both just rebuild the snackbar, which clears any
                            // collected detections and keeps scanning.
                            createSnackbar();
                        }
                    });
                    builder.setPositiveButton(Controller.getInstance().displayUtilities.getStringResource("Scan"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            createSnackbar();
                        }
                    });
                    builder.setNeutralButton(Controller.getInstance().displayUtilities.getStringResource("Manual"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showManualEntry();
                        }
                    });
                    builder.create().show();
                }
                else if(detections.size() == 1)
                {
                    onCapture(detections.first());
                }
                else
                {
                    // toArray fills items in the set's sorted order, so the index passed to the
                    // click handler maps back to the same string shown in the list.
                    final CharSequence[] items = new CharSequence[detections.size()];
                    AlertDialog.Builder builder = new AlertDialog.Builder(Controller.getInstance());
                    builder.setTitle(Controller.getInstance().displayUtilities.getStringResource("Choose One"));
                    builder.setCancelable(false);
                    builder.setItems(detections.toArray(items), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int item)
                        {
                            onCapture(items[item].toString());
                        }
                    });
                    builder.setNegativeButton(Controller.getInstance().displayUtilities.getStringResource("Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            createSnackbar();
                        }
                    });
                    builder.setPositiveButton(Controller.getInstance().displayUtilities.getStringResource("Scan"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            createSnackbar();
                        }
                    });
                    builder.setNeutralButton(Controller.getInstance().displayUtilities.getStringResource("Manual"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showManualEntry();
                        }
                    });
                    builder.create().show();
                }
            }
        });
        snackbar.setCallback(new Snackbar.Callback()
        {
            @Override
            public void onShown(Snackbar snackbar) {
                // Disables the list action dialog's buttons while scanning; the dialog's cancel
                // listener enables them again.
                super.onShown(snackbar);
                if (Controller.getInstance().activeListActionDialog != null) {
                    Controller.getInstance().activeListActionDialog.actionCancelButton.setEnabled(false);
                    Controller.getInstance().activeListActionDialog.actionExecuteButton.setEnabled(false);
                }
            }

        });
        snackbar.show();
        // Runs after show, so strings posted by VisionGraphic from now on are the only entries in
        // the set.
        detections.clear();
    }

    /**
     * Whatever is typed, including an empty string, is passed to onCapture as the result.
     */
    private void showManualEntry()
    {
        int pad = DisplayUtilities.getPixelsFromDips(30);
        final AppCompatEditText entry = new AppCompatEditText(Controller.getInstance());
        FrameLayout entryPanel = new FrameLayout(Controller.getInstance());
        entryPanel.setPadding(pad, pad, pad, pad);
        entryPanel.addView(entry);
        AlertDialog.Builder editor = new AlertDialog.Builder(Controller.getInstance());
        editor.setTitle(Controller.getInstance().displayUtilities.getStringResource("Manual Entry"));
        editor.setCancelable(false);
        editor.setView(entryPanel);
        editor.setPositiveButton(Controller.getInstance().displayUtilities.getStringResource("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The keyboard is hidden with the field's window token before the dialog closes,
                // in both the Ok and Cancel handlers.
                Controller.getInstance().hideKeyboard(entry.getWindowToken());
                onCapture(entry.getText().toString());
            }
        });
        editor.setNegativeButton(Controller.getInstance().displayUtilities.getStringResource("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Controller.getInstance().hideKeyboard(entry.getWindowToken());
                createSnackbar();
            }
        });
        AlertDialog alert = editor.create();
        alert.show();
        // Window changes are applied after show(), once the alert's window exists; it sits at the
        // bottom and does not dim the preview behind it.
        alert.getWindow().setGravity(Gravity.BOTTOM);
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Full width and content height, so the dialog takes the height that
        // CameraSourcePreview.onLayout gives mContent.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        startCameraSource();
    }

    @Override
    protected void onStop()
    {
        // Releasing the camera here means hiding the dialog frees it; dealloc may then run again
        // from the cancel listener, where its null checks make the repeat harmless.
        super.onStop();
        dealloc();
    }


    /**
     * Stores the text first so the callback can read it; stopping the preview releases the camera
     * source, and cancel() runs the cancel listener before the callback.
     */
    void onCapture(String text)
    {
        Controller.getInstance().visionTextFound = text;
        mPreview.stop();
        cancel();
        if(mCallback != null)
        {
            mCallback.run();
        }
    }

    /**
     * Each step tolerates a repeat: the camera source and tone are nulled after release, so later
     * calls skip them.
     */
    void dealloc()
    {
        snackbar.dismiss();
        stopCameraSource();
        if (mTone != null) {
            mTone.release();
            mTone = null;
        }
    }






    /**
     * Creates the google vision frame detector and the camera source.
     */
    void createCameraSource()
    {
        if(mType == BARCODE)
        {
            mDetector = new BarcodeDetector.Builder(Controller.getInstance().getApplicationContext()).build();
            mDetector.setProcessor(new BarcodeDetectorProcessor(mGraphicOverlay));
        }
        else
        {
            mDetector = new TextRecognizer.Builder(Controller.getInstance().getApplicationContext()).build();
            mDetector.setProcessor(new TextDetectorProcessor(mGraphicOverlay));
        }

        if (!mDetector.isOperational())
        {
            Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Could not set up the vision detector. Please try again."));
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the sticky broadcast if one exists, so a
            // non-null result means the low-storage broadcast is currently in effect.
            boolean hasLowStorage = Controller.getInstance().registerReceiver(null, lowstorageFilter) != null;
            if (hasLowStorage)
            {
                Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Low storage detected that prevented vision library to load."));
            }
        }
        else
        {
            mCameraSource = new CameraSource.Builder(Controller.getInstance(), mDetector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(mType == BARCODE ? 1600 : 1280, 1024)
                    .setAutoFocusEnabled(true)
                    .build();
        }
    }

    /**
     * Does nothing when createCameraSource could not build a source; a start failure is reported
     * and shown to the user, and the camera is released.
     */
    void startCameraSource() throws SecurityException
    {
        if (mCameraSource != null)
        {
            try
            {
                mPreview.start(mCameraSource, mGraphicOverlay);
            }
            catch (IOException e)
            {
                Controller.getInstance().reportException(e);
                Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Unable to start camera source."));
                dealloc();
            }
        }
    }

    /**
     * Stops the camera.
     */
    void stopCameraSource() {
        // Stops and releases the source, then nulls the field so repeated calls from dealloc and
        // CameraSourcePreview.stop are no-ops.
        if (mCameraSource != null) {
            mCameraSource.stop();
            mCameraSource.release();
            mCameraSource = null;
        }
    }


   /**
    * Preview the camera image in the screen.
    */
    class CameraSourcePreview extends ViewGroup
    {
        private SurfaceView mSurfaceView;
        /**
         * Set by start and reset after a successful start, so later layout passes calling
         * startIfReady do not start the camera twice.
         */
        private boolean mStartRequested = false;
        /**
         * Tracks the SurfaceView's surface lifetime through SurfaceCallback.
         */
        private boolean mSurfaceAvailable = false;
        private CameraSource mCameraSource;
        private GraphicOverlay mOverlay;

        public CameraSourcePreview(Context context) {
            super(context);
            mSurfaceView = new SurfaceView(context);
            mSurfaceView.getHolder().addCallback(new SurfaceCallback());
            addView(mSurfaceView);
        }

        public void start(CameraSource cameraSource) throws IOException
        {
            // A null source stops the dialog's camera source and leaves no start request pending.
            if (cameraSource == null) {
                stop();
            }

            mCameraSource = cameraSource;

            if (mCameraSource != null) {
                mStartRequested = true;
                startIfReady();
            }
        }

        public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException
        {
            mOverlay = overlay;
            start(cameraSource);
        }

        /**
         * Stops and releases the dialog's own camera source through the outer method; the local
         * mCameraSource field keeps its reference.
         */
        public void stop() {
            stopCameraSource();
        }

        public void release() {
        }

        private void startIfReady() throws IOException {
            if (mStartRequested && mSurfaceAvailable)
            {
                // Hands the surface to the camera source, which begins delivering frames to the
                // detector.
                mCameraSource.start(mSurfaceView.getHolder());

                if (mOverlay != null)
                {
                    Size size = mCameraSource.getPreviewSize();
                    // Example: a 1280x960 preview gives min 960 and max 1280, so portrait passes
                    // 960 wide by 1280 high to the overlay and landscape passes 1280 by 960.
                    int min = Math.min(size.getWidth(), size.getHeight());
                    int max = Math.max(size.getWidth(), size.getHeight());

                    // Swap width and height sizes when in portrait, since it will be rotated by 90 degrees
                    if (isPortraitMode) {
                        mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                    } else {
                        mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
                    }
                }
                // The camera is not exposed by CameraSource, so it is looked up by reflection to control the zoom
                for(Field f :   CameraSource.class.getDeclaredFields())
                {
                    // Only the first Camera-typed field is used; if none is found, mCamera stays
                    // null and the seek bar stays disabled.
                    if(f.getType() == Camera.class)
                    {
                        f.setAccessible(true);
                        try
                        {
                            mCamera = (Camera)f.get(mCameraSource);
                            if(mCamera != null)
                            {
                                Camera.Parameters params = mCamera.getParameters();
                                // The initial zoom is 20, or the camera's maximum if that is
                                // lower; for example, a maximum of 10 gives zoom 10.
                                int zoom = Math.min(20, params.getMaxZoom());
                                params.setZoom(zoom);
                                // setProgress runs while the bar still has its default maximum and
                                // triggers the seek bar listener on the just-assigned mCamera;
                                // setMax then clamps progress to the camera's maximum.
                                seekbar.setProgress(20);
                                seekbar.setMax(params.getMaxZoom());
                                seekbar.setEnabled(true);
                                mCamera.setParameters(params);
                            }
                        } catch (IllegalAccessException exc) {
                            Controller.getInstance().reportException(exc);
                        }
                        break;
                    }
                }

                mStartRequested = false;
            }
        }

        /**
         * Surface creation can arrive before or after start; destroying the surface only clears
         * the flag and does not stop the camera.
         */
        private class SurfaceCallback implements SurfaceHolder.Callback
        {
            @Override
            public void surfaceCreated(SurfaceHolder surface) {
                mSurfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    Controller.getInstance().reportException(e);
                    Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Could not start camera source."));
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surface) {
                mSurfaceAvailable = false;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {

            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            // Fallback used until the camera source reports a preview size, for example before it
            // has started.
            int width = 320, height = 240;
            if (mCameraSource != null)
            {
                Size size = mCameraSource.getPreviewSize();
                if (size != null)
                {
                    width = size.getWidth();
                    height = size.getHeight();
                }
            }

            // Swap width and height sizes when in portrait, since it will be rotated 90 degrees
            if (isPortraitMode) {
                int tmp = width;
                width = height;
                height = tmp;
            }

            final int layoutWidth = right - left;
            final int layoutHeight = bottom - top;

            // Computes height and width for potentially doing fit width.
            int childWidth = layoutWidth;
            // Fits the width first; for example, a 1920x1080 layout with a 1280x960 preview gives
            // 1440 high, which is too tall, so it fits the height instead: 1080 high by
            // 1080/960*1280 = 1440 wide.
            int childHeight = (int)(((float) layoutWidth / (float) width) * height);

            // If height is too tall using fit width, does fit height instead.
            if (childHeight > layoutHeight) {
                childHeight = layoutHeight;
                childWidth = (int)(((float) layoutHeight / (float) height) * width);
            }

            // Every child, the SurfaceView included, gets the same top-left rectangle, which keeps
            // the camera image and any overlay aligned.
            for (int i = 0; i < getChildCount(); ++i) {
                getChildAt(i).layout(0, 0, childWidth, childHeight);
            }

            mSurfaceView.getHolder().setFixedSize(childWidth, childHeight);
            // Sizes the whole dialog content to the preview's aspect-correct rectangle; because
            // the window wraps its content height, this also sets the dialog's height.
            mContent.setLayoutParams(new FrameLayout.LayoutParams(childWidth, childHeight));
            mContent.postInvalidate();

            try
            {
                // Layout also retries the start, covering the case where the surface and request
                // were both ready before a source existed.
                startIfReady();
            }
            catch (IOException e)
            {
                Controller.getInstance().reportException(e);
                Controller.getInstance().showWarning(Controller.getInstance().displayUtilities.getStringResource("Could not start camera source."));
            }
        }
    }

    /**
     * Processes text detections and updates the graphic overlay.
     */
    class TextDetectorProcessor implements Detector.Processor<TextBlock>
    {
        private GraphicOverlay mGraphicOverlay;

        TextDetectorProcessor(GraphicOverlay graphicOverlay)
        {
            mGraphicOverlay = graphicOverlay;
        }

        @Override
        public void receiveDetections(Detector.Detections<TextBlock> detections)
        {
            // Clearing first means only this frame's matching blocks are boxed; boxes from the
            // previous frame disappear.
            mGraphicOverlay.clear();
            SparseArray<TextBlock> items = detections.getDetectedItems();
            for (int i = 0; i < items.size(); ++i)
            {
                TextBlock item = items.valueAt(i);
                String str = item.getValue();
                if(mPattern != null)
                {
                    Matcher matcher = mPattern.matcher(str);
                    if(matcher.matches())
                    {
                        // Each new VisionGraphic records its text, beeps and may vibrate, so every
                        // frame that contains a match produces that feedback again.
                        VisionGraphic graphic = new VisionGraphic(mGraphicOverlay, str, item.getBoundingBox());
                        mGraphicOverlay.add(graphic);
                    }
                }
                else
                {
                    VisionGraphic graphic = new VisionGraphic(mGraphicOverlay, str, item.getBoundingBox());
                    mGraphicOverlay.add(graphic);
                }
            }
        }


        /**
         * Frees the resources associated with this detection processor.
         */
        @Override
        public void release()
        {
            mGraphicOverlay.clear();
        }
    }

    /**
     * Processes barcode detections and updates the graphic overlay.
     */
    class BarcodeDetectorProcessor implements Detector.Processor<Barcode>
    {
        private GraphicOverlay mGraphicOverlay;
        BarcodeDetectorProcessor(GraphicOverlay graphicOverlay)
        {
            mGraphicOverlay = graphicOverlay;
        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections)
        {
            mGraphicOverlay.clear();
            SparseArray<Barcode> items = detections.getDetectedItems();
            for (int i = 0; i < items.size(); ++i)
            {
                Barcode item = items.valueAt(i);
                String str = item.displayValue;
                if(mPattern != null)
                {
                    Matcher matcher = mPattern.matcher(str);
                    if(matcher.matches())
                    {
                        VisionGraphic graphic = new VisionGraphic(mGraphicOverlay, str, item.getBoundingBox());
                        mGraphicOverlay.add(graphic);
                    }
                }
                else
                {
                    VisionGraphic graphic = new VisionGraphic(mGraphicOverlay, str, item.getBoundingBox());
                    mGraphicOverlay.add(graphic);
                }
            }
        }

        /**
         * Frees the resources associated with this detection processor.
         */
        @Override
        public void release() {
            mGraphicOverlay.clear();
        }
    }

    /**
     * Adds or removes the graphic within the overlay as the tracked item changes.
     */
    class TextTracker extends Tracker<TextBlock>
    {
        private GraphicOverlay mGraphicOverlay;
        private VisionGraphic mGraphic;

        TextTracker(GraphicOverlay overlay, VisionGraphic graphic) {
            mGraphicOverlay = overlay;
            mGraphic = graphic;
        }

        @Override
        public void onNewItem(int id, TextBlock item) {
            mGraphic.mID = id;
        }

        @Override
        public void onUpdate(Detector.Detections<TextBlock> detectionResults, TextBlock item)
        {
            if(mPattern != null)
            {
                String str = item.getValue();
                Matcher matcher = mPattern.matcher(str);
                if(matcher.matches())
                {
                    mGraphicOverlay.add(mGraphic);
                }
            }
            else
            {
                mGraphicOverlay.add(mGraphic);
            }
        }


        @Override
        public void onMissing(Detector.Detections<TextBlock> detectionResults) {
            mGraphicOverlay.remove(mGraphic);
        }

        @Override
        public void onDone() {
            mGraphicOverlay.remove(mGraphic);
        }
    }

    class BarcodeTracker extends Tracker<Barcode>
    {
        private GraphicOverlay mGraphicOverlay;
        private VisionGraphic mGraphic;

        BarcodeTracker(GraphicOverlay overlay, VisionGraphic graphic)
        {
            mGraphicOverlay = overlay;
            mGraphic = graphic;
        }

        @Override
        public void onNewItem(int id, Barcode item)
        {
            mGraphic.mID = id;
        }

        @Override
        public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item)
        {
            if(mPattern != null)
            {
                Matcher matcher = mPattern.matcher(item.displayValue);
                if(matcher.matches())
                {
                    mGraphicOverlay.add(mGraphic);
                }
            }
            else
            {
                mGraphicOverlay.add(mGraphic);
            }
        }


        @Override
        public void onMissing(Detector.Detections<Barcode> detectionResults) {
            mGraphicOverlay.remove(mGraphic);
        }

        @Override
        public void onDone() {
            mGraphicOverlay.remove(mGraphic);
        }
    }
    /**
     * One box for one detection, in detector frame coordinates; it is drawn green normally and red
     * once it is the captured one.
     */
    class VisionGraphic extends GraphicOverlay.Graphic
    {
        private GraphicOverlay mOverlay;
        private int mID;
        private String mText;
        private Paint mRectPaint;
        private Paint mRectCapturePaint;
        private Rect mBounds;
        /**
         * Marks this box as the chosen one; the overlay's own captured flag hides every other box.
         */
        private boolean captured = false;
        VisionGraphic(GraphicOverlay overlay, String text, Rect b)
        {
            super(overlay);
            mOverlay = overlay;
            mText = text;
            mBounds = b;
            mRectPaint = new Paint();
            mRectPaint.setColor(Color.GREEN);
            mRectPaint.setStyle(Paint.Style.STROKE);
            mRectPaint.setStrokeWidth(DisplayUtilities.getPixelsFromDips(2));
            mRectCapturePaint = new Paint();
            mRectCapturePaint.setColor(Color.RED);
            mRectCapturePaint.setStyle(Paint.Style.STROKE);
            mRectCapturePaint.setStrokeWidth(DisplayUtilities.getPixelsFromDips(2));
            // Posted to the UI thread because this constructor runs on the detector thread, while
            // the snackbar and detections set are UI state.
            mContent.post(new Runnable()
            {
                @Override
                public void run()
                {
                    detections.add(text);
                    snackbar.setActionTextColor(Color.GREEN);
                    if (mTone == null) {
                        // Created lazily on first use at volume 100 and reused for later beeps;
                        // dealloc releases it.
                        mTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    }
                    mTone.startTone(ToneGenerator.TONE_PROP_BEEP);
                }
            });
            // Vibrates 200 ms directly on the constructing thread, for each new graphic, when the
            // controller allows vibration.
            if(Controller.getInstance().isVibratePermitted())
            {
                Vibrator vibrator = (Vibrator)Controller.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(200);
            }
        }

        /**
         * synchronized with the captured check makes only the first capture of this graphic count,
         * even if taps repeat before the posted work runs.
         */
        synchronized void capture(String textFound)
        {
            if(!captured)
            {
                captured = true;
                // Setting the overlay flag makes draw skip every other box, so after the redraw
                // only this one shows, in red.
                mOverlay.captured = true;
                mContent.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mOverlay.invalidate();
                        onCapture(textFound);
                    }
                });
            }
        }

        @Override
        public float scaleX(float horizontal)
        {
            // Converts detector pixels to overlay pixels; for example, a 1080-wide canvas over a
            // 960-wide preview gives a factor of 1.125, so x 100 becomes 112.5.
            return horizontal * mOverlay.mWidthScaleFactor;
        }

        @Override
        public float scaleY(float vertical)
        {
            return vertical * mOverlay.mHeightScaleFactor;
        }

        @Override
        public float translateX(float x) {
            // The front camera's image is mirrored, so x is flipped against the overlay width; the
            // back camera uses the scaled value as is.
            if (mOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return mOverlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        @Override
        public float translateY(float y) {
            return scaleY(y);
        }



        @Override
        public void draw(Canvas canvas)
        {
            // Draws while nothing has been captured, or, after a capture, only the captured box.
            if(!mOverlay.captured || captured)
            {
                RectF rect = new RectF(mBounds);
                rect.left = translateX(rect.left);
                rect.top = translateY(rect.top);
                rect.right = translateX(rect.right);
                rect.bottom = translateY(rect.bottom);
                canvas.drawRect(rect, captured ? mRectCapturePaint : mRectPaint);
            }
        }

        @Override
        public boolean contains(float x, float y){return false;}
    }


    /**
     * Draws the zoom hint and the current boxes over the preview; the scale factors the graphics
     * use are recomputed on each onDraw from the canvas size and the preview size given to
     * setCameraInfo.
     */
    static class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View
    {
        /**
         * Guards mGraphics and the preview dimensions, which detector and UI threads both touch.
         */
        private final Object mLock = new Object();
        private int mPreviewWidth;
        private float mWidthScaleFactor = 1.0f;
        private int mPreviewHeight;
        private float mHeightScaleFactor = 1.0f;
        private int mFacing = CameraSource.CAMERA_FACING_BACK;
        /**
         * VisionGraphic does not override equals, so the set compares by identity and remove only
         * drops that exact graphic.
         */
        Set<VisionGraphic> mGraphics = new HashSet<>();
        private Paint mTextPaint;
        private String instruction;
        /**
         * Once set by VisionGraphic.capture, it is never cleared here, so only the captured box is
         * drawn from then on.
         */
        boolean captured = false;
        /**
         * Vertical offset applied by onDraw's canvas.translate and subtracted in the hit test, so
         * taps line up with the shifted boxes.
         */
        private int pad;
        public GraphicOverlay(Context context) {
            super(context);
            // Tablets get 22 and other devices 15, scaled by the display's scaledDensity.
            float textSize = (Controller.getInstance().isTablet ? 22.0f : 15.0f ) * DisplayUtilities.metrics.scaledDensity;
            mTextPaint = new Paint();
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextSize(textSize);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setDither(true);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            instruction = Controller.getInstance().displayUtilities.getStringResource("Use slider or pinch/stretch window to zoom");
            pad = DisplayUtilities.getPixelsFromDips(12);
        }
        /**
         * Base class that holds the overlay and maps frame coordinates using the overlay's current
         * scale factors and facing.
         */
        public static abstract class Graphic
        {
            private GraphicOverlay mOverlay;
            public Graphic(GraphicOverlay overlay)
            {
                mOverlay = overlay;
            }

            public abstract void draw(Canvas canvas);

            public abstract boolean contains(float x, float y);

            public float scaleX(float horizontal)
            {
                return horizontal * mOverlay.mWidthScaleFactor;
            }

            public float scaleY(float vertical)
            {
                return vertical * mOverlay.mHeightScaleFactor;
            }

            public float translateX(float x) {
                if (mOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return mOverlay.getWidth() - scaleX(x);
                } else {
                    return scaleX(x);
                }
            }

            public float translateY(float y) {
                return scaleY(y);
            }

            public void postInvalidate() {
                mOverlay.postInvalidate();
            }
        }
        /**
         * The set is changed under the lock, then postInvalidate schedules a redraw;
         * postInvalidate may be called from the detector thread.
         */
        public void clear() {
            synchronized (mLock) {
                mGraphics.clear();
            }
            postInvalidate();
        }
        public void add(VisionGraphic graphic)
        {
            synchronized (mLock) {
                mGraphics.add(graphic);
            }
            postInvalidate();
        }
        public void remove(VisionGraphic graphic)
        {
            synchronized (mLock) {
                mGraphics.remove(graphic);
            }
            postInvalidate();
        }
        /**
         * Takes raw screen coordinates, turns them into overlay coordinates by subtracting the
         * view's screen position and pad, and returns the first box containing the point, or null.
         */
        public VisionGraphic getGraphicAtLocation(float rawX, float rawY) {
            // Get the position of the top left corner of this view on the screen
            synchronized (mLock) {
                int[] location = new int[2];
                getLocationOnScreen(location);

                for (VisionGraphic graphic : mGraphics) {
                    // Translate the screen coordinates to graph coordinates
                    RectF rect = new RectF(graphic.translateX(graphic.mBounds.left), graphic.translateY(graphic.mBounds.top),
                            graphic.translateX(graphic.mBounds.right), graphic.translateY(graphic.mBounds.bottom));
                    // Mirroring for the front camera can leave left greater than right, and sort
                    // restores a valid rectangle so contains works.
                    rect.sort();
                    if(rect.contains(rawX - location[0], rawY - location[1] - pad)) {
                        return graphic;
                    }
                }
                return null;
            }
        }

        /**
         * Called from startIfReady with portrait-aware dimensions; the new values take effect on
         * the next onDraw.
         */
        public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
            synchronized (mLock) {
                this.mPreviewWidth = previewWidth;
                this.mPreviewHeight = previewHeight;
                this.mFacing = facing;
            }
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // Shifts all drawing down by pad; the hint's baseline is at twice the text size,
            // horizontally centred.
            canvas.translate(0, pad);
            canvas.drawText(instruction, canvas.getWidth() / 2, mTextPaint.getTextSize() * 2, mTextPaint);
            synchronized (mLock) {
                // Skips recomputing while no preview size is known, which avoids dividing by zero;
                // the factors then stay at their previous values, initially 1.0.
                if ((mPreviewWidth != 0) && (mPreviewHeight != 0)) {
                    // Example: a 1080x1440 canvas over a 960x1280 preview gives factors of 1.125
                    // for both width and height.
                    mWidthScaleFactor = (float) canvas.getWidth() / (float) mPreviewWidth;
                    mHeightScaleFactor = (float) canvas.getHeight() / (float) mPreviewHeight;
                }

                for (VisionGraphic graphic : mGraphics) {
                    graphic.draw(canvas);
                }
            }
        }
    }
    /**
     * Maps pinch gestures to camera zoom levels and keeps the seek bar in step with them.
     */
    class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        private final Object cameraLock = new Object();
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float multiplier = detector.getScaleFactor();
            synchronized (cameraLock) {
                if (mCamera != null && mCamera.getParameters().isZoomSupported()) {
                    Camera.Parameters params = mCamera.getParameters();
                    int max = params.getMaxZoom();
                    // Works one above the camera level so level 0 can still be scaled; for
                    // example, max 30, level 5 and multiplier 1.2 give 6 + 3*1.2 = 9.6, which
                    // rounds to 10, so level 9; a pinch of 0.8 gives 6*0.8 = 4.8, which rounds to
                    // 5, so level 4.
                    int oldZoom = params.getZoom() + 1;
                    float newZoom = multiplier > 1.0f ? (oldZoom + (max / 10 * multiplier)) : oldZoom * multiplier;
                    int zoom = Math.round(newZoom) - 1;
                    // Clamps to the camera's valid range 0..max before applying.
                    if (zoom < 0) {
                        zoom = 0;
                    } else if (zoom > max) {
                        zoom = max;
                    }
                    if (mCamera.getParameters().isSmoothZoomSupported()) {
                        mCamera.startSmoothZoom(zoom);
                    } else {
                        params.setZoom(zoom);
                        mCamera.setParameters(params);
                    }
                    // Keeps the slider in step; this also runs the seek bar listener, which
                    // applies the same level again.
                    seekbar.setProgress(zoom);
                    return true;
                }
                return false;
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Returning true lets the detector go on to deliver onScale events for this gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {

        }
    }

    /**
     * Turns a confirmed single tap on a box into a capture of that box's text.
     */
    class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed fires only once the tap is known not to be part of a double
            // tap.
            return onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes the detector keep tracking the gesture,
            // which it needs in order to report the later tap.
            return true;
        }

        private boolean onTap(float rawX, float rawY) {
            VisionGraphic graphicTouched = mGraphicOverlay.getGraphicAtLocation(rawX, rawY);
            if(graphicTouched != null) {
                String text = graphicTouched.mText;
                // A box with empty text is ignored, so the tap falls through to the default
                // handling.
                if(!TextUtils.isEmpty(text))
                {
                    graphicTouched.capture(text);
                    return true;
                }
            }
            return false;
        }
    }


}
