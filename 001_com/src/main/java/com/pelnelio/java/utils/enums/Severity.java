/*
 * Three message levels, declared in order from INFO to ERROR.
 */
package com.pelnelio.java.utils.enums;

public enum Severity {
    INFO, WARNING, ERROR
}
