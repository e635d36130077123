/*
 * Reads, writes and deletes content named by URL-like strings, which may point to HTTP(S)
 * endpoints, files under external storage, app assets or Android raw resources, and also talks to
 * an app server. Each public URL method first normalizes its argument with clean, then switches on
 * getProtocol and handles each source its own way. HTTP requests come from getHttpConnection,
 * which sets fixed timeouts and headers and then adds the caller's props. A 301 or 302 is followed
 * by calling the same method again with the Location header, and any other unaccepted status
 * becomes an exception holding the code and the server's text. The server calls (runMethod,
 * runService, log, ping) use the endpoint from getAppServerURL, which is built from the shared
 * Content singleton, and they send nothing when no app server is configured.
 */
package spark.android.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import spark.client.core.Content;
import spark.client.core.NetworkHandlerInterface;
import spark.common.core.Message;
import spark.common.core.ProgressMonitorInterface;
import spark.common.core.Utilities;

public final class NetworkHandler implements NetworkHandlerInterface
{
    /**
     * Protocol codes returned by getProtocol, with -1 meaning unrecognized. They are only used as
     * switch labels, so they just need to be distinct.
     */
    private final static int FILE     = 3;
    private final static int HTTP     = 1;
    private final static int ASSET    = 2;
    private final static int RESOURCE = 4;

    private static final String ANDROID_FILE     = (Environment.getExternalStorageDirectory ().getPath () + "/").replace ("/mnt/", "/");
    /**
     * Compared with startsWith against the lowercased URL, so only strings that begin with this
     * prefix count as resources.
     */
    private static final String ANDROID_RESOURCE = "android.resource://";
    /**
     * Marks asset URLs. clean also puts it in front of any name with no recognized scheme, so bare
     * names such as "data/menu.json" are read from the app's assets.
     */
    private static final String ANDROID_ASSET    = "/android_asset/";

    /**
     * Used for both the connect timeout and the read timeout, so either phase of a request can
     * wait up to 15 seconds.
     */
    static final int networkTimeout = 15000;  // milliseconds

    /**
     * Used only for asset access. Resources, the package name and the media scanner are reached
     * through Controller.getInstance() instead.
     */
    Context context;

    /**
     * Keeps the context whose AssetManager serves the ASSET branches.
     */
    public NetworkHandler (Context context)
    {
        this.context = context;
    }

    /**
     * Builds and configures a connection without contacting the server. The request goes out
     * later, when a caller opens the output stream or asks for the response code or input. Callers
     * must therefore set any further headers, such as the Content-Type override in runService,
     * before touching those streams.
     */
    private HttpURLConnection getHttpConnection (String url, String method, HashMap<String, String> props) throws Exception
    {
        URL                urlObject      = new URL (url);
        HttpURLConnection  urlConnection  = (HttpURLConnection) urlObject.openConnection ();

        // set up our request
        urlConnection.setRequestMethod (method);
        // Without these, a stalled server could block the calling thread for as long as the
        // platform default allows.
        urlConnection.setConnectTimeout (networkTimeout);
        urlConnection.setReadTimeout (networkTimeout);
        urlConnection.setDoInput (true);
        // HttpURLConnection follows same-protocol redirects by itself but not those that switch
        // protocol, such as http to https. That is why callers still check for 301 and 302 and
        // recurse with the Location header.
        urlConnection.setInstanceFollowRedirects (true);
        urlConnection.setRequestProperty ("Http-Version", "HTTP/1.1");
        urlConnection.setRequestProperty ("Content-Type", "application/json;charset=UTF-8");
        // Only a gzip response is unwrapped, by getInputStream. A response in any other encoding
        // is passed on unchanged.
        urlConnection.setRequestProperty ("Accept-Encoding", "gzip,deflate,compress");
        urlConnection.setRequestProperty ("Content-Encoding", "gzip");
        // Appends "(gzip)" to the system http.agent value. If that property is unset, string
        // concatenation produces "null(gzip)".
        urlConnection.setRequestProperty ("User-Agent", System.getProperties ().getProperty ("http.agent") + "(gzip)");
        // Asks for the socket to be closed after each exchange, so every request opens a fresh
        // connection.
        urlConnection.setRequestProperty ("Connection", "close");

        // Caller props are applied after the defaults. setRequestProperty replaces an existing
        // value, so a prop can override any header set above.
        if (props != null) setProperties (urlConnection, props);

        return urlConnection;
    }

    private int getProtocol (String url)
    {
        int protocol = -1;
        // url must not be null, since toLowerCase would throw. Null only gets here through the
        // public methods, because clean passes null through unchanged.
        String lowerUrl = url.toLowerCase ();

        if (lowerUrl.startsWith ("http://") || lowerUrl.startsWith ("https://"))
            protocol = HTTP;
        else if (lowerUrl.startsWith ("file://"))
        {
            if (lowerUrl.contains (ANDROID_FILE))
                protocol = FILE;
            else if (lowerUrl.contains (ANDROID_ASSET))
                protocol = ASSET;
        }
        else if (lowerUrl.startsWith (ANDROID_RESOURCE))
            protocol = RESOURCE;

        return protocol;
    }

