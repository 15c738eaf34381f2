/*
 * Sets long fields of CipherState by name through reflection, records every declared field, runs
 * the four passes on that one object, then reads each field again. The before and after values
 * both go through the same Field array, so index i names the same word both times.
 */
package unnamed;

import java.lang.reflect.Field;

/**
 * Sets the state words given as name=value (e.g. s1=12 D=0xff), runs the four bitsliced passes in
 * turn on that one CipherState and prints each word that changed.
 */
public final class BitsliceExample {

    public static void main(String[] args) throws IllegalAccessException {
        CipherState state = new CipherState();
        for (String arg : args) {
            // The limit of 2 splits only at the first '=', so a=b=c gives the value b=c, which
            // Long.decode rejects. Long.decode also accepts 0x or # hex and a leading minus, so
            // 0xff sets 255.
            String[] pair = arg.split("=", 2);
            try {
                CipherState.class.getDeclaredField(pair[0]).setLong(state, Long.decode(pair[1]));
            } catch (NoSuchFieldException e) {
                System.err.println("CipherState has no word named " + pair[0]);
                System.exit(1);
            } catch (RuntimeException e) {
                System.err.println("Expected name=value, got " + arg);
                System.exit(1);
            }
        }
        Field[] words = CipherState.class.getDeclaredFields();
        long[] before = new long[words.length];
        for (int i = 0; i < words.length; i++) {
            before[i] = words[i].getLong(state);
        }
        BlockTransform[] passes = {
            new BitsliceCipher(state), new BitslicePermutation(state),
            new BitslicePermuter(state), new StateTransform(state)
        };
        for (BlockTransform pass : passes) {
            pass.transform(null, null);
        }
        for (int i = 0; i < words.length; i++) {
            long after = words[i].getLong(state);
            if (after != before[i]) {
                System.out.println(words[i].getName() + ": " + Long.toHexString(before[i]) + " -> " + Long.toHexString(after));
            }
        }
    }
}
