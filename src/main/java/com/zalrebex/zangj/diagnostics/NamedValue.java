package com.zalrebex.zangj.diagnostics;

/**
 * A value under a name, as StateDump lists it ("name = value").
 */
public class NamedValue<T> {
  private final String name;
  private final T value;

  public NamedValue(String name, T value) {
      this.name = name;
      this.value = value;
  }

  public String getName() {
      return name;
  }

  public T getValue() {
      return value;
  }
}
