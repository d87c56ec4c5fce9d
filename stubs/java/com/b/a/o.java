// Stand-in for an unidentified event-log library (not served): the level of an entry.
package com.b.a;

public enum o {
    Info
}
