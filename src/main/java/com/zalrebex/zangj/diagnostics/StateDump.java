package com.zalrebex.zangj.diagnostics;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Renders the named values it holds as a human-readable string,
 * one "name = value" line per entry.
 */
public class StateDump {
  /**
   * Lines come out in HashSet iteration order, which is unspecified and can differ from one dump
   * to the next.
   */
  private Set<NamedValue<?>> entries = Collections.synchronizedSet(new HashSet<NamedValue<?>>());

  @Override
  public String toString() {
      StringBuffer buffer = new StringBuffer();
      for (NamedValue<?> entry : entries) {
          buffer.append(entry.getName() + " = " + entry.getValue() + "\n");
      }
      return buffer.toString();
  }
}
