/*
 * Checked exception type that adds nothing to Exception; only its class identifies the error.
 */
package syririo.mp4;

public class Bitstream$BitstreamException extends Exception {
}
