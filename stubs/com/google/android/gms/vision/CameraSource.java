// Stand-in for Google Play services (not served here): a camera feeding a Detector; it starts and stops, but with no camera device here it makes no frames.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Holds no android.hardware.Camera, so callers that look for one (to zoom) find none. Detections
 * reach the detector's processor through Detector.feed instead of from frames.
 */
public class CameraSource
{
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private final Detector<?> detector;
    private final int facing;
    private final Size requestedPreviewSize;
    private final boolean autoFocusEnabled;
    private Size previewSize;
    private boolean released;

    private CameraSource(Builder builder)
    {
        detector = builder.detector;
        facing = builder.facing;
        requestedPreviewSize = new Size(builder.previewWidth, builder.previewHeight);
        autoFocusEnabled = builder.autoFocusEnabled;
    }

    /** Starts the (frameless) preview; the preview size becomes the requested one. */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException
    {
        if (released)
            throw new IOException("CameraSource was released");
        if (surfaceHolder == null)
            throw new IOException("no surface to show the preview in");
        previewSize = requestedPreviewSize;
        return this;
    }

    public synchronized void stop()
    {
        previewSize = null;
    }

    /** Stops and releases the detector. */
    public void release()
    {
        synchronized (this)
        {
            stop();
            if (released)
                return;
            released = true;
        }
        detector.release();
    }

    /** Null unless started. */
    public synchronized Size getPreviewSize()
    {
        return previewSize;
    }

    public int getCameraFacing()
    {
        return facing;
    }

    @Override
    public String toString()
    {
        return "CameraSource{facing=" + facing + ", requested=" + requestedPreviewSize + ", autoFocus=" + autoFocusEnabled
                + ", started=" + (previewSize != null) + "}";
    }

    public static class Builder
    {
        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;
        private int previewWidth = 1024;
        private int previewHeight = 768;
        private boolean autoFocusEnabled;

        public Builder(Context context, Detector<?> detector)
        {
            if (context == null)
                throw new IllegalArgumentException("No context supplied.");
            if (detector == null)
                throw new IllegalArgumentException("No detector supplied.");
            this.detector = detector;
        }

        public Builder setFacing(int facing)
        {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT)
                throw new IllegalArgumentException("Invalid camera: " + facing);
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height)
        {
            if (width <= 0 || height <= 0)
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            previewWidth = width;
            previewHeight = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled)
        {
            autoFocusEnabled = enabled;
            return this;
        }

        public CameraSource build()
        {
            return new CameraSource(this);
        }
    }
}
