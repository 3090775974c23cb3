package sample;

import javafx.application.Application;
import javafx.stage.Stage;

import sample.settings_master.server_settings.FXMLServerSettingsDialogController;

public class Main extends Application {

    /**
     * Picks which window starts up. Only the JavaFX launch path reads this value.
     */
    WorkRegime workRegime = WorkRegime.NormalModem;

    @Override
    public void start(Stage primaryStage) throws Exception{
        // NormalModem opens the modem setup window, and Delta opens the server settings dialog.
        // The primary stage is not used. The first argument names the regime: Delta or NormalModem.
        getParameters().getRaw().stream().findFirst().map(WorkRegime::valueOf).ifPresent(regime -> workRegime = regime);
        switch (workRegime){
            case NormalModem:
                Controller.show();
                break;
            case Delta:
                FXMLServerSettingsDialogController.show();
                break;
        }
    }


    public static void main(String[] args) {
        launch(args);
    }
}
