/*
 * Keeps the player's settings and progress in a single, lazily created instance backed by two
 * libGDX Preferences stores. getInstance reads audio and control settings from one store and a
 * JSON state from the other. It then brings the per-bike upgrade arrays and the per-terrain
 * records in line with the stage layout in MainGame.ui, and sets LevelManager.racerPath for the
 * selected bike. Setters mark the settings or the state dirty only when a value changes, and
 * saveSettings, saveState or saveAll write back only the store that is dirty.
 * MainGame.ui.stageButtonPos must be filled before the first getInstance call.
 */
package com.branora.resource;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Json;

import app.menu.LevelManager;
import app.menu.MainGame;
import util.AssetChecker;
import game.physics.ByteScrambler;

import java.util.ArrayList;
import java.util.List;

public final class GameSetting {
    private static GameSetting instance;
    /**
     * Per-bike arrays indexed by bike type; getInstance and selectBike keep all five at the same
     * length.
     */
    private int[] bikeLocks;
    private float totalDistance;
    private int[] engineLevels;
    private int[] suspensionLevels;
    private int[] tiresLevels;
    private int[] handleLevels;
    private StateSave stateSave;
    /**
     * settingsDirty guards saveSettings and stateDirty guards saveState, so a save with nothing
     * changed writes nothing.
     */
    private boolean settingsDirty = false;
    private int lastTerrain = 0;
    /**
     * Cached text of totalCoin; setTotalCoin refreshes it and getTotalCoinText builds it on
     * demand.
     */
    String totalCoinText;
    private float musicVolume = 0.8f;
    private float soundVolume = 0.8f;
    private int controlMode = 1;
    private float accelerometerAdjust = 0f;
    private float accelerometerSensitivity = 4f;
    private int totalDead = 0;
    private long totalCoin = 0;
    private int bikeType = 0;
    List<TerrainState> terrains = new ArrayList<>();
    boolean stateDirty = false;
    boolean soundOn = true;
    boolean musicOn = true;
    private Preferences settingsPrefs;
    private Preferences statePrefs;
    private Json json = new Json();

    private GameSetting() {
    }

    /**
     * Does nothing before the first getInstance call; after that, each store is written only if
     * its own dirty flag is set.
     */
    public static void saveAll() {
        if (instance == null) return;
        instance.saveState();
        instance.saveSettings();
    }

    public static void release() {
        // Drops the reference without saving, so unsaved changes are lost unless saveAll ran
        // first.
        if (instance != null) {
            instance = null;
        }
    }