    /**
     * Asking for the content encoding makes the connection send the request and read the response
     * headers if that has not happened yet. The header is compared case-insensitively, so "GZIP"
     * is also unwrapped.
     */
    private InputStream getInputStream (HttpURLConnection connection) throws Exception
    {
        InputStream inputStream;

        // Unzip HTTP output, if appropriate
        if ((connection.getContentEncoding () != null) && connection.getContentEncoding ().equalsIgnoreCase ("gzip"))
            inputStream = new GZIPInputStream (connection.getInputStream ());
        else
            inputStream = connection.getInputStream ();

        return inputStream;
    }

    /**
     * Used only to give progress monitors a maximum. openFd works only for assets stored
     * uncompressed in the package and throws otherwise, so a monitored read of a compressed asset
     * fails at this step.
     */
    private long getAssetLength (AssetManager assetManager, String url) throws Exception
    {
        AssetFileDescriptor descriptor = assetManager.openFd (url);

        try
        {
            return descriptor.getLength ();
        }
        finally
        {
            // The descriptor is only needed for its length, and the finally block releases it even
            // if getLength throws.
            descriptor.close ();
        }
    }

    private String clean (String url)
    {
        if (url != null)
        {
            if (getProtocol (url) == -1)
                url = "file://" + ANDROID_ASSET + url;  // Assume asset

            url = url.replace ("///", "//");
        }

        return url;
    }

    /**
     * Returns null when the URL looks usable, or otherwise a localized message followed by the
     * offending path. HTTP URLs are accepted without any network access, and an unrecognized
     * scheme yields the "URL not found:" message.
     */
    public final String isAvailable (String url)
    {
        url = clean (url);

        String errorMessage = null;

        switch (getProtocol (url))
        {
            case HTTP:      // An HTTP connection
                break;

            case FILE:      // A path to a file (using external filesystem)
            {
                String fileName = url.substring (url.indexOf (ANDROID_FILE) + ANDROID_FILE.length ());
                File file = new File (ANDROID_FILE, fileName);

                // The target must exist, be readable and be a regular file. A directory therefore
                // fails here even though it exists.
                if (!file.exists () || !file.canRead () || !file.isFile ())
                    errorMessage = Controller.getInstance ().displayUtilities.getStringResource ("File not found:") + "\n" + fileName;

                break;
            }

            case ASSET:     // A path to a file (in the app's assets folder)
                try
                {
                    url = url.substring (url.indexOf (ANDROID_ASSET) + ANDROID_ASSET.length ());
                    // Opens and immediately closes the asset to test that it exists. The open
                    // failure goes to the catch block, whose message shows the path relative to
                    // the assets folder.
                    context.getAssets ().open (url).close ();
                }
                catch (Exception e)
                {
                    errorMessage = Controller.getInstance ().displayUtilities.getStringResource ("File not found:") + "\n" + url;
                }
                break;

            case RESOURCE:  // An android resource
                try
                {
                    // This only checks that the string parses as a Uri. It does not look up the
                    // resource the way getUrlImage does.
                    Uri.parse (url);  // If we get this far, then we're good
                }
                catch (Exception e)
                {
                    errorMessage = Controller.getInstance ().displayUtilities.getStringResource ("Resource not found:") + "\n" + url;
                }
                break;

            default:        // Something else (not a valid protocol)
                errorMessage = Controller.getInstance ().displayUtilities.getStringResource ("URL not found:") + "\n" + url;
                break;
        }

        return errorMessage;
    }

