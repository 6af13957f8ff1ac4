/*
 * Holds one log entry's class name, type, message, app name and a Date in a mutable bean. Each
 * setter returns the same object, so an entry can be built in one chained expression. No setter
 * checks its argument, so any field may be left null.
 */
package utils;

import java.util.Date;

/**
 * One log entry as ElasticSource queues it. Message is the caller's object for INFO and an
 * ErrorInfo for ERROR.
 */
public class LogInfo {
    private String className;
    private String type;
    private Object message;
    private String appName;
    private Date t;

    public String getClassName() {
        return className;
    }

    public LogInfo setClassName(String className) {
        this.className = className;
        return this;
    }

    public String getType() {
        return type;
    }

    public LogInfo setType(String type) {
        this.type = type;
        return this;
    }

    public Object getMessage() {
        return message;
    }

    public LogInfo setMessage(Object message) {
        this.message = message;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public LogInfo setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public Date getT() {
        return t;
    }

    public LogInfo setT(Date t) {
        this.t = t;
        return this;
    }
}
