/*
 * Tests the four bitsliced passes through reflection over every declared field of CipherState. It
 * fills the words from a seeded Random and compares results as strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class BitsliceTest {

    /**
     * One shared Field array, so index i names the same word in words, state and every assert.
     */
    private static final Field[] WORDS = CipherState.class.getDeclaredFields();

    private static long[] words(CipherState state) throws IllegalAccessException {
        long[] values = new long[WORDS.length];
        for (int i = 0; i < WORDS.length; i++) {
            values[i] = WORDS[i].getLong(state);
        }
        return values;
    }

    /**
     * lanes masks each word: -1L keeps all 64 bits, and 1L keeps only bit 0. The same seed gives
     * the same sequence, so state(2, -1L) and state(2, 1L) agree in bit 0 of every word.
     */
    private static CipherState state(long seed, long lanes) throws IllegalAccessException {
        CipherState state = new CipherState();
        Random random = new Random(seed);
        for (Field word : WORDS) {
            word.setLong(state, random.nextLong() & lanes);
        }
        return state;
    }

    // The four passes, in turn, on the one state they share.
    private static long[] runAll(CipherState state) throws IllegalAccessException {
        BlockTransform[] passes = {
            new BitsliceCipher(state), new BitslicePermutation(state),
            new BitslicePermuter(state), new StateTransform(state)
        };
        for (BlockTransform pass : passes) {
            pass.transform(null, null);
        }
        return words(state);
    }

    @Test
    public void passesChangeTheSharedStateInPlace() throws IllegalAccessException {
        long[] fromZero = runAll(new CipherState());
        CipherState known = state(1, -1L);
        long[] before = words(known);
        long[] after = runAll(known);
        // Compared as strings because assertNotEquals on two long arrays would only compare
        // references.
        assertNotEquals(Arrays.toString(before), Arrays.toString(after));
        assertNotEquals(Arrays.toString(fromZero), Arrays.toString(after));
    }

    @Test
    public void eachBitLaneRunsOnItsOwn() throws IllegalAccessException {
        // Only bit 0 is compared, so the other 63 lanes of the full state must not change it.
        long[] all = runAll(state(2, -1L));
        long[] lowLane = runAll(state(2, 1L));
        for (int i = 0; i < all.length; i++) {
            assertEquals(WORDS[i].getName(), all[i] & 1L, lowLane[i] & 1L);
        }
    }

    @Test
    public void transformsOnOneStateSeeEachOthersWrites() throws IllegalAccessException {
        CipherState shared = state(3, -1L);
        // Built from the same seed, alone equals shared before any pass, so a difference can only
        // come from BitsliceCipher having run first on shared.
        CipherState alone = state(3, -1L);
        BlockTransform first = new BitsliceCipher(shared);
        BlockTransform second = new StateTransform(shared);
        first.transform(new byte[0], new byte[0]);
        second.transform(new byte[0], new byte[0]);
        new StateTransform(alone).transform(new byte[0], new byte[0]);
        assertNotEquals(Arrays.toString(words(alone)), Arrays.toString(words(shared)));
    }

    @Test
    public void incomingS113IsMaskedByS37() throws IllegalAccessException {
        CipherState state = new CipherState();
        state.s113 = -1L;
        new BitsliceCipher(state).transform(null, null);
        // Every word, s113 included, must come out equal to a freshly constructed CipherState.
        assertEquals(Arrays.toString(words(new CipherState())), Arrays.toString(words(state)));
    }
}
