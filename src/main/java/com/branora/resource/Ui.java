/*
 * Holds named layout data: the stage button positions for each terrain, bike entries and initial
 * bike values, plus a design resolution of 1280 by 768. init must run before the maps are used,
 * because they start out null.
 */
package com.branora.resource;

import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.List;

public class Ui {
    /**
     * Prefix for stageButtonPos keys; GameSetting builds the same "terrain" + id keys from a
     * literal.
     */
    public static final String TERRAIN = "terrain";
    public HashMap<String, List<Vector2>> stageButtonPos;
    public HashMap<String, String> bikes;
    public HashMap<String, Integer> bikeinit;
    public int screen_design_w = 1280;
    public int screen_design_h = 768;
    public void init() {
        stageButtonPos = new HashMap<String, List<Vector2>>();
        bikes = new HashMap<String, String>();
        bikeinit = new HashMap<String, Integer>();
    }
}
