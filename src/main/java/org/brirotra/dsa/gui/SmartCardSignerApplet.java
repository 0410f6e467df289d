/*
 * Shows a single sign button on a web page and, when it is clicked, signs an XML document with a
 * smart-card key, then hands the signed XML back to the page. init builds the button, styling it
 * from page parameters, and a click runs sign. sign gets a PIN and a certificate through PinDialog
 * and CertSelectorDialog, then calls signXmlDocument. That method reads the XML through
 * getXmlContent, signs it with a signer configured by getSignatureContext, and optionally uploads
 * it. It then fills a form field and calls page JavaScript functions. The key store, alias, PIN
 * and remember flag are kept in fields, so later clicks can reuse them.
 */
package org.brirotra.dsa.gui;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.xml.parsers.DocumentBuilderFactory;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.log4j.Logger;
import org.brirotra.dsa.SignatureException;
import org.brirotra.dsa.config.AppResources;
import org.brirotra.dsa.http.MultipartUtility;
import org.brirotra.dsa.http.PlainXmlContentSendUtility;
import org.brirotra.dsa.util.Util;
import org.brirotra.dsa.xml.DefaultSigner;
import org.brirotra.dsa.xml.Signer;
import org.brirotra.dsa.xml.XadesSigner;
import org.w3c.dom.Document;

public class SmartCardSignerApplet extends Applet {

    private static Logger log = Logger.getLogger(SmartCardSignerApplet.class);
    private static final String SIGN_BUTTON_CAPTION_PARAM = "signButtonCaption";
    private static final String SIGN_BUTTON_STYLE_PARAM = "signButtonStyle";
    private static final String SIGN_BUTTON_ICON_PARAM = "signButtonIcon";
    private static final String XML_CONTENT_FIELD_PARAM = "xmlContentField";
    private static final String XML_CONTENT_URL_FIELD_PARAM = "xmlContentUrl";
    private static final String SIGNED_XML_FIELD_PARAM = "signedXmlField";
    private static final String XML_PROCESSING_URL_PARAM = "xmlProcessingUrl";
    private static final String POST_XML_PARAM = "postXml";
    private static final String CALLBACK_FUNCTION = "callbackFunction";
    private static final String BEFORE_XML_PROCESS_FUNCTION = "beforeXmlProcessFunction";
    private static final String FORM_ID = "form";
    private static final String SIGNATURE_PARENT_NODE_PARAM = "sigParentXPath";
    private static final String SIGNATURE_PARENT_NAMESPACES_PARAM = "sigParentNamespaces";
    private static final String SIGNATURE_XPATH_TRANSFORM_NAMESPACES_PARAM = "xpathTransformNamespaces";
    private static final String SIGNATURE_XPATH_TRANSFORM_XPATH_PARAM = "xpathTransformXPath";
    private static final String SIGNER_TYPE = "signerType";
    private static final String SIGNER_URI = "uriToSign"; 
    /**
     * Each colour pattern captures one to six hex digits after a '#' and needs a closing ';'; the
     * leading and trailing .* let the declaration sit anywhere in the style. The digits are read
     * as a plain number, so "#fff" becomes 0x000FFF (red 0, green 15, blue 255), not white.
     */
    private static final String BACKGROUND_COLOR_PATTERN = ".*background-color:\\s*#([0-9A-Fa-f]{1,6})\\s*;.*";
    /**
     * The side-border patterns match only the "Npx solid #hex;" form, so other border styles such
     * as dashed give no colour.
     */
    private static final String BORDER_TOP_COLOR_PATTERN = ".*border-top:\\s*\\d+px\\s*solid\\s*#([0-9A-Fa-f]{1,6})\\s*;.*";
    private static final String BORDER_LEFT_COLOR_PATTERN = ".*border-left:\\s*\\d+px\\s*solid\\s*#([0-9A-Fa-f]{1,6})\\s*;.*";
    private static final String BORDER_RIGHT_COLOR_PATTERN = ".*border-right:\\s*\\d+px\\s*solid\\s*#([0-9A-Fa-f]{1,6})\\s*;.*";
    private static final String BORDER_BOTTOM_COLOR_PATTERN = ".*border-bottom:\\s*\\d+px\\s*solid\\s*#([0-9A-Fa-f]{1,6})\\s*;.*";
    /**
     * Matches only the shorthand "border:"; "border-top:" does not match because the colon must
     * follow "border" directly.
     */
    private static final String BORDER_COLOR_PATTERN = ".*border:\\s*\\d+px\\s*solid\\s*#([0-9A-Fa-f]{1,6})\\s*;.*";
    /**
     * keyStore, pinCode and alias stay set after the first confirmed selection; certRemembered
     * decides whether later clicks skip the certificate dialog.
     */
    private JButton signButton;
    private KeyStore keyStore;
    private String pinCode;
    private String alias;
    boolean certRemembered = false;

