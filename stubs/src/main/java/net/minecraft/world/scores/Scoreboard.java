// Stand-in for the host (Minecraft): the server's teams and who is on them.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> byEntry = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team named " + name + " already exists");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public boolean addPlayerToTeam(String entry, PlayerTeam team) {
        // The team itself gains no player here, unlike Minecraft, whose team lists its entries.
        byEntry.put(entry, team);
        return true;
    }

    public boolean removePlayerFromTeam(String entry) {
        return byEntry.remove(entry) != null;
    }

    public PlayerTeam getPlayersTeam(String entry) {
        return byEntry.get(entry);
    }
}
