package ru.galtatra.protocol.sa;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.connector.core.CustomCommand;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.logging.Log;

/**
 * The SA link protocol between the service and the terminal, over an IDevice.
 * <p>
 * Control bytes: ACK 0x06 (a packet was taken; three times with TRIPLEACK), NAK 0x15 (a packet
 * was damaged, send it again), EOT 0x04 (the exchange ends).
 * <p>
 * A packet: {@code STX(0x02) LEN(2 bytes, big endian) DATA(LEN bytes) ETX(0x03) LRC}, where LRC is
 * the XOR of the LEN bytes, DATA and ETX. DATA is a list of fields, each
 * {@code ID(1 byte, SAParam.ID value) L(2 bytes, big endian) VALUE(L bytes)}.
 * <p>
 * Every packet is answered with ACK or NAK, except the terminal's final answer, which the service
 * takes with ACK and EOT when it stops (or with ACK on confirm() and EOT after the next request of
 * the session). A packet that carries SAF_COMMAND is a command rather than an answer:
 * {@link #CMD_WAIT} a wait packet (the operation goes on; it restarts the WAITPACKET wait),
 * {@link #CMD_CASHIER} a cashier request (answered with a packet carrying the cashier's answer),
 * {@link #CMD_CUSTOM} a custom command that ends the exchange as its answer, and
 * {@link #CMD_CUSTOM_EXECUTE} a custom command the service executes: it answers with the command's
 * fields and SAF_RESULT "0", and the exchange goes on.
 * <p>
 * Waits: WAITACK seconds for the ACK of a packet (three tries on NAK), WAITPACKET seconds for the
 * next packet, READTIMEOUT seconds for the rest of a packet once STX came. A damaged packet is
 * NAKed; the third damaged one in a row ends the wait with its error.
 */
public class SADecoder implements INotification {

    public static final byte STX = 0x02, ETX = 0x03, EOT = 0x04, ACK = 0x06, NAK = 0x15;
    public static final String CMD_WAIT = "1", CMD_CASHIER = "2", CMD_CUSTOM = "3", CMD_CUSTOM_EXECUTE = "4";
    private static final int TRIES = 3;
    private static final int NO_DATA = -1, DEVICE_FAILED = -2;

    private static final Log logger = Log.getInstance();

    public String name;
    private final IDevice device;
    private final DeviceParameters parameters;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final Object writeLock = new Object();
    private final byte[] one = new byte[1];
    private volatile CustomCommand customCommand;
    private volatile boolean waitCustomCommand = true;

    public SADecoder(IDevice device, DeviceParameters parameters) {
        this.device = device;
        this.parameters = parameters;
        this.name = device.getName();
    }

    public boolean init() {
        boolean result = device.init(parameters);
        name = device.getName();
        return result;
    }

    public boolean open() {
        return device.open();
    }

    public void close() {
        device.close();
    }

    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    @Override
    public void notification() {
        cancel();
    }

    public DeviceParameters getParameters() {
        return parameters;
    }

    public String getDeviceName() {
        return device.getName();
    }

    public IDevice.ErrorNetwork getDeviceError() {
        return device.getError();
    }

    public String getDeviceErrorDescription() {
        return device.getErrorDescription();
    }

    public void setCustomCommand(CustomCommand customCommand) {
        this.customCommand = customCommand;
    }

    public void setWaitCustomCommand(boolean waitCustomCommand) {
        this.waitCustomCommand = waitCustomCommand;
    }

    /* *********************************************************************
     * Packet kinds
     */

    public boolean isCommand(SAParam param) {
        return !param.isEmpty(SAParam.ID.SAF_COMMAND);
    }

    public boolean isWaitPacket(SAParam param) {
        return CMD_WAIT.equals(param.getString(SAParam.ID.SAF_COMMAND));
    }

    public boolean isCashierRequest(SAParam param) {
        return CMD_CASHIER.equals(param.getString(SAParam.ID.SAF_COMMAND));
    }

    public boolean isCustomCommand(SAParam param) {
        String command = param.getString(SAParam.ID.SAF_COMMAND);
        return CMD_CUSTOM.equals(command) || CMD_CUSTOM_EXECUTE.equals(command);
    }

