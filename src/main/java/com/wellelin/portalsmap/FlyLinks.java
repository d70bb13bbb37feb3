/*
 * Builds a nested triangulation over LatLng points, treating latitude and longitude as plane
 * coordinates. The constructor sorts the points, collects their convex hull into result by
 * quickhull, and runs a dynamic program. In it, triangulate picks for each run of consecutive hull
 * vertices the split whose smallest triangle height is largest, and subtriangulate does the same
 * inside a triangle by choosing an interior point, memoized in data. maketriangulation and
 * makesubtriangulation then replay those stored choices to fill edges and triangles, each tagged
 * with its nesting depth. Callers read edges and triangles after construction.
 */
package com.wellelin.portalsmap;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FlyLinks {
    int MAX_PORTALS_TO_OBSERVE = 300;
    int MAX_PORTALS_TO_LINK = 100;

    /**
     * This is the caller's list itself; convexHull sorts it by latitude in place, so every index
     * below refers to that sorted order.
     */
    List<LatLng> locations = new ArrayList<LatLng>();
    public List<edge> edges;
    public List<triangle> triangles;

    /**
     * Memo for subtriangulate, keyed by a sorted triple i<j<k as [i][j-i][k-j]; null means not yet
     * computed.
     */
    Subsolution[][][] data;
    /**
     * best[w][s] holds the result for hull positions s to s+w: its height and the split offset, or
     * -1 for width 1.
     */
    Subsolution[][] best;
    List<Integer> index2;
    List result;

    int PROJECT_ZOOM = 16;

    FlyLinks(List<LatLng> points2) {
        locations=points2;
        edges = new ArrayList<edge>();
        triangles = new ArrayList<triangle>();

        // With more than 100 locations, edges and triangles stay empty. The memo table grows as
        // n^3, so 100 points need a million slots.
        if (locations.size() > MAX_PORTALS_TO_LINK) return;

        // Must exist before convexHull runs, because quickHull appends hull vertex indices to it.
        result=new ArrayList<LatLng>();

        data = new Subsolution[locations.size()][locations.size()][locations.size()];
        best = new Subsolution[locations.size()][locations.size()];

        // convexHull appends every point index to this list before its return value, the hull,
        // replaces it.
        index2 = new ArrayList<Integer>();
        index2 = convexHull(locations);
        // Fewer than three points give no hull, leaving edges and triangles empty.
        if(index2==null) return;
        triangulate(index2, locations);

    }

    void updateLayer() {
        if (locations.size() > MAX_PORTALS_TO_OBSERVE) {
            return;
        }
    }

    /**
     * Planar distance in degrees, with latitude and longitude as x and y.
     */
    double distance(LatLng a, LatLng b) {
        return Math.sqrt((a.latitude - b.latitude) * (a.latitude - b.latitude) + (a.longitude - b.longitude) * (a.longitude - b.longitude));
    }

    /**
     * Twice the signed area of triangle abc, positive when a, b, c turn counterclockwise with
     * latitude as x; (0,0), (1,0), (0,1) gives 1.
     */
    double det(LatLng a, LatLng b, LatLng c) {
        return a.latitude * b.longitude - a.longitude * b.latitude + b.latitude * c.longitude - b.longitude * c.latitude + c.latitude * a.longitude - c.longitude * a.latitude;
    }

    /**
     * Tolerance for the sign tests, so near-collinear points count as lying on the line.
     */
    double EPS = 1e-9;

    List convexHull(final List<LatLng> points) {
        if (points.size() < 3) return null;
        Collections.sort(points, new Comparator() {
            public final int compare(Object o1, Object o2) {
                double d = ((LatLng) o1).latitude - ((LatLng) o2).latitude;
                if (d > 0) return 1;
                else if (d < 0) return -1;
                else return 0;
            }
        });
        // After the sort min stays 0 and max ends at the last index whose latitude exceeds the
        // first one's, giving two extreme points to start the hull.
        int min = 0, max = 0;
        for (int i = 0; i < points.size(); i++) {
            index2.add(i);
            if (points.get(min).latitude > points.get(i).latitude) min = i;
            if (points.get(min).latitude < points.get(i).latitude) max = i;
        }
        quickHull(min, max, index2, points);
        quickHull(max, min, index2, points);
        return result;
    }

    /**
     * Keeps the points strictly on the positive side of -det for the line from start to finish,
     * takes the farthest as a new hull vertex and recurses on both halves; when none is left, a is
     * recorded, so result lists hull vertices in walk order.
     */
    void quickHull(int a, int b, List index, List points) {
        LatLng start = (LatLng) points.get(a);
        LatLng finish = (LatLng) points.get(b);
        List newIndex = new ArrayList();
        int temp = -1;
        double max = 0, d;

        for (int i = 0; i < index.size(); i++) {
            d = -det(start, finish, (LatLng) points.get((Integer) index.get(i)));
            if (d > EPS) newIndex.add(index.get(i));
            if (max < d - EPS) {
                temp = (Integer) index.get(i);
                max = d;
            }
        }
        if (temp != -1) {
            quickHull(a, temp, newIndex, points);
            quickHull(temp, b, newIndex, points);
        } else result.add(a);
        return;
    }

    /**
     * Widths are handled in rising order, so both sub-spans best[k1][j] and best[i-k1][j+k1] are
     * ready when span i is split. Width 1 has no k1 and gets height 0 with index -1.
     */
    void triangulate(final List hull, final List points) {
        if (hull.size() == 0) return;

        List index = new ArrayList<Integer>();

        int i, j, k1, k2;
        double temp, temp2, max;

        for (i = 0; i < points.size(); i++) index.add(i);

        for (i = 1; i <= hull.size() - 1; i++) {
            for (j = 0; j < hull.size() - i; j++) {
                max = 0;
                temp = -1;
                for (k1 = 1; k1 <= i - 1; k1++) {
                    double[] h = new double[3];
                    h[0] = best[k1][j].height;
                    h[1] = best[i - k1][j + k1].height;
                    h[2] = subtriangulate((Integer) hull.get(j), (Integer) hull.get(j + k1), (Integer) hull.get(j + i), index);
                    temp2 = 0;
                    for (k2 = 0; k2 < 3; k2++) {
                        // A zero height is a width-1 span, which holds no triangle, so it is skipped
                        // and only the other heights count toward the minimum.
                        if (h[k2] == 0) continue;
                        if (temp2 == 0 || temp2 > h[k2]) temp2 = h[k2];
                    }
                    // Keeps the split whose smallest height is largest; the first candidate is
                    // always taken because max starts at 0.
                    if (max == 0 || max < temp2) {
                        max = temp2;
                        temp = k1;
                    }
                }
                best[i][j] = new Subsolution(max, (int) temp);
            }
        }

        maketriangulation(hull.size() - 1, 0, hull);
    }

    /**
     * Replays the choices in best: adds the span's closing edge at depth 0, then, unless the span
     * has width 1, the triangle formed by its two ends and the split vertex, and both sub-spans.
     */
    void maketriangulation(int width, int offset, List hull) {
        edges.add(new edge(locations.get((Integer) hull.get(offset)),
                locations.get((Integer) hull.get(offset + width)), 0));
        if (best[width][offset].index == -1) return;

        makesubtriangulation((Integer) hull.get(offset), (Integer) hull.get(best[width][offset].index + offset), ((Integer) hull.get(offset + width)), 1);

        maketriangulation(best[width][offset].index, offset, hull);
        maketriangulation(width - best[width][offset].index, offset + best[width][offset].index, hull);
    }

    /**
     * Replays data for one triangle: with no stored interior point it records the triangle,
     * otherwise it recurses into the three triangles around that point and adds the three edges to
     * it, one level deeper.
     */
    void makesubtriangulation(int p1, int p2, int p3, int level) {
        int i = p1, j = p2, k = p3;

        int[] arr = {i, j, k};

        Arrays.sort(arr);
        i = arr[0];
        j = arr[1];
        k = arr[2];

        if (data[i][j - i][k - j].index == -1) {
            triangles.add(new triangle(
                    locations.get(p1),
                    locations.get(p2),
                    locations.get(p3), level));
        } else {
            makesubtriangulation(p1, p2, data[i][j - i][k - j].index, level + 1);
            makesubtriangulation(p2, p3, data[i][j - i][k - j].index, level + 1);
            makesubtriangulation(p3, p1, data[i][j - i][k - j].index, level + 1);
            edges.add(new edge(
                    locations.get(p1),
                    locations.get(data[i][j - i][k - j].index), level));
            edges.add(new edge(
                    locations.get(p2),
                    locations.get(data[i][j - i][k - j].index), level));
            edges.add(new edge(
                    locations.get(p3),
                    locations.get(data[i][j - i][k - j].index), level));
        }
    }

    /**
     * Returns the best smallest height reachable for triangle p1 p2 p3 using only candidate points
     * from index, cached by the sorted triple.
     */
    double subtriangulate(int p1, int p2, int p3, List index) {
        int i = p1, j = p2, k = p3;

        int[] arr = {i, j, k};

        Arrays.sort(arr);
        i = arr[0];
        j = arr[1];
        k = arr[2];

        if (data[i][j - i][k - j] != null) return data[i][j - i][k - j].height;

        double d1, d2, d3;

        List valid = new ArrayList();

        for (int w = 0; w < index.size(); w++) {
            d1 = det(locations.get(p1), locations.get(p2), locations.get((Integer) index.get(w)));
            d2 = det(locations.get(p2), locations.get(p3), locations.get((Integer) index.get(w)));
            d3 = det(locations.get(p3), locations.get(p1), locations.get((Integer) index.get(w)));
            // Keeps the points that lie strictly inside when p1, p2, p3 run counterclockwise.
            if (d2 > EPS && d3 > EPS && d1 > EPS)
                valid.add(index.get(w));
        }

        // With no interior point the height is the smallest altitude, |det| divided by each side;
        // for (0,0), (4,0), (0,3) det is 12 and the altitudes are 3, 2.4 and 4, giving 2.4.
        if (valid.size() == 0) {
            LatLng a = locations.get(p1), b = locations.get(p2), c = locations.get(p3);
            d1 = Math.abs(det(a, b, c));
            d1 = d1 / distance(a, b);
            d2 = Math.abs(det(a, b, c));
            d2 = d2 / distance(b, c);
            d3 = Math.abs(det(a, b, c));
            d3 = d3 / distance(c, a);

            d2 = Math.min(d2, d3);
            d1 = Math.min(d1, d2);

            data[i][j - i][k - j] = new Subsolution(d1, -1);
            return d1;
        }

        double temp = 0, temp1 = 0, temp2;
        int pos = -1;

        // Tries each interior point as the apex that splits the triangle in three, scoring by the
        // smallest sub-height and breaking near ties by the larger sum of the three.
        for (int w = 0; w < valid.size(); w++) {
            d1 = subtriangulate(p1, p2, (Integer) valid.get(w), valid);
            d2 = subtriangulate(p2, p3, (Integer) valid.get(w), valid);
            d3 = subtriangulate(p3, p1, (Integer) valid.get(w), valid);
            temp2 = Math.min(d2, Math.min(d3, d1));
            d1 = d1 + d2 + d3;
            if (temp < temp2 || (Math.abs(temp - temp2) <= EPS && temp1 < d1)) {
                temp = temp2;
                temp1 = d1;
                pos = (Integer) valid.get(w);
            }
        }
        data[i][j - i][k - j] = new Subsolution(temp, pos);
        return temp;
    }

    /**
     * Segment between two points; depth is 0 for hull-span edges and the nesting level for edges
     * to interior points.
     */
    public class edge {
        edge(LatLng start, LatLng end, int level) {
            a = start;
            b = end;
            this.depth = level;
        }

        LatLng a;
        LatLng b;
        int depth;
    }

    /**
     * Leaf triangle with no interior point chosen; depth counts the splits that led to it,
     * starting at 1.
     */
    public class triangle {
        triangle(LatLng p1, LatLng p2, LatLng p3, int level) {
            this.a = p1;
            this.b = p2;
            this.c = p3;
            this.depth = level;
        }

        LatLng a;
        LatLng b;
        LatLng c;
        int depth;
    }

    /**
     * Record of subproblem solution
     */
    public class Subsolution {

        /**
         * index is -1 for a leaf; in best it is a split offset along the hull, in data a point
         * index.
         */
        Subsolution(double height, int index) {
            this.height = height;
            this.index = index;
        }

        public double height;
        public int index;
    }
}
