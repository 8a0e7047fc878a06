// Stand-in for Minecraft's Path (intermediary class_11): block nodes walked in order.
package net.minecraft;

import java.util.List;

public class class_11 {
    final List<class_2338> nodes;
    int next;

    class_11(List<class_2338> nodes) {
        this.nodes = nodes;
    }

    public boolean isDone() { return next >= nodes.size(); }
}
