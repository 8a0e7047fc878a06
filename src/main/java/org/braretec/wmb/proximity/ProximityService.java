package org.braretec.wmb.proximity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Grid-based proximity index for players to compute nearest player distances efficiently per dimension.
 */
public final class ProximityService {
    private ProximityService() {}

    private static final class PlayerPos {
        final double x, y, z;
        PlayerPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    }

    private static final class LevelState {
        final Map<Long, List<PlayerPos>> grid = new HashMap<>();
        final List<PlayerPos> allPlayers = new ArrayList<>();
        long lastUpdateSeq = 0;
        void clear() { grid.clear(); allPlayers.clear(); }
    }

    private static final Map<class_2960, LevelState> STATES = new HashMap<>();
    private static long UPDATE_SEQ = 0L;

    private static final int CELL_SIZE_BLOCKS = 128; // cell size for grid

    /** Build/update per-tick state once per game tick. */
    public static void update(MinecraftServer server) {
        UPDATE_SEQ++;
        for (class_3218 level : server.method_3738()) {
            updateLevel(level);
        }
    }

    /**
     * Rebuilds this dimension's index from its current player list. The state object is reused
     * across updates, not reallocated.
     */
    private static void updateLevel(class_3218 level) {
        LevelState st = STATES.computeIfAbsent(level.method_27983().method_29177(), k -> new LevelState());
        // Clearing first means the index holds only the players present at this update, with none
        // carried over from earlier ones.
        st.clear();
        // Stamps the state with the pass that last rebuilt it.
        st.lastUpdateSeq = UPDATE_SEQ;
        for (class_3222 p : level.method_18456()) {
            double x = p.method_23317();
            double y = p.method_23318();
            double z = p.method_23321();
            st.allPlayers.add(new PlayerPos(x, y, z));
            // insert into grid cell
            int cx = Math.floorDiv((int) Math.floor(x), CELL_SIZE_BLOCKS);
            int cz = Math.floorDiv((int) Math.floor(z), CELL_SIZE_BLOCKS);
            long key = cellKey(cx, cz);
            st.grid.computeIfAbsent(key, k -> new ArrayList<>()).add(new PlayerPos(x, y, z));
        }
    }

    /**
     * Approximate nearest player distance squared. Returns +Inf if no players present.
     */
    public static double nearestPlayerDistSqr(class_3218 level, double x, double y, double z) {
        // A dimension that update has never reached has no state and reports +Inf.
        LevelState st = STATES.get(level.method_27983().method_29177());
        if (st == null || st.allPlayers.isEmpty()) return Double.POSITIVE_INFINITY;
        int cx = Math.floorDiv((int) Math.floor(x), CELL_SIZE_BLOCKS);
        int cz = Math.floorDiv((int) Math.floor(z), CELL_SIZE_BLOCKS);
        double best = Double.POSITIVE_INFINITY;
        // Search every ring of cells around the query cell
        final int MAX_RADIUS = 8; // up to 8 cells in any direction => search area ~ (17x17)
        // Rings run from r=0 (the query cell) to r=8 in Chebyshev distance, so up to 17×17 cells
        // are visited, about 1088 blocks each way. There is no early exit, so every ring is
        // searched and best keeps the smallest value seen in any of them.
        for (int r = 0; r <= MAX_RADIUS; r++) {
            // iterate ring perimeter for radius r (Chebyshev ring)
            // top and bottom rows
            lastCandidateBest = best;
            // Accumulate any candidates in ring cells
            for (int dx = -r; dx <= r; dx++) {
                int sx = cx + dx;
                int z1 = cz - r;
                int z2 = cz + r;
                long k1 = cellKey(sx, z1);
                long k2 = cellKey(sx, z2);
                accumulateBest(st.grid.get(k1), x, y, z);
                accumulateBest(st.grid.get(k2), x, y, z);
            }
            // left and right columns (excluding corners already counted)
            for (int dz = -r + 1; dz <= r - 1; dz++) {
                int sz = cz + dz;
                int x1 = cx - r;
                int x2 = cx + r;
                long k1 = cellKey(x1, sz);
                long k2 = cellKey(x2, sz);
                accumulateBest(st.grid.get(k1), x, y, z);
                accumulateBest(st.grid.get(k2), x, y, z);
            }
            // copy the ring's best into primary once loop completes
            if (lastCandidateBest < best) {
                // prefer smaller distance found in this ring
                best = lastCandidateBest;
            }
        }
        // A finite best means some grid cell held a player. Players beyond ring 8 are not
        // compared, so the result can exceed the true minimum.
        if (best < Double.POSITIVE_INFINITY) {
            // We found at least one candidate in the searched cells; return its distance (approximation is fine)
            return best;
        }
        // Fallback: if nothing found, use nearest global player (any distance)
        // Compute exact minimum over all players.
        for (PlayerPos pp : st.allPlayers) {
            double dx = pp.x - x, dy = pp.y - y, dz = pp.z - z;
            double d2 = dx*dx + dy*dy + dz*dz;
            if (d2 < best) best = d2;
        }
        return best;
    }

    // helper to pass mutable best via static field (avoids allocations)
    private static double lastCandidateBest = Double.POSITIVE_INFINITY;

    /**
     * Lowers lastCandidateBest to the smallest squared 3D distance in the list. Null and empty
     * lists change nothing.
     */
    private static void accumulateBest(List<PlayerPos> list, double x, double y, double z) {
        if (list == null || list.isEmpty()) return;
        for (PlayerPos pp : list) {
            double dx = pp.x - x, dy = pp.y - y, dz = pp.z - z;
            double d2 = dx*dx + dy*dy + dz*dz;
            if (d2 < lastCandidateBest) lastCandidateBest = d2;
        }
    }

    private static long cellKey(int cx, int cz) {
        // cx fills the high 32 bits. cz is masked to its low 32 bits so a negative value does not
        // sign-extend over cx. For example, cellKey(1, -1) = 0x00000001_FFFFFFFF.
        return (((long) cx) << 32) ^ (cz & 0xffffffffL);
    }
}