    public static GameSetting getInstance() {
        if (instance == null) {
            instance = new GameSetting();
            instance.settingsPrefs = Gdx.app.getPreferences("smotorSetting");
            instance.statePrefs = Gdx.app.getPreferences("smotorState");
            // Cargar configuraci\u00f3n
            instance.musicOn = instance.settingsPrefs.getBoolean("music", true);
            instance.soundOn = instance.settingsPrefs.getBoolean("sound", true);
            instance.musicVolume = instance.settingsPrefs.getFloat("musicvol", 0.8f);
            instance.soundVolume = instance.settingsPrefs.getFloat("soundvol", 0.8f);
            // When no control mode has been saved, desktop starts in mode 3 and every other
            // platform in mode 1.
            instance.controlMode = instance.settingsPrefs.getInteger("controlmode", Gdx.app.getType() == Application.ApplicationType.Desktop ? 3 : 1);
            instance.accelerometerAdjust = instance.settingsPrefs.getFloat("accelermetoradj", 0f);
            instance.accelerometerSensitivity = instance.settingsPrefs.getFloat("accelermetorsensiv", 4f);

            // Carga el estado almacenado
            String stateStr = instance.statePrefs.getString("stateSave", null);
            if (null != stateStr) {
                try {
                    // Applies saveState's steps in reverse order with the same key: decode, then
                    // scramble. Any failure, including unreadable JSON, falls back to a fresh
                    // StateSave.
                    byte[] secureBytes = ByteScrambler.decode(stateStr).getBytes();
                    byte[] ret = secureBytes.clone();
                    ByteScrambler.scramble(secureBytes, ret, (ByteScrambler.keyPrefix + "0a9sd89h3b").getBytes());
                    String decoded = new String(ret);
                    instance.stateSave = instance.json.fromJson(StateSave.class, decoded);
                } catch (Exception e) {
                    instance.stateSave = new StateSave();
                }
            } else {
                instance.stateSave = new StateSave();
            }
            // Values are copied out of stateSave so the setters work on these fields; saveState
            // copies them back before writing.
            instance.lastTerrain = instance.stateSave.lastTerrain;
            instance.terrains = instance.stateSave.terrains;
            instance.totalCoin = instance.stateSave.totalCoin;
            instance.totalDistance = instance.stateSave.totalDistance;

            instance.engineLevels = instance.stateSave.state_engine;
            instance.suspensionLevels = instance.stateSave.state_suspension;
            instance.tiresLevels = instance.stateSave.state_tires;
            instance.handleLevels = instance.stateSave.state_handle;

            instance.bikeType = instance.stateSave.bikeType;
            instance.bikeLocks = instance.stateSave.state_bike_lock;
            instance.totalDead = instance.stateSave.total_dead;
            // If the five arrays differ in length, all five are replaced by zeroed arrays of the
            // longest length, which drops saved levels and unlocks. For example, lengths 3, 3, 3,
            // 3, 2 give five zeroed arrays of length 3.
            int lenFixed = Math.max(Math.max(Math.max(Math.max(instance.engineLevels.length, instance.suspensionLevels.length), instance.tiresLevels.length), instance.handleLevels.length), instance.bikeLocks.length);
            int lenMin = Math.min(Math.min(Math.min(Math.min(instance.engineLevels.length, instance.suspensionLevels.length), instance.tiresLevels.length), instance.handleLevels.length), instance.bikeLocks.length);
            if (lenFixed != lenMin) {
                instance.engineLevels = new int[lenFixed];
                instance.suspensionLevels = new int[lenFixed];
                instance.tiresLevels = new int[lenFixed];
                instance.handleLevels = new int[lenFixed];
                instance.bikeLocks = new int[lenFixed];
            }
            // The terrain count is the number of layout entries minus one; for example, 5 entries
            // give terrains 0 to 3. Missing records are added with the slot count of the matching
            // "terrainN" list minus one, or 0 slots when there is no such list.
            int maxTerrains = MainGame.ui.stageButtonPos.size() - 1;
            while (instance.terrains.size() < maxTerrains) {
                TerrainState st = new TerrainState();
                int id = instance.terrains.size();
                List<Vector2> slots = MainGame.ui.stageButtonPos.get("terrain" + id);
                st.setParams(id, slots != null ? (slots.size() - 1) : 0);
                instance.terrains.add(st);
            }
            // A record whose time or star array does not match the layout's slot count is rebuilt
            // by setParams. This clears its progress and its unlock flag, except on terrain 0.
            for (int i = 0; i < maxTerrains; i++) {
                List<Vector2> slots = MainGame.ui.stageButtonPos.get("terrain" + i);
                int slotCount = (slots != null) ? (slots.size() - 1) : 0;
                TerrainState ts = instance.terrains.get(i);
                if (ts.st == null || ts.sta == null
                        || ts.st.length != slotCount || ts.sta.length != slotCount) {
                    ts.setParams(i, slotCount);
                }
            }
            // The racer file path depends on the bike type, so it is set here and again whenever
            // selectBike succeeds.
            LevelManager.racerPath = MainGame.assetPath + "racer" + instance.bikeType + "/racer.bin";
        }
        return instance;
    }

    /**
     * Levels are read back capped at 15; an unknown bike or a missing array reads as 0.
     */
    public final int getTiresLevel(int bike) {
        if (tiresLevels == null) {
            return 0;
        }
        if (bike < 0 || bike >= tiresLevels.length) {
            return 0;
        }
        return Math.min(15, tiresLevels[bike]);
    }

    public final int getTerrainSlots(int terrainID) {
        if (terrainID < 0 || terrainID >= terrains.size()) return 0;
        return terrains.get(terrainID).ts;
    }

    public final boolean isBikeUnlocked(int bikeType) {
        // Bike 0 always counts as unlocked. Bikes 0 to 4 also count when their entry in
        // LevelManager.unlockCosts is 0, and any bike counts when its bikeLocks entry is non-zero.
        return bikeType == 0 || (bikeType >= 0 && bikeType < 5 && LevelManager.unlockCosts[bikeType] == 0)
                || (bikeType < bikeLocks.length && bikeLocks[bikeType] != 0);
    }

