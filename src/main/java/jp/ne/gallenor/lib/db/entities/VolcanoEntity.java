package jp.ne.gallenor.lib.db.entities;

import java.io.Serializable;

/**
 * Volcano and area row; is_selected is a String holding "false" by default, since the mappers
 * accept no boolean fields.
 */
public class VolcanoEntity implements Serializable {
    public Long id;
    public Integer volcano_id = 0;
    public Integer area_id = 0;
    public String volcano_name = "";
    public String area_name = "";
    public String is_selected = "false";
}
