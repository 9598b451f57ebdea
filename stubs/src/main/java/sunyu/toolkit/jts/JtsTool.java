package sunyu.toolkit.jts;

import net.sf.geographiclib.Geodesic;

/**
 * Stand-in for the JTS toolkit: only the geodesic distance that the runners call, handed on to
 * GeographicLib.
 */
public enum JtsTool {
    INSTANCT;

    /**
     * Distance in kilometres between two points given as longitude and latitude.
     */
    public double pointDistance(double lon1, double lat1, double lon2, double lat2) {
        return Geodesic.WGS84.Inverse(lat1, lon1, lat2, lon2).s12 / 1000;
    }
}
