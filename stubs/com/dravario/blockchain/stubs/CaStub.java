/*
 * Stand-in for the Hyperledger Fabric CA server, on this machine only (127.0.0.1:7056). It serves
 * the calls that HFCAClient and HFCAIdentity make for AccountManger and ChainCodeManger: cainfo,
 * register, enroll, reenroll and identities (GET, PUT, DELETE), with a root CA made at start.
 */
package com.dravario.blockchain.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Answers the Fabric CA REST calls from memory. Identities and enrollment counts live in maps that
 * are lost when the JVM stops, and the registrar is the only identity at start. A real Fabric CA
 * server keeps its registry in a database. Certificates carry only a CN subject and are signed by
 * a key pair made when the object is built.
 */
public class CaStub {
    static final String REGISTRAR = "admin";
    static final String REGISTRAR_SECRET = "adminpw";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, ObjectNode> identities = new ConcurrentHashMap<>();
    private final Map<String, Integer> enrollments = new ConcurrentHashMap<>();
    private final KeyPair rootKey = newKeyPair();
    final String rootCertPem = issue("EasyPayStubCA", rootKey.getPublic(), true);

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String pem(Object object) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    static X509Certificate certificate(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
    }

    /** A PEM certificate for the key, signed by this CA's root (self-signed for the root itself). */
    final String issue(String commonName, PublicKey key, boolean ca) {
        try {
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=EasyPayStubCA"),
                    new BigInteger(64, new SecureRandom()), new Date(now - 60_000), new Date(now + 365L * 86_400_000),
                    new X500Name("CN=" + commonName), key);
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca
                    ? KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature : KeyUsage.digitalSignature));
            return pem(new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(rootKey.getPrivate()))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    public CaStub start(int port) throws IOException {
        ObjectNode registrar = mapper.createObjectNode().put("id", REGISTRAR).put("type", "client")
                .put("affiliation", "").put("max_enrollments", -1).put("secret", REGISTRAR_SECRET);
        registrar.putArray("attrs").addObject().put("name", "hf.Registrar.Roles").put("value", "client,user,peer");
        identities.put(REGISTRAR, registrar);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode result;
        try {
            String body = new String(readAll(exchange), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
            String method = exchange.getRequestMethod();
            // The version is fixed at 1.5.0 here, while a real server reports its own.
            if (path.equals("cainfo")) {
                result = mapper.createObjectNode().put("CAName", "").put("Version", "1.5.0")
                        .put("CAChain", base64(rootCertPem));
            } else if (path.equals("enroll")) {
                result = enroll(exchange, body);
            } else {
                ObjectNode caller = authenticate(exchange, body);
                if (path.equals("reenroll")) {
                    result = certificateFor(caller.get("id").asText(), body);
                } else if (!caller.path("attrs").toString().contains("hf.Registrar.Roles")) {
                    throw new CaError(401, "Caller is not a registrar");
                } else if (path.equals("register")) {
                    result = register(mapper.readTree(body));
                } else if (path.startsWith("identities/")) {
                    result = identity(method, path.substring("identities/".length()), body);
                } else {
                    throw new CaError(404, "Not found: " + path);
                }
            }
        } catch (CaError e) {
            status = e.status;
            result = mapper.createObjectNode().put("code", e.status).put("message", e.getMessage());
        } catch (Exception e) {
            status = 500;
            result = mapper.createObjectNode().put("code", 500).put("message", String.valueOf(e.getMessage()));
        }
        ObjectNode response = mapper.createObjectNode().put("success", status < 400);
        response.set("result", status < 400 ? result : null);
        ArrayNode errors = response.putArray("errors");
        if (status >= 400) {
            errors.add(result);
        }
        response.putArray("messages");
        byte[] bytes = mapper.writeValueAsBytes(response);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonNode register(JsonNode request) throws CaError {
        String id = request.path("id").asText();
        if (identities.containsKey(id)) {
            throw new CaError(409, "Identity '" + id + "' is already registered");
        }
        ObjectNode identity = request.deepCopy();
        if (!identity.has("affiliation")) {
            identity.put("affiliation", "");
        }
        if (!identity.has("max_enrollments")) {
            identity.put("max_enrollments", 0);
        }
        if (identity.path("secret").asText().isEmpty()) {
            identity.put("secret", new BigInteger(80, new SecureRandom()).toString(36));
        }
        identities.put(id, identity);
        return mapper.createObjectNode().put("secret", identity.get("secret").asText());
    }

    private JsonNode enroll(HttpExchange exchange, String body) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] user = header == null || !header.startsWith("Basic ") ? new String[] {"", ""}
                : new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        ObjectNode identity = identities.get(user[0]);
        if (identity == null || user.length < 2 || !identity.path("secret").asText().equals(user[1])) {
            throw new CaError(401, "Authentication failure");
        }
        int max = identity.path("max_enrollments").asInt(0);
        if (max > 0 && enrollments.getOrDefault(user[0], 0) >= max) {
            throw new CaError(401, "The identity " + user[0] + " has already enrolled " + max + " times");
        }
        enrollments.merge(user[0], 1, Integer::sum);
        return certificateFor(user[0], body);
    }

    private ObjectNode certificateFor(String id, String body) throws Exception {
        // Only the request's public key is used. The CSR's signature is not verified, and other
        // request fields such as profile or attribute requests are ignored; a real server verifies
        // the CSR and honours those fields.
        try (PEMParser parser = new PEMParser(new StringReader(mapper.readTree(body).path("certificate_request").asText()))) {
            PublicKey key = new JcaPKCS10CertificationRequest(
                    (org.bouncycastle.pkcs.PKCS10CertificationRequest) parser.readObject()).getPublicKey();
            ObjectNode result = mapper.createObjectNode().put("Cert", base64(issue(id, key, false)));
            result.putObject("ServerInfo").put("CAName", "").put("CAChain", base64(rootCertPem));
            return result;
        }
    }

    /** Token auth: the caller's certificate from this root, and its signature over the request. */
    private ObjectNode authenticate(HttpExchange exchange, String body) throws Exception {
        String[] token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).split("\\.");
        try {
            X509Certificate cert = certificate(new String(Base64.getDecoder().decode(token[0]), StandardCharsets.UTF_8));
            cert.verify(rootKey.getPublic());
            String query = exchange.getRequestURI().getRawQuery();
            String file = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(cert.getPublicKey());
            signature.update((exchange.getRequestMethod() + "." + base64(file) + "." + base64(body) + "." + token[0])
                    .getBytes(StandardCharsets.UTF_8));
            ObjectNode caller = identities.get(cert.getSubjectX500Principal().getName().substring(3));
            if (signature.verify(Base64.getDecoder().decode(token[1])) && caller != null) {
                return caller;
            }
        } catch (Exception e) {
            // answered below as a failed authentication
        }
        throw new CaError(401, "Authentication failure");
    }

    private JsonNode identity(String method, String id, String body) throws Exception {
        ObjectNode identity = identities.get(id);
        if (identity == null) {
            throw new CaError(404, "Failed to get user: " + id + " not found");
        }
        if (method.equals("PUT")) {
            JsonNode update = mapper.readTree(body);
            // Only these three fields change here, while Fabric CA's identity update also changes
            // type and attributes.
            for (String field : new String[] {"secret", "affiliation", "max_enrollments"}) {
                if (update.has(field)) {
                    identity.set(field, update.get(field));
                }
            }
        } else if (method.equals("DELETE")) {
            // Removal always succeeds here; a real server refuses it unless identity removal is
            // enabled in its configuration.
            identities.remove(id);
            enrollments.remove(id);
        }
        ObjectNode result = identity.deepCopy();
        result.remove("secret");
        return result;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return org.apache.commons.io.IOUtils.toByteArray(exchange.getRequestBody());
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static class CaError extends Exception {
        final int status;

        CaError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
