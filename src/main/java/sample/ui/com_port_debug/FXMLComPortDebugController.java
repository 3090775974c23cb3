/*
 * Shows one debug window with a tab for each serial port that RealComPortList finds, and each tab
 * holds a port panel loaded from FXML. Port discovery runs on a background thread, and the tabs
 * are then built on the FX thread through Platform.runLater. The panel controllers are kept in a
 * map keyed by port name, so selecting a tab can look up its panel and rebind its command-history
 * autocompletion. A static field remembers the window shown last, so show() first closes that
 * window's ports before it opens a new window.
 */
package sample.ui.com_port_debug;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import jssc.SerialPortException;

import sample.core.ComPort;
import sample.core.prototype.RealComPortList;
import sample.ui.com_port_debug.com_port_panel.FXMLComPortPanelController;

public class FXMLComPortDebugController implements Initializable{
    public TabPane tabPaneComPorts;

    /**
     * The key is the port name, which is also the tab text, and the selection listener depends on
     * that match to find a panel; a duplicate name replaces the earlier controller.
     */
    private Map<String, FXMLComPortPanelController> controllerMap = new HashMap<>();

    /**
     * Holds only the window opened most recently; show() replaces it and close() clears it.
     */
    private static FXMLComPortDebugController currentDebugController;

    private void updateComPortList(){
        // The old panels close their ports before the map forgets them, since afterwards no
        // reference would remain to close them.
        controllerMap.values().forEach(FXMLComPortPanelController::close);
        controllerMap.clear();
        // Enumerating ports happens off the FX thread, so the window is not held up while the list
        // is built.
        Thread thread = new Thread(()->{
            RealComPortList realComPortList = new RealComPortList();
            ComPort[] comPorts = realComPortList.getComPorts();
            // FXML loading, the map and the tab pane are changed only on the FX thread.
            Platform.runLater(()-> {
                for (ComPort comPort : comPorts) {
                    URL resource = FXMLComPortPanelController.class.getResource("FXMLComPortPanel.fxml");
                    FXMLLoader loader = new FXMLLoader(resource);
                    try {
                        Parent parent = loader.load();
                        FXMLComPortPanelController controller = loader.getController();
                        // setSerialPort opens the port; if it throws, this port gets no map entry
                        // and no tab, and the loop goes on with the next port.
                        controller.setSerialPort(comPort);
                        controllerMap.put(comPort.getName(), controller);
                        Tab tab = new Tab(comPort.getName());
                        tab.setContent(parent);
                        tabPaneComPorts.getTabs().add(tab);
                    } catch (IOException | SerialPortException e) {
                        e.printStackTrace();
                    }
                }
            });
        });
        thread.setName("init comPorts");
        thread.start();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        updateComPortList();
        // Each time the selected tab changes, the new tab's panel refreshes its autocompletion
        // from the shared command history.
        tabPaneComPorts.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            String tabName = newValue.getText();
            if(controllerMap.containsKey(tabName)){
                FXMLComPortPanelController controller = controllerMap.get(tabName);
                controller.rebindHistory();
            }
        });
    }

    private void close() {
        controllerMap.values().forEach(FXMLComPortPanelController::close);
        // An older window closed later must not drop the newer window's record.
        if (currentDebugController == this) {
            currentDebugController = null;
        }
    }

    public static void show() throws IOException {
        // The previous window's ports are released before new ones are opened for the new window.
        if(currentDebugController != null){
            currentDebugController.close();
            currentDebugController = null;
        }
        URL resource = FXMLComPortDebugController.class.getResource("FXMLComPortDebug.fxml");
        FXMLLoader loader = new FXMLLoader(resource);
        Parent parent = loader.load();
        FXMLComPortDebugController controller = loader.getController();
        Scene scene = new Scene(parent);
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.setTitle("Отладка");
        // Closing the window with its close button releases every port opened in it.
        stage.setOnCloseRequest(event -> controller.close());
        stage.show();
        // Recorded only after the stage is shown; close() compares against this field before
        // clearing it.
        currentDebugController = controller;
    }


}
