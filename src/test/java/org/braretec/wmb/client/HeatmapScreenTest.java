/*
 * Starts one game and presses H (GLFW key 72) before any heatmap exists, to capture the "none yet"
 * message. Every test then starts by pressing Escape (256). The tests drive the heatmap screen
 * with console key, click, drag, scroll and screenshot lines, then check it in two ways: by
 * reading its private fields through a probe that runs inside the game, and by reading pixels from
 * saved screenshots. Pixel positions come from the layout of a 9x9 grid of 43 px cells whose left
 * edge is at x 233 and top edge at y 36.
 */
package org.braretec.wmb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

import org.braretec.wmb.Game;
import org.braretec.wmb.regional.RegionalTpsService.Heatmap;
import org.braretec.wmb.regional.RegionalTpsService.RegionDetail;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Key H, /wmb heatmap and the heatmap screen on the client of the started game. */
class HeatmapScreenTest {
    private static String keyBeforeAnyHeatmap;

    @BeforeAll
    static void start() throws Exception {
        Game.start(null);
        // Taken in BeforeAll, before any test sends a heatmap, because the client keeps the last
        // one received for the rest of the class.
        keyBeforeAnyHeatmap = Game.run("tick 20", "key 72");
    }

    @BeforeEach
    void closeScreen() {
        Game.run("key 256");
    }

    @Test
    void keyOpensTheLastHeatmapReceived() throws Exception {
        assertTrue(keyBeforeAnyHeatmap.contains("[action bar] [WMB] No heatmap received yet. Use /wmb heatmap."));
        // The failure text is Brigadier's range error, so the radius argument accepts at most 32.
        assertTrue(Game.run("/wmb heatmap 99").contains("[failure] Integer must not be more than 32, found 99"));
        // A radius of 4 gives 2 * 4 + 1 = 9 cells per side.
        assertTrue(Game.run("/wmb heatmap 4").contains("[WMB] Sent heatmap (9x9) to client."));
        assertEquals(9, screen().get("size"));
        Game.run("key 256");
        assertTrue(screen().isEmpty(), "ESC closes the screen");
        Game.run("key 72");
        assertEquals(9, screen().get("size"));
    }

    @Test
    void screenModesPanelPanAndZoom() throws Exception {
        Game.run("/wmb heatmap 4");
        // 9x9 grid: cells of 43 px from (233, 36); the centre cell is the player's region (0, 0).
        int aiColour = pixel(425, 210);
        Map<String, Object> s = screen();
        // Aims 3 px inside the legend's right end and 2 px below its top, where the colour-mode
        // control is clicked.
        int modeX = (int) s.get("legendX2") - 3, modeY = (int) s.get("legendY1") + 2;
        for (String mode : new String[] {"MEM_MB", "PLAYERS", "PRIORITY"}) {
            Game.run("click " + modeX + " " + modeY, "release " + modeX + " " + modeY);
            assertEquals(mode, screen().get("colorMode"));
        }
        assertNotEquals(aiColour, pixel(425, 210), "the spawn region is coloured by its priority");
        // A click near the legend's left end, with no release, toggles LOD.
        Game.run("click " + ((int) s.get("legendX1") + 3) + " " + modeY);
        assertEquals(true, screen().get("lodEnabled"));

        // (425 - 233) / 43 = 4 and (228 - 36) / 43 = 4 land in the centre cell, region 0,0. The
        // sample at 425,210 above lands in the same cell.
        Game.run("click 425 228", "release 425 228");
        assertEquals("0,0", screen().get("detail"), "the server's answer for the clicked region");

        // The title bar sits 12 px below the panel top at y 50. A 100 px drag moves the panel from
        // 50,50 to 50,150.
        Game.run("click 100 62", "drag 100 162", "release 100 162");
        assertEquals("50,150,300,150,true", screen().get("panel"), "dragged by the title bar");
        // The panel spans y 150 to 300, so 298 grabs the bottom edge, and a 52 px drag makes the
        // height 202.
        Game.run("click 100 298", "drag 100 350", "release 100 350");
        assertEquals("50,150,300,202,true", screen().get("panel"), "resized by the bottom edge");
        BufferedImage shot = screenshot();
        int brightest = 0;
        // The panel's right end is at x 50 + 300 = 350, so this box covers the close mark in the
        // title bar. Shifting right by 16 and masking takes the red channel.
        for (int x = 335; x < 344; x++) {
            for (int y = 155; y < 167; y++) brightest = Math.max(brightest, shot.getRGB(x, y) >> 16 & 0xFF);
        }
        assertTrue(brightest > 0xC0, "the close x at the title bar's right end is drawn opaque");
        Game.run("click 338 160", "release 338 160");
        assertEquals(false, screen().get("panel").toString().endsWith("true"), "closed by its x");

        // The trailing 1 selects the right button. Dragging 43 px, one cell, to the right moves
        // the origin from -4 to -5 in x.
        Game.run("click 425 228 1", "drag 468 228 1", "release 468 228 1");
        assertEquals("-5,-4", screen().get("origin"), "right-drag pans one region");
        // One wheel step up shrinks the grid from 9 to 7 cells per side.
        Game.run("scroll 425 228 1");
        assertEquals(7, screen().get("size"), "wheel up zooms in");
    }

    @Test
    void lodCellsShowMergedDetail() throws Exception {
        // A radius of 32 gives 65 cells per side, enough for LOD to reach level 2 and merge cells.
        Game.run("/wmb heatmap 32");
        Map<String, Object> s = screen();
        Game.run("click " + ((int) s.get("legendX1") + 3) + " " + ((int) s.get("legendY1") + 2));
        assertEquals(2, screen().get("lodLevel"));
        Game.run("click 425 228", "release 425 228");
        assertEquals(true, screen().get("merged"));
    }

    private static int pixel(int x, int y) throws Exception {
        return screenshot().getRGB(x, y);
    }

    private static BufferedImage screenshot() throws Exception {
        // Written in the working directory and overwritten on every call.
        File file = new File("heatmap-test.png");
        Game.run("screenshot " + file);
        return ImageIO.read(file);
    }

    private static Map<String, Object> screen() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> state = (Map<String, Object>) Game.probe(HeatmapScreenTest.class, "screenState");
        return state;
    }

    /** Runs in the game: the open heatmap screen's state. */
    static Map<String, Object> screenState() throws Exception {
        Map<String, Object> m = new HashMap<>();
        // Returns an empty map when the open screen is not a heatmap screen, which the Escape
        // check relies on.
        if (!(class_310.method_1551().field_1755 instanceof HeatmapScreen screen)) return m;
        Heatmap hm = (Heatmap) field(screen, "hm");
        RegionDetail detail = (RegionDetail) field(screen, "detail");
        Object panel = field(screen, "detailPanel");
        m.put("size", hm.size);
        m.put("origin", hm.originRx + "," + hm.originRz);
        m.put("colorMode", field(screen, "colorMode").toString());
        m.put("lodEnabled", field(screen, "lodEnabled"));
        m.put("lodLevel", field(screen, "lodLevel"));
        m.put("detail", detail == null ? null : detail.rx + "," + detail.rz);
        m.put("merged", field(screen, "mergedDetail") != null);
        // Formatted as x,y,width,height,visible, matching the strings asserted above.
        m.put("panel", field(panel, "x") + "," + field(panel, "y") + "," + field(panel, "width") + ","
                + field(panel, "height") + "," + field(panel, "visible"));
        for (String f : new String[] {"legendX1", "legendX2", "legendY1"}) m.put(f, field(screen, f));
        return m;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
