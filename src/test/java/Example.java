import sources.ISources;
import sources.SourceFactory;
import utils.Config;
import utils.ESConfig;

/**
 * The README example. Arguments: the source name, then for elastic the server URL and an optional
 * user and password.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ESConfig config = new ESConfig().setAppName("example");
        if (args.length > 1) {
            config.setServerInfo(args[1]);
        }
        // User and password are set only as a pair; a user given without a password is ignored.
        if (args.length > 3) {
            config.setUser(args[2]).setPass(args[3]);
        }
        // args[0] is always read, so running with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        ISources source = SourceFactory.getSource(args[0]);
        source.init(config);
        Exception failure = new IllegalStateException("Something went wrong");
        source.info(Example.class, "Hello from the example");
        source.error(Example.class, failure);
        source.error(Example.class, "The example could not finish", failure);
        if (Config.ELASTIC_SOURCE.equals(args[0])) {
            // The send loop runs every 5 seconds; this waits for one pass.
            Thread.sleep(6000);
        }
        System.exit(0);
    }
}
