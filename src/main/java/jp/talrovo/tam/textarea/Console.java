/*
 * A display that can also scroll a row range up or down and return the selected text.
 */
package jp.talrovo.tam.textarea;

public interface Console extends FixedFontTextDisplay {

    public void scrollUpText(int top, int bottom);
    public void scrollDownText(int top, int bottom);
    public String getSelectedString();
}