    public final boolean isTerrainUnlocked(int id) {
        return id >= 0 && id < terrains.size() && terrains.get(id).ul;
    }

    /**
     * Clears the flag, copies the fields into stateSave, turns it into JSON, scrambles the bytes
     * with the same key used when loading, encodes the result, then stores and flushes it.
     */
    public final void saveState() {
        if (!stateDirty) return;
        stateDirty = false;
        stateSave.lastTerrain = lastTerrain;
        stateSave.terrains = terrains;
        stateSave.totalCoin = totalCoin;
        stateSave.totalDistance = totalDistance;
        stateSave.bikeType = bikeType;
        stateSave.state_engine = engineLevels;
        stateSave.state_suspension = suspensionLevels;
        stateSave.state_tires = tiresLevels;
        stateSave.state_handle = handleLevels;
        stateSave.total_dead = totalDead;
        stateSave.state_bike_lock = bikeLocks;
        String dataStr = json.toJson(stateSave);
        // getBytes here and new String on load both use the platform's default charset, so both
        // sides decode the bytes the same way.
        byte[] secureBytes = dataStr.getBytes();
        byte[] ret = secureBytes.clone();
        ByteScrambler.scramble(secureBytes, ret, (ByteScrambler.keyPrefix + "0a9sd89h3b").getBytes());
        String encoded = ByteScrambler.encode(new String(ret));
        statePrefs.putString("stateSave", encoded);
        statePrefs.flush();
    }

    public final void saveSettings() {
        if (!settingsDirty) return;
        settingsDirty = false;
        settingsPrefs.putBoolean("music", musicOn);
        settingsPrefs.putBoolean("sound", soundOn);
        settingsPrefs.putFloat("musicvol", musicVolume);
        settingsPrefs.putFloat("soundvol", soundVolume);
        settingsPrefs.putInteger("controlmode", controlMode);
        settingsPrefs.putFloat("accelermetoradj", accelerometerAdjust);
        settingsPrefs.putFloat("accelermetorsensiv", accelerometerSensitivity);
        settingsPrefs.flush();
    }

    /**
     * Returns false when the type is already selected, or when its racer.bin does not exist; in
     * that second case racerPath is set back to the current bike. On success, the five arrays are
     * grown to type + 1 when needed, keeping existing entries. For example, selecting bike 4 with
     * arrays of length 2 gives length 5 with entries 2 and 3 set to zero.
     */
    public final boolean selectBike(int type) {
        if (type == bikeType) return false;
        LevelManager.racerPath = MainGame.assetPath + "racer" + type + "/racer.bin";
        if (!AssetChecker.exists(LevelManager.racerPath)) {
            LevelManager.racerPath = MainGame.assetPath + "racer" + bikeType + "/racer.bin";
            return false;
        }
        bikeType = type;
        stateDirty = true;
        if (type >= engineLevels.length) {
            int[] old = engineLevels.clone();
            engineLevels = new int[bikeType + 1];
            for (int i = 0; i < old.length; i++) engineLevels[i] = old[i];
            old = suspensionLevels.clone();
            suspensionLevels = new int[bikeType + 1];
            for (int i = 0; i < old.length; i++) suspensionLevels[i] = old[i];
            old = tiresLevels.clone();
            tiresLevels = new int[bikeType + 1];
            for (int i = 0; i < old.length; i++) tiresLevels[i] = old[i];
            old = handleLevels.clone();
            handleLevels = new int[bikeType + 1];
            for (int i = 0; i < old.length; i++) handleLevels[i] = old[i];
            old = bikeLocks.clone();
            bikeLocks = new int[bikeType + 1];
            for (int i = 0; i < old.length; i++) bikeLocks[i] = old[i];
        }
        // The selected bike is recorded as unlocked.
        bikeLocks[type] = 1;
        return true;
    }

    public final void clearBikeLock(int type) {
        // A missing array or an out-of-range type is ignored.
        if (bikeLocks == null) return;
        if (type >= bikeLocks.length) return;
        bikeLocks[type] = 0;
    }

    public final void setControlMode(int mode) {
        // The dirty flag compares against the requested value; the stored value is then forced
        // into 1 to 3.
        if (controlMode != mode) {
            settingsDirty = true;
        }
        controlMode = mode;
        if (controlMode != 1 && controlMode != 2 && controlMode != 3) {
            controlMode = 1; // Default to standard if invalid
        }
    }

