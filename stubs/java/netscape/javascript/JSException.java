/*
 * Stand-in for the Java Plug-in's netscape.javascript.JSException: what the page's script
 * throws back to the applet.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

    public JSException(String message) {
        super(message);
    }
}
