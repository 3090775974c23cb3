package sample.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sample.Stands.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.Test;

import sample.Stands;

import sample.core.ServerInfo;
import sample.ui.manual_channels_setup.FXMLManualChannelsSetupController;

/**
 * The JavaFX manual setup window.
 */
public class ManualChannelsSetupTest extends Stands {
    private static final String MOBILE_PHONE = "89990000000";

    /** Cell k of row r (from 0) of the channel grid, below the header row; row -1 is the header row. */
    private static Node cell(GridPane grid, int row, int k) {
        // The grid's children must be the 6 header cells followed by 6 cells per row, in order;
        // e.g. row -1, k 3 gives index 3, and row 2, k 5 gives 6 + 12 + 5 = 23.
        return grid.getChildren().get(6 + 6 * row + k);
    }

    /**
     * After layout, a Labeled's skin puts the displayed, possibly clipped, string into its inner
     * node with style class "text". Comparing that string to getText() therefore fails on any text
     * shortened with "...".
     */
    private static void assertShownInFull(Stage stage, List<Node> texts) throws Exception {
        for (Node text : texts) {
            String[] shown = fx(() -> {
                // Layout is forced first so the skin has computed the displayed text for the
                // current sizes.
                stage.getScene().getRoot().layout();
                return new String[] {((Labeled) text).getText(), ((Text) text.lookup(".text")).getText()};
            });
            assertEquals(shown[0], shown[1]);
        }
    }

    @Test
    public void callShowsOperatorAndCcidAndSaveChecksChannels() throws Exception {
        fx(() -> {
            FXMLManualChannelsSetupController.showManualChannelSetup(new ServerInfo("127.0.0.1", 7101, LOGIN, PASSWORD), null);
            return null;
        });
        Stage stage = waitStage("Ручная настройка модема");
        GridPane grid = node(stage, "gridPaneChannels");
        fxRun(() -> ((Button) stage.getScene().lookup("#buttonRequestChannels")).fire());
        // One row per port: with 2 ports this waits for 6 + 12 = 18 children.
        waitFor(() -> grid.getChildren().size() == 6 + 6 * modemPorts.size(), 20000);
        Map<String, Integer> rows = fx(() -> {
            Map<String, Integer> portRows = new HashMap<>();
            // Rows may come in any order, so each row is keyed by the port name in column 0.
            for (int row = 0; row < modemPorts.size(); row++) portRows.put(((Label) cell(grid, row, 0)).getText(), row);
            return portRows;
        });
        // Together with the child count from the wait, set equality means each port has exactly
        // one row.
        assertEquals(new HashSet<>(modemPorts.values()), rows.keySet());

        // a call from the first modem to the mobile phone
        String caller = PHONES[0];
        int callerRow = rows.get(modemPorts.get(caller));
        // Column 2 holds the call button (child 0) and a second button (child 1); column 3 holds
        // the operator label (child 0) and the CCID label (child 1).
        VBox callControl = fx(() -> (VBox) cell(grid, callerRow, 2));
        VBox info = fx(() -> (VBox) cell(grid, callerRow, 3));
        fxRun(() -> {
            ((TextField) stage.getScene().lookup("#textFieldMobilePhone")).setText(MOBILE_PHONE);
            ((Button) callControl.getChildren().get(0)).fire();
        });
        waitFor(() -> bankLines.contains("phone " + MOBILE_PHONE + ": incoming call from " + caller), 10000);
        // The CCID label fills in only after the call, so it is polled until it starts with
        // "8970".
        waitFor(() -> ((Label) info.getChildren().get(1)).getText().startsWith("8970"), 10000);
        assertEquals(OPERATOR, fx(() -> ((Label) info.getChildren().get(0)).getText()));
        // after layout the headers, the port name, check box, both buttons, operator, CCID and result show in full,
        // not cut to "..."
        List<Node> texts = fx(() -> List.of(cell(grid, -1, 0), cell(grid, -1, 1), cell(grid, -1, 2), cell(grid, -1, 3),
                cell(grid, -1, 4), cell(grid, -1, 5), cell(grid, callerRow, 0), cell(grid, callerRow, 1),
                callControl.getChildren().get(0), callControl.getChildren().get(1), info.getChildren().get(0),
                info.getChildren().get(1), cell(grid, callerRow, 4)));
        assertShownInFull(stage, texts);
        fxRun(() -> ((Button) callControl.getChildren().get(1)).fire());
        // This CCID must later equal the ccid saved for the caller's port.
        String ccid = fx(() -> ((Label) info.getChildren().get(1)).getText());

        // a call with the mobile phone field empty puts a long message into the row, and still nothing is cut
        fxRun(() -> {
            ((TextField) stage.getScene().lookup("#textFieldMobilePhone")).setText("");
            ((Button) callControl.getChildren().get(0)).fire();
        });
        // With the phone field empty, the call puts this message into the result column (4)
        // instead of calling.
        assertEquals("Задайте номер телефона для дозвона!", fx(() -> ((Label) cell(grid, callerRow, 4)).getText()));
        assertShownInFull(stage, texts);

        // no channel used
        Label saveState = node(stage, "labelSaveState");
        fxRun(() -> {
            // Column 1 of every row is the check box that marks a channel as used.
            for (int row = 0; row < modemPorts.size(); row++) ((CheckBox) cell(grid, row, 1)).setSelected(false);
            ((Button) stage.getScene().lookup("#buttonSaveResolveResult")).fire();
        });
        assertEquals("Не задан ни один канал модема!", fx(saveState::getText));

        // every channel used, with its number
        fxRun(() -> {
            for (String phone : PHONES) {
                // phone → port via modemPorts, then port → row, so each number goes into its own
                // port's column 5 whatever the row order.
                int row = rows.get(modemPorts.get(phone));
                ((CheckBox) cell(grid, row, 1)).setSelected(true);
                ((TextField) cell(grid, row, 5)).setText(phone);
            }
            ((Button) stage.getScene().lookup("#buttonSaveResolveResult")).fire();
        });
        assertTrue(fx(saveState::getText).startsWith("Сохранено: "));
        Map<String, JsonObject> saved = new HashMap<>();
        // Each saved port entry is keyed by its "phone" field; an entry with a repeated phone
        // would overwrite the earlier one and fail the next check.
        JsonParser.parseString(read(driverSettingsFile())).getAsJsonObject().getAsJsonArray("ports")
                .forEach(port -> saved.put(port.getAsJsonObject().get("phone").getAsString(), port.getAsJsonObject()));
        assertEquals(new HashSet<>(modemPorts.keySet()), saved.keySet());
        // The second phone's entry must name its own port, and the caller's entry must carry the
        // CCID read from its row.
        assertEquals(modemPorts.get(PHONES[1]), saved.get(PHONES[1]).get("port").getAsString());
        assertEquals(ccid, saved.get(caller).get("ccid").getAsString());
    }
}
