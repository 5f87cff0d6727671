/* Stand-in for an Integrity Lifecycle Manager server (not the vendor's): runs the "im" commands on the store. */
package com.lorlevik.integrityserver;

import com.lorlevik.integrityserver.QueryEvaluator.Condition;
import com.lorlevik.integrityserver.Store.Attachment;
import com.lorlevik.integrityserver.Store.FieldDef;
import com.lorlevik.integrityserver.Store.ItemRecord;
import com.lorlevik.integrityserver.Store.Revision;
import com.lorlevik.integrityserver.Store.TypeDef;
import com.mks.api.Command;
import com.mks.api.Option;
import com.mks.api.response.APIException;
import com.mks.api.response.Item;
import com.mks.api.response.Response;
import com.mks.api.response.WorkItem;
import com.mks.api.response.impl.ItemListImpl;
import com.mks.api.response.impl.ValueListImpl;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** One method a command; every change to an item is a new revision. */
final class CommandHandler {
    private static final List<String> ATTACHMENT_KEYS = List.of("field", "path", "name", "summary");
    private final Store store;

    CommandHandler(Store store) {
        this.store = store;
    }

    /** Options by name; an option written "name=value" in its name is split there. */
    private static Map<String, List<String>> options(Command command) {
        Map<String, List<String>> options = new HashMap<>();
        for (Option option : command.getOptionList()) {
            String name = option.getName();
            String value = option.getValue();
            if (value == null && name.contains("=")) {
                value = name.substring(name.indexOf('=') + 1);
                name = name.substring(0, name.indexOf('='));
            }
            options.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
        return options;
    }

    private static String one(Map<String, List<String>> options, String name) {
        List<String> values = options.get(name);
        return values == null ? null : values.get(values.size() - 1);
    }

    private static List<String> list(Map<String, List<String>> options, String name) {
        String value = one(options, name);
        return value == null ? List.of() : Arrays.asList(value.split(","));
    }

    Response run(String user, Command command) throws APIException {
        Map<String, List<String>> options = options(command);
        Long asOf = asOf(one(options, "asOf"));
        List<WorkItem> result = new ArrayList<>();
        Item created = null;
        switch (command.getCommandName()) {
            case "connect":
                break;
            case "queries":
                for (String name : store.queries.keySet()) {
                    WorkItem query = new WorkItem(name, "im.Query");
                    query.addField("name", name);
                    result.add(query);
                }
                break;
            case "types":
                for (String name : command.getSelection().isEmpty() ? store.types.keySet() : command.getSelection()) {
                    result.add(attributes(name, "im.Type", typeAttributes(store.type(name)), list(options, "fields")));
                }
                break;
            case "fields":
                for (String name : command.getSelection().isEmpty() ? store.fields.keySet() : command.getSelection()) {
                    result.add(attributes(name, "im.Field", fieldAttributes(store.field(name)), list(options, "fields")));
                }
                break;
            case "issues":
                for (ItemRecord item : select(command, options, asOf)) {
                    result.add(workItem(item, asOf, list(options, "fields"), false));
                }
                break;
            case "viewissue":
                List<String> all = new ArrayList<>(store.fields.keySet());
                for (ItemRecord item : select(command, options, asOf)) {
                    result.add(workItem(item, asOf, all, options.containsKey("showAttachmentDetails")));
                }
                break;
            case "createissue":
                created = create(user, options, null, null);
                break;
            case "createsegment":
                created = create(user, options, "segment", null);
                break;
            case "createcontent":
                created = create(user, options, "node", store.item(one(options, "parentId")));
                break;
            case "editissue":
                edit(user, options, command.getSelection());
                break;
            case "deleteissue":
                for (String id : command.getSelection()) {
                    ItemRecord item = store.item(id);
                    detach(item, null);
                    store.items.remove(item.id);
                }
                break;
            case "removecontent":
                for (String id : command.getSelection()) {
                    ItemRecord node = store.item(id);
                    if (node.parent == null) {
                        throw new APIException("Item " + id + " is not content of a document");
                    }
                    detach(node, user);
                }
                break;
            case "viewsegment":
                viewSegment(command, options, asOf, result);
                break;
            case "relationships":
                relationships(command, options, asOf, result);
                break;
            case "extractattachments":
                extractAttachment(command, options, asOf);
                break;
            case "itemconstraints":
                itemConstraints(command, options, asOf, result);
                break;
            default:
                throw new APIException("Unknown command: " + command.getCommandName());
        }
        return new Response(result, created);
    }

    private Long asOf(String asOf) throws APIException {
        if (asOf == null) {
            return null;
        } else if (asOf.startsWith("label:")) {
            Long time = store.labels.get(asOf.substring(6));
            if (time == null) {
                throw new APIException("Unknown label: " + asOf.substring(6));
            }
            return time;
        }
        // the whole second that the date names
        return Store.parseDate(asOf).getTime() + 999;
    }

    /** The items of the query definition, the named query, or the selected IDs. */
    private List<ItemRecord> select(Command command, Map<String, List<String>> options, Long asOf) throws APIException {
        String definition = one(options, "queryDefinition");
        String queryName = one(options, "query");
        if (definition == null && queryName != null) {
            definition = store.queries.get(queryName);
            if (definition == null) {
                throw new APIException("Unknown query: " + queryName);
            }
        }
        List<ItemRecord> selected = new ArrayList<>();
        if (definition != null) {
            Condition condition = new QueryEvaluator(store, asOf).parse(definition);
            for (ItemRecord item : store.items.values()) {
                Revision revision = item.at(asOf);
                if (revision != null && condition.test(item, revision)) {
                    selected.add(item);
                }
            }
            return selected;
        }
        for (String id : command.getSelection()) {
            ItemRecord item = store.item(id);
            if (item.at(asOf) == null) {
                throw new APIException("Item " + id + " did not exist at that time");
            }
            selected.add(item);
        }
        return selected;
    }

    private static WorkItem attributes(String id, String modelType, Map<String, Object> attributes, List<String> wanted) {
        WorkItem item = new WorkItem(id, modelType);
        attributes.forEach((name, value) -> {
            if (value != null && (wanted.isEmpty() || wanted.contains(name))) {
                item.addField(name, value);
            }
        });
        return item;
    }

    private static Map<String, Object> typeAttributes(TypeDef type) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("name", type.name);
        attributes.put("id", type.id);
        attributes.put("description", type.description);
        attributes.put("documentClass", type.documentClass);
        ValueListImpl states = new ValueListImpl();
        states.addAll(type.states);
        attributes.put("states", states);
        return attributes;
    }

