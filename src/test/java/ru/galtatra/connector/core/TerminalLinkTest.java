/*
 * Drives PosExchange against a TerminalStandIn over FactoryCommunication's TCP device and checks
 * the state each exchange ends in. exchange() builds and starts an exchange whose operation-id
 * field carries a keyword. Each test pairs its keyword with the answer or DecodeStates it expects,
 * and run() then calls and stops the exchange. One TerminalStandIn serves all tests, and the
 * factory's opened devices are freed after the class.
 */
package ru.galtatra.connector.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.notification.PosExchangeNotification;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import standin.TerminalStandIn;

/**
 * PosExchange over FactoryCommunication's TCP device to the terminal stand-in.
 */
public class TerminalLinkTest {

    private static TerminalStandIn terminal;

    @BeforeClass
    public static void startTerminal() throws Exception {
        terminal = TerminalStandIn.listen(0);
    }

    @AfterClass
    public static void stopTerminal() throws Exception {
        terminal.close();
        FactoryCommunication.getInstance().freeOpenedCommunications();
    }

    private static PosExchange exchange(String fault) throws Exception {
        DeviceParameters parameters = new DeviceParameters();
        parameters.setConnection(DeviceParameters.Connection.IP);
        parameters.setIpAddress(new InetSocketAddress("127.0.0.1", terminal.getPort()));
        // Small wait values, so the fault cases do not stall the test for long.
        parameters.setWaitACK(1);
        parameters.setWaitPacket(3);
        SAParam request = new SAParam();
        // 1250 is expected back as 12.50 in the answer's operation-id field, which the first test
        // checks.
        request.putString(ID.SAF_TRX_AMOUNT, "1250");
        request.putString(ID.SAF_OPER_ID, "1");
        request.putString(ID.SAF_TERMINAL_ID, "T7");
        request.putString(ID.SAF_OPERATION_ID, fault);
        PosExchange exchange = new PosExchange(request,
                new SADecoder(FactoryCommunication.getInstance().getCommunication(parameters), parameters));
        exchange.setCashierRequest(new CashierRequest(null, 0));
        exchange.setNotification(new PosExchangeNotification());
        exchange.start();
        return exchange;
    }

    private static SAParam run(PosExchange exchange) {
        SAParam result = exchange.call();
        // stop runs whether or not the call succeeded, and is told if the exchange ended OK.
        exchange.stop(true, exchange.getError() == DecodeStates.OK);
        return result;
    }

    @Test
    public void saleComesBackWithTheTerminalsAnswer() throws Exception {
        PosExchange exchange = exchange("Test");
        SAParam result = run(exchange);
        assertEquals(DecodeStates.OK, exchange.getError());
        assertEquals("T7", result.getString(ID.SAF_TERMINAL_ID));
        assertEquals(Integer.valueOf(1), result.getInteger(ID.SAF_TRX_STATUS));
        assertTrue(result.getString(ID.SAF_OPERATION_ID).contains("12.50"));
        assertTrue(result.getString(ID.SAF_MODELNO).startsWith("CON:SW:DCS;2.0.16.6;SA:;2;"));
    }

    @Test
    public void waitPacketIsTakenAndTheExchangeGoesOn() throws Exception {
        PosExchange exchange = exchange("WAIT");
        SAParam result = run(exchange);
        assertEquals(DecodeStates.OK, exchange.getError());
        assertEquals("1", result.getString(ID.SAF_TRX_STATUS));
    }

    @Test
    public void linkFaultsGiveTheirStates() throws Exception {
        // Each row pairs a keyword sent to TerminalStandIn with the DecodeStates constant name the
        // exchange must end in. The keyword is also the assertion message, so a failure names its
        // row. A failed exchange must also return an empty result.
        String[][] cases = {{"BADCRC", "CRC_ERROR"}, {"NAK", "NAK_ERROR"}, {"NOACK", "ACK_ERROR"}, {"EOT", "ERR_EOT"}};
        for (String[] fault : cases) {
            PosExchange exchange = exchange(fault[0]);
            SAParam result = run(exchange);
            assertEquals(fault[0], DecodeStates.valueOf(fault[1]), exchange.getError());
            assertTrue(result.isEmpty());
        }
    }

    @Test
    public void clientClosingItsLinkCancelsTheExchange() throws Exception {
        PosExchange exchange = exchange("Test");
        // An empty input stream reaches end of stream at once, and the exchange must treat that as
        // cancelled. The loop polls up to 50 times at 20 ms, about one second, for the cancel.
        exchange.setInputStream(new ByteArrayInputStream(new byte[0]));
        exchange.setNotification(new PosExchangeNotification());
        for (int i = 0; i < 50 && !exchange.isCancelled(); i++) {
            Thread.sleep(20);
        }
        assertTrue(exchange.isCancelled());
        // run is still called so the cancelled exchange is stopped.
        run(exchange);
    }

    @Test
    public void confirmationsSavedEmptyLoadEmpty() throws Exception {
        File file = File.createTempFile("cod", ".dat");
        file.deleteOnExit();
        LinkedList<ConfirmOperationData> list = new LinkedList<>();
        list.add(new ConfirmOperationData("T7", "1", "1"));
        // Saving a list and then an empty list to the same file must leave nothing to load: the
        // empty save has to overwrite the earlier content, not skip it.
        ConfirmOperationData.saveConfirms(file, list);
        list.clear();
        ConfirmOperationData.saveConfirms(file, list);
        ConfirmOperationData.loadConfirms(file, list);
        assertTrue(list.isEmpty());
    }
}
