// Stand-in for a Bukkit server, not a game: it loads the plug-in, runs its tasks and logs what it
// is sent. A tick is 50 ms, or the ms that -Dbukkit.tick gives.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Bukkit
{
    public static final Logger log = Logger.getLogger("Server");
    private final List<Player> players = new ArrayList<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));

    // The online players, each name or name:permission.
    public Bukkit(String... players)
    {
        for (String player : players)
        {
            this.players.add(new Player(player));
        }
    }

    // Runs until a line "stop" on standard input, or its end.
    public static void main(String[] args) throws Exception
    {
        Bukkit server = new Bukkit(args);
        JavaPlugin plugin = server.enable();
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine() && !in.nextLine().trim().equals("stop"))
        {
        }
        server.disable(plugin);
    }

    // Enables the plug-in that plugin.yml names.
    public JavaPlugin enable() throws Exception
    {
        Map<String, String> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main")).newInstance();
        plugin.init(this, description.get("name"), new File("plugins", description.get("name")));
        plugin.onEnable();
        return plugin;
    }

    // A running task finishes, and no more start.
    public void disable(JavaPlugin plugin) throws InterruptedException
    {
        plugin.onDisable();
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.MINUTES);
        main.shutdown();
    }

    /**
     * Returns the server itself, where Bukkit returns a separate scheduler object.
     */
    public Bukkit getScheduler()
    {
        return this;
    }

    /**
     * Returns nothing, where Bukkit returns the new task's id.
     */
    public void scheduleAsyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period)
    {
        long tick = Long.getLong("bukkit.tick", 50);
        executor.scheduleAtFixedRate(() ->
        {
            try
            {
                task.run();
            }
            catch (Throwable e)
            {
                plugin.getLogger().log(Level.WARNING, "Task threw an exception", e);
            }
        }, delay * tick, period * tick, TimeUnit.MILLISECONDS);
    }

    public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task)
    {
        // Queued to run at once on the server thread, where Bukkit runs it on the next tick.
        main.execute(task);
    }

    public List<Player> getOnlinePlayers()
    {
        return players;
    }

    public Player getConsoleSender()
    {
        // Each call makes a new sender, where Bukkit returns its single console sender.
        return new Player("CONSOLE");
    }

    public static void dispatchCommand(Player sender, String commandLine)
    {
        if (!Thread.currentThread().getName().equals("Server thread"))
        {
            throw new IllegalStateException("Asynchronous command dispatch");
        }
        log.info(sender.getName() + " issued server command: /" + commandLine);
    }
}
