// Stand-in for the host report platform's class of this name.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
