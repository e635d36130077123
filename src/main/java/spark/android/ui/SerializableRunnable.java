package spark.android.ui;

import java.io.Serializable;

/**
 * A task that can be kept with the activity's state, such as the callback run after the camera,
 * file or photo picker returns.
 */
public interface SerializableRunnable extends Runnable, Serializable {
}