    public final void setLastStage(int terrainID, int slot) {
        // Setters and getters that take a terrain id ignore ids outside the terrain list.
        if (terrainID < 0 || terrainID >= terrains.size()) return;
        if (terrains.get(terrainID).ls != slot) {
            stateDirty = true;
        }
        terrains.get(terrainID).ls = slot;
    }

    public final void setLastTerrain(int terrain) {
        if (terrain < 0 || terrain >= terrains.size()) return;
        if (lastTerrain != terrain) {
            stateDirty = true;
        }
        lastTerrain = terrain;
    }

    public final void setMusicOn(boolean on) {
        if (musicOn != on) {
            settingsDirty = true;
        }
        musicOn = on;
    }

    public final void setMusicVolume(float vol) {
        if (musicVolume != vol) {
            settingsDirty = true;
        }
        musicVolume = vol;
    }

    public final void setSoundOn(boolean on) {
        if (soundOn != on) {
            settingsDirty = true;
        }
        soundOn = on;
    }

    public final void setSoundVolume(float vol) {
        if (soundVolume != vol) {
            settingsDirty = true;
        }
        soundVolume = vol;
    }

    public final void unlockTerrain(int terrainID) {
        if (terrainID < 0 || terrainID >= terrains.size()) return;
        if (!terrains.get(terrainID).ul) {
            stateDirty = true;
        }
        terrains.get(terrainID).ul = true;
    }

    public final boolean isTerrainCompleted(int terrainID) {
        if (terrainID < 0 || terrainID >= terrains.size()) return false;
        return terrains.get(terrainID).isCompleted();
    }

    public final void setEngineLevel(int level) {
        // Upgrade setters write the current bike's entry without a bounds check, so they rely on
        // getInstance and selectBike sizing the arrays to cover bikeType.
        if (engineLevels[bikeType] != level) {
            stateDirty = true;
        }
        engineLevels[bikeType] = level;
    }

    public final void setHandleLevel(int level) {
        if (handleLevels[bikeType] != level) {
            stateDirty = true;
        }
        handleLevels[bikeType] = level;
    }

    public final boolean canAffordUpgrade() {
        // Check upgrades in order: Tires, Engine, Handle, Suspension
        int level = getCurrentTiresLevel();
        if (level < 15) {
            if ((level + 1) * 10 * (level + 1) <= totalCoin) {
                return true;
            }
        }
        level = getCurrentEngineLevel();
        if (level < 15) {
            if ((level + 1) * 40 * (level + 1) <= totalCoin) {
                return true;
            }
        }
        level = getCurrentHandleLevel();
        if (level < 15) {
            if ((level + 1) * 20 * (level + 1) <= totalCoin) {
                return true;
            }
        }
        level = getCurrentSuspensionLevel();
        if (level < 15) {
            return (level + 1) * 5 * (level + 1) <= totalCoin;
        }
        return false;
    }

    public final void setTerrainResult(int terrainID, int slot, float time, int stars) {
        if (terrainID < 0 || terrainID >= terrains.size()) return;
        // Negative times are ignored.
        if (time < 0f) return;
        stateDirty = true;
            TerrainState ts = terrains.get(terrainID);
        if (slot < 0 || slot >= ts.ts) return;
        // A negative entry means the slot was never played, so it now counts as completed. An
        // existing positive time is replaced only by an equal or faster one. A zero entry is
        // overwritten without changing the count.
        if (ts.st[slot] < 0f) {
                ts.sc++;
            } else if (ts.st[slot] > 0f) {
                if (time > ts.st[slot]) return;
            } 
            ts.sta[slot] = stars;
            ts.st[slot] = time;
            ts.ls = slot;
            // Keeps the completed count and the last slot within the slot count.
            ts.checkValid();
    }

    public final void setSuspensionLevel(int level) {
        if (suspensionLevels[bikeType] != level) {
            stateDirty = true;
        }
        suspensionLevels[bikeType] = level;
    }

    public final void setTiresLevel(int level) {
        if (tiresLevels[bikeType] != level) {
            stateDirty = true;
        }
        tiresLevels[bikeType] = level;
    }

    public final void setTotalCoin(long coin) {
        if (totalCoin != coin) {
            stateDirty = true;
        }
        totalCoin = coin;
        totalCoinText = String.valueOf(coin);
    }

