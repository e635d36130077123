/*
 * Declares the transport the client uses for HTTP-style get, post, put and delete calls, each
 * returning a string or a stream, plus image bytes and two remote calls, runService and runMethod.
 * ContentHandlerImpl passes null progress and headers on every call it makes.
 */
package spark.client.core;

import java.io.InputStream;

import spark.common.core.Message;
import spark.common.core.ProgressMonitorInterface;

public interface NetworkHandlerInterface {
	void log(String reason) throws Exception;

	void ping() throws Exception;

	/**
	 * ContentHandlerImpl.getSchema reads a null return as meaning the URL can be fetched directly,
	 * and any other value makes it fall back to runMethod.
	 */
	String isAvailable(String url);

	String getUrlContent(String url, ProgressMonitorInterface progress, java.util.HashMap<String, String> headers) throws Exception;

    InputStream getUrlContentStream(String url, ProgressMonitorInterface progress, java.util.HashMap<String, String> headers) throws Exception;

	String postUrlContent(String url, ProgressMonitorInterface progress, String message, java.util.HashMap<String, String> headers) throws Exception;

    InputStream postUrlContentStream(String url, ProgressMonitorInterface progress, String message, java.util.HashMap<String, String> headers) throws Exception;

    String putUrlContent(String url, ProgressMonitorInterface progress, String message, java.util.HashMap<String, String> headers) throws Exception;

    InputStream putUrlContentStream(String url, ProgressMonitorInterface progress, String message, java.util.HashMap<String, String> headers) throws Exception;

	String deleteUrlContent(String url, java.util.HashMap<String, String> headers) throws Exception;

	byte[] getUrlImage(String url, ProgressMonitorInterface progress, java.util.HashMap<String, String> headers) throws Exception;

	Message runService(Message message, ProgressMonitorInterface progress, java.util.HashMap<String, String> headers) throws Exception;

	/**
	 * Callers pass an operation name plus a params string, usually JSON text but sometimes a bare
	 * entity name, and receive the raw string reply.
	 */
	String runMethod(String method, String params, ProgressMonitorInterface progress, java.util.HashMap<String, String> headers) throws Exception;
}
