package com.selsaren.versions.service;

import javax.ws.rs.GET;
import javax.ws.rs.core.Response;

/**
 * The Rest service interface exposing the versions of the registered APIs.<br/>
 * The versions can be interrogated with this rest service under the <code>versions</code> namespace.
 * <pre>
 * {
 *     "version": 1, // version of the DTO used to interoperate with the versions endpoint
 *     "apis": {
 *         "productExportService@export": {
 *             "versions": [
 *                 {
 *                     "id": "1.0",
 *                     "restPath": "/api/productExportService@export/v1.0",
 *                     "wsPath": "/api/ws/productExportService@export/v1.0",
 *                 }
 *             ]
 *         },
 *         "accountService@export": {
 *             "versions": [
 *                 {
 *                     "id": "1.0",
 *                     "restPath": "/api/accountService@export/v1.0",
 *                     "wsPath": "/api/accountService@export/v1.0",
 *                 }
 *             ]
 *         }
 *     },
 *     "serverVersion": "..." // only if the server version is defined
 * }
 * </pre>
 */
public interface IVersionRestService {

    /**
     * Namespace that clients use to reach this service. Changing it moves the endpoint for every
     * caller.
     */
    String NAMESPACE = "versions";

    /**
     * Get all the versions of the different services
     */
    @GET
    Response getAllVersions();

}
