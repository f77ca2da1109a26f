/*
 * Seven vehicle kinds, CAR through PEDESTRIAN, as plain constants without fields.
 */
package com.obsatro.idxlibrary.types;

public enum VehicleType {
    CAR,
    TRUCK,
    BUS,
    TAXI,
    VAN,
    BICYCLE,
    PEDESTRIAN
}
