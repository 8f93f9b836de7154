// Stand-in for the host report platform's class of this name.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(Throwable e);
}
