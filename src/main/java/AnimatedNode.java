/*
 * Keeps a fixed pool of reusable M3G scene nodes, each loaded from a file, tagged with an int and
 * animated by its own clock. initPool must run before acquire, which hands out free entries
 * round-robin from a shared cursor and can evict the entry at that cursor. findByTag looks up an
 * active entry, and render draws its node through the engine's renderer with a given transform.
 */
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;

public final class AnimatedNode {
    private static AnimatedNode[] pool;
    private static int nextIndex;
    public boolean inUse = false;
    public Object[] resources;
    public int tag;
    public int time;

    public static void initPool(int n) {
        pool = new AnimatedNode[n];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new AnimatedNode();
        }
        nextIndex = 0;
    }

    // When the pool is full and eviction is allowed, the entry at the cursor is released and reused.
    public static AnimatedNode acquire(boolean allowEvict) {
        // The search runs from the cursor to the end, then from 0 up to the cursor, so each entry
        // is checked once before any eviction.
        for (int i = nextIndex; i < pool.length; i++) {
            if (!pool[i].inUse) {
                pool[i].inUse = true;
                nextIndex = i + 1;
                return pool[i];
            }
        }
        for (int i = 0; i < nextIndex; i++) {
            if (!pool[i].inUse) {
                pool[i].inUse = true;
                nextIndex = i + 1;
                return pool[i];
            }
        }
        // With 4 entries all busy and nextIndex 4, the cursor wraps to 0, entry 0 is released and
        // handed out again, and nextIndex becomes 1.
        if (allowEvict) {
            nextIndex %= pool.length;
            pool[nextIndex].release();
            pool[nextIndex].inUse = true;
            nextIndex++;
            return pool[nextIndex - 1];
        }
        return null;
    }

    public static AnimatedNode findByTag(int tag) {
        for (int i = 0; i < pool.length; i++) {
            // Duplicate tags return the lowest-indexed in-use entry.
            if (pool[i].inUse && pool[i].tag == tag) {
                return pool[i];
            }
        }
        return null;
    }

    private void release() {
        if (resources != null) {
            for (int i = 0; i < resources.length; i++) {
                resources[i] = null;
            }
            resources = null;
        }
        // The tag and clock are left as they were, so a reused entry keeps its old time until load
        // or advance changes it.
        inUse = false;
    }

    public final void load(String path, int tag) throws Exception {
        resources = new Object[2];
        // Only the first loaded root object is kept; the second slot stays null.
        resources[0] = Loader.load(path)[0];
        this.tag = tag;
    }

    public final void advance(int delta) {
        time += delta;
        // The clock restarts from 0 once animate reports a validity of Integer.MAX_VALUE.
        if (((Node) resources[0]).animate(time) == Integer.MAX_VALUE) {
            time = 0;
        }
    }

    public static void render(AnimatedNode node, TransformHolder holder) {
        GameEngine.renderer.render((Node) node.resources[0], holder.transform);
    }
}
