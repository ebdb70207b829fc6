// Stand-in for Bukkit's YAML config: flat keys, with the plug-in's own config.yml as defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration
{
    private final Yaml yaml = new Yaml();
    private final File file;
    private final String header;
    private final Map<String, Object> defaults;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean copyDefaults;
    private boolean copyHeader;

    public FileConfiguration(InputStream defaultsStream, File file) throws IOException
    {
        this.file = file;
        String text = new Scanner(defaultsStream, "UTF-8").useDelimiter("\\A").next();
        header = text.replaceAll("(?s)^((#[^\n]*\n)*).*", "$1");
        defaults = yaml.load(text);
        if (file.exists())
        {
            // An empty config file loads as null in SnakeYAML, so putAll throws here, where Bukkit
            // would give an empty config.
            values.putAll(yaml.load(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
        }
    }

    public FileConfiguration options()
    {
        return this;
    }

    public FileConfiguration copyDefaults(boolean copyDefaults)
    {
        this.copyDefaults = copyDefaults;
        return this;
    }

    public FileConfiguration copyHeader(boolean copyHeader)
    {
        this.copyHeader = copyHeader;
        return this;
    }

    public String getString(String path)
    {
        Object value = values.getOrDefault(path, defaults.get(path));
        return value == null ? null : value.toString();
    }

    public int getInt(String path)
    {
        // A key missing from both maps throws here, where Bukkit returns 0.
        return ((Number) values.getOrDefault(path, defaults.get(path))).intValue();
    }

    public void set(String path, Object value)
    {
        values.put(path, value);
    }

    public void save()
    {
        Map<String, Object> saved = new LinkedHashMap<>();
        if (copyDefaults)
        {
            saved.putAll(defaults);
        }
        saved.putAll(values);
        file.getParentFile().mkdirs();
        try
        {
            Files.write(file.toPath(), ((copyHeader ? header : "") + yaml.dumpAsMap(saved)).getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            Bukkit.log.severe("Could not save " + file + ": " + e);
        }
    }
}