    /**
     * A custom command is executed when it asks for it, or when it starts an exchange while the
     * service has no request of its own running.
     */
    public boolean isCustomCommandExecute(SAParam param) {
        String command = param.getString(SAParam.ID.SAF_COMMAND);
        return CMD_CUSTOM_EXECUTE.equals(command) || (CMD_CUSTOM.equals(command) && waitCustomCommand);
    }

    public DecodeStates executeCustomCommand(SAParam command) {
        CustomCommand current = customCommand;
        if (current != null) {
            current.setExecuting(true);
        }
        try {
            SAParam answer = new SAParam();
            command.copy(answer);
            answer.putString(SAParam.ID.SAF_RESULT, "0");
            return sendSA(answer);
        } finally {
            if (current != null) {
                current.setExecuting(false);
            }
        }
    }

    /* *********************************************************************
     * Sending
     */

    public DecodeStates sendSA(SAParam param) {
        return sendSA(param, true);
    }

    /**
     * @param waitAck false sends the packet and returns: the ACK is then skipped by receiveSA
     */
    public DecodeStates sendSA(SAParam param, boolean waitAck) {
        byte[] frame;
        try {
            frame = frame(param);
        } catch (IllegalArgumentException e) {
            logger.e(name + " encode error", e);
            return DecodeStates.FIELD_ERROR;
        }
        for (int attempt = 0; attempt < TRIES; attempt++) {
            if (!write(frame)) {
                return DecodeStates.DEVICE_ERROR;
            }
            if (!waitAck) {
                return DecodeStates.OK;
            }
            DecodeStates answer = waitAck();
            if (answer != DecodeStates.NAK_ERROR) {
                return answer;
            }
            logger.d(name + " NAK, attempt " + (attempt + 1));
        }
        return DecodeStates.NAK_ERROR;
    }

    private DecodeStates waitAck() {
        long deadline = deadline(parameters.getWaitACK());
        while (true) {
            if (isCancelled()) {
                return DecodeStates.CANCEL;
            }
            int b = readByte(deadline);
            switch (b) {
                case ACK:
                    return DecodeStates.OK;
                case NAK:
                    return DecodeStates.NAK_ERROR;
                case EOT:
                    return DecodeStates.ERR_EOT;
                case NO_DATA:
                    return isCancelled() ? DecodeStates.CANCEL : DecodeStates.ACK_ERROR;
                case DEVICE_FAILED:
                    return DecodeStates.DEVICE_ERROR;
                default:
                    // anything else while waiting for the ACK is noise
            }
        }
    }

    public void sendACK() {
        write(parameters.isTripleACK() ? new byte[] {ACK, ACK, ACK} : new byte[] {ACK});
    }

    /**
     * @param ack the last packet is taken with ACK before EOT
     */
    public void sendEOT(boolean ack) {
        if (ack) {
            sendACK();
        }
        write(new byte[] {EOT});
    }

    private boolean write(byte[] data) {
        synchronized (writeLock) {
            return device.write(data) == data.length;
        }
    }

    /* *********************************************************************
     * Receiving
     */

    /**
     * Waits up to WAITPACKET seconds for the next packet and fills param with its fields. Stray
     * ACKs are skipped; EOT gives ERR_EOT.
     */
    public DecodeStates receiveSA(SAParam param) {
        DecodeStates error = DecodeStates.TIMEOUT;
        for (int attempt = 0; attempt < TRIES; attempt++) {
            long deadline = deadline(parameters.getWaitPacket());
            int b;
            do {
                if (isCancelled()) {
                    return DecodeStates.CANCEL;
                }
                b = readByte(deadline);
                if (b == EOT) {
                    return DecodeStates.ERR_EOT;
                }
                if (b == NO_DATA) {
                    return isCancelled() ? DecodeStates.CANCEL : DecodeStates.TIMEOUT;
                }
                if (b == DEVICE_FAILED) {
                    return DecodeStates.DEVICE_ERROR;
                }
            } while (b != STX);

            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            error = readPacket(packet);
            if (error == DecodeStates.OK) {
                error = parse(packet.toByteArray(), param);
                if (error == DecodeStates.OK) {
                    return DecodeStates.OK;
                }
            }
            if (error == DecodeStates.TIMEOUT || error == DecodeStates.DEVICE_ERROR || error == DecodeStates.CANCEL) {
                return error;
            }
            logger.e(name + " damaged packet: " + error);
            write(new byte[] {NAK});
        }
        return error;
    }

