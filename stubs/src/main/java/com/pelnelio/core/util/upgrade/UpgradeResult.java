// Stand-in for the host platform: the result of one upgrade step.
package com.pelnelio.core.util.upgrade;

public class UpgradeResult {
}
