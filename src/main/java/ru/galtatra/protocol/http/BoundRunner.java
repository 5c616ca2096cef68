package ru.galtatra.protocol.http;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.nanohttpd.protocols.http.threading.IAsyncRunner;

import fi.iki.elonen.NanoHTTPD.ClientHandler;
import ru.galtatra.util.logging.Log;

/**
 * Runs each HTTP client on the service's shared pool and closes those still running on stop.
 */
public class BoundRunner implements IAsyncRunner {

    private static final Log logger = Log.getInstance();
    private final ExecutorService executorService;
    private final List<ClientHandler> running = new CopyOnWriteArrayList<>();

    public BoundRunner(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public void closeAll() {
        for (ClientHandler clientHandler : running) {
            clientHandler.close();
        }
    }

    @Override
    public void closed(ClientHandler clientHandler) {
        running.remove(clientHandler);
    }

    /**
     * A pool that is shutting down refuses the client, which is then closed.
     */
    @Override
    public void exec(ClientHandler clientHandler) {
        running.add(clientHandler);
        try {
            executorService.submit(clientHandler);
        } catch (RejectedExecutionException e) {
            logger.e("HTTP client refused: the service is stopping");
            running.remove(clientHandler);
            clientHandler.close();
        }
    }
}
