/*
 * Declares one task step, run with a content handler and a message, that returns a boolean.
 */
package spark.client.core;

import spark.client.handlers.ContentHandlerImpl;
import spark.common.core.Message;

public interface TaskInterface {
	boolean execute(ContentHandlerImpl handler, Message message) throws Exception;
}
