// Stand-in for the Spine 2.x event setup data, written from this project's calls (see README,
// "Stand-ins"): an event name with its default int, float and string.
package com.esotericsoftware.spine;

public class EventData {
    final String name;
    int intValue;
    float floatValue;
    String stringValue;

    /**
     * A null name is accepted here; Spine 2.x throws IllegalArgumentException.
     */
    public EventData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
