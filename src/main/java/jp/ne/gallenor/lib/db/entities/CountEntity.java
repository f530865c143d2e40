/*
 * Holds one Long read from a result column named count.
 */
package jp.ne.gallenor.lib.db.entities;

public class CountEntity {
    public Long count;
}
