/*
 * Shows device connection settings as a read-only Swing table and converts them to and from lists
 * of string maps keyed by column name. loadDevices fills the table model, filling in defaults for
 * missing keys, and getDeviceMaps reads it back while dropping empty cells and rows without a
 * terminal number. Rows change only through the buttons: a modal dialog built fresh on each add or
 * edit click, or a confirmed removal of the selected row. Position in COLUMNS is the shared
 * contract: COLUMN_HEADERS, the width array, each row array and every numeric column index in
 * cellValue calls must use the same order.
 */
package ru.galtatra.dccontrol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import ru.galtatra.util.Utils;

/**
 * Таблица устройств (terminal configurations) с возможностью добавить, изменить, удалить.
 * При добавлении позволяет выбирать тип соединения COM или IP.
 * Значения не хардкожены — берутся из данных, переданных в loadDevices().
 * Кнопка "Добавить" всегда доступна — таблица может пополняться с нуля.
 */
public class DevicesTablePanel extends JPanel {

    // Ключи колонок
    static final String COL_TERMINAL_ID   = "TERMINAL_ID";
    static final String COL_CONNECTION    = "CONNECTION_TYPE";
    static final String COL_DEVICES_TYPE  = "DEVICES_TYPE";
    static final String COL_PORT          = "CONNECTION_PORT";
    static final String COL_BAUDRATE      = "CONNECTION_BAUDRATE";
    static final String COL_IPADDRESS     = "IPADDRESS";
    static final String COL_TIMEOUT       = "EXCHANGE_TIMEOUT";
    static final String COL_IPADDRESSGUI  = "IPADDRESSGUI";

    /**
     * Map keys in table column order; getDeviceMaps pairs COLUMNS[col] with model column col, so
     * reordering this array without COLUMN_HEADERS and the row arrays would store values under the
     * wrong keys.
     */
    private static final String[] COLUMNS = {
        COL_TERMINAL_ID, COL_CONNECTION, COL_DEVICES_TYPE,
        COL_PORT, COL_BAUDRATE, COL_IPADDRESS, COL_TIMEOUT, COL_IPADDRESSGUI
    };

    /**
     * Visible titles, one per entry of COLUMNS in the same order; the model takes its column
     * count, eight, from this array.
     */
    private static final String[] COLUMN_HEADERS = {
        "Номер терминала", "Тип соединения", "Тип устройства",
        "COM-порт", "Скорость", "IP адрес", "Таймаут", "IP GUI"
    };

    /**
     * The only two connection types the dialog offers; any value other than COM is treated as IP
     * when deciding which fields to show.
     */
    private static final String CONN_COM = "COM";
    private static final String CONN_IP  = "IP";

    /**
     * Fixed choices for the baud-rate combo box, which is not editable, so a rate can be picked
     * only from this list.
     */
    private static final String[] BAUDRATES = {"9600", "19200", "38400", "57600", "115200", "230400"};

    /**
     * Single source of row data; every read and write goes through this model by numeric column
     * index, never through the JTable view.
     */
    private final DefaultTableModel tableModel;
    private final JTable table;

    /**
     * Builds the table, its scroll pane and the three action buttons; no rows exist until
     * loadDevices or an add fills the model.
     */
    public DevicesTablePanel() {
        setLayout(new BorderLayout(0, 4));
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "Список устройств",
                TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Segoe UI", Font.PLAIN, 12)));

        // Модель таблицы — все ячейки только для чтения (редактирование через диалог)
        tableModel = new DefaultTableModel(COLUMN_HEADERS, 0) {
            // Rejecting in-place edits keeps the dialog and addDeviceFromFields as the only ways
            // to change values.
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };

        table = new JTable(tableModel);
        table.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        table.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
        table.setRowHeight(24);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With auto-resize off the columns keep the preferred widths below and the scroll pane
        // scrolls horizontally instead of squeezing them.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setGridColor(new Color(220, 220, 220));
        table.setShowGrid(true);

        // Ширина колонок
        int[] widths = {120, 110, 100, 90, 90, 145, 70, 145};
        // The loop bound is widths.length, so this array must keep exactly one entry per column; a
        // ninth entry would ask for a column that does not exist.
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(870, 140));
        scrollPane.setMinimumSize(new Dimension(400, 90));
        add(scrollPane, BorderLayout.CENTER);

