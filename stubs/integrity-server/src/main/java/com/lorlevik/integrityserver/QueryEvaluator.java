/* Stand-in for an Integrity Lifecycle Manager server (not the vendor's): evaluates query definitions against the store. */
package com.lorlevik.integrityserver;

import com.lorlevik.integrityserver.Store.FieldDef;
import com.lorlevik.integrityserver.Store.ItemRecord;
import com.lorlevik.integrityserver.Store.Revision;
import com.mks.api.response.APIException;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The query grammar the connector writes: (a and b), (a or b), (not(a)), field[F] = v ("a","b" for several),
 * contains "t" (\" and \\ stand for " and \), = <> < <= > >= on numbers, between D and D, between time T and T,
 * is empty, .hasAttachments, relationship[ID] backwards forwards using [F] =N and
 * relationship.exists backwards forwards using [F].
 */
final class QueryEvaluator {
    interface Condition {
        boolean test(ItemRecord item, Revision revision) throws APIException;
    }

    private static final Pattern RELATED_ID = Pattern.compile("relationship\\[ID\\] backwards forwards using \\[(.+)\\] (<>|<=|>=|=|<|>)(-?\\d+)");
    private static final Pattern RELATED_EXISTS = Pattern.compile("relationship\\.exists backwards forwards using \\[(.+)\\]");
    private static final Pattern COMPARISON = Pattern.compile(" (<>|<=|>=|=|<|>) (.*)", Pattern.DOTALL);
    private final Store store;
    private final Long asOf;

    QueryEvaluator(Store store, Long asOf) {
        this.store = store;
        this.asOf = asOf;
    }

    Condition parse(String text) throws APIException {
        text = text.trim();
        if (!text.startsWith("(") || !text.endsWith(")")) {
            throw new APIException("Invalid query definition: " + text);
        }
        String inner = text.substring(1, text.length() - 1).trim();
        if (inner.isEmpty()) {
            return (item, revision) -> true;
        }
        if (inner.startsWith("not(")) {
            Condition negated = parse(inner.substring(3));
            return (item, revision) -> !negated.test(item, revision);
        }
        if (!inner.startsWith("(")) {
            return leaf(inner);
        }
        List<Condition> parts = new ArrayList<>();
        String operator = "and";
        int depth = 0;
        int start = 0;
        int previousEnd = 0;
        boolean quoted = false;
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (quoted && c == '\\') {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(' && depth++ == 0) {
                String between = inner.substring(previousEnd, i).trim();
                operator = between.isEmpty() ? operator : between;
                start = i;
            } else if (!quoted && c == ')' && --depth == 0) {
                parts.add(parse(inner.substring(start, i + 1)));
                previousEnd = i + 1;
            }
        }
        if (quoted || depth != 0) {
            throw new APIException("Invalid query definition: " + text);
        }
        boolean any = operator.equals("or");
        return (item, revision) -> {
            for (Condition part : parts) {
                if (part.test(item, revision) == any) {
                    return any;
                }
            }
            return !any;
        };
    }

