/**
 * Keeps a fixed-size pool of slots that pair an AnimatedNode with a TransformHolder, handed out
 * round-robin from a cursor, and draws the node through AnimatedNode.render with either the slot's
 * own transform or one supplied by the caller.
 */
public final class RenderSlot {
    public boolean inUse = false;
    public AnimatedNode node;
    public TransformHolder transform;
    private static RenderSlot[] slots;
    private static int nextIndex;

    // Searches for a free slot starting after the last one handed out, then wraps around.
    public static RenderSlot acquire(int x) {
        for (int i = nextIndex; i < slots.length; i++) {
            if (!slots[i].inUse) {
                slots[i].inUse = true;
                nextIndex = i + 1;
                return slots[i];
            }
        }
        for (int i = 0; i < nextIndex; i++) {
            if (!slots[i].inUse) {
                slots[i].inUse = true;
                nextIndex = i + 1;
                return slots[i];
            }
        }
        // Unlike AnimatedNode.acquire there is no eviction: when every slot is in use this returns
        // null and the cursor stays where it was.
        return null;
    }

    /**
     * This must run before acquire, which indexes the slot array directly.
     */
    public static void initPool(int n) {
        slots = new RenderSlot[n];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new RenderSlot(-1);
        }
    }

    private RenderSlot(int unused) {
    }

    public final void renderWith(TransformHolder holder) {
        AnimatedNode.render(node, holder);
    }

    public final void render() {
        AnimatedNode.render(node, transform);
    }
}
