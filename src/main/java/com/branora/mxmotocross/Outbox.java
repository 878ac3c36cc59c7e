/*
 * Keeps the player's best time for each of four maps and a set of distance achievement flags, and
 * stores them in a local file. saveLocal turns the object into JSON, passes it through
 * ByteScrambler.encode, then through ByteScrambler.scramble keyed with the package name followed
 * by rand, and writes the bytes. loadLocal reads the file and applies scramble and then decode
 * before parsing. Callers change the fields through updateLeaderboards and updateArchievements
 * between a load and a save, and isEmpty tells whether anything worth keeping is set.
 */
package com.branora.mxmotocross;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;

import game.physics.ByteScrambler;

public class Outbox
{
    /**
     * One shared Json instance serves both loading and saving.
     */
    private static Json json = new Json();

    public static Outbox loadLocal(Context context)
    {
        Outbox o = null;
        try
        {
            FileHandle fileHandle = Gdx.files.local(FILE_NAME);
            byte []buffer = fileHandle.readBytes();
            byte []entrybuffer = buffer.clone();
            // The key bytes are the package name followed by rand, built the same way as in
            // saveLocal.
            ByteScrambler.scramble(buffer, entrybuffer, (context.getPackageName() + rand).getBytes());
            String text = ByteScrambler.decode(new String(entrybuffer));

            o = json.fromJson(Outbox.class, text);
        }
        catch (Exception e)
        {
            o = new Outbox();
        }

        return o;
    }

    public static void saveLocal(Outbox o, Context context)
    {
        try
        {
            String text = json.prettyPrint(o);
            String encoded = ByteScrambler.encode(text);

            byte[] buffer = encoded.getBytes();
            byte[] entrybuffer = buffer.clone();
            ByteScrambler.scramble(buffer, entrybuffer, (context.getPackageName() + rand).getBytes());
            FileHandle fileHandle = Gdx.files.local(FILE_NAME);
            // Passing false overwrites the file instead of appending to it.
            fileHandle.writeBytes(entrybuffer,false);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Keeps the lowest time for each map, and a negative stored value means no time yet. For
     * example, with timeMap2 at -1, a time of 42.5 is stored, and a later 50 leaves it unchanged.
     * A mapRank outside 1 to 4 changes nothing.
     */
    public void updateLeaderboards(float playerTimeSeconds, int mapRank)
    {
        switch (mapRank)
        {
            case 1:
                if (timeMap1 < 0.0f || playerTimeSeconds < timeMap1)
                {
                    timeMap1 = playerTimeSeconds;
                }
                break;
            case 2:
                if (timeMap2 < 0.0f || playerTimeSeconds < timeMap2)
                {
                    timeMap2 = playerTimeSeconds;
                }
                break;
            case 3:
                if (timeMap3 < 0.0f || playerTimeSeconds < timeMap3)
                {
                    timeMap3 = playerTimeSeconds;
                }
                break;
            case 4:
                if (timeMap4 < 0.0f || playerTimeSeconds < timeMap4)
                {
                    timeMap4 = playerTimeSeconds;
                }
                break;
        }
    }

    /**
     * Each threshold is checked on its own, so one call can set several flags: 60 sets the 5, 10
     * and 50 flags. Flags are only ever set here and are never cleared.
     */
    public void updateArchievements(float totalDistance)
    {
        if (totalDistance >= 5.0f)
        {
            distance5km = true;
        }
        if (totalDistance >= 10.0f)
        {
            distance10km = true;
        }
        if (totalDistance >= 50.0f)
        {
            distance50km = true;
        }
        if (totalDistance >= 100.0f)
        {
            distance100km = true;
        }
        if (totalDistance >= 500.0f)
        {
            distance500km = true;
        }
    }

    /**
     * True when no flag is set and no map time is above zero. The default -1 times count as empty,
     * and so does a stored time of exactly 0.
     */
    boolean isEmpty()
    {
        return !(distance5km || distance10km || distance50km || distance100km || distance500km || timeMap1 > 0.0f || timeMap2 > 0.0f || timeMap3 > 0.0f || timeMap4 > 0.0f);
    }

    boolean distance5km = false;
    boolean distance10km = false;
    boolean distance50km = false;
    boolean distance100km = false;
    boolean distance500km = false;

    /**
     * A value of -1 marks a map with no recorded time yet.
     */
    float timeMap1 = -1.0f;
    float timeMap2 = -1.0f;
    float timeMap3 = -1.0f;
    float timeMap4 = -1.0f;

    final static String FILE_NAME = "data/outboad";
    final static String rand = "rand3245jadfo";
    final static long REQUEST_WORD_SCORE_PERIOD = 5 * 60 * 1000;
}
