// Stand-in for the Spine 2.x slot blend modes, written from this project's calls (see README,
// "Stand-ins"): the GL blend factors each mode draws with.
package com.esotericsoftware.spine;

import com.badlogic.gdx.graphics.GL20;

public enum BlendMode {
    normal(GL20.GL_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA),
    additive(GL20.GL_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE),
    multiply(GL20.GL_DST_COLOR, GL20.GL_DST_COLOR, GL20.GL_ONE_MINUS_SRC_ALPHA),
    screen(GL20.GL_ONE, GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_COLOR);

    private final int source, sourcePremultipliedAlpha, dest;

    BlendMode(int source, int sourcePremultipliedAlpha, int dest) {
        this.source = source;
        this.sourcePremultipliedAlpha = sourcePremultipliedAlpha;
        this.dest = dest;
    }

    public int getSource(boolean premultipliedAlpha) {
        return premultipliedAlpha ? sourcePremultipliedAlpha : source;
    }

    public int getDest() {
        return dest;
    }
}
