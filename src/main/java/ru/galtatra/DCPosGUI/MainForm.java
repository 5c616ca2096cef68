/*
 * Shows an undecorated Swing dialog described by a DataRequest and reports the user's choice back
 * through a DataResponse. show() is the entry point: it closes any open dialog and stores the
 * request in static state. It then shows a form without waiting (type 1), only closes (type 7), or
 * queues run() on the event thread and polls every 100 ms until a result code appears. run()
 * builds the frame and calls updateComponents, which fills the designer-built panel by matching
 * each child's class and name, labels buttons from a bitmask and starts a one-second countdown. A
 * button, the countdown or window closing writes the shared result code: the button's bit, 16 for
 * timeout or 32 for closed. setConfiguration must be called first, because show, run and close all
 * read the configuration.
 */
package ru.galtatra.DCPosGUI;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.LineBorder;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import ru.galtatra.DCPosGUI.Components.MoveListener;
import ru.galtatra.DCPosGUI.Components.TimeLabel;
import ru.galtatra.DCPosGUI.Components.TitlePane;
import ru.galtatra.DCPosGUI.Components.models.Configuration;
import ru.galtatra.DCPosGUI.Components.models.DataRequest;
import ru.galtatra.DCPosGUI.Components.models.DataResponse;
import ru.galtatra.DCPosGUI.Components.models.DialogInfo;
import ru.galtatra.util.Utils;

/**
 * All dialog state except the components is static, so only one dialog is tracked at a time, and
 * each new instance resets the shared result before its frame is built.
 */
public class MainForm implements Runnable {
    /**
     * Lock shared by run() and close(), so that a frame is never built and torn down at the same
     * time.
     */
    private final static Object obj = new Object();
    private JPanel panelMain;
    private JList listBox;
    private JButton button1;
    private JButton button2;
    private JButton button3;
    private JFormattedTextField textField;
    private JLabel dialogIcon;
    private JLabel timeLabel;
    private JTextPane message;
    private JButton closeButton;
    private static JFrame frame;
    private static String title;
    private static DataRequest request;
    private List<String> buttons;
    private static DialogInfo dialogInfo;
    /**
     * Written on the event thread by buttons, the timer and closing, and read by the thread
     * polling in show(). -1 means no result yet; 1, 2, 4 or 8 is a pressed button, 16 is a timeout
     * and 32 is a close without a button.
     */
    private static AtomicInteger dialogResult = new AtomicInteger(-1);
    /**
     * Extra answer for list dialogs (a one-bit mask of the selected row) and input dialogs (the
     * typed text); show() copies it to the response only when non-empty.
     */
    private static String dialogAddResult = "";
    /**
     * Seconds left on the countdown; the timer decrements it once per tick.
     */
    private static int timeOut = 30;
    private static Timer timer;
    private static Configuration config;
    /**
     * Last window location, kept across dialogs so the next frame opens where the previous one was
     * closed.
     */
    private static Point position;
    /**
     * Indexed by the dialog level in updateComponents; an icon that fails to load is skipped, so
     * later icons move down one index.
     */
    private static List<ImageIcon> icons = new LinkedList<>();
    private static final String PNG_122 = "/122.png";
    private static final String PNG_121 = "/121.png";
    private static final String PNG_129 = "/129.png";
    private static final String PNG_53 = "/53.png";

