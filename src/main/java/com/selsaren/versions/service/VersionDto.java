/*
 * Describes one version of an API by its id and the REST and ws paths at which it is served,
 * mapped to JSON as "id", "restPath" and "wsPath". Setters return this so calls can be chained.
 * Equality and hashing cover all three fields, so two entries match only when the id and both
 * paths agree.
 */
package com.selsaren.versions.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class VersionDto implements Serializable {
    private static final long serialVersionUID = 201609021519L;

    /**
     * Read and written as "id" through getId, setId and the creator parameter.
     */
    protected String versionId;
    protected String restPath;
    protected String wsPath;

    public VersionDto() {

    }


    @JsonCreator
    public VersionDto(
            @JsonProperty("id")
                    String versionId,
            @JsonProperty("restPath")
                    String restPath,
            @JsonProperty("wsPath")
                    String wsPath) {
        this.versionId = versionId;
        this.restPath = restPath;
        this.wsPath = wsPath;
    }

    public String getId() {
        return versionId;
    }

    public VersionDto setId(String versionId) {
        // Rejects null with a NullPointerException reading "No version"; the Jackson constructor
        // does no such check, so a deserialized entry may still hold a null id.
        this.versionId = Objects.requireNonNull(versionId, "No version");
        return this;
    }

    public String getRestPath() {
        return restPath;
    }

    public VersionDto setRestPath(String restPath) {
        this.restPath = restPath;
        return this;
    }

    public String getWsPath() {
        return wsPath;
    }

    public VersionDto setWsPath(String wsPath) {
        this.wsPath = wsPath;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VersionDto that = (VersionDto) o;

        return Objects.equals(versionId, that.versionId)
                && Objects.equals(restPath, that.restPath)
                && Objects.equals(wsPath, that.wsPath);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts nulls, so entries whose paths are still unset hash without error.
        return Objects.hash(versionId, restPath, wsPath);
    }

    @Override
    public String toString() {
        return "VersionDto{" +
                "versionId=" + versionId +
                ", restPath=" + restPath +
                ", wsPath=" + wsPath +
                '}';
    }
}
