/*
 * Swing settings panel that edits one shared ServiceParameters object and stores it, with a device
 * table, in an XML configuration file named connector.xml. The constructor looks for configuration
 * files in up to three root folders and their direct subfolders, picks the active file and fills
 * the parameters from it. initComponents must be called afterwards to build the form from those
 * parameters. Handlers move data in one direction each: readConfig and updateInterface carry file
 * contents into the form, while setParameters and saveConfig carry form values back to the file.
 * The static fields configFile, config and parameters hold the active path, the last parsed
 * configuration and the current values, and several handlers replace the parameters object instead
 * of editing it.
 */
package ru.galtatra.dccontrol;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.JAXBException;

import ru.galtatra.common.enums.ConnectionType;
import ru.galtatra.common.enums.PortBaudrate;
import ru.galtatra.common.enums.SwitchState;
import ru.galtatra.common.models.ConfigurationModel;
import ru.galtatra.common.models.DeviceModel;
import ru.galtatra.common.models.TerminalFunctionality;
import ru.galtatra.dccontrol.Utils.RunCommand;
import ru.galtatra.dccontrol.Utils.Serial;
import ru.galtatra.dccontrol.models.FieldsFormatter;
import ru.galtatra.dccontrol.models.IPAddressFormatter;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.resources.ResourceStrings;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;
import ru.galtatra.xml.XMLCommon;

public class SettingsPanel extends javax.swing.JPanel {
    private static final Log logger = Log.getInstance();

    /**
     * Owner window: parent of the modal devices dialog and both file choosers, and receiver of the
     * Close button's action.
     */
    private final MainApplication app;
    /**
     * Localized strings. getResource returns an empty string when this is null, but initComponents
     * and the validation and save dialogs read it directly.
     */
    private ResourceStrings resources;

    /**
     * Fixed file name. It is created when no file is found, used for new config folders, and
     * matched case-insensitively when a config folder is chosen.
     */
    private static final String configFileName = "connector.xml";
    /**
     * Path of the active configuration, read by readConfig and written by saveConfig. It is
     * static, so every instance shares it and it keeps its value between instances. It starts as
     * the bare file name, which resolves against the working directory. changeConfig sets it to
     * null when the chosen folder holds no file.
     */
    private static String configFile = configFileName;
    /**
     * Last configuration parsed by readConfig, and the source for device tables. saveConfig writes
     * a separate Config and leaves this one unchanged, so it reflects the file as last read, not
     * as last saved.
     */
    private static Config config;

    /**
     * Current settings, exposed through getParameters. Load, Default, adding a config and
     * switching config each assign a new object here, so a reference taken earlier keeps pointing
     * at the replaced one.
     */
    private static ServiceParameters parameters;

    /**
     * Set to true by a successful saveConfig; nothing in this class sets it back to false.
     */
    private boolean isSave;

    /**
     * Root folder whose subfolders the config combo lists; new configs are created beneath it and
     * removed from beneath it. The constructor may narrow it to the folder that holds a root-level
     * config file.
     */
    private File configFolder;

    // Панель для управления устройствами
    private DevicesTablePanel devicesTablePanel;

    private javax.swing.JButton jLoadButton;

    private javax.swing.JButton jLoadFromButton;
    private javax.swing.JButton jDefaultButton;
    private javax.swing.JButton jSaveButton;
    private javax.swing.JButton jCloseButton;
    private javax.swing.JButton jUpdaterButton;

    private javax.swing.JCheckBox jFlagFunctionality;
    private javax.swing.JCheckBox jAutoSearchCheckbox;

    private javax.swing.JComboBox<Log.LogLevel> jLogTypeComboBox;
    private javax.swing.JComboBox<SwitchState> jConfirmComboBox;
    private javax.swing.JComboBox<SwitchState> jConfigWatcherComboBox;
    private javax.swing.JComboBox<SwitchState> jIpAddressGUIComboBox;
    private javax.swing.JComboBox<SwitchState> jTripleACKComboBox;
    private javax.swing.JComboBox<SwitchState> jDataControlComboBox;
    private javax.swing.JComboBox<ConnectionType> jConnectionComboBox;

    private javax.swing.JComboBox<String> jBaudrateComboBox;
    private javax.swing.JFormattedTextField jIpAddressTextField1;
    private javax.swing.JFormattedTextField jIpAddressTextField2;
    private javax.swing.JLabel jLogLeveLabel;
    private javax.swing.JLabel jLogPathLabel;
    private javax.swing.JLabel jLogTimeLabel;
    private javax.swing.JLabel jConfigWatcherLabel;
    private javax.swing.JLabel jConfirmOperationLabel;
    private javax.swing.JLabel jPosGuiLabel;
    private javax.swing.JLabel jThreeAckLabel;
    private javax.swing.JLabel jConnectionTypeLabel;
    private javax.swing.JLabel jComportLabel;
    private javax.swing.JLabel jBaudrateLabel;
    private javax.swing.JLabel jIpAddressLabel;
    private javax.swing.JLabel jIpPortLabel;
    private javax.swing.JLabel jDataControlLabel;
    private javax.swing.JLabel jDataControlTimeoutLabel;
    private javax.swing.JLabel jFunctionalityLabel;
    private javax.swing.JLabel jAutoSearchLabel;
    private javax.swing.JLabel jHexFieldsLabel;
    private javax.swing.JTextField jLogPathTextField;
    private javax.swing.JTextField jLogClearTimeTextField;
    private javax.swing.JTextField jDataControlTimeoutTextField;
    private javax.swing.JFormattedTextField jHexTextField;
    private javax.swing.JTextField jComPortTextField; // при запуске под linux
    private javax.swing.JComboBox<String> jComPortComboBox; // при запуске не под linux
    private javax.swing.JToggleButton jToggleButton1;

    // Combo-box для выбора конфигурации
    private JLabel configLabel;
    private JComboBox<String> configCombobox; // здесь отображается список папок с конфигурациями
    private JButton addButton; // добавление конфигурации
    private JButton removeButton; // удаление конфигурации

    // Кнопка для управления несколькими устройствами
    private javax.swing.JButton jDevicesButton;

    /**
     * Every later read or write casts this back to JTextField or JComboBox using the same
     * Utils.getOSType() test that chose it, so the two tests must stay in step.
     */
    private javax.swing.JComponent jComPort; // общий компонент для COM-порта

