/*
 * A test helper that builds a host command line and parses the JSON that Main.run prints or that
 * its failure carries.
 */
package kd.epm.epbs.business;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Main;

/** Runs host.Main as the README does, with --dump, and parses the printed JSON back (a failed run's too: its
 *  "error"). Seed and input ending in .json are files under src/test/resources/jobs; any other text is JSON
 *  written to a file (single quotes become double quotes and backticks single quotes). */
public final class MiscRun {

    private MiscRun() {
    }

    /**
     * The arguments go in this order: --data seed, --dump, the caller's args, then the input last.
     * For example, run("f16/seed.json", "f16/export.json", "task", X) passes --data
     * src/test/resources/jobs/f16/seed.json --dump task X src/test/resources/jobs/f16/export.json.
     */
    public static JSONObject run(String seed, String input, String... args) {
        try {
            List<String> all = new ArrayList<>();
            if (seed != null) {
                all.add("--data");
                all.add(write(seed));
            }
            all.add("--dump");
            all.addAll(Arrays.asList(args));
            if (input != null) {
                all.add(write(input));
            }
            String out;
            try {
                out = Main.run(all.toArray(new String[0]));
            } catch (Main.RunFailed e) {
                // The failure's message is itself JSON, so callers can assert on its "error"
                // instead of catching.
                out = e.getMessage();
            }
            return JSON.parseObject(out);
        } catch (IOException e) {
            // I/O failures become unchecked, so tests need no throws clause for them.
            throw new IllegalStateException(e);
        }
    }

    private static String write(String text) throws IOException {
        if (text.endsWith(".json")) {
            return "src/test/resources/jobs/" + text;
        }
        Path p = Files.createTempFile("misc", ".json");
        // The quote swap lets inline JSON skip escaping: {'a': `b`} is written as {"a": 'b'}.
        Files.write(p, text.replace('\'', '"').replace('`', '\'').getBytes(StandardCharsets.UTF_8));
        p.toFile().deleteOnExit();
        return p.toString();
    }
}
