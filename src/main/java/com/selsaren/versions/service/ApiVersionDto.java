/*
 * Holds the list of versions published for one API, read and written as JSON by Jackson under the
 * key "versions", with equality based on that list alone.
 */
package com.selsaren.versions.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class ApiVersionDto implements Serializable {
    private static final long serialVersionUID = 201609021519L;

    protected List<VersionDto> versions;

    public ApiVersionDto() {

    }

    /**
     * Human readable constructor
     */
    @JsonCreator
    public ApiVersionDto(
            @JsonProperty("versions")
                    List<VersionDto> versions
    ) {
        this.versions = versions;
    }

    public List<VersionDto> getVersions() {
        return versions;
    }

    /**
     * Returns this so calls can be chained, as when a new entry is built around an empty list.
     */
    public ApiVersionDto setVersions(List<VersionDto> versions) {
        this.versions = versions;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApiVersionDto that = (ApiVersionDto) o;

        // Equal when both lists are null, or both hold equal elements in the same order.
        return versions != null ? versions.equals(that.versions) : that.versions == null;

    }

    @Override
    public int hashCode() {
        // A null list hashes to zero, matching equals, which treats two null lists as equal.
        return versions != null ? versions.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ApiVersionDto{" +
                "versions=" + versions +
                '}';
    }
}
