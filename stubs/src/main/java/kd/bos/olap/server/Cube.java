// Stand-in for the host's OLAP server: one in-memory cube (dimensions, members, measures, cells).
package kd.bos.olap.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleBlackListMetadataItem;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.IExpressionItem;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.OlapDataTypes;

/**
 * Keeps one in-memory cube: dimensions whose members may sum their children times integer factors,
 * typed measures, and a sparse map from member lists in dimension order to measure values.
 * Metadata commands go through metadata() to the per-kind handlers, and adding or dropping a
 * dimension rebuilds every cell key, so a held reference to the old cells map goes stale. select
 * and value roll stored cells up to parents and "ALL" by the product of per-dimension weights from
 * the factor tree. compute gathers target keys from existing cells and expanded references,
 * evaluates every target with Calc first, and only then writes the results.
 */
final class Cube {

    static final String ALL = "ALL";
    private static final int MAX_EXPANSION = 1_000_000;

    static final class Dim {
        final String name;
        /** member name -> storage type ("" when stored) */
        final LinkedHashMap<String, String> members = new LinkedHashMap<>();
        /** parent member -> child -> aggregation factor: a parent reads the sum of its children times their factors */
        final LinkedHashMap<String, LinkedHashMap<String, Integer>> factors = new LinkedHashMap<>();
        String defaultMember;
        boolean autoCreate;

        Dim(String name) {
            this.name = name;
        }
    }

    final String name;
    final List<Dim> dims = new ArrayList<>();
    /** measure name -> data type (null = decimal) */
    final LinkedHashMap<String, OlapDataTypes> measures = new LinkedHashMap<>();
    final LinkedHashMap<String, List<String>> shieldRules = new LinkedHashMap<>();
    final List<Object> config = new ArrayList<>();
    /** members in dimension order -> measure values */
    Map<List<String>, Map<String, Object>> cells = new LinkedHashMap<>();

    Cube(String name) {
        this.name = name;
    }

    static KDBizException error(String message) {
        return new KDBizException("OLAP: " + message);
    }

    int dimIndex(String dim) {
        for (int i = 0; i < dims.size(); i++) {
            if (dims.get(i).name.equals(dim)) {
                return i;
            }
        }
        return -1;
    }

    Dim requireDim(String dim) {
        int i = dimIndex(dim);
        if (i < 0) {
            throw error("cube " + name + " has no dimension " + dim);
        }
        return dims.get(i);
    }

    void requireMeasure(String measure) {
        if (measure == null || !measures.containsKey(measure)) {
            throw error("cube " + name + " has no measure " + measure);
        }
    }

    // ---------------------------------------------------------------- metadata

    /** Dimensions then measures. */
    List<String> topNames() {
        List<String> names = new ArrayList<>();
        for (Dim d : dims) {
            names.add(d.name);
        }
        names.addAll(measures.keySet());
        return names;
    }

    /** Children of "dim", "measure" or "dim.member" inside this cube; null when there is no such object. */
    List<String> names(String path) {
        int i = dimIndex(path);
        if (i >= 0) {
            return new ArrayList<>(dims.get(i).members.keySet());
        }
        if (measures.containsKey(path)) {
            return new ArrayList<>();
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            int d = dimIndex(path.substring(0, dot));
            if (d >= 0 && dims.get(d).members.containsKey(path.substring(dot + 1))) {
                return new ArrayList<>();
            }
        }
        return null;
    }

    void addDimension(String dim, String defaultMember) {
        if (dimIndex(dim) >= 0 || measures.containsKey(dim)) {
            throw error("cube " + name + " already has " + dim);
        }
        Dim d = new Dim(dim);
        d.defaultMember = defaultMember;
        if (defaultMember != null) {
            d.members.put(defaultMember, "");
        }
        dims.add(d);
        Map<List<String>, Map<String, Object>> moved = new LinkedHashMap<>();
        String filler = defaultMember == null ? "NULL" : defaultMember;
        for (Map.Entry<List<String>, Map<String, Object>> e : cells.entrySet()) {
            List<String> key = new ArrayList<>(e.getKey());
            key.add(filler);
            moved.put(key, e.getValue());
            d.members.putIfAbsent(filler, "");
        }
        cells = moved;
    }

