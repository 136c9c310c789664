// Stand-in for the Kingdee Cosmic platform (kd.bos): the logger interface ("{}" in a message takes the next argument), members this app calls only.
package kd.bos.logging;

public interface Log {
    boolean isInfoEnabled();

    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    void error(String format, Object... args);
}
