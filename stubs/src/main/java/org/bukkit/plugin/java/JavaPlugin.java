// Stand-in for Bukkit's JavaPlugin: what the stand-in server hands a plug-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin
{
    private Bukkit server;
    private Logger logger;
    private FileConfiguration config;

    public void init(Bukkit server, String name, File dataFolder) throws IOException
    {
        this.server = server;
        logger = Logger.getLogger(name);
        // Reads the config at load time, where Bukkit reads it on the first getConfig call.
        config = new FileConfiguration(getClass().getResourceAsStream("/config.yml"), new File(dataFolder, "config.yml"));
    }

    public void onEnable()
    {
    }

    public void onDisable()
    {
    }

    public Logger getLogger()
    {
        return logger;
    }

    public Bukkit getServer()
    {
        return server;
    }

    public FileConfiguration getConfig()
    {
        return config;
    }

    public void saveConfig()
    {
        config.save();
    }
}
