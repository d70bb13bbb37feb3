/*
 * Plain holder for one portal's level, title, image, position, health, team and owner, with four
 * mod slots and eight resonator slots. The constructor gives all eight resonators new objects, and
 * each mod field starts as a new PortalMod, so no slot is null. Both inner classes are non-static
 * and default their strings to "" and their numbers to 0.
 */
package com.wellelin.portalsmap;

public class PortalDetails {
    public PortalDetails() {
        resonators = new PortalResonator[8];
        for (int i=0; i<8; i++) {
            resonators[i] = new PortalResonator();
        }
    }

    public int level = 0;
    public String title = null;
    public String image = null;
    public int resCount = 0;
    public double lat = 0.0;
    public double lng = 0.0;
    public double health = 0.0;
    public String team = null;
    public String owner = null;
    public PortalMod mod1 = new PortalMod();
    public PortalMod mod2 = new PortalMod();
    public PortalMod mod3 = new PortalMod();
    public PortalMod mod4 = new PortalMod();
    public PortalResonator[] resonators = null;

    public class PortalMod {
        public String owner = "";
        public String name = "";
        public String rarity = "";
    }

    public class PortalResonator {
        public String owner = "";
        public int energy = 0;
        public int level = 0;
    }
}
