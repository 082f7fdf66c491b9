/*
 * A callback interface with one method, finished, which takes no arguments and returns nothing.
 */
package jp.talrovo.tam.textarea;

public interface FinishListener {
    public void finished();
}
