/*
 * Runs the SQLS plug-in on the stub Bukkit server against a local MySQL database. The test queues
 * console commands in the com table, enables the plug-in and reads the captured log to check which
 * commands were dispatched and what admins were told. Every log record goes through one
 * root-logger handler into an in-memory buffer, and messages() picks out lines by prefix. Each
 * test must call enable() before tearDown runs, because tearDown disables the plug-in held in the
 * fields.
 */
package net.pelvilin.sqls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class sqlsTest
{
    /**
     * This is where the stub server puts config.yml for a plug-in named SQLS, relative to the
     * working directory.
     */
    private static final Path CONFIG = Paths.get("plugins/SQLS/config.yml");
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final StreamHandler handler = new StreamHandler(log, new Formatter()
    {
        // Each record becomes one message per line, with no level or time, so messages() can split
        // the buffer on newlines and match by prefix.
        public String format(LogRecord record)
        {
            return record.getMessage() + "\n";
        }
    });
    private Bukkit server;
    private JavaPlugin plugin;

    @Before
    public void setUp() throws Exception
    {
        // In the stub, a tick becomes 1 ms, so the plug-in's repeating task runs quickly.
        System.setProperty("bukkit.tick", "1");
        Logger.getLogger("").addHandler(handler);
        // The test starts without a config, so enable() has to write the defaults.
        Files.deleteIfExists(CONFIG);
    }

    @After
    public void tearDown() throws Exception
    {
        server.disable(plugin);
        Logger.getLogger("").removeHandler(handler);
    }

    private static String read(Path path) throws Exception
    {
        return new String(Files.readAllBytes(path), "UTF-8");
    }

    private List<String> messages(String start)
    {
        // StreamHandler buffers its output, so it must be flushed before the buffer is read.
        handler.flush();
        return Arrays.stream(log.toString().split("\n")).filter(m -> m.startsWith(start)).collect(Collectors.toList());
    }

    private void waitForRuns(int runs) throws Exception
    {
        String done = "[alice] \u00a73All commands executed!";
        // Polls for up to 300 × 100 ms (30 s) until at least `runs` done messages have reached
        // alice, then asserts that the count is exactly `runs`.
        for (int i = 0; i < 300 && messages(done).size() < runs; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(runs, messages(done).size());
    }

    private void enable() throws Exception
    {
        // alice holds sqls.admin and bob has no permission, so only alice should get the plug-in's
        // notices.
        server = new Bukkit("alice:sqls.admin", "bob");
        plugin = server.enable();
    }

    private List<String> queue(Connection db, int from, int to) throws Exception
    {
        PreparedStatement insert = db.prepareStatement("INSERT INTO com (COMMAND) VALUES (?)");
        List<String> dispatched = new ArrayList<>();
        for (int i = from; i <= to; i++)
        {
            insert.setString(1, "say " + i);
            insert.executeUpdate();
            // Prepends each command, so the expected list is newest first: queue(db, 1, 3) gives
            // say 3, say 2, say 1.
            dispatched.add(0, "CONSOLE issued server command: /say " + i);
        }
        return dispatched;
    }

    @Test
    public void writesDefaultConfigAndRunsNewCommandsOnceNewestFirst() throws Exception
    {
        try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost/sqls", "sqls", "sqls"))
        {
            db.createStatement().execute("DROP TABLE IF EXISTS com");
            db.createStatement().execute(read(Paths.get("schema.sql")));
            List<String> dispatched = queue(db, 1, 3);
            enable();
            // The defaults name the database that .ci/run creates.
            assertEquals(read(Paths.get("src/main/resources/config.yml")), read(CONFIG));
            waitForRuns(1);
            assertEquals(dispatched, messages("CONSOLE"));
            assertTrue(read(CONFIG).contains("last: 3\n"));
            assertTrue(messages("[bob]").isEmpty());
            dispatched.addAll(queue(db, 4, 23));
            waitForRuns(2);
            // Skips id 24, so the last batch expects say 25 to be dispatched despite the gap in
            // the ids.
            db.createStatement().execute("ALTER TABLE com AUTO_INCREMENT = 25");
            dispatched.addAll(queue(db, 25, 25));
            waitForRuns(3);
            assertEquals(dispatched, messages("CONSOLE"));
        }
    }

    @Test
    public void failedConnectionWarnsAdmins() throws Exception
    {
        Files.createDirectories(CONFIG.getParent());
        // Port 1 on localhost should refuse the connection; every other setting comes from the
        // defaults.
        Files.write(CONFIG, "server: localhost:1\n".getBytes("UTF-8"));
        enable();
        waitForRuns(1);
        assertEquals(1, messages("[alice] \u00a74Command fetching failed! See console for details.").size());
        assertTrue(messages("[bob]").isEmpty());
    }
}
