package com.pelnelio.uc.cli.interactive.persist;

/**
 * Whether sdk parse warnings are shown. The constants are lower case because picocli prints them as
 * the accepted values of 'slc configuration warning toggle'.
 */
public enum PersistWarningEnum {
  on,
  silent
}
