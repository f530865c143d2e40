/*
 * Defines data binding id 0 under the name _all, which DataBinderMapperImpl.BrIdNames maps back to
 * that name.
 */
package jp.lg.tokushima.naka.town.bousaiapp;

public class BR {
  public static final int _all = 0;
}
