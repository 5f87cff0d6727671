/* Stand-in for an Integrity Lifecycle Manager server (not the vendor's): the in-memory store, loaded from a JSON seed. */
package com.lorlevik.integrityserver;

import com.mks.api.response.APIException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Users, fields, types, named queries, labels, constraints and items with every revision. */
class Store {
    static final String DATE_TIME_FORMAT = "MM/dd/yyyy h:mm:ss a";
    static final String DATE_ONLY_FORMAT = "MM/dd/yyyy";

    static final class FieldDef {
        String name;
        int id;
        String type;
        boolean multiValued;
        boolean richContent;
        boolean showDateTime;
        String defaultAttachmentField;
        String relationship;
        String referenced;
        List<Object> picks;
    }

    static final class TypeDef {
        String name;
        int id;
        String description;
        String documentClass;
        List<Object> states;
        JSONArray constraints;
    }

    static final class Attachment {
        final int id;
        final String name;
        final String summary;
        final byte[] content;
        final String createdBy;
        final Date dateAdded;

        Attachment(int id, String name, String summary, byte[] content, String createdBy, Date dateAdded) {
            this.id = id;
            this.name = name;
            this.summary = summary;
            this.content = content;
            this.createdBy = createdBy;
            this.dateAdded = dateAdded;
        }
    }

    static final class Revision {
        final long time;
        final Map<String, Object> values;

        Revision(long time, Map<String, Object> values) {
            this.time = time;
            this.values = values;
        }
    }

    static final class ItemRecord {
        final int id;
        final List<Revision> revisions = new ArrayList<>();
        Integer parent;
        final List<Integer> children = new ArrayList<>();

        ItemRecord(int id) {
            this.id = id;
        }

        /** The revision in force at the time (null: now), or null if the item did not exist yet. */
        Revision at(Long time) {
            Revision found = null;
            for (Revision revision : revisions) {
                if (time == null || revision.time <= time) {
                    found = revision;
                }
            }
            return found;
        }
    }

    final Map<String, String> users = new HashMap<>();
    final Map<String, FieldDef> fields = new LinkedHashMap<>();
    final Map<String, TypeDef> types = new LinkedHashMap<>();
    final Map<String, String> queries = new LinkedHashMap<>();
    final Map<String, Long> labels = new HashMap<>();
    final Map<Integer, ItemRecord> items = new TreeMap<>();
    private int nextItemId = 1;
    private int nextAttachmentId = 1;
    private long lastTime;

    /**
     * All data is held in memory and filled from the JSON seed read here, and this class writes
     * nothing back to the seed, so changes last only while the process runs; a real Integrity
     * Lifecycle Manager server keeps its items in a database instead.
     */
    Store(Path seed) throws Exception {
        JSONObject json = new JSONObject(Files.readString(seed));
        json.getJSONObject("users").toMap().forEach((user, password) -> users.put(user, password.toString()));
        for (Object entry : json.getJSONArray("fields")) {
            JSONObject field = (JSONObject) entry;
            FieldDef def = new FieldDef();
            def.name = field.getString("name");
            def.id = field.getInt("id");
            def.type = field.getString("type");
            def.multiValued = field.optBoolean("multiValued");
            def.richContent = field.optBoolean("richContent");
            def.showDateTime = field.optBoolean("showDateTime");
            def.defaultAttachmentField = field.optString("defaultAttachmentField", null);
            def.relationship = field.optString("relationship", null);
            def.referenced = field.optString("referenced", null);
            def.picks = field.has("picks") ? field.getJSONArray("picks").toList() : null;
            fields.put(def.name, def);
        }
        for (Object entry : json.getJSONArray("types")) {
            JSONObject type = (JSONObject) entry;
            TypeDef def = new TypeDef();
            def.name = type.getString("name");
            def.id = type.getInt("id");
            def.description = type.optString("description", "");
            def.documentClass = type.optString("documentClass", "none");
            def.states = type.getJSONArray("states").toList();
            def.constraints = type.optJSONArray("constraints", new JSONArray());
            types.put(def.name, def);
        }
        json.getJSONObject("queries").toMap().forEach((name, definition) -> queries.put(name, definition.toString()));
        for (Object entry : json.getJSONArray("items")) {
            JSONObject item = (JSONObject) entry;
            ItemRecord record = new ItemRecord(item.getInt("id"));
            nextItemId = Math.max(nextItemId, record.id + 1);
            Map<String, Object> values = new HashMap<>();
            for (Object change : item.getJSONArray("history")) {
                JSONObject revision = (JSONObject) change;
                values = new HashMap<>(values);
                JSONObject changed = revision.getJSONObject("values");
                for (String name : changed.keySet()) {
                    values.put(name, fromSeed(field(name), changed.get(name), revision.getString("by"), revision.getString("at")));
                }
                values.put("Modified By", revision.getString("by"));
                values.putIfAbsent("Created By", revision.getString("by"));
                record.revisions.add(new Revision(seedDate(revision.getString("at")).getTime(), values));
            }
            if (item.has("parent")) {
                record.parent = item.getInt("parent");
                items.get(record.parent).children.add(record.id);
            }
            items.put(record.id, record);
        }
        long loaded = now();
        for (Object label : json.getJSONArray("labels")) {
            labels.put(label.toString(), loaded);
        }
    }

