/*
 * Exercises Chain ordering and fallback with items that log their creation and closing. Item a
 * never gets created, b is created but fails its task, and c serves it; the shared log records the
 * exact sequence of creations and closes.
 */
package io.proton.common.chain;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ChainTest {
    private final List<String> log = new ArrayList<>();

    private class Item implements Closeable {
        final String name;

        Item(String name) {
            this.name = name;
        }

        String use() throws IOException {
            if (name.equals("b")) {
                throw new IOException("b fails");
            }
            return name;
        }

        @Override
        public void close() {
            log.add("close " + name);
        }
    }

    // a (added first) fails to be created, b fails the task, c serves it.
    private Chain<Item> chain(boolean fallback) {
        // shouldContinue decides for each failure whether the chain moves on to the next item.
        Chain.Builder<Item> builder = Chain.builder().shouldContinue(e -> fallback);
        builder.addLast(() -> {
            log.add("create b");
            return new Item("b");
        });
        builder.addLast(() -> {
            log.add("create c");
            return new Item("c");
        });
        // Added last but with addFirst, so a is tried before b and c.
        builder.addFirst(() -> {
            log.add("create a");
            throw new IOException("a down");
        });
        return builder.build();
    }

    @Test
    public void advancesOnFailureOnlyWhenAllowed() throws IOException {
        Chain<Item> chain = chain(true);
        // With fallback: a's creation fails, b is created, fails the task and is closed, then c is
        // created and answers "c".
        assertEquals("c", chain.run(Item::use));
        assertEquals(Arrays.asList("create a", "create b", "close b", "create c"), log);
        // The item that served stays the current one for later runs.
        assertEquals("c", chain.curItem().name);

        log.clear();
        chain = chain(false);
        for (int i = 0; i < 2; i++) {
            try {
                // Without fallback, a's creation failure is thrown from each run, and each run
                // tries to create a again.
                chain.run(Item::use);
                fail();
            } catch (IOException e) {
                assertEquals("a down", e.getMessage());
            }
        }
        // the failing item is retried, the next one is never created
        assertEquals(Arrays.asList("create a", "create a"), log);
        // No item was ever created, so the chain has no current item.
        assertNull(chain.curItem());
    }
}
