/*
 * Stores cumulative split times in the order they are added, together with a target time and a
 * distance. Each lap time is the difference between a split and the one before it. The fastest
 * lap, speed and highlight queries all derive from those lap times.
 */
package com.dradania.casiostopwatchgraph;

import java.util.ArrayList;
import java.util.List;

public class CasioStopwatchGraphData {

    public enum DisplayType {
        OFF,
        TARGET_TIME,
        FASTEST_LAP
    }

    /**
     * A split smaller than its predecessor yields a negative lap time.
     */
    private final List<Long> mSplitTimeList = new ArrayList<>();
    private long mTargetTime = 0;
    private long mDistance = 0;

    public CasioStopwatchGraphData() {
    }

    public void addSplitTime(long splitTime) {
        mSplitTimeList.add(splitTime);
    }

    /**
     * Splits 60, 110, 180 give laps 60, 50, 70 and a result of 50; with no splits the result is 0.
     */
    public long getFastestLapTime() {
        int splitCount = getLapSize();
        if (splitCount == 0) {
            return 0;
        }

        long fastist = Long.MAX_VALUE;
        for (int i=0; i<splitCount; i++) {
            long fastistCandidate = getLapTime(i);
            if (fastistCandidate < fastist) {
                fastist = fastistCandidate;
            }
        }
        return fastist;
    }

    /**
     * Returns -1 while no positive distance is set or the lap has zero length. Otherwise the
     * result is 3600 × distance / lapTime with integer division, so distance 2 and lap 720 give
     * 10.
     */
    public int getKilloParHour(int index) {
        if (mDistance <= 0) {
            return -1;
        }
        long lapTime = getLapTime(index);
        if (lapTime == 0) {
            return -1;
        }

        return (int)(60*60*mDistance / lapTime);
    }

    public int getLapSize() {
        return mSplitTimeList.size();
    }

    /**
     * Lap 0 is the first split itself; an index outside the list makes List.get throw
     * IndexOutOfBoundsException.
     */
    public long getLapTime(int lapIndex) {
        long lapTime;
        if (lapIndex == 0) {
            lapTime = mSplitTimeList.get(lapIndex);
        } else {
            lapTime = mSplitTimeList.get(lapIndex) - mSplitTimeList.get(lapIndex-1);
        }
        return lapTime;
    }

    public long getSplitTime(int lapIndex) {
        return mSplitTimeList.get(lapIndex);
    }

    public long getTargetTime() {
        return mTargetTime;
    }

    /**
     * TARGET_TIME marks laps longer than the target, so with target 0 every positive lap is
     * marked. FASTEST_LAP marks a lap slower than the one before it and never marks lap 0. OFF
     * marks nothing.
     */
    public boolean isHighlight(int index, DisplayType displayType) {
        if (displayType == DisplayType.TARGET_TIME) {
            return getTargetTime() < getLapTime(index);
        } else if (displayType == DisplayType.FASTEST_LAP) {
            if (index == 0) {
                return false;
            }

            return getLapTime(index-1) < getLapTime(index);
        }
        return false;
    }

    public void setDistance(long distance) {
        mDistance = distance;
    }

    public void setTargetTime(long targetTime) {
        mTargetTime = targetTime;
    }

}
