/*
 * Tests RemoteRequestHandler against a real local HttpServer that the test starts and stops around
 * each case. ItemRequest points a GET at a path of that server and expects an Item, and Recorder
 * keeps whichever listener callback arrives. The cases check a JSON answer turned into an Item, a
 * 404 reported with its code, file uploads reaching the server byte for byte, and a refused
 * connection reported as a connection error.
 */
package com.beardedhen.common.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.beardedhen.common.remote.request.BaseFileUploadRequest;
import com.beardedhen.common.remote.request.BaseMultipartRequest;
import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteRequestHandlerTest {

    /**
     * The field names match the keys of the JSON that the "/item" context answers with.
     */
    static class Item {
        String name;
        int count;
    }

    static class ItemRequest extends BaseRequest {
        private final String path;

        ItemRequest(String host, String path) {
            super(host);
            this.path = path;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public HttpMethod getMethod() {
            return HttpMethod.GET;
        }

        @Override
        public Class<?> getResponseClass() {
            return Item.class;
        }
    }

    /**
     * Only the last success or failure is kept, so a test that reuses one Recorder sees the latest
     * call.
     */
    static class Recorder implements RemoteResponseListener<Item> {
        Item response;
        RemoteRequestFailureParams failure;

        @Override
        public void responseSuccess(Item response) {
            this.response = response;
        }

        @Override
        public void responseFailure(RemoteRequestFailureParams params) {
            this.failure = params;
        }
    }

    private HttpServer server;
    private String host;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; host is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/item", exchange -> {
            byte[] body = "{\"name\":\"tea\",\"count\":3}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void jsonAnswerReachesResponseSuccessDeserialised() throws Exception {
        Recorder recorder = new Recorder();
        RemoteTaskAsync<Item> task = new RemoteRequestHandler<Item>().processRequest(context,
                new ItemRequest(host, "/item"), recorder, new JSONSerialiser(), true);

        // The task's get() waits up to ten seconds for the background work; idling the main looper
        // afterwards delivers any callback the handler posted there.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(recorder.failure);
        assertEquals("tea", recorder.response.name);
        assertEquals(3, recorder.response.count);
    }

    @Test
    public void httpErrorStatusReachesResponseFailureWithItsCode() {
        Recorder recorder = new Recorder();
        // No context is registered for "/nothing", so the server answers 404. The assertions
        // follow the call directly, so the test expects the callback to have arrived by the time
        // this overload returns.
        new RemoteRequestHandler<Item>().processRequest(context, new ItemRequest(host, "/nothing"),
                recorder, new JSONSerialiser(), false, false, true);

        assertNull(recorder.response);
        assertEquals(404, recorder.failure.getStatusCode());
        assertFalse(recorder.failure.isConnectionError());
    }

    @Test
    public void uploadedFileReachesTheServerWithItsOwnBytesOnly() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        server.createContext("/upload", exchange -> {
            // ISO-8859-1 maps each byte to exactly one char, so the body is compared byte for byte
            // whatever its encoding.
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // The non-ASCII name lets the test check that only the file's own bytes follow the part
        // headers.
        File file = new File(context.getFilesDir(), "men\u00fc.txt");
        Files.write(file.toPath(), "tea\n".getBytes(StandardCharsets.UTF_8));
        // The blank line ends the part headers, then come the file's bytes "tea\n", a CRLF and the
        // closing boundary "--abcdefghijk1234--" that the test expects both request types to use.
        String fileThenClosingBoundary = "\r\n\r\ntea\n\r\n--abcdefghijk1234--\r\n";

        Recorder recorder = new Recorder();
        new RemoteRequestHandler<Item>().processRequest(context, new BaseFileUploadRequest(host, file, "text/plain") {
            public String getPath() {
                return "/upload";
            }

            public HttpMethod getMethod() {
                return HttpMethod.POST;
            }

            public Class<?> getResponseClass() {
                return null;
            }
        }, recorder, null, false, false, true);
        assertNull(recorder.failure);
        assertTrue(received.get().endsWith(fileThenClosingBoundary));

        BaseMultipartRequest multipart = new BaseMultipartRequest(host) {
            public String getPath() {
                return "/upload";
            }

            public Class<?> getResponseClass() {
                return null;
            }
        };
        // The same file is sent again as one part of a multipart request; received now holds this
        // second body, so the check after it tests only this request.
        multipart.addPart(multipart.new FilePart(file, "text/plain", "menu"));
        new RemoteRequestHandler<Item>().processRequest(context, multipart, recorder, null, false, false, true);
        assertNull(recorder.failure);
        assertTrue(received.get().endsWith(fileThenClosingBoundary));
    }

    @Test
    public void refusedConnectionIsAConnectionError() throws Exception {
        int closedPort;
        // Opening a socket on port 0 and closing it at once leaves a freshly freed port with no
        // listener in this test, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Recorder recorder = new Recorder();
        new RemoteRequestHandler<Item>().processRequest(context,
                new ItemRequest("http://127.0.0.1:" + closedPort, "/item"), recorder,
                new JSONSerialiser(), false, false, true);

        assertNull(recorder.response);
        // A refused connection has no HTTP status, so the failure should be marked as a connection
        // error.
        assertTrue(recorder.failure.isConnectionError());
    }
}
