/*
 * Builds the merged data-binding mapper from the app package's own mapper instance, added once at
 * construction.
 */
package androidx.databinding;

class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new jp.lg.tokushima.naka.town.bousaiapp.DataBinderMapperImpl());
  }
}
