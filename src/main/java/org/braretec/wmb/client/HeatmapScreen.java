package org.braretec.wmb.client;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.braretec.wmb.network.WmbNetwork;
import org.braretec.wmb.regional.RegionalTpsService.Heatmap;
import org.braretec.wmb.regional.RegionalTpsService.RegionDetail;
import org.braretec.wmb.regional.RegionalTpsService.RegionStats.RegionPriority;

/**
 * Regional Heatmap UI.
 *
 * Render the 2D grid of region TPS (avgMs) with multipliers (and optional memory/players),
 *  click cell to request details and show them in a draggable detail panel.
 *
 * Controls and extras:
 * - Mouse Wheel: zoom (request bigger/smaller grid around same center)
 * - Right-drag:  pan (move heatmap origin around)
 * - Numbers in cells show REGION COUNT per LOD cell (LOD>1), else multiplier
 * - ESC: close heatmap (normal)
 * - Draggable and resizable detail panel with header and close button
 * - Automatic LOD (Level of Detail) to prevent overdrawing on large grids (capped by maxLodLevel)
 * - Legend with mouse controls and LOD hint
 * - Clickable color mode selector: cycles Avg AI ms → Mem MB → Players → Priority
 * - Clickable LOD toggle: enable/disable Auto LOD anytime (keeps zoom/size, changes aggregation)
 *
 */
public class HeatmapScreen extends class_437 {
    private Heatmap hm; // Mutable grid updated periodically by network
    private int padding = 16;

    // Region details for the selected cell
    private RegionDetail detail; // last detail received for the selected cell
    /**
     * Integer.MIN_VALUE marks "nothing selected". The same sentinel is reset on close and when the
     * selection leaves the window.
     */
    private int selectedRx = Integer.MIN_VALUE;
    private int selectedRz = Integer.MIN_VALUE;

    // Panning states (dragging with right mouse)
    private boolean dragging = false;
    private double dragStartX, dragStartY;
    private int dragStartOriginRx, dragStartOriginRz;

    // Automatic LOD aggregation (group region cells into larger clusters when grid is large)
    private int lodLevel = 1; // block size per aggregated cell (1 = no aggregation)
    // Max allowed LOD level (cap)
    private int maxLodLevel = 16;
    // Minimum cell size (preferred minimum pixels per rendered cell)
    private int minCellSize = 8; // desired min pixels per cell
    // Maximum cell size (currently unused)
    private int maxCellSize = 64;
    // Whether LOD algorithm is active (toggling off uses 1x1 cells)
    private boolean lodEnabled = false;
    private final int originalHeatmapSize;

    // Re-LOD detection parameters
    private int lastCalcWidth = -1;
    private int lastCalcHeight = -1;
    private int lastCalcHmSize = -1;
    /**
     * Starts opposite to lodEnabled so the first render sees a mismatch and rebuilds the grids,
     * even if the constructor returned early on a null heatmap.
     */
    private boolean lastCalcLodEnabled = !lodEnabled;

    // Legend clickable area for lodEnabled toggle
    private int legendX1 = -1, legendY1 = -1, legendX2 = -1, legendY2 = -1;

    // LOD aggregated grids (dimensions = ceil(hmSize / lodLevel))
    // Updated by calculateLOD() as data or layout changes
    private double[][] lodAvgMs;
    private int[][] lodMultiplier;
    private int[][] lodRegionCount;
    private int lodGridSize; // current grid edge size

    // Memory/players/priority aggregated grids
    private double[][] lodAvgMem;
    private int[][] lodPlayerCount;
    private RegionPriority[][] lodPriority;

    // Color mode selector: cycles Avg AI ms → Mem MB → Players → Priority
    private enum ColorMode {
        AI_MS, MEM_MB, PLAYERS, PRIORITY
    }

    private ColorMode colorMode = ColorMode.AI_MS;

    // Clickable area of the color mode selector
    private int modeX1 = -1, modeY1 = -1, modeX2 = -1, modeY2 = -1;

    // Resizable detail panel
    private ResizablePanel detailPanel;

    /**
     * Resizable panel with drag functionality
     */
    private static class ResizablePanel {
        public int x, y, width, height;
        public int minWidth, minHeight; // Minimum dimensions for usability
        public boolean dragging = false;
        public boolean resizing = false;
        public double dragStartX, dragStartY;
        public int dragStartPanelX, dragStartPanelY;
        public int dragStartWidth, dragStartHeight;
        public String title;
        public boolean visible = true;

        /**
         * Overlaps the top 8 px of the 20 px title bar. In that strip, resize wins over drag.
         */
        private static final int RESIZE_BORDER = 8; // Pixels for resize handle detection

        public ResizablePanel(String title, int x, int y, int width, int height, int minW, int minH) {
            this.title = title;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.minWidth = minW;
            this.minHeight = minH;
        }

        public boolean isMouseInTitleBar(double mouseX, double mouseY) {
            // Title bar height is 20 px, matching the bar drawn in renderDetailPanel.
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 20; // 20px title bar height
        }

        public ResizeHandle getResizeHandle(double mouseX, double mouseY) {
            if (!isMouseInPanel(mouseX, mouseY))
                return ResizeHandle.NONE;

            // Check corners first
            boolean nearLeft = mouseX < x + RESIZE_BORDER;
            // Corners are tested before edges, so a point within RESIZE_BORDER of two sides
            // resizes diagonally.
            boolean nearRight = mouseX > x + width - RESIZE_BORDER;
            boolean nearTop = mouseY < y + RESIZE_BORDER;
            boolean nearBottom = mouseY > y + height - RESIZE_BORDER;

            if (nearRight && nearBottom)
                return ResizeHandle.SE;
            if (nearLeft && nearBottom)
                return ResizeHandle.SW;
            if (nearRight && nearTop)
                return ResizeHandle.NE;
            if (nearLeft && nearTop)
                return ResizeHandle.NW;

            // Check edges
            if (nearRight)
                return ResizeHandle.E;
            if (nearLeft)
                return ResizeHandle.W;
            if (nearBottom)
                return ResizeHandle.S;
            if (nearTop)
                return ResizeHandle.N;

            return ResizeHandle.NONE;
        }