    void dropDimension(String dim) {
        int i = dimIndex(requireDim(dim).name);
        dims.remove(i);
        Map<List<String>, Map<String, Object>> moved = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Map<String, Object>> e : cells.entrySet()) {
            List<String> key = new ArrayList<>(e.getKey());
            key.remove(i);
            moved.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(e.getValue());
        }
        cells = moved;
    }

    void metadata(MetadataCommandInfo cmd) {
        switch (cmd.getMetadataType()) {
            case Cube:
                if ("true".equalsIgnoreCase(cmd.getProperties().get("ClearAll"))) {
                    cells.clear();
                }
                break;
            case Measure:
                measure(cmd);
                break;
            case Dimension:
                dimension(cmd);
                break;
            case Member:
                members(cmd);
                break;
            case Partition:
                for (String p : cmd.getPartitions()) {
                    requireDim(p);
                }
                break;
            case AggShieldRule:
                shieldRules(cmd);
                break;
            default:
                throw error("unsupported metadata type " + cmd.getMetadataType());
        }
    }

    private void measure(MetadataCommandInfo cmd) {
        String m = cmd.getName();
        switch (cmd.getAction()) {
            case create:
                if (measures.containsKey(m) || dimIndex(m) >= 0) {
                    throw error("cube " + name + " already has " + m);
                }
                measures.put(m, cmd.getDataType());
                break;
            case drop:
                requireMeasure(m);
                measures.remove(m);
                cells.values().forEach(v -> v.remove(m));
                cells.values().removeIf(Map::isEmpty);
                break;
            default:
                requireMeasure(m);
                if (cmd.getDataType() != null) {
                    measures.put(m, cmd.getDataType());
                }
        }
    }

    private void dimension(MetadataCommandInfo cmd) {
        switch (cmd.getAction()) {
            case create:
                addDimension(cmd.getName(), cmd.getDefaultMemberName());
                requireDim(cmd.getName()).autoCreate = cmd.isAutoCreateSimpleMember();
                break;
            case drop:
                dropDimension(cmd.getName());
                break;
            default:
                Dim d = requireDim(cmd.getName());
                if (cmd.getDefaultMemberName() != null) {
                    d.defaultMember = cmd.getDefaultMemberName();
                    d.members.putIfAbsent(d.defaultMember, "");
                }
        }
    }

    private void members(MetadataCommandInfo cmd) {
        String owner = cmd.getOwnerUniqueName();
        Dim d = requireDim(owner.substring(owner.indexOf('.') + 1));
        int di = dimIndex(d.name);
        boolean dropReferenced = "true".equalsIgnoreCase(cmd.getProperties().get("allowDropMemberWhenRowReferenced"));
        for (MetadataItem item : cmd.getItems()) {
            String m = item.getName();
            boolean exists = d.members.containsKey(m);
            String storage = item.getProperties().get("storageType");
            switch (cmd.getAction()) {
                case create:
                    if (exists) {
                        throw error("dimension " + d.name + " already has member " + m);
                    }
                    d.members.put(m, storage == null ? "" : storage);
                    break;
                case drop:
                    if (!exists) {
                        throw error("dimension " + d.name + " has no member " + m);
                    }
                    boolean referenced = cells.keySet().stream().anyMatch(k -> m.equals(k.get(di)));
                    if (referenced && !dropReferenced) {
                        throw error("member " + d.name + "." + m + " is referenced by data");
                    }
                    cells.keySet().removeIf(k -> m.equals(k.get(di)));
                    d.members.remove(m);
                    d.factors.remove(m);
                    d.factors.values().forEach(children -> children.remove(m));
                    break;
                case alter:
                    if (!exists) {
                        throw error("dimension " + d.name + " has no member " + m);
                    }
                    if (storage != null) {
                        d.members.put(m, storage);
                    }
                    break;
                default:
                    if (!exists || storage != null) {
                        d.members.put(m, storage == null ? "" : storage);
                    }
            }
            List<AggFactorMetadataItem> factors = item instanceof MemberMetadataItem ? ((MemberMetadataItem) item).getFactors() : null;
            if (factors != null && cmd.getAction() != CommandTypes.drop) {
                LinkedHashMap<String, Integer> children = new LinkedHashMap<>();
                factors.forEach(f -> children.put(f.getName(), f.getFactor()));
                setFactors(d, m, children);
            }
        }
    }

    /** Sets the children a member adds up (none: it reads its own cells); children are created as members. */
    void setFactors(Dim d, String parent, Map<String, Integer> children) {
        if (children.isEmpty()) {
            d.factors.remove(parent);
            return;
        }
        d.members.putIfAbsent(parent, "");
        children.keySet().forEach(c -> d.members.putIfAbsent(c, ""));
        d.factors.put(parent, new LinkedHashMap<>(children));
    }

    /**
     * What a unit of the cells on member m adds to member r of dimension d: 1 for r itself when r
     * has no children, else the sum over r's children of their factor times their own weight;
     * null when r does not cover m.
     */
    BigDecimal weight(int d, String r, String m) {
        return weight(dims.get(d), r, m, 0);
    }

    private BigDecimal weight(Dim d, String r, String m, int depth) {
        Map<String, Integer> children = d.factors.get(r);
        if (children == null) {
            return r.equals(m) ? BigDecimal.ONE : null;
        }
        if (depth > dims.size() + d.members.size()) {
            throw error("dimension " + d.name + " has a cycle under " + r);
        }
        BigDecimal sum = null;
        for (Map.Entry<String, Integer> c : children.entrySet()) {
            BigDecimal w = weight(d, c.getKey(), m, depth + 1);
            if (w != null) {
                w = w.multiply(BigDecimal.valueOf(c.getValue()));
                sum = sum == null ? w : sum.add(w);
            }
        }
        return sum;
    }

    /** A value taken w times: numbers scale, text only once. */
    private static Object scale(Object v, BigDecimal w) {
        if (w.compareTo(BigDecimal.ONE) == 0) {
            return v;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).multiply(w) : null;
    }

    /**
     * The members of a filter that a cell's member m at dimension d adds to, each with its weight:
     * m itself, the members above it, then "ALL"; a dynamically calculated parent is left out when
     * such results are excluded.
     */
    private Map<String, BigDecimal> shares(int d, String m, Set<String> filter, boolean excludeDynamic) {
        Map<String, BigDecimal> out = new LinkedHashMap<>();
        BigDecimal self = filter.contains(m) ? weight(d, m, m) : null;
        if (self != null) {
            out.put(m, self);
        }
        for (String r : filter) {
            BigDecimal w = ALL.equals(r) || r.equals(m) || excludeDynamic && isDynamic(d, r) ? null : weight(d, r, m);
            if (w != null) {
                out.put(r, w);
            }
        }
        if (filter.contains(ALL)) {
            out.put(ALL, BigDecimal.ONE);
        }
        return out;
    }

    private void shieldRules(MetadataCommandInfo cmd) {
        for (MetadataItem item : cmd.getItems()) {
            String rule = item.getName();
            if (cmd.getAction() == CommandTypes.drop) {
                shieldRules.remove(rule);
                continue;
            }
            if (cmd.getAction() == CommandTypes.create && shieldRules.containsKey(rule)) {
                throw error("cube " + name + " already has shield rule " + rule);
            }
            List<String> dimList = item instanceof AggShieldRuleBlackListMetadataItem
                    ? ((AggShieldRuleBlackListMetadataItem) item).getDimensionList() : null;
            List<String> kept = new ArrayList<>();
            if (dimList != null) {
                for (String dim : dimList) {
                    kept.add(requireDim(dim).name);
                }
            }
            shieldRules.put(rule, kept);
        }
    }

    // ---------------------------------------------------------------- cells

    /** Sets (or with increment adds to) one cell value; null clears it. */
    void put(List<String> key, String measure, Object value, boolean increment) {
        Object v = convert(measure, value);
        if (v == null) {
            Map<String, Object> values = cells.get(key);
            if (values != null) {
                values.remove(measure);
                if (values.isEmpty()) {
                    cells.remove(key);
                }
            }
            return;
        }
        Map<String, Object> values = cells.computeIfAbsent(key, k -> new LinkedHashMap<>());
        Object old = values.get(measure);
        if (increment && old instanceof BigDecimal && v instanceof BigDecimal) {
            v = ((BigDecimal) old).add((BigDecimal) v);
        }
        values.put(measure, v);
    }

    private Object convert(String measure, Object value) {
        if (value == null) {
            return null;
        }
        if (measures.get(measure) == OlapDataTypes.string) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    /**
     * Builds the key of a written cell from members by dimension name. A dimension left out takes its
     * default member; an unknown member is created unless strict and the dimension does not create members.
     */
    List<String> key(Map<String, String> members, boolean strict) {
        for (String dim : members.keySet()) {
            requireDim(dim);
        }
        List<String> key = new ArrayList<>(dims.size());
        for (Dim d : dims) {
            String m = members.get(d.name);
            if (m == null) {
                m = d.defaultMember;
            }
            if (m == null) {
                throw error("no member given for dimension " + d.name);
            }
            if (!d.members.containsKey(m)) {
                if (strict && !d.autoCreate) {
                    throw error("dimension " + d.name + " has no member " + m);
                }
                d.members.put(m, "");
            }
            key.add(m);
        }
        return key;
    }

    // ---------------------------------------------------------------- select

    /** Rows of the query: measure values first, then dimension members, in query order. */
    List<Object[]> select(SelectCommandInfo q) {
        int[] axis = new int[q.getDimensions().size()];
        for (int i = 0; i < axis.length; i++) {
            axis[i] = dimIndex(requireDim(q.getDimensions().get(i)).name);
        }
        List<String> ms = q.getMeasures();
        ms.forEach(this::requireMeasure);
        Map<Integer, Set<String>> filters = filters(q.getFilter());
        Map<List<String>, Object[]> groups = new LinkedHashMap<>();
        Map<List<String>, int[]> counts = new HashMap<>();
        boolean excludeDynamic = q.getExcludeDynamicCalcResult();
        for (Map.Entry<List<String>, Map<String, Object>> cell : cells.entrySet()) {
            List<String> key = cell.getKey();
            if (excludeDynamic && isDynamic(key)) {
                continue;
            }
            // a filter off the axes takes the cell once under "ALL", else by the weights of the members it names
            BigDecimal weight = BigDecimal.ONE;
            for (Map.Entry<Integer, Set<String>> f : filters.entrySet()) {
                if (!contains(axis, f.getKey())) {
                    Map<String, BigDecimal> s = shares(f.getKey(), key.get(f.getKey()), f.getValue(), excludeDynamic);
                    BigDecimal w = s.containsKey(ALL) ? BigDecimal.ONE : s.values().stream().reduce(BigDecimal::add).orElse(null);
                    weight = w == null ? null : weight.multiply(w);
                }
                if (weight == null) {
                    break;
                }
            }
            if (weight == null) {
                continue;
            }
            Map<List<String>, BigDecimal> groupKeys = new LinkedHashMap<>();
            groupKeys.put(new ArrayList<>(), weight);
            for (int a : axis) {
                Set<String> f = filters.get(a);
                Map<String, BigDecimal> choices = f == null ? Collections.singletonMap(key.get(a), BigDecimal.ONE)
                        : shares(a, key.get(a), f, excludeDynamic);
                Map<List<String>, BigDecimal> next = new LinkedHashMap<>();
                for (Map.Entry<List<String>, BigDecimal> g : groupKeys.entrySet()) {
                    for (Map.Entry<String, BigDecimal> c : choices.entrySet()) {
                        List<String> n = new ArrayList<>(g.getKey());
                        n.add(c.getKey());
                        next.put(n, g.getValue().multiply(c.getValue()));
                    }
                }
                groupKeys = next;
            }
            for (Map.Entry<List<String>, BigDecimal> g : groupKeys.entrySet()) {
                Object[] agg = groups.computeIfAbsent(g.getKey(), k -> new Object[ms.size()]);
                int[] n = counts.computeIfAbsent(g.getKey(), k -> new int[ms.size()]);
                for (int i = 0; i < ms.size(); i++) {
                    Object v = cell.getValue().get(ms.get(i));
                    if (v != null) {
                        v = scale(v, g.getValue());
                        agg[i] = n[i]++ == 0 ? v : add(agg[i], v);
                    }
                }
            }
        }
        Collection<List<String>> rowKeys = groups.keySet();
        if (!q.isExcludeNull()) {
            List<Collection<String>> sets = new ArrayList<>();
            for (int a : axis) {
                Set<String> f = filters.get(a);
                sets.add(f != null ? f : dims.get(a).members.keySet());
            }
            rowKeys = product(sets);
        }
        List<Object[]> rows = new ArrayList<>();
        for (List<String> g : rowKeys) {
            Object[] agg = groups.get(g);
            boolean excluded = q.isExcludeNull() && (agg == null || allEmpty(agg, false))
                    || q.isExcludeNullOrDefault() && (agg == null || allEmpty(agg, true));
            if (excluded && !ms.isEmpty()) {
                continue;
            }
            Object[] row = new Object[ms.size() + g.size()];
            if (agg != null) {
                System.arraycopy(agg, 0, row, 0, agg.length);
            }
            for (int i = 0; i < g.size(); i++) {
                row[ms.size() + i] = g.get(i);
            }
            rows.add(row);
            if (q.getTop() > 0 && rows.size() >= q.getTop()) {
                break;
            }
        }
        return rows;
    }

    /** Allowed members by dimension index. */
    private Map<Integer, Set<String>> filters(List<DimensionFilterItem> items) {
        Map<Integer, Set<String>> filters = new HashMap<>();
        for (DimensionFilterItem item : items) {
            int i = dimIndex(item.getName());
            if (i < 0 || item.getValues() == null) {
                continue;
            }
            Set<String> values = new LinkedHashSet<>(item.getValues());
            Set<String> old = filters.get(i);
            if (old != null) {
                old.retainAll(values);
            } else {
                filters.put(i, values);
            }
        }
        return filters;
    }

    private static boolean contains(int[] axis, int d) {
        for (int a : axis) {
            if (a == d) {
                return true;
            }
        }
        return false;
    }

    private boolean isDynamic(List<String> key) {
        for (int i = 0; i < key.size(); i++) {
            if (isDynamic(i, key.get(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean isDynamic(int d, String member) {
        return MemberStorageTypes.DynamicCalc.getCode().equals(dims.get(d).members.get(member));
    }

    private static boolean allEmpty(Object[] values, boolean orDefault) {
        for (Object v : values) {
            boolean empty = v == null || orDefault && (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0
                    || "".equals(v));
            if (!empty) {
                return false;
            }
        }
        return true;
    }

    /** Sum of numbers; text cannot be summed and gives null. */
    static Object add(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).add((BigDecimal) b);
        }
        return null;
    }

    private static List<List<String>> product(List<? extends Collection<String>> sets) {
        long size = 1;
        for (Collection<String> s : sets) {
            size *= s.size();
            if (size > MAX_EXPANSION) {
                throw error("more than " + MAX_EXPANSION + " member combinations");
            }
        }
        List<List<String>> out = new ArrayList<>();
        out.add(new ArrayList<>());
        for (Collection<String> s : sets) {
            List<List<String>> next = new ArrayList<>();
            for (List<String> prefix : out) {
                for (String m : s) {
                    List<String> n = new ArrayList<>(prefix);
                    n.add(m);
                    next.add(n);
                }
            }
            out = next;
        }
        return out;
    }

    // ---------------------------------------------------------------- compute

    /** Value of a cell; an "ALL" member sums over that dimension, a parent over its children by their factors. */
    Object value(List<String> key, String measure) {
        boolean stored = !key.contains(ALL);
        for (int i = 0; i < key.size() && stored; i++) {
            stored = !dims.get(i).factors.containsKey(key.get(i));
        }
        if (stored) {
            Map<String, Object> values = cells.get(key);
            return values == null ? null : values.get(measure);
        }
        Object sum = null;
        int n = 0;
        for (Map.Entry<List<String>, Map<String, Object>> cell : cells.entrySet()) {
            Object v = cell.getValue().get(measure);
            BigDecimal w = v == null ? null : weight(cell.getKey(), key);
            if (w != null) {
                v = scale(v, w);
                sum = n++ == 0 ? v : add(sum, v);
            }
        }
        return sum;
    }

    /** How much a cell adds to a cell reference ("ALL" takes any member); null when it adds nothing. */
    private BigDecimal weight(List<String> cell, List<String> pattern) {
        BigDecimal w = BigDecimal.ONE;
        for (int i = 0; i < cell.size() && w != null; i++) {
            if (!ALL.equals(pattern.get(i))) {
                BigDecimal f = weight(i, pattern.get(i), cell.get(i));
                w = f == null ? null : w.multiply(f);
            }
        }
        return w;
    }

    /**
     * Reads one part of a cell reference into coordinates or a measure: "Dim@member" or "Dim.member" names a
     * member; "Measures.m", "Measures@m", "X@m" (X not a dimension) or a bare "m" names measure m.
     */
    void part(String text, Map<Integer, String> coords, String[] measure) {
        String p = text.trim();
        int at = p.indexOf('@');
        int sep = at >= 0 ? at : p.indexOf('.');
        if (sep > 0) {
            String head = p.substring(0, sep).trim();
            String member = p.substring(sep + 1).trim();
            int d = dimIndex(head);
            if (d >= 0) {
                coords.put(d, member);
                return;
            }
            if ("Measures".equalsIgnoreCase(head) || measures.containsKey(member)) {
                requireMeasure(member);
                measure[0] = member;
                return;
            }
        } else if (measures.containsKey(p)) {
            measure[0] = p;
            return;
        }
        throw error("cube " + name + " cannot resolve " + text);
    }

    void compute(ComputingCommandInfo cmd) {
        Map<Integer, Set<String>> scope = filters(cmd.getFilter());
        scope.values().removeIf(s -> s.contains(ALL));
        for (IExpressionItem it : cmd.getExpressionItems()) {
            AbstractLambdaExpressionItem item = (AbstractLambdaExpressionItem) it;
            Map<Integer, String> left = new HashMap<>();
            String[] target = {null};
            if (item.getExpressLeft() != null && !item.getExpressLeft().trim().isEmpty()) {
                for (String part : item.getExpressLeft().split(",")) {
                    part(part, left, target);
                }
            }
            String measure = target[0] != null ? target[0] : cmd.getMainMeaName();
            if (measure == null && measures.size() == 1) {
                measure = measures.keySet().iterator().next();
            }
            requireMeasure(measure);
            left.forEach((i, m) -> {
                Dim d = dims.get(i);
                if (!d.members.containsKey(m)) {
                    if (!d.autoCreate) {
                        throw error("dimension " + d.name + " has no member " + m);
                    }
                    d.members.put(m, "");
                }
            });
            Calc calc = new Calc(this, item.getExpression());
            Set<List<String>> targets = new LinkedHashSet<>();
            for (Map.Entry<List<String>, Map<String, Object>> cell : cells.entrySet()) {
                if (cell.getValue().containsKey(measure) && inScope(cell.getKey(), left, null, scope)) {
                    targets.add(cell.getKey());
                }
            }
            if (calc.refs.isEmpty() && !calc.isNull()) {
                List<Integer> free = new ArrayList<>();
                for (int i = 0; i < dims.size(); i++) {
                    if (!left.containsKey(i)) {
                        free.add(i);
                    }
                }
                expand(new String[dims.size()], left, free, scope, targets);
            }
            for (Calc.Ref ref : calc.refs) {
                String m = ref.measure != null ? ref.measure : measure;
                List<Integer> free = new ArrayList<>();
                for (Map.Entry<Integer, String> c : ref.coords.entrySet()) {
                    if (!left.containsKey(c.getKey())) {
                        free.add(c.getKey());
                    }
                }
                for (Map.Entry<List<String>, Map<String, Object>> cell : cells.entrySet()) {
                    if (cell.getValue().containsKey(m) && inScope(cell.getKey(), left, ref.coords, scope)) {
                        expand(cell.getKey().toArray(new String[0]), left, free, scope, targets);
                    }
                }
            }
            List<Object[]> writes = new ArrayList<>();
            for (List<String> key : targets) {
                writes.add(new Object[]{key, calc.eval(key, measure)});
            }
            for (Object[] w : writes) {
                @SuppressWarnings("unchecked")
                List<String> key = (List<String>) w[0];
                put(key, measure, w[1], false);
                for (Map.Entry<String, Integer> fixed : cmd.getFixedMeasures().entrySet()) {
                    requireMeasure(fixed.getKey());
                    if (w[1] != null) {
                        put(key, fixed.getKey(), fixed.getValue(), false);
                    }
                }
            }
        }
    }

    /**
     * A cell is in scope when its members equal the reference's members (where the reference fixes them),
     * else the left side's members, else pass the filters.
     */
    private boolean inScope(List<String> key, Map<Integer, String> left, Map<Integer, String> ref,
                            Map<Integer, Set<String>> scope) {
        for (int i = 0; i < key.size(); i++) {
            String fixed = ref != null && ref.containsKey(i) ? ref.get(i) : left.get(i);
            if (fixed != null ? !ALL.equals(fixed) && !fixed.equals(key.get(i))
                    : scope.containsKey(i) && !scope.get(i).contains(key.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Adds the target keys made from base: left-side members set, free dimensions run over their scope. */
    private void expand(String[] base, Map<Integer, String> left, List<Integer> free,
                        Map<Integer, Set<String>> scope, Set<List<String>> out) {
        String[] key = base.clone();
        left.forEach((i, m) -> key[i] = m);
        List<Collection<String>> sets = new ArrayList<>();
        for (int i : free) {
            sets.add(scope.containsKey(i) ? scope.get(i) : dims.get(i).members.keySet());
        }
        for (List<String> members : product(sets)) {
            for (int j = 0; j < free.size(); j++) {
                key[free.get(j)] = members.get(j);
            }
            out.add(new ArrayList<>(Arrays.asList(key)));
        }
    }
}
