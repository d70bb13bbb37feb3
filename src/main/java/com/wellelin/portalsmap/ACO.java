/*
 * Solves a travelling-salesman tour over planar cities using ant colony optimization. setCities
 * must be called first. It copies the cities, precomputes pairwise Euclidean distances, seeds
 * every pheromone cell with 1/count and places the ants. Each findPath call is one colony round:
 * it repeats moveAnts until every ant has a full tour, evaporates and then reinforces pheromone
 * along each tour, returns the shortest tour and places fresh ants for the next round. A counter
 * kept across rounds reports how many consecutive rounds stayed within 1% of the reference best
 * cost.
 */
package com.wellelin.portalsmap;

import java.util.List;

class ACO {

    /**
     * Number of cities, fixed by setCities; it sizes every matrix and is the full tour length.
     */
    private int count;

    private City[] cities;

    private static int NUM_ANTS = 20;

    private static double alpha = 1;

    private static double beta = 1;

    private static double qval = 100;

    private static double rho = 0.9;

    private double[][] distance;

    /**
     * Floor for both move weights and pheromone cells, so every unvisited city keeps a nonzero
     * chance and sum in moveAnts stays positive.
     */
    private static double LIT = 1.0E-30;

    private double[][] pheromone;

    private Ant[] ants;

    /**
     * Best cost of the last round that did not count as stable; starting at 999999 lets the first
     * round normally become the reference.
     */
    private double lastCost = 999999;

    private int stable = 0;

    public ACO() {

    }

    private void initAnts() {

        this.ants = new Ant[NUM_ANTS];
        for (int n = 0; n < NUM_ANTS; n++) {
            Ant ant = new Ant();

            // Each ant starts at a random city; with count 5, floor(Math.random() * 5) gives 0 to
            // 4. The start is marked visited so it is never picked again.
            ant.currentCity = (int) Math.floor(Math.random() * this.count);
            ant.tabu.put(ant.currentCity, true);
            ant.path.add(ant.currentCity);
            this.ants[n] = ant;
        }
    }

    public void setCities(City[] cities) {

        this.cities = cities.clone();
        this.count = this.cities.length;
        this.distance = new double[this.count][this.count];
        for (int i = 0; i < this.count; i++) {
            City cB = this.cities[i];
            for (int j = 0; j < this.count; j++) {
                City cD = this.cities[j];
                double dx = cB.x - cD.x;
                double dy = cB.y - cD.y;
                double d = Math.sqrt((dx * dx) + (dy * dy));
                this.distance[i][j] = d;

            }
        }
        this.pheromone = new double[count][count];
        double c = 1.0 / count;
        for (int i = 0; i < this.count; i++) {
            for (int j = 0; j < this.count; j++) {
                this.pheromone[i][j] = c;
            }
        }
        this.initAnts();
    }

    /**
     * Moves each ant whose tour is unfinished by one city and returns how many moved; zero means
     * every ant has visited all count cities.
     */
    public int moveAnts() {
        int numProcessedAnts = 0;
        for (int n = 0; n < NUM_ANTS; n++) {
            Ant ant = this.ants[n];
            if (ant.path.size() < this.count) {
                int i = ant.currentCity;
                double[] p = new double[count];
                double sum = 0;

                // Each unvisited city's weight is pheromone^alpha times (1/distance)^beta; with
                // both exponents 1, pheromone 0.1 and distances 2 and 4 give 0.05 and 0.025, so
                // probabilities 2/3 and 1/3.
                for (int j = 0; j < this.count; j++) {
                    if (!ant.tabu.containsKey(j)) {
                        double ph = Math.pow(this.pheromone[i][j], alpha);
                        double vis = Math.pow(1.0 / this.distance[i][j], beta);
                        double pr = ph * vis;
                        if (pr <= LIT) {
                            pr = LIT;
                        }
                        p[j] = pr;
                        sum += pr;
                    }
                }

                // Scans unvisited cities in index order, accepting each with its probability, and
                // wraps back to 0 until one is accepted; LIT keeps every probability positive, so
                // the loop ends.
                int j = 0;
                while (j < count) {
                    if (!ant.tabu.containsKey(j)) {
                        double probability = p[j] / sum;
                        if (Math.random() < probability) {
                            ant.nextCity = j;
                            ant.tabu.put(j, true);
                            ant.path.add(j);
                            ant.cost += this.distance[i][j];
                            // Adding the last city also adds the leg back to the start, so cost
                            // becomes the closed tour length.
                            if (ant.path.size() == this.count) {
                                int homeCity = ant.path.get(0);
                                ant.cost += this.distance[j][homeCity];
                            }
                            ant.currentCity = ant.nextCity;
                            numProcessedAnts++;
                            break;
                        }
                    }
                    j++;
                    j = j % count;
                }
            }
        }
        return numProcessedAnts;
    }

    private void evaporatePheromoneTrails() {
        for (int i = 0; i < this.count; i++) {
            for (int j = 0; j < this.count; j++) {
                // With rho 0.9 each cell keeps one tenth of its value.
                this.pheromone[i][j] *= (1.0 - rho);
            }
        }
    }

    /**
     * Each ant deposits (qval / cost) * rho on every leg of its closed tour, the modulo supplying
     * the leg from the last city back to the first; a tour of length 500 adds 0.18 per leg.
     * Copying the value to [to][from] keeps the matrix symmetric. Full tours are required, which
     * findPath ensures.
     */
    private void intensifyPheromoneTrails() {
        for (int n = 0; n < NUM_ANTS; n++) {
            Ant ant = this.ants[n];
            double antCost = ant.cost;
            for (int k = 0; k < this.count; k++) {
                int from = ant.path.get(k);
                int to = ant.path.get((k + 1) % this.count);
                this.pheromone[from][to] += (qval / antCost) * rho;
                if (this.pheromone[from][to] <= LIT) {
                    this.pheromone[from][to] = LIT;
                }
                this.pheromone[to][from] = this.pheromone[from][to];
            }
        }
    }

    /**
     * The returned path belongs to an ant that initAnts then replaces, so later rounds leave the
     * list unchanged. If every cost is at least 999999, path stays null.
     */
    public ACOSolution findPath() {
        int r;
        do {
            r = this.moveAnts();
        } while (r != 0);
        this.evaporatePheromoneTrails();
        this.intensifyPheromoneTrails();
        double cost = 999999;
        List<Integer> path = null;
        for (int n = 0; n < NUM_ANTS; n++) {
            Ant ant = this.ants[n];
            if (cost > ant.cost) {
                cost = ant.cost;
                path = ant.path;
            }
        }
        initAnts();
        // A best cost within 1% of lastCost counts as stable: with lastCost 200, cost 198 adds one
        // to stable, while 190 resets stable and becomes the new reference.
        if (Math.abs(cost-lastCost) <= lastCost*0.01) {
            stable++;
        } else {
            lastCost = cost;
            stable = 0;
        }
        return new ACOSolution(path, cost, stable);
    }
}