        public boolean isMouseInPanel(double mouseX, double mouseY) {
            return visible && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        public void startDrag(double mouseX, double mouseY) {
            this.dragging = true;
            this.dragStartX = mouseX;
            this.dragStartY = mouseY;
            this.dragStartPanelX = x;
            this.dragStartPanelY = y;
        }

        public void startResize(double mouseX, double mouseY) {
            this.resizing = true;
            this.dragStartX = mouseX;
            this.dragStartY = mouseY;
            this.dragStartPanelX = x;
            this.dragStartPanelY = y;
            this.dragStartWidth = width;
            this.dragStartHeight = height;
        }

        public void updateDrag(double mouseX, double mouseY, int screenW, int screenH) {
            if (dragging) {
                int newX = (int) (dragStartPanelX + (mouseX - dragStartX));
                int newY = (int) (dragStartPanelY + (mouseY - dragStartY));

                // If the panel is larger than the screen, min gives a negative bound and max pins
                // the panel to 0.
                x = Math.max(0, Math.min(screenW - width, newX));
                y = Math.max(0, Math.min(screenH - height, newY));
            }
        }

        public void updateResize(double mouseX, double mouseY, ResizeHandle handle, int screenW, int screenH) {
            if (!resizing)
                return;

            int deltaX = (int) (mouseX - dragStartX);
            int deltaY = (int) (mouseY - dragStartY);

            switch (handle) {
                case E -> width = Math.max(minWidth, dragStartWidth + deltaX);
                case W -> {
                    // The right edge stays fixed while the left edge moves. For example, width 300
                    // dragged right by 80 clamps to 250, and x moves by only 50.
                    int newWidth = Math.max(minWidth, dragStartWidth - deltaX);
                    x = dragStartPanelX + (dragStartWidth - newWidth);
                    width = newWidth;
                }
                case S -> height = Math.max(minHeight, dragStartHeight + deltaY);
                case N -> {
                    int newHeight = Math.max(minHeight, dragStartHeight - deltaY);
                    y = dragStartPanelY + (dragStartHeight - newHeight);
                    height = newHeight;
                }
                case SE -> {
                    width = Math.max(minWidth, dragStartWidth + deltaX);
                    height = Math.max(minHeight, dragStartHeight + deltaY);
                }
                case SW -> {
                    int newWidth = Math.max(minWidth, dragStartWidth - deltaX);
                    x = dragStartPanelX + (dragStartWidth - newWidth);
                    width = newWidth;
                    height = Math.max(minHeight, dragStartHeight + deltaY);
                }
                case NE -> {
                    width = Math.max(minWidth, dragStartWidth + deltaX);
                    int newHeight = Math.max(minHeight, dragStartHeight - deltaY);
                    y = dragStartPanelY + (dragStartHeight - newHeight);
                    height = newHeight;
                }
                case NW -> {
                    int newWidth = Math.max(minWidth, dragStartWidth - deltaX);
                    int newHeight = Math.max(minHeight, dragStartHeight - deltaY);
                    x = dragStartPanelX + (dragStartWidth - newWidth);
                    y = dragStartPanelY + (dragStartHeight - newHeight);
                    width = newWidth;
                    height = newHeight;
                }
            }

            // Keep panel on screen
            x = Math.max(0, Math.min(screenW - width, x));
            y = Math.max(0, Math.min(screenH - height, y));
        }

        public void stopDrag() {
            dragging = false;
            resizing = false;
        }
    }

    // Resize handle enumeration for edge/corner detection
    private enum ResizeHandle {
        NONE, N, S, E, W, NE, NW, SE, SW
    }

    private ResizeHandle currentResizeHandle = ResizeHandle.NONE;

    // Merged detail for LOD cells that aggregate multiple regions
    // Synthesized from the aggregated heatmap data of the LOD cell
    private MergedRegionDetail mergedDetail;

    // Aggregated view of one LOD cell (summarized values for all underlying regions).
    // Values are synthetic: entity counts and averages are estimated from avgMs, multipliers, etc.
    private static class MergedRegionDetail {
        public final String dim;
        public final int rx, rz; // representative region center
        public final double avgMs;
        public final int multiplier;
        public final int entityCount;
        public final int mobCount;
        public final int lastActiveTicks;
        public final int lastBeCount;
        public final int lastSchedTickCount;
        public final double[] msHistory;
        public final int regionCount; // number of regions aggregated

        // Memory/players aggregated for heatmap colors
        public final double avgMemMB;
        public final int totalPlayers;
        public final RegionPriority priority;

        public MergedRegionDetail(String dim, int rx, int rz, double avgMs, int multiplier,
                int entityCount, int mobCount, int lastActiveTicks, int lastBeCount,
                int lastSchedTickCount, double[] msHistory, int regionCount,
                double avgMemMB, int totalPlayers, RegionPriority priority) {
            this.dim = dim;
            this.rx = rx;
            this.rz = rz;
            this.avgMs = avgMs;
            this.multiplier = multiplier;
            this.entityCount = entityCount;
            this.mobCount = mobCount;
            this.lastActiveTicks = lastActiveTicks;
            this.lastBeCount = lastBeCount;
            this.lastSchedTickCount = lastSchedTickCount;
            this.msHistory = msHistory;
            this.regionCount = regionCount;
            this.avgMemMB = avgMemMB;
            this.totalPlayers = totalPlayers;
            this.priority = priority;
        }
    }

    /**
     * Helper to open the screen with the given heatmap.
     */
    public static void open(Heatmap hm) {
        class_310.method_1551().method_1507(new HeatmapScreen(hm));
    }

    /**
     * The size the screen is opened with becomes the upper bound for zoom-out for the life of the
     * screen.
     */
    public HeatmapScreen(Heatmap hm) {
        super(class_2561.method_43470("WMB Regional TPS Heatmap"));
        this.hm = hm;
        this.originalHeatmapSize = hm.size;
        // Initialize resizable detail panel
        this.detailPanel = new ResizablePanel("Region Details", 50, 50, 300, 150, 250, 120);
        // The screen has no size yet here, so this pass uses the minimum 1 px area. init()
        // recalculates once the real width and height are known.
        calculateLOD(); // Calculate initial LOD level
    }

