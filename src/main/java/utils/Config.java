package utils;

// Đặt các hằng số như console, elastic ở đây
public class Config {
    public static final String ELASTIC_SOURCE = "elastic";
    public static final String CONSOLE_SOURCE = "console";
}
