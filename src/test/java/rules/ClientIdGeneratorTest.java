/*
 * Checks that ClientIdGenerator keeps a 36-character id per home folder across new instances, and
 * that different folders get different ids.
 */
package rules;

import hbr.id.ClientIdGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ClientIdGeneratorTest {

    @Test
    void idIsKeptPerFolder(@TempDir final Path home, @TempDir final Path otherHome) {
        final String id = new ClientIdGenerator(home).generate();
        assertEquals(36, id.length());
        assertEquals(id, new ClientIdGenerator(home).generate(), "a restart must keep the id");
        // A second folder must yield a different id.
        assertNotEquals(id, new ClientIdGenerator(otherHome).generate());
    }
}
