/*
 * Launches the app as Android would and expects startup to stop at an alert whose message reports
 * a critical startup error naming 'licenseKey'. It then saves a screenshot and stops the app.
 */
package spark.android.ui;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** The README's start: the launcher activity as Android starts it, saved as target/start.png. */
    @Test
    public void plainStartEndsInTheLicenceAlert() throws Exception {
        RunningApp app = RunningApp.launch();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The alert's text is read from the framework's android.R.id.message view, and each
        // assertion passes that text as its failure message, so a failure shows what was
        // displayed.
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("A critical error occurred during app startup."));
        assertTrue(message, message.contains("'licenseKey'"));
        app.screenshot("start");
        app.stop();
    }
}
