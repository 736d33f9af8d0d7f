/*
 * Drives AbstractLargeTextUpgradeService.excute over XML files written to a temporary directory. A
 * list file names the XML files. Each longtextdata element names a table, a column and key
 * columns, and its data text replaces that column in the matching row. The Upgrade subclass
 * reaches the list through a class loader rooted at the directory given in the seed params as
 * upgrade.dir. An entry for a table that does not exist does not fail the run, but a key that
 * cannot be parsed fails the whole run with the parse message.
 */
package kd.epm.epbs.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** Large-text values from XML files replace column values of the rows their keys name. */
class LargeTextUpgradeTest {

    /** The upgrade an app hands in: its list file under the directory named by setting "upgrade.dir". */
    public static class Upgrade extends AbstractLargeTextUpgradeService {
        @Override
        public String getFileListPath() {
            return "files.txt";
        }

        @Override
        public ClassLoader getClassLoader() {
            try {
                // With a null parent, the loader does not go through the application class path,
                // so a resource of the same name found there cannot be picked instead of the files
                // written to the directory.
                return new URLClassLoader(new URL[] {new File(System.getProperty("upgrade.dir")).toURI().toURL()}, null);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Seed for each run: the upgrade.dir setting plus t_epbs_report with three rows keyed by (fid,
     * fid2), every fdata holding old.
     */
    static String seed(Path dir) {
        return "{'params': {'upgrade.dir': '" + dir + "'}, 'sql': ['create table t_epbs_report (fid bigint, fid2 bigint, fdata clob)',"
                + " 'insert into t_epbs_report values (1, 1, `old`), (1, 2, `old`), (2, 1, `old`)']}";
    }

    @Test
    void replacesLargeTexts() throws Exception {
        Path dir = Files.createTempDirectory("upgrade");
        write(dir, "files.txt", "a.xml\nb.xml\n");
        // The first entry updates only row (1,2). Row (1,1) shares fid 1, so matching on fid alone
        // would change it too; its staying old rules that out.
        write(dir, "a.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><largetextdatas>"
                + "<longtextdata dbkey=\"epm\" tablename=\"t_epbs_report\" colname=\"fdata\"><pkcols>"
                + "<pkcol name=\"fid\" value=\"1\"/><pkcol name=\"fid2\" value=\"2\"/></pkcols>"
                + "<data><![CDATA[{\"data\":\"new\"}]]></data></longtextdata>"
                + "<longtextdata dbkey=\"epm\" tablename=\"t_missing\" colname=\"fdata\"><pkcols><pkcol name=\"fid\" value=\"1\"/>"
                + "</pkcols><data>x</data></longtextdata></largetextdatas>");
        write(dir, "b.xml", "<largetextdatas><longtextdata dbkey=\"epm\" tablename=\"t_epbs_report\" colname=\"fdata\">"
                + "<pkcols><pkcol name=\"fid\" value=\"2\"/></pkcols><data>second</data></longtextdata></largetextdatas>");
        JSONObject r = MiscRun.run(seed(dir), "[]", "call", Upgrade.class.getName(), "excute");
        assertTrue(r.getJSONObject("result").getBooleanValue("success"));
        // The assertions take the rows in insertion order: (1,1), (1,2), (2,1).
        JSONArray rows = r.getJSONObject("tables").getJSONArray("t_epbs_report");
        assertEquals("old", rows.getJSONObject(0).getString("fdata"));
        assertEquals("{\"data\":\"new\"}", rows.getJSONObject(1).getString("fdata"));
        assertEquals("second", rows.getJSONObject(2).getString("fdata"));

        // Rewrites b.xml with a key that is not numeric; a.xml is left as it was.
        write(dir, "b.xml", "<largetextdatas><longtextdata dbkey=\"epm\" tablename=\"t_epbs_report\" colname=\"fdata\">"
                + "<pkcols><pkcol name=\"fid\" value=\"two\"/></pkcols><data>x</data></longtextdata></largetextdatas>");
        r = MiscRun.run(seed(dir), "[]", "call", Upgrade.class.getName(), "excute");
        assertFalse(r.getJSONObject("result").getBooleanValue("success"));
        // This is the NumberFormatException text for "two". Keys without a valuetype are parsed as
        // numbers, and one bad key fails the run instead of being skipped.
        assertEquals("For input string: \"two\"", r.getJSONObject("result").getString("message"));
    }

    /** A key of value type object is bound as text. */
    @Test
    void bindsTextKeys() throws Exception {
        Path dir = Files.createTempDirectory("upgrade");
        write(dir, "files.txt", "a.xml\n");
        // valuetype object makes the key text, so r1 is bound as a string rather than parsed as a
        // number like the keys in the first test.
        write(dir, "a.xml", "<largetextdatas><longtextdata dbkey=\"epm\" tablename=\"t_epbs_text\" colname=\"fdata\"><pkcols>"
                + "<pkcol name=\"fkey\" value=\"r1\" valuetype=\"object\"/></pkcols><data>new</data></longtextdata></largetextdatas>");
        JSONObject r = MiscRun.run("{'params': {'upgrade.dir': '" + dir + "'}, 'sql': ['create table t_epbs_text (fkey varchar(32),"
                + " fdata clob)', 'insert into t_epbs_text values (`r1`, `old`)']}", "[]", "call", Upgrade.class.getName(), "excute");
        assertTrue(r.getJSONObject("result").getBooleanValue("success"));
        assertEquals("new", r.getJSONObject("tables").getJSONArray("t_epbs_text").getJSONObject(0).getString("fdata"));
    }

    private static void write(Path dir, String name, String text) throws Exception {
        // Writes UTF-8, the encoding a.xml declares in the first test.
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }
}