    /** A strictly rising time for each new revision. */
    synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    synchronized int newItemId() {
        return nextItemId++;
    }

    FieldDef field(String name) throws APIException {
        FieldDef def = fields.get(name);
        if (def == null) {
            for (FieldDef candidate : fields.values()) {
                if (String.valueOf(candidate.id).equals(name)) {
                    return candidate;
                }
            }
            throw new APIException("Unknown field: " + name);
        }
        return def;
    }

    TypeDef type(String name) throws APIException {
        TypeDef def = types.get(name);
        if (def == null) {
            throw new APIException("Unknown type: " + name);
        }
        return def;
    }

    ItemRecord item(String id) throws APIException {
        ItemRecord record = null;
        try {
            record = items.get(Integer.valueOf(id.trim()));
        } catch (NumberFormatException e) {
            // not an item id
        }
        if (record == null) {
            throw new APIException("Item " + id + " does not exist");
        }
        return record;
    }

    private Object fromSeed(FieldDef def, Object value, String user, String at) throws Exception {
        if (JSONObject.NULL.equals(value)) {
            return null;
        }
        switch (def.type) {
            case "integer":
                return ((Number) value).intValue();
            case "float":
                return ((Number) value).doubleValue();
            case "logical":
                return value;
            case "date":
                return seedDate(value.toString());
            case "relationship":
                List<Integer> ids = new ArrayList<>();
                ((JSONArray) value).forEach(id -> ids.add(((Number) id).intValue()));
                return ids;
            case "attachment":
                List<Attachment> attachments = new ArrayList<>();
                for (Object entry : (JSONArray) value) {
                    JSONObject attachment = (JSONObject) entry;
                    byte[] content = attachment.has("base64") ? Base64.getDecoder().decode(attachment.getString("base64"))
                            : attachment.getString("text").getBytes(StandardCharsets.UTF_8);
                    attachments.add(new Attachment(nextAttachmentId++, attachment.getString("name"), attachment.optString("summary", ""),
                            content, user, seedDate(at)));
                }
                return attachments;
            default:
                return value instanceof JSONArray ? ((JSONArray) value).toList() : value.toString();
        }
    }

    private static Date seedDate(String text) {
        ZoneId zone = ZoneId.systemDefault();
        return Date.from(text.contains("T") ? LocalDateTime.parse(text).atZone(zone).toInstant() : LocalDate.parse(text).atStartOfDay(zone).toInstant());
    }

    /** A field's value in a revision: ID and dates from the item, an fva field from its first related item. */
    @SuppressWarnings("unchecked")
    Object value(ItemRecord item, Revision revision, FieldDef def, Long asOf) throws APIException {
        switch (def.name) {
            case "ID":
                return item.id;
            case "Created Date":
                return new Date(item.revisions.get(0).time);
            case "Modified Date":
                return new Date(revision.time);
            default:
                break;
        }
        if (def.type.equals("fva")) {
            List<Integer> related = (List<Integer>) revision.values.get(def.relationship);
            for (Integer id : related == null ? List.<Integer>of() : related) {
                ItemRecord other = items.get(id);
                Revision otherRevision = other == null ? null : other.at(asOf);
                if (otherRevision != null) {
                    return value(other, otherRevision, field(def.referenced), asOf);
                }
            }
            return null;
        }
        return revision.values.get(def.name);
    }

    /** The type an fva field shows, or the field itself. */
    FieldDef shown(FieldDef def) throws APIException {
        return def.type.equals("fva") ? field(def.referenced) : def;
    }

    synchronized Attachment newAttachment(String name, String summary, byte[] content, String user) {
        return new Attachment(nextAttachmentId++, name, summary, content, user, new Date());
    }

    /** A date as the connector writes it: with the time of day, or the day alone. */
    static Date parseDate(String text) throws APIException {
        for (String format : new String[] { DATE_TIME_FORMAT, DATE_ONLY_FORMAT }) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setLenient(false);
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new APIException("Invalid date: " + text);
    }

    /** A value given on the command line, checked against the field's type. */
    Object parse(FieldDef def, String text) throws APIException {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            switch (def.type) {
                case "integer":
                    return Integer.valueOf(text.trim());
                case "float":
                    return Double.valueOf(text.trim());
                case "logical":
                    if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                        throw new IllegalArgumentException(text);
                    }
                    return Boolean.valueOf(text);
                case "date":
                    return parseDate(text);
                case "relationship":
                    List<Integer> ids = new ArrayList<>();
                    for (String id : text.split(",")) {
                        ids.add(item(id).id);
                    }
                    return ids;
                case "attachment":
                case "fva":
                case "type":
                    throw new IllegalArgumentException("the field cannot be edited");
                default:
                    List<Object> values = new ArrayList<>();
                    for (String value : def.multiValued ? text.split(",") : new String[] { text }) {
                        if (def.picks != null && !def.picks.contains(value) || def.type.equals("user") && !users.containsKey(value)) {
                            throw new IllegalArgumentException(value);
                        }
                        values.add(value);
                    }
                    return def.multiValued ? values : text;
            }
        } catch (IllegalArgumentException e) {
            throw new APIException("Invalid value '" + text + "' for field " + def.name);
        }
    }
}
