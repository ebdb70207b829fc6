// Stand-in for Bukkit's chat colours: each one's text is its colour code.
package org.bukkit;

public enum ChatColor
{
    /**
     * Only two of Bukkit's colours.
     */
    DARK_AQUA, DARK_RED;

    @Override
    public String toString()
    {
        return this == DARK_AQUA ? "\u00a73" : "\u00a74";
    }
}
