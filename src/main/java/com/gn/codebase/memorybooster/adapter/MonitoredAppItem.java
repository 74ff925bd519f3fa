/*
 * Adds GCM use and last-used time to an app list item.
 */
package com.gn.codebase.memorybooster.adapter;

public final class MonitoredAppItem extends AppItem
{
  public boolean usesGcm;
  /** Last used time */
  public long lastUsedTime;
}
