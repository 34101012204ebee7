/*
 * Plain holder for an earned perk: image id, name, source name, points reward and cash bonus, all
 * set by the constructor and left public.
 */
package com.ralvirex.driverservice;

public class RalvirexPerkEarned {

    public int imageId;
    public String name;
    public String sourceName;
    public int pointsReward;
    public int cashBonus;

    public RalvirexPerkEarned(int newImageId, String newName, String newSourceName, int newPointsReward, int newCashBonus)
    {
        imageId = newImageId;
        name = newName;
        sourceName = newSourceName;
        pointsReward = newPointsReward;
        cashBonus = newCashBonus;
    }
}