    /**
     * When non-null, getXmlContent uses this ahead of the URL and form-field sources; signing does
     * not clear it, so later clicks sign the same content again.
     */
    private String content;

    public void setContent(String content) {
        System.out.println("Setting content.... Content length = " + ((content == null) ? 0 : content.length()));
        this.content = content;
    }

    private AppResources resourceMap = AppResources.getInstance();

    @Override
    public void init() {

        String signButtonCaption = this.getParameter(SIGN_BUTTON_CAPTION_PARAM);
        String signButtonStyle = this.getParameter(SIGN_BUTTON_STYLE_PARAM);
        String signButtonIcon = this.getParameter(SIGN_BUTTON_ICON_PARAM);
        signButton = new JButton();
        if (signButtonStyle != null && !"".equals(signButtonStyle.trim())) {
            Border border = null;
            // The raw style is wrapped in an HTML span so Swing's HTML label rendering applies it
            // to the caption; the colour parsing below affects only the button itself.
            signButton.setText("<html><span style='" + signButtonStyle.trim() + "'>" + signButtonCaption + "</span></html>");
            Color c = getCssColor(BACKGROUND_COLOR_PATTERN, signButtonStyle);
            if (c != null) {
                signButton.setBackground(c);
            }
            Color borderTop = getCssColor(BORDER_TOP_COLOR_PATTERN, signButtonStyle);
            Color borderLeft = getCssColor(BORDER_LEFT_COLOR_PATTERN, signButtonStyle);
            Color borderRight = getCssColor(BORDER_RIGHT_COLOR_PATTERN, signButtonStyle);
            Color borderBottom = getCssColor(BORDER_BOTTOM_COLOR_PATTERN, signButtonStyle);
            // Top (or else left) gives the outer highlight and right (or else bottom) the inner
            // one; a bevel is built only when both are found, otherwise a single line border from
            // the "border:" shorthand is tried.
            Color highlightOuter = borderTop != null ? borderTop : borderLeft;
            Color highlightInner = borderRight != null ? borderRight : borderBottom;
            if ((highlightInner != null) && (highlightOuter != null)) {
                border = BorderFactory.createBevelBorder(BevelBorder.RAISED, highlightOuter, highlightInner, null, null);
            } else {
                Color borderColor = getCssColor(BORDER_COLOR_PATTERN, signButtonStyle);
                if (borderColor != null) {
                    border = BorderFactory.createLineBorder(borderColor);
                }
            }
            // When no border colour matched, border is still null here and is set as is.
            signButton.setBorder(border);
        } else {
            signButton.setText(signButtonCaption);
        }
        // The layout is set to null further down, so this location and the applet's size at init
        // time fully define the button's bounds; later applet resizes are not applied.
        signButton.setLocation(0, 0);
        Dimension appletSize = this.getSize();
        signButton.setSize(appletSize);
        // The icon parameter must be an absolute URL; any exception while loading leaves the
        // button without an icon.
        if (signButtonIcon != null && !"".equals(signButtonIcon.trim())) {
            try {
                URL url = new URL(signButtonIcon);
                ImageIcon icon = new ImageIcon(url);
                signButton.setIcon(icon);
            } catch (Exception e) {
            }
        }
        signButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sign();
            }
        });
        setLayout(null);
        this.add(signButton);
    }

    /**
     * Three paths. With a key store, alias, PIN and remembered certificate, it signs at once. With
     * a key store and PIN but nothing remembered, it shows the certificate selector with the
     * stored PIN. Otherwise it asks for the PIN first. If the selector is cancelled after a PIN
     * was entered, keyStore stays null, so the next click shows the PIN dialog again.
     */
    private void sign() {
        String keystoreType = this.getParameter("keystoreType");
        PinDialog pkcs11Dialog = new PinDialog();
        try {
            if (keyStore != null && pinCode != null) {
                if (alias != null && certRemembered) {
                    // Only the direct path shows "Working..." and disables the button; the finally
                    // block restores both even when signing throws.
                    String oldButtonLabel = signButton.getText();
                    signButton.setText("Working...");
                    signButton.setEnabled(false);
                    try {
                        signXmlDocument(keyStore, alias, pinCode);
                    } finally {
                        signButton.setText(oldButtonLabel);
                        signButton.setEnabled(true);
                    }
                } else {
                    if (execCertSelectorDialog(PinDialog.getLibraryFileName(), pinCode, keystoreType)) {
                        signXmlDocument(keyStore, alias, pinCode);
                    }
                }
            } else {
                try {
                    boolean dialogConfirmed = pkcs11Dialog.run();
                    if (dialogConfirmed) {
                        String pkcs11LibraryFileName = PinDialog.getLibraryFileName();
                        // The PIN is stored in the field before the certificate selector runs, so
                        // it stays set even when the selector is cancelled.
                        pinCode = pkcs11Dialog.getSmartCardPINCode();
                        if (execCertSelectorDialog(pkcs11LibraryFileName, pinCode, keystoreType)) {
                            signXmlDocument(keyStore, alias, pinCode);
                        }
                    }
                } finally {
                    pkcs11Dialog.dispose();
                }
            }
        } catch (SignatureException e) {
            log.error("Cannot sign message", e);
            String error = AppResources.getInstance().getString("error");
            JOptionPane.showMessageDialog(this, e.getMessage(), error,
                    JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * The modal dialog blocks until it closes; only a confirmed selection copies the key store,
     * alias and remember flag into the fields and returns true. The dialog is disposed on every
     * path.
     */
    boolean execCertSelectorDialog(String keyStoreName, String pinCode, String keystoreType) {
        boolean executed = false;
        CertSelectorDialog certSelector = new CertSelectorDialog(keyStoreName, pinCode, keystoreType);
        try {
            certSelector.setModal(true);
            certSelector.setVisible(true);
            if (certSelector.isConfirmed()) {
                this.keyStore = certSelector.getKeyStore();
                this.alias = certSelector.getAlias();
                this.certRemembered = certSelector.isCertRemembered();
                executed = true;
            }
        } finally {
            certSelector.dispose();
        }
        return executed;
    }

    private void signXmlDocument(KeyStore ks, String alias, String pin)
            throws SignatureException {
        JSObject browserWindow = JSObject.getWindow(this);
        String formId = getParameter(FORM_ID);
        // The form id parameter is placed verbatim inside the JavaScript expression that finds the
        // form.
        JSObject mainForm = (JSObject) browserWindow.eval("document.forms['" + formId + "']");

        Signer signer;
        String signerType = this.getParameter(SIGNER_TYPE);
        // Only "XadesSigner" (trimmed, case-insensitive) picks the XAdES signer; any other value,
        // including a missing parameter, falls back to DefaultSigner.
        if(signerType != null && signerType.trim().equalsIgnoreCase("XadesSigner")) {
            signer = new XadesSigner(this.getSignatureContext());    
        } else {
            signer = new DefaultSigner(this.getSignatureContext());
        }

        InputStream is = getXmlContent();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so the prefixes mapped in the signature context resolve
        // against the parsed elements.
        dbf.setNamespaceAware(true);
        Document doc;
        try {
            // External entities are never resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Any failure, whether setting a feature or parsing, becomes the localized "wrong.xml"
            // error; the finally block closes the stream from getXmlContent either way.
            doc = dbf.newDocumentBuilder().parse(is);
        } catch (Exception e) {
            throw new SignatureException(resourceMap.getString("wrong.xml"), e);
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
                log.error(ignore);
            }
        }

        // The signature is added to doc in place, which is why the same doc is serialized next.
        signer.sign(doc, ks, alias, pin);

        String signedXml = DefaultSigner.generateStringFromDocument(doc);

        // The before-process function is called with no arguments after signing and before any
        // upload.
        callJsFunctionIfExists(browserWindow, getParameter(BEFORE_XML_PROCESS_FUNCTION));
        String xmlProcessingUrl = getParameter(XML_PROCESSING_URL_PARAM);
        // Stays null when no processing URL is set, and then the callback receives null.
        String responseContent = null;
        if (!isStringEmpty(xmlProcessingUrl)) {
            try {
                // new Boolean(String) is true only for "true" in any case; a missing or other
                // value selects the multipart upload.
                Boolean postXml = new Boolean(getParameter(POST_XML_PARAM));
                List<String> resp;
                if (postXml) {
                    PlainXmlContentSendUtility pcu =
                            new PlainXmlContentSendUtility(PinDialog.getProxyConfig(),
                            xmlProcessingUrl, "UTF-8");
                    pcu.setContent(signedXml.getBytes("UTF-8"));
                    resp = pcu.send();
                } else {
                    MultipartUtility mp = new MultipartUtility(PinDialog.getProxyConfig(),
                            xmlProcessingUrl, "UTF-8");
                    // Sent as a multipart file part named "signed-xml" with file name
                    // "signed.xml", UTF-8 encoded.
                    mp.addFilePart("signed-xml", "signed.xml",
                            signedXml.getBytes("UTF-8"));
                    resp = mp.finish();
                }
                // The response lines are joined with the platform line separator into the single
                // string passed to the callback.
                responseContent = Util.join(resp,
                        System.getProperty("line.separator"));
            } catch (IOException e) {
                String msg = MessageFormat.format(resourceMap.getString("httpsend.problem"),
                        xmlProcessingUrl);
                throw new SignatureException(msg, e);
            }
        }
        String param = getParameter(SIGNED_XML_FIELD_PARAM);
        // The field is filled only when the parameter is set and the form has a member of that
        // name.
        if (!isStringEmpty(param)) {
            JSObject signedXmlField = (JSObject) mainForm.getMember(param);
            if (signedXmlField != null) {
                signedXmlField.setMember("value", signedXml);
            }
        }
        callJsFunctionIfExists(browserWindow, getParameter(CALLBACK_FUNCTION), responseContent);
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    private static boolean isStringEmpty(String str) {
        return !(str != null && !str.trim().equals(""));
    }

    /**
     * Only a non-blank name is checked, not whether the page defines the function; with no extra
     * arguments an empty array is passed.
     */
    private static void callJsFunctionIfExists(JSObject window, String functionName, Object... params) {
        if (!isStringEmpty(functionName)) {
            window.call(functionName, params);
        }
    }

    /**
     * Namespace maps are added only together with their XPath, and may be null when the matching
     * namespace parameter is blank. The key names are the contract with the Signer
     * implementations.
     */
    private Map<String, Object> getSignatureContext() {
        Map<String, Object> signatureContext = new HashMap<String, Object>();
        String sigParentXPath = this.getParameter(SIGNATURE_PARENT_NODE_PARAM);
        if(sigParentXPath != null && !"".equals(sigParentXPath.trim())) {
            signatureContext.put("SIGNATURE_PARENT_NODE", sigParentXPath);
            String sigParentNamespaces = this.getParameter(SIGNATURE_PARENT_NAMESPACES_PARAM);
            signatureContext.put("SIGNATURE_PARENT_NAMESPACES", generateNamespace(sigParentNamespaces));
        }
        
        String xpathTransformXpath = this.getParameter(SIGNATURE_XPATH_TRANSFORM_XPATH_PARAM);
        if(xpathTransformXpath != null && !"".equals(xpathTransformXpath.trim())) {
            signatureContext.put("SIGNATURE_XPATH_TRANSFORM_XPATH", xpathTransformXpath);
            String xpathTransformNamespaces = this.getParameter(SIGNATURE_XPATH_TRANSFORM_NAMESPACES_PARAM);
            signatureContext.put("SIGNATURE_XPATH_TRANSFORM_NAMESPACES", generateNamespace(xpathTransformNamespaces));
        }
        
        String signingUri = this.getParameter(SIGNER_URI);
        if(signingUri != null && !"".equals(signingUri.trim())) {
            signatureContext.put("URI_TO_SIGN", signingUri);
        }
        
        return signatureContext;
    }

    /**
     * Parses whitespace-separated prefix:uri pairs, splitting each on its first colon only, so
     * "x:urn:a:b" maps x to "urn:a:b". Tokens without a colon are skipped and a repeated prefix
     * keeps its last URI. Blank input returns null, not an empty map.
     */
    public static Map<String, String> generateNamespace(String namespaces){
        if(namespaces == null || "".equals(namespaces.trim()))
            return null;

        Map<String, String> nsMap = new HashMap<String, String>();
        for(String namespace: namespaces.trim().split("\\s+")) {
            String[] tokens = namespace.split(":", 2);
            if(tokens.length == 2) {
                nsMap.put(tokens[0], tokens[1]);
            }
        }

        return nsMap;
    }

    private Color getCssColor(String pattern, String style) {
        // DOTALL lets .* span line breaks in a multi-line style; the pattern is compiled on every
        // call.
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher m = p.matcher(style);
        if (m.matches()) {
            // Color(int) takes the low 24 bits as RGB, which six hex digits at most always fit.
            return new Color(Integer.valueOf(m.group(1), 16));
        }
        return null;
    }

    /**
     * Sources in order: content set through setContent, then the content URL parameter, then the
     * form field. The caller owns and closes the returned stream.
     */
    private InputStream getXmlContent() throws SignatureException {
        if (content != null) {
            try {
                return new ByteArrayInputStream(content.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new SignatureException(e);
            }
        }
        String s = getParameter(XML_CONTENT_URL_FIELD_PARAM);
        if (!isStringEmpty(s)) {
            String u;
            // A path starting with "/" is resolved against the applet code base's protocol, host
            // and port.
            if (s.startsWith("/")) {
                u = this.getCodeBase().getProtocol() +
                        "://" + this.getCodeBase().getHost() + ":" +
                        this.getCodeBase().getPort() + s;
            } else {
                u = s;
            }
            try {
                URL url = new URL(u);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Any status other than 200 is reported with the URL and code in a localized
                // message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    String err = MessageFormat.format(
                            resourceMap.getString("getcontent.wrong.status.code"),
                            new Object[]{u, connection.getResponseCode()});
                    throw new SignatureException(err);
                }
                return connection.getInputStream();
            } catch (IOException e) {
                log.debug(e);
                String err = MessageFormat.format(
                        resourceMap.getString("getcontent.couldnot.read"),
                        u);
                throw new SignatureException(err, e);
            }
        }
        // The last source is the form field named by the xmlContentField parameter, found in the
        // form given by the form parameter.
        JSObject browserWindow = JSObject.getWindow(this);
        String formId = getParameter(FORM_ID);
        JSObject mainForm = (JSObject) browserWindow.eval("document.forms['" + formId + "']");
        JSObject xmlContentField = (JSObject) mainForm.getMember(getParameter(XML_CONTENT_FIELD_PARAM));
        String inputType = (String) xmlContentField.getMember("type");
        // For a file input, the field value is opened as a local file path.
        if ("file".equalsIgnoreCase(inputType)) {
            String fileName = (String) xmlContentField.getMember("value");
            File file = new File(fileName);

            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new SignatureException("Cannot read input file " + fileName + " !");
            }
        } else {
            try {
                // For any other field type, its text value is signed as UTF-8 bytes; a script
                // error while reading it is reported with the field name.
                return new ByteArrayInputStream(((String) xmlContentField.getMember("value")).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new SignatureException(e);
            } catch (JSException e) {
                throw new SignatureException("Problem reading content from the field specified: " + getParameter(XML_CONTENT_FIELD_PARAM), e);
            }
        }
    }
}
