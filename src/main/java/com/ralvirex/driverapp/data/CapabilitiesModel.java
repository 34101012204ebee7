/*
 * Holds a capability's display name, code and colour, and copies itself field by field.
 */
package com.ralvirex.driverapp.data;

public class CapabilitiesModel implements Cloneable
{
    public ColourModel colour;
    public String name;
    public String code;

    @Override
    public Object clone()
    {
        // This is a shallow copy built without super.clone(). The copy shares the same ColourModel
        // object, so changing that object's fields affects both copies, while assigning a new
        // colour to one does not.
        CapabilitiesModel capabilitiesModel = new CapabilitiesModel();
        capabilitiesModel.colour = colour;
        capabilitiesModel.name = name;
        capabilitiesModel.code = code;
        return capabilitiesModel;
    }
}
