/*
 * Chooses whether SDK parse warnings are shown and whether the release is also verified; release
 * verification is set only together with showing warnings.
 */
package com.pelnelio.uc.cli.internal.model;

public enum ShowSdkWarnings
{
  DO_NOT_SHOW_WARNINGS(false, false),
  SHOW_ALL_WARNINGS(true, false),
  SHOW_ALL_WARNINGS_AND_VERIFY_RELEASE(true, true);

  private final boolean showWarnings;
  private final boolean verifyRelease;

  ShowSdkWarnings(boolean show, boolean verifyRelease)
  {
    showWarnings = show;
    this.verifyRelease = verifyRelease;
  }

  public boolean showWarningsWhilstParsing()
  {
    return showWarnings;
  }

  public boolean verifyRelease()
  {
    return verifyRelease;
  }
}
