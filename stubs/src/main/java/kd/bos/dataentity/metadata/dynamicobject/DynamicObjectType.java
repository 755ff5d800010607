/*
 * Stand-in for the platform's type of a data entity (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType):
 * its name (the entity number, e.g. "rim_invoice") and the properties the metadata describes.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The described property of that name, or null when the metadata does not describe it. */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    protected void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public String toString() {
        return name;
    }
}
