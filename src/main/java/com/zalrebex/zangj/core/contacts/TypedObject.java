/*
 * Exposes an ObjectType; the JsonIgnore on getType keeps that property out of Jackson's JSON
 * mapping.
 */
package com.zalrebex.zangj.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface TypedObject {

    @JsonIgnore
    com.zalrebex.zangj.core.enums.ObjectType getType();

}
