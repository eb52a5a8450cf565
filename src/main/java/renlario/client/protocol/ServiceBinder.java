/*
 * Binder handed to bound clients so they can call the running SocketManagerService instance
 * directly.
 */
package renlario.client.protocol;

import android.os.Binder;

public class ServiceBinder extends Binder {

	final  SocketManagerService service;

	public ServiceBinder(SocketManagerService service) {
        super();
        this.service = service;
    }

    public SocketManagerService getService() {
		return service;
    }
}
