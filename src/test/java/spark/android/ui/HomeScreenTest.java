/*
 * Starts the app on item 3 and waits for startup and the home list. It then creates a file through
 * the active local content handler, reloads home and checks that the list holds exactly that one
 * file before taking a screenshot.
 */
package spark.android.ui;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import spark.android.handlers.ContentHandlerLocal;
import spark.client.core.Content;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {
    RunningApp app;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.stop();
    }

    @Test
    public void localItemHomeShowsItsFiles() throws Exception {
        app = RunningApp.start(3);
        final Controller c = app.controller;
        RunningApp.waitFor("the home list", () -> c.startupDone && c.getActiveList() != null);
        // The cast works only if item 3 starts with a local content handler; any other handler
        // type fails here with a ClassCastException.
        ContentHandlerLocal local = (ContentHandlerLocal) Content.getInstance().activeContentHandler;
        local.createFile("Groceries");
        c.showHome();
        // Waiting for exactly one item rather than a non-null list keeps the assertion from
        // reading the list before showHome has reloaded it.
        RunningApp.waitFor("the home list", () -> c.getActiveList() != null && c.getActiveList().items.size() == 1);
        assertEquals("Groceries", c.getActiveList().items.get(0).entityName);
        app.screenshot("home-local");
    }
}
