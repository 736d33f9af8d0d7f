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

/** Runs host.Main as the README does: seed and input written to files (single quotes become double quotes and
 *  backticks single quotes), the printed JSON parsed back. */
public final class MiscRun {

    private MiscRun() {
    }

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
                out = e.getMessage();
            }
            return JSON.parseObject(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String write(String text) throws IOException {
        Path p = Files.createTempFile("misc", ".json");
        Files.write(p, text.replace('\'', '"').replace('`', '\'').getBytes(StandardCharsets.UTF_8));
        p.toFile().deleteOnExit();
        return p.toString();
    }
}
