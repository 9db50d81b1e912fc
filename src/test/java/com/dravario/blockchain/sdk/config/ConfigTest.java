/*
 * Checks that EasyPayExample's Spring setup loads Config from the default properties resource,
 * with the local network, the peer URL and the CouchDB port. It also checks that when the
 * easypay.properties system property points to a file without server.url, the strict placeholders
 * stop context creation. The property is cleared in finally so later contexts in the same JVM use
 * the default again.
 */
package com.dravario.blockchain.sdk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dravario.blockchain.example.EasyPayExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ConfigTest {

    @Test
    void loadsTheExampleSettingsAndStopsWhenOneIsMissing(@TempDir Path dir) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(EasyPayExample.class)) {
            Config config = context.getBean(Config.class);
            assertEquals("local", config.getNetwork());
            assertEquals("grpc://localhost:7051", config.getServerUrl());
            assertEquals(5984, (int) config.getCouchdbPort());
        }
        // The file has network and CouchDB settings but deliberately no server.url.
        Path settings = Files.write(dir.resolve("easypay.properties"), Arrays.asList("network=local",
                "couchdb.server=localhost", "couchdb.port=5984", "couchdb.user=admin", "couchdb.password=password"));
        // The file: URI form lets the property source resolve the file as a Spring resource
        // location.
        System.setProperty("easypay.properties", settings.toUri().toString());
        try {
            // The constructor throws before returning, so there is no context to close.
            assertThrows(BeanCreationException.class, () -> new AnnotationConfigApplicationContext(EasyPayExample.class),
                    "server.url is missing");
        } finally {
            System.clearProperty("easypay.properties");
        }
    }
}
