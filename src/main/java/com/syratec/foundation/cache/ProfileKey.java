/*
 * Cache key of profile id and tenant id; Lombok @Data gives equals and hashCode over both fields.
 */
package com.syratec.foundation.cache;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
class ProfileKey {
    private Long profileId;
    private Long tenantId;
}
