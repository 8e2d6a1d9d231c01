/*
 * Lists the seven GeoJSON geometry kinds; each GeometryObject stores one of them, passed in by its
 * subclass constructor, to name its shape.
 */
package nl.zendefen.geojson.geometry;

/** GeoJSON geometry object types. */
public enum ObjectType {
    /** one position */
    Point,

    /** an array of positions */
    MultiPoint,

    /** an array of two or more positions */
    LineString,

    MultiLineString,

    Polygon,

    MultiPolygon,
    /** {@link GeometryCollection} can only contain Geometry objects, not JSON number or string values.
     * Feature objects also cannot be members of a {@link GeometryCollection} object.
     */
    GeometryCollection
}
