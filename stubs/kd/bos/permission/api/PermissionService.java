/*
 * Stand-in for the platform's permission service, as the platform's service factory hands it out.
 */
package kd.bos.permission.api;

import java.util.Set;

public interface PermissionService {

    /** The numbers of the roles the user has in the model. */
    Set<String> getRoles(Long userId, Long modelId);
}
