// Stand-in for Flutter's MethodChannel.Result: holds the one reply that goes back to the Dart side.
package replies;

public class CallResult {
    /** "success", "error" or "notImplemented"; null until the reply comes. */
    public String kind;
    /** The success value, or the error's code. */
    public Object value;
    /** The error's message. */
    public String message;

    public void success(Object value) {
        this.value = value;
        this.kind = "success";
    }

    public void error(String code, String message, Object details) {
        this.value = code;
        this.message = message;
        this.kind = "error";
    }

    public void notImplemented() {
        this.kind = "notImplemented";
    }
}
