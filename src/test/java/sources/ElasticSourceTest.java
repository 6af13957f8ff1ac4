/*
 * Tests ElasticSource against two servers, sharing the one static source between them. The first
 * test starts an embedded Elasticsearch node, logs from several threads and polls the day's index
 * until every entry is searchable, then checks each document's fields. The second uses a JDK HTTP
 * server that demands Basic credentials and rejects entries with 400 or 503. It checks the
 * Authorization header and that a refused entry does not stop the next one from being sent.
 */
package sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import elastic.EmbeddedElasticsearch;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.node.Node;
import org.junit.Test;

import utils.ESConfig;

public class ElasticSourceTest {
    /**
     * One source for every test: its single-thread executor runs all the send loops that init
     * starts, so no two loops drain the shared queue at once.
     */
    private static final ElasticSource source = new ElasticSource();

    @Test
    public void sendsInfoAndErrorsToTodaysIndex() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed again so the node can
        // bind that port itself.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Node node = EmbeddedElasticsearch.start(port);
        try (RestClient client = RestClient.builder(new HttpHost("127.0.0.1", port)).build()) {
            source.init(new ESConfig().setServerInfo("http://127.0.0.1:" + port).setAppName("test-app"));
            Exception failure = new IllegalStateException("boom");
            // Several threads log while the send loop drains the queue; no entry may be lost.
            Thread[] threads = new Thread[4];
            // Four threads each log 100 infos, and with the two errors below the index must end up
            // with exactly 402 documents.
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread(() -> {
                    for (int j = 0; j < 100; j++) {
                        source.info(ElasticSourceTest.class, "hello");
                    }
                });
                threads[i].start();
            }
            source.error(ElasticSourceTest.class, failure);
            source.error(ElasticSourceTest.class, "could not finish", failure);

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            df.setTimeZone(TimeZone.getTimeZone("Asia/Saigon"));
            // The index name is request_log- plus the current date as yyyyMMdd in the Asia/Saigon
            // zone. The source must name its daily index the same way, or the search finds
            // nothing.
            String index = "request_log-" + df.format(new Date());
            Request search = new Request("GET", "/" + index + "/_search");
            // With ignore_unavailable, a search made before the index exists returns no hits
            // instead of failing. A size of 1000 lifts the default page of 10 hits above the 402
            // expected.
            search.addParameter("ignore_unavailable", "true");
            search.addParameter("size", "1000");
            for (Thread thread : threads) {
                thread.join();
            }
            // Waits until the index that the first send creates can be searched.
            client.performRequest(new Request("GET", "/_cluster/health/" + index + "?wait_for_status=yellow"));
            JsonNode hits;
            int tries = 0;
            do {
                // Polls once a second for at most 30 tries, stopping early once all 402 hits are
                // visible.
                Thread.sleep(1000);
                hits = new ObjectMapper().readTree(client.performRequest(search).getEntity().getContent())
                        .path("hits").path("hits");
            } while (hits.size() < 402 && ++tries < 30);

            assertEquals(402, hits.size());
            Map<String, JsonNode> byTitle = new HashMap<>();
            for (JsonNode hit : hits) {
                JsonNode entry = hit.path("_source");
                assertEquals(ElasticSourceTest.class.getName(), entry.path("className").asText());
                assertEquals("test-app", entry.path("appName").asText());
                JsonNode message = entry.path("message");
                // An error's message is an object with a title and an exception, while an info's
                // message is plain text. Keying by either yields three keys, and the 400 identical
                // "hello" entries collapse into one.
                byTitle.put(message.isObject() ? message.path("title").asText() : message.asText(), entry);
            }
            assertEquals("INFO", byTitle.get("hello").path("type").asText());
            // With only an exception, the title is the exception's message "boom". With an
            // explicit message, the title is that message. Both store the full trace as text.
            for (String title : new String[]{"boom", "could not finish"}) {
                assertEquals("ERROR", byTitle.get(title).path("type").asText());
                assertTrue(byTitle.get(title).path("message").path("exception").asText()
                        .startsWith("java.lang.IllegalStateException: boom"));
            }
        } finally {
            node.close();
        }
    }

    @Test
    public void sendsBasicCredentialsAndSkipsARefusedEntry() throws Exception {
        // Copy-on-write lists are used because the server's handler threads add to them while the
        // test thread reads.
        List<String> authorizations = new CopyOnWriteArrayList<>();
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // A request without credentials gets 401 and a Basic challenge. So the first header
            // recorded must be the one the source sends with its configured user and password.
            if (authorization == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                exchange.sendResponseHeaders(401, -1);
            } else {
                authorizations.add(authorization);
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                bodies.add(body);
                // 403 lets the client's version check pass; a refused entry must not hold back the next.
                exchange.sendResponseHeaders(body.isEmpty() ? 403 : body.contains("refused") ? 400 : 503, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            source.init(new ESConfig().setServerInfo("http://127.0.0.1:" + server.getAddress().getPort())
                    .setUser("log-user").setPass("secret"));
            // The "refused" entry gets 400 and "hello" gets 503. The test passes only if "hello"
            // still reaches the server after the earlier entry was rejected.
            source.info(ElasticSourceTest.class, "refused");
            source.info(ElasticSourceTest.class, "hello");
            // Waits up to 100 × 100 ms, that is 10 seconds, for a request body containing "hello".
            for (int i = 0; i < 100 && !bodies.toString().contains("hello"); i++) {
                Thread.sleep(100);
            }
            // The expected header is "Basic " followed by the Base64 of user and password joined
            // by a colon, here log-user:secret.
            String expected = "Basic " + Base64.getEncoder()
                    .encodeToString("log-user:secret".getBytes(StandardCharsets.UTF_8));
            assertEquals(expected, authorizations.get(0));
            assertTrue(bodies.toString().contains("hello"));
        } finally {
            server.stop(0);
        }
    }
}
