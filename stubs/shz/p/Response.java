// Stand-in for the shz library's Response, which no registry serves: a success flag and a payload.
package shz.p;

public final class Response<T> {
    private final boolean success;
    private final T payload;

    private Response(boolean success, T payload) {
        this.success = success;
        this.payload = payload;
    }

    public static Response<Void> of(boolean success) {
        return new Response<>(success, null);
    }

    public static Response<Void> ok() {
        return of(true);
    }

    public static <T> Response<T> ok(T payload) {
        return new Response<>(true, payload);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getPayload() {
        return payload;
    }
}
