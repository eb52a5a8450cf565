package renlario.client.commmanager;

public interface RequestSender {
    public void send(Request request);
}
