package ru.galtatra.DCPosGUI.Components.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a dialog shows. The message is the request's data. The extra data is the list of a type 3
 * dialog ("A;B;C") or the input mask of a type 4 dialog ("0" a digit, any other character a
 * letter, ".*" or empty free text). Title, level (icon) and buttons follow the type:
 * <pre>
 * type 1 notice         level 1  no buttons (answered at once)
 * type 2 question       level 2  Yes, No
 * type 3 choice         level 2  OK, Cancel
 * type 4 input          level 2  OK, Cancel
 * type 5 warning        level 3  OK
 * type 6 error          level 4  OK
 * other                 level 2  OK
 * </pre>
 */
public class DialogInfo {

    private static final String[] TITLES = {"Сообщение", "Информация", "Вопрос", "Выбор", "Ввод", "Внимание", "Ошибка"};
    private static final int[] LEVELS = {2, 1, 2, 2, 2, 3, 4};
    private static final int[] BUTTONS = {1, 0, 2 | 8, 1 | 4, 1 | 4, 1, 1};

    private final String title;
    private final int level;
    private final String message;
    private final String text;
    private final List<String> list;
    private final int buttons;

    public DialogInfo(int type, String data, String adata) {
        int index = type > 0 && type < TITLES.length ? type : 0;
        title = TITLES[index];
        level = LEVELS[index];
        buttons = BUTTONS[index];
        message = data != null ? data : "";
        text = type == 4 ? (adata != null ? adata : "") : null;
        list = type == 3 && adata != null && !adata.isEmpty()
                ? new ArrayList<>(Arrays.asList(adata.split(";"))) : Collections.<String>emptyList();
    }

    public String getTitle() {
        return title;
    }

    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getText() {
        return text;
    }

    public List<String> getList() {
        return list;
    }

    public int getButtons() {
        return buttons;
    }
}
