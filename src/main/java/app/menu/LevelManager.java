/*
 * Keeps the current map and stage in static fields and resolves each stage to a file path; a stage
 * counts as loaded only when its file exists, and only then is it saved as the last stage.
 */
package app.menu;

import com.branora.resource.GameSetting;

public final class LevelManager {

    /**
     * Set only by loadStage from the map's terrain slot count, so it is 0 before any load.
     */
    private static int stageCount;
    public static int currentMap;
    public static int currentStage;

    public static final int[] bonusCoins = {
        0, 1000, 0, 0, -15000
    };

    public static final int[] unlockCosts = {
        0, 5000, 50000, 50000, 100000
    };
    public static String racerPath = "racer/racer.bin";

    public static final String[] jointNames = {
        "joint_taytrai_xe",
        "joint_tayphai_xe",
        "joint_chantrai_xe",
        "joint_chanphai_xe",
    };
    public static String currentMapPath;
    public static String currentMapName = "map0";

    public static void advanceStage() {
        // On the last stage, wrap around to the first stage of the current map.
        if (currentStage >= stageCount - 1) {
            // A failed wrap still leaves currentStage at 0, so the loop below then tries stages 1
            // onward.
            if (loadStage(currentMap, 0)) {
                return;
            }
        }
        while (currentStage < stageCount - 1) {
            currentStage++;
            if (loadStage(currentMap, currentStage)) {
                return;
            }
        }
        // Nothing could be loaded: fall back to the very first stage.
        loadStage(0, 0);
    }

    /**
     * Map, stage and stageCount change even when the file is missing and false is returned.
     */
    public static boolean loadStage(int mapIndex, int stageIndex) {
        currentMap = mapIndex;
        currentStage = stageIndex;
        stageCount = GameSetting.getInstance().getTerrainSlots(currentMap);
        String mapName = "maps" + mapIndex;
        String folder = MainGame.basePath + mapName;
        // Holds the full folder path, replacing the initial "map0".
        currentMapName = folder;
        // Files number from 1: map 2, stage 0 resolves to basePath + "maps2/map1.bin".
        String stageName = "map" + (currentStage + 1);
        currentMapPath = folder + "/" + stageName + ".bin";
        if (util.AssetChecker.exists(currentMapPath)) {
            GameSetting.getInstance().setLastStage(currentMap, currentStage);
            return true;
        }
        return false;
    }

    public static boolean isFinalStage() {
        return currentStage == stageCount - 1;
    }
}
