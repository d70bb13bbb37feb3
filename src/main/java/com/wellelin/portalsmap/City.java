package com.wellelin.portalsmap;

/**
 * Plane point. ACO measures straight-line distance between x and y.
 */
class City {
    public double x;
    public double y;
}
//Ant Colony Optimization