    static {
        // Load order defines the level-to-icon mapping: position 0 is the fallback for
        // out-of-range levels.
        List<String> iconNames = Arrays.asList("", PNG_122, PNG_121, PNG_129, PNG_53);
        for (String iconName : iconNames) {
            try {
                icons.add(new ImageIcon(MainApplication.class.getResource(iconName)));
            } catch (Exception e) {
            }
        }
        try {
            // Applied once at class load, before any frame exists, so every dialog uses the
            // platform look; a failure is only logged.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public MainForm() {
        $$$setupUI$$$();
        // Resets the shared result so that show()'s polling loop waits for this dialog and not for
        // a code left over from the previous one.
        dialogResult.set(-1);
        dialogAddResult = "";
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Result and extra data are set together under a lock, so the polling thread does
                // not read a new code with stale extra data.
                synchronized (dialogAddResult) {
                    dialogResult.set(getButtonResult(e.getActionCommand()));
                    switch (request.getType()) {
                        case 3:
                            // Encodes the selected row as a bitmask: row 2 gives 1 << 2 = 4, and
                            // no selection (-1) is treated as row 0, giving 1.
                            Integer selectedValue = 1 << (listBox.getSelectedIndex() < 0 ? 0 : listBox.getSelectedIndex());
                            dialogAddResult = selectedValue.toString();
                            break;
                        case 4:
                            dialogAddResult = textField.getText();
                            break;
                    }
                }
                // close() runs after the code is set, so it does not overwrite it with 32; an
                // unknown label sets -1, which close() then turns into 32.
                close();
            }
        };
        button1.addActionListener(actionListener);
        button2.addActionListener(actionListener);
        button3.addActionListener(actionListener);
    }

    public static void show(DataRequest request, DataResponse response) {
        dialogInfo = new DialogInfo(request.getType(), request.getData(), request.getAdata());
        title = "Test DC Pos GIU tool";
        Properties props = System.getProperties();
        props.setProperty("javax.accessibility.assistive_technologies", "");
        // The timeout counts whole seconds, because the timer subtracts one per 1000 ms tick; the
        // configuration gives milliseconds. 30 is the fallback when neither the request nor the
        // configuration gives a positive value.
        if (request.getTimeout() != null && request.getTimeout() > 0)
            setTimeOut(request.getTimeout());
        else
            setTimeOut(config.readTimeoutms > 0 ? config.readTimeoutms / 1000 : 30);
        // Closes any dialog still open before the new request replaces the static one; that old
        // dialog gets 32 if it had no result.
        close();
        MainForm.request = request;
        if (request.getTimeout() != null && request.getTimeout() > 0)
            setTimeOut(request.getTimeout());
        else
            setTimeOut(config.readTimeoutms > 0 ? config.readTimeoutms / 1000 : 30);
        response.setType(request.getType());
        if (request.getType() == 1) {
            // Type 1 is fire-and-forget: the frame is queued and the response gets "0" at once,
            // without waiting for the user.
            EventQueue.invokeLater(new MainForm());
            response.setData("0");
        } else if (request.getType() == 7) {
            // Type 7 only dismisses the current dialog; the response carries the type but no data.
            close();
        } else {
            MainForm form = new MainForm();
            EventQueue.invokeLater(form);
            // Blocks the calling thread until a button, the countdown or a window close sets a
            // code. An interrupt ends the wait early, and the response may then carry -1.
            while (form.getDialogResult() == -1) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // The response data is the numeric code, for example "4" when the button labelled
            // "Отмена" was pressed.
            response.setData(Integer.toString(form.getDialogResult()));
            synchronized (dialogAddResult) {
                if (!Utils.isNullOrEmpty(dialogAddResult))
                    response.setAdata(dialogAddResult);
            }
        }
    }

    public static void close() {
        synchronized (obj) {
            // With no open frame this is a no-op; frame is cleared at the end, so repeated calls,
            // such as the one from the windowClosed listener, do nothing further.
            if (frame != null) {
                if (dialogResult.get() == -1)
                    dialogResult.set(32);
                // Stores the location in the configuration so that run() can place the next dialog
                // there.
                position = frame.getLocation();
                config.positionX = position.x;
                config.positionY = position.y;
                // The closing event is dispatched before dispose, so closing listeners still see a
                // live frame.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                frame.dispose();
                frame = null;
            }
        }
    }

    public static void close(int keyCode) {
        // Only Escape closes the dialog; any other key is ignored.
        if (keyCode == KeyEvent.VK_ESCAPE) {
            close();
        }
    }

    @Override
    public void run() {
        // Runs on the event thread via invokeLater; the lock keeps close() from tearing the frame
        // down while it is being assembled.
        synchronized (obj) {
            frame = new JFrame("New Frame");
            // The frame has no native decorations; the TitlePane and MoveListener below supply the
            // title bar and dragging.
            frame.setUndecorated(true);
            frame.setLayout(new BorderLayout());
            ((JComponent) frame.getContentPane()).setBorder(new LineBorder(Color.BLACK));
            // The title pane is closeable unless the configuration explicitly says false.
            TitlePane titlePane = new TitlePane(dialogInfo.getTitle(), config.closeable != null ? config.closeable : true);
            if (config.fontSize == null) {
                config.fontSize = 14;
            }
            // Font sizes of 9 or less fall back to 14 without changing the stored value: a
            // configured size of 8 is still 8 in the configuration but draws at 14.
            titlePane.setFont(new Font("Courier New", Font.PLAIN, config.fontSize > 9 ? config.fontSize : 14));
            frame.add(titlePane, BorderLayout.NORTH);
            frame.setFont(new Font("Courier New", Font.PLAIN, config.fontSize > 9 ? config.fontSize : 14));
            frame.setAlwaysOnTop(true);
            panelMain.setFont(new Font("Courier New", Font.PLAIN, config.fontSize > 9 ? config.fontSize : 14));
            // A configured position is used only when both coordinates are positive; otherwise the
            // position kept from the last close stays in effect.
            if (config.positionX != null && config.positionX > 0 && config.positionY != null && config.positionY > 0)
                position = new Point(config.positionX, config.positionY);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    super.windowClosed(e);
                    // A window closed by any route other than a button or the timer reports 32.
                    if (dialogResult.get() == -1) {
                        dialogResult.set(32);
                    }
                    close();
                }
            });
            // Add the ability to move the window
            MoveListener listener = new MoveListener(frame);
            titlePane.addMouseListener(listener);
            titlePane.addMouseMotionListener(listener);

            // Create buttons and prepare for updating components
            buttons = getButtons(dialogInfo.getButtons());
            // Must run before the first pack(), because it makes the needed components visible and
            // sets their text, which decides the packed size.
            updateComponents(panelMain, panelMain.getFont(), dialogInfo.getLevel(),
                    dialogInfo.getMessage(), dialogInfo.getText(), dialogInfo.getList(), buttons);

            frame.add(panelMain);
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            // This first pack gives the text pane real sizes for the auto-size check below; the
            // second pack applies any size changes.
            frame.pack();
            if (config.autoSize != null && config.autoSize) {
                int hPlus = 0;
                for (Component c : panelMain.getComponents()) {
                    if (c.getClass().equals(JTextPane.class)) {
                        hPlus = c.getHeight() - c.getFont().getSize();
                        Dimension dimension = c.getPreferredSize();
                        dimension = c.getMinimumSize();
                        // Only a message area more than 1.5 times as tall as it is wide is
                        // reshaped. For a minimum of 100x200: 400 > 300, factor = 2 * 0.75 = 1.5,
                        // and the new minimum is 150x133.
                        if (dimension.height * 2 > dimension.width * 3) {
                            double factor = dimension.height * 1.0 / (dimension.width * 1.0) * 0.75;
                            c.setMinimumSize(new Dimension((int) (dimension.getWidth() * factor), (int) (dimension.height / factor)));
                        }
                    }
                }
            } else if (config.width > 349 && config.height > 253) {
                panelMain.setPreferredSize(new Dimension(config.width, config.height));
                panelMain.setMaximumSize(new Dimension(config.maxWidth, config.maxHeight));
                panelMain.setMinimumSize(new Dimension(350, 260));
            }
            frame.pack();
            frame.setIconImage(null);
            // A remembered location with either coordinate at zero is ignored, and the window is
            // centred instead.
            if ((position != null) && (position.x != 0) && (position.y != 0))
                frame.setLocation(position);
            else
                frame.setLocationRelativeTo(null); // Center the window
            frame.setVisible(true);
        }
    }

    /**
     * Maps a button bitmask to labels in a fixed order (1 OK, 2 Да, 4 Отмена, 8 Нет). For example,
     * 6 gives [Да, Отмена]; with 15 only the first three get a button.
     */
    private static List<String> getButtons(int buttons) {
        List<String> result = new ArrayList<>();
        if ((buttons & 1) == 1)
            result.add("OK");
        if ((buttons & 2) == 2)
            result.add("Да");
        if ((buttons & 4) == 4)
            result.add("Отмена");
        if ((buttons & 8) == 8)
            result.add("Нет");
        return result;
    }

    /**
     * Inverse of getButtons, so a pressed button reports its own bit from the request mask; any
     * other label gives -1.
     */
    private static int getButtonResult(String value) {
        if (value != null) {
            switch (value) {
                case "OK":
                    return 1;
                case "Да":
                    return 2;
                case "Отмена":
                    return 4;
                case "Нет":
                    return 8;
            }
        }
        return -1;
    }

    /**
     * Walks the panel tree and fills each component found by its exact class and, for buttons and
     * labels, by the name set in $$$setupUI$$$; renaming a component there stops it from being
     * updated. Nested panels are handled by recursion.
     */
    private static void updateComponents(JPanel panel, Font font, int level, String message, String inputText, List<String> list, List<String> buttons) {
        for (Component component : panel.getComponents()) {
            if (component.getClass().equals(JTextPane.class)) {
                ((JTextPane) component).setText(message);
                // The read-only message takes the panel background, so it reads as a label.
                component.setBackground(panel.getBackground());
            } else if (component.getClass().equals(JFormattedTextField.class)) {
                // The input field stays hidden unless an input mask is given.
                if (inputText != null) {
                    component.setVisible(true);
                    MaskFormatter formatter;
                    try {
                        // A mask containing ".*" leaves the field unformatted, and an empty mask
                        // throws from getFormat, which is caught and likewise leaves it
                        // unformatted.
                        if (!inputText.contains(".*")) {
                            formatter = new MaskFormatter(getFormat(inputText));
                            ((JFormattedTextField) component).setFormatterFactory(new DefaultFormatterFactory(formatter));
                        }

                    } catch (ParseException e) {
                    }
                }

            } else if (component.getClass().equals(JButton.class)) {
                // Buttons without a name are skipped; only the three named buttons are filled, and
                // each one becomes visible only when a label exists for its position.
                if (component.getName() == null) {
                    continue;
                }
                if (component.getName().equals("button1")) {
                    if (buttons.size() > 0) {
                        component.setVisible(true);
                        ((JButton) component).setText(buttons.get(0));
                    }
                } else if (component.getName().equals("button2")) {
                    if (buttons.size() > 1) {
                        component.setVisible(true);
                        ((JButton) component).setText(buttons.get(1));
                    }
                } else if (component.getName().equals("button3")) {
                    if (buttons.size() > 2) {
                        component.setVisible(true);
                        ((JButton) component).setText(buttons.get(2));
                    }
                }
            } else if (component.getClass().equals(JLabel.class)) {
                if ("timeLabel".equals(component.getName())) {
                    ((JLabel) component).setText(String.format("%02d:%02d", (timeOut % 3600) / 60, (timeOut % 60)));
                    // The timer is static, so the countdown of an earlier dialog is stopped before
                    // a new one starts.
                    if (timer != null)
                        timer.stop();
                    timer = new Timer(1000, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            timeOut--;
                            // When time runs out, the code becomes 16 before close() runs, so
                            // close() keeps it instead of setting 32, and the timer stops
                            // repeating.
                            if (timeOut <= 0) {
                                dialogResult.set(16);
                                timer.setRepeats(false);
                                close();
                            } else
                                ((JLabel) component).setText(String.format("%02d:%02d", (timeOut % 3600) / 60, (timeOut % 60)));
                        }
                    });
                    timer.setRepeats(true);
                    timer.start();
                } else if ("dialogIcon".equals(component.getName())) {
                    // Levels outside the icon list fall back to the first icon.
                    if (icons.size() > level)
                        ((JLabel) component).setIcon(icons.get(level));
                    else
                        ((JLabel) component).setIcon(icons.get(0));
                }
            } else if (component.getClass().equals(JList.class)) {
                ((JList) component).setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                ((DefaultListModel) ((JList) component).getModel()).clear();
                // The list model is cleared first, so an empty list leaves the list hidden and
                // with no rows.
                if (list.size() > 0) {
                    component.setVisible(true);
                    for (String el : list)
                        ((DefaultListModel) ((JList) component).getModel()).addElement(el);
                }
            } else if (component.getClass().equals(JPanel.class)) {
                updateComponents((JPanel) component, font, level, message, inputText, list, buttons);
            }

            // Every visited component, nested panels included, gets the configured font.
            component.setFont(font);
        }
    }

    /**
     * Получение формата для MaskFormatter: '0' — цифра, иначе — буква
     *
     * @param mask маска ввода
     */
    private static String getFormat(String mask) throws ParseException {
        // Builds a MaskFormatter pattern in which '0' becomes '#' (one digit) and any other
        // character becomes 'A' (a letter or digit); for example "00-0" gives "##A#".
        StringBuilder format = new StringBuilder();
        if (Utils.isNullOrEmpty(mask))
            throw new ParseException("Нет данных для маски", 1);
        for (char ch : mask.toCharArray()) {
            if (ch == '0')
                format.append("#");
            else
                format.append("A");
        }
        return format.toString();
    }

    public void setData(TimeLabel data) {
    }

    public void getData(TimeLabel data) {
    }

    public boolean isModified(TimeLabel data) {
        return false;
    }

    /**
     * Reads the shared static code, so it reflects the most recent dialog rather than this
     * instance alone.
     */
    public int getDialogResult() {
        return dialogResult.get();
    }

    /**
     * Takes seconds and takes effect when updateComponents next starts the countdown.
     */
    public static void setTimeOut(int timeOut) {
        MainForm.timeOut = timeOut;
    }

    /**
     * Must be set before show(), run() or close(), each of which reads the configuration without a
     * null check.
     */
    public static void setConfiguration(Configuration config) {
        MainForm.config = config;
    }

    public static Configuration getConfig() {
        return config;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void $$$setupUI$$$() {

        // Builds a 3x3 grid: row 0 holds the icon and the message, row 1 the time label and the
        // list or input field, and row 2 the button panel.
        panelMain = new JPanel();
        panelMain.setLayout(new GridLayoutManager(3, 3, new Insets(10, 10, 10, 10), -1, -1));
        panelMain.setMinimumSize(new Dimension(312, 228));
        panelMain.setName("panelMain");
        panelMain.setOpaque(false);

        dialogIcon = new JLabel();
        // Only a placeholder; updateComponents replaces it with the icon for the dialog level.
        dialogIcon.setIcon(new ImageIcon(getClass().getResource(PNG_122)));
        dialogIcon.setName("dialogIcon");
        panelMain.add(dialogIcon, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null,
                        0, false
                )
        );

        timeLabel = new JLabel();
        timeLabel.setName("timeLabel");
        timeLabel.setText("00:00");
        panelMain.add(timeLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null,
                0, false));

        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 10, 0), -1, -1));
        panel1.setName("buttonPanel");
        // Nested panel whose three buttons sit in its row 1; updateComponents reaches them by
        // recursing into it.
        panelMain.add(panel1,
                new GridConstraints(2, 2, 1, 1,
                        GridConstraints.ANCHOR_NORTH,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        null, null, null,
                        0, false));
        button1 = new JButton();
        button1.setName("button1");
        button1.setText("Button");
        button1.setVisible(false);
        panel1.add(button1,// button1
                new GridConstraints(1, 0, 1, 1,
                        GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null,
                        null, null, 0, false));

        button2 = new JButton();
        button2.setName("button2");
        button2.setText("Button");
        button2.setVisible(false);
        panel1.add(button2,// button2
                new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED,
                        null, null, null, 0, false));
        button3 = new JButton();
        button3.setName("button3");
        button3.setText("Button");
        button3.setVisible(false);
        panel1.add(button3,// button3
                new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED,
                        null, null, null, 0, false));

        JLabel label1 = new JLabel();
        label1.setText("Label");
        label1.setVisible(false);
        panel1.add(label1,// label1
                new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

        listBox = new JList();
        DefaultListModel defaultListModel1 = new DefaultListModel();
        // Placeholder row; updateComponents clears the model before adding the request's list
        // items.
        defaultListModel1.addElement("RU");
        listBox.setModel(defaultListModel1);
        listBox.setName("listBox");
        listBox.setVisible(false);
        // The list and the input field share cell (1,2); both start hidden, and only the one the
        // request supplies data for is shown.
        panelMain.add(listBox,// list
                new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        null, new Dimension(150, 50), null, 0, false));

        textField = new JFormattedTextField();
        textField.setName("textField");
        textField.setText("");
        textField.setVisible(false);
        panelMain.add(textField,// format text field
                new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1),
                        null, 0, false));

        message = new JTextPane();
        message.setEditable(false);
        message.setText("message");
        // The message pane has no name, so updateComponents finds it by its exact class alone.
        panelMain.add(message, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW,
                        null, new Dimension(150, 50), null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Exposes the designer-built panel, the same one run() places in the frame.
        return panelMain;
    }
    // </editor-fold>
}
