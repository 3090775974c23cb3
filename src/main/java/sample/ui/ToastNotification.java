/*
 * Shows JavaFX alert dialogs from any calling thread by queuing their creation on the JavaFX
 * application thread, optionally closing them after a fixed delay. The public methods choose an
 * alert type and title, then delegate to one shared builder that reads the AlertDuration to decide
 * whether to start a close timer.
 */
package sample.ui;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.util.Duration;

public class ToastNotification {

    public static void showAlertDialog(String title, String text, AlertDuration duration) {
        showDialog(Alert.AlertType.INFORMATION, text, duration, title);
    }

    public static void showSuccessDialog(String text, AlertDuration duration) {
        showDialog(Alert.AlertType.INFORMATION, text, duration, "Выполнено");
    }

    private static void showDialog(Alert.AlertType alertType, String text, AlertDuration duration, String title) {
        // Alert creation is deferred to the JavaFX thread, so the dialog appears only after that
        // thread's current work finishes.
        Platform.runLater(() -> {
            Alert alert = new Alert(alertType);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(text);
            // show() does not block, unlike showAndWait(), so the timer below starts right after
            // the dialog opens.
            alert.show();
            if(duration.autoClose){
             // One keyframe fires once at closeTime; for SHORT the alert closes 2500 ms after
             // being shown.
             Timeline timeline = new Timeline(new KeyFrame(
                     Duration.millis(duration.closeTime),
                     ae -> alert.close()));
             timeline.play();
            }
        });
    }

    public static void showFailDialog(String text, AlertDuration duration) {
        showDialog(Alert.AlertType.ERROR, text, duration, "Ошибка");
    }

    public static void createConfirmDialog(String text) {

        Platform.runLater(() -> {

            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Подтверждение");
            alert.setHeaderText(null);
            alert.setContentText(text);
            // The chosen button is never read here, because show() returns no result.
            alert.show();
        });
    }

    public enum AlertDuration {
        LONG (5_000),
        SHORT (2_500),
        INFINITE();
        private final int closeTime;
        private final boolean autoClose;

        /**
         * Constants given a time always auto-close after that many milliseconds.
         */
        AlertDuration(int closeTime) {
            this.closeTime = closeTime;
            this.autoClose = true;
        }

        // Stays open until the user closes it
        AlertDuration () {
            this.closeTime = 0;
            this.autoClose = false;
        }
    }

}
