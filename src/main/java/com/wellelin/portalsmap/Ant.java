/*
 * Holds one ant's tour: current city, visited cities as map keys, closed-tour length, and visiting
 * order.
 */
package com.wellelin.portalsmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class Ant {

    //当前蚂蚁所在城市


    public int currentCity = 0;

    public int nextCity = 0;
    //禁忌表

    public HashMap<Integer, Boolean> tabu = new HashMap<Integer, Boolean>();
    //路径长度

    public double cost = 0;

    //路径

    public List<Integer> path = new ArrayList<Integer>();

}