    /**
     * Calculate automatic LOD level based on grid size and screen dimensions. Aims for cells >= minCellSize pixels.
     * LOD values are powers of 2 (capped by maxLodLevel and the grid size) for clean aggregation.
     */
    private void calculateLOD() {
        if (hm == null) {
            return;
        }

        final int gridSize = hm.size; // squares edge

        // Compute available drawing area (matches layout logic used in render function)
        int availW = Math.max(1, this.field_22789 - padding * 2);
        int availH = Math.max(1, this.field_22790 - padding * 3 - 40);
        // Base cell size if we draw 1:1 (at least 1)
        int baseCell = Math.max(1, Math.min(availW / Math.max(1, gridSize), availH / Math.max(1, gridSize)));

        int targetLod = 1;
        if (this.lodEnabled) {
            if (baseCell < minCellSize) {
                // Compute minimal LOD power-of-two to exceed desired minimum cell size
                double desired = (double) minCellSize / (double) baseCell;
                targetLod = roundUpPowerOfTwo((int) Math.ceil(desired));
            }
            // Respect configured max LOD
            targetLod = Math.max(1, Math.min(targetLod, Math.min(maxLodLevel, gridSize)));
        }

        this.lodLevel = Math.max(1, targetLod);

        // Build aggregated grids from base heatmap using current lodLevel
        this.lodGridSize = (int) Math.ceil((double) gridSize / (double) this.lodLevel);
        this.lodAvgMs = new double[this.lodGridSize][this.lodGridSize];
        this.lodAvgMem = new double[this.lodGridSize][this.lodGridSize];
        this.lodPlayerCount = new int[this.lodGridSize][this.lodGridSize];
        this.lodPriority = new RegionPriority[this.lodGridSize][this.lodGridSize];
        this.lodMultiplier = new int[this.lodGridSize][this.lodGridSize];
        this.lodRegionCount = new int[this.lodGridSize][this.lodGridSize];

        for (int lodR = 0; lodR < this.lodGridSize; lodR++) {
            for (int lodC = 0; lodC < this.lodGridSize; lodC++) {
                double totalMs = 0.0;
                double totalMem = 0.0;
                int totalPlayers = 0;
                int maxMul = 1;
                int regionCount = 0;
                // Priority histogram (choose most frequent priority in the cluster)
                int[] prioCounts = new int[RegionPriority.values().length];

                // Average over the cluster (safe even if clipped on edges)
                for (int dr = 0; dr < this.lodLevel; dr++) {
                    for (int dc = 0; dc < this.lodLevel; dc++) {
                        int r = lodR * this.lodLevel + dr;
                        int c = lodC * this.lodLevel + dc;
                        // Skips positions past the base grid in partial edge clusters, so averages
                        // divide by the regions actually present, not by lodLevel².
                        if (r >= gridSize || c >= gridSize) {
                            continue;
                        }
                        totalMs += hm.avgMs[r][c];
                        totalMem += hm.avgMem[r][c];
                        totalPlayers += hm.playerCount[r][c];
                        // maxMul starts at 1, so a cluster whose multipliers are all below 1 still
                        // shows 1.
                        maxMul = Math.max(maxMul, hm.multiplier[r][c]);
                        RegionPriority pr = hm.priority[r][c];
                        // Every hm.priority entry must be non-null, or ordinal() throws here.
                        prioCounts[pr.ordinal()]++;
                        regionCount++;
                    }
                }
                lodAvgMs[lodR][lodC] = (regionCount > 0) ? (totalMs / regionCount) : 0.0;
                lodAvgMem[lodR][lodC] = (regionCount > 0) ? (totalMem / regionCount) : 0.0;
                lodPlayerCount[lodR][lodC] = totalPlayers;
                lodMultiplier[lodR][lodC] = maxMul;
                lodRegionCount[lodR][lodC] = regionCount;

                // Dominant priority by count (defaults to first enum if ties or empty)
                int bestIdx = 0;
                int bestCount = -1;
                for (int i = 0; i < prioCounts.length; i++) {
                    // Strict greater-than keeps the first enum value on ties. For an empty
                    // cluster, every count of 0 beats -1 only at index 0, so the first priority is
                    // chosen.
                    if (prioCounts[i] > bestCount) {
                        bestCount = prioCounts[i];
                        bestIdx = i;
                    }
                }
                lodPriority[lodR][lodC] = RegionPriority.values()[bestIdx];
            }
        }

        this.lastCalcWidth = this.field_22789;
        this.lastCalcHeight = this.field_22790;
        this.lastCalcHmSize = hm.size;
        this.lastCalcLodEnabled = this.lodEnabled;
    }

