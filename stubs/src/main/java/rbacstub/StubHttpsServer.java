/*
 * Part of the RBAC server stand-in (the access-control server can't be had here): a minimal
 * HTTPS/1.1 server on the loopback address. It reads one form-encoded POST a connection and
 * answers with the handler's reply, whose reason phrase the handler chooses (the RBAC client reads
 * the server's reason from it).
 */
package rbacstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class StubHttpsServer implements Closeable {

    /**
     * Answers one request: the path, the form parameters (a list of values a name) and the
     * client's address.
     */
    public interface Handler {
        Reply handle(String path, Map<String, List<String>> form, InetAddress client) throws Exception;
    }

    public static final class Reply {
        final int code;
        final String reason;
        final String contentType;
        final byte[] body;

        public Reply(int code, String reason, String contentType, String body) {
            this.code = code;
            this.reason = reason.replace(' ', '_');
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        public static Reply ok(String body) {
            return new Reply(200, "OK", "text/plain", body);
        }

        public static Reply refused(int code, String reason) {
            return new Reply(code, reason, "text/plain", reason);
        }
    }

    private final SSLServerSocket serverSocket;
    private final Handler handler;

    public StubHttpsServer(int port, KeyStore keyStore, char[] password, Handler handler)
            throws IOException, GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        this.serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50,
                InetAddress.getLoopbackAddress());
        this.handler = handler;
        Thread acceptor = new Thread(this::acceptLoop, "rbac-stub-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "rbac-stub-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed, or a failed handshake: go on while the socket is open
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            Reply reply;
            try {
                reply = handler.handle(requestLine[1], parseForm(body), s.getInetAddress());
            } catch (Exception e) {
                reply = new Reply(500, "Internal error", "text/plain", String.valueOf(e));
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + reply.code + " " + reply.reason + "\r\nContent-Type: " + reply.contentType
                    + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no HTTP request: nothing to answer
        }
    }

    private static Map<String, List<String>> parseForm(String body) {
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        k -> new ArrayList<>()).add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