    private Condition leaf(String text) throws APIException {
        Matcher related = RELATED_ID.matcher(text);
        if (related.matches()) {
            FieldDef field = store.field(related.group(1));
            String operator = related.group(2);
            int id = Integer.parseInt(related.group(3));
            return (item, revision) -> {
                Set<Integer> ids = related(item, revision, field);
                if (operator.equals("=") || operator.equals("<>")) {
                    return ids.contains(id) == operator.equals("=");
                }
                return ids.stream().anyMatch(other -> compare(other, id, operator));
            };
        }
        Matcher exists = RELATED_EXISTS.matcher(text);
        if (exists.matches()) {
            FieldDef field = store.field(exists.group(1));
            return (item, revision) -> !related(item, revision, field).isEmpty();
        }
        if (!text.startsWith("field[") || text.indexOf(']') < 0) {
            throw new APIException("Invalid query definition: " + text);
        }
        FieldDef field = store.field(text.substring(6, text.indexOf(']')));
        String rest = text.substring(text.indexOf(']') + 1);
        if (rest.equals(".hasAttachments")) {
            return (item, revision) -> !isEmpty(value(item, revision, field));
        } else if (rest.equals(" is empty")) {
            return (item, revision) -> isEmpty(value(item, revision, field));
        } else if (rest.startsWith(" contains \"") && rest.endsWith("\"")) {
            String part = rest.substring(11, rest.length() - 1).replaceAll("\\\\(.)", "$1").toLowerCase(Locale.ROOT);
            return (item, revision) -> {
                Object value = value(item, revision, field);
                return value != null && CommandHandler.plainText(String.valueOf(value)).toLowerCase(Locale.ROOT).contains(part);
            };
        } else if (rest.startsWith(" between ")) {
            boolean withTime = rest.startsWith(" between time ");
            String[] bounds = rest.substring(withTime ? 14 : 9).split(" and ");
            long from = truncate(Store.parseDate(bounds[0]), withTime);
            long to = truncate(Store.parseDate(bounds[1]), withTime);
            return (item, revision) -> {
                Object value = value(item, revision, field);
                long time = value instanceof Date ? truncate((Date) value, withTime) : Long.MIN_VALUE;
                return time >= from && time <= to;
            };
        }
        Matcher comparison = COMPARISON.matcher(rest);
        if (!comparison.matches()) {
            throw new APIException("Invalid query definition: " + text);
        }
        String operator = comparison.group(1);
        String operand = comparison.group(2).trim();
        FieldDef shown = store.shown(field);
        if (shown.type.equals("integer") || shown.type.equals("float")) {
            double number = Double.parseDouble(operand);
            return (item, revision) -> {
                Object value = value(item, revision, field);
                return value instanceof Number ? compare(((Number) value).doubleValue(), number, operator) : operator.equals("<>");
            };
        }
        Set<String> wanted = new HashSet<>();
        for (String token : operand.startsWith("\"") ? operand.substring(1, operand.length() - 1).split("\",\"") : new String[] { operand }) {
            wanted.add(token.toLowerCase(Locale.ROOT));
        }
        return (item, revision) -> {
            Object value = value(item, revision, field);
            boolean found = false;
            for (Object each : value instanceof Collection ? (Collection<?>) value : value == null ? List.of() : List.of(value)) {
                found |= wanted.contains(String.valueOf(each).toLowerCase(Locale.ROOT));
            }
            return found == operator.equals("=");
        };
    }

    private Object value(ItemRecord item, Revision revision, FieldDef field) throws APIException {
        return store.value(item, revision, field, asOf);
    }

    /** The items related through the field, forwards (this item's values) and backwards (items naming this one). */
    @SuppressWarnings("unchecked")
    private Set<Integer> related(ItemRecord item, Revision revision, FieldDef field) {
        Set<Integer> ids = new HashSet<>();
        Object forwards = revision.values.get(field.name);
        if (forwards != null) {
            ids.addAll((List<Integer>) forwards);
        }
        for (ItemRecord other : store.items.values()) {
            Revision otherRevision = other.at(asOf);
            Object backwards = otherRevision == null ? null : otherRevision.values.get(field.name);
            if (backwards != null && ((List<Integer>) backwards).contains(item.id)) {
                ids.add(other.id);
            }
        }
        ids.retainAll(store.items.keySet());
        return ids;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty() || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    /** To the second, or to the day (local midnight) for a date-only comparison. */
    private static long truncate(Date date, boolean withTime) {
        if (withTime) {
            return date.getTime() / 1000 * 1000;
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static boolean compare(double value, double operand, String operator) {
        switch (operator) {
            case "=": return value == operand;
            case "<>": return value != operand;
            case "<": return value < operand;
            case "<=": return value <= operand;
            case ">": return value > operand;
            default: return value >= operand;
        }
    }
}