    /** Round up to nearest power of two, minimum 1 */
    private static int roundUpPowerOfTwo(int n) {
        // Smears the highest set bit into all lower bits, then adds one. For example, 5 becomes 4
        // (binary 100), then 7 (111), then 8; 8 becomes 7, then 8. Inputs of 1 or less give 1.
        if (n <= 1) return 1;
        n--;
        n |= n >> 1; n |= n >> 2; n |= n >> 4; n |= n >> 8; n |= n >> 16;
        return n + 1;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Recalculate LOD when screen is resized
        calculateLOD();
        // Keep panel on screen bounds after resize
        detailPanel.x = Math.min(detailPanel.x, this.field_22789 - detailPanel.width);
        detailPanel.y = Math.min(detailPanel.y, this.field_22790 - detailPanel.height);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Color mode selector interaction (left click): cycle Avg AI ms → Mem MB → Players → Priority → AI_MS

        if (button == 0 && modeX1 >= 0 && mouseX >= modeX1 && mouseX <= modeX2 && mouseY >= modeY1 && mouseY <= modeY2) {
            switch (colorMode) {
                case AI_MS:
                    colorMode = ColorMode.MEM_MB; break;
                case MEM_MB:
                    colorMode = ColorMode.PLAYERS; break;
                case PLAYERS:
                    colorMode = ColorMode.PRIORITY; break;
                case PRIORITY:
                    colorMode = ColorMode.AI_MS; break;
            }
            return true;
        }

        // LOD toggle click: clicking the legend toggles Auto LOD on/off.
        // Recalculates the aggregation afterwards.
        if (button == 0 && legendX1 >= 0) {
            boolean inLegend = mouseX >= legendX1 && mouseX <= legendX2 && mouseY >= legendY1 && mouseY <= legendY2;
            boolean inMode = (modeX1 >= 0) && (mouseX >= modeX1 && mouseX <= modeX2 && mouseY >= modeY1 && mouseY <= modeY2);
            // Excludes the mode segment so one click never both cycles the color mode and toggles
            // LOD.
            if (inLegend && !inMode) {
                lodEnabled = !lodEnabled;
                calculateLOD();
                return true;
            }
        }

        // Check detail panel interactions first (resize/drag panel)
        if (detailPanel.visible && detailPanel.isMouseInPanel(mouseX, mouseY)) {
            if (button == 0) { // Left mouse button for panel interaction
                // Clicks on the close button must not start a drag/resize; closing happens on release
                String closeX = "\u00d7";
                int closeX_width = this.field_22793.method_1727(closeX);
                int closeButtonX = detailPanel.x + detailPanel.width - closeX_width - 8;
                int closeButtonY = detailPanel.y + 6;
                if (mouseX >= closeButtonX && mouseX <= closeButtonX + closeX_width && mouseY >= closeButtonY
                        && mouseY <= closeButtonY + this.field_22793.field_1734) {
                    return true;
                }

                // Check resize first (corners/edges)
                currentResizeHandle = detailPanel.getResizeHandle(mouseX, mouseY);
                if (currentResizeHandle != ResizeHandle.NONE) {
                    detailPanel.startResize(mouseX, mouseY);
                    return true;
                }

                // Check title bar for dragging
                if (detailPanel.isMouseInTitleBar(mouseX, mouseY)) {
                    detailPanel.startDrag(mouseX, mouseY);
                    return true;
                }
            }
            return true;
        }

        // Compute same layout as render so clicks map correctly to aggregated LOD cells
        int availW = this.field_22789 - padding * 2;
        int availH = this.field_22790 - padding * 3 - 40;
        int cell = Math.max(2, Math.min(availW / this.lodGridSize, availH / this.lodGridSize));
        int gridW = cell * this.lodGridSize;
        int gridH = cell * this.lodGridSize;
        int left = (this.field_22789 - gridW) / 2;
        int top = padding + 20;

        if (mouseX < left || mouseX >= left + gridW || mouseY < top || mouseY >= top + gridH)
            return super.method_25402(mouseX, mouseY, button);
        if (cell <= 0)
            return super.method_25402(mouseX, mouseY, button);

        // Right-click drag starts panning the map (changes origin, recenters grid)
        if (button == 1) {
            this.dragging = true;
            this.dragStartX = mouseX;
            this.dragStartY = mouseY;
            this.dragStartOriginRx = hm.originRx;
            this.dragStartOriginRz = hm.originRz;
            return true;
        }

        // Convert click to LOD grid coordinates (aggregated) for detail fetching
        int c = (int) ((mouseX - left) / cell);
        int r = (int) ((mouseY - top) / cell);
        if (r < 0 || r >= this.lodGridSize || c < 0 || c >= this.lodGridSize)
            return super.method_25402(mouseX, mouseY, button);

        // Show the detail panel when clicking a cell
        detailPanel.visible = true;

        if (this.lodLevel > 1) {
            // LOD mode: Use aggregated detail for multi-region cells
            // Calculate representative center region of the LOD block
            int baseR = r * this.lodLevel + this.lodLevel / 2;
            int baseC = c * this.lodLevel + this.lodLevel / 2;
            baseR = Math.min(baseR, hm.size - 1);
            baseC = Math.min(baseC, hm.size - 1);

            // Columns map to region X and rows to region Z.
            int rx = hm.originRx + baseC;
            int rz = hm.originRz + baseR;
            selectedRx = rx;
            selectedRz = rz;
            detail = null; // Clear single region detail
            mergedDetail = null; // Will be set by the merged detail calculation

            // Create merged detail immediately from aggregated data
            createMergedRegionDetail(r, c);
        } else {
            // Single region mode: Request detailed data from server
            int rx = hm.originRx + c;
            int rz = hm.originRz + r;
            selectedRx = rx;
            selectedRz = rz;
            detail = null; // will be replaced on response
            mergedDetail = null;
            // The answer arrives asynchronously through onRegionDetail. Until then the panel shows
            // its placeholder text.
            WmbNetwork.requestRegionDetail(hm.dim, rx, rz);
        }
        return true;
    }

    /**
     * Create an aggregated detail from the regions in an LOD block. Entity and tick counts are estimated from
     * the heatmap's avgMs and multiplier data.
     * 
     * @param lodR LOD grid row
     * @param lodC LOD grid column
     */
    private void createMergedRegionDetail(int lodR, int lodC) {
        // Every count here is derived from avgMs and the multiplier only.
        int totalEntities = 0;
        int totalMobs = 0;
        int totalActiveTicks = 0;
        int totalBeCount = 0;
        int totalSchedTicks = 0;
        int validRegions = 0;

        // Aggregate data from all regions in this LOD block
        for (int dr = 0; dr < this.lodLevel; dr++) {
            for (int dc = 0; dc < this.lodLevel; dc++) {
                int r = lodR * this.lodLevel + dr;
                int c = lodC * this.lodLevel + dc;

                if (r >= hm.size || c >= hm.size)
                    continue;

                // Rough estimates, the heatmap carries no per-region entity counts
                int estimatedEntities = Math.max(1, (int) (hm.avgMs[r][c] * 2)); // Rough estimate based on ms
                totalEntities += estimatedEntities;
                totalMobs += estimatedEntities / 3; // Estimate ~1/3 are mobs
                totalActiveTicks += hm.multiplier[r][c]; // Use multiplier as proxy for activity
                totalBeCount += estimatedEntities / 10; // Estimate ~1/10 are block entities
                totalSchedTicks += hm.multiplier[r][c] * 5; // Estimate scheduled ticks
                validRegions++;
            }
        }

        // Create synthetic history around the aggregated average
        double[] syntheticHistory = new double[20];
        for (int i = 0; i < 20; i++) {
            // Uses Math.random, so the history differs on every click of the same cell. Each point
            // falls within 80–120% of the cluster average.
            syntheticHistory[i] = lodAvgMs[lodR][lodC] * (0.8 + Math.random() * 0.4); // +/- 20% variation
        }

        // Create the merged detail with aggregated data
        this.mergedDetail = new MergedRegionDetail(
                hm.dim,
                selectedRx, // Use the representative center coordinates
                selectedRz,
                lodAvgMs[lodR][lodC],
                lodMultiplier[lodR][lodC],
                totalEntities,
                totalMobs,
                totalActiveTicks,
                totalBeCount,
                totalSchedTicks,
                syntheticHistory,
                lodRegionCount[lodR][lodC], // Number of regions aggregated in this block
                lodAvgMem[lodR][lodC], // Average memory in MB
                lodPlayerCount[lodR][lodC], // Total players aggregated
                lodPriority[lodR][lodC] // Dominant priority
        );

        // Clear single region detail since we're using merged data
        this.detail = null;
    }

