/*
 * Stored push message with text, links and publisher. When the object is read through the database
 * mapper, every field is overwritten from its same-named column, so the empty-string defaults hold
 * only for objects built in code.
 */
package jp.ne.gallenor.lib.db.entities;

import java.io.Serializable;

public class PushEntity implements Serializable {
    public Long id;
    public String push_id = "";
    public String push_type = "";
    public String message = "";
    public String category = "";
    public String headline = "";
    public String detail = "";
    public String detail_en = "";
    public String url = "";
    public String url2 = "";
    public String publisher = "";
    public String report_time = "";
    public String is_acquired = "";
    public Long last_update = 0L;
}
