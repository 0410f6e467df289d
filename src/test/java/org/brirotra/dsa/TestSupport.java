package org.brirotra.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.Browser;

/**
 * Keys, signature checks and dialog driving shared by the tests.
 */
public class TestSupport {

	/** Makes (or adds to) a PKCS#12 file a key with a self-signed certificate CN=alias. */
	public static File keyStore(File file, String password, String alias, String startDate, int days) throws Exception {
		keytool(null, "-genkeypair", "-alias", alias, "-dname", "CN=" + alias, "-startdate", startDate,
				"-validity", Integer.toString(days), "-storetype", "PKCS12", "-keystore", file.getPath(),
				"-storepass", password);
		return file;
	}

	/** Runs the JDK's keytool, with SOFTHSM2_CONF when softHsmConf is given. */
	public static void keytool(String softHsmConf, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/keytool");
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-keyalg", "RSA", "-keysize", "2048"));
		run(softHsmConf, command.toArray(new String[0]));
	}

	/** Runs a command, with SOFTHSM2_CONF when softHsmConf is given, and waits for its success. */
	public static void run(String softHsmConf, String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).inheritIO();
		if (softHsmConf != null) {
			builder.environment().put("SOFTHSM2_CONF", softHsmConf);
		}
		assertEquals(String.join(" ", command), 0, builder.start().waitFor());
	}

	public static KeyStore load(File p12, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}

	public static PublicKey publicKey(File p12, String password, String alias) throws Exception {
		return load(p12, password).getCertificate(alias).getPublicKey();
	}

	public static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Validates the document's first XML signature with the key. */
	public static boolean validates(Document doc, PublicKey key) throws Exception {
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		DOMValidateContext context = new DOMValidateContext(key, signatures.item(0));
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			if (((Element) all.item(i)).hasAttribute("Id")) {
				context.setIdAttributeNS((Element) all.item(i), null, "Id");
			}
		}
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	/** The Algorithm of the document's first XML-DSig element of that name, such as SignatureMethod. */
	public static String algorithm(Document doc, String method) {
		return ((Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, method).item(0)).getAttribute("Algorithm");
	}

	/** Writes the settings file of the setup dialog under user.home. */
	public static void settings(String libraryPath, String proxyHost, int proxyPort) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("last-PKCS11-file-name", libraryPath);
		settings.setProperty("use.proxy", Boolean.toString(proxyHost != null));
		if (proxyHost != null) {
			settings.setProperty("http.proxy.host", proxyHost);
			settings.setProperty("http.proxy.port", Integer.toString(proxyPort));
		}
		try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("user.home"), ".smart_card_signer_applet.config"))) {
			settings.store(out, "");
		}
	}

	/** A page with the form signForm, its fields xml and signedXml, and the given key=value lines. */
	public static Properties page(int port, String... lines) throws Exception {
		Properties page = new Properties();
		page.load(new ByteArrayInputStream(String.join("\n",
				"width=200", "height=30", "codebase=http://127.0.0.1:" + port + "/", "form=signForm",
				"param.form=signForm", "param.signButtonCaption=Sign", "param.keystoreType=PKCS#12",
				"param.xmlContentField=xml", "param.signedXmlField=signedXml", "param.callbackFunction=signed",
				"field.xml.type=text", "field.xml.value=<doc><a>text</a></doc>", "field.signedXml.type=hidden",
				String.join("\n", lines)).getBytes(StandardCharsets.ISO_8859_1)));
		return page;
	}

	public static AbstractButton signButton(Browser browser) {
		return (AbstractButton) browser.applet.getComponent(0);
	}

	public static String signedXml(Browser browser) {
		return (String) ((Browser.Element) browser.form.getMember("signedXml")).getMember("value");
	}

	/** Clicks the sign button and waits for the page's callback signed, answering no dialog. */
	public static String signedCall(Browser browser) throws Exception {
		int calls = browser.calls.size();
		click(signButton(browser));
		return await(() -> {
			String last = browser.calls.get(browser.calls.size() - 1);
			return browser.calls.size() > calls && last.startsWith("signed(") ? last : null;
		});
	}

	/** Answers the PIN dialog with the PIN and confirms the preselected certificate, whose alias it returns. */
	public static String answerPinAndCertificate(String pin, boolean remember) throws Exception {
		Window pinDialog = window("org.brirotra.dsa.gui.PinDialog");
		type(pinDialog, "pinField", pin);
		click(find(pinDialog, "okButton"));
		return confirmCertificate(remember);
	}

	/** Waits for the certificate selector to load and confirms its choice, whose alias it returns. */
	public static String confirmCertificate(boolean remember) throws Exception {
		Window selector = window("org.brirotra.dsa.gui.CertSelectorDialog");
		AbstractButton confirm = find(selector, "confirmButton");
		await(() -> confirm.isEnabled() ? confirm : null);
		((AbstractButton) find(selector, "rememberCheckBox")).setSelected(remember);
		String alias = (String) ((JComboBox<?>) find(selector, "certSelector")).getSelectedItem();
		click(confirm);
		return alias;
	}

	public static void type(Container container, String name, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((JTextComponent) find(container, name)).setText(text));
	}

	/** Presses the button later on the event thread, since it may open a modal dialog. */
	public static void click(Component button) {
		SwingUtilities.invokeLater(((AbstractButton) button)::doClick);
	}

	/** The showing window of the class. */
	public static Window window(String className) throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w.getClass().getName().equals(className)) {
					return w;
				}
			}
			return null;
		});
	}

	/** The message of the showing option pane, which it then closes. */
	public static String message() throws Exception {
		JOptionPane pane = await(() -> {
			for (Window w : Window.getWindows()) {
				JOptionPane found = w.isShowing() ? find(w, (Component c) -> c instanceof JOptionPane) : null;
				if (found != null) {
					return found;
				}
			}
			return null;
		});
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		return String.valueOf(pane.getMessage());
	}

	public static <T extends Component> T find(Container container, String name) {
		return find(container, (Component c) -> name.equals(c.getName()));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container container, Predicate<Component> matches) {
		for (Component c : container.getComponents()) {
			T found = matches.test(c) ? (T) c : c instanceof Container ? TestSupport.<T>find((Container) c, matches) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits up to 30 s for a value. */
	public static <T> T await(Supplier<T> value) throws Exception {
		for (int i = 0; i < 600; i++) {
			T v = value.get();
			if (v != null) {
				return v;
			}
			Thread.sleep(50);
		}
		fail("waited in vain");
		return null;
	}
}
