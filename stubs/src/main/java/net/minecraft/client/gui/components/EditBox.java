// Stand-in for the host's net.minecraft.client.gui.components.EditBox.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private int textColor = 0xE0E0E0;
    private boolean bordered = true;
    private boolean editable = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    /**
     * Always appends, since there is no cursor or selection, whereas the real box inserts at the
     * cursor.
     */
    public void insertText(String text) { if (editable) setValue(value + text); }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setTextColor(int color) { textColor = color; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    @Override public boolean charTyped(char c, int modifiers) {
        if (!isActive() || !isFocused() || !editable || c < ' ' || c == 127) return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || !isFocused() || !editable) return false;
        // Handles only backspace, which drops the last char, and ignores the other editing keys
        // and shortcuts the real box handles.
        if (keyCode == 259 && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean over = isVisible() && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width && mouseY < getY() + height;
        setFocused(over);
        return over && isActive();
    }
}