    /**
     * Reads LEN, DATA, ETX and LRC after STX and checks them; on OK packet holds DATA.
     */
    private DecodeStates readPacket(ByteArrayOutputStream packet) {
        long deadline = deadline(parameters.getReadTimeout());
        int[] length = new int[2];
        int lrc = 0;
        for (int i = 0; i < 2; i++) {
            length[i] = readByte(deadline);
            if (length[i] < 0) {
                return readError(length[i]);
            }
            lrc ^= length[i];
        }
        int size = (length[0] << 8) | length[1];
        for (int i = 0; i < size; i++) {
            int b = readByte(deadline);
            if (b < 0) {
                return readError(b);
            }
            lrc ^= b;
            packet.write(b);
        }
        int etx = readByte(deadline);
        if (etx < 0) {
            return readError(etx);
        }
        if (etx != ETX) {
            return DecodeStates.PACKET_ERROR;
        }
        int check = readByte(deadline);
        if (check < 0) {
            return readError(check);
        }
        return (lrc ^ ETX) == check ? DecodeStates.OK : DecodeStates.CRC_ERROR;
    }

    private DecodeStates readError(int b) {
        return b == NO_DATA ? DecodeStates.TIMEOUT : DecodeStates.DEVICE_ERROR;
    }

    private static DecodeStates parse(byte[] data, SAParam param) {
        param.clear();
        int position = 0;
        while (position < data.length) {
            if (position + 3 > data.length) {
                return DecodeStates.DATA_LEN_ERROR;
            }
            int id = data[position] & 0xFF;
            int size = ((data[position + 1] & 0xFF) << 8) | (data[position + 2] & 0xFF);
            position += 3;
            if (position + size > data.length) {
                return DecodeStates.DATA_LEN_ERROR;
            }
            if (id >= SAParam.ID.values().length) {
                return DecodeStates.FIELD_ERROR;
            }
            byte[] value = new byte[size];
            System.arraycopy(data, position, value, 0, size);
            param.putBytes(SAParam.ID.valueOf(id), value);
            position += size;
        }
        return DecodeStates.OK;
    }

    /**
     * @return a byte, NO_DATA when the deadline passed, or DEVICE_FAILED. The device returns 0 both
     * for "no data" and for an error; its error code tells them apart.
     */
    private int readByte(long deadline) {
        while (true) {
            int count = device.read(one);
            if (count > 0) {
                return one[0] & 0xFF;
            }
            IDevice.ErrorNetwork error = device.getError();
            if (error != IDevice.ErrorNetwork.TIMEOUT && error != IDevice.ErrorNetwork.OK) {
                logger.e(name + " read error " + error + " " + device.getErrorDescription());
                return DEVICE_FAILED;
            }
            if (isCancelled() || System.currentTimeMillis() >= deadline) {
                return NO_DATA;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                cancel();
            }
        }
    }

    private static long deadline(Integer seconds) {
        return System.currentTimeMillis() + (seconds != null ? seconds : 0) * 1000L;
    }

    /* *********************************************************************
     * Frames
     */

    /**
     * @return the packet of these fields, STX to LRC
     * @throws IllegalArgumentException when a value or the packet is longer than the LEN field holds
     */
    public static byte[] frame(SAParam param) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (SAParam.ID id : SAParam.ID.values()) {
            byte[] value = param.getBytes(id);
            if (value != null) {
                if (value.length > 0xFFFF) {
                    throw new IllegalArgumentException("Field " + id.getValue() + " is too long");
                }
                data.write(id.getValue());
                data.write(value.length >> 8);
                data.write(value.length);
                data.write(value, 0, value.length);
            }
        }
        int size = data.size();
        if (size > 0xFFFF) {
            throw new IllegalArgumentException("Packet is too long");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.write(size >> 8);
        frame.write(size);
        frame.write(data.toByteArray(), 0, size);
        frame.write(ETX);
        int lrc = 0;
        byte[] bytes = frame.toByteArray();
        for (int i = 1; i < bytes.length; i++) {
            lrc ^= bytes[i] & 0xFF;
        }
        frame.write(lrc);
        return frame.toByteArray();
    }
}
