// Stand-in for the host platform's database: the records of each entity, read from one JSON data
// file (an object: entity number -> array of records) and written back to it.
package host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static JsonObject entities = new JsonObject();

    public static void read(Path file) throws IOException {
        entities = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    public static void write(Path file) throws IOException {
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(entities));
    }

    /** Fresh objects of the entity's records that pass every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JsonArray records = entities.getAsJsonArray(entity);
        for (JsonElement record : records == null ? new JsonArray() : records) {
            DynamicObject object = new DynamicObject(type, null);
            fill(object, record.getAsJsonObject());
            if (Arrays.stream(filters).allMatch(filter -> filter.test(object))) {
                found.add(object);
            }
        }
        return found;
    }

    /** Replaces the record with the object's id in its entity, or adds it; a row saves its top-level parent. */
    public static void save(DynamicObject object) {
        while (object.getParent() != null) {
            object = object.getParent();
        }
        String entity = object.getDataEntityType().getName();
        if (!entities.has(entity)) {
            entities.add(entity, new JsonArray());
        }
        JsonArray records = entities.getAsJsonArray(entity);
        JsonObject record = toJson(object, true);
        for (int i = 0; i < records.size(); i++) {
            JsonElement id = records.get(i).getAsJsonObject().get("id");
            if (String.valueOf(object.getPkValue()).equals(id == null ? "0" : id.getAsString())) {
                records.set(i, record);
                return;
            }
        }
        records.add(record);
    }

    private static void fill(DynamicObject object, JsonObject record) {
        for (String name : record.keySet()) {
            JsonElement value = record.get(name);
            if (value.isJsonArray()) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (JsonElement row : value.getAsJsonArray()) {
                    DynamicObject entry = new DynamicObject(null, object);
                    fill(entry, row.getAsJsonObject());
                    rows.add(entry);
                }
            } else if (value.isJsonObject()) {
                DynamicObject reference = new DynamicObject(null, null);
                fill(reference, value.getAsJsonObject());
                object.set(name, reference);
            } else if (!value.isJsonNull()) {
                object.set(name, toValue(value.getAsJsonPrimitive()));
            }
        }
    }

    /**
     * Value types here come only from the JSON form: a whole number becomes a Long, another number
     * a BigDecimal, a date-shaped string a Date, whatever the field. The host platform types each
     * value by its entity metadata instead.
     */
    private static Object toValue(JsonPrimitive value) {
        String text = value.getAsString();
        if (value.isNumber()) {
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        if (value.isString() && text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(DATE_TIME.substring(0, text.length())).parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return value.isBoolean() ? (Object) value.getAsBoolean() : text;
    }

    /** A stored object with its rows in full; a reference (full false) with its plain values only. */
    private static JsonObject toJson(DynamicObject object, boolean full) {
        JsonObject record = new JsonObject();
        object.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                if (full) {
                    JsonArray rows = new JsonArray();
                    ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row, true)));
                    record.add(name, rows);
                }
            } else if (value instanceof DynamicObject) {
                if (full) {
                    record.add(name, toJson((DynamicObject) value, false));
                }
            } else if (value instanceof Date) {
                record.addProperty(name, new SimpleDateFormat(DATE_TIME).format((Date) value));
            } else if (value instanceof Number) {
                record.addProperty(name, (Number) value);
            } else if (value instanceof Boolean) {
                record.addProperty(name, (Boolean) value);
            } else if (value != null) {
                record.addProperty(name, value.toString());
            }
        });
        return record;
    }
}
