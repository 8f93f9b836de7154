// Stand-in only: the host report platform's in-memory data set, with a small evaluator of the expressions the project writes.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.datatype.DataType;

/**
 * Only a subset of the platform's expression syntax is evaluated here: literals, field names,
 * cast, comparisons, in, like, is null, and/or and parentheses; function calls and arithmetic,
 * which the platform's data sets accept, fail here with IllegalArgumentException.
 */
public class LocalDataSet implements DataSet {
    private static final Pattern TOKEN = Pattern
            .compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|<>|!=|<=|>=|\\S)");
    private static final String NAME = "[A-Za-z_][\\w.]*";
    private static final Set<String> KEYWORDS = new HashSet<>(
            Arrays.asList("and", "or", "not", "in", "like", "is", "null", "as", "cast", "asc", "desc"));

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public LocalDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public static LocalDataSet of(List<String> names, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType type = DataType.StringType;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    type = row[i] instanceof BigDecimal ? DataType.BigDecimalType
                            : row[i] instanceof Number ? DataType.LongType
                                    : row[i] instanceof Boolean ? DataType.BooleanType : DataType.StringType;
                    break;
                }
            }
            fields[i] = new Field(names.get(i), type);
        }
        return new LocalDataSet(new RowMeta(fields), rows);
    }

    public static Set<String> names(String text) {
        Set<String> names = new LinkedHashSet<>();
        List<String> tokens = tokenize(text);
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (token.matches(NAME) && !KEYWORDS.contains(token.toLowerCase())
                    && (i == 0 || !"as".equalsIgnoreCase(tokens.get(i - 1)))) {
                names.add(token);
            }
        }
        return names;
    }

    public static String literal(Object value) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(LocalDataSet::literal).collect(Collectors.joining(", ", "(", ")"));
        }
        if (value == null || value instanceof Number) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            tokens.add(matcher.group(1));
        }
        return tokens;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                // text that is no number compares as text
            }
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet select(String fields) {
        List<String> names = new ArrayList<>();
        Expr header = new Expr(fields, new Object[rowMeta.getFieldCount()]);
        do {
            String first = header.peek();
            header.value();
            names.add(header.take("as") ? header.next() : first);
        } while (header.take(","));
        header.end();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = new Object[names.size()];
            Expr expr = new Expr(fields, row);
            for (int i = 0; i < values.length; i++) {
                values[i] = expr.value();
                if (expr.take("as")) {
                    expr.next();
                }
                expr.take(",");
            }
            out.add(values);
        }
        return of(names, out);
    }

    @Override
    public DataSet filter(String condition) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (new Expr(condition, row).condition()) {
                out.add(row);
            }
        }
        return new LocalDataSet(rowMeta, out);
    }

    @Override
    public DataSet orderBy(String[] orderItems) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String items : orderItems) {
            for (String item : items.split(",")) {
                String[] parts = item.trim().split("\\s+");
                int index = rowMeta.getFieldIndex(parts[0]);
                Comparator<Object[]> byField = (a, b) -> compare(a[index], b[index]);
                order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
            }
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(order);
        return new LocalDataSet(rowMeta, out);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            fields.append(rowMeta.getField(i).getName()).append(", ");
        }
        return select(fields.append(expression).append(" as ").append(alias).toString());
    }

    /**
     * Closing does nothing here, but the platform's data sets hold resources until they are
     * closed, so callers still need to close them.
     */
    @Override
    public void close() {
    }

    private final class Expr {
        private final String text;
        private final List<String> tokens;
        private final Object[] row;
        private int pos;

        Expr(String text, Object[] row) {
            this.text = text;
            this.tokens = tokenize(text);
            this.row = row;
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Unexpected end of: " + text);
            }
            return tokens.get(pos++);
        }

        boolean take(String token) {
            if (peek().equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String token) {
            if (!take(token)) {
                throw new IllegalArgumentException("Expected " + token + " at '" + peek() + "' in: " + text);
            }
        }

        void end() {
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Unexpected '" + peek() + "' in: " + text);
            }
        }

        boolean condition() {
            boolean result = or();
            end();
            return result;
        }

        private boolean or() {
            boolean result = and();
            while (take("or")) {
                result |= and();
            }
            return result;
        }

        private boolean and() {
            boolean result = compareTerm();
            while (take("and")) {
                result &= compareTerm();
            }
            return result;
        }

        private boolean compareTerm() {
            if (take("(")) {
                boolean result = or();
                expect(")");
                return result;
            }
            Object left = value();
            if (take("is")) {
                boolean not = take("not");
                expect("null");
                return (left == null) != not;
            }
            boolean not = take("not");
            if (take("in")) {
                expect("(");
                boolean found = false;
                do {
                    Object item = value();
                    found |= left != null && item != null && compare(left, item) == 0;
                } while (take(","));
                expect(")");
                return found != not;
            }
            if (take("like")) {
                String regex = ("\\Q" + value() + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return (left != null && left.toString().matches(regex)) != not;
            }
            String op = next();
            Object right = value();
            if (left == null || right == null) {
                return false;
            }
            int c = compare(left, right);
            switch (op) {
                case "=":
                    return c == 0;
                case "<>":
                case "!=":
                    return c != 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                default:
                    throw new IllegalArgumentException("Unknown operator '" + op + "' in: " + text);
            }
        }

        Object value() {
            String token = next();
            if (token.equalsIgnoreCase("cast")) {
                expect("(");
                Object value = value();
                expect("as");
                next();
                expect(")");
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? null : value.toString();
            }
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            if (token.equalsIgnoreCase("null")) {
                return null;
            }
            if (token.matches("-?\\d.*")) {
                return token.contains(".") ? new BigDecimal(token) : (Object) Long.valueOf(token);
            }
            return row[rowMeta.getFieldIndex(token)];
        }
    }
}
