// Stand-in for the Java Plug-in's bridge to the page's JavaScript. No browser, page or script engine runs here, so a
// window runs no script: it keeps each one, in order, for the page to read.
package netscape.javascript;

import java.applet.Applet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class JSObject
{
    private static final Map<Applet, JSObject> windows = new WeakHashMap<Applet, JSObject>();

    // Written by the applet's download thread while the page reads it
    public final List<String> scripts = new CopyOnWriteArrayList<String>();

    public static synchronized JSObject getWindow(Applet applet)
    {
        JSObject window = windows.get(applet);
        if (window == null)
            windows.put(applet, window = new JSObject());
        return window;
    }

    public Object eval(String script)
    {
        scripts.add(script);
        return null;
    }
}