    public final void setTotalDead(int dead) {
        // Marks the state dirty even when the value is unchanged.
        totalDead = dead;
        stateDirty = true;
    }

    /**
     * The mean of the four capped levels as a share of 15, truncated; for example, levels 15, 15,
     * 0 and 0 give 100 * 2 / 4 = 50.
     */
    public final int getBikeProgressPercent(int bike) {
        float progress = getEngineLevel(bike) / 15f;
        progress += getHandleLevel(bike) / 15f;
        progress += getTiresLevel(bike) / 15f;
        progress += getSuspensionLevel(bike) / 15f;
        int i = (int) (100f * progress / 4f);
        if (i > 100) {
            return 100;
        }
        return i;
    }

    public final void setTotalDistance(float dist) {
        if (totalDistance != dist) {
            stateDirty = true;
        }
        totalDistance = dist;
    }

    public final String getTotalCoinText() {
        // Built here when setTotalCoin has not run yet, for example just after loading.
        if (totalCoinText == null) {
            totalCoinText = String.valueOf(totalCoin);
        }
        return totalCoinText;
    }

    public final int getEngineLevel(int bike) {
        if (engineLevels == null) {
            return 0;
        }
        if (bike < 0 || bike >= engineLevels.length) {
            return 0;
        }
        return Math.min(engineLevels[bike], 15);
    }

    public final int getHandleLevel(int bike) {
        if (handleLevels == null) {
            return 0;
        }
        if (bike < 0 || bike >= handleLevels.length) {
            return 0;
        }
        return Math.min(15, handleLevels[bike]);
    }

    public final int getTerrainLastStage(int terrainID) {
        if (terrainID < 0 || terrainID >= terrains.size()) return 0;
        return terrains.get(terrainID).ls;
    }

    public final int getLastTerrain() {
        if (lastTerrain < 0 || lastTerrain >= terrains.size()) {
            return 0;
        }
        return lastTerrain;
    }

    public final int getCompletedCount(int terrainID) {
        if (terrainID < 0 || terrainID >= terrains.size()) return 0;
        return terrains.get(terrainID).sc;
    }

    public final String getCompletedPercent(int terrainID) {
        // Returns the percentage string, or an empty string for an unknown terrain.
        if (terrainID < 0 || terrainID >= terrains.size()) return "";
        return terrains.get(terrainID).completedPercent();
    }

    public final float getTerrainResultTime(int terrainID, int slot) {
        // Unknown terrains or slots read as -1, the same value used for unplayed slots.
        if (terrainID < 0 || terrainID >= terrains.size()) return -1f;
        TerrainState ts = terrains.get(terrainID);
        if (slot < 0 || slot >= ts.ts) return -1f;
        return ts.st[slot];
    }

    public final int getSuspensionLevel(int bike) {
        if (suspensionLevels == null) {
            return 0;
        }
        if (bike < 0 || bike >= suspensionLevels.length) {
            return 0;
        }
        return Math.min(15, suspensionLevels[bike]);
    }

    public final int getTerrainStar(int terrainID) {
        if (terrainID < 0 || terrainID >= terrains.size()) return 0;
        return terrains.get(terrainID).getTerrainStar();
    }

    public final float getTerrainTime(int terrainID) {
        if (terrainID < 0 || terrainID >= terrains.size()) return -1f;
        return terrains.get(terrainID).getTerrainTime();
    }

    public final void checkTerrainDelta(int terrainID) {
        if (terrainID < 0 || terrainID >= terrains.size()) return;
        int distance = terrains.get(terrainID).dt;
    }

    public final int getCurrentTiresLevel() {
        return getTiresLevel(bikeType);
    }

    public final long getTotalCoin() {
        return totalCoin;
    }

    public final int getTotalDead() {
        return totalDead;
    }

    public final float getTotalDistance() {
        return totalDistance;
    }

    public final boolean isMusicOn() {
        return musicOn;
    }

    public final void setVersionCode(int version) {
        // Written onto stateSave directly and not marked dirty, so it is saved only when some
        // other change triggers saveState.
        stateSave.versionCode = version;
    }

    public final boolean isSoundOn() {
        return soundOn;
    }

    public final float getAccelerometerSensitivity() {
        // A sensitivity of zero is read as 1.
        if (accelerometerSensitivity != 0f) {
            return accelerometerSensitivity;
        }
        return 1f;
    }

