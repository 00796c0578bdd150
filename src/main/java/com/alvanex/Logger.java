package com.alvanex;

/**
 * A named log channel; LogFactory hands one out per class.
 */
public interface Logger {
}
