package ru.galtatra.connector.core;

/**
 * Lets the decoder act on the running exchange while it executes a terminal's custom command:
 * an executing command must not be cancelled half way.
 */
public class CustomCommand {

    private volatile PosExchange posExchange;

    public CustomCommand(PosExchange posExchange) {
        this.posExchange = posExchange;
    }

    /**
     * While a command runs, the exchange can't be cancelled.
     */
    public void setExecuting(boolean executing) {
        PosExchange exchange = posExchange;
        if (exchange != null) {
            exchange.setCancelable(!executing);
        }
    }

    public void release() {
        posExchange = null;
    }
}
