/*
 * Stand-in for the web browser with the Java Plug-in that hosts SmartCardSignerApplet: no such
 * browser exists here. It does what a browser does with the page's <applet> tag: it reads the page
 * (a properties file, see stubs/page/page.properties), gives the applet its parameters, code base
 * and size, calls init and start, and shows it in a window. It also plays the page for the
 * applet's JavaScript calls (netscape.javascript.JSObject): the form and its fields, and the page's
 * script functions, which print each call with its arguments.
 *
 * main(page file) also starts the page server stand-in (PageServer) on the code base's port,
 * serving the page's folder.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.brirotra.dsa.gui.SmartCardSignerApplet;

public class Browser extends JSObject implements AppletStub, AppletContext {

    /** The page: width, height, codebase, form, param.NAME, field.NAME.type/value, content */
    private final Properties page;
    private final URL codeBase;
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
    private boolean active;

    public final SmartCardSignerApplet applet = new SmartCardSignerApplet();
    /** The page's form; its members are the fields */
    public final Element form;
    /** Each call of a page function, as name(arguments) */
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    public final JFrame frame = new JFrame();

    public Browser(Properties page) throws Exception {
        this.page = page;
        codeBase = new URL(page.getProperty("codebase"));
        form = new Element("document.forms['" + page.getProperty("form") + "']");
        for (String key : page.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts.length == 3 && parts[0].equals("field")) {
                Element field = (Element) form.getMember(parts[1]);
                if (field == null) {
                    field = new Element(parts[1]);
                    form.members.put(parts[1], field);
                }
                field.members.put(parts[2], page.getProperty(key));
            }
        }
        applet.setStub(this);
        applet.setSize(Integer.parseInt(page.getProperty("width")), Integer.parseInt(page.getProperty("height")));
        JSObject.setWindow(applet, this);
        applet.init();
        applet.start();
        active = true;
        if (page.getProperty("content") != null) {
            applet.setContent(page.getProperty("content"));
        }
        frame.setTitle(codeBase.toString());
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) throws Exception {
        File pageFile = new File(args[0]).getAbsoluteFile();
        Properties page = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(pageFile), StandardCharsets.UTF_8)) {
            page.load(in);
        }
        new PageServer(new URL(page.getProperty("codebase")).getPort(), pageFile.getParentFile()).start();
        new Browser(page).frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    // The page's window, as the applet's script calls reach it

    @Override
    public Object eval(String s) {
        if (s.equals(form.name)) {
            return form;
        }
        throw new JSException("undefined: " + s);
    }

    @Override
    public Object call(String methodName, Object... args) {
        String call = methodName + "(" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")";
        System.out.println("page: " + call);
        calls.add(call);
        return null;
    }

    @Override
    public Object getMember(String name) {
        throw new JSException("undefined: window." + name);
    }

    @Override
    public void setMember(String name, Object value) {
        throw new JSException("read-only: window." + name);
    }

    /** The form, or a field of it with its members type and value */
    public static class Element extends JSObject {
        private final String name;
        private final Map<String, Object> members = Collections.synchronizedMap(new HashMap<String, Object>());

        Element(String name) {
            this.name = name;
        }

        @Override
        public Object getMember(String member) {
            return members.get(member);
        }

        @Override
        public void setMember(String member, Object value) {
            System.out.println("page: " + name + "." + member + " = " + value);
            members.put(member, value);
        }

        @Override
        public Object call(String methodName, Object... args) {
            throw new JSException("undefined: " + name + "." + methodName);
        }

        @Override
        public Object eval(String s) {
            throw new JSException("undefined: " + s);
        }
    }

    // AppletStub

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public URL getDocumentBase() {
        return codeBase;
    }

    @Override
    public URL getCodeBase() {
        return codeBase;
    }

    @Override
    public String getParameter(String name) {
        return page.getProperty("param." + name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    // AppletContext

    @Override
    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    @Override
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    @Override
    public Applet getApplet(String name) {
        return name.equals(getParameter("name")) ? applet : null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.<Applet>singletonList(applet));
    }

    @Override
    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    @Override
    public void showDocument(URL url, String target) {
        System.out.println("browser: show " + url + " in " + target);
    }

    @Override
    public void showStatus(String status) {
        System.out.println("browser status: " + status);
    }

    @Override
    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    @Override
    public InputStream getStream(String key) {
        return streams.get(key);
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
