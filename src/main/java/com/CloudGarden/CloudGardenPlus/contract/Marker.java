/*
 * Declares an interface with no members, so implementing it adds only a type.
 */
package com.CloudGarden.CloudGardenPlus.contract;

public interface Marker {
}