    /**
     * Fetches image bytes from any supported source. A bare image name is resolved against the
     * content location's images folder. If that combined location has no scheme either, clean
     * turns it into an asset path.
     */
    public final byte[] getUrlImage (String imageName, ProgressMonitorInterface progressMonitor, HashMap<String, String> props) throws Exception
    {
        byte[] response;
        String url;

        // The scheme is tested on the raw argument, before clean, so only names with an explicit
        // scheme skip the contentURL prefix. For example, "logo.png" becomes contentURL followed
        // by "/images/logo.png".
        if (getProtocol (imageName) != -1)
            url = imageName;
        else
            url = Content.getInstance ().contentURL + "/images/" + imageName;

        url = clean (url);

        switch (getProtocol (url))
        {
            case HTTP:          // An HTTP connection
            {
                // The response is read with getInputStream, the same gzip-aware reader that
                // getUrlContent uses.
                HttpURLConnection connection = getHttpConnection (url, "GET", props);

                // We only handle 200 and redirect (301 or 302)
                if (connection.getResponseCode () == HttpURLConnection.HTTP_OK)
                {
                    // getContentLength returns -1 when the server sends no length, and that value
                    // is passed to the monitor as it is.
                    if (progressMonitor != null) progressMonitor.setMaximumProgress (connection.getContentLength ());

                    // The image body is read with the same gzip wrapping that getUrlContent
                    // applies.
                    response = Utilities.getBytes (getInputStream (connection), progressMonitor);
                }
                else if ((connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_PERM) || (connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_TEMP))
                {
                    String  redirect    = connection.getHeaderField ("Location");
                    // The recursive call opens its own connection. This connection is disconnected
                    // only after the redirected fetch returns, by the disconnect below the if.
                    response = getUrlImage (redirect, progressMonitor, props);
                }
                else
                {
                    // The message is built before disconnecting, because it needs the response
                    // message.
                    String error = Controller.getInstance ().displayUtilities.getStringResource ("Unable to get image from") + " '" + url + "': " + connection.getResponseMessage ();
                    connection.disconnect ();
                    throw new Exception (connection.getResponseCode () + " — " + error);
                }

                connection.disconnect ();

                break;
            }

            case ASSET:         // A path to a file (in the app's assets folder)
            {
                url = url.substring (url.indexOf (ANDROID_ASSET) + ANDROID_ASSET.length ());

                AssetManager                    assetManager = context.getAssets ();
                // The stream is opened before the length lookup, so a missing asset fails here
                // without reaching openFd.
                AssetManager.AssetInputStream   inputStream  = (AssetManager.AssetInputStream) assetManager.open (url);

                // The long length is cast to int, and it is only looked up when a monitor is
                // present.
                if (progressMonitor != null) progressMonitor.setMaximumProgress ((int) getAssetLength (assetManager, url));

                response = Utilities.getBytes (inputStream, progressMonitor);
                break;
            }

            case FILE:          // A path to a file (using external filesystem)
            {
                url = url.substring (url.indexOf (ANDROID_FILE) + ANDROID_FILE.length ());
                File file = new File (ANDROID_FILE, url);

                // The existence and read checks come before the directory check. A missing path
                // therefore reports "cannot be found", and only an existing, readable directory
                // gets the "not a directory" message.
                if (!file.exists () || !file.canRead ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("The file cannot be found or cannot be read:") + " '" + url + "'");
                else if (!file.isFile ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Please specify a file, not a directory:") + " '" + url + "'");

                if (progressMonitor != null) progressMonitor.setMaximumProgress ((int) file.length ());

                response = Utilities.getFileAsBytes (file.getAbsolutePath (), progressMonitor);
                break;
            }

            case RESOURCE:      // An android resource
            {
                // A name containing "/raw/" is treated as a fully qualified identifier, so type
                // and package are passed as null. Any other name is looked up as a raw resource in
                // the app's own package. getIdentifier returns 0 when nothing matches, and
                // openRawResource then throws Resources.NotFoundException.
                boolean fullPath = url.contains ("/raw/");
                int resID = Controller.getInstance ().getResources ().getIdentifier (url, fullPath ? null : "raw", fullPath ? null : Controller.getInstance ().getPackageName ());
                InputStream inputStream = Controller.getInstance ().getResources ().openRawResource (resID);

                // No maximum progress is set for raw resources, because their length is not looked
                // up.
                response = Utilities.getBytes (inputStream, progressMonitor);
                break;
            }

            default:            // Something else (not a valid protocol)
                throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Invalid image URL:") + " '" + url + "'");
        }

        return response;
    }

    /**
     * Returns the whole body of the URL as a String. It uses the same dispatch as getUrlImage, but
     * the value passed in is used as given, with no images-folder prefix.
     */
    public final String getUrlContent (String url, ProgressMonitorInterface progressMonitor, HashMap<String, String> props) throws Exception
    {
        String response;

        url = clean (url);

        switch (getProtocol (url))
        {
            case HTTP:          // An HTTP connection
            {
                HttpURLConnection urlConnection = getHttpConnection (url, "GET", props);

                // We only handle 200 and redirect (301 or 302)
                if (urlConnection.getResponseCode () == HttpURLConnection.HTTP_OK)
                {
                    // TODO: Handle response encoding scheme
                    if (progressMonitor != null) progressMonitor.setMaximumProgress (urlConnection.getContentLength ());

                    // The whole body is read into memory before the connection is disconnected
                    // below.
                    response = Utilities.getString (getInputStream (urlConnection), progressMonitor);
                }
                else if ((urlConnection.getResponseCode () == HttpURLConnection.HTTP_MOVED_PERM) || (urlConnection.getResponseCode () == HttpURLConnection.HTTP_MOVED_TEMP))
                {
                    String  redirect = urlConnection.getHeaderField ("Location");
                    // The same method, monitor and props are reused for the Location target. The
                    // header value goes through clean and getProtocol again there.
                    response = getUrlContent (redirect, progressMonitor, props);
                }
                else
                {
                    // The status message is preferred. When it is null or empty, the body of the
                    // error stream is used instead.
                    String errorText = urlConnection.getResponseMessage ();

                    if ((errorText == null) || errorText.isEmpty ())
                        errorText = Utilities.getString (urlConnection.getErrorStream ());

                    urlConnection.disconnect ();
                    // The thrown text starts with the numeric status code, for example "404 — Not
                    // Found".
                    throw new Exception (urlConnection.getResponseCode () + " — " + errorText);
                }

                urlConnection.disconnect ();
                break;
            }

            case FILE:          // A path to a file (using external filesystem)
            {
                url = url.substring (url.indexOf (ANDROID_FILE) + ANDROID_FILE.length ());
                File file = new File (ANDROID_FILE, url);

                if (!file.exists () || !file.canRead ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("The file cannot be found or cannot be read:") + " '" + url + "'");
                else if (!file.isFile ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Please specify a file, not a directory:") + " '" + url +"'");

                if (progressMonitor != null) progressMonitor.setMaximumProgress ((int) file.length ());

                // The file was checked above, so only read errors can fail here.
                response = Utilities.getFileAsString (file, progressMonitor);
                break;
            }

            case ASSET:         // A path to a file (in the app's assets folder)
            {
                url = url.substring (url.indexOf (ANDROID_ASSET) + ANDROID_ASSET.length ());

                AssetManager                    assetManager = context.getAssets ();
                AssetManager.AssetInputStream   inputStream  = (AssetManager.AssetInputStream) assetManager.open (url);

                // As in getUrlImage, the length comes from openFd and is only needed when a
                // monitor is present.
                if (progressMonitor != null) progressMonitor.setMaximumProgress ((int) getAssetLength (assetManager, url));

                response = Utilities.getString (inputStream, progressMonitor);
                break;
            }

            case RESOURCE:      // An android resource
            {
                boolean fullPath = url.contains ("/raw/");
                // Resource lookup works the same way as in getUrlImage.
                int resID = Controller.getInstance ().getResources ().getIdentifier (url, fullPath ? null : "raw", fullPath ? null : Controller.getInstance ().getPackageName ());
                InputStream inputStream = Controller.getInstance ().getResources ().openRawResource (resID);

                response = Utilities.getString (inputStream, progressMonitor);
                break;
            }

            default:            // Something else (not a valid protocol)
                throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Invalid URL:") + " '" + url + "'");
        }

        return response;
    }

    /**
     * Works like getUrlContent but returns an open stream instead of reading it, so the caller
     * reads the body and must close the stream.
     */
    public final InputStream getUrlContentStream (String url, ProgressMonitorInterface progressMonitor, HashMap<String, String> props) throws Exception
    {
        InputStream response;

        url = clean (url);

        switch (getProtocol (url))
        {
            case HTTP:          // An HTTP connection
            {
                HttpURLConnection urlConnection = getHttpConnection (url, "GET", props);

                // We only handle 200 and redirect (301 or 302)
                if (urlConnection.getResponseCode () == HttpURLConnection.HTTP_OK)
                {
                    // TODO: Handle response encoding scheme
                    if (progressMonitor != null) progressMonitor.setMaximumProgress (urlConnection.getContentLength ());

                    // The connection is handed to getMonitoredStream instead of being disconnected
                    // here. That is needed because the body is read after this method returns,
                    // which is also why this branch has no disconnect after the switch.
                    response = Utilities.getMonitoredStream (getInputStream (urlConnection), progressMonitor, urlConnection);
                }
                else if ((urlConnection.getResponseCode () == HttpURLConnection.HTTP_MOVED_PERM) || (urlConnection.getResponseCode () == HttpURLConnection.HTTP_MOVED_TEMP))
                {
                    String  redirect = urlConnection.getHeaderField ("Location");
                    // On a redirect, the stream from the recursive call is returned, and this
                    // connection is neither disconnected nor read.
                    response = getUrlContentStream (redirect, progressMonitor, props);
                }
                else
                {
                    String errorText = urlConnection.getResponseMessage ();

                    if ((errorText == null) || errorText.isEmpty ())
                        errorText = Utilities.getString (urlConnection.getErrorStream ());

                    urlConnection.disconnect ();
                    throw new Exception (urlConnection.getResponseCode () + " — " + errorText);
                }

                break;
            }

            case FILE:          // A path to a file (using external filesystem)
            {
                url = url.substring (url.indexOf (ANDROID_FILE) + ANDROID_FILE.length ());
                File file = new File (ANDROID_FILE, url);

                if (!file.exists () || !file.canRead ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("The file cannot be found or cannot be read:") + " '" + url + "'");
                else if (!file.isFile ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Please specify a file, not a directory:") + " '" + url +"'");

                if (progressMonitor != null) progressMonitor.setMaximumProgress ((int) file.length ());

                // The FileInputStream opened here belongs to the returned stream, so the caller's
                // close is what releases the file.
                response = Utilities.getMonitoredStream (new FileInputStream (file), progressMonitor);
                break;
            }

            case ASSET:         // A path to a file (in the app's assets folder)
            {
                url = url.substring (url.indexOf (ANDROID_ASSET) + ANDROID_ASSET.length ());

                AssetManager                    assetManager = context.getAssets ();
                AssetManager.AssetInputStream   inputStream  = (AssetManager.AssetInputStream) assetManager.open (url);

                if (progressMonitor != null) progressMonitor.setMaximumProgress ((int) getAssetLength (assetManager, url));

                // The asset stream is returned open, with no length lookup unless a monitor is
                // present.
                response = Utilities.getMonitoredStream (inputStream, progressMonitor);
                break;
            }

            case RESOURCE:      // An android resource
            {
                boolean fullPath = url.contains ("/raw/");
                int resID = Controller.getInstance ().getResources ().getIdentifier (url, fullPath ? null : "raw", fullPath ? null : Controller.getInstance ().getPackageName ());
                InputStream inputStream = Controller.getInstance ().getResources ().openRawResource (resID);

                // The stream is returned without a maximum progress, as in the other resource
                // branches.
                response = Utilities.getMonitoredStream (inputStream, progressMonitor);
                break;
            }

            default:            // Something else (not a valid protocol)
                throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Invalid URL:") + " '" + url + "'");
        }

        return response;
    }

    /**
     * Sends content with HTTP PUT, or overwrites an existing file under external storage. For HTTP
     * it returns the response body; for a file it returns an empty string. Asset and resource URLs
     * are rejected because they cannot be written.
     */
    public final String putUrlContent (String url, ProgressMonitorInterface progressMonitor, String content, HashMap<String, String> props) throws Exception
    {
        String response = "";

        url = clean (url);

        switch (getProtocol (url))
        {
            case HTTP:          // An HTTP connection
            {
                // Only the HTTP branch replaces a null body with an empty one.
                if (content == null) content = "";

                HttpURLConnection connection = getHttpConnection (url, "PUT", props);
                connection.setDoOutput (true);
                // Chunk length 0 asks for the default chunk size. The body is then streamed
                // without a precomputed Content-Length.
                connection.setChunkedStreamingMode (0);
                // The body must be fully written before getResponseCode is called, because asking
                // for the response ends the request.
                Utilities.putString (content, connection.getOutputStream (), progressMonitor);

                // We only handle 200 and redirect (301 or 302)
                if (connection.getResponseCode () == HttpURLConnection.HTTP_OK)
                {
                    // TODO: Handle response encoding scheme
                    response = Utilities.getString (getInputStream (connection));
                }
                else if ((connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_PERM) || (connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_TEMP))
                {
                    String  redirect = connection.getHeaderField ("Location");
                    // The same body is sent again with PUT to the Location target.
                    response = putUrlContent (redirect, progressMonitor, content, props);
                }
                else
                {
                    String errorText = connection.getResponseMessage ();

                    if ((errorText == null) || errorText.isEmpty ())
                        errorText = Utilities.getString (connection.getErrorStream ());

                    connection.disconnect ();
                    throw new Exception (connection.getResponseCode () + " — " + errorText);
                }

                connection.disconnect ();
                break;
            }

            case FILE:          // A path to a file (using external filesystem)
            {
                url = url.substring (url.indexOf (ANDROID_FILE) + ANDROID_FILE.length ());
                File file = new File (ANDROID_FILE, url);

                // File.canWrite is false for a path that does not exist, so this branch can only
                // overwrite existing files, not create them.
                if (!file.canWrite ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("The file cannot be written:") + " '" + url + "'");
                else if (!file.isFile ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Please specify a file, not a directory:") + " '" + url +"'");

                BufferedWriter out = null;

                try
                {
                    // FileOutputStream truncates the file, so the new content replaces the old
                    // content entirely. It is encoded as UTF-8.
                    out = new BufferedWriter (new OutputStreamWriter (new FileOutputStream (file), "UTF-8"));
                    out.write (content);
                }
                finally
                {
                    // The writer is flushed, closed and scanned whenever it was created, even if
                    // write threw. The exception still propagates after the finally block runs.
                    if (out != null)
                    {
                        out.flush ();
                        out.close ();

                        // Make sure it's indexed by the media scanner
                        String[] paths = { file.getAbsolutePath () };
                        // The scan is started with no MIME types and no completion callback, so
                        // this method does not wait for it.
                        MediaScannerConnection.scanFile (Controller.getInstance (), paths, null, null);
                    }
                }

                break;
            }

            case ASSET:         // A path to a file (in the app's assets folder)
            case RESOURCE:      // An android resource
                throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("The file cannot be written:") + " '" + url + "'");
            default:            // Something else (not a valid protocol)
                throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Invalid URL:") + " '" + url + "'");
        }

        return response;
    }

    /**
     * Only HTTP is supported. The request works like putUrlContent, but the response body is
     * returned as an open stream that the caller must read and close.
     */
    public final InputStream putUrlContentStream (String url, ProgressMonitorInterface progressMonitor, String content, HashMap<String, String> props) throws Exception
    {
        InputStream response;
        url = clean (url);

        switch (getProtocol (url))
        {
            case HTTP:          // An HTTP connection
            {
                if (content == null) content = "";

                HttpURLConnection connection = getHttpConnection (url, "PUT", props);
                connection.setDoOutput (true);
                connection.setChunkedStreamingMode (0);
                Utilities.putString (content, connection.getOutputStream (), progressMonitor);

                // We only handle 200 and redirect (301 or 302)
                if (connection.getResponseCode () == HttpURLConnection.HTTP_OK)
                    // TODO: Handle response encoding scheme
                    response = Utilities.getMonitoredStream (getInputStream (connection), progressMonitor, connection);
                else if ((connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_PERM) || (connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_TEMP))
                {
                    String  redirect = connection.getHeaderField ("Location");
                    // The same content is sent again with PUT to the redirect target, and that
                    // request's stream is returned.
                    response = putUrlContentStream (redirect, progressMonitor, content, props);
                }
                else
                {
                    String errorText = connection.getResponseMessage ();

                    if ((errorText == null) || errorText.isEmpty ())
                        errorText = Utilities.getString (connection.getErrorStream ());

                    connection.disconnect ();
                    throw new Exception (connection.getResponseCode () + " — " + errorText);
                }

                break;
            }

            // TODO: Add the other protocols!
            case FILE:          // A path to a file (using external filesystem)
            case ASSET:         // A path to a file (in the app's assets folder)
            case RESOURCE:      // An android resource
            default:            // Something else (not a valid protocol)
                // Every non-HTTP protocol, including writable external files, reaches this single
                // "Invalid URL:" exception.
                throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Invalid URL:") + " '" + url + "'");
        }

        return response;
    }

    /**
     * Same as putUrlContent but with POST: it returns the response body for HTTP, writes an
     * existing external file, and rejects assets and resources.
     */
    public final String postUrlContent (String url, ProgressMonitorInterface progressMonitor, String content, HashMap<String, String> props) throws Exception
    {
        String response;
        url = clean (url);

        switch (getProtocol (url))
        {
            case HTTP:          // An HTTP connection
            {
                if (content == null) content = "";

                HttpURLConnection connection = getHttpConnection (url, "POST", props);
                connection.setDoOutput (true);
                connection.setChunkedStreamingMode (0);
                Utilities.putString (content, connection.getOutputStream (), progressMonitor);

                // We only handle 200 and redirect (301 or 302)
                if (connection.getResponseCode () == HttpURLConnection.HTTP_OK)
                    // TODO: Handle response encoding scheme
                    response = Utilities.getString (getInputStream (connection));
                else if ((connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_PERM) || (connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_TEMP))
                {
                    String  redirect = connection.getHeaderField ("Location");
                    // The redirect is re-sent as POST with the same content and props.
                    response = postUrlContent (redirect, progressMonitor, content, props);
                }
                else
                {
                    String errorText = connection.getResponseMessage ();

                    if ((errorText == null) || errorText.isEmpty ())
                        errorText = Utilities.getString (connection.getErrorStream ());

                    connection.disconnect ();
                    throw new Exception (connection.getResponseCode () + " — " + errorText);
                }

                connection.disconnect ();
                break;
            }

            case FILE:          // A path to a file (using external filesystem)
            {
                url = url.substring (url.indexOf (ANDROID_FILE) + ANDROID_FILE.length ());
                File file = new File (ANDROID_FILE, url);

                // As in putUrlContent, the file must already exist and be writable.
                if (!file.canWrite ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("The file cannot be written:") + " '" + url + "'");
                else if (!file.isFile ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Please specify a file, not a directory:") + " '" + url +"'");

                BufferedWriter out = null;

                try
                {
                    out = new BufferedWriter (new OutputStreamWriter (new FileOutputStream (file), "UTF-8"));
                    out.write (content);
                }
                finally
                {
                    if (out != null)
                    {
                        out.flush ();
                        out.close ();

                        // Make sure it's indexed by the media scanner
                        String[] paths = { file.getAbsolutePath () };
                        MediaScannerConnection.scanFile (Controller.getInstance (), paths, null, null);
                    }
                }

                // A file write has no response body, so an empty string is returned.
                response = "";
                break;
            }

            case ASSET:         // A path to a file (in the app's assets folder)
            case RESOURCE:      // An android resource
                throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("The file cannot be written:") + " '" + url + "'");
            default:            // Something else (not a valid protocol)
                throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Invalid URL:") + " '" + url + "'");
        }

        return response;
    }

    /**
     * HTTP-only POST that returns the response body as an open stream. Unlike the other writers,
     * content is passed to Utilities.putString as given, without the empty-string default.
     */
    public final InputStream postUrlContentStream (String url, ProgressMonitorInterface progressMonitor, String content, HashMap<String, String> props) throws Exception
    {
        InputStream response;
        url = clean (url);

        switch (getProtocol (url))
        {
            case HTTP:          // An HTTP connection
            {
                HttpURLConnection connection = getHttpConnection (url, "POST", props);
                connection.setDoOutput (true);
                connection.setChunkedStreamingMode (0);
                Utilities.putString (content, connection.getOutputStream (), progressMonitor);

                // We only handle 200 and redirect (301 or 302)
                if (connection.getResponseCode () == HttpURLConnection.HTTP_OK)
                    // TODO: Handle response encoding scheme
                    response = Utilities.getMonitoredStream (getInputStream (connection), progressMonitor, connection);
                else if ((connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_PERM) || (connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_TEMP))
                {
                    String  redirect = connection.getHeaderField ("Location");
                    response = postUrlContentStream (redirect, progressMonitor, content, props);
                }
                else
                {
                    String errorText = connection.getResponseMessage ();

                    if ((errorText == null) || errorText.isEmpty ())
                        errorText = Utilities.getString (connection.getErrorStream ());

                    connection.disconnect ();
                    throw new Exception (connection.getResponseCode () + " — " + errorText);
                }

                break;
            }

            // TODO: Add the other protocols!
            case FILE:          // A path to a file (using external filesystem)
            case ASSET:         // A path to a file (in the app's assets folder)
            case RESOURCE:      // An android resource
            default:            // Something else (not a valid protocol)
                throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Invalid URL:") + " '" + url + "'");
        }

        return response;
    }

    /**
     * Deletes a remote resource with HTTP DELETE, or deletes a file under external storage. The
     * status code is read once into resultCode for the success test.
     */
    public final String deleteUrlContent (String url, HashMap<String, String> props) throws Exception
    {
        String response;
        url = clean (url);

        switch (getProtocol (url))
        {
            case HTTP:          // An HTTP connection
            {
                HttpURLConnection connection = getHttpConnection (url, "DELETE", props);
                int resultCode = connection.getResponseCode ();

                // We only handle 200, 204, 202 and redirect (301 or 302)
                if ((resultCode == HttpURLConnection.HTTP_OK) || (resultCode == HttpURLConnection.HTTP_NO_CONTENT) || (resultCode == HttpURLConnection.HTTP_ACCEPTED))
                    // TODO: Handle response encoding scheme
                    response = Utilities.getString (getInputStream (connection));
                else if ((connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_PERM) || (connection.getResponseCode () == HttpURLConnection.HTTP_MOVED_TEMP))
                {
                    String  redirect = connection.getHeaderField ("Location");
                    // The redirect is followed with DELETE, but without a progress monitor because
                    // this method takes none.
                    response = deleteUrlContent (redirect, props);
                }
                else
                {
                    String errorText = connection.getResponseMessage ();

                    if ((errorText == null) || errorText.isEmpty ())
                        errorText = Utilities.getString (connection.getErrorStream ());

                    connection.disconnect ();
                    throw new Exception (connection.getResponseCode () + " — " + errorText);
                }

                connection.disconnect ();
                break;
            }

            case FILE:          // A path to a file (using external filesystem)
                url = url.substring (url.indexOf (ANDROID_FILE) + ANDROID_FILE.length ());
                File file = new File (ANDROID_FILE, url);

                // The file must exist and be writable, and it must also be a regular file, so
                // directories are never deleted here.
                if (!file.exists () || !file.canWrite ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("The file cannot be deleted:") + " '" + url + "'");
                else if (!file.isFile ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Please specify a file, not a directory:") + " '" + url + "'");

                // File.delete reports failure by returning false rather than throwing, so that
                // result is turned into an exception.
                if (!file.delete ())
                    throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("The file cannot be deleted:") + " '" + url + "'");

                response = "";
                break;

            case ASSET:         // A path to a file (in the app's assets folder)
            case RESOURCE:      // An android resource
                throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("The file cannot be deleted:") + " '" + url + "'");
            default:            // Something else (not a valid protocol)
                throw new Exception (Controller.getInstance ().displayUtilities.getStringResource ("Invalid URL:") + " '" + url + "'");
        }

        return response;
    }

    /**
     * Calls a named method on the app server. It POSTs data and returns the response body, or null
     * when no app server is configured. The query always carries method, handler, userid, app,
     * token and client. The handler, userid and token fall back to empty strings when there is no
     * active content.
     */
    public final String runMethod (String method, String data, ProgressMonitorInterface progressMonitor, HashMap<String, String> props) throws Exception
    {
        String response;

        // getAppServerURL is computed from Content on each call. It is called again below to build
        // the URL.
        if (getAppServerURL () == null)
            response = null;
        else
        {
            // Make sure we supply the basic info
            String url = getAppServerURL () +
                         "?method="      + URLEncoder.encode (method, "UTF-8") +
                         "&handler="     + URLEncoder.encode (Content.getInstance ().activeContent != null ? Content.getInstance ().activeContent.contentHandlerName : "", "UTF-8") +
                         "&userid="      + URLEncoder.encode (Content.getInstance ().activeContent != null ? Content.getInstance ().activeContent.userID : "", "UTF-8") +
                         "&app="         + URLEncoder.encode (Content.getInstance ().app, "UTF-8") +
                         "&token="       + URLEncoder.encode (Content.getInstance ().activeContent != null ? Content.getInstance ().activeContent.token : "", "UTF-8") +
                         "&client="      + URLEncoder.encode (Content.getInstance ().clientModel, "UTF-8");

            // Finish configuring the connection
            HttpURLConnection connection = getHttpConnection (url, "POST", props);
            connection.setDoOutput (true);
            // The body is streamed in default-sized chunks, as in the other writers.
            connection.setChunkedStreamingMode (0);

            // Write the data to the service (this command default to "", if no data is provided)
            Utilities.putString (data == null ? "" : data, connection.getOutputStream (), progressMonitor);

            // We only handle 200
            if (connection.getResponseCode () == HttpURLConnection.HTTP_OK)
                response = Utilities.getString (Utilities.getMonitoredStream (getInputStream (connection), progressMonitor));
            else
            {
                String errorText = connection.getResponseMessage ();

                if ((errorText == null) || errorText.isEmpty ())
                    errorText = Utilities.getString (connection.getErrorStream ());

                connection.disconnect ();
                // Unlike the URL methods, the thrown text has no status code. It is only the
                // server text, passed through formatMessage.
                throw new Exception (formatMessage (errorText));
            }

            connection.disconnect ();
        }

        return response;
    }

    /**
     * Sends a Message to the app server as gzipped JSON and replaces its contents with the reply.
     * The same object is returned. When an app server is configured, Content's activeContent must
     * be set, because its handler name is read first. Without an app server, the message comes
     * back untouched.
     */
    public final Message runService (Message message, ProgressMonitorInterface progressMonitor, HashMap<String, String> props) throws Exception
    {
        if (getAppServerURL () != null)
        {
            // Configure the message header
            message.serviceHandler = Content.getInstance ().activeContent.contentHandlerName;

            // Write request data, then read response data
            String jsonMsg = message.toJSON ();
            // The JSON is compressed before the request so that putBytes can send it as a single
            // byte array.
            byte[] jsonZip = Utilities.gzip (jsonMsg);

            // Open the connection (close after receiving the return message).
            HttpURLConnection connection = getHttpConnection (getAppServerURL (), "POST", null);
            connection.setDoOutput (true);
            connection.setChunkedStreamingMode (0);

            // This replaces the JSON Content-Type from getHttpConnection. It must come before
            // getOutputStream, because request headers cannot change once the connection has
            // started.
            connection.setRequestProperty ("Content-Type", "application/zip");
            Utilities.putBytes (jsonZip, connection.getOutputStream (), progressMonitor);

            // We only handle 200
            if (connection.getResponseCode () == HttpURLConnection.HTTP_OK)
            {
                // Read the entire response
                String fullJson = Utilities.unGzip (Utilities.getBytes (Utilities.getMonitoredStream (connection.getInputStream (), progressMonitor)));

                // Use the new service message to create our new message
                message.toMessage (fullJson);
            }
            else
            {
                String errorText = connection.getResponseMessage ();

                if ((errorText == null) || errorText.isEmpty ())
                    errorText = Utilities.getString (connection.getErrorStream ());

                connection.disconnect ();
                throw new Exception (formatMessage (errorText));
            }

            connection.disconnect ();
        }

        return message;
    }

    /**
     * Copies each prop onto the connection as a request header. A key that matches an existing
     * header replaces its value.
     */
    private void setProperties (HttpURLConnection urlConnection, HashMap<String, String> props) throws Exception
    {
        if (props != null)
        {
            for (Map.Entry<String, String> entry : props.entrySet ())
                urlConnection.setRequestProperty (entry.getKey (), entry.getValue ());
        }
    }

    /**
     * Sends a log line to the app server with method=log. It is skipped entirely when there is no
     * active content, no app server or no message. The response body is not read; only a non-200
     * status matters, and it raises an exception.
     */
    public final void log (String logMessage) throws Exception
    {
        if ((Content.getInstance ().activeContent != null) && (getAppServerURL () != null) && (logMessage != null))
        {
            // Make sure we supply the basic info
            String url = getAppServerURL () + "?method=" + URLEncoder.encode ("log", "UTF-8") +
                         "&handler="     + URLEncoder.encode (Content.getInstance ().activeContent != null ? Content.getInstance ().activeContent.contentHandlerName : "", "UTF-8") +
                         "&userid="      + URLEncoder.encode (Content.getInstance ().activeContent != null ? Content.getInstance ().activeContent.userID : "", "UTF-8") +
                         "&app="         + URLEncoder.encode (Content.getInstance ().app, "UTF-8") +
                         "&token="       + URLEncoder.encode (Content.getInstance ().activeContent != null ? Content.getInstance ().activeContent.token : "", "UTF-8") +
                         "&client="      + URLEncoder.encode (Content.getInstance ().clientModel, "UTF-8");

            // Finish configuring the connection
            HttpURLConnection connection = getHttpConnection (url, "POST", null);
            connection.setDoOutput (true);
            connection.setChunkedStreamingMode (0);

            // No monitor is passed, so a log upload never reports progress.
            Utilities.putString (logMessage, connection.getOutputStream (), null);

            // We only handle 200
            if (connection.getResponseCode () != HttpURLConnection.HTTP_OK)
            {
                String errorText = connection.getResponseMessage ();

                if ((errorText == null) || errorText.isEmpty ())
                    errorText = Utilities.getString (connection.getErrorStream ());

                connection.disconnect ();
                throw new Exception (connection.getResponseCode () + " — " + errorText);
            }

            connection.disconnect ();
        }
    }

    /**
     * Sends a GET with method=ping to check the server and session. It is skipped unless an app
     * server, active content and a handler name are all present. Only the status code is checked.
     */
    public final void ping () throws Exception
    {
        if ((getAppServerURL () != null) && (Content.getInstance ().activeContent != null) && (Content.getInstance ().activeContent.contentHandlerName != null))
        {
            // Make sure we supply the basic info
            String url = getAppServerURL () + "?method=" + URLEncoder.encode ("ping", "UTF-8") +
                         "&handler="     + URLEncoder.encode (Content.getInstance ().activeContent != null ? Content.getInstance ().activeContent.contentHandlerName : "", "UTF-8") +
                         "&userid="      + URLEncoder.encode (Content.getInstance ().activeContent != null ? Content.getInstance ().activeContent.userID : "", "UTF-8") +
                         "&app="         + URLEncoder.encode (Content.getInstance ().app, "UTF-8") +
                         "&token="       + URLEncoder.encode (Content.getInstance ().activeContent != null ? Content.getInstance ().activeContent.token : "", "UTF-8") +
                         "&client="      + URLEncoder.encode (Content.getInstance ().clientModel, "UTF-8");

            // Finish configuring the connection
            HttpURLConnection connection = getHttpConnection (url, "GET", null);

            // We only handle 200
            if (connection.getResponseCode () != HttpURLConnection.HTTP_OK)
            {
                String errorText = connection.getResponseMessage ();

                if ((errorText == null) || errorText.isEmpty ())
                    errorText = Utilities.getString (connection.getErrorStream ());

                connection.disconnect ();
                throw new Exception (connection.getResponseCode () + " — " + errorText);
            }

            connection.disconnect ();
        }
    }

    /**
     * Converts an HTML error message to plain text; timeout messages become "Timeout".
     *
     * @param   errorMessage    Error message returned by the server.
     *
     * @return  Error message.
     */
    private String formatMessage (String errorMessage)
    {
        // Only a message that starts with this exact prefix is replaced. The replacement also goes
        // through fromHtml, which leaves plain text such as "Timeout" unchanged.
        if (errorMessage.startsWith ("Timeout while fetching:"))
            errorMessage = "Timeout";

        // fromHtml drops tags and decodes entities. For example, "<b>Bad</b> request" becomes "Bad
        // request".
        return Html.fromHtml (errorMessage).toString ();
    }

    /**
     * Returns null when no app server is set, and every server call uses that null as its signal
     * to do nothing. Otherwise the server address gets one of two endpoint paths, chosen by
     * whether Content reports a database handler.
     */
    private String getAppServerURL ()
    {
        String appServer = Content.getInstance ().appServer;

        if ((appServer == null) || (appServer.length () == 0))
            return null;

        return appServer + (Content.getInstance ().isDatabaseHandler () ? "/ServiceAdapterDatabase" : "/ServiceAdapterProxy");
    }

    /**
     * Returns whatever handler Content currently stores. It does not create an instance and need
     * not return this class.
     */
    public static NetworkHandlerInterface getInstance ()
    {
        return Content.getInstance ().networkHandler;
    }
}
