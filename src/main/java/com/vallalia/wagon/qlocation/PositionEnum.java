/*
 * Names of the JSON keys in position payloads; each constant holds its key string, which getName
 * returns unchanged.
 */
package com.vallalia.wagon.qlocation;

public enum PositionEnum {
    RET("ret"),
    LATITUDE("latitude"),
    LONGITUDE("longitude"),
    ALTITUDE("altitude"),
    ACCURACY("accuracy"),
    ALTITUDEACCURACY("altitudeAccuracy"),
    HEADING("heading"),
    SPEED("speed"),
    TIMESTAPS("timestamp");


    private String name=null;
    PositionEnum(String name)
    {
        this.name=name;
    }

    public  String getName()
    {
        return name;
    }
}
