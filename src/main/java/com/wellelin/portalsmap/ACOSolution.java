/*
 * Carries one round's best tour as city indices, its closed length, and the stability counter.
 */
package com.wellelin.portalsmap;

import java.util.List;

class ACOSolution {
    public List<Integer> path;
    public double cost;
    public int stable;

    public ACOSolution(List<Integer> path, double cost, int stable) {
        this.path = path;
        this.cost = cost;
        this.stable = stable;
    }
}
