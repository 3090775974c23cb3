/*
 * Listens to a text field's document and, after typing, completes the text to the first longer
 * keyword that starts with it. The added part is selected, so further typing replaces it. The mode
 * tracks whether a completion is showing; CommitAction reads it to accept the completion, and both
 * a commit and a completion store the field text in the ManualResolveNOFX entry.
 */
package sample.swing_ui.autcomplete;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import sample.swing_ui.ManualResolveNOFX;

/**
 * Дополняет введенное начало номера до известного номера канала; дописанная часть выделяется.
 * Дополненный или подтвержденный текст поля сохраняется как номер канала.
 */
public class Autocomplete implements DocumentListener {

    private enum Mode {
        INSERT,
        COMPLETION
    }

    private JTextField textField;
    private List<String> keywords;
    private ManualResolveNOFX manualResolve;
    private Mode mode = Mode.INSERT;

    public Autocomplete(JTextField textField, List<String> keywords, ManualResolveNOFX manualResolve) {
        this.textField = textField;
        this.keywords = keywords;
        this.manualResolve = manualResolve;
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        // The whole field text is the prefix, not just the inserted characters; empty text leaves
        // the current mode unchanged.
        String prefix = textField.getText();
        if (prefix.isEmpty()) {
            return;
        }
        // The first match in list order wins: keywords ["+7900111", "+7900222"] and text "+7900"
        // give "+7900111".
        String keyword = keywords.stream()
                .filter(value -> value.length() > prefix.length() && value.startsWith(prefix))
                .findFirst()
                .orElse(null);
        if (keyword == null) {
            mode = Mode.INSERT;
            return;
        }
        // документ нельзя менять внутри обработчика его изменения
        SwingUtilities.invokeLater(() -> {
            // Skips the completion if the user typed again before this ran.
            if (!textField.getText().equals(prefix)) {
                return;
            }
            try {
                textField.getDocument().insertString(prefix.length(), keyword.substring(prefix.length()), null);
                textField.select(prefix.length(), keyword.length());
                // Mode is set after insertString because that insert fires insertUpdate again,
                // which sets INSERT when no longer keyword matches.
                mode = Mode.COMPLETION;
                manualResolve.setPhoneProperty(textField.getText());
            } catch (BadLocationException ignored) {
            }
        });
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        // Any deletion, including typing over the selected completion, drops completion mode.
        mode = Mode.INSERT;
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
    }

    /**
     * Принимает дополнение: курсор ставится в конец, текст поля сохраняется как номер.
     */
    public class CommitAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (mode == Mode.COMPLETION) {
                textField.setCaretPosition(textField.getSelectionEnd());
                mode = Mode.INSERT;
            }
            manualResolve.setPhoneProperty(textField.getText());
        }
    }
}
