/*
 * Stand-in for the platform's data model of a form (behind kd.bos.entity.datamodel.IDataModel): field values and
 * entry entities in maps. Like the platform's, setValue with a different value fires the plug-in's propertyChanged
 * (outside beginInit/endInit).
 */
package kd.bos.entity.datamodel;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class StandInDataModel implements IDataModel {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObjectCollection> entries = new HashMap<>();
    private int initDepth;
    private Consumer<PropertyChangedArgs> changeListener;

    /** Set by the plug-in the model belongs to: receives the propertyChanged events. */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** The field values (read-only view, in the order first set). */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = values.put(key, value);
        if (initDepth == 0 && changeListener != null && !Objects.equals(old, value)) {
            changeListener.accept(new PropertyChangedArgs(() -> key, new ChangeData(old, value)));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return entries.computeIfAbsent(key, k -> new DynamicObjectCollection());
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }
}
