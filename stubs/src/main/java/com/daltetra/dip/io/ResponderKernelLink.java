// Stand-in for the platform's kernel link: loopback socket to a child kernel process, one JSON message per line.
package com.daltetra.dip.io;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * The JVM listens on 127.0.0.1 (ephemeral port) with a random secret. The child connects and sends
 * the secret as its first line. Then each message is one line of UTF-8 JSON: to the child
 * {"id": n, "request": ...}, from the child {"id": n, "response": ...} or, when the kernel itself
 * failed, {"id": n, "error": {"message": ..., "stackTrace": ...}}.
 */
public class ResponderKernelLink implements Closeable {
    private static final int AUTH_TIMEOUT_MS = 30_000;

    private final ServerSocket serverSocket;
    private final String secret;
    private final SocketBlockLink blockLink = new SocketBlockLink();
    private volatile Socket socket;
    private volatile Writer out;
    private volatile BufferedReader in;
    private volatile boolean closed;

    public ResponderKernelLink() throws IOException {
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        secret = HexFormat.of().formatHex(bytes);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String getSecret() {
        return secret;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    /**
     * Blocks until the child has connected and sent the secret. Connections that do not present
     * the secret are dropped. Fails if the server socket gets closed first (e.g. the child died).
     */
    public void waitForProcess() throws IOException {
        while (true) {
            Socket s = serverSocket.accept();
            try {
                s.setSoTimeout(AUTH_TIMEOUT_MS);
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line = reader.readLine();
                if (line != null && MessageDigest.isEqual(line.trim().getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8))) {
                    s.setSoTimeout(0);
                    in = reader;
                    out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                    socket = s;
                    serverSocket.close();
                    logger.info("Kernel connected on port " + s.getLocalPort());
                    return;
                }
                logger.warn("Rejected a connection to the kernel link: wrong secret");
            } catch (SocketTimeoutException e) {
                logger.warn("Rejected a connection to the kernel link: no secret sent in time");
            }
            s.close();
        }
    }

    public SocketBlockLink getBlockLink() {
        return blockLink;
    }

    public boolean isAlive() {
        Socket s = socket;
        return !closed && s != null && !s.isClosed();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        try {
            serverSocket.close();
        } finally {
            Socket s = socket;
            if (s != null) {
                s.close();
            }
            blockLink.failAll(new SocketBlockLinkIOException("Kernel link closed"));
        }
    }

    /** Request/response exchange over the authenticated socket. */
    public class SocketBlockLink {
        private final AtomicLong nextId = new AtomicLong();
        private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
        private AsyncLink asyncLink;

        /** Sends the request and waits for the response. */
        public <T> T sendRequest(Object request, Class<T> clazz) throws IOException, InterruptedException {
            try {
                return getAsyncLink().asyncSendRequest(request, clazz, Function.identity()).get();
            } catch (ExecutionException e) {
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw new SocketBlockLinkIOException("Kernel request failed", e.getCause());
            }
        }

        /** The async side; the first call starts the thread that reads the kernel's answers. */
        public synchronized AsyncLink getAsyncLink() {
            if (asyncLink == null) {
                asyncLink = new AsyncLink();
                Thread reader = new Thread(this::readLoop, "kernel-link-reader-" + getPort());
                reader.setDaemon(true);
                reader.start();
            }
            return asyncLink;
        }

        private void readLoop() {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isBlank()) {
                        continue;
                    }
                    JsonObject msg = JsonParser.parseString(line).getAsJsonObject();
                    Pending p = pending.remove(msg.get("id").getAsLong());
                    if (p == null) {
                        logger.warn("Kernel answered an unknown or expired request: " + msg.get("id"));
                        continue;
                    }
                    if (msg.has("error") && !msg.get("error").isJsonNull()) {
                        JsonObject err = msg.getAsJsonObject("error");
                        String message = stringOrNull(err.get("message"));
                        CustomPythonKernelException cause = new CustomPythonKernelException(message, stringOrNull(err.get("stackTrace")));
                        p.future.completeExceptionally(new SocketBlockLinkKernelException("Kernel failed: " + message, cause));
                    } else {
                        try {
                            JsonElement resp = msg.get("response");
                            p.future.complete(resp == null || resp.isJsonNull() ? null : JSON.parse(resp.toString(), p.clazz));
                        } catch (RuntimeException e) {
                            p.future.completeExceptionally(new SocketBlockLinkIOException("Cannot read kernel response", e));
                        }
                    }
                }
                failAll(new SocketBlockLinkIOException("Kernel closed the link"));
            } catch (Exception e) {
                failAll(new SocketBlockLinkIOException("Kernel link broken", e));
            } finally {
                closed = true;
            }
        }

        private void failAll(IOException e) {
            List<Long> ids = new ArrayList<>(pending.keySet());
            for (Long id : ids) {
                Pending p = pending.remove(id);
                if (p != null) {
                    p.future.completeExceptionally(e);
                }
            }
        }

        private CompletableFuture<Object> send(Object request, Class<?> clazz) {
            CompletableFuture<Object> future = new CompletableFuture<>();
            if (!isAlive()) {
                future.completeExceptionally(new SocketBlockLinkIOException("Kernel link is not connected"));
                return future;
            }
            long id = nextId.incrementAndGet();
            pending.put(id, new Pending(future, clazz));
            future.whenComplete((r, t) -> pending.remove(id));
            JsonObject msg = new JsonObject();
            msg.addProperty("id", id);
            msg.add("request", JsonParser.parseString(JSON.json(request)));
            try {
                synchronized (this) {
                    out.write(msg.toString());
                    out.write("\n");
                    out.flush();
                }
            } catch (IOException e) {
                future.completeExceptionally(new SocketBlockLinkIOException("Cannot send request to kernel", e));
            }
            return future;
        }
    }

    public class AsyncLink {
        /** Sends the request; the future completes with fn applied to the response read as clazz. */
        @SuppressWarnings("unchecked")
        public <T, R> CompletableFuture<R> asyncSendRequest(Object request, Class<T> clazz, Function<T, R> fn) {
            return blockLink.send(request, clazz).thenApply(o -> fn.apply((T) o));
        }
    }

    private static final class Pending {
        final CompletableFuture<Object> future;
        final Class<?> clazz;

        Pending(CompletableFuture<Object> future, Class<?> clazz) {
            this.future = future;
            this.clazz = clazz;
        }
    }

    private static String stringOrNull(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static final Logger logger = Logger.getLogger("dku.kernel.link");
}
