package renlario.client.protocol.json;

public class JsonException extends Exception {

    public JsonException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
