// Stand-in for the host platform's data object: values by name, the entity type of a stored
// record (null for a row or a reference) and, for an entry row, the object that holds it.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject extends DataEntityBase {

    private final MainEntityType dataEntityType;
    private final DynamicObject parent;
    /**
     * Any name can be set or read here, with no check. On the host platform an object's fields
     * come from its entity type's metadata.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType dataEntityType, DynamicObject parent) {
        this.dataEntityType = dataEntityType;
        this.parent = parent;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = values.get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public long getLong(String name) {
        Object value = values.get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }
}
