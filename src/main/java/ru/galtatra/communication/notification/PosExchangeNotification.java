package ru.galtatra.communication.notification;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import ru.galtatra.connector.core.PosExchange;

public class PosExchangeNotification extends BaseNotification {

    private PosExchange object = null;
    private InputStream inputStream;

    /**
     * Needs the object stored by setObject, which BaseNotification.subscribe calls first.
     */
    @Override
    public boolean condition() {
        return null != object.getInputStream();
    }

    @Override
    public boolean check() {
        // A socket timeout counts as a live link. The end of the stream or any other IOException
        // means the link is lost: it notifies unless unsubscribed, then stops the loop.
        try {
            if (inputStream.read() < 0) {
                throw new IOException("end of stream");
            }
        } catch (SocketTimeoutException tex) {
            // ignore
        } catch (IOException ex) {
            if (!cancel.get()) {
                object.notification();
            }
            return false;
        }
        return true;
    }

	@Override
	public boolean setObject(Object obj) {
		if (obj instanceof PosExchange) {
			this.object = (PosExchange) obj;
			inputStream = object.getInputStream();
			return true;
		}
		return false;
	}
}
