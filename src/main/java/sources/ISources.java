/*
 * Contract shared by log sinks: init with a config, then info and error calls; both
 * implementations use it in raw form with Object.
 */
package sources;

public interface ISources<T> {
    void init(T config);

    void info(Class clazz, Object message);

    void error(Class clazz, Throwable t);

    void error(Class clazz, String message, Throwable t);
}
