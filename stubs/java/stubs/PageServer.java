/*
 * Stand-in for the web server of the page that holds the applet, and for the time-stamp
 * authority (TSA) that XAdES-T signing asks, on a loopback port. It serves the files of a folder
 * (the XML of xmlContentUrl), takes the signed XML posted to the processing URL (path /process), as text/xml or
 * as the signed-xml part of a multipart upload, and answers with what it received. A request sent
 * to it as an HTTP proxy (an absolute URL in the request line) is handled the same way, and its
 * answer says so. An RFC 3161 time-stamp query, whatever its URL, gets a time-stamp token from a
 * TSA key and certificate made at start.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PageServer implements HttpHandler {

    private static final long DAY = 24L * 60 * 60 * 1000;
    /** The path of the processing URL, which takes the signed XML */
    private static final String PROCESSING_PATH = "/process";
    private static final Pattern SIGNED_XML_PART = Pattern.compile("name=\"signed-xml\"; filename=\"([^\"]*)\"");

    private final File folder;
    private final HttpServer server;
    private final TimeStampResponseGenerator timeStamps;
    private long serial;

    /**
     * @param port the loopback port, 0 for any free one
     * @param folder the folder whose files it serves
     */
    public PageServer(int port, File folder) throws Exception {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in TSA");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - DAY), new Date(now + 365 * DAY), name, keys.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), certificate),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        timeStamps = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    /** @return the port it listens on */
    public int start() {
        server.start();
        System.out.println("page server: http://127.0.0.1:" + server.getAddress().getPort() + "/ serves " + folder);
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String via = exchange.getRequestURI().isAbsolute() ? " through the proxy" : "";
        boolean processing = exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals(PROCESSING_PATH);
        File file = new File(folder, exchange.getRequestURI().getPath());
        System.out.println("page server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + type);
        try {
            if (type.startsWith("application/timestamp-query")) {
                byte[] reply;
                synchronized (this) {
                    reply = timeStamps.generate(new TimeStampRequest(body), BigInteger.valueOf(++serial), new Date()).getEncoded();
                }
                answer(exchange, 200, "application/timestamp-reply", reply);
            } else if (processing && type.startsWith("text/xml")) {
                answer(exchange, 200, "text/plain", ("received text/xml: " + body.length + " bytes" + via).getBytes(StandardCharsets.UTF_8));
            } else if (processing && type.startsWith("multipart/form-data")) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
                String text = new String(body, StandardCharsets.ISO_8859_1);
                for (String part : text.split(Pattern.quote(boundary))) {
                    int headersEnd = part.indexOf("\r\n\r\n");
                    Matcher name = SIGNED_XML_PART.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
                    if (name.find()) {
                        // The part's content lies between the blank line and the CRLF before the next boundary.
                        int size = part.length() - headersEnd - 4 - 2;
                        answer(exchange, 200, "text/plain", ("received signed-xml (" + name.group(1) + "): " + size + " bytes" + via).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
                answer(exchange, 400, "text/plain", "no signed-xml part".getBytes(StandardCharsets.UTF_8));
            } else if (exchange.getRequestMethod().equals("GET") && file.isFile()) {
                answer(exchange, 200, "text/xml", Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        System.out.println("page server: answers " + status + " " + (type.startsWith("text/plain") ? new String(content, StandardCharsets.UTF_8) : type));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
