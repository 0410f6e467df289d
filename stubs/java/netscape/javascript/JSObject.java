/*
 * Stand-in for the Java Plug-in's JavaScript bridge, netscape.javascript.JSObject: no browser
 * with the Plug-in exists here. It holds only the members that the applet calls, and the one way
 * the browser stand-in (stubs.Browser) hands in the page's window.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject {

    /** The window of the page that shows each applet */
    private static final Map<Applet, JSObject> windows = new WeakHashMap<Applet, JSObject>();

    /** Called by the browser when it shows the applet in its page. */
    public static synchronized void setWindow(Applet applet, JSObject window) {
        windows.put(applet, window);
    }

    public static synchronized JSObject getWindow(Applet applet) throws JSException {
        JSObject window = windows.get(applet);
        if (window == null) {
            throw new JSException("The applet is not in a page");
        }
        return window;
    }

    public abstract Object call(String methodName, Object... args) throws JSException;

    public abstract Object eval(String s) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;
}
