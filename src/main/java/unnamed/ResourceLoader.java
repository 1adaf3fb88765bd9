package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The registered screen resources by id, and the art of those loaded: resource "name" is /name.png.
 */
public final class ResourceLoader {
    /**
     * False until clearResources runs.
     */
    public static boolean ready = false;
    private static Hashtable names;
    private static Hashtable loaded = new Hashtable();

    public static void clearResources() {
        // names is null before this, so register and loadScreen need clearResources first.
        names = new Hashtable();
        loaded.clear();
        ready = true;
    }

    /**
     * parts is how many pieces the art holds; screens are only ever loaded whole.
     */
    public static void register(int id, String name, int parts) {
        // Registering the same id again replaces the name.
        names.put(new Integer(id), name);
    }

    /**
     * part -1 loads the whole art; a resource without art loads nothing.
     */
    public static void loadScreen(int id, int part) {
        String name = (String) names.get(new Integer(id));
        if (name == null) {
            return;
        }
        try {
            loaded.put(new Integer(id), Image.createImage("/" + name + ".png"));
        } catch (IOException e) {
            // Nothing is stored, so any earlier entry for the id stays.
            System.out.println("no art for " + name);
        }
    }

    public static void unloadScreen(int id) {
        loaded.remove(new Integer(id));
    }

    /**
     * The loaded art of a screen, or null.
     */
    static Image getScreen(int id) {
        return (Image) loaded.get(new Integer(id));
    }

    public static void release() {
        loaded.clear();
    }

    public static void flush() {
        // Only a hint; art still held in loaded is not freed.
        System.gc();
    }
}
