/*
 * Checks two route-building algorithms: FlyLinks, which joins LatLng points with edges, and ACO,
 * which builds a closed tour over City objects through repeated findPath calls. The points helper
 * turns flat latitude/longitude pairs into a list. The edges helper turns FlyLinks' edges into
 * unordered pairs, so counts compare regardless of each edge's direction.
 */
package com.wellelin.portalsmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RulesTest {

    @Test
    public void flyLinksTriangulateEveryPointOnce() {
        // A square around one inner point: 3n - 3 - hull = 8 edges; a triangle: its 3 sides.
        assertEquals(8, edges(new FlyLinks(points(0, 0, 0, 4, 4, 4, 4, 0, 2, 1.5))).size());
        assertEquals(3, edges(new FlyLinks(points(0, 0, 0, 4, 3, 1))).size());
        // Two points form no triangle, so the raw list must be empty; edges() is not needed when
        // there is nothing to check.
        assertEquals(0, new FlyLinks(points(0, 0, 1, 1)).edges.size());
    }

    private static List<LatLng> points(double... coordinates) {
        List<LatLng> points = new ArrayList<LatLng>();
        // Values are read two at a time as latitude then longitude; an odd count reads past the
        // array end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < coordinates.length; i += 2) {
            points.add(new LatLng(coordinates[i], coordinates[i + 1]));
        }
        return points;
    }

    /** The edges as unordered pairs; fails on an edge drawn twice or from a point to itself. */
    private static Set<Set<LatLng>> edges(FlyLinks links) {
        Set<Set<LatLng>> edges = new HashSet<Set<LatLng>>();
        for (FlyLinks.edge edge : links.edges) {
            // A two-element HashSet makes a→b equal to b→a; a size of 1 means both ends are the
            // same point.
            Set<LatLng> ends = new HashSet<LatLng>(Arrays.asList(edge.a, edge.b));
            assertEquals(2, ends.size());
            // add returns false when the pair is already present, so a duplicate edge fails here.
            assertTrue(edges.add(ends));
        }
        return edges;
    }

    @Test
    public void acoTourVisitsEveryCityOnceAndCloses() {
        City[] cities = new City[7];
        for (int i = 0; i < cities.length; i++) {
            cities[i] = new City();
            // Seven cities sit evenly spaced on a circle of radius 1000.
            cities[i].x = Math.cos(i * 2 * Math.PI / cities.length) * 1000;
            cities[i].y = Math.sin(i * 2 * Math.PI / cities.length) * 1000;
        }
        ACO aco = new ACO();
        aco.setCities(cities);
        ACOSolution solution = aco.findPath();
        // The loop stops at the first solution whose stable count reaches 100, or after 10000 more
        // calls; the assertion below then fails if the count never got there or passed 100.
        for (int generation = 0; generation < 10000 && solution.stable < 100; generation++) {
            solution = aco.findPath();
        }
        assertEquals(100, solution.stable);
        // Seven distinct indices in a path of length seven means the path is a permutation of the
        // cities.
        assertEquals(cities.length, new HashSet<Integer>(solution.path).size());
        assertEquals(cities.length, solution.path.size());
        double length = 0;
        for (int i = 0; i < cities.length; i++) {
            City from = cities[solution.path.get(i)];
            // The modulo wraps the last city back to the first, so the expected cost includes the
            // closing edge.
            City to = cities[solution.path.get((i + 1) % cities.length)];
            length += Math.hypot(from.x - to.x, from.y - to.y);
        }
        assertEquals(length, solution.cost, 1e-6);
    }
}
