/*
 * Event row with Double coordinates; column names must match these field names, such as event_type
 * and last_update.
 */
package jp.ne.gallenor.lib.db.entities;

import java.io.Serializable;

public class EventEntity implements Serializable {
    public Long id;
    public String event_type = "";
    public String title = "";
    public String detail = "";
    public String network = "";
    public Double longitude;
    public Double latitude;
    public Long last_update = 0L;
}
