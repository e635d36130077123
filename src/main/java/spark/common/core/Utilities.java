package spark.common.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public final class Utilities {

    /** Get an XML string as a document */
    public static Document getDocument(final String string) throws Exception {
        // Null or empty input returns null rather than throwing.
        if (string != null && string.length() > 0) {
            return getDocument(new ByteArrayInputStream(string.getBytes("UTF-8")));
        } else {
            return null;
        }
    }
    /** Get an XML stream as a document */
    public static Document getDocument(final InputStream input) throws Exception {
        try (BufferedInputStream reader = new BufferedInputStream(input, bufferSize)) {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Block external entities and DTDs where the parser supports it
            try {
                // All three features are set in one try, so if the first one is unsupported the
                // later ones are not attempted.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features
            }
            final DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(reader);
        } catch (Exception e) {
            e.printStackTrace();
            // The cause text comes from getExceptionMessage, so any IOException while reading is
            // reported with the network error text.
            throw new Exception("Invalid XML file format: " + getExceptionMessage(e));
        }
    }

    /** Get a file as a progress monitored stream */
    public static OutputStream getMonitoredStream(final OutputStream os,
            final ProgressMonitorInterface monitor) {
        // Only write(byte[]) and write(int) are counted, and both go straight to os, bypassing
        // this stream's buffer. Calls to write(byte[], int, int) are buffered and not counted.
        return new BufferedOutputStream(os, bufferSize) {
            int mCount = 0;

            @Override
            public void write(byte[] b) throws IOException {
                os.write(b);

                if (monitor != null) {
                    mCount += b.length;
                    monitor.setCurrentProgress(mCount);

                    // On cancel, the bytes just written stay written and the stream is closed,
                    // which closes os as well.
                    if (monitor.isCancelled()) {
                        close();
                    }
                }
            }

            @Override
            public void write(int b) throws IOException {
                os.write(b);

                if (monitor != null) {
                    mCount += 1;
                    monitor.setCurrentProgress(mCount);

                    if (monitor.isCancelled()) {
                        close();
                    }
                }
            }
        };
    }

    /** Get a file as a progress monitored stream */
    public static InputStream getMonitoredStream(final InputStream is,
            final ProgressMonitorInterface monitor) {
        return getMonitoredStream(is, monitor, null);
    }

    public static InputStream getMonitoredStream(final InputStream is,
            final ProgressMonitorInterface monitor, final HttpURLConnection connection) {
        return new BufferedInputStream(is, bufferSize) {
            int mCount = 0;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Reads go straight to is and bypass this stream's buffer, so mCount equals the
                // bytes handed to the caller.
                final int value = is.read(b, off, len);

                if (monitor != null) {
                    if (value > 0) {
                        mCount += value;
                    }
                    // Progress is reported on the end-of-stream read too, so the monitor sees the
                    // final total.
                    monitor.setCurrentProgress(mCount);

                    if (monitor.isCancelled()) {
                        close();
                    }
                }
                return value;
            }

            @Override
            public int read() throws IOException {
                final int value = is.read();

                if (monitor != null) {
                    if (value != -1) {
                        mCount++;
                    }
                    monitor.setCurrentProgress(mCount);

                    if (monitor.isCancelled()) {
                        close();
                    }
                }
                return value;
            }

            @Override
            public void close() throws IOException {
                // The stream is closed first and the connection disconnected after, so the
                // connection is released on cancel as well as on normal close.
                super.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        };
    }

    /** Get a file as a progress monitored stream */
    public static InputStreamReader getMonitoredStreamReader(final InputStream is,
            final ProgressMonitorInterface monitor) throws IOException {
        final BufferedInputStream reader = new BufferedInputStream(is, bufferSize) {
            int mCount = 0;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                final int value = is.read(b, off, len);

                if (monitor != null) {
                    if (value > 0) {
                        mCount += value;
                    }
                    monitor.setCurrentProgress(mCount);

                    if (monitor.isCancelled()) {
                        close();
                    }
                }
                return value;
            }

            @Override
            public int read() throws IOException {
                final int value = is.read();

                if (monitor != null) {
                    if (value != -1) {
                        mCount++;
                    }
                    monitor.setCurrentProgress(mCount);

                    if (monitor.isCancelled()) {
                        close();
                    }
                }
                return value;
            }
        };
        // The monitor counts bytes read, not decoded characters.
        return new InputStreamReader(reader, "UTF-8");
    }

    /** Get a stream as a string */
    public static String getString(InputStream is) throws Exception {
        return getString(is, null);
    }

    /** Get a stream as a string */
    public static String getString(InputStream is, final ProgressMonitorInterface monitor)
            throws Exception {
        return getChars(new InputStreamReader(is, "UTF-8"), monitor);
    }

    /** Get a string as a file */
    public static File getStringAsFile(final String string, final ProgressMonitorInterface monitor)
            throws Exception {
        return getStreamAsFile(new ByteArrayInputStream(string.getBytes("UTF-8")), monitor);
    }

    /** Get a stream as a file */
    public static File getStreamAsFile(final InputStream is,
            final ProgressMonitorInterface monitor) throws Exception {
        // createTempFile adds its own unique part after the prefix. deleteOnExit removes the file
        // only when the JVM exits.
        final File file = File.createTempFile("temp" + Math.random(), ".temp");
        file.deleteOnExit();

        try (BufferedInputStream reader = new BufferedInputStream(is, bufferSize);
                BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(file),
                        bufferSize)) {
            int c;
            while ((c = reader.read()) != -1) {
                writer.write(c);
            }
        }
        return file;
    }

    /** Get a file as a string */
    public static String getFileAsString(String filePath, final ProgressMonitorInterface monitor)
            throws Exception {
        return getChars(new InputStreamReader(new FileInputStream(filePath), "UTF-8"), monitor);
    }

    /** Get a file as a string */
    public static String getFileAsString(File file, final ProgressMonitorInterface monitor)
            throws Exception {
        return getChars(new InputStreamReader(new FileInputStream(file), "UTF-8"), monitor);
    }

    /** Get a stream as a string */
    public static String getStreamAsString(final InputStream is,
            final ProgressMonitorInterface monitor) throws Exception {
        return getChars(new InputStreamReader(is, "UTF-8"), monitor);
    }

    public static String getChars(InputStreamReader is, final ProgressMonitorInterface monitor)
            throws Exception {
        final StringBuilder buffer = new StringBuilder(bufferSize);
        final char[] chars = new char[bufferSize];
        int sData = 0, count = 0;

        // Closing the BufferedReader closes the caller's reader and its stream too.
        try (BufferedReader input = new BufferedReader(is, bufferSize)) {
            while ((sData = input.read(chars)) > -1) {
                buffer.append(chars, 0, sData);
                // count is in chars, not bytes, so it does not match file sizes for multi-byte
                // UTF-8.
                count += sData;
                if (monitor != null) {
                    monitor.setCurrentProgress(count);
                }
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory is rethrown as an ordinary Exception so callers can show the
            // message.
            throw new Exception("There is not enough memory to process the file.");
        }

        return buffer.toString();
    }

    /** Get a stream as a byte array */
    public static byte[] getBytes(final InputStream is) throws Exception {
        return getBytes(is, null);
    }

    /** Get a stream as a byte array */
    public static byte[] getBytes(final InputStream is, final ProgressMonitorInterface monitor)
            throws Exception {
        final byte[] bytes = new byte[bufferSize];
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Resources close in reverse order, so bsWriter is flushed into os when the try ends.
        // toByteArray must stay after this block to see the last partial buffer.
        try (BufferedInputStream bsReader = new BufferedInputStream(is, bufferSize);
                BufferedOutputStream bsWriter = new BufferedOutputStream(os, bufferSize)) {
            int sData = 0, count = 0;
            while ((sData = bsReader.read(bytes)) > -1) {
                bsWriter.write(bytes, 0, sData);
                count += sData;
                if (monitor != null) {
                    monitor.setCurrentProgress(count);
                }
            }
        } catch (OutOfMemoryError e) {
            throw new Exception("There is not enough memory to process the file.");
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still works after it.
            os.close();
        }

        return os.toByteArray();
    }

    /** Get a file as a byte array */
    public static byte[] getFileAsBytes(String filePath, final ProgressMonitorInterface monitor)
            throws Exception {
        return getBytes(new FileInputStream(filePath), monitor);
    }

    /** Write a string to an output stream */
    public static void putString(final String string, final OutputStream os,
            final ProgressMonitorInterface monitor) throws Exception {
        final InputStream is = new ByteArrayInputStream(string.getBytes("UTF-8"));
        putString(is, os, monitor);
    }

    /** Write a stream to an output stream */
    public static void putString(final InputStream is, final OutputStream os,
            final ProgressMonitorInterface monitor) throws Exception {
        try (BufferedInputStream strReader = new BufferedInputStream(is, bufferSize);
                BufferedOutputStream strStream = new BufferedOutputStream(os, bufferSize)) {
            int c;
            int count = 0;
            // Copies byte by byte and closes both is and os; the count is in bytes.
            while ((c = strReader.read()) != -1) {
                strStream.write(c);
                count++;
                if (monitor != null) {
                    monitor.setCurrentProgress(count);
                }
            }
        }
    }

    /** Write raw data to an output stream */
    public static void putBytes(final byte[] bytes, final OutputStream os,
            final ProgressMonitorInterface monitor) throws Exception {
        try (BufferedInputStream bsReader = new BufferedInputStream(new ByteArrayInputStream(bytes),
                bufferSize);
                BufferedOutputStream bosStream = new BufferedOutputStream(os, bufferSize)) {
            int b;
            int count = 0;
            while ((b = bsReader.read()) != -1) {
                bosStream.write(b);
                count++;
                if (monitor != null) {
                    monitor.setCurrentProgress(count);
                }
            }
        }
    }

    /** String to compressed Byte[] */
    public static byte[] gzip(String input) throws IOException, OutOfMemoryError {
        byte[] bIn = input == null ? new byte[0] : input.getBytes("UTF-8");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(baos, bufferSize);
        zip.write(bIn);
        // close writes the gzip trailer into baos, so the bytes must be read only after it.
        zip.close();
        baos.close();
        return baos.toByteArray();
    }

    /** Compressed string to uncompressed string */
    public static String unGzip(byte[] input) throws OutOfMemoryError {
        String output = "";

        // An empty array gives "". A decoding failure is printed and also gives "", so the two
        // cannot be told apart.
        if (input.length > 0) {
            try {

                ByteArrayInputStream bios = new ByteArrayInputStream(input);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                BufferedOutputStream bos = new BufferedOutputStream(baos, bufferSize);

                GZIPInputStream unzip = new GZIPInputStream(bios, bufferSize);

                int length;

                while ((length = unzip.read()) != -1) {
                    bos.write(length);
                }

                unzip.close();
                // bos must be flushed by close before baos is read, or up to bufferSize bytes
                // would be missing.
                bos.close();
                baos.close();
                bios.close();
                output = new String(baos.toByteArray(), "UTF-8");

            } catch (Exception e) {

                e.printStackTrace();

            }
        }

        return output;

    }

    /** Compress an input stream and output stream */
    public static void compress(String fileName, InputStream in, OutputStream out) throws IOException {
        // Writes a single entry named fileName. An exception is printed and thrown on to the
        // caller, which still holds both streams.
        try {
            ZipOutputStream zipOut = new ZipOutputStream(out);

            ZipEntry e = new ZipEntry(fileName);
            zipOut.putNextEntry(e);

            byte[] data = new byte[bufferSize];

            int count;

            BufferedInputStream bis = new BufferedInputStream(in, bufferSize);
            BufferedOutputStream bos = new BufferedOutputStream(zipOut, bufferSize);

            while ((count = bis.read(data)) > 0) {
                bos.write(data, 0, count);
            }

            bos.flush();
            zipOut.closeEntry();
            zipOut.close();
            bis.close();
            bos.close();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /** Decompress an input stream and output stream */
    public static void decompress(InputStream in, OutputStream out) throws IOException {
        try {
            ZipInputStream zipin = new ZipInputStream(in);
            byte[] data = new byte[bufferSize];
            BufferedInputStream bis = new BufferedInputStream(zipin, bufferSize);
            BufferedOutputStream bos = new BufferedOutputStream(out, bufferSize);

            // Only the first entry is extracted; an archive with no entries writes nothing. bis
            // can be made before getNextEntry because it reads nothing until its first read.
            if (zipin.getNextEntry() != null) {
                int count;
                while ((count = bis.read(data)) > 0) {
                    bos.write(data, 0, count);
                }
            }

            zipin.close();
            bis.close();
            bos.close();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /** Get the cause of an exception */
    public static String getExceptionMessage(Exception e) {
        final String className = e.getClass().getName();
        String message;

        // Every IOException, including FileNotFoundException and EOFException, maps to the generic
        // network message, as does any exception whose text ends with one of the listed HTTP
        // phrases.
        if (className.startsWith("org.apache.http.client.ClientProtocolException")
                || className.startsWith("org.apache.http.conn.ConnectTimeoutException")
                || className.startsWith("org.apache.http.conn.HttpHostConnectException")
                || className.startsWith("org.apache.http.NoHttpResponseException")
                || className.startsWith("libcore.io.GaiException")
                || className.startsWith("libcore.io.ErrnoException") ||
                e instanceof SSLException || e instanceof UnknownHostException
                || e instanceof NoRouteToHostException || e instanceof SocketException
                || e instanceof SocketTimeoutException || e instanceof ProtocolException
                || e instanceof FileNotFoundException || e instanceof EOFException
                || e instanceof IOException || e instanceof InterruptedIOException
                || e.toString().toLowerCase().startsWith("502 \u2014 bad gateway")
                || e.toString().toLowerCase().startsWith("302 \u2014 moved temporarily")
                || e.toString().toLowerCase().endsWith("service unavailable")
                || e.toString().toLowerCase().endsWith("forbidden")
                || e.toString().toLowerCase().endsWith("connection reset by peer")
                || e.toString().toLowerCase().endsWith("bad request")) {
            message = UnavailableNetworkError;
        } else {
            // The reflective wrapper is unwrapped so the message comes from the invoked code's own
            // exception.
            if (e instanceof InvocationTargetException
                    && ((InvocationTargetException) e).getTargetException() != null) {
                message = getCause(((InvocationTargetException) e).getTargetException());
            } else {
                message = getCause(e);
            }

            // Falls back to toString when the deepest cause has a blank message.
            if (message == null || message.trim().isEmpty()) {
                message = e.toString();
            }
        }

        return message;
    }

    /** Get the cause of an exception */
    private static String getCause(Throwable e) {
        // Follows the cause chain to its end and returns the deepest message.
        return e.getCause() != null ? getCause(e.getCause())
                : e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Convert a decimal lat and lon to a wgs84 coordinate
     * 
     * @param input Decimal Lat & Lon
     * @return D° M.M' WGS84 Format
     */
    public static String convertLatLonToWGS84(String input) {
        String result;
        String standardized = standardizeLatLon(input);
        // Also covers the null that standardizeLatLon can return.
        if (standardized == null || standardized.trim().isEmpty()
                || standardized.indexOf(',') == -1) {
            result = "";
        } else {
            StringTokenizer valueT = new StringTokenizer(standardized, ",");
            if (valueT.countTokens() != 2) {
                result = "";
            } else {
                String lat = valueT.nextToken().trim();
                String lon = valueT.nextToken().trim();
                result = convertLatLonToWGS84(lat, lon);
            }
        }
        return result;
    }

    /**
     * Convert a decimal lat and lon to a wgs84 coordinate
     * 
     * @param latitude Decimal Latitude
     * @param longitude Decimal Longitude
     * @return D° M.M' WGS84 Format
     */
    public static String convertLatLonToWGS84(double latitude, double longitude) {
        return convertLatLonToWGS84(degFormat.format(latitude), degFormat.format(longitude));
    }

    /**
     * Convert a decimal lat and lon to a wgs84 coordinate
     * 
     * @param latitude Decimal Latitude
     * @param longitude Decimal Longitude
     * @return D° M.M' WGS84 Format
     */
    public static String convertLatLonToWGS84(String latitude, String longitude) {
        StringBuilder result = new StringBuilder();
        // Both values need a '.' because degrees are taken from before it and minutes from after
        // it; otherwise the result is "".
        if (latitude != null && latitude.indexOf('.') > -1 && longitude != null
                && longitude.indexOf('.') > -1) {
            // Commas are removed before Double.parseDouble, which does not accept them.
            String lat = latitude.replaceAll(",", ""), lon = longitude.replaceAll(",", "");
            result.append(lat.startsWith("-") ? "S " : "N ");
            result.append(
                    latFormat
                            .format(Double.parseDouble(lat.substring(0, lat.indexOf('.'))))).append(
                    degree).append(" ");
            // The fractional part keeps its leading '.', so ".25" parses to 0.25, and 0.25 * 60
            // gives 15.000 minutes.
            result.append(decFormat
                    .format(Double.parseDouble(lat.substring(lat.indexOf('.'))) * 60));
            result.append(", ");
            result.append(lon.startsWith("-") ? "W " : "E ");
            result.append(
                    lonFormat
                            .format(Double.parseDouble(lon.substring(0, lon.indexOf('.'))))).append(
                    degree).append(" ");
            result.append(decFormat
                    .format(Double.parseDouble(lon.substring(lon.indexOf('.'))) * 60));
        }
        // The sign is given only by the N/S and E/W letter, so every minus left by the formatters
        // is stripped: "40.5", "-73.25" gives "N 40° 30.000, W 073° 15.000".
        return result.toString().replace("-", "");
    }

    /**
     * Convert a lat and lon to a standardized format
     * 
     * @param input Lat & Lon (D° M.M' or D.DD)
     * @return Decimal Lat & Lon (D.DD)
     */
    public static String standardizeLatLon(String input) {
        String result;
        if (input == null || input.trim().isEmpty() || input.indexOf(',') == -1) {
            result = "";
        } else {
            StringTokenizer strToken = new StringTokenizer(input, ",");
            if (strToken.countTokens() != 2) {
                result = "";
            } else {
                String lat = parseDeg(strToken.nextToken().trim());
                String lon = parseDeg(strToken.nextToken().trim());
                // Returns null rather than "" when a part is empty, so callers must test for both.
                result = !lat.isEmpty() && !lon.isEmpty() ? (lat + ", " + lon) : null;
            }
        }
        return result;
    }

    /**
     * Get a latitude and longitude
     * 
     * @param input Decimal Lat & Lon (D° M.M' or D.DD)
     * @return Latitude and longitude as double values
     */
    public static double[] getLatLon(String input) {
        double[] latLon;
        // Missing or malformed input gives {0, 0}, which callers cannot tell apart from a real
        // point at 0,0.
        if (input == null || input.trim().isEmpty() || input.indexOf(',') == -1) {
            latLon = new double[] {
                    0, 0
            };
        } else {
            StringTokenizer strToken = new StringTokenizer(input, ",");
            if (strToken.countTokens() != 2) {
                latLon = new double[] {
                        0, 0
                };
            } else {
                double lat = Double.parseDouble(parseDeg(strToken.nextToken().trim()));
                double lon = Double.parseDouble(parseDeg(strToken.nextToken().trim()));
                latLon = new double[] {
                        lat, lon
                };
            }
        }
        return latLon;
    }

    /**
     * Get a GeoJSON feature
     * 
     * @param name Feature Name
     * @param description Feature Label
     * @param input Decimal Lat & Lon (D° M.M' or D.DD)
     * @return GeoJSON feature
     */
    public static JSONObject getGeoJSON(String name, String description, String input)
            throws JSONException {
        // Missing or malformed input makes getLatLon return {0, 0}, so the feature is placed at
        // 0,0 instead of failing.
        double[] latLng = getLatLon(input);
        return getGeoJSON(name, description, latLng[0], latLng[1]);
    }

    /**
     * Get a GeoJSON feature
     * 
     * @param name Feature Name
     * @param description Feature Label
     * @param latitude Decimal Latitude
     * @param longitude Decimal Longitude
     * @return GeoJSON feature
     */
    public static JSONObject getGeoJSON(String name, String description, double latitude,
            double longitude) throws JSONException {
        JSONArray coord = new JSONArray();
        // GeoJSON orders coordinates as longitude then latitude, which is the reverse of the
        // method parameters.
        coord.put(longitude);
        coord.put(latitude);

        JSONObject geometry = new JSONObject();
        geometry.put("type", "Point");
        geometry.put("coordinates", coord);

        JSONObject properties = new JSONObject();
        properties.put("name", name);
        properties.put("label", description);

        JSONObject output = new JSONObject();
        output.put("type", "Feature");
        output.put("geometry", geometry);
        output.put("properties", properties);

        return output;
    }

    /** Mean earth radius in meters */
    private static final int R = 6371000;

    /** Meters to KM Conversion */
    public static double metersToKM(final double value) {
        return 0.001 * value;
    }

    /** Meters to Miles Conversion */
    public static double metersToMiles(final double value) {
        return 0.000621371192 * value;
    }

    /** Meters to Feet Conversion */
    public static double metersToFeet(final double value) {
        return 3.2808399 * value;
    }

    /** KM to Meters Conversion */
    public static double kmToMeters(final double value) {
        return value / 0.001;
    }

    /** Miles to Meters Conversion */
    public static double milesToMeters(final double value) {
        return value / 0.000621371192;
    }

    /** Feet to Meters Conversion */
    public static double feetToMeters(final double value) {
        return value / 3.2808399;
    }

    /** Format Distance */
    public static String formatDistance(final double value, final boolean isMetric) {
        // The non-breaking space keeps the number and its unit on one line. Example: 100 m in
        // imperial gives "328 feet".
        return isMetric ? (value > limit ? gpsFormatN.format(metersToKM(value)) + nonBreakSpace
                + "km" : gpsFormatI.format(value) + nonBreakSpace + "meters")
                : (value > limit ? gpsFormatN.format(metersToMiles(value)) + nonBreakSpace
                        + "miles" : gpsFormatI.format(metersToFeet(value)) + nonBreakSpace
                        + "feet");
    }

    /** Get the approximate distance in meters for a number of degrees */
    public static double distance(final double value, final boolean isLatitude) {
        // Rough fixed scale of 111 km per degree of latitude and 75 km per degree of longitude:
        // 0.01° of latitude gives 1,110 m.
        return isLatitude ? value * 111 * 1000 : value * 75 * 1000;
    }

    /** Get the distance in meters between two lat lng coordinates */
    public static double distance(final String lat1string, final String long1string,
            final String lat2string, final String long2string) {
        final double lat1 = Double.parseDouble(parseDeg(lat1string));
        final double long1 = Double.parseDouble(parseDeg(long1string));
        final double lat2 = Double.parseDouble(parseDeg(lat2string));
        final double long2 = Double.parseDouble(parseDeg(long2string));
        return distance(lat1, long1, lat2, long2);
    }

    /** Get the distance in meters between two lat lng coordinates */
    public static double distance(final double latitude1, final double longitude1,
            final double latitude2, final double longitude2) {
        // haversine formula
        double dLat = toRadians(latitude2 - latitude1);
        double dLon = toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) + Math.cos(toRadians(latitude1))
                * Math.cos(toRadians(latitude2)) * Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        // Because R is in meters, the haversine result is in meters.
        return R * c;
    }

    /**
     * Gets the true bearing from one GPS point to another
     * 
     * @param latitude1 The latitude for the first point
     * @param longitude1 The longitude for the first point
     * @param latitude2 The latitude for the second point
     * @param longitude2 The longitude for the second point
     * @return The true bearing in degrees
     */
    public static double bearing(double latitude1, double longitude1, double latitude2,
            double longitude2) {
        final double lat1Rad = toRadians(latitude1), lat2Rad = toRadians(latitude2), dLon = toRadians(longitude2
                - longitude1);
        final double y = Math.sin(dLon) * Math.cos(lat2Rad);
        final double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad) * Math.cos(lat2Rad)
                * Math.cos(dLon);

        return toBearing(Math.atan2(y, x));
    }

    /** Computes the destination coordinate, give starting point, bearing, and distance */
    public static double[] destination(final double latitude, final double longitude,
            final double bearing, final double distance) {
        final double startLatitude = toRadians(latitude), startLongitude = toRadians(longitude), newBearing = toRadians(bearing);

        // distance / R is the angular distance in radians, so distance must be in meters to match
        // R.
        final double newLatitude = Math.asin(Math.sin(startLatitude) * Math.cos(distance / R)
                + Math.cos(startLatitude) * Math.sin(distance / R) * Math.cos(newBearing));
        double newLongitude = startLongitude
                + Math.atan2(
                        Math.sin(newBearing) * Math.sin(distance / R) * Math.cos(startLatitude),
                        Math.cos(distance / R) - Math.sin(startLatitude) * Math.sin(newLatitude));
        // Wraps the longitude back by one full turn: 190° (3.316 rad) gives (π + 3.316) % 2π - π ≈
        // -2.967 rad, which is -170°.
        newLongitude = ((Math.PI + newLongitude) % (2.0 * Math.PI) + 2.0 * Math.PI)
                % (2.0 * Math.PI) - Math.PI;

        // Returns null instead of NaN degrees, for example when asin gets a value outside [-1, 1].
        return !Double.isNaN(newLatitude) && !Double.isNaN(newLongitude) ? new double[] {
                toDegrees(newLatitude), toDegrees(newLongitude)
        } : null;
    }

    /** Get Azimuth Relative */
    public static float azimuthRelative(final float value, final float value2) {
        float value1 = value - value2;

        // normalize to [0,360)
        if (value1 < 0) {
            // A single wrap is enough only while both inputs are in [0, 360): 10 - 350 = -340,
            // which becomes 20.
            value1 += 360;
        } else if (value1 >= 360) {
            value1 -= 360;
        }

        return value1;
    }

    /** Parse a degree value to decimal degrees */
    static String parseDeg(final String str) {
        final String upper = str.toUpperCase().trim();
        try {
            // Plain decimals are tried first: "-73.5" gives "-73.500000". Anything unparseable
            // falls through to degree/minute/second parsing.
            return degFormat.format(Double.parseDouble(upper));
        } catch (final NumberFormatException e) {
            // Signs, hemisphere letters, degree and quote marks are turned into spaces so only the
            // numbers remain as tokens. The sign is taken back from the original text further
            // down.
            String degLL = upper.replace(":", " ").replace("+", " ").replace("-", " ")
                    .replace("N", " ").replace("S", " ").replace("E", " ").replace("W", " ")
                    .replace(degree, ' ').replace("'", " ").replace("?", " ").replace("\"", " ")
                    .replace("\n", " ").trim();
            while (degLL.contains("  ")) {
                degLL = degLL.replace("  ", " ");
            }
            double degValue = 0;
            final StringTokenizer degST = new StringTokenizer(degLL, " ");
            switch (degST.countTokens()) {
                case 1:
                    // A single compact token is read as DDDMMSS. Latitudes have only two degree
                    // digits, so a "0" is prepended: "N403015" becomes "0403015", which is 40 +
                    // 30/60 + 15/3600 = 40.504167.
                    if (upper.contains("N") || upper.contains("S")) {
                        degLL = "0" + degLL;
                    }
                    // A compact token of five characters or fewer is not parsed and gives 0.
                    if (degLL.length() > 5) {
                        degValue = Double.parseDouble(degLL.substring(0, 3).replaceAll(nonDigits,
                                "")) / 1
                                + Double.parseDouble(degLL.substring(3, 5).replaceAll(nonDigits, ""))
                                / 60
                                + Double.parseDouble(degLL.substring(5).replaceAll(nonDigits, ""))
                                / 3600;
                    } else {
                        degValue = 0;
                    }
                    break;
                // Two tokens are degrees and decimal minutes: "40° 30.5'" gives 40.508333. Three
                // tokens add seconds. Any other count gives 0.
                case 2:
                    degValue = Double.parseDouble(degST.nextToken().replaceAll(nonDigits, "")) / 1
                            + Double.parseDouble(degST.nextToken().replaceAll(nonDigits, "")) / 60;
                    break;
                case 3:
                    degValue = Double.parseDouble(degST.nextToken().replaceAll(nonDigits, "")) / 1
                            + Double.parseDouble(degST.nextToken().replaceAll(nonDigits, ""))
                            / 60
                            + Double.parseDouble(degST.nextToken()
                                    .replaceAll(nonDigits, ""))
                            / 3600;
                    break;
                default:
                    break;
            }
            // A '-', W or S anywhere in the original text makes the result negative.
            if (upper.contains("-") || upper.contains("W") || upper.contains("S")) {
                degValue = -degValue;
            }
            return degFormat.format(degValue);
        }
    }

    public static double toRadians(final double deg) {
        return Math.PI * deg / 180;
    }

    public static double toDegrees(final double rad) {
        return 180 * rad / Math.PI;
    }

    public static double toBearing(final double rad) {
        // atan2 returns -180..180 degrees; adding 360 before % maps this to [0, 360), so -90
        // becomes 270.
        return (toDegrees(rad) + 360) % 360;
    }

    /**
     * @param min Non negative minimum
     * @param num Value
     * @param max Non negative maximum
     * @return The value as a difference from zero, with a maximum value
     */
    public static double clamp(final double min, final double num, final double max) {
        double value = Math.abs(num);
        // The sign of num is always dropped. A value below min is returned unchanged; only max is
        // enforced: clamp(10, -3, 360) = 3 and clamp(0, -500, 360) = 360.
        return value >= min && value <= max ? value : value < min ? value : max;
    }

    /** Corrects modulus for negative numbers */
    public static float mod(final float x, final float y) {
        // Java's % keeps the sign of x, so adding y and taking % again maps negatives into [0, y):
        // mod(-1, 360) = 359.
        return (x % y + y) % y;
    }

    /** Mod [360] to remove consecutive rotations and correct negative values */
    public static float normalizeAngle(final float degrees) {
        float angle = degrees;
        if (angle < 0) {
            // For negatives this gives 360 minus the remainder: -30 becomes 330, but -720 becomes
            // 360, so the final % 360 is needed to return 0.
            angle = 360 - -degrees % 360;
        }
        return angle % 360;
    }

    /**
     * Shorten string to limit but don't split the last word
     * 
     * @param limit Character limit
     * @param text Text to limit
     * @param elipsize Ellipsize output
     * @return Shortened text
     */
    public static String shortenText(int limit, String text, boolean elipsize) {
        // limit <= 0 returns text unchanged.
        if (text == null || text.length() <= limit || limit <= 0) {
            return text;
        } else {
            // Without elipsize the text is cut at exactly limit characters, even mid-word.
            String result = text.substring(0, limit);
            if (elipsize) {
                // Backs off to the last space and replaces it with "...": limit 10 on "hello world
                // foo" gives "hello...". Without a space, the last three kept characters are
                // replaced, so the length stays at limit when limit is at least three.
                if (result.contains(" ")) {
                    while (result.charAt(result.length() - 1) != ' ') {
                        result = result.substring(0, result.length() - 1);
                    }
                    result = (result.substring(0, result.length() - 1)) + "...";
                } else {
                    result = result.substring(0, Math.max(0, result.length() - 3)) + "...";
                }
            }
            return result;
        }
    }

    /**
     * Pads a given string to a certain length with a character
     * 
     * @param s String to pad
     * @param n Desired length
     * @param delimiter Delimiter to pad string with
     * @return Padded string
     */
    public static String padRight(String s, int n, char delimiter) {
        StringBuilder builder = new StringBuilder(s);
        // s must not be null. When n <= s.length() the string is returned unchanged, never
        // truncated.
        int padding = n - s.length();
        for (int i = 0; i < padding; i++) {
            builder.append(delimiter);
        }
        return builder.toString();
    }

    /**
     * Pads a given string to a certain length with a character
     * 
     * @param s String to pad
     * @param n Desired length
     * @param delimiter Delimiter to pad string with
     * @return Padded string
     */
    public static String padLeft(String s, int n, char delimiter) {
        StringBuilder builder = new StringBuilder();
        int padding = n - s.length();
        for (int i = 0; i < padding; i++) {
            builder.append(delimiter);
        }
        builder.append(s);
        return builder.toString();
    }

    public static String toLowerCase(String text) {
        return text == null ? null : text.toLowerCase();
    }

    public static String toUpperCase(String text) {
        return text == null ? null : text.toUpperCase();
    }

    /**
     * Inverse the case of each character.
     * 
     * <pre>
     * WordUtils.reverseCase(null)  = null
     * WordUtils.reverseCase("")    = ""
     * WordUtils.reverseCase("test") = "TEST"
     * </pre>
     * 
     * @param str The String to reverse
     * @return The changed case <code>String</code>
     */
    public static String reverseCase(String str) {
        String text;
        if (str == null) {
            text = null;
        } else {
            char[] c = str.toCharArray();
            int length = c.length;
            for (int i = 0; i < length; i++) {
                char currentChar = c[i];
                // Title-case characters are lowercased, the same as upper-case ones.
                if (Character.isUpperCase(currentChar) || Character.isTitleCase(currentChar)) {
                    c[i] = Character.toLowerCase(currentChar);
                } else if (Character.isLowerCase(currentChar)) {
                    c[i] = Character.toUpperCase(currentChar);
                }
            }
            text = new String(c);
        }
        return text;
    }

    /**
     * <p>Capitalizes all the whitespace separated words in a String. Only the first
     * character of each word is changed.</p> 
     * 
     * <pre>
     * WordUtils.capitalize(null)  = null
     * WordUtils.capitalize("")    = ""
     * WordUtils.capitalize("i am FINE")  = "I Am FINE"
     * </pre>
     * 
     * @param str The String to capitalize, may be null
     * @return capitalized String, <code>null<code> if null String input
     */
    public static String capitalize(String str) {
        return capitalize(str, null, true);
    }

    /**
     * <p>Uncapitalizes all the whitespace separated words in a String. Only the first
     * character of each word is changed.</p> 
     * 
     * <pre>
     * WordUtils.uncapitalize(null)  = null
     * WordUtils.uncapitalize("")    = ""
     * WordUtils.uncapitalize("I AM.FINE")  = "i aM.FINE"
     * </pre>
     * 
     * @param str The String to uncapitalize, may be null
     * @return <code>Uncapitalized</code> String, <code>null</code> if null String input
     */
    public static String uncapitalize(String str) {
        return capitalize(str, null, false);
    }

    /**
     * Converts all words in String to title case.
     * 
     * <pre>
     * WordUtils.toTitleCase(null)  = null
     * WordUtils.toTitleCase("")    = ""
     * WordUtils.toTitleCase("i am FINE")  = "I Am Fine"
     * </pre>
     * 
     * @param input String to be converted to title case.
     * @return input capitalized to {@code titleCase}. <code>null</code> if null input.
     */
    public static String toTitleCase(String input) {
        // Lowercases first so only word starts stay capital. Only ' ' separates words here, not
        // tabs or newlines.
        return capitalize(toLowerCase(input), new String[] {
                " "
        }, true);
    }

    /**
     * Converts the first letter in sentences to upper case.
     * 
     * <pre>
     * WordUtils.toSentenceCase(null)  = null
     * WordUtils.toSentenceCase("")    = ""
     * WordUtils.toSentenceCase("hello") = "Hello"
     * WordUtils.toSentenceCase("i am fine. how about you?") = "I am fine. How about you?"
     * </pre>
     * 
     * @param input String to be converted to sentence case.
     * @return input converted to sentence case. <code>null</code> if null input.
     */
    public static String toSentenceCase(String input) {
        return capitalize(toLowerCase(input), new String[] {
                ".", "!", "?"
        }, true);
    }

    /**
     * <p>Capitalizes all the delimiter separated words in a String. Only the first character of 
     * each word is changed.</p>
     * 
     * <p>The delimiters represent a set of characters understood to separate words. The first
     * string character and the first non-delimiter character after a delimiter will be
     * capitalized or uncapitalized.</p>
     * 
     * <p>A <code>null</code> input String returns <code>null</code>. Capitalization uses the 
     * unicode title case, normally equivalent to upper case.</p>
     * 
     * <pre>
     * WordUtils.capitalize(null, *, *)            = null
     * WordUtils.capitalize("", *, *)              = ""
     * WordUtils.capitalize("i am fine", null, true)  = "I Am Fine"
     * WordUtils.capitalize("i aM.fine", {'.'}, true) = "I aM.Fine"
     * WordUtils.capitalize("I AM.FINE", {'.'}, false) = "i AM.fINE"
     * </pre>
     * 
     * @param str The String to capitalize or uncapitalize, may be null
     * @param delimiters set of characters to determine capitalization, null means whitespace
     * @param titleCase <code>true</code> to title case the first character of each word, or 
     * <code>false</code> to lowercase it
     * @return capitalized String, <code>null<code> if null String input
     */
    public static String capitalize(String str, String[] delimiters, boolean titleCase) {
        final String text;
        if (str == null) {
            text = null;
        } else {
            char[] buffer = str.toCharArray();
            boolean capitalizeNext = true;
            int length = buffer.length;
            for (int i = 0; i < length; i++) {
                char ch = buffer[i];
                if (isDelimiterCharacter(delimiters, ch)) {
                    capitalizeNext = true;
                } else if (capitalizeNext && !Character.isWhitespace(ch)) {
                    buffer[i] = titleCase ? Character.toTitleCase(ch) : Character.toLowerCase(ch);
                    capitalizeNext = false;
                }
            }
            text = new String(buffer);
        }
        return text;
    }

    private static boolean isDelimiterCharacter(final String[] delimiters, final char character) {
        boolean result = false;
        if (delimiters != null) {
            for (String delimiter : delimiters) {
                // Each entry is compared with a single character, so entries longer than one
                // character never match.
                if (delimiter.equals(String.valueOf(character))) {
                    result = true;
                    break;
                }
            }
        } else {
            result = Character.isWhitespace(character);
        }
        return result;
    }

    public static String translateText(String input, Locale locale) {
        String langTo;
        if (locale == null) {
            langTo = "en";
        } else {
            langTo = locale.getLanguage();
        }
        // Keeps only the language part before any '_'. English is returned unchanged without a
        // network call.
        int index = langTo.indexOf('_');
        if (index > 0) {
            langTo = langTo.substring(0, index);
        }
        if (!langTo.equals("en")) {
            try {
                String url = "http://ajax.googleapis.com/ajax/services/language/translate?v=1.0&"
                        + "langpair=en%7C" + langTo + "&q=" + URLEncoder.encode(input, "UTF-8");
                String results = getHttp(url);
                JSONObject jsonResponse = new JSONObject(results);
                // On any failure or a non-200 status the original input is returned. Only "&#39;"
                // is unescaped.
                if (jsonResponse.getString("responseStatus").equals("200")) {
                    String translatedText = jsonResponse.getJSONObject("responseData")
                            .getString("translatedText").replace("&#39;", "'");
                    input = translatedText;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return input;
    }

    public static Map<TimeUnit, Long> computeDateDiff(Date d1, Date d2) {
        long diffInMillies = d2.getTime() - d1.getTime();

        long milliesRest = diffInMillies;

        // EnumSet lists units from NANOSECONDS up to DAYS; reversing puts DAYS first so each unit
        // takes its whole share before the remainder moves down.
        List<TimeUnit> units = new ArrayList<>(EnumSet.allOf(TimeUnit.class));

        Collections.reverse(units);

        // LinkedHashMap keeps the DAYS-to-NANOSECONDS order for callers that iterate.
        Map<TimeUnit, Long> result = new LinkedHashMap<>();

        for (TimeUnit unit : units) {
            // convert truncates, and the millis taken are subtracted, so 90,061,001 ms splits into
            // 1 day, 1 hour, 1 minute, 1 second, 1 ms, 0 µs and 0 ns. A negative difference gives
            // all parts zero or negative.
            long diff = unit.convert(milliesRest, TimeUnit.MILLISECONDS);
            long diffInMilliesForUnit = unit.toMillis(diff);
            milliesRest = milliesRest - diffInMilliesForUnit;
            result.put(unit, diff);
        }
        return result;
    }

    /** Ignore time, get date difference */
    public static boolean isSameDay(Date date1, Date date2) {
        boolean isSameDay = true;
        // A null date on either side gives false.
        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance(), cal2 = Calendar.getInstance();
            cal1.setTime(date1);
            cal2.setTime(date2);
            // Uses the default time zone. ERA is compared so that years BC and AD with the same
            // number are not equal.
            isSameDay = cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                    cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        } else {
            isSameDay = false;
        }
        return isSameDay;
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, Calendar.getInstance().getTime());
    }

    public static boolean isEven(double num) {
        // Works on doubles: 2.5 and 3.0 are odd, and -4.0 is even because -0.0 == 0.
        return num % 2 == 0;
    }

    /** Get the current timezone offset */
    public static String getCurrentTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        // Both parts use abs so the sign is added only once: -19,800,000 ms gives "05:30", and
        // then "-0530" after the colon is removed.
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000),
                Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
        offset = offset.replace(":", "");
        return offset;
    }

    /** Get a date from a JSON date */
    public static Date parseJsonDate(String jsonDate) {
        final Calendar date = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Accepts only the "/Date(millis)/" form with an optional ±HHMM suffix, e.g.
        // "/Date(1000+0100)/"; the whole string must match.
        final Pattern DATE_PATTERN = Pattern.compile("/Date\\((-?\\d+)([-+]\\d{4})?\\)/");
        Matcher m = DATE_PATTERN.matcher(jsonDate);
        if (m.matches()) {
            long time = Long.parseLong(m.group(1));
            long zone = 0;
            if (m.group(2) != null && m.group(2).length() > 0) {
                // The offset is divided by 100 before it becomes hours, so only whole hours count:
                // "+0530" gives 530 / 100 = 5, that is 18,000,000 ms, and the 30 minutes are
                // dropped.
                zone = Long.parseLong(m.group(2)) / 100 * 1000 * 60 * 60;
            }
            date.setTime(new Date(time + zone));
        }
        // If the text does not match, the calendar still holds the current time from getInstance,
        // so bad input yields "now" rather than null.
        return date.getTime();
    }

    private static String getHttp(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.setReadTimeout(15000);
            connection.connect();
            if (connection.getResponseCode() != 200) {
                throw new Exception(connection.getResponseMessage());
            }
            // getString reads the whole body before the finally block disconnects.
            return getString(connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static String fixCase(final String str) {
        if (str != null) {
            char[] chars = str.toCharArray();
            int size = chars.length;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < size; i++) {
                // A word starts at index 0 or after '_' or ' '. Existing capitals stay upper case.
                boolean prevDelim = i == 0 || chars[i - 1] == '_' || chars[i - 1] == ' ';
                boolean upperCase = prevDelim || Character.isUpperCase(chars[i]);
                // A capital right after a lowercase letter gets a space, so "fooBar" and "foo_bar"
                // both give "Foo Bar".
                if (upperCase && i > 0 && Character.isLowerCase(chars[i - 1])) {
                    builder.append(' ');
                }
                builder.append(upperCase ? String.valueOf(chars[i]).toUpperCase() : String
                        .valueOf(chars[i]).toLowerCase());
            }
            return builder.toString().replace('_', ' ');
        }
        return str;
    }

    /** Regular Expressions for Determining IP address */
    private static final String ipv4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    /**
     * Only the full eight-group IPv6 form matches; compressed forms such as "::1" do not.
     */
    private static final String ipv6Pattern = "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";
    private static Pattern VALID_IPV4_PATTERN = null;
    private static Pattern VALID_IPV6_PATTERN = null;

    static {
        try {
            // IPv4 octets are limited to 0-255, and leading zeros such as "010" are accepted.
            VALID_IPV4_PATTERN = Pattern.compile(ipv4Pattern, Pattern.CASE_INSENSITIVE);
            VALID_IPV6_PATTERN = Pattern.compile(ipv6Pattern, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
        }
    }

    /** Return IP Address status */
    public static boolean isIpAddress(String ipAddress) {
        Matcher m1 = Utilities.VALID_IPV4_PATTERN.matcher(ipAddress);
        if (m1.matches()) {
            return true;
        } else {
            Matcher m2 = Utilities.VALID_IPV6_PATTERN.matcher(ipAddress);
            return m2.matches();
        }
    }

    /** Regular Expressions for Removing html tags */
    private static final Pattern REMOVE_TAGS = Pattern.compile("<[^>]*>");
    private static final Pattern REMOVE_AMPERSAND = Pattern.compile("&.*?;");

    /** Remove HTML tags and reference characters */
    public static String removeHtmlTags(String content) {
        if (content != null && !content.isEmpty()) {
            Matcher m = REMOVE_TAGS.matcher(content);
            content = m.replaceAll("");
            // Entities are deleted, not decoded, and the lazy match runs to the nearest ';': "Tom
            // & Jerry; x" gives "Tom  x".
            m = REMOVE_AMPERSAND.matcher(content);
            content = m.replaceAll("");
        }
        return content;
    }

    /** Convert a hex string to UTF-8 text */
    public static String hexStringToUTF8(final String input) {
        // Strips "0x" prefixes, then reads whitespace-separated hex numbers until the first token
        // that is not hex. Each number becomes one char: "0x48 0x69" gives "Hi".
        String s = input.replaceAll("\\b0x", "");
        StringBuilder result = new StringBuilder();
        Scanner scanner = new Scanner(s);
        while (scanner.hasNextInt(16)) {
            result.append((char) scanner.nextInt(16));
        }
        scanner.close();
        return result.toString();
    }

    public static String getStackTraceAsString(Exception exception) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The printed trace that follows repeats the class name and message.
        pw.print(exception.getClass().getName());
        pw.print(exception.getMessage());
        exception.printStackTrace(pw);
        return sw.toString();
    }

    public static final class AverageFilter {
        final LinkedList<Double> queue = new LinkedList<>();
        double queueSum = 0.0;
        int queueLimit = 1;

        public AverageFilter(final int limit) {
            // A limit of zero or less becomes 1, so the window always holds at least one value.
            queueLimit = limit <= 0 ? 1 : limit;
        }

        public synchronized double average(final Double value) {
            queue.addLast(value);
            queueSum += value;
            // The running sum is updated as values leave the window, so each call costs O(1)
            // instead of re-summing.
            while (queue.size() > queueLimit) {
                final Double n = queue.removeFirst();
                queueSum -= n;
            }
            return queueSum / queue.size();
        }

        public synchronized double expAverage(final Double value) {
            // average adds the value to the window, so calling both methods for one sample counts
            // it twice.
            double output = average(value);
            final double update = .5;
            double numerator = 0.0, denominator = 0.0;
            final int size = queue.size();
            // The newest value gets weight 1, the next 0.5, and so on. The oldest value is left
            // out, and the window mean gets weight 0.5^size. For three values a, b, c: (c + 0.5b +
            // 0.125·mean) / 1.625.
            for (int i = size - 1; i > 0; i--) {
                final double val = queue.get(i);
                numerator += Math.pow(update, size - i - 1) * val;
                denominator += Math.pow(update, size - i - 1);
            }
            numerator += Math.pow(update, size) * output;
            denominator += Math.pow(update, size);

            return numerator / denominator;
        }

        public synchronized int size() {
            return queue.size();
        }

        public synchronized boolean isEmpty() {
            return queue.size() == 0;
        }

        public synchronized void clear() {
            // The sum is kept apart from the queue, so it must be reset along with it.
            queue.clear();
            queueSum = 0;
        }
    }

    /**
     * Gets the mean of a bunch of angles stored in radians. The "angle mean" or "circular mean" is
     * computed using sin and cos of the angles.
     */
    public static final class AngleLowPassFilter {
        private final ArrayDeque<Float> queue = new ArrayDeque<>();
        private final int size;
        private double sumSin, sumCos;

        public AngleLowPassFilter(final int size) {
            this.size = size;
        }

        /**
         * Angles are in radians and the result lies in (-π, π]. Averaging sin and cos makes 350°
         * and 10° average to 0° rather than 180°.
         */
        public synchronized double average(final float angle) {
            sumSin += Math.sin(angle);
            sumCos += Math.cos(angle);
            queue.add(angle);
            if (queue.size() > size) {
                double old = Double.parseDouble(queue.poll().toString());
                sumSin -= Math.sin(old);
                sumCos -= Math.cos(old);
            }

            // This local size is the current count, which is below the window size until the queue
            // fills.
            int size = queue.size();

            return Math.atan2(sumSin / size, sumCos / size);
        }
    }

    /**
     * Low Pass Filter
     * 
     * @param input The scalar input
     * @param output The scalar output
     * @param alpha The factor from [0, 1] which controls the rate of change
     * @return The new output
     */
    public static float lowPassFilter(float input, float output, float alpha) {
        // alpha 0 keeps the output and 1 takes the input: output 10, input 20, alpha 0.25 gives
        // 12.5.
        output += alpha * (input - output);
        return output;
    }

    /**
     * Low Pass Filter
     * 
     * @param input The input values
     * @param output The output values, updated in place
     * @param alpha The factor from [0, 1] which controls the rate of change
     * @return The new output, or the input if output is null
     */
    public static float[] lowPassFilter(float[] input, float[] output, float alpha) {
        if (output != null) {
            for (int i = 0; i < input.length; i++) {
                output[i] = lowPassFilter(input[i], output[i], alpha);
            }
            // output is updated in place and returned. A null output returns the input array
            // itself, which can seed the next call. output must be at least as long as input.
            input = output;
        }
        return input;
    }

    /**
     * These use the default locale, so their output is for display only.
     */
    public static final NumberFormat gpsFormatI = java.text.NumberFormat.getIntegerInstance();
    public static final NumberFormat gpsFormatN = java.text.NumberFormat.getNumberInstance();
    static final DecimalFormat latFormat = new DecimalFormat("00");
    static final DecimalFormat lonFormat = new DecimalFormat("000");
    /**
     * decFormat and degFormat are pinned to Locale.US so '.' is the decimal separator. parseDeg
     * output is fed back into Double.parseDouble, which needs that separator.
     */
    static final DecimalFormat decFormat = new DecimalFormat("00.000",
            new DecimalFormatSymbols(Locale.US));
    /**
     * Removes everything except digits, '.' and ','.
     */
    static final String nonDigits = "[^\\d\\.,]";
    static final char degree = '\u00b0';
    static final DecimalFormat degFormat = new DecimalFormat("#00.000000",
            new DecimalFormatSymbols(Locale.US));
    static final char nonBreakSpace = '\u00a0';
    public static final String UnavailableNetworkError = "There is a problem connecting to the server or network. Please try again later.";
    /**
     * Shared size for every buffered wrapper and copy array in this class (16 KiB).
     */
    public static final int bufferSize = 16384;
    /**
     * The threshold is in meters for both unit systems: above 160 m the output switches to km or
     * miles.
     */
    private static final float limit = 160;

    static {
        // Distances above the limit always show exactly two decimals, e.g. "1.50 km"; shorter ones
        // show whole meters or feet.
        gpsFormatN.setMaximumFractionDigits(2);
        gpsFormatN.setMinimumFractionDigits(2);
        gpsFormatI.setMaximumFractionDigits(0);
    }
}
