// Stand-in for the host's OLAP server: one shared in-memory registry of cubes by name, behind OlapCommand.
// A runner seeds cubes with load(...) and prints them with dump().
package kd.bos.olap.server;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.PaginationCleanupPolicy;
import kd.bos.olap.dataSources.RecoveryCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.dataSources.StandardDistinctSelectCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;

public final class OlapServer {

    private static final Map<String, Cube> CUBES = new LinkedHashMap<>();
    /** Cell writes that carried a trace id (ext property "traceId"), per cube, oldest first: members, id, time. */
    private static final Map<String, List<Object[]>> TRANSACTIONS = new LinkedHashMap<>();
    /** Paging sessions: the whole result of a paged query, by session id. */
    private static final Map<String, List<Object[]>> SESSIONS = new LinkedHashMap<>();
    private static int lastSession;
    /** The addresses ("host:port") the server answers at besides the platform's own (a connection naming no server). */
    private static final Set<String> ADDRESSES = new LinkedHashSet<>();

    private OlapServer() {
    }

    // ---------------------------------------------------------------- runner API

    /**
     * Creates (or replaces) a cube from a map: "name"; "dimensions": {dim: [member, ...]} (the first member
     * is the default); "measures": [name, ...]; "cells": [{dim: member, ..., measure: value, ...}];
     * "config": [{"name": item, "value": v}, ...] (the server's configuration items; "serverversion" sets the
     * version the server reports); "factors": {dim: {parent: {child: factor}}} (a parent reads the sum of its
     * children times their factors, as the module's aggregation factors set it).
     * Members the cells name are created.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void load(Map<String, Object> spec) {
        Cube cube = new Cube((String) spec.get("name"));
        Map<String, Object> dims = (Map<String, Object>) spec.get("dimensions");
        if (dims != null) {
            for (Map.Entry<String, Object> d : dims.entrySet()) {
                List<Object> members = d.getValue() == null ? new ArrayList<>() : (List<Object>) d.getValue();
                cube.addDimension(d.getKey(), members.isEmpty() ? null : String.valueOf(members.get(0)));
                members.forEach(m -> cube.requireDim(d.getKey()).members.putIfAbsent(String.valueOf(m), ""));
            }
        }
        Map<String, Object> factors = (Map<String, Object>) spec.get("factors");
        if (factors != null) {
            factors.forEach((dim, parents) -> ((Map<String, Object>) parents).forEach((parent, children) -> {
                Map<String, Integer> map = new LinkedHashMap<>();
                ((Map<String, Object>) children).forEach((c, f) -> map.put(c, ((Number) f).intValue()));
                cube.setFactors(cube.requireDim(dim), parent, map);
            }));
        }
        List<Object> measures = (List<Object>) spec.get("measures");
        if (measures != null) {
            measures.forEach(m -> cube.measures.put(String.valueOf(m), null));
        }
        List<Map<String, Object>> cells = (List<Map<String, Object>>) spec.get("cells");
        if (cells != null) {
            for (Map<String, Object> cell : cells) {
                Map<String, String> members = new LinkedHashMap<>();
                cell.forEach((k, v) -> {
                    if (!cube.measures.containsKey(k)) {
                        members.put(k, v == null ? null : String.valueOf(v));
                    }
                });
                List<String> key = cube.key(members, false);
                cell.forEach((k, v) -> {
                    if (cube.measures.containsKey(k)) {
                        cube.put(key, k, v, false);
                    }
                });
            }
        }
        if (spec.get("config") != null) {
            cube.config.addAll((List<Object>) spec.get("config"));
        }
        CUBES.put(cube.name, cube);
        List<Map<String, Object>> transactions = (List<Map<String, Object>>) spec.get("transactions");
        if (transactions != null) {
            List<Object[]> list = TRANSACTIONS.computeIfAbsent(cube.name, k -> new ArrayList<>());
            for (Map<String, Object> t : transactions) {
                Map<String, String> members = new LinkedHashMap<>();
                t.forEach((k, v) -> members.put(k, String.valueOf(v)));
                members.remove("traceId");
                members.remove("time");
                list.add(new Object[] {members, String.valueOf(t.get("traceId")), host.Values.toDate(t.get("time"))});
            }
        }
    }

    /** Every cube in the shape load() reads. */
    public static synchronized List<Map<String, Object>> dump() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Cube cube : CUBES.values()) {
            Map<String, Object> spec = new LinkedHashMap<>();
            spec.put("name", cube.name);
            Map<String, Object> dims = new LinkedHashMap<>();
            cube.dims.forEach(d -> dims.put(d.name, new ArrayList<>(d.members.keySet())));
            spec.put("dimensions", dims);
            Map<String, Object> factors = new LinkedHashMap<>();
            cube.dims.stream().filter(d -> !d.factors.isEmpty()).forEach(d -> factors.put(d.name, d.factors));
            if (!factors.isEmpty()) {
                spec.put("factors", factors);
            }
            spec.put("measures", new ArrayList<>(cube.measures.keySet()));
            List<Map<String, Object>> cells = new ArrayList<>();
            cube.cells.forEach((key, values) -> {
                Map<String, Object> cell = new LinkedHashMap<>();
                for (int i = 0; i < key.size(); i++) {
                    cell.put(cube.dims.get(i).name, key.get(i));
                }
                cell.putAll(values);
                cells.add(cell);
            });
            spec.put("cells", cells);
            if (!cube.config.isEmpty()) {
                spec.put("config", cube.config);
            }
            out.add(spec);
        }
        return out;
    }

    /** The server answers at these addresses ("host:port", or the whole server text a connection names). */
    public static synchronized void listen(List<Object> addresses) {
        ADDRESSES.clear();
        if (addresses != null) {
            addresses.forEach(a -> ADDRESSES.add(String.valueOf(a)));
        }
    }

    /** A connection that names a server ("server=...") reaches it only at an address the server answers at. */
    public static synchronized void reach(String connectionString) {
        String server = part(connectionString, "server");
        if (server == null || ADDRESSES.contains(server)) {
            return;
        }
        String authority = null;
        try {
            authority = new URI(server).getAuthority();
        } catch (URISyntaxException e) {
            // not a URL: only the text itself can match
        }
        if (authority == null || !ADDRESSES.contains(authority)) {
            throw Cube.error("cannot connect to server " + server);
        }
    }

    private static String part(String connectionString, String key) {
        for (String pair : connectionString == null ? new String[0] : connectionString.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && key.equalsIgnoreCase(pair.substring(0, eq).trim())) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    public static synchronized void reset() {
        ADDRESSES.clear();
        CUBES.clear();
        TRANSACTIONS.clear();
        SESSIONS.clear();
    }

    // ---------------------------------------------------------------- commands

    /** The cube a connection string names: "cube=X" or "catalog=X" among ";"-separated pairs, or the text itself. */
    public static String cubeName(String connectionString) {
        if (connectionString == null || connectionString.trim().isEmpty()) {
            return null;
        }
        if (!connectionString.contains("=")) {
            return connectionString.trim();
        }
        String cube = part(connectionString, "cube");
        return cube != null ? cube : part(connectionString, "catalog");
    }

    private static Cube require(String cube) {
        Cube c = cube == null ? null : CUBES.get(cube);
        if (c == null) {
            throw Cube.error("cube " + cube + " does not exist");
        }
        return c;
    }

    public static synchronized List<Object[]> select(String cube, SelectCommandInfo query) {
        return require(cube).select(query);
    }

    /**
     * One page of a paged query: rows offset.. offset+top of the query's whole result, kept under a new session
     * the first time (session[0] gets its id) and read from the named session after that.
     */
    public static synchronized List<Object[]> page(String cube, SelectCommandInfo query, String[] session) {
        List<Object[]> all = query.getSessionId() == null ? null : SESSIONS.get(query.getSessionId());
        session[0] = query.getSessionId();
        if (all == null) {
            int top = query.getTop();
            query.setTop(0);
            all = require(cube).select(query);
            query.setTop(top);
            session[0] = "session-" + (++lastSession);
            SESSIONS.put(session[0], all);
        }
        int from = (int) Math.min(query.getOffset(), all.size());
        int to = query.getTop() > 0 ? Math.min(from + query.getTop(), all.size()) : all.size();
        List<Object[]> page = new ArrayList<>(all.subList(from, to));
        PaginationCleanupPolicy policy = query.getSessionCleanupPolicy();
        if (policy == PaginationCleanupPolicy.ALWAYS_CLEANUP || policy == PaginationCleanupPolicy.CLEANUP_IF_EMPTY && page.isEmpty()) {
            SESSIONS.remove(session[0]);
        }
        return page;
    }

    /** The number of rows of a paging session (capped at the upper limit when one is set); an unknown session throws. */
    public static synchronized List<Object[]> count(StandardDistinctSelectCommandInfo query) {
        List<Object[]> all = SESSIONS.get(query.getSessionId());
        if (all == null) {
            throw Cube.error("no paging session " + query.getSessionId());
        }
        long n = query.getCountUpperLimit() > 0 ? Math.min(all.size(), query.getCountUpperLimit()) : all.size();
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] {(int) n});
        return rows;
    }

    /** The server version: "10.16.0", or the cube's config item "serverversion" (e.g. "X10.16.0"). */
    private static JSONObject serverVersion(String cube) {
        String v = "10.16.0";
        for (Object item : cube == null || !CUBES.containsKey(cube) ? new ArrayList<>() : CUBES.get(cube).config) {
            JSONObject o = (JSONObject) JSON.toJSON(item);
            if ("serverversion".equals(o.getString("name"))) {
                v = o.getString("value");
            }
        }
        String[] parts = v.replaceAll("[^0-9.]", "").split("\\.");
        return new JSONObject(true).fluentPut("majorVersion", parts[0]).fluentPut("minorVersion", parts.length > 1 ? parts[1] : "0")
                .fluentPut("stringValue", v);
    }

    /** Writes one cell of a save command: members by dimension name, plus the command's fixed dimensions and measures. */
    public static synchronized void write(String cube, SaveCommandInfo info, Map<String, String> members,
                                          String measure, Object value) {
        Cube c = require(cube);
        Map<String, String> all = new LinkedHashMap<>(members);
        for (FixedDimension f : info.getFixedDimensions()) {
            all.put(f.getName(), f.getValue());
        }
        c.requireMeasure(measure);
        List<String> key = c.key(all, info.isDisallowDynamicData());
        c.put(key, measure, value, info.isIncrement());
        Object trace = info.getExtProperties() == null ? null : info.getExtProperties().get("traceId");
        if (trace != null) {
            TRANSACTIONS.computeIfAbsent(c.name, k -> new ArrayList<>())
                    .add(new Object[] {all, String.valueOf(trace), kd.bos.servicehelper.TimeServiceHelper.now()});
        }
        for (Map.Entry<String, Integer> fixed : info.getFixedMeasures().entrySet()) {
            c.requireMeasure(fixed.getKey());
            if (value != null) {
                c.put(key, fixed.getKey(), fixed.getValue(), false);
            }
        }
    }

    /** Runs a metadata, compute or batch command. */
    public static synchronized void execute(String cube, CommandInfo cmd) {
        if (cmd instanceof BatchCommandInfo) {
            for (Level level : ((BatchCommandInfo) cmd).getLevels()) {
                for (CommandInfo c : level.getCommands()) {
                    execute(cube, c);
                }
            }
        } else if (cmd instanceof ComputingCommandInfo) {
            require(cube).compute((ComputingCommandInfo) cmd);
        } else if (cmd instanceof MetadataCommandInfo) {
            metadata(cube, (MetadataCommandInfo) cmd);
        } else {
            throw Cube.error("cannot execute " + cmd);
        }
    }

    private static void metadata(String connectionCube, MetadataCommandInfo cmd) {
        String owner = cmd.getOwnerUniqueName();
        String cube = owner != null ? owner.split("\\.", 2)[0]
                : cmd.getMetadataType() == MetadataTypes.Cube && cmd.getName() != null ? cmd.getName() : connectionCube;
        if (cmd.getMetadataType() == MetadataTypes.Cube && cmd.getAction() == CommandTypes.create) {
            if (CUBES.containsKey(cube)) {
                throw Cube.error("cube " + cube + " already exists");
            }
            CUBES.put(cube, new Cube(cube));
        } else if (cmd.getMetadataType() == MetadataTypes.Cube && cmd.getAction() == CommandTypes.drop) {
            CUBES.remove(require(cube).name);
        } else {
            require(cube).metadata(cmd);
        }
    }

    public static synchronized PropertyBag function(String cube, FunctionCommandInfo f) {
        PropertyBag in = f.getParameters();
        PropertyBag out = new PropertyBag();
        switch (f.getName()) {
            case "getMetadataNames":
                List<String> names = names(cube, in.get("path") == null ? "" : in.get("path"));
                out.set("exist", String.valueOf(names != null));
                out.set("children", names == null ? "" : String.join("\n", names));
                break;
            case "getCubeMeasures":
                JSONArray measures = new JSONArray();
                require(cube).measures.keySet().forEach(m -> measures.add(new JSONObject().fluentPut("name", m)));
                out.set("measures", measures.toJSONString());
                break;
            case "getNotExistMembers":
                Cube c = require(cube);
                int d = c.dimIndex(in.get("dimension"));
                JSONArray missing = new JSONArray();
                for (Object m : JSON.parseArray(in.get("members"))) {
                    if (d < 0 || !c.dims.get(d).members.containsKey(String.valueOf(m))) {
                        missing.add(String.valueOf(m));
                    }
                }
                out.set("result", missing.toJSONString());
                break;
            case "getAggShieldRules":
                JSONArray rules = new JSONArray();
                require(cube).shieldRules.forEach((n, dims) ->
                        rules.add(new JSONObject().fluentPut("name", n).fluentPut("dimensions", dims)));
                out.set("result", rules.toJSONString());
                break;
            case "getServerInfo":
                out.set("version", serverVersion(cube).toJSONString());
                break;
            case "getConfigItems":
                out.set("result", JSON.toJSONString(require(cube).config));
                break;
            case "queryTransactionTraceInfo":
                out.set("result", transactions(cube, in).toJSONString());
                break;
            default:
                throw Cube.error("unknown function " + f.getName());
        }
        return out;
    }

    /** Transactions that wrote a cell with all the given members, at or after startTime, newest first, at most top. */
    @SuppressWarnings("unchecked")
    private static JSONArray transactions(String cube, PropertyBag in) {
        Map<String, Object> filter = JSON.parseObject(in.get("members"));
        java.util.Date start = in.get("startTime") == null ? null : host.Values.toDate(in.get("startTime"));
        int top = in.get("top") == null ? Integer.MAX_VALUE : Integer.parseInt(in.get("top"));
        List<Object[]> all = TRANSACTIONS.getOrDefault(require(cube).name, new ArrayList<>());
        JSONArray out = new JSONArray();
        for (int i = all.size() - 1; i >= 0 && out.size() < top; i--) {
            Object[] t = all.get(i);
            Map<String, String> members = (Map<String, String>) t[0];
            boolean match = start == null || !((java.util.Date) t[2]).before(start);
            for (Map.Entry<String, Object> e : filter.entrySet()) {
                match &= String.valueOf(e.getValue()).equals(members.get(e.getKey()));
            }
            if (match) {
                out.add(new JSONObject().fluentPut("traceId", t[1]).fluentPut("time", host.Values.formatDate((java.util.Date) t[2])));
            }
        }
        return out;
    }

    /**
     * Names under a path, or null when nothing is there. With a cube connection the path is inside that
     * cube ("" = the cube: dimensions and measures; "dim" = its members); otherwise "" lists the cubes and
     * "cube[.dim[.member]]" goes down from the server.
     */
    private static List<String> names(String cube, String path) {
        if (cube != null) {
            Cube c = CUBES.get(cube);
            if (path.isEmpty()) {
                return c == null ? null : c.topNames();
            }
            List<String> inCube = c == null ? null : c.names(path);
            if (inCube != null) {
                return inCube;
            }
        }
        if (path.isEmpty()) {
            return new ArrayList<>(CUBES.keySet());
        }
        String[] parts = path.split("\\.", 2);
        Cube c = CUBES.get(parts[0]);
        if (c == null) {
            return null;
        }
        return parts.length == 1 ? c.topNames() : c.names(parts[1]);
    }

    /** Loads a cube under the command's name from a file holding what dump() gives for one cube. */
    public static synchronized void recover(RecoveryCommandInfo cmd) {
        if (CUBES.containsKey(cmd.getCubeName())) {
            throw Cube.error("cube " + cmd.getCubeName() + " already exists");
        }
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(cmd.getFile().getPath())), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw Cube.error("cannot read " + cmd.getFile().getPath() + ": " + e.getMessage());
        }
        JSONObject spec = JSON.parseObject(text, Feature.OrderedField);
        spec.put("name", cmd.getCubeName());
        load(spec);
    }
}
