/*
 * Picks a sink by name: "elastic" gives a new ElasticSource, any other name a ConsoleSource; a
 * null name throws NullPointerException from the string switch.
 */
package sources;

import utils.Config;

public class SourceFactory {
    public static final ISources getSource(String sourceName) {
        switch (sourceName) {
            case Config.ELASTIC_SOURCE: {
                return new ElasticSource();
            }
            default: return new ConsoleSource();
        }
    }
}
