/*
 * Polls a MySQL table on a timer and runs each new row's text as a server console command.
 * onEnable prepares config.yml, then schedules an asynchronous repeating task. The task connects
 * with the configured settings and reads the id and command columns newest first. It keeps only
 * rows whose id exceeds the saved "last" value, then stores the newest id back as "last". Fetched
 * commands are handed to the main thread as sync tasks, and players holding sqls.admin are
 * messaged after a failure or once the commands are queued.
 */
package net.pelvilin.sqls;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The only state kept between runs is the "last" id in config.yml.
 */
public class sqls extends JavaPlugin
{
    
    public void onDisable()
    {
        getLogger().info("SQLS disabled");
    }
    
    @SuppressWarnings("unused")
	public void onEnable()
    {
        getLogger().info("SQLS enabled");
        // Adds any missing default keys and the header from the bundled defaults before the task
        // reads them.
        this.getConfig().options().copyDefaults(true).copyHeader(true);
        this.saveConfig();
        // A delay of 1200 ticks and a period of 6000 ticks give a first run after about one
        // minute, then one every five minutes at 20 ticks per second.
        getServer().getScheduler().scheduleAsyncRepeatingTask(this, new Runnable()
        {
            @SuppressWarnings("unused")
            public void run()
            {
                Connection connection = null;
                // Only the key's presence is checked, so any value under debug, even false, turns
                // on the extra logging.
                boolean debug = getConfig().getString("debug") != null;
                try
                {
                    String driverName = "org.gjt.mm.mysql.Driver";
                    // Loading the driver class registers it with DriverManager for the jdbc:mysql
                    // URL built below.
                    Class.forName(driverName);
                    //Defining parameters for connection
                    String server = getConfig().getString("server");
                    String database = getConfig().getString("database");
                    String url = "jdbc:mysql://" + server + "/" + database;
                    String user = getConfig().getString("user");
                    String pass = getConfig().getString("pass");
                    //Connection based on those parameters
                    connection = DriverManager.getConnection(url, user, pass);
                }
                catch (ClassNotFoundException e)
                {
                    // Connection failures are only logged here; connection stays null, and the
                    // next block turns that into an SQLException so admins are notified.
                    getLogger().severe("Can't find database driver");
                }
                catch (SQLException e)
                {
                    getLogger().severe("Can't connect to database, make sure config.yml is correct!");
                }
                // Sixteen slots is the minimum size; it is widened below when more new ids exist.
                String[] commandarray = new String[16];
                String id_col = getConfig().getString("id_col"); //Command id column
                String com_col = getConfig().getString("com_col"); //Command column
                String db_name = getConfig().getString("db_name"); //Name of the table with sql commands
                // last is the highest id already handled; rows at or below it are skipped.
                int last = getConfig().getInt("last"); //Last id read.
                getLogger().info("Last id: "+last);
                try
                {
                    getLogger().info("Trying to connect to server");
                    if (connection == null)
                    {
                        throw new SQLException("No connection to the database");
                    }
                    Statement s = connection.createStatement();
                    //SELECT ID, COMMAND FROM com # DESC
                    s.executeQuery("SELECT " + id_col + ", " + com_col + " FROM " + db_name + " ORDER by " + id_col + " desc");
                    // The select is ordered by id descending, so the first row holds the newest
                    // id.
                    ResultSet rs = s.getResultSet();
                    rs.beforeFirst();
                    rs.next();
                    getLogger().info("Connected to server, fething commands");
                    int count = 0;
                    int com_num = 0;
                    int newest = rs.getInt(id_col); //ID of the newest command issued
                    if (debug)
                    {
                        getLogger().info("Newest value id: "+newest);
                    }
                    // Size is max(16, newest - last): last 0 and newest 40 gives 40 slots, while
                    // last 10 and newest 13 keeps 16. With gaps in the ids, fewer slots fill and
                    // the rest stay null.
                    commandarray = new String[Math.max(commandarray.length, newest - last)];
                    // last is saved before the rows are read, so commands from this run are not
                    // fetched again even if a later step fails.
                    getConfig().set("last", newest);
                    saveConfig();
                    // Rewinds the cursor so the loop's first next() lands on the newest row again.
                    rs.beforeFirst();
                    // Loop reads rows newest first while their ids are above the saved last id;
                    // e.g. last 10, newest 13 reads 13, 12 and 11, or 13 and 11 if 12 is gone.
                    for (int i = last; rs.next() && rs.getInt(id_col) > last; i++)
                    {
                        commandarray[com_num] = rs.getString(com_col);
                        if (debug)
                        {
                            // i only numbers these log lines, starting at last, and is not an
                            // array index.
                            getLogger().info("Commands fetched: "+i);
                            getLogger().info("Fetched com: " + rs.getString(com_col));
                        }
                        count++;
                        com_num++;
                    }
                    rs.close();
                    s.close();
                    getLogger().info("All commands were fetched, total: "+count);
                }
                catch (SQLException sqle)
                {
                    getLogger().severe("Error fetching commands: " + sqle.getErrorCode() + sqle.getMessage());
                    // Player messaging is scheduled onto the main server thread because this code
                    // runs asynchronously.
                    getServer().getScheduler().scheduleSyncDelayedTask(sqls.this, () ->
                    {
                        for (Player player : getServer().getOnlinePlayers())
                        {
                            if (player.hasPermission("sqls.admin"))
                            {
                                player.sendMessage(ChatColor.DARK_RED + "Command fetching failed! See console for details.");
                            }
                        }
                    });
                }
                try
                {
                    if (connection != null)
                    {
                        connection.close();
                    }
                    // This is logged even when no connection was opened.
                    getLogger().info("MySQL Connection closed");
                }
                catch (Exception e)
                {
                    getLogger().severe("Error closing connection: ");
                    e.printStackTrace();
                }
                int times = commandarray.length;
                //Run fetched commands until the first empty slot or the end of the array
                while (commandarray.length > 0)
                {
                    // The extra pass at i == times stops the loop when all slots are filled,
                    // since that index has no slot.
                    for (int i = 0; i <= times; i++)
                    {
                        if (i < times && commandarray[i] != null)
                        {
                            String command = commandarray[i];
                            // command is copied into a local so the lambda captures a fixed value;
                            // each command becomes its own sync task, dispatched as the console.
                            getServer().getScheduler().scheduleSyncDelayedTask(sqls.this, () -> Bukkit.dispatchCommand(getServer().getConsoleSender(), command));
                            if (debug)
                            {
                                getLogger().info("Executing command id:  "+i);
                            }
                        }
                        else
                        {
                            // Also reached at slot 0 when nothing was stored, including after a
                            // failed fetch, so admins get this message on such runs too.
                            getLogger().info("All commands executed");
                            getServer().getScheduler().scheduleSyncDelayedTask(sqls.this, () ->
                            {
                                for (Player player : getServer().getOnlinePlayers())
                                {
                                    if (player.hasPermission("sqls.admin"))
                                    {
                                        player.sendMessage(ChatColor.DARK_AQUA + "All commands executed!");
                                    }
                                }
                            });
                           // return ends the whole run; the while loop never repeats, because the
                           // for loop always reaches this branch by i == times.
                           return;
                        }
                    }
                }
            }
        }, 20 * 60 * 1 , 20* 60 * 5);
    }
}
