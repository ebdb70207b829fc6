// Stand-in for a Bukkit player, or the console: its messages go to the server log.
package org.bukkit.entity;

import java.util.Arrays;
import java.util.List;
import org.bukkit.Bukkit;

public class Player
{
    private final String name;
    private final List<String> permissions;

    public Player(String player)
    {
        List<String> parts = Arrays.asList(player.split(":"));
        name = parts.get(0);
        permissions = parts.subList(1, parts.size());
    }

    public String getName()
    {
        return name;
    }

    /**
     * Ignores Bukkit's operators and permission defaults.
     */
    public boolean hasPermission(String permission)
    {
        return permissions.contains(permission);
    }

    public void sendMessage(String message)
    {
        Bukkit.log.info("[" + name + "] " + message);
    }
}