    /**
     * Handle incoming details from network.
     */
    public void onRegionDetail(RegionDetail detail) {
        if (detail == null) {
            return;
        }
        if (hm.dim.equals(detail.dim) == false) {
            // Ignore details for a different dimension
            return;
        }
        // Responses for any other cell are dropped, including late replies for a cell that is no
        // longer selected.
        if (detail.rx == selectedRx && detail.rz == selectedRz) {
            // Only show if it's for the currently selected region
            this.detail = detail;
            // Clear merged detail since we're showing single region detail
            this.mergedDetail = null;
        }
    }

    public void setHeatmap(Heatmap hm) {
        this.hm = hm;
        // Recalculate LOD when heatmap data changes
        calculateLOD();
        // If selected cell moved out of the new bounds, clear detail
        if (selectedRx != Integer.MIN_VALUE) {
            // Selection is kept only while its coordinates lie inside the new window. In LOD mode
            // these are the block-center coordinates.
            boolean inX = selectedRx >= hm.originRx && selectedRx < hm.originRx + hm.size;
            boolean inZ = selectedRz >= hm.originRz && selectedRz < hm.originRz + hm.size;
            if (!inX || !inZ) {
                selectedRx = Integer.MIN_VALUE;
                selectedRz = Integer.MIN_VALUE;
                detail = null;
                mergedDetail = null;
                detailPanel.visible = false;
            }
        }
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Detail panel interactions
        if (detailPanel.dragging) {
            detailPanel.updateDrag(mouseX, mouseY, this.field_22789, this.field_22790);
            return true;
        }
        if (detailPanel.resizing) {
            detailPanel.updateResize(mouseX, mouseY, currentResizeHandle, this.field_22789, this.field_22790);
            return true;
        }

        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Draw the detail panel with header, close button and content
     */
    private void renderDetailPanel(class_332 gg) {

        if (!detailPanel.visible)
            return;

        // Panel background
        gg.method_25294(detailPanel.x, detailPanel.y, detailPanel.x + detailPanel.width, detailPanel.y + detailPanel.height,
                0x90000000);

        // Draw title bar
        gg.method_25294(detailPanel.x, detailPanel.y, detailPanel.x + detailPanel.width, detailPanel.y + 20, 0xB0404040);

        // Title text
        String title = lodLevel > 1 ? "Merged Region Detail" : "Region Detail";
        gg.method_25303(this.field_22793, title, detailPanel.x + 6, detailPanel.y + 6, 0xFFFFFF);

        // Close X button
        String closeX = "\u00d7";
        int closeX_width = this.field_22793.method_1727(closeX);
        int closeButtonX = detailPanel.x + detailPanel.width - closeX_width - 8;
        gg.method_25303(this.field_22793, closeX, closeButtonX, detailPanel.y + 6, 0xFFFAAAAA);

        int contentY = detailPanel.y + 25;
        int contentHeight = detailPanel.height - 25;

        // Selected region info
        if (selectedRx != Integer.MIN_VALUE) {
            String sel;
            if (lodLevel > 1) {
                // Show merged region info with count (using new LOD grid: lodRegionCount)
                int regionCount = 0;
                for (int r = 0; r < lodGridSize; r++) {
                    for (int c = 0; c < lodGridSize; c++) {
                        int baseR = r * lodLevel + lodLevel / 2;
                        int baseC = c * lodLevel + lodLevel / 2;
                        baseR = Math.min(baseR, hm.size - 1);
                        baseC = Math.min(baseC, hm.size - 1);
                        if (hm.originRx + baseC == selectedRx && hm.originRz + baseR == selectedRz) {
                            regionCount = lodRegionCount[r][c];
                            break;
                        }
                    }
                }
                sel = String.format("Center (%d,%d) - %d regions (%dx%d)", selectedRx, selectedRz, regionCount,
                        lodLevel, lodLevel);
            } else {
                sel = String.format("Region (%d,%d)", selectedRx, selectedRz);
            }
            gg.method_25303(this.field_22793, sel, detailPanel.x + 6, contentY, 0xA0D0FF);
            contentY += 14;
        }

        // Content area
        if (detail == null && mergedDetail == null) {
            gg.method_25303(this.field_22793, "Click a cell to see details...", detailPanel.x + 6, contentY, 0xC0C0C0);
        } else if (mergedDetail != null) {
            // Display merged/aggregated detail
            gg.method_25303(this.field_22793,
                    String.format("avg avgAI: %.2f ms  maxMul: %d", mergedDetail.avgMs, mergedDetail.multiplier),
                    detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;

            // Show avgMemory and player/priority info for the merged block
            gg.method_25303(this.field_22793, String.format("avgMem: %.1f MB  players: %d  prio: %s", mergedDetail.avgMemMB,
                    mergedDetail.totalPlayers, mergedDetail.priority), detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;

            gg.method_25303(this.field_22793, String.format("total entities: %d  mobs: %d", mergedDetail.entityCount,
                    mergedDetail.mobCount), detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;

            gg.method_25303(this.field_22793, String.format("total aiSteps: %d  BE: %d  sched: %d", mergedDetail.lastActiveTicks,
                    mergedDetail.lastBeCount, mergedDetail.lastSchedTickCount), detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;

            // Show merged stats info
            gg.method_25303(this.field_22793, String.format("* Aggregated from %d regions", mergedDetail.regionCount),
                    detailPanel.x + 6, contentY, 0x808080);
            contentY += 12;

            // Sparkline fills the remaining panel height
            int sparklineHeight = Math.max(20, contentHeight - (contentY - detailPanel.y - 25) - 10);
            drawSparkline(gg, detailPanel.x + 6, contentY, detailPanel.width - 12, sparklineHeight,
                    mergedDetail.msHistory);
        } else {
            // Display single region detail
            gg.method_25303(this.field_22793, String.format("avgAI: %.2f ms  mul: %d", detail.avgMs, detail.multiplier),
                    detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;

            // Memory and priority info
            gg.method_25303(this.field_22793, String.format("avgMem: %.1f MB  prio: %s%s", detail.avgMem, detail.priority,
                    detail.emergencyMode ? " (EMERGENCY)" : ""), detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;

            gg.method_25303(this.field_22793, String.format("entities: %d  mobs: %d", detail.entityCount, detail.mobCount),
                    detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;

            gg.method_25303(this.field_22793,
                    String.format("aiSteps: %d  BE: %d  sched: %d", detail.lastActiveTicks, detail.lastBeCount,
                            detail.lastSchedTickCount),
                    detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;

            gg.method_25303(this.field_22793,
                    String.format("targetMul: %d  good: %d  bad: %d", detail.targetMultiplier,
                            detail.consecutiveGoodTicks, detail.consecutiveBadTicks),
                    detailPanel.x + 6, contentY, 0xA0A0A0);
            contentY += 12;

            // Sparkline with background and label
            int sparklineHeight = Math.max(20, contentHeight - (contentY - detailPanel.y - 25) - 10);
            drawSparkline(gg, detailPanel.x + 6, contentY, detailPanel.width - 12, sparklineHeight, detail.msHistory);
        }

        // Draw resize handles (subtle corners)
        drawResizeHandles(gg);
    }

    /**
     * Draw subtle resize handles on the corners
     */
    private void drawResizeHandles(class_332 gg) {
        int handleSize = 8;
        int x = detailPanel.x;
        int y = detailPanel.y;
        int w = detailPanel.width;
        int h = detailPanel.height;

        // Bottom-right corner handle
        gg.method_25294(x + w - handleSize, y + h - handleSize, x + w, y + h, 0x80FFFFFF);

        // Bottom-left corner handle
        gg.method_25294(x, y + h - handleSize, x + handleSize, y + h, 0x80FFFFFF);

        // Top-right corner handle
        gg.method_25294(x + w - handleSize, y, x + w, y + handleSize, 0x80FFFFFF);

        // Top-left corner handle
        gg.method_25294(x, y, x + handleSize, y + handleSize, 0x80FFFFFF);
    }

    /**
     * Draw a basic inline sparkline with background and label. y+h is baseline; values are scaled to their maximum.
     */
    private void drawSparkline(class_332 gg, int x, int y, int w, int h, double[] values) {
        // Background
        gg.method_25294(x, y, x + w, y + h, 0x3000FF00);

        if (values == null || values.length == 0) {
            return;
        }

        // Find max value for scaling
        double max = 0.0001;
        for (double v : values)
            if (v > max)
                max = v;

        int n = values.length;

        // Draw axis label
        gg.method_25303(this.field_22793, "AI ms", x, y - 10, 0xA0A0A0);

        // Value 0 maps to y + h and the maximum maps to y + 1.
        int prevX = x, prevY = y + h - (int) Math.round((values[0] / max) * (h - 1));
        int color = 0xFFFFA000; // Orange color for the line

        for (int i = 1; i < n; i++) {
            // Points are spread evenly across w − 1 pixels. With n = 20 and w = 288, the step is
            // about 15 px. A single value draws no line.
            int xi = x + (i * (w - 1)) / (n - 1);
            int yi = y + h - (int) Math.round((values[i] / max) * (h - 1));
            drawLine(gg, prevX, prevY, xi, yi, color);
            prevX = xi;
            prevY = yi;
        }
    }

    /**
     * Simple line drawing using Bresenham algorithm.
     */
    private void drawLine(class_332 gg, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        // Integer error term covering all octants. dy is kept negative so one sum decides whether
        // x, y or both advance.
        int err = dx + dy;
        int x = x0, y = y0;
        while (true) {
            gg.method_25294(x, y, x + 1, y + 1, color);
            if (x == x1 && y == y1)
                break;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y += sy;
            }
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // Render heatmap grid, legends, tooltips, and detail panel
    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        this.method_25420(gg);

        // We recompute when: window size changed, hmSize changed, or LOD toggled
        if (hm != null) {
            // Recalculation is needed whenever any input of calculateLOD changes. Otherwise
            // lodGridSize and the arrays no longer match the layout below.
            if (this.field_22789 != lastCalcWidth || this.field_22790 != lastCalcHeight || hm.size != lastCalcHmSize
                    || lodEnabled != lastCalcLodEnabled) {
                calculateLOD();
            }
        }

        // Compute drawing metrics (based on aggregated LOD grid size)
        int availW = this.field_22789 - padding * 2;
        int availH = this.field_22790 - padding * 3 - 40;
        // Cells are at least 2 px. With LOD off and a large grid, this floor can make the grid
        // wider than the available area.
        int cell = Math.max(2, Math.min(availW / this.lodGridSize, availH / this.lodGridSize));
        int gridW = cell * this.lodGridSize;
        int gridH = cell * this.lodGridSize;
        int left = (this.field_22789 - gridW) / 2;
        int top = padding + 20;

        // Header info - show current view window and LOD info
        gg.method_25300(this.field_22793, this.field_22785.getString(), this.field_22789 / 2, padding / 2, 0xFFFFFF);

        String info = String.format("dim=%s origin=(%d,%d) size=%dx%d tick=%d gTPS=%.2f LOD=%dx%d [%s]", hm.dim,
                hm.originRx, hm.originRz, hm.size, hm.size, hm.tick, hm.globalTPS, lodLevel, lodLevel,
                lodEnabled ? "Auto" : "Off");
        gg.method_25300(this.field_22793, info, this.field_22789 / 2, padding, 0xA0A0A0);

        // Draw aggregated LOD grid region cells. Each cell color depends on selected color mode (AI ms / Mem / Players / Priority)
        for (int r = 0; r < this.lodGridSize; r++) {
            for (int c = 0; c < this.lodGridSize; c++) {
                int x0 = left + c * cell;
                int y0 = top + r * cell;
                // Fill each aggregated cell; add subtle borders when LOD is active for clarity
                int x1 = x0 + cell - 1, y1 = y0 + cell - 1;

                int color = colorForCell(r, c);
                gg.method_25294(x0, y0, x1, y1, color);

                // Add subtle borders for LOD blocks when aggregation is active
                if (this.lodLevel > 1) {
                    int borderColor = 0x80FFFFFF;
                    gg.method_25294(x0, y0, x1, y0 + 1, borderColor);
                    gg.method_25294(x0, y0, x0 + 1, y1, borderColor);
                }
            }
        }

        // Grid lines (clear separation between cells)
        int gridLineColor = (this.lodLevel > 1) ? 0x60FFFFFF : 0x40FFFFFF;
        // Uses <= so the closing right and bottom edges are drawn too.
        for (int i = 0; i <= this.lodGridSize; i++) {
            int x = left + i * cell;
            gg.method_25294(x, top, x + 1, top + gridH, gridLineColor);
        }
        for (int i = 0; i <= this.lodGridSize; i++) {
            int y = top + i * cell;
            gg.method_25294(left, y, left + gridW, y + 1, gridLineColor);
        }

        // Center numbers in cells - show region count (not multiplier) when LOD is active
        // When LOD is active (lodLevel>1) show counts, else show multiplier
        if (cell >= 12) {
            for (int r = 0; r < this.lodGridSize; r++) {
                for (int c = 0; c < this.lodGridSize; c++) {
                    int x0 = left + c * cell;
                    int y0 = top + r * cell;
                    String s;
                    if (this.lodLevel > 1) {
                        // Region count for this aggregated cell
                        s = String.valueOf(lodRegionCount[r][c]);
                        int tx = x0 + (cell - this.field_22793.method_1727(s)) / 2;
                        // In LOD mode the region count sits 4 px above center and the multiplier 6
                        // px below, so both fit in one cell.
                        int ty = y0 + (cell - this.field_22793.field_1734) / 2 - 4;
                        gg.method_25303(this.field_22793, s, tx, ty, 0xFF000000);

                        // Draw max multiplier slightly below
                        s = "x" + lodMultiplier[r][c];
                        tx = x0 + (cell - this.field_22793.method_1727(s)) / 2;
                        ty = y0 + (cell - this.field_22793.field_1734) / 2 + 6;
                        gg.method_25303(this.field_22793, s, tx, ty, 0xFF800000); // Darker color for multiplier
                    } else {
                        // Show multiplier when LOD is disabled (full detail)
                        s = String.valueOf(lodMultiplier[r][c]);
                        int tx = x0 + (cell - this.field_22793.method_1727(s)) / 2;
                        int ty = y0 + (cell - this.field_22793.field_1734) / 2;
                        gg.method_25303(this.field_22793, s, tx, ty, 0xFF000000);
                    }
                }
            }
        }

        // Legend - Show current LOD information and color scale
        // Legend reflects current color mode label for clarity
        int legendY = top + gridH + 8;
        String modeLabel = switch (colorMode) {
        case AI_MS -> "AI ms";
        case MEM_MB -> "Mem MB";
        case PLAYERS -> "Players";
        case PRIORITY -> "Priority";
        };
        String legendText = (this.lodLevel > 1) ? String.format(
                "Color = %s, Number = region count, LOD = %dx%d merged",
                modeLabel, this.lodLevel, this.lodLevel)
                : String.format("Color = %s, Number = multiplier - Individual Regions", modeLabel);

        gg.method_25300(this.field_22793, legendText, this.field_22789 / 2, legendY, 0xFFFFFF);

        // Show control hints, including clickable LOD toggle and colorMode
        // selector
        String controls = "Mouse wheel: zoom | Right-drag: pan | ESC: close | LOD: "
                + (lodEnabled ? "Auto (click)" : "Off (click)") + " | Mode: " + modeLabel + " (click)";
        int controlsY = legendY + 12;
        gg.method_25300(this.field_22793, controls, this.field_22789 / 2, controlsY, 0xA0A0A0);

        // Mark clickable legend region for LOD toggle
        int controlsWidth = this.field_22793.method_1727(controls);
        this.legendX1 = (this.field_22789 / 2) - (controlsWidth / 2);
        this.legendX2 = this.legendX1 + controlsWidth;
        this.legendY1 = controlsY;
        this.legendY2 = controlsY + this.field_22793.field_1734;

        // Sub-region hitbox for the "Mode: <label>" segment. Compute its screen space
        int preModeWidth = this.field_22793.method_1727("Mouse wheel: zoom | Right-drag: pan | ESC: close | LOD: "
                + (lodEnabled ? "Auto (click)" : "Off (click)") + " | Mode: ");
        this.modeX1 = legendX1 + preModeWidth;
        // The mode segment is last on the line, so its hitbox runs to the line end.
        this.modeX2 = legendX2; // till end of line (label terminates the line)
        this.modeY1 = legendY1;
        this.modeY2 = legendY2;

        // Tooltip / hover info
        if (mouseX >= left && mouseX < left + gridW && mouseY >= top && mouseY < top + gridH && cell > 0) {
            int c = (mouseX - left) / cell;
            int r = (mouseY - top) / cell;
            if (r >= 0 && r < this.lodGridSize && c >= 0 && c < this.lodGridSize) {
                String line1, line2 = "";

                if (this.lodLevel > 1) {
                    // Show aggregated cell info for LOD mode
                    // Calculate center region of this LOD cell for display
                    int baseR = r * this.lodLevel + this.lodLevel / 2;
                    int baseC = c * this.lodLevel + this.lodLevel / 2;
                    baseR = Math.min(baseR, hm.size - 1);
                    baseC = Math.min(baseC, hm.size - 1);

                    int rx = hm.originRx + baseC;
                    int rz = hm.originRz + baseR;
                    line1 = String.format("Merged Region Center=(%d,%d) [%d regions]", rx, rz, lodRegionCount[r][c]);

                    // Hover line varies by color mode
                    switch (colorMode) {
                    case AI_MS -> line2 = String.format("avgAI=%.2f ms, maxMul=%d", lodAvgMs[r][c], lodMultiplier[r][c]);
                    case MEM_MB -> line2 = String.format("avgMem=%.1f MB, maxMul=%d", lodAvgMem[r][c], lodMultiplier[r][c]);
                    case PLAYERS -> line2 = String.format("players=%d, maxMul=%d", lodPlayerCount[r][c], lodMultiplier[r][c]);
                    case PRIORITY -> line2 = String.format("priority=%s, maxMul=%d", lodPriority[r][c], lodMultiplier[r][c]);
                    }
                } else {
                    // Show individual region info for regular mode
                    int rx = hm.originRx + c;
                    int rz = hm.originRz + r;
                    line1 = String.format("Region=(%d,%d)", rx, rz);

                    switch (colorMode) {
                    // At lodLevel 1 each LOD cell holds exactly one region, so the lod arrays hold
                    // that region's own values.
                    case AI_MS -> line2 = String.format("avgAI=%.2f ms, mul=%d", lodAvgMs[r][c], lodMultiplier[r][c]);
                    case MEM_MB -> line2 = String.format("avgMem=%.1f MB, mul=%d", lodAvgMem[r][c], lodMultiplier[r][c]);
                    case PLAYERS -> line2 = String.format("players=%d, mul=%d", lodPlayerCount[r][c], lodMultiplier[r][c]);
                    case PRIORITY -> line2 = String.format("priority=%s, mul=%d", lodPriority[r][c], lodMultiplier[r][c]);
                    }
                }

                // Draw tooltip background
                int tx = mouseX + 12;
                int ty = mouseY + 8;
                int maxWidth = Math.max(this.field_22793.method_1727(line1), this.field_22793.method_1727(line2));

                gg.method_25294(tx - 4, ty - 4, tx + maxWidth + 4, ty + this.field_22793.field_1734 * 2 + 4, 0xB0000000);
                gg.method_25303(this.field_22793, line1, tx, ty, 0xFFFFFF);
                gg.method_25303(this.field_22793, line2, tx, ty + this.field_22793.field_1734 + 2, 0xFFFFFF);
            }
        }

        // Draw region detail panel
        renderDetailPanel(gg);

        super.method_25394(gg, mouseX, mouseY, partialTick);
    }

    /**
     * Cell color (ARGB) depending on selected colorMode:
     * - AI_MS:    gradient by avgMs/20ms, shifted towards red by mul.
     * - MEM_MB:   gradient by avgMem / 256MB (saturated), shifted towards red by mul.
     * - PLAYERS:  gradient by player count/10 (saturated), shifted towards red by mul.
     * - PRIORITY: discrete colors per enum.
     */
    private int colorForCell(int r, int c) {
        switch (colorMode) {
            case MEM_MB: {
                double mem = lodAvgMem[r][c]; // MB
                // Map 0..256 MB → 0..1
                double t = Math.min(1.0, mem / 256.0);
                return colorFromGradient(t, lodMultiplier[r][c]);
            }
            case PLAYERS: {
                int players = lodPlayerCount[r][c];
                // Map 0..10 players (saturate at 10) → 0..1
                double t = Math.min(1.0, players / 10.0);
                return colorFromGradient(t, lodMultiplier[r][c]);
            }
            case PRIORITY: {
                return colorForPriority(lodPriority[r][c]);
            }
            case AI_MS:
            default: {
                // AI ms: 0..20ms → 0..1
                double t = lodAvgMs[r][c] / 20.0;
                return colorFromGradient(t, lodMultiplier[r][c]);
            }
        }
    }

    /**
     * Map normalized value t in [0..1] to a gradient green→yellow→red, then shift towards red by multiplier. ARGB with
     * alpha 0xC0.
     */
    private int colorFromGradient(double tRaw, int mul) {
        double t = Math.min(1.0, Math.max(0.0, tRaw));
        int r = (int) Math.round(255 * t);
        // Green stays full up to t = 0.3, then falls linearly to 0 at t = 1. For example, t = 0.5
        // gives r 128 and g 182.
        int g = (int) Math.round(255 * (1.0 - Math.max(0.0, (t - 0.3) / 0.7)));
        int b = 32;
        // Multiplier >= 4: full red with halved green; >= 2: extra red
        if (mul >= 4) {
            r = 255;
            g = (int) (g * 0.5);
        } else if (mul >= 2) {
            r = Math.min(255, r + 40);
        }
        int a = 0xC0; // alpha
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Discrete color per priority. Colors chosen to be visually distinct but not harsh.
     */
    private int colorForPriority(RegionPriority pr) {
        // Base colors per priority
        int a = 0xC0, r = 0, g = 0, b = 0;
        switch (pr) {
            case SPAWN -> {
                r = 60;
                g = 180;
                b = 255;
            } // cyan-blue
            case PLAYER_BASE -> {
                r = 80;
                g = 220;
                b = 120;
            } // green/teal
            case NORMAL -> {
                r = 200;
                g = 200;
                b = 80;
            } // yellow-ish
            case WILDERNESS -> {
                r = 200;
                g = 120;
                b = 60;
            } // orange
            case INACTIVE -> {
                r = 150;
                g = 100;
                b = 150;
            } // dark purple
            // Any other priority value falls back to black at the same alpha.
            default -> {
            }
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Check panel dragging/resizing
        if (detailPanel.dragging || detailPanel.resizing) {
            detailPanel.stopDrag();
            currentResizeHandle = ResizeHandle.NONE;
            return true;
        }

        // Check if clicking close button
        if (button == 0 && detailPanel.visible && detailPanel.isMouseInTitleBar(mouseX, mouseY)) {
            // Check if clicked on X close button
            String closeX = "\u00d7";
            int closeX_width = this.field_22793.method_1727(closeX);
            int closeButtonX = detailPanel.x + detailPanel.width - closeX_width - 8;
            int closeButtonY = detailPanel.y + 6;

            if (mouseX >= closeButtonX && mouseX <= closeButtonX + closeX_width && mouseY >= closeButtonY
                    && mouseY <= closeButtonY + this.field_22793.field_1734) {
                detailPanel.visible = false;
                selectedRx = Integer.MIN_VALUE;
                selectedRz = Integer.MIN_VALUE;
                detail = null;
                mergedDetail = null;
                return true;
            }
        }

        // Finish right-drag panning: move the heatmap origin by the dragged distance
        if (dragging && button == 1) {
            dragging = false;

            // Convert the drag distance into region units of the base grid
            int gridSize = hm.size; // base grid still represents region coverage
            int availW = this.field_22789 - padding * 2;
            int availH = this.field_22790 - padding * 3 - 40;
            int cell = Math.max(2, Math.min(availW / gridSize, availH / gridSize));
            if (cell > 0) {
                int dxCells = (int) Math.round((mouseX - dragStartX) / cell);
                int dyCells = (int) Math.round((mouseY - dragStartY) / cell);

                // Moving origin by the number of cells dragged in the opposite direction to the
                // mouse motion
                int newOriginRx = dragStartOriginRx - dxCells;
                int newOriginRz = dragStartOriginRz - dyCells;

                // Request a new heatmap at the new origin with the same size
                WmbNetwork.requestHeatmap(hm.dim, newOriginRx, newOriginRz, hm.size);
            }
            return true;
        }

        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        // Zoom by requesting a larger or smaller heatmap centered near current view
        // Let LOD handle aggregated rendering automatically based on available space
        int curr = hm.size;
        // Keep zoom step moderate to avoid very large grids; LOD will handle the
        // rendering
        int step = (delta > 0 ? -2 : 2); // zoom in (smaller window) when wheel up, out when down
        int newSize = curr + step;
        // Never smaller than 5 nor larger than the initially opened heatmap
        newSize = Math.max(5, Math.min(originalHeatmapSize, newSize));

        if (newSize != curr) {
            // Adjust origin so the view stays approximately centered
            int centerRx = hm.originRx + curr / 2;
            int centerRz = hm.originRz + curr / 2;
            int newOriginRx = centerRx - newSize / 2;
            int newOriginRz = centerRz - newSize / 2;

            WmbNetwork.requestHeatmap(hm.dim, newOriginRx, newOriginRz, newSize);
            return true;
        }
        return super.method_25401(mouseX, mouseY, delta);
    }
}