        // ── Кнопки управления ────────────────────────────────────────────
        JButton btnAdd    = new JButton("Добавить");
        JButton btnEdit   = new JButton("Изменить");
        JButton btnRemove = new JButton("Удалить");

        Font btnFont = new Font("Segoe UI", Font.PLAIN, 12);
        Dimension btnSize = new Dimension(110, 26);
        // Gives all three buttons the same font and fixed size so they line up across the two flow
        // panels.
        for (JButton btn : new JButton[]{btnAdd, btnEdit, btnRemove}) {
            btn.setFont(btnFont);
            btn.setPreferredSize(btnSize);
        }

        // A null row index tells showAddEditDialog to create a new row instead of overwriting one.
        btnAdd.addActionListener(e -> showAddEditDialog(null));
        btnEdit.addActionListener(e -> {
            // getSelectedRow returns -1 with no selection; that case gets a warning, and only a
            // real index reaches the dialog as editRow.
            int row = table.getSelectedRow();
            if (row < 0) {
                JOptionPane.showMessageDialog(this,
                        "Выберите устройство в таблице для редактирования.",
                        "Нет выбора", JOptionPane.WARNING_MESSAGE);
                return;
            }
            showAddEditDialog(row);
        });
        btnRemove.addActionListener(e -> removeSelectedDevice());

        // Add and Edit sit on the left and Remove on the right, split by the BorderLayout of
        // btnPanel.
        JPanel btnLeft  = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        btnLeft.setOpaque(false);
        btnLeft.add(btnAdd);
        btnLeft.add(btnEdit);

        JPanel btnRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        btnRight.setOpaque(false);
        btnRight.add(btnRemove);

        JPanel btnPanel = new JPanel(new BorderLayout());
        btnPanel.setBackground(Color.WHITE);
        btnPanel.setBorder(BorderFactory.createEmptyBorder(4, 2, 2, 2));
        btnPanel.add(btnLeft,  BorderLayout.WEST);
        btnPanel.add(btnRight, BorderLayout.EAST);

