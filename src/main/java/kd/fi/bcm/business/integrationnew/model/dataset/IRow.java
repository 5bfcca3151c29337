/*
 * Keyed access to one source row; the caller chooses the result type of get.
 */
package kd.fi.bcm.business.integrationnew.model.dataset;

import java.util.Set;

/**
 * One source row: values by source column (mapped key).
 */
public interface IRow {

    <T> T get(String mappedKey);

    Set<String> getKeySet();
}
