/*
 * Adds no members, so every behaviour comes unchanged from AbstractContentHandler.
 */
package spark.android.handlers;

import spark.android.ui.AbstractContentHandler;

public class ContentHandlerDefault extends AbstractContentHandler {

}
