package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

/**
 * DialogCallbackListener
 */
public interface DialogCallbackListener {
    /**
     * ダイアログのポジティブコールバック
     * @param requestCode ダイアログを開く記に指定したリクエストコード
     * @param messages 必要に応じて引き渡すオプションのメッセージ
     */
    void onDialogClosedWithPositive(int requestCode, String[] messages);
}
