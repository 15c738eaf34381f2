package unnamed;

/**
 * One pass of a bitsliced network over a shared CipherState. The byte arrays are part of the
 * signature only; the passes here leave them untouched.
 */
interface BlockTransform {

    void transform(byte[] input, byte[] output);
}
