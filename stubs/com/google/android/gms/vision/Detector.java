// Stand-in for Google Play services (not served here): a detector that passes what it is handed to its Processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * No frames are analysed here: what a camera and a recogniser would find is handed in with
 * {@link #feed(Detections)} (stand-in only; a test or a frame source calls it), which gives it to the
 * Processor on the caller's thread.
 */
public abstract class Detector<T>
{
    public interface Processor<T>
    {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T>
    {
        private final SparseArray<T> detectedItems;

        /** Items keyed by their tracking id. */
        public Detections(SparseArray<T> detectedItems)
        {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems()
        {
            return detectedItems;
        }
    }

    private Processor<T> processor;
    private boolean released;

    protected Detector()
    {
    }

    /** Replaces the processor; the old one is not released. */
    public void setProcessor(Processor<T> processor)
    {
        synchronized (this)
        {
            this.processor = processor;
        }
    }

    /** Ready to take detections until released. */
    public synchronized boolean isOperational()
    {
        return !released;
    }

    /** Releases the processor; later detections are dropped. */
    public void release()
    {
        Processor<T> old;
        synchronized (this)
        {
            if (released)
                return;
            released = true;
            old = processor;
            processor = null;
        }
        if (old != null)
            old.release();
    }

    /**
     * Stand-in only (not in the real API): hands one frame's detections to the processor, on the
     * caller's thread. Dropped when there is no processor or the detector was released.
     */
    public void feed(Detections<T> detections)
    {
        Processor<T> current;
        synchronized (this)
        {
            current = processor;
        }
        if (current != null)
            current.receiveDetections(detections);
    }
}
