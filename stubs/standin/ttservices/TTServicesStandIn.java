/*
 * Stand-in for the TomTom services ("Buenos Aires") sign-in server that the accounts screens and the
 * Login & Association stack talk to: mobile/auth/login (form post, session cookies),
 * mobile/user (Atom create-user) and mobile/user/account (JSON create-user). Serves https on
 * 127.0.0.1 with a certificate it issues itself from the project's stand-in root CA
 * (res/raw/tomtom_rootca.pem, whose key it holds). Accounts live in memory.
 */
package standin.ttservices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class TTServicesStandIn {

    /** The port the string resources tomtom_services_url and create_account_url point at. */
    public static final int PORT = 18443;

    private static final String CA_KEY =
            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQg3k3pbomrGMZO0hIh"
            + "LpOmmGzRLA+mBhUD2OfQrBfB08ahRANCAASIKNTJrabSrBFNl9e8i91h+rKUlT4a"
            + "zKAt2YdYbfZtMT9/pJve+6rZP7VXE3dnA2SiDQ1AOzri1NF9JPdp3CAZ";
    private static final String CA_CERT =
            "MIIB6jCCAY+gAwIBAgIUQbKveIVBPgft7A1L6xJCf5fSoyswCgYIKoZIzj0EAwIw"
            + "QjEZMBcGA1UECgwQTXlEcml2ZSBzdGFuZC1pbjElMCMGA1UEAwwcVFQgc2Vydmlj"
            + "ZXMgc3RhbmQtaW4gcm9vdCBDQTAeFw0yNjEyMTAyMjAxMDRaFw00NjEyMDUyMjAx"
            + "MDRaMEIxGTAXBgNVBAoMEE15RHJpdmUgc3RhbmQtaW4xJTAjBgNVBAMMHFRUIHNl"
            + "cnZpY2VzIHN0YW5kLWluIHJvb3QgQ0EwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC"
            + "AASIKNTJrabSrBFNl9e8i91h+rKUlT4azKAt2YdYbfZtMT9/pJve+6rZP7VXE3dn"
            + "A2SiDQ1AOzri1NF9JPdp3CAZo2MwYTAdBgNVHQ4EFgQUJLSITsF4S//Rv8LhhaxX"
            + "baFlqB0wHwYDVR0jBBgwFoAUJLSITsF4S//Rv8LhhaxXbaFlqB0wDwYDVR0TAQH/"
            + "BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAQYwCgYIKoZIzj0EAwIDSQAwRgIhAPCaFops"
            + "/tK+sW9qPxMQTU0qnnJ8inEAt2YVxcb4pxJCAiEA+i+4oFpmPcdMp5/3Jw30M6lC"
            + "zzdRevekl7Zpgxxh2CY=";

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Map<String, String> mPasswords = new ConcurrentHashMap<>();
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    private final Map<String, String> mResidences = new ConcurrentHashMap<>();
    private volatile int mForcedStatus;
    private volatile BiConsumer<String, String> mAccountCreated = (user, password) -> { };
    private HttpsServer mServer;

    /** Starts serving on 127.0.0.1:port (0: any free port). */
    public static TTServicesStandIn start(final int port) throws Exception {
        final TTServicesStandIn standIn = new TTServicesStandIn();
        standIn.mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        standIn.mServer.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
        standIn.mServer.createContext("/mobile/", standIn::handle);
        standIn.mServer.start();
        return standIn;
    }

    public static void main(final String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("TT services stand-in on https://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/");
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Every following request is answered with this status (an outage); 0 serves normally again. */
    public void setForcedStatus(final int status) {
        mForcedStatus = status;
    }

    /** Registers an account as if it had been created earlier. */
    public void addAccount(final String userName, final String password) {
        mPasswords.put(userName.toLowerCase(), password);
    }

    /** Hands each account created here on (user, password), as one account serves all TomTom services. */
    public void setAccountListener(final BiConsumer<String, String> listener) {
        mAccountCreated = listener;
    }

    public boolean hasAccount(final String userName) {
        return mPasswords.containsKey(userName.toLowerCase());
    }

    /** Where an account created by JSON said its user lives: "countryISO2/state". */
    public String getResidence(final String userName) {
        return mResidences.get(userName.toLowerCase());
    }

    /** The user a session cookie value belongs to, null when it is not a session of this server. */
    public String getSessionUser(final String sessionId) {
        return mSessions.get(sessionId);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (mForcedStatus != 0) {
                reply(exchange, mForcedStatus, null, "");
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, null, "");
            } else if ("/mobile/auth/login".equals(path)) {
                login(exchange, parseForm(body));
            } else if ("/mobile/user".equals(path)) {
                createFromAtom(exchange, body);
            } else if ("/mobile/user/account".equals(path)) {
                createFromJson(exchange, body);
            } else {
                reply(exchange, 404, null, "");
            }
        } catch (final Exception e) {
            reply(exchange, 500, null, "");
        }
    }

    private void login(final HttpExchange exchange, final Map<String, String> form) throws IOException {
        final String user = String.valueOf(form.get("username")).toLowerCase();
        final String session = UUID.randomUUID().toString();
        final boolean valid = form.get("password") != null && form.get("password").equals(mPasswords.get(user));
        if (valid) {
            mSessions.put(session, user);
        }
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/; Secure; HttpOnly");
        if (valid) {
            exchange.getResponseHeaders().add("Set-Cookie", "TTUser=" + user + "; Path=/; Secure");
        }
        reply(exchange, valid ? 201 : 403, null, "");
    }

    private void createFromAtom(final HttpExchange exchange, final String body) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        final Document document = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        final String user = text(document, "username");
        final String password = text(document, "password");
        final int status = create(user, password);
        reply(exchange, status == 0 ? 201 : status == 200 ? 409 : 400, null, "");
    }

    private void createFromJson(final HttpExchange exchange, final String body) throws IOException {
        final String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/tomtom.user.createuser.v1+json")) {
            reply(exchange, 415, null, "");
            return;
        }
        final JsonObject request = new JsonParser().parse(body).getAsJsonObject();
        final String user = request.has("userName") ? request.get("userName").getAsString() : null;
        final String password = request.has("password") ? request.get("password").getAsString() : null;
        final int code = request.has("countryISO2") ? create(user, password) : 120;
        if (code == 0) {
            mResidences.put(user.toLowerCase(), request.get("countryISO2").getAsString() + "/"
                    + (request.has("state") ? request.get("state").getAsString() : ""));
        }
        final JsonObject response = new JsonObject();
        response.addProperty("code", code);
        response.addProperty("message", code == 0 ? "User " + user + " created"
                : code == 200 ? "com.tomtom.services.UserNameAlreadyExistsException: " + user
                : "com.tomtom.services.InvalidUserDataException");
        response.addProperty("time", new Date().toString());
        reply(exchange, code == 0 ? 201 : 400, "application/json", response.toString());
    }

    /** @return 0 created, 110 invalid e-mail or password, 200 user name taken */
    private int create(final String user, final String password) {
        if (user == null || !EMAIL.matcher(user).matches() || password == null || password.length() < 6) {
            return 110;
        }
        if (mPasswords.putIfAbsent(user.toLowerCase(), password) != null) {
            return 200;
        }
        mAccountCreated.accept(user.toLowerCase(), password);
        return 0;
    }

    private static String text(final Document document, final String name) {
        return document.getElementsByTagNameNS("*", name).getLength() == 0 ? null
                : document.getElementsByTagNameNS("*", name).item(0).getTextContent().trim();
    }

    private static Map<String, String> parseForm(final String body) throws IOException {
        final Map<String, String> form = new HashMap<>();
        for (final String pair : body.split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(final HttpExchange exchange, final int status, final String type, final String body)
            throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Issues a server certificate for 127.0.0.1 from the stand-in root CA. */
    private static SSLContext createSslContext() throws Exception {
        final PrivateKey caKey = KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(CA_KEY)));
        final X509Certificate caCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CA_CERT)));
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        final KeyPair keyPair = generator.generateKeyPair();
        final long now = System.currentTimeMillis();
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert,
                new BigInteger(64, new SecureRandom()), new Date(now - 60000L), new Date(now + 86400000L),
                new X500Name("CN=127.0.0.1"), keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey)));

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        final char[] password = "standin".toCharArray();
        keyStore.setKeyEntry("server", keyPair.getPrivate(), password,
                new java.security.cert.Certificate[]{certificate, caCert});
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
