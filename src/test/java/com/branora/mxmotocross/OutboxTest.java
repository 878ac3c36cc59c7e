/*
 * Checks that an Outbox record keeps the lowest time given for a map, leaves other maps at -1,
 * stops being empty once a time is recorded, and sets distance flags that later small distances do
 * not clear.
 */
package com.branora.mxmotocross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OutboxTest {
    @Test
    public void leaderboardKeepsTheLowestTimeOfEachOfTheFourMaps() {
        Outbox record = new Outbox();
        assertTrue(record.isEmpty());
        record.updateLeaderboards(50.0f, 1);
        record.updateLeaderboards(40.0f, 1);
        record.updateLeaderboards(45.0f, 1);
        // A time for map 5 must leave timeMap1 at its best and timeMap2 at -1.
        record.updateLeaderboards(30.0f, 5);
        // The times 50, 40 and 45 for map 1 leave 40, the lowest.
        assertEquals(40.0f, record.timeMap1, 0.0f);
        assertEquals(-1.0f, record.timeMap2, 0.0f);
        assertFalse(record.isEmpty());
    }

    @Test
    public void distanceAchievementsAreCumulativeAndStay() {
        Outbox record = new Outbox();
        record.updateArchievements(60.0f);
        // After 60 and then 1, the 5, 10 and 50 km flags stay set, while the 100 and 500 km flags
        // remain unset.
        record.updateArchievements(1.0f);
        assertTrue(record.distance5km && record.distance10km && record.distance50km);
        assertFalse(record.distance100km || record.distance500km);
    }
}
