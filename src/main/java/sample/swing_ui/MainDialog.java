/*
 * Builds the main Swing window. It holds server address, driver port, login and password fields, a
 * button that opens manual channel setup with these values, and a list of COM port names that
 * opens a debug window for the chosen port. The port list is read once when the window is built,
 * and each button press creates a new window.
 */
package sample.swing_ui;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import sample.core.ComPort;
import sample.core.ServerInfo;
import sample.core.prototype.RealComPortList;
import sample.ui.HelpValues;

/**
 * Главное окно Swing: настройки сервера, переход к ручной настройке и к отладке COM-порта.
 */
public class MainDialog extends JFrame {

    public MainDialog() {
        initComponents();
    }

    /**
     * Assigned in initComponents, which the constructor calls, so they are set before the frame is
     * used.
     */
    private JButton jButtonManualSetup;
    private JButton jButtonShowConsole;
    private JComboBox<String> jComboBoxComPorts;
    private JLabel jLabelServerAddress;
    private JLabel jLabelServerPort;
    private JLabel jLabelLogin;
    private JLabel jLabelPassword;
    private JLabel jLabelComPort;
    private JPanel jPanel1;
    private JTextField jTextFieldServerAddress;
    private JTextField jTextFieldServerPort;
    private JTextField jTextFieldLogin;
    private JPasswordField jPasswordField;

    private void initComponents() {

        jPanel1 = new JPanel();
        jLabelServerAddress = new JLabel("Адрес сервера");
        jLabelServerPort = new JLabel("Порт драйвера");
        jLabelLogin = new JLabel("Логин");
        jLabelPassword = new JLabel("Пароль");
        jLabelComPort = new JLabel("COM-порт");
        // Defaults are the local server and driver port 7101.
        jTextFieldServerAddress = new JTextField("localhost");
        jTextFieldServerPort = new JTextField("7101");
        jTextFieldLogin = new JTextField();
        jPasswordField = new JPasswordField();
        // Names are taken once from RealComPortList; ports that appear later show up only in a
        // newly built dialog.
        jComboBoxComPorts = new JComboBox<>(Arrays.stream(new RealComPortList().getComPorts())
                .map(ComPort::getName)
                .toArray(String[]::new));
        jButtonManualSetup = new JButton("Ручная настройка");
        jButtonShowConsole = new JButton("Отладка COM-порта");

        // закрытие главного окна завершает программу
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Приложение настройки модемов");

        // Tooltip texts come from the shared HelpValues constants.
        jTextFieldServerAddress.setToolTipText(HelpValues.ADDRESS_INFO);
        jTextFieldServerPort.setToolTipText(HelpValues.PORT_INFO);
        jTextFieldLogin.setToolTipText(HelpValues.LOGIN_INFO);
        jPasswordField.setToolTipText(HelpValues.PASSWORD_INFO);

        // Method references route each button's action to its handler below.
        jButtonManualSetup.addActionListener(this::jButtonManualSetupActionPerformed);
        jButtonShowConsole.addActionListener(this::jButtonShowConsoleActionPerformed);

        // GroupLayout on the panel, with automatic gaps between components and around the panel
        // edges.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setAutoCreateGaps(true);
        jPanel1Layout.setAutoCreateContainerGaps(true);
        // Two columns: labels on the left, inputs and buttons on the right. The address field
        // prefers 250 pixels of width and, like both buttons, may stretch without limit, which
        // widens the whole right column.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelServerAddress)
                    .addComponent(jLabelServerPort)
                    .addComponent(jLabelLogin)
                    .addComponent(jLabelPassword)
                    .addComponent(jLabelComPort))
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTextFieldServerAddress, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                    .addComponent(jTextFieldServerPort)
                    .addComponent(jTextFieldLogin)
                    .addComponent(jPasswordField)
                    .addComponent(jButtonManualSetup, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jComboBoxComPorts)
                    .addComponent(jButtonShowConsole, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Each row pairs a label with its input on a common baseline, and the inputs keep their
        // preferred height. An unrelated-size gap separates the server block and its button from
        // the COM port block.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelServerAddress)
                    .addComponent(jTextFieldServerAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelServerPort)
                    .addComponent(jTextFieldServerPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelLogin)
                    .addComponent(jTextFieldLogin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelPassword)
                    .addComponent(jPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(jButtonManualSetup)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelComPort)
                    .addComponent(jComboBoxComPorts, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(jButtonShowConsole)
        );

        // pack sizes the frame to the layout's preferred size, so it must come after the panel is
        // added.
        getContentPane().add(jPanel1);
        pack();
    }

    private void jButtonManualSetupActionPerformed(ActionEvent evt) {
        ManualChannelSetup manualChannelSetup = new ManualChannelSetup();
        // The port text is parsed only after checkPort accepts it; on rejection a message is shown
        // and no window opens.
        String portText = jTextFieldServerPort.getText();
        if (!manualChannelSetup.checkPort(portText)) {
            JOptionPane.showMessageDialog(this, "Неверно задан порт драйвера");
            return;
        }
        // ServerInfo gets the address, the parsed port, the login and a String built from the
        // password field's char array.
        manualChannelSetup.setServerInfo(new ServerInfo(jTextFieldServerAddress.getText(),
                Integer.parseInt(portText),
                jTextFieldLogin.getText(),
                new String(jPasswordField.getPassword())));
        // Each click builds and shows a new ManualChannelSetup.
        manualChannelSetup.setVisible(true);
    }

    private void jButtonShowConsoleActionPerformed(ActionEvent evt) {
        // Null when the list is empty, meaning no COM ports were found when the window was built.
        String comPortName = (String) jComboBoxComPorts.getSelectedItem();
        if (comPortName == null) {
            JOptionPane.showMessageDialog(this, "COM-порты не найдены");
            return;
        }
        ComPortDebugPanel comPortDebugPanel = new ComPortDebugPanel();
        // A new ComPort is made from the chosen name.
        comPortDebugPanel.setComPort(new ComPort(comPortName));
        comPortDebugPanel.setVisible(true);
    }
}
