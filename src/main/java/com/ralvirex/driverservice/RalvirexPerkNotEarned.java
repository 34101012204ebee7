/*
 * Passes all shared fields through the superclass constructor, so an instance can be used wherever
 * RalvirexPerkEarned is expected.
 */
package com.ralvirex.driverservice;

/**
 * Adds held to the fields inherited from RalvirexPerkEarned.
 */
public class RalvirexPerkNotEarned extends RalvirexPerkEarned {

    public int held;

    public RalvirexPerkNotEarned(int newImageId, String newName, String newSourceName, int newPointsReward, int newCashBonus, int newHeld)
    {
        super(newImageId, newName, newSourceName, newPointsReward, newCashBonus);
        held = newHeld;
    }
}
