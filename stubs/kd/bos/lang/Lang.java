// Stand-in for the host report platform's class of this name.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * Always gives zh_CN in this stub, whereas the platform's Lang.get returns the language of the
     * current request context.
     */
    public static Lang get() {
        return zh_CN;
    }
}
