/*
 * Prefecture and area row; the Integer ids are read through the mapper's getInt branch.
 */
package jp.ne.gallenor.lib.db.entities;

import java.io.Serializable;

public class PrefectureEntity implements Serializable {
    public Long id;
    public Integer prefecture_id = 0;
    public Integer area_id = 0;
    public String prefecture_name = "";
    public String area_name = "";
}
