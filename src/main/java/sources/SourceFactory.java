package sources;

public class SourceFactory {
    /**
     * Any name other than "elastic" gives a ConsoleSource. A null name throws NullPointerException
     * from the switch.
     */
    public static final ISources getSource(String sourceName) {
        switch (sourceName) {
            case "elastic": {
                return new ElasticSource();
            }
            default: return new ConsoleSource();
        }
    }
}
