/*
 * Top-level JSON document mapping each registered API name to its versions, plus an optional
 * server version. The structure carries its own format number: getVersion always reports VERSION,
 * and the Jackson constructor rejects any other value, so a reader meant for format 1 fails fast
 * on a different layout. Equality and hashing cover apis and serverVersion only, since the format
 * number never varies between instances.
 */
package com.selsaren.versions.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

public class ApisDto implements Serializable {
    private static final long serialVersionUID = 201609021519L;
    /**
     * Format number of this DTO layout, written out as "version" and checked when a document is
     * read back.
     */
    public static final int VERSION = 1;

    protected Map<String, ApiVersionDto> apis;

    protected String serverVersion;

    public ApisDto() { }

    public ApisDto(Map<String, ApiVersionDto> apis) {
        this.apis = apis;
    }

    /**
     * Constructor for Json Dto
     */
    @JsonCreator
    protected ApisDto(
            @JsonProperty("version")
                    int version,
            @JsonProperty("serverVersion")
                    String serverVersion,
            @JsonProperty("apis")
                    Map<String, ApiVersionDto> apis
    ) {
        // Example: a document carrying "version": 2 throws IllegalArgumentException with a message
        // naming both 1 and 2.
        if(version != VERSION) {
            throw new IllegalArgumentException(String.format("Expecting version %d for the DTO structure, but got %d", VERSION, version));
        }
        this.apis = apis;
        this.serverVersion = serverVersion;
    }

    /**
     * Always returns the constant, so serializing writes "version": 1 whatever the read document
     * held.
     */
    public int getVersion() { return VERSION; }

    public Map<String, ApiVersionDto> getApis() {
        return apis;
    }

    public ApisDto setApis(Map<String, ApiVersionDto> apis) {
        this.apis = apis;
        return this;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public ApisDto setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApisDto apisDto = (ApisDto) o;

        if (apis != null ? !apis.equals(apisDto.apis) : apisDto.apis != null) return false;
        return serverVersion != null ? serverVersion.equals(apisDto.serverVersion) : apisDto.serverVersion == null;

    }

    @Override
    public int hashCode() {
        int result = apis != null ? apis.hashCode() : 0;
        // Usual 31-multiplier combination of the two fields; a null field contributes zero.
        result = 31 * result + (serverVersion != null ? serverVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ApisDto{" +
                "version=" + VERSION +
                ", serverVersion=" + serverVersion +
                ", apis=" + apis +
                '}';
    }
}
