/*
 * Base for GeoJSON geometry values: it holds a fixed, non-null ObjectType and a flat list of
 * coordinate numbers that subclasses fill in, and it exposes those coordinates to callers only
 * through a read-only collection.
 */
package nl.zendefen.geojson.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.collections.IReadOnlyCollection;
import nl.zendefen.core.collections.ListWrapper;
import nl.zendefen.core.utils.json.SerializableBase;

public abstract class GeometryObject extends SerializableBase {

    private ObjectType type;

    /** Content */
    protected List<Double> coordinates = new ArrayList<>();

    public GeometryObject(ObjectType type) {
        // The type is fixed at construction and never changes; null is rejected at once.
        this.type = Objects.requireNonNull(type);
    }

    public ObjectType getObjectType() { return type; }

    public IReadOnlyCollection<Double> getCoordinates() {
        return new ListWrapper<>(coordinates);
    }
}
