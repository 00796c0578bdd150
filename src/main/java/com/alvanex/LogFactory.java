/*
 * Each call builds a new NamedLogger for the given class.
 */
package com.alvanex;

public final class LogFactory {

    public static Logger forClass(@SuppressWarnings("rawtypes") Class clss) {
        return new NamedLogger(clss);
    }
}
