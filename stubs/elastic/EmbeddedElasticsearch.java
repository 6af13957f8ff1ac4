package elastic;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Not part of the library: a real Elasticsearch 7.17 node started inside the JVM, for the tests
 * and the README example. It is a single-node cluster on 127.0.0.1 with its data under a temporary
 * folder, and it holds the request_log index template from src/main/resources.
 */
public class EmbeddedElasticsearch extends Node {

    private EmbeddedElasticsearch(Environment environment) {
        super(environment, Collections.singletonList(Netty4Plugin.class), true);
    }

    /**
     * Starts a node that answers HTTP on the given port and puts the index template into it.
     */
    public static Node start(int httpPort) throws Exception {
        Settings settings = Settings.builder()
                .put("path.home", Files.createTempDirectory("elastic").toString())
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .build();
        Node node = new EmbeddedElasticsearch(InternalSettingsPreparer
                .prepareEnvironment(settings, Collections.emptyMap(), null, () -> "embedded")).start();
        try (RestClient client = RestClient.builder(new HttpHost("127.0.0.1", httpPort)).build();
             InputStream template = EmbeddedElasticsearch.class.getResourceAsStream("/request_log-template.json")) {
            Request request = new Request("PUT", "/_index_template/request_log");
            request.setJsonEntity(new String(template.readAllBytes(), StandardCharsets.UTF_8));
            client.performRequest(request);
        }
        return node;
    }

    /**
     * Runs a node on the port given as the first argument, 9200 by default, until the process is
     * stopped.
     */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        start(httpPort);
        System.out.println("Elasticsearch is running on http://127.0.0.1:" + httpPort);
        // The main thread joins itself, which never returns, so the node runs until the process is
        // killed.
        Thread.currentThread().join();
    }
}