        add(btnPanel, BorderLayout.SOUTH);
    }

    // ── Данные ───────────────────────────────────────────────────────────

    /**
     * Загрузить устройства в таблицу.
     * Отсутствующие ключи заменяются значениями по умолчанию.
     */
    public void loadDevices(List<Map<String, String>> deviceMaps) {
        // Existing rows are always cleared first, so a null or empty list leaves an empty table.
        tableModel.setRowCount(0);
        if (deviceMaps == null) return;
        for (Map<String, String> device : deviceMaps) {
            // Missing keys take defaults, so a map holding only TERMINAL_ID=5 becomes the row 5,
            // COM, TERMINAL, "", 115200, "", 0, "". Empty fields that getDeviceMaps dropped come
            // back this way, so an IP device saved without a baud rate reloads showing 115200.
            tableModel.addRow(new Object[]{
                device.getOrDefault(COL_TERMINAL_ID,  ""),
                device.getOrDefault(COL_CONNECTION,   CONN_COM),
                device.getOrDefault(COL_DEVICES_TYPE, "TERMINAL"),
                device.getOrDefault(COL_PORT,         ""),
                device.getOrDefault(COL_BAUDRATE,     "115200"),
                device.getOrDefault(COL_IPADDRESS,    ""),
                device.getOrDefault(COL_TIMEOUT,      "0"),
                device.getOrDefault(COL_IPADDRESSGUI, "")
            });
        }
    }

    /**
     * Добавить устройство в таблицу напрямую из формы (без диалога).
     * Если terminalId пустой — показываем сообщение об ошибке и выходим.
     */
    public void addDeviceFromFields(String terminalId, String connType,
                                    String devicesType, String port,
                                    String baudrate, String ipAddress,
                                    String timeout, String ipAddressGui) {
        // Only the terminal number is checked; the other arguments are not validated and a null
        // one is replaced by the same default loadDevices uses.
        if (terminalId == null || terminalId.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Введите Номер терминала (TERMINAL_ID) в поле ниже перед добавлением.",
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The terminal number is trimmed before storage, while the other values are stored as
        // given, surrounding spaces included; cellValue trims them when they are read back.
        tableModel.addRow(new Object[]{
            terminalId.trim(),
            connType    != null ? connType    : CONN_COM,
            devicesType != null ? devicesType : "TERMINAL",
            port        != null ? port        : "",
            baudrate    != null ? baudrate    : "115200",
            ipAddress   != null ? ipAddress   : "",
            timeout     != null ? timeout     : "0",
            ipAddressGui != null ? ipAddressGui : ""
        });
    }

    /**
     * Собрать данные устройств: строки без номера терминала пропускаются,
     * пустые значения в результат не включаются.
     */
    public List<Map<String, String>> getDeviceMaps() {
        // Ends any active cell edit before reading the model, so a value still being typed would
        // be committed first.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            // Rows with an empty terminal number, which loadDevices can bring in from a map
            // without TERMINAL_ID, are left out of the result.
            String terminalId = cellValue(row, 0);
            if (terminalId.isEmpty()) continue;
            Map<String, String> device = new LinkedHashMap<>();
            for (int col = 0; col < COLUMNS.length; col++) {
                String val = cellValue(row, col);
                // Only non-empty values become keys; an IP row with port and baud rate "" yields a
                // map without CONNECTION_PORT and CONNECTION_BAUDRATE, while timeout "0" is kept
                // because it is not empty.
                if (!val.isEmpty()) {
                    device.put(COLUMNS[col], val);
                }
            }
            result.add(device);
        }
        return result;
    }

    /**
     * Builds the full map list to answer, so a table whose rows all lack a terminal number counts
     * as having no devices.
     */
    public boolean hasDevices() {
        return !getDeviceMaps().isEmpty();
    }

    /**
     * Removes all rows at once; there is no confirmation, unlike removing a single row.
     */
    public void clearDevices() {
        tableModel.setRowCount(0);
    }

    // ── Диалог добавления / изменения ────────────────────────────────────

    /**
     * Показать диалог для добавления нового устройства (editRow == null)
     * или редактирования существующего (editRow — индекс строки).
     */
    private void showAddEditDialog(Integer editRow) {
        // editRow is both the mode switch and the model row to overwrite; it is read again when OK
        // is pressed, after the modal dialog has been shown.
        boolean isEdit = editRow != null;

        // The dialog is modal and owned by the panel's window, using the JDialog constructor that
        // matches whether that window is a Frame or a Dialog.
        Window owner = SwingUtilities.getWindowAncestor(this);
        JDialog dialog = owner instanceof Frame
                ? new JDialog((Frame) owner, isEdit ? "Изменить устройство" : "Новое устройство", true)
                : new JDialog((Dialog) owner, isEdit ? "Изменить устройство" : "Новое устройство", true);

        // Closing with the window button disposes the dialog like Cancel does, so nothing is
        // written to the model.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);

        // ── Поля формы ───────────────────────────────────────────────────
        JTextField tfTerminalId = new JTextField(16);

        JComboBox<String> cbConnection = new JComboBox<>(new String[]{CONN_COM, CONN_IP});

        // Метки и поля, которые показываются/скрываются в зависимости от типа соединения
        JLabel lblCom  = formLabel("COM-порт:");
        JLabel lblBaud = formLabel("Скорость (baud):");
        // The port list is editable, so a port not in the preset list can be typed in or restored
        // from a row.
        JComboBox<String> cbComPort = buildComPortComboBox();
        JComboBox<String> cbBaudrate = new JComboBox<>(BAUDRATES);
        // 115200 is the starting rate for a new device, matching the loadDevices default.
        cbBaudrate.setSelectedItem("115200");

        JLabel lblIp = formLabel("IP-адрес (host:port):");
        JTextField tfIpAddress = new JTextField("", 20);

        JLabel lblIpGui = formLabel("IP GUI (host:port):");
        JTextField tfIpGui = new JTextField("", 20);

        JLabel lblTimeout = formLabel("Таймаут (мс):");
        JTextField tfTimeout = new JTextField("0", 8);

        // Заполняем данными при редактировании
        if (isEdit) {
            // Column indexes here follow COLUMNS: 0 terminal, 1 connection, 3 port, 4 baud, 5 IP,
            // 6 timeout, 7 IP GUI; column 2, the device type, has no field in the form.
            tfTerminalId.setText(cellValue(editRow, 0));
            String conn = cellValue(editRow, 1);
            cbConnection.setSelectedItem(conn.isEmpty() ? CONN_COM : conn);
            // Because the port box is editable, setSelectedItem shows the stored port even when it
            // is not in the preset list, and an empty cell shows an empty port.
            cbComPort.setSelectedItem(cellValue(editRow, 3));
            String baud = cellValue(editRow, 4);
            // The baud box is not editable, so a stored rate missing from BAUDRATES leaves the
            // 115200 selected above.
            cbBaudrate.setSelectedItem(baud.isEmpty() ? "115200" : baud);
            tfIpAddress.setText(cellValue(editRow, 5));
            tfTimeout.setText(cellValue(editRow, 6));
            tfIpGui.setText(cellValue(editRow, 7));
        }

        // Visibility is set once from the starting selection and again on each change, so an
        // edited IP row opens with the COM fields hidden.
        boolean isCom = CONN_COM.equals(cbConnection.getSelectedItem());
        setComFieldsVisible(lblCom, cbComPort, lblBaud, cbBaudrate, isCom);
        setIpFields(lblIp, tfIpAddress, !isCom);

        cbConnection.addActionListener(e -> {
            boolean com = CONN_COM.equals(cbConnection.getSelectedItem());
            setComFieldsVisible(lblCom, cbComPort, lblBaud, cbBaudrate, com);
            setIpFields(lblIp, tfIpAddress, !com);
            // Repacking resizes the dialog to fit the rows that are now shown or hidden.
            dialog.pack();
        });

        // ── Компоновка полей ─────────────────────────────────────────────
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(Color.WHITE);
        formPanel.setBorder(BorderFactory.createEmptyBorder(12, 18, 6, 18));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill   = GridBagConstraints.HORIZONTAL;

        // Each call places a label in column 0 and its field in column 1 of the next grid row;
        // hidden components keep their grid row but take no space.
        int row = 0;
        addFormRow(formPanel, c, row++, formLabel("Номер терминала:"), tfTerminalId);
        addFormRow(formPanel, c, row++, formLabel("Тип соединения:"), cbConnection);
        addFormRow(formPanel, c, row++, lblCom, cbComPort);
        addFormRow(formPanel, c, row++, lblBaud, cbBaudrate);
        addFormRow(formPanel, c, row++, lblIp, tfIpAddress);
        addFormRow(formPanel, c, row++, lblIpGui, tfIpGui);
        addFormRow(formPanel, c, row,   lblTimeout, tfTimeout);

        // ── Кнопки OK / Отмена ───────────────────────────────────────────
        JButton btnOk     = new JButton(isEdit ? "Сохранить" : "Добавить");
        JButton btnCancel = new JButton("Отмена");
        for (JButton btn : new JButton[]{btnOk, btnCancel}) {
            btn.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            btn.setPreferredSize(new Dimension(110, 28));
        }

        // OK validates only that the terminal number is not blank; on failure the dialog stays
        // open with its contents.
        btnOk.addActionListener(e -> {
            String tid = tfTerminalId.getText().trim();
            if (tid.isEmpty()) {
                JOptionPane.showMessageDialog(dialog,
                        "Укажите номер терминала (TERMINAL_ID).",
                        "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Fields of the unselected connection type are written as empty, so switching a row
            // from COM to IP clears its port and baud rate, and getDeviceMaps then leaves those
            // keys out.
            boolean com = CONN_COM.equals(cbConnection.getSelectedItem());
            String connType  = com ? CONN_COM : CONN_IP;
            String port      = com ? (String) cbComPort.getSelectedItem() : "";
            String baudrate  = com ? (String) cbBaudrate.getSelectedItem() : "";
            String ipAddr    = com ? "" : tfIpAddress.getText().trim();
            // The IP GUI field is always visible and always saved, whatever the connection type.
            String ipGui     = tfIpGui.getText().trim();
            // A blank timeout becomes "0"; any other text is stored as typed, with no numeric
            // check.
            String timeout   = tfTimeout.getText().trim().isEmpty() ? "0" : tfTimeout.getText().trim();

            // The order must match COLUMNS. A new device is written as TERMINAL; an edited row keeps
            // the type loadDevices brought in.
            Object[] rowData = {tid, connType, isEdit ? cellValue(editRow, 2) : "TERMINAL", port, baudrate, ipAddr, timeout, ipGui};

            // Editing overwrites all columns of the same row in place, so the row keeps its
            // position and selection.
            if (isEdit) {
                for (int col = 0; col < rowData.length; col++) {
                    tableModel.setValueAt(rowData[col], editRow, col);
                }
            } else {
                tableModel.addRow(rowData);
                // A new row is always appended last, then selected and scrolled into view.
                int newRow = tableModel.getRowCount() - 1;
                table.setRowSelectionInterval(newRow, newRow);
                table.scrollRectToVisible(table.getCellRect(newRow, 0, true));
            }
            // Dispose closes the modal dialog and ends the setVisible call that opened it.
            dialog.dispose();
        });

        btnCancel.addActionListener(e -> dialog.dispose());

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
        btnPanel.setBackground(Color.WHITE);
        btnPanel.add(btnCancel);
        btnPanel.add(btnOk);

        dialog.setLayout(new BorderLayout());
        dialog.getContentPane().setBackground(Color.WHITE);
        dialog.add(formPanel, BorderLayout.CENTER);
        dialog.add(btnPanel,  BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /** Удалить выбранное устройство с подтверждением */
    private void removeSelectedDevice() {
        // Removal uses the selected view row as the model row; this matches because the table has
        // no sorter or filter.
        int row = table.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this,
                    "Выберите устройство в таблице для удаления.",
                    "Нет выбора", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The prompt names the device by its trimmed terminal number from column 0.
        int confirm = JOptionPane.showConfirmDialog(this,
                "Удалить устройство " + cellValue(row, 0) + "?",
                "Подтверждение", JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the prompt, leaves the row unchanged.
        if (confirm == JOptionPane.YES_OPTION) {
            tableModel.removeRow(row);
        }
    }

    // ── Вспомогательные методы ───────────────────────────────────────────

    private String cellValue(int row, int col) {
        // Null cells read as "" and all values are trimmed, so "  " and null both count as empty
        // to the checks that call this.
        Object val = tableModel.getValueAt(row, col);
        return (val == null) ? "" : val.toString().trim();
    }

    private static JLabel formLabel(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        // A fixed preferred width keeps all form labels the same width in the grid's first column.
        lbl.setPreferredSize(new Dimension(190, 26));
        return lbl;
    }

    private static void addFormRow(JPanel panel, GridBagConstraints c, int row,
                                    JComponent label, JComponent field) {
        // The label column gets weight 0 and the field column weight 1, so extra dialog width goes
        // only to the fields; the shared constraints object is overwritten on each call.
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        panel.add(label, c);
        c.gridx = 1; c.weightx = 1;
        panel.add(field, c);
    }

    /**
     * Port and baud rate are always shown or hidden together, as the COM group.
     */
    private static void setComFieldsVisible(JLabel lbl, JComboBox<?> cb,
                                             JLabel lblB, JComboBox<?> cbB,
                                             boolean visible) {
        lbl.setVisible(visible);
        cb.setVisible(visible);
        lblB.setVisible(visible);
        cbB.setVisible(visible);
    }

    /**
     * Hides or shows only the IP address row; the IP GUI row is not part of this group.
     */
    private static void setIpFields(JLabel lblIp, JTextField tfIp, boolean visible) {
        lblIp.setVisible(visible);
        tfIp.setVisible(visible);
    }

    /**
     * Presets depend only on the operating system reported by Utils, not on the ports actually
     * present on the machine.
     */
    private static JComboBox<String> buildComPortComboBox() {
        List<String> ports;
        if (Utils.getOSType() == Utils.OSType.WINDOWS) {
            ports = new ArrayList<>(Arrays.asList(
                    "COM1", "COM2", "COM3", "COM4",
                    "COM5", "COM6", "COM7", "COM8",
                    "COM9", "COM10"));
        } else {
            ports = new ArrayList<>(Arrays.asList(
                    "/dev/ttyS0", "/dev/ttyS1",
                    "/dev/ttyUSB0", "/dev/ttyUSB1",
                    "/dev/ttyACM0", "/dev/ttyACM1"));
        }
        JComboBox<String> cb = new JComboBox<>(ports.toArray(new String[0]));
        // Editable so any port name can be typed; the typed text is what getSelectedItem returns
        // when OK is pressed.
        cb.setEditable(true);
        return cb;
    }
}
