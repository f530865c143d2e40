package jp.ne.gallenor.lib.exceptions;

/**
 * アプリケーション例外
 *
 */
@SuppressWarnings("serial")
public class ApplicationException extends RuntimeException {

  /**
   * プログラム実装時のエラー
   */
  public static final int PROGRAM_IMPLEMENTS_ERRORS = 0x64;

  /**
   * データが取得出来なかった場合のエラー
   */
  public static final int DATA_NOT_FOUND = 0xC8;

  /**
   * コンストラクタ。
   *
   * @param errorCode エラーコード
   * @param message メッセージ
   * @param throwable Throwable
   */
  public ApplicationException(final int errorCode, final String message, final Throwable throwable) {
    // Message and cause go to RuntimeException, so this stays unchecked and callers need not
    // declare or catch it.
    super(message, throwable);
  }

  /**
   * コンストラクタ。
   *
   * @param errorCode エラーコード
   * @param message メッセージ
   */
  public ApplicationException(final int errorCode,  final String message) {
    // Same as above without a cause; getCause() then returns null.
    super(message);
  }
}
