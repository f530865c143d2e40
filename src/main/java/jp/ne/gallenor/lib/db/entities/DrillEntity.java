/*
 * Drill row; the database mapper fills each field from the column with the same name.
 */
package jp.ne.gallenor.lib.db.entities;

import java.io.Serializable;

public class DrillEntity implements Serializable {
    public Long id;
    public String name = "";
    public String datatype = "";
    public Long distance = 0L;
    public Long totaltime = 0L;
    public String time = "";
}
