/*
 * Picks a function by its integer kind and applies it in invoke; kind 22 formats the value with
 * %02x, and any other kind throws.
 */
package sequence;

public final class SequenceFunction {
    public final int kind;

    public SequenceFunction(int kind) {
        this.kind = kind;
    }

    public final Object invoke(Object value) {
        switch (kind) {
            case 22:
                // A byte as two lowercase hex digits.
                return String.format("%02x", value);
            default:
                throw new IllegalStateException("Unknown function " + kind);
        }
    }
}
