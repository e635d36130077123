/*
 * Accepts connections on one acceptor thread and serves each on the executor. Each connection
 * carries one request, whose chunked or Content-Length body is read in full. The request goes to
 * the handler with the longest matching path prefix, and the reply is buffered in an Exchange and
 * written only after the handler returns.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The part of com.sun.net.httpserver.HttpServer that the stand-in servers use (contexts by path
 * prefix, start, stop, address), one request per connection. The JDK's server resets some
 * connections of clients that send "Connection: close", as NetworkHandler does (about one request
 * in a few hundred when several tests and servers run on the machine); this one answers with a
 * Content-Length and "Connection: close", then closes gracefully (its side first, then waits for
 * the client's).
 */
final class PlainHttpServer extends HttpServer {
    private final ServerSocket socket;
    private final Map<String, HttpHandler> contexts = new ConcurrentHashMap<>();
    private Executor executor;
    private final ExecutorService acceptor = Executors.newSingleThreadExecutor();

    PlainHttpServer(InetSocketAddress address) throws IOException {
        socket = new ServerSocket(address.getPort(), 50, address.getAddress());
    }

    /**
     * The JDK's bind binds an unbound server; this stub throws instead, because the socket is
     * bound in the constructor.
     */
    @Override public void bind(InetSocketAddress address, int backlog) { throw new UnsupportedOperationException("bound when made"); }
    @Override public void setExecutor(Executor executor) { this.executor = executor; }
    @Override public Executor getExecutor() { return executor; }
    @Override public InetSocketAddress getAddress() { return new InetSocketAddress(socket.getInetAddress(), socket.getLocalPort()); }
    /**
     * The JDK returns a context with no handler; this stub throws.
     */
    @Override public HttpContext createContext(String path) { throw new UnsupportedOperationException("a context needs a handler"); }
    @Override public void removeContext(String path) { contexts.remove(path); }
    @Override public void removeContext(HttpContext context) { throw new UnsupportedOperationException(); }

    /** Returns null: the stand-ins keep no context object. */
    @Override
    public HttpContext createContext(String path, HttpHandler handler) {
        contexts.put(path, handler);
        return null;
    }

    @Override
    public void start() {
        // With no executor set, the JDK runs handlers on its own dispatcher thread; this stub uses
        // a cached pool instead.
        final Executor run = executor != null ? executor : Executors.newCachedThreadPool();
        acceptor.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    run.execute(() -> serve(connection));
                } catch (Exception closed) {
                    return;
                }
            }
        });
    }

    /**
     * The delay is ignored: the JDK waits up to that many seconds for open exchanges to finish,
     * but this stub closes the socket at once.
     */
    @Override
    public void stop(int delay) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing a server socket that is already closed
        }
        acceptor.shutdownNow();
    }

    private void serve(Socket connection) {
        try (Socket s = connection) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = line(in).split(" ");
            if (request.length < 2) return;
            Headers headers = new Headers();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) headers.add(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.getFirst("Transfer-Encoding"))) {
                ByteArrayOutputStream chunks = new ByteArrayOutputStream();
                for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                    chunks.write(in.readNBytes(size));
                    line(in);
                }
                while (!line(in).isEmpty()) { /* trailers */ }
                body = chunks.toByteArray();
            } else {
                String length = headers.getFirst("Content-Length");
                body = in.readNBytes(length == null ? 0 : Integer.parseInt(length.trim()));
            }
            URI uri = URI.create(request[1]);
            HttpHandler handler = null;
            String matched = "";
            for (Map.Entry<String, HttpHandler> context : contexts.entrySet())
                if (uri.getPath().startsWith(context.getKey()) && context.getKey().length() > matched.length()) {
                    matched = context.getKey();
                    handler = context.getValue();
                }
            Exchange exchange = new Exchange(request[0], uri, request.length > 2 ? request[2] : "HTTP/1.1", headers, body, s);
            if (handler == null) exchange.sendResponseHeaders(404, -1);
            else handler.handle(exchange);
            OutputStream out = s.getOutputStream();
            out.write(exchange.head());
            out.write(exchange.reply.toByteArray());
            out.flush();
            s.shutdownOutput();
            s.setSoTimeout(5000);
            while (in.read() >= 0) { /* until the client closes */ }
        } catch (Exception e) {
            // the client went away or sent no request: nothing to answer
        }
    }

    /** A line without its CR LF; "" at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read())
            if (b != '\r') bytes.write(b);
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    private static final class Exchange extends HttpExchange {
        private final String method, protocol;
        private final URI uri;
        private final Headers requestHeaders, responseHeaders = new Headers();
        private InputStream body;
        private final Socket socket;
        private final Map<String, Object> attributes = new HashMap<>();
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();
        private OutputStream replyStream = reply;
        private int code = -1;
        /** The usual reason phrases of the codes the stand-ins send. */
        private static final Map<Integer, String> PHRASES = Map.of(200, "OK", 401, "Unauthorized", 404, "Not Found", 500, "Internal Server Error");

        Exchange(String method, URI uri, String protocol, Headers headers, byte[] body, Socket socket) {
            this.method = method;
            this.uri = uri;
            this.protocol = protocol;
            this.requestHeaders = headers;
            this.body = new ByteArrayInputStream(body);
            this.socket = socket;
        }

        /**
         * The status line and headers, with the length of what the handler wrote. The reason
         * phrase is the error's text (what the handler wrote for an error), else the usual one.
         */
        byte[] head() {
            int status = code < 0 ? 500 : code;
            String reason = status >= 400 && reply.size() > 0 ? reply.toString(StandardCharsets.UTF_8).replaceAll("\\s+", " ") : PHRASES.get(status);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
            responseHeaders.set("Content-Length", Integer.toString(reply.size()));
            responseHeaders.set("Connection", "close");
            for (Map.Entry<String, List<String>> header : responseHeaders.entrySet())
                for (String value : header.getValue()) head.append(header.getKey()).append(": ").append(value).append("\r\n");
            return head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
        }

        @Override public Headers getRequestHeaders() { return requestHeaders; }
        @Override public Headers getResponseHeaders() { return responseHeaders; }
        @Override public URI getRequestURI() { return uri; }
        @Override public String getRequestMethod() { return method; }
        @Override public HttpContext getHttpContext() { return null; }
        @Override public void close() { }
        @Override public InputStream getRequestBody() { return body; }
        @Override public OutputStream getResponseBody() { return replyStream; }
        /**
         * The JDK sends the headers here and reads the length (-1 for no body, 0 for chunked);
         * this stub only records the code and ignores the length.
         */
        @Override public void sendResponseHeaders(int code, long length) { this.code = code; }
        @Override public InetSocketAddress getRemoteAddress() { return (InetSocketAddress) socket.getRemoteSocketAddress(); }
        @Override public int getResponseCode() { return code; }
        @Override public InetSocketAddress getLocalAddress() { return (InetSocketAddress) socket.getLocalSocketAddress(); }
        @Override public String getProtocol() { return protocol; }
        @Override public Object getAttribute(String name) { return attributes.get(name); }
        @Override public void setAttribute(String name, Object value) { attributes.put(name, value); }
        @Override public void setStreams(InputStream in, OutputStream out) { if (in != null) body = in; if (out != null) replyStream = out; }
        @Override public HttpPrincipal getPrincipal() { return null; }
    }
}
