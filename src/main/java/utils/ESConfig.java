/*
 * Holds the Elasticsearch server, credentials and app name that ElasticSource reads in init and on
 * each log call; setters return this so calls can be chained.
 */
package utils;

public class ESConfig {
    /**
     * Every field defaults to an empty string, so an unset user leaves authentication off.
     */
    private String serverInfo = "";
    private String user = "";
    private String pass = "";
    private String appName = "";

    public String getServerInfo() {
        return serverInfo;
    }

    public ESConfig setServerInfo(String serverInfo) {
        this.serverInfo = serverInfo;
        return this;
    }

    public String getUser() {
        return user;
    }

    public ESConfig setUser(String user) {
        this.user = user;
        return this;
    }

    public String getPass() {
        return pass;
    }

    public ESConfig setPass(String pass) {
        this.pass = pass;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public ESConfig setAppName(String appName) {
        this.appName = appName;
        return this;
    }
}
