/*
 * Callback reporting whether a dialog closed positively, with data, or negatively.
 */
package jp.ne.gallenor.lib.base;

public interface DialogCallbackListener {
    public void onDialogClosedWithPositive(int tag, String[] data);
    public void onDialogClosedWithNegative();
}
