/*
 * Keeps an in-memory registry of API versions and serves it as JSON through getAllVersions.
 * registerRestApi and registerWsApi each find or create the entry for an API name and version id,
 * then fill in the path that UrlBuilder builds for that kind of endpoint. Calling both for the
 * same pair fills one shared entry. getAllVersions returns the live object, so registrations made
 * later appear in later responses.
 */
package com.selsaren.versions.service.impl;

import com.selsaren.rest.urls.impl.UrlBuilder;
import com.selsaren.versions.service.ApiVersionDto;
import com.selsaren.versions.service.ApisDto;
import com.selsaren.versions.service.IVersionRestService;
import com.selsaren.versions.service.VersionDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Produces(MediaType.APPLICATION_JSON)
public class VersionRestService implements IVersionRestService {


    protected ApisDto versionsByServices = new ApisDto(new HashMap<>());

    @Override
    public Response getAllVersions() {
        return Response.ok(versionsByServices).build();
    }

    public void registerRestApi(String apiName, String version) {
        VersionDto dto = getVersion(apiName, version);
        dto.setRestPath(new UrlBuilder().forService(apiName).asRestUrl().withVersion(version).build());
    }

    public void registerWsApi(String apiName, String version) {
        VersionDto dto = getVersion(apiName, version);
        dto.setWsPath(new UrlBuilder().forService(apiName).asWsUrl().withVersion(version).build());
    }

    public void setServerVersion(String serverVersion) {
        versionsByServices.setServerVersion(serverVersion);
    }

    /**
     * Creates the API's list on first use, then returns the version whose id equals the given one,
     * appending a new entry when none matches; for example, registering "1.0" twice reuses one
     * entry, while "2.0" adds a second.
     */
    protected VersionDto getVersion(String apiName, String version) {
        Map<String, ApiVersionDto> services = versionsByServices.getApis();
        if (!services.containsKey(apiName)) {
            services.put(apiName, new ApiVersionDto().setVersions(new ArrayList<>()));
        }
        List<VersionDto> versions = services.get(apiName).getVersions();
        return versions.stream()
                .filter(versionDto -> Objects.equals(versionDto.getId(), version))
                .findFirst()
                .orElseGet(() ->
                    {
                        VersionDto dto = new VersionDto().setId(version);
                        services.get(apiName).getVersions().add(dto);
                        return dto;
                    });
    }

}
