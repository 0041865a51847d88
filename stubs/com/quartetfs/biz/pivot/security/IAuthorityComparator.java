/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.biz.pivot.security;

import java.util.Comparator;

/** Orders authority names (like ROLE_XXX). */
public interface IAuthorityComparator extends Comparator<String> {
}
