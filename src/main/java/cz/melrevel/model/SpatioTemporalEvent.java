/*
 * Record pairing an event identifier with a Properties set of attributes.
 */
package cz.melrevel.model;

import java.util.Properties;

public record SpatioTemporalEvent<ID>(ID id, Properties properties) {

}
