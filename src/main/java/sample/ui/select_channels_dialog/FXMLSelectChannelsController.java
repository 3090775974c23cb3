/*
 * Shows a dialog that lists phone numbers as check boxes, all checked at first, and reports the
 * checked ones to an ISelectChannelListener. select() posts showSelectChannelsDialog to the FX
 * thread; that method loads the FXML, fills the list, wires the confirm button and stores the
 * stage so that confirm can close it. The listener hears the result on confirm, or when the user
 * closes the window, or with every phone if the dialog cannot be loaded. Pressing Enter fires
 * confirm.
 */
package sample.ui.select_channels_dialog;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import sample.core.intefaces.IChannelSelector;
import sample.core.intefaces.ISelectChannelListener;

public class FXMLSelectChannelsController implements Initializable, IChannelSelector {

    public VBox vBoxChannels;
    public Button buttonConfirm;
    private Stage stage;

    /**
     * Kept in the same order as the phones array, and getSelectedChannels keeps that order.
     */
    private List<CheckBox> checkBoxList = new ArrayList<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    private void initChannelList(String[] phones){
        for(String phone:phones){
            CheckBox checkBox = new CheckBox(phone);
            checkBox.setSelected(true);
            checkBoxList.add(checkBox);
            vBoxChannels.getChildren().add(checkBox);
        }
    }

    private String[] getSelectedChannels(){
        // Example: with phones {"A","B","C"} and B unchecked, the result is {"A","C"}; with none
        // checked it is an empty array.
        return checkBoxList.stream().filter(CheckBox::isSelected).map(Labeled::getText).toArray(String[]::new);
    }

    private void initConfirmButton(ISelectChannelListener listener){
        buttonConfirm.setOnAction(event -> {
            listener.onSelectChannels(getSelectedChannels());
            // Closing the stage from code does not raise a close request, so the listener is
            // called here only once.
            stage.close();
        });
    }

    public static void showSelectChannelsDialog(ISelectChannelListener listener, String[] phones) throws IOException {
        URL resource = FXMLSelectChannelsController.class.getResource("FXMLSelectChannels.fxml");
        FXMLLoader loader = new FXMLLoader(resource);
        Parent parent = loader.load();
        FXMLSelectChannelsController controller = loader.getController();
        controller.initChannelList(phones);
        controller.initConfirmButton(listener);
        Scene scene = new Scene(parent);
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.show();
        // If the user closes the window instead of confirming, the current selection is still
        // reported.
        stage.setOnCloseRequest(event -> listener.onSelectChannels(controller.getSelectedChannels()));
        stage.setTitle("Выбор каналов модема");
        // Set after the stage is shown; the confirm handler reads it only when clicked.
        controller.stage = stage;
    }

    @Override
    public void select(ISelectChannelListener listener, String[] allPhones) {
        // A Stage has to be created on the FX thread, so the dialog is posted there whichever
        // thread calls select.
        Platform.runLater(()->{
            try {
                showSelectChannelsDialog(listener, allPhones);
            } catch (IOException e) {
                // dialog could not be loaded: fall back to all channels
                listener.onSelectChannels(allPhones);
            }
        });
    }

    public void onKeyPressed(KeyEvent keyEvent) {
        KeyCode keyCode = keyEvent.getCode();
        // Enter works the same as clicking confirm.
        if(keyCode.equals(KeyCode.ENTER)) buttonConfirm.fire();
    }
}