    /**
     * Finds configuration files and selects the active one, then fills parameters from it. No form
     * is built here, so initComponents must follow. Roots are searched in this order:
     * Utils.getConfigFolder(); then <current folder>/service/config; then <CSINSTALL, or "." when
     * unset>/service/config. The last two are used only when they exist and are not already
     * listed.
     */
    public SettingsPanel(MainApplication app, ResourceStrings resources) {

        // загрузка локализации
        this.resources = resources;
        this.app = app;

        List<File> list = new ArrayList<>();

        configFolder = new File(Utils.getConfigFolder());
        list.add(configFolder);

        // On Windows the log path is set, before any configuration is read, to the log folder
        // beside this config folder; for example <current>/service/config gives
        // <current>/service/log.
        File configFilePath = new File(Utils.getCurrentFolder() + File.separator + "service" + File.separator + "config" + File.separator);
        /*/service/config*/
        if (Utils.getOSType() == Utils.OSType.WINDOWS)
            logger.setLogPath(configFilePath.getParentFile() + File.separator + "log");

        // contains compares with File.equals, that is by path text, so the same folder is not
        // recognised here when it is written differently.
        if (configFilePath.exists() && !list.contains(configFilePath)) list.add(configFilePath);

        //*/service/config*/
        configFilePath = Paths.get(System.getenv("CSINSTALL") == null ? "." : System.getenv("CSINSTALL"), "service", "config").toFile();

        if (configFilePath.exists() && !list.contains(configFilePath)) list.add(configFilePath);

        List<File> pathToConfig = new ArrayList<>();
        // searchConfigFile returns null for a missing folder, and such a folder is skipped.
        // Otherwise its matches from the folder and its direct subfolders are appended in
        // listFiles order, and that order decides the tie-breaks further down.
        for (File file : list) {
            if (file != null) {
                List<File> configFiles = searchConfigFile(file);
                if (configFiles != null) pathToConfig.addAll(configFiles);
            }
        }

        if (pathToConfig.isEmpty()) { // если ничего не нашли ни по одному пути, то создадим пустой файл по пути по умолчанию
            // The path is the text of getConfigFolder() followed directly by the file name; no
            // separator is inserted here.
            File defaultConfigFile = new File(Utils.getConfigFolder() + configFileName);

            // Only a file this call actually creates is added. A file already at that path, a
            // failed create, or an IOException leaves the list empty and leads to the error dialog
            // below.
            if (!defaultConfigFile.exists()) {
                defaultConfigFile.getParentFile().mkdirs();
                try {
                    if (defaultConfigFile.createNewFile())
                        pathToConfig.add(defaultConfigFile);
                } catch (IOException e) {
                    // An IOException is printed to standard output, not written to the log.
                    System.out.println(e.getMessage() + " " + defaultConfigFile.getAbsolutePath());
                }
            }
        }

        // Construction continues after this dialog. The panel still opens with default parameters,
        // and configFile keeps its previous static value.
        if (pathToConfig.isEmpty()) {
            String msg = "Файл " + configFileName  + " не найден.";
            logger.e(msg);
            JOptionPane.showMessageDialog(this, msg, getResource("LoadFileFiledMessage"), JOptionPane.ERROR_MESSAGE);

        }

        // Combo entries: the empty string stands for the root config folder, and each added name
        // is the parent folder of a config file found one level down.
        List<String> parentFolderNames = new ArrayList<>(Arrays.asList(""));
        for (File file : pathToConfig) {
            boolean isNew = true;
            for (File l : list) {
                // A file counts as root-level when its parent equals one of the remaining roots.
                // The first such file narrows the roots to its own folder and makes that folder
                // configFolder, so files found later under other roots become subfolder entries.
                // Example: A/connector.xml, A/site1/connector.xml and B/connector.xml, met in that
                // order, give configFolder A and entries "", "site1" and "B".
                if (l.equals(file.getParentFile())) {
                    isNew = false;
                    break;
                }
            }

            if (isNew)
                parentFolderNames.add(file.getParentFile().getName());
            else {
                list.clear();
                list.add(file.getParentFile());
                configFolder = file.getParentFile();
            }
        }

        // removeItem drops the first empty string and insertItemAt puts it back at index 0, so the
        // root entry comes first and is selected.
        configCombobox = new JComboBox<>(parentFolderNames.toArray(new String[0]));
        configCombobox.removeItem("");
        configCombobox.insertItemAt("", 0);
        configCombobox.setSelectedItem("");

        // Registered after the initial selection, so building the combo does not run changeConfig.
        // From here on, every selection change, including a programmatic setSelectedItem, reaches
        // changeConfig, because JComboBox sends action events for those too.
        configCombobox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                configCombobox(evt);
            }
        });

        // The active file is the one whose parent is a remaining root. The break leaves only the
        // inner loop, so with several roots a match under a later root overrides an earlier one.
        // With no match at all, configFile keeps its previous value.
        try {
            for (File l : list) {
                for (File file : pathToConfig) {
                    if (l.equals(file.getParentFile())) {
                        configFile = file.getAbsolutePath();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Fallback path built the same way as the default file above: folder text followed
            // directly by the name.
            configFile = Utils.getConfigFolder() + configFileName;
            logger.e(e.getMessage());
        }

        // параметры по умолчанию
        parameters = new ServiceParameters();

        // If reading fails, parameters keep the ServiceParameters defaults and config keeps its
        // previous value.
        readConfig(parameters);
    }

    /**
     * Builds every control and seeds it from the current parameters and static config, wires the
     * handlers and lays out the panel. It relies on the constructor having already set parameters
     * and built configCombobox. It ends by showing the updater button, but only when both the
     * updater jar and its launch script are found.
     */
    public void initComponents() {
        setBackground(new java.awt.Color(255, 255, 255));

        jUpdaterButton = new javax.swing.JButton();

        jFlagFunctionality = new javax.swing.JCheckBox();
        jAutoSearchCheckbox = new javax.swing.JCheckBox();

        jLogLeveLabel = new javax.swing.JLabel();
        jLogPathLabel = new javax.swing.JLabel();
        jLogTimeLabel = new javax.swing.JLabel();
        jConfigWatcherLabel = new javax.swing.JLabel();
        jConfirmOperationLabel = new javax.swing.JLabel();
        jPosGuiLabel = new javax.swing.JLabel();
        jThreeAckLabel = new javax.swing.JLabel();
        jDataControlLabel = new javax.swing.JLabel();
        jDataControlTimeoutLabel = new javax.swing.JLabel();
        jConnectionTypeLabel = new javax.swing.JLabel();
        jComportLabel = new javax.swing.JLabel();
        jBaudrateLabel = new javax.swing.JLabel();
        jIpAddressLabel = new javax.swing.JLabel();
        jIpPortLabel = new javax.swing.JLabel();
        jFunctionalityLabel = new javax.swing.JLabel();
        jAutoSearchLabel = new javax.swing.JLabel();
        jHexFieldsLabel = new javax.swing.JLabel();

        // Offers every log level except the first value of Log.LogLevel; for example, values [L0,
        // L1, L2] give a combo of L1 and L2. Setting an item that is not in a non-editable combo
        // leaves its selection unchanged, so a stored first level shows whatever entry is
        // currently selected.
        jLogTypeComboBox = new javax.swing.JComboBox<>(Arrays.copyOfRange(Log.LogLevel.values(), 1, Log.LogLevel.values().length));

        jToggleButton1 = new javax.swing.JToggleButton();
        jLogPathTextField = new javax.swing.JTextField();
        jLogClearTimeTextField = new javax.swing.JTextField();
        jDataControlTimeoutTextField = new javax.swing.JTextField();
        // The switch combos hold SwitchState values mapped to booleans: ON means true and any
        // other value means false, both when the form is seeded and in setParameters.
        jConfirmComboBox = new javax.swing.JComboBox<>(SwitchState.values());
        jConfigWatcherComboBox = new javax.swing.JComboBox<>(SwitchState.values());
        jIpAddressGUIComboBox = new javax.swing.JComboBox<>(SwitchState.values());
        jTripleACKComboBox = new javax.swing.JComboBox<>(SwitchState.values());
        jDataControlComboBox = new javax.swing.JComboBox<>(SwitchState.values());
        jConnectionComboBox = new javax.swing.JComboBox<>(ConnectionType.values());
        // Baud rates are strings here. The form selects String.valueOf(getBaudrate()), and
        // setParameters turns the selected string back into a number with Utils.tryParseInt.
        jBaudrateComboBox = new javax.swing.JComboBox<>(PortBaudrate.getValues());

        jIpAddressTextField1 = new javax.swing.JFormattedTextField(new IPAddressFormatter());
        // The address and port fields accept input only while the stored connection is IP. Later,
        // jComboBox5ItemStateChanged and updateInterface keep this state in step.
        jIpAddressTextField1.setEnabled((parameters.getConnection() == DeviceParameters.Connection.IP));

        jIpAddressTextField2 = new javax.swing.JFormattedTextField();
        jIpAddressTextField2.setEnabled((parameters.getConnection() == DeviceParameters.Connection.IP));

        jHexTextField = new javax.swing.JFormattedTextField(new FieldsFormatter());

        jLoadButton = new javax.swing.JButton();
        jLoadFromButton = new javax.swing.JButton();
        // The load-from-file button is hidden on Android.
        jLoadFromButton.setVisible(Utils.getOSType() != Utils.OSType.ANDROID);
        jDefaultButton = new javax.swing.JButton();
        jSaveButton = new javax.swing.JButton();
        jCloseButton = new javax.swing.JButton();

        // On Linux the port is typed in as a path. On other systems it is picked from the list
        // that Serial.searchCOMPortWindows returns for COM1 to COM10, so the choice is limited to
        // that list.
        if (Utils.getOSType() == Utils.OSType.LINUX) {
            jComPortTextField = new javax.swing.JTextField();
            jComPortTextField.setEnabled((parameters.getConnection() == DeviceParameters.Connection.COM));
            jComPort = jComPortTextField;
        } else {
            List<String> predefinedPorts = Arrays.asList("COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "COM10");
            List<String> allPorts = Serial.searchCOMPortWindows(predefinedPorts);
            jComPortComboBox = new javax.swing.JComboBox<>(allPorts.toArray(new String[0]));
            jComPortComboBox.setEnabled((parameters.getConnection() == DeviceParameters.Connection.COM));
            jComPort = jComPortComboBox;
        }


        configLabel = new JLabel("Конфиг:");
        configLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        configLabel.setPreferredSize(new java.awt.Dimension(100, 25));

        // The config selector combo was created and filled in the constructor; it is only styled
        // and placed here.
        configCombobox.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        configCombobox.setMinimumSize(new java.awt.Dimension(78, 20));
        configCombobox.setPreferredSize(new java.awt.Dimension(156, 21));

        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();

        addButton.setText("+");
        removeButton.setText("-");

        addButton.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 14));
        removeButton.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 14));

        // The + and - buttons create or delete a config subfolder on disk at once, not at Save.
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonAction(evt);
            }
        });

        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeButtonAction(evt);
            }
        });

        // Инициализация табличной панели устройств
        devicesTablePanel = new DevicesTablePanel();
        // The devices table panel is created once and shown in a dialog on demand. Because the
        // same instance is kept, its rows survive between dialogs and saveConfig can read them.
        jDevicesButton = new javax.swing.JButton();
        jDevicesButton.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jDevicesButton.setText("Устройства...");
        jDevicesButton.setMargin(new java.awt.Insets(4, 6, 4, 6));
        jDevicesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showDevicesDialog();
            }
        });

        // Загружаем устройства из конфигурации если они есть
        if (SettingsPanel.config != null && SettingsPanel.config.hasDevices()) {
            // Devices come from the config parsed in the constructor; without a parsed config, or
            // with one that has no devices, the table starts empty.
            devicesTablePanel.loadDevices(SettingsPanel.config.getDeviceMaps());
        }


        jFlagFunctionality.setBackground(new java.awt.Color(255, 255, 255));
        jFlagFunctionality.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jFlagFunctionality.setPreferredSize(new java.awt.Dimension(280, 25));
        jFlagFunctionality.setSelected(parameters.isFlagFunc());
        // Ticking the box creates terminalfunctionality.xml immediately, but the flag itself
        // reaches parameters only when Save runs setParameters.
        jFlagFunctionality.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jFlagFunctionalityChange(evt);
            }
        });

        jAutoSearchCheckbox.setBackground(new java.awt.Color(255, 255, 255));
        jAutoSearchCheckbox.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jAutoSearchCheckbox.setPreferredSize(new java.awt.Dimension(280, 25));
        jAutoSearchCheckbox.setSelected(parameters.isAutoSearch());
        // Unlike the other controls, this box writes into parameters as soon as it changes.
        // setParameters does not read it, and updateInterface does not refresh it.
        jAutoSearchCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jAutoSearchCheckboxChange(evt);
            }
        });

        jFunctionalityLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jFunctionalityLabel.setText(resources.getResourceDictionary().get("FunctionalityLabel"));
        jFunctionalityLabel.setPreferredSize(new java.awt.Dimension(200, 30));

        jAutoSearchLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jAutoSearchLabel.setText(resources.getResourceDictionary().get("AutoSearchLabel"));
        jAutoSearchLabel.setPreferredSize(new java.awt.Dimension(200, 30));

        jHexFieldsLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jHexFieldsLabel.setText(resources.getResourceDictionary().get("HexFieldsLabel"));
        jHexFieldsLabel.setPreferredSize(new java.awt.Dimension(200, 30));

        jUpdaterButton.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jUpdaterButton.setText(resources.getResourceDictionary().get("RunDCUpdater"));
        jUpdaterButton.setMaximumSize(new java.awt.Dimension(120, 25));
        jUpdaterButton.setMinimumSize(new java.awt.Dimension(120, 25));
        jUpdaterButton.setPreferredSize(new java.awt.Dimension(198, 25));
        // Hidden until the updater check at the end of this method finds both files.
        jUpdaterButton.setVisible(false);

        addButton.setBackground(new java.awt.Color(255, 255, 255));
        addButton.setMaximumSize(new java.awt.Dimension(40, 25));
        addButton.setMinimumSize(new java.awt.Dimension(40, 25));
        addButton.setPreferredSize(new java.awt.Dimension(40, 25));

        removeButton.setBackground(new java.awt.Color(255, 255, 255));
        removeButton.setMaximumSize(new java.awt.Dimension(40, 25));
        removeButton.setMinimumSize(new java.awt.Dimension(40, 25));
        removeButton.setPreferredSize(new java.awt.Dimension(40, 25));

        jLogLeveLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jLogLeveLabel.setText(resources.getResourceDictionary().get("LogLeveLabel"));
        jLogLeveLabel.setPreferredSize(new java.awt.Dimension(160, 16));

        jLogPathLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jLogPathLabel.setText(resources.getResourceDictionary().get("LogPathLabel"));
        jLogPathLabel.setPreferredSize(new java.awt.Dimension(160, 16));

        jLogTimeLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jLogTimeLabel.setText(resources.getResourceDictionary().get("LogTimeLabel"));
        jLogTimeLabel.setPreferredSize(new java.awt.Dimension(160, 16));

        jConfigWatcherLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jConfigWatcherLabel.setText(resources.getResourceDictionary().get("ConfigWatcherLabel"));
        jConfigWatcherLabel.setPreferredSize(new java.awt.Dimension(220, 16));

        jConfirmOperationLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jConfirmOperationLabel.setText(resources.getResourceDictionary().get("ConfirmOperationLabel"));
        jConfirmOperationLabel.setPreferredSize(new java.awt.Dimension(160, 16));

        jPosGuiLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jPosGuiLabel.setText(resources.getResourceDictionary().get("PosGuiLabel"));
        jPosGuiLabel.setPreferredSize(new java.awt.Dimension(220, 16));

        jThreeAckLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jThreeAckLabel.setText(resources.getResourceDictionary().get("ThreeAckLabel"));
        jThreeAckLabel.setPreferredSize(new java.awt.Dimension(190, 16));

        jDataControlLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jDataControlLabel.setText(resources.getResourceDictionary().get("DataControlLabel"));
        jDataControlLabel.setPreferredSize(new java.awt.Dimension(190, 16));

        jDataControlTimeoutLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jDataControlTimeoutLabel.setText(resources.getResourceDictionary().get("DataControlTimeoutLabel"));
        jDataControlTimeoutLabel.setPreferredSize(new java.awt.Dimension(190, 16));

        jConnectionTypeLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jConnectionTypeLabel.setText(resources.getResourceDictionary().get("ConnectionTypeLabel"));
        jConnectionTypeLabel.setPreferredSize(new java.awt.Dimension(160, 16));

        jComportLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jComportLabel.setText(resources.getResourceDictionary().get("ComportLabel"));
        jComportLabel.setPreferredSize(new java.awt.Dimension(160, 16));

        jBaudrateLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jBaudrateLabel.setText(resources.getResourceDictionary().get("BaudrateLabel"));
        jBaudrateLabel.setPreferredSize(new java.awt.Dimension(160, 16));

        jIpAddressLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jIpAddressLabel.setText(resources.getResourceDictionary().get("IpAddressLabel"));
        jIpAddressLabel.setPreferredSize(new java.awt.Dimension(160, 16));

        jIpPortLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jIpPortLabel.setText(resources.getResourceDictionary().get("IpPortLabel"));
        jIpPortLabel.setPreferredSize(new java.awt.Dimension(160, 16));

        jLogTypeComboBox.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jLogTypeComboBox.setSelectedItem(parameters.getLogType());
        jLogTypeComboBox.setMinimumSize(new java.awt.Dimension(164, 20));
        jLogTypeComboBox.setPreferredSize(new java.awt.Dimension(242, 21));

        jToggleButton1.setText("...");
        jToggleButton1.setMinimumSize(new java.awt.Dimension(45, 20));
        jToggleButton1.setPreferredSize(new java.awt.Dimension(24, 22));
        jToggleButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton1ActionPerformed(evt);
            }
        });

        jLogPathTextField.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        // An empty stored log path shows a default. On Windows that is the log folder beside
        // configFolder, e.g. <root>/service/config gives <root>/service/log; elsewhere it is
        // Utils.getLogFolder(). setParameters later stores an empty path when the field equals
        // Utils.getLogFolder().
        if (Utils.getOSType() == Utils.OSType.WINDOWS)
            jLogPathTextField.setText(Utils.isNullOrEmpty(parameters.getLogPath()) ? configFolder.getParentFile() + File.separator + "log" : parameters.getLogPath());
        else
            jLogPathTextField.setText(Utils.isNullOrEmpty(parameters.getLogPath()) ? Utils.getLogFolder() : parameters.getLogPath());
        jLogPathTextField.setPreferredSize(new java.awt.Dimension(212, 20));

        jLogClearTimeTextField.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        // Boxed numbers are shown through toString; setParameters parses them back, range-checks
        // the clear time and ignores a timeout that is not positive.
        jLogClearTimeTextField.setText(parameters.getLogClearTime().toString());
        jLogClearTimeTextField.setPreferredSize(new java.awt.Dimension(243, 20));

        jDataControlTimeoutTextField.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jDataControlTimeoutTextField.setText(parameters.getControlSendDataTimeout().toString());
        jDataControlTimeoutTextField.setPreferredSize(new java.awt.Dimension(243, 20));

        jConfirmComboBox.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jConfirmComboBox.setSelectedItem(parameters.isConfirm() ? SwitchState.ON : SwitchState.OFF);
        jConfirmComboBox.setMinimumSize(new java.awt.Dimension(164, 20));
        jConfirmComboBox.setPreferredSize(new java.awt.Dimension(242, 21));

        jConfigWatcherComboBox.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jConfigWatcherComboBox.setSelectedItem(parameters.isConfigWatcher() ? SwitchState.ON : SwitchState.OFF);
        jConfigWatcherComboBox.setMinimumSize(new java.awt.Dimension(164, 20));
        jConfigWatcherComboBox.setPreferredSize(new java.awt.Dimension(242, 21));

        jIpAddressGUIComboBox.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        // Shows ON whenever any GUI address is stored, whatever its value. Saving with ON always
        // stores the fixed address that setParameters uses.
        jIpAddressGUIComboBox.setSelectedItem(parameters.getIpAddressGUI() != null ? SwitchState.ON : SwitchState.OFF);
        jIpAddressGUIComboBox.setMinimumSize(new java.awt.Dimension(164, 20));
        jIpAddressGUIComboBox.setPreferredSize(new java.awt.Dimension(242, 21));

        jTripleACKComboBox.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jTripleACKComboBox.setSelectedItem(parameters.isTripleACK() ? SwitchState.ON : SwitchState.OFF);
        jTripleACKComboBox.setMinimumSize(new java.awt.Dimension(164, 20));
        jTripleACKComboBox.setPreferredSize(new java.awt.Dimension(242, 21));

        jDataControlComboBox.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jDataControlComboBox.setSelectedItem(parameters.isControlSendData() ? SwitchState.ON : SwitchState.OFF);
        jDataControlComboBox.setMinimumSize(new java.awt.Dimension(164, 20));
        jDataControlComboBox.setPreferredSize(new java.awt.Dimension(242, 21));
        // Enables the timeout field only while data control is ON. The listener also runs on
        // programmatic changes such as updateInterface, but only when the selection actually
        // changes.
        jDataControlComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBox6ItemStateChanged(evt);
            }
        });

        jConnectionComboBox.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        // Any stored connection other than COM is shown as Ethernet.
        jConnectionComboBox.setSelectedItem(parameters.getConnection() == DeviceParameters.Connection.COM ? ConnectionType.COM : ConnectionType.Ethernet);
        jConnectionComboBox.setMinimumSize(new java.awt.Dimension(164, 20));
        jConnectionComboBox.setPreferredSize(new java.awt.Dimension(242, 21));
        // The listener is added after the initial selection, so the auto-search controls keep
        // their default enabled state until the connection type first changes.
        jConnectionComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBox5ItemStateChanged(evt);
            }
        });

        jBaudrateComboBox.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        // A stored rate that is not among PortBaudrate.getValues() leaves the combo on its current
        // entry.
        jBaudrateComboBox.setSelectedItem(String.valueOf(parameters.getBaudrate()));
        jBaudrateComboBox.setMinimumSize(new java.awt.Dimension(164, 20));
        jBaudrateComboBox.setPreferredSize(new java.awt.Dimension(242, 21));

        // The stored address is cast to InetSocketAddress. getHostString returns the host name or
        // literal as given, without a reverse lookup.
        jIpAddressTextField1.setText(((InetSocketAddress) parameters.getIpAddress()).getHostString());
        jIpAddressTextField1.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jIpAddressTextField1.setPreferredSize(new java.awt.Dimension(143, 20));

        // The #0 pattern shows plain digits with no grouping, so port 6000 appears as 6000, not
        // 6,000.
        jIpAddressTextField2.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));

        jIpAddressTextField2.setText(String.valueOf(((InetSocketAddress) parameters.getIpAddress()).getPort()));
        jIpAddressTextField2.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jIpAddressTextField2.setPreferredSize(new java.awt.Dimension(143, 20));

        jHexTextField.setText(parameters.getResponseHexFieldsText());
        jHexTextField.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jHexTextField.setPreferredSize(new java.awt.Dimension(243, 20));

        jLoadButton.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        // Load re-reads the active file and discards unsaved edits in the form.
        jLoadButton.setText(resources.getResourceDictionary().get("Load"));
        jLoadButton.setMargin(new java.awt.Insets(4, 6, 4, 6));
        jLoadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLoadFromButton.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        // Load from file imports values from a chosen XML model into the form and parameters; it
        // does not change the active file.
        jLoadFromButton.setText(resources.getResourceDictionary().get("LoadFromFile"));
        jLoadFromButton.setMargin(new java.awt.Insets(4, 6, 4, 6));
        jLoadFromButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLoadFromFileAction(evt);
            }
        });

        jDefaultButton.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        // Default resets the form and clears the device table in memory; the file changes only on
        // Save.
        jDefaultButton.setText(resources.getResourceDictionary().get("Default"));
        jDefaultButton.setMargin(new java.awt.Insets(4, 6, 4, 6));
        jDefaultButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jSaveButton.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        // Save writes only if setParameters accepts the form.
        jSaveButton.setText(resources.getResourceDictionary().get("Save"));
        jSaveButton.setMargin(new java.awt.Insets(4, 6, 4, 6));
        jSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        jCloseButton.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        jCloseButton.setText(resources.getResourceDictionary().get("Close"));
        jCloseButton.setMargin(new java.awt.Insets(4, 6, 4, 6));
        jCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Close is handed to the owner window; nothing is saved on this path.
                app.jButtonActionClose(evt);
            }
        });

        jComPort.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        // The stored port goes into whichever control exists. A combo ignores a value that is not
        // in its list and keeps its current entry.
        if (Utils.getOSType() == Utils.OSType.LINUX)
            ((JTextField) jComPort).setText(parameters.getComPort());
        else
            ((JComboBox<String>) jComPort).setSelectedItem(parameters.getComPort());
        jComPort.setPreferredSize(new java.awt.Dimension(242, 20));

        // Устанавливаем одинаковый размер для кнопок "Устройства" и "Закрыть"
        java.awt.Dimension closeButtonSize = jCloseButton.getPreferredSize();
        java.awt.Dimension devicesButtonSize = jDevicesButton.getPreferredSize();
        // Берем большую ширину
        devicesButtonSize = new java.awt.Dimension(
            Math.max(devicesButtonSize.width, closeButtonSize.width),
            closeButtonSize.height
        );
        // Setting the minimum, preferred and maximum sizes to the same value stops GroupLayout
        // from stretching or shrinking the button, so it matches Close in height and is at least
        // as wide.
        jDevicesButton.setMinimumSize(devicesButtonSize);
        jDevicesButton.setPreferredSize(devicesButtonSize);
        jDevicesButton.setMaximumSize(devicesButtonSize);

        // Horizontal layout: a leading gap of 65 to 90 pixels, then a labels column, a 5-pixel gap
        // and a controls column, with the updater and button rows sharing the same left edge. The
        // flexible gap before Close pushes it to the right, 18 pixels in from the edge. A new row
        // needs its label and its control added to both columns here and to the vertical group
        // below.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(this);
        this.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(65, 65, 90)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                .addComponent(jUpdaterButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                .addComponent(jLoadButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(4, 4, 4)
                                                .addComponent(jLoadFromButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(4, 4, 4)
                                                .addComponent(jDefaultButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(4, 4, 4)
                                                .addComponent(jSaveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(4, 4, 4)
                                                .addComponent(jDevicesButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                                                .addComponent(jCloseButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(18, 18, 18))
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLogTimeLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jConfigWatcherLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jConfirmOperationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jPosGuiLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jThreeAckLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jDataControlLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jDataControlTimeoutLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jConnectionTypeLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jComportLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jBaudrateLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jIpAddressLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jIpPortLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLogPathLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jFunctionalityLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jAutoSearchLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jHexFieldsLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(configLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLogLeveLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addGap(5, 5, 5)
                                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jIpAddressTextField2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jIpAddressTextField1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLogClearTimeTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jIpAddressGUIComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jConfigWatcherComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jConfirmComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jTripleACKComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jDataControlComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jDataControlTimeoutTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jBaudrateComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jConnectionComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jComPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jFlagFunctionality, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jAutoSearchCheckbox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jHexTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                                .addComponent(jLogPathTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jToggleButton1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                                .addComponent(configCombobox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(addButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(removeButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                        .addComponent(jLogTypeComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                                .addGap(30, 30, 60))
        );
        // Vertical layout, top to bottom: log rows; two side-by-side stacks for the switch rows,
        // spaced 12 pixels apart for labels and 7 for controls so that they line up; the
        // connection block; address; port; config selector; check boxes; updater; and the button
        // row.
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLogTypeComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLogLeveLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(3, 3, 3)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLogPathTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLogPathLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jToggleButton1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(1, 1, 1)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLogTimeLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLogClearTimeTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(25, 25, 25)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                .addComponent(jConfigWatcherLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(12, 12, 12)
                                                .addComponent(jConfirmOperationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(12, 12, 12)
                                                .addComponent(jPosGuiLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(12, 12, 12)
                                                .addComponent(jThreeAckLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(12, 12, 12)
                                                .addComponent(jDataControlLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(12, 12, 12)
                                                .addComponent(jDataControlTimeoutLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(7, 7, 7)
                                                .addComponent(jHexFieldsLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        )
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                .addComponent(jConfigWatcherComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(7, 7, 7)
                                                .addComponent(jConfirmComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(7, 7, 7)
                                                .addComponent(jIpAddressGUIComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(7, 7, 7)
                                                .addComponent(jTripleACKComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(7, 7, 7)
                                                .addComponent(jDataControlComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(7, 7, 7)
                                                .addComponent(jDataControlTimeoutTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(7, 7, 7)
                                                .addComponent(jHexTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        )
                                )
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                .addGap(25, 25, 25)
                                                .addComponent(jConnectionTypeLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(13, 13, 13)
                                                .addComponent(jComportLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(12, 12, 12)
                                                .addComponent(jBaudrateLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(14, 14, 14))
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jConnectionComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(5, 5, 5)
                                                .addComponent(jComPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(5, 5, 5)
                                                .addComponent(jBaudrateComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)))
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jIpAddressTextField1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jIpAddressLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(6, 6, 6)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jIpAddressTextField2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jIpPortLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(6, 6, 6)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(configLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(configCombobox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(addButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(removeButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(7, 7, 7)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jFlagFunctionality, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jFunctionalityLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(3, 3, 3)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jAutoSearchCheckbox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jAutoSearchLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(20, 20, 20)
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                        .addComponent(jUpdaterButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addGap(6, 6, 6)
                                )
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLoadButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLoadFromButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jDefaultButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jSaveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jDevicesButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jCloseButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(0, 0, 0))
        );

        // Updater lookup. On Windows, <current>/updater must hold dcupdater.jar and dcupdater.bat;
        // on other systems the current folder must hold dcupdater.jar and a file named dcupdater
        // with no extension. Names are matched case-insensitively.
        String jarFileName = "dcupdater";
        String fileExt = ".jar";
        String scriptExt;

        File currentFolder;

        switch (Utils.getOSType()) {
            case WINDOWS:
                scriptExt = ".bat";
                currentFolder = Paths.get(Utils.getCurrentFolder(), "updater").toFile();
                break;
            case LINUX:
            case ANDROID:
            default:
                currentFolder = Paths.get(Utils.getCurrentFolder()).toFile();
                scriptExt = "";
        }

        if (currentFolder.exists()) {
            // The folder is listed twice, once for each name, and the script is searched for only
            // after the jar has been found.
            Optional<File> result = Stream.of(currentFolder.listFiles())
                    .filter(v -> v.getName().equalsIgnoreCase(jarFileName + fileExt))
                    .findFirst();
            if (result.isPresent()) {
                result = Stream.of(currentFolder.listFiles())
                        .filter(v -> v.getName().equalsIgnoreCase(jarFileName + scriptExt))
                        .findFirst();

                if (result.isPresent()) {
                    File scriptFile = result.get();
                    jUpdaterButton.setVisible(true);
                    jUpdaterButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Runs the found script by its absolute path through
                            // RunCommand.runCommand.
                            String[] script = {scriptFile.getAbsolutePath()};
                            RunCommand.runCommand(script, null, null, false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Replaces config and fills param only when the file can be opened and read. On IOException,
     * or with no config file selected, the error is logged, param keeps its defaults and config
     * keeps its previous value.
     */
    private static void readConfig(IParameters param) {
        try (FileInputStream fis = new FileInputStream(configFile)) {
            // config is assigned before param.fill, so it already holds the new file even if
            // filling then throws.
            config = new Config(fis);
            param.fill(config.getParams());
        } catch (IOException | NullPointerException e) {
            logger.e("Default config" + System.lineSeparator() + e.getMessage());
        }
    }

    /**
     * Shows the shared devices table in a modal dialog owned by app; setVisible blocks until Close
     * or the window's close button disposes it. The table is first detached from any earlier
     * parent, because a Swing component can have only one parent. Reusing the same instance keeps
     * its rows for saveConfig.
     */
    private void showDevicesDialog() {
        // Создаём диалог и добавляем в него панель устройств
        javax.swing.JDialog dialog = new javax.swing.JDialog(app, "Управление устройствами", true);
        dialog.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        dialog.setLayout(new java.awt.BorderLayout(8, 8));
        dialog.setSize(860, 320);
        dialog.setLocationRelativeTo(app);

        // Удаляем панель из текущего контейнера (если есть)
        if (devicesTablePanel.getParent() != null) {
            devicesTablePanel.getParent().remove(devicesTablePanel);
        }

        dialog.add(devicesTablePanel, java.awt.BorderLayout.CENTER);

        // Кнопка закрытия
        javax.swing.JButton btnClose = new javax.swing.JButton("Закрыть");
        btnClose.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        btnClose.addActionListener(e -> dialog.dispose());
        
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        bottomPanel.setBackground(java.awt.Color.WHITE);
        bottomPanel.add(btnClose);
        dialog.add(bottomPanel, java.awt.BorderLayout.SOUTH);

        dialog.setVisible(true);
    }

    /**
     * Writes parameters and the device table to configFile, replacing its contents. Returns false
     * on IOException, or with no config file selected, after logging it; no dialog is shown in
     * that case.
     */
    private boolean saveConfig() {
        // Opening the stream empties the file before the new content is built.
        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            // A fresh Config is written, so only what parameters.get() and the device table supply
            // ends up in the file; nothing else is carried over from its previous contents.
            Config tempConfig = new Config();
            tempConfig.setParams(parameters.get());

            // Сохраняем список устройств из панели DevicesTablePanel (таблица устройств)
            if (devicesTablePanel != null && devicesTablePanel.hasDevices()) {
                // Reached only when the table has rows; with an empty table no device list is set,
                // and the file is written without one.
                tempConfig.setDeviceMaps(devicesTablePanel.getDeviceMaps());
            }

            tempConfig.writeStream(fos);

            isSave = true;
            // The success dialog is modal with no parent window and appears before the log entry
            // is written.
            JOptionPane.showMessageDialog(null, resources.getResourceDictionary().get("GenerationSuccessMessage"),
                    resources.getResourceDictionary().get("SuccessHeader"), JOptionPane.INFORMATION_MESSAGE);
            logger.i("Файл успешно сохранен по следующему пути: " + Paths.get(configFile).toAbsolutePath());

            return true;
        } catch (IOException | NullPointerException e) {
            logger.e("File not found exception. Should never come here.\r\n" + e.getMessage());
            return false;
        }
    }

    /**
     * Collects the files whose name equals configFile, ignoring case, directly in folder and in
     * its immediate subfolders; deeper files are not seen. Returns null when folder does not
     * exist. If listFiles returns null for the folder or for a subfolder, requireNonNull throws,
     * the scan stops, and the matches found so far are returned.
     */
    private List<File> searchConfigFile(File folder) {
        if (folder.exists()) {
            List<File> l = new ArrayList<>();
            try {
                for (File fileEntry : Objects.requireNonNull(folder.listFiles())) {
                    if (fileEntry.isDirectory()) {
                        for (File innerFile : Objects.requireNonNull(fileEntry.listFiles())) {
                            if (innerFile.getName().equalsIgnoreCase(configFile)) {
                                System.out.println(innerFile.getAbsolutePath() + " exists!");
                                l.add(innerFile);
                            }
                        }
                    } else {
                        if (fileEntry.getName().equalsIgnoreCase(configFile)) {
                            System.out.println(fileEntry.getAbsolutePath() + " exists!");
                            l.add(fileEntry);
                        }
                    }
                }
            } catch (NullPointerException nptrE) {
                System.out.println(folder + " doesn't exist!");
            }

            return l;
        }
        return null;
    }

    /**
     * Copies the form into parameters, checks it, and returns false after showing an error dialog.
     * Fields are written in order, so on failure the earlier ones have already changed in
     * parameters while the later ones keep their old values. Nothing is written to disk here.
     */
    private boolean setParameters() {
        parameters.setLogType((Log.LogLevel) jLogTypeComboBox.getSelectedItem());
        parameters.setConfirm(jConfirmComboBox.getSelectedItem() == SwitchState.ON);
        parameters.setConfigWatcher(jConfigWatcherComboBox.getSelectedItem() == SwitchState.ON);
        if (jIpAddressGUIComboBox.getSelectedItem() == SwitchState.ON)
            parameters.setIpAddressGUI(new InetSocketAddress("127.0.0.1", 6000));
        else parameters.setIpAddressGUI(null);

        // The address and port are checked and stored only for Ethernet; with COM the stored
        // address stays as it was.
        if (jConnectionComboBox.getSelectedItem() == ConnectionType.Ethernet) {
            int port = Utils.tryParseInt(jIpAddressTextField2.getText());

            // The host must pass Utils.isInetAddress with ":" as separator, and the port must be
            // between 0 and 65534. For example, 8080 passes and 65535 shows the port error.
            if (!Utils.isInetAddress(jIpAddressTextField1.getText(), ":")) {
                JOptionPane.showMessageDialog(null, resources.getResourceDictionary().get("IpAddressErrorMessage"),
                        resources.getResourceDictionary().get("FormatErrorHeader"), JOptionPane.ERROR_MESSAGE);

                return false;
            } else if (port < 0 || port >= 65535) {
                JOptionPane.showMessageDialog(null, resources.getResourceDictionary().get("IpPortErrorMessage"),
                        resources.getResourceDictionary().get("FormatErrorHeader"), JOptionPane.ERROR_MESSAGE);

                return false;
            } else {
                // InetSocketAddress rejects an out-of-range port with IllegalArgumentException and
                // resolves the host name, which may throw SecurityException; both are reported as
                // an address error.
                try {
                    parameters.setIpAddress(new InetSocketAddress(jIpAddressTextField1.getText(), port));
                } catch (IllegalArgumentException | SecurityException e) {
                    JOptionPane.showMessageDialog(null, resources.getResourceDictionary().get("IpAddressErrorMessage"),
                            resources.getResourceDictionary().get("FormatErrorHeader"), JOptionPane.ERROR_MESSAGE);

                    return false;
                }
            }
        }
        parameters.setTripleACK(jTripleACKComboBox.getSelectedItem() == SwitchState.ON);
        parameters.setControlSendData(jDataControlComboBox.getSelectedItem() == SwitchState.ON);

        // A value that does not come out as a positive number keeps the previous timeout, and no
        // error is shown.
        int controlTimeout = Utils.tryParseInt(jDataControlTimeoutTextField.getText());
        if (controlTimeout > 0) parameters.setControlSendDataTimeout(controlTimeout);
        // Only COM maps to COM; every other type is stored as IP.
        parameters.setConnection(jConnectionComboBox.getSelectedItem() == ConnectionType.COM ? DeviceParameters.Connection.COM : DeviceParameters.Connection.IP);
        // The selected baud string is turned back into a number; the combo offers only
        // PortBaudrate values.
        parameters.setBaudrate(Utils.tryParseInt((String) jBaudrateComboBox.getSelectedItem()));

        // An empty field clears the stored log path, and so does Utils.getLogFolder() exactly. Any
        // other path naming an existing folder is stored.
        // Any other text is replaced in the field by the stored path or the default, with no error
        // shown.
        if (!jLogPathTextField.getText().trim().isEmpty()) {
            File dir = new File(jLogPathTextField.getText());
            if (dir.exists() && dir.isDirectory()) {
                if (!dir.getPath().equals(Utils.getLogFolder()))
                    parameters.setLogPath(jLogPathTextField.getText());
                else
                    parameters.setLogPath("");
            } else
                jLogPathTextField.setText(Utils.isNullOrEmpty(parameters.getLogPath()) ? Utils.getLogFolder() : parameters.getLogPath());
        } else {
            parameters.setLogPath("");
        }

        // Accepted range is 1 to 365. For example, 30 is stored, while 0 or 366 shows an error and
        // returns, leaving the COM port, functionality flag and hex fields below unchanged.
        int logClearTime = Utils.tryParseInt(jLogClearTimeTextField.getText());
        if (logClearTime <= 0 || logClearTime >= 366) {
            JOptionPane.showMessageDialog(null, resources.getResourceDictionary().get("LogClearTimeErrorMessage"),
                    resources.getResourceDictionary().get("FormatErrorHeader"), JOptionPane.ERROR_MESSAGE);

            return false;
        } else {
            parameters.setLogClearTime(logClearTime);
        }


        // On Linux the typed path is stored only if it exists on disk; otherwise the previous port
        // stays and no message is shown. On other systems the selected entry is stored as it is.
        String text = Utils.getOSType() == Utils.OSType.LINUX ? ((JTextField) jComPort).getText() : (String) ((JComboBox<String>) jComPort).getSelectedItem();
        File file = new File(text);

        if (Utils.getOSType() != Utils.OSType.LINUX || file.exists())
            parameters.setComPort(text);


        parameters.setFlagFunc(jFlagFunctionality.isSelected());

        // Empty text stores an empty string; any other text is stored exactly as typed.
        if (!jHexTextField.getText().isEmpty())
            parameters.setResponseHexFields(jHexTextField.getText());
        else {
            parameters.setResponseHexFields("");
            jHexTextField.setText("");
        }


        return true;
    }

    /**
     * Returns the current shared object. Handlers that assign a new one leave an earlier returned
     * reference pointing at the old values.
     */
    public static ServiceParameters getParameters() {
        return parameters;
    }

    private void addButtonAction(ActionEvent evt) {
        addNewItem();
    }

    private void removeButtonAction(ActionEvent evt) {
        removeSelectedItem();
    }

    /**
     * Runs for every action event from the config combo, including those caused by programmatic
     * selection and removal of entries.
     */
    private void configCombobox(ActionEvent evt) {
        changeConfig();
    }

    /**
     * Asks for a folder name, creates configFolder/<name>/connector.xml, selects the new entry and
     * saves the form into it. A cancelled or empty input does nothing, and an existing folder of
     * that name is reused.
     */
    private void addNewItem() {
        String newItem = JOptionPane.showInputDialog("Введите новое значение:");

        if (newItem != null && !newItem.isEmpty()) {
            File newFolder = new File(configFolder + File.separator + newItem);
            if (!newFolder.exists()) {
                if (!newFolder.mkdirs()) {
                    JOptionPane.showMessageDialog(null, "Не удалось создать папку", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // The entry is added before the file is created.
            configCombobox.addItem(newItem);

            File configFileInNewFolder = new File(newFolder, configFileName);
            try {
                // createNewFile returns false when the file already exists, and that is reported
                // as a failure. An IOException is only logged, and the steps below still run.
                if (!configFileInNewFolder.createNewFile()) {
                    JOptionPane.showMessageDialog(null, "Не удалось создать файл", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } catch (IOException e) {
                logger.e(e.getMessage());
            }
            // Selecting the entry fires changeConfig, which reads the new file and refreshes the
            // form and table before the lines below run.
            configCombobox.setSelectedItem(newItem);
            configFile = configFileInNewFolder.getAbsolutePath();

            // Reads again into fresh defaults. setParameters then copies the form into them, and
            // saveConfig writes the result to the new file so that it has content. If validation
            // fails, nothing is written.
            parameters = new ServiceParameters();

            readConfig(parameters);

            if (setParameters()) {
                saveConfig();
                updateInterface();
            }
        }
    }

    /**
     * Deletes the selected config subfolder from disk, removing its direct entries first and then
     * the folder, and then removes its combo entry.
     */
    private void removeSelectedItem() {
        // Пустой пункт соответствует основной папке конфигурации, её не удаляем
        Object selected = configCombobox.getSelectedItem();
        if (selected == null || selected.toString().isEmpty()) {
            return;
        }

        // Only direct entries are deleted, and File.delete removes a folder only when it is empty.
        File tmp = new File(configFolder + File.separator + configCombobox.getSelectedItem().toString());
        for (File fileEntry : Objects.requireNonNull(tmp.listFiles())) {
            fileEntry.delete();
        }
        tmp.delete();

        int selectedIndex = configCombobox.getSelectedIndex();

        // Removing the selected entry moves the selection to a neighbouring entry. The combo
        // reports that as an action event, so changeConfig runs for the new selection.
        if (selectedIndex != -1 && !configCombobox.getSelectedItem().toString().isEmpty()) {
            configCombobox.removeItemAt(selectedIndex);
        }
    }

    /**
     * Activates the config in the folder named by the selected entry; the empty entry means
     * configFolder itself. The file is matched case-insensitively against connector.xml. When
     * found, it becomes configFile and parameters, form and device table are reloaded from it.
     * When not found, the folder and its entry are removed, the root entry is selected, configFile
     * becomes null and the form and table go back to defaults, so a later read or save fails as
     * their comments describe.
     */
    private void changeConfig() {
        File folder = new File(configFolder + File.separator + configCombobox.getSelectedItem().toString());
        File[] files = folder.listFiles();
        String lowercaseName = configFileName.toLowerCase();

        File foundFile = null;
        if (files != null) {
            for (File file : files) {
                if (file.getName().toLowerCase().equals(lowercaseName)) {
                    foundFile = file;
                    break;
                }
            }
        }

        if (foundFile == null) {
            JOptionPane.showMessageDialog(null, "Файл "+configFileName+" не найден в папке " + configCombobox.getSelectedItem().toString());
            removeSelectedItem();
            configCombobox.setSelectedItem("");
            configFile = null;
            // Параметры по умолчанию
            parameters = new ServiceParameters();
            updateInterface();
            if (devicesTablePanel != null) {
                devicesTablePanel.clearDevices();
            }
        } else {
            // Берем ДЦ из выбранной папки
            configFile = foundFile.getAbsolutePath();
            parameters = new ServiceParameters();
            readConfig(parameters);
            updateInterface();
            // If the read failed, config still holds the previously parsed file, and its devices
            // are shown.
            if (devicesTablePanel != null) {
                if (config != null && config.hasDevices()) {
                    devicesTablePanel.loadDevices(config.getDeviceMaps());
                } else {
                    devicesTablePanel.clearDevices();
                }
            }
        }
    }

    /**
     * Pushes parameters into the form. The functionality and auto-search boxes and the hex fields
     * are not refreshed here. The log path is shown as stored, so an empty path leaves the field
     * empty instead of showing the default that initComponents uses.
     */
    private void updateInterface() {
        jLogTypeComboBox.setSelectedItem(parameters.getLogType());
        jConfigWatcherComboBox.setSelectedItem(parameters.isConfigWatcher() ? SwitchState.ON : SwitchState.OFF);
        jConfirmComboBox.setSelectedItem(parameters.isConfirm() ? SwitchState.ON : SwitchState.OFF);
        jIpAddressGUIComboBox.setSelectedItem(parameters.getIpAddressGUI() != null ? SwitchState.ON : SwitchState.OFF);
        jTripleACKComboBox.setSelectedItem(parameters.isTripleACK() ? SwitchState.ON : SwitchState.OFF);
        jDataControlComboBox.setSelectedItem(parameters.isControlSendData() ? SwitchState.ON : SwitchState.OFF);
        jDataControlTimeoutTextField.setText(parameters.getControlSendDataTimeout().toString());
        jConnectionComboBox.setSelectedItem(parameters.getConnection() == DeviceParameters.Connection.COM ? ConnectionType.COM : ConnectionType.Ethernet);
        jBaudrateComboBox.setSelectedItem(String.valueOf(parameters.getBaudrate()));
        jLogPathTextField.setText(parameters.getLogPath());
        jLogClearTimeTextField.setText(parameters.getLogClearTime().toString());
        if (Utils.getOSType() == Utils.OSType.LINUX)
            ((JTextField) jComPort).setText(parameters.getComPort());
        else
            ((JComboBox<String>) jComPort).setSelectedItem(parameters.getComPort());

        // When no address is stored, the address and port fields keep their current text.
        if (parameters.getIpAddress() != null) {
            jIpAddressTextField1.setText(((InetSocketAddress) parameters.getIpAddress()).getHostString());
            jIpAddressTextField2.setText(String.valueOf(((InetSocketAddress) parameters.getIpAddress()).getPort()));
        }

        // Enabled states follow the stored connection; the auto-search controls are left as they
        // are.
        jComPort.setEnabled(parameters.getConnection() == DeviceParameters.Connection.COM);
        jIpAddressTextField1.setEnabled(parameters.getConnection() == DeviceParameters.Connection.IP);
        jIpAddressTextField2.setEnabled(parameters.getConnection() == DeviceParameters.Connection.IP);
    }

    /**
     * Load discards edits in the form and re-reads the active file into fresh defaults. If the
     * read fails, the form shows defaults while the device table shows the devices of the
     * previously parsed config.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        parameters = new ServiceParameters();
        readConfig(parameters);

        updateInterface();
        if (devicesTablePanel != null) {
            if (config != null && config.hasDevices()) {
                devicesTablePanel.loadDevices(config.getDeviceMaps());
            } else {
                devicesTablePanel.clearDevices();
            }
        }
    }

    /**
     * An item listener runs for both the deselected and the selected item, so it runs twice per
     * change. It reads the combo rather than the event, so both runs set the same states.
     * Auto-search is available only for COM.
     */
    private void jComboBox5ItemStateChanged(java.awt.event.ItemEvent evt) {
        jComPort.setEnabled(jConnectionComboBox.getSelectedItem() == ConnectionType.COM);
        jIpAddressTextField1.setEnabled(jConnectionComboBox.getSelectedItem() == ConnectionType.Ethernet);
        jIpAddressTextField2.setEnabled(jConnectionComboBox.getSelectedItem() == ConnectionType.Ethernet);
        jAutoSearchLabel.setEnabled(jConnectionComboBox.getSelectedItem() == ConnectionType.COM);
        jAutoSearchCheckbox.setEnabled(jConnectionComboBox.getSelectedItem() == ConnectionType.COM);
    }

    /**
     * Reads the combo, not the event, so the deselect and select calls end in the same state.
     */
    private void jComboBox6ItemStateChanged(java.awt.event.ItemEvent evt) {
        jDataControlTimeoutTextField.setEnabled(jDataControlComboBox.getSelectedItem() == SwitchState.ON);
    }

    /**
     * Imports values from a user-chosen XML file in the ConfigurationModel format into the current
     * parameters and the form. Only the first device is used. configFile, the device table and the
     * file on disk are not changed, so Save is needed to keep the import.
     */
    private void jButtonLoadFromFileAction(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Выбор директории");
        // The chooser starts in the CSINSTALL folder when that variable is set.
        String cdir = System.getenv("CSINSTALL");
        if (cdir != null) {
            File fileDir = new File(cdir);
            fileChooser.setCurrentDirectory(fileDir);
        }

        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "DC Config file", "xml");
        fileChooser.setFileFilter(filter);

        int result = fileChooser.showOpenDialog(app);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            if (file != null && file.exists() && file.isFile()) {
                try (FileInputStream fs = new FileInputStream(file)) {
                    ConfigurationModel configurationModel = ConfigurationModel.unmarshalFile(fs);
                    if (configurationModel != null && configurationModel.devices != null && !configurationModel.devices.isEmpty()) {
                        DeviceModel dm = configurationModel.devices.get(0);
                        // For COM, the port and baud rate are taken only when present and
                        // positive; otherwise the current values stay. For any other type, the
                        // address is taken and the connection switched to IP only if it parses, so
                        // an invalid address leaves both unchanged.
                        if (dm.connection.type == ConnectionType.COM) {
                            parameters.setConnection(DeviceParameters.Connection.COM);
                            if (dm.connection != null && !Utils.isNullOrEmpty(dm.connection.port))
                                parameters.setComPort(dm.connection.port);
                            if (dm.connection != null && dm.connection.baudrate > 0)
                                parameters.setBaudrate(dm.connection.baudrate);
                        } else {
                            if (Utils.isInetAddress(dm.connection.ipAddres, ":")) {
                                try {
                                    parameters.setIpAddress(Utils.parseInetSocketAddress(dm.connection.ipAddres, ":"));
                                    parameters.setConnection(DeviceParameters.Connection.IP);
                                } catch (RuntimeException | ParseException re) {
                                    logger.e("Parsing error", re);
                                }
                            }
                        }

                        // Log settings are copied without checks; the clear time is range-checked
                        // only later, by setParameters on Save.
                        parameters.setLogType(configurationModel.logConfig.logType);
                        parameters.setLogPath(configurationModel.logConfig.path);
                        parameters.setLogClearTime(configurationModel.logConfig.clearTime);

                        // A missing or invalid GUI address clears the stored one, and the form
                        // then shows OFF.
                        if (dm.guiConfig != null && !Utils.isNullOrEmpty(dm.guiConfig.ipAddress) && Utils.isInetAddress(dm.guiConfig.ipAddress, ":")) {
                            try {
                                parameters.setIpAddressGUI(Utils.parseInetSocketAddress(dm.guiConfig.ipAddress, ":"));
                            } catch (RuntimeException | ParseException re) {
                                logger.e("Parsing error", re);
                            }
                        } else {
                            parameters.setIpAddressGUI(null);
                        }
                        // Wait times and connect timeout are taken only when positive. The form
                        // has no control for them, so they reach the file only through parameters
                        // on Save.
                        if (dm.sa.waitAck > 0)
                            parameters.setWaitACK(dm.sa.waitAck);
                        if (dm.sa.waitPacket > 0)
                            parameters.setWaitPacket(dm.sa.waitPacket);

                        parameters.setConfirm(configurationModel.confirmOperation == SwitchState.ON);

                        if (configurationModel.output.connectTimeOut > 0)
                            parameters.setConnectTimeOut(configurationModel.output.connectTimeOut);

                        parameters.setTripleACK(configurationModel.tripleAck == SwitchState.ON);

                        updateInterface();
                    }
                } catch (Exception e) {
                    // Any exception from parsing or copying is logged. Values set before it stay
                    // in parameters, and because updateInterface is skipped the form still shows
                    // the old values.
                    logger.e(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Default puts fresh parameters and an empty device table in memory only; the file changes on
     * Save.
     */
    private void jButton3ActionPerformed(ActionEvent evt) {
        parameters = new ServiceParameters();
        updateInterface();
        if (devicesTablePanel != null) {
            devicesTablePanel.clearDevices();
        }
    }

    /**
     * Validation comes first, so an invalid form writes nothing, although parameters may already
     * be partly updated.
     */
    private void jButton4ActionPerformed(ActionEvent evt) {
        if (setParameters()) saveConfig();
    }

    private void jToggleButton1ActionPerformed(java.awt.event.ActionEvent evt) { // открытие директории для логов
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Выбор директории");
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        int result = fileChooser.showOpenDialog(app);
        if (result == JFileChooser.APPROVE_OPTION) {
            File dir = fileChooser.getSelectedFile();

            // The chosen path only fills the field; setParameters checks and stores it on Save.
            if (dir.exists() && dir.isDirectory()) {
                jLogPathTextField.setText(fileChooser.getSelectedFile().getPath());
            }
        }
    }


    /**
     * True once any save from this panel has succeeded.
     */
    public boolean isSave() {
        return isSave;
    }

    private void jFlagFunctionalityChange(ActionEvent evt) {
        createTerminalXml();
    }

    /**
     * Writes into the current parameters object, so a later Load, Default or config switch that
     * assigns a new object drops this change.
     */
    private void jAutoSearchCheckboxChange(ActionEvent evt) {
        parameters.setAutoSearch(jAutoSearchCheckbox.isSelected());
    }

    private void createTerminalXml() { // При активации функционала файл создаётся в папке установки, если его ещё нет
        String outputPath = Paths.get(Utils.getInstallFolder(), "terminalfunctionality.xml").toString();

        // Unticking the box leaves any existing file in place. When ticked, a missing file is
        // written with an empty functionality list, then the file is read back and its list logged
        // at debug level, so a file that does not parse shows up as a logged error.
        if (jFlagFunctionality.isSelected()) {
            try {
                File file = new File(outputPath);
                if (!file.exists()) {
                    TerminalFunctionality terminalFunctionality = new TerminalFunctionality();
                    List<String> functionalityList = new ArrayList<>();
                    terminalFunctionality.setFunctionalities(functionalityList);
                    XMLCommon.serializeToXml(terminalFunctionality, outputPath, TerminalFunctionality.class);
                }

                try (InputStream inputStream = new FileInputStream(outputPath)) {
                    TerminalFunctionality deserializedObject = XMLCommon.deserializeXml(inputStream, TerminalFunctionality.class);
                    logger.d("Десериализованный объект: " + deserializedObject.getFunctionalities());
                } catch (JAXBException | IOException e) {
                    logger.e("Ошибка десериализации: " + e.getMessage());
                }

            } catch (JAXBException e) {
                logger.e("Ошибка сериализации: " + e.getMessage());
            }
        }
    }

    /**
     * Localized lookup that works without resources; returns an empty string when resources is
     * null.
     */
    private String getResource(String name){
        if (resources != null) {
            return resources.getResourceDictionary().get(name);
        }
        return "";
    }
}
