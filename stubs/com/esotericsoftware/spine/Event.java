// Stand-in for the Spine 2.x event, written from this project's calls (see README, "Stand-ins"):
// one key of an animation's event timeline; values default to the EventData's.
package com.esotericsoftware.spine;

public class Event {
    final EventData data;
    final float time;
    int intValue;
    float floatValue;
    String stringValue;

    public Event(float time, EventData data) {
        this.time = time;
        this.data = data;
        intValue = data.intValue;
        floatValue = data.floatValue;
        stringValue = data.stringValue;
    }

    public EventData getData() {
        return data;
    }

    public int getInt() {
        return intValue;
    }

    public float getFloat() {
        return floatValue;
    }

    public String getString() {
        return stringValue;
    }

    public String toString() {
        return data.name;
    }
}
