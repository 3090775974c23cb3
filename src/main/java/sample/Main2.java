/*
 * Starts the application with a Swing MainDialog instead of JavaFX.
 */
package sample;

import sample.swing_ui.MainDialog;

public class Main2 {

    public static void main(String[] args) {
        MainDialog mainDialog = new MainDialog();
        mainDialog.setVisible(true);
    }

}