    public final float getAccelerometerAdjust() {
        return accelerometerAdjust;
    }

    public final int getBikeType() {
        return bikeType;
    }

    public final int getCurrentBikeProgressPercent() {
        return getBikeProgressPercent(bikeType);
    }

    public final int getControlMode() {
        return controlMode;
    }

    public final int getCurrentEngineLevel() {
        return getEngineLevel(bikeType);
    }

    public final int getCurrentHandleLevel() {
        return getHandleLevel(bikeType);
    }

    public final float getMusicVolume() {
        // A muted channel reports volume 0, but the stored volume is kept for when it is switched
        // back on.
        if (musicOn) {
            return musicVolume;
        }
        return 0f;
    }

    public final float getSoundVolume() {
        if (soundOn) {
            return soundVolume;
        }
        return 0f;
    }

    public final int getCurrentSuspensionLevel() {
        return getSuspensionLevel(bikeType);
    }

    /**
     * Saved and loaded as JSON by saveState and getInstance. Its defaults give one bike with no
     * terrains when nothing has been saved.
     */
    private static class StateSave {
        int terrainNum;
        long totalCoin;
        int total_dead;
        public float totalDistance = 0f;
        int versionCode = 0;
        public int lastTerrain = 0;
        int bikeType = 0;
        int[] state_bike_lock = {0};
        int[] state_handle = {0};
        int[] state_engine = {0};
        int[] state_suspension = {0};
        int[] state_tires = {0};
        List<TerrainState> terrains = new ArrayList();
    }

    // Field names are the keys of the saved JSON state.
    private static class TerrainState {
        int dt;
        int id;
        /**
         * ls is the last slot played on this terrain.
         */
        int ls;
        /**
         * sc counts the completed slots; setTerrainResult raises it the first time a slot gets a
         * result.
         */
        int sc;
        /**
         * st holds the best time per slot, with -1 for a slot never played.
         */
        private float[] st;
        /**
         * sta holds the stars per slot.
         */
        int[] sta;
        /**
         * ts is the number of slots, taken from the layout.
         */
        int ts;
        /**
         * ul is the unlock flag that isTerrainUnlocked reads.
         */
        boolean ul;

        public void checkValid() {
            // Raises ts to at least 1, and keeps ls and sc within 0 to ts.
            if (ts <= 0) {
                ts = 1;
            }
            if (ls < 0) {
                ls = 0;
            }
            if (ls > ts) {
                ls = ts;
            }
            if (sc < 0) {
                sc = 0;
            } else if (sc > ts) {
                sc = ts;
            }
        }

        public String completedPercent() {
            int slots = ts;
            if (slots == 0) {
                return "";
            }
            // For example, 3 of 8 slots completed gives 300 / 8 = 37.5, shown as "37%".
            return String.valueOf((int) ((float) (sc * 100) / slots)) + "%";
        }

        public int getTerrainStar() {
            int star = 0;
            // Adds up the first sc entries of sta.
            for (int i = 0; i < sc; i++) {
                star += sta[i];
            }
            return star;
        }

        public float getTerrainTime() {
            float time = 0f;
            // Adds up the first sc entries of st.
            for (int i = 0; i < sc; i++) {
                time += st[i];
            }
            return time;
        }

        public void resetTerrainByDead() {
            // Clears progress but keeps the slot count and the unlock flag.
            ls = 0;
            sc = 0;
            dt = 0;
            for (int i = 0; i < st.length; i++) {
                st[i] = -1f;
            }
            for (int i = 0; i < sta.length; i++) {
                sta[i] = 0;
            }
        }

        /**
         * st is reallocated when its length differs from slots, and every entry is set to -1,
         * meaning unplayed. Only terrain 0 starts unlocked.
         */
        void setParams(int tid, int slots) {
            // The counters and unlock flag are reset, and sta is always replaced by a zeroed
            // array, while st is kept when its length already fits.
            id = tid;
            ts = slots;
            ls = 0;
            sc = 0;
            ul = tid == 0;
            dt = 0;
            if (st == null || st.length != slots) {
                st = new float[slots];
            }
            sta = new int[slots];
            for (int i = 0; i < st.length; i++) {
                st[i] = -1f;
            }
        }

        public boolean isCompleted() {
            // A terrain is complete when every slot is counted, so a record with zero slots counts
            // as complete at once.
            return sc == ts;
        }
    }
}
