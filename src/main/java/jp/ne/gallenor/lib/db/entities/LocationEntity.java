/*
 * One recorded position linked to a drill through drill_id; all fields are boxed, so the mapper's
 * type check accepts them.
 */
package jp.ne.gallenor.lib.db.entities;

import java.io.Serializable;

public class LocationEntity implements Serializable {
    public Long id;
    public Long drill_id;
    public Double longitude;
    public Double latitude;
    public Double speed;
    public Long utctime;
    public String time;
    public Double altitude;
    public Double accuracy;
}
