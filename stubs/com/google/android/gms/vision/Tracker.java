// Stand-in for Google Play services (not served here): follows one detected item across frames (every step does nothing unless overridden).
package com.google.android.gms.vision;

public class Tracker<T>
{
    public Tracker()
    {
    }

    public void onNewItem(int id, T item)
    {
    }

    public void onUpdate(Detector.Detections<T> detections, T item)
    {
    }

    public void onMissing(Detector.Detections<T> detections)
    {
    }

    public void onDone()
    {
    }
}
