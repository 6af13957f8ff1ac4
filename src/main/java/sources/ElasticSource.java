/*
 * Buffers log entries in a static queue and sends them to Elasticsearch from one background
 * thread. init must run first: it builds the client from an ESConfig, creates the queue and starts
 * loopSendLogs, while info and error only turn each call into a map and add it to the queue.
 * loopSendLogs indexes entries oldest first into a per-day index, then schedules itself again five
 * seconds later.
 */
package sources;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.rest.RestStatus;

import utils.ESConfig;
import utils.ErrorInfo;
import utils.LogInfo;

public class ElasticSource implements ISources {

    /**
     * Prefix of the daily index name; loopSendLogs appends the date as yyyyMMdd, giving
     * "request_log-" followed by eight digits.
     */
    private static final String INDEX_NAME = "request_log-";
    /**
     * Client, queue, options and config are static, so every instance shares them and the latest
     * init call wins.
     */
    private static RestHighLevelClient es;
    private ScheduledExecutorService executorService;
    private static Queue<Map<String, Object>> queue;
    private static Pattern pattern = Pattern.compile("#\\{([^\\}].*?)\\}");
    private static RequestOptions requestOptions;
    private static ESConfig globalESConfig;

    @Override
    public void init(Object config) {
        globalESConfig = (ESConfig) config;
        requestOptions = RequestOptions.DEFAULT.toBuilder().build();

        // HttpHost.create parses the server string, such as a scheme, host and port; connect
        // timeout is 3 seconds and socket timeout 60 seconds.
        RestClientBuilder builder = RestClient
                .builder(HttpHost.create(globalESConfig.getServerInfo()))
                .setRequestConfigCallback(rcb ->
                        rcb.setConnectTimeout(3000)
                                .setSocketTimeout(60000));

        // Basic authentication is set up only when a user is given; with the empty default,
        // requests carry no credentials.
        if (!StringUtils.isBlank(globalESConfig.getUser())) {
            CredentialsProvider cp = new BasicCredentialsProvider();
            cp.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(globalESConfig.getUser(), globalESConfig.getPass()));
            builder.setHttpClientConfigCallback(hcp -> hcp.setDefaultCredentialsProvider(cp));
        }

        // On a repeated init the previous client is closed first; a close failure is only printed
        // and a new client is still built.
        if (es != null) {
            try {
                es.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        es = new RestHighLevelClient(builder);
        // Application threads add while the send loop removes, so the queue is a concurrent one.
        queue = new ConcurrentLinkedQueue<>();
        // Created once per instance, so a later init on the same object reuses the same thread.
        if (executorService == null) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // The first drain starts at once; later runs are scheduled from loopSendLogs itself.
        executorService.schedule(() -> {
            loopSendLogs();
        }, 0, TimeUnit.SECONDS);
    }

    @Override
    public void info(Class clazz, Object message) {
        // Any failure, including a NullPointerException when init has not run and globalESConfig
        // is null, is printed and the entry is not queued, so logging never throws to the caller.
        try {
            ObjectMapper mapper = new ObjectMapper();
            LogInfo logInfo = new LogInfo();
            logInfo.setClassName(clazz.getName());
            logInfo.setType("INFO");
            logInfo.setMessage(message);
            logInfo.setAppName(globalESConfig.getAppName());
            logInfo.setT(new Date());
            Map<String, Object> mapData = mapper.convertValue(logInfo, Map.class);
            queue.add(mapData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void error(Class clazz, Throwable t) {
        try {
            ErrorInfo errorInfo = new ErrorInfo();
            // The exception's own message becomes the title and may be null.
            errorInfo.setTitle(t.getMessage());
            errorInfo.setException(ExceptionUtils.getStackTrace(t));
            ObjectMapper mapper = new ObjectMapper();
            LogInfo logInfo = new LogInfo();
            logInfo.setClassName(clazz.getName());
            logInfo.setType("ERROR");
            logInfo.setMessage(errorInfo);
            logInfo.setAppName(globalESConfig.getAppName());
            logInfo.setT(new Date());
            Map<String, Object> mapData = mapper.convertValue(logInfo, Map.class);
            queue.add(mapData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void error(Class clazz, String message, Throwable t) {
        try {
            ErrorInfo errorInfo = new ErrorInfo();
            // Same as the other error method, except the caller's message is the title.
            errorInfo.setTitle(message);
            errorInfo.setException(ExceptionUtils.getStackTrace(t));
            ObjectMapper mapper = new ObjectMapper();
            LogInfo logInfo = new LogInfo();
            logInfo.setClassName(clazz.getName());
            logInfo.setType("ERROR");
            logInfo.setMessage(errorInfo);
            logInfo.setAppName(globalESConfig.getAppName());
            logInfo.setT(new Date());
            Map<String, Object> mapData = mapper.convertValue(logInfo, Map.class);
            queue.add(mapData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loopSendLogs() {
        System.out.println("loopSendLogs");
        // Made anew on each run; the zone decides where the day boundary falls, so index names
        // follow that zone's calendar rather than the JVM default.
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Saigon"));
        while (queue != null && queue.size() > 0 && es != null) {
            try {
                // Peek leaves the entry in place until indexing succeeds, so a failure keeps it at
                // the head.
                Map<String, Object> data = queue.peek();//lấy phần tử ở đầu
                if (data != null) {
                    // The date is taken per entry, so a run that crosses midnight in that zone
                    // sends later entries to the next day's index.
                    String curDate = df.format(new Date());
                    String indexName = INDEX_NAME + curDate;
                    IndexRequest request = new IndexRequest(indexName).source(data);
                    es.index(request, requestOptions);
                    queue.remove();
                    System.out.println("Push log success");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // The server refused this entry itself (a 4xx other than 429), so it is dropped and
                // the rest are still sent.
                if (ex instanceof ElasticsearchStatusException refused
                        && refused.status().getStatus() < 500
                        && refused.status() != RestStatus.TOO_MANY_REQUESTS) {
                    queue.remove();
                    continue;
                }
                // Stops after any other failure instead of retrying at once. The same entry is
                // tried again in the next run.
                break;
            }
        }
        // Rescheduled after every run, whether the queue emptied or a failure broke the loop, so
        // an entry that failed waits five seconds before its retry.
        executorService.schedule(() -> {
            loopSendLogs();
        }, 5, TimeUnit.SECONDS);
    }
}
