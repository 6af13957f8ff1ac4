package utils;

// Đặt các hằng số như console, elastic ở đây
public class Config {
    /**
     * Must match the case label in SourceFactory.getSource.
     */
    public static final String ELASTIC_SOURCE = "elastic";
    public static final String CONSOLE_SOURCE = "console";
}
