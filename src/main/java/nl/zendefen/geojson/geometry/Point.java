/*
 * A Point keeps its coordinates as a two-element list with longitude at index 0 and latitude at
 * index 1, the GeoJSON position order.
 */
package nl.zendefen.geojson.geometry;

import java.util.Arrays;

/** A point in 2D space.*/
public class Point extends GeometryObject {

    /** Longitude, Latitude */
    public Point() {
        super(ObjectType.Point);

        // Both slots start at 0.0 so the setters can use set(index); calling set on an empty list
        // would throw IndexOutOfBoundsException.
        coordinates.addAll(Arrays.asList(0.0, 0.0));
    }

    /** Longitude */
    public double getLongitude() {return coordinates.get(0); }

    public void setLongitude(double longitude) { coordinates.set(0, longitude); }

    /** Latitude */
    public double getLatitude() { return coordinates.get(1); }

    public void setLatitude(double latitude) { coordinates.set(1, latitude);}

}
