// Stand-in for the Spine 2.x runtime's attachment base type, written from this project's calls
// (see README, "Stand-ins"): a named thing a slot can show.
package com.esotericsoftware.spine.attachments;

public abstract class Attachment {
    final String name;

    /**
     * A null name is accepted here; Spine 2.x throws.
     */
    public Attachment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