    private static Map<String, Object> fieldAttributes(FieldDef field) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("name", field.name);
        attributes.put("id", field.id);
        attributes.put("type", field.type);
        attributes.put("multiValued", field.multiValued);
        if (field.type.equals("longtext")) {
            attributes.put("richContent", field.richContent);
            attributes.put("defaultAttachmentField", field.richContent ? field.defaultAttachmentField : null);
        } else if (field.type.equals("date")) {
            attributes.put("showDateTime", field.showDateTime);
        } else if (field.type.equals("fva")) {
            Item backedBy = new Item(field.relationship + "." + field.referenced, "im.Field");
            backedBy.addField("backedBy", field.referenced);
            attributes.put("backedBy", backedBy);
        }
        return attributes;
    }

    /** The item's requested fields as of the time; "X::rich" gives field X as rich text. */
    private WorkItem workItem(ItemRecord item, Long asOf, List<String> requested, boolean attachmentDetails) throws APIException {
        Revision revision = item.at(asOf);
        WorkItem workItem = new WorkItem(String.valueOf(item.id), "im.Issue");
        for (String name : requested) {
            boolean rich = name.endsWith("::rich");
            FieldDef field = store.field(rich ? name.substring(0, name.length() - 6) : name);
            Object value = store.value(item, revision, field, asOf);
            workItem.addField(field.name, render(store.shown(field), value, rich, attachmentDetails));
        }
        return workItem;
    }

    @SuppressWarnings("unchecked")
    private Object render(FieldDef field, Object value, boolean rich, boolean attachmentDetails) {
        if (value == null) {
            return null;
        } else if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        } else if (field.type.equals("relationship")) {
            ItemListImpl related = new ItemListImpl();
            for (Integer id : (List<Integer>) value) {
                if (store.items.containsKey(id)) {
                    related.add(new Item(String.valueOf(id), "im.Issue"));
                }
            }
            return related;
        } else if (field.type.equals("attachment")) {
            ItemListImpl attachments = new ItemListImpl();
            for (Attachment attachment : (List<Attachment>) value) {
                Item item = new Item(attachment.name, "im.Attachment");
                item.addField("AttachmentID", attachment.id);
                item.addField("FileName", attachment.name);
                if (attachmentDetails) {
                    item.addField("Summary", attachment.summary);
                    item.addField("FileSize", attachment.content.length);
                    item.addField("CreatedBy", attachment.createdBy);
                    item.addField("DateAdded", new Date(attachment.dateAdded.getTime()));
                    String contentType = URLConnection.guessContentTypeFromName(attachment.name);
                    item.addField("ContentType", contentType == null ? "application/octet-stream" : contentType);
                }
                attachments.add(item);
            }
            return attachments;
        } else if (value instanceof Collection) {
            ValueListImpl values = new ValueListImpl();
            values.addAll((Collection<Object>) value);
            return values;
        }
        return field.richContent && !rich ? plainText(value.toString()) : value;
    }

    /** Rich text without its tags. */
    static String plainText(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private Item create(String user, Map<String, List<String>> options, String documentClass, ItemRecord parent) throws APIException {
        TypeDef type = store.type(one(options, "type"));
        if (documentClass != null && !documentClass.equals(type.documentClass)) {
            throw new APIException("Type " + type.name + " is not a " + documentClass + " type");
        }
        Map<String, Object> values = new HashMap<>();
        values.put("Type", type.name);
        values.put("State", type.states.get(0));
        values.put("Created By", user);
        applyEdits(values, options, user);
        ItemRecord item = new ItemRecord(store.newItemId());
        if (parent != null) {
            ItemRecord document = parent;
            while (document.parent != null) {
                document = store.items.get(document.parent);
            }
            String rootType = (String) document.at(null).values.get("Type");
            if (!"segment".equals(store.type(rootType).documentClass)) {
                throw new APIException("Item " + parent.id + " is not a document or content of one");
            }
            values.put("Document ID", document.id);
            parent.children.add(insertIndex(parent, one(options, "insertLocation")), item.id);
            item.parent = parent.id;
        }
        item.revisions.add(new Revision(store.now(), values));
        store.items.put(item.id, item);
        return new Item(String.valueOf(item.id), "im.Issue");
    }

    private int insertIndex(ItemRecord parent, String location) throws APIException {
        if (location == null || location.equals("last")) {
            return parent.children.size();
        } else if (location.equals("first")) {
            return 0;
        }
        int colon = location.indexOf(':');
        int sibling = colon < 0 ? -1 : parent.children.indexOf(store.item(location.substring(colon + 1)).id);
        if (sibling < 0 || !location.startsWith("before:") && !location.startsWith("after:")) {
            throw new APIException("Invalid insert location: " + location);
        }
        return location.startsWith("before:") ? sibling : sibling + 1;
    }

    /** Edits every selected item, or none if one of the edits fails. */
    private void edit(String user, Map<String, List<String>> options, List<String> selection) throws APIException {
        Map<ItemRecord, Map<String, Object>> edits = new LinkedHashMap<>();
        for (String id : selection) {
            ItemRecord item = store.item(id);
            Map<String, Object> values = new HashMap<>(item.at(null).values);
            applyEdits(values, options, user);
            edits.put(item, values);
        }
        edits.forEach((item, values) -> item.revisions.add(new Revision(store.now(), values)));
    }

    @SuppressWarnings("unchecked")
    private void applyEdits(Map<String, Object> values, Map<String, List<String>> options, String user) throws APIException {
        values.put("Modified By", user);
        for (String assignment : options.getOrDefault("field", List.of())) {
            FieldDef field = assignedField(assignment);
            values.put(field.name, store.parse(field, assignedValue(assignment)));
        }
        for (String assignment : options.getOrDefault("richContentField", List.of())) {
            FieldDef field = assignedField(assignment);
            if (!field.richContent) {
                throw new APIException("Field " + field.name + " is not a rich text field");
            }
            values.put(field.name, assignedValue(assignment));
        }
        for (String operation : new String[] { "addFieldValues", "removeFieldValues" }) {
            for (String assignment : options.getOrDefault(operation, List.of())) {
                FieldDef field = assignedField(assignment);
                if (!field.multiValued) {
                    throw new APIException("Field " + field.name + " is not multi-valued");
                }
                List<Object> current = new ArrayList<>(values.get(field.name) == null ? List.of() : (List<Object>) values.get(field.name));
                List<Object> changed = (List<Object>) store.parse(field, assignedValue(assignment));
                if (operation.equals("addFieldValues")) {
                    changed.stream().filter(value -> !current.contains(value)).forEach(current::add);
                } else {
                    current.removeAll(changed);
                }
                values.put(field.name, current.isEmpty() ? null : current);
            }
        }
        for (String operation : new String[] { "addAttachment", "updateAttachment", "removeAttachment" }) {
            for (String specification : options.getOrDefault(operation, List.of())) {
                editAttachment(values, operation, specification, user);
            }
        }
    }

    /** The field of an assignment "Field=value". */
    private FieldDef assignedField(String assignment) throws APIException {
        return store.field(assignment.substring(0, Math.max(assignment.indexOf('='), 0)));
    }

    /** The value of an assignment "Field=value". */
    private static String assignedValue(String assignment) {
        return assignment.substring(assignment.indexOf('=') + 1);
    }

    /** field=F,path=remote://P,name=N,summary=S: adds, updates or removes one attachment. */
    @SuppressWarnings("unchecked")
    private void editAttachment(Map<String, Object> values, String operation, String specification, String user) throws APIException {
        Map<String, String> parts = new HashMap<>();
        String key = null;
        for (String part : specification.split(",")) {
            int equals = part.indexOf('=');
            if (equals > 0 && ATTACHMENT_KEYS.contains(part.substring(0, equals))) {
                key = part.substring(0, equals);
                parts.put(key, part.substring(equals + 1));
            } else if (key != null) {
                parts.put(key, parts.get(key) + "," + part);
            }
        }
        FieldDef field = store.field(String.valueOf(parts.get("field")));
        if (!field.type.equals("attachment")) {
            throw new APIException("Field " + field.name + " is not an attachment field");
        }
        List<Attachment> attachments = new ArrayList<>(values.get(field.name) == null ? List.of() : (List<Attachment>) values.get(field.name));
        byte[] content = null;
        String path = parts.get("path");
        if (path != null) {
            try {
                content = Files.readAllBytes(Path.of(path.replaceFirst("^remote://", "")));
            } catch (IOException e) {
                throw new APIException("Cannot read the file " + path);
            }
        }
        String name = parts.getOrDefault("name", path == null ? null : Path.of(path).getFileName().toString());
        Attachment existing = attachments.stream().filter(attachment -> attachment.name.equals(name)).findFirst().orElse(null);
        if (operation.equals("addAttachment")) {
            if (existing != null || content == null) {
                throw new APIException(content == null ? "No file to attach" : "Attachment " + name + " already exists in " + field.name);
            }
            attachments.add(store.newAttachment(name, parts.getOrDefault("summary", ""), content, user));
        } else if (existing == null) {
            throw new APIException("Attachment " + name + " does not exist in " + field.name);
        } else if (operation.equals("updateAttachment")) {
            attachments.set(attachments.indexOf(existing), store.newAttachment(name, parts.getOrDefault("summary", existing.summary),
                    content == null ? existing.content : content, user));
        } else {
            attachments.remove(existing);
        }
        values.put(field.name, attachments.isEmpty() ? null : attachments);
    }

    /** Takes a node (and what lies under it) out of its document; with no user the item is being deleted. */
    private void detach(ItemRecord item, String user) {
        if (item.parent != null && store.items.containsKey(item.parent)) {
            store.items.get(item.parent).children.remove((Integer) item.id);
        }
        item.parent = null;
        if (user != null) {
            List<ItemRecord> subtree = new ArrayList<>(List.of(item));
            for (int i = 0; i < subtree.size(); i++) {
                ItemRecord node = subtree.get(i);
                node.children.forEach(child -> subtree.add(store.items.get(child)));
                Map<String, Object> values = new HashMap<>(node.at(null).values);
                values.remove("Document ID");
                values.put("Modified By", user);
                node.revisions.add(new Revision(store.now(), values));
            }
        }
    }

    /** The document, then each node in document order with its segment and parent. */
    private void viewSegment(Command command, Map<String, List<String>> options, Long asOf, List<WorkItem> result) throws APIException {
        ItemRecord document = select(command, options, asOf).get(0);
        if (!"segment".equals(store.type((String) document.at(asOf).values.get("Type")).documentClass)) {
            throw new APIException("Item " + document.id + " is not a document");
        }
        List<String> fields = list(options, "fields");
        result.add(workItem(document, asOf, fields, false));
        addNodes(document, document, asOf, fields, result);
    }

    private void addNodes(ItemRecord document, ItemRecord parent, Long asOf, List<String> fields, List<WorkItem> result) throws APIException {
        for (Integer child : parent.children) {
            ItemRecord node = store.items.get(child);
            if (node.at(asOf) != null) {
                WorkItem workItem = workItem(node, asOf, fields, false);
                workItem.setContext("segment", String.valueOf(document.id));
                workItem.setContext("parent", String.valueOf(parent.id));
                result.add(workItem);
                addNodes(document, node, asOf, fields, result);
            }
        }
    }

    /** Each selected item (expand level 0), then the items its relationship fields name (level 1). */
    @SuppressWarnings("unchecked")
    private void relationships(Command command, Map<String, List<String>> options, Long asOf, List<WorkItem> result) throws APIException {
        List<String> relationshipFields = list(options, "expandRelationshipFields");
        List<String> fields = new ArrayList<>(list(options, "fields"));
        for (String name : relationshipFields) {
            if (!store.field(name).type.equals("relationship")) {
                throw new APIException("Field " + name + " is not a relationship field");
            }
            if (!fields.contains(name)) {
                fields.add(name);
            }
        }
        for (ItemRecord item : select(command, options, asOf)) {
            WorkItem workItem = workItem(item, asOf, fields, false);
            workItem.setContext("expand-level", "0");
            result.add(workItem);
            for (String name : relationshipFields) {
                List<Integer> related = (List<Integer>) item.at(asOf).values.get(name);
                for (Integer id : related == null ? List.<Integer>of() : related) {
                    ItemRecord other = store.items.get(id);
                    if (other != null && other.at(asOf) != null) {
                        WorkItem relatedItem = workItem(other, asOf, fields, false);
                        relatedItem.setContext("expand-level", "1");
                        result.add(relatedItem);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void extractAttachment(Command command, Map<String, List<String>> options, Long asOf) throws APIException {
        ItemRecord item = store.item(one(options, "issue"));
        FieldDef field = store.field(one(options, "field"));
        Revision revision = item.at(asOf);
        List<Attachment> attachments = revision == null ? null : (List<Attachment>) revision.values.get(field.name);
        String name = command.getSelection().isEmpty() ? null : command.getSelection().get(0);
        Attachment attachment = attachments == null ? null
                : attachments.stream().filter(candidate -> candidate.name.equals(name)).findFirst().orElse(null);
        if (attachment == null) {
            throw new APIException("Attachment " + name + " does not exist in " + field.name + " of item " + item.id);
        }
        try {
            Files.write(Path.of(one(options, "outputFile").replaceFirst("^remote://", "")), attachment.content);
        } catch (IOException e) {
            throw new APIException("Cannot write the file " + one(options, "outputFile"));
        }
    }

    /** A work item per scope (a new item's type, or an item): its constraints as items. */
    private void itemConstraints(Command command, Map<String, List<String>> options, Long asOf, List<WorkItem> result) throws APIException {
        Map<String, TypeDef> scopes = new LinkedHashMap<>();
        String newItemType = one(options, "newItemType");
        if (newItemType != null) {
            scopes.put(newItemType, store.type(newItemType));
        }
        if (!command.getSelection().isEmpty() || options.containsKey("query") || options.containsKey("queryDefinition")) {
            for (ItemRecord item : select(command, options, asOf)) {
                scopes.put(String.valueOf(item.id), store.type((String) item.at(asOf).values.get("Type")));
            }
        }
        if (scopes.isEmpty()) {
            throw new APIException("Give a new item type, items or a query");
        }
        for (Map.Entry<String, TypeDef> scope : scopes.entrySet()) {
            WorkItem workItem = new WorkItem(scope.getKey(), "im.ItemConstraints");
            workItem.addField("scopeItem", scope.getKey());
            ItemListImpl shapes = new ItemListImpl();
            for (Object entry : scope.getValue().constraints) {
                JSONObject constraint = (JSONObject) entry;
                Item shape = new Item(constraint.getString("id"), "im.Constraint");
                constraint.getJSONObject("fields").toMap().forEach(shape::addField);
                constraint.getJSONObject("context").toMap().forEach((key, value) -> shape.setContext(key, String.valueOf(value)));
                shapes.add(shape);
            }
            workItem.addField("shapes", shapes);
            result.add(workItem);
        }
    }
}
